/*
 * Scores bait effects against a target species: every path first flattens the effect lists of one
 * or more bait files into typed Effect entries, then reads them in slot order. Species multipliers
 * come from an EV gate, the first typing match and the first matching egg group. The direct
 * overloads query SpeciesDatabase on each call, while compile() builds a CompiledEffects snapshot
 * that baitMultiplier(String, CompiledEffects) checks against per-species traits kept in the
 * speciesTraits map. The same pass also adds up the rarity tier, averages the fishing chances and
 * merges shiny, hidden ability, alpha and IV strengths.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.data.SpeciesDatabase;
import fr.pribevan.cobblehunt.data.model.BaitEffectFile;
import fr.pribevan.cobblehunt.data.model.Effect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Calcule les coefficients appliqués par les effets de bait à une espèce cible.
 *
 * Règles:
 * - cobblemon:ev — la cible doit produire des EV dans la stat du premier effet EV; sinon multiplier = 0
 * - cobblemon:typing — le premier effet typing qui correspond à un des types de l'espèce => multiplié par effect.value
 * - cobblemon:egg_group — le premier groupe d'œufs correspondant de l'espèce => multiplié par effect.value
 * - cobblemon:rarity_bucket — additionné en tier de rareté
 * - les autres types (pêche, shiny, talent caché, alpha, IV) sont agrégés par {@link #compile(BaitEffectFile...)}
 */
public class BaitEffectScorer {

    /**
     * Effect types are always compared with equalsIgnoreCase, so the case used in bait files does
     * not matter.
     */
    public static final String TYPE_TYPING = "cobblemon:typing";
    public static final String TYPE_EV = "cobblemon:ev";
    public static final String TYPE_EGG_GROUP = "cobblemon:egg_group";
    public static final String TYPE_RARITY_BUCKET = "cobblemon:rarity_bucket";

    /**
     * These types do not change the species multiplier; compile() and the fishing and special-mode
     * methods aggregate them.
     */
    public static final String TYPE_POKEMON_CHANCE = "cobblemon:pokemon_chance";
    public static final String TYPE_BITE_TIME = "cobblemon:bite_time";
    public static final String TYPE_SHINY_REROLL = "cobblemon:shiny_reroll";
    public static final String TYPE_HIDDEN_ABILITY_CHANCE = "cobblemon:ha_chance";
    public static final String TYPE_ALPHA_CHANCE = "cobblemon:alpha_chance";
    public static final String TYPE_IV = "cobblemon:iv";

    private final SpeciesDatabase speciesDb;

    /**
     * Cache des traits dérivés par espèce.
     */
    private final Map<String, SpeciesTraits> speciesTraits = new HashMap<>();

    public BaitEffectScorer(SpeciesDatabase speciesDb) {
        this.speciesDb = speciesDb;
    }

    /**
     * Multiplier pour cette espèce avec les effets cumulés des 3 slots.
     */
    public double baitMultiplier(String speciesKey, BaitEffectFile b0, BaitEffectFile b1, BaitEffectFile b2) {
        // Effects are concatenated in slot order b0, b1, b2 and null slots are skipped, so the EV
        // or typing effect that counts is the one from the earliest slot that has it.
        return multiplierForEffects(concatEffects(b0, b1, b2), speciesKey);
    }

