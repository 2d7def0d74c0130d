/*
 * Registers a server-to-client payload and keeps one compressed snapshot of the server's data,
 * which it sends to players in chunks. The snapshot is rebuilt when the server starts and after
 * each successful data-pack reload, and a reload also resends it to each player in the list the
 * server returns. Each joining player gets it through a task run on the server thread. A failed
 * rebuild leaves an empty cache, which makes send do nothing.
 */
package fr.pribevan.cobblehunt.server;

import fr.pribevan.cobblehunt.bridge.ServerSnapshotCodec;

import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CobbleHuntServerBridge implements ModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("CobbleHunt Server Bridge");
    private static final int CHUNK_BYTES = 256 * 1024;
    /**
     * Volatile so that a new array from a rebuild is seen by sends on other threads; an empty
     * array means no snapshot is available.
     */
    private static volatile byte[] cachedSnapshot = new byte[0];

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.playS2C().register(SnapshotChunkPayload.TYPE, SnapshotChunkPayload.CODEC);
        ServerLifecycleEvents.SERVER_STARTED.register(CobbleHuntServerBridge::rebuild);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            if (success) {
                rebuild(server);
                for (class_3222 player : server.method_3760().method_14571()) send(player);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> send(handler.method_32311())));
        LOG.info("CobbleHunt Server Bridge initialisé");
    }

    private static void rebuild(MinecraftServer server) {
        try {
            cachedSnapshot = ServerSnapshotCodec.encode(ServerSnapshotBuilder.build(server));
            LOG.info("Snapshot serveur prêt ({} octets compressés)", cachedSnapshot.length);
        } catch (Exception error) {
            // Clearing the cache stops a snapshot from an earlier build being sent after a failed
            // rebuild.
            cachedSnapshot = new byte[0];
            LOG.error("Impossible de construire le snapshot CobbleHunt", error);
        }
    }

    private static void send(class_3222 player) {
        // Reads the field once so the size check and every slice use the same array, even if a
        // rebuild swaps it in the meantime.
        byte[] snapshot = cachedSnapshot;
        if (snapshot.length == 0 || !ServerPlayNetworking.canSend(player, SnapshotChunkPayload.TYPE)) return;
        // Split the compressed snapshot into chunks that fit the payload codec limit
        int total = Math.max(1, (snapshot.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        // Ceiling division splits the data: a 600,000-byte snapshot gives 3 chunks of 262,144,
        // 262,144 and 75,712 bytes. All of them are tagged with one random id, which differs on
        // each send.
        UUID transferId = UUID.randomUUID();
        for (int index = 0; index < total; index++) {
            int from = index * CHUNK_BYTES;
            int to = Math.min(snapshot.length, from + CHUNK_BYTES);
            ServerPlayNetworking.send(player, new SnapshotChunkPayload(transferId, index, total,
                    Arrays.copyOfRange(snapshot, from, to)));
        }
    }

    /**
     * Each chunk carries its index and the total count alongside the transfer id, which is enough
     * to put the slices back in order.
     */
    public record SnapshotChunkPayload(UUID transferId, int chunkIndex, int totalChunks, byte[] data)
            implements class_8710 {
        public static final class_8710.class_9154<SnapshotChunkPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("cobblehunt", "server_snapshot_chunk"));
        /**
         * Fields are encoded in record order, and the data array is capped at CHUNK_BYTES, the
         * same size as the slices send produces.
         */
        public static final class_9139<class_9129, SnapshotChunkPayload> CODEC = class_9139.method_56905(
                class_4844.field_48453, SnapshotChunkPayload::transferId,
                class_9135.field_48550, SnapshotChunkPayload::chunkIndex,
                class_9135.field_48550, SnapshotChunkPayload::totalChunks,
                class_9135.method_56895(CHUNK_BYTES), SnapshotChunkPayload::data,
                SnapshotChunkPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }
}
