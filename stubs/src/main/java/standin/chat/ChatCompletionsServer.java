// Stand-in for the OpenAI-compatible chat-completions server that /raphael's TensuraAiClient calls (the real one
// can't be had here). It listens on this machine only and answers each POST .../chat/completions with a reply
// computed from what it was sent: the model name, the user's question and the first line of the system context.
package standin.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ChatCompletionsServer implements AutoCloseable {
    private final HttpServer server;

    public ChatCompletionsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            int status = 200;
            JsonObject response = new JsonObject();
            try {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String question = "", context = "";
                for (var element : request.getAsJsonArray("messages")) {
                    JsonObject message = element.getAsJsonObject();
                    String content = message.get("content").getAsString();
                    if ("user".equals(message.get("role").getAsString())) question = content;
                    else context = content.lines().filter(l -> l.startsWith("Title:")).findFirst().orElse("");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("role", "assistant");
                reply.addProperty("content", "Answer (" + request.get("model").getAsString() + "): you asked \"" + question + "\". " + context);
                JsonObject choice = new JsonObject();
                choice.add("message", reply);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                response.add("choices", choices);
            } catch (RuntimeException e) {
                status = 400;
                JsonObject error = new JsonObject();
                error.addProperty("message", "bad request: " + e.getMessage());
                response.add("error", error);
            }
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base address to point the client's setting at, e.g. http://127.0.0.1:PORT/v1 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
