/*
 * Holds the situation and ingredient caps for one search pass, built either from configuration or
 * as an unbounded exhaustive budget.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.config.BaitScoringConfig;
import fr.pribevan.cobblehunt.config.CobbleHuntConfig;

/**
 * Per-pass limits on the number of situations and ingredient candidates considered.
 */
public record SearchBudget(int situations, int ingredients) {
    public SearchBudget {
        // Both caps have a lower bound: a config value of 0 for each becomes (8, 1).
        situations = Math.max(8, situations);
        ingredients = Math.max(1, ingredients);
    }

    public static SearchBudget initial() {
        return new SearchBudget(
            CobbleHuntConfig.getMaxSituations(),
            BaitScoringConfig.getTopKCandidates()
        );
    }

    public static SearchBudget exhaustive() {
        return new SearchBudget(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public boolean isExhaustive() {
        return situations == Integer.MAX_VALUE;
    }
}
