/*
 * Rebuilds a server snapshot that arrives as numbered chunk payloads, decodes it on a background
 * thread and applies it on the Minecraft client thread, then exposes the server's values through
 * static getters. accept validates each chunk and files it in a Transfer keyed by transfer id;
 * once every chunk is present it joins the bytes and hands them to the single-thread DECODER.
 * decodeAndApply checks the protocol and posts apply to the client thread, which runs it only if
 * no disconnect happened meanwhile (CONNECTION_EPOCH). A disconnect runs reset, which restores the
 * defaults and drops pending transfers. register must run before any chunk can be received.
 */
package fr.pribevan.cobblehunt.client;

import com.google.gson.Gson;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.bridge.HuntingTipDefinition;
import fr.pribevan.cobblehunt.bridge.ServerSnapshot;
import fr.pribevan.cobblehunt.bridge.ServerSnapshotCodec;
import fr.pribevan.cobblehunt.config.SpawnBucketConfig;
import fr.pribevan.cobblehunt.data.CobbleHuntDataLoader;
import fr.pribevan.cobblehunt.logic.ConcreteSituation;
import fr.pribevan.cobblehunt.logic.SpawnMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Reçoit le snapshot serveur compressé en plusieurs paquets avant de prévenir le thread Minecraft.
 */
@Environment(EnvType.CLIENT)
public final class ServerBridgeClient {

    private static final Gson GSON = new Gson();

    /**
     * Per-chunk size cap, also enforced by the payload codec. Sixty-four full chunks could reach
     * 16 MiB, but Transfer.add stops a transfer once its total passes MAX_COMPRESSED_BYTES (8
     * MiB).
     */
    private static final int MAX_CHUNK_BYTES = 256 * 1024;
    private static final int MAX_CHUNKS = 64;
    private static final int MAX_COMPRESSED_BYTES = 8 * 1024 * 1024;
    /**
     * When a chunk with a new id arrives while this many transfers are open, the one created
     * earliest is evicted first.
     */
    private static final int MAX_ACTIVE_TRANSFERS = 4;

