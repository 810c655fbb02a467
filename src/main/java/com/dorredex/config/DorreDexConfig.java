/*
 * Declares every DorreDex setting in one NeoForge ModConfigSpec, built once in the static
 * initializer. Each push/pop pair nests the keys that follow under a section name, so botToken is
 * stored as bot.botToken and durationHours as session.durationHours. SPEC is assembled only after
 * every define call, and the public ConfigValue fields are read and written through that spec. The
 * message defaults use § colour codes, \n line breaks and brace tokens such as {bot}; nothing in
 * this class fills those tokens in.
 */
package com.dorredex.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All tunable settings in one place.
 */
public class DorreDexConfig {

    /**
     * Shared builder; define calls register entries on it only until build() is called at the end
     * of the static block.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Assigned last in the static block, so it covers every value defined above it.
     */
    public static final ModConfigSpec SPEC;

    // ── Bot ──────────────────────────────────────────────────────────────────
    public static final ModConfigSpec.ConfigValue<String> BOT_TOKEN;
    /**
     * Field declaration order has no effect; only the define calls in the static block decide each
     * key and its section.
     */
    public static final ModConfigSpec.ConfigValue<String> BOT_USERNAME;
    public static final ModConfigSpec.ConfigValue<String> BOT_API_URL;

    // ── Whitelist ─────────────────────────────────────────────────────────────
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WHITELIST;

    // ── Codes ─────────────────────────────────────────────────────────────────
    public static final ModConfigSpec.IntValue CODE_TTL_SECONDS;

    // ── Login confirmation ────────────────────────────────────────────────────
    public static final ModConfigSpec.IntValue LOGIN_CONFIRM_TIMEOUT_SECONDS;
    /**
     * Read as a plain boolean; the default is true.
     */
    public static final ModConfigSpec.BooleanValue KICK_ON_TIMEOUT;

    // ── Session ───────────────────────────────────────────────────────────────
    /** Hours a device session lasts. Default: 12. */
    public static final ModConfigSpec.IntValue SESSION_DURATION_HOURS;

    // ── Messages (use {bot}, {timeout}, {player}, {remaining} placeholders) ──
    public static final ModConfigSpec.ConfigValue<String> MSG_NEW_PLAYER_HINT;
    /**
     * Each message field holds a raw string, including § codes and brace tokens, exactly as stored
     * in the config.
     */
    public static final ModConfigSpec.ConfigValue<String> MSG_LINK_WAIT;
    public static final ModConfigSpec.ConfigValue<String> MSG_LINK_SUCCESS;
    public static final ModConfigSpec.ConfigValue<String> MSG_LINK_BAD_CODE;
    public static final ModConfigSpec.ConfigValue<String> MSG_LINK_NOT_WHITELISTED;
    public static final ModConfigSpec.ConfigValue<String> MSG_LOGIN_WAIT;
    public static final ModConfigSpec.ConfigValue<String> MSG_LOGIN_APPROVED;
    public static final ModConfigSpec.ConfigValue<String> MSG_LOGIN_DENIED;
    public static final ModConfigSpec.ConfigValue<String> MSG_LOGIN_TIMEOUT;
    public static final ModConfigSpec.ConfigValue<String> MSG_SESSION_AUTO;

