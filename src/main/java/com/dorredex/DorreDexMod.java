package com.dorredex;

import com.dorredex.bot.TelegramBot;
import com.dorredex.command.DorreDexCommand;
import com.dorredex.config.DorreDexConfig;
import com.dorredex.data.LoginSessionStore;
import com.dorredex.data.PlayerStore;
import com.dorredex.data.RegistrationCodeStore;
import com.dorredex.data.WhitelistService;
import com.dorredex.event.PlayerEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Entry point that NeoForge constructs: wires the stores, the bot, the event handler and the
 * commands together, and runs the bot while the server runs.
 */
@Mod("dorredex")
public class DorreDexMod {

    public static final Logger LOGGER = LoggerFactory.getLogger("dorredex");

    private final PlayerStore playerStore;
    private final TelegramBot bot;

    /**
     * One codeStore and one loginSessions are shared by the bot, the handler and the command, so a
     * code the bot issues is the one /dorredex link consumes.
     */
    public DorreDexMod(IEventBus modEventBus, ModContainer container) {
        // STARTUP configs are loaded on registration, so the whitelist below can read them.
        container.registerConfig(ModConfig.Type.STARTUP, DorreDexConfig.SPEC);

        playerStore = new PlayerStore();
        RegistrationCodeStore codeStore     = new RegistrationCodeStore();
        LoginSessionStore     loginSessions = new LoginSessionStore();
        WhitelistService      whitelist     = new WhitelistService();
        bot = new TelegramBot(codeStore, loginSessions);
        PlayerEventHandler handler = new PlayerEventHandler(playerStore, loginSessions, bot);

        NeoForge.EVENT_BUS.register(handler);
        NeoForge.EVENT_BUS.register(
            new DorreDexCommand(playerStore, codeStore, loginSessions, whitelist, handler));
        // This registers the server-start and server-stop handlers below on the same game bus.
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // The server exists now, so the store reads the world's data/dorredex_players.json.
        playerStore.load();
        bot.start();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // This only clears and interrupts the poller; the thread is a daemon, so a poll still in
        // flight cannot keep the JVM alive.
        bot.stop();
    }
}
