/*
 * Builds and registers the Brigadier command tree rooted at "dorredex", with player subcommands
 * link and status and an admin branch limited to permission level 2. Every executor works on the
 * shared stores passed to the constructor. link takes a code from the code store, checks the
 * whitelist, writes the link and a device session into the player store, and then notifies the
 * event handler. The admin commands read or change the same player store, whitelist and login
 * sessions. register has to run against the server's dispatcher, which onRegisterCommands does
 * once this instance is subscribed to the event bus.
 */
package com.dorredex.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.dorredex.DorreDexMod;
import com.dorredex.config.DorreDexConfig;
import com.dorredex.data.LoginSession;
import com.dorredex.data.LoginSessionStore;
import com.dorredex.data.PendingRegistration;
import com.dorredex.data.PlayerRecord;
import com.dorredex.data.PlayerStore;
import com.dorredex.data.RegistrationCodeStore;
import com.dorredex.data.WhitelistService;
import com.dorredex.event.PlayerEventHandler;
import com.dorredex.util.DeviceFingerprint;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * All /dorredex commands.
 *
 * Player commands
 * ────────────────────────────────────────────────────
 * /dorredex link <code>         Complete linking with a one-time code
 * /dorredex status              Show own link & session information
 *
 * Admin commands  (permission level ≥ 2)
 * ────────────────────────────────────────────────────
 * /dorredex admin whitelist list
 * /dorredex admin whitelist add    <telegramId>
 * /dorredex admin whitelist remove <telegramId>
 * /dorredex admin unlink           <player>
 * /dorredex admin force            <player>    (skip Telegram auth)
 * /dorredex admin sessions         <player>    (list active sessions)
 * /dorredex admin clearsessions    <player>
 * /dorredex admin reload                       (reload whitelist)
 */
public class DorreDexCommand {

    /**
     * These collaborators are shared with other parts of the mod, so changes made here are visible
     * to them.
     */
    private final PlayerStore         playerStore;
    private final RegistrationCodeStore codeStore;
    private final LoginSessionStore   loginSessions;
    private final WhitelistService    whitelist;
    private final PlayerEventHandler  eventHandler;

    /**
     * Only stores the references; no argument is checked for null.
     */
    public DorreDexCommand(PlayerStore playerStore,
                         RegistrationCodeStore codeStore,
                         LoginSessionStore loginSessions,
                         WhitelistService whitelist,
                         PlayerEventHandler eventHandler) {
        this.playerStore   = playerStore;
        this.codeStore     = codeStore;
        this.loginSessions = loginSessions;
        this.whitelist     = whitelist;
        this.eventHandler  = eventHandler;
    }

