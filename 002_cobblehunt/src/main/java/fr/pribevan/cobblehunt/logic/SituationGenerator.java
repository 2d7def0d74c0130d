/*
 * Turns spawn entries into concrete situations (biome, dimension, time slot, weather, moon phase,
 * Y range, floor or platform block, structure) that the matcher accepts, either as a capped sample
 * or, with a visitor, as the full cartesian product. The public generate overloads funnel into the
 * private generate, which runs generateBranch once per condition branch of each accepted entry and
 * merges the per-branch batches with selectCandidateBatches. Each branch resolves its biomes,
 * groups biomes with identical signatures through a BiomeIndex, builds platform and ground
 * candidates per group, filters them with ConcreteMatcher, then picks a diverse, balanced subset
 * per group. The BiomeIndex cache (one per spawn method) and the floor-choice cache are shared
 * across calls. Loops call checkInterrupted, and candidate lists past 100,000 entries throw
 * SearchWorkLimit.Reached.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.config.CobbleHuntConfig;
import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.WeightMultiplierRule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Production de combinaisons concrètes plausibles expliquant l'apparition d'un Pokémon.
 * <p>
 * L'espace des combinaisons est échantillonné au lieu d'être tronqué : les biomes sont regroupés
 * d'abord, puis répartis sur les branches et entre les axes afin d'obtenir une couverture
 * multi-contextes.
 */
public class SituationGenerator {

    /**
     * Each row holds a display label, a world tick and an amount subtracted from sky light to get
     * block light. A row's position is the name index that timeSlots stores in slot[0] and that
     * label() reads back, so reordering rows changes which label a slot shows.
     */
    private static final Object[][] TIME_SLOTS = {
            {"jour", 6000, 0},
            {"nuit", 18000, 11},
            {"crépuscule", 13000, 8},
            {"aube", 23700, 4},
    };

    /**
     * Order matters: deriveGroundBlock and deriveNearbyBlocks take the first entry that satisfies
     * a block condition, so earlier blocks win over later ones.
     */
    private static final List<String> PREFERRED_BASE_BLOCKS = List.of(
            "minecraft:grass_block", "minecraft:stone", "minecraft:sand", "minecraft:dirt",
            "minecraft:deepslate", "minecraft:red_sand", "minecraft:mycelium", "minecraft:snow_block",
            "minecraft:mud", "minecraft:moss_block", "minecraft:gravel", "minecraft:terracotta",
            "minecraft:ice", "minecraft:netherrack", "minecraft:end_stone");

    /**
     * The fallback candidates deriveGroundBlock tries, in this order, for seafloor entries.
     */
    private static final List<String> SEAFLOOR_BASE_BLOCKS = List.of(
            "minecraft:sand", "minecraft:gravel", "minecraft:stone", "minecraft:clay");

    /**
     * Used when the constructor receives a null or empty platform list.
     */
    private static final List<String> DEFAULT_SURFACE_PLATFORM_BLOCKS = List.of(
            "minecraft:scaffolding");

    /**
     * Sort key for vanilla biomes in concreteBiomes: listed ids come first in this order and
     * unlisted ones follow alphabetically. Because grouping keeps the first member of each group,
     * this order also decides which biome represents its group.
     */
    private static final List<String> BIOME_DISPLAY_PRIORITY = List.of(
            "minecraft:plains", "minecraft:lush_caves", "minecraft:dripstone_caves",
            "minecraft:deep_dark", "minecraft:forest", "minecraft:savanna", "minecraft:desert",
            "minecraft:taiga", "minecraft:jungle", "minecraft:birch_forest", "minecraft:swamp",
            "minecraft:dark_forest", "minecraft:flower_forest", "minecraft:sunflower_plains",
            "minecraft:beach", "minecraft:river", "minecraft:snowy_plains",
            "minecraft:savanna_plateau", "minecraft:cherry_grove", "minecraft:bamboo_jungle",
            "minecraft:badlands", "minecraft:windswept_hills", "minecraft:mushroom_fields");

    private final TagDatabase tags;
    private final ConcreteMatcher matcher;
    /**
     * The four flags below mark spawn rules that read moon, weather, biome or Y. When one is set,
     * the matching axis is expanded (or, for biome, not grouped) even if no condition mentions it.
     */
    private final boolean spawnRulesReferenceMoon;
    private final boolean spawnRulesReferenceWeather;
    private final boolean spawnRulesReferenceBiome;
    private final boolean spawnRulesReferenceY;
    /**
     * Extra Y boundaries fed to yIntervals alongside the minY/maxY bounds of the conditions.
     */
    private final Set<Integer> spawnRuleYBoundaries;
    private final List<String> surfacePlatformBlocks;
    private final List<String> floorBlocks;
    private final Set<String> ruleBlockPredicates;
    /**
     * Floor choices per list of entries. The key is the list returned by
     * BiomeIndex.entriesForBiome, and lists with equal contents share one FloorBlockChoices.
     * ConcurrentHashMap lets concurrent generations fill it.
     */
    private final Map<List<SpawnEntry>, FloorBlockChoices> floorChoices = new ConcurrentHashMap<>();
    /**
     * At most one compiled index per spawn method. biomeIndex() replaces it when the entry list
     * changes, and every access holds the map's monitor because EnumMap is not thread-safe.
     */
    private final Map<SpawnMethod, BiomeIndex> biomeIndexes = new EnumMap<>(SpawnMethod.class);

    /**
     * Every shorter constructor delegates down to the full one, filling in false flags, no Y
     * boundaries, the default platform blocks, FloorBlockChoices.DEFAULT_BLOCKS and no rule block
     * predicates.
     */
    public SituationGenerator(TagDatabase tags, ConcreteMatcher matcher) {
        this(tags, matcher, false, false);
    }

    public SituationGenerator(TagDatabase tags, ConcreteMatcher matcher, boolean spawnRulesReferenceMoon) {
        this(tags, matcher, spawnRulesReferenceMoon, false);
    }

    public SituationGenerator(TagDatabase tags, ConcreteMatcher matcher, boolean spawnRulesReferenceMoon,
            boolean spawnRulesReferenceWeather) {
        this(tags, matcher, spawnRulesReferenceMoon, spawnRulesReferenceWeather, false, false, Set.of(),
                DEFAULT_SURFACE_PLATFORM_BLOCKS);
    }

    public SituationGenerator(TagDatabase tags, ConcreteMatcher matcher, boolean spawnRulesReferenceMoon,
            boolean spawnRulesReferenceWeather, List<String> surfacePlatformBlocks) {
        this(tags, matcher, spawnRulesReferenceMoon, spawnRulesReferenceWeather, false, false, Set.of(),
                surfacePlatformBlocks);
    }

    public SituationGenerator(TagDatabase tags, ConcreteMatcher matcher, boolean spawnRulesReferenceMoon,
            boolean spawnRulesReferenceWeather, boolean spawnRulesReferenceBiome,
            List<String> surfacePlatformBlocks) {
        this(tags, matcher, spawnRulesReferenceMoon, spawnRulesReferenceWeather, spawnRulesReferenceBiome,
                false, Set.of(), surfacePlatformBlocks);
    }

    public SituationGenerator(TagDatabase tags, ConcreteMatcher matcher, boolean spawnRulesReferenceMoon,
            boolean spawnRulesReferenceWeather, boolean spawnRulesReferenceBiome, boolean spawnRulesReferenceY,
            Set<Integer> spawnRuleYBoundaries, List<String> surfacePlatformBlocks) {
        this(tags, matcher, spawnRulesReferenceMoon, spawnRulesReferenceWeather, spawnRulesReferenceBiome,
                spawnRulesReferenceY, spawnRuleYBoundaries, surfacePlatformBlocks,
                FloorBlockChoices.DEFAULT_BLOCKS, Set.of());
    }

    public SituationGenerator(TagDatabase tags, ConcreteMatcher matcher, boolean spawnRulesReferenceMoon,
            boolean spawnRulesReferenceWeather, boolean spawnRulesReferenceBiome, boolean spawnRulesReferenceY,
            Set<Integer> spawnRuleYBoundaries, List<String> surfacePlatformBlocks, List<String> floorBlocks,
            Set<String> ruleBlockPredicates) {
        this.tags = tags;
        this.matcher = matcher;
        this.spawnRulesReferenceMoon = spawnRulesReferenceMoon;
        this.spawnRulesReferenceWeather = spawnRulesReferenceWeather;
        this.spawnRulesReferenceBiome = spawnRulesReferenceBiome;
        this.spawnRulesReferenceY = spawnRulesReferenceY;
        // A null boundary set becomes empty, so effectiveSpawnRuleYBoundaries can test isEmpty
        // without a null check.
        this.spawnRuleYBoundaries = spawnRuleYBoundaries != null ? Set.copyOf(spawnRuleYBoundaries) : Set.of();
        // A null or empty list falls back to the defaults. Otherwise null and blank ids are
        // dropped and duplicates removed, keeping first-seen order.
        this.surfacePlatformBlocks = surfacePlatformBlocks != null && !surfacePlatformBlocks.isEmpty()
                ? surfacePlatformBlocks.stream().filter(id -> id != null && !id.isBlank()).distinct().toList()
                : DEFAULT_SURFACE_PLATFORM_BLOCKS;
        // List.copyOf and Set.copyOf reject a null collection or null elements, so these two
        // arguments must be non-null here.
        this.floorBlocks = List.copyOf(floorBlocks);
        this.ruleBlockPredicates = Set.copyOf(ruleBlockPredicates);
    }