    /**
     * One pass over all effects: EV and typing keep only their first occurrence, egg groups keep
     * every entry in order, and the rarity values are summed and then truncated toward zero with a
     * floor of 0 (0.5 + 1.0 gives 1, a total of -2 gives 0).
     */
    public CompiledEffects compile(BaitEffectFile... baits) {
        List<Effect> all = concatEffects(baits);
        Effect ev = firstOfType(all, TYPE_EV);
        Effect typing = firstOfType(all, TYPE_TYPING);
        List<EffectDescriptor> eggGroups = new ArrayList<>();
        double rarityTier = 0.0;
        List<Effect> pokemonChances = new ArrayList<>();
        List<Effect> biteTimes = new ArrayList<>();
        List<Effect> shinyRerolls = new ArrayList<>();
        List<Effect> hiddenAbilityChances = new ArrayList<>();
        List<Effect> alphaChances = new ArrayList<>();
        Map<String, List<Effect>> ivs = new HashMap<>();
        for (Effect e : all) {
            if (TYPE_EGG_GROUP.equalsIgnoreCase(e.type) && e.subcategory != null && !e.subcategory.isBlank()) {
                // A blank subcategory is skipped, and a non-finite value becomes 1.0 so it cannot
                // poison the product.
                eggGroups.add(new EffectDescriptor(normalize(e.subcategory), actualValue(e.value)));
            }
            if (TYPE_RARITY_BUCKET.equalsIgnoreCase(e.type) && Double.isFinite(e.value)) {
                rarityTier += e.value;
            }
            if (TYPE_POKEMON_CHANCE.equalsIgnoreCase(e.type)) pokemonChances.add(e);
            if (TYPE_BITE_TIME.equalsIgnoreCase(e.type)) biteTimes.add(e);
            if (TYPE_SHINY_REROLL.equalsIgnoreCase(e.type)) shinyRerolls.add(e);
            if (TYPE_HIDDEN_ABILITY_CHANCE.equalsIgnoreCase(e.type)) hiddenAbilityChances.add(e);
            if (TYPE_ALPHA_CHANCE.equalsIgnoreCase(e.type)) alphaChances.add(e);
            if (TYPE_IV.equalsIgnoreCase(e.type) && e.subcategory != null && !e.subcategory.isBlank()) {
                // Grouped by canonical stat name, so "atk" and "Attack" share the "attack" list.
                ivs.computeIfAbsent(normalizeIvStat(e.subcategory), ignored -> new ArrayList<>()).add(e);
            }
        }
        Map<String, Double> ivBonuses = new HashMap<>();
        for (Map.Entry<String, List<Effect>> entry : ivs.entrySet()) {
            // Bonus is the merged chance times the ceiling of the summed finite values, floored at
            // 0; chances 0.5 and 0.25 with values 1 and 1.5 give 0.75 × ceil(2.5) = 2.25.
            double summedValue = entry.getValue().stream().filter(e -> Double.isFinite(e.value)).mapToDouble(e -> e.value).sum();
            ivBonuses.put(entry.getKey(), mergedChance(entry.getValue()) * Math.max(0.0, Math.ceil(summedValue)));
        }
        return new CompiledEffects(
                descriptor(ev, false),
                descriptor(typing, true),
                List.copyOf(eggGroups),
                Math.max(0, (int) rarityTier),
                pokemonChance(pokemonChances),
                biteTimeMultiplier(biteTimes),
                shinyMultiplier(shinyRerolls),
                mergedChance(hiddenAbilityChances),
                mergedChance(alphaChances),
                Map.copyOf(ivBonuses)
        );
    }

    /**
     * Variante sur des effets déjà compilés; les traits de l'espèce sont mis en cache.
     */
    public double baitMultiplier(String speciesKey, CompiledEffects effects) {
        // With no compiled effects the bait is neutral.
        if (effects == null) return 1.0;
        SpeciesTraits traits = speciesTraits.computeIfAbsent(normalize(speciesKey), k -> loadTraits(speciesKey));
        EffectDescriptor ev = effects.ev();
        // evBit returns 0 for an unrecognised stat, and any mask AND 0 is 0, so an EV effect
        // naming an unknown stat excludes every species.
        if (ev != null && (traits.evMask() & evBit(ev.subcategory())) == 0) return 0.0;
        double mult = 1.0;
        EffectDescriptor typing = effects.typing();
        // descriptor() drops blank subcategories, so a typing descriptor is never "" and cannot
        // match a missing type that normalize turned into "".
        if (typing != null && (typing.subcategory().equals(traits.primaryType())
                || typing.subcategory().equals(traits.secondaryType()))) {
            mult *= typing.value();
        }
        // Only the first egg group the species belongs to multiplies; effects field×2 then
        // monster×3 on a species in both groups give 2.
        for (EffectDescriptor egg : effects.eggGroups()) {
            // Stored descriptors are only lower-cased; normalizeToken also trims and maps '-' and
            // ' ' to '_', matching the form kept in SpeciesTraits.
            if (traits.eggGroups().contains(normalizeToken(egg.subcategory()))) {
                mult *= egg.value();
                break;
            }
        }
        return mult;
    }

