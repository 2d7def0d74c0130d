/*
 * Checks the best-setup cache end to end after a dedicated-server join. Each test asks for
 * pikachu's PokéSnack setup the way the screen does, then ticks the client until the progressive
 * search reports COMPLETE. The one-time setup joins the server, loads data if the database is
 * empty and prepares the screen's state. Both tests then share the same cache and client.
 */
package fr.pribevan.cobblehunt.client;

import static org.junit.jupiter.api.Assertions.*;

import fr.pribevan.cobblehunt.GameHarness;
import fr.pribevan.cobblehunt.logic.CombinedOptimizer.CombinedResult;
import fr.pribevan.cobblehunt.logic.HuntMode;
import fr.pribevan.cobblehunt.logic.IvStat;
import fr.pribevan.cobblehunt.logic.OptimizationObjective;
import fr.pribevan.cobblehunt.logic.ProgressiveSetupSearch;
import fr.pribevan.cobblehunt.logic.SearchConstraints;
import fr.pribevan.cobblehunt.logic.SearchOptions;
import fr.pribevan.cobblehunt.logic.SpawnMethod;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BestSetupCacheTest {
    @BeforeAll
    static void join() throws Exception {
        GameHarness.start(false);
        CobbleHuntClient.tryLoadDataIfEmpty();
        CobbleHuntClient.prepareOpen();
    }

    /** Asks the cache as the screen does, ticking until the search is complete (bounded). */
    private static CombinedResult best(HuntMode mode, IvStat stat) throws InterruptedException {
        // Only the hunt mode and the IV stat change between the tests' calls. The objective, the
        // absent constraints, the null argument and 100 stay the same.
        SearchOptions options = new SearchOptions(OptimizationObjective.YIELD, SearchConstraints.none(), null,
                100, mode, stat);
        BestSetupCache cache = CobbleHuntClient.BEST_SETUP_CACHE;
        // Polls up to 400 times, 25 ms apart (about 10 s), before failing. A result is returned
        // only once the search state is also COMPLETE.
        for (int i = 0; i < 400; i++) {
            CombinedResult result = cache.getOrRequest("pikachu", options, SpawnMethod.POKE_SNACK);
            // A failure recorded for this key stops the test at once instead of waiting out the
            // loop.
            assertNull(cache.getFailure("pikachu", options, SpawnMethod.POKE_SNACK));
            if (result != null && cache.searchState("pikachu", options, SpawnMethod.POKE_SNACK)
                    == ProgressiveSetupSearch.State.COMPLETE) return result;
            GameHarness.CLIENT.tick();
            Thread.sleep(25);
        }
        // fail is generic in its return type, so it can serve as this method's return value even
        // though it throws.
        return fail("search did not complete");
    }

    private static List<String> trio(CombinedResult result) {
        return List.of(result.trioItem1(), result.trioItem2(), result.trioItem3());
    }

    @Test
    void pokeSnackSearchRanksASetupWithTheElectricTypingBait() throws Exception {
        CombinedResult result = best(HuntMode.SPAWN, IvStat.HP);
        assertFalse(result.isEmpty(), result.diagnostics().toString());
        // In the forest, sugar (typing: electric) lifts pikachu over bulbasaur.
        assertTrue(result.topContexts().stream().anyMatch(setup -> setup.targetBaitMultiplier() > 1
                && List.of(setup.item1(), setup.item2(), setup.item3()).contains("minecraft:sugar")));
    }

    @Test
    void ivHuntUsesTheChosenStatsBonus() throws Exception {
        // With ATTACK the trio must hold the IV test bait and the special factor must be positive.
        // With SPEED the bait is absent and the factor is exactly 0, so that bait only counts for
        // the stat it boosts.
        CombinedResult attack = best(HuntMode.IV, IvStat.ATTACK);
        assertTrue(trio(attack).contains("cobblemon:iv_test_bait"), trio(attack).toString());
        assertTrue(attack.specialFactor() > 0);
        CombinedResult speed = best(HuntMode.IV, IvStat.SPEED);
        assertFalse(trio(speed).contains("cobblemon:iv_test_bait"), trio(speed).toString());
        assertEquals(0.0, speed.specialFactor());
    }
}
