/*
 * Sorts baits with a special effect for the chosen Hunt Mode into NORMAL, SUPER or ULTRA tiers. It
 * can list the tiers present, or filter baits down to one requested tier, with AUTO keeping every
 * special bait. A tier word in the item id decides the tier; otherwise the bait's rank among
 * distinct effect strengths does.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.data.model.BaitEffectFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Tier for baits with special effects, never for ordinary baits. */
public enum SpecialBaitTier {
    /** Use every special bait for the selected Hunt Mode. */
    AUTO,
    NORMAL,
    SUPER,
    ULTRA;

    /**
     * Returns each tier at most once, in enum order. The list is empty when baits, scorer or mode
     * is null or the mode is not special.
     */
    public static List<SpecialBaitTier> available(
        List<BaitEffectFile> baits,
        BaitEffectScorer scorer,
        HuntMode mode,
        IvStat ivStat
    ) {
        List<SpecialBaitTier> tiers = new ArrayList<>();
        for (BaitEffectFile bait : specialBaits(baits, scorer, mode, ivStat)) {
            SpecialBaitTier tier = classify(bait, baits, scorer, mode, ivStat);
            if (!tiers.contains(tier)) tiers.add(tier);
        }
        tiers.sort(Comparator.comparingInt(Enum::ordinal));
        return List.copyOf(tiers);
    }

    public static List<BaitEffectFile> filter(
        List<BaitEffectFile> baits,
        BaitEffectScorer scorer,
        HuntMode mode,
        IvStat ivStat,
        SpecialBaitTier requested
    ) {
        List<BaitEffectFile> special = specialBaits(baits, scorer, mode, ivStat);
        // A null request is treated like AUTO.
        if (requested == null || requested == AUTO) return special;
        return special.stream()
            .filter(bait -> classify(bait, special, scorer, mode, ivStat) == requested)
            .toList();
    }

    private static List<BaitEffectFile> specialBaits(
        List<BaitEffectFile> baits,
        BaitEffectScorer scorer,
        HuntMode mode,
        IvStat ivStat
    ) {
        if (baits == null || scorer == null || mode == null || !mode.isSpecial()) return List.of();
        return baits.stream().filter(bait -> scorer.hasSpecialEffect(bait, mode, ivStat)).toList();
    }

    private static SpecialBaitTier classify(
        BaitEffectFile bait,
        List<BaitEffectFile> allBaits,
        BaitEffectScorer scorer,
        HuntMode mode,
        IvStat ivStat
    ) {
        // Tier tokens in the item id win; otherwise rank by distinct effect strength.
        String item = bait == null || bait.item == null ? "" : bait.item.toLowerCase(Locale.ROOT);
        if (containsTierToken(item, "ultra")) return ULTRA;
        if (containsTierToken(item, "super") || containsTierToken(item, "great")) return SUPER;
        // Strengths are sorted and deduplicated: with 1.0, 2.0 and 3.0, a bait at 2.0 sits at
        // index 1 and is SUPER, and any index of 2 or more is ULTRA.
        List<Double> strengths = allBaits.stream()
            .filter(candidate -> scorer.hasSpecialEffect(candidate, mode, ivStat))
            .map(candidate -> scorer.specialEffectStrength(candidate, mode, ivStat))
            .sorted()
            .distinct()
            .toList();
        double strength = scorer.specialEffectStrength(bait, mode, ivStat);
        int index = strengths.indexOf(strength);
        // Index 0 is the weakest strength and -1 means the strength is not found; both give
        // NORMAL.
        if (index <= 0) return NORMAL;
        return index == 1 ? SUPER : ULTRA;
    }

    private static boolean containsTierToken(String item, String token) {
        // Hyphens, dots and slashes become underscores, so mod:ultra-bait yields the token ultra,
        // while ultrabait stays one part and does not match.
        String normalized = item.replace('-', '_').replace('.', '_').replace('/', '_');
        for (String part : normalized.split("[:_]")) {
            if (token.equals(part)) return true;
        }
        return false;
    }
}
