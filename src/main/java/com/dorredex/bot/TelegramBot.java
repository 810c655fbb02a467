/*
 * Turns Bot API updates into registration codes and login decisions, and sends the login prompts
 * the server asks for. One daemon thread runs pollLoop, which moves offset past each update and
 * hands it to handleUpdate. A /start in a private chat issues a code from the shared
 * RegistrationCodeStore. A button press finds its LoginSession by the callback prefix and sets the
 * result on that shared session. Every outgoing call goes through call, request and result, so
 * each request carries the configured token in its URL and each answer whose ok is false becomes
 * an exception.
 */
package com.dorredex.bot;

import com.dorredex.DorreDexMod;
import com.dorredex.config.DorreDexConfig;
import com.dorredex.data.LoginSession;
import com.dorredex.data.LoginSessionStore;
import com.dorredex.data.RegistrationCodeStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import static com.dorredex.event.PlayerEventHandler.esc;

/**
 * The mod's Telegram bot. It long-polls the Bot API (getUpdates) on a thread of its own, answers
 * /start with a registration code and takes the ✅ Yes / ❌ No presses of login confirmations.
 * Calls made for the server thread are asynchronous, and a failed call is only logged.
 */
public class TelegramBot {

    /** Seconds one getUpdates call waits on the Bot API side for updates. */
    private static final int POLL_TIMEOUT_SECONDS = 25;
    /** Pause after a failed poll before the next. */
    private static final long RETRY_PAUSE_MS = 5_000;

    private final RegistrationCodeStore codeStore;
    private final LoginSessionStore     loginSessions;
    private final HttpClient            http = HttpClient.newHttpClient();

    /** The polling thread; polling goes on while this field still names it. */
    private volatile Thread poller;
    /**
     * Next update_id to ask for; only the polling thread reads and writes it. Sending one past the
     * last handled update tells the API those updates are done, so they are not returned again.
     */
    private long offset = 0;

    public TelegramBot(RegistrationCodeStore codeStore, LoginSessionStore loginSessions) {
        this.codeStore     = codeStore;
        this.loginSessions = loginSessions;
    }

    public void start() {
        // Daemon, so a poll still waiting on the network does not keep the JVM alive. A second
        // start replaces the field, and the earlier thread then leaves its loop after its current
        // poll, because poller no longer names it.
        poller = new Thread(this::pollLoop, "DorreDex Telegram bot");
        poller.setDaemon(true);
        poller.start();
        DorreDexMod.LOGGER.info("[DorreDex] Telegram bot @{} started.", DorreDexConfig.BOT_USERNAME.get());
    }

    public void stop() {
        // Clearing the field is what ends the loop. The interrupt then wakes a blocked send or the
        // retry sleep, and both paths return. Before start the field is null, so nothing is
        // interrupted.
        Thread thread = poller;
        poller = null;
        if (thread != null) thread.interrupt();
    }

