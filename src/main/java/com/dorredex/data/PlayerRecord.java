package com.dorredex.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Persisted record linking a Minecraft UUID to a Telegram user.
 * Also tracks per-device sessions so re-joining from the same device
 * does not require Telegram confirmation each time.
 *
 * Session storage: sessions is a Map<fingerprint, expiryEpochMillis>.
 * Expired entries are pruned lazily on access.
 */
public class PlayerRecord {

    /**
     * Package-private and non-final so Gson can populate it through the no-arg constructor.
     */
    UUID uuid;
    long telegramId;

    /**
     * Map of device-fingerprint → session-expiry-epoch-millis.
     */
    public Map<String, Long> sessions = new HashMap<>();

    /** Required by Gson. */
    PlayerRecord() {}

    public PlayerRecord(UUID uuid, long telegramId) {
        this.uuid       = uuid;
        this.telegramId = telegramId;
    }

    // ── Session helpers ───────────────────────────────────────────────────────

    /**
     * Returns true if the given device fingerprint has a non-expired session.
     * Lazily removes the entry if it has expired.
     */
    public boolean hasValidSession(String fingerprint) {
        Long expiry = sessions.get(fingerprint);
        if (expiry == null) return false;
        // Strict comparison, so a session is still valid at its exact expiry millisecond.
        if (System.currentTimeMillis() > expiry) {
            sessions.remove(fingerprint);
            return false;
        }
        return true;
    }

    /**
     * Stores (or refreshes) a session for the given fingerprint.
     */
    public void putSession(String fingerprint, long durationHours) {
        // Hours become milliseconds, for example 12 hours gives 43,200,000 ms; an existing entry
        // for the same fingerprint is overwritten, which extends it.
        long expiry = System.currentTimeMillis() + durationHours * 3_600_000L;
        sessions.put(fingerprint, expiry);
    }

    /**
     * Returns remaining hours for a session, or 0 if not found / expired.
     */
    public long remainingHours(String fingerprint) {
        Long expiry = sessions.get(fingerprint);
        if (expiry == null) return 0;
        long diff = expiry - System.currentTimeMillis();
        // Integer division rounds down, so 90 minutes left reports 1 hour and anything under an
        // hour reports 0; an already expired entry also gives 0 but is not removed here.
        return Math.max(0L, diff / 3_600_000L);
    }

    /** Remove all expired sessions — call when saving to disk. */
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        Iterator<Long> it = sessions.values().iterator();
        while (it.hasNext()) {
            // Removal through the iterator avoids ConcurrentModificationException on the HashMap.
            if (now > it.next()) {
                it.remove();
            }
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public UUID uuid()       { return uuid; }
    public long telegramId() { return telegramId; }
}
