/*
 * Turns one optimizer result into ready-to-draw strings and small records for the hunt setup
 * screen. The main constructor picks a ranked context by index, then one of that context's
 * special-ingredient variants, and reads every shown value from that chosen entry. When there are
 * no ranked contexts, it reads the result's own fields instead. It then formats labels through
 * CobbleHuntI18n and a locale-aware formatter, builds the context lines (biome, time, rod,
 * platform, altitude, nearby blocks and so on), keeps up to five competitors, and builds one
 * SetupOption per ranked context and one TradeoffOption per special variant. Everything is
 * computed once in the constructor, including values read from ServerBridgeClient, so a new
 * selection needs a new instance.
 */
package fr.pribevan.cobblehunt.client.gui;

import fr.pribevan.cobblehunt.client.ServerBridgeClient;
import fr.pribevan.cobblehunt.client.SurfacePlatformBlockDetector;
import fr.pribevan.cobblehunt.data.SpeciesNameResolver;
import fr.pribevan.cobblehunt.logic.CombinedOptimizer;
import fr.pribevan.cobblehunt.logic.ConcreteSituation;
import fr.pribevan.cobblehunt.logic.FishingSetup;
import fr.pribevan.cobblehunt.logic.HuntMode;
import fr.pribevan.cobblehunt.logic.IvStat;
import fr.pribevan.cobblehunt.logic.OptimizationObjective;
import fr.pribevan.cobblehunt.logic.SetupAvailability;
import fr.pribevan.cobblehunt.logic.SpawnMethod;
import fr.pribevan.cobblehunt.logic.TargetScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Display model built on the client from an optimizer result: formatted labels for the part,
 * rankings, context, ingredients, comparisons and special-hunt details.
 */
@Environment(EnvType.CLIENT)
public class SetupViewModel {

    /**
     * Species key as passed in; it is used both to resolve the display name and to ask
     * ServerBridgeClient for hunting tips.
     */
    public final String displayKey;
    public final String pokemonDisplayName;
    public final SpawnMethod method;
    public final HuntMode huntMode;
    public final IvStat ivStat;
    public final TargetScope targetScope;
    /** Index of the selected entry in {@link #setupOptions}. */
    public final int selectedIndex;
    /** Index of the selected entry among the special tradeoffs, or -1 when there are none. */
    public final int selectedTradeoffIndex;

    /**
     * Final share of the chosen entry scaled to percent, so a share of 0.2534 gives 25.34 here and
     * "25.3%" in partPercentLabel.
     */
    public final double partPercent;
    public final String partPercentLabel;
    public final String yieldPercentLabel;
    public final String effectiveYieldRateLabel;
    public final String shareCaption;
    public final String yieldCaption;
    /**
     * Non-null only for the EVOLUTION_FAMILY scope, where the share caption covers the family and
     * this line gives the species' own exact share.
     */
    public final String exactShareLine;
    /**
     * True when the objective is YIELD, or when share exceeds yield by more than 0.005 (half a
     * percentage point); share 0.30 with yield 0.28 differs by 0.02 and sets it.
     */
    public final boolean showYieldOutsideDetailed;
    public final String contextShortLine;
    public final List<ContextLine> contextLines;
    public final String structureId;
    /**
     * Set only when the situation has more than one equivalent floor block; it names the platform
     * floor block on platforms and the base block otherwise.
     */
    public final String floorBlockExample;

    /**
     * Fetched once from ServerBridgeClient at construction, using the French preference at that
     * moment.
     */
    public final List<String> serverTips;

    /**
     * Item ids may be null or blank for an empty slot; the matching labels come from
     * ContextDisplayFormatter.itemName.
     */
    public final String trioItem1Id;
    public final String trioItem2Id;
    public final String trioItem3Id;
    public final String trioItem1Label;
    public final String trioItem2Label;
    public final String trioItem3Label;

    public final String targetBucket;
    public final double targetBaitMultiplier;
    /**
     * Null for natural spawns; otherwise set as the constructor's rate block describes.
     */
    public final String rateLine;

    public final boolean showIngredients;
    /**
     * 3 for Poké Snacks or fishing with crafted bait, otherwise 1; it bounds the free-slot counts.
     */
    public final int ingredientSlotCount;
    public final String ingredientsSectionTitle;
    public final String ingredientUsageNote;
    /** Formatted Pokémon encounter chance; only set for fishing. */
    public final String pokemonEncounterChanceLabel;
    /** Formatted bite time reduction; only set for fishing. */
    public final String biteTimeReductionLabel;
    /**
     * Copied from the chosen entry, falling back to the result's own values.
     */
    public final int rarityTier;
    public final int specialIngredientCount;
    public final String specialSummary;
    public final String specialSummaryTooltip;
    public final String comparisonSectionTitle;
    public final String tradeoffSectionTitle;

    /**
     * At most five entries, each with a percent of at least 0.005.
     */
    public final List<CompetitorLine> competitors;

    /**
     * One entry per ranked context, in the optimizer's order, so a SetupOption index equals its
     * position in topContexts.
     */
    public final List<SetupOption> setupOptions;
    /**
     * Holds only variants with at least one special ingredient, but each entry's index is its
     * position in the full variant list, which selectedTradeoffIndex also uses.
     */
    public final List<TradeoffOption> tradeoffOptions;

    /**
     * Selects the first ranked context and lets the constructor pick the recommended special
     * variant.
     */
    public SetupViewModel(String displayKey, CombinedOptimizer.CombinedResult result) {
        this(displayKey, result, 0, -1);
    }

    /**
     * Special-variant choice is left to recommendedTradeoffIndex because -1 is never a valid
     * index.
     */
    public SetupViewModel(String displayKey, CombinedOptimizer.CombinedResult result, int selectedSetupIndex) {
        this(displayKey, result, selectedSetupIndex, -1);
    }