    private void pollLoop() {
        Thread self = Thread.currentThread();
        while (poller == self) {
            try {
                // Pruning runs once per poll, which is about every 25 seconds when no updates
                // arrive, since each poll waits that long.
                codeStore.pruneExpired();
                JsonObject body = new JsonObject();
                body.addProperty("offset", offset);
                body.addProperty("timeout", POLL_TIMEOUT_SECONDS);
                // The HTTP timeout is 10 seconds longer than the server-side wait (25 + 10 = 35
                // seconds). An empty long poll therefore ends with an empty result from the API,
                // not with a client timeout.
                HttpResponse<String> response = http.send(
                    request("getUpdates", body, POLL_TIMEOUT_SECONDS + 10), HttpResponse.BodyHandlers.ofString());
                for (JsonElement update : result(response.body()).getAsJsonArray()) {
                    // The offset moves before handling. An update whose handling throws is
                    // therefore not fetched again, while the rest of its batch is, because the
                    // exception leaves the loop before their offsets are taken.
                    offset = update.getAsJsonObject().get("update_id").getAsLong() + 1;
                    handleUpdate(update.getAsJsonObject());
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                DorreDexMod.LOGGER.warn("[DorreDex] Telegram polling failed: {}", e.toString());
                try {
                    Thread.sleep(RETRY_PAUSE_MS);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    private void handleUpdate(JsonObject update) {
        // A button press carries no message text, so it is dispatched before the message checks.
        if (update.has("callback_query")) {
            onButton(update.getAsJsonObject("callback_query"));
            return;
        }
        JsonObject message = update.getAsJsonObject("message");
        // These are ignored: updates without a message, messages without text, chats that are not
        // private, and any text not starting with /start. A text such as "/startx" still passes.
        if (message == null || !message.has("text")
                || !"private".equals(message.getAsJsonObject("chat").get("type").getAsString())
                || !message.get("text").getAsString().startsWith("/start")) return;

        // In a private chat the sender's user id is also the chat id, so the code is sent back to
        // the same user it was issued for.
        long telegramId = message.getAsJsonObject("from").get("id").getAsLong();
        int ttl = DorreDexConfig.CODE_TTL_SECONDS.get();
        String code = codeStore.issue(telegramId, ttl);
        call("sendMessage", message(telegramId,
            "🔑 Your DorreDex code: <code>" + code + "</code>\n\n"
            + "Type in-game: <code>/dorredex link " + code + "</code>\n"
            + "The code is valid for " + ttl + " seconds."));
    }

    private void onButton(JsonObject query) {
        String data = query.get("data").getAsString();
        // Callback data is prefix:yes or prefix:no, as built in sendLoginConfirmation; for
        // "ab:cd:yes" the colon found is at 5 and the prefix is "ab:cd". Data without a colon
        // gives no session and is answered as expired.
        int colon = data.lastIndexOf(':');
        LoginSession session = colon < 0 ? null : loginSessions.getByPrefix(data.substring(0, colon));
        String answer;
        // A session that is no longer PENDING is answered as expired, so a second press cannot
        // change a result already set.
        if (session == null || session.result() != LoginSession.Result.PENDING) {
            answer = "This login request has expired.";
        } else if (data.endsWith(":yes")) {
            session.setResult(LoginSession.Result.APPROVED);
            editMessage(session, "✅ <b>Login approved</b>\n\n<b>" + esc(session.playerName())
                + "</b> is logged in.");
            answer = "Login approved.";
        } else {
            session.setResult(LoginSession.Result.DENIED);
            editMessage(session, "❌ <b>Login denied</b>\n\n<b>" + esc(session.playerName())
                + "</b> was kicked from the server.");
            answer = "Login denied.";
        }
        // The callback is answered in every case, which ends the loading state of the pressed
        // button in the user's client.
        JsonObject body = new JsonObject();
        body.addProperty("callback_query_id", query.get("id").getAsString());
        body.addProperty("text", answer);
        call("answerCallbackQuery", body);
    }

    /** Asks the player in Telegram to confirm a join from a new device. */
    public void sendLoginConfirmation(LoginSession session, String serverName) {
        JsonObject body = message(session.telegramId(),
            "🔐 <b>Login request</b>\n\n<b>" + esc(session.playerName()) + "</b> is joining <b>"
            + esc(serverName) + "</b> from a new device.\nWas this you?");
        JsonArray row = new JsonArray();
        row.add(button("✅ Yes", session.callbackPrefix() + ":yes"));
        row.add(button("❌ No", session.callbackPrefix() + ":no"));
        JsonArray keyboard = new JsonArray();
        keyboard.add(row);
        JsonObject markup = new JsonObject();
        markup.add("inline_keyboard", keyboard);
        body.add("reply_markup", markup);
        // The message id is stored only when the send succeeds, and only later, on the HTTP
        // client's thread. Until then editMessage finds no usable id and skips the edit; JobsTest
        // pauses 200 ms after the prompt for this reason.
        call("sendMessage", body).thenAccept(sent ->
            session.setTgMessageId(sent.getAsJsonObject().get("message_id").getAsInt()));
    }

    /** Replaces the text of the session's confirmation message; its buttons go. */
    public void editMessage(LoginSession session, String html) {
        // A negative id means no confirmation message is known, so nothing is edited.
        if (session.tgMessageId() < 0) return;
        JsonObject body = message(session.telegramId(), html);
        // Edits the message by chat_id and message_id. Because no reply_markup is sent, Telegram
        // drops the inline keyboard.
        body.addProperty("message_id", session.tgMessageId());
        call("editMessageText", body);
    }

    // ── Bot API ───────────────────────────────────────────────────────────────

    private CompletableFuture<JsonElement> call(String method, JsonObject body) {
        // Returns the parsed result so callers can chain on it. A failure is logged here and the
        // future still completes exceptionally, so a chained thenAccept, like the one in
        // sendLoginConfirmation, does not run.
        return http.sendAsync(request(method, body, 10), HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> result(response.body()))
            .whenComplete((result, error) -> {
                if (error != null)
                    DorreDexMod.LOGGER.warn("[DorreDex] Telegram {} failed: {}", method, error.toString());
            });
    }

    private static HttpRequest request(String method, JsonObject body, int timeoutSeconds) {
        // The base URL and token are read from the config on every request, so a changed value
        // applies to the next call. Each method is sent as a JSON POST.
        return HttpRequest.newBuilder(URI.create(
                DorreDexConfig.BOT_API_URL.get() + "/bot" + DorreDexConfig.BOT_TOKEN.get() + "/" + method))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
    }

    /** The result of a Bot API answer; a refusal throws with the API's description. */
    private static JsonElement result(String answer) {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        // An answer with ok false throws, which pollLoop turns into a pause and call turns into a
        // log line. A body that is not a JSON object also throws, from Gson.
        if (!json.get("ok").getAsBoolean())
            throw new IllegalStateException("Bot API refused: " + json.get("description").getAsString());
        return json.get("result");
    }

    private static JsonObject message(long chatId, String html) {
        JsonObject body = new JsonObject();
        body.addProperty("chat_id", chatId);
        body.addProperty("text", html);
        // Texts are parsed as HTML, which is why player and server names pass through esc before
        // they are inserted.
        body.addProperty("parse_mode", "HTML");
        return body;
    }

    private static JsonObject button(String text, String callbackData) {
        JsonObject button = new JsonObject();
        button.addProperty("text", text);
        button.addProperty("callback_data", callbackData);
        return button;
    }
}
