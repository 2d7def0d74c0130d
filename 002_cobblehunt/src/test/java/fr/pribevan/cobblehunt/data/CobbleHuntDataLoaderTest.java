/*
 * Checks the data reload listener end to end: one game is started for the whole class, and each
 * test triggers a load, then reads the captured log text and the client's static databases. Every
 * test shares that game and those databases, so a load done by one test changes what a later one
 * finds. mark and logSince cut the log at an offset so a test sees only the lines its own action
 * produced.
 */
package fr.pribevan.cobblehunt.data;

import static fr.pribevan.cobblehunt.client.CobbleHuntClient.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.pribevan.cobblehunt.GameHarness;
import fr.pribevan.cobblehunt.bridge.ServerSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.impl.resource.loader.ResourceManagerHelperImpl;
import net.minecraft.class_3264;
import net.minecraft.class_6860;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data reload listener in a singleplayer game, on the stand-in Cobblemon data set. */
class CobbleHuntDataLoaderTest {
    /** What the stand-in data set holds: 6 spawn details, 5 species files, 4 baits, 1 preset, 1 habitat. */
    private static final String STAND_IN_COUNTS = "6 spawns, 5 espèces, 4 baits, 1 presets, 1 habitats";
    /**
     * Captured once at startup, so the first test still sees the startup load even after later
     * tests have appended more lines.
     */
    private static String startLog;

    @BeforeAll
    static void start() throws Exception {
        // Capture begins before the game starts, so the startup load's lines end up in startLog.
        GameHarness.captureLog();
        GameHarness.start(true);
        startLog = GameHarness.log();
    }

    /**
     * The current log length serves as an offset into text that is only appended to;
     * logSince(mark) returns everything written after it.
     */
    private static int mark() { return GameHarness.log().length(); }

    private static String logSince(int mark) { return GameHarness.log().substring(mark); }

    @Test
    void integratedServerStartLoadsCobblemonData() {
        assertTrue(startLog.contains("Données chargées: " + STAND_IN_COUNTS), startLog);
    }

    @Test
    void emptyResourceManagerFallsBackToCobblemonModRoot() throws Exception {
        // Finds the registered CobbleHuntDataLoader among the listeners for that resource type,
        // failing with NoSuchElementException if none is registered.
        CobbleHuntDataLoader loader = (CobbleHuntDataLoader) ResourceManagerHelperImpl.get(class_3264.field_14190)
                .listeners().stream().filter(l -> l instanceof CobbleHuntDataLoader).findFirst().orElseThrow();
        int mark = mark();
        // The loader receives a resource manager built from an empty map, and is still expected to
        // load the same counts and exactly one raichu spawn.
        loader.method_14491(class_6860.load(Map.of()));
        String log = logSince(mark);
        assertTrue(log.contains("ResourceManager vide"), log);
        assertTrue(log.contains("Données chargées: " + STAND_IN_COUNTS), log);
        assertEquals(1, SPAWN_DB.getForDisplayKey("raichu").size());
    }

    @Test
    void malformedSpawnPoolIsLoggedAndSkipped() throws Exception {
        Path pools = Files.createDirectories(GameHarness.gameDir.resolve("world/data/x/spawn_pool_world"));
        // broken.json has "spawns" as a number instead of a list, so only that file is logged and
        // skipped; good.json adds one mew spawn, taking the count from 6 to 7.
        Files.writeString(pools.resolve("broken.json"), "{\"spawns\": 5}");
        Files.writeString(pools.resolve("good.json"), "{\"spawns\":[{\"id\":\"mew-x\",\"pokemon\":\"mew\",\"bucket\":\"legendary\",\"weight\":1}]}");
        int mark = mark();
        assertTrue(GameHarness.server.reload());
        String log = logSince(mark);
        assertTrue(log.contains("Erreur chargement spawn x:spawn_pool_world/broken.json"), log);
        assertTrue(log.contains("Données chargées: 7 spawns, 5 espèces"), log);
        assertEquals(1, SPAWN_DB.getForDisplayKey("mew").size());
    }

    @Test
    void serverSnapshotReplacesSpawnsAndCountsRejects() {
        ServerSnapshot snapshot = new ServerSnapshot();
        // The capitals and trailing space differ from the "othermod" that s1 needs, so this test
        // passes only if mod names are compared after trimming and case folding.
        snapshot.loadedMods = Set.of("OtherMod ");
        snapshot.spawnPools = Map.of(
                "cobblemon:spawn_pool_world/server.json", "{\"spawns\":["
                        + "{\"id\":\"s1\",\"pokemon\":\"mew\",\"weight\":1,\"neededInstalledMods\":[\"othermod\"]},"
                        + "{\"id\":\"s2\",\"pokemon\":\"magikarp\",\"weight\":1,\"neededInstalledMods\":[\"absentmod\"]}]}",
                "cobblemon:spawn_pool_world/bad.json", "{\"spawns\": 5}");
        // s1 is kept, s2 is dropped for its absent mod, and bad.json counts as the one rejected
        // resource; SPAWN_DB is replaced rather than added to, leaving only mew.
        var result = CobbleHuntDataLoader.applyServerSnapshot(snapshot, SPAWN_DB, PRESET_DB, TAG_DB, HABITAT_DB, SPECIES_DB);
        assertEquals(1, result.spawnEntries());
        assertEquals(1, result.rejectedResources());
        assertEquals(Set.of("mew"), SPAWN_DB.getAllDisplayKeys());
    }
}
