/*
 * Tests SpawnDatabase on pools parsed with Gson from Cobblemon-shaped JSON. add passes each pool
 * to addFromPool together with a preset database and a predicate that decides which mods count as
 * installed. The first test checks which entries and whole pools are dropped, how presets merge
 * into an entry's conditions, and how display keys line up with species keys. The second checks
 * how a herd spawn becomes one entry per member, sharing one event.
 */
package fr.pribevan.cobblehunt.data;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.SpawnPoolFile;
import fr.pribevan.cobblehunt.data.model.SpawnPresetFile;
import fr.pribevan.cobblehunt.data.model.SpeciesFile;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** SpawnDatabase's rules on pools in Cobblemon's file shape, mods "cobblemon" and "minecraft" loaded. */
class SpawnDatabaseTest {
    private static final Gson GSON = new Gson();
    /**
     * JUnit creates a new instance for each test method, so each test starts with empty databases.
     */
    private final SpawnDatabase db = new SpawnDatabase();
    private final PresetDatabase presets = new PresetDatabase();

    private void add(String poolJson) {
        // Set::contains is the installed-mod test, so any mod name other than those two counts as
        // absent.
        db.addFromPool(GSON.fromJson(poolJson, SpawnPoolFile.class), presets, Set.of("cobblemon", "minecraft")::contains);
    }

    @Test
    void presetsModGatesAndDisplayKeysSharedWithSpecies() {
        // The preset is stored as "cobblemon:natural" while p1 lists just "natural", so preset
        // names must resolve without their namespace.
        presets.add("cobblemon:natural", GSON.fromJson(
                "{\"condition\":{\"canSeeSky\":true},\"anticondition\":{\"isThundering\":true}}", SpawnPresetFile.class));
        // "cobblemon:pikachu" and "Pikachu" should both become "pikachu", "Vulpix alolan" keeps
        // its space, and "mymod:Foo" keeps its own namespace as "mymod:foo". g1 lacks a mod, g2
        // needs cobblemon to be absent, and the npc-typed entry is dropped, so no raichu entry
        // remains.
        add("""
            {"spawns":[
             {"id":"p1","pokemon":"cobblemon:pikachu","presets":["natural"],"weight":10,"condition":{"biomes":["minecraft:forest"]}},
             {"id":"p2","pokemon":"Pikachu","weight":5},
             {"id":"v","pokemon":"Vulpix alolan","weight":1},
             {"id":"f","pokemon":"mymod:Foo","weight":1},
             {"id":"g1","pokemon":"raichu","neededInstalledMods":["absent"]},
             {"id":"g2","pokemon":"raichu","neededUninstalledMods":["cobblemon"]},
             {"id":"npc","pokemon":"raichu","type":"npc"}]}""");
        // Each of these three pools is rejected as a whole, by a pool-level mod gate or by enabled
        // false, so mew never appears.
        add("{\"neededInstalledMods\":[\"absent\"],\"spawns\":[{\"pokemon\":\"mew\"}]}");
        add("{\"neededUninstalledMods\":[\"minecraft\"],\"spawns\":[{\"pokemon\":\"mew\"}]}");
        add("{\"enabled\":false,\"spawns\":[{\"pokemon\":\"mew\"}]}");

        assertEquals(Set.of("pikachu", "vulpix alolan", "mymod:foo"), db.getAllDisplayKeys());
        SpawnEntry p1 = db.getForDisplayKey("pikachu").stream().filter(e -> e.id.equals("p1")).findFirst().orElseThrow();
        // p1's effective condition merges the preset's canSeeSky with its own biomes, and the
        // preset's anticondition becomes its first anticondition.
        assertEquals(Boolean.TRUE, p1.effectiveCondition.canSeeSky);
        assertEquals(List.of("minecraft:forest"), p1.effectiveCondition.biomes);
        assertEquals(Boolean.TRUE, p1.effectiveAnticonditions.getFirst().isThundering);

        SpeciesDatabase species = new SpeciesDatabase();
        species.add("cobblemon:pikachu", GSON.fromJson("{\"name\":\"Pikachu\",\"evolutions\":[{\"result\":\"raichu\"}]}", SpeciesFile.class));
        species.add("cobblemon:raichu", GSON.fromJson("{\"name\":\"Raichu\"}", SpeciesFile.class));
        species.add("mymod:foo", GSON.fromJson("{\"name\":\"Foo\"}", SpeciesFile.class));
        // As the optimizer does: the evolution family's keys find both pikachu entries (raichu's are gated).
        assertEquals(2, species.getEvolutionFamily("pikachu").stream().mapToInt(k -> db.getForDisplayKey(k).size()).sum());
        assertEquals(1, db.getForDisplayKey(species.getAllSpeciesKeys().getFirst()).size()); // "mymod:foo"
    }

    @Test
    void herdExpandsToMembersOfOneEventWeightedByExpectedCount() {
        add("""
            {"spawns":[
             {"id":"h","type":"pokemon-herd","bucket":"common","weight":6,"maxHerdSize":4,"herdablePokemon":[
               {"pokemon":"mareep","isLeader":true,"isFollower":false,"maxTimes":1},
               {"pokemon":"flaaffy","maxTimes":1},
               {"pokemon":"ampharos","maxTimes":5}]},
             {"id":"m1","pokemon":"mareep","bucket":"common","weight":2},
             {"id":"m2","pokemon":"mareep","bucket":"common","weight":3}]}""");

        // 4 slots: the leader, then 3 followers shared by weight, flaaffy capped at 1 so ampharos takes 2.
        Map<String, SpawnEntry> herd = db.getAllEntries().stream().filter(e -> e.id.equals("h"))
                .collect(Collectors.toMap(e -> e.speciesKey, e -> e));
        // Each herd member becomes its own entry under the herd's id "h", keyed here by species.
        assertEquals(Set.of("mareep", "flaaffy", "ampharos"), herd.keySet());
        assertEquals(2.0, herd.get("ampharos").expectedSpawnCount, 1e-9);
        // Each member's weight is the herd weight times its expected count: mareep 6 × 1, flaaffy
        // 6 × 1, ampharos 6 × 2 = 12.
        assertEquals(Map.of("mareep", 6.0, "flaaffy", 6.0, "ampharos", 12.0),
                herd.values().stream().collect(Collectors.toMap(e -> e.speciesKey, e -> e.weight)));
        // All the members share one spawn event key, and bait changes none of their weights.
        assertEquals(1, herd.values().stream().map(e -> e.spawnEventKey).distinct().count());
        assertTrue(herd.values().stream().noneMatch(e -> e.baitAffectsWeight));

        List<SpawnEntry> singles = db.getAllEntries().stream().filter(e -> e.id.startsWith("m")).toList();
        // The two single mareep spawns each get their own event key, distinct from the herd's,
        // which makes three distinct keys.
        assertEquals(3, Set.of(herd.get("mareep").spawnEventKey, singles.get(0).spawnEventKey, singles.get(1).spawnEventKey).size());
        assertTrue(singles.stream().allMatch(e -> e.baitAffectsWeight && e.expectedSpawnCount == 1.0 && !e.spawnEventKey.isBlank()));
        // 3 herd member entries plus the 2 single spawns.
        assertEquals(5, db.getTotalEntryCount());
    }
}
