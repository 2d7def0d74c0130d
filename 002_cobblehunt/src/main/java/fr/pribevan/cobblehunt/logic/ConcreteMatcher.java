/*
 * Decides whether a spawn entry can appear in a concrete situation. The entry's position type must
 * agree with both the spawn method and the situation. At least one positive condition must fit:
 * the list, else the single effective condition, else nothing is required. No non-empty
 * anticondition may fit. Checks split into a static environment part (biome, structure, base and
 * nearby blocks, fluid) and a dynamic part in fits(): time, light, weather, coordinates, moon,
 * markers, dimension, height, depth and fishing gear. After beginSearch(), identity-keyed caches
 * pre-expand each condition's tag references into normalized id sets; before it, every check asks
 * TagDatabase directly. prepareStaticEntry() filters once per situation, and
 * matchesPreparedEntry() then runs only the dynamic part.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Confronte une situation concrète aux spawn entries effectives ; les anticonditions sont des exclusions.
 */
public class ConcreteMatcher {

    private final TagDatabase tags;
    /**
     * Null until beginSearch(); its null state selects the uncached tag-lookup path everywhere.
     * Keys compare by identity, so two distinct but equal conditions are prepared separately.
     */
    private Map<Condition, PreparedCondition> preparedConditions;
    /**
     * Null until beginSearch(); entries are cached by identity like the conditions above.
     */
    private Map<SpawnEntry, PreparedEntry> preparedEntries;
    /**
     * Keyed by position type, each slot holding the most recently normalized situation of that
     * type.
     */
    private final Map<String, PreparedSituation> lastSituations = new HashMap<>();

    public ConcreteMatcher(TagDatabase tags) {
        this.tags = tags;
    }

    /**
     * Replacing the maps drops everything prepared earlier, and from this call on every check
     * takes the cached path; the maps are never set back to null.
     */
    void beginSearch() {
        preparedConditions = new IdentityHashMap<>();
        preparedEntries = new IdentityHashMap<>();
        lastSituations.clear();
    }

    /**
     * Teste si l'entrée peut apparaître dans cette situation concrète, par la méthode naturelle.
     */
    public boolean matchesEntry(ConcreteSituation s, SpawnEntry e) {
        // Uses no fishing setup and enforces fishing requirements.
        return matchesEntry(s, e, SpawnMethod.NATURAL, null);
    }

    public boolean matchesEntry(
            ConcreteSituation s,
            SpawnEntry e,
            SpawnMethod method,
            FishingSetup fishingSetup
    ) {
        return matchesEntry(s, e, method, fishingSetup, false);
    }

    /** Teste l'environnement en ignorant les exigences de pêche (appât, canne). */
    public boolean matchesEntryEnvironment(
            ConcreteSituation s,
            SpawnEntry e,
            SpawnMethod method
    ) {
        // The true flag makes fits() skip the lure, bait and rod checks. Fishing-only fields still
        // demand the FISHING method.
        return matchesEntry(s, e, method, null, true);
    }

    /**
     * Indique si au moins une condition de l'entrée accepte ce biome.
     */
    boolean canMatchBiome(String biome, SpawnEntry entry) {
        // With a condition list, one non-null condition must accept the biome; null items are
        // skipped, so a list of only nulls rejects every biome. Without a list, a missing single
        // condition accepts any biome.
        if (entry.effectiveConditions != null && !entry.effectiveConditions.isEmpty()) {
            for (Condition condition : entry.effectiveConditions) {
                if (condition != null && biomeMatches(biome, condition)) return true;
            }
            return false;
        }
        return entry.effectiveCondition == null || biomeMatches(biome, entry.effectiveCondition);
    }

    private boolean biomeMatches(String biome, Condition condition) {
        // A missing or empty biome list accepts everything. The cached path compares the
        // normalized biome against the pre-expanded set; otherwise TagDatabase resolves the tags.
        return condition.biomes == null || condition.biomes.isEmpty() || (preparedConditions == null
                ? tags.matchesAny("worldgen/biome", biome, condition.biomes)
                : prepared(condition).biomes.contains(normalized(biome)));
    }

    /** Résultat de l'analyse environnementale propre à une entrée et à une situation. */
    record StaticEntry(SpawnEntry entry, List<Condition> conditions,
                       List<Condition> anticonditions) {}