    /**
     * Result of a generation: the chosen situations plus sorted, de-duplicated French caveat
     * messages.
     */
    public record Generation(List<ConcreteSituation> situations, List<String> caveats) {}

    /**
     * Uses default options and the NATURAL method, and uses the target entries as the method's
     * entry pool.
     */
    public Generation generate(List<SpawnEntry> targetEntries) {
        return generate(targetEntries, SearchOptions.defaults(), SpawnMethod.NATURAL);
    }

    public Generation generate(List<SpawnEntry> targetEntries, SearchOptions options) {
        return generate(targetEntries, options, SpawnMethod.NATURAL);
    }

    public Generation generate(List<SpawnEntry> targetEntries, SearchOptions options, SpawnMethod method) {
        return generate(targetEntries, options, method, targetEntries);
    }

    public Generation generate(List<SpawnEntry> targetEntries, SearchOptions options, SpawnMethod method,
            List<SpawnEntry> methodEntries) {
        return generate(targetEntries, options, method, methodEntries, SearchBudget.initial());
    }

    /**
     * An exhaustive budget takes the visitor path: every accepted situation is appended to a list.
     * The visitor path itself returns no situations, so only its caveats are kept.
     */
    public Generation generate(List<SpawnEntry> targetEntries, SearchOptions options, SpawnMethod method,
            List<SpawnEntry> methodEntries, SearchBudget budget) {
        if (budget.isExhaustive()) {
            List<ConcreteSituation> all = new ArrayList<>();
            Generation generated = forEachSituation(targetEntries, options, method, methodEntries, all::add);
            return new Generation(all, generated.caveats());
        }
        // A bounded budget goes through sampling, with no visitor.
        return generate(targetEntries, options, method, methodEntries, budget, null);
    }

    /**
     * Streams every accepted situation to visit instead of storing it. The returned Generation
     * carries caveats and an empty situation list, because generateBranch hands candidates to the
     * visitor and keeps none.
     */
    public Generation forEachSituation(List<SpawnEntry> targets, SearchOptions options, SpawnMethod method,
            List<SpawnEntry> entries, Consumer<ConcreteSituation> visit) {
        return generate(targets, options, method, entries, SearchBudget.exhaustive(), visit);
    }

    /**
     * The visit argument switches between sampling (null) and streaming. Both modes share the same
     * axis enumeration and caveat collection.
     */
    private Generation generate(List<SpawnEntry> targetEntries, SearchOptions options, SpawnMethod method,
            List<SpawnEntry> methodEntries, SearchBudget budget, Consumer<ConcreteSituation> visit) {
        checkInterrupted();
        SearchOptions effectiveOptions = options != null ? options : SearchOptions.defaults();
        // A null method falls back to POKE_SNACK here, while the public overloads pass NATURAL.
        SpawnMethod effectiveMethod = method != null ? method : SpawnMethod.POKE_SNACK;
        // Y intervals and the biome index are built from the method's entry pool, falling back to
        // the targets when none is given.
        List<SpawnEntry> altitudeEntries = methodEntries != null ? methodEntries : targetEntries;
        BiomeIndex biomeIndex = biomeIndex(effectiveMethod, altitudeEntries);
        Set<String> caveats = new TreeSet<>();
        if (spawnRulesReferenceY && spawnRuleYBoundaries.isEmpty()) {
            caveats.add("Une spawn_rule utilise Y avec une expression non réductible : "
                    + "altitudes clés échantillonnées.");
        }
        // Global biome cap from config. generateBranch uses it as a lower bound on the number of
        // biome groups kept per branch.
        int maxBiomes = CobbleHuntConfig.getMaxConcreteBiomes();
        int maxSituations = budget.situations();

        // Counts condition branches across all targets; an entry without conditions counts as one
        // unconstrained branch.
        int branchCount = 0;
        for (SpawnEntry entry : targetEntries) {
            branchCount += Math.max(1, entry.effectiveConditions != null ? entry.effectiveConditions.size() : 0);
        }
        // Share of the situation budget per branch, doubled and kept within [8, maxSituations].
        // Example: 40 situations over 3 branches gives ceil(40/3)=14, then 28, and min(40, max(8,
        // 28)) = 28. In streaming mode the value is fixed at 8, because no selection takes place.
        int branchBudget = visit != null ? 8 : Math.min(maxSituations, Math.max(8,
                (int) Math.ceil((double) maxSituations / Math.max(1, branchCount)) * 2));
        List<List<ConcreteSituation>> batches = new ArrayList<>();
        // Counts branches across all entries. It is passed on so each branch rotates the biome
        // groups differently.
        int branchOrdinal = 0;
        for (SpawnEntry entry : targetEntries) {
            checkInterrupted();
            // A missing or blank position type is treated as "grounded". The value is normalized
            // the same way as positionType().
            String posType = entry.spawnablePositionType != null && !entry.spawnablePositionType.isBlank()
                    ? entry.spawnablePositionType.trim().toLowerCase(Locale.ROOT) : "grounded";
            // Entries whose position type the spawn method cannot use contribute no branch and no
            // caveats.
            if (!effectiveMethod.acceptsPositionType(posType)) continue;
            if (!entry.unknownPresets.isEmpty()) {
                caveats.add("Presets inconnus ignorés : " + String.join(", ", entry.unknownPresets));
            }
            if (entry.caveats != null) caveats.addAll(entry.caveats);
            // A single null condition stands for an unconstrained branch. The helpers downstream
            // treat c == null as "no restriction".
            List<Condition> branches = entry.effectiveConditions != null && !entry.effectiveConditions.isEmpty()
                    ? entry.effectiveConditions : Collections.singletonList(null);
            for (Condition condition : branches) {
                checkInterrupted();
                batches.add(generateBranch(entry, condition, posType, maxBiomes, branchBudget,
                        maxSituations, caveats, effectiveOptions, effectiveMethod, biomeIndex,
                        branchOrdinal++, visit));
            }
        }

        // Merges the per-branch batches so each branch's first candidate goes in before any
        // further rows.
        List<ConcreteSituation> selectedSituations = selectCandidateBatches(batches, maxSituations);
        int candidateCount = batches.stream().mapToInt(List::size).sum();
        // The cap caveat appears only when more candidates existed than the budget and the
        // selection actually filled it.
        if (candidateCount > maxSituations && selectedSituations.size() >= maxSituations) {
            caveats.add("Nombre de situations plafonné à " + maxSituations
                    + " (échantillonnage équitable).");
        }
        // An empty tag database leaves biome and block tags unexpanded, so the results are flagged
        // as incomplete.
        if (tags.isEmpty()) {
            caveats.add("Tags non chargés : biomes/blocs non résolus, résultats incomplets.");
        }
        List<ConcreteSituation> list = new ArrayList<>(selectedSituations);
        if (list.size() > maxSituations) list = list.subList(0, maxSituations);
        return new Generation(list, new ArrayList<>(caveats));
    }

    /**
     * Three passes over the batches until the budget is met. First, the head of each batch.
     * Second, row by row, only candidates covering a biome not yet covered. Third, row by row,
     * anything left. Example: with A=[a1,a2], B=[b1] and budget 2, the result is [a1,b1]. A null
     * or empty batch list, or a budget of zero or less, gives an empty list.
     */
    static List<ConcreteSituation> selectCandidateBatches(List<List<ConcreteSituation>> batches, int budget) {
        if (batches == null || batches.isEmpty() || budget <= 0) return List.of();
        // Insertion-ordered set: a candidate equal to one already chosen from another batch is not
        // added twice and does not use budget.
        LinkedHashSet<ConcreteSituation> out = new LinkedHashSet<>();
        Set<String> coveredBiomes = new LinkedHashSet<>();
        // First the leading candidate of every batch.
        for (List<ConcreteSituation> batch : batches) {
            if (batch == null || batch.isEmpty()) continue;
            addCandidate(out, coveredBiomes, batch.get(0));
            if (out.size() >= budget) return new ArrayList<>(out);
        }
        // Then, row by row, only candidates that bring a biome not yet covered.
        for (int row = 0; out.size() < budget; row++) {
            boolean visited = false;
            for (List<ConcreteSituation> batch : batches) {
                if (batch == null || row >= batch.size()) continue;
                visited = true;
                ConcreteSituation candidate = batch.get(row);
                Set<String> candidateBiomes = representedBiomes(candidate);
                if (candidateBiomes.stream().allMatch(coveredBiomes::contains)) continue;
                addCandidate(out, coveredBiomes, candidate);
                if (out.size() >= budget) break;
            }
            if (!visited) break;
        }
        // Finally fill the remaining capacity row by row.
        for (int row = 0; out.size() < budget; row++) {
            boolean visited = false;
            for (List<ConcreteSituation> batch : batches) {
                if (batch == null || row >= batch.size()) continue;
                visited = true;
                addCandidate(out, coveredBiomes, batch.get(row));
                if (out.size() >= budget) break;
            }
            if (!visited) break;
        }
        return new ArrayList<>(out);
    }

    private static void addCandidate(Set<ConcreteSituation> out, Set<String> coveredBiomes,
            ConcreteSituation candidate) {
        // Biomes count as covered only when the candidate was newly added.
        if (candidate != null && out.add(candidate)) coveredBiomes.addAll(representedBiomes(candidate));
    }

