/*
 * Compares the live Cobblemon bait and species registries, loaded through LiveCobblemonBridge,
 * with the embedded base data and turns the differences into translatable warnings. refresh clears
 * the databases' live data, loads both registries and counts divergences by comparing
 * order-independent string signatures keyed by lowercase id. It then installs whatever loaded and
 * publishes an immutable warning list plus a readiness flag. getLocalizedWarnings reads that list
 * and may append a no-bridge warning decided at read time. The two volatile fields are only ever
 * replaced whole, so a reader sees either the old list or the new one.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.client.gui.CobbleHuntI18n;
import fr.pribevan.cobblehunt.data.BaitDatabase;
import fr.pribevan.cobblehunt.data.SpeciesDatabase;
import fr.pribevan.cobblehunt.data.model.BaitEffectFile;
import fr.pribevan.cobblehunt.data.model.Effect;
import fr.pribevan.cobblehunt.data.model.SpeciesFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Compare les registres Cobblemon live aux donnees embarquees et signale les divergences.
 */
@Environment(EnvType.CLIENT)
public final class ServerDataMonitor {
    /**
     * Always an immutable list, swapped by refresh and clearWarnings; readers copy it before
     * appending anything.
     */
    private static volatile List<Warning> warnings = List.of();
    /**
     * True only after a refresh that obtained both the live baits and a non-empty live species
     * map.
     */
    private static volatile boolean liveDataReady = false;

    static boolean isLiveDataReady() {
        return liveDataReady;
    }

    private ServerDataMonitor() {}

    /**
     * Returns the stored warnings translated, in stored order, followed by the no-bridge warning
     * when the client checks below call for it.
     */
    public static List<String> getLocalizedWarnings() {
        List<Warning> out = new ArrayList<>(warnings);
        // Judged when read: a joining client's bridge turns active only after its last refresh.
        class_310 minecraft = class_310.method_1551();
        if (minecraft.method_1562() != null && !minecraft.method_1496() && !ServerBridgeClient.isActive()) {
            // The count of -1 makes Warning translate this key without an argument.
            out.add(new Warning("server_monitor.no_bridge", -1));
        }
        return out.stream().map(Warning::localizedMessage).toList();
    }

    /**
     * Resets the flag and the list only; the live data already set on the databases is left as it
     * is.
     */
    static void clearWarnings() {
        liveDataReady = false;
        warnings = List.of();
    }

    /**
     * Live data is cleared on both databases first, so a registry that fails to load leaves its
     * database on base data. A diff count stays -1 on failure, and the log prints that as "-".
     */
    public static void refresh(BaitDatabase baitDb, SpeciesDatabase speciesDb) {
        List<Warning> out = new ArrayList<>();
        baitDb.setLiveBaits(null);
        speciesDb.setLiveSpecies(null);

        List<BaitEffectFile> liveBaits = LiveCobblemonBridge.loadBaits();
        int baitDiffs = -1;
        if (liveBaits != null) {
            baitDiffs = compareBaits(baitDb.getBaseUsefulBaits(), liveBaits);
            baitDb.setLiveBaits(liveBaits);
            if (baitDiffs > 0) out.add(new Warning("server_monitor.custom_baits", baitDiffs));
        }
        // Added whenever the database reports disabled ingredients, whether or not the live baits
        // loaded.
        if (baitDb.getDisabledIngredientCount() > 0) {
            out.add(new Warning("server_monitor.disabled_baits", baitDb.getDisabledIngredientCount()));
        }

        // An empty map is handled like a failed load: it is neither compared nor installed, and it
        // keeps liveDataReady false.
        Map<String, SpeciesFile> liveSpecies = LiveCobblemonBridge.loadSpecies();
        int speciesDiffs = -1;
        if (liveSpecies != null && !liveSpecies.isEmpty()) {
            speciesDiffs = compareSpecies(speciesDb, liveSpecies);
            speciesDb.setLiveSpecies(liveSpecies);
            if (speciesDiffs > 0) out.add(new Warning("server_monitor.custom_species", speciesDiffs));
        }

        warnings = List.copyOf(out);
        liveDataReady = liveBaits != null && liveSpecies != null && !liveSpecies.isEmpty();
        CobbleHuntMod.LOG.info("[CobbleHunt] Registres Cobblemon live : appâts={} (divergences {}), espèces={} (divergences {})",
            liveBaits != null ? liveBaits.size() : "indisponible", baitDiffs >= 0 ? baitDiffs : "-",
            liveSpecies != null ? liveSpecies.size() : "indisponible", speciesDiffs >= 0 ? speciesDiffs : "-");
    }