    public double baitMultiplier(String speciesKey, BaitEffectFile bait) {
        if (bait == null) return 1.0;
        // A null bait or effects list is neutral; the effects are filtered down to Effect entries
        // with a non-null type.
        return multiplierForEffects(bait.effects != null ? new ArrayList<>(filterEffects(bait.effects)) : List.of(), speciesKey);
    }

    private double multiplierForEffects(List<Effect> effects, String speciesKey) {
        // Empty input returns 1.0 before any database lookup, so an absent bait neither excludes
        // nor boosts.
        if (effects.isEmpty()) return 1.0;

        Effect ev = firstOfType(effects, TYPE_EV);
        // A missing or blank EV stat skips the gate; otherwise a yield of zero or less excludes
        // the species with 0.0.
        if (ev != null && ev.subcategory != null && !ev.subcategory.isBlank()) {
            int yield = speciesDb.getEvYield(speciesKey, ev.subcategory);
            if (yield <= 0) return 0.0;
        }

        double mult = 1.0;
        Effect typing = firstOfType(effects, TYPE_TYPING);
        // The first typing effect is compared with both species types; a null type becomes "" and
        // cannot equal the non-blank subcategory.
        if (typing != null && typing.subcategory != null && !typing.subcategory.isBlank()) {
            String t = typing.subcategory.toLowerCase();
            String primary = safeLower(speciesDb.getPrimaryType(speciesKey));
            String secondary = safeLower(speciesDb.getSecondaryType(speciesKey));
            if (t.equals(primary) || t.equals(secondary)) {
                mult *= actualValue(typing.value);
            }
        }

        // The first egg group effect the species has applies its value (1.0 if non-finite) and the
        // loop stops.
        for (Effect e : effects) {
            if (!TYPE_EGG_GROUP.equalsIgnoreCase(e.type) || e.subcategory == null || e.subcategory.isBlank()) {
                continue;
            }
            if (speciesDb.hasEggGroup(speciesKey, e.subcategory)) {
                mult *= actualValue(e.value);
                break;
            }
        }
        return mult;
    }

    /**
     * Score d'une bait pour une cible: -infini si elle l'exclut, le multiplier s'il dépasse 1,
     * 1.0 si seul l'effet EV correspond, sinon 0.
     */
    public double scoreBaitForTarget(BaitEffectFile bait, String targetKey) {
        // A missing bait scores 0.0, which is neutral, not an exclusion.
        if (bait == null || bait.effects == null) return 0.0;
        double mult = baitMultiplier(targetKey, bait);
        // A multiplier of 0 from a failed EV gate becomes -infinity; 1.5 is returned as is; 1.0,
        // or a value between 0 and 1 from a typing or egg value below 1, falls through.
        if (mult <= 0.0) return Double.NEGATIVE_INFINITY;
        if (mult > 1.0) return mult;
        // Pas de match typing ni egg_group, mais bait compatible EV
        for (Effect e : filterEffects(bait.effects)) {
            if (TYPE_EV.equalsIgnoreCase(e.type) && e.subcategory != null) {
                int ev = speciesDb.getEvYield(targetKey, e.subcategory);
                if (ev > 0) return 1.0;
            }
        }
        return 0.0;
    }

    // ========================================================================================
    // Rarity — tiers cumulatifs additifs
    // ========================================================================================

    public int rarityTier(BaitEffectFile... baits) {
        // Same additive rule as the rarity tier in compile(): finite values summed, truncated,
        // floored at 0.
        double tier = 0.0;
        for (Effect e : concatEffects(baits)) {
            if (TYPE_RARITY_BUCKET.equalsIgnoreCase(e.type) && Double.isFinite(e.value)) {
                tier += e.value;
            }
        }
        return Math.max(0, (int) tier);
    }

    // ========================================================================================
    // Effets de pêche
    // ========================================================================================

    public double fishingPokemonChance(BaitEffectFile... baits) {
        // Averages the chances of every pokemon_chance effect, defaulting to 0.85 when there are
        // none; a chance outside [0, 100] counts as 0.85, and the mean is clamped to [0, 1] (0.6
        // and 1.0 give 0.8).
        List<Effect> matches = effectsOfType(concatEffects(baits), TYPE_POKEMON_CHANCE);
        if (matches.isEmpty()) return 0.85;
        double total = 0.0;
        for (Effect effect : matches) {
            total += effect.chance >= 0.0 && effect.chance <= 100.0 ? effect.chance : 0.85;
        }
        return Math.max(0.0, Math.min(1.0, total / matches.size()));
    }

