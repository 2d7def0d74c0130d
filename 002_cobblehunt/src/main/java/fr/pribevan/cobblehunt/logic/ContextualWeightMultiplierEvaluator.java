/*
 * Computes a multiplicative weight factor for one spawn entry in a given situation. The entry's
 * single rule and its rule list are gathered into one list, and each rule is tested through the
 * shared ConcreteMatcher. The factor starts at 1.0, and the multiplier of every passing rule is
 * multiplied into it.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.WeightMultiplierRule;

import java.util.ArrayList;
import java.util.List;

/** Separates matching conditions from the relative weight change they apply to a spawn. */
public class ContextualWeightMultiplierEvaluator {
    private final ConcreteMatcher matcher;

    public ContextualWeightMultiplierEvaluator(ConcreteMatcher matcher) {
        this.matcher = matcher;
    }

    public double getMultiplier(ConcreteSituation situation, SpawnEntry entry) {
        // Without a method or setup, rules are evaluated as a natural spawn with no fishing setup.
        return getMultiplier(situation, entry, SpawnMethod.NATURAL, null);
    }

    public double getMultiplier(ConcreteSituation situation, SpawnEntry entry,
                                SpawnMethod method, FishingSetup fishingSetup) {
        // Missing input yields the neutral factor 1.0, which leaves the weight unchanged.
        if (situation == null || entry == null) return 1.0;
        List<WeightMultiplierRule> rules = collectRules(entry);
        if (rules.isEmpty()) return 1.0;

        double multiplier = 1.0;
        for (WeightMultiplierRule rule : rules) {
            if (rule == null) continue;
            List<Condition> conditions = rule.allConditions();
            // A rule passes when any of its conditions fits (or it has none) and none of its
            // anticonditions fits (or it has none). For example, passing rules of 2.0 and 0.5 give
            // 1.0, and only the first passing gives 2.0.
            boolean conditionOk = conditions.isEmpty() || conditions.stream()
                    .anyMatch(c -> matcher.fits(situation, c, method, fishingSetup));
            List<Condition> antis = rule.allAnticonditions();
            boolean antiOk = antis.isEmpty() || antis.stream()
                    .noneMatch(c -> matcher.fits(situation, c, method, fishingSetup));
            if (conditionOk && antiOk) multiplier *= rule.multiplier;
        }
        return multiplier;
    }

    private static List<WeightMultiplierRule> collectRules(SpawnEntry entry) {
        List<WeightMultiplierRule> rules = new ArrayList<>();
        if (entry.weightMultiplier != null) rules.add(entry.weightMultiplier);
        if (entry.weightMultipliers != null && !entry.weightMultipliers.isEmpty()) {
            rules.addAll(entry.weightMultipliers);
        }
        return rules;
    }
}
