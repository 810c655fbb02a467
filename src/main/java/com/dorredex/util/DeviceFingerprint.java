package com.dorredex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.server.level.ServerPlayer;

/**
 * Identifies the device a player connects from.
 */
public final class DeviceFingerprint {

    private DeviceFingerprint() {}

    /** A short hex digest of the player's IP address: the same address gives the same fingerprint. */
    public static String compute(ServerPlayer player) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(player.getIpAddress().getBytes(StandardCharsets.UTF_8));
            // The first 8 bytes, 16 hex digits.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
