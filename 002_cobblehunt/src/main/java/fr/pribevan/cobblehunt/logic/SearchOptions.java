/*
 * Gathers every parameter of a setup search in one record. The compact constructor replaces null
 * values with defaults and clamps the platform clearance, and the shorter constructors fill
 * trailing arguments with the same defaults.
 */
package fr.pribevan.cobblehunt.logic;

/** Search parameters, with defaults filled in for missing values. */
public record SearchOptions(
    OptimizationObjective objective,
    SearchConstraints constraints,
    SearchLocation location,
    int platformClearance,
    HuntMode huntMode,
    IvStat ivStat,
    TargetScope targetScope,
    SpecialBaitTier specialBaitTier
) {
    public SearchOptions {
        // Only location can remain null; every other reference field receives a default here.
        objective = objective != null ? objective : OptimizationObjective.YIELD;
        constraints = constraints != null ? constraints : SearchConstraints.none();
        // Clearance is clamped to 100..2048: 50 becomes 100, 5000 becomes 2048, and 0 also becomes
        // 100.
        platformClearance = Math.max(100, Math.min(platformClearance, 2048));
        huntMode = huntMode != null ? huntMode : HuntMode.SPAWN;
        ivStat = ivStat != null ? ivStat : IvStat.HP;
        targetScope = targetScope != null ? targetScope : TargetScope.EXACT;
        specialBaitTier = specialBaitTier != null ? specialBaitTier : SpecialBaitTier.AUTO;
    }

    public SearchOptions(
        OptimizationObjective objective,
        SearchConstraints constraints,
        SearchLocation location
    ) {
        // Each overload delegates to the canonical constructor, so clamping and null defaults
        // apply on every path.
        this(objective, constraints, location, 100, HuntMode.SPAWN, IvStat.HP,
            TargetScope.EXACT, SpecialBaitTier.AUTO);
    }

    public SearchOptions(
        OptimizationObjective objective,
        SearchConstraints constraints,
        SearchLocation location,
        int platformClearance
    ) {
        this(objective, constraints, location, platformClearance, HuntMode.SPAWN, IvStat.HP,
            TargetScope.EXACT, SpecialBaitTier.AUTO);
    }

    public SearchOptions(
        OptimizationObjective objective,
        SearchConstraints constraints,
        SearchLocation location,
        int platformClearance,
        HuntMode huntMode
    ) {
        this(objective, constraints, location, platformClearance, huntMode, IvStat.HP,
            TargetScope.EXACT, SpecialBaitTier.AUTO);
    }

    public SearchOptions(
        OptimizationObjective objective,
        SearchConstraints constraints,
        SearchLocation location,
        int platformClearance,
        HuntMode huntMode,
        IvStat ivStat
    ) {
        this(objective, constraints, location, platformClearance, huntMode, ivStat,
            TargetScope.EXACT, SpecialBaitTier.AUTO);
    }

    /**
     * The defaults filled in here match what the compact constructor picks for null, so omitting
     * an argument and passing null behave alike.
     */
    public SearchOptions(
        OptimizationObjective objective,
        SearchConstraints constraints,
        SearchLocation location,
        int platformClearance,
        HuntMode huntMode,
        IvStat ivStat,
        TargetScope targetScope
    ) {
        this(objective, constraints, location, platformClearance, huntMode, ivStat,
            targetScope, SpecialBaitTier.AUTO);
    }

    /**
     * Leaves location null, with every other field at the value the compact constructor would
     * choose anyway.
     */
    public static SearchOptions defaults() {
        return new SearchOptions(
            OptimizationObjective.YIELD,
            SearchConstraints.none(),
            null,
            100,
            HuntMode.SPAWN,
            IvStat.HP,
            TargetScope.EXACT,
            SpecialBaitTier.AUTO
        );
    }
}