    /**
     * Compile les conditions d'environnement pour une situation. La réussite statique est nécessaire
     * mais ne suffit pas : matchesPreparedEntry() exécute ensuite le contrôle dynamique.
     */
    StaticEntry prepareStaticEntry(ConcreteSituation situation, SpawnEntry entry) {
        // Returns null when no positive condition passes its static part, so the entry can be
        // dropped for this situation. Example: conditions [biome plains, biome desert] in plains
        // keep only the first. Kept anticonditions are those whose static part fits, because the
        // others cannot exclude here. An entry with no conditions gets an empty list and later
        // passes the positive check.
        List<Condition> conditions;
        if (entry.effectiveConditions != null && !entry.effectiveConditions.isEmpty()) {
            conditions = matchingStaticConditions(situation, entry.effectiveConditions, false);
            if (conditions.isEmpty()) return null;
        } else if (entry.effectiveCondition != null) {
            if (!staticEnvironmentMatches(situation, entry.effectiveCondition)) return null;
            conditions = List.of(entry.effectiveCondition);
        } else {
            conditions = List.of();
        }

        return new StaticEntry(entry, conditions,
                matchingStaticConditions(situation, entry.effectiveAnticonditions, true));
    }

    private List<Condition> matchingStaticConditions(
            ConcreteSituation situation,
            List<Condition> conditions,
            boolean anti
    ) {
        // Yields an immutable empty list for null or empty input.
        if (conditions == null || conditions.isEmpty()) return List.of();
        ArrayList<Condition> selected = new ArrayList<>();
        for (Condition condition : conditions) {
            // Une anticondition entièrement vide ne peut pas distinguer un état concret et ne doit donc
            // jamais devenir une exclusion inconditionnelle.
            if (condition != null && (!anti || !condition.isEmpty())
                    && staticEnvironmentMatches(situation, condition)) {
                selected.add(condition);
            }
        }
        // Immutable copy; selected never holds null, so List.copyOf accepts it.
        return List.copyOf(selected);
    }

    /**
     * Contrôle l'environnement statique (biome, structure, blocs, fluide) ; les autres éléments — temps,
     * méthode, canne/appât, marqueurs et dimension — restent sous la responsabilité de fits().
     */
    private boolean staticEnvironmentMatches(ConcreteSituation s, Condition c) {
        // pc is non-null only after beginSearch(), and ps is built only then. Each requirement
        // that is null or empty passes. A required structure, base block or fluid fails when the
        // situation lacks it.
        PreparedCondition pc = preparedConditions == null ? null : prepared(c);
        PreparedSituation ps = pc == null ? null : prepared(s);
        if (c.biomes != null && !c.biomes.isEmpty() && (pc == null
                ? !tags.matchesAny("worldgen/biome", s.biome(), c.biomes)
                : !pc.biomes.contains(ps.biome))) return false;
        if (c.structures != null && !c.structures.isEmpty() && (s.structure() == null || (pc == null
                ? !tags.matchesAny("worldgen/structure", s.structure(), c.structures)
                : !pc.structures.contains(ps.structure)))) return false;
        if (c.neededBaseBlocks != null && !c.neededBaseBlocks.isEmpty() && (s.baseBlock() == null || (pc == null
                ? !tags.matchesAny("block", s.baseBlock(), c.neededBaseBlocks)
                : !pc.baseBlocks.contains(ps.baseBlock)))) return false;
        if (c.neededNearbyBlocks != null && !c.neededNearbyBlocks.isEmpty()
                && (pc == null ? !anyNearbyMatches(s, c) : !anyMatches(pc.nearbyBlocks, ps.nearbyBlocks))) return false;
        // A blank fluid requirement passes. On the cached path, the fluid set comes from the
        // single fluid reference, expanded if it is a tag.
        return c.fluid == null || c.fluid.isBlank() || (s.fluid() != null && (pc == null
                ? tags.matches("fluid", s.fluid(), c.fluid)
                : pc.fluid.contains(ps.fluid)));
    }

    /** Type de position de l'entrée, en minuscules, utilisé pour projeter la situation. */
    String projectionPosition(SpawnEntry entry) {
        // Both paths give the same lowercased value; the cached one avoids recomputing it.
        return preparedEntries == null ? matchPosition(entry).toLowerCase(Locale.ROOT)
                : prepared(entry).projectionPosition;
    }

    /** Sans type de position renseigné, l'entrée est considérée au sol. */
    private static String matchPosition(SpawnEntry entry) {
        // Example: null or "  " gives "grounded", and " Surface " gives "Surface". Case is kept
        // here; callers lowercase or compare ignoring case.
        String value = entry.spawnablePositionType;
        return value == null || value.isBlank() ? "grounded" : value.trim();
    }