    /**
     * Counts the ids whose signatures differ across the union of both key sets, with a missing id
     * compared as the empty string. For base {a,b} and live {b,c} with identical b, the result is
     * 2. A live item whose effects are all of untracked types is dropped, so it counts only if the
     * base item has a signature. When an id repeats in a list, its last entry wins.
     */
    private static int compareBaits(List<BaitEffectFile> base, List<BaitEffectFile> live) {
        Map<String, String> baseSig = new HashMap<>();
        for (var f : base) baseSig.put(f.item.toLowerCase(Locale.ROOT), baitSignature(f));
        Map<String, String> liveSig = new HashMap<>();
        for (var f : live) {
            String sig = baitSignature(f);
            if (!sig.isEmpty()) liveSig.put(f.item.toLowerCase(Locale.ROOT), sig);
        }
        int diffs = 0;
        for (String item : union(baseSig.keySet(), liveSig.keySet())) {
            if (!baseSig.getOrDefault(item, "").equals(liveSig.getOrDefault(item, ""))) diffs++;
        }
        return diffs;
    }

    /**
     * Keeps only the eight listed effect types, each as type|subcategory|value with lowercased
     * text, in a TreeSet joined by ';'. Effect order and duplicates therefore don't change the
     * result. Null input, non-Effect entries and null types add nothing.
     */
    private static String baitSignature(BaitEffectFile f) {
        if (f == null || f.effects == null) return "";
        TreeSet<String> parts = new TreeSet<>();
        for (Object o : f.effects) {
            if (!(o instanceof Effect e) || e.type == null) continue;
            String t = e.type.toLowerCase(Locale.ROOT);
            if (!"cobblemon:typing".equals(t) && !"cobblemon:ev".equals(t)
                    && !"cobblemon:egg_group".equals(t) && !"cobblemon:rarity_bucket".equals(t)
                    && !"cobblemon:pokemon_chance".equals(t) && !"cobblemon:bite_time".equals(t)
                    && !"cobblemon:shiny_reroll".equals(t) && !"cobblemon:ha_chance".equals(t)) continue;
            parts.add(t + "|" + (e.subcategory != null ? e.subcategory.toLowerCase(Locale.ROOT) : "") + "|" + e.value);
        }
        return String.join(";", parts);
    }

    /**
     * Live keys are lowercased and get the cobblemon: prefix when they have no namespace, so
     * "Pikachu" is matched against "cobblemon:pikachu". A non-null species signature always
     * contains at least "/|", so a key present on only one side always counts as a diff.
     */
    private static int compareSpecies(SpeciesDatabase db, Map<String, SpeciesFile> live) {
        Map<String, SpeciesFile> canonicalLive = new HashMap<>();
        for (var entry : live.entrySet()) {
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            canonicalLive.put(key.contains(":") ? key : "cobblemon:" + key, entry.getValue());
        }
        int diffs = 0;
        for (String key : union(db.getBaseKeys(), canonicalLive.keySet())) {
            SpeciesFile b = db.getFromBase(key), l = canonicalLive.get(key);
            if (!speciesSignature(b).equals(speciesSignature(l))) diffs++;
        }
        return diffs;
    }

    /**
     * Encodes the species types, then, for each non-null form, its name, sorted lowercase aspects
     * and effective types. The forms are sorted so that their order in the file does not matter.
     */
    private static String speciesSignature(SpeciesFile f) {
        if (f == null) return "";
        TreeSet<String> forms = new TreeSet<>();
        if (f.forms != null) {
            for (var fd : f.forms) {
                if (fd == null) continue;
                TreeSet<String> aspects = new TreeSet<>();
                if (fd.aspects != null) {
                    for (String a : fd.aspects) if (a != null) aspects.add(a.toLowerCase(Locale.ROOT));
                }
                // A non-blank form primary type replaces both species types. With species
                // fire/flying and a form with primary water and no secondary, fs is null and the
                // form encodes as water/ rather than water/flying.
                boolean overridesPrimary = fd.primaryType != null && !fd.primaryType.isBlank();
                String fp = overridesPrimary ? fd.primaryType : f.primaryType;
                String fs = fd.secondaryType != null ? fd.secondaryType : (overridesPrimary ? null : f.secondaryType);
                forms.add(lower(fd.name) + ":" + String.join(",", aspects) + ":" + lower(fp) + "/" + lower(fs));
            }
        }
        return lower(f.primaryType) + "/" + lower(f.secondaryType) + "|" + String.join(";", forms);
    }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    /**
     * Sorted and deduplicated, so each id is compared once and in a stable order.
     */
    private static TreeSet<String> union(Collection<String> a, Collection<String> b) {
        TreeSet<String> out = new TreeSet<>(a);
        out.addAll(b);
        return out;
    }

    @Environment(EnvType.CLIENT)
    private record Warning(String translationKey, int count) {
        /**
         * A negative count selects the translation that takes no argument.
         */
        String localizedMessage() {
            return count >= 0
                ? CobbleHuntI18n.tr(translationKey, count)
                : CobbleHuntI18n.tr(translationKey);
        }
    }
}
