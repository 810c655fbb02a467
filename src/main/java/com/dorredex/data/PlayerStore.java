/*
 * Keeps linked accounts in memory, indexed both by Minecraft UUID and by Telegram ID, and mirrors
 * them to a pretty-printed JSON list. The constructor loads the file once. Each call to link,
 * unlink or putSession rewrites the whole file, and expired device sessions are pruned right
 * before writing. The file goes under the world's data folder when a server is running, otherwise
 * into the working directory. UUIDs are written as plain strings through a custom adapter.
 */
package com.dorredex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.dorredex.DorreDexMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Persists PlayerRecords to a JSON file in the world data directory.
 * Also handles session storage (via PlayerRecord.sessions).
 */
public class PlayerStore {

    private static final String FILE_NAME = "dorredex_players.json";
    /**
     * The hierarchy adapter makes Gson write and read UUID fields as their string form instead of
     * reflecting over UUID's internals.
     */
    private static final Gson   GSON      = new GsonBuilder()
        .registerTypeHierarchyAdapter(UUID.class, new UuidAdapter())
        .setPrettyPrinting()
        .create();

    private final ConcurrentHashMap<UUID, PlayerRecord> byUuid     = new ConcurrentHashMap<>();
    /**
     * Reverse index that must stay in step with byUuid; link, unlink and load each update both
     * maps.
     */
    private final ConcurrentHashMap<Long, PlayerRecord> byTgId     = new ConcurrentHashMap<>();

    /**
     * If this runs before a server exists, dataFile() resolves to the working directory instead of
     * the world folder.
     */
    public PlayerStore() { load(); }

    // ── Lookups ───────────────────────────────────────────────────────────────

    public Optional<PlayerRecord> findByUuid(UUID uuid)             { return Optional.ofNullable(byUuid.get(uuid)); }
    public Optional<PlayerRecord> findByTelegramId(long telegramId) { return Optional.ofNullable(byTgId.get(telegramId)); }
    public boolean isLinked(UUID uuid)                              { return byUuid.containsKey(uuid); }

    // ── Mutations ─────────────────────────────────────────────────────────────

    public PlayerRecord link(UUID uuid, long telegramId) {
        // On relink, the old Telegram ID's index entry is dropped. For example, if a UUID moves
        // from ID 111 to 222, findByTelegramId(111) then returns empty. The new record starts with
        // an empty sessions map, so existing device sessions are lost.
        PlayerRecord old = byUuid.get(uuid);
        if (old != null) byTgId.remove(old.telegramId());
        PlayerRecord rec = new PlayerRecord(uuid, telegramId);
        byUuid.put(uuid, rec);
        byTgId.put(telegramId, rec);
        save();
        return rec;
    }

    public void unlink(UUID uuid) {
        PlayerRecord rec = byUuid.remove(uuid);
        // An unknown UUID removes nothing but still triggers a save.
        if (rec != null) byTgId.remove(rec.telegramId());
        save();
    }

    /** Store a persistent session for the given device fingerprint. */
    public void putSession(UUID uuid, String fingerprint, long durationHours) {
        PlayerRecord rec = byUuid.get(uuid);
        // Unlinked players get no session and cause no write.
        if (rec == null) return;
        rec.putSession(fingerprint, durationHours);
        save();
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public synchronized void save() {
        try {
            Path file = dataFile();
            Files.createDirectories(file.getParent());
            // Prune expired sessions before writing
            byUuid.values().forEach(PlayerRecord::pruneExpired);
            // A TypeToken is needed because List<PlayerRecord> loses its element type at runtime.
            Type listType = new TypeToken<List<PlayerRecord>>() {}.getType();
            List<PlayerRecord> list = new ArrayList<>(byUuid.values());
            // newBufferedWriter with no options truncates any existing file and writes UTF-8.
            try (Writer w = Files.newBufferedWriter(file)) {
                GSON.toJson(list, listType, w);
            }
        } catch (IOException e) {
            // Errors are only logged; the in-memory maps stay as they were.
            DorreDexMod.LOGGER.error("[DorreDex] Failed to save player store", e);
        }
    }

    public synchronized void load() {
        try {
            Path file = dataFile();
            // A missing file leaves both maps untouched and logs nothing.
            if (!Files.exists(file)) return;
            Type listType = new TypeToken<List<PlayerRecord>>() {}.getType();
            try (Reader r = Files.newBufferedReader(file)) {
                List<PlayerRecord> list = GSON.fromJson(r, listType);
                // Gson returns null for an empty file, and in that case the current maps are kept.
                if (list != null) {
                    // Clearing happens only after a successful parse, so a malformed file never
                    // wipes the loaded data.
                    byUuid.clear();
                    byTgId.clear();
                    list.forEach(rec -> {
                        // Skip records that are missing a UUID
                        if (rec.uuid != null) {
                            byUuid.put(rec.uuid, rec);
                            // A record without a telegramId in the JSON is indexed under 0.
                            byTgId.put(rec.telegramId, rec);
                        }
                    });
                }
            }
            DorreDexMod.LOGGER.info("[DorreDex] Loaded {} linked accounts.", byUuid.size());
        } catch (IOException | JsonParseException | IllegalArgumentException e) {
            DorreDexMod.LOGGER.error("[DorreDex] Failed to load player store", e);
        }
    }

    private Path dataFile() {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv != null)
            return srv.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_NAME);
        return Paths.get(FILE_NAME);
    }

    private static class UuidAdapter implements JsonSerializer<UUID>, JsonDeserializer<UUID> {
        @Override public JsonElement serialize(UUID s, Type t, JsonSerializationContext c) {
            return new JsonPrimitive(s.toString());
        }
        @Override public UUID deserialize(JsonElement e, Type t, JsonDeserializationContext c) {
            return UUID.fromString(e.getAsString());
        }
    }
}
