/*
 * Describes when one setup works, as sets of time labels, weathers and moon phases. Two
 * descriptions that differ on at most one axis can be merged, and the merged sets still describe
 * every combination exactly. A situation without a moon phase is recorded as any phase with an
 * empty phase set.
 */
package fr.pribevan.cobblehunt.logic;

import java.util.LinkedHashSet;
import java.util.Set;

/** Time/weather/moon availability for one otherwise identical search setup. */
public record SetupAvailability(
    Set<String> timeLabels,
    Set<Weather> weathers,
    Set<Integer> moonPhases,
    boolean anyMoonPhase
) {
    public enum Weather { CLEAR, RAIN, THUNDER }

    public SetupAvailability {
        timeLabels = immutableCopy(timeLabels);
        weathers = immutableCopy(weathers);
        // When anyMoonPhase is true the phase set is forced empty, so two any-phase values always
        // compare equal on moon coverage.
        moonPhases = anyMoonPhase ? Set.of() : immutableCopy(moonPhases);
    }

    public static SetupAvailability from(ConcreteSituation situation) {
        if (situation == null) {
            return new SetupAvailability(Set.of(), Set.of(), Set.of(), true);
        }
        // Thunder takes precedence over rain, so a thundering situation counts only as THUNDER.
        Weather weather = situation.thundering()
            ? Weather.THUNDER
            : (situation.raining() ? Weather.RAIN : Weather.CLEAR);
        return new SetupAvailability(
            Set.of(situation.timeLabel()),
            Set.of(weather),
            situation.moonPhase() == null ? Set.of() : Set.of(situation.moonPhase()),
            situation.moonPhase() == null
        );
    }

    /** Merging requires equality on every axis except at most one. */
    public boolean canMergeWith(SetupAvailability other) {
        if (other == null) return false;
        int differingAxes = 0;
        if (!timeLabels.equals(other.timeLabels)) differingAxes++;
        if (!weathers.equals(other.weathers)) differingAxes++;
        if (!sameMoonCoverage(other)) differingAxes++;
        // For example, {day}/{CLEAR}/{0} and {night}/{CLEAR}/{0} differ only in time and can
        // merge, while an added weather difference makes two axes and blocks the merge.
        return differingAxes <= 1;
    }

    public SetupAvailability merge(SetupAvailability other) {
        if (!canMergeWith(other)) {
            throw new IllegalArgumentException("Non-rectangular setup availability");
        }
        // If either side accepts any moon phase, the merged result does too and drops the specific
        // phases.
        boolean mergedAnyMoon = anyMoonPhase || other.anyMoonPhase;
        return new SetupAvailability(
            union(timeLabels, other.timeLabels),
            union(weathers, other.weathers),
            mergedAnyMoon ? Set.of() : union(moonPhases, other.moonPhases),
            mergedAnyMoon
        );
    }

    // Moon coverage matches only when both the any-phase flag and the phase sets are equal.
    private boolean sameMoonCoverage(SetupAvailability other) {
        return anyMoonPhase == other.anyMoonPhase && moonPhases.equals(other.moonPhases);
    }

    private static <T> Set<T> union(Set<T> first, Set<T> second) {
        LinkedHashSet<T> out = new LinkedHashSet<>(first);
        out.addAll(second);
        return Set.copyOf(out);
    }

    private static <T> Set<T> immutableCopy(Set<T> values) {
        return values == null || values.isEmpty() ? Set.of() : Set.copyOf(values);
    }
}
