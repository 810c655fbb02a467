/*
 * Holds players at spawn after they join until they either link a Telegram account or confirm the
 * login through Telegram. onLogin records the player's state: unlinked players get an entry in
 * newPlayerJoinTick. Linked players either pass at once through a valid device session for their
 * fingerprint or get a pending LoginSession, with a confirmation request sent through the bot.
 * onServerTick reads that state every tick to remind, freeze, approve or kick, and onLogout and
 * onNewPlayerLinked clear it. The handler's own tick counter is the shared clock for every join
 * stamp and elapsed time.
 */
package com.dorredex.event;

import com.dorredex.DorreDexMod;
import com.dorredex.bot.TelegramBot;
import com.dorredex.config.DorreDexConfig;
import com.dorredex.data.LoginSession;
import com.dorredex.data.LoginSessionStore;
import com.dorredex.data.PlayerRecord;
import com.dorredex.data.PlayerStore;
import com.dorredex.util.DeviceFingerprint;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class PlayerEventHandler {

    // 90 seconds in ticks for new-player timeout
    private static final int NEW_PLAYER_KICK_TICKS = 90 * 20;
    // Reminder message interval: every 10 seconds
    private static final int REMINDER_INTERVAL_TICKS = 10 * 20;

    private final PlayerStore     playerStore;
    private final LoginSessionStore loginSessions;
    private final TelegramBot     bot;

    /** Tracks new (unlinked) players: UUID → join tick */
    private final ConcurrentHashMap<UUID, Long> newPlayerJoinTick = new ConcurrentHashMap<>();

    /**
     * Counts post-ticks seen by this handler from zero, not world time, so join ticks and elapsed
     * values only make sense against this same counter.
     */
    private long tick = 0;

    public PlayerEventHandler(PlayerStore playerStore, LoginSessionStore loginSessions, TelegramBot bot) {
        this.playerStore   = playerStore;
        this.loginSessions = loginSessions;
        this.bot           = bot;
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID   uuid = player.getUUID();
        String name = player.getGameProfile().getName();
        Optional<PlayerRecord> rec = playerStore.findByUuid(uuid);

        if (rec.isEmpty()) {
            // ── New player: must link in 90 s or get kicked ─────────────────
            newPlayerJoinTick.put(uuid, tick);
            String hint = DorreDexConfig.MSG_NEW_PLAYER_HINT.get()
                    .replace("{bot}",     DorreDexConfig.BOT_USERNAME.get())
                    .replace("{timeout}", String.valueOf(NEW_PLAYER_KICK_TICKS / 20));
            sendLines(player, hint);
            DorreDexMod.LOGGER.info("[DorreDex] New unlinked player joined: {}", name);
            return;
        }

        // ── Linked player: device session first, then Telegram confirmation ─
        String fp = DeviceFingerprint.compute(player);
        PlayerRecord record = rec.get();

        // The fingerprint is computed per login, so the same account on another device misses the
        // stored session and falls through to Telegram confirmation.
        if (record.hasValidSession(fp)) {
            // session for this device is still valid
            long remainingH = record.remainingHours(fp);
            String msg = DorreDexConfig.MSG_SESSION_AUTO.get()
                    .replace("{player}", name)
                    .replace("{remaining}", String.valueOf(remainingH));
            sendLines(player, msg);
            DorreDexMod.LOGGER.info("[DorreDex] {} auto-authenticated via device session ({}h left, fp={})",
                    name, remainingH, fp);
        } else {
            // no valid session → 2FA
            LoginSession session = loginSessions.create(uuid, name, record.telegramId(), tick, fp);
            String serverName = player.server.getMotd();
            // A blank MOTD would leave the confirmation without a server label, so a fixed name is
            // used instead.
            if (serverName.isBlank()) serverName = "Minecraft Server";

            bot.sendLoginConfirmation(session, serverName);

            String msg = DorreDexConfig.MSG_LOGIN_WAIT.get()
                    .replace("{bot}",     DorreDexConfig.BOT_USERNAME.get())
                    .replace("{timeout}", String.valueOf(DorreDexConfig.LOGIN_CONFIRM_TIMEOUT_SECONDS.get()));
            sendLines(player, msg);
            DorreDexMod.LOGGER.info("[DorreDex] {} needs Telegram confirmation (fp={})", name, fp);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        tick++;
        MinecraftServer server = event.getServer();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();

            // ── New player: link-timeout enforcement ────────────────────
            Long joinTk = newPlayerJoinTick.get(uuid);
            // Players without a link timer fall through to the Telegram check; onLogin returns
            // before creating a login session for unlinked players, so each player is on at most
            // one of these paths.
            if (joinTk != null) {
                long elapsed = tick - joinTk;
                if (elapsed >= NEW_PLAYER_KICK_TICKS) {
                    newPlayerJoinTick.remove(uuid);
                    kick(player, "§c[DorreDex] You must link your Telegram account to play.\n"
                            + "Rejoin and use /dorredex link <code>.");
                    continue;
                } else if (elapsed % REMINDER_INTERVAL_TICKS == 0 && elapsed > 0) {
                    long left = (NEW_PLAYER_KICK_TICKS - elapsed) / 20;
                    player.sendSystemMessage(Component.literal(
                            "§6[DorreDex] §eLink your account: §a/dorredex link <code> §7| §c" + left + "s left"));
                }
                freezeAtSpawn(player);
                // Skips the login-session lookup, which cannot apply to a player who is still
                // unlinked.
                continue;
            }

            // ── Linked player: Telegram login confirmation ───────────────
            LoginSession session = loginSessions.get(uuid);
            if (session == null) continue;

            LoginSession.Result result = session.result();
            // The timeout is read from config on each tick, so a changed value affects sessions
            // that are already pending.
            int timeoutTicks = DorreDexConfig.LOGIN_CONFIRM_TIMEOUT_SECONDS.get() * 20;

            if (result == LoginSession.Result.APPROVED) {
                loginSessions.remove(uuid);
                long durationH = DorreDexConfig.SESSION_DURATION_HOURS.get();
                // Saving the session under the fingerprint from login is what lets the next login
                // from this device pass hasValidSession and skip Telegram.
                playerStore.putSession(uuid, session.deviceFingerprint(), durationH);
                String msg = DorreDexConfig.MSG_LOGIN_APPROVED.get()
                        .replace("{player}", session.playerName());
                sendLines(player, msg);
                DorreDexMod.LOGGER.info("[DorreDex] {} login approved; session saved for {}h",
                        session.playerName(), durationH);

            } else if (result == LoginSession.Result.DENIED) {
                loginSessions.remove(uuid);
                kick(player, DorreDexConfig.MSG_LOGIN_DENIED.get());

            } else {
                // Any result other than approved or denied is treated as still waiting and
                // measured against the session's own join tick. For example, with a 60 s timeout
                // the limit is 1200 ticks.
                long elapsed = tick - session.joinTick();
                if (elapsed >= timeoutTicks) {
                    loginSessions.remove(uuid);
                    bot.editMessage(session,
                            "⏱ <b>Login timed out</b>\n\n"
                            + "No response received for <b>" + esc(session.playerName())
                            + "</b>. The player was kicked.");
                    // The Telegram message is edited and the session removed even when kicking is
                    // off. The player then has no session, so later ticks skip them and they are
                    // no longer frozen.
                    if (DorreDexConfig.KICK_ON_TIMEOUT.get()) {
                        kick(player, DorreDexConfig.MSG_LOGIN_TIMEOUT.get());
                    }
                } else {
                    freezeAtSpawn(player);
                    if (elapsed % REMINDER_INTERVAL_TICKS == 0 && elapsed > 0) {
                        long left = (timeoutTicks - elapsed) / 20;
                        player.sendSystemMessage(Component.literal(
                                "§6[DorreDex] §eWaiting for Telegram... §c" + left + "s remaining"));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        // Dropping the timer means a rejoin starts a fresh countdown from the new login tick
        // instead of inheriting the old one.
        newPlayerJoinTick.remove(uuid);

        LoginSession session = loginSessions.get(uuid);
        if (session != null) {
            // Only unanswered requests are edited; approved or denied ones were already resolved,
            // so the session is simply discarded.
            if (session.result() == LoginSession.Result.PENDING) {
                bot.editMessage(session,
                        "🔌 <b>Player disconnected</b>\n\n"
                        + "<b>" + esc(session.playerName())
                        + "</b> left before confirming. This request is now void.");
            }
            loginSessions.remove(uuid);
        }
    }

    /** Called when a new player successfully links — cancel kick timer. */
    public void onNewPlayerLinked(UUID uuid) {
        newPlayerJoinTick.remove(uuid);
    }

    /** Teleport player to world spawn every 5 ticks to prevent movement. */
    private void freezeAtSpawn(ServerPlayer player) {
        // Gated on the shared counter, so between teleports the player can move for up to four
        // ticks before being pulled back.
        if (tick % 5 != 0) return;
        ServerLevel level = player.serverLevel();
        BlockPos spawnPos = level.getSharedSpawnPos();
        // The chunk's WORLD_SURFACE height is the top block of the spawn column; one above it is the
        // first free block, so the player lands on top of the terrain.
        double y = level.getChunk(spawnPos)
                .getHeight(Heightmap.Types.WORLD_SURFACE, spawnPos.getX(), spawnPos.getZ()) + 1;
        // The +0.5 offsets centre the player in the spawn block, the empty relative-flag set makes
        // all coordinates absolute, and passing the current rotation keeps the view direction
        // unchanged.
        player.teleportTo(level,
                spawnPos.getX() + 0.5,
                y,
                spawnPos.getZ() + 0.5,
                Set.of(),
                player.getYRot(),
                player.getXRot());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void kick(ServerPlayer player, String msg) {
        // The disconnect is queued as a server task rather than run inline, so onServerTick is not
        // dropping a connection while still iterating the player list.
        player.server.execute(() ->
                player.connection.disconnect(Component.literal(msg)));
    }

    private static void sendLines(ServerPlayer player, String msg) {
        // Configured messages may hold several lines separated by newlines; each one becomes its
        // own chat line.
        for (String line : msg.split("\n")) {
            player.sendSystemMessage(Component.literal(line));
        }
    }

    public static String esc(String s) {
        // Escapes text for Telegram HTML messages that use tags such as <b>. Ampersands go first
        // so the entities added by the later replacements are not escaped again; "a<b" becomes
        // "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