    /**
     * Partial transfers by id, read and written from the network callback and the housekeeper
     * thread, hence a concurrent map.
     */
    private static final Map<UUID, Transfer> TRANSFERS = new ConcurrentHashMap<>();
    /**
     * Incremented by reset; a decode task captures the value when it is queued and its result is
     * applied only if the value has not changed since.
     */
    private static final AtomicLong CONNECTION_EPOCH = new AtomicLong();
    /**
     * One worker and a queue of one slot with DiscardOldestPolicy: with snapshot A decoding and B
     * queued, a new C replaces B, so at most one snapshot waits and it is the latest.
     */
    private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "CobbleHunt-BridgeDecoder");
                // Daemon so a pending decode does not keep the JVM alive on exit.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Single daemon thread that periodically purges stale transfers even when no chunk arrives.
     */
    private static final ScheduledExecutorService HOUSEKEEPER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CobbleHunt-BridgeHousekeeper");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * These volatile fields are written by apply and reset and read through the getters; reset
     * restores the same defaults as these initializers, so the two must stay in step.
     */
    private static volatile boolean active;
    private static volatile String serverCobblemonVersion = "";
    private static volatile int spawnRuleCount;
    private static volatile double maximumSpawnDistance = 64;
    private static volatile int nearbyBlocksHorizontalRange = 4;
    private static volatile int nearbyBlocksVerticalRange = 2;
    /**
     * NaN means the server gave no usable rate; callers must test with Double.isNaN rather than
     * compare.
     */
    private static volatile double shinyRate = Double.NaN;
    private static volatile ServerSnapshot activeSnapshot;
    private static volatile List<HuntingTipDefinition> huntingTips = List.of();

    static {
        // First run after 30 seconds, then every 30 seconds; accept also purges on each chunk.
        HOUSEKEEPER.scheduleAtFixedRate(
                ServerBridgeClient::discardExpiredTransfers, 30, 30, TimeUnit.SECONDS);
    }

    private ServerBridgeClient() {
    }

    public static void register() {
        // The payload type and codec must be registered before the receiver, otherwise incoming
        // chunks cannot be decoded.
        PayloadTypeRegistry.playS2C().register(SnapshotChunkPayload.TYPE, SnapshotChunkPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SnapshotChunkPayload.TYPE,
                (payload, context) -> accept(payload, context.client()));
        // Leaving a server clears every server-derived value so the next connection starts from
        // defaults.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset(client));
    }

    public static boolean isActive() {
        return active;
    }

    public static int getSpawnRuleCount() {
        return spawnRuleCount;
    }

    public static String getServerCobblemonVersion() { return serverCobblemonVersion; }

    public static double getMaximumSpawnDistance() {
        return maximumSpawnDistance;
    }

    public static double getShinyRate() {
        return shinyRate;
    }

    public static int getNearbyBlocksHorizontalRange() { return nearbyBlocksHorizontalRange; }

    public static int getNearbyBlocksVerticalRange() { return nearbyBlocksVerticalRange; }

    /** Conseils du serveur correspondant à la situation, en anglais ou en français selon la demande. */
    public static List<String> getHuntingTips(String displayKey, SpawnMethod method, ConcreteSituation situation, boolean french) {
        // Reads the current tips list once, keeps the text of each tip that matches, skips blank
        // texts and repeats while keeping first-seen order, and returns an unmodifiable list,
        // empty when nothing matches.
        List<String> out = new ArrayList<>();
        for (HuntingTipDefinition tip : huntingTips) {
            if (!matchesTip(tip, displayKey, method, situation)) continue;
            String text = tip.localizedText(french);
            if (!text.isBlank() && !out.contains(text)) out.add(text);
        }
        return List.copyOf(out);
    }

    private static boolean matchesTip(HuntingTipDefinition tip, String displayKey, SpawnMethod method,
                                      ConcreteSituation situation) {
        // Every criterion must hold; a null tip or situation never matches.
        if (tip == null || situation == null) return false;
        if (!matchesTipValue(tip.species, displayKey)) return false;
        // A null method is compared as an empty string, so it passes only an empty filter list, a
        // "*" entry or a blank entry.
        if (!matchesTipValue(tip.methods, method != null ? method.name() : "")) return false;
        // A tip with biome filters matches if any of the situation's equivalent biomes passes
        // them.
        boolean biomeMatches = tip.biomes == null || tip.biomes.isEmpty()
                || situation.equivalentBiomes().stream().anyMatch(biome -> matchesTipValue(tip.biomes, biome));
        if (!biomeMatches) return false;
        if (!matchesTipValue(tip.structures, situation.structure())) return false;
        if (!matchesTipValue(tip.positionTypes, situation.positionType())) return false;
        // Overlap test of the tip's Y range with the situation's. With tip minY 40, a situation
        // spanning 10..50 matches (50 >= 40) but 10..30 does not; a null bound is open.
        return (tip.minY == null || situation.maxY() >= tip.minY)
                && (tip.maxY == null || situation.minY() <= tip.maxY);
    }

    private static boolean matchesTipValue(List<String> filters, String value) {
        // Null or empty filters accept any value. Otherwise the comparison trims and lowercases
        // both sides, skips null entries and treats "*" as a wildcard, so [" Forest "] matches
        // "forest".
        if (filters == null || filters.isEmpty()) return true;
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return filters.stream().filter(Objects::nonNull)
                .map(filter -> filter.trim().toLowerCase(Locale.ROOT))
                .anyMatch(filter -> "*".equals(filter) || filter.equals(normalized));
    }

    private static void accept(SnapshotChunkPayload payload, class_310 client) {
        // Purging first keeps stale transfers from counting toward MAX_ACTIVE_TRANSFERS.
        discardExpiredTransfers();
        // These bounds make chunkIndex a valid index into Transfer.chunks, so add never indexes
        // out of range.
        if (payload.totalChunks() < 1 || payload.totalChunks() > MAX_CHUNKS
                || payload.chunkIndex() < 0 || payload.chunkIndex() >= payload.totalChunks()
                || payload.data().length > MAX_CHUNK_BYTES) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Chunk bridge invalide ignoré");
            return;
        }
        Transfer transfer = TRANSFERS.get(payload.transferId());
        if (transfer == null) {
            if (TRANSFERS.size() >= MAX_ACTIVE_TRANSFERS) {
                // remove(key, value) deletes the entry only if it still maps to the same Transfer.
                TRANSFERS.entrySet().stream()
                        .min(Map.Entry.comparingByValue((left, right) -> left.created.compareTo(right.created)))
                        .ifPresent(oldest -> TRANSFERS.remove(oldest.getKey(), oldest.getValue()));
            }
            Transfer fresh = new Transfer(payload.totalChunks());
            // If another thread registered this id in the meantime, its Transfer is used and the
            // fresh one is discarded.
            Transfer raced = TRANSFERS.putIfAbsent(payload.transferId(), fresh);
            transfer = raced != null ? raced : fresh;
        }
        // A chunk count that differs from the first chunk's, or a total above the byte cap, drops
        // the whole transfer; a repeated chunk is accepted without replacing the stored one.
        if (transfer.totalChunks != payload.totalChunks() || !transfer.add(payload.chunkIndex(), payload.data())) {
            TRANSFERS.remove(payload.transferId(), transfer);
            CobbleHuntMod.LOG.warn("[CobbleHunt] Transfert bridge incohérent ou trop volumineux ignoré");
            return;
        }
        if (!transfer.complete()) return;
        // Removed before joining, so a later chunk with the same id starts a new transfer instead
        // of refilling this one.
        TRANSFERS.remove(payload.transferId(), transfer);
        byte[] compressed;
        try {
            compressed = transfer.join();
        } catch (Exception error) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Snapshot bridge incomplet: {}", error.getMessage());
            return;
        }
        // Captured here, not in the task, so a disconnect between now and decoding is detected.
        long epoch = CONNECTION_EPOCH.get();
        DECODER.execute(() -> decodeAndApply(compressed, client, epoch));
    }

    private static void decodeAndApply(byte[] compressed, class_310 client, long epoch) {
        try {
            // Decompression and parsing run on the decoder thread, keeping this work off the
            // client thread.
            ServerSnapshot snapshot = ServerSnapshotCodec.decode(compressed);
            // Only the current protocol is accepted; any other version is logged and the snapshot
            // is ignored.
            if (snapshot.protocolVersion != ServerSnapshot.CURRENT_PROTOCOL) {
                CobbleHuntMod.LOG.warn("[CobbleHunt] Protocole bridge incompatible: serveur={}, client={}",
                        snapshot.protocolVersion, ServerSnapshot.CURRENT_PROTOCOL);
                return;
            }
            client.execute(() -> {
                // Skips the snapshot if a reset happened since the chunk was queued or if
                // client.method_1562() returns null.
                if (epoch != CONNECTION_EPOCH.get() || client.method_1562() == null) return;
                try {
                    apply(snapshot);
                } catch (RuntimeException error) {
                    CobbleHuntMod.LOG.error("[CobbleHunt] Snapshot bridge impossible à appliquer", error);
                }
            });
        } catch (Exception error) {
            CobbleHuntMod.LOG.error("[CobbleHunt] Snapshot bridge refusé", error);
        }
    }

    private static void apply(ServerSnapshot snapshot) {
        // Refreshes local data and the monitor before the snapshot overrides are written, then
        // stores the snapshot for reapplyCurrentSnapshot and invalidates cached recommendations.
        CobbleHuntClient.ensureFreshServerData();
        ServerDataMonitor.refresh(CobbleHuntClient.BAIT_DB, CobbleHuntClient.SPECIES_DB);
        CobbleHuntDataLoader.ServerSnapshotApplyResult result = applySnapshotData(snapshot);
        activeSnapshot = snapshot;
        active = true;
        CobbleHuntClient.BEST_SETUP_CACHE.invalidate();
        CobbleHuntMod.LOG.info(
                "[CobbleHunt] Bridge serveur actif : {} spawns, {} presets, {} structures, {} habitats, {} espèces, {} rejet(s)",
                result.spawnEntries(), result.presets(), result.structures(),
                result.habitats(), result.species(), result.rejectedResources());
    }

    /**
     * Re-runs only the data application from the stored snapshot, with no monitor refresh, cache
     * invalidation or summary log; returns false when there is no snapshot or applying throws.
     */
    static boolean reapplyCurrentSnapshot() {
        ServerSnapshot snapshot = activeSnapshot;
        if (snapshot == null) return false;
        try {
            applySnapshotData(snapshot);
            active = true;
            return true;
        } catch (RuntimeException error) {
            CobbleHuntMod.LOG.error("[CobbleHunt] Impossible de réappliquer le snapshot serveur", error);
            return false;
        }
    }

    private static CobbleHuntDataLoader.ServerSnapshotApplyResult applySnapshotData(ServerSnapshot snapshot) {
        // Loads the snapshot into the shared databases, then bucket weights and bait availability,
        // then sanitises the scalars: negative counts and ranges become 0 (a horizontal range of
        // -3 becomes 0), and a non-finite or non-positive spawn distance falls back to 64.
        CobbleHuntDataLoader.ServerSnapshotApplyResult result = CobbleHuntDataLoader.applyServerSnapshot(
                snapshot, CobbleHuntClient.SPAWN_DB, CobbleHuntClient.PRESET_DB, CobbleHuntClient.TAG_DB,
                CobbleHuntClient.HABITAT_DB, CobbleHuntClient.SPECIES_DB);
        SpawnBucketConfig.applyServerWeights(snapshot.bucketWeightsByMethod, snapshot.bucketWeights);
        CobbleHuntClient.BAIT_DB.setLiveAvailability(
                snapshot.baitSeasoningItems,
                snapshot.baitSeasoningTagKnown,
                snapshot.disabledBaitIngredients,
                snapshot.pokeSnackRecipeAvailable,
                snapshot.pokeBaitRecipeAvailable,
                "CobbleHunt Server Bridge");
        serverCobblemonVersion = snapshot.cobblemonVersion != null ? snapshot.cobblemonVersion : "";
        spawnRuleCount = Math.max(0, snapshot.spawnRuleCount);
        maximumSpawnDistance = Double.isFinite(snapshot.maximumSpawnDistance) && snapshot.maximumSpawnDistance > 0
                ? snapshot.maximumSpawnDistance : 64;
        nearbyBlocksHorizontalRange = Math.max(0, snapshot.nearbyBlocksHorizontalRange);
        nearbyBlocksVerticalRange = Math.max(0, snapshot.nearbyBlocksVerticalRange);
        shinyRate = Double.isFinite(snapshot.shinyRate) && snapshot.shinyRate > 0
                ? snapshot.shinyRate : Double.NaN;
        huntingTips = parseHuntingTips(snapshot.huntingTips);
        return result;
    }

    private static List<HuntingTipDefinition> parseHuntingTips(Map<String, String> resources) {
        // Each map value is parsed as one JSON tip; a malformed entry is logged by its key and
        // skipped, and tips whose English text is blank are dropped.
        if (resources == null || resources.isEmpty()) return List.of();
        List<HuntingTipDefinition> out = new ArrayList<>();
        for (Map.Entry<String, String> entry : resources.entrySet()) {
            try {
                HuntingTipDefinition tip = GSON.fromJson(entry.getValue(), HuntingTipDefinition.class);
                if (tip != null && !tip.localizedText(false).isBlank()) out.add(tip);
            } catch (RuntimeException error) {
                CobbleHuntMod.LOG.warn("[CobbleHunt] Conseil serveur invalide {}: {}",
                        entry.getKey(), error.getMessage());
            }
        }
        return List.copyOf(out);
    }

    private static void reset(class_310 client) {
        // Bumped first so a decode already queued or running is discarded when it reaches the
        // client thread.
        CONNECTION_EPOCH.incrementAndGet();
        CobbleHuntClient.BEST_SETUP_CACHE.setPersistentServer(null);

        // ── Bridge & serveur global ───────────────────────────────────────────
        boolean wasActive = active;
        active = false;
        activeSnapshot = null;
        serverCobblemonVersion = "";
        spawnRuleCount = 0;
        maximumSpawnDistance = 64;
        nearbyBlocksHorizontalRange = 4;
        nearbyBlocksVerticalRange = 2;
        shinyRate = Double.NaN;
        huntingTips = List.of();
        TRANSFERS.clear();
        // Drops a snapshot still waiting in the queue; one being decoded finishes, but the epoch
        // check above throws its result away.
        DECODER.getQueue().clear();

        // ── Overrides serveur ─────────────────────────────────────────────────
        SpawnBucketConfig.clearServerWeights();
        CobbleHuntClient.BAIT_DB.clearLiveAvailability();
        CobbleHuntClient.SPECIES_DB.setServerSpecies(Map.of());
        ServerDataMonitor.clearWarnings();

        // ── Invalider le cache de recommandations ─────────────────────────────
        CobbleHuntClient.BEST_SETUP_CACHE.invalidate();

        // ── Recharger les données si le bridge était actif ────────────────────
        if (wasActive) {
            // Reloads local data on the client thread, and only when a server snapshot had
            // replaced it.
            client.execute(() -> {
                CobbleHuntClient.tryLoadDataIfEmpty(true);
                ServerDataMonitor.refresh(CobbleHuntClient.BAIT_DB, CobbleHuntClient.SPECIES_DB);
            });
        }
    }

    private static void discardExpiredTransfers() {
        // Transfers created more than one minute ago are removed whether complete or not.
        Instant cutoff = Instant.now().minus(Duration.ofMinutes(1));
        TRANSFERS.entrySet().removeIf(entry -> entry.getValue().created.isBefore(cutoff));
    }

    /**
     * One slice of a compressed snapshot: chunks sharing a transferId form one snapshot, and
     * chunkIndex gives each one's position among totalChunks.
     */
    @Environment(EnvType.CLIENT)
    public record SnapshotChunkPayload(
            UUID transferId,
            int chunkIndex,
            int totalChunks,
            byte[] data) implements class_8710 {

        /**
         * Registered under the id cobblehunt:server_snapshot_chunk; the sending side must use the
         * same id.
         */
        public static final class_8710.class_9154<SnapshotChunkPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("cobblehunt", "server_snapshot_chunk"));

        /**
         * Fields are read in this order (UUID, index, total, byte array capped at
         * MAX_CHUNK_BYTES), so the sender must write them in the same order.
         */
        public static final class_9139<class_9129, SnapshotChunkPayload> CODEC = class_9139.method_56905(
                class_4844.field_48453, SnapshotChunkPayload::transferId,
                class_9135.field_48550, SnapshotChunkPayload::chunkIndex,
                class_9135.field_48550, SnapshotChunkPayload::totalChunks,
                class_9135.method_56895(MAX_CHUNK_BYTES), SnapshotChunkPayload::data,
                SnapshotChunkPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Collects the chunks of one transfer; its methods are synchronized so the counters and array
     * stay consistent across threads.
     */
    @Environment(EnvType.CLIENT)
    private static final class Transfer {
        final Instant created = Instant.now();
        final byte[][] chunks;
        final int totalChunks;
        int received;
        int totalBytes;

        Transfer(int totalChunks) {
            this.totalChunks = totalChunks;
            chunks = new byte[totalChunks][];
        }

        synchronized boolean add(int index, byte[] data) {
            // A duplicate index is ignored and the first copy kept; returning true keeps the
            // transfer alive.
            if (chunks[index] != null) return true;
            if (totalBytes + data.length > MAX_COMPRESSED_BYTES) return false;
            // Cloned so later changes to the payload's array cannot alter stored bytes.
            chunks[index] = data.clone();
            totalBytes += data.length;
            received++;
            return true;
        }

        synchronized boolean complete() { return received == totalChunks; }

        /**
         * Concatenates chunks in index order into a buffer presized to totalBytes; calling it
         * before every chunk arrived throws instead of writing null chunks.
         */
        synchronized byte[] join() throws IOException {
            if (!complete()) throw new IOException("chunks manquants");
            ByteArrayOutputStream out = new ByteArrayOutputStream(totalBytes);
            for (byte[] chunk : chunks) out.write(chunk);
            return out.toByteArray();
        }
    }
}
