package com.dorredex.data;

/**
 * Represents a one-time code issued by the bot so a Telegram user
 * can prove they own a particular Telegram account.
 */
public record PendingRegistration(long telegramId, String code, long expiresAt) {
    public boolean isExpired() {
        // Expiry is strict: a code is still valid at exactly expiresAt milliseconds.
        return System.currentTimeMillis() > expiresAt;
    }
}
