// Stand-in for installing the local AI bundle on a Windows x64 host: the stand-in engine, with its run bit, where the runtime keeps its bundle.
package host.engine;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Puts the stand-in engine where LocalAiRuntime keeps its bundle (game directory/peldenor/local-ai/bundle
 *  name); the runtime keeps files whose size and hash already match, so the run bit stays. */
public final class Bundle {
    private Bundle() {}

    /** Copies the launcher with its run bit and writes engine.path beside it: this JVM's java and absolute
     *  classpath, as the engine runs in the bundle directory. */
    public static void install(Path gameDir) throws IOException {
        Path bin = root(gameDir).resolve("windows-x64");
        Files.createDirectories(bin);
        try (InputStream launcher = Bundle.class.getResourceAsStream("/local-ai/windows-x64/llama-server.exe")) {
            Files.copy(launcher, bin.resolve("llama-server.exe"), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.setPosixFilePermissions(bin.resolve("llama-server.exe"), PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.writeString(bin.resolve("engine.path"), Path.of(System.getProperty("java.home"), "bin", "java") + "\n"
                + Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                        .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator)) + "\n");
    }

    private static Path root(Path gameDir) throws IOException {
        try (var manifest = new InputStreamReader(Bundle.class.getResourceAsStream("/local-ai/manifest.json"), StandardCharsets.UTF_8)) {
            return gameDir.resolve("peldenor/local-ai").resolve(JsonParser.parseReader(manifest).getAsJsonObject().get("bundle").getAsString());
        }
    }
}
