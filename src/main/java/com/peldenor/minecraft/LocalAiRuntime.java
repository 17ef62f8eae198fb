/*
 * Extracts a hash-checked engine and model pack from classpath resources into a per-pack
 * directory, then launches the engine as a child process on a free loopback port with a fresh API
 * key. It then sends one schema-constrained chat completion per call and returns the parsed JSON
 * object. The reentrant lock serializes generate, the idle sweep and the cleanup in close. The
 * process and closed flag are volatile so close can kill the engine without waiting for the lock.
 * The engine starts lazily on the first generate, and any failed request kills it so the next call
 * relaunches it. The 30-second sweep unloads the engine once five minutes pass without use, and
 * close or the JVM shutdown hook ends it for good.
 */
package com.peldenor.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Runs the bundled GGUF model through a local llama-server on loopback. The engine is
 *  started on the first generation and stopped again after five idle minutes. */
public final class LocalAiRuntime implements AutoCloseable {
    private static final Gson GSON = new Gson();
    /**
     * Must equal the manifest's "bundle" field, and it also names the extraction subdirectory, so
     * a different pack is extracted to a separate folder.
     */
    private static final String BUNDLE = "b7248-qwen25-05b-q4km-v1";
    private final Path root;
    /**
     * Guards process start and stop, extraction state, endpoint, apiKey and lastUsed; generate
     * holds it for the whole request, so only one request runs at a time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    // Never query or honor changed system proxies; every host is loopback by design.
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .proxy(new ProxySelector() {
                // Returns NO_PROXY for every URI, so the system proxy settings are never
                // consulted.
                @Override public List<Proxy> select(URI uri) { return List.of(Proxy.NO_PROXY); }
                @Override public void connectFailed(URI uri, SocketAddress address, IOException failure) {}
            }).build();
    /**
     * A daemon thread, so the idle sweep alone does not keep the JVM running.
     */
    private final ScheduledExecutorService idle = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "PeldeNor-AI-idle");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs close at JVM exit; close skips removing the hook when it runs on this thread, because
     * removing a hook during shutdown throws IllegalStateException.
     */
    private final Thread shutdownHook = new Thread(this::close, "PeldeNor-AI-shutdown");
    private static final long IDLE_NANOS = Duration.ofMinutes(5).toNanos();
    /**
     * Volatile because close reads it without holding the lock.
     */
    private volatile Process process;
    /**
     * Volatile because the extraction loop and the startup poll check it while close sets it from
     * another thread.
     */
    private volatile boolean closed;
    /**
     * Set only after every manifest file has been verified, so later launches skip re-hashing the
     * pack.
     */
    private boolean extracted;
    private FileChannel ownerChannel;
    /**
     * The directory lock is held from the first extraction until releaseOwner, which keeps a
     * second JVM from extracting into the same directory.
     */
    private FileLock ownerLock;
    private URI endpoint;
    /**
     * Both values are regenerated on every launch, so a request always goes to the current process
     * with its matching key.
     */
    private String apiKey;
    /**
     * Holds the System.nanoTime of the last request's end; it starts at construction time, so an
     * unused runtime counts as idle from then on.
     */
    private long lastUsed = System.nanoTime();

    public LocalAiRuntime(Path directory) {
        // The root is absolute and normalized, which the startsWith containment check in
        // extractBundle depends on.
        root = directory.toAbsolutePath().normalize().resolve("local-ai").resolve(BUNDLE);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        // Sweeps every 30 seconds after a 30-second delay, so the engine unloads between 5 and 5.5
        // minutes after its last use.
        idle.scheduleWithFixedDelay(this::unloadIfIdle, 30, 30, TimeUnit.SECONDS);
    }

    /** Asks the local engine for a JSON object constrained by the given schema. */
    public JsonObject generate(String prompt, JsonObject schema) throws Exception {
        lock.lockInterruptibly(); // cancellable admission
        try {
            if (closed) throw new IOException("Motor local encerrado");
            // Oversized prompts are rejected before any extraction or process launch takes place.
            if (prompt.length() > 18_000) throw new IOException("Contexto excede o limite local");
            startIfNeeded();
            JsonObject body = new JsonObject();
            JsonArray messages = new JsonArray();
            JsonObject message = new JsonObject();
            message.addProperty("role", "user");
            message.addProperty("content", prompt);
            messages.add(message);
            body.add("messages", messages);
            JsonObject format = new JsonObject();
            format.addProperty("type", "json_object");
            // The schema inside response_format constrains the engine to emit a JSON object that
            // matches it.
            format.add("schema", schema);
            body.add("response_format", format);
            body.addProperty("stream", false);
            body.addProperty("max_tokens", 1200);
            body.addProperty("temperature", 0.5);
            // The bearer key must match the LLAMA_API_KEY given to this launch; the 120-second
            // timeout bounds a slow generation.
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(endpoint.resolve("/v1/chat/completions"))
                    .timeout(Duration.ofSeconds(120)).header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) throw new IOException("Motor local HTTP " + response.statusCode());
            if (response.body().length() > 65_536) throw new IOException("Resposta local excessiva");
            JsonObject parsed = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonObject choice = parsed.getAsJsonArray("choices").get(0).getAsJsonObject();
            // Any other finish reason, such as "length" after 1200 tokens, means the JSON may be
            // cut off, so it is rejected.
            if (!"stop".equals(choice.get("finish_reason").getAsString())) {
                throw new IOException("Plano local incompleto");
            }
            String content = choice.getAsJsonObject("message").get("content").getAsString();
            if (content.length() > 8_192) throw new IOException("Plano local excessivo");
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception failure) {
            stopProcess();
            throw failure;
        } finally {
            // lastUsed is updated even on failure; if close ran while this call held the lock,
            // close could not release the directory lock, so this call does it.
            lastUsed = System.nanoTime();
            if (closed) releaseOwner();
            lock.unlock();
        }
    }

    private void startIfNeeded() throws Exception {
        if (closed) throw new IOException("Motor local encerrado");
        // A live process is reused; a dead or missing one triggers a full relaunch.
        if (process != null && process.isAlive()) return;
        // The bundled engine is a Windows x64 build.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "");
        if (!os.startsWith("windows") || !(arch.equals("amd64") || arch.equals("x86_64"))) {
            throw new IOException("Este pacote de IA suporta Windows x64");
        }
        extractBundle();
        Path bin = root.resolve("windows-x64");
        Path log = root.resolve("engine.log");
        // Only one previous log is kept; each launch overwrites engine.previous.log.
        if (Files.exists(log)) {
            Files.move(log, root.resolve("engine.previous.log"), StandardCopyOption.REPLACE_EXISTING);
        }
        int port;
        // Binding to port 0 and closing the socket yields a free loopback port that the engine
        // binds afterwards.
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            port = socket.getLocalPort();
        }
        apiKey = UUID.randomUUID().toString();
        endpoint = URI.create("http://127.0.0.1:" + port);
        // Uses half the processors, clamped to the range 1 to 2: 8 cores gives 4, then 2; 3 cores
        // gives 1; 1 core gives 0, then 1.
        int threads = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2));
        ProcessBuilder builder = new ProcessBuilder(bin.resolve("llama-server.exe").toString(),
                "--model", root.resolve("model.gguf").toString(),
                "--host", "127.0.0.1", "--port", Integer.toString(port),
                // This mod admits one request at a time, so a single unified
                // 4096-token cache is enough.
                "--ctx-size", "4096", "--kv-unified", "--parallel", "1",
                "--threads-http", "2", "--threads", Integer.toString(threads),
                "--threads-batch", Integer.toString(threads), "--n-gpu-layers", "0",
                "--batch-size", "128", "--ubatch-size", "128",
                "--offline", "--no-webui", "--no-context-shift")
                .directory(bin.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        // Do not let an externally injected llama.cpp configuration change resource use.
        builder.environment().keySet().removeIf(key -> key.startsWith("LLAMA_") || key.startsWith("GGML_"));
        // The key is passed through the environment rather than on the command line.
        builder.environment().put("LLAMA_API_KEY", apiKey);
        // Checked again because close may have run during extraction.
        if (closed) throw new IOException("Motor local encerrado");
        process = builder.start();
        // Closing stdin leaves the engine with no input pipe to fill or hold open.
        process.getOutputStream().close();
        // Polls /health every 250 ms for up to 90 seconds, with a 2-second timeout on each probe.
        long deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        while (System.nanoTime() < deadline) {
            // A dead process or a close aborts the wait at once; generate's catch then stops
            // whatever remains.
            if (closed || !process.isAlive()) throw new IOException("Motor local não iniciou; consulte " + log);
            try {
                HttpResponse<Void> health = http.send(HttpRequest.newBuilder(endpoint.resolve("/health"))
                        .timeout(Duration.ofSeconds(2)).GET().build(), HttpResponse.BodyHandlers.discarding());
                // Non-200 replies, such as while the model is still loading, are retried until the
                // deadline.
                if (health.statusCode() == 200) {
                    System.out.println("[PeldeNor] IA local carregada (CPU, " + threads + " threads).");
                    return;
                }
            } catch (IOException warmingUp) {
                // The server is not listening yet; retry until the deadline.
            }
            Thread.sleep(250);
        }
        throw new IOException("Tempo esgotado ao carregar IA local; consulte " + log);
    }

    private void extractBundle() throws Exception {
        // After one fully verified extraction, later launches skip the manifest entirely.
        if (extracted) return;
        Files.createDirectories(root);
        // An independent JVM must not extract the same pack into the shared directory.
        if (ownerLock == null) {
            ownerChannel = FileChannel.open(root.resolve("runtime.lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock, and it throws
            // OverlappingFileLockException when this JVM already holds it; both cases close the
            // channel and fail.
            try { ownerLock = ownerChannel.tryLock(); }
            catch (OverlappingFileLockException busy) {
                releaseOwner(); throw new IOException("IA já utilizada por outra instância", busy);
            }
            if (ownerLock == null) { releaseOwner(); throw new IOException("IA já utilizada por outro processo"); }
        }
        JsonObject manifest;
        try (InputStreamReader reader = new InputStreamReader(resource("manifest.json"), StandardCharsets.UTF_8)) {
            manifest = GSON.fromJson(reader, JsonObject.class);
        }
        if (!BUNDLE.equals(manifest.get("bundle").getAsString())) throw new IOException("Pacote local incompatível");
        for (JsonElement element : manifest.getAsJsonArray("files")) {
            // Checked per file so that close or an interrupt stops a long extraction between
            // files.
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JsonObject file = element.getAsJsonObject();
            String relative = file.get("path").getAsString();
            Path target = root.resolve(relative).normalize();
            // Rejects any entry that resolves outside root or contains ".." or a backslash, before
            // anything is written.
            if (!target.startsWith(root) || relative.contains("..") || relative.contains("\\")) {
                throw new IOException("Caminho inválido no pacote");
            }
            String expectedHash = file.get("sha256").getAsString();
            long expectedSize = file.get("size").getAsLong();
            // The size is compared first, so a file of the wrong length is rewritten without being
            // hashed.
            if (Files.isRegularFile(target) && Files.size(target) == expectedSize && sha256(target).equals(expectedHash)) {
                continue;
            }
            Files.createDirectories(target.getParent());
            // Data is written to a ".part" sibling and verified, then moved into place, so the
            // target never holds a partial or unverified file.
            Path temporary = target.resolveSibling(target.getFileName() + ".part");
            try {
                try (InputStream source = resource(relative)) {
                    Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
                }
                if (Files.size(temporary) != expectedSize || !sha256(temporary).equals(expectedHash)) {
                    throw new IOException("Arquivo local corrompido: " + relative);
                }
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Fall back when the filesystem cannot move atomically.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // Removes a leftover .part file after a failed copy or check; after a successful
                // move it is already gone.
                Files.deleteIfExists(temporary);
            }
        }
        // Set only if every file passed, so an aborted run re-checks all files next time.
        extracted = true;
    }

    private static InputStream resource(String path) throws IOException {
        // Paths are resolved under /local-ai/ on the classpath; a missing resource becomes an
        // IOException instead of a null stream.
        InputStream input = LocalAiRuntime.class.getResourceAsStream("/local-ai/" + path);
        if (input == null) throw new IOException("Pacote incompleto: " + path);
        return input;
    }

    private static String sha256(Path path) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            // Reads in 1 MiB chunks and checks for an interrupt between chunks, so hashing a large
            // model can be cancelled.
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                sha.update(buffer, 0, read);
            }
        }
        // HexFormat.of() produces lowercase hex, so the manifest hashes must also be lowercase to
        // match.
        return HexFormat.of().formatHex(sha.digest());
    }

    private void unloadIfIdle() {
        // tryLock means the sweep never waits behind a generation; it skips this tick and retries
        // 30 seconds later.
        if (!lock.tryLock()) return; // a request now owns active, non-idle residency.
        try {
            if (process != null && System.nanoTime() - lastUsed >= IDLE_NANOS) stopProcess();
        } finally {
            lock.unlock();
        }
    }

    private void stopProcess() {
        Process active = process;
        if (active == null) return;
        // The wait is capped at 2 seconds; an interrupt during it restores the thread's interrupt
        // flag, and process is cleared in either case.
        active.destroyForcibly();
        try { active.waitFor(2, TimeUnit.SECONDS); } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    private void releaseOwner() {
        // Errors are ignored and both fields are cleared, so repeated calls do nothing.
        try { if (ownerLock != null) ownerLock.release(); } catch (IOException ignored) {}
        try { if (ownerChannel != null) ownerChannel.close(); } catch (IOException ignored) {}
        ownerLock = null; ownerChannel = null;
    }

    @Override public void close() {
        closed = true;
        // Cancels future sweeps, then kills the engine without the lock so an in-flight request
        // fails quickly instead of running to its timeout.
        idle.shutdownNow();
        Process active = process;
        if (active != null) active.destroyForcibly();
        // If a request still holds the lock, it releases the bundle lock itself when it finishes.
        if (lock.tryLock()) {
            try { stopProcess(); releaseOwner(); }
            finally { lock.unlock(); }
        }
        if (Thread.currentThread() != shutdownHook) {
            try { Runtime.getRuntime().removeShutdownHook(shutdownHook); }
            catch (IllegalStateException ignored) {}
        }
    }
}