    /**
     * Both indices are checked against the lists; an invalid setup index falls back to 0 and an
     * invalid special index to the recommended variant.
     */
    public SetupViewModel(String displayKey, CombinedOptimizer.CombinedResult result, int selectedSetupIndex, int selectedSpecialIndex) {
        this.displayKey = displayKey;
        this.pokemonDisplayName = SpeciesNameResolver.getDisplayName(displayKey);

        List<CombinedOptimizer.ContextTrioResult> options = result.topContexts();
        // Any index outside the list becomes 0; index 7 with three contexts selects context 0.
        int safeSetupIndex = selectedSetupIndex >= 0 && selectedSetupIndex < options.size() ? selectedSetupIndex : 0;
        // Null only when there are no ranked contexts; every field below then reads from the
        // result's own values instead.
        CombinedOptimizer.ContextTrioResult selected = options.isEmpty() ? null : options.get(safeSetupIndex);
        this.selectedIndex = options.isEmpty() ? 0 : safeSetupIndex;
        // Special variants are fetched for the chosen context only, so switching context changes
        // the tradeoff list.
        List<CombinedOptimizer.ContextTrioResult> specialContextOptions = selected != null
                ? result.specialTradeoffsAt(safeSetupIndex)
                : List.of();
        // Computed before the bounds check so an invalid or -1 special index lands on the variant
        // that matches the plain context's ingredients.
        int preferredSpecialIndex = recommendedTradeoffIndex(specialContextOptions, selected);
        int safeSpecialIndex = selectedSpecialIndex >= 0 && selectedSpecialIndex < specialContextOptions.size()
                ? selectedSpecialIndex
                : preferredSpecialIndex;
        // With no variants, safeSpecialIndex is -1 and the plain selected context is used;
        // otherwise the chosen variant overrides it for every field below.
        CombinedOptimizer.ContextTrioResult recommended = safeSpecialIndex >= 0 && safeSpecialIndex < specialContextOptions.size()
                ? specialContextOptions.get(safeSpecialIndex)
                : selected;
        // Stays -1 when the context has no special variants.
        this.selectedTradeoffIndex = safeSpecialIndex;
        this.method = recommended != null ? recommended.method() : result.method();
        this.huntMode = recommended != null ? recommended.huntMode() : result.huntMode();
        this.ivStat = recommended != null ? recommended.ivStat() : result.ivStat();
        this.targetScope = recommended != null ? recommended.targetScope() : result.targetScope();
        ConcreteSituation selectedSituation = recommended != null ? recommended.situation() : result.situation();
        // Without a chosen entry, availability is derived from the result's situation instead of
        // being read from an entry.
        SetupAvailability selectedAvailability = recommended != null ? recommended.availability() : SetupAvailability.from(selectedSituation);

        double normalShare = recommended != null ? recommended.finalShare() : result.finalShare();

        this.partPercent = normalShare * 100.0;
        this.partPercentLabel = formatPercent(partPercent);
        double normalYield = recommended != null ? recommended.targetYieldProbability() : result.targetYieldProbability();
        this.yieldPercentLabel = formatPercent(normalYield * 100.0);
        double effectiveYield = recommended != null ? recommended.effectiveYieldRate() : result.effectiveYieldRate();
        this.effectiveYieldRateLabel = formatPercent(effectiveYield * 100.0);
        // Both switches cover the three SpawnMethod constants with no default, so a new constant
        // fails compilation here until a caption key is added.
        this.shareCaption = targetScope == TargetScope.EVOLUTION_FAMILY
                ? switch (method) {
                    case NATURAL -> CobbleHuntI18n.tr("setup.share_family_natural");
                    case POKE_SNACK -> CobbleHuntI18n.tr("setup.share_family_snack");
                    case FISHING -> CobbleHuntI18n.tr("setup.share_family_fishing");
                }
                : switch (method) {
                    case NATURAL -> CobbleHuntI18n.tr("setup.share_natural");
                    case POKE_SNACK -> CobbleHuntI18n.tr("setup.share_snack");
                    case FISHING -> CobbleHuntI18n.tr("setup.share_fishing");
                };
        double exact = recommended != null ? recommended.exactShare() : result.exactShare();
        this.exactShareLine = targetScope == TargetScope.EVOLUTION_FAMILY
                ? CobbleHuntI18n.tr("setup.exact_share", pokemonDisplayName, formatPercent(exact * 100.0))
                : null;
        // Fishing also shows the effective yield rate next to the per-encounter yield.
        this.yieldCaption = method == SpawnMethod.FISHING
                ? CobbleHuntI18n.tr("setup.yield_fishing", yieldPercentLabel, effectiveYieldRateLabel)
                : CobbleHuntI18n.tr("setup.yield", yieldPercentLabel);
        this.showYieldOutsideDetailed = result.objective() == OptimizationObjective.YIELD || normalShare - normalYield > 0.005;

        // Short summary of where to hunt; the detailed breakdown goes into contextLines.
        this.contextShortLine = ContextDisplayFormatter.toShortLine(selectedSituation, selectedAvailability);
        this.structureId = selectedSituation != null ? selectedSituation.structure() : null;
        // The nested ternary picks the platform floor block only when the situation is a platform,
        // and the outer check needs at least two equivalent floor blocks.
        this.floorBlockExample = selectedSituation != null && selectedSituation.equivalentFloorBlocks().size() > 1
                ? ContextDisplayFormatter.blockName(selectedSituation.platform()
                ? selectedSituation.platformFloorBlock()
                : selectedSituation.baseBlock())
                : null;
        // May be null for non-fishing methods; buildContextLines only adds rod lines when it is
        // non-null.
        FishingSetup fishingSetup = recommended != null ? recommended.fishingSetup() : result.fishingSetup();
        this.contextLines = buildContextLines(selectedSituation, method, fishingSetup, selectedAvailability);

        this.serverTips = ServerBridgeClient.getHuntingTips(
                displayKey, method, selectedSituation, SpeciesNameResolver.isPreferFrench());

        this.trioItem1Id = recommended != null ? recommended.item1() : result.trioItem1();
        this.trioItem2Id = recommended != null ? recommended.item2() : result.trioItem2();
        this.trioItem3Id = recommended != null ? recommended.item3() : result.trioItem3();
        this.trioItem1Label = ContextDisplayFormatter.itemName(trioItem1Id);
        this.trioItem2Label = ContextDisplayFormatter.itemName(trioItem2Id);
        this.trioItem3Label = ContextDisplayFormatter.itemName(trioItem3Id);

        this.targetBucket = recommended != null ? recommended.targetBucket() : result.targetBucket();
        this.targetBaitMultiplier = recommended != null ? recommended.targetBaitMultiplier() : result.targetBaitMultiplier();
        double targetRateMultiplier = recommended != null ? recommended.targetRateMultiplier() : result.targetRateMultiplier();
        // True only when all three ingredient slots are null or blank.
        boolean noImprovingBait = isBlank(trioItem1Id) && isBlank(trioItem2Id) && isBlank(trioItem3Id);
        // Natural spawns show no rate line; a multiplier more than 0.001 away from 1 shows it with
        // one decimal (1.5 gives "1.5"); a neutral multiplier shows the no-improvement note only
        // when no bait is used, else nothing.
        this.rateLine = method == SpawnMethod.NATURAL
                ? null
                : (Math.abs(targetRateMultiplier - 1.0) > 0.001
                ? CobbleHuntI18n.tr("setup.rate_vs_neutral", format("%.1f", targetRateMultiplier))
                : (noImprovingBait ? CobbleHuntI18n.tr("setup.no_bait_improvement") : null));

        // Natural spawns have no ingredients, which is why the section title below never needs a
        // natural case.
        this.showIngredients = method != SpawnMethod.NATURAL;
        // The && binds tighter than ||, so this reads as snack, or fishing with a non-null setup
        // that uses crafted bait.
        this.ingredientSlotCount = method == SpawnMethod.POKE_SNACK || fishingSetup != null && fishingSetup.usesCraftedBait() ? 3 : 1;
        this.ingredientsSectionTitle = method == SpawnMethod.POKE_SNACK
                ? CobbleHuntI18n.tr("section.snack_ingredients")
                : CobbleHuntI18n.tr("section.fishing_bait");
        // Only the first ingredientSlotCount items are checked, so a one-slot bait counts just
        // item1.
        int freeIngredientSlots = freeIngredientSlots(ingredientSlotCount, trioItem1Id, trioItem2Id, trioItem3Id);
        double normalPokemonEncounterChance = recommended != null
                ? recommended.pokemonEncounterChance()
                : result.pokemonEncounterChance();
        double normalBiteTimeMultiplier = recommended != null
                ? recommended.biteTimeMultiplier()
                : result.biteTimeMultiplier();
        this.pokemonEncounterChanceLabel = method == SpawnMethod.FISHING
                ? formatPercent(normalPokemonEncounterChance * 100.0)
                : null;
        // Reduction is 1 minus the bite-time multiplier, clamped at zero: 0.75 gives "25.0%",
        // while 1.2 gives "0%".
        this.biteTimeReductionLabel = method == SpawnMethod.FISHING
                ? formatPercent(Math.max(0.0, 1.0 - normalBiteTimeMultiplier) * 100.0)
                : null;
        this.rarityTier = recommended != null ? recommended.rarityTier() : result.rarityTier();
        this.specialIngredientCount = recommended != null ? recommended.specialIngredientCount() : result.specialIngredientCount();
        // The note appears only in special modes that use special ingredients and still leave a
        // slot empty.
        this.ingredientUsageNote = huntMode.isSpecial() && specialIngredientCount > 0 && freeIngredientSlots > 0
                ? freeSlotLabel(freeIngredientSlots)
                : null;
        double specialFactor = recommended != null ? recommended.specialFactor() : result.specialFactor();
        double specialOutcomeRate = recommended != null ? recommended.specialOutcomeRate() : result.specialOutcomeRate();
        // Null for hunt modes other than shiny, hidden ability, alpha and IV.
        this.specialSummary = specialSummary(huntMode, ivStat, specialFactor, specialOutcomeRate);
        // The IV tooltip shows the raw outcome rate with three decimals rather than as a percent.
        this.specialSummaryTooltip = huntMode == HuntMode.IV
                ? CobbleHuntI18n.tr("setup.iv_summary_tooltip", yieldPercentLabel, format("%.3f", specialOutcomeRate))
                : null;
        // Special modes title the list as hunt locations; otherwise the YIELD objective picks a
        // fishing or general yield title.
        this.comparisonSectionTitle = huntMode.isSpecial()
                ? CobbleHuntI18n.tr("section.hunt_locations")
                : CobbleHuntI18n.tr(result.objective() == OptimizationObjective.YIELD
                ? (method == SpawnMethod.FISHING ? "section.comparison_yield_fishing" : "section.comparison_yield")
                : "section.comparison");
        this.tradeoffSectionTitle = method == SpawnMethod.FISHING
                ? CobbleHuntI18n.tr("section.special_comparison_fishing")
                : CobbleHuntI18n.tr("section.special_comparison_snack");

        // Entries are walked in list order; the cap is checked before the small-value filter, so
        // skipped entries do not count toward the five.
        List<Map.Entry<String, Double>> contributors = recommended != null
                ? recommended.contributors()
                : result.contributors();
        this.competitors = new ArrayList<>();
        for (Map.Entry<String, Double> entry : contributors) {
            if (competitors.size() >= 5) break;
            double percent = entry.getValue() * 100.0;
            // Contributors below 0.005 percent would show as "0.005%" or less and are left out.
            if (percent < 0.005) continue;
            competitors.add(new CompetitorLine(entry.getKey(), percent, formatPercent(percent)));
        }

        this.setupOptions = new ArrayList<>();
        // The first context is the reference: deltas are measured against it and shareDeltaLabel
        // labels index 0 as the reference.
        double bestShare = options.isEmpty() ? 0.0 : options.get(0).finalShare();
        // Uses the chosen entry's method for every option, so fishing compares effective rates and
        // other methods compare yield probabilities.
        double bestYield = options.isEmpty() ? 0.0 : yieldMetric(options.get(0), method);
        // Yield decides the ranking metric only for plain spawn hunts with the YIELD objective;
        // every other case ranks by share.
        boolean yieldRanking = huntMode == HuntMode.SPAWN && result.objective() == OptimizationObjective.YIELD;
        int rank = 0;
        for (int i = 0; i < options.size(); i++) {
            CombinedOptimizer.ContextTrioResult option = options.get(i);
            double share = option.finalShare() * 100.0;
            double yield = option.targetYieldProbability() * 100.0;
            // The isolation alternative gets display rank 0 and does not advance the counter; with
            // it at position 1, ranks read 1, 0, 2, 3.
            boolean bestIsolation = i == result.isolationAlternativeIndex();
            double optionYield = yieldMetric(option, method);
            double metric = yieldRanking ? optionYield : option.finalShare();
            double bestMetric = yieldRanking ? bestYield : bestShare;
            int displayRank = bestIsolation ? 0 : ++rank;
            // Priority: the isolation label wins, then a best-yield label for the first option
            // under yield ranking, then a signed delta from the reference.
            String metricDeltaLabel = bestIsolation
                    ? CobbleHuntI18n.tr("comparison.best_isolation_with_share_short", formatPercent(share))
                    : (i == 0 && yieldRanking
                    ? CobbleHuntI18n.tr("comparison.best_yield_short")
                    : shareDeltaLabel(metric, bestMetric, i));
            String isolationTradeoffLabel = null;
            // The tradeoff note needs a positive yield for this option and a reference yield more
            // than 0.5% higher; a reference of 0.30 against 0.10 shows "3.0".
            if (bestIsolation && optionYield > 0.0 && bestYield > optionYield * 1.005) {
                isolationTradeoffLabel = CobbleHuntI18n.tr(method == SpawnMethod.FISHING
                                ? "comparison.isolation_tradeoff_fishing"
                                : "comparison.isolation_tradeoff",
                        format("%.1f", bestYield / optionYield));
            }
            // Same 0.001 neutral band as the chosen entry's rate line.
            String rateShort = Math.abs(option.targetRateMultiplier() - 1.0) > 0.001
                    ? CobbleHuntI18n.tr("setup.rate_short", format("%.1f", option.targetRateMultiplier()))
                    : null;
            // metricLabel follows the ranking metric, while partLabel and shareDeltaLabel are
            // always based on share.
            setupOptions.add(new SetupOption(
                    i,
                    displayRank,
                    i == selectedIndex,
                    bestIsolation,
                    formatPercent(metric * 100.0),
                    metricDeltaLabel,
                    formatPercent(share),
                    formatPercent(yield),
                    shareDeltaLabel(option.finalShare(), bestShare, i),
                    ContextDisplayFormatter.toShortLine(option.situation(), option.availability()),
                    trioShortLabel(option.item1(), option.item2(), option.item3()),
                    rateShort,
                    isolationTradeoffLabel,
                    ContextDisplayFormatter.biomeTooltip(option.situation())
            ));
        }

        this.tradeoffOptions = new ArrayList<>();
        // The first variant without special ingredients is the baseline for shiny outcome ratios;
        // 0.0 when there is none, which makes the shiny outcome labels empty.
        double zeroSpecialYieldScore = specialContextOptions.stream()
                .filter(option -> option.specialIngredientCount() == 0)
                .mapToDouble(CombinedOptimizer.ContextTrioResult::specialYieldScore)
                .findFirst()
                .orElse(0.0);
        for (int i = 0; i < specialContextOptions.size(); i++) {
            CombinedOptimizer.ContextTrioResult special = specialContextOptions.get(i);
            // Only variants that use special ingredients are listed as tradeoffs.
            if (special.specialIngredientCount() == 0) continue;
            // Free slots are counted per variant, since each variant may fill a different number
            // of slots.
            int freeSlots = freeIngredientSlots(ingredientSlotCount, special.item1(), special.item2(), special.item3());
            // The index i passed here is the position in the full variant list, so selected and
            // recommended compare against the same indices computed above.
            tradeoffOptions.add(new TradeoffOption(
                    i,
                    i == selectedTradeoffIndex,
                    i == preferredSpecialIndex,
                    specialCountLabel(special.specialIngredientCount()),
                    trioShortLabel(special.item1(), special.item2(), special.item3()),
                    freeSlots > 0 ? freeSlotShortLabel(freeSlots) : "",
                    freeSlots > 0 ? freeSlotLabel(freeSlots) : "",
                    formatPercent(special.finalShare() * 100.0),
                    formatPercent(special.targetYieldProbability() * 100.0),
                    specialFactorShortLabel(special.huntMode(), special.ivStat(), special.specialFactor()),
                    specialFactorLabel(special.huntMode(), special.ivStat(), special.specialFactor()),
                    specialOutcomeShortLabel(special, zeroSpecialYieldScore),
                    specialOutcomeLabel(special, zeroSpecialYieldScore)
            ));
        }
    }

