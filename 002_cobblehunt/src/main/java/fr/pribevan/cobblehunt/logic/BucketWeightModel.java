/*
 * Builds spawn-bucket weights for a spawn method. It picks a config profile, loads the active
 * weights under normalized bucket names and adds any extra buckets. Poke snacks and fishing then
 * flatten the distribution by taking a tier-dependent root of each weight and rescaling the total
 * to 100. Natural spawns keep the configured weights.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.config.SpawnBucketConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BucketWeightModel {
    private BucketWeightModel() {}

    public static Map<String, Double> forMethod(SpawnMethod method, int ingredientRarityTier, int luckOfTheSeaLevel) {
        // Same computation with no extra buckets.
        return forMethod(method, ingredientRarityTier, luckOfTheSeaLevel, Set.of());
    }

    public static Map<String, Double> forMethod(
            SpawnMethod method,
            int ingredientRarityTier,
            int luckOfTheSeaLevel,
            Set<String> additionalBuckets) {

        // A null method uses the WORLD profile and, like NATURAL, gets no adjustment below.
        SpawnBucketConfig.Profile profile = switch (method != null ? method : SpawnMethod.NATURAL) {
            case NATURAL -> SpawnBucketConfig.Profile.WORLD;
            case POKE_SNACK -> SpawnBucketConfig.Profile.POKE_SNACK;
            case FISHING -> SpawnBucketConfig.Profile.FISHING;
        };

        Map<String, Double> weights = new LinkedHashMap<>();
        SpawnBucketConfig.getActiveWeights(profile).forEach((bucket, weight) ->
                weights.put(SpawnBucketConfig.normalize(bucket), weight));
        if (additionalBuckets != null) {
            for (String bucket : additionalBuckets) {
                String normalized = SpawnBucketConfig.normalize(bucket);
                // putIfAbsent keeps the configured weight; extra buckets take the profile's weight
                // for that name.
                weights.putIfAbsent(normalized, SpawnBucketConfig.getWeight(profile, normalized));
            }
        }

        // With no buckets there is nothing to scale, and the working map is returned as is.
        if (weights.isEmpty()) return weights;

        if (method == SpawnMethod.POKE_SNACK) {
            if (ingredientRarityTier > 0) {
                // Tier 1 uses exponent 1.2, so weights 90 and 10 become about 42.5 and 6.8, which
                // rescale to 86.2 and 13.8.
                normalizePower(weights, ingredientRarityTier, 0.20, 1.20);
            }
            if (!SpawnBucketConfig.usesSeparateMethodWeights()) {
                // Only applied when the config has no separate per-method weights.
                multiply(weights, Map.of(
                        "uncommon", 2.25,
                        "rare", 5.50,
                        "ultra-rare", 5.50
                ));
            }
        } else if (method == SpawnMethod.FISHING) {
            // Negative inputs count as 0; rarity tier 1 plus Luck of the Sea 2 gives tier 3 and
            // exponent 1.29 + 0.4 = 1.69.
            int luckTier = Math.max(0, ingredientRarityTier) + Math.max(0, luckOfTheSeaLevel);
            if (luckTier > 0) normalizePower(weights, luckTier, 0.20, 1.29);
        }

        return Map.copyOf(weights);
    }

    private static void normalizePower(
            Map<String, Double> weights,
            int tier,
            double gradient,
            double firstExponent) {

        // Each tier above 1 adds the gradient, and a larger exponent gives a stronger flattening.
        double exponent = firstExponent + gradient * (tier - 1);
        for (Map.Entry<String, Double> entry : weights.entrySet()) {
            // Negative weights are clamped to 0 first, so the root never sees a negative base.
            entry.setValue(Math.pow(Math.max(0.0, entry.getValue()), 1.0 / exponent));
        }
        normalizeToHundred(weights);
    }

    private static void multiply(Map<String, Double> weights, Map<String, Double> multipliers) {
        for (Map.Entry<String, Double> entry : weights.entrySet()) {
            Double multiplier = multipliers.get(entry.getKey());
            if (multiplier != null) entry.setValue(entry.getValue() * multiplier);
        }
        normalizeToHundred(weights);
    }

    private static void normalizeToHundred(Map<String, Double> weights) {
        double sum = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        // An all-zero or negative sum leaves the weights unchanged rather than dividing by zero.
        if (sum <= 0.0) return;
        double factor = 100.0 / sum;
        weights.replaceAll((bucket, weight) -> weight * factor);
    }
}