    /**
     * A candidate represents its whole biome group when equivalent biomes are attached, otherwise
     * just its own biome.
     */
    private static Set<String> representedBiomes(ConcreteSituation candidate) {
        return candidate.equivalentBiomes() != null && !candidate.equivalentBiomes().isEmpty()
                ? candidate.equivalentBiomes() : Set.of(candidate.biome());
    }

    /**
     * Builds the candidates of one condition branch. For each biome group it enumerates platform
     * situations and ground situations over every axis value, keeps those the matcher accepts, and
     * either streams them to visit or splits a per-group budget between the two families. The
     * per-group picks are then merged round-robin into one batch of at least branchBudget entries
     * (or one per group, if that is larger).
     */
    private List<ConcreteSituation> generateBranch(SpawnEntry entry, Condition c, String posType, int maxBiomes,
            int branchBudget, int globalBudget, Set<String> caveats, SearchOptions options, SpawnMethod method,
            BiomeIndex biomeIndex, int branchOrdinal, Consumer<ConcreteSituation> visit) {
        // Rotation by branch ordinal makes different branches start from different groups, so
        // truncation below drops different groups in each branch.
        List<BiomeGroup> biomeGroups = concreteBiomeGroups(c, caveats, options.location(), biomeIndex);
        biomeGroups = rotateBiomeGroups(biomeGroups, branchOrdinal);
        // Never keeps fewer groups than the larger of the config cap and the global budget.
        // Example: with 30 groups, cap 10 and budget 40, all 30 stay.
        int biomeGroupLimit = Math.min(biomeGroups.size(), Math.max(maxBiomes, globalBudget));
        if (biomeGroups.size() > biomeGroupLimit) {
            caveats.add("Groupes de biomes échantillonnés par branche à " + biomeGroupLimit
                    + " (sur " + biomeGroups.size() + ", rotation entre branches).");
            biomeGroups = new ArrayList<>(biomeGroups.subList(0, biomeGroupLimit));
        }
        List<int[]> slots = timeSlots(c);
        List<boolean[]> weathers = weatherVariants(entry, c);
        List<Integer> moonPhases = moonPhases(entry, c);
        // A moon phase text that parses to no phases is flagged. moonPhases then falls back to all
        // eight phases, because the branch still references the moon.
        if (c != null && c.moonPhase != null && !c.moonPhase.isBlank() && c.getMoonPhases().isEmpty()) {
            caveats.add("Plage de lune invalide : " + c.moonPhase);
        }
        boolean slime = c != null && Boolean.TRUE.equals(c.isSlimeChunk);
        List<String> structures = structureReps(c, caveats);
        // Platforms apply only when fishing is not the method, the position type supports them,
        // and the branch needs no structure: structureReps returns the single-null list only in
        // that case.
        boolean platformable = method != SpawnMethod.FISHING && isPlatformablePosition(posType)
                && structures.size() == 1 && structures.get(0) == null;
        // Highest usable Y, one below the location's build limit; 319 when no location is given.
        int worldMaxY = options.location() != null
                ? options.location().maxBuildY() - 1 : 319;
        // Lowest platform Y: surface height (70 without a location) plus the configured clearance
        // for NATURAL spawns, or plus 1 for other methods.
        int platformMinY = (options.location() != null ? options.location().surfaceY() : 70)
                + (method == SpawnMethod.NATURAL ? options.platformClearance() : 1);
        // Even split of the branch budget over the groups, at least 1. Example: 28 over 5 groups
        // gives 5.
        int basePerBiome = Math.max(1, branchBudget / Math.max(1, biomeGroups.size()));
        List<List<ConcreteSituation>> biomeBatches = new ArrayList<>();
        for (int biomeGroupIndex = 0; biomeGroupIndex < biomeGroups.size(); biomeGroupIndex++) {
            BiomeGroup biomeGroup = biomeGroups.get(biomeGroupIndex);
            checkInterrupted();
            String biome = biomeGroup.representative();
            // Entries whose biome filter admits the representative. They drive the floor choices
            // and Y boundaries for the whole group.
            List<SpawnEntry> biomeEntries = biomeIndex.entriesForBiome(biome);
            boolean hasFloor = "grounded".equals(posType) || "seafloor".equals(posType)
                    || "lavafloor".equals(posType);
            // Floor choices are needed only for floor position types, or for submerged entries
            // that stand on a platform. Otherwise floors stays null, and neither use below reads
            // it.
            FloorBlockChoices floors = hasFloor || platformable && "submerged".equals(posType)
                    ? floorChoices.computeIfAbsent(biomeEntries, entries -> new FloorBlockChoices(
                            tags, floorBlocks, allConditions(entries), ruleBlockPredicates))
                    : null;
            // Without a floor the single empty block group still lets the ground loop run once.
            // The base block is then derived by deriveGroundBlock, which returns null for the
            // water position types.
            List<List<String>> groundBlocks = hasFloor ? floors.matching(c) : List.of(List.of());
            // Surface platforms use the configured platform blocks that satisfy the branch's
            // base-block condition, at most 4 unless streaming, each as its own one-block group.
            // Other types reuse the floor groups; submerged ignores the branch condition because
            // the platform block is not its floor.
            List<List<String>> platformBlocks = !platformable ? List.of()
                    : "surface".equals(posType)
                    ? surfacePlatformBlocks.stream()
                            .filter(blockOption -> c == null || c.neededBaseBlocks == null
                                    || c.neededBaseBlocks.isEmpty()
                                    || tags.matchesAny("block", blockOption, c.neededBaseBlocks))
                            .limit(visit != null ? Long.MAX_VALUE : 4).map(List::of).toList()
                    : floors.matching("submerged".equals(posType) ? null : c);
            // Ground Y intervals come from entries of the same position type in this biome and
            // span -64 up to worldMaxY.
            List<YInterval> groundYIntervals = yIntervals(biomeEntries.stream()
                    .filter(biomeEntry -> posType.equals(positionType(biomeEntry))).toList(),
                    -64, worldMaxY, effectiveSpawnRuleYBoundaries());
            Set<String> platformPositionTypes = platformPositionTypes(posType);
            // Platform Y intervals come from entries of the position types a platform activates,
            // and start at platformMinY.
            List<YInterval> platformYIntervals = yIntervals(biomeEntries.stream()
                    .filter(biomeEntry -> platformPositionTypes.contains(positionType(biomeEntry))).toList(),
                    platformMinY, worldMaxY, effectiveSpawnRuleYBoundaries());
            // Every altitude interval gets at least one slot in the per-biome budget.
            int minimumYCoverage = groundYIntervals.size()
                    + (platformable ? platformYIntervals.size() : 0);
            // The group budget grows to cover every Y interval, and every block group (twice over
            // when platforms apply). Example: base 5, 3 ground plus 2 platform intervals, 4
            // platform groups gives max(5, max(5, 2*4)) = 8.
            int perBiome = Math.max(basePerBiome, Math.max(minimumYCoverage,
                    (platformable ? 2 : 1) * Math.max(groundBlocks.size(), platformBlocks.size())));
            // A known location fixes the dimension; otherwise the dimension comes from the
            // condition or is inferred from the biome id.
            List<String> dimensions = options.location() != null
                    ? List.of(options.location().dimension()) : dimensions(c, biome);

            List<ConcreteSituation> platformCandidates = new ArrayList<>();
            if (platformable) {
                for (List<String> blockGroup : platformBlocks) {
                    // Only a group's first block builds the situation; the whole group is attached
                    // afterwards as equivalent floor blocks.
                    String block = blockGroup.getFirst();
                    for (String dimension : dimensions) {
                        for (YInterval yInterval : platformYIntervals)
                            for (int[] slot : slots)
                                for (boolean[] weather : weathers)
                                    for (Integer moonPhase : moonPhases) {
                                        checkInterrupted();
                                        // Stored candidates are capped. In streaming mode nothing
                                        // is stored, so this limit never trips there.
                                        if (platformCandidates.size() >= 100_000) {
                                            throw new SearchWorkLimit.Reached(true);
                                        }
                                        // Returns null when a platform cannot satisfy the branch
                                        // (cave biome, no sky allowed, capped sky light, Y at the
                                        // build limit).
                                        ConcreteSituation sit = buildPlatformSituation(entry, c, posType, biome,
                                                dimension, slot, weather[0], weather[1], moonPhase,
                                                slime, block, options.location(),
                                                method == SpawnMethod.NATURAL
                                                        ? options.platformClearance() : 1, yInterval);
                                        // Only situations the matcher accepts for this entry and
                                        // method are kept or streamed, tagged with their biome
                                        // group and floor-block group.
                                        if (sit != null && matcher.matchesEntryEnvironment(sit, entry, method)) {
                                            ConcreteSituation candidate = sit
                                                    .withEquivalentBiomes(biomeGroup.biomes())
                                                    .withEquivalentFloorBlocks(blockGroup);
                                            if (visit != null) visit.accept(candidate);
                                            else platformCandidates.add(candidate);
                                        }
                                    }
                    }
                }
            }

            List<ConcreteSituation> groundCandidates = new ArrayList<>();
            List<String> biomeStructures = new ArrayList<>();
            // Structures are listed only when every other axis has values, so an empty axis leaves
            // the ground product empty. A null structure (no requirement) is always kept; named
            // ones must be able to generate in this biome.
            if (!groundBlocks.isEmpty() && !groundYIntervals.isEmpty() && !dimensions.isEmpty()
                    && !slots.isEmpty() && !weathers.isEmpty() && !moonPhases.isEmpty()) {
                for (String structure : structures) {
                    if (structure != null && !structureAllowsBiome(structure, biome, caveats)) continue;
                    biomeStructures.add(structure);
                }
            }
            // Nested product of dimension, Y interval, time slot, weather, moon phase, structure
            // and block group. An empty biomeStructures, for example when no structure resolved,
            // yields no ground candidates.
            for (String dimension : dimensions)
                for (YInterval yInterval : groundYIntervals)
                    for (int[] slot : slots)
                        for (boolean[] weather : weathers)
                            for (Integer moonPhase : moonPhases)
                                for (String structure : biomeStructures)
                                    for (List<String> blockGroup : groundBlocks) {
                                        checkInterrupted();
                                        if (groundCandidates.size() >= 100_000) {
                                            throw new SearchWorkLimit.Reached(true);
                                        }

                                        ConcreteSituation sit = buildGroundSituation(entry, c, posType, biome,
                                                dimension, slot, weather[0], weather[1], moonPhase,
                                                structure, slime, yInterval,
                                                blockGroup.isEmpty() ? deriveGroundBlock(posType, c, biome)
                                                        : blockGroup.getFirst());
                                        if (sit != null && matcher.matchesEntryEnvironment(sit, entry, method)) {
                                            ConcreteSituation candidate = sit
                                                    .withEquivalentBiomes(biomeGroup.biomes())
                                                    .withEquivalentFloorBlocks(blockGroup);
                                            if (visit != null) visit.accept(candidate);
                                            else groundCandidates.add(candidate);
                                        }
                                    }

            // Streaming mode already handed every candidate to visit; there is nothing to select.
            if (visit != null) continue;
            // Platforms get up to half the group budget, rounded up, and ground gets the rest.
            // Unused ground share goes back to platforms. Example: budget 8 with 10 platforms and
            // 2 ground gives 4 and 2, the sum 6 is below 8, so platforms become min(10, 6) = 6.
            int platformBudget = platformable
                    ? Math.min(platformCandidates.size(), (perBiome + 1) / 2) : 0;
            int groundBudget = Math.min(groundCandidates.size(), perBiome - platformBudget);
            if (platformBudget + groundBudget < perBiome)
                platformBudget = Math.min(platformCandidates.size(), perBiome - groundBudget);
            List<ConcreteSituation> selected = selectDiverseBalanced(
                    platformCandidates, platformBudget, groundCandidates, groundBudget);
            if (!selected.isEmpty()) biomeBatches.add(selected);
            // Any candidate not selected triggers the partial-analysis caveat.
            if (platformCandidates.size() + groundCandidates.size() > selected.size())
                caveats.add("Analyse partielle : couverture équitable des axes avant affinements.");
        }
        // At least one slot per group that produced candidates, so no group is dropped by the
        // round-robin below.
        int candidateBudget = Math.max(branchBudget, biomeBatches.size());
        LinkedHashSet<ConcreteSituation> out = new LinkedHashSet<>();
        // Round-robin by row over the groups: each group's first pick comes before any group's
        // second. The loop stops at the budget or when every group is exhausted.
        for (int row = 0; out.size() < candidateBudget; row++) {
            boolean visited = false;
            for (List<ConcreteSituation> batch : biomeBatches) {
                if (row >= batch.size()) continue;
                out.add(batch.get(row));
                visited = true;
                if (out.size() >= candidateBudget) break;
            }
            if (!visited) break;
        }
        return new ArrayList<>(out);
    }