    /**
     * Built once per entry identity; fishing is true when the trimmed type equals "fishing",
     * ignoring case.
     */
    private PreparedEntry prepared(SpawnEntry entry) {
        PreparedEntry existing = preparedEntries.get(entry);
        if (existing != null) return existing;
        String matchPosition = matchPosition(entry);
        PreparedEntry created = new PreparedEntry(matchPosition, matchPosition.toLowerCase(Locale.ROOT),
                "fishing".equalsIgnoreCase(matchPosition));
        preparedEntries.put(entry, created);
        return created;
    }

    private boolean matchesEntry(
            ConcreteSituation s,
            SpawnEntry e,
            SpawnMethod method,
            FishingSetup fishingSetup,
            boolean ignoreFishingRequirements
    ) {
        // Passes no static entry, so the static checks run inside fits().
        return matchesEntry(s, e, method, fishingSetup, ignoreFishingRequirements, null);
    }

    /**
     * Variante de matchesEntry pour une entrée déjà filtrée par prepareStaticEntry : les contrôles
     * statiques ne sont pas répétés.
     */
    boolean matchesPreparedEntry(
            ConcreteSituation s,
            StaticEntry entry,
            SpawnMethod method,
            FishingSetup fishing
    ) {
        // The static entry must come from prepareStaticEntry for this same situation. Its lists
        // are already filtered, so fits() is called with staticChecked true.
        return matchesEntry(s, entry.entry(), method, fishing, false, entry);
    }

    private boolean matchesEntry(
            ConcreteSituation s,
            SpawnEntry e,
            SpawnMethod method,
            FishingSetup fishingSetup,
            boolean ignoreFishingRequirements,
            StaticEntry prepared
    ) {
        // A null entry or situation never matches.
        if (e == null || s == null) return false;
        SpawnMethod effectiveMethod = method == null ? SpawnMethod.NATURAL : method;
        PreparedEntry pe = preparedEntries == null ? null : prepared(e);
        String matchPosition = pe == null ? matchPosition(e) : pe.matchPosition;
        // The uncached path asks the method whether it accepts the position type. The cached path
        // uses the precomputed flag: FISHING needs a fishing position, and every other method a
        // non-fishing one.
        if (pe == null ? !effectiveMethod.acceptsPositionType(matchPosition)
                : (effectiveMethod == SpawnMethod.FISHING) != pe.fishing) return false;
        // Case-insensitive; a situation whose positionType is null never matches.
        if (!matchPosition.equalsIgnoreCase(s.positionType())) return false;

        // With a static entry, this is the filtered list. That list is never empty unless the
        // entry had no conditions, because prepareStaticEntry returns null otherwise.
        List<Condition> positives = prepared == null
                ? e.effectiveConditions : prepared.conditions();
        // Positive conditions are alternatives: the first one that fits is enough.
        if (positives != null && !positives.isEmpty()) {
            boolean any = false;
            for (Condition condition : positives) {
                if (condition != null && fits(
                        s, condition, effectiveMethod, fishingSetup,
                        ignoreFishingRequirements, prepared != null)) {
                    any = true;
                    break;
                }
            }
            // The single effectiveCondition is used only without a usable list, and only when
            // there is no static entry, since prepareStaticEntry already puts it into the
            // conditions.
            if (!any) return false;
        } else if (prepared == null && e.effectiveCondition != null
                && !fits(s, e.effectiveCondition, effectiveMethod, fishingSetup,
                ignoreFishingRequirements)) {
            return false;
        }

        // Any non-empty anticondition that fully fits excludes the entry. Example:
        // {isRaining=true} rejects a raining situation.
        List<Condition> antis = prepared == null
                ? e.effectiveAnticonditions : prepared.anticonditions();
        if (antis != null) {
            for (Condition anti : antis) {
                // Empty anticondition objects are skipped again here, so they can never exclude
                // everything.
                if (anti != null && !anti.isEmpty() && fits(
                        s, anti, effectiveMethod, fishingSetup,
                        ignoreFishingRequirements, prepared != null)) return false;
            }
        }
        return true;
    }

    /**
     * Assumes the natural method with no fishing setup.
     */
    public boolean fits(ConcreteSituation s, Condition c) {
        return fits(s, c, SpawnMethod.NATURAL, null, false);
    }

    public boolean fits(
            ConcreteSituation s,
            Condition c,
            SpawnMethod method,
            FishingSetup fishingSetup
    ) {
        return fits(s, c, method, fishingSetup, false);
    }

    private boolean fits(
            ConcreteSituation s,
            Condition c,
            SpawnMethod method,
            FishingSetup fishingSetup,
            boolean ignoreFishingRequirements
    ) {
        return fits(s, c, method, fishingSetup, ignoreFishingRequirements, false);
    }

