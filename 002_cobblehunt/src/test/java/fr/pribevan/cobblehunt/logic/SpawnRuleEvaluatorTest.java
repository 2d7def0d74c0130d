/*
 * Checks that a rule's MoLang weight expression can read the spawn entry's level range through
 * v.spawn.min_level and v.spawn.max_level.
 */
package fr.pribevan.cobblehunt.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.SpawnRuleDefinition;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SpawnRuleEvaluatorTest {
    @Test
    void levelRangeGivesItsBoundsToTheRule() {
        SpawnRuleEvaluator evaluator = new SpawnRuleEvaluator(List.of(new SpawnRuleDefinition("test:levels",
                JsonParser.parseString("{\"components\":[{\"type\":\"weight\","
                        + "\"weight\":\"v.spawn.min_level * 100 + v.spawn.max_level\"}]}").getAsJsonObject())),
                new TagDatabase());
        SpawnEntry entry = new SpawnEntry();
        // "5-30" should give min_level 5 and max_level 30, so the expression yields 5 * 100 + 30 =
        // 530; the situation's values only need to be valid.
        entry.level = "5-30";
        ConcreteSituation situation = new ConcreteSituation("minecraft:forest", "minecraft:overworld", "day", 1000,
                false, false, "grounded", 64, true, 15, 15, "minecraft:grass_block", Set.of(), null, false,
                0, 0, 2, 2, Set.of(), null, null, false, false);
        assertEquals(530.0, evaluator.newSession().evaluateEntry(situation, entry, 1.0).weight());
    }
}