    /**
     * Fishing compares effective yield rates; other methods compare target yield probabilities.
     */
    private static double yieldMetric(CombinedOptimizer.ContextTrioResult result, SpawnMethod method) {
        return method == SpawnMethod.FISHING
                ? result.effectiveYieldRate()
                : result.targetYieldProbability();
    }

    /**
     * Returns -1 when there are no variants and 0 when there is no selected context. Otherwise it
     * returns the first variant with the same special-ingredient count, the same three items and
     * an equal fishing setup (null-safe through Objects.equals), or 0 when none matches.
     */
    private static int recommendedTradeoffIndex(
            List<CombinedOptimizer.ContextTrioResult> options,
            CombinedOptimizer.ContextTrioResult selected
    ) {
        if (selected == null || options.isEmpty()) return options.isEmpty() ? -1 : 0;
        for (int i = 0; i < options.size(); i++) {
            CombinedOptimizer.ContextTrioResult option = options.get(i);
            if (option.specialIngredientCount() == selected.specialIngredientCount()
                    && Objects.equals(option.item1(), selected.item1())
                    && Objects.equals(option.item2(), selected.item2())
                    && Objects.equals(option.item3(), selected.item3())
                    && Objects.equals(option.fishingSetup(), selected.fishingSetup())) {
                return i;
            }
        }
        return 0;
    }