    private boolean fits(
            ConcreteSituation s,
            Condition c,
            SpawnMethod method,
            FishingSetup fishingSetup,
            boolean ignoreFishingRequirements,
            boolean staticChecked
    ) {
        // A null condition imposes nothing.
        if (c == null) return true;
        SpawnMethod effectiveMethod = method == null ? SpawnMethod.NATURAL : method;
        // Fishing-only fields make the condition unusable for any other method. isPokeSnack=true
        // requires POKE_SNACK, and false forbids it.
        if (c.hasFishingOnlyFields() && effectiveMethod != SpawnMethod.FISHING) return false;
        if (c.isPokeSnack != null && c.isPokeSnack != (effectiveMethod == SpawnMethod.POKE_SNACK)) return false;

        // Skipped only when the caller already filtered statically.
        if (!staticChecked && !staticEnvironmentMatches(s, c)) return false;

        if (c.timeRange != null && !c.timeRange.isBlank()
                && !TimeRanges.contains(c.timeRange, s.timeTick())) return false;

        // All numeric bounds below are inclusive: minSkyLight 8 accepts sky light 8 and rejects 7.
        if (c.minSkyLight != null && s.skyLight() < c.minSkyLight) return false;
        if (c.maxSkyLight != null && s.skyLight() > c.maxSkyLight) return false;
        if (c.minLight != null && s.light() < c.minLight) return false;
        if (c.maxLight != null && s.light() > c.maxLight) return false;
        if (c.canSeeSky != null && c.canSeeSky != s.canSeeSky()) return false;

        if (c.isRaining != null && c.isRaining != s.raining()) return false;
        if (c.isThundering != null && c.isThundering != s.thundering()) return false;

        if (c.minY != null && s.y() < c.minY) return false;
        if (c.maxY != null && s.y() > c.maxY) return false;
        if (c.minX != null && s.x() < c.minX) return false;
        if (c.maxX != null && s.x() > c.maxX) return false;
        if (c.minZ != null && s.z() < c.minZ) return false;
        if (c.maxZ != null && s.z() > c.maxZ) return false;

        Set<Integer> phases = c.getMoonPhases();
        // getMoonPhases() must not return null. A situation without a moon phase fails any phase
        // restriction.
        if (!phases.isEmpty() && (s.moonPhase() == null || !phases.contains(s.moonPhase()))) return false;

        // Only true restricts; false or null accepts any chunk.
        if (Boolean.TRUE.equals(c.isSlimeChunk) && !s.slimeChunk()) return false;

        // Markers are alternatives: one shared marker suffices.
        if (c.markers != null && !c.markers.isEmpty()) {
            boolean markerFound = false;
            for (String marker : c.markers) {
                if (marker != null && s.markers().contains(marker)) {
                    markerFound = true;
                    break;
                }
            }
            if (!markerFound) return false;
        }

        // Both sides are normalized first, so " Nether" matches "minecraft:nether", and a null
        // situation dimension counts as the overworld.
        if (c.dimensions != null && !c.dimensions.isEmpty()) {
            boolean dimensionMatches = false;
            for (String dimension : c.dimensions) {
                if (dimension != null && normalizeDimension(dimension)
                        .equals(normalizeDimension(s.dimension()))) {
                    dimensionMatches = true;
                    break;
                }
            }
            if (!dimensionMatches) return false;
        }

        if (c.minHeight != null && s.height() < c.minHeight) return false;
        if (c.maxHeight != null && s.height() > c.maxHeight) return false;
        if (c.minDepth != null && s.depth() < c.minDepth) return false;
        if (c.maxDepth != null && s.depth() > c.maxDepth) return false;

        if (c.fluidIsSource != null && c.fluidIsSource != s.fluidSource()) return false;

        // Gear checks apply only when fishing and not ignored.
        if (effectiveMethod == SpawnMethod.FISHING && !ignoreFishingRequirements) {
            // Sans état de canne, une condition exigeant des champs de pêche ne peut pas être satisfaite.
            if (fishingSetup == null) return !c.hasFishingOnlyFields();
            // Lure bounds are checked against the bait's rarity level, inclusively.
            if (c.minLureLevel != null
                    && fishingSetup.baitRarityLevel() < c.minLureLevel) return false;
            if (c.maxLureLevel != null
                    && fishingSetup.baitRarityLevel() > c.maxLureLevel) return false;
            // Bait and rod type compare by normalized id; a null or blank setup value fails.
            if (c.bait != null
                    && !sameId(c.bait, fishingSetup.baitItem())) return false;
            if (c.rodType != null
                    && !sameId(c.rodType, fishingSetup.rodType())) return false;
            // The rod reference may be a tag, so TagDatabase resolves it.
            if (c.rod != null && !tags.matches("item", fishingSetup.rodItem(), c.rod)) return false;
        }

        return true;
    }

