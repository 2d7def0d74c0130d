package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.config.SpawnBucketConfig;
import fr.pribevan.cobblehunt.data.BaitDatabase;
import fr.pribevan.cobblehunt.data.SpawnDatabase;
import fr.pribevan.cobblehunt.data.SpeciesDatabase;
import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.model.BaitEffectFile;
import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.Effect;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Recherche, pour une cible, les meilleures combinaisons de situation de spawn
 * et de trio d'ingrédients selon l'objectif et le mode de chasse choisis.
 */
public class CombinedOptimizer {
    /**
     * Relative tolerance used in two places. compareScore treats two scores as tied when they
     * differ by at most this fraction of the larger magnitude (never less than 1.0).
     * rankingScoreKey uses it as its quantum, so rankingScoreKey(0.25) is round(0.25 / 1e-12) =
     * 250,000,000,000.
     */
    private static final double SCORE_RELATIVE_EPSILON = 1e-12;
    /**
     * Absolute finalShare gain (0.01, one percentage point) that the best isolation result must
     * have over the headline result before it is inserted into the displayed top list.
     */
    private static final double MATERIAL_ISOLATION_GAIN = 0.01;

    private final SpawnDatabase spawnDb;
    private final BaitDatabase baitDb;
    private final SpeciesDatabase speciesDb;
    private final TagDatabase tagDb;
    /**
     * Clamped to 1..4 by the constructor. A value above 1 enables the parallel matching pipeline,
     * and only for exhaustive budgets.
     */
    private final int matchingWorkers;
    /**
     * Shared by sequential matching, refinement and entry indexing on the calling thread. Parallel
     * workers build their own matcher instead, and beginSearch resets this one at the start of
     * each computeBest.
     */
    private final ConcreteMatcher matcher;
    private final SituationGenerator generator;
    private final BaitEffectScorer baitEffectScorer;
    private final ContextualWeightMultiplierEvaluator weightEvaluator;
    private final SpawnRuleEvaluator spawnRuleEvaluator;
    /**
     * Per-method list of spawn entries whose position type and bucket the method accepts. It is
     * filled lazily on first use of each method and is never cleared, so it reflects the spawn
     * database as it was at that first use.
     */
    private final Map<SpawnMethod, List<SpawnEntry>> methodEntries = new EnumMap<>(SpawnMethod.class);
    /**
     * Identity-keyed, so two distinct SpawnEntry objects always get separate templates even if
     * they compare equal. Cleared at the start of each search.
     */
    private final Map<SpawnEntry, PoolEntryTemplate> poolEntryTemplates = new IdentityHashMap<>();
    /**
     * Maps a matched-entry list to its sorted canonical key list, so repeated pools skip
     * re-sorting. Cleared at the start of each search.
     */
    private final CanonicalPoolCache canonicalPools = new CanonicalPoolCache();
    /**
     * Number of fishing pool optimizations in the latest search that missed the result cache and
     * ran the full trio search. Reset at the start of computeBest and read through the
     * package-private accessor.
     */
    private int lastFishingOptimizationRuns;

    /**
     * Defaults the surface platform blocks to scaffolding only, then delegates.
     */
    public CombinedOptimizer(SpawnDatabase spawnDb, BaitDatabase baitDb,
                             SpeciesDatabase speciesDb, TagDatabase tagDb) {
        this(spawnDb, baitDb, speciesDb, tagDb, List.of("minecraft:scaffolding"));
    }

    /**
     * Defaults the floor blocks to FloorBlockChoices.DEFAULT_BLOCKS.
     */
    public CombinedOptimizer(SpawnDatabase spawnDb, BaitDatabase baitDb,
                             SpeciesDatabase speciesDb, TagDatabase tagDb,
                             List<String> surfacePlatformBlocks) {
        this(spawnDb, baitDb, speciesDb, tagDb, surfacePlatformBlocks,
                FloorBlockChoices.DEFAULT_BLOCKS);
    }

