package com.dorredex.data;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues and validates 6-digit one-time registration codes.
 */
public class RegistrationCodeStore {

    private static final SecureRandom RNG = new SecureRandom();
    private final ConcurrentHashMap<String, PendingRegistration> byCode = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long,   String>               byTgId = new ConcurrentHashMap<>();

    /** Generate (or replace) a code for the given Telegram user. */
    public String issue(long telegramId, long ttlSeconds) {
        // Remove old code if present
        String old = byTgId.remove(telegramId);
        // Each Telegram user holds at most one live code; issuing again invalidates the previous
        // one.
        if (old != null) byCode.remove(old);

        String code = generateUnique();
        // TTL seconds to milliseconds, for example 300 gives 300,000 ms.
        long expiresAt = System.currentTimeMillis() + ttlSeconds * 1000L;
        byCode.put(code, new PendingRegistration(telegramId, code, expiresAt));
        byTgId.put(telegramId, code);
        return code;
    }

    /** Consume a code. Returns the PendingRegistration or null if invalid/expired. */
    public PendingRegistration consume(String code) {
        // The code is removed before the expiry check, so an expired code is spent on first try
        // and cannot be retried.
        PendingRegistration pr = byCode.remove(code);
        if (pr == null) return null;
        byTgId.remove(pr.telegramId());
        return pr.isExpired() ? null : pr;
    }

    /** Remove expired entries. Call periodically. */
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, PendingRegistration>> it = byCode.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (now > e.getValue().expiresAt()) {
                byTgId.remove(e.getValue().telegramId());
                it.remove();
            }
        }
    }

    private String generateUnique() {
        String code;
        do {
            // Codes are six digits with leading zeros kept, 000000 to 999999; the loop retries
            // only against codes currently stored.
            code = String.format("%06d", RNG.nextInt(1_000_000));
        } while (byCode.containsKey(code));
        return code;
    }
}
