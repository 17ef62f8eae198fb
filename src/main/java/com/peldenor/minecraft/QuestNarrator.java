/*
 * Turns a list of candidate quest objectives into a narrated proposal. One objective is picked at
 * random, and a local text-generation engine is asked to write a title and description for it.
 * request returns a future that completes with the engine's parsed answer. It completes instead
 * with the random local proposal when the OS is not Windows, the worker queue is full, generation
 * throws, or 100 seconds pass. A single worker thread runs generation while a separate timer
 * thread enforces the timeout. close shuts both threads down and closes the engine.
 */
package com.peldenor.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class QuestNarrator implements AutoCloseable {
    public record Proposal(QuestLedger.Choice choice, String title, String description) {}

    /**
     * Generation seam: the package-private constructor below accepts any implementation, and close
     * does nothing unless overridden.
     */
    interface Engine extends AutoCloseable {
        JsonObject generate(String prompt, JsonObject schema) throws Exception;

        @Override
        default void close() {
        }
    }

    private static final class RuntimeEngine implements Engine {
        private final LocalAiRuntime runtime;

        RuntimeEngine(Path directory) {
            runtime = new LocalAiRuntime(directory);
        }

        @Override
        public JsonObject generate(String prompt, JsonObject schema) throws Exception {
            return runtime.generate(prompt, schema);
        }

        @Override
        public void close() {
            runtime.close();
        }
    }

    /**
     * Exactly one thread with a queue of three, so one generation runs and up to three wait; a
     * fifth concurrent submit throws RejectedExecutionException, which request answers with the
     * fallback.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(3), runnable -> {
        Thread thread = new Thread(runnable, "PeldeNor-Minecraft-AI");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Timeouts run on their own thread so they still fire while the worker is blocked inside
     * generate.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PeldeNor-Minecraft-AI-timeout");
        thread.setDaemon(true);
        return thread;
    });
    private final Engine engine;

    public QuestNarrator(Path directory) {
        this(new RuntimeEngine(directory));
    }

    QuestNarrator(Engine engine) {
        this.engine = engine;
    }

    /**
     * Picks uniformly at random, so options must be non-empty (nextInt(0) throws
     * IllegalArgumentException).
     */
    static Proposal local(String npcName, List<QuestLedger.Choice> options) {
        QuestLedger.Choice choice = options.get(ThreadLocalRandom.current().nextInt(options.size()));
        return new Proposal(choice, "Um pedido de " + npcName,
                "Nossa vila precisa de ajuda. " + choice.objective());
    }

    public CompletableFuture<Proposal> request(String npcName, int reputation, List<String> memory,
                                               List<QuestLedger.Choice> options) {
        // The fallback is built first, and its random choice becomes the only task sent to the
        // engine, so the engine only narrates and never picks the objective.
        Proposal fallback = local(npcName, options);
        // With one element the schema maximum is 0 and parse accepts only option 0.
        List<QuestLedger.Choice> choices = List.of(fallback.choice());
        CompletableFuture<Proposal> result = new CompletableFuture<>();
        // The local AI runtime is only used on Windows; elsewhere the local proposal is returned directly.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            result.complete(fallback);
            return result;
        }
        String prompt = "Escreva em português do Brasil. Você é um villager do Minecraft chamado "
                + npcName
                + ". Peça ajuda AO JOGADOR com uma motivação concreta. Reputação: "
                + reputation
                + ". Memórias confirmadas: "
                + new Gson().toJson(memory)
                + ". A única tarefa disponível já foi escolhida: option=0. Não invente tarefas, quantidades ou recompensas. Título curto; descrição de no máximo 3 frases, explicando por que esta tarefa é necessária. Fale como o morador, sem repetir estas instruções. Tarefa: "
                + new Gson().toJson(choices);
        try {
            // Whichever of worker, timer or caller completes result first wins; later complete
            // calls return false and change nothing.
            Future<?> task = worker.submit(() -> {
                try {
                    result.complete(parse(engine.generate(prompt, schema(choices.size())), choices));
                } catch (Exception failure) {
                    // A cancelled caller interrupts the worker, and the resulting failure is not
                    // logged.
                    if (!result.isCancelled()) {
                        System.err.println("[PeldeNor] IA indisponível; usando missão local: "
                                + failure.getMessage());
                    }
                    result.complete(fallback);
                }
            });
            // The task is interrupted only if the timer, not the worker, supplied the result.
            ScheduledFuture<?> timeout = timer.schedule(() -> {
                if (result.complete(fallback)) {
                    task.cancel(true);
                }
            }, 100, TimeUnit.SECONDS);
            // On any completion the pending timeout is dropped; after caller cancellation a
            // running task is interrupted, and a still-queued one is removed so it stops holding a
            // queue slot.
            result.whenComplete((ignored, ignoredFailure) -> {
                timeout.cancel(false);
                if (result.isCancelled()) {
                    task.cancel(true);
                    if (task instanceof Runnable queued) {
                        worker.remove(queued);
                    }
                }
            });
        } catch (RejectedExecutionException busy) {
            // Worker queue full: answer at once with the local proposal.
            result.complete(fallback);
        }
        return result;
    }

    /**
     * option is read as a double so fractions are rejected instead of truncated: 0.5 gives index
     * 0, number != index, and it throws. Any exception here makes request fall back to the local
     * proposal.
     */
    static Proposal parse(JsonObject json, List<QuestLedger.Choice> choices) {
        double number = json.get("option").getAsDouble();
        int index = (int) number;
        if (number != index || index < 0 || index >= choices.size()) {
            throw new IllegalArgumentException("AI selected an unknown objective");
        }
        // Title and description go through QuestLedger.clean with limits 90 and 650, and must not
        // be blank afterwards.
        String title = QuestLedger.clean(json.get("title").getAsString(), 90);
        String description = QuestLedger.clean(json.get("description").getAsString(), 650);
        if (title.isBlank() || description.isBlank()) {
            throw new IllegalArgumentException("Empty narrative");
        }
        QuestLedger.Choice choice = choices.get(index);
        // The final text comes from QuestNarrative.grounded, fed with the chosen objective's kind,
        // amount and objective plus a default label.
        QuestNarrative.Text text = QuestNarrative.grounded(choice.kind().name(), choice.amount(),
                title, description, "Ajuda à comunidade", choice.objective());
        return new Proposal(choice, text.title(), text.description());
    }

    /**
     * maximum is count - 1, so the one-choice list from request yields maximum 0.
     */
    private static JsonObject schema(int count) {
        return JsonParser.parseString("""
                {"type":"object","properties":{
                  "option":{"type":"integer","minimum":0,"maximum":%d},
                  "title":{"type":"string"},"description":{"type":"string"}},
                 "required":["option","title","description"],"additionalProperties":false}
                """.formatted(count - 1)).getAsJsonObject();
    }

    @Override
    public void close() {
        // shutdownNow interrupts a running generation and discards queued tasks.
        worker.shutdownNow();
        timer.shutdownNow();
        engine.close();
    }
}
