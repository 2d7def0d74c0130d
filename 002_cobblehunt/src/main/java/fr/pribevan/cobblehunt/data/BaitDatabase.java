/*
 * Keeps Cobblemon bait definitions that carry at least one recognised effect, indexed by item id,
 * in two layers: a base set filled through add and a live set installed by setLiveBaits. Once
 * setLiveBaits has run with a non-null list, get, getAllUsefulBaits and getUsefulCount read the
 * live layer until clear or replaceWith drops it. A separate block of seasoning availability, set
 * by setLiveAvailability, filters the useful list and reports recipe availability. Every public
 * method except replaceWith locks the instance, and replaceWith takes each of its two locks in
 * turn.
 */
package fr.pribevan.cobblehunt.data;

import fr.pribevan.cobblehunt.data.model.BaitEffectFile;
import fr.pribevan.cobblehunt.data.model.Effect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BaitDatabase {

    /**
     * Keyed by the item id lowercased with the default locale, and holds only files that passed
     * the useful-effect test; a later file for the same item replaces the earlier one.
     */
    private final Map<String, BaitEffectFile> byItem          = new HashMap<>();
    /**
     * Holds at most one file per item, compared case-insensitively; a replaced item moves to the
     * end of the list.
     */
    private final List<BaitEffectFile>        usefulBaits     = new ArrayList<>();
    /**
     * fileCount counts every add call with a non-blank item, usefulCount mirrors
     * usefulBaits.size(), and ignoredCount counts rejected effects as described in add.
     */
    private int fileCount, usefulCount, ignoredCount;

    private final Map<String, BaitEffectFile> byItemLive  = new HashMap<>();
    private final List<BaitEffectFile>        usefulLive  = new ArrayList<>();
    /**
     * Stays true even when the live list was empty, so an empty server list hides every base bait.
     */
    private boolean liveActive = false;

    private Set<String> allowedSeasonings = Set.of();
    private Set<String> disabledSeasonings = Set.of();
    private boolean seasoningTagKnown = false;
    /**
     * Both recipe flags default to true, and clearLiveAvailability restores these defaults along
     * with the local source label.
     */
    private boolean pokeSnackRecipeAvailable = true;
    private boolean pokeBaitRecipeAvailable = true;
    private String availabilitySource = "fichiers locaux";

    public synchronized void clear() {
        byItem.clear();
        usefulBaits.clear();
        byItemLive.clear();
        usefulLive.clear();
        liveActive = false;
        clearLiveAvailability();
        fileCount = usefulCount = ignoredCount = 0;
    }

    public synchronized void setLiveBaits(List<BaitEffectFile> files) {
        byItemLive.clear();
        usefulLive.clear();
        liveActive = false;
        // A null list leaves the live layer off, so reads fall back to the base set, while an
        // empty list turns it on with no baits.
        if (files == null) return;
        for (BaitEffectFile f : files) {
            if (f == null || f.item == null || f.item.isBlank()) continue;
            if (!hasUsefulEffect(f)) continue;
            byItemLive.put(f.item.toLowerCase(), f);
            // Drops any earlier entry for the same item so usefulLive keeps one file per item,
            // with the newest one at the end.
            usefulLive.removeIf(x -> x.item.equalsIgnoreCase(f.item));
            usefulLive.add(f);
        }
        liveActive = true;
    }

    public static boolean hasUsefulEffect(BaitEffectFile f) {
        // Elements that are not Effect instances, or that have a null type, are skipped. The type
        // is matched case-insensitively against a fixed list of ten Cobblemon effect ids.
        for (Object o : (f.effects != null ? f.effects : Collections.emptyList())) {
            if (o instanceof Effect e && e.type != null) {
                String t = e.type.toLowerCase();
                if ("cobblemon:typing".equals(t) || "cobblemon:ev".equals(t)
                        || "cobblemon:egg_group".equals(t) || "cobblemon:rarity_bucket".equals(t)
                        || "cobblemon:pokemon_chance".equals(t)
                        || "cobblemon:bite_time".equals(t) || "cobblemon:shiny_reroll".equals(t)
                        || "cobblemon:ha_chance".equals(t) || "cobblemon:alpha_chance".equals(t)
                        || "cobblemon:iv".equals(t))
                    return true;
            }
        }
        return false;
    }

    /** appâts de base uniquement, indépendant du live. */
    public synchronized List<BaitEffectFile> getBaseUsefulBaits() {
        // Returns an immutable snapshot, so callers can iterate it without holding the lock.
        return List.copyOf(usefulBaits);
    }

    public synchronized void add(BaitEffectFile file) {
        if (file == null || file.item == null || file.item.isBlank()) return;
        String itemId = file.item.toLowerCase();
        // The counter rises before the effect check, so it includes files that end up rejected.
        fileCount++;

        boolean hasUseful = false;
        for (Object o : (file.effects != null ? file.effects : Collections.emptyList())) {
            // Casts each element to Effect, unlike hasUsefulEffect, which skips elements of other
            // types.
            Effect e = (Effect) o;
            if (e == null || e.type == null) continue;
            String t = e.type.toLowerCase();
            if ("cobblemon:typing".equals(t) || "cobblemon:ev".equals(t)
                    || "cobblemon:egg_group".equals(t)
                    || "cobblemon:rarity_bucket".equals(t)
                    || "cobblemon:pokemon_chance".equals(t)
                    || "cobblemon:bite_time".equals(t)
                    || "cobblemon:shiny_reroll".equals(t)
                    || "cobblemon:ha_chance".equals(t)
                    || "cobblemon:alpha_chance".equals(t)
                    || "cobblemon:iv".equals(t)) {
                hasUseful = true; break;
            }
            // Reached only for effects with a type outside the list. Effects after the first
            // useful one are never counted, because the loop breaks there. Example: effects [a, b,
            // typing, c] add 2.
            ignoredCount++;
        }

        if (hasUseful) {
            byItem.put(itemId, file);
            usefulBaits.removeIf(x -> x.item.equalsIgnoreCase(file.item));
            usefulBaits.add(file);
            // Left untouched for rejected files, which never change the list size.
            usefulCount = usefulBaits.size();
        }
    }

    /**
     * copie le contenu d'une autre base.
     * le cache live, s'il existe, est invalidé.
     */
    public void replaceWith(BaitDatabase other) {
        Map<String, BaitEffectFile> items;
        List<BaitEffectFile> useful;
        int files, ignored;
        Set<String> allowed, disabled;
        boolean tagKnown, snackAvailable, baitAvailable;
        String source;
        // Snapshots the other database under its own lock first, then writes under this lock. The
        // two locks are never held together, so two databases copying from each other cannot
        // deadlock.
        synchronized (other) {
            items = new HashMap<>(other.byItem);
            useful = List.copyOf(other.usefulBaits);
            files = other.fileCount;
            ignored = other.ignoredCount;
            allowed = Set.copyOf(other.allowedSeasonings);
            disabled = Set.copyOf(other.disabledSeasonings);
            tagKnown = other.seasoningTagKnown;
            snackAvailable = other.pokeSnackRecipeAvailable;
            baitAvailable = other.pokeBaitRecipeAvailable;
            source = other.availabilitySource;
        }
        synchronized (this) {
            byItem.clear();
            byItem.putAll(items);
            usefulBaits.clear();
            usefulBaits.addAll(useful);
            byItemLive.clear();
            usefulLive.clear();
            // The copied state carries no live layer, so after the copy every read falls back to
            // the copied base baits.
            liveActive = false;
            allowedSeasonings = allowed;
            disabledSeasonings = disabled;
            seasoningTagKnown = tagKnown;
            pokeSnackRecipeAvailable = snackAvailable;
            pokeBaitRecipeAvailable = baitAvailable;
            availabilitySource = source;
            fileCount = files;
            // Derived from the copied list rather than read from the other database's counter, so
            // it always matches usefulBaits.
            usefulCount = useful.size();
            ignoredCount = ignored;
        }
    }

    /** retourne le live si actif, sinon la base. */
    public synchronized BaitEffectFile get(String itemId) {
        // A null id becomes an empty key, and no entry is stored under it because add and
        // setLiveBaits skip blank items.
        String key = itemId != null ? itemId.toLowerCase() : "";
        if (liveActive) return byItemLive.get(key);
        return byItem.get(key);
    }

    /**
     * live si actif, sinon base, filtré selon les assaisonnements autorisés et désactivés.
     */
    public synchronized List<BaitEffectFile> getAllUsefulBaits() {
        List<BaitEffectFile> source = liveActive ? usefulLive : usefulBaits;
        // With no allowed tag and nothing disabled, the list is returned unfiltered.
        if (!seasoningTagKnown && disabledSeasonings.isEmpty()) return List.copyOf(source);
        List<BaitEffectFile> filtered = new ArrayList<>();
        for (BaitEffectFile bait : source) {
            if (bait == null || bait.item == null) continue;
            String item = normalize(bait.item);
            if (disabledSeasonings.contains(item)) continue;
            // Items are compared in normalized form. For example, "Apple" becomes
            // "minecraft:apple", is dropped if that id is disabled, and is kept only if the id is
            // allowed when the tag is known.
            if (!seasoningTagKnown || allowedSeasonings.contains(item)) filtered.add(bait);
        }
        return List.copyOf(filtered);
    }

    public synchronized void setLiveAvailability(Set<String> allowed, boolean allowedKnown,
                                                 Set<String> disabled,
                                                 boolean snackRecipeAvailable,
                                                 boolean baitRecipeAvailable, String source) {
        allowedSeasonings = normalizeSet(allowed);
        disabledSeasonings = normalizeSet(disabled);
        seasoningTagKnown = allowedKnown;
        pokeSnackRecipeAvailable = snackRecipeAvailable;
        pokeBaitRecipeAvailable = baitRecipeAvailable;
        // A null or blank source falls back to the "serveur" label.
        availabilitySource = source != null && !source.isBlank() ? source : "serveur";
    }

    public synchronized void clearLiveAvailability() {
        allowedSeasonings = Set.of();
        disabledSeasonings = Set.of();
        seasoningTagKnown = false;
        pokeSnackRecipeAvailable = true;
        pokeBaitRecipeAvailable = true;
        availabilitySource = "fichiers locaux";
    }

    public synchronized boolean isPokeSnackRecipeAvailable() { return pokeSnackRecipeAvailable; }
    public synchronized boolean isPokeBaitRecipeAvailable() { return pokeBaitRecipeAvailable; }
    public synchronized int getDisabledIngredientCount() { return disabledSeasonings.size(); }
    public synchronized String getAvailabilitySource() { return availabilitySource; }

    public synchronized int getFileCount()    { return fileCount; }
    /**
     * The base count is the cached counter, while the live count is read from the live list
     * directly.
     */
    public synchronized int getUsefulCount()  { return liveActive ? usefulLive.size() : usefulCount; }
    public synchronized int getIgnoredCount() { return ignoredCount; }

    private static Set<String> normalizeSet(Set<String> values) {
        if (values == null || values.isEmpty()) return Set.of();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Null and blank values are dropped, and values that normalize to the same id collapse
        // into one.
        for (String value : values) if (value != null && !value.isBlank()) out.add(normalize(value));
        return Set.copyOf(out);
    }

    private static String normalize(String item) {
        String value = item.trim().toLowerCase(Locale.ROOT);
        // Uses a root-locale lowercase, and ids without a namespace get "minecraft:". For example,
        // " Oran_Berry " becomes "minecraft:oran_berry".
        return value.indexOf(':') >= 0 ? value : "minecraft:" + value;
    }
}