    /**
     * Rotates left by the ordinal modulo the size. Example: [g0,g1,g2,g3] with ordinal 5 gives
     * shift 1 and [g1,g2,g3,g0]. Branch 0 and single-group lists come back unchanged.
     */
    private static List<BiomeGroup> rotateBiomeGroups(List<BiomeGroup> groups, int branchOrdinal) {
        if (groups.size() <= 1 || branchOrdinal == 0) return groups;
        List<BiomeGroup> rotated = new ArrayList<>(groups);
        Collections.rotate(rotated, -Math.floorMod(branchOrdinal, rotated.size()));
        return rotated;
    }

    /**
     * Same normalization as in generate, and a null entry also maps to "grounded", so the
     * Y-interval filters compare like with like.
     */
    private static String positionType(SpawnEntry entry) {
        return entry != null && entry.spawnablePositionType != null
                && !entry.spawnablePositionType.isBlank()
                ? entry.spawnablePositionType.trim().toLowerCase(Locale.ROOT) : "grounded";
    }

    /**
     * Entry position types that a platform built for the target type satisfies. They select which
     * entries shape platform Y intervals and are stored as the platform situation's active types;
     * any other target, including grounded, maps to grounded only.
     */
    private static Set<String> platformPositionTypes(String targetPositionType) {
        return switch (targetPositionType) {
            case "surface" -> Set.of("surface");
            case "seafloor" -> Set.of("surface", "seafloor");
            case "lavafloor" -> Set.of("surface", "submerged", "lavafloor");
            case "submerged" -> Set.of("surface", "submerged", "seafloor");
            default -> Set.of("grounded");
        };
    }
    /**
     * Builds one ground situation. Sky visibility comes from the condition and the cave test.
     * Light is sky light minus the slot's darkness, clamped to the condition's bounds. Y is a
     * preferred height clamped into the interval.
     */
    private ConcreteSituation buildGroundSituation(SpawnEntry entry, Condition c,
                                                   String posType, String biome, String dimension, int[] slot,
                                                   boolean raining, boolean thundering, Integer moonPhase,
                                                   String structure, boolean slime, YInterval yInterval,
                                                   String baseBlock) {
        // Fishing counts as aquatic here, though platform logic never sees it.
        boolean aquatic = posType.equals("submerged") || posType.equals("surface") || posType.equals("fishing")
                || posType.equals("seafloor") || posType.equals("lavafloor");
        boolean canSeeSky = !isCaveBiome(biome) && deriveCanSeeSky(c, aquatic);
        // Sky light is 15 or 0, then clamped into the condition's range.
        int skyLight = clamp(canSeeSky ? 15 : 0,
                c != null ? c.minSkyLight : null, c != null ? c.maxSkyLight : null);
        // Example: daytime darkness 0 gives light 15 under open sky; the night row subtracts 11,
        // giving 4 before the light bounds apply.
        int light = clamp(Math.max(0, skyLight - slot[2]),
                c != null ? c.minLight : null, c != null ? c.maxLight : null);
        // Preferred Y: 60 for aquatic, 70 under open sky, 0 in cave biomes, 40 otherwise.
        // yInterval.representative then clamps it into the interval.
        int baseY = aquatic ? 60 : (canSeeSky ? 70 : (isCaveBiome(biome) ? 0 : 40));
        int y = yInterval.representative(baseY);
        String fluid = deriveFluid(posType, c);
        Set<String> nearby = deriveNearbyBlocks(c, baseBlock, fluid);
        // Coordinates default to 0, height to 4 and depth to 4 for aquatic types (else 0); each
        // value is clamped into the condition's min/max when set.
        int x = clamp(0, c != null ? c.minX : null, c != null ? c.maxX : null);
        int z = clamp(0, c != null ? c.minZ : null, c != null ? c.maxZ : null);
        int height = clamp(4, c != null ? c.minHeight : null, c != null ? c.maxHeight : null);
        int depth = clamp(aquatic ? 4 : 0, c != null ? c.minDepth : null, c != null ? c.maxDepth : null);
        // The fluid counts as a source unless the condition explicitly says it is not.
        boolean fluidSource = c == null || !Boolean.FALSE.equals(c.fluidIsSource);
        Set<String> markers = deriveMarkers(c);
        String timeLabel = label(slot);
        int tick = slot[1];
        boolean wet = raining || thundering;

        // Where buildPlatformSituation passes true, its platform block and fluid depth, this call
        // passes false, null and 0. The situation also lists only its own position type as active.
        return new ConcreteSituation(biome, dimension, timeLabel, tick, wet, thundering, posType, y,
                canSeeSky, skyLight, light, baseBlock, nearby, fluid, fluidSource,
                x, z, height, depth, markers, moonPhase, structure, slime, false,
                yInterval.constrained(), null, 0, Set.of(posType),
                yInterval.min(), yInterval.max(), Set.of(biome));
    }

