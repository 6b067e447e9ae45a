/*
 * Sends one chat-completions request with two messages, a system prompt carrying the records and
 * the answer length limit, then the user's question, and returns the trimmed text of the first
 * choice. A non-200 status becomes a readable failure line, and an empty choice list gives null.
 * Network and parse errors are thrown to the caller.
 */
package com.github.prinevo.moreskills.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Asks the chat-completions server (TensuraAiConfig.CHAT_BASE_URL) for an answer built from the question and
 * the wiki context. Failures come back as the text the command shows.
 */
public final class TensuraAiClient {
    /**
     * One client is shared by all requests; it limits connecting to 15 seconds, while each request
     * separately limits the whole exchange to 30.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    private TensuraAiClient() {
    }

    public static String askGroq(String question, String context) throws Exception {
        JsonArray messages = new JsonArray();
        // The context is appended after a newline, so the records follow the instructions inside
        // the same system message.
        messages.add(message("system", "You are Raphael, the Great Sage of Tensura. Answer in at most "
                + TensuraAiConfig.MAX_ANSWER_LENGTH + " characters, using only these records:\n" + context));
        messages.add(message("user", question));
        JsonObject body = new JsonObject();
        body.addProperty("model", TensuraAiConfig.MODEL);
        body.add("messages", messages);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(TensuraAiConfig.CHAT_BASE_URL + "/chat/completions"))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + TensuraAiConfig.getResolvedApiKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        // Blocks the calling thread until the server answers or the 30-second timeout throws.
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            return "Raphael: External thought circuit failed. HTTP " + response.statusCode();
        }
        JsonArray choices = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("choices");
        // A missing or empty "choices" array yields null rather than an error message.
        if (choices == null || choices.isEmpty()) {
            return null;
        }
        // Only the first choice is read; a reply without message or content would throw here.
        return choices.get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString().trim();
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }
}