    public double fishingBiteTimeMultiplier(BaitEffectFile... baits) {
        // Each effect contributes 1 − chance × reduction, with both clamped to [0, 1] and a
        // non-finite value meaning no reduction; (1.0, 0.2) and (1.0, 0.5) give 0.8 and 0.5,
        // averaging 0.65.
        List<Effect> matches = effectsOfType(concatEffects(baits), TYPE_BITE_TIME);
        if (matches.isEmpty()) return 1.0;
        double total = 0.0;
        for (Effect effect : matches) {
            double chance = Math.max(0.0, Math.min(1.0, effect.chance));
            double reduction = Double.isFinite(effect.value) ? Math.max(0.0, Math.min(1.0, effect.value)) : 0.0;
            total += 1.0 - (chance * reduction);
        }
        return Math.max(0.0, Math.min(1.0, total / matches.size()));
    }

    /**
     * type must be non-null because it is the receiver of equalsIgnoreCase.
     */
    public boolean hasEffect(BaitEffectFile bait, String type) {
        if (bait == null || bait.effects == null) return false;
        for (Effect e : filterEffects(bait.effects)) {
            if (type.equalsIgnoreCase(e.type)) return true;
        }
        return false;
    }

    /**
     * Any other mode, including null, has no special effect type and gives false.
     */
    public boolean hasSpecialEffect(BaitEffectFile bait, HuntMode mode) {
        if (mode == HuntMode.SHINY) return hasEffect(bait, TYPE_SHINY_REROLL);
        if (mode == HuntMode.HIDDEN_ABILITY) return hasEffect(bait, TYPE_HIDDEN_ABILITY_CHANCE);
        if (mode == HuntMode.ALPHA) return hasEffect(bait, TYPE_ALPHA_CHANCE);
        if (mode == HuntMode.IV) return hasEffect(bait, TYPE_IV);
        return false;
    }

    public boolean hasSpecialEffect(BaitEffectFile bait, HuntMode mode, IvStat ivStat) {
        // Only the IV mode depends on the stat; a null ivStat is treated as HP.
        if (mode != HuntMode.IV) return hasSpecialEffect(bait, mode);
        if (bait == null || bait.effects == null) return false;
        // Both sides go through normalizeIvStat, so abbreviations such as "spa" and full names
        // compare equal; a null effect subcategory normalizes to "" without throwing.
        String wanted = normalizeIvStat((ivStat != null ? ivStat : IvStat.HP).subcategory());
        for (Effect e : filterEffects(bait.effects)) {
            if (TYPE_IV.equalsIgnoreCase(e.type) && wanted.equals(normalizeIvStat(e.subcategory))) return true;
        }
        return false;
    }

    public double specialEffectStrength(BaitEffectFile bait, HuntMode mode, IvStat ivStat) {
        CompiledEffects compiled = compile(bait);
        // Shiny strength is the multiplier above 1; one shiny effect with chance 1 and value 2
        // gives multiplier 3 and strength 2.
        if (mode == HuntMode.SHINY) return Math.max(0.0, compiled.shinyMultiplier() - 1.0);
        if (mode == HuntMode.HIDDEN_ABILITY) return compiled.hiddenAbilityChance();
        if (mode == HuntMode.ALPHA) return compiled.alphaChance();
        if (mode == HuntMode.IV) return compiled.ivBonus(ivStat);
        return 0.0;
    }

    public int specialIngredientCount(HuntMode mode, BaitEffectFile... baits) {
        // Counts baits, not effects: a bait with several matching effects counts once, and null or
        // non-special modes give 0.
        if (mode == null || !mode.isSpecial()) return 0;
        int count = 0;
        for (BaitEffectFile bait : baits) {
            if (hasSpecialEffect(bait, mode)) count++;
        }
        return count;
    }

