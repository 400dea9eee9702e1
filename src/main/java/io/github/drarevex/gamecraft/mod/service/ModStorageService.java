/*
 * Stores byte values by namespace and key, holding each namespace as an in-memory map that mirrors
 * one JSON file. Reads and writes run as tasks on the supplied executor. The first access to a
 * namespace reads its file into the cache. Every put or remove changes the cached map and then
 * rewrites the whole file. Namespaces are sanitized first because they double as file names.
 */
package io.github.drarevex.gamecraft.mod.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.drarevex.gamecraft.api.StorageService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Simple per-namespace JSON document store rooted at
 * {@code <configDir>/storage/}. Each namespace is one JSON
 * file mapping key to base64‑encoded bytes, loaded lazily on first access and
 * flushed after every put.
 */
public final class ModStorageService implements StorageService {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    private final Path storageDir;
    private final ExecutorService io;
    /**
     * Holds one map per sanitized namespace and never evicts it; put mutates the same instance
     * that later reads see.
     */
    private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();

    public ModStorageService(Path configDir, ExecutorService io) {
        this.storageDir = configDir.resolve("storage");
        this.io = io;
    }

    @Override
    public CompletionStage<Optional<byte[]>> get(String namespace, String key) {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, String> bucket = loadBucket(safe(namespace));
            String encoded = bucket.get(key);
            if (encoded == null) {
                return Optional.empty();
            }
            try {
                // A value that is not valid Base64, such as one edited by hand, is returned as its
                // raw UTF-8 bytes instead of failing.
                return Optional.of(Base64.getDecoder().decode(encoded));
            } catch (IllegalArgumentException ignored) {
                return Optional.of(encoded.getBytes(StandardCharsets.UTF_8));
            }
        }, io);
    }

    @Override
    public CompletionStage<Void> put(String namespace, String key, byte[] value) {
        return CompletableFuture.runAsync(() -> {
            String ns = safe(namespace);
            Map<String, String> bucket = loadBucket(ns);
            // A null value deletes the key, which is how remove works.
            if (value == null) {
                bucket.remove(key);
            } else {
                bucket.put(key, Base64.getEncoder().encodeToString(value));
            }
            // The whole namespace is rewritten on each change. A write error fails the stage, while
            // the cache keeps the change.
            saveBucket(ns, bucket);
        }, io);
    }

    @Override
    public CompletionStage<Void> remove(String namespace, String key) {
        return put(namespace, key, null);
    }

    private Map<String, String> loadBucket(String ns) {
        return cache.computeIfAbsent(ns, name -> {
            Map<String, String> map = new ConcurrentHashMap<>();
            Path file = storageDir.resolve(name + ".json");
            // A missing file yields an empty map. An unreadable or malformed file fails the call
            // and caches nothing, so no put overwrites it and a later access reads it again.
            if (Files.isRegularFile(file)) {
                try {
                    Map<String, String> parsed = GSON.fromJson(
                            Files.readString(file, StandardCharsets.UTF_8),
                            MAP_TYPE);
                    if (parsed != null) {
                        map.putAll(parsed);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return map;
        });
    }

    private void saveBucket(String ns, Map<String, String> bucket) {
        try {
            Files.createDirectories(storageDir);
            Files.writeString(storageDir.resolve(ns + ".json"),
                    GSON.toJson(bucket), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String safe(String ns) {
        if (ns == null || ns.isBlank()) {
            return "default";
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore. For example, "my games/v1" becomes "my_games_v1", and "a b" and "a_b" share
        // one file.
        return ns.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
