package fr.pribevan.cobblehunt.logic;

import java.util.Locale;
import java.util.Map;

/**
 * Plages de temps du cycle jour/nuit Minecraft (24000 ticks par jour).
 * <p>
 * Si au moins une plage de la liste contient l'heure courante, l'heure est
 * considérée comme incluse.
 * <ul>
 *   <li>{@code day}       — 23460..12541 (jour plein, complément de la nuit)</li>
 *   <li>{@code night}     — 12542..23459 (nuit pleine)</li>
 *   <li>{@code dawn}      — 22300..166  (lueur matinale, juste avant lever)</li>
 *   <li>{@code morning}   — 23000..4999 (matin)</li>
 *   <li>{@code noon}      — 5000..6999  (midi, +5h à +7h)</li>
 *   <li>{@code afternoon} — 7000..12999 (après-midi, +7h à +13h)</li>
 *   <li>{@code evening}   — 13000..16999 (soir, +13h à +17h)</li>
 *   <li>{@code dusk}      — 11834..13701 (lueur crépusculaire, juste après coucher)</li>
 *   <li>{@code twilight}  — 11834..13701 ∪ 22300..23999+0..166 (alias dusk+dawn)</li>
 *   <li>{@code midnight}  — 17000..18999 (coeur de la nuit)</li>
 *   <li>{@code predawn}   — 19000..22999 (entre midnight et dawn)</li>
 *   <li>{@code any}       — 0..23999  (pas de filtre temporel)</li>
 * </ul>
 */
public final class TimeRanges {

    private TimeRanges() {}

    /** Renvoie les ranges [min, max] (inclusifs) pour un nom de plage, ou
     *  {@code null} si le nom n'est pas reconnu. Une plage peut comporter
     *  plusieurs ranges (ex. {@code dawn} = {22300..23999, 0..166}). */
    private static final Map<String, int[][]> RANGES = Map.ofEntries(
            Map.entry("any",       new int[][]{{    0, 23999}}),
            Map.entry("day",       new int[][]{{23460, 23999}, {0, 12541}}),
            Map.entry("night",     new int[][]{{12542, 23459}}),
            Map.entry("morning",   new int[][]{{23000, 23999}, {0, 4999}}),
            Map.entry("noon",      new int[][]{{ 5000,  6999}}),
            Map.entry("afternoon", new int[][]{{ 7000, 12999}}),
            Map.entry("evening",   new int[][]{{13000, 16999}}),
            Map.entry("midnight",  new int[][]{{17000, 18999}}),
            Map.entry("predawn",   new int[][]{{19000, 22999}}),
            Map.entry("dawn",      new int[][]{{22300, 23999}, {0, 166}}),
            Map.entry("dusk",      new int[][]{{11834, 13701}}),
            Map.entry("twilight",  new int[][]{{11834, 13701}, {22300, 23999}, {0, 166}})
    );

    /** True si {@code name} est une plage de temps reconnue. */
    public static boolean isKnown(String name) {
        if (name == null) return false;
        // Trimming and lowercasing with Locale.ROOT lets " Night" match whatever the default
        // locale is.
        return RANGES.containsKey(name.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Vérifie si l'heure {@code tick} (modulo 24000) tombe dans la plage
     * désignée. Renvoie {@code true} pour une plage inconnue (échec open).
     */
    public static boolean contains(String name, int tick) {
        // A blank or unrecognised name means no filter, so it matches every tick, unlike isKnown,
        // which returns false.
        if (name == null || name.isBlank()) return true;
        int[][] ranges = RANGES.get(name.trim().toLowerCase(java.util.Locale.ROOT));
        if (ranges == null) return true;
        // floorMod keeps negative ticks in 0..23999 (-1 gives 23999, 24500 gives 500). Ranges that
        // cross midnight are stored as two pieces because each piece is checked as min <= t <=
        // max.
        int t = Math.floorMod(tick, 24000);
        for (int[] r : ranges) {
            if (t >= r[0] && t <= r[1]) return true;
        }
        return false;
    }

    /** Tick de référence (centre du premier range) pour une plage. */
    public static int representativeTick(String name) {
        // 6000 is the fallback for blank or unknown names.
        if (name == null || name.isBlank()) return 6000;
        int[][] ranges = RANGES.get(name.trim().toLowerCase(java.util.Locale.ROOT));
        if (ranges == null) return 6000;
        // Only the first piece counts, and integer division truncates: day gives (23460+23999)/2 =
        // 23729, and twilight gives 12767.
        return (ranges[0][0] + ranges[0][1]) / 2;
    }
}
