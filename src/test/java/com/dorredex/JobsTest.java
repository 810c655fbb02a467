/*
 * Runs each end-to-end scenario against a fresh server and a local Bot API server that print to
 * the same stream. The start method deletes config and world, then writes a config that points
 * apiUrl at the local port and whitelists 111. It then redirects System.out and starts the server.
 * Each action (console, telegram, tick) records where its output begins in seen. await then ticks
 * and sleeps until since() matches, so an assertion only sees output from the latest action on.
 * Telegram traffic appears as "sent to chat … message N" and "edited to chat … message N" lines,
 * whose ids the tests press and check.
 */
package com.dorredex;

import com.dorredex.config.DorreDexConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import telegram.BotApiServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * One test a job of ../shared/JOBS.md: the stand-in server runs the mod as NeoForge does, with the
 * Bot API stand-in on a free loopback port; each test drives the ticks itself.
 */
class JobsTest {

    /**
     * Written into the config and also given to BotApiServer, so the bot's requests carry the
     * token that server was started with.
     */
    private static final String TOKEN = "4242:TEST";
    private static final Path CONFIG = Path.of("config", "dorredex-startup.toml");
    private static final Path PLAYERS = Path.of("world", "data", "dorredex_players.json");
    /**
     * The uuid the saved players file must hold for alice, checked in the link, unlink and restart
     * tests.
     */
    private static final String ALICE_UUID = "40f5db53-a47a-33ee-b1f6-db0e20deded4";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream systemOut = System.out;
    /** Where the output of the last action starts. */
    private int seen;
    private BotApiServer telegram;
    private MinecraftServer server;