    public CombinedOptimizer(SpawnDatabase spawnDb, BaitDatabase baitDb,
                             SpeciesDatabase speciesDb, TagDatabase tagDb,
                             List<String> surfacePlatformBlocks, List<String> floorBlocks) {
        // The default worker count is half the available processors, clamped to 1..4. For example
        // 12 processors give 6, clamped to 4, and 1 processor gives 0, raised to 1.
        this(spawnDb, baitDb, speciesDb, tagDb, surfacePlatformBlocks, floorBlocks,
                Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)));
    }

    /**
     * Wires the collaborators. The worker count is clamped again, so direct callers of this
     * constructor cannot pass 0 or more than 4.
     */
    CombinedOptimizer(SpawnDatabase spawnDb, BaitDatabase baitDb,
                      SpeciesDatabase speciesDb, TagDatabase tagDb,
                      List<String> surfacePlatformBlocks, List<String> floorBlocks,
                      int matchingWorkers) {
        this.spawnDb = spawnDb;
        this.baitDb = baitDb;
        this.speciesDb = speciesDb;
        this.tagDb = tagDb;
        this.matchingWorkers = Math.max(1, Math.min(4, matchingWorkers));
        this.matcher = new ConcreteMatcher(tagDb);
        this.baitEffectScorer = new BaitEffectScorer(speciesDb);
        this.weightEvaluator = new ContextualWeightMultiplierEvaluator(matcher);
        // The rule evaluator is built before the generator because the generator receives which
        // dimensions the rules read (moon phase, weather, biome, Y), the Y boundaries, and the
        // floor-block predicates derived from the same rules.
        this.spawnRuleEvaluator = new SpawnRuleEvaluator(spawnDb.getSpawnRules(), tagDb);
        this.generator = new SituationGenerator(tagDb, matcher,
                spawnRuleEvaluator.referencesMoonPhase(),
                spawnRuleEvaluator.referencesWeather(),
                spawnRuleEvaluator.referencesBiome(),
                spawnRuleEvaluator.referencesY(),
                spawnRuleEvaluator.yBoundaries(),
                surfacePlatformBlocks, floorBlocks,
                FloorBlockChoices.rulePredicates(spawnDb.getSpawnRules()));
    }

    /**
     * Convenience overload: default options, no progress listener, PokéSnack method, initial
     * budget and a fresh session.
     */
    public CombinedResult computeBest(String targetDisplayKey, int topContexts,
                                      boolean allowDuplicateBaits) {
        return computeBest(targetDisplayKey, topContexts, allowDuplicateBaits,
                SearchOptions.defaults(), OptimizationProgress.Listener.NONE, SpawnMethod.POKE_SNACK);
    }

    /**
     * Same as the full overload with the PokéSnack method, an initial budget and a fresh session.
     */
    public CombinedResult computeBest(String targetDisplayKey, int topContexts,
                                      boolean allowDuplicateBaits, SearchOptions options,
                                      OptimizationProgress.Listener progressListener) {
        return computeBest(targetDisplayKey, topContexts, allowDuplicateBaits, options,
                progressListener, SpawnMethod.POKE_SNACK);
    }

    /**
     * A fresh SearchSession is created per call, so this overload never resumes earlier work;
     * callers that want incremental refinement must use the overload that takes a session.
     */
    public CombinedResult computeBest(String targetDisplayKey, int topContexts,
                                      boolean allowDuplicateBaits, SearchOptions options,
                                      OptimizationProgress.Listener progressListener,
                                      SpawnMethod method) {
        return computeBest(targetDisplayKey, topContexts, allowDuplicateBaits, options,
                progressListener, method, SearchBudget.initial(), new SearchSession());
    }

    /**
     * Full search entry point. Each call with a larger budget and the same session resumes cached
     * situations, ingredients, trios and pool progress instead of starting over.
     */
    public CombinedResult computeBest(String targetDisplayKey, int topContexts,
                                      boolean allowDuplicateBaits, SearchOptions options,
                                      OptimizationProgress.Listener progressListener,
                                      SpawnMethod method, SearchBudget budget,
                                      SearchSession session) {
        // Null options and a null method are replaced before binding, so a null method and
        // POKE_SNACK bind the same session query.
        SearchOptions effectiveOptions = options != null ? options : SearchOptions.defaults();
        SpawnMethod effectiveMethod = method != null ? method : SpawnMethod.POKE_SNACK;
        // The session remembers the first query, with its target lowercased. A later call with a
        // different target, limit, duplicates flag, options or method throws
        // IllegalArgumentException.
        session.bind(new SessionQuery(targetDisplayKey.toLowerCase(Locale.ROOT), topContexts,
                allowDuplicateBaits, effectiveOptions, effectiveMethod));
        HuntMode huntMode = effectiveOptions.huntMode();
        IvStat ivStat = effectiveOptions.ivStat();
        TargetScope targetScope = effectiveOptions.targetScope();
        // A topContexts of 0 or below still yields one context.
        int resultLimit = Math.max(1, topContexts);
        // Per-search instance state is reset here, while session state (trios, pool progress,
        // situations) is deliberately left intact across calls.
        matcher.beginSearch();
        poolEntryTemplates.clear();
        canonicalPools.clear();
        lastFishingOptimizationRuns = 0;
        OptimizationProgress.Listener listener = progressListener != null
                ? progressListener : OptimizationProgress.Listener.NONE;
        // Family scope takes the key set from the species database as returned. Exact scope uses
        // the lowercased key, matching the lowercase comparisons used later when entries are
        // tested against the target.
        Set<String> targetDisplayKeys = targetScope == TargetScope.EVOLUTION_FAMILY
                ? speciesDb.getEvolutionFamily(targetDisplayKey)
                : Set.of(targetDisplayKey.toLowerCase(Locale.ROOT));
        // distinct() keeps an entry shared by several family members from being counted twice.
        List<SpawnEntry> allTargetEntries = targetDisplayKeys.stream()
                .flatMap(key -> spawnDb.getForDisplayKey(key).stream())
                .distinct()
                .toList();
        // The four early exits run in a fixed order: no spawn entry, no hidden ability, no entry
        // compatible with the method, PokéSnack recipe disabled. Each returns an empty result
        // carrying a single error diagnostic.
        if (allTargetEntries.isEmpty()) {
            return CombinedResult.empty(List.of(), List.of(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.ERROR, "NO_SPAWN_ENTRY",
                    "Aucune entrée de spawn n'est chargée pour cette espèce.",
                    "Vérifiez le datapack, l'addon et la variante sélectionnée.")), List.of(),
                    effectiveOptions.objective(), effectiveMethod, huntMode, ivStat, targetScope);
        }
        // True for every hunt mode except hidden ability. In hidden-ability mode it is true only
        // when the species' abilities are known locally. When they are unknown the search
        // continues and a warning is added near the end.
        boolean hiddenAbilityDataKnown = huntMode != HuntMode.HIDDEN_ABILITY
                || speciesDb.hasKnownAbilities(targetDisplayKey);
        if (huntMode == HuntMode.HIDDEN_ABILITY && hiddenAbilityDataKnown
                && !speciesDb.hasHiddenAbility(targetDisplayKey)) {
            return CombinedResult.empty(List.of(), List.of(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.ERROR, "NO_HIDDEN_ABILITY",
                    "Cette espèce ou cette forme ne possède aucun talent caché.",
                    "Choisissez le mode Rendement max, Shiny ou IV.")), List.of(),
                    effectiveOptions.objective(), effectiveMethod, huntMode, ivStat, targetScope);
        }
        // Keeps only target entries whose position type the method accepts and whose bucket has
        // positive weight in the method's bucket profile.
        List<SpawnEntry> targetEntries = allTargetEntries.stream()
                .filter(entry -> effectiveMethod.acceptsPositionType(entry.spawnablePositionType))
                .filter(entry -> bucketAvailableForMethod(effectiveMethod, entry.bucket))
                .toList();
        if (targetEntries.isEmpty()) {
            return CombinedResult.empty(List.of(), List.of(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.ERROR, "NO_METHOD_SPAWN_ENTRY",
                    "Cette espèce n'a aucune entrée compatible avec la méthode sélectionnée.",
                    "Essayez Naturel, PokéSnack ou Pêche selon ses entrées de spawn.")), List.of(),
                    effectiveOptions.objective(), effectiveMethod, huntMode, ivStat, targetScope);
        }
        if (effectiveMethod == SpawnMethod.POKE_SNACK && !baitDb.isPokeSnackRecipeAvailable()) {
            return CombinedResult.empty(List.of(), List.of(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.ERROR, "METHOD_UNAVAILABLE",
                    "La recette du PokéSnack est désactivée sur ce serveur.",
                    "Utilisez la chasse naturelle ou demandez au serveur de réactiver la recette.")),
                    List.of(), effectiveOptions.objective(), effectiveMethod, huntMode, ivStat,
                    targetScope);
        }

        // GENERATING is reported with zero counts before any situation exists.
        listener.onProgress(new OptimizationProgress(OptimizationProgress.Phase.GENERATING, 0, 0));
        // This session collects rule verdicts and caveats on the calling thread. Worker sessions
        // are merged into it in the parallel path.
        SpawnRuleEvaluator.Session spawnRuleSession = spawnRuleEvaluator.newSession();
        // Same filters as for the target entries, but applied to every entry in the database. The
        // result is memoized per method for the lifetime of the optimizer.
        List<SpawnEntry> methodEntries = this.methodEntries.computeIfAbsent(effectiveMethod,
                selectedMethod -> spawnDb.getAllEntries().stream()
                        .filter(entry -> selectedMethod.acceptsPositionType(entry.spawnablePositionType))
                        .filter(entry -> bucketAvailableForMethod(selectedMethod, entry.bucket))
                        .toList());
        // Rebuilt each call because the shared matcher was just reset by beginSearch.
        EntryCandidateIndex entryIndex = new EntryCandidateIndex(methodEntries, matcher);
        // With a non-exhaustive budget the generator materializes situations now, and they
        // accumulate in session.situations across calls. With an exhaustive budget nothing is
        // generated here and the session list is cleared, because situations are streamed later
        // through forEachSituation.
        SituationGenerator.Generation generation = budget.isExhaustive()
                ? new SituationGenerator.Generation(List.of(), List.of())
                : generator.generate(targetEntries, effectiveOptions, effectiveMethod, methodEntries,
                budget);
        if (budget.isExhaustive()) session.situations.clear();
        else session.situations.addAll(generation.situations());
        // Mutable copy so later stages can append rule and generation caveats.
        List<String> caveats = new ArrayList<>(generation.caveats());
        // Spawn rules are flagged as active but no definitions were loaded, so the rules cannot be
        // simulated.
        if (spawnDb.hasSpawnRules() && spawnDb.getSpawnRules().isEmpty()) {
            caveats.add("Des spawn_rules sont actives, mais leurs définitions ne sont pas disponibles.");
        }

        // Cap on how many positively scored regular baits take part in trios.
        int topK = budget.ingredients();
        List<ScoredBait> positives = new ArrayList<>();
        List<BaitEffectFile> specialBaits = new ArrayList<>();
        // Methods without ingredients skip both passes, leaving only NO_BAIT in the bait list.
        if (effectiveMethod.usesIngredients()) {
            // First pass: collect special-effect baits for the hunt mode, deduplicated by
            // lowercased item id.
            Set<String> seenSpecialItems = new HashSet<>();
            for (BaitEffectFile bait : baitDb.getAllUsefulBaits()) {
                if (bait == null || bait.item == null
                        || !seenSpecialItems.add(bait.item.toLowerCase(Locale.ROOT))) continue;
                if (baitEffectScorer.hasSpecialEffect(bait, huntMode, ivStat)) specialBaits.add(bait);
            }
            // Second pass: regular baits, deduplicated by item id and excluding the special ones.
            // When allowDuplicateBaits is true, a bait whose effect list equals an earlier one is
            // also skipped.
            Set<String> seenBaitItems = new HashSet<>();
            Set<List<IngredientEffect>> seenEffects = new HashSet<>();
            for (BaitEffectFile bait : baitDb.getAllUsefulBaits()) {
                if (bait == null || bait.item == null
                        || !seenBaitItems.add(bait.item.toLowerCase(Locale.ROOT))
                        || baitEffectScorer.hasSpecialEffect(bait, huntMode, ivStat)
                        || allowDuplicateBaits && !seenEffects.add(ingredientEffects(bait))) continue;
                // Heuristic pre-score, used only to order the regular baits and cap them to topK.
                // Baits scoring 0 or less never enter trios.
                double score = candidateScore(bait, targetDisplayKeys, effectiveMethod,
                        targetEntries, methodEntries);
                if (score > 0.0) positives.add(new ScoredBait(bait, score));
            }
        }
        // Sorted best-first. Exceeding topK is reported later as a partial-coverage warning.
        positives.sort(Comparator.comparingDouble(ScoredBait::score).reversed());
        boolean usedHeuristicForBaits = positives.size() > topK;

        // Special baits bypass the topK cap; only the tier option filters them.
        List<BaitEffectFile> forcedSpecialBaits = SpecialBaitTier.filter(specialBaits,
                baitEffectScorer, huntMode, ivStat, effectiveOptions.specialBaitTier());
        // The order matters: NO_BAIT first, then special baits, then the top regular baits.
        // NO_BAIT provides empty slots, so trios also cover one- and two-ingredient recipes.
        List<BaitEffectFile> baits = new ArrayList<>();
        baits.add(NO_BAIT);
        baits.addAll(forcedSpecialBaits);
        for (int i = 0; i < positives.size() && i < topK; i++) baits.add(positives.get(i).bait());
        // PokéSnack always combines ingredients. Fishing combines them only when the PokéBait
        // recipe is available. Any other method gets an empty trio list and is evaluated with a
        // single fixed bait.
        boolean needsIngredientTrios = effectiveMethod == SpawnMethod.POKE_SNACK
                || effectiveMethod == SpawnMethod.FISHING && baitDb.isPokeBaitRecipeAvailable();
        List<BaitTrioCandidate> ingredientTrios = needsIngredientTrios
                ? extendIngredientTrios(baits, allowDuplicateBaits, huntMode, ivStat, session)
                : List.of();
        List<ContextTrioResult> allResults = new ArrayList<>();
        List<ContextTrioResult> isolationResults = new ArrayList<>();
        // Guards against evaluating the same situation and fishing setup twice within one search.
        Set<EvaluatedSituation> seenSituations = new HashSet<>();
        // Two separate bounded caches exist, but each search uses only the one for its method.
        // Natural spawning builds no key and is never cached.
        Map<PoolOptimizationKey, SituationOptimization> fishingOptimizationCache =
                new PoolResultCache();
        Map<PoolOptimizationKey, SituationOptimization> pokeSnackOptimizationCache =
                new PoolResultCache();
        // Fishing setups are the cross product of rod and bait options taken from the target's
        // conditions. Every situation is matched once per setup.
        List<FishingSetup> fishingSetups = effectiveMethod == SpawnMethod.FISHING
                ? fishingSetupCandidates(targetEntries, ingredientTrios)
                : List.of();
        int situationCount = session.situations.size();
        int[] situationIndex = {0};
        // Consumes one matched situation. Each pool that is non-empty and not yet seen is either
        // rebound from the cache or fully optimized, then its results are added. Progress counts
        // situations, not pools.
        Consumer<MatchingResult> evaluate = matched -> {
            checkInterrupted();
            listener.onProgress(new OptimizationProgress(
                    OptimizationProgress.Phase.EVALUATING, ++situationIndex[0], situationCount));
            ConcreteSituation situation = matched.situation();
            for (MatchingPool pool : matched.pools()) {
                FishingSetup fishingSetup = pool.fishing();
                List<MatchedEntry> poolEntries = pool.entries();
                // Pools lacking the target were emptied by matchSituation, so an empty pool also
                // means the target cannot spawn there.
                if (!firstVisit(seenSituations, situation, fishingSetup) || poolEntries.isEmpty()) continue;
                // Fishing keys include the bait mode and rarity level, PokéSnack keys a fixed mode
                // string, and natural spawning gets a null key, so it is always optimized afresh.
                PoolOptimizationKey optimizationKey = effectiveMethod == SpawnMethod.FISHING
                        ? fishingOptimizationKey(poolEntries, fishingSetup)
                        : effectiveMethod == SpawnMethod.POKE_SNACK
                        ? pokeSnackOptimizationKey(poolEntries) : null;
                Map<PoolOptimizationKey, SituationOptimization> cache =
                        effectiveMethod == SpawnMethod.FISHING ? fishingOptimizationCache
                                : pokeSnackOptimizationCache;
                SituationOptimization cached = optimizationKey != null
                        ? cache.get(optimizationKey) : null;
                SituationOptimization optimization;
                // A cache hit keeps all numbers but rebinds the results to this situation and
                // fishing setup. Practical scores and availability depend on the situation and are
                // recomputed.
                if (cached != null) optimization = reuseOptimization(
                        cached, situation, fishingSetup, effectiveOptions.objective(),
                        huntMode, ivStat);
                else {
                    if (effectiveMethod == SpawnMethod.FISHING) lastFishingOptimizationRuns++;
                    optimization = findBestTriosInSituation(
                            situation, targetDisplayKey, targetDisplayKeys, targetScope, poolEntries,
                            effectiveOptions.objective(), huntMode, ivStat, effectiveMethod,
                            fishingSetup, ingredientTrios, session);
                    // Only non-empty optimizations are cached, so a pool that produced nothing is
                    // retried when seen again.
                    if (optimizationKey != null && !optimization.primary().isEmpty()) {
                        cache.put(optimizationKey, optimization);
                    }
                }
                addSituationResults(optimization, allResults, isolationResults);
            }
        };
        // Parallel path: each worker owns its own matcher, weight evaluator, rule evaluator and
        // entry index, and matches batches of situations. The consumer merges each batch's rule
        // session into spawnRuleSession before evaluating its results, so worker-side caveats and
        // rule state reach the main session.
        if (budget.isExhaustive() && matchingWorkers > 1) {
            try (OrderedBatchPipeline<ConcreteSituation, MatchingBatch> pipeline =
                    new OrderedBatchPipeline<>(matchingWorkers, 256, () -> {
                        MatchingWorker worker = new MatchingWorker(methodEntries);
                        return batch -> worker.match(batch, effectiveMethod, fishingSetups,
                                targetDisplayKeys);
                    }, batch -> {
                        spawnRuleSession.mergeFrom(batch.rules());
                        batch.results().forEach(evaluate);
                    })) {
                // The generator streams situations straight into the pipeline. finish() is called
                // inside the try block so pending batches are drained before the pipeline is
                // closed.
                caveats.addAll(generator.forEachSituation(targetEntries, effectiveOptions, effectiveMethod,
                        methodEntries, pipeline).caveats());
                pipeline.finish();
            }
        } else {
            // Sequential path, using the shared matcher, entry index, weight evaluator and rule
            // session on the calling thread.
            Consumer<ConcreteSituation> sequential = situation -> evaluate.accept(matchSituation(
                    situation, effectiveMethod, fishingSetups, targetDisplayKeys, matcher,
                    entryIndex, weightEvaluator, spawnRuleSession));
            // An exhaustive budget streams from the generator. Otherwise the materialized session
            // situations are replayed, including those added by earlier calls and by refinement.
            if (budget.isExhaustive()) caveats.addAll(generator.forEachSituation(
                    targetEntries, effectiveOptions, effectiveMethod, methodEntries, sequential)
                    .caveats());
            else session.situations.forEach(sequential);
        }
        listener.onProgress(new OptimizationProgress(
                OptimizationProgress.Phase.RANKING, situationIndex[0], situationIndex[0]));

        // The comparator orders best first, so sorting puts the top result at index 0 and
        // min(ranking) returns the best.
        Comparator<ContextTrioResult> ranking = resultComparator(
                effectiveOptions.objective(), huntMode);
        List<ContextTrioResult> eligibleResults = allResults.stream()
                .filter(result -> effectiveOptions.constraints().allows(result.situation()))
                .sorted(ranking)
                .toList();
        // Refinement runs only for non-exhaustive budgets. Top candidates available only at dawn
        // or dusk are retried at fixed day and night times, because the ranking penalizes
        // twilight-only results.
        if (!budget.isExhaustive() && !eligibleResults.isEmpty()) {
            // At most 20 anchors that yield a durable variant, and never more than the requested
            // result count.
            int refinementLimit = Math.min(20, resultLimit);
            // Situations that already produced results. Non-fishing variants already present are
            // skipped, while fishing variants are always re-matched because the fishing setup
            // comes from the candidate.
            Set<ConcreteSituation> evaluatedSituations = allResults.stream()
                    .map(ContextTrioResult::situation)
                    .collect(Collectors.toSet());
            List<ConcreteSituation> checkedAnchors = new ArrayList<>();
            List<ContextTrioResult> refined = new ArrayList<>();
            List<ContextTrioResult> refinedIsolation = new ArrayList<>();
            int successfulAnchors = 0;
            candidateLoop: for (ContextTrioResult candidate : eligibleResults) {
                if (!isTwilightOnly(candidate)) continue;
                ConcreteSituation anchor = candidate.situation();
                // Anchors are compared by static location plus weather and moon phase, so the same
                // place found at several twilight times is refined only once.
                boolean alreadyChecked = checkedAnchors.stream().anyMatch(existing ->
                        sameStaticSituation(existing, anchor)
                                && existing.raining() == anchor.raining()
                                && existing.thundering() == anchor.thundering()
                                && Objects.equals(existing.moonPhase(), anchor.moonPhase()));
                if (alreadyChecked) continue;
                checkedAnchors.add(anchor);
                boolean foundDurableVariant = false;
                // Fishing refinement keeps the candidate's rod and bait setup. Other methods match
                // without one.
                FishingSetup refinementFishing = effectiveMethod == SpawnMethod.FISHING
                        ? candidate.fishingSetup() : null;
                // Each anchor yields exactly two variants, day and night, which must pass the
                // constraints and the location rule before matching.
                for (ConcreteSituation situation : durableTimeVariants(anchor)) {
                    if (effectiveMethod != SpawnMethod.FISHING
                            && !evaluatedSituations.add(situation)) continue;
                    if (!effectiveOptions.constraints().allows(situation)
                            || !spawnRuleSession.allowsLocation(situation)) continue;
                    // Added before matching, so a later call with the same session replays this
                    // variant in the main loop even if it turns out not to contain the target.
                    session.situations.add(situation);
                    List<MatchedEntry> entriesHere = matchedEntries(situation,
                            entryIndex.forSituation(situation), effectiveMethod,
                            refinementFishing, spawnRuleSession);
                    if (!containsTarget(entriesHere, targetDisplayKeys)) continue;
                    int refinedBefore = refined.size();
                    // Only fishing refinement consults the result cache here. Other methods
                    // recompute, although findBestTriosInSituation can still resume from the
                    // session's pool state.
                    PoolOptimizationKey cacheKey = effectiveMethod == SpawnMethod.FISHING
                            ? fishingOptimizationKey(entriesHere, refinementFishing) : null;
                    SituationOptimization optimized = cacheKey != null
                            ? fishingOptimizationCache.get(cacheKey) : null;
                    if (optimized != null) {
                        optimized = reuseOptimization(optimized, situation, refinementFishing,
                                effectiveOptions.objective(), huntMode, ivStat);
                    } else {
                        optimized = findBestTriosInSituation(
                                situation, targetDisplayKey, targetDisplayKeys,
                                targetScope, entriesHere, effectiveOptions.objective(),
                                huntMode, ivStat, effectiveMethod, refinementFishing,
                                ingredientTrios, session);
                        if (cacheKey != null && !optimized.primary().isEmpty()) {
                            fishingOptimizationCache.put(cacheKey, optimized);
                        }
                    }
                    addSituationResults(optimized, refined, refinedIsolation);
                    // An anchor counts as successful only when at least one variant actually added
                    // a result.
                    foundDurableVariant |= refined.size() > refinedBefore;
                }
                if (!foundDurableVariant) continue;
                if (++successfulAnchors >= refinementLimit) break candidateLoop;
            }
            // Refined results join the main list, and the eligible list is rebuilt and re-sorted
            // so they compete on equal terms.
            if (!refined.isEmpty()) {
                allResults.addAll(refined);
                isolationResults.addAll(refinedIsolation);
                eligibleResults = allResults.stream()
                        .filter(result -> effectiveOptions.constraints().allows(result.situation()))
                        .sorted(ranking)
                        .toList();
            }
        }
        // Rule caveats are appended last, after generation and refinement have both contributed.
        caveats.addAll(spawnRuleSession.caveats());
        List<OptimizationDiagnostic> diagnostics = diagnostics(caveats);
        // Raised only when more positively scored regular baits existed than the configured topK.
        if (usedHeuristicForBaits) diagnostics.add(new OptimizationDiagnostic(
                OptimizationDiagnostic.Severity.WARNING, "PARTIAL_BAIT_COVERAGE",
                "Le nombre d'ingrédients utiles dépasse la limite de recherche configurée.",
                "Le premier résultat est affiché ; la recherche complète se poursuit automatiquement."));
        if (huntMode == HuntMode.HIDDEN_ABILITY && !hiddenAbilityDataKnown) {
            diagnostics.add(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.WARNING, "ABILITY_DATA_UNAVAILABLE",
                    "Les talents de cette espèce personnalisée ne sont pas disponibles localement.",
                    "Le setup TC est calculé, mais vérifiez que la forme possède bien un talent caché."));
        }
        // A special hunt using ingredients has no special bait left after tier filtering, so the
        // results carry no special bonus.
        if (huntMode.isSpecial() && effectiveMethod.usesIngredients() && forcedSpecialBaits.isEmpty()) {
            diagnostics.add(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.WARNING, "SPECIAL_BAIT_UNAVAILABLE",
                    "Aucun ingrédient actif ne fournit le bonus demandé.",
                    "Vérifiez les ingrédients autorisés par le serveur ou installez le Server Bridge pour ses mécaniques personnalisées."));
        }
        // Computed before the empty checks, so even a fully constrained-out search reports which
        // constraint to relax.
        List<ConstraintImpact> impacts = constraintImpacts(allResults,
                eligibleResults.isEmpty() ? null : eligibleResults.get(0),
                effectiveOptions.constraints(), ranking);
        // No situation produced a result. Unresolved-data warnings are promoted to
        // INVALID_TARGET_DATA errors because they probably explain the failure; otherwise a
        // generic NO_MATCHING_SITUATION error is added.
        if (allResults.isEmpty()) {
            boolean unresolvedTargetData = false;
            for (int index = 0; index < diagnostics.size(); index++) {
                OptimizationDiagnostic diagnostic = diagnostics.get(index);
                if ("UNRESOLVED_DATA".equals(diagnostic.code())) {
                    unresolvedTargetData = true;
                    diagnostics.set(index, new OptimizationDiagnostic(
                            OptimizationDiagnostic.Severity.ERROR, "INVALID_TARGET_DATA",
                            diagnostic.message(), diagnostic.action()));
                }
            }
            if (!unresolvedTargetData) diagnostics.add(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.ERROR, "NO_MATCHING_SITUATION",
                    "Les entrées existent, mais aucune situation simulable ne satisfait la cible.",
                    "Consultez les conditions de spawn et les diagnostics de données."));
            // Unlike the validation exits above, this exit and the following one report COMPLETE.
            listener.onProgress(new OptimizationProgress(OptimizationProgress.Phase.COMPLETE, 1, 1));
            return CombinedResult.empty(caveats, diagnostics, impacts, effectiveOptions.objective(),
                    effectiveMethod, huntMode, ivStat, targetScope);
        }
        // Results exist, but every one of them violates a constraint.
        if (eligibleResults.isEmpty()) {
            diagnostics.add(new OptimizationDiagnostic(
                    OptimizationDiagnostic.Severity.ERROR, "CONSTRAINTS_EXCLUDE_ALL",
                    "Les contraintes actuelles excluent tous les setups trouvés.",
                    "Désactivez au moins une contrainte signalée ci-dessous."));
            listener.onProgress(new OptimizationProgress(OptimizationProgress.Phase.COMPLETE, 1, 1));
            return CombinedResult.empty(caveats, diagnostics, impacts, effectiveOptions.objective(),
                    effectiveMethod, huntMode, ivStat, targetScope);
        }
        List<ContextTrioResult> rawEligibleResults = eligibleResults;
        List<ContextTrioResult> locationCandidates;
        // Special hunts prefer results that use at least one special ingredient when such baits
        // exist, falling back to all results if none do. Only the first (best-ranked) result per
        // setup context is kept, because the alternatives are shown through special profiles.
        if (huntMode.isSpecial()) {
            List<ContextTrioResult> huntCandidates = forcedSpecialBaits.isEmpty()
                    ? rawEligibleResults
                    : rawEligibleResults.stream()
                    .filter(result -> result.specialIngredientCount() > 0)
                    .toList();
            if (huntCandidates.isEmpty()) huntCandidates = rawEligibleResults;
            Map<SetupContextKey, ContextTrioResult> bestByContext = new LinkedHashMap<>();
            for (ContextTrioResult result : huntCandidates) {
                bestByContext.putIfAbsent(setupContextKey(result), result);
            }
            locationCandidates = groupEquivalentSetups(
                    new ArrayList<>(bestByContext.values()), ranking);
        } else {
            locationCandidates = groupEquivalentSetups(rawEligibleResults, ranking);
        }
        // For special hunts, the best result per special-ingredient count for each setup context,
        // built from the full sorted list so each count keeps its best-ranked variant.
        Map<SetupContextKey, List<ContextTrioResult>> specialProfiles =
                huntMode.isSpecial() ? specialProfiles(rawEligibleResults) : Map.of();
        // Floors are grouped before biomes, so the biome key can include the merged floor list.
        // For special hunts, locations merge only when their special profiles match.
        locationCandidates = groupEquivalentFloors(locationCandidates, ranking,
                location -> specialProfiles.getOrDefault(setupContextKey(location), List.of()));
        locationCandidates = groupEquivalentBiomes(locationCandidates, ranking,
                location -> specialProfiles.getOrDefault(setupContextKey(location), List.of()));
        // The headline result is taken after grouping and before any isolation insertion, so it
        // stays the top-ranked location.
        ContextTrioResult best = locationCandidates.get(0);
        List<ContextTrioResult> topList = new ArrayList<>();
        Set<String> biomesSeen = new HashSet<>();
        // First pass favors diversity: a location is added only if it brings at least one biome
        // not yet shown. For example [plains], then [plains, forest] (adds forest), then [forest]
        // (skipped).
        for (ContextTrioResult location : locationCandidates) {
            if (topList.size() >= resultLimit) break;
            if (!biomesSeen.containsAll(location.situation().equivalentBiomes())) {
                biomesSeen.addAll(location.situation().equivalentBiomes());
                topList.add(location);
            }
        }
        // Second pass fills any remaining slots in rank order with locations the first pass
        // skipped.
        if (topList.size() < resultLimit) {
            Set<ContextTrioResult> chosen = new HashSet<>(topList);
            for (ContextTrioResult location : locationCandidates) {
                if (topList.size() >= resultLimit) break;
                if (chosen.add(location)) topList.add(location);
            }
        }
        topList.sort(ranking);
        int isolationAlternativeIndex = -1;
        // Spawn mode with the yield objective only. The best isolation result goes through the
        // same grouping chain with its own comparator and no special variants. If its finalShare
        // beats the headline by at least 0.01 (for example 0.42 against 0.40), it is shown at
        // index 1.
        if (huntMode == HuntMode.SPAWN && effectiveOptions.objective() == OptimizationObjective.YIELD) {
            ContextTrioResult bestIsolation = groupEquivalentBiomes(groupEquivalentFloors(
                    groupEquivalentSetups(isolationResults.stream()
                            .filter(result -> effectiveOptions.constraints().allows(result.situation()))
                            .sorted(isolationComparator())
                            .toList(), isolationComparator()),
                    isolationComparator(), result -> List.of()),
                    isolationComparator(), result -> List.of()).stream().findFirst().orElse(null);
            if (bestIsolation != null
                    && bestIsolation.finalShare() - best.finalShare() >= MATERIAL_ISOLATION_GAIN) {
                ContextTrioResult displayedIsolation = bestIsolation;
                for (int i = 0; i < topList.size(); i++) {
                    // An identical location already in the list is moved rather than duplicated.
                    // Otherwise the insertion makes the list one longer than the limit.
                    if (sameSetupAndOutcome(topList.get(i), bestIsolation)) {
                        displayedIsolation = topList.remove(i);
                        break;
                    }
                }
                // Index 1 when the list has entries, 0 when it is empty.
                isolationAlternativeIndex = Math.min(1, topList.size());
                topList.add(isolationAlternativeIndex, displayedIsolation);
            }
        }
        // One trade-off group per displayed location, in topList order, so specialTradeoffsAt(i)
        // lines up with topContexts().get(i).
        List<SpecialTradeoffGroup> specialTradeoffs = huntMode.isSpecial()
                ? buildSpecialTradeoffs(topList, specialProfiles) : List.of();

        // The headline fields come from best, while topList carries every displayed location,
        // including a possible isolation alternative.
        CombinedResult result = new CombinedResult(
                best.situation(), best.item1(), best.item2(), best.item3(), best.finalShare(),
                best.exactShare(), best.targetFinalWeight(), best.totalFinalWeight(),
                best.targetWeightBefore(), best.totalWeightBefore(), best.targetBucket(),
                best.targetBaitMultiplier(), best.spawnRateRetained(), best.targetRateMultiplier(),
                best.targetYieldProbability(), best.effectiveYieldRate(), best.objectiveScore(),
                effectiveOptions.objective(), effectiveMethod, huntMode, targetScope, ivStat,
                best.specialIngredientCount(), best.specialFactor(), best.specialOutcomeRate(),
                best.specialYieldScore(), best.fishingSetup(), best.pokemonEncounterChance(),
                best.biteTimeMultiplier(), best.rarityTier(), best.targetContextualMultiplier(),
                best.competitorContextualMultipliers(), best.targetBaitContributions(),
                best.competitorBaitContributions(), usedHeuristicForBaits, caveats,
                diagnostics, impacts, topList, isolationAlternativeIndex, specialTradeoffs,
                best.contributors());
        listener.onProgress(new OptimizationProgress(OptimizationProgress.Phase.COMPLETE, 1, 1));
        return result;
    }

    /**
     * Lets callers check how often fishing pool optimization missed the result cache in the last
     * search.
     */
    int lastFishingOptimizationRuns() {
        return lastFishingOptimizationRuns;
    }

    /**
     * Pre-score for one regular bait. It takes the best per-target score floored at 0, raises it
     * to 1 + rarity tier for rarity baits when any target entry is above common (or when fishing),
     * raises it for fishing chance and bite-time effects, and adds 0.75 times the fraction of
     * competitor weight the bait removes. Example: target score 0.2, tier 2, rare target gives
     * 3.0; competitors weighing 100 with 40 removed add 0.3, for 3.3.
     */
    private double candidateScore(BaitEffectFile bait, Set<String> targetDisplayKeys,
                                  SpawnMethod method, List<SpawnEntry> targetEntries,
                                  List<SpawnEntry> methodEntries) {
        double targetScore = targetDisplayKeys.stream()
                .mapToDouble(key -> baitEffectScorer.scoreBaitForTarget(bait, key))
                .max()
                .orElse(Double.NEGATIVE_INFINITY);
        // NEGATIVE_INFINITY appears when the target key set is empty (max of an empty stream) or
        // when the scorer returns it. Such baits score 0 and are dropped.
        if (targetScore == Double.NEGATIVE_INFINITY) return 0.0;
        double score = Math.max(0.0, targetScore);
        int rarityTier = baitEffectScorer.rarityTier(bait);
        // Rarity only matters when some target entry is outside the common bucket. Fishing always
        // counts it.
        boolean targetAboveCommon = targetEntries.stream().anyMatch(entry ->
                !"common".equals(SpawnBucketConfig.normalize(entry.bucket)));
        if (rarityTier > 0 && (targetAboveCommon || method == SpawnMethod.FISHING)) {
            score = Math.max(score, 1.0 + rarityTier);
        }
        if (method == SpawnMethod.FISHING) {
            if (baitEffectScorer.hasEffect(bait, "cobblemon:pokemon_chance")
                    || baitEffectScorer.hasEffect(bait, "cobblemon:bite_time")) {
                double chance = baitEffectScorer.fishingPokemonChance(bait);
                double wait = baitEffectScorer.fishingBiteTimeMultiplier(bait);
                // Catches per unit of time: chance divided by the bite-time multiplier when it is
                // positive. For example chance 0.9 and wait 0.5 give 1.8, and 1.8 / 0.85 ≈ 2.12.
                double catchesPerTime = wait > 0.0 ? chance / wait : chance;
                score = Math.max(score, catchesPerTime / 0.85);
            }
        }
        // The removal bonus is added only to already positive scores, so it can never rescue a
        // useless bait.
        if (score <= 0.0 || methodEntries.isEmpty()) return score;
        double competitorWeight = 0.0;
        double removedWeight = 0.0;
        for (SpawnEntry entry : methodEntries) {
            // Target species are skipped, so only competitor weight forms the denominator.
            if (targetDisplayKeys.contains(entry.getDisplayKey().toLowerCase(Locale.ROOT))) continue;
            double weight = Math.max(0.0, entry.weight);
            competitorWeight += weight;
            // A competitor counts as removed only when the bait multiplies its weight by zero or
            // less.
            if (baitEffectScorer.baitMultiplier(entry.getDisplayKey(), bait) <= 0.0) {
                removedWeight += weight;
            }
        }
        if (competitorWeight > 0.0) {
            // Un ingrédient qui supprime des compétiteurs améliore aussi le
            // dénominateur (target / total).
            score += 0.75 * removedWeight / competitorWeight;
        }
        return score;
    }

    /**
     * Enumerates fishing setups as the cross product of rod types, rod items and bait items. The
     * defaults are seeded first and the values named by the target's conditions are added. Each
     * bait then expands into rarity levels (PokéBait: every tier reachable by a trio; no bait: 0;
     * a raw bait: its own tier), always with luck 0. Example: 1 rod type, 2 rod items, baits {"",
     * poke_bait} with trio tiers {0, 1} give 1 × 2 × 3 = 6 setups.
     */
    private List<FishingSetup> fishingSetupCandidates(List<SpawnEntry> targetEntries,
                                                      List<BaitTrioCandidate> ingredientTrios) {
        Set<String> rodTypes = new LinkedHashSet<>();
        Set<String> rodItems = new LinkedHashSet<>();
        Set<String> baitItems = new LinkedHashSet<>();
        rodTypes.add("cobblemon:poke_rod");
        rodItems.add("cobblemon:pokerod");
        // The empty string stands for fishing without bait.
        baitItems.add("");
        if (baitDb.isPokeBaitRecipeAvailable()) baitItems.add("cobblemon:poke_bait");
        for (SpawnEntry entry : targetEntries) {
            // The condition list is preferred. The single condition is used only when the list is
            // null or empty.
            List<Condition> conditions = entry.effectiveConditions != null
                    ? entry.effectiveConditions
                    : List.of();
            if (conditions.isEmpty() && entry.effectiveCondition != null) {
                conditions = List.of(entry.effectiveCondition);
            }
            for (Condition condition : conditions) {
                if (condition == null) continue;
                if (condition.rodType != null && !condition.rodType.isBlank()) {
                    rodTypes.add(TagDatabase.normalizeId(condition.rodType));
                }
                // Rod tags (starting with #) are skipped because setups need a concrete rod item.
                if (condition.rod != null && !condition.rod.isBlank()
                        && !condition.rod.startsWith("#")) {
                    rodItems.add(TagDatabase.normalizeId(condition.rod));
                }
                if (condition.bait != null && !condition.bait.isBlank()) {
                    baitItems.add(TagDatabase.normalizeId(condition.bait));
                }
            }
        }
        List<FishingSetup> out = new ArrayList<>();
        for (String rodType : rodTypes) {
            for (String rodItem : rodItems) {
                for (String baitItem : baitItems) {
                    // Keeps the first-seen order and removes duplicate tiers. With an empty trio
                    // list, PokéBait contributes no setup at all.
                    Set<Integer> rarityLevels = new LinkedHashSet<>();
                    if ("cobblemon:poke_bait".equals(baitItem)) {
                        // Niveaux de rareté accessibles via les trios d'ingrédients.
                        for (BaitTrioCandidate trio : ingredientTrios) {
                            rarityLevels.add(trio.effects().rarityTier());
                        }
                    } else if (baitItem.isBlank()) {
                        rarityLevels.add(0);
                    } else {
                        rarityLevels.add(baitEffectScorer.rarityTier(baitForRawItem(baitItem)));
                    }
                    for (int rarityLevel : rarityLevels) {
                        out.add(new FishingSetup(rodType, rodItem, rarityLevel, 0, baitItem));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Binds the shared matcher and weight evaluator used on the calling thread.
     */
    private List<MatchedEntry> matchedEntries(ConcreteSituation situation,
                                              List<ConcreteMatcher.StaticEntry> entries,
                                              SpawnMethod method,
                                              FishingSetup fishingSetup,
                                              SpawnRuleEvaluator.Session spawnRuleSession) {
        return matchedEntries(situation, entries, method, fishingSetup, spawnRuleSession,
                matcher, weightEvaluator);
    }

    /**
     * Matches candidate entries against one situation. Platform situations are projected to each
     * entry's position type when that type is active. Each surviving entry gets contextual weight
     * = base weight × context multiplier, then goes through spawn-rule evaluation, and the result
     * is multiplied by the position multiplicity. Example: weight 10, multiplier 1.5, rule passes
     * 15, multiplicity 2, giving 30.
     */
    private static List<MatchedEntry> matchedEntries(ConcreteSituation situation,
                                              List<ConcreteMatcher.StaticEntry> entries,
                                              SpawnMethod method,
                                              FishingSetup fishingSetup,
                                              SpawnRuleEvaluator.Session spawnRuleSession,
                                              ConcreteMatcher matcher,
                                              ContextualWeightMultiplierEvaluator weightEvaluator) {
        List<MatchedEntry> matched = new ArrayList<>();
        // Projections are computed once per active position type, not once per entry.
        Map<String, ConcreteSituation> projections = new HashMap<>();
        if (situation.platform()) {
            for (String position : situation.activePositionTypes()) {
                projections.put(position, situation.projectToPosition(position));
            }
        }
        for (ConcreteMatcher.StaticEntry candidate : entries) {
            checkInterrupted();
            SpawnEntry entry = candidate.entry();
            String entryPosition = matcher.projectionPosition(entry);
            ConcreteSituation entrySituation = situation;
            int multiplicity = 1;
            // Non-platform situations, and entries whose position type is not active, use the
            // original situation with multiplicity 1.
            if (situation.platform() && situation.activePositionTypes().contains(entryPosition)) {
                entrySituation = projections.get(entryPosition);
                multiplicity = situation.positionMultiplicity(entryPosition);
            }
            if (entrySituation == null || !matcher.matchesPreparedEntry(entrySituation,
                    candidate, method, fishingSetup)) continue;
            double contextualWeight = entry.weight * weightEvaluator.getMultiplier(
                    entrySituation, entry, method, fishingSetup);
            SpawnRuleEvaluator.EntryResult evaluated = spawnRuleSession.evaluateEntry(
                    entrySituation, entry, contextualWeight);
            // Entries the rules reject, entries with non-positive weight and entries with
            // non-positive multiplicity are dropped from the pool.
            if (!evaluated.allowed() || evaluated.weight() <= 0.0 || multiplicity <= 0) continue;
            matched.add(new MatchedEntry(entry, evaluated.weight() * multiplicity));
        }
        return matched;
    }

    /**
     * fishing is null for non-fishing pools. entries is empty when the target is absent, so
     * callers can skip the pool cheaply.
     */
    private record MatchingPool(FishingSetup fishing, List<MatchedEntry> entries) {}
    private record MatchingResult(ConcreteSituation situation, List<MatchingPool> pools) {}
    /**
     * Carries the worker's rule session so the consumer can merge its verdicts and caveats into
     * the main session.
     */
    private record MatchingBatch(List<MatchingResult> results, SpawnRuleEvaluator.Session rules) {}

    /**
     * Per-worker copies of the matcher, weight evaluator, rule evaluator and entry index, so
     * parallel matching touches none of the calling thread's mutable matching objects.
     */
    private final class MatchingWorker {
        private final ConcreteMatcher localMatcher = new ConcreteMatcher(tagDb);
        private final ContextualWeightMultiplierEvaluator weights =
                new ContextualWeightMultiplierEvaluator(localMatcher);
        private final SpawnRuleEvaluator rules =
                new SpawnRuleEvaluator(spawnDb.getSpawnRules(), tagDb);
        private final EntryCandidateIndex index;

        MatchingWorker(List<SpawnEntry> entries) {
            // beginSearch runs before the index is built, mirroring the order used on the main
            // matcher.
            localMatcher.beginSearch();
            this.index = new EntryCandidateIndex(entries, localMatcher);
        }

        MatchingBatch match(List<ConcreteSituation> batch, SpawnMethod method,
                            List<FishingSetup> fishing, Set<String> targets) {
            // A fresh rule session per batch, returned with the batch for merging.
            SpawnRuleEvaluator.Session ruleSession = rules.newSession();
            List<MatchingResult> results = new ArrayList<>(batch.size());
            for (ConcreteSituation situation : batch) {
                checkInterrupted();
                results.add(matchSituation(situation, method, fishing, targets,
                        localMatcher, index, weights, ruleSession));
            }
            return new MatchingBatch(results, ruleSession);
        }
    }

    /**
     * One pool for non-fishing methods, then one per fishing setup. For non-fishing methods the
     * setup list is empty, so fishing gets only per-setup pools. A situation rejected by the
     * location rule produces no pools at all.
     */
    private static MatchingResult matchSituation(ConcreteSituation situation,
                                                 SpawnMethod method,
                                                 List<FishingSetup> fishingSetups,
                                                 Set<String> targets,
                                                 ConcreteMatcher matcher,
                                                 EntryCandidateIndex index,
                                                 ContextualWeightMultiplierEvaluator weights,
                                                 SpawnRuleEvaluator.Session rules) {
        List<MatchingPool> pools = new ArrayList<>();
        if (!rules.allowsLocation(situation)) return new MatchingResult(situation, pools);
        if (method != SpawnMethod.FISHING) {
            List<MatchedEntry> entries = matchedEntries(situation, index.forSituation(situation),
                    method, null, rules, matcher, weights);
            pools.add(new MatchingPool(null, containsTarget(entries, targets) ? entries : List.of()));
        }
        for (FishingSetup fishing : fishingSetups) {
            List<MatchedEntry> entries = matchedEntries(situation,
                    index.forSituation(situation), method, fishing, rules, matcher, weights);
            pools.add(new MatchingPool(fishing, containsTarget(entries, targets)
                    ? entries : List.of()));
        }
        return new MatchingResult(situation, pools);
    }

    /**
     * Compares lowercased display keys against the target key set.
     */
    private static boolean containsTarget(List<MatchedEntry> entries, Set<String> targetDisplayKeys) {
        return entries.stream().anyMatch(entry -> targetDisplayKeys.contains(
                entry.entry().getDisplayKey().toLowerCase(Locale.ROOT)));
    }

    /**
     * Orders best first: primary score, then finalShare, exactShare, twilight-adjusted score and
     * target yield probability, all descending. Every key is quantized to a long, so doubles that
     * differ only by rounding noise tie and fall through to the next key.
     */
    static Comparator<ContextTrioResult> resultComparator(
            OptimizationObjective objective, HuntMode huntMode) {
        return Comparator
                .comparingLong((ContextTrioResult result) ->
                        primaryRankingScoreKey(result, objective, huntMode)).reversed()
                .thenComparing(Comparator
                        .comparingLong((ContextTrioResult result) ->
                                rankingScoreKey(result.finalShare())).reversed())
                .thenComparing(Comparator
                        .comparingLong((ContextTrioResult result) ->
                                rankingScoreKey(result.exactShare())).reversed())
                .thenComparing(Comparator
                        .comparingLong((ContextTrioResult result) ->
                                rankingScoreKey(availabilityAdjustedScore(result))).reversed())
                .thenComparing(Comparator
                        .comparingLong((ContextTrioResult result) ->
                                rankingScoreKey(result.targetYieldProbability())).reversed());
    }

    /**
     * In spawn mode with the yield objective, scores are compared as the percentage the user sees.
     * Results that display the same value tie and are separated by finalShare.
     */
    private static long primaryRankingScoreKey(ContextTrioResult result,
            OptimizationObjective objective, HuntMode huntMode) {
        double score = availabilityAdjustedScore(result);
        return objective == OptimizationObjective.YIELD && huntMode == HuntMode.SPAWN
                ? displayedPercentScoreKey(score)
                : rankingScoreKey(score);
    }

    /**
     * Rounds at a precision that depends on magnitude, on a common scale of 1/1000 percent.
     * 0.12345 (12.345%) becomes round(123.45) × 100 = 12300; 0.0054321 (0.543%) becomes
     * round(54.321) × 10 = 540; 0.0000123 becomes round(1.23) = 1.
     */
    private static long displayedPercentScoreKey(double score) {
        if (Double.isNaN(score)) return Long.MIN_VALUE;
        if (score == Double.POSITIVE_INFINITY) return Long.MAX_VALUE;
        if (score == Double.NEGATIVE_INFINITY) return Long.MIN_VALUE;
        double percent = score * 100.0;
        if (percent >= 1.0) return Math.round(percent * 10.0) * 100L;
        if (percent >= 0.1) return Math.round(percent * 100.0) * 10L;
        return Math.round(percent * 1_000.0);
    }

    /**
     * Ranks isolation candidates by finalShare (twilight-only results penalized by the
     * availability factor), then raw finalShare, exactShare and effective yield rate, all
     * descending.
     */
    private static Comparator<ContextTrioResult> isolationComparator() {
        return Comparator
                .comparingLong((ContextTrioResult result) -> rankingScoreKey(
                        result.finalShare() * (isTwilightOnly(result)
                                ? TWILIGHT_AVAILABILITY_FACTOR : 1.0))).reversed()
                .thenComparing(Comparator
                        .comparingLong((ContextTrioResult result) ->
                                rankingScoreKey(result.finalShare())).reversed())
                .thenComparing(Comparator
                        .comparingLong((ContextTrioResult result) ->
                                rankingScoreKey(result.exactShare())).reversed())
                .thenComparing(Comparator
                        .comparingLong((ContextTrioResult result) ->
                                rankingScoreKey(result.effectiveYieldRate())).reversed());
    }

    /**
     * Only results with a positive finalShare enter the ranking lists.
     */
    private static void addSituationResults(SituationOptimization optimized,
                                            List<ContextTrioResult> primaryResults,
                                            List<ContextTrioResult> isolationResults) {
        optimized.primary().stream()
                .filter(result -> result.finalShare() > 0.0)
                .forEach(primaryResults::add);
        if (optimized.isolation() != null && optimized.isolation().finalShare() > 0.0) {
            isolationResults.add(optimized.isolation());
        }
    }

    /**
     * Quantizes a score to multiples of 1e-12 and clamps it to the long range. NaN and negative
     * infinity sort lowest, positive infinity highest.
     */
    private static long rankingScoreKey(double score) {
        if (Double.isNaN(score)) return Long.MIN_VALUE;
        if (score == Double.POSITIVE_INFINITY) return Long.MAX_VALUE;
        if (score == Double.NEGATIVE_INFINITY) return Long.MIN_VALUE;
        double scaled = score / SCORE_RELATIVE_EPSILON;
        if (scaled >= Long.MAX_VALUE) return Long.MAX_VALUE;
        if (scaled <= Long.MIN_VALUE) return Long.MIN_VALUE;
        return Math.round(scaled);
    }

    /**
     * Multiplier applied to scores of results available only at dawn or dusk, both in ranking and
     * in isolation ranking.
     */
    private static final double TWILIGHT_AVAILABILITY_FACTOR = 0.17_109_360_688_770_836;

    private static double availabilityAdjustedScore(ContextTrioResult result) {
        return result.objectiveScore() * (isTwilightOnly(result) ? TWILIGHT_AVAILABILITY_FACTOR : 1.0);
    }

    /**
     * True only when the availability has at least one time label and every label is "aube" or
     * "crépuscule", ignoring case. An empty label set counts as not twilight-only.
     */
    private static boolean isTwilightOnly(ContextTrioResult result) {
        Set<String> times = result.availability().timeLabels();
        return !times.isEmpty() && times.stream().allMatch(time ->
                "aube".equalsIgnoreCase(time) || "crépuscule".equalsIgnoreCase(time));
    }

    /**
     * Two fixed replacements for a twilight anchor: "jour" at tick 6000 with no sky darkening, and
     * "nuit" at tick 18000 with 11 levels of darkening.
     */
    static List<ConcreteSituation> durableTimeVariants(ConcreteSituation source) {
        if (source == null) return List.of();
        return List.of(
                withTime(source, "jour", 6000, 0),
                withTime(source, "nuit", 18000, 11));
    }

    /**
     * Copies the situation with a new time label and tick. Light becomes max(0, skyLight −
     * skyDarkness), so sky light 15 at night gives 4 and sky light 5 gives 0. Every other field is
     * kept.
     */
    private static ConcreteSituation withTime(ConcreteSituation source, String label,
            int tick, int skyDarkness) {
        int light = Math.max(0, source.skyLight() - skyDarkness);
        return new ConcreteSituation(source.biome(), source.dimension(), label, tick,
                source.raining(), source.thundering(), source.positionType(),
                source.y(), source.canSeeSky(), source.skyLight(), light,
                source.baseBlock(), source.nearbyBlocks(), source.fluid(), source.fluidSource(),
                source.x(), source.z(), source.height(), source.depth(), source.markers(),
                source.moonPhase(), source.structure(), source.slimeChunk(), source.platform(),
                source.yConstrained(), source.platformFloorBlock(), source.fluidColumnDepth(),
                source.activePositionTypes(), source.minY(), source.maxY(),
                source.equivalentBiomes(), source.equivalentFloorBlocks());
    }

    /**
     * Identifies a setup context independently of later grouping. The situation is reduced to its
     * own biome with an empty floor list, and the fishing fields default to "" and 0 for
     * non-fishing results.
     */
    private static SetupContextKey setupContextKey(ContextTrioResult result) {
        FishingSetup fishing = result.fishingSetup();
        return new SetupContextKey(
                result.situation().withEquivalentBiomes(Set.of(result.situation().biome()))
                        .withEquivalentFloorBlocks(List.of()),
                fishing != null ? fishing.rodType() : "",
                fishing != null ? fishing.rodItem() : "",
                fishing != null ? fishing.baitRarityLevel() : 0,
                fishing != null ? fishing.baitItem() : "");
    }

    /**
     * For each displayed location, its special profile variants are rebound to the location's
     * merged biome list, floor list and availability, so the trade-offs describe the place that is
     * shown. A location without a profile gets an empty variant list.
     */
    private static List<SpecialTradeoffGroup> buildSpecialTradeoffs(
            List<ContextTrioResult> locations,
            Map<SetupContextKey, List<ContextTrioResult>> profiles) {
        List<SpecialTradeoffGroup> groups = new ArrayList<>();
        for (ContextTrioResult location : locations) {
            SetupContextKey key = setupContextKey(location);
            List<ContextTrioResult> variants = profiles.getOrDefault(key, List.of()).stream()
                    .map(result -> result.withSituation(result.situation()
                            .withEquivalentBiomes(location.situation().equivalentBiomes())
                            .withEquivalentFloorBlocks(location.situation().equivalentFloorBlocks()))
                            .withAvailability(location.availability()))
                    .toList();
            groups.add(new SpecialTradeoffGroup(location.situation(), variants));
        }
        return List.copyOf(groups);
    }

    /**
     * The input is sorted by ranking, so putIfAbsent keeps the best result for each
     * special-ingredient count. The TreeMap then lists the profiles by ascending count.
     */
    private static Map<SetupContextKey, List<ContextTrioResult>> specialProfiles(
            List<ContextTrioResult> rawResults) {
        Map<SetupContextKey, Map<Integer, ContextTrioResult>> indexed = new HashMap<>();
        for (ContextTrioResult result : rawResults) {
            indexed.computeIfAbsent(setupContextKey(result), ignored -> new TreeMap<>())
                    .putIfAbsent(result.specialIngredientCount(), result);
        }
        Map<SetupContextKey, List<ContextTrioResult>> profiles = new HashMap<>();
        indexed.forEach((key, values) -> profiles.put(key, List.copyOf(values.values())));
        return profiles;
    }

    /**
     * For each active constraint, finds the best result with only that constraint lifted and
     * reports shares and yield probabilities side by side. A missing result on either side reports
     * 0.
     */
    private static List<ConstraintImpact> constraintImpacts(
            List<ContextTrioResult> allResults, ContextTrioResult constrainedBest,
            SearchConstraints constraints, Comparator<ContextTrioResult> ranking) {
        List<ConstraintImpact> out = new ArrayList<>();
        for (SearchConstraints.Kind kind : constraints.activeKinds()) {
            SearchConstraints relaxed = constraints.without(kind);
            // min(ranking) returns the best result because the comparator orders best first.
            ContextTrioResult relaxedBest = allResults.stream()
                    .filter(result -> relaxed.allows(result.situation()))
                    .min(ranking)
                    .orElse(null);
            out.add(new ConstraintImpact(kind, kind.label(),
                    constrainedBest != null ? constrainedBest.finalShare() : 0.0,
                    relaxedBest != null ? relaxedBest.finalShare() : 0.0,
                    constrainedBest != null ? constrainedBest.targetYieldProbability() : 0.0,
                    relaxedBest != null ? relaxedBest.targetYieldProbability() : 0.0));
        }
        return List.copyOf(out);
    }

    /**
     * Maps caveat text to diagnostic codes by substring; the first matching branch wins. A caveat
     * containing both "spawn_rule" and "inconnu" becomes PARTIAL_SPAWN_RULE_SUPPORT. Caveats
     * matching no branch stay in the caveat list without a diagnostic.
     */
    private static List<OptimizationDiagnostic> diagnostics(List<String> caveats) {
        List<OptimizationDiagnostic> out = new ArrayList<>();
        for (String caveat : caveats) {
            if (caveat == null || caveat.isBlank()) continue;
            if (caveat.contains("couverture équitable")
                    || caveat.contains("situations plafonné")
                    || caveat.contains("échantillonnés par branche")) {
                out.add(new OptimizationDiagnostic(OptimizationDiagnostic.Severity.WARNING,
                        "PARTIAL_COVERAGE", caveat,
                        "La recherche complète se poursuit automatiquement."));
            } else if (caveat.contains("spawn_rule")) {
                out.add(new OptimizationDiagnostic(OptimizationDiagnostic.Severity.WARNING,
                        "PARTIAL_SPAWN_RULE_SUPPORT", caveat,
                        "Vérifiez la règle indiquée : les composants natifs sont simulés, mais pas les extensions d'addon ni les propriétés ou variables non reconstructibles."));
            } else if (caveat.contains("non simulé") || caveat.contains("non simulée")) {
                out.add(new OptimizationDiagnostic(OptimizationDiagnostic.Severity.WARNING,
                        "PARTIAL_DATA_MODEL", caveat,
                        "Le setup est un meilleur résultat trouvé avec les champs compris, pas une garantie d'optimalité."));
            } else if (caveat.contains("inconnu") || caveat.contains("non résolu")
                    || caveat.contains("non chargé")) {
                // A dedicated hint is given for the named nether tag. Every other unresolved
                // reference gets the generic hint about loading the providing mod or datapack.
                String action = caveat.contains("#cobblemon:is_nether")
                        ? "Ce tag n'existe pas dans les données actives : la règle de spawn ne peut pas s'appliquer tant que son datapack ne le définit pas."
                        : "Vérifiez que le mod ou datapack fournisseur est chargé.";
                out.add(new OptimizationDiagnostic(OptimizationDiagnostic.Severity.WARNING,
                        "UNRESOLVED_DATA", caveat, action));
            }
        }
        return out;
    }

    private record EvaluatedSituation(ConcreteSituation situation, FishingSetup fishing) {}

    /**
     * The set is cleared once it reaches 65,536 pairs to bound memory. After a clear, earlier
     * pairs can be evaluated again.
     */
    private static boolean firstVisit(Set<EvaluatedSituation> seen,
                                      ConcreteSituation situation,
                                      FishingSetup fishing) {
        if (seen.size() >= 65_536) seen.clear();
        return seen.add(new EvaluatedSituation(situation, fishing));
    }

    /**
     * The bait mode is either the crafted-bait marker or the raw bait item, plus the rarity level,
     * for example "cobblemon:poke_bait|rarity=2". Rod type and rod item are not part of the key,
     * so setups that differ only in rods share cached results, which are then rebound to the
     * actual setup.
     */
    private PoolOptimizationKey fishingOptimizationKey(List<MatchedEntry> entries,
                                                          FishingSetup fishingSetup) {
        String baitMode = (fishingSetup.usesCraftedBait()
                ? "cobblemon:poke_bait" : fishingSetup.baitItem())
                + "|rarity=" + fishingSetup.baitRarityLevel();
        return poolOptimizationKey(entries, baitMode);
    }

    private PoolOptimizationKey pokeSnackOptimizationKey(List<MatchedEntry> entries) {
        return poolOptimizationKey(entries, "poke_snack");
    }

    /**
     * Orders entries by every key field, so any permutation of the same pool sorts to the same
     * list and produces equal keys.
     */
    private static final Comparator<PoolEntryKey> POOL_ENTRY_ORDER = Comparator
            .comparing(PoolEntryKey::species)
            .thenComparing(PoolEntryKey::bucket)
            .thenComparingLong(PoolEntryKey::baseWeightBits)
            .thenComparingLong(PoolEntryKey::contextualWeightBits)
            .thenComparing(PoolEntryKey::eventKey)
            .thenComparingLong(PoolEntryKey::expectedCountBits)
            .thenComparing(PoolEntryKey::baitAffectsWeight);

    /**
     * Builds an order-independent key for a matched pool. A cached canonical list is reused for an
     * identical entry list. Otherwise each entry's template yields a key carrying the contextual
     * weight bits, and the keys are sorted and frozen.
     */
    private PoolOptimizationKey poolOptimizationKey(List<MatchedEntry> entries,
                                                       String baitMode) {
        List<PoolEntryKey> cached = canonicalPools.get(entries);
        if (cached != null) return new PoolOptimizationKey(cached, baitMode);
        List<PoolEntryKey> pool = new ArrayList<>(entries.size());
        for (MatchedEntry matched : entries) {
            PoolEntryTemplate template = poolEntryTemplates.computeIfAbsent(
                    matched.entry(), PoolEntryTemplate::new);
            pool.add(template.withWeight(Double.doubleToLongBits(matched.contextualWeight())));
        }
        pool.sort(POOL_ENTRY_ORDER);
        // The immutable copy keeps the key stable once it is stored in cache maps.
        List<PoolEntryKey> canonical = List.copyOf(pool);
        canonicalPools.retain(entries, canonical);
        return new PoolOptimizationKey(canonical, baitMode);
    }

    /**
     * An access-ordered LinkedHashMap (third constructor argument true), so iteration starts at
     * the least recently used pool. Retention is bounded to fewer than 2,048 pools and 100,000
     * retained entries in total.
     */
    private static final class CanonicalPoolCache
            extends LinkedHashMap<List<MatchedEntry>, List<PoolEntryKey>> {
        private int retainedEntries;

        CanonicalPoolCache() {
            super(16, .75f, true);
        }

        /**
         * A pool larger than 100,000 entries is never cached. Otherwise least recently used pools
         * are evicted until the new one fits, and the key is stored as a copy so later changes by
         * the caller cannot alter it.
         */
        void retain(List<MatchedEntry> entries, List<PoolEntryKey> canonical) {
            if (entries.size() > 100_000) return;
            while (!isEmpty() && (size() >= 2_048
                    || retainedEntries + entries.size() > 100_000)) {
                List<MatchedEntry> oldest = keySet().iterator().next();
                retainedEntries -= oldest.size();
                remove(oldest);
            }
            put(List.copyOf(entries), canonical);
            retainedEntries += entries.size();
        }

        /**
         * Also resets the retained-entry counter so the size budget starts from zero.
         */
        @Override
        public void clear() {
            super.clear();
            retainedEntries = 0;
        }
    }

    /**
     * Holds one entry's base key, with the contextual weight equal to the base weight. The event
     * key is blank when the bait affects the weight. last remembers the most recent weight variant
     * so repeated weights reuse one key object.
     */
    private static final class PoolEntryTemplate {
        private final PoolEntryKey base;
        private PoolEntryKey last;

        PoolEntryTemplate(SpawnEntry entry) {
            long weight = Double.doubleToLongBits(entry.weight);
            this.base = new PoolEntryKey(entry.getDisplayKey().toLowerCase(Locale.ROOT),
                    SpawnBucketConfig.normalize(entry.bucket), weight, weight,
                    entry.baitAffectsWeight ? "" : entry.spawnEventKey,
                    Double.doubleToLongBits(entry.expectedSpawnCount), entry.baitAffectsWeight);
            this.last = base;
        }

        /**
         * Compares raw bit patterns. For example, base weight 10.0 with contextual weight 10.0
         * returns the base key unchanged.
         */
        PoolEntryKey withWeight(long weight) {
            if (base.contextualWeightBits() == weight) return base;
            if (last.contextualWeightBits() == weight) return last;
            last = new PoolEntryKey(base.species(), base.bucket(), base.baseWeightBits(),
                    weight, base.eventKey(), base.expectedCountBits(), base.baitAffectsWeight());
            return last;
        }
    }

    /**
     * Rebinds every cached primary result, and the isolation result if present, to another
     * situation and fishing setup.
     */
    private static SituationOptimization reuseOptimization(
            SituationOptimization cached, ConcreteSituation situation,
            FishingSetup fishingSetup, OptimizationObjective objective,
            HuntMode huntMode, IvStat ivStat) {
        List<ContextTrioResult> primary = cached.primary().stream()
                .map(result -> reuseOptimizationResult(result, situation, fishingSetup,
                        objective, huntMode, ivStat))
                .toList();
        ContextTrioResult isolation = cached.isolation() != null
                ? reuseOptimizationResult(cached.isolation(), situation, fishingSetup,
                objective, huntMode, ivStat)
                : null;
        return new SituationOptimization(primary, isolation);
    }

    /**
     * Keeps all cached numbers but swaps in the situation and the fishing setup, keeping the
     * cached luck level because luck is searched per pool. The practical score of non-special
     * hunts is recomputed because it penalizes situation requirements, and availability is rebuilt
     * from the new situation.
     */
    private static ContextTrioResult reuseOptimizationResult(
            ContextTrioResult cached, ConcreteSituation situation,
            FishingSetup fishingSetup, OptimizationObjective objective,
            HuntMode huntMode, IvStat ivStat) {
        FishingSetup selectedSetup = fishingSetup != null
                ? new FishingSetup(fishingSetup.rodType(), fishingSetup.rodItem(),
                fishingSetup.baitRarityLevel(), cached.fishingSetup().luckOfTheSeaLevel(),
                fishingSetup.baitItem())
                : null;
        double objectiveScore = !huntMode.isSpecial()
                && objective == OptimizationObjective.PRACTICAL
                ? practicalResultScore(cached.finalShare(), cached.targetYieldProbability(),
                situation)
                : cached.objectiveScore();
        return new ContextTrioResult(situation, cached.item1(), cached.item2(), cached.item3(),
                cached.finalShare(), cached.exactShare(), cached.targetFinalWeight(),
                cached.totalFinalWeight(), cached.targetWeightBefore(), cached.totalWeightBefore(),
                cached.targetBucket(), cached.targetBaitMultiplier(), cached.spawnRateRetained(),
                cached.targetRateMultiplier(), cached.targetYieldProbability(),
                cached.effectiveYieldRate(), objectiveScore, cached.method(), selectedSetup,
                cached.pokemonEncounterChance(), cached.biteTimeMultiplier(), cached.rarityTier(),
                cached.huntMode(), ivStat, cached.targetScope(), cached.specialIngredientCount(),
                cached.specialFactor(), cached.specialOutcomeRate(), cached.specialYieldScore(),
                cached.targetContextualMultiplier(), cached.competitorContextualMultipliers(),
                cached.targetBaitContributions(), cached.competitorBaitContributions(),
                cached.contributors(), SetupAvailability.from(situation));
    }

    /**
     * Buckets results by a construction that ignores time, weather, moon phase, Y and visible
     * light, together with their outcome. Within each bucket, results merge until no pair is
     * mergeable. Survivors are re-sorted by ranking.
     */
    static List<ContextTrioResult> groupEquivalentSetups(
            List<ContextTrioResult> sortedResults, Comparator<ContextTrioResult> ranking) {
        Map<MergeBucket, List<Integer>> buckets = new LinkedHashMap<>();
        for (int i = 0; i < sortedResults.size(); i++) {
            checkInterrupted();
            buckets.computeIfAbsent(mergeBucket(sortedResults.get(i)),
                    ignored -> new ArrayList<>()).add(i);
        }
        // Merged-away slots are set to null in this array and dropped when the list is rebuilt.
        ContextTrioResult[] survivors = sortedResults.toArray(ContextTrioResult[]::new);
        for (List<Integer> bucket : buckets.values()) {
            mergeBucketInOrder(bucket, survivors, ranking);
        }
        List<ContextTrioResult> groups = new ArrayList<>();
        for (ContextTrioResult result : survivors) if (result != null) groups.add(result);
        groups.sort(ranking);
        return List.copyOf(groups);
    }

    /**
     * partners[i] is the position of the first later mergeable result in the bucket, or -1. Each
     * round merges the lowest i that has a partner with that partner j, marks j as dead, then
     * repairs the partner links the merge may have changed.
     */
    private static void mergeBucketInOrder(List<Integer> indices,
            ContextTrioResult[] groups, Comparator<ContextTrioResult> ranking) {
        int[] partners = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            partners[i] = nextMergePartner(i, i + 1, indices, groups);
        }
        while (true) {
            checkInterrupted();
            int i = 0;
            while (i < partners.length && partners[i] < 0) i++;
            if (i == partners.length) break;
            int j = partners[i];
            ContextTrioResult first = groups[indices.get(i)];
            ContextTrioResult second = groups[indices.get(j)];
            // A comparison of 0 or less means the first result ranks no worse, so it becomes the
            // representative.
            ContextTrioResult representative = ranking.compare(first, second) <= 0
                    ? first : second;
            // When altitudes and availability are compatible, the availabilities merge. Otherwise
            // the pair was mergeable only through touching Y ranges, and the representative gets
            // the widened altitude.
            groups[indices.get(i)] = sameAltitude(first.situation(), second.situation())
                    && first.availability().canMergeWith(second.availability())
                    ? representative.withAvailability(first.availability().merge(second.availability()))
                    : representative.withSituation(mergeAltitude(first.situation(),
                            second.situation(), first.method()));
            groups[indices.get(j)] = null;
            partners[j] = -1;
            // Every earlier k had no partner (i is the lowest with one), but the merged result at
            // i may now be mergeable with them.
            for (int k = 0; k < i; k++) {
                if (groups[indices.get(k)] != null
                        && canMergeInBucket(groups[indices.get(k)], groups[indices.get(i)])) {
                    partners[k] = i;
                }
            }
            partners[i] = nextMergePartner(i, i + 1, indices, groups);
            // Results between i and j that pointed at the removed j rescan from j + 1.
            for (int k = i + 1; k < j; k++) {
                if (partners[k] == j) partners[k] = nextMergePartner(k, j + 1, indices, groups);
            }
        }
    }

    /**
     * Linear scan for the first live result after start that can merge with position i. Returns -1
     * when none exists.
     */
    private static int nextMergePartner(int i, int start, List<Integer> indices,
            ContextTrioResult[] groups) {
        for (int j = start; j < indices.size(); j++) {
            checkInterrupted();
            if (groups[indices.get(j)] != null
                    && canMergeInBucket(groups[indices.get(i)], groups[indices.get(j)])) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Mergeable when altitude is identical and availabilities can merge. Fishing and PokéSnack
     * results also merge with equal availability when their Y ranges overlap or touch: [40, 60]
     * and [61, 80] merge because 60 + 1 ≥ 61, while [40, 59] and [61, 80] do not. Long arithmetic
     * keeps the +1 from overflowing.
     */
    private static boolean canMergeInBucket(ContextTrioResult first, ContextTrioResult second) {
        if (sameAltitude(first.situation(), second.situation())
                && first.availability().canMergeWith(second.availability())) return true;
        if ((first.method() == SpawnMethod.FISHING
                || first.method() == SpawnMethod.POKE_SNACK)
                && first.availability().equals(second.availability())) {
            return first.situation().maxY() + 1L >= second.situation().minY()
                    && second.situation().maxY() + 1L >= first.situation().minY();
        }
        return false;
    }

    private static boolean sameAltitude(ConcreteSituation first, ConcreteSituation second) {
        return first.y() == second.y() && first.minY() == second.minY()
                && first.maxY() == second.maxY()
                && first.yConstrained() == second.yConstrained();
    }

    private static MergeBucket mergeBucket(ContextTrioResult result) {
        return mergeBucket(result, false);
    }

    /**
     * Blanks time, tick, weather, Y, moon phase, the Y constraint flag, the Y range and the floor
     * list. Light is blanked when the sky is visible. With ignoreBiome the biome and the
     * equivalent biome set are blanked as well, so results differing only in these fields fall
     * into one bucket.
     */
    private static MergeBucket mergeBucket(ContextTrioResult result, boolean ignoreBiome) {
        ConcreteSituation situation = result.situation();
        ConcreteSituation construction = new ConcreteSituation(
                ignoreBiome ? "" : situation.biome(), situation.dimension(), "",
                0, false, false, situation.positionType(), 0,
                situation.canSeeSky(), situation.skyLight(),
                situation.canSeeSky() ? 0 : situation.light(),
                situation.baseBlock(), situation.nearbyBlocks(), situation.fluid(),
                situation.fluidSource(), situation.x(), situation.z(),
                situation.height(), situation.depth(), situation.markers(), null,
                situation.structure(), situation.slimeChunk(), situation.platform(), false,
                situation.platformFloorBlock(), situation.fluidColumnDepth(),
                situation.activePositionTypes(), 0, 0,
                ignoreBiome ? Set.of("") : situation.equivalentBiomes(), List.of());
        return new MergeBucket(construction, new OutcomeKey(result));
    }

    private record MergeBucket(ConcreteSituation construction, OutcomeKey outcome) {}

    /**
     * Hashes the items, bucket, method, setup, hunt mode, scope and seven share values. Equality
     * uses sameRecipeAndOutcome, which compares a superset of these fields with the same bitwise
     * double rule, so equal keys always hash equally. The hash is precomputed because keys are
     * probed repeatedly.
     */
    private static final class OutcomeKey {
        private final ContextTrioResult result;
        private final int hash;

        OutcomeKey(ContextTrioResult result) {
            this.result = result;
            int hashValue = Objects.hash(result.item1(), result.item2(), result.item3(),
                    result.targetBucket(), result.method(), result.fishingSetup(),
                    result.huntMode(), result.targetScope());
            hashValue = 31 * hashValue + Double.hashCode(result.finalShare());
            hashValue = 31 * hashValue + Double.hashCode(result.exactShare());
            hashValue = 31 * hashValue + Double.hashCode(result.targetFinalWeight());
            hashValue = 31 * hashValue + Double.hashCode(result.totalFinalWeight());
            hashValue = 31 * hashValue + Double.hashCode(result.targetWeightBefore());
            hashValue = 31 * hashValue + Double.hashCode(result.totalWeightBefore());
            hashValue = 31 * hashValue + Double.hashCode(result.targetYieldProbability());
            this.hash = hashValue;
        }

        @Override
        public int hashCode() { return hash; }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof OutcomeKey key
                    && sameRecipeAndOutcome(result, key.result);
        }
    }

    /**
     * Results whose floor (the platform floor for platforms, otherwise the base block) appears in
     * their own equivalent floor list are keyed without that floor. The first compatible group
     * absorbs each such result, its floors are unioned, and the better-ranked situation is kept.
     * Every other result passes through unchanged.
     */
    static List<ContextTrioResult> groupEquivalentFloors(List<ContextTrioResult> results,
            Comparator<ContextTrioResult> ranking,
            Function<ContextTrioResult, List<ContextTrioResult>> specialVariants) {
        Map<FloorMergeKey, List<Integer>> buckets = new HashMap<>();
        List<ContextTrioResult> grouped = new ArrayList<>();
        for (ContextTrioResult result : results) {
            checkInterrupted();
            ConcreteSituation situation = result.situation();
            String floor = situation.platform()
                    ? situation.platformFloorBlock() : situation.baseBlock();
            // A null floor, or a floor not listed as equivalent, means the result cannot be
            // grouped by floor.
            if (floor == null || !situation.equivalentFloorBlocks().contains(floor)) {
                grouped.add(result);
                continue;
            }
            // floorNearby records whether the floor also appeared among the nearby blocks, so a
            // floor that also sits nearby never merges with one that does not.
            Set<String> nearby = new HashSet<>(situation.nearbyBlocks());
            boolean floorNearby = nearby.remove(floor);
            ConcreteSituation construction = new ConcreteSituation(
                    situation.biome(), situation.dimension(), "", 0, false, false,
                    situation.positionType(), situation.y(), situation.canSeeSky(),
                    situation.skyLight(),
                    situation.canSeeSky() ? 0 : situation.light(),
                    Objects.equals(situation.baseBlock(), floor)
                            ? null : situation.baseBlock(), nearby,
                    situation.fluid(), situation.fluidSource(),
                    situation.x(), situation.z(), situation.height(), situation.depth(),
                    situation.markers(), null, situation.structure(), situation.slimeChunk(),
                    situation.platform(), situation.yConstrained(),
                    Objects.equals(situation.platformFloorBlock(), floor)
                            ? null : situation.platformFloorBlock(),
                    situation.fluidColumnDepth(), situation.activePositionTypes(),
                    situation.minY(), situation.maxY(), situation.equivalentBiomes(),
                    List.of());
            // The objective score and IV stat are part of the key, so floors merge only when they
            // score identically.
            FloorMergeKey key = new FloorMergeKey(construction, new OutcomeKey(result),
                    result.availability(), floorNearby, result.ivStat(),
                    result.objectiveScore());
            List<Integer> candidates = buckets.computeIfAbsent(key, ignored -> new ArrayList<>());
            int matching = -1;
            for (int index : candidates) {
                ContextTrioResult existing = grouped.get(index);
                // Special hunts additionally require identical special profiles for the two
                // locations.
                if (result.huntMode().isSpecial() && !sameSpecialProfiles(
                        specialVariants.apply(existing), specialVariants.apply(result))) continue;
                matching = index;
                break;
            }
            if (matching < 0) {
                candidates.add(grouped.size());
                grouped.add(result);
                continue;
            }
            ContextTrioResult existing = grouped.get(matching);
            // A TreeSet keeps the merged floor ids sorted alphabetically.
            Set<String> floors = new TreeSet<>(existing.situation().equivalentFloorBlocks());
            floors.addAll(situation.equivalentFloorBlocks());
            ContextTrioResult representative = ranking.compare(existing, result) <= 0
                    ? existing : result;
            // The representative keeps its own situation, so a better-ranked newcomer replaces the
            // stored situation while the union of floors is carried over.
            grouped.set(matching, representative.withSituation(
                    representative.situation().withEquivalentFloorBlocks(floors)));
        }
        grouped.sort(ranking);
        return List.copyOf(grouped);
    }

    private record FloorMergeKey(ConcreteSituation construction, OutcomeKey outcome,
                                 SetupAvailability availability, boolean floorNearby,
                                 IvStat ivStat, double objectiveScore) {}

    /**
     * Groups locations that differ only by biome, with the same altitude, floor list and
     * availability. The input is sorted, so the first location seen stays the representative and
     * later ones only add their biomes in insertion order.
     */
    static List<ContextTrioResult> groupEquivalentBiomes(
            List<ContextTrioResult> results, Comparator<ContextTrioResult> ranking,
            Function<ContextTrioResult, List<ContextTrioResult>> specialVariants) {
        Map<BiomeMergeKey, List<Integer>> buckets = new HashMap<>();
        List<ContextTrioResult> grouped = new ArrayList<>();
        for (ContextTrioResult result : results) {
            checkInterrupted();
            ConcreteSituation situation = result.situation();
            BiomeMergeKey key = new BiomeMergeKey(mergeBucket(result, true),
                    situation.y(), situation.minY(), situation.maxY(),
                    situation.yConstrained(), situation.equivalentFloorBlocks(),
                    result.availability());
            List<Integer> candidates = buckets.computeIfAbsent(key, ignored -> new ArrayList<>());
            int matching = -1;
            for (int index : candidates) {
                ContextTrioResult existing = grouped.get(index);
                if (!sameRecipeAndOutcome(existing, result)) continue;
                if (result.huntMode().isSpecial() && !sameSpecialProfiles(
                        specialVariants.apply(existing), specialVariants.apply(result))) continue;
                matching = index;
                break;
            }
            if (matching < 0) {
                candidates.add(grouped.size());
                grouped.add(result);
                continue;
            }
            ContextTrioResult existing = grouped.get(matching);
            Set<String> biomes = new LinkedHashSet<>(existing.situation().equivalentBiomes());
            biomes.addAll(situation.equivalentBiomes());
            grouped.set(matching,
                    existing.withSituation(existing.situation().withEquivalentBiomes(biomes)));
        }
        grouped.sort(ranking);
        return List.copyOf(grouped);
    }

    /**
     * Empty profiles never match, so special-hunt locations without a profile never merge.
     * Otherwise the profiles must have the same length and pairwise identical outcomes.
     */
    private static boolean sameSpecialProfiles(List<ContextTrioResult> first,
                                               List<ContextTrioResult> second) {
        if (first.isEmpty() || first.size() != second.size()) return false;
        for (int index = 0; index < first.size(); index++) {
            if (!sameRecipeAndOutcome(first.get(index), second.get(index))) return false;
        }
        return true;
    }

    private record BiomeMergeKey(MergeBucket mergeBucket, int y, int minY, int maxY,
                                 boolean constrained, List<String> floorBlocks,
                                 SetupAvailability availability) {}

    /**
     * Same static location and same recipe and outcome. Used to find the isolation result among
     * the displayed locations.
     */
    private static boolean sameSetupAndOutcome(ContextTrioResult first, ContextTrioResult second) {
        return sameStaticSituation(first.situation(), second.situation())
                && sameRecipeAndOutcome(first, second);
    }

    /**
     * Compares every result field except the situation, objective score, IV stat and availability.
     * Doubles are compared bitwise through sameDouble.
     */
    private static boolean sameRecipeAndOutcome(ContextTrioResult first,
                                                ContextTrioResult second) {
        return Objects.equals(first.item1(), second.item1())
                && Objects.equals(first.item2(), second.item2())
                && Objects.equals(first.item3(), second.item3())
                && sameDouble(first.finalShare(), second.finalShare())
                && sameDouble(first.exactShare(), second.exactShare())
                && sameDouble(first.targetFinalWeight(), second.targetFinalWeight())
                && sameDouble(first.totalFinalWeight(), second.totalFinalWeight())
                && sameDouble(first.targetWeightBefore(), second.targetWeightBefore())
                && sameDouble(first.totalWeightBefore(), second.totalWeightBefore())
                && Objects.equals(first.targetBucket(), second.targetBucket())
                && sameDouble(first.targetBaitMultiplier(), second.targetBaitMultiplier())
                && sameDouble(first.spawnRateRetained(), second.spawnRateRetained())
                && sameDouble(first.targetRateMultiplier(), second.targetRateMultiplier())
                && sameDouble(first.targetYieldProbability(), second.targetYieldProbability())
                && sameDouble(first.effectiveYieldRate(), second.effectiveYieldRate())
                && first.method() == second.method()
                && Objects.equals(first.fishingSetup(), second.fishingSetup())
                && sameDouble(first.pokemonEncounterChance(), second.pokemonEncounterChance())
                && sameDouble(first.biteTimeMultiplier(), second.biteTimeMultiplier())
                && first.rarityTier() == second.rarityTier()
                && first.huntMode() == second.huntMode()
                && first.targetScope() == second.targetScope()
                && first.specialIngredientCount() == second.specialIngredientCount()
                && sameDouble(first.specialFactor(), second.specialFactor())
                && sameDouble(first.specialOutcomeRate(), second.specialOutcomeRate())
                && sameDouble(first.specialYieldScore(), second.specialYieldScore())
                && sameDouble(first.targetContextualMultiplier(), second.targetContextualMultiplier())
                && Objects.equals(first.competitorContextualMultipliers(),
                second.competitorContextualMultipliers())
                && Objects.equals(first.targetBaitContributions(), second.targetBaitContributions())
                && Objects.equals(first.competitorBaitContributions(),
                second.competitorBaitContributions())
                && sameContributors(first.contributors(), second.contributors());
    }

    private static boolean canMergeAltitude(ContextTrioResult first, ContextTrioResult second) {
        if (first.method() != SpawnMethod.FISHING && first.method() != SpawnMethod.POKE_SNACK)
            return false;
        if (first.method() != second.method()
                || !first.availability().equals(second.availability())
                || !sameStaticSituationIgnoringAltitude(first.situation(), second.situation()))
            return false;
        return first.situation().maxY() + 1L >= second.situation().minY()
                && second.situation().maxY() + 1L >= first.situation().minY();
    }

    /**
     * Takes the union of both Y ranges. The representative Y is 60 for fishing and 70 otherwise,
     * clamped into that range: [80, 120] gives 80, [-20, 50] for fishing gives 50, [0, 100] for
     * fishing gives 60. The range counts as constrained when it is narrower than -64..319. All
     * other fields come from the first situation.
     */
    private static ConcreteSituation mergeAltitude(ConcreteSituation first,
                                                   ConcreteSituation second, SpawnMethod method) {
        int minY = Math.min(first.minY(), second.minY());
        int maxY = Math.max(first.maxY(), second.maxY());
        int preferredY = method == SpawnMethod.FISHING ? 60 : 70;
        int representativeY = Math.max(minY, Math.min(preferredY, maxY));
        boolean constrained = minY > -64 || maxY < 319;
        return new ConcreteSituation(first.biome(), first.dimension(), first.timeLabel(),
                first.timeTick(), first.raining(), first.thundering(), first.positionType(),
                representativeY, first.canSeeSky(), first.skyLight(), first.light(),
                first.baseBlock(), first.nearbyBlocks(), first.fluid(), first.fluidSource(),
                first.x(), first.z(), first.height(), first.depth(), first.markers(),
                first.moonPhase(), first.structure(), first.slimeChunk(), first.platform(),
                constrained, first.platformFloorBlock(), first.fluidColumnDepth(),
                first.activePositionTypes(), minY, maxY, first.equivalentBiomes(),
                first.equivalentFloorBlocks());
    }

    private static boolean sameStaticSituationIgnoringAltitude(
            ConcreteSituation first, ConcreteSituation second) {
        if (first == null || second == null) return first == second;
        boolean sameVisibleLight = first.canSeeSky() && second.canSeeSky()
                || first.light() == second.light();
        return Objects.equals(first.biome(), second.biome())
                && Objects.equals(first.dimension(), second.dimension())
                && Objects.equals(first.positionType(), second.positionType())
                && first.canSeeSky() == second.canSeeSky()
                && first.skyLight() == second.skyLight()
                && sameVisibleLight
                && Objects.equals(first.baseBlock(), second.baseBlock())
                && Objects.equals(first.nearbyBlocks(), second.nearbyBlocks())
                && Objects.equals(first.fluid(), second.fluid())
                && first.fluidSource() == second.fluidSource()
                && first.x() == second.x()
                && first.z() == second.z()
                && first.height() == second.height()
                && first.depth() == second.depth()
                && Objects.equals(first.markers(), second.markers())
                && Objects.equals(first.structure(), second.structure())
                && first.slimeChunk() == second.slimeChunk()
                && first.platform() == second.platform()
                && Objects.equals(first.equivalentBiomes(), second.equivalentBiomes())
                && Objects.equals(first.platformFloorBlock(), second.platformFloorBlock())
                && first.fluidColumnDepth() == second.fluidColumnDepth()
                && Objects.equals(first.activePositionTypes(), second.activePositionTypes());
    }

    /**
     * Compares location fields, including Y and the Y range, but ignores time, weather, moon phase
     * and the floor list. Light is compared only when at least one side cannot see the sky, so two
     * open-sky situations with light 15 and 4 still count as the same.
     */
    private static boolean sameStaticSituation(ConcreteSituation first, ConcreteSituation second) {
        if (first == null || second == null) return first == second;
        boolean sameVisibleLight = first.canSeeSky() && second.canSeeSky()
                || first.light() == second.light();
        return Objects.equals(first.biome(), second.biome())
                && Objects.equals(first.dimension(), second.dimension())
                && Objects.equals(first.positionType(), second.positionType())
                && first.y() == second.y()
                && first.canSeeSky() == second.canSeeSky()
                && first.skyLight() == second.skyLight()
                && sameVisibleLight
                && Objects.equals(first.baseBlock(), second.baseBlock())
                && Objects.equals(first.nearbyBlocks(), second.nearbyBlocks())
                && Objects.equals(first.fluid(), second.fluid())
                && first.fluidSource() == second.fluidSource()
                && first.x() == second.x()
                && first.z() == second.z()
                && first.height() == second.height()
                && first.depth() == second.depth()
                && Objects.equals(first.markers(), second.markers())
                && Objects.equals(first.structure(), second.structure())
                && first.slimeChunk() == second.slimeChunk()
                && first.platform() == second.platform()
                && first.yConstrained() == second.yConstrained()
                && first.minY() == second.minY()
                && first.maxY() == second.maxY()
                && Objects.equals(first.equivalentBiomes(), second.equivalentBiomes())
                && Objects.equals(first.platformFloorBlock(), second.platformFloorBlock())
                && first.fluidColumnDepth() == second.fluidColumnDepth()
                && Objects.equals(first.activePositionTypes(), second.activePositionTypes());
    }

    /**
     * Bitwise comparison: NaN equals NaN, while 0.0 and -0.0 differ, consistent with
     * Double.hashCode in OutcomeKey.
     */
    private static boolean sameDouble(double first, double second) {
        return Double.doubleToLongBits(first) == Double.doubleToLongBits(second);
    }

    /**
     * Fast path on list equality, then an order-independent comparison through maps. If a species
     * is listed twice, its later value wins.
     */
    private static boolean sameContributors(List<Map.Entry<String, Double>> first,
                                            List<Map.Entry<String, Double>> second) {
        if (first == null || second == null) return first == second;
        if (first.equals(second)) return true;
        Map<String, Double> firstBySpecies = new HashMap<>();
        Map<String, Double> secondBySpecies = new HashMap<>();
        first.forEach(entry -> firstBySpecies.put(entry.getKey(), entry.getValue()));
        second.forEach(entry -> secondBySpecies.put(entry.getKey(), entry.getValue()));
        return firstBySpecies.equals(secondBySpecies);
    }

    /**
     * Searches the trio list for one pool. It prepares per-entry event weights and a no-bait
     * baseline, then evaluates trios, resuming from progress stored in the session's pool state.
     * It keeps the best trio per special-ingredient count (slot 0 only for non-special hunts) and,
     * in spawn mode with the yield objective, the best isolation trio. The winners are
     * re-evaluated in detail and turned into results.
     */
    private SituationOptimization findBestTriosInSituation(ConcreteSituation situation,
                                                    String targetDisplayKey,
                                                    Set<String> targetDisplayKeys,
                                                    TargetScope targetScope,
                                                    List<MatchedEntry> entries,
                                                    OptimizationObjective objective,
                                                    HuntMode huntMode,
                                                    IvStat ivStat,
                                                    SpawnMethod method,
                                                    FishingSetup fishingSetup,
                                                    List<BaitTrioCandidate> ingredientTrios,
                                                    SearchSession session) {
        List<CtxEntry> prepped = new ArrayList<>(entries.size());
        Map<String, Double> baseWeightBySpecies = new HashMap<>();
        Map<String, Double> contextualWeightBySpecies = new HashMap<>();
        for (MatchedEntry matched : entries) {
            SpawnEntry entry = matched.entry();
            String species = entry.getDisplayKey();
            String bucket = SpawnBucketConfig.normalize(entry.bucket);
            double baseWeight = entry.weight;
            double contextualWeight = matched.contextualWeight();
            // A non-finite or non-positive expected count falls back to 1. The event weight is the
            // contextual weight divided by the count, so herd weight 12 with expected count 3
            // gives an event weight of 4.
            double expectedCount = Double.isFinite(entry.expectedSpawnCount)
                    && entry.expectedSpawnCount > 0 ? entry.expectedSpawnCount : 1.0;
            double eventContextualWeight = contextualWeight / expectedCount;
            boolean isTarget = targetDisplayKeys.contains(species.toLowerCase(Locale.ROOT));
            boolean isExactTarget = species.equalsIgnoreCase(targetDisplayKey);
            prepped.add(new CtxEntry(species, bucket, eventContextualWeight,
                    expectedCount, entry.spawnEventKey, entry.baitAffectsWeight,
                    isTarget, isExactTarget));
            // Per-species sums of base and contextual weight, later divided to give each species'
            // contextual multiplier.
            baseWeightBySpecies.merge(species, baseWeight, Double::sum);
            contextualWeightBySpecies.merge(species, contextualWeight, Double::sum);
        }
        FishingSetup baselineFishing = fishingSetup != null
                ? new FishingSetup(fishingSetup.rodType(), fishingSetup.rodItem(),
                fishingSetup.baitRarityLevel(), fishingSetup.luckOfTheSeaLevel(),
                fishingSetup.baitItem()) : null;
        // The fishing baseline uses a synthetic bait carrying only the setup's rarity level, so
        // rate multipliers isolate the effect of the ingredients. Other methods use no bait.
        BaitEffectFile baselineBait = fishingSetup != null
                ? rarityOnlyBait(fishingSetup.baitRarityLevel()) : NO_BAIT;
        ShareData baseline = evalShare(prepped, targetDisplayKey,
                baselineBait, NO_BAIT, NO_BAIT, method, baselineFishing, false);

        // The same key function as the fishing cache for fishing. Other methods use the method
        // name as bait mode, which keys session pool state separately from the PokéSnack result
        // cache.
        PoolOptimizationKey poolKey = method == SpawnMethod.FISHING
                ? fishingOptimizationKey(entries, fishingSetup)
                : poolOptimizationKey(entries, method.name());
        // Pool state is shared by every situation with an equal pool key and survives across calls
        // of the same session, so each trio is scored at most once per pool and luck level.
        PoolSearchState poolState = session.poolState(poolKey, huntMode);
        BaitSelection[] bestBySpecialCount = poolState.bestBySpecialCount;
        BaitSelection bestIsolation = poolState.bestIsolation;
        BaitEffectFile fixedBait = NO_BAIT;
        boolean fixedFishingBait = false;
        // Fishing with a raw (not crafted) bait, and natural spawning, evaluate one fixed bait
        // instead of the trio list.
        if (method == SpawnMethod.FISHING && fishingSetup != null && !fishingSetup.usesCraftedBait()) {
            fixedBait = fishingSetup.baitItem().isBlank()
                    ? NO_BAIT : baitForRawItem(fishingSetup.baitItem());
            fixedFishingBait = true;
        }
        boolean fixedSingleBait = method == SpawnMethod.NATURAL || fixedFishingBait;
        List<BaitTrioCandidate> trios = fixedSingleBait
                ? List.of(fixedBaitTrio(fixedBait, huntMode, ivStat)) : ingredientTrios;
        // The trio list only grows, by appending in extendIngredientTrios, so an unchanged count
        // means the stored completed result already covers every trio.
        if (poolState.completed != null && poolState.completedTrioCount == trios.size()) {
            session.reusedPools += 1;
            return reuseOptimization(poolState.completed, situation, fishingSetup, objective,
                    huntMode, ivStat);
        }
        FastShareEvaluator fastEvaluator = new FastShareEvaluator(prepped, targetDisplayKey, method);
        // The fast evaluator ignores event grouping and expected counts and applies bait
        // multipliers to every entry. A pool with unaffected entries or herd counts therefore
        // needs the full evalShare for every trio.
        boolean herdAware = prepped.stream().anyMatch(entry ->
                !entry.baitAffectsWeight || entry.expectedCount != 1.0);
        // Prepared weights are filled lazily and reused across luck levels, because preparation
        // does not depend on luck.
        List<PreparedBaitWeights> preparedWeights = new ArrayList<>(trios.size());
        for (int i = 0; i < trios.size(); i++) preparedWeights.add(null);
        // Fishing searches Luck of the Sea levels 0 to 3. Every other method uses level 0 only.
        int maxLuck = method == SpawnMethod.FISHING ? 3 : 0;
        for (int luck = 0; luck <= maxLuck; luck++) {
            FishingSetup evaluatedFishing = fishingSetup != null
                    ? new FishingSetup(fishingSetup.rodType(), fishingSetup.rodItem(),
                    fishingSetup.baitRarityLevel(), luck, fishingSetup.baitItem())
                    : null;
            // Resumes at the first trio not yet evaluated for this luck level, so a later call
            // with more trios scores only the new ones against the bests already stored.
            for (int index = poolState.evaluatedTrios[luck]; index < trios.size(); index++) {
                checkInterrupted();
                BaitTrioCandidate trio = trios.get(index);
                // A fishing setup covers exactly one rarity level, so trios of another tier are
                // marked as evaluated and skipped.
                if (method == SpawnMethod.FISHING && fishingSetup != null
                        && trio.effects().rarityTier() != fishingSetup.baitRarityLevel()) {
                    poolState.evaluatedTrios[luck] = index + 1;
                    continue;
                }
                PreparedBaitWeights prepared = preparedWeights.get(index);
                if (prepared == null) {
                    prepared = fastEvaluator.prepare(trio.effects());
                    preparedWeights.set(index, prepared);
                }
                ShareData shareData = herdAware
                        ? evalShare(prepped, targetDisplayKey, trio.first(), trio.second(),
                        trio.third(), method, evaluatedFishing, false)
                        : fastEvaluator.score(prepared, trio.effects(), evaluatedFishing);
                session.evaluatedRecipes += 1;
                poolState.evaluatedTrios[luck] = index + 1;
                // A null share means no bucket had positive weight, so the trio yields nothing
                // here.
                if (shareData == null) continue;
                // Non-special hunts put every trio in slot 0. Counts outside the slot array (4
                // slots for special hunts) are ignored.
                int specialCount = huntMode.isSpecial() ? trio.specialIngredientCount() : 0;
                if (specialCount < 0 || specialCount >= bestBySpecialCount.length) continue;
                double score = trioScore(shareData, objective, huntMode, ivStat, trio.effects());
                BaitSelection current = bestBySpecialCount[specialCount];
                if (betterPrimarySelection(shareData, trio, score, current, objective, huntMode)) {
                    bestBySpecialCount[specialCount] = new BaitSelection(
                            shareData, trio, evaluatedFishing, score);
                }
                // The isolation candidate ranks purely by how large a share of the spawns the
                // target takes, regardless of yield.
                if (huntMode == HuntMode.SPAWN && objective == OptimizationObjective.YIELD
                        && betterIsolation(shareData, trio, bestIsolation)) {
                    bestIsolation = new BaitSelection(
                            shareData, trio, evaluatedFishing, shareData.finalShare);
                    // The best-per-count array belongs to the pool state, so its updates persist;
                    // the isolation best must be written back explicitly.
                    poolState.bestIsolation = bestIsolation;
                }
            }
        }

        List<ContextTrioResult> results = new ArrayList<>();
        for (BaitSelection selection : bestBySpecialCount) {
            if (selection == null) continue;
            BaitTrioCandidate trio = selection.trio();
            // Winners are re-evaluated with the full model and species shares, so the stored
            // figures match the detailed evaluation even when the fast scorer picked them.
            ShareData detailed = evalShare(prepped, targetDisplayKey,
                    trio.first(), trio.second(), trio.third(), method, selection.fishingSetup(), true);
            if (detailed == null) continue;
            // spawnRateRetained is the ratio of the bucket denominators, capped at 1 (0.6 against
            // 1.0 gives 0.6). targetRateMultiplier divides the target yield by the baseline yield,
            // so 0.03 against 0.01 gives 3.
            double spawnRateRetained = baseline != null && baseline.denom > 0
                    ? Math.min(1.0, detailed.denom / baseline.denom) : 1.0;
            double rateNoBait = baseline != null ? baseline.targetYieldProbability : 0.0;
            double targetRateMultiplier = rateNoBait > 0
                    ? detailed.targetYieldProbability / rateNoBait : 1.0;
            results.add(buildResult(situation, targetDisplayKey, targetDisplayKeys,
                    targetScope, detailed, spawnRateRetained, targetRateMultiplier,
                    baseWeightBySpecies, contextualWeightBySpecies,
                    trio.first(), trio.second(), trio.third(), objective, huntMode, ivStat,
                    method, selection.fishingSetup()));
        }

        ContextTrioResult isolation = null;
        if (bestIsolation != null) {
            BaitSelection primary = bestBySpecialCount[0];
            // When the isolation winner uses the same items and setup as the slot-0 winner, the
            // first primary result is reused instead of a second detailed evaluation.
            if (sameBaitSelection(bestIsolation, primary) && !results.isEmpty()) {
                isolation = results.get(0);
                // complete() records the result with the trio count it covers, then the result is
                // rebound to this situation.
                return reuseOptimization(poolState.complete(
                        new SituationOptimization(List.copyOf(results), isolation),
                        trios.size()), situation, fishingSetup, objective, huntMode, ivStat);
            }
            BaitTrioCandidate trio = bestIsolation.trio();
            ShareData detailed = evalShare(prepped, targetDisplayKey,
                    trio.first(), trio.second(), trio.third(), method,
                    bestIsolation.fishingSetup(), true);
            if (detailed != null) {
                double spawnRateRetained = baseline != null && baseline.denom > 0
                        ? Math.min(1.0, detailed.denom / baseline.denom) : 1.0;
                double rateNoBait = baseline != null ? baseline.targetYieldProbability : 0.0;
                double targetRateMultiplier = rateNoBait > 0
                        ? detailed.targetYieldProbability / rateNoBait : 1.0;
                isolation = buildResult(situation, targetDisplayKey, targetDisplayKeys,
                        targetScope, detailed, spawnRateRetained, targetRateMultiplier,
                        baseWeightBySpecies, contextualWeightBySpecies,
                        trio.first(), trio.second(), trio.third(), objective, huntMode,
                        ivStat, method, bestIsolation.fishingSetup());
            }
        }
        return reuseOptimization(poolState.complete(new SituationOptimization(
                List.copyOf(results), isolation), trios.size()), situation, fishingSetup,
                objective, huntMode, ivStat);
    }

    /**
     * In spawn mode with the yield objective, the displayed yield percentage decides first, then
     * finalShare. Other modes compare the trio score with tolerance. Remaining ties fall to
     * exactShare, effective yield and fewer real ingredients. A full tie keeps the current
     * selection, so the earlier trio wins.
     */
    private static boolean betterPrimarySelection(ShareData candidate, BaitTrioCandidate trio,
                                                  double score, BaitSelection current,
                                                  OptimizationObjective objective,
                                                  HuntMode huntMode) {
        if (current == null) return true;
        boolean visibleYieldTieBreak = objective == OptimizationObjective.YIELD
                && huntMode == HuntMode.SPAWN;
        int scoreOrder = visibleYieldTieBreak
                ? Long.compare(displayedPercentScoreKey(candidate.effectiveYieldRate),
                displayedPercentScoreKey(current.data().effectiveYieldRate))
                : compareScore(score, current.score());
        if (scoreOrder != 0) return scoreOrder > 0;
        if (visibleYieldTieBreak) {
            int shareOrder = compareScore(candidate.finalShare, current.data().finalShare);
            if (shareOrder != 0) return shareOrder > 0;
        }
        int exactOrder = compareScore(candidate.exactShare, current.data().exactShare);
        if (exactOrder != 0) return exactOrder > 0;
        int yieldOrder = compareScore(candidate.effectiveYieldRate, current.data().effectiveYieldRate);
        if (yieldOrder != 0) return yieldOrder > 0;
        return realIngredientCount(trio) < realIngredientCount(current.trio());
    }

    /**
     * Compares only the item ids of the three slots and the fishing setup, not the compiled
     * effects.
     */
    private static boolean sameBaitSelection(BaitSelection first, BaitSelection second) {
        if (first == null || second == null) return first == second;
        return Objects.equals(item(first.trio().first()), item(second.trio().first()))
                && Objects.equals(item(first.trio().second()), item(second.trio().second()))
                && Objects.equals(item(first.trio().third()), item(second.trio().third()))
                && Objects.equals(first.fishingSetup(), second.fishingSetup());
    }

    /**
     * Prefers higher finalShare, then exactShare, then effective yield, then fewer real
     * ingredients. A full tie keeps the current selection.
     */
    private static boolean betterIsolation(ShareData candidate, BaitTrioCandidate trio,
                                           BaitSelection current) {
        if (current == null) return true;
        int shareOrder = compareScore(candidate.finalShare, current.data().finalShare);
        if (shareOrder != 0) return shareOrder > 0;
        int exactOrder = compareScore(candidate.exactShare, current.data().exactShare);
        if (exactOrder != 0) return exactOrder > 0;
        int yieldOrder = compareScore(candidate.effectiveYieldRate, current.data().effectiveYieldRate);
        if (yieldOrder != 0) return yieldOrder > 0;
        return realIngredientCount(trio) < realIngredientCount(current.trio());
    }

    /**
     * Wraps one bait with two empty slots, compiling its effects and counting its special
     * ingredients like any other trio.
     */
    private BaitTrioCandidate fixedBaitTrio(BaitEffectFile bait, HuntMode huntMode, IvStat ivStat) {
        return new BaitTrioCandidate(bait, NO_BAIT, NO_BAIT,
                baitEffectScorer.compile(bait, NO_BAIT, NO_BAIT),
                baitEffectScorer.specialIngredientCount(huntMode, ivStat, bait));
    }

    /**
     * Appends new candidates to the session (deduplicated by item, and by effect list when
     * duplicates are allowed). It then compiles only the trios i ≤ j ≤ k whose largest index k is
     * new, since every combination containing a new ingredient has its largest index among the new
     * ones. With 3 known ingredients and 1 new one, only the 10 trios with k = 3 are compiled.
     */
    private List<BaitTrioCandidate> extendIngredientTrios(List<BaitEffectFile> candidates,
                                                          boolean allowDuplicates,
                                                          HuntMode mode,
                                                          IvStat stat,
                                                          SearchSession session) {
        Set<String> knownItems = session.ingredients.stream().map(CombinedOptimizer::item)
                .collect(Collectors.toSet());
        Set<List<IngredientEffect>> knownEffects = session.ingredients.stream()
                .map(CombinedOptimizer::ingredientEffects).collect(Collectors.toSet());
        for (BaitEffectFile candidate : candidates) {
            if (!knownItems.add(item(candidate))
                    || allowDuplicates && !knownEffects.add(ingredientEffects(candidate))) continue;
            session.ingredients.add(candidate);
        }
        int count = session.ingredients.size();
        int previousCount = session.compiledIngredientCount;
        // Nothing new to compile, so the existing list is returned as is and the resume indices in
        // the pool states stay valid.
        if (count == previousCount) return session.trios;
        for (int i = 0; i < count; i++) {
            for (int j = i; j < count; j++) {
                for (int k = Math.max(j, previousCount); k < count; k++) {
                    checkInterrupted();
                    BaitEffectFile first = session.ingredients.get(i);
                    BaitEffectFile second = session.ingredients.get(j);
                    BaitEffectFile third = session.ingredients.get(k);
                    // Without duplicates, a real item may not appear twice, while empty slots
                    // (NO_BAIT) may repeat, giving one- and two-ingredient recipes.
                    if (!allowDuplicates && hasDuplicateRealBaits(first, second, third)) continue;
                    BaitEffectScorer.CompiledEffects effects =
                            baitEffectScorer.compile(first, second, third);
                    int specialCount =
                            baitEffectScorer.specialIngredientCount(mode, stat, first, second, third);
                    BaitSemantics semantics = new BaitSemantics(effects, specialCount);
                    // Trios whose compiled effects and special count equal an earlier trio's are
                    // dropped, so the first item combination with a given effect stands for all of
                    // them.
                    if (!session.trioSemantics.contains(semantics)) {
                        session.trioSemantics.add(semantics);
                        session.trios.add(new BaitTrioCandidate(first, second, third, effects,
                                specialCount));
                    }
                }
            }
        }
        session.compiledIngredientCount = count;
        return session.trios;
    }

    /**
     * Effect values are compared by bit pattern, so two baits with identical effect lists produce
     * equal lists. Null effects and effects without a type are ignored.
     */
    private static List<IngredientEffect> ingredientEffects(BaitEffectFile bait) {
        if (bait == null || bait.effects == null) return List.of();
        return bait.effects.stream()
                .filter(effect -> effect != null && effect.type != null)
                .map(effect -> new IngredientEffect(effect.type, effect.subcategory,
                        Double.doubleToLongBits(effect.value), Double.doubleToLongBits(effect.chance)))
                .toList();
    }

    private record IngredientEffect(String type, String subcategory, long value, long chance) {}

    /**
     * Work carried across computeBest calls for one query. It holds situations (insertion
     * ordered), ingredients and trios (append-only, so their positions act as resume indices) and
     * per-pool search state, bounded to 512 pools and 150,000 retained entries.
     */
    public static final class SearchSession {
        private SessionQuery query;
        private final Set<ConcreteSituation> situations = new LinkedHashSet<>();
        private final List<BaitEffectFile> ingredients = new ArrayList<>();
        private final List<BaitTrioCandidate> trios = new ArrayList<>();
        private final Set<BaitSemantics> trioSemantics = new HashSet<>();
        private final Map<PoolOptimizationKey, PoolSearchState> pools =
                new LinkedHashMap<>();
        private int compiledIngredientCount;
        private int retainedPoolEntries;
        private long evaluatedRecipes;
        private long reusedPools;

        /**
         * Binds the first query and rejects any later, different one, so resume indices always
         * refer to the same trio list.
         */
        private void bind(SessionQuery wanted) {
            if (query == null) {
                query = wanted;
                return;
            }
            if (!query.equals(wanted)) {
                throw new IllegalArgumentException("A search session cannot be shared between queries");
            }
        }

        /**
         * Returns the existing state or creates one with 4 slots for special hunts and 1
         * otherwise. A pool above 150,000 entries gets a state that is not stored, so its progress
         * is not resumed. Eviction removes the oldest-inserted pools until the new one fits.
         */
        private PoolSearchState poolState(PoolOptimizationKey key, HuntMode mode) {
            PoolSearchState existing = pools.get(key);
            if (existing != null) return existing;
            PoolSearchState state = new PoolSearchState(mode.isSpecial() ? 4 : 1);
            if (key.pool().size() > 150_000) return state;
            while (!pools.isEmpty() && (pools.size() >= 512
                    || retainedPoolEntries + key.pool().size() > 150_000)) {
                PoolOptimizationKey oldest = pools.keySet().iterator().next();
                retainedPoolEntries -= oldest.pool().size();
                pools.remove(oldest);
            }
            pools.put(key, state);
            retainedPoolEntries += key.pool().size();
            return state;
        }

        public long evaluatedRecipes() { return evaluatedRecipes; }
        public long reusedPools() { return reusedPools; }
        public int uniqueRecipeCount() { return trios.size(); }
    }

    private record SessionQuery(String target, int topContexts, boolean allowDuplicates,
                                SearchOptions options, SpawnMethod method) {}

    /**
     * evaluatedTrios holds, for each luck level 0 to 3, the number of trios already scored.
     * completedTrioCount stays -1 until a completed result is stored.
     */
    private static final class PoolSearchState {
        final BaitSelection[] bestBySpecialCount;
        final int[] evaluatedTrios = new int[4];
        BaitSelection bestIsolation;
        SituationOptimization completed;
        int completedTrioCount = -1;

        PoolSearchState(int count) { bestBySpecialCount = new BaitSelection[count]; }

        SituationOptimization complete(SituationOptimization result, int trioCount) {
            completed = result;
            completedTrioCount = trioCount;
            return result;
        }
    }

    /**
     * Insertion-ordered, bounded to 512 keys and 50,000 retained entries. A pool above 50,000
     * entries is refused and null is returned without storing it. Replacing an existing key does
     * not count its entries again.
     */
    private static final class PoolResultCache
            extends LinkedHashMap<PoolOptimizationKey, SituationOptimization> {
        private int retainedEntries;
        @Override
        public SituationOptimization put(
                PoolOptimizationKey key, SituationOptimization value) {
            if (key.pool().size() > 50_000) return null;
            if (!containsKey(key)) {
                while (!isEmpty() && (size() >= 512
                        || retainedEntries + key.pool().size() > 50_000)) {
                    PoolOptimizationKey oldest = keySet().iterator().next();
                    retainedEntries -= oldest.pool().size();
                    remove(oldest);
                }
                retainedEntries += key.pool().size();
            }
            return super.put(key, value);
        }
    }

    /**
     * An unknown raw item becomes a bait with only its item id and no effects, so it still fills a
     * slot without changing weights.
     */
    private BaitEffectFile baitForRawItem(String itemId) {
        BaitEffectFile bait = baitDb.get(itemId);
        if (bait != null) return bait;
        BaitEffectFile neutral = new BaitEffectFile();
        neutral.item = itemId;
        return neutral;
    }

    /**
     * A synthetic bait whose only effect is a rarity bucket of the given level, used for fishing
     * baselines. Levels of 0 or below return NO_BAIT.
     */
    private static BaitEffectFile rarityOnlyBait(int level) {
        if (level <= 0) return NO_BAIT;
        Effect effect = new Effect();
        effect.type = "cobblemon:rarity_bucket";
        effect.value = level;
        BaitEffectFile bait = new BaitEffectFile();
        bait.item = "cobblehunt:internal_rarity_reference";
        bait.effects = List.of(effect);
        return bait;
    }

    /**
     * A bait with a null item, so item() returns "" and the slot counts as empty everywhere.
     */
    private static final BaitEffectFile NO_BAIT = new BaitEffectFile();

    /**
     * Case-insensitive check that ignores blank items: (a, "", a) is a duplicate, while ("", "",
     * a) is not.
     */
    private static boolean hasDuplicateRealBaits(BaitEffectFile first,
                                                 BaitEffectFile second,
                                                 BaitEffectFile third) {
        String firstItem = item(first);
        String secondItem = item(second);
        String thirdItem = item(third);
        return !firstItem.isBlank() && (firstItem.equalsIgnoreCase(secondItem)
                || firstItem.equalsIgnoreCase(thirdItem))
                || !secondItem.isBlank() && secondItem.equalsIgnoreCase(thirdItem);
    }

    /**
     * Counts the slots holding a non-blank item, used to prefer simpler recipes on ties.
     */
    private static int realIngredientCount(BaitTrioCandidate trio) {
        int count = 0;
        if (!item(trio.first()).isBlank()) count++;
        if (!item(trio.second()).isBlank()) count++;
        if (!item(trio.third()).isBlank()) count++;
        return count;
    }

    /**
     * Tolerance is 1e-12 times the larger magnitude, never less than 1e-12. So 1.0 and 1.0 + 5e-13
     * tie, and so do 1e6 and 1e6 + 1e-7. NaN and infinities fall back to Double.compare.
     */
    private static int compareScore(double first, double second) {
        if (!Double.isFinite(first) || !Double.isFinite(second)) {
            return Double.compare(first, second);
        }
        double tolerance = SCORE_RELATIVE_EPSILON
                * Math.max(1.0, Math.max(Math.abs(first), Math.abs(second)));
        double delta = first - second;
        if (Math.abs(delta) <= tolerance) return 0;
        return delta > 0 ? 1 : -1;
    }

    /**
     * Purity uses finalShare, yield uses the effective yield rate, and practical uses the harmonic
     * mean of the two.
     */
    private static double trioScore(ShareData data, OptimizationObjective objective) {
        return switch (objective) {
            case PURITY -> data.finalShare;
            case YIELD -> data.effectiveYieldRate;
            case PRACTICAL -> harmonicMean(data.finalShare, data.effectiveYieldRate);
        };
    }

    /**
     * Special hunts multiply the effective yield by the relevant effect, so a yield of 0.02 with a
     * shiny multiplier of 3 scores 0.06. Spawn mode falls back to the objective score.
     */
    private static double trioScore(ShareData data, OptimizationObjective objective,
                                    HuntMode huntMode, IvStat ivStat,
                                    BaitEffectScorer.CompiledEffects effects) {
        if (huntMode == HuntMode.SHINY) return data.effectiveYieldRate * effects.shinyMultiplier();
        if (huntMode == HuntMode.HIDDEN_ABILITY) return data.effectiveYieldRate * effects.hiddenAbilityChance();
        if (huntMode == HuntMode.ALPHA) return data.effectiveYieldRate * effects.alphaChance();
        if (huntMode == HuntMode.IV) return data.effectiveYieldRate * effects.ivBonus(ivStat);
        return trioScore(data, objective);
    }

    private static boolean isBetter(ShareData candidate, ShareData current,
                                    OptimizationObjective objective) {
        if (current == null) return true;
        int score = Double.compare(trioScore(candidate, objective), trioScore(current, objective));
        if (score != 0) return score > 0;
        return candidate.effectiveYieldRate > current.effectiveYieldRate;
    }

    /**
     * Full share model. Entries are grouped into spawn events per bucket and event key, and bait
     * multipliers scale the event weights. Each bucket's configured weight is spread over its
     * events: output = Σ bucketWeight × individuals / eventTotal. Example: in one bucket of weight
     * 0.9, a target event (weight 4, count 3) and a competitor (weight 6, count 1) give target
     * output 0.9 × 12 / 10 = 1.08 and total output 0.9 × 18 / 10 = 1.62, so finalShare ≈ 0.667.
     */
    private ShareData evalShare(List<CtxEntry> entries,
                                String targetDisplayKey,
                                BaitEffectFile bait1,
                                BaitEffectFile bait2,
                                BaitEffectFile bait3,
                                SpawnMethod method,
                                FishingSetup fishingSetup,
                                boolean includeSpeciesShares) {
        Map<String, Double> baitMultBySpecies = new HashMap<>();
        Map<String, EventContribution> events = new LinkedHashMap<>();
        Map<String, Double> bucketTotal = new HashMap<>();
        Map<String, Map<String, Double>> speciesBucketWeight =
                includeSpeciesShares ? new HashMap<>() : null;
        Map<String, Double> targetBucketWeight = new HashMap<>();
        Map<String, Double> exactTargetBucketWeight = new HashMap<>();
        double targetWeightBefore = 0.0;
        double totalWeightBefore = 0.0;
        double targetFinalWeight = 0.0;
        double totalFinalWeight = 0.0;

        for (CtxEntry e : entries) {
            // Natural spawning and entries whose weight the bait does not affect keep multiplier
            // 1. The multiplier is computed once per species.
            double baitMult = e.baitAffectsWeight
                    ? method == SpawnMethod.NATURAL ? 1.0
                    : baitMultBySpecies.computeIfAbsent(e.species, s ->
                            baitEffectScorer.baitMultiplier(s, bait1, bait2, bait3))
                    : 1.0;
            double eventWeight = e.eventContextualWeight * baitMult;
            // The NUL separator keeps the bucket and event key from running together.
            String eventKey = e.bucket + "\0" + e.eventKey;
            // An event's weight comes from its first entry. Later entries sharing the key add only
            // their species counts.
            EventContribution event = events.computeIfAbsent(eventKey,
                    ignored -> new EventContribution(e.bucket, eventWeight));
            event.add(e.species, e.expectedCount, e.isTarget, e.isExactTarget);
            totalWeightBefore += e.eventContextualWeight * e.expectedCount;
            totalFinalWeight += eventWeight * e.expectedCount;
            if (e.isTarget) {
                targetWeightBefore += e.eventContextualWeight * e.expectedCount;
                targetFinalWeight += eventWeight * e.expectedCount;
            }
        }
        Map<String, Double> bucketIndividuals = new HashMap<>();
        for (EventContribution event : events.values()) {
            // Events with non-positive weight contribute nothing, so a bucket whose events were
            // all removed by bait drops out of the denominator.
            if (event.eventWeight <= 0.0) continue;
            bucketTotal.merge(event.bucket, event.eventWeight, Double::sum);
            bucketIndividuals.merge(event.bucket, event.eventWeight * event.totalCount, Double::sum);
            targetBucketWeight.merge(event.bucket, event.eventWeight * event.targetCount, Double::sum);
            exactTargetBucketWeight.merge(event.bucket, event.eventWeight * event.exactCount, Double::sum);
            if (includeSpeciesShares) {
                for (Map.Entry<String, Double> species : event.countsBySpecies.entrySet()) {
                    speciesBucketWeight.computeIfAbsent(species.getKey(), ignored -> new HashMap<>())
                            .merge(event.bucket, event.eventWeight * species.getValue(), Double::sum);
                }
            }
        }

        // Natural spawning ignores rarity. Other methods take the tier from the three baits.
        int rarityTier = method == SpawnMethod.NATURAL ? 0
                : baitEffectScorer.rarityTier(bait1, bait2, bait3);
        int luck = fishingSetup != null ? fishingSetup.luckOfTheSeaLevel() : 0;
        Map<String, Double> bucketWeights = BucketWeightModel.forMethod(
                method, rarityTier, luck, bucketTotal.keySet());
        double totalBucketWeight = bucketWeights.values().stream().mapToDouble(Double::doubleValue).sum();
        double denom = 0.0;
        for (Map.Entry<String, Double> e : bucketTotal.entrySet()) {
            if (e.getValue() > 0.0) {
                // A bucket missing from the model map falls back to its configured weight.
                denom += bucketWeights.getOrDefault(e.getKey(), SpawnBucketConfig.getWeight(e.getKey()));
            }
        }
        // Null when no bucket has any positive event weight; callers treat this as the trio
        // yielding nothing.
        if (denom <= 0.0) return null;

        double weightedTargetOutput = expectedOutput(targetBucketWeight, bucketTotal, bucketWeights);
        double weightedExactOutput = expectedOutput(exactTargetBucketWeight, bucketTotal, bucketWeights);
        double weightedAllOutput = expectedOutput(bucketIndividuals, bucketTotal, bucketWeights);
        Map<String, Double> speciesShare = new HashMap<>();
        if (includeSpeciesShares && weightedAllOutput > 0.0) {
            for (Map.Entry<String, Map<String, Double>> species : speciesBucketWeight.entrySet()) {
                speciesShare.put(species.getKey(),
                        expectedOutput(species.getValue(), bucketTotal, bucketWeights) / weightedAllOutput);
            }
        }
        ShareData data = new ShareData();
        data.finalShare = weightedAllOutput > 0.0
                ? weightedTargetOutput / weightedAllOutput : 0.0;
        data.exactShare = weightedAllOutput > 0.0
                ? weightedExactOutput / weightedAllOutput : 0.0;
        data.denom = denom;
        data.pokemonEncounterChance = method == SpawnMethod.FISHING
                ? baitEffectScorer.fishingPokemonChance(bait1, bait2, bait3) : 1.0;
        data.biteTimeMultiplier = method == SpawnMethod.FISHING
                ? baitEffectScorer.fishingBiteTimeMultiplier(bait1, bait2, bait3) : 1.0;
        // Yield probability divides the target output by the total weight of all modelled buckets,
        // then multiplies by the encounter chance. The effective rate then divides by the
        // bite-time multiplier when it is positive.
        data.targetYieldProbability = totalBucketWeight > 0.0
                ? weightedTargetOutput / totalBucketWeight * data.pokemonEncounterChance : 0.0;
        data.effectiveYieldRate = data.biteTimeMultiplier > 0.0
                ? data.targetYieldProbability / data.biteTimeMultiplier
                : data.targetYieldProbability;
        data.speciesShare = speciesShare;
        data.targetWeightBefore = targetWeightBefore;
        data.targetFinalWeight = targetFinalWeight;
        data.totalWeightBefore = totalWeightBefore;
        data.totalFinalWeight = totalFinalWeight;
        data.targetBaitMultiplier = targetWeightBefore > 0.0
                ? targetFinalWeight / targetWeightBefore : 1.0;
        // The displayed bucket uses the exact target's weights when they contribute to any
        // weighted bucket, otherwise the whole target family's.
        Map<String, Double> displayedTargetBuckets =
                hasSelectableBucketContribution(exactTargetBucketWeight, bucketTotal, bucketWeights)
                        ? exactTargetBucketWeight : targetBucketWeight;
        data.targetBucket = dominantBucket(displayedTargetBuckets,
                bucketTotal, bucketWeights);
        data.rarityTier = rarityTier;
        return data;
    }

    /**
     * Sums bucketWeight × individualWeight / eventWeight over buckets with positive event weight,
     * using the configured weight when the model has no entry for the bucket.
     */
    private static double expectedOutput(Map<String, Double> individualWeights,
                                         Map<String, Double> eventWeights,
                                         Map<String, Double> bucketWeights) {
        double output = 0.0;
        for (Map.Entry<String, Double> bucket : individualWeights.entrySet()) {
            double eventWeight = eventWeights.getOrDefault(bucket.getKey(), 0.0);
            if (eventWeight > 0.0) {
                output += bucketWeights.getOrDefault(bucket.getKey(),
                        SpawnBucketConfig.getWeight(bucket.getKey())) * bucket.getValue() / eventWeight;
            }
        }
        return output;
    }

    private static Map<String, Double> calculateSpeciesShares(
            Map<String, Map<String, Double>> speciesBucketWeight,
            Map<String, Double> bucketTotal,
            Map<String, Double> bucketWeights,
            double denom) {
        Map<String, Double> speciesShare = new HashMap<>();
        for (Map.Entry<String, Map<String, Double>> entry : speciesBucketWeight.entrySet()) {
            double share = 0.0;
            for (Map.Entry<String, Double> bucketEntry : entry.getValue().entrySet()) {
                double total = bucketTotal.getOrDefault(bucketEntry.getKey(), 0.0);
                if (total > 0.0) {
                    double pb = bucketWeights.getOrDefault(bucketEntry.getKey(),
                            SpawnBucketConfig.getWeight(bucketEntry.getKey()));
                    share += pb * (bucketEntry.getValue() / total);
                }
            }
            speciesShare.put(entry.getKey(), share / denom);
        }
        return speciesShare;
    }

    private static double calculateTargetShare(Map<String, Double> targetBucketWeight,
                                               Map<String, Double> bucketTotal,
                                               Map<String, Double> bucketWeights,
                                               double denom) {
        double numer = 0.0;
        for (Map.Entry<String, Double> entry : targetBucketWeight.entrySet()) {
            double total = bucketTotal.getOrDefault(entry.getKey(), 0.0);
            if (total > 0.0) {
                double pb = bucketWeights.getOrDefault(entry.getKey(),
                        SpawnBucketConfig.getWeight(entry.getKey()));
                numer += pb * (entry.getValue() / total);
            }
        }
        return numer / denom;
    }

    /**
     * Turns share data into a result: the five largest non-target contributors by share,
     * contextual multipliers for the target and those contributors, bait contributions, the
     * hunt-mode factor, and the objective score.
     */
    private ContextTrioResult buildResult(ConcreteSituation situation,
                                          String targetDisplayKey,
                                          Set<String> targetDisplayKeys,
                                          TargetScope targetScope,
                                          ShareData shareData,
                                          double spawnRateRetained,
                                          double targetRateMultiplier,
                                          Map<String, Double> baseWeightBySpecies,
                                          Map<String, Double> contextualWeightBySpecies,
                                          BaitEffectFile bait1,
                                          BaitEffectFile bait2,
                                          BaitEffectFile bait3,
                                          OptimizationObjective objective,
                                          HuntMode huntMode,
                                          IvStat ivStat,
                                          SpawnMethod method,
                                          FishingSetup fishingSetup) {
        // Species shares are only filled by detailed evaluation, so results built from fast-scored
        // data would list no contributors.
        List<Map.Entry<String, Double>> topContributors = shareData.speciesShare.entrySet().stream()
                .filter(entry -> !targetDisplayKeys.contains(entry.getKey().toLowerCase(Locale.ROOT)))
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(5)
                .toList();
        // The multiplier is looked up with the exact target key and falls back to 1.0 when that
        // key is missing or its base weight is not positive.
        double targetContextualMultiplier = computeContextualMultiplierForSpecies(targetDisplayKey, baseWeightBySpecies, contextualWeightBySpecies);
        Map<String, Double> competitorContextualMultipliers = new HashMap<>();
        Map<String, List<BaitEffectScorer.BaitContribution>> competitorBaitContributions = new HashMap<>();
        for (Map.Entry<String, Double> contributor : topContributors) {
            competitorContextualMultipliers.put(contributor.getKey(),
                    computeContextualMultiplierForSpecies(contributor.getKey(), baseWeightBySpecies, contextualWeightBySpecies));
            competitorBaitContributions.put(contributor.getKey(),
                    baitEffectScorer.getBaitContributions(contributor.getKey(), bait1, bait2, bait3));
        }
        List<BaitEffectScorer.BaitContribution> targetBaitContributions =
                baitEffectScorer.getBaitContributions(targetDisplayKey, bait1, bait2, bait3);
        BaitEffectScorer.CompiledEffects effects = baitEffectScorer.compile(bait1, bait2, bait3);
        // The per-mode factor; spawn mode uses 1.0, so special rates equal the plain ones there.
        double specialFactor = switch (huntMode) {
            case SPAWN -> 1.0;
            case SHINY -> effects.shinyMultiplier();
            case HIDDEN_ABILITY -> effects.hiddenAbilityChance();
            case ALPHA -> effects.alphaChance();
            case IV -> effects.ivBonus(ivStat);
        };
        int specialIngredientCount = baitEffectScorer.specialIngredientCount(
                huntMode, ivStat, bait1, bait2, bait3);
        // Yield probability times the factor: 0.05 with a 0.25 hidden-ability chance gives 0.0125.
        double specialOutcomeRate = shareData.targetYieldProbability * specialFactor;
        double specialYieldScore = shareData.effectiveYieldRate * specialFactor;
        double objectiveScore = huntMode.isSpecial()
                ? specialYieldScore
                : resultScore(shareData, situation, objective);
        return new ContextTrioResult(
                situation,
                item(bait1), item(bait2), item(bait3),
                shareData.finalShare, shareData.exactShare,
                shareData.targetFinalWeight, shareData.totalFinalWeight,
                shareData.targetWeightBefore, shareData.totalWeightBefore, shareData.targetBucket,
                shareData.targetBaitMultiplier, spawnRateRetained, targetRateMultiplier,
                shareData.targetYieldProbability, shareData.effectiveYieldRate, objectiveScore,
                method,
                fishingSetup, shareData.pokemonEncounterChance,
                shareData.biteTimeMultiplier, shareData.rarityTier,
                huntMode, ivStat, targetScope, specialIngredientCount, specialFactor,
                specialOutcomeRate, specialYieldScore,
                targetContextualMultiplier, competitorContextualMultipliers,
                targetBaitContributions, competitorBaitContributions, topContributors,
                SetupAvailability.from(situation));
    }

    /**
     * Only the practical objective depends on the situation; the other objectives reuse trioScore.
     */
    private static double resultScore(ShareData data, ConcreteSituation situation,
                                      OptimizationObjective objective) {
        if (objective != OptimizationObjective.PRACTICAL) return trioScore(data, objective);
        return practicalResultScore(data.finalShare, data.targetYieldProbability, situation);
    }

    /**
     * Counts requirement points: structure 2, slime chunk 2, thunder 2 (otherwise rain 1),
     * grounded without platform 1. The harmonic mean of share and yield is divided by 1 + 0.15 ×
     * points. Share 0.5 and yield 0.1 give about 0.167; with a structure and rain (3 points) that
     * becomes 0.167 / 1.45 ≈ 0.115.
     */
    private static double practicalResultScore(double finalShare,
                                               double targetYieldProbability,
                                               ConcreteSituation situation) {
        int requirements = 0;
        if (situation.structure() != null) requirements += 2;
        if (situation.slimeChunk()) requirements += 2;
        if (situation.thundering()) requirements += 2;
        else if (situation.raining()) requirements += 1;
        if ("grounded".equals(situation.positionType()) && !situation.platform()) requirements += 1;
        return harmonicMean(finalShare, targetYieldProbability) / (1.0 + .15 * requirements);
    }

    /**
     * Zero when either input is zero or negative, so a practical score needs both share and yield.
     */
    private static double harmonicMean(double first, double second) {
        if (first <= 0.0 || second <= 0.0) return 0.0;
        return 2.0 * first * second / (first + second);
    }

    private static String item(BaitEffectFile bait) {
        return bait != null && bait.item != null ? bait.item : "";
    }

    /**
     * Picks the bucket with the highest configured weight × target weight / bucket total. Buckets
     * missing from the model score 0. An empty map returns "common", and ties keep the first
     * bucket iterated.
     */
    private static String dominantBucket(Map<String, Double> targetBucketWeight,
                                         Map<String, Double> bucketTotal,
                                         Map<String, Double> bucketWeights) {
        String best = "common";
        double max = -1.0;
        for (Map.Entry<String, Double> entry : targetBucketWeight.entrySet()) {
            double total = bucketTotal.getOrDefault(entry.getKey(), 0.0);
            double configuredWeight = bucketWeights.getOrDefault(entry.getKey(), 0.0);
            double pb = total > 0.0 ? configuredWeight * entry.getValue() / total : 0.0;
            if (pb > max) {
                max = pb;
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * True when some bucket has positive target weight, positive total and positive model weight.
     */
    private static boolean hasSelectableBucketContribution(Map<String, Double> targetBucketWeight,
                                                           Map<String, Double> bucketTotal,
                                                           Map<String, Double> bucketWeights) {
        for (Map.Entry<String, Double> entry : targetBucketWeight.entrySet()) {
            if (entry.getValue() > 0.0
                    && bucketTotal.getOrDefault(entry.getKey(), 0.0) > 0.0
                    && bucketWeights.getOrDefault(entry.getKey(), 0.0) > 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the method to its bucket profile, treating null as natural. A bucket is available only
     * when its profile weight is positive.
     */
    private static boolean bucketAvailableForMethod(SpawnMethod method, String bucket) {
        SpawnBucketConfig.Profile profile = switch (method != null ? method : SpawnMethod.NATURAL) {
            case NATURAL -> SpawnBucketConfig.Profile.WORLD;
            case POKE_SNACK -> SpawnBucketConfig.Profile.POKE_SNACK;
            case FISHING -> SpawnBucketConfig.Profile.FISHING;
        };
        return SpawnBucketConfig.getWeight(profile, bucket) > 0.0;
    }

    private static double findShareIgnoreCase(Map<String, Double> shares, String key) {
        for (Map.Entry<String, Double> e : shares.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        }
        return 0.0;
    }

    /**
     * Contextual multiplier = contextual / base weight, so 30 over 20 gives 1.5. A missing species
     * or a non-positive base weight gives 1.0.
     */
    private static double computeContextualMultiplierForSpecies(String speciesKey,
                                                                Map<String, Double> baseWeightBySpecies,
                                                                Map<String, Double> contextualWeightBySpecies) {
        Double base = baseWeightBySpecies.get(speciesKey);
        Double ctx = contextualWeightBySpecies.get(speciesKey);
        if (base == null || base <= 0.0 || ctx == null) return 1.0;
        return ctx / base;
    }

    /**
     * Called inside every long loop; whatever SearchWorkLimit.check throws propagates out of the
     * search.
     */
    private static void checkInterrupted() {
        SearchWorkLimit.check();
    }

    /**
     * Fast scorer for pools without herds. Weights are summed per species and per bucket once.
     * prepare applies one trio's species multipliers, and score combines the result with bucket
     * weights cached per rarity tier and luck level. It skips event grouping and expected counts
     * and scales every entry by the bait.
     */
    private final class FastShareEvaluator {
        private final String targetDisplayKey;
        private final SpawnMethod method;
        private final List<String> buckets;
        private final List<FastSpeciesWeights> speciesWeights;
        private final double totalWeightBefore;
        private final double targetWeightBefore;
        private final Map<BucketWeightKey, FastBucketWeights> bucketWeightCache = new HashMap<>();

        FastShareEvaluator(List<CtxEntry> entries, String targetDisplayKey, SpawnMethod method) {
            this.targetDisplayKey = targetDisplayKey;
            this.method = method;
            LinkedHashSet<String> bucketNames = new LinkedHashSet<>();
            for (CtxEntry entry : entries) bucketNames.add(entry.bucket);
            // Bucket order is fixed at construction, and every per-bucket array below is indexed
            // in this order.
            this.buckets = List.copyOf(bucketNames);
            Map<String, Integer> bucketIndices = new HashMap<>();
            for (int index = 0; index < buckets.size(); index++) {
                bucketIndices.put(buckets.get(index), index);
            }
            Map<String, double[]> bySpecies = new LinkedHashMap<>();
            Set<String> targetSpecies = new HashSet<>();
            double total = 0.0;
            double target = 0.0;
            for (CtxEntry entry : entries) {
                bySpecies.computeIfAbsent(entry.species, ignored -> new double[buckets.size()])
                        [bucketIndices.get(entry.bucket)] += entry.eventContextualWeight;
                total += entry.eventContextualWeight;
                if (entry.isTarget) target += entry.eventContextualWeight;
                // Target species are remembered lowercased so their grouped weights can be flagged
                // as target below.
                if (entry.isTarget) targetSpecies.add(entry.species.toLowerCase(Locale.ROOT));
            }
            List<FastSpeciesWeights> grouped = new ArrayList<>(bySpecies.size());
            for (Map.Entry<String, double[]> entry : bySpecies.entrySet()) {
                boolean exact = entry.getKey().equalsIgnoreCase(targetDisplayKey);
                grouped.add(new FastSpeciesWeights(entry.getKey(),
                        targetSpecies.contains(entry.getKey().toLowerCase(Locale.ROOT)),
                        exact, entry.getValue()));
            }
            this.speciesWeights = List.copyOf(grouped);
            this.totalWeightBefore = total;
            this.targetWeightBefore = target;
        }

        /**
         * Applies each species' bait multiplier to its per-bucket weights, filling total, target
         * and exact-target arrays plus the overall sums.
         */
        PreparedBaitWeights prepare(BaitEffectScorer.CompiledEffects effects) {
            double[] totalsByBucket = new double[buckets.size()];
            double[] targetByBucket = new double[buckets.size()];
            double[] exactByBucket = new double[buckets.size()];
            double totalFinal = 0.0;
            double targetFinal = 0.0;
            for (FastSpeciesWeights species : speciesWeights) {
                double multiplier = baitEffectScorer.baitMultiplier(species.species(), effects);
                for (int bucket = 0; bucket < buckets.size(); bucket++) {
                    double weight = species.weightsByBucket()[bucket] * multiplier;
                    totalsByBucket[bucket] += weight;
                    totalFinal += weight;
                    if (species.target()) {
                        targetByBucket[bucket] += weight;
                        targetFinal += weight;
                    }
                    if (species.exactTarget()) exactByBucket[bucket] += weight;
                }
            }
            return new PreparedBaitWeights(totalsByBucket, targetByBucket, exactByBucket,
                    totalFinal, targetFinal);
        }

        /**
         * finalShare = Σ w × target / total ÷ Σ w over buckets with positive total. Buckets common
         * (w 0.9, total 10, target 2) and rare (w 0.1, total 1, target 1) give (0.18 + 0.1) / 1.0
         * = 0.28.
         */
        ShareData score(PreparedBaitWeights prepared, BaitEffectScorer.CompiledEffects effects,
                        FishingSetup fishingSetup) {
            int luck = fishingSetup != null ? fishingSetup.luckOfTheSeaLevel() : 0;
            FastBucketWeights weightedBuckets = bucketWeightCache.computeIfAbsent(
                    new BucketWeightKey(effects.rarityTier(), luck), this::bucketWeights);
            double denominator = 0.0;
            double targetShareNumerator = 0.0;
            double exactShareNumerator = 0.0;
            for (int bucket = 0; bucket < buckets.size(); bucket++) {
                double total = prepared.totalsByBucket()[bucket];
                if (total <= 0.0) continue;
                double bucketWeight = weightedBuckets.weights()[bucket];
                denominator += bucketWeight;
                targetShareNumerator += bucketWeight * prepared.targetByBucket()[bucket] / total;
                exactShareNumerator += bucketWeight * prepared.exactByBucket()[bucket] / total;
            }
            // Null when every bucket emptied, matching evalShare's contract.
            if (denominator <= 0.0) return null;
            ShareData data = new ShareData();
            data.finalShare = targetShareNumerator / denominator;
            data.exactShare = exactShareNumerator / denominator;
            data.denom = denominator;
            data.pokemonEncounterChance = method == SpawnMethod.FISHING
                    ? effects.pokemonChance() : 1.0;
            data.biteTimeMultiplier = method == SpawnMethod.FISHING
                    ? effects.biteTimeMultiplier() : 1.0;
            // finalShare × denominator recovers the target output, which is then spread over the
            // total weight of all modelled buckets.
            data.targetYieldProbability = weightedBuckets.totalWeight() > 0.0
                    ? (data.finalShare * denominator / weightedBuckets.totalWeight()) * data.pokemonEncounterChance
                    : 0.0;
            data.effectiveYieldRate = data.biteTimeMultiplier > 0.0
                    ? data.targetYieldProbability / data.biteTimeMultiplier
                    : data.targetYieldProbability;
            // Species shares are left empty here; they are only computed by evalShare in detailed
            // mode.
            data.speciesShare = Map.of();
            data.targetWeightBefore = targetWeightBefore;
            data.targetFinalWeight = prepared.targetFinalWeight();
            data.totalWeightBefore = totalWeightBefore;
            data.totalFinalWeight = prepared.totalFinalWeight();
            data.targetBaitMultiplier = targetWeightBefore > 0.0
                    ? prepared.targetFinalWeight() / targetWeightBefore : 1.0;
            double[] displayedTargetBuckets =
                    hasSelectableBucketContribution(prepared.exactByBucket(),
                            prepared.totalsByBucket(), weightedBuckets.weights())
                            ? prepared.exactByBucket() : prepared.targetByBucket();
            data.targetBucket = dominantTargetBucket(displayedTargetBuckets,
                    prepared.totalsByBucket(), weightedBuckets.weights());
            data.rarityTier = effects.rarityTier();
            return data;
        }

        /**
         * The total sums every weight the model returns. A bucket missing from the model falls
         * back to its configured weight.
         */
        private FastBucketWeights bucketWeights(BucketWeightKey key) {
            Map<String, Double> values = BucketWeightModel.forMethod(
                    method, key.rarityTier(), key.luck(), Set.copyOf(buckets));
            double[] weights = new double[buckets.size()];
            for (int index = 0; index < buckets.size(); index++) {
                String bucket = buckets.get(index);
                weights[index] = values.getOrDefault(bucket, SpawnBucketConfig.getWeight(bucket));
            }
            return new FastBucketWeights(weights,
                    values.values().stream().mapToDouble(Double::doubleValue).sum());
        }

        /**
         * Array form of dominantBucket; it returns "common" only when no bucket exists.
         */
        private String dominantTargetBucket(double[] targetWeights, double[] totals,
                                            double[] bucketWeights) {
            String best = "common";
            double max = -1.0;
            for (int index = 0; index < targetWeights.length; index++) {
                double contribution = totals[index] > 0.0
                        ? bucketWeights[index] * targetWeights[index] / totals[index] : 0.0;
                if (contribution > max) {
                    max = contribution;
                    best = buckets.get(index);
                }
            }
            return best;
        }

        private boolean hasSelectableBucketContribution(double[] targetWeights, double[] totals,
                                                        double[] bucketWeights) {
            for (int index = 0; index < targetWeights.length; index++) {
                if (targetWeights[index] > 0.0 && totals[index] > 0.0
                        && bucketWeights[index] > 0.0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A missing or blank event key becomes species@bucket, so such an entry forms its own event
     * within its bucket.
     */
    private static final class CtxEntry {
        final String species; final String bucket; final double eventContextualWeight;
        final double expectedCount; final String eventKey; final boolean baitAffectsWeight;
        final boolean isTarget; final boolean isExactTarget;
        CtxEntry(String species, String bucket, double eventContextualWeight,
                 double expectedCount, String eventKey, boolean baitAffectsWeight,
                 boolean isTarget, boolean isExactTarget) {
            this.species = species; this.bucket = bucket;
            this.eventContextualWeight = eventContextualWeight;
            this.expectedCount = expectedCount;
            this.eventKey = eventKey != null && !eventKey.isBlank()
                    ? eventKey : species + "@" + bucket;
            this.baitAffectsWeight = baitAffectsWeight; this.isTarget = isTarget;
            this.isExactTarget = isExactTarget;
        }
    }

    /**
     * One spawn event in a bucket: its weight plus the individuals it produces, counted per
     * species, for the target family and for the exact target.
     */
    private static final class EventContribution {
        final String bucket; final double eventWeight;
        final Map<String, Double> countsBySpecies = new HashMap<>();
        double totalCount;
        double targetCount;
        double exactCount;
        EventContribution(String bucket, double eventWeight) {
            this.bucket = bucket; this.eventWeight = eventWeight;
        }
        void add(String species, double count, boolean target, boolean exact) {
            countsBySpecies.merge(species, count, Double::sum);
            totalCount += count;
            if (target) targetCount += count;
            if (exact) exactCount += count;
        }
    }

    /**
     * Weight after context multipliers, spawn rules and position multiplicity.
     */
    private record MatchedEntry(SpawnEntry entry, double contextualWeight) {}
    /**
     * Weights are stored as bit patterns so equality and ordering are exact.
     */
    private record PoolEntryKey(String species, String bucket, long baseWeightBits,
            long contextualWeightBits, String eventKey, long expectedCountBits,
            boolean baitAffectsWeight) {}
    /**
     * isolation is null unless the spawn-mode yield objective found a share-maximizing trio.
     */
    private record SituationOptimization(List<ContextTrioResult> primary,
            ContextTrioResult isolation) {}
    private record SetupContextKey(ConcreteSituation situation, String rodType, String rodItem,
            int baitRarityLevel, String baitItem) {}
    private record PoolOptimizationKey(
            List<PoolEntryKey> pool,
            String baitMode) {}
    private record BaitTrioCandidate(BaitEffectFile first, BaitEffectFile second,
            BaitEffectFile third, BaitEffectScorer.CompiledEffects effects,
            int specialIngredientCount) {}
    private record BaitSemantics(BaitEffectScorer.CompiledEffects effects,
            int specialIngredientCount) {}
    private record BaitSelection(ShareData data, BaitTrioCandidate trio,
            FishingSetup fishingSetup, double score) {}
    private record FastSpeciesWeights(String species, boolean target,
            boolean exactTarget, double[] weightsByBucket) {}
    private record PreparedBaitWeights(double[] totalsByBucket, double[] targetByBucket,
            double[] exactByBucket, double totalFinalWeight, double targetFinalWeight) {}
    private record BucketWeightKey(int rarityTier, int luck) {}
    private record FastBucketWeights(double[] weights, double totalWeight) {}

    /**
     * Mutable carrier filled by evalShare or the fast scorer. Null is used instead of an instance
     * when no bucket has weight.
     */
    private static final class ShareData {
        double finalShare;
        double exactShare;
        double denom;
        double targetYieldProbability;
        double effectiveYieldRate;
        Map<String, Double> speciesShare;
        double targetWeightBefore;
        double targetFinalWeight;
        double totalWeightBefore;
        double totalFinalWeight;
        double targetBaitMultiplier;
        String targetBucket;
        double pokemonEncounterChance;
        double biteTimeMultiplier;
        int rarityTier;
    }

    private record ScoredBait(BaitEffectFile bait, double score) {}

    /**
     * One ranked location with its recipe and figures. The compact constructor derives
     * availability from the situation when none is given.
     */
    public record ContextTrioResult(ConcreteSituation situation,
                                    String item1, String item2, String item3,
                                    double finalShare, double exactShare,
                                    double targetFinalWeight,
                                    double totalFinalWeight, double targetWeightBefore,
                                    double totalWeightBefore,
                                    String targetBucket, double targetBaitMultiplier,
                                    double spawnRateRetained, double targetRateMultiplier,
                                    double targetYieldProbability, double effectiveYieldRate,
                                    double objectiveScore,
                                    SpawnMethod method, FishingSetup fishingSetup,
                                    double pokemonEncounterChance, double biteTimeMultiplier,
                                    int rarityTier,
                                    HuntMode huntMode, IvStat ivStat, TargetScope targetScope,
                                    int specialIngredientCount, double specialFactor,
                                    double specialOutcomeRate, double specialYieldScore,
                                    double targetContextualMultiplier,
                                    Map<String, Double> competitorContextualMultipliers,
                                    List<BaitEffectScorer.BaitContribution> targetBaitContributions,
                                    Map<String, List<BaitEffectScorer.BaitContribution>> competitorBaitContributions,
                                    List<Map.Entry<String, Double>> contributors,
                                    SetupAvailability availability) {
        public ContextTrioResult {
            availability = availability != null ? availability : SetupAvailability.from(situation);
        }

        // Copy with merged availability; every other component is unchanged.
        ContextTrioResult withAvailability(SetupAvailability mergedAvailability) {
            return new ContextTrioResult(situation, item1, item2, item3, finalShare,
                    exactShare, targetFinalWeight, totalFinalWeight, targetWeightBefore,
                    totalWeightBefore, targetBucket, targetBaitMultiplier, spawnRateRetained,
                    targetRateMultiplier, targetYieldProbability, effectiveYieldRate,
                    objectiveScore, method, fishingSetup, pokemonEncounterChance,
                    biteTimeMultiplier, rarityTier, huntMode, ivStat, targetScope,
                    specialIngredientCount, specialFactor, specialOutcomeRate,
                    specialYieldScore, targetContextualMultiplier,
                    competitorContextualMultipliers, targetBaitContributions,
                    competitorBaitContributions, contributors, mergedAvailability);
        }
        // Copy with another situation. The existing availability is kept rather than recomputed
        // from the new situation.
        ContextTrioResult withSituation(ConcreteSituation mergedSituation) {
            return new ContextTrioResult(mergedSituation, item1, item2, item3, finalShare,
                    exactShare, targetFinalWeight, totalFinalWeight, targetWeightBefore,
                    totalWeightBefore, targetBucket, targetBaitMultiplier, spawnRateRetained,
                    targetRateMultiplier, targetYieldProbability, effectiveYieldRate,
                    objectiveScore, method, fishingSetup, pokemonEncounterChance,
                    biteTimeMultiplier, rarityTier, huntMode, ivStat, targetScope,
                    specialIngredientCount, specialFactor, specialOutcomeRate,
                    specialYieldScore, targetContextualMultiplier,
                    competitorContextualMultipliers, targetBaitContributions,
                    competitorBaitContributions, contributors, availability);
        }
    }

    /**
     * The variants list is copied, and null becomes an empty list.
     */
    public record SpecialTradeoffGroup(ConcreteSituation situation,
                                       List<ContextTrioResult> variants) {
        public SpecialTradeoffGroup {
            variants = variants != null ? List.copyOf(variants) : List.of();
        }
    }

    /**
     * Headline result of a search, with the displayed locations, diagnostics and constraint
     * impacts.
     */
    public record CombinedResult(ConcreteSituation situation,
                                 String trioItem1, String trioItem2, String trioItem3,
                                 double finalShare,
                                 double exactShare,
                                 double targetFinalWeight,
                                 double totalFinalWeight, double targetWeightBefore,
                                 double totalWeightBefore,
                                 String targetBucket, double targetBaitMultiplier,
                                 double spawnRateRetained, double targetRateMultiplier,
                                 double targetYieldProbability, double effectiveYieldRate,
                                 double objectiveScore, OptimizationObjective objective,
                                 SpawnMethod method, HuntMode huntMode,
                                 TargetScope targetScope,
                                 IvStat ivStat, int specialIngredientCount, double specialFactor,
                                 double specialOutcomeRate, double specialYieldScore,
                                 FishingSetup fishingSetup, double pokemonEncounterChance,
                                 double biteTimeMultiplier,
                                 int rarityTier,
                                 double targetContextualMultiplier,
                                 Map<String, Double> competitorContextualMultipliers,
                                 List<BaitEffectScorer.BaitContribution> targetBaitContributions,
                                 Map<String, List<BaitEffectScorer.BaitContribution>> competitorBaitContributions,
                                 boolean usedHeuristicForBaits, List<String> caveats,
                                 List<OptimizationDiagnostic> diagnostics,
                                 List<ConstraintImpact> constraintImpacts,
                                 List<ContextTrioResult> topContexts,
                                 int isolationAlternativeIndex,
                                 List<SpecialTradeoffGroup> specialTradeoffs,
                                 List<Map.Entry<String, Double>> contributors) {
        // The empty overloads fill defaults step by step: purity, PokéSnack, spawn mode, HP and
        // exact scope.
        public static CombinedResult empty() {
            return empty(List.of(), List.of(), List.of(), OptimizationObjective.PURITY);
        }
        public static CombinedResult empty(List<String> caveats,
                                           List<OptimizationDiagnostic> diagnostics,
                                           List<ConstraintImpact> impacts) {
            return empty(caveats, diagnostics, impacts, OptimizationObjective.PURITY);
        }
        public static CombinedResult empty(List<String> caveats,
                                           List<OptimizationDiagnostic> diagnostics,
                                           List<ConstraintImpact> impacts,
                                           OptimizationObjective objective) {
            return empty(caveats, diagnostics, impacts, objective, SpawnMethod.POKE_SNACK);
        }
        public static CombinedResult empty(List<String> caveats,
                                           List<OptimizationDiagnostic> diagnostics,
                                           List<ConstraintImpact> impacts,
                                           OptimizationObjective objective,
                                           SpawnMethod method) {
            return empty(caveats, diagnostics, impacts, objective, method, HuntMode.SPAWN);
        }
        public static CombinedResult empty(List<String> caveats,
                                           List<OptimizationDiagnostic> diagnostics,
                                           List<ConstraintImpact> impacts,
                                           OptimizationObjective objective,
                                           SpawnMethod method, HuntMode huntMode) {
            return empty(caveats, diagnostics, impacts, objective, method, huntMode, IvStat.HP);
        }
        public static CombinedResult empty(List<String> caveats,
                                           List<OptimizationDiagnostic> diagnostics,
                                           List<ConstraintImpact> impacts,
                                           OptimizationObjective objective,
                                           SpawnMethod method, HuntMode huntMode,
                                           IvStat ivStat) {
            return empty(caveats, diagnostics, impacts, objective, method, huntMode,
                    ivStat, TargetScope.EXACT);
        }
        public static CombinedResult empty(List<String> caveats,
                                           List<OptimizationDiagnostic> diagnostics,
                                           List<ConstraintImpact> impacts,
                                           OptimizationObjective objective,
                                           SpawnMethod method, HuntMode huntMode,
                                           IvStat ivStat, TargetScope targetScope) {
            // No situation and zero shares, so isEmpty() is true. The special factor is 1 for
            // spawn and shiny modes and 0 for the others, and the lists are copied.
            return new CombinedResult(null, "", "", "", 0, 0, 0, 0, 0, 0, "common", 1, 1, 1, 0, 0, 0,
                    objective != null ? objective : OptimizationObjective.PURITY,
                    method != null ? method : SpawnMethod.POKE_SNACK,
                    huntMode != null ? huntMode : HuntMode.SPAWN,
                    targetScope != null ? targetScope : TargetScope.EXACT,
                    ivStat != null ? ivStat : IvStat.HP,
                    0, huntMode == HuntMode.SHINY ? 1 : huntMode == HuntMode.SPAWN ? 1 : 0, 0, 0, null, 1, 1, 0, 1, Map.of(),
                    List.of(), Map.of(), false, List.copyOf(caveats), List.copyOf(diagnostics),
                    List.copyOf(impacts), List.of(), -1, List.of(), List.of());
        }
        // Out-of-range indices return an empty list instead of throwing.
        public List<ContextTrioResult> specialTradeoffsAt(int contextIndex) {
            if (contextIndex < 0 || contextIndex >= specialTradeoffs.size()) return List.of();
            return specialTradeoffs.get(contextIndex).variants();
        }
        // Empty when there is no situation or the target share is not positive.
        public boolean isEmpty() { return situation == null || finalShare <= 0; }
    }

    /**
     * Best share and yield probability with the constraints applied, next to the same figures with
     * this one constraint lifted.
     */
    public record ConstraintImpact(SearchConstraints.Kind kind, String label,
            double constrainedShare, double relaxedShare,
            double constrainedYieldProbability, double relaxedYieldProbability) {}
}
