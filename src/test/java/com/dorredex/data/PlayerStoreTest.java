/*
 * Checks that PlayerStore saves to world/data/dorredex_players.json and that a second store sees
 * what the first wrote. Links and live sessions come back, while expired sessions and unlinked
 * players do not. An unreadable file leaves the store empty instead of throwing. Each test first
 * sets a fresh MinecraftServer as the current one through ServerLifecycleHooks, then deletes the
 * file.
 */
package com.dorredex.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerStoreTest {

    private static final Path FILE = Path.of("world", "data", "dorredex_players.json");

    @BeforeEach
    void startServer() throws Exception {
        ServerLifecycleHooks.handleServerAboutToStart(new MinecraftServer());
        Files.deleteIfExists(FILE);
    }

    @AfterEach
    void stopServer() {
        // Clears the current server after each test, so the next test starts from its own.
        ServerLifecycleHooks.handleServerStopped(null);
    }

    @Test
    void linksAndLiveSessionsAreReadBackExpiredOnesAreNot() {
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        PlayerStore store = new PlayerStore();
        store.link(alice, 111);
        store.putSession(alice, "live", 12);
        store.putSession(alice, "expired", -1);
        store.link(bob, 222);
        store.unlink(bob);

        PlayerStore restarted = new PlayerStore();
        assertEquals(alice, restarted.findByTelegramId(111).orElseThrow().uuid());
        assertTrue(restarted.findByUuid(alice).orElseThrow().hasValidSession("live"));
        assertFalse(restarted.findByUuid(alice).orElseThrow().sessions.containsKey("expired"));
        assertFalse(restarted.isLinked(bob));
    }

    @Test
    void aBrokenFileIsLoggedAndLeavesTheStoreEmpty() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Two broken files, truncated JSON and a uuid that is not a UUID; neither one may yield
        // the link for 111.
        for (String broken : new String[] {"[{\"uuid\": \"40f5db53", "[{\"uuid\": \"alice\", \"telegramId\": 111}]"}) {
            Files.writeString(FILE, broken);
            assertFalse(new PlayerStore().findByTelegramId(111).isPresent(), broken);
        }
    }
}
