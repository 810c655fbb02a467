package com.dorredex.data;

import java.util.UUID;

/**
 * Ephemeral state for one player's in-progress login attempt.
 * Lives only in memory.
 */
public final class LoginSession {

    /**
     * A session starts as PENDING and moves to APPROVED or DENIED through setResult.
     */
    public enum Result { PENDING, APPROVED, DENIED }

    private final UUID   uuid;
    private final String playerName;
    private final long   telegramId;
    /** Unique callback-data prefix so concurrent players don't collide. */
    private final String callbackPrefix;
    /** Tick when this session was created (for timeout). */
    private final long   joinTick;
    /** Device fingerprint for this connection. */
    private final String deviceFingerprint;

    /**
     * Volatile because the message id and result may be written from a thread other than the one
     * that reads them; -1 means no Telegram message has been recorded yet.
     */
    private volatile int tgMessageId = -1;
    private volatile Result result    = Result.PENDING;

    /**
     * All identity fields are final; only the message id and result change after construction.
     */
    public LoginSession(UUID uuid, String playerName, long telegramId,
                        String callbackPrefix, long joinTick, String deviceFingerprint) {
        this.uuid              = uuid;
        this.playerName        = playerName;
        this.telegramId        = telegramId;
        this.callbackPrefix    = callbackPrefix;
        this.joinTick          = joinTick;
        this.deviceFingerprint = deviceFingerprint;
    }

    public UUID   uuid()           { return uuid; }
    public String playerName()     { return playerName; }
    public long   telegramId()     { return telegramId; }
    public String callbackPrefix() { return callbackPrefix; }
    public long   joinTick()       { return joinTick; }
    public String deviceFingerprint() { return deviceFingerprint; }
    public int    tgMessageId()    { return tgMessageId; }
    public void   setTgMessageId(int id) { this.tgMessageId = id; }
    public Result result()         { return result; }
    public void   setResult(Result r) { this.result = r; }
}