    /**
     * Builds one platform situation, which is always under open sky with sky light 15. It returns
     * null whenever the branch rules that out, or when the clamped Y reaches the location's build
     * limit.
     */
    private ConcreteSituation buildPlatformSituation(SpawnEntry entry, Condition c, String posType,
                                                     String biome, String dimension, int[] slot, boolean raining,
                                                     boolean thundering, Integer moonPhase, boolean slime, String block,
                                                     SearchLocation location, int platformClearance,
                                                     YInterval yInterval) {
        if (isCaveBiome(biome)) return null;
        if (c != null) {
            if (Boolean.FALSE.equals(c.canSeeSky)) return null;
            // A sky-light cap below 15 cannot hold on an open platform.
            if (c.maxSkyLight != null && c.maxSkyLight < 15) return null;
        }
        // Preferred height is surface (70 without a location) plus clearance, clamped into the
        // interval.
        int platformY = yInterval.representative(
                (location != null ? location.surfaceY() : 70) + platformClearance);
        if (location != null && platformY >= location.maxBuildY()) return null;
        int light = clamp(Math.max(0, 15 - slot[2]),
                c != null ? c.minLight : null, c != null ? c.maxLight : null);
        int x = clamp(0, c != null ? c.minX : null, c != null ? c.maxX : null);
        int z = clamp(0, c != null ? c.minZ : null, c != null ? c.maxZ : null);
        int height = clamp(4, c != null ? c.minHeight : null, c != null ? c.maxHeight : null);
        boolean aquatic = !"grounded".equals(posType);
        String fluid = aquatic ? deriveFluid(posType, c) : null;
        // Fluid column depth: submerged uses the condition's depth range around 4, the surface and
        // floor types use 1, and grounded has none.
        int fluidDepth = switch (posType) {
            case "submerged" -> clamp(4, c != null ? c.minDepth : null, c != null ? c.maxDepth : null);
            case "surface", "seafloor", "lavafloor" -> 1;
            default -> 0;
        };
        Set<String> activePositionTypes = platformPositionTypes(posType);
        // Submerged platforms report no base block; the other types stand on the platform block
        // itself.
        String baseBlock = switch (posType) {
            case "grounded", "surface", "seafloor", "lavafloor" -> block;
            default -> null;
        };
        int depth = switch (posType) {
            case "submerged" -> fluidDepth;
            case "surface" -> 1;
            default -> 0;
        };
        // Grounded platforms never have a fluid source, since they have no fluid.
        boolean fluidSource = aquatic && (c == null || !Boolean.FALSE.equals(c.fluidIsSource));
        Set<String> platformNearby = deriveNearbyBlocks(c, baseBlock, fluid);
        String timeLabel = label(slot);
        int tick = slot[1];
        boolean wet = raining || thundering;
        return new ConcreteSituation(biome, dimension, timeLabel, tick, wet, thundering,
                posType, platformY, true, 15, light, baseBlock, platformNearby, fluid, fluidSource,
                x, z, height, depth, deriveMarkers(c), moonPhase, null, slime, true,
                yInterval.constrained(), block, fluidDepth, activePositionTypes,
                yInterval.min(), yInterval.max(), Set.of(biome));
    }

    /**
     * Splits [worldMinY, worldMaxY] at every extra boundary, every condition minY, and every
     * maxY+1 that lies strictly above worldMinY and at or below worldMaxY. Example: world -64..319
     * with minY 50 and maxY 100 gives [-64,49], [50,100], [101,319]. Intervals are contiguous, and
     * they are marked constrained only when there is more than one. An inverted world range gives
     * none.
     */
    static List<YInterval> yIntervals(List<SpawnEntry> entries, int worldMinY, int worldMaxY) {
        return yIntervals(entries, worldMinY, worldMaxY, Set.of());
    }

    static List<YInterval> yIntervals(List<SpawnEntry> entries, int worldMinY, int worldMaxY,
            Set<Integer> extraBoundaries) {
        if (worldMinY > worldMaxY) return List.of();
        TreeSet<Integer> starts = new TreeSet<>();
        starts.add(worldMinY);
        if (extraBoundaries != null) {
            extraBoundaries.stream()
                    .filter(value -> value != null && value > worldMinY && value <= worldMaxY)
                    .forEach(starts::add);
        }
        // MaxY is inclusive, so the next interval starts at maxY + 1; MinY starts an interval.
        for (Condition condition : allConditions(entries)) {
            checkInterrupted();
            if (condition == null) continue;
            if (condition.minY != null && condition.minY > worldMinY
                    && condition.minY <= worldMaxY) {
                starts.add(condition.minY);
            }
            if (condition.maxY != null) {
                // Computed as long so a maxY of Integer.MAX_VALUE does not overflow into a
                // negative start.
                long next = (long) condition.maxY + 1L;
                if (next > worldMinY && next <= worldMaxY) starts.add((int) next);
            }
        }
        List<Integer> boundaries = new ArrayList<>(starts);
        List<YInterval> out = new ArrayList<>(boundaries.size());
        boolean constrained = boundaries.size() > 1;
        for (int index = 0; index < boundaries.size(); index++) {
            int min = boundaries.get(index);
            int max = index + 1 < boundaries.size() ? boundaries.get(index + 1) - 1 : worldMaxY;
            if (min <= max) out.add(new YInterval(min, max, constrained));
        }
        return List.copyOf(out);
    }

    /**
     * When spawn rules read Y through an expression that could not be reduced, this fixed set of
     * boundaries is sampled instead.
     */
    private Set<Integer> effectiveSpawnRuleYBoundaries() {
        if (spawnRulesReferenceY && spawnRuleYBoundaries.isEmpty()) {
            return Set.of(0, 1, 64, 128, 190, 256);
        }
        return spawnRuleYBoundaries;
    }

    /**
     * Resolves every biome of the branch, without a cap, and merges biomes that no condition can
     * tell apart into one group led by its first biome.
     */
    private List<BiomeGroup> concreteBiomeGroups(Condition targetCondition, Set<String> caveats,
            SearchLocation location, BiomeIndex biomeIndex) {
        List<String> biomes = concreteBiomes(targetCondition, Integer.MAX_VALUE, caveats, location);
        // Spawn rules that test the biome could treat biomes differently, so no grouping is done
        // in that case.
        if (spawnRulesReferenceBiome) {
            // Spawn rules may test the biome directly: keep every biome as its own group.
            return biomes.stream().map(biomeId -> new BiomeGroup(biomeId, Set.of(biomeId))).toList();
        }
        if (biomes.size() <= 1) {
            return biomes.stream().map(biomeId -> new BiomeGroup(biomeId, Set.of(biomeId))).toList();
        }
        // Biomes sharing the same signature are represented by their first member.
        Map<String, LinkedHashSet<String>> grouped = new LinkedHashMap<>();
        for (String biome : biomes) {
            checkInterrupted();
            String signature = biomeIndex.signature(biome);
            grouped.computeIfAbsent(signature, ignored -> new LinkedHashSet<>()).add(biome);
        }
        List<BiomeGroup> out = new ArrayList<>();
        for (LinkedHashSet<String> aliases : grouped.values())
            out.add(new BiomeGroup(aliases.iterator().next(), Set.copyOf(aliases)));
        out = prioritizeBiomeGroups(out, biomeIndex);
        if (out.size() < biomes.size()) {
            caveats.add(biomes.size() + " biomes regroupés en " + out.size() + " contextes équivalents pour le calcul.");
        }
        return List.copyOf(out);
    }

    /**
     * Interleaves the original order with an order sorted by ascending entry count, then by
     * representative id, dropping repeats. Example: A, B, C, D with 4, 3, 2, 1 entries gives
     * sparse order D, C, B, A and result A, D, B, C. This lets truncation keep some sparse groups.
     */
    private static List<BiomeGroup> prioritizeBiomeGroups(List<BiomeGroup> groups, BiomeIndex biomeIndex) {
        if (groups.size() <= 1) return groups;
        List<BiomeGroup> sparseFirst = new ArrayList<>(groups);
        sparseFirst.sort(Comparator
                .comparingInt((BiomeGroup group) -> biomeIndex.entriesForBiome(group.representative()).size())
                .thenComparing(BiomeGroup::representative));
        // Alternate the original order with the order of groups having the fewest entries.
        LinkedHashSet<BiomeGroup> prioritized = new LinkedHashSet<>();
        for (int index = 0; index < groups.size(); index++) {
            prioritized.add(groups.get(index));
            prioritized.add(sparseFirst.get(index));
        }
        return new ArrayList<>(prioritized);
    }

    /**
     * A group of interchangeable biomes: the representative is used to build situations, and the
     * full set is attached to each situation as equivalent biomes.
     */
    private record BiomeGroup(String representative, Set<String> biomes) {}

    /**
     * Precompiled biome data for one entry list: a biome filter per entry for entriesForBiome,
     * plus the predicate sets whose membership pattern forms a biome's signature. Both lookups are
     * memoized per lowercased biome id in concurrent maps.
     */
    private static final class BiomeIndex {
        private final List<SpawnEntry> sourceEntries;
        private final List<EntryBiomeFilter> entryFilters;
        private final List<Set<String>> signaturePredicates;
        private final Map<String, List<SpawnEntry>> entriesByBiome = new ConcurrentHashMap<>();
        private final Map<String, String> signaturesByBiome = new ConcurrentHashMap<>();

        private BiomeIndex(List<SpawnEntry> sourceEntries, List<EntryBiomeFilter> entryFilters,
                List<Set<String>> signaturePredicates) {
            this.sourceEntries = List.copyOf(sourceEntries);
            this.entryFilters = List.copyOf(entryFilters);
            this.signaturePredicates = List.copyOf(signaturePredicates);
        }