    /**
     * Takes effect only when this instance is registered on an event bus; the dispatcher work is
     * passed to register.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The subtrees are built bottom-up as local builders and attached to the root only in the
     * final register call, so a new node must be chained into its parent or it stays unreachable.
     */
    public void register(CommandDispatcher<CommandSourceStack> d) {
        // StringArgumentType.word() accepts a single unquoted token, so a code containing spaces
        // can never be matched.
        LiteralArgumentBuilder<CommandSourceStack> link = literal("link")
            .then(argument("code", StringArgumentType.word())
                .executes(ctx -> {
                    CommandSourceStack src  = ctx.getSource();
                    // Throws a command syntax exception when the source is not a player, such as
                    // the console, so link works only for players.
                    ServerPlayer player     = src.getPlayerOrException();
                    String code             = StringArgumentType.getString(ctx, "code");
                    UUID uuid               = player.getUUID();
                    String name             = player.getGameProfile().getName();

                    // Runs before consume, so a player who is already linked does not use up a
                    // code.
                    if (playerStore.isLinked(uuid)) {
                        src.sendFailure(Component.literal(
                            "§c[DorreDex] Your account is already linked to Telegram."));
                        return 0;
                    }

                    player.sendSystemMessage(Component.literal(DorreDexConfig.MSG_LINK_WAIT.get()));

                    // A null result is treated as an unknown or invalid code; consume is called
                    // exactly once per attempt.
                    PendingRegistration pr = codeStore.consume(code);
                    if (pr == null) {
                        src.sendFailure(Component.literal(DorreDexConfig.MSG_LINK_BAD_CODE.get()));
                        return 0;
                    }

                    // Whitelist guard
                    if (!whitelist.isAllowed(pr.telegramId())) {
                        kick(player, DorreDexConfig.MSG_LINK_NOT_WHITELISTED.get());
                        return 0;
                    }

                    // Persist linking
                    playerStore.link(uuid, pr.telegramId());

                    // Start a session for the current device right away
                    String fp = DeviceFingerprint.compute(player);
                    playerStore.putSession(uuid, fp, DorreDexConfig.SESSION_DURATION_HOURS.get());

                    // Called only after the link and the session are stored, so the handler sees
                    // the complete record.
                    eventHandler.onNewPlayerLinked(uuid);

                    String msg = DorreDexConfig.MSG_LINK_SUCCESS.get()
                        .replace("{player}", name);
                    player.sendSystemMessage(Component.literal(msg));

                    DorreDexMod.LOGGER.info("[DorreDex] {} (UUID: {}) linked to Telegram ID {}",
                        name, uuid, pr.telegramId());
                    // Returns 1 on success; every failure branch above returns 0.
                    return 1;
                }));

        /* ── /dorredex status ────────────────────────────────────────── */
        LiteralArgumentBuilder<CommandSourceStack> status = literal("status")
            .executes(ctx -> {
                // Also player-only, because the fingerprint needs a live player.
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                UUID uuid = player.getUUID();

                Optional<PlayerRecord> rec = playerStore.findByUuid(uuid);
                if (rec.isEmpty()) {
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§e[DorreDex] §fNot linked. Use §a/dorredex link <code>§f to link your Telegram."),
                        false);
                } else {
                    String fp = DeviceFingerprint.compute(player);
                    // Both the validity check and the remaining hours are keyed by the current
                    // device fingerprint, so sessions from other devices are not shown here.
                    boolean hasSession = rec.get().hasValidSession(fp);
                    long remaining = rec.get().remainingHours(fp);

                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§6[DorreDex] §fLinked to Telegram ID: §b" + rec.get().telegramId() + "\n"
                        + "§fDevice session: §" + (hasSession
                            ? "a✔ Active (" + remaining + "h remaining)"
                            : "cNone / expired")),
                        false);
                }
                return 1;
            });

        /* ── /dorredex admin ─────────────────────────────────────────── */

        LiteralArgumentBuilder<CommandSourceStack> wlList = literal("list")
            .executes(ctx -> {
                // The command's result is the entry count, so an empty whitelist returns 0 and
                // three IDs return 3.
                Set<Long> ids = whitelist.all();
                if (ids.isEmpty()) {
                    ctx.getSource().sendSuccess(() ->
                        Component.literal("§e[DorreDex] Whitelist is empty."), false);
                } else {
                    StringBuilder sb = new StringBuilder("§6[DorreDex] §fWhitelist (")
                        .append(ids.size()).append("):\n");
                    // Lines appear in the iteration order of the returned set.
                    ids.forEach(id -> sb.append("  §b").append(id).append("\n"));
                    ctx.getSource().sendSuccess(() ->
                        Component.literal(sb.toString()), false);
                }
                return ids.size();
            });

        LiteralArgumentBuilder<CommandSourceStack> wlAdd = literal("add")
            .then(argument("telegramId", LongArgumentType.longArg(1))
                .executes(ctx -> {
                    long id = LongArgumentType.getLong(ctx, "telegramId");
                    whitelist.add(id);
                    // Passing true to sendSuccess also reports the change to other operators.
                    ctx.getSource().sendSuccess(() ->
                        Component.literal("§a[DorreDex] Added §b" + id + "§a to whitelist."), true);
                    return 1;
                }));

        LiteralArgumentBuilder<CommandSourceStack> wlRemove = literal("remove")
            .then(argument("telegramId", LongArgumentType.longArg(1))
                .executes(ctx -> {
                    long id = LongArgumentType.getLong(ctx, "telegramId");
                    // The success message is sent without checking whether the ID was present.
                    whitelist.remove(id);
                    ctx.getSource().sendSuccess(() ->
                        Component.literal("§a[DorreDex] Removed §b" + id + "§a from whitelist."), true);
                    return 1;
                }));

        LiteralArgumentBuilder<CommandSourceStack> wlNode =
            literal("whitelist").then(wlList).then(wlAdd).then(wlRemove);

        // EntityArgument.player() resolves only a player who is online, so offline accounts cannot
        // be targeted through this node.
        LiteralArgumentBuilder<CommandSourceStack> adminUnlink = literal("unlink")
            .then(argument("player", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                    playerStore.unlink(target.getUUID());
                    ctx.getSource().sendSuccess(() ->
                        Component.literal("§a[DorreDex] Unlinked " + target.getGameProfile().getName()), true);
                    return 1;
                }));

        LiteralArgumentBuilder<CommandSourceStack> adminForce = literal("force")
            .then(argument("player", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                    // Returns null unless the target has a login session held by the store; in
                    // that case nothing is changed.
                    LoginSession session = loginSessions.get(target.getUUID());
                    if (session == null) {
                        ctx.getSource().sendFailure(Component.literal(
                            "§c[DorreDex] No pending session for that player."));
                        return 0;
                    }
                    // The LoginSession object is changed in place, so every holder of this same
                    // instance sees APPROVED.
                    session.setResult(LoginSession.Result.APPROVED);
                    ctx.getSource().sendSuccess(() ->
                        Component.literal("§a[DorreDex] Force-approved " + target.getGameProfile().getName()), true);
                    // Records which source approved whom, because no Telegram approval exists for
                    // this login.
                    DorreDexMod.LOGGER.info("[DorreDex] {} force-approved {}",
                        ctx.getSource().getTextName(), target.getGameProfile().getName());
                    return 1;
                }));

        LiteralArgumentBuilder<CommandSourceStack> adminSessions = literal("sessions")
            .then(argument("player", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                    Optional<PlayerRecord> rec = playerStore.findByUuid(target.getUUID());
                    if (rec.isEmpty()) {
                        ctx.getSource().sendFailure(Component.literal("§c[DorreDex] Player has no linked account."));
                        return 0;
                    }
                    // Expired entries are removed before the map is read, so the list and the
                    // returned count cover only entries that were not expired; nothing is saved
                    // here.
                    rec.get().pruneExpired();
                    Map<String, Long> sessions = rec.get().sessions;
                    StringBuilder sb = new StringBuilder("§6[DorreDex] §fSessions for "
                        + target.getGameProfile().getName() + ":\n");
                    if (sessions.isEmpty()) {
                        sb.append("  §7None");
                    } else {
                        sessions.forEach((fp, exp) -> {
                            // Integer division truncates to whole hours: 9,000,000 ms left gives
                            // 2h, and a negative difference is clamped to 0.
                            long left = Math.max(0, (exp - System.currentTimeMillis()) / 3_600_000L);
                            sb.append("  §b").append(fp)
                              .append("§7 → §a").append(left).append("h\n");
                        });
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                    // The result is the number of sessions listed, which is 0 when "None" is
                    // shown.
                    return sessions.size();
                }));

        LiteralArgumentBuilder<CommandSourceStack> adminClearSessions = literal("clearsessions")
            .then(argument("player", EntityArgument.player())
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                    Optional<PlayerRecord> rec = playerStore.findByUuid(target.getUUID());
                    // Clearing and saving happen only when a record exists, but the success
                    // message and a result of 1 are sent in both cases.
                    rec.ifPresent(r -> {
                        r.sessions.clear();
                        playerStore.save();
                    });
                    ctx.getSource().sendSuccess(() ->
                        Component.literal("§a[DorreDex] Cleared all sessions for "
                            + target.getGameProfile().getName()), true);
                    return 1;
                }));

        // The count in the message is read after reload, so it reflects the reloaded entries.
        LiteralArgumentBuilder<CommandSourceStack> adminReload = literal("reload")
            .executes(ctx -> {
                whitelist.reload();
                ctx.getSource().sendSuccess(() ->
                    Component.literal("§a[DorreDex] Whitelist reloaded ("
                        + whitelist.all().size() + " entries)."), true);
                return 1;
            });

        // A requires on this node hides the whole admin branch, with all its children, from
        // sources below permission level 2.
        LiteralArgumentBuilder<CommandSourceStack> admin = literal("admin")
            .requires(src -> src.hasPermission(2))
            .then(wlNode)
            .then(adminUnlink)
            .then(adminForce)
            .then(adminSessions)
            .then(adminClearSessions)
            .then(adminReload);

        // link and status carry no requires, so any source can reach them, but
        // getPlayerOrException still rejects non-players.
        d.register(
            literal("dorredex")
                .then(link)
                .then(status)
                .then(admin)
        );
    }

    /** Kicks a player from the server thread. */
    private static void kick(ServerPlayer player, String msg) {
        // The disconnect is queued on the server thread through execute, so the link command
        // returns 0 before the player is actually disconnected.
        player.server.execute(() ->
            player.connection.disconnect(Component.literal(msg)));
    }
}
