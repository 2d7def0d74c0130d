/*
 * Checks three kinds of settings against a fresh temporary directory per test. The general and
 * bait-scoring JSON files are created with defaults, merged with partial edits, and left untouched
 * when malformed. Server bucket weights override the local ones until cleared. The user-state
 * store round-trips favorites, recent visits, hunt mode and IV stat through its file.
 */
package fr.pribevan.cobblehunt.config;

import static org.junit.jupiter.api.Assertions.*;

import fr.pribevan.cobblehunt.config.SpawnBucketConfig.Profile;
import fr.pribevan.cobblehunt.logic.HuntMode;
import fr.pribevan.cobblehunt.logic.IvStat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFilesTest {
    @TempDir
    Path dir;

    @Test
    void settingsAreWrittenWithDefaultsReadBackAndSurviveAMalformedFile() throws Exception {
        CobbleHuntConfig.load(dir);
        BaitScoringConfig.load(dir);
        Path general = dir.resolve("cobblehunt.json");
        Path bait = dir.resolve("cobblehunt-bait-scoring.json");
        // Loading from an empty directory writes both files with their defaults, which is why
        // their text can be read right after.
        assertTrue(Files.readString(general).contains("\"topNBestStrategies\": 5"));
        assertTrue(Files.readString(bait).contains("\"topKCandidates\": 12"));

        // An edit naming only some keys: the others keep their defaults.
        Files.writeString(general, "{\"topNBestStrategies\": 3, \"excludedBiomes\": [\" #Minecraft:Desert\"]}");
        Files.writeString(bait, "{\"allowDuplicatesInTrio\": false}");
        CobbleHuntConfig.load(dir);
        BaitScoringConfig.load(dir);
        assertEquals(3, CobbleHuntConfig.getTopNBestStrategies());
        // The biome entry is trimmed, lower-cased and stripped of its leading #, so "
        // #Minecraft:Desert" becomes minecraft:desert.
        assertEquals(Set.of("minecraft:desert"), CobbleHuntConfig.getExcludedBiomes());
        assertTrue(CobbleHuntConfig.isKeybindEnabled());
        // Keys missing from the edited file keep their defaults, such as 40 situations and the key
        // binding enabled.
        assertEquals(40, CobbleHuntConfig.getMaxSituations());
        assertFalse(BaitScoringConfig.isAllowDuplicatesInTrio());
        assertEquals(12, BaitScoringConfig.getTopKCandidates());

        // A truncated file falls back to the default of 5 and is not rewritten: it keeps its
        // broken text.
        Files.writeString(general, "{ \"topNBestStrategies\": ");
        CobbleHuntConfig.load(dir);
        assertEquals(5, CobbleHuntConfig.getTopNBestStrategies());
        assertEquals("{ \"topNBestStrategies\": ", Files.readString(general));
    }

    @Test
    void serverBucketWeightsOverrideThenClear() {
        SpawnBucketConfig.load(dir);
        double localCommon = SpawnBucketConfig.getWeight(Profile.WORLD, "common");
        assertTrue(localCommon > 0);

        // The natural map feeds the WORLD profile and poke_snack feeds POKE_SNACK.
        SpawnBucketConfig.applyServerWeights(Map.of(
                "natural", Map.of("common", 50.0, "ultra_rare", 7.0),
                "poke_snack", Map.of("common", 80.0)), Map.of("common", 1.0));
        // Bucket names match regardless of case and of hyphen versus underscore: Common,
        // Ultra-Rare and ultra-rare hit the keys common and ultra_rare.
        assertEquals(50.0, SpawnBucketConfig.getWeight(Profile.WORLD, "Common"));
        assertEquals(7.0, SpawnBucketConfig.getWeight("Ultra-Rare"));
        assertEquals(80.0, SpawnBucketConfig.getWeight(Profile.POKE_SNACK, "common"));
        // A bucket missing from a method's own map weighs 0 there, not the world value.
        assertEquals(0.0, SpawnBucketConfig.getWeight(Profile.POKE_SNACK, "ultra-rare"));
        // Any per-method map turns on separate method weights; an empty one below turns them off.
        assertTrue(SpawnBucketConfig.usesSeparateMethodWeights());

        // No per-method map: every profile uses the world weights.
        SpawnBucketConfig.applyServerWeights(Map.of(), Map.of("common", 9.0));
        assertEquals(9.0, SpawnBucketConfig.getWeight(Profile.FISHING, "common"));
        assertFalse(SpawnBucketConfig.usesSeparateMethodWeights());

        // Clearing brings back the local weight read at the start of the test.
        SpawnBucketConfig.clearServerWeights();
        assertEquals(localCommon, SpawnBucketConfig.getWeight(Profile.WORLD, "common"));
    }

    @Test
    void userStatePersistsAcrossStores() throws Exception {
        UserStateStore first = new UserStateStore(dir);
        first.toggleFavorite("pikachu");
        first.toggleFavorite("mew");
        // Toggling pikachu a second time removes it, leaving only mew as a favorite.
        first.toggleFavorite("pikachu");
        first.recordVisit("bulbasaur");
        first.recordVisit("pikachu");
        first.recordVisit("mew");
        // Visiting bulbasaur again moves it to the front without duplicating it, giving bulbasaur,
        // mew, pikachu.
        first.recordVisit("bulbasaur");
        first.setHuntMode(HuntMode.IV);
        first.setIvStat(IvStat.SPEED);

        // A second store over the same directory sees every change, so each one reached the file.
        UserStateStore second = new UserStateStore(dir);
        assertEquals(Set.of("mew"), second.getFavorites());
        assertEquals(List.of("bulbasaur", "mew", "pikachu"), second.getRecent());
        assertEquals(HuntMode.IV, second.getHuntMode());
        assertEquals(IvStat.SPEED, second.getIvStat());

        Path file = dir.resolve("cobblehunt-user-state.json");
        // An unknown mode name in the file reads back as the SPAWN default instead of failing the
        // load.
        Files.writeString(file, Files.readString(file).replace("\"IV\"", "\"NO_SUCH_MODE\""));
        assertEquals(HuntMode.SPAWN, new UserStateStore(dir).getHuntMode());
    }
}