        /**
         * Signature predicates come from each condition's biome list and from the allowed-biome
         * set of each structure a condition names; they are compiled only when compileSignatures
         * is set. Identical normalized biome lists are expanded once through compiledPredicates,
         * and structure lookups are cached per structure id.
         */
        static BiomeIndex compile(TagDatabase tags, List<SpawnEntry> entries,
                boolean compileSignatures) {
            List<SpawnEntry> safeEntries = entries != null ? entries : List.of();
            Map<List<String>, Set<String>> compiledPredicates = new LinkedHashMap<>();
            LinkedHashSet<Set<String>> signaturePredicates = new LinkedHashSet<>();
            Map<String, Set<String>> structureBiomes = new HashMap<>();
            if (compileSignatures) {
                for (Condition condition : allConditions(safeEntries)) {
                    checkInterrupted();
                    if (condition == null) continue;
                    if (condition.biomes != null && !condition.biomes.isEmpty())
                        signaturePredicates.add(predicate(tags, condition.biomes, compiledPredicates));
                    if (condition.structures == null) continue;
                    for (String structureCondition : condition.structures) {
                        checkInterrupted();
                        if (structureCondition == null || structureCondition.isBlank()) continue;
                        for (String structure : tags.expand("worldgen/structure", structureCondition)) {
                            Set<String> allowed = structureBiomes.computeIfAbsent(structure,
                                    ignored -> tags.getStructureBiomes(structure));
                            // Structures with no known biomes add no predicate.
                            if (!allowed.isEmpty()) signaturePredicates.add(allowed);
                        }
                    }
                }
            }
            List<EntryBiomeFilter> filters = new ArrayList<>(safeEntries.size());
            for (SpawnEntry entry : safeEntries) {
                checkInterrupted();
                List<Condition> branches = entry != null ? entry.effectiveConditions : null;
                // An entry with no branches, or with any branch lacking a biome list, matches
                // every biome.
                if (branches == null || branches.isEmpty()) {
                    filters.add(EntryBiomeFilter.ALL);
                    continue;
                }
                boolean allBiomes = false;
                List<Set<String>> branchPredicates = new ArrayList<>();
                for (Condition branch : branches) {
                    if (branch == null || branch.biomes == null || branch.biomes.isEmpty()) {
                        allBiomes = true;
                        break;
                    }
                    branchPredicates.add(predicate(tags, branch.biomes, compiledPredicates));
                }
                filters.add(allBiomes ? EntryBiomeFilter.ALL : new EntryBiomeFilter(branchPredicates));
            }
            return new BiomeIndex(safeEntries, filters, new ArrayList<>(signaturePredicates));
        }

        /**
         * Normalizes the list (trimmed, lowercased, de-duplicated, sorted) so lists differing only
         * in order or case share one expansion. The expansion then unions the tag lookups of every
         * value.
         */
        private static Set<String> predicate(TagDatabase tags, List<String> conditions,
                Map<List<String>, Set<String>> compiled) {
            List<String> key = conditions.stream()
                    .filter(value -> value != null && !value.isBlank())
                    .map(value -> value.trim().toLowerCase(Locale.ROOT))
                    .distinct()
                    .sorted()
                    .toList();
            return compiled.computeIfAbsent(key, ignored -> {
                LinkedHashSet<String> resolved = new LinkedHashSet<>();
                for (String condition : key) {
                    checkInterrupted();
                    resolved.addAll(tags.expand("worldgen/biome", condition));
                }
                return Set.copyOf(resolved);
            });
        }