    private static String normalizeDimension(String dimension) {
        // Null or blank maps to the overworld. Otherwise the id is trimmed, lowercased and given
        // the minecraft namespace when it has no colon: " Nether" becomes "minecraft:nether".
        if (dimension == null || dimension.isBlank()) return "minecraft:overworld";
        String id = dimension.trim().toLowerCase(Locale.ROOT);
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    /**
     * Uncached path: one nearby block matching any required reference suffices; an empty nearby
     * set fails.
     */
    private boolean anyNearbyMatches(ConcreteSituation s, Condition c) {
        for (String nearby : s.nearbyBlocks()) {
            if (tags.matchesAny("block", nearby, c.neededNearbyBlocks)) return true;
        }
        return false;
    }

    /**
     * Expands each reference list once per condition identity. The single fluid string is wrapped
     * so it resolves like the lists.
     */
    private PreparedCondition prepared(Condition condition) {
        PreparedCondition existing = preparedConditions.get(condition);
        if (existing != null) return existing;
        PreparedCondition created = new PreparedCondition(
                resolve("worldgen/biome", condition.biomes),
                resolve("worldgen/structure", condition.structures),
                resolve("block", condition.neededBaseBlocks),
                resolve("block", condition.neededNearbyBlocks),
                resolve("fluid", condition.fluid == null ? List.of() : List.of(condition.fluid)));
        preparedConditions.put(condition, created);
        return created;
    }

    /**
     * References starting with "#" after trimming are tags, expanded through TagDatabase. Others
     * are normalized as plain ids, and null or blank ones are skipped.
     */
    private Set<String> resolve(String registry, List<String> references) {
        Set<String> values = new HashSet<>();
        if (references != null) {
            for (String reference : references) {
                if (reference == null || reference.isBlank()) continue;
                if (reference.trim().startsWith("#")) {
                    values.addAll(tags.expand(registry, reference));
                } else {
                    // La référence d'entrée d'origine n'est pas forcément normalisée.
                    values.add(TagDatabase.normalizeId(reference));
                }
            }
        }
        return values;
    }

    private PreparedSituation prepared(ConcreteSituation situation) {
        // L'état physique de chaque projection est mémoïsé : le hot path ne normalise qu'une fois
        // par type de position au lieu d'une fois par candidat × variante × condition.
        PreparedSituation previous = lastSituations.get(situation.positionType());
        // Reused only for the very same situation object, so an equal but distinct instance is
        // normalized again and replaces the slot.
        if (previous != null && previous.source == situation) return previous;
        PreparedSituation created = new PreparedSituation(situation,
                normalized(situation.biome()),
                normalized(situation.structure()),
                normalized(situation.baseBlock()),
                normalized(situation.fluid()),
                situation.nearbyBlocks().stream().map(ConcreteMatcher::normalized).toList());
        lastSituations.put(situation.positionType(), created);
        return created;
    }

    private static String normalized(String id) {
        // Keeps null, so a missing structure, block or fluid stays null and never matches a set.
        return id == null ? null : TagDatabase.normalizeId(id);
    }

    /** Vrai si un bloc voisin figure parmi les blocs requis. */
    private static boolean anyMatches(Set<String> required, List<String> nearby) {
        for (String block : nearby) {
            if (required.contains(block)) return true;
        }
        return false;
    }

    /**
     * Normalized ids the situation's values are compared against, one set per static field.
     */
    private record PreparedCondition(Set<String> biomes, Set<String> structures,
            Set<String> baseBlocks, Set<String> nearbyBlocks, Set<String> fluid) {}

    /**
     * source keeps the situation object so reuse can be decided by identity.
     */
    private record PreparedSituation(ConcreteSituation source, String biome,
            String structure, String baseBlock, String fluid, List<String> nearbyBlocks) {}

    /**
     * matchPosition keeps the trimmed case, projectionPosition is lowercased, and fishing flags a
     * "fishing" position type.
     */
    private record PreparedEntry(String matchPosition, String projectionPosition,
            boolean fishing) {}

    private static boolean sameId(String left, String right) {
        // Null on either side, or a blank right side, never matches; otherwise both ids are
        // normalized before comparing.
        if (left == null || right == null || right.isBlank()) return false;
        return TagDatabase.normalizeId(left).equals(TagDatabase.normalizeId(right));
    }

}
