package com.dorredex.data;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory store for active login sessions.
 */
public class LoginSessionStore {

    /**
     * Two indexes over the same sessions; create and remove keep them in step, but not atomically
     * across both maps.
     */
    private final ConcurrentHashMap<UUID, LoginSession> byUuid        = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, UUID>       byPrefix      = new ConcurrentHashMap<>();

    /**
     * Start a new login session.
     * The caller is responsible for knowing this player needs auth.
     */
    public LoginSession create(UUID uuid, String playerName, long telegramId,
                               long currentTick, String deviceFingerprint) {
        // The whole UUID is used, so two players never share a prefix.
        String prefix = "tga_" + uuid;
        LoginSession s = new LoginSession(uuid, playerName, telegramId, prefix, currentTick, deviceFingerprint);
        byUuid.put(uuid, s);
        byPrefix.put(prefix, uuid);
        return s;
    }

    public LoginSession get(UUID uuid) {
        return byUuid.get(uuid);
    }

    public LoginSession getByPrefix(String prefix) {
        UUID uuid = byPrefix.get(prefix);
        // A prefix whose session was replaced or removed returns null rather than a stale session.
        return uuid != null ? byUuid.get(uuid) : null;
    }

    public void remove(UUID uuid) {
        LoginSession s = byUuid.remove(uuid);
        // The prefix entry is removed only while it still maps to this player.
        if (s != null) byPrefix.remove(s.callbackPrefix(), uuid);
    }

    public boolean has(UUID uuid) {
        return byUuid.containsKey(uuid);
    }

    /** Players with an active session are pending Telegram confirmation. */
    public boolean needsAuth(UUID uuid) {
        // Identical to has; any stored session, whatever its result, counts as needing auth.
        return byUuid.containsKey(uuid);
    }
}
