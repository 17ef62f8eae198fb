// Stand-in for llama-server, the local engine LocalAiRuntime starts from its bundle.
package host.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Serves /health and /v1/chat/completions on --host and --port. Chat requests need the Bearer key
 *  from LLAMA_API_KEY; the answer words the prompt's task for the villager named in it. */
public final class LlamaServer {
    public static void main(String[] args) throws IOException {
        List<String> options = List.of(args);
        String host = options.get(options.indexOf("--host") + 1), key = System.getenv("LLAMA_API_KEY");
        int port = Integer.parseInt(options.get(options.indexOf("--port") + 1));
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/health", exchange -> send(exchange, 200, "{\"status\":\"ok\"}"));
        server.createContext("/v1/chat/completions", exchange -> {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid API Key\"}}");
                return;
            }
            String prompt = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
            // The prompt names the villager after "chamado " and ends with the chosen task as a JSON list.
            int start = prompt.indexOf("chamado ") + "chamado ".length();
            String name = prompt.substring(start, prompt.indexOf(". Peça ajuda", start));
            String objective = JsonParser.parseString(prompt.substring(prompt.lastIndexOf("Tarefa: ") + "Tarefa: ".length()))
                    .getAsJsonArray().get(0).getAsJsonObject().get("objective").getAsString();
            JsonObject content = new JsonObject(), message = new JsonObject(), choice = new JsonObject(), answer = new JsonObject();
            content.addProperty("option", 0);
            content.addProperty("title", name + " conta com você");
            content.addProperty("description", "Sou " + name + " e preciso de você. " + objective);
            message.addProperty("role", "assistant");
            message.addProperty("content", content.toString());
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            answer.add("choices", choices);
            send(exchange, 200, answer.toString());
        });
        // The first log line, written before any request is served; host.engine.Bundle reads it.
        System.out.println("pid " + ProcessHandle.current().pid() + " on " + host + ":" + port);
        server.start();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var output = exchange.getResponseBody()) { output.write(bytes); }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
    }
}