    static {
        // ── Bot ───────────────────────────────────────────────────────────────
        BUILDER.push("bot");
        // The second argument is the value used when the config file lacks this key.
        BOT_TOKEN = BUILDER
            .comment("Telegram bot token from @BotFather.")
            .define("botToken", "YOUR_BOT_TOKEN_HERE");
        BOT_API_URL = BUILDER
            .comment("Base URL of the Telegram Bot API.")
            .define("apiUrl", "https://api.telegram.org");
        BOT_USERNAME = BUILDER
            .comment("Bot username without @.")
            .define("botUsername", "YourAuthBot");
        BUILDER.pop();

        // ── Whitelist ─────────────────────────────────────────────────────────
        BUILDER.push("whitelist");
        // The validator accepts only Strings made entirely of digits, so "123456789" passes while
        // "-5", "12 34" or a bare number do not. The list may be empty, and the default is empty.
        WHITELIST = BUILDER
            .comment(
                "Telegram user IDs that are allowed to register on this server.",
                "Get your ID from @userinfobot.",
                "Example: [\"123456789\", \"987654321\"]"
            )
            .defineListAllowEmpty("telegramIds", List.of(),
                o -> o instanceof String s && s.matches("\\d+"));
        BUILDER.pop();

        // ── Codes ─────────────────────────────────────────────────────────────
        BUILDER.push("codes");
        // Range 30 to 3600 seconds (half a minute to one hour), with a default of 300, which is
        // five minutes.
        CODE_TTL_SECONDS = BUILDER
            .comment("Seconds a registration code remains valid (shown in /start).")
            .defineInRange("codeTtlSeconds", 300, 30, 3600);
        BUILDER.pop();

        // ── Login ─────────────────────────────────────────────────────────────
        BUILDER.push("login");
        // Range 10 to 300 seconds, with a default of 60.
        LOGIN_CONFIRM_TIMEOUT_SECONDS = BUILDER
            .comment("Seconds a verified player has to press Yes/No in Telegram.")
            .defineInRange("confirmTimeoutSeconds", 60, 10, 300);
        KICK_ON_TIMEOUT = BUILDER
            .comment("Kick verified player if they don't respond in time.")
            .define("kickOnTimeout", true);
        BUILDER.pop();

        // ── Session ───────────────────────────────────────────────────────────
        BUILDER.push("session");
        // Range 1 to 168 hours, where 168 is seven days, with a default of 12.
        SESSION_DURATION_HOURS = BUILDER
            .comment(
                "Hours a device session lasts. Same device = no Telegram prompt within this window.")
            .defineInRange("durationHours", 12, 1, 168);
        BUILDER.pop();

        // ── Messages ──────────────────────────────────────────────────────────
        BUILDER.push("messages");
        // Default text spans four lines joined by \n and contains the {bot} and {timeout} tokens.
        MSG_NEW_PLAYER_HINT = BUILDER
            .comment(
                "Shown in-game when a player has no linked Telegram account.")
            .define("newPlayerHint",
                "§6[DorreDex] §eYou have no linked Telegram account.\n"
                + "§fStep 1: §bOpen Telegram, message @{bot} and press §b/start\n"
                + "§fStep 2: §bType in-game: §a/dorredex link <code>\n"
                + "§7You will be kicked in §c{timeout}s §7if not linked.");
        MSG_LINK_WAIT = BUILDER
            .comment("Shown while the system is validating the code.")
            .define("linkWait",
                "§6[DorreDex] §7Verifying code...");
        MSG_LINK_SUCCESS = BUILDER
            .comment("Shown after successful link.")
            .define("linkSuccess",
                "§a[DorreDex] Telegram account linked! Welcome, §e{player}§a!");
        MSG_LINK_BAD_CODE = BUILDER
            .comment("Shown when the code is wrong or expired.")
            .define("linkBadCode",
                "§c[DorreDex] Invalid or expired code. Ask the bot for a new one with /start.");
        MSG_LINK_NOT_WHITELISTED = BUILDER
            .comment("Kick message when Telegram ID is not in whitelist.")
            .define("linkNotWhitelisted",
                "§c[DorreDex] Your Telegram account is not authorised for this server.\n"
                + "Contact an administrator.");
        MSG_LOGIN_WAIT = BUILDER
            .comment("Shown in-game while waiting for Telegram Yes/No.")
            .define("loginWait",
                "§6[DorreDex] §eConfirmation request sent to your Telegram (@{bot}).\n"
                + "§7Press §a✅ Yes §7to log in. You have §c{timeout}s§7.");
        MSG_LOGIN_APPROVED = BUILDER
            .comment("Shown in-game when the player presses Yes.")
            .define("loginApproved",
                "§a[DorreDex] Login confirmed! Welcome back, §e{player}§a!");
        MSG_LOGIN_DENIED = BUILDER
            .comment("Kick message when the player presses No.")
            .define("loginDenied",
                "§c[DorreDex] Login denied via Telegram.\n"
                + "If this wasn't you, your account may be at risk.");
        MSG_LOGIN_TIMEOUT = BUILDER
            .comment("Kick message on confirmation timeout.")
            .define("loginTimeout",
                "§c[DorreDex] Login confirmation timed out. Rejoin and confirm via Telegram.");
        MSG_SESSION_AUTO = BUILDER
            .comment("Shown in-game when the player is auto-authenticated via a valid device session.")
            .define("sessionAuto",
                "§a[DorreDex] Session valid — welcome back, §e{player}§a! §7(expires in {remaining}h)");
        BUILDER.pop();

        // Must stay after the last pop(); a define placed below this line would not be part of
        // SPEC.
        SPEC = BUILDER.build();
    }
}
