/*
 * Stores optimizer results as gzip-compressed JSON files named by a SHA-256 key, and reads them
 * back only when they verify. key hashes the server, data fingerprint, target, options, method and
 * result settings into that name. save wraps the serialized result in an envelope carrying schema,
 * key and payload checksum, writes it through a temporary file, then prunes the directory. load
 * answers null for anything oversized, mismatched, incomplete or search-limited.
 */
package fr.pribevan.cobblehunt.logic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fr.pribevan.cobblehunt.CobbleHuntMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Bounded, checksum-verified on-disk cache of optimizer results. */
public final class PersistentSetupCache {
    /**
     * The schema is part of both the key and the envelope, so changing it invalidates every stored
     * file.
     */
    private static final int SCHEMA = 1;
    /**
     * The limit is 16 MiB (16,777,216 bytes) and applies both to the compressed file and to the
     * decompressed JSON.
     */
    private static final int MAX_ENTRY_BYTES = 16 * 1024 * 1024;
    private static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;
    private static final int MAX_ENTRIES = 256;
    /**
     * Map entries are written as two-element [key, value] arrays, and non-finite doubles are
     * allowed in the output.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .registerTypeHierarchyAdapter(Map.Entry.class, new EntryAdapter())
            .create();

    private final Path directory;

    public PersistentSetupCache(Path directory) {
        this.directory = directory;
    }

    public static String key(String server, String dataFingerprint, String target,
                             SearchOptions options, SpawnMethod method, int top, boolean duplicates) {
        // A null key disables caching: this happens with no server name, no data fingerprint, or
        // options carrying a location.
        if (server == null || server.isBlank() || dataFingerprint == null || options.location() != null) {
            return null;
        }
        // All inputs are serialized as one JSON array and hashed, so any differing field yields a
        // different 64-character hex key.
        return digest(GSON.toJson(List.of(SCHEMA, server, dataFingerprint, target, options,
                method, top, duplicates)));
    }

    public CombinedOptimizer.CombinedResult load(String key) {
        if (key == null) return null;
        Path file = file(key);
        try {
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_ENTRY_BYTES) return null;
            byte[] bytes;
            try (InputStream raw = Files.newInputStream(file);
                 InputStream input = new GZIPInputStream(raw)) {
                // Reading one byte past the limit reveals oversized decompressed data without
                // reading all of it.
                bytes = input.readNBytes(MAX_ENTRY_BYTES + 1);
            }
            if (bytes.length > MAX_ENTRY_BYTES) return null;
            Envelope envelope = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), Envelope.class);
            // The envelope must carry the current schema and this exact key, and its payload must
            // hash to the stored checksum; anything else counts as a miss.
            if (envelope == null || envelope.schema != SCHEMA || !key.equals(envelope.key)
                    || envelope.payload == null || !digest(envelope.payload).equals(envelope.checksum)) {
                return null;
            }
            CombinedOptimizer.CombinedResult result =
                    GSON.fromJson(envelope.payload, CombinedOptimizer.CombinedResult.class);
            // Results that lack a required list, or that are flagged as search-limited, count as
            // misses; save also refuses to write search-limited results.
            if (result == null || result.topContexts() == null || result.specialTradeoffs() == null
                    || result.contributors() == null || result.diagnostics() == null
                    || ProgressiveSetupSearch.isSearchLimited(result)) {
                return null;
            }
            return result;
        } catch (IOException | RuntimeException error) {
            // Read and parse failures are only logged at debug level and reported as a miss.
            CobbleHuntMod.LOG.debug("[CobbleHunt] Cache de setup ignoré : {}", error.toString());
            return null;
        }
    }

    public void save(String key, CombinedOptimizer.CombinedResult result) {
        if (key == null || result == null || ProgressiveSetupSearch.isSearchLimited(result)
                || Thread.currentThread().isInterrupted()) {
            return;
        }
        Path temporary = null;
        try {
            String payload = GSON.toJson(result);
            Envelope envelope = new Envelope(SCHEMA, key, digest(payload), payload);
            byte[] bytes = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_ENTRY_BYTES) return;
            Files.createDirectories(directory);
            // The temporary file lives in the same directory, so the finished file can replace the
            // old one in a single move where the file system supports atomic moves.
            temporary = Files.createTempFile(directory, "setup-", ".tmp");
            try (OutputStream raw = Files.newOutputStream(temporary);
                 OutputStream output = new GZIPOutputStream(raw)) {
                output.write(bytes);
            }
            if (Thread.currentThread().isInterrupted()) return;
            try {
                Files.move(temporary, file(key), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file(key), StandardCopyOption.REPLACE_EXISTING);
            }
            prune();
        } catch (IOException | RuntimeException error) {
            CobbleHuntMod.LOG.debug("[CobbleHunt] Cache de setup non enregistré : {}", error.toString());
        } finally {
            if (temporary != null) {
                // After a successful move the temporary path no longer exists and this does
                // nothing; after a failure it removes the leftover file.
                try { Files.deleteIfExists(temporary); } catch (IOException ignored) { }
            }
        }
    }

    private Path file(String key) {
        // Only 64 lowercase hex characters are accepted, the form that digest produces, so each
        // key maps to a plain file name inside the directory.
        if (!key.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid cache key");
        return directory.resolve(key + ".json.gz");
    }

    private void prune() throws IOException {
        List<Path> files;
        try (Stream<Path> stream = Files.list(directory)) {
            // Only files with cache-style names are considered, newest first by modification time;
            // a file whose time cannot be read sorts as oldest.
            files = stream.filter(path -> path.getFileName().toString().matches("[0-9a-f]{64}\\.json\\.gz"))
                    .sorted(Comparator.comparingLong(PersistentSetupCache::modified).reversed()).toList();
        }
        long total = 0;
        for (int i = 0; i < files.size(); i++) {
            total += Files.size(files.get(i));
            // Files past the 256 newest are deleted. The running total also counts deleted files,
            // so once it passes 64 MiB every older file goes too. For example, sizes of 40, 30 and
            // 5 MiB keep only the first file.
            if (i >= MAX_ENTRIES || total > MAX_TOTAL_BYTES) Files.deleteIfExists(files.get(i));
        }
    }

    private static long modified(Path path) {
        try { return Files.getLastModifiedTime(path).toMillis(); }
        catch (IOException ignored) { return 0; }
    }

    public static String digest(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private record Envelope(int schema, String key, String checksum, String payload) {}

    private static final class EntryAdapter implements JsonSerializer<Map.Entry<?, ?>>,
            JsonDeserializer<Map.Entry<?, ?>> {
        @Override
        public JsonElement serialize(Map.Entry<?, ?> entry, Type type,
                                     JsonSerializationContext context) {
            JsonArray pair = new JsonArray();
            pair.add(context.serialize(entry.getKey()));
            pair.add(context.serialize(entry.getValue()));
            return pair;
        }

        @Override
        public Map.Entry<?, ?> deserialize(JsonElement json, Type type,
                                           JsonDeserializationContext context) {
            JsonArray pair = json.getAsJsonArray();
            // Entries are rebuilt with a string key and a double value, whatever the declared
            // entry type.
            return Map.entry(pair.get(0).getAsString(), pair.get(1).getAsDouble());
        }
    }
}
