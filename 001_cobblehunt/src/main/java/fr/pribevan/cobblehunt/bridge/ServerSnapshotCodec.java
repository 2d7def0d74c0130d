/*
 * Converts a ServerSnapshot to and from gzip-compressed UTF-8 JSON using one shared Gson instance,
 * with size caps on both the JSON and the compressed form. encode checks the JSON size before
 * compressing and the compressed size after. decode checks the input size, counts bytes while
 * inflating, then parses and puts back empty collections. Every size or format problem surfaces as
 * an IOException, so callers handle a single failure type.
 */
package fr.pribevan.cobblehunt.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ServerSnapshotCodec {
    public static final int MAX_COMPRESSED_BYTES = 8 * 1024 * 1024;
    public static final int MAX_UNCOMPRESSED_BYTES = 64 * 1024 * 1024;
    /**
     * HTML escaping is off, so characters such as < or = inside resource JSON are written as-is
     * instead of as unicode escape sequences.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ServerSnapshotCodec() {}

    public static byte[] encode(ServerSnapshot snapshot) throws IOException {
        byte[] json = GSON.toJson(snapshot).getBytes(StandardCharsets.UTF_8);
        if (json.length > MAX_UNCOMPRESSED_BYTES) throw new IOException("Snapshot serveur trop volumineux");
        // Starts the buffer at the JSON length or 1 MiB, whichever is smaller, and it grows as
        // needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(json.length, 1024 * 1024));
        // Closing the gzip stream writes its trailer, so the bytes are taken only after this block
        // ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json);
        }
        byte[] compressed = bytes.toByteArray();
        if (compressed.length > MAX_COMPRESSED_BYTES) throw new IOException("Snapshot compressé trop volumineux");
        return compressed;
    }

    public static ServerSnapshot decode(byte[] compressed) throws IOException {
        // Rejects null, empty or over-8-MiB input before any inflating starts.
        if (compressed == null || compressed.length == 0 || compressed.length > MAX_COMPRESSED_BYTES) {
            throw new IOException("Taille de snapshot serveur invalide");
        }
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            // Counting while reading stops a small input that inflates past 64 MiB before it is
            // all buffered: 8192 full reads of 8192 bytes reach exactly 67,108,864 and pass, and
            // the next read makes 67,117,056 and throws.
            while ((read = gzip.read(buffer)) != -1) {
                if (read == 0) {
                    continue;
                }
                total += read;
                if (total > MAX_UNCOMPRESSED_BYTES) throw new IOException("Snapshot décompressé trop volumineux");
                json.write(buffer, 0, read);
            }
        }
        try {
            // Gson returns null for empty JSON text, and an explicit JSON null replaces a field's
            // default, so the checks below put empty collections back.
            ServerSnapshot snapshot = GSON.fromJson(json.toString(StandardCharsets.UTF_8), ServerSnapshot.class);
            if (snapshot == null) throw new IOException("Snapshot serveur vide");
            if (snapshot.spawnPools == null) snapshot.spawnPools = new LinkedHashMap<>();
            if (snapshot.habitatPools == null) snapshot.habitatPools = new LinkedHashMap<>();
            if (snapshot.presets == null) snapshot.presets = new LinkedHashMap<>();
            if (snapshot.structures == null) snapshot.structures = new LinkedHashMap<>();
            if (snapshot.spawnRules == null) snapshot.spawnRules = new LinkedHashMap<>();
            if (snapshot.huntingTips == null) snapshot.huntingTips = new LinkedHashMap<>();
            if (snapshot.species == null) snapshot.species = new LinkedHashMap<>();
            if (snapshot.loadedMods == null) snapshot.loadedMods = new LinkedHashSet<>();
            if (snapshot.bucketWeightsByMethod == null) snapshot.bucketWeightsByMethod = new LinkedHashMap<>();
            if (snapshot.bucketWeights == null) snapshot.bucketWeights = new LinkedHashMap<>();
            if (snapshot.baitSeasoningItems == null) snapshot.baitSeasoningItems = new LinkedHashSet<>();
            if (snapshot.disabledBaitIngredients == null) snapshot.disabledBaitIngredients = new LinkedHashSet<>();
            return snapshot;
        } catch (RuntimeException error) {
            throw new IOException("JSON du snapshot serveur invalide", error);
        }
    }
}