    public int specialIngredientCount(HuntMode mode, IvStat ivStat, BaitEffectFile... baits) {
        if (mode == null || !mode.isSpecial()) return 0;
        int count = 0;
        for (BaitEffectFile bait : baits) {
            if (hasSpecialEffect(bait, mode, ivStat)) count++;
        }
        return count;
    }

    public List<BaitContribution> getBaitContributions(String speciesKey,
                                                        BaitEffectFile b0, BaitEffectFile b1, BaitEffectFile b2) {
        List<BaitContribution> out = new ArrayList<>();
        // Always three entries in slot order; an empty slot yields a null item with the neutral
        // multiplier 1.0.
        for (BaitEffectFile b : new BaitEffectFile[]{b0, b1, b2}) {
            double m = baitMultiplier(speciesKey, b);
            out.add(new BaitContribution(b != null ? b.item : null, m));
        }
        return out;
    }

    /**
     * Shared by every multi-bait path; null baits and null effect lists are skipped, so an
     * all-null call yields an empty list.
     */
    private static List<Effect> concatEffects(BaitEffectFile... baits) {
        List<Effect> out = new ArrayList<>();
        for (BaitEffectFile b : baits) {
            if (b == null || b.effects == null) continue;
            out.addAll(filterEffects(b.effects));
        }
        return out;
    }

    private static List<Effect> filterEffects(List<?> raw) {
        List<Effect> out = new ArrayList<>();
        for (Object o : raw) {
            // The raw list is untyped; non-Effect entries and effects without a type are dropped,
            // so later comparisons can rely on a non-null type.
            if (o instanceof Effect e && e.type != null) out.add(e);
        }
        return out;
    }

    /**
     * Returns null when the type is absent; every caller checks for it.
     */
    private static Effect firstOfType(List<Effect> effects, String type) {
        for (Effect e : effects) {
            if (type.equalsIgnoreCase(e.type)) return e;
        }
        return null;
    }

    private static List<Effect> effectsOfType(List<Effect> effects, String type) {
        List<Effect> out = new ArrayList<>();
        for (Effect effect : effects) {
            if (type.equalsIgnoreCase(effect.type)) out.add(effect);
        }
        return out;
    }

    private static double actualValue(double value) {
        // Non-finite values become 1.0, the neutral factor for the multiplications above.
        return Double.isFinite(value) ? value : 1.0;
    }

    /**
     * The subcategory is stored lower-cased with Locale.ROOT.
     */
    public record EffectDescriptor(String subcategory, double value) {}

    /**
     * Snapshot produced by compile(); the egg group list and IV map are unmodifiable copies.
     */
    public record CompiledEffects(
            EffectDescriptor ev,
            EffectDescriptor typing,
            List<EffectDescriptor> eggGroups,
            int rarityTier,
            double pokemonChance,
            double biteTimeMultiplier,
            double shinyMultiplier,
            double hiddenAbilityChance,
            double alphaChance,
            Map<String, Double> ivBonuses
    ) {
        public double ivBonus(IvStat stat) {
            // A null stat defaults to HP, and a stat with no IV effect gives 0.0.
            IvStat selected = stat != null ? stat : IvStat.HP;
            return ivBonuses.getOrDefault(selected.subcategory(), 0.0);
        }
    }

    private static EffectDescriptor descriptor(Effect effect, boolean withValue) {
        // Null means the effect is absent or has no subcategory; EV descriptors carry 1.0 because
        // the EV effect only gates.
        if (effect == null || effect.subcategory == null || effect.subcategory.isBlank()) return null;
        return new EffectDescriptor(normalize(effect.subcategory), withValue ? actualValue(effect.value) : 1.0);
    }

    /**
     * Same averaging and 0.85 default as fishingPokemonChance, applied to effects already grouped
     * by compile().
     */
    private static double pokemonChance(List<Effect> matches) {
        if (matches.isEmpty()) return 0.85;
        double total = 0.0;
        for (Effect effect : matches) {
            total += effect.chance >= 0.0 && effect.chance <= 100.0 ? effect.chance : 0.85;
        }
        return Math.max(0.0, Math.min(1.0, total / matches.size()));
    }

