/*
 * Gson model of one spawn condition made of nullable bounds and flags, string lists of names, and
 * fishing-only fields, where null or an empty list counts as unset. Gson keeps the initializers
 * for missing keys, but an explicit JSON null replaces a list with null, so isEmpty checks lists
 * both ways. getMoonPhases turns the moonPhase text into phase numbers through parseMoonPhases and
 * caches them in a transient field that Gson skips.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Condition {
    @SerializedName("minSkyLight") public Integer minSkyLight;
    @SerializedName("maxSkyLight") public Integer maxSkyLight;
    @SerializedName("minLight") public Integer minLight;
    @SerializedName("maxLight") public Integer maxLight;

    @SerializedName("biomes") public List<String> biomes = Collections.emptyList();
    @SerializedName("timeRange") public String timeRange;

    @SerializedName("minY") public Integer minY;
    @SerializedName("maxY") public Integer maxY;
    @SerializedName("minX") public Float minX;
    @SerializedName("maxX") public Float maxX;
    @SerializedName("minZ") public Float minZ;
    @SerializedName("maxZ") public Float maxZ;

    @SerializedName("structures") public List<String> structures = Collections.emptyList();
    @SerializedName("neededBaseBlocks") public List<String> neededBaseBlocks = Collections.emptyList();
    @SerializedName("neededNearbyBlocks") public List<String> neededNearbyBlocks = Collections.emptyList();

    @SerializedName("canSeeSky") public Boolean canSeeSky;
    @SerializedName("isRaining") public Boolean isRaining;
    @SerializedName("isThundering") public Boolean isThundering;
    @SerializedName("isPokeSnack") public Boolean isPokeSnack;
    @SerializedName("moonPhase") public String moonPhase;

    @SerializedName("dimensions") public List<String> dimensions = Collections.emptyList();
    @SerializedName("fluid") public String fluid;
    @SerializedName("isSlimeChunk") public Boolean isSlimeChunk;
    @SerializedName("markers") public List<String> markers = Collections.emptyList();

    @SerializedName("minHeight") public Integer minHeight;
    @SerializedName("maxHeight") public Integer maxHeight;
    @SerializedName("minDepth") public Integer minDepth;
    @SerializedName("maxDepth") public Integer maxDepth;
    @SerializedName("fluidIsSource") public Boolean fluidIsSource;

    // Fishing-only conditions
    @SerializedName("minLureLevel") public Integer minLureLevel;
    @SerializedName("maxLureLevel") public Integer maxLureLevel;
    @SerializedName("bait") public String bait;
    @SerializedName("rodType") public String rodType;
    @SerializedName("rod") public String rod;

    /**
     * Volatile so that a set built by one thread is seen fully by others, and transient so that
     * Gson neither reads nor writes it.
     */
    private transient volatile Set<Integer> moonPhaseSet;

    /** Returns the set of moon phase numbers (0-7) this condition allows, or empty if none are given. */
    public Set<Integer> getMoonPhases() {
        // Parsed on the first call and then reused, so a later change to moonPhase is not
        // reflected. Two threads racing here may each parse, but they get equal sets.
        if (moonPhaseSet == null) moonPhaseSet = parseMoonPhases(moonPhase);
        return moonPhaseSet;
    }

    /**
     * Keys are lowercase because the whole trimmed spec is lowercased before lookup. Map.of and
     * Set.of make the table and each returned set immutable.
     */
    private static final Map<String, Set<Integer>> NAMED_MOON_PHASES = Map.of(
            "crescent", Set.of(3, 5),
            "gibbous", Set.of(1, 7),
            "full", Set.of(0),
            "new", Set.of(4),
            "quarter", Set.of(2, 6),
            "waxing", Set.of(5, 7),
            "waning", Set.of(1, 3)
    );

    /** Parses a named phase, or a comma-separated list of phase numbers (0-7) and ranges such as "2-5".
     *  Invalid tokens are skipped. */
    public static Set<Integer> parseMoonPhases(String spec) {
        if (spec == null || spec.isBlank()) return Set.of();
        String s = spec.trim().toLowerCase(Locale.ROOT);
        // Names match only the whole string, so "Full" gives {0}. "full,new" falls through, both
        // tokens then fail number parsing, and the result is an empty set.
        Set<Integer> named = NAMED_MOON_PHASES.get(s);
        if (named != null) return named;

        // Keeps first-seen order and drops duplicates, so "7,2-3,3" yields [7, 2, 3].
        Set<Integer> out = new LinkedHashSet<>();
        for (String token : s.split(",")) {
            String t = token.trim();
            if (t.isEmpty()) continue;
            // A token that is not a number, such as "x" or "2-" with an empty upper end, throws
            // and is skipped without affecting the other tokens.
            try {
                // The search starts at index 1 so that a leading minus is not read as a range
                // dash: "-3" goes to the single-number branch and is rejected there as below 0.
                int dash = t.indexOf('-', 1);
                if (dash > 0) {
                    int lo = Integer.parseInt(t.substring(0, dash).trim());
                    int hi = Integer.parseInt(t.substring(dash + 1).trim());
                    // An out-of-range end drops the whole range, so "6-9" adds nothing. Reversed
                    // ranges work through min and max, so "5-2" adds 2, 3, 4 and 5.
                    if (lo < 0 || lo > 7 || hi < 0 || hi > 7) continue;
                    for (int i = Math.min(lo, hi); i <= Math.max(lo, hi); i++) out.add(i);
                } else {
                    // Parsing as a double accepts "3.0" or "1e0" as whole numbers, while "3.5",
                    // NaN and Infinity fail the checks on the next line.
                    double parsed = Double.parseDouble(t);
                    if (!Double.isFinite(parsed) || parsed != Math.rint(parsed)) continue;
                    if (parsed < 0 || parsed > 7) continue;
                    out.add((int) parsed);
                }
            } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    /** True if any fishing-only field is set. */
    public boolean hasFishingOnlyFields() {
        return minLureLevel != null || maxLureLevel != null
                || bait != null || rodType != null || rod != null;
    }

    /**
     * True only when every field is null and each list is null or empty. Strings are checked only
     * against null, so an empty timeRange counts as set.
     */
    public boolean isEmpty() {
        return (biomes == null || biomes.isEmpty())
                && timeRange == null
                && minY == null && maxY == null
                && minX == null && maxX == null
                && minZ == null && maxZ == null
                && (structures == null || structures.isEmpty())
                && (neededBaseBlocks == null || neededBaseBlocks.isEmpty())
                && (neededNearbyBlocks == null || neededNearbyBlocks.isEmpty())
                && canSeeSky == null
                && isRaining == null
                && isThundering == null
                && isPokeSnack == null
                && moonPhase == null
                && (dimensions == null || dimensions.isEmpty())
                && fluid == null
                && isSlimeChunk == null
                && (markers == null || markers.isEmpty())
                && minSkyLight == null && maxSkyLight == null
                && minLight == null && maxLight == null
                && minHeight == null && maxHeight == null
                && minDepth == null && maxDepth == null
                && fluidIsSource == null
                && minLureLevel == null && maxLureLevel == null
                && bait == null && rodType == null && rod == null;
    }
}
