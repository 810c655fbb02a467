/*
 * Holds the configured Telegram ID whitelist as a set of longs. reload rebuilds the set from the
 * config list, and add and remove write the whole set back to the config and save the spec.
 */
package com.dorredex.data;

import com.dorredex.DorreDexMod;
import com.dorredex.config.DorreDexConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads and queries the Telegram ID whitelist from the mod config
 * (whitelist.telegramIds in DorreDexConfig).
 */
public class WhitelistService {

    private final Set<Long> allowed = new HashSet<>();

    public WhitelistService() {
        reload();
    }

    public void reload() {
        allowed.clear();
        // The config check allows any digit string, so a 20-digit entry still overflows long and
        // is skipped here.
        for (String raw : DorreDexConfig.WHITELIST.get()) {
            try {
                allowed.add(Long.parseLong(raw.trim()));
            } catch (NumberFormatException e) {
                DorreDexMod.LOGGER.warn(
                    "[DorreDex] Invalid whitelist entry (skipped): '{}'", raw);
            }
        }
        DorreDexMod.LOGGER.info(
            "[DorreDex] Whitelist loaded – {} Telegram IDs.", allowed.size());
    }

    public boolean isAllowed(long telegramId) {
        return allowed.contains(telegramId);
    }

    /** Add an ID and persist to config. */
    public void add(long telegramId) {
        allowed.add(telegramId);
        persistToConfig();
    }

    /** Remove an ID and persist to config. */
    public void remove(long telegramId) {
        allowed.remove(telegramId);
        persistToConfig();
    }

    public Set<Long> all() { return Set.copyOf(allowed); }

    private void persistToConfig() {
        List<String> list = allowed.stream()
            .map(String::valueOf)
            .toList();
        // The written order follows HashSet iteration, not the order in which IDs were added.
        DorreDexConfig.WHITELIST.set(list);
        // Saves through the spec, writing every config value along with the whitelist.
        DorreDexConfig.SPEC.save();
    }
}
