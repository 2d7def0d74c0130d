/*
 * Indexes spawn preset files by namespaced id and merges the matching presets into a spawn entry.
 * applyTo walks the entry's preset names in order: scalar fields from later presets overwrite
 * earlier ones, weight multipliers and anticonditions pile up, and preset conditions fill gaps in
 * copies of the entry's own conditions. Merged results go into the entry's effective fields, along
 * with unknown preset names and caveats for behaviour that is not modelled. All map access happens
 * under the instance lock.
 */
package fr.pribevan.cobblehunt.data;

import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.SpawnPresetFile;
import fr.pribevan.cobblehunt.data.model.WeightMultiplierRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * index les presets de spawn et les applique aux entrées de spawn.
 */
public class PresetDatabase {

    /**
     * Holds both the namespaced keys and the bare aliases created for "cobblemon:" ids.
     */
    private final Map<String, SpawnPresetFile> byName = new HashMap<>();

    public synchronized void clear() { byName.clear(); }

    public synchronized void add(String name, SpawnPresetFile file) {
        if (name == null || name.isBlank() || file == null) return;
        String key = normalizePresetId(name);
        byName.put(key, file);
        // Also registers "cobblemon:x" under "x" unless that key is already taken. Since
        // normalizePresetId adds the namespace back, a lookup by "x" would go to the namespaced
        // key anyway.
        if (key.startsWith("cobblemon:")) byName.putIfAbsent(key.substring(10), file);
    }

    public synchronized int getCount() {
        // Counts only keys that contain a colon, so the bare aliases are not counted twice. For
        // example, "cobblemon:water" plus its alias "water" give 1.
        return (int) byName.keySet().stream().filter(k -> k.contains(":")).count();
    }

    public void replaceWith(PresetDatabase other) {
        Map<String, SpawnPresetFile> replacement;
        synchronized (other) { replacement = new HashMap<>(other.byName); }
        synchronized (this) {
            byName.clear();
            byName.putAll(replacement);
        }
    }

