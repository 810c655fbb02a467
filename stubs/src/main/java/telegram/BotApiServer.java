// Stand-in for the Telegram Bot API server (the real one can't be reached here): a small HTTP server on
// 127.0.0.1 that accepts one bot token and serves getUpdates (long poll), sendMessage, editMessageText and
// answerCallbackQuery at /bot<token>/<method>. Its console stands for the Telegram users:
//   USERID some text            a private message from that user
//   USERID press MESSAGEID N    that user presses button N of a message in the chat
// It prints every message the bot sends or edits, with its chat, message id and buttons, and every
// callback answer. Start: BotApiServer PORT TOKEN
package telegram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BotApiServer {

    private final String token;
    private final HttpServer http;
    /** Updates not yet confirmed by a getUpdates offset. */
    private final List<JsonObject> updates = new ArrayList<>();
    /** Each chat's messages; a message's id is its place in the list, from 1. */
    private final Map<Long, List<JsonObject>> chats = new HashMap<>();
    private long lastUpdateId = 0;

    public BotApiServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        // Long polls wait in their own threads.
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "Bot API stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BotApiServer server = new BotApiServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Bot API stand-in on http://127.0.0.1:" + server.port()
            + " - type USERID some text, or USERID press MESSAGEID N");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) server.console(line);
        server.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** One console line: a Telegram user writes to the bot or presses a button. */
    public synchronized void console(String line) {
        String[] words = line.trim().split("\\s+");
        long user;
        try {
            user = Long.parseLong(words[0]);
        } catch (NumberFormatException e) {
            System.out.println("Start the line with a Telegram user id: " + line);
            return;
        }
        JsonObject from = new JsonObject();
        from.addProperty("id", user);
        from.addProperty("is_bot", false);
        from.addProperty("first_name", "User " + user);
        JsonObject update = new JsonObject();
        if (words.length == 4 && words[1].equals("press")) {
            int messageId = Integer.parseInt(words[2]);
            JsonObject message = find(user, messageId);
            List<JsonObject> buttons = message == null ? List.of() : buttons(message);
            int n = Integer.parseInt(words[3]);
            if (n < 1 || n > buttons.size()) {
                System.out.println("Message " + messageId + " of chat " + user + " has no button " + n);
                return;
            }
            JsonObject query = new JsonObject();
            query.addProperty("id", String.valueOf(lastUpdateId + 1));
            query.add("from", from);
            query.add("message", message);
            query.add("data", buttons.get(n - 1).get("callback_data"));
            update.add("callback_query", query);
        } else {
            JsonObject message = message(user, line.trim().substring(words[0].length()).trim());
            message.add("from", from);
            update.add("message", message);
        }
        update.addProperty("update_id", ++lastUpdateId);
        updates.add(update);
        notifyAll();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = "/bot" + token + "/";
        JsonObject reply = new JsonObject();
        int status = 200;
        try {
            // Only a JSON body is read, so a form-encoded or query-string call fails with 400,
            // unlike Telegram, which accepts those too.
            JsonObject params = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement result = !path.startsWith(prefix) ? null : switch (path.substring(prefix.length())) {
                case "getUpdates"          -> getUpdates(params);
                case "sendMessage"         -> sendMessage(params);
                case "editMessageText"     -> editMessageText(params);
                case "answerCallbackQuery" -> answerCallbackQuery(params);
                default                    -> null;
            };
            if (result == null) {
                status = path.startsWith(prefix) ? 404 : 401;
                reply.addProperty("description", status == 404 ? "Not Found" : "Unauthorized");
            } else {
                reply.add("result", result);
            }
        } catch (RuntimeException e) {
            status = 400;
            reply.addProperty("description", "Bad Request: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = 500;
        }
        reply.addProperty("ok", status == 200);
        if (status != 200) reply.addProperty("error_code", status);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Confirms the updates below offset, then waits up to timeout seconds for one to come. */
    private synchronized JsonArray getUpdates(JsonObject params) throws InterruptedException {
        long offset = params.has("offset") ? params.get("offset").getAsLong() : 0;
        updates.removeIf(update -> update.get("update_id").getAsLong() < offset);
        long deadline = System.currentTimeMillis() + 1000L * (params.has("timeout") ? params.get("timeout").getAsLong() : 0);
        while (updates.isEmpty() && System.currentTimeMillis() < deadline)
            wait(deadline - System.currentTimeMillis());
        // The limit parameter is ignored and every pending update is returned; Telegram caps a
        // reply at 100 by default.
        JsonArray result = new JsonArray();
        updates.forEach(result::add);
        return result;
    }

    private synchronized JsonObject sendMessage(JsonObject params) {
        // The sent message has no from field here, unlike Telegram's, which names the bot.
        JsonObject message = message(params.get("chat_id").getAsLong(), params.get("text").getAsString());
        if (params.has("reply_markup")) message.add("reply_markup", params.get("reply_markup"));
        print("sent", message);
        return message;
    }

    /** Replaces the text; the buttons are those given, none when none are. */
    private synchronized JsonObject editMessageText(JsonObject params) {
        JsonObject message = find(params.get("chat_id").getAsLong(), params.get("message_id").getAsInt());
        if (message == null) throw new IllegalArgumentException("message to edit not found");
        // An edit to the same text succeeds here; Telegram answers it with a message is not
        // modified error.
        message.add("text", params.get("text"));
        message.remove("reply_markup");
        if (params.has("reply_markup")) message.add("reply_markup", params.get("reply_markup"));
        print("edited", message);
        return message;
    }

    private JsonElement answerCallbackQuery(JsonObject params) {
        // Any callback id is accepted here, while Telegram rejects an unknown or expired one.
        System.out.println("[Telegram] callback " + params.get("callback_query_id").getAsString() + " answered: "
            + (params.has("text") ? params.get("text").getAsString() : ""));
        return new JsonPrimitive(true);
    }

    /** A new message in the private chat with the user, numbered in that chat. */
    private JsonObject message(long chatId, String text) {
        List<JsonObject> chat = chats.computeIfAbsent(chatId, id -> new ArrayList<>());
        JsonObject chatInfo = new JsonObject();
        chatInfo.addProperty("id", chatId);
        chatInfo.addProperty("type", "private");
        JsonObject message = new JsonObject();
        message.addProperty("message_id", chat.size() + 1);
        message.add("chat", chatInfo);
        message.addProperty("date", System.currentTimeMillis() / 1000);
        message.addProperty("text", text);
        chat.add(message);
        return message;
    }

    private static void print(String what, JsonObject message) {
        StringBuilder line = new StringBuilder("[Telegram] ").append(what).append(" to chat ")
            .append(message.getAsJsonObject("chat").get("id").getAsLong())
            .append(" message ").append(message.get("message_id").getAsInt()).append(": ")
            .append(message.get("text").getAsString());
        List<JsonObject> buttons = buttons(message);
        for (int n = 1; n <= buttons.size(); n++)
            line.append(" [").append(n).append(": ").append(buttons.get(n - 1).get("text").getAsString()).append("]");
        System.out.println(line);
    }

    /** A message of a chat by its id, or null. */
    private JsonObject find(long chatId, int messageId) {
        List<JsonObject> chat = chats.getOrDefault(chatId, List.of());
        return messageId >= 1 && messageId <= chat.size() ? chat.get(messageId - 1) : null;
    }

    /** A message's buttons row by row, numbered from 1 in this order on the console. */
    private static List<JsonObject> buttons(JsonObject message) {
        List<JsonObject> buttons = new ArrayList<>();
        if (message.has("reply_markup"))
            for (JsonElement row : message.getAsJsonObject("reply_markup").getAsJsonArray("inline_keyboard"))
                row.getAsJsonArray().forEach(button -> buttons.add(button.getAsJsonObject()));
        return buttons;
    }
}
