/*
 * Keeps the hunt screen's detail flag, four enum choices, favourite keys and visit history,
 * reading them once from a JSON file in the config directory. Each mutator is synchronized,
 * returns early when nothing would change, and otherwise rewrites the whole state through save, so
 * repeated identical calls never touch the disk. Stored names are parsed with fallbacks, and blank
 * keys are filtered on load. Getters return copies, so callers never see later changes.
 */
package fr.pribevan.cobblehunt.config;

import fr.pribevan.cobblehunt.logic.HuntMode;
import fr.pribevan.cobblehunt.logic.IvStat;
import fr.pribevan.cobblehunt.logic.SpecialBaitTier;
import fr.pribevan.cobblehunt.logic.TargetScope;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen choices, favourites and history kept across sessions in cobblehunt-user-state.json. Every
 * change is saved at once. Defaults match the screen's field initialisers.
 */
public final class UserStateStore {
    private static final String FILE_NAME = "cobblehunt-user-state.json";
    /** Most recently visited keys kept. */
    private static final int RECENT_LIMIT = 12;

    private final Path file;
    private boolean detailedDisplay;
    private HuntMode huntMode;
    private IvStat ivStat;
    private SpecialBaitTier specialBaitTier;
    private TargetScope targetScope;
    private final Set<String> favorites = new LinkedHashSet<>();
    /** Most recent first, no duplicates, at most RECENT_LIMIT keys. */
    private final List<String> recent = new ArrayList<>();

    public UserStateStore(Path configDir) {
        file = configDir.resolve(FILE_NAME);
        Data data = ConfigFiles.load(file, Data.class, Data::new);
        detailedDisplay = data.detailedDisplay;
        // Unknown or missing names, for example from another version, fall back to the defaults.
        huntMode = parse(HuntMode.class, data.huntMode, HuntMode.SPAWN);
        ivStat = parse(IvStat.class, data.ivStat, IvStat.HP);
        specialBaitTier = parse(SpecialBaitTier.class, data.specialBaitTier, SpecialBaitTier.AUTO);
        targetScope = parse(TargetScope.class, data.targetScope, TargetScope.EXACT);
        // The lists are checked for null because the file can store null in place of a list.
        if (data.favorites != null) {
            // Null and blank keys are dropped, and the set keeps only the first copy of a repeated
            // key.
            data.favorites.stream().filter(UserStateStore::valid).forEach(favorites::add);
        }
        if (data.recent != null) {
            // Filtering and distinct run before limit, so the kept keys are the first twelve
            // distinct valid ones: ["a","a","b"] gives ["a","b"].
            data.recent.stream().filter(UserStateStore::valid).distinct().limit(RECENT_LIMIT).forEach(recent::add);
        }
    }

    public synchronized boolean isDetailedDisplay() { return detailedDisplay; }

    public synchronized HuntMode getHuntMode() { return huntMode; }

    public synchronized IvStat getIvStat() { return ivStat; }

    public synchronized SpecialBaitTier getSpecialBaitTier() { return specialBaitTier; }

    public synchronized TargetScope getTargetScope() { return targetScope; }

    public synchronized void setDetailedDisplay(boolean detailed) {
        // Skipping an unchanged value avoids a needless file write.
        if (detailedDisplay == detailed) return;
        detailedDisplay = detailed;
        save();
    }

    public synchronized void setHuntMode(HuntMode mode) {
        // Null falls back to the same default the constructor uses for an unknown name.
        HuntMode value = mode != null ? mode : HuntMode.SPAWN;
        if (huntMode == value) return;
        huntMode = value;
        save();
    }

    public synchronized void setIvStat(IvStat stat) {
        IvStat value = stat != null ? stat : IvStat.HP;
        if (ivStat == value) return;
        ivStat = value;
        save();
    }

    public synchronized void setSpecialBaitTier(SpecialBaitTier tier) {
        SpecialBaitTier value = tier != null ? tier : SpecialBaitTier.AUTO;
        if (specialBaitTier == value) return;
        specialBaitTier = value;
        save();
    }

    public synchronized void setTargetScope(TargetScope scope) {
        TargetScope value = scope != null ? scope : TargetScope.EXACT;
        if (targetScope == value) return;
        targetScope = value;
        save();
    }

    /** Immutable copy, in the order the favourites were added. */
    public synchronized Set<String> getFavorites() {
        // The set is copied before wrapping, so a later toggle cannot show through the returned
        // view.
        return Collections.unmodifiableSet(new LinkedHashSet<>(favorites));
    }

    /** Immutable copy, most recent first. */
    public synchronized List<String> getRecent() {
        return List.copyOf(recent);
    }

    public synchronized boolean isFavorite(String key) {
        return key != null && favorites.contains(key);
    }

    public synchronized void toggleFavorite(String key) {
        if (!valid(key)) return;
        // remove reports whether the key was present, so one call either drops it or adds it; a
        // key removed and added again moves to the end of the order.
        if (!favorites.remove(key)) favorites.add(key);
        save();
    }

    /** Moves key to the front of the history, dropping the oldest key beyond the limit. */
    public synchronized void recordVisit(String key) {
        // Reads as "invalid, or already first", so revisiting the current front key saves nothing.
        if (!valid(key) || !recent.isEmpty() && recent.get(0).equals(key)) return;
        // Removing the old copy first keeps the list free of duplicates.
        recent.remove(key);
        recent.add(0, key);
        // With twelve keys stored, a new key makes thirteen, and subList(12, 13) drops the oldest.
        if (recent.size() > RECENT_LIMIT) recent.subList(RECENT_LIMIT, recent.size()).clear();
        save();
    }

    public synchronized void clearRecent() {
        if (recent.isEmpty()) return;
        recent.clear();
        save();
    }

    /**
     * Runs only from synchronized methods, so the snapshot is consistent; enums are written by
     * name.
     */
    private void save() {
        Data data = new Data();
        data.detailedDisplay = detailedDisplay;
        data.huntMode = huntMode.name();
        data.ivStat = ivStat.name();
        data.specialBaitTier = specialBaitTier.name();
        data.targetScope = targetScope.name();
        // The lists are fresh copies, so the Data object shares no live collection with the store.
        data.favorites = new ArrayList<>(favorites);
        data.recent = new ArrayList<>(recent);
        ConfigFiles.write(file, data);
    }

    private static boolean valid(String key) {
        return key != null && !key.isBlank();
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        if (name == null) return fallback;
        try {
            // Trimming accepts " SPAWN ", but the lookup is case-sensitive, so "spawn" falls back
            // to the default.
            return Enum.valueOf(type, name.trim());
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /** File layout; enums are stored by name so an unknown name can fall back. */
    private static final class Data {
        /**
         * These initialisers match the fallbacks used by parse and the setters.
         */
        boolean detailedDisplay = true;
        String huntMode = HuntMode.SPAWN.name();
        String ivStat = IvStat.HP.name();
        String specialBaitTier = SpecialBaitTier.AUTO.name();
        String targetScope = TargetScope.EXACT.name();
        List<String> favorites = new ArrayList<>();
        List<String> recent = new ArrayList<>();
    }
}