    /**
     * applique les presets à l'entrée.
     * les valeurs fusionnées sont stockées dans les champs de l'entrée
     * + {@code effectiveConditions} + {@code effectiveCondition} + {@code effectiveAnticonditions} + {@code unknownPresets}.
     *
     * @param entry  le spawnentry mutable
     */
    public synchronized void applyTo(SpawnEntry entry) {
        List<Condition> effective = new ArrayList<>();
        // Works on copies so that mergeInsert never changes the entry's own condition objects. A
        // null entry.condition adds nothing.
        if (entry.condition != null) effective.add(copyOf(entry.condition));
        if (entry.conditions != null) {
            for (Condition c : entry.conditions) if (c != null) effective.add(copyOf(c));
        }
        List<Condition> anticonditions = new ArrayList<>();
        // Anticonditions are added by reference, not copied, and nothing in this method changes
        // them.
        if (entry.anticondition != null) anticonditions.add(entry.anticondition);
        if (entry.anticonditions != null) {
            for (Condition c : entry.anticonditions) if (c != null) anticonditions.add(c);
        }
        List<String> unknown = new ArrayList<>();
        List<String> caveats = new ArrayList<>();

        if (entry.presets != null) {
            for (String presetName : entry.presets) {
                if (presetName == null || presetName.isBlank()) continue;
                // Unknown names are recorded exactly as written, before normalization.
                SpawnPresetFile preset = byName.get(normalizePresetId(presetName));
                if (preset == null) { unknown.add(presetName); continue; }

                // These overwrite the entry for every preset that sets them, so the last preset in
                // the list wins.
                if (preset.spawnablePositionType != null)
                    entry.spawnablePositionType = preset.spawnablePositionType;
                if (preset.bucket     != null) entry.bucket     = preset.bucket;
                if (preset.weight     != null) entry.weight     = preset.weight;
                if (preset.percentage != null) entry.percentage = preset.percentage;
                // A preset that targets a different spawn detail type is still applied, and only a
                // caveat is added.
                if (preset.spawnDetailType != null && entry.type != null && !entry.type.isBlank()
                        && !preset.spawnDetailType.equalsIgnoreCase(entry.type)) {
                    caveats.add("Preset réservé au type " + preset.spawnDetailType);
                }

                // weightMultipliers : concat simple
                if (preset.weightMultipliers != null && !preset.weightMultipliers.isEmpty()) {
                    List<WeightMultiplierRule> multipliers =
                            new ArrayList<>(entry.weightMultipliers != null ? entry.weightMultipliers : List.of());
                    multipliers.addAll(preset.weightMultipliers);
                    entry.weightMultipliers = multipliers;
                }

                // Any merge mode other than blank or "insert" is still merged as an insert, and
                // only a caveat is added.
                if (preset.mergeMode != null && !preset.mergeMode.isBlank()
                        && !"insert".equalsIgnoreCase(preset.mergeMode)) {
                    caveats.add("MergeMode de preset non simulé exactement : " + preset.mergeMode);
                }
                if (preset.condition != null) {
                    // With no entry condition, the first preset condition is copied in. Later
                    // presets then merge into that copy instead of adding new ones.
                    if (effective.isEmpty()) effective.add(copyOf(preset.condition));
                    else for (Condition c : effective) mergeInsert(c, preset.condition);
                }
                if (preset.anticondition != null) anticonditions.add(preset.anticondition);
            }
        }
        // Drops conditions left empty after merging, so effectiveConditions can end up empty even
        // when the entry listed some.
        effective.removeIf(c -> c == null || c.isEmpty());
        entry.effectiveConditions = List.copyOf(effective);
        // The first surviving condition, or null when none remain.
        entry.effectiveCondition = effective.isEmpty() ? null : effective.get(0);
        entry.effectiveAnticonditions = List.copyOf(anticonditions);
        entry.unknownPresets = List.copyOf(unknown);
        if (entry.compositeCondition != null && !entry.compositeCondition.isJsonNull()) {
            caveats.add("Condition composite non simulée");
        }
        // Runs after the presets have been applied, so it reflects a percentage that came from a
        // preset.
        if (entry.percentage >= 0) caveats.add("Sélection percentage non simulée");
        entry.caveats = List.copyOf(caveats);
    }

    /**
     * Union non-écrasante des listes + ne remplit {@code base.X} que si null
     */
    static void mergeInsert(Condition base, Condition other) {
        // Each list becomes the ordered union without duplicates, base items first. For example,
        // biomes [a, b] merged with [b, c] become [a, b, c].
        base.biomes = unionList(base.biomes, other.biomes);
        base.structures = unionList(base.structures, other.structures);
        base.neededBaseBlocks = unionList(base.neededBaseBlocks, other.neededBaseBlocks);
        base.neededNearbyBlocks = unionList(base.neededNearbyBlocks, other.neededNearbyBlocks);
        base.dimensions = unionList(base.dimensions, other.dimensions);
        base.markers = unionList(base.markers, other.markers);

        // Scalar fields are filled only where base is null, so an explicit value on the entry,
        // including false or 0, is never overwritten.
        if (base.timeRange      == null) base.timeRange      = other.timeRange;
        if (base.minSkyLight    == null) base.minSkyLight    = other.minSkyLight;
        if (base.maxSkyLight    == null) base.maxSkyLight    = other.maxSkyLight;
        if (base.minLight       == null) base.minLight       = other.minLight;
        if (base.maxLight       == null) base.maxLight       = other.maxLight;
        if (base.minY           == null) base.minY           = other.minY;
        if (base.maxY           == null) base.maxY           = other.maxY;
        if (base.minX           == null) base.minX           = other.minX;
        if (base.maxX           == null) base.maxX           = other.maxX;
        if (base.minZ           == null) base.minZ           = other.minZ;
        if (base.maxZ           == null) base.maxZ           = other.maxZ;
        if (base.canSeeSky      == null) base.canSeeSky      = other.canSeeSky;
        if (base.isRaining      == null) base.isRaining      = other.isRaining;
        if (base.isThundering   == null) base.isThundering   = other.isThundering;
        if (base.isPokeSnack    == null) base.isPokeSnack    = other.isPokeSnack;
        if (base.moonPhase      == null) base.moonPhase      = other.moonPhase;
        if (base.fluid          == null) base.fluid          = other.fluid;
        if (base.isSlimeChunk   == null) base.isSlimeChunk   = other.isSlimeChunk;
        if (base.minHeight      == null) base.minHeight      = other.minHeight;
        if (base.maxHeight      == null) base.maxHeight      = other.maxHeight;
        if (base.minDepth       == null) base.minDepth       = other.minDepth;
        if (base.maxDepth       == null) base.maxDepth       = other.maxDepth;
        if (base.fluidIsSource  == null) base.fluidIsSource  = other.fluidIsSource;
        if (base.minLureLevel   == null) base.minLureLevel   = other.minLureLevel;
        if (base.maxLureLevel   == null) base.maxLureLevel   = other.maxLureLevel;
        if (base.bait           == null) base.bait           = other.bait;
        if (base.rodType        == null) base.rodType        = other.rodType;
        if (base.rod            == null) base.rod            = other.rod;
    }