    @BeforeEach
    void start() throws Exception {
        // Reverse-sorted paths put each directory after its contents, so every file is deleted
        // before its folder. No link, session or edited config carries over from one test to the
        // next.
        for (Path dir : new Path[] {Path.of("config"), Path.of("world")}) {
            if (!Files.exists(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        // Port 0 lets that server pick a free port, which port() reads back for apiUrl.
        telegram = new BotApiServer(0, TOKEN);
        Files.createDirectories(CONFIG.getParent());
        // Only some keys are written; startWritesTheConfigAndRegistersTheCommand shows the mod
        // fills in the rest. A confirmTimeoutSeconds of 30 is why tick(600) times a login out: 30
        // seconds × 20 ticks.
        Files.writeString(CONFIG, "[bot]\nbotToken = \"" + TOKEN + "\"\napiUrl = \"http://127.0.0.1:"
            + telegram.port() + "\"\n[whitelist]\ntelegramIds = [\"111\"]\n[login]\nconfirmTimeoutSeconds = 30\n");
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        startServer();
    }

    @AfterEach
    void stop() {
        server.stop();
        telegram.stop();
        // Restored last, so output from later tests and from JUnit prints normally again.
        System.setOut(systemOut);
    }

    private void startServer() throws ReflectiveOperationException {
        // A new server on every start, which lets linksAndSessionsSurviveARestart check what the
        // saved file carries over. The mod is passed by class name, so the server builds it
        // reflectively.
        server = new MinecraftServer();
        server.start(DorreDexMod.class.getName());
    }

    /** The output since the last action. */
    private String since() {
        // Everything printed since the last action, including lines from the bot's and the local
        // API's threads.
        return output.toString(StandardCharsets.UTF_8).substring(seen);
    }

    /** A server console line, as its user types it. */
    private void console(String line) {
        // seen is set before the line runs, so all output the line causes counts as since().
        seen = output.toString(StandardCharsets.UTF_8).length();
        server.console(line);
    }

    /** A Telegram user's line on the Bot API stand-in's console. */
    private void telegram(String line) {
        seen = output.toString(StandardCharsets.UTF_8).length();
        telegram.console(line);
    }

    private void tick(int ticks) {
        seen = output.toString(StandardCharsets.UTF_8).length();
        // Runs exactly this many ticks without sleeping. At 20 ticks a second, 1800 ticks stand
        // for 90 seconds.
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Ticks until the output since the last action matches; gives the first group, or the match. */
    private String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // At most 500 tries, each one tick plus a 10 ms sleep, or about 5 seconds. This leaves
        // time for the bot's thread and the local API to answer, and a match returns at once.
        for (int i = 0; i < 500; i++) {
            Matcher match = pattern.matcher(since());
            // With a group, the first group is returned, such as the six-digit code in code();
            // without one, the whole match is returned.
            if (match.find()) return match.group(match.groupCount() > 0 ? 1 : 0);
            server.tickServer();
            Thread.sleep(10);
        }
        // fail always throws; its generic return only lets it stand as this method's String
        // result.
        return fail("No output matching " + regex + " in:\n" + since());
    }

    private String code(long telegramId) throws InterruptedException {
        telegram(telegramId + " /start");
        // The code in the reply must be exactly six digits for the group to match.
        return await("sent to chat " + telegramId + " message \\d+: .*code: <code>(\\d{6})</code>");
    }

    /** alice links 111 from 127.0.0.5, then leaves. */
    private void linkAlice() throws InterruptedException {
        String code = code(111);
        console("join alice 127.0.0.5");
        console("alice /dorredex link " + code);
        await("\\[alice\\] .*Telegram account linked! Welcome, .*alice");
        console("leave alice");
    }

    /** alice joins from a new device; gives the message id of the Yes/No message in Telegram. */
    private String joinNewDevice(String ip) throws InterruptedException {
        console("join alice " + ip);
        // Checked with contains rather than await, because the notice must come from the join
        // itself.
        assertTrue(since().contains("Confirmation request sent to your Telegram (@YourAuthBot)"), since());
        // The local API numbers the buttons, so pressing 1 is ✅ Yes and 2 is ❌ No.
        String message = await("sent to chat 111 message (\\d+): 🔐 <b>Login request</b>.*\n\n<b>alice</b>.*\n.*\\[1: ✅ Yes\\] \\[2: ❌ No\\]");
        // As a person takes a moment to answer; by then the bot has the message's id back.
        Thread.sleep(200);
        return message;
    }

    @Test
    void startWritesTheConfigAndRegistersTheCommand() throws Exception {
        String config = Files.readString(CONFIG);
        for (String key : new String[] {"botToken", "apiUrl", "botUsername", "telegramIds", "codeTtlSeconds",
                "confirmTimeoutSeconds", "kickOnTimeout", "durationHours", "newPlayerHint", "linkWait",
                "linkSuccess", "linkBadCode", "linkNotWhitelisted", "loginWait", "loginApproved", "loginDenied",
                "loginTimeout", "sessionAuto"})
            assertTrue(config.contains(key + " = "), key);
        assertTrue(config.contains("#Telegram bot token from @BotFather.\n"));
        assertTrue(config.contains("#Kick message on confirmation timeout.\n"));
        console("/dorredex admin whitelist list");
        // Shows the whitelist written in start was read, and that the command is registered for
        // the console.
        await("\\[Server\\] .*Whitelist \\(1\\):\n  §b111");
    }

    @Test
    void startInTelegramGivesACodeThatANewStartReplaces() throws Exception {
        telegram("111 /start");
        // 300 seconds is the default codeTtlSeconds, since start writes no such key.
        String first = await("code: <code>(\\d{6})</code>\n\nType in-game: <code>/dorredex link \\d{6}</code>\n"
            + "The code is valid for 300 seconds.");
        String second = code(111);
        console("join alice 127.0.0.5");
        console("alice /dorredex link " + first);
        // After a second /start from the same id, the first code no longer links.
        await("\\[alice\\] §c\\[DorreDex\\] Invalid or expired code");
        console("alice /dorredex link " + second);
        await("\\[alice\\] .*Telegram account linked");
    }

    @Test
    void newPlayerIsHeldRemindedAndKickedAfter90Seconds() throws Exception {
        console("join alice 127.0.0.5");
        await("\\[alice\\] .*message @YourAuthBot and press");
        await("\\[alice\\] .*You will be kicked in §c90s");
        console("move alice 40 70 40");
        tick(5);
        // Moving while held is undone within 5 ticks by a teleport back to 0.5 64.0 0.5.
        assertTrue(since().contains("alice teleported to 0.5 64.0 0.5"), since());
        tick(200);
        // About 205 ticks (10 seconds) in, the reminder shows 80s left.
        await("\\[alice\\] .*Link your account: .*80s left");
        // Adds 1594 ticks, bringing the explicit ticks to 1799, one short of 1800 = 90 s × 20. The
        // kick is expected only from the ticks await runs next.
        tick(1799 - 205);
        assertFalse(since().contains("was kicked"));
        await("alice was kicked: .*You must link your Telegram account to play");
    }

    @Test
    void linkNeedsAGoodCodeOfAWhitelistedIdAndIsSaved() throws Exception {
        console("join alice 127.0.0.5");
        console("alice /dorredex link nocode");
        await("\\[alice\\] §c\\[DorreDex\\] Invalid or expired code");
        console("alice /dorredex link " + code(111));
        await("\\[alice\\] §a\\[DorreDex\\] Telegram account linked! Welcome, §ealice");
        String saved = Files.readString(PLAYERS);
        assertTrue(saved.contains(ALICE_UUID) && saved.contains("\"telegramId\": 111"), saved);
        console("alice /dorredex link 123456");
        await("\\[alice\\] .*Your account is already linked");
        // Once linked, alice is not kicked, even after the full 1800-tick deadline.
        tick(1800);
        assertFalse(since().contains("alice was kicked"));

        console("join bob 127.0.0.7");
        console("bob /dorredex link " + code(222));
        // Id 222 still gets a code, because /start is not checked against the whitelist. Linking
        // with that code kicks bob, and nothing is saved for 222.
        await("bob was kicked: §c\\[DorreDex\\] Your Telegram account is not authorised");
        assertFalse(Files.readString(PLAYERS).contains("\"telegramId\": 222"));
    }

    @Test
    void statusTellsLinkAndThisDevicesSession() throws Exception {
        console("join bob 127.0.0.7");
        console("bob /dorredex status");
        await("\\[bob\\] .*Not linked");
        linkAlice();
        console("join alice 127.0.0.5");
        console("alice /dorredex status");
        // The pattern accepts 12h or 11h, since remaining hours round down as time passes;
        // PlayerRecordTest shows a 12-hour session already reads 11.
        await("\\[alice\\] .*Linked to Telegram ID: §b111\n.*Active \\(1[12]h remaining\\)");
        console("leave alice");
        joinNewDevice("127.0.0.6");
        console("alice /dorredex status");
        // The account is still linked, but the new device has no session until it is approved.
        await("Linked to Telegram ID: §b111\n.*None / expired");
    }

    @Test
    void knownDeviceJoinsWithoutTelegram() throws Exception {
        linkAlice();
        console("join alice 127.0.0.5");
        await("\\[alice\\] .*Session valid .*expires in 1[12]h");
        // Gives the bot's thread 300 ms, in which a Login request would have shown up if one had
        // been sent.
        Thread.sleep(300);
        assertFalse(since().contains("Login request"));
    }

    @Test
    void newDeviceApprovedWithYesKeepsASession() throws Exception {
        linkAlice();
        String message = joinNewDevice("127.0.0.6");
        console("move alice 40 70 40");
        tick(5);
        // While the login is pending the player is held in place, just as before linking.
        assertTrue(since().contains("alice teleported to 0.5 64.0 0.5"), since());
        tick(200);
        await("\\[alice\\] .*Waiting for Telegram\\.\\.\\. §c\\d+s remaining");
        telegram("111 press " + message + " 1");
        await("edited to chat 111 message " + message + ": ✅ <b>Login approved</b>");
        await("\\[alice\\] §a\\[DorreDex\\] Login confirmed! Welcome back, §ealice");
        console("leave alice");
        // The approved address now has a session and joins without a prompt.
        console("join alice 127.0.0.6");
        await("\\[alice\\] .*Session valid");
    }

    @Test
    void newDeviceDeniedTimedOutOrLeft() throws Exception {
        linkAlice();
        String message = joinNewDevice("127.0.0.7");
        telegram("111 press " + message + " 2");
        await("edited to chat 111 message " + message + ": ❌ <b>Login denied</b>");
        await("alice was kicked: §c\\[DorreDex\\] Login denied via Telegram");

        message = joinNewDevice("127.0.0.8");
        // 600 ticks are the 30 second confirmTimeoutSeconds from the config.
        tick(600);
        await("edited to chat 111 message " + message + ": ⏱ <b>Login timed out</b>");
        await("alice was kicked: §c\\[DorreDex\\] Login confirmation timed out");

        // Changed at runtime; the next timeout only edits the message and leaves alice online.
        DorreDexConfig.KICK_ON_TIMEOUT.set(false);
        message = joinNewDevice("127.0.0.8");
        tick(600);
        await("edited to chat 111 message " + message + ": ⏱ <b>Login timed out</b>");
        assertFalse(since().contains("alice was kicked"));

        // alice is still online after the timeout that did not kick her, so she leaves before
        // joining again.
        console("leave alice");
        message = joinNewDevice("127.0.0.9");
        console("leave alice");
        // Leaving while a confirmation is pending edits the prompt to show the disconnect.
        await("edited to chat 111 message " + message + ": 🔌 <b>Player disconnected</b>");
    }

    @Test
    void adminWhitelistListAddRemoveNeedLevel2() throws Exception {
        console("/dorredex admin whitelist add 222");
        console("/dorredex admin whitelist remove 111");
        console("/dorredex admin whitelist list");
        await("Whitelist \\(1\\):\n  §b222\n");
        String config = Files.readString(CONFIG);
        // The whitelist change is written back to the config file.
        assertTrue(config.contains("telegramIds = [\"222\"]"), config);
        console("join bob 127.0.0.7");
        console("bob /dorredex admin whitelist list");
        // A player without permission level 2 gets no admin branch, so parsing stops at "admin".
        await("\\[bob\\] Unknown command at 'admin'");
    }

    @Test
    void adminUnlinkRemovesTheSavedLink() throws Exception {
        linkAlice();
        console("join alice 127.0.0.5");
        console("/dorredex admin unlink alice");
        await("Unlinked alice");
        // Unlinking removes alice's record from the saved file, not only from memory.
        assertFalse(Files.readString(PLAYERS).contains(ALICE_UUID));
        console("alice /dorredex status");
        await("\\[alice\\] .*Not linked");
    }

    @Test
    void adminForceLetsAWaitingPlayerIn() throws Exception {
        linkAlice();
        joinNewDevice("127.0.0.6");
        console("/dorredex admin force alice");
        await("Force-approved alice");
        await("\\[alice\\] .*Login confirmed!");
        console("/dorredex admin force alice");
        // The first force settled the session, so the second one finds nothing pending.
        await("\\[Server\\] .*No pending session for that player");
    }

    @Test
    void adminSessionsListsAndClearsDeviceSessions() throws Exception {
        linkAlice();
        console("join alice 127.0.0.5");
        console("/dorredex admin sessions alice");
        // Sessions are listed by the 16-hex-digit device fingerprint, with the hours left.
        await("Sessions for alice:\n  §b[0-9a-f]{16}§7 → §a1[12]h");
        console("/dorredex admin clearsessions alice");
        await("Cleared all sessions for alice");
        // Cleared sessions are saved as an empty object.
        assertTrue(Files.readString(PLAYERS).contains("\"sessions\": {}"));
        console("/dorredex admin sessions alice");
        await("Sessions for alice:\n  §7None");
        console("join bob 127.0.0.7");
        console("/dorredex admin sessions bob");
        // bob never linked, so there is no record whose sessions could be listed.
        await("\\[Server\\] .*Player has no linked account");
    }

    @Test
    void adminReloadReadsTheEditedWhitelist() throws Exception {
        // The file is edited directly; only the reload command makes the mod read it again.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("[\"111\"]", "[\"333\", \"444\"]"));
        console("/dorredex admin reload");
        await("Whitelist reloaded \\(2 entries\\)");
        console("/dorredex admin whitelist list");
        // The group takes both entry lines, whichever order they come in.
        String list = await("Whitelist \\(2\\):\n(.*\n.*)\n");
        assertTrue(list.contains("333") && list.contains("444"), list);
    }

    @Test
    void linksAndSessionsSurviveARestart() throws Exception {
        linkAlice();
        // Stopping and starting again builds a new mod instance, so alice's session can only come
        // from the saved file.
        server.stop();
        startServer();
        console("join alice 127.0.0.5");
        await("\\[alice\\] .*Session valid");
    }
}