        /**
         * Compares element identity, not equality: a new list holding the same entry objects
         * reuses the index, while equal but distinct entries force a recompile.
         */
        boolean matchesEntries(List<SpawnEntry> entries) {
            if (entries == null || entries.size() != sourceEntries.size()) return false;
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index) != sourceEntries.get(index)) return false;
            }
            return true;
        }

        /**
         * Entries whose filter admits the biome, computed once per lowercased id; a null biome is
         * looked up as "".
         */
        List<SpawnEntry> entriesForBiome(String biome) {
            String id = biome != null ? biome.toLowerCase(Locale.ROOT) : "";
            return entriesByBiome.computeIfAbsent(id, ignored -> {
                List<SpawnEntry> matches = new ArrayList<>();
                for (int index = 0; index < sourceEntries.size(); index++) {
                    checkInterrupted();
                    if (entryFilters.get(index).matches(id))
                        matches.add(sourceEntries.get(index));
                }
                return List.copyOf(matches);
            });
        }

        /**
         * Signature shaped like "[minecraft:overworld]|false|minecraft:grass_block|101":
         * dimensions, cave flag, default block, then one bit per signature predicate in compile
         * order.
         */
        String signature(String biome) {
            String id = biome != null ? biome.toLowerCase(Locale.ROOT) : "";
            return signaturesByBiome.computeIfAbsent(id, ignored -> {
                StringBuilder signature = new StringBuilder(48 + signaturePredicates.size());
                signature.append(SituationGenerator.dimensions(null, id))
                        .append('|').append(SituationGenerator.isCaveBiome(id))
                        .append('|').append(SituationGenerator.biomeDefaultBlock(id)).append('|');
                for (Set<String> predicate : signaturePredicates) {
                    checkInterrupted();
                    signature.append(predicate.contains(id) ? '1' : '0');
                }
                return signature.toString();
            });
        }
    }

    /**
     * An entry's biome test: it matches when the entry is unrestricted or when any branch's
     * expanded biome set contains the id.
     */
    private record EntryBiomeFilter(boolean allBiomes, List<Set<String>> predicates) {
        private static final EntryBiomeFilter ALL = new EntryBiomeFilter(true, List.of());

        private EntryBiomeFilter(List<Set<String>> predicates) {
            this(false, List.copyOf(predicates));
        }

        boolean matches(String biome) {
            if (allBiomes) return true;
            for (Set<String> predicate : predicates) {
                if (predicate.contains(biome)) return true;
            }
            return false;
        }
    }

    /**
     * The cached index is recompiled when the method has none or when its entry list differs by
     * identity. Signatures are skipped when biomes are never grouped.
     */
    private BiomeIndex biomeIndex(SpawnMethod method, List<SpawnEntry> entries) {
        synchronized (biomeIndexes) {
            BiomeIndex cached = biomeIndexes.get(method);
            if (cached == null || !cached.matchesEntries(entries)) {
                cached = BiomeIndex.compile(tags, entries, !spawnRulesReferenceBiome);
                biomeIndexes.put(method, cached);
            }
            return cached;
        }
    }

    /**
     * Gathers conditions, anticonditions and weight-multiplier conditions of every non-null entry.
     * Any of them may be null, so callers skip nulls.
     */
    private static List<Condition> allConditions(List<SpawnEntry> entries) {
        List<Condition> out = new ArrayList<>();
        if (entries == null) return out;
        for (SpawnEntry entry : entries) {
            checkInterrupted();
            if (entry == null) continue;
            if (entry.effectiveConditions != null) out.addAll(entry.effectiveConditions);
            if (entry.effectiveAnticonditions != null) out.addAll(entry.effectiveAnticonditions);
            out.addAll(multiplierConditions(entry));
        }
        return out;
    }

    /** Contiguous Y range derived from the Y bounds of the conditions. */
    record YInterval(int min, int max, boolean constrained) {
        /**
         * Clamps the preferred Y into [min, max]. Example: [50,100] keeps 70, and turns 40 into
         * 50.
         */
        int representative(int preferred) {
            return Math.max(min, Math.min(max, preferred));
        }
    }

    // ---- Concrete axes ----
    private List<String> concreteBiomes(Condition c, int maxBiomes, Set<String> caveats, SearchLocation location) {
        // A location with a non-blank biome short-circuits resolution, including exclusions and
        // the cap.
        if (location != null && !location.biome().isBlank())
            // A known location fixes the biome.
            return List.of(location.biome());
        // No biome condition means every registered biome. An empty registry falls back to plains
        // with a caveat.
        if (c == null || c.biomes == null || c.biomes.isEmpty()) {
            List<String> known = new ArrayList<>(tags.getKnownIds("worldgen/biome"));
            if (known.isEmpty()) {
                caveats.add("Registre des biomes indisponible : repli sur minecraft:plains.");
                return List.of("minecraft:plains");
            }
            // The replacement condition is local; the caller's condition object is left untouched.
            c = new Condition();
            c.biomes = known;
        }
        // Excluded entries match either a full id or a whole namespace; see isExcludedBiome.
        Set<String> excluded = CobbleHuntConfig.getExcludedBiomes();
        LinkedHashSet<String> vanilla = new LinkedHashSet<>();
        LinkedHashSet<String> modded = new LinkedHashSet<>();
        for (String b : c.biomes) {
            checkInterrupted();
            if (b == null || b.isBlank()) continue;
            Set<String> expanded = tags.expand("worldgen/biome", b);
            // Only tag references (leading '#') that expand to nothing are reported.
            if (expanded.isEmpty() && b.startsWith("#")) caveats.add("Tag biome non résolu : " + b);
            for (String id : expanded) {
                if (isExcludedBiome(id, excluded)) continue;
                if (id.startsWith("minecraft:")) vanilla.add(id);
                else modded.add(id);
            }
        }
        // Vanilla first (priority list), addon biomes after alphabetically.
        List<String> vanillaSorted = new ArrayList<>(vanilla);
        vanillaSorted.sort(Comparator
                .comparingInt((String biomeId) -> {
                    int i = BIOME_DISPLAY_PRIORITY.indexOf(biomeId);
                    return i >= 0 ? i : BIOME_DISPLAY_PRIORITY.size();
                }).thenComparing(Comparator.naturalOrder()));
        List<String> out = new ArrayList<>(vanillaSorted);
        List<String> moddedSorted = new ArrayList<>(modded);
        moddedSorted.sort(Comparator.naturalOrder());
        out.addAll(moddedSorted);
        // concreteBiomeGroups passes Integer.MAX_VALUE, so this cap does not apply on that path.
        if (out.size() > maxBiomes) {
            caveats.add("Biomes limités à " + maxBiomes + " (sur " + out.size() + ").");
            out = out.subList(0, maxBiomes);
        }
        return out;
    }


    /**
     * Select the candidates that introduce the largest number of not-yet-covered
     * features, greedily, in {@code O(budget * candidates)} time.
     */
    static List<ConcreteSituation> selectDiverse(List<ConcreteSituation> candidates, int budget) {
        // Candidates are de-duplicated first. If they fit in the budget they are returned in their
        // original order; otherwise greedy picks are taken one at a time.
        if (candidates == null || candidates.isEmpty() || budget <= 0) return List.of();
        DiversityPool remaining = new DiversityPool(candidates, new HashMap<>());
        if (remaining.size() <= budget) return remaining.candidates;
        List<ConcreteSituation> selected = new ArrayList<>(budget);
        BitSet covered = new BitSet();
        while (!remaining.isEmpty() && selected.size() < budget) {
            checkInterrupted();
            selected.add(remaining.takeMostDiverse(covered));
        }
        return List.copyOf(selected);
    }

    /** Interleaves two candidate families by their independent budgets. */
    static List<ConcreteSituation> selectDiverseBalanced(List<ConcreteSituation> platforms,
            int platformBudget, List<ConcreteSituation> ground, int groundBudget) {
        // Both pools share feature ids and one covered set, so a feature covered by a platform
        // pick no longer counts as novel for ground picks. Picks alternate one platform, one
        // ground until each budget or pool runs out. Example: budgets 3 and 1 give platform,
        // ground, platform, platform.
        Map<String, Integer> featureIds = new HashMap<>();
        DiversityPool platformRemaining = new DiversityPool(platforms, featureIds);
        DiversityPool groundRemaining = new DiversityPool(ground, featureIds);
        List<ConcreteSituation> selected = new ArrayList<>(platformBudget + groundBudget);
        BitSet covered = new BitSet();
        int selectedPlatforms = 0;
        int selectedGround = 0;
        while ((selectedPlatforms < platformBudget && !platformRemaining.isEmpty())
                || (selectedGround < groundBudget && !groundRemaining.isEmpty())) {
            if (selectedPlatforms < platformBudget && !platformRemaining.isEmpty()) {
                selected.add(platformRemaining.takeMostDiverse(covered));
                selectedPlatforms++;
            }
            if (selectedGround < groundBudget && !groundRemaining.isEmpty()) {
                selected.add(groundRemaining.takeMostDiverse(covered));
                selectedGround++;
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Greedy picker over de-duplicated candidates, tracking removed indices in a BitSet. Feature
     * id arrays are built lazily on the first pick.
     */
    private static final class DiversityPool {
        private final List<ConcreteSituation> candidates;
        private final Map<String, Integer> featureIds;
        private final BitSet removed = new BitSet();
        private int[][] features;
        private int size;
        // Once nothing brings novelty, later picks skip the scan and take the
        // lowest remaining index.
        private boolean noNovelty;

        /**
         * The LinkedHashSet drops equal candidates while keeping generation order. The feature id
         * map may be shared with another pool.
         */
        DiversityPool(List<ConcreteSituation> candidates, Map<String, Integer> featureIds) {
            this.candidates = List.copyOf(new LinkedHashSet<>(candidates));
            this.featureIds = featureIds;
            this.size = this.candidates.size();
        }

        int size() {
            return size;
        }

        boolean isEmpty() {
            return size == 0;
        }

        /**
         * Picks the remaining candidate with the most uncovered features, marks its features
         * covered and removes it. The pool must not be empty: callers check isEmpty first. Novelty
         * can only fall as the covered set grows, so once the best novelty is 0 it stays 0, and
         * later calls take the lowest remaining index without scanning.
         */
        ConcreteSituation takeMostDiverse(BitSet covered) {
            checkInterrupted();
            if (features == null) {
                features = new int[candidates.size()][];
                for (int i = 0; i < candidates.size(); i++) {
                    checkInterrupted();
                    Set<String> values = diversityFeatures(candidates.get(i));
                    int[] ids = new int[values.size()];
                    int j = 0;
                    for (String value : values) {
                        // New features get the next sequential id, the map's current size, so ids
                        // stay dense for the BitSet.
                        ids[j++] = featureIds.computeIfAbsent(value, ignored -> featureIds.size());
                    }
                    features[i] = ids;
                }
            }
            int bestIndex = removed.nextClearBit(0);
            int bestNovelty = -1;
            if (!noNovelty) {
                for (int i = bestIndex; i < candidates.size(); i = removed.nextClearBit(i + 1)) {
                    int novelty = 0;
                    for (int feature : features[i]) {
                        if (!covered.get(feature)) novelty++;
                    }
                    // Strictly better only: ties retain the earliest candidate and
                    // therefore the stable cartesian-generation order.
                    if (novelty > bestNovelty) {
                        bestNovelty = novelty;
                        bestIndex = i;
                    }
                }
                noNovelty = bestNovelty == 0;
            }
            for (int feature : features[bestIndex]) covered.set(feature);
            removed.set(bestIndex);
            size--;
            return candidates.get(bestIndex);
        }
    }

    /**
     * Features used for diversity: dimension, time label, weather (thunder over rain over clear),
     * and, when present, base block, moon phase, structure and Y range. Y counts only for
     * constrained intervals.
     */
    private static Set<String> diversityFeatures(ConcreteSituation situation) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add("dimension:" + situation.dimension());
        out.add("time:" + situation.timeLabel());
        out.add("weather:" + (situation.thundering() ? "thunder"
                : situation.raining() ? "rain" : "clear"));
        if (situation.baseBlock() != null) out.add("block:" + situation.baseBlock());
        if (situation.moonPhase() != null) out.add("moon:" + situation.moonPhase());
        if (situation.structure() != null) out.add("structure:" + situation.structure());
        if (situation.yConstrained()) out.add("y:" + situation.minY() + ":" + situation.maxY());
        return out;
    }

    /** [nameIndex, ticks, simulatedSkyLostByDarkness]. */
    private static List<int[]> timeSlots(Condition c) {
        // Keeps every predefined slot whose tick lies in the branch's time range, or all of them
        // without a range. If none fits, one synthetic slot is added with name index -1, the
        // range's representative tick and darkness 6.
        String range = c != null ? c.timeRange : null;
        List<int[]> out = new ArrayList<>();
        for (Object[] slot : TIME_SLOTS) {
            int tick = (Integer) slot[1];
            if (range == null || range.isBlank() || TimeRanges.contains(range, tick))
                out.add(new int[]{indexOf(slot), tick, (Integer) slot[2]});
        }
        if (out.isEmpty() && range != null) out.add(new int[]{-1, TimeRanges.representativeTick(range), 6});
        return out;
    }

    /**
     * Matches by reference, so it works only on rows of TIME_SLOTS itself.
     */
    private static int indexOf(Object[] slot) {
        for (int i = 0; i < TIME_SLOTS.length; i++) if (TIME_SLOTS[i] == slot) return i;
        return -1;
    }

    /**
     * Synthetic slots, with index -1, get a label built from their exact tick.
     */
    private static String label(int[] slot) {
        int idx = slot[0];
        if (idx >= 0 && idx < TIME_SLOTS.length) return (String) TIME_SLOTS[idx][0];
        return "heure précise (tick " + slot[1] + ")";
    }

    /**
     * Pairs are [raining, thundering]. Without any weather reference from the branch, its
     * multipliers or the spawn rules, only clear weather is tried; otherwise clear, rain and
     * thunderstorm.
     */
    private List<boolean[]> weatherVariants(SpawnEntry entry, Condition condition) {
        if (!referencesWeather(entry, condition) && !spawnRulesReferenceWeather)
            return List.of(new boolean[]{false, false});
        return List.of(new boolean[]{false, false}, new boolean[]{true, false}, new boolean[]{true, true});
    }

    /**
     * Explicit phases are kept when within 0..7, sorted. A list holding a single null means "no
     * moon axis". All eight phases are tried when the moon is referenced but no phase was parsed,
     * or when spawn rules read it.
     */
    private List<Integer> moonPhases(SpawnEntry entry, Condition condition) {
        Set<Integer> phases = condition != null ? condition.getMoonPhases() : Set.of();
        if (!phases.isEmpty())
            return phases.stream().filter(p -> p >= 0 && p <= 7).sorted().toList();
        if (!referencesMoon(entry, condition) && !spawnRulesReferenceMoon)
            return Collections.singletonList(null);
        return List.of(0, 1, 2, 3, 4, 5, 6, 7);
    }

    /**
     * Weather counts as referenced when the branch or any multiplier condition or anticondition
     * sets rain or thunder.
     */
    private static boolean referencesWeather(SpawnEntry entry, Condition condition) {
        if (condition != null && (condition.isRaining != null || condition.isThundering != null)) return true;
        return multiplierConditions(entry).stream()
                .anyMatch(c -> c != null && (c.isRaining != null || c.isThundering != null));
    }

    private static boolean referencesMoon(SpawnEntry entry, Condition condition) {
        if (condition != null && condition.moonPhase != null && !condition.moonPhase.isBlank()) return true;
        return multiplierConditions(entry).stream()
                .anyMatch(c -> c != null && c.moonPhase != null && !c.moonPhase.isBlank());
    }

    /**
     * Collects conditions and anticonditions from the single multiplier and the multiplier list.
     * The entry itself must not be null.
     */
    private static List<Condition> multiplierConditions(SpawnEntry entry) {
        List<Condition> out = new ArrayList<>();
        List<WeightMultiplierRule> rules = new ArrayList<>();
        if (entry.weightMultiplier != null) rules.add(entry.weightMultiplier);
        if (entry.weightMultipliers != null) rules.addAll(entry.weightMultipliers);
        for (WeightMultiplierRule rule : rules) {
            if (rule == null) continue;
            out.addAll(rule.allConditions());
            out.addAll(rule.allAnticonditions());
        }
        return out;
    }

    /**
     * Three outcomes. With no structure requirement, a mutable list holding one null. With
     * resolved structures, each one as its own alternative. With nothing resolved, an empty list,
     * which disables both platforms and ground candidates for the branch.
     */
    private List<String> structureReps(Condition c, Set<String> caveats) {
        if (c == null || c.structures == null || c.structures.isEmpty()) {
            List<String> out = new ArrayList<>();
            out.add(null);
            return out;
        }
        LinkedHashSet<String> resolvedStructures = new LinkedHashSet<>();
        List<String> unresolved = new ArrayList<>();
        // Every resolved structure becomes its own alternative.
        for (String s : c.structures) {
            if (s == null || s.isBlank()) continue;
            Set<String> expanded = tags.expand("worldgen/structure", s);
            if (expanded.isEmpty()) unresolved.add(s);
            else resolvedStructures.addAll(expanded);
        }
        if (resolvedStructures.isEmpty()) {
            if (!unresolved.isEmpty()) {
                caveats.add("Aucune structure résolue parmi : " + String.join(", ", unresolved));
            }
            return List.of();
        }
        return new ArrayList<>(resolvedStructures);
    }

    // ---- Derivations ----
    private static boolean deriveCanSeeSky(Condition c, boolean aquatic) {
        // An explicit canSeeSky wins. A sky-light cap of 7 or below implies no sky; otherwise the
        // sky is visible.
        if (c != null && c.canSeeSky != null) return c.canSeeSky;
        if (c != null && c.maxSkyLight != null && c.maxSkyLight <= 7) return false;
        return true;
    }

    /**
     * Lava floors always get lava. Non-water position types get a fluid only when the condition
     * names one. The water types default to water, switching to lava when the condition's fluid
     * mentions lava.
     */
    private static String deriveFluid(String posType, Condition c) {
        if (posType.equals("lavafloor")) return "minecraft:lava";
        if (!posType.equals("submerged") && !posType.equals("surface") && !posType.equals("seafloor")
                && !posType.equals("fishing")) {
            if (c != null && c.fluid != null)
                return c.fluid.toLowerCase(Locale.ROOT).contains("lava") ? "minecraft:lava" : "minecraft:water";
            return null;
        }
        if (c != null && c.fluid != null && c.fluid.toLowerCase(Locale.ROOT).contains("lava")) return "minecraft:lava";
        return "minecraft:water";
    }

    /**
     * Bloc de base cohérent avec les blocs de base requis, sinon bloc par défaut du biome.
     */
    private String deriveGroundBlock(String posType, Condition c, String biome) {
        // Resolution order: no block requirement gives the biome default (sand on seafloor).
        // Otherwise the default if it satisfies the requirement, then the first preferred block
        // that does, then the first expansion of the first resolvable requirement, and finally the
        // default.
        if (posType.equals("submerged") || posType.equals("surface") || posType.equals("fishing")) return null;
        List<String> allowed = c != null ? c.neededBaseBlocks : null;
        List<String> preferred = posType.equals("seafloor") ? SEAFLOOR_BASE_BLOCKS : PREFERRED_BASE_BLOCKS;
        String biomeDefault = posType.equals("seafloor") ? "minecraft:sand" : biomeDefaultBlock(biome);
        if (allowed == null || allowed.isEmpty()) return biomeDefault;

        if (tags.matchesAny("block", biomeDefault, allowed)) return biomeDefault;
        for (String candidate : preferred) {
            if (tags.matchesAny("block", candidate, allowed)) return candidate;
        }
        for (String cond : allowed) {
            Set<String> expanded = tags.expand("block", cond);
            if (!expanded.isEmpty()) return expanded.iterator().next();
        }
        return biomeDefault;
    }

    /**
     * Position types for which platform situations are built.
     */
    private static boolean isPlatformablePosition(String posType) {
        return "grounded".equals(posType) || "surface".equals(posType) || "submerged".equals(posType)
                || "seafloor".equals(posType) || "lavafloor".equals(posType);
    }

    /**
     * Structures with unknown generation biomes are allowed everywhere, with a caveat.
     */
    private boolean structureAllowsBiome(String structure, String biome, Set<String> caveats) {
        Set<String> allowed = tags.getStructureBiomes(structure);
        if (allowed.isEmpty()) {
            caveats.add("Biomes de génération inconnus pour la structure " + structure + ".");
            return true;
        }
        return allowed.contains(biome);
    }

    /**
     * Example: "mod:x" is excluded when either "mod:x" or "mod" is in the set.
     */
    private static boolean isExcludedBiome(String id, Set<String> excluded) {
        if (excluded.isEmpty()) return false;
        if (excluded.contains(id)) return true;
        int colon = id.indexOf(':');
        return colon > 0 && excluded.contains(id.substring(0, colon));
    }

    /**
     * Substring test on the lowercased id, so any id containing "cave", "cavern" or "underground"
     * counts, besides the three named vanilla biomes.
     */
    private static boolean isCaveBiome(String biome) {
        String b = biome != null ? biome.toLowerCase(Locale.ROOT) : "";
        return b.equals("minecraft:deep_dark") || b.equals("minecraft:lush_caves")
                || b.equals("minecraft:dripstone_caves") || b.contains("cave")
                || b.contains("cavern") || b.contains("underground");
    }

    /**
     * Checks run in order, and the first substring that matches decides. Example:
     * "minecraft:stony_peaks" gives stone, and anything unmatched gives grass.
     */
    private static String biomeDefaultBlock(String biome) {
        String b = biome != null ? biome.toLowerCase(Locale.ROOT) : "";
        if (b.contains("desert") || b.contains("beach")) return "minecraft:sand";
        if (b.contains("badlands")) return "minecraft:red_sand";
        if (b.contains("mushroom")) return "minecraft:mycelium";
        if (b.contains("peak") || b.contains("stony") || b.contains("cave")
                || b.contains("deep_dark") || b.contains("dripstone")) return "minecraft:stone";
        if (b.contains("nether") || b.contains("basalt") || b.contains("soul")) return "minecraft:netherrack";
        if (b.contains("end")) return "minecraft:end_stone";
        return "minecraft:grass_block";
    }

    /**
     * Starts from the base block and fluid, then adds one representative per nearby-block
     * requirement: the first preferred base block it accepts, else its first expansion.
     * Requirements that resolve to nothing add nothing.
     */
    private Set<String> deriveNearbyBlocks(Condition c, String baseBlock, String fluid) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (baseBlock != null) out.add(baseBlock);
        if (fluid != null) out.add(fluid);
        if (c == null || c.neededNearbyBlocks == null) return out;
        for (String cond : c.neededNearbyBlocks) {
            if (cond == null || cond.isBlank()) continue;
            String rep = null;
            for (String candidate : PREFERRED_BASE_BLOCKS) {
                if (tags.matches("block", candidate, cond)) { rep = candidate; break; }
            }
            if (rep == null) {
                Set<String> expanded = tags.expand("block", cond);
                if (!expanded.isEmpty()) rep = expanded.iterator().next();
            }
            if (rep != null) out.add(rep);
        }
        return out;
    }

    /**
     * Empty when the condition has no usable marker.
     */
    private static Set<String> deriveMarkers(Condition c) {
        if (c == null || c.markers == null || c.markers.isEmpty()) return Set.of();
        // Only the first non-blank marker is used.
        for (String marker : c.markers) {
            if (marker != null && !marker.isBlank()) return Set.of(marker);
        }
        return Set.of();
    }

    /**
     * Condition dimensions are trimmed, lowercased and given the "minecraft:" namespace when none
     * is present (for example "the_nether" becomes "minecraft:the_nether"). Without them the
     * dimension is inferred from the biome id, excluding ids containing "endless" from the End.
     */
    private static List<String> dimensions(Condition c, String biome) {
        if (c != null && c.dimensions != null && !c.dimensions.isEmpty()) {
            LinkedHashSet<String> out = new LinkedHashSet<>();
            for (String dimension : c.dimensions) {
                if (dimension == null || dimension.isBlank()) continue;
                String id = dimension.trim().toLowerCase(Locale.ROOT);
                out.add(id.indexOf(':') >= 0 ? id : "minecraft:" + id);
            }
            if (!out.isEmpty()) return new ArrayList<>(out);
        }
        String b = biome != null ? biome.toLowerCase(Locale.ROOT) : "";
        if (b.contains("nether") || b.contains("basalt") || b.contains("soul_sand")
                || b.contains("crimson") || b.contains("warped")) return List.of("minecraft:the_nether");
        if (b.contains("end") && !b.contains("endless")) return List.of("minecraft:the_end");
        return List.of("minecraft:overworld");
    }

    /**
     * The max bound is applied before the min bound, so when min exceeds max the result is min.
     * Example: clamp(15, null, 7) is 7.
     */
    private static int clamp(int value, Integer min, Integer max) {
        int v = value;
        if (max != null && v > max) v = max;
        if (min != null && v < min) v = min;
        return v;
    }

    /**
     * Example: a min of 7.5 lifts 0 to 8; a max of 3.2 lowers 4 to 3.
     */
    private static int clamp(int value, Float min, Float max) {
        int v = value;
        // Round inward: the result never goes below min nor above max.
        if (max != null && v > max) v = (int) Math.floor(max);
        if (min != null && v < min) v = (int) Math.ceil(min);
        return v;
    }

    /**
     * Called in every loop and lazy computation of this class; delegates to SearchWorkLimit.check.
     */
    private static void checkInterrupted() {
        SearchWorkLimit.check();
    }
}