    private static String trioShortLabel(String item1, String item2, String item3) {
        List<String> parts = new ArrayList<>();
        // Nulls are turned into empty strings first because List.of rejects null elements; blank
        // entries are then skipped.
        for (String item : List.of(isBlank(item1) ? "" : item1, isBlank(item2) ? "" : item2, isBlank(item3) ? "" : item3)) {
            if (!item.isBlank()) parts.add(ContextDisplayFormatter.itemName(item));
        }
        // Two items give "A + B"; no items give the no-bait label.
        return parts.isEmpty() ? CobbleHuntI18n.tr("setup.no_bait") : String.join(" + ", parts);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Index 0 is always "reference"; other rows show the signed gap in percentage points with two
     * decimals, so 0.25 against 0.30 gives "-5.00".
     */
    private static String shareDeltaLabel(double share, double bestShare, int index) {
        if (index == 0) return CobbleHuntI18n.tr("comparison.reference");
        double diffPoints = (share - bestShare) * 100.0;
        return CobbleHuntI18n.tr("comparison.delta_points", format("%+.2f", diffPoints));
    }

    private static String specialSummary(HuntMode mode, IvStat stat, double factor, double outcomeRate) {
        if (mode == HuntMode.SHINY) {
            // Shiny rate comes from ServerBridgeClient; a non-finite or non-positive rate falls
            // back to the relative summary below.
            double rate = ServerBridgeClient.getShinyRate();
            if (Double.isFinite(rate) && rate > 0.0) {
                // Outcome rate divided by the factor gives the plain yield, which is then
                // multiplied by the chance of at least one success in factor rolls at 1/rate. With
                // outcome 0.6, factor 3 and rate 4096, that is 0.2 times about 0.000732, so about
                // 0.0146% is shown as "0.015%".
                double regularYield = factor > 0.0 ? outcomeRate / factor : 0.0;
                double shinyRollChance = 1.0 - Math.pow(1.0 - 1.0 / rate, factor);
                // The product is clamped to the 0 to 1 range before formatting.
                double probability = Math.min(1.0, Math.max(0.0, regularYield * shinyRollChance));
                return CobbleHuntI18n.tr("setup.shiny_summary_exact",
                        specialFactorLabel(mode, stat, factor), formatPercent(probability * 100.0));
            }
            return CobbleHuntI18n.tr("setup.shiny_summary_relative", specialFactorLabel(mode, stat, factor));
        }
        if (mode == HuntMode.HIDDEN_ABILITY) {
            return CobbleHuntI18n.tr("setup.hidden_ability_summary", specialFactorLabel(mode, stat, factor),
                    formatPercent(outcomeRate * 100.0));
        }
        if (mode == HuntMode.ALPHA) {
            return CobbleHuntI18n.tr("setup.alpha_summary", specialFactorLabel(mode, stat, factor),
                    formatPercent(outcomeRate * 100.0));
        }
        // IV summaries show only the factor; the numeric outcome goes in the tooltip built in the
        // constructor.
        if (mode == HuntMode.IV) {
            return CobbleHuntI18n.tr("setup.iv_summary", specialFactorLabel(mode, stat, factor));
        }
        return null;
    }

    /**
     * Picks the singular key for exactly one ingredient and the plural key otherwise, including
     * zero.
     */
    private static String specialCountLabel(int count) {
        return CobbleHuntI18n.tr(count == 1 ? "hunt.special_count_one" : "hunt.special_count", count);
    }

    /**
     * Shiny factors use one decimal, hidden-ability and alpha factors are shown as percents, and
     * IV factors show the stat name with no decimals; any other mode gives an empty string.
     */
    private static String specialFactorLabel(HuntMode mode, IvStat stat, double factor) {
        if (mode == HuntMode.SHINY) {
            return CobbleHuntI18n.tr("hunt.shiny_factor", format("%.1f", factor));
        }
        if (mode == HuntMode.HIDDEN_ABILITY) {
            return CobbleHuntI18n.tr("hunt.hidden_ability_factor", formatPercent(factor * 100.0));
        }
        if (mode == HuntMode.ALPHA) {
            return CobbleHuntI18n.tr("hunt.alpha_factor", formatPercent(factor * 100.0));
        }
        if (mode == HuntMode.IV) {
            return CobbleHuntI18n.tr("hunt.iv_factor",
                    CobbleHuntI18n.tr("hunt.iv_stat." + stat.name().toLowerCase(Locale.ROOT)),
                    format("%.0f", factor));
        }
        return "";
    }

    /**
     * Same formats as specialFactorLabel but with the short keys used in the compact tradeoff
     * rows.
     */
    private static String specialFactorShortLabel(HuntMode mode, IvStat stat, double factor) {
        if (mode == HuntMode.SHINY) {
            return CobbleHuntI18n.tr("hunt.shiny_factor_short", format("%.1f", factor));
        }
        if (mode == HuntMode.HIDDEN_ABILITY) {
            return CobbleHuntI18n.tr("hunt.hidden_ability_factor_short", formatPercent(factor * 100.0));
        }
        if (mode == HuntMode.ALPHA) {
            return CobbleHuntI18n.tr("hunt.alpha_factor_short", formatPercent(factor * 100.0));
        }
        if (mode == HuntMode.IV) {
            return CobbleHuntI18n.tr("hunt.iv_factor_short",
                    CobbleHuntI18n.tr("hunt.iv_stat." + stat.name().toLowerCase(Locale.ROOT)),
                    format("%.0f", factor));
        }
        return "";
    }

    /**
     * Counts non-blank items among the first slotCount only; slotCount 3 with ("a", null, "")
     * leaves 2 free, and the result never drops below zero.
     */
    private static int freeIngredientSlots(int slotCount, String... items) {
        int used = 0;
        for (int i = 0; i < slotCount && i < items.length; i++) {
            if (!isBlank(items[i])) used++;
        }
        return Math.max(0, slotCount - used);
    }

    /**
     * Singular key for exactly one free slot, plural key otherwise.
     */
    private static String freeSlotShortLabel(int count) {
        return CobbleHuntI18n.tr(count == 1 ? "hunt.free_slot_short_one" : "hunt.free_slot_short", count);
    }

    private static String freeSlotLabel(int count) {
        return CobbleHuntI18n.tr(count == 1 ? "hunt.free_slot_no_gain_one" : "hunt.free_slot_no_gain", count);
    }

    /**
     * Hidden ability and alpha show the outcome rate as a percent, and IV shows it with three
     * decimals. Shiny shows the variant's yield score divided by the baseline score, so 0.0006
     * over 0.0004 gives "1.50", and it stays empty when the baseline is zero.
     */
    private static String specialOutcomeLabel(
            CombinedOptimizer.ContextTrioResult option,
            double zeroSpecialYieldScore
    ) {
        if (option.huntMode() == HuntMode.HIDDEN_ABILITY) {
            return CobbleHuntI18n.tr("hunt.hidden_ability_outcome", formatPercent(option.specialOutcomeRate() * 100.0));
        }
        if (option.huntMode() == HuntMode.ALPHA) {
            return CobbleHuntI18n.tr("hunt.alpha_outcome", formatPercent(option.specialOutcomeRate() * 100.0));
        }
        if (option.huntMode() == HuntMode.SHINY && zeroSpecialYieldScore > 0.0) {
            return CobbleHuntI18n.tr("hunt.shiny_outcome",
                    format("%.2f", option.specialYieldScore() / zeroSpecialYieldScore));
        }
        if (option.huntMode() == HuntMode.IV) {
            return CobbleHuntI18n.tr("hunt.iv_outcome", format("%.3f", option.specialOutcomeRate()));
        }
        return "";
    }

    /**
     * Same cases as specialOutcomeLabel with short keys, except IV rows get no short outcome text.
     */
    private static String specialOutcomeShortLabel(
            CombinedOptimizer.ContextTrioResult option,
            double zeroSpecialYieldScore
    ) {
        if (option.huntMode() == HuntMode.HIDDEN_ABILITY) {
            return CobbleHuntI18n.tr("hunt.hidden_ability_outcome_short",
                    formatPercent(option.specialOutcomeRate() * 100.0));
        }
        if (option.huntMode() == HuntMode.ALPHA) {
            return CobbleHuntI18n.tr("hunt.alpha_outcome_short",
                    formatPercent(option.specialOutcomeRate() * 100.0));
        }
        if (option.huntMode() == HuntMode.SHINY && zeroSpecialYieldScore > 0.0) {
            return CobbleHuntI18n.tr("hunt.shiny_outcome_short",
                    format("%.2f", option.specialYieldScore() / zeroSpecialYieldScore));
        }
        if (option.huntMode() == HuntMode.IV) return "";
        return "";
    }

    /**
     * Formats a percentage with more precision for small values.
     */
    static String formatPercent(double percent) {
        // At or above 1 uses one decimal (12.345 gives "12.3%"), from 0.1 up two (0.456 gives
        // "0.46%"), above zero three (0.0123 gives "0.012%"). Zero, negatives and NaN all fall
        // through to "0%", and the French preference makes the decimal mark a comma.
        if (percent >= 1.0) return format("%.1f%%", percent);
        if (percent >= 0.1) return format("%.2f%%", percent);
        if (percent > 0.0) return format("%.3f%%", percent);
        return "0%";
    }

    private static String format(String format, Object... args) {
        // The locale is read on every call, so labels follow the French preference at the time
        // they are built.
        Locale locale = SpeciesNameResolver.isPreferFrench() ? Locale.FRANCE : Locale.US;
        return String.format(locale, format, args);
    }

    /**
     * Builds the structured context lines displayed in the UI.
     */
    private static List<ContextLine> buildContextLines(
            ConcreteSituation s,
            SpawnMethod method,
            FishingSetup fishingSetup,
            SetupAvailability availability
    ) {
        // A null situation yields no context lines at all, not even biome or time.
        List<ContextLine> out = new ArrayList<>();
        if (s == null) return out;

        // The biome line is underlined when several biomes count as equivalent, and its tooltip
        // lists them.
        out.add(new ContextLine(ContextKind.BIOME, CobbleHuntI18n.tr("context.biome"),
                ContextDisplayFormatter.biomeLabel(s),
                ContextDisplayFormatter.biomeTooltip(s),
                s.equivalentBiomes().size() > 1));
        // Only non-overworld dimensions get a line, with the raw dimension id in the tooltip.
        if (!"minecraft:overworld".equals(s.dimension())) {
            out.add(new ContextLine(ContextKind.DIMENSION, CobbleHuntI18n.tr("context.dimension"),
                    ContextDisplayFormatter.dimensionName(s.dimension()),
                    List.of(CobbleHuntI18n.tr("context.exact_dimension", s.dimension()))));
        }
        // Times and weathers are joined with a comma, and the weather part is lowercased in the
        // display locale.
        out.add(new ContextLine(ContextKind.TIME, CobbleHuntI18n.tr("context.time"),
                ContextDisplayFormatter.formatTimes(availability) + ", "
                        + ContextDisplayFormatter.formatWeathers(availability).toLowerCase(locale()),
                null));

        // Rod and enchantment lines need both the fishing method and a non-null fishing setup.
        if (method == SpawnMethod.FISHING && fishingSetup != null) {
            out.add(new ContextLine(ContextKind.ROD, CobbleHuntI18n.tr("context.rod"),
                    ContextDisplayFormatter.idToLabel(fishingSetup.rodType()),
                    List.of(CobbleHuntI18n.tr("context.exact_rod", fishingSetup.rodType()))));
            // Bait rarity is listed only at level 1 or above, while Luck of the Sea is always
            // listed, showing "none" at level 0.
            if (fishingSetup.baitRarityLevel() > 0) {
                out.add(new ContextLine(ContextKind.ENCHANTMENT, CobbleHuntI18n.tr("context.bait_rarity_power"),
                        CobbleHuntI18n.tr("context.level", fishingSetup.baitRarityLevel()), null));
            }
            out.add(new ContextLine(ContextKind.ENCHANTMENT, CobbleHuntI18n.tr("context.luck_of_the_sea"),
                    fishingSetup.luckOfTheSeaLevel() == 0
                            ? CobbleHuntI18n.tr("context.enchantment_none")
                            : CobbleHuntI18n.tr("context.enchantment_level", fishingSetup.luckOfTheSeaLevel()),
                    null));
        }

        // Platform situations collect their build advice as tooltip lines; non-platform situations
        // go to the position branch further down.
        if (s.platform()) {
            List<String> platformTip = new ArrayList<>();
            String floorBlock = s.platformFloorBlock();
            String platformValue;
            // Aquatic platforms choose their text by position type; "lavafloor" has its own value
            // text but uses the default build tip.
            if (s.aquaticPlatform()) {
                platformValue = switch (s.positionType()) {
                    case "seafloor" -> CobbleHuntI18n.tr("context.seafloor_platform_value",
                            ContextDisplayFormatter.blockName(floorBlock));
                    case "surface" -> CobbleHuntI18n.tr("context.surface_platform_value");
                    case "submerged" -> CobbleHuntI18n.tr("context.submerged_platform_value",
                            s.fluidColumnDepth(), ContextDisplayFormatter.blockName(floorBlock));
                    case "lavafloor" -> CobbleHuntI18n.tr("context.lavafloor_platform_value",
                            ContextDisplayFormatter.blockName(floorBlock));
                    default -> CobbleHuntI18n.tr("context.aquatic_platform_short",
                            ContextDisplayFormatter.formatPosition(s.positionType()));
                };
                platformTip.add(switch (s.positionType()) {
                    case "seafloor" -> CobbleHuntI18n.tr("context.seafloor_platform_build",
                            ContextDisplayFormatter.blockName(floorBlock));
                    case "surface" -> CobbleHuntI18n.tr("context.surface_platform_build");
                    case "submerged" -> CobbleHuntI18n.tr("context.submerged_platform_build",
                            ContextDisplayFormatter.blockName(floorBlock), s.fluidColumnDepth());
                    default -> CobbleHuntI18n.tr("context.aquatic_platform_build",
                            ContextDisplayFormatter.blockName(floorBlock), s.fluidColumnDepth());
                });
                // Every aquatic platform gets the border tip after its build tip.
                platformTip.add(CobbleHuntI18n.tr("context.aquatic_platform_border_tip"));
                // Only surface platforms list the compatible floor blocks detected on the client.
                if ("surface".equals(s.positionType())) {
                    addSurfacePlatformBlocks(platformTip);
                }
            } else if (s.equivalentFloorBlocks().size() > 1) {
                // With several equivalent floor blocks the value names them all; natural spawns
                // and prepared ingredient spots use different wording.
                String prefix = method == SpawnMethod.NATURAL
                        ? "context.floor_platform"
                        : "context.floor_prepared";
                platformValue = CobbleHuntI18n.tr(prefix, ContextDisplayFormatter.floorBlockLabel(s));
            } else if (method == SpawnMethod.NATURAL) {
                platformValue = CobbleHuntI18n.tr("context.platform_value",
                        ContextDisplayFormatter.blockName(floorBlock));
            } else {
                platformValue = CobbleHuntI18n.tr("context.snack_platform_value",
                        ContextDisplayFormatter.blockName(floorBlock));
            }
            // The plain build tip is added only for non-aquatic platforms with a single floor
            // block, since the other cases already name their blocks.
            if (!s.aquaticPlatform() && s.equivalentFloorBlocks().size() <= 1) {
                platformTip.add(CobbleHuntI18n.tr("context.platform_build",
                        ContextDisplayFormatter.blockName(floorBlock)));
            }
            if (method == SpawnMethod.NATURAL) {
                // Clearance is one block past the server's maximum spawn distance, rounded up, and
                // never below 100: 127.5 gives 129, while 64 gives 100.
                int clearance = Math.max(100, (int) Math.ceil(ServerBridgeClient.getMaximumSpawnDistance() + 1.0));
                platformTip.add(CobbleHuntI18n.tr("context.platform_clearance", clearance));
                platformTip.add(CobbleHuntI18n.tr(s.aquaticPlatform()
                        ? "context.aquatic_platform_isolation"
                        : "context.platform_blocks_caves_water"));
            } else {
                // Non-natural methods get the snack-radius tip instead of clearance and isolation
                // advice.
                platformTip.add(CobbleHuntI18n.tr("context.snack_radius"));
            }
            // The competitor warning appears only when more than one position type is active in
            // the situation.
            if (s.activePositionTypes().size() > 1) {
                String competitorsKey = switch (s.positionType()) {
                    case "seafloor" -> "context.seafloor_platform_competitors";
                    case "submerged" -> "context.submerged_platform_competitors";
                    default -> "context.aquatic_platform_competitors";
                };
                platformTip.add(CobbleHuntI18n.tr(competitorsKey));
            }
            // Filtering tips apply to ground platforms and to seafloor or lavafloor platforms, not
            // to surface or submerged ones.
            if (!s.aquaticPlatform()
                    || "seafloor".equals(s.positionType())
                    || "lavafloor".equals(s.positionType())) {
                platformTip.add(CobbleHuntI18n.tr("context.platform_filters_competitors"));
                platformTip.add(CobbleHuntI18n.tr("context.platform_filters_ground"));
            }
            // Surface platforms skip the floor-block tooltip because they list compatible blocks
            // instead.
            if (!"surface".equals(s.positionType())) {
                platformTip.addAll(ContextDisplayFormatter.floorBlockTooltip(s));
            }
            // Underlined when several floor blocks are equivalent, matching the floorBlockExample
            // rule.
            out.add(new ContextLine(ContextKind.PLATFORM, CobbleHuntI18n.tr("context.platform"),
                    platformValue,
                    platformTip,
                    s.equivalentFloorBlocks().size() > 1));
        } else if (method != SpawnMethod.FISHING) {
            // Non-platform natural and snack hunts get a free-position line; fishing has no
            // position line here.
            out.add(new ContextLine(ContextKind.POSITION, CobbleHuntI18n.tr("context.position"),
                    CobbleHuntI18n.tr("context.position_value_free",
                            ContextDisplayFormatter.formatPosition(s.positionType())), null));
            // The base-block line is added only when a base block is set, and underlined when
            // equivalents exist.
            if (s.baseBlock() != null) {
                out.add(new ContextLine(ContextKind.BASE_BLOCK, CobbleHuntI18n.tr("context.base_block"),
                        ContextDisplayFormatter.floorBlockLabel(s),
                        ContextDisplayFormatter.floorBlockTooltip(s),
                        s.equivalentFloorBlocks().size() > 1));
            }
        }

        // Altitude is shown only for Y-constrained situations; the tooltip also gives the
        // situation's own Y.
        if (s.yConstrained()) {
            out.add(new ContextLine(ContextKind.ALTITUDE, CobbleHuntI18n.tr("context.altitude"),
                    altitudeLabel(s.minY(), s.maxY()),
                    List.of(CobbleHuntI18n.tr("context.altitude_tooltip", s.minY(), s.maxY(), s.y()))));
        }

        // Nearby blocks: only blocks that must be placed, without the base block, floor block or fluid.
        Set<String> toPlace = new LinkedHashSet<>(s.nearbyBlocks());
        // The LinkedHashSet keeps the situation's order and drops duplicates before these
        // removals.
        if (s.baseBlock() != null) {
            toPlace.remove(s.baseBlock());
        }
        if (s.platformFloorBlock() != null) {
            toPlace.remove(s.platformFloorBlock());
        }
        if (s.fluid() != null) {
            toPlace.remove(s.fluid());
        }
        if (!toPlace.isEmpty()) {
            List<String> names = new ArrayList<>();
            List<String> tip = new ArrayList<>();
            // Tooltip order is: the ranges from ServerBridgeClient, a note on whether those ranges
            // come from the server or defaults, each raw block id indented two spaces, then the
            // coverage tip.
            tip.add(CobbleHuntI18n.tr("context.place_nearby_tooltip",
                    ServerBridgeClient.getNearbyBlocksHorizontalRange(),
                    ServerBridgeClient.getNearbyBlocksVerticalRange()));
            tip.add(CobbleHuntI18n.tr(ServerBridgeClient.isActive()
                    ? "context.place_nearby_server_range"
                    : "context.place_nearby_default_range"));
            for (String block : toPlace) {
                names.add(ContextDisplayFormatter.blockName(block));
                tip.add("  " + block);
            }
            tip.add(CobbleHuntI18n.tr("context.place_nearby_coverage_tip"));
            out.add(new ContextLine(ContextKind.NEARBY_BLOCKS, CobbleHuntI18n.tr("context.place_nearby"),
                    String.join(", ", names), tip));
        }

        if (s.structure() != null) {
            out.add(new ContextLine(ContextKind.STRUCTURE, CobbleHuntI18n.tr("context.structure"),
                    ContextDisplayFormatter.idToLabel(s.structure()),
                    List.of(CobbleHuntI18n.tr("context.exact_structure", s.structure()))));
        }
        // Moon phases are shown only when the hunt is limited to specific phases and that list is
        // non-empty.
        if (!availability.anyMoonPhase() && !availability.moonPhases().isEmpty()) {
            out.add(new ContextLine(ContextKind.MOON, CobbleHuntI18n.tr("context.moon"),
                    ContextDisplayFormatter.formatMoonPhases(availability), null));
        }
        if (s.slimeChunk()) {
            out.add(new ContextLine(ContextKind.CHUNK, CobbleHuntI18n.tr("context.chunk"),
                    CobbleHuntI18n.tr("context.slime_chunk"), null));
        }
        // Covered spots show sky light and block light so the player can match the lighting.
        if (!s.canSeeSky()) {
            out.add(new ContextLine(ContextKind.LIGHT, CobbleHuntI18n.tr("context.light"),
                    CobbleHuntI18n.tr("context.covered_light", s.skyLight(), s.light()), null));
        }
        return out;
    }

    /**
     * With no detected blocks a single notice is added. Otherwise a count line is added, then the
     * sorted block names packed into bullet lines, then a caveat.
     */
    private static void addSurfacePlatformBlocks(List<String> target) {
        List<String> blockIds = SurfacePlatformBlockDetector.compatibleBlockIds();
        if (blockIds.isEmpty()) {
            target.add(CobbleHuntI18n.tr("context.surface_platform_no_compatible_blocks"));
            return;
        }
        target.add(CobbleHuntI18n.tr("context.surface_platform_compatible_blocks", blockIds.size()));

        // Names are sorted case-insensitively after translation, so the order follows the
        // displayed names rather than the ids.
        List<String> names = blockIds.stream()
                .map(ContextDisplayFormatter::blockName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        // The prefix is four characters, so a length above 4 means the line already holds at least
        // one name.
        StringBuilder line = new StringBuilder("  • ");
        for (String name : names) {
            String separator = line.length() > 4 ? " · " : "";
            // A name that would push the line past 58 characters starts a new bullet; "  • Oak
            // Planks" (14) plus " · Stone" reaches 22 and stays, and a single over-long name still
            // gets its own line.
            if (line.length() + separator.length() + name.length() > 58 && line.length() > 4) {
                target.add(line.toString());
                line = new StringBuilder("  • ");
                separator = "";
            }
            line.append(separator).append(name);
        }
        // Flushes the last partly filled line; an empty prefix-only line is never added.
        if (line.length() > 4) target.add(line.toString());
        target.add(CobbleHuntI18n.tr("context.surface_platform_block_caveat"));
    }

    /**
     * Same French-or-US choice as format, used here for lowercasing the weather text.
     */
    private static Locale locale() {
        return SpeciesNameResolver.isPreferFrench() ? Locale.FRANCE : Locale.US;
    }

    /**
     * Equal bounds give an exact label; a minimum at or below -64 is shown as "up to maxY", and a
     * maximum at or above 319 as "from minY". Since the minimum is checked first, -64 to 320 shows
     * the max-only label; 10 to 40 shows a range.
     */
    private static String altitudeLabel(int minY, int maxY) {
        if (minY == maxY) {
            return CobbleHuntI18n.tr("context.altitude_exact", minY);
        }
        if (minY <= -64) {
            return CobbleHuntI18n.tr("context.altitude_max", maxY);
        }
        if (maxY >= 319) {
            return CobbleHuntI18n.tr("context.altitude_min", minY);
        }
        return CobbleHuntI18n.tr("context.altitude_range", minY, maxY);
    }

    /**
     * ROD and ENCHANTMENT appear only from the fishing branch, and ENCHANTMENT is used for both
     * the bait-rarity and Luck of the Sea lines.
     */
    @Environment(EnvType.CLIENT)
    public enum ContextKind {
        BIOME, DIMENSION, TIME, PLATFORM, POSITION, ALTITUDE, BASE_BLOCK,
        NEARBY_BLOCKS, STRUCTURE, MOON, CHUNK, LIGHT, ROD, ENCHANTMENT
    }

    /**
     * tooltipLines may be null when a line has no tooltip; underline marks values that stand for
     * several equivalent choices, and the four-argument form leaves it false.
     */
    @Environment(EnvType.CLIENT)
    public record ContextLine(ContextKind kind, String label, String value, List<String> tooltipLines, boolean underline) {
        public ContextLine(ContextKind kind, String label, String value, List<String> tooltipLines) {
            this(kind, label, value, tooltipLines, false);
        }
    }

    /**
     * percent is already scaled to 0 to 100, and percentLabel is its formatPercent text.
     */
    @Environment(EnvType.CLIENT)
    public record CompetitorLine(String speciesKey, double percent, String percentLabel) {}

    /**
     * displayRank is 0 for the isolation alternative. metricLabel follows the ranking metric
     * (yield or share), and rateShort and isolationTradeoffLabel are null when they do not apply.
     */
    @Environment(EnvType.CLIENT)
    public record SetupOption(
            int index,
            int displayRank,
            boolean selected,
            boolean bestIsolation,
            String metricLabel,
            String metricDeltaLabel,
            String partLabel,
            String yieldLabel,
            String shareDeltaLabel,
            String contextShort,
            String trioShort,
            String rateShort,
            String isolationTradeoffLabel,
            List<String> biomeTooltip
    ) {}

    /**
     * index refers to the full special-variant list, and the free-slot labels are empty strings
     * rather than null when no slot is free.
     */
    @Environment(EnvType.CLIENT)
    public record TradeoffOption(
            int index,
            boolean selected,
            boolean recommended,
            String specialCountLabel,
            String trioShort,
            String freeSlotShortLabel,
            String freeSlotLabel,
            String partLabel,
            String yieldLabel,
            String specialFactorShortLabel,
            String specialFactorLabel,
            String specialOutcomeShortLabel,
            String specialOutcomeLabel
    ) {}
}