    private static double biteTimeMultiplier(List<Effect> matches) {
        if (matches.isEmpty()) return 1.0;
        double total = 0.0;
        for (Effect effect : matches) {
            double chance = Math.max(0.0, Math.min(1.0, effect.chance));
            double reduction = Double.isFinite(effect.value) ? Math.max(0.0, Math.min(1.0, effect.value)) : 0.0;
            total += 1.0 - (chance * reduction);
        }
        return Math.max(0.0, Math.min(1.0, total / matches.size()));
    }

    private static double shinyMultiplier(List<Effect> matches) {
        if (matches.isEmpty()) return 1.0;
        double value = 0.0;
        for (Effect effect : matches) {
            if (Double.isFinite(effect.value)) value += effect.value;
        }
        // Chances 0.3 and 0.5 with values 1 and 0.5 merge to 0.8 × ceil(1.5) = 1.6, giving
        // multiplier 2.6; with no effects it stays 1.0.
        return 1.0 + mergedChance(matches) * Math.max(0.0, Math.ceil(value));
    }

    /**
     * Sums finite chances and clamps to [0, 1]: 0.7 and 0.6 give 1.0, and an empty list gives 0.0.
     */
    private static double mergedChance(List<Effect> matches) {
        double chance = 0.0;
        for (Effect effect : matches) {
            if (!Double.isFinite(effect.chance)) continue;
            chance += effect.chance;
        }
        return Math.max(0.0, Math.min(1.0, chance));
    }

    private static String safeLower(String s) {
        return s != null ? s.toLowerCase() : "";
    }

    private static String normalize(String value) {
        return value != null ? value.toLowerCase(Locale.ROOT) : "";
    }

    private static String normalizeToken(String value) {
        // For example "Human-Like " becomes "human_like".
        return normalize(value).trim().replace('-', '_').replace(' ', '_');
    }

    private static String normalizeIvStat(String value) {
        // Maps abbreviations and both spellings to one canonical name per stat; unknown values
        // pass through in token form.
        return switch (normalizeToken(value)) {
            case "hp" -> "hp";
            case "atk", "attack" -> "attack";
            case "def", "defence", "defense" -> "defence";
            case "spa", "special_attack", "specialattack" -> "special_attack";
            case "spd", "special_defence", "special_defense", "specialdefence", "specialdefense" -> "special_defence";
            case "spe", "speed" -> "speed";
            default -> normalizeToken(value);
        };
    }

    private SpeciesTraits loadTraits(String speciesKey) {
        // One bit per stat, using the same bits as evBit; a species yielding attack and speed gets
        // 2 | 32 = 34.
        int evMask = 0;
        if (speciesDb.getEvYield(speciesKey, "hp") > 0) evMask |= 1;
        if (speciesDb.getEvYield(speciesKey, "attack") > 0) evMask |= 2;
        if (speciesDb.getEvYield(speciesKey, "defence") > 0) evMask |= 4;
        if (speciesDb.getEvYield(speciesKey, "special_attack") > 0) evMask |= 8;
        if (speciesDb.getEvYield(speciesKey, "special_defence") > 0) evMask |= 16;
        if (speciesDb.getEvYield(speciesKey, "speed") > 0) evMask |= 32;
        Set<String> groups = new HashSet<>();
        // Egg groups are stored in token form so the lookup in baitMultiplier compares like with
        // like.
        for (String group : speciesDb.getEggGroups(speciesKey)) groups.add(normalizeToken(group));
        return new SpeciesTraits(
                normalize(speciesDb.getPrimaryType(speciesKey)),
                normalize(speciesDb.getSecondaryType(speciesKey)),
                evMask,
                Set.copyOf(groups)
        );
    }

    private static int evBit(String stat) {
        // Unknown stats map to 0, which no mask bit can match.
        return switch (normalizeToken(stat)) {
            case "hp" -> 1;
            case "attack", "atk" -> 2;
            case "defence", "defense", "def" -> 4;
            case "special_attack", "specialattack", "spa" -> 8;
            case "special_defence", "special_defense", "specialdefence", "specialdefense", "spd" -> 16;
            case "speed", "spe" -> 32;
            default -> 0;
        };
    }

    /**
     * Types are lower-cased and become "" when the database returns null.
     */
    private record SpeciesTraits(String primaryType, String secondaryType, int evMask,
                                 Set<String> eggGroups) {}

    public record BaitContribution(String item, double multiplier) {}
}
