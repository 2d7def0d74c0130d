/*
 * Tests the server bridge from start to finish. A temporary game directory holds one small hunting
 * tip and one large random one, so the compressed snapshot needs several chunks. The mod
 * entrypoints run, then a server starts. The tests run in order and share the server, the captured
 * stderr log and the received chunks. The first test checks the build at startup and the chunked
 * delivery to joining players. The second checks reloads: a success resends to everyone online, a
 * malformed file sends nothing and keeps the cache, and an oversized resource empties the cache.
 */
package fr.pribevan.cobblehunt.server;

import static org.junit.jupiter.api.Assertions.*;

import fr.pribevan.cobblehunt.bridge.ServerSnapshot;
import fr.pribevan.cobblehunt.bridge.ServerSnapshotCodec;
import fr.pribevan.cobblehunt.server.CobbleHuntServerBridge.SnapshotChunkPayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One dedicated server with the bridge; the client side is a receiver on the chunk payload. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CobbleHuntServerBridgeTest {
    /**
     * CHUNK is the largest chunk payload that deliver accepts. CAP is the resource limit: test 2
     * shows that a file of exactly CAP bytes builds and one of CAP + 1 bytes fails.
     */
    private static final int CHUNK = 256 * 1024;
    private static final int CAP = 8 * 1024 * 1024;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Filled by the receiver registered in test 1 and emptied by each deliver call.
     */
    private static final List<SnapshotChunkPayload> RECEIVED = new ArrayList<>();
    private static Path tips;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Stderr is redirected before any mod or server code logs, so log() can search the
        // snapshot messages.
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8)); // slf4j-simple writes here
        Path game = Files.createTempDirectory("cobblehunt-game");
        FabricLoaderImpl.INSTANCE.setGameDir(game);
        Path world = game.resolve("world");
        tips = Files.createDirectories(world.resolve("data/test/cobblehunt/hunting_tips"));
        Files.writeString(tips.resolve("x.json"), "{\"species\":[\"pikachu\"],\"text\":{\"en_us\":\"Look in forests\"}}");
        // The 614400 random bytes encode to 819200 base64 characters of 6 random bits each, so
        // compression stays near 600 KiB, above two 256 KiB chunks.
        byte[] noise = new byte[600 * 1024]; // base64 of random bytes barely compresses: > 2 chunks
        new Random(7).nextBytes(noise);
        Files.writeString(tips.resolve("noise.json"), '"' + Base64.getEncoder().encodeToString(noise) + '"');
        // The main entrypoints run before the server is built, so the bridge can hook into its
        // start, joins and reloads.
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        server = new MinecraftServer(world);
        server.start();
    }

    @Test
    @Order(1)
    void serverStartBuildsTheSnapshotAndJoiningClientsGetItInChunks() throws Exception {
        // The logged compressed size is captured here and compared later with the summed chunk
        // lengths.
        Matcher ready = Pattern.compile("Snapshot serveur prêt \\((\\d+) octets compressés\\)").matcher(log());
        assertTrue(ready.find(), log());

        // Ash stays online, and once the global receiver exists Ash counts as one of the two
        // reload recipients in test 2.
        server.connectPlayer("Ash"); // its client has no receiver for the payload yet
        assertEquals(List.of(), deliver());

        assertTrue(ClientPlayNetworking.registerGlobalReceiver(SnapshotChunkPayload.TYPE, (payload, context) -> RECEIVED.add(payload)));
        server.connectPlayer("Misty");
        runTasks();
        assertTrue(RECEIVED.size() > 1, "chunks: " + RECEIVED.size());
        // The chunk data adds up to the logged compressed size, so the chunks carry the compressed
        // snapshot with no extra bytes.
        assertEquals(Integer.parseInt(ready.group(1)), RECEIVED.stream().mapToInt(chunk -> chunk.data().length).sum());
        ServerSnapshot snapshot = deliver().get(0);
        assertEquals(ServerSnapshot.CURRENT_PROTOCOL, snapshot.protocolVersion);
        assertTrue(snapshot.species.containsKey("cobblemon:species/generation1/pikachu.json"), snapshot.species.keySet()::toString);
        assertTrue(snapshot.spawnPools.containsKey("cobblemon:spawn_pool_world/test_pool.json"));
        assertEquals(Files.readString(tips.resolve("x.json")), snapshot.huntingTips.get("test:cobblehunt/hunting_tips/x.json"));
    }

    @Test
    @Order(2)
    void reloadResendsToEveryoneOnlyWhenItSucceedsAndABuildErrorEmptiesTheCache() throws Exception {
        // A resource of exactly the cap still goes in; Ash and Misty are online.
        Files.writeString(tips.resolve("y.json"), '"' + "a".repeat(CAP - 2) + '"');
        // Ash and Misty are online, so exactly two transfers are expected.
        assertTrue(server.reload());
        List<ServerSnapshot> sent = deliver();
        assertEquals(2, sent.size());
        for (ServerSnapshot snapshot : sent) assertTrue(snapshot.huntingTips.containsKey("test:cobblehunt/hunting_tips/y.json"));

        // A malformed file fails the reload: nothing is sent, joiners keep getting the last snapshot.
        Files.writeString(tips.resolve("bad.json"), "{oops");
        assertFalse(server.reload());
        assertEquals(List.of(), deliver());
        server.connectPlayer("Brock");
        // The same snapshotId shows that Brock was sent the snapshot cached by the last successful
        // reload.
        assertEquals(sent.get(0).snapshotId, deliver().get(0).snapshotId);

        // One byte over the cap fails the build: the cache empties, no one (online or joining) gets a snapshot.
        Files.delete(tips.resolve("bad.json"));
        Files.writeString(tips.resolve("y.json"), '"' + "a".repeat(CAP - 1) + '"');
        // The reload itself still reports success; the snapshot build failure only shows up in the
        // log and in the snapshots no longer being sent.
        assertTrue(server.reload());
        assertEquals(List.of(), deliver());
        server.connectPlayer("Gary");
        assertEquals(List.of(), deliver());
        assertTrue(log().contains("Impossible de construire le snapshot CobbleHunt"), log());
        assertTrue(log().contains("Ressource trop volumineuse : test:cobblehunt/hunting_tips/y.json"));
    }

    private static void runTasks() {
        class_310.method_1551().runTasks();
    }

    /** Delivers the queued payloads and decodes each transfer after checking its chunks. */
    private static List<ServerSnapshot> deliver() throws Exception {
        runTasks();
        Map<UUID, List<SnapshotChunkPayload>> transfers = new LinkedHashMap<>();
        for (SnapshotChunkPayload chunk : RECEIVED) transfers.computeIfAbsent(chunk.transferId(), id -> new ArrayList<>()).add(chunk);
        RECEIVED.clear();
        List<ServerSnapshot> out = new ArrayList<>();
        for (List<SnapshotChunkPayload> chunks : transfers.values()) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (int i = 0; i < chunks.size(); i++) {
                SnapshotChunkPayload chunk = chunks.get(i);
                assertEquals(i, chunk.chunkIndex());
                assertEquals(chunks.size(), chunk.totalChunks());
                assertTrue(chunk.data().length <= CHUNK && chunk.data().length > 0);
                joined.write(chunk.data());
            }
            out.add(ServerSnapshotCodec.decode(joined.toByteArray()));
        }
        return out;
    }

    private static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }
}