    private static List<String> unionList(List<String> a, List<String> b) {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        // When other has nothing to add, base's own list is returned unchanged (or an empty
        // immutable list if base was null), so no copy is made.
        if (bEmpty) return a != null ? a : List.of();
        // Returns a new mutable list rather than b itself, so base never shares a list with the
        // preset.
        if (aEmpty)  return new ArrayList<>(b);
        // Insertion order keeps a's items first, then the items of b that are new.
        LinkedHashSet<String> out = new LinkedHashSet<>(a);
        out.addAll(b);
        return new ArrayList<>(out);
    }

    private static Condition copyOf(Condition source) {
        if (source == null) return null;
        Condition out = new Condition();
        // Null lists become empty immutable lists, while non-null lists are copied so changes to
        // the copy stay off the source.
        out.biomes = source.biomes != null ? new ArrayList<>(source.biomes) : List.of();
        out.structures = source.structures != null ? new ArrayList<>(source.structures) : List.of();
        out.neededBaseBlocks = source.neededBaseBlocks != null ? new ArrayList<>(source.neededBaseBlocks) : List.of();
        out.neededNearbyBlocks = source.neededNearbyBlocks != null ? new ArrayList<>(source.neededNearbyBlocks) : List.of();
        out.dimensions = source.dimensions != null ? new ArrayList<>(source.dimensions) : List.of();
        out.markers = source.markers != null ? new ArrayList<>(source.markers) : List.of();
        // Scalar fields are copied by reference. This is enough because mergeInsert only reassigns
        // them and never changes them in place.
        out.timeRange = source.timeRange;
        out.minSkyLight = source.minSkyLight; out.maxSkyLight = source.maxSkyLight;
        out.minLight = source.minLight; out.maxLight = source.maxLight;
        out.minY = source.minY; out.maxY = source.maxY;
        out.minX = source.minX; out.maxX = source.maxX;
        out.minZ = source.minZ; out.maxZ = source.maxZ;
        out.canSeeSky = source.canSeeSky; out.isRaining = source.isRaining;
        out.isThundering = source.isThundering;
        out.isPokeSnack = source.isPokeSnack; out.moonPhase = source.moonPhase;
        out.fluid = source.fluid; out.isSlimeChunk = source.isSlimeChunk;
        out.minHeight = source.minHeight; out.maxHeight = source.maxHeight;
        out.minDepth = source.minDepth; out.maxDepth = source.maxDepth;
        out.fluidIsSource = source.fluidIsSource;
        out.minLureLevel = source.minLureLevel; out.maxLureLevel = source.maxLureLevel;
        out.bait = source.bait; out.rodType = source.rodType; out.rod = source.rod;
        return out;
    }

    private static String normalizePresetId(String id) {
        String value = id.trim().toLowerCase(Locale.ROOT);
        // Lowercases with the root locale and adds "cobblemon:" when there is no namespace. For
        // example, " Water " becomes "cobblemon:water", while "mymod:cave" stays as it is.
        return value.indexOf(':') >= 0 ? value : "cobblemon:" + value;
    }
}
