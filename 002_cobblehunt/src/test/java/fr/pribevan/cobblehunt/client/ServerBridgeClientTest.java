/*
 * Joins a dedicated server and waits for the bridge's first snapshot. It then sends a second
 * snapshot by hand as chunk payloads to check reassembly, the rejection of malformed chunks, and
 * the fallback to local data on disconnect. Each step is observed by counting messages in the
 * captured log.
 */
package fr.pribevan.cobblehunt.client;

import static fr.pribevan.cobblehunt.GameHarness.CLIENT;
import static org.junit.jupiter.api.Assertions.*;

import fr.pribevan.cobblehunt.GameHarness;
import fr.pribevan.cobblehunt.bridge.ServerSnapshot;
import fr.pribevan.cobblehunt.bridge.ServerSnapshotCodec;
import fr.pribevan.cobblehunt.server.CobbleHuntServerBridge.SnapshotChunkPayload;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class ServerBridgeClientTest {
    @Test
    void joinedClientAppliesChunksInAnyOrderIgnoresBadOnesAndResetsOnDisconnect() throws Exception {
        GameHarness.captureLog();
        GameHarness.start(false);
        GameHarness.waitFor(ServerBridgeClient::isActive, 250);
        assertEquals(1, count("Bridge serveur actif : 6 spawns"));

        // A second transfer: a snapshot of a server without spawns, in three chunks sent out of
        // order, mixed with chunks of the same transfer whose index or total is out of bounds.
        ServerSnapshot empty = new ServerSnapshot();
        empty.shinyRate = 8192; // the codec cannot write the NaN default
        byte[] data = ServerSnapshotCodec.encode(empty);
        // A third of the length rounded up makes three slices cover every byte. For example, 100
        // bytes give a size of 34 and slices 0-34, 34-68 and 68-100.
        int size = data.length / 3 + 1;
        UUID id = UUID.randomUUID();
        class_3222 player = GameHarness.server.method_3760().method_14571().get(0);
        // The valid indexes arrive in the order 2, 0, 1. The other three pairs are the invalid
        // chunks counted below. Clamping the index to 0..2 only picks a slice for them, keeping
        // copyOfRange in bounds.
        int[][] order = {{2, 3}, {3, 3}, {0, 3}, {0, 65}, {-1, 3}, {1, 3}};
        for (int[] chunk : order) {
            int from = Math.max(0, Math.min(chunk[0], 2)) * size;
            ServerPlayNetworking.send(player, new SnapshotChunkPayload(id, chunk[0], chunk[1],
                    Arrays.copyOfRange(data, from, Math.min(data.length, from + size))));
        }
        GameHarness.waitFor(() -> count("Bridge serveur actif") == 2, 250);
        assertEquals(1, count("Bridge serveur actif : 0 spawns"));
        assertEquals(3, count("Chunk bridge invalide ignoré"));
        // An empty key set shows the new snapshot replaced the earlier server spawns rather than
        // adding to them.
        assertEquals(Set.of(), CobbleHuntClient.SPAWN_DB.getAllDisplayKeys());

        CLIENT.disconnect();
        CLIENT.tick();
        assertFalse(ServerBridgeClient.isActive());
        // After disconnect the database goes back to the four species of the local data.
        assertEquals(Set.of("pikachu", "raichu", "bulbasaur", "magikarp"),
                CobbleHuntClient.SPAWN_DB.getAllDisplayKeys());
    }

    private static int count(String text) {
        // Splitting with limit -1 keeps trailing empty pieces. The piece count minus one therefore
        // equals the number of occurrences, even when the text ends the log.
        return GameHarness.log().split(text, -1).length - 1;
    }

}
