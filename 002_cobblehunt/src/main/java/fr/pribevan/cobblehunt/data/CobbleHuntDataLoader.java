/*
 * Loads the hunt's spawn, preset, habitat, spawn-rule, bait, species and tag data from JSON,
 * either from the resource manager on each reload, from the data folders inside installed mod
 * jars, or from a server snapshot of JSON strings. Each path first parses everything into fresh
 * objects (a LoadedData or new database instances) and only then calls replaceWith on the shared
 * databases, so readers never see a half-built set. Presets are always filled before spawn pools,
 * because addFromPool resolves pools against the preset database it is given. Every resource is
 * keyed as "namespace:path", with the path lowercased and stripped of its root folder and ".json"
 * suffix.
 */
package fr.pribevan.cobblehunt.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.bridge.ServerSnapshot;
import fr.pribevan.cobblehunt.data.model.BaitEffectFile;
import fr.pribevan.cobblehunt.data.model.HabitatPoolFile;
import fr.pribevan.cobblehunt.data.model.SpawnPoolFile;
import fr.pribevan.cobblehunt.data.model.SpawnPresetFile;
import fr.pribevan.cobblehunt.data.model.SpawnRuleDefinition;
import fr.pribevan.cobblehunt.data.model.SpeciesFile;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Keeps final references to the shared databases and refreshes them through replaceWith instead of
 * reassigning them, so every other holder of the same database objects sees the reloaded data.
 */
public class CobbleHuntDataLoader implements SimpleSynchronousResourceReloadListener {

    /**
     * Identifier of this reload listener, returned by getFabricId.
     */
    public static final class_2960 ID = class_2960.method_60655("cobblehunt", "cobblemon_data");
    /**
     * A single default Gson serves both the instance loaders and the static snapshot and jar
     * paths; Gson instances can be shared across threads.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final SpawnDatabase spawnDb;
    private final BaitDatabase baitDb;
    private final SpeciesDatabase speciesDb;
    private final PresetDatabase presetDb;
    private final TagDatabase tagDb;
    private final HabitatDatabase habitatDb;
    /**
     * Run once after all six databases have been replaced in method_14491; the constructor turns
     * null into a no-op, so it is never null.
     */
    private final Runnable reloadCallback;

    public CobbleHuntDataLoader(SpawnDatabase spawnDb, BaitDatabase baitDb,
                                SpeciesDatabase speciesDb, PresetDatabase presetDb,
                                TagDatabase tagDb) {
        // The HabitatDatabase created here is known only to this loader, since no other object
        // receives it.
        this(spawnDb, baitDb, speciesDb, presetDb, tagDb, new HabitatDatabase(), () -> {});
    }

    public CobbleHuntDataLoader(SpawnDatabase spawnDb, BaitDatabase baitDb,
                                SpeciesDatabase speciesDb, PresetDatabase presetDb,
                                TagDatabase tagDb, Runnable reloadCallback) {
        this(spawnDb, baitDb, speciesDb, presetDb, tagDb, new HabitatDatabase(), reloadCallback);
    }

    /**
     * A null habitatDb or reloadCallback is replaced by a default; the other databases are not
     * checked and are dereferenced on every reload.
     */
    public CobbleHuntDataLoader(SpawnDatabase spawnDb, BaitDatabase baitDb,
                                SpeciesDatabase speciesDb, PresetDatabase presetDb,
                                TagDatabase tagDb, HabitatDatabase habitatDb,
                                Runnable reloadCallback) {
        this.spawnDb = spawnDb;
        this.baitDb = baitDb;
        this.speciesDb = speciesDb;
        this.presetDb = presetDb;
        this.tagDb = tagDb;
        this.habitatDb = habitatDb != null ? habitatDb : new HabitatDatabase();
        this.reloadCallback = reloadCallback != null ? reloadCallback : () -> {};
    }

    @Override
    public class_2960 getFabricId() {
        return ID;
    }

    @Override
    public void method_14491(class_3300 resourceManager) {
        CobbleHuntMod.LOG.info("[CobbleHunt] Reload des données... (namespaces: {})",
                resourceManager.method_14487());

        // Collects raw parsed files keyed by resource key; a later file with the same key
        // overwrites the earlier one.
        LoadedData data = new LoadedData();
        loadPresets(resourceManager, data);
        loadSpawns(resourceManager, data);
        loadHabitats(resourceManager, data);
        loadSpawnRules(resourceManager, data);
        loadBaits(resourceManager, data);
        loadSpecies(resourceManager, data);

        // Si le ResourceManager n'a fourni ni spawns ni espèces,
        // lire directement les JAR des mods installés
        if (data.spawns.isEmpty() && data.species.isEmpty()) {
            CobbleHuntMod.LOG.info("[CobbleHunt] ResourceManager vide, tentative de chargement depuis le JAR Cobblemon...");
            // The fallback writes into the same LoadedData, so a preset, habitat, rule or bait
            // found both here and in a jar ends up with the jar's version under that key.
            loadFromCobblemonJar(data);
        }

        // Sans aucun fichier de tag dans le ResourceManager, les tags sont relus
        // depuis les JAR des mods installés.
        TagDatabase nextTags = new TagDatabase();
        int tagFiles = loadTags(resourceManager, nextTags);
        if (tagFiles > 0) {
            // resolveAll runs only for datapack tags; for the jar path, resolution is left to
            // TagJarLoader.
            nextTags.resolveAll();
            nextTags.setSource("datapacks (reload)");
        } else {
            TagJarLoader.loadFromInstalledMods(nextTags);
            nextTags.setSource("jars des mods");
        }

        PresetDatabase nextPresets = new PresetDatabase();
        SpawnDatabase nextSpawns = new SpawnDatabase();
        BaitDatabase nextBaits = new BaitDatabase();
        SpeciesDatabase nextSpecies = new SpeciesDatabase();
        HabitatDatabase nextHabitats = new HabitatDatabase();

        // Rules are copied into a new list in the order the resource manager returned them.
        nextSpawns.setSpawnRules(new ArrayList<>(data.spawnRules.values()));

        // Presets go in before any pool, because addFromPool receives nextPresets and resolves the
        // pool's presets against it.
        for (Map.Entry<String, SpawnPresetFile> e : data.presets.entrySet()) {
            nextPresets.add(e.getKey(), e.getValue());
        }

        for (SpawnPoolFile pool : data.spawns.values()) {
            nextSpawns.addFromPool(pool, nextPresets);
        }

        data.habitats.forEach(nextHabitats::add);

        for (BaitEffectFile bait : data.baits.values()) {
            nextBaits.add(bait);
        }

        for (Map.Entry<String, SpeciesFile> e : data.species.entrySet()) {
            nextSpecies.add(e.getKey(), e.getValue());
        }

        // The swap order is presets, spawns, baits, species, habitats, tags, and the callback runs
        // only after the last one, so it sees a complete set.
        presetDb.replaceWith(nextPresets);
        spawnDb.replaceWith(nextSpawns);
        baitDb.replaceWith(nextBaits);
        speciesDb.replaceWith(nextSpecies);
        habitatDb.replaceWith(nextHabitats);
        tagDb.replaceWith(nextTags);
        reloadCallback.run();

        // Counts are read back from the shared databases after the swap; the species figure is the
        // union of species and spawn display keys.
        CobbleHuntMod.LOG.info("[CobbleHunt] Données chargées: {} spawns, {} espèces, {} baits, {} presets, {} habitats, tags biome={} bloc={} ({}).",
                spawnDb.getTotalEntryCount(),
                knownSpeciesCount(speciesDb, spawnDb),
                baitDb.getUsefulCount(),
                presetDb.getCount(),
                habitatDb.getPoolCount(),
                tagDb.getTagCount("worldgen/biome"),
                tagDb.getTagCount("block"),
                tagDb.getSource());
    }

    /**
     * Counts of what a snapshot produced: structures counts only structures with at least one
     * concrete biome, and rejectedResources counts entries whose JSON failed to parse or to be
     * added.
     */
    public record ServerSnapshotApplyResult(
            int spawnEntries,
            int presets,
            int structures,
            int habitats,
            int species,
            int rejectedResources
    ) {}

    /**
     * Applique les ressources d'un snapshot serveur. Toutes les bases sont
     * désérialisées dans des instances neuves avant de remplacer les bases en
     * mémoire ; une ressource invalide est ignorée et comptée comme rejetée.
     */
    public static ServerSnapshotApplyResult applyServerSnapshot(ServerSnapshot snapshot,
            SpawnDatabase spawnDb, PresetDatabase presetDb, TagDatabase tagDb) {
        // Habitats go into a new HabitatDatabase that only this call holds.
        return applyServerSnapshot(snapshot, spawnDb, presetDb, tagDb, new HabitatDatabase());
    }

    public static ServerSnapshotApplyResult applyServerSnapshot(ServerSnapshot snapshot,
            SpawnDatabase spawnDb, PresetDatabase presetDb, TagDatabase tagDb, HabitatDatabase habitatDb) {
        return applyServerSnapshot(snapshot, spawnDb, presetDb, tagDb, habitatDb, null);
    }

    /**
     * Species are applied only when speciesDb is non-null; otherwise they are parsed, counted in
     * the result, and then dropped.
     */
    public static ServerSnapshotApplyResult applyServerSnapshot(ServerSnapshot snapshot,
            SpawnDatabase spawnDb, PresetDatabase presetDb, TagDatabase tagDb,
            HabitatDatabase habitatDb, SpeciesDatabase speciesDb) {
        // A null snapshot is refused at once, while each null map inside it is read as empty
        // through safeMap.
        if (snapshot == null) throw new IllegalArgumentException("snapshot");
        PresetDatabase nextPresets = new PresetDatabase();
        SpawnDatabase nextSpawns = new SpawnDatabase();
        HabitatDatabase nextHabitats = new HabitatDatabase();
        Map<String, SpeciesFile> nextSpecies = new LinkedHashMap<>();
        int rejected = 0;

        // Presets come first, since the spawn pools below are added against nextPresets.
        for (Map.Entry<String, String> entry : safeMap(snapshot.presets).entrySet()) {
            try {
                SpawnPresetFile preset = GSON.fromJson(entry.getValue(), SpawnPresetFile.class);
                // A value that Gson parses to null is skipped without being counted as rejected;
                // only exceptions increase rejected.
                if (preset != null) nextPresets.add(serverResourceKey(entry.getKey(), "spawn_detail_presets"), preset);
            } catch (RuntimeException error) {
                rejected++;
                CobbleHuntMod.LOG.warn("[CobbleHunt] Preset serveur invalide {}: {}", entry.getKey(), error.getMessage());
            }
        }
        // Mod ids are trimmed and lowercased, so " Cobblemon " is stored as "cobblemon";
        // "minecraft" and "cobblemon" are always allowed, even when loadedMods is null.
        Set<String> loadedMods = new HashSet<>();
        if (snapshot.loadedMods != null) {
            for (String mod : snapshot.loadedMods) {
                if (mod != null) loadedMods.add(mod.trim().toLowerCase(Locale.ROOT));
            }
        }
        loadedMods.add("minecraft");
        loadedMods.add("cobblemon");
        for (Map.Entry<String, String> entry : safeMap(snapshot.spawnPools).entrySet()) {
            try {
                SpawnPoolFile pool = GSON.fromJson(entry.getValue(), SpawnPoolFile.class);
                // The predicate normalizes each pool's mod id in the same way before the lookup
                // and rejects a null id.
                if (pool != null) {
                    // Seuls les spawns des mods chargés côté serveur sont retenus.
                    nextSpawns.addFromPool(pool, nextPresets,
                            mod -> mod != null && loadedMods.contains(mod.trim().toLowerCase(Locale.ROOT)));
                }
            } catch (RuntimeException error) {
                rejected++;
                CobbleHuntMod.LOG.warn("[CobbleHunt] Pool serveur invalide {}: {}", entry.getKey(), error.getMessage());
            }
        }
        // Disabled rules are left out of the list but are not counted as rejected.
        List<SpawnRuleDefinition> spawnRules = new ArrayList<>();
        for (Map.Entry<String, String> entry : safeMap(snapshot.spawnRules).entrySet()) {
            try {
                JsonObject json = GSON.fromJson(entry.getValue(), JsonObject.class);
                if (isEnabledSpawnRule(json)) {
                    spawnRules.add(new SpawnRuleDefinition(serverResourceKey(entry.getKey(), "spawn_rules"), json));
                }
            } catch (RuntimeException error) {
                rejected++;
                CobbleHuntMod.LOG.warn("[CobbleHunt] spawn_rule serveur invalide {}: {}", entry.getKey(), error.getMessage());
            }
        }
        nextSpawns.setSpawnRules(spawnRules);
        // When the server reports more rules than were kept here, for example 3 reported and 2
        // enabled ones received, the spawn database is still marked as having spawn rules.
        if (snapshot.spawnRuleCount > spawnRules.size()) nextSpawns.setSpawnRulesPresent(true);
        for (Map.Entry<String, String> entry : safeMap(snapshot.habitatPools).entrySet()) {
            try {
                HabitatPoolFile pool = GSON.fromJson(entry.getValue(), HabitatPoolFile.class);
                if (pool != null) nextHabitats.add(serverResourceKey(entry.getKey(), "habitat_pools"), pool);
            } catch (RuntimeException error) {
                rejected++;
                CobbleHuntMod.LOG.warn("[CobbleHunt] Pool habitat serveur invalide {}: {}", entry.getKey(), error.getMessage());
            }
        }
        for (Map.Entry<String, String> entry : safeMap(snapshot.species).entrySet()) {
            try {
                SpeciesFile species = GSON.fromJson(entry.getValue(), SpeciesFile.class);
                if (species != null) {
                    // Backslashes become slashes and only the file name is kept, lowercased;
                    // without a namespace "cobblemon" is assumed, so "generation1\\Bulbasaur.json"
                    // becomes "cobblemon:bulbasaur".
                    String identifier = entry.getKey() != null ? entry.getKey().replace('\\', '/') : "";
                    int colon = identifier.indexOf(':');
                    String namespace = colon > 0 ? identifier.substring(0, colon) : "cobblemon";
                    String path = colon > 0 ? identifier.substring(colon + 1) : identifier;
                    nextSpecies.put(namespace + ":" + fileName(path).toLowerCase(Locale.ROOT), species);
                }
            } catch (RuntimeException error) {
                rejected++;
                CobbleHuntMod.LOG.warn("[CobbleHunt] Espèce serveur invalide {}: {}", entry.getKey(), error.getMessage());
            }
        }
        // Structure keys map to the concrete biome ids they can appear in, kept in the order the
        // conditions expand.
        Map<String, Collection<String>> structureBiomes = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : safeMap(snapshot.structures).entrySet()) {
            try {
                JsonObject json = GSON.fromJson(entry.getValue(), JsonObject.class);
                if (json == null || !json.has("biomes")) continue;
                // Les conditions de biome (tags compris) sont développées en biomes concrets.
                LinkedHashSet<String> concrete = new LinkedHashSet<>();
                for (String condition : stringValues(json.get("biomes"))) {
                    // Expansion uses the tags already in tagDb, which this method never replaces,
                    // so tag conditions resolve only as far as the current tags allow.
                    concrete.addAll(tagDb.expand("worldgen/biome", condition));
                }
                // A structure whose conditions expand to nothing is neither stored nor counted.
                if (!concrete.isEmpty())
                    structureBiomes.put(serverResourceKey(entry.getKey(), "worldgen/structure"), concrete);
            } catch (RuntimeException error) {
                // Structure parse errors are counted but not logged, unlike the other categories.
                rejected++;
            }
        }
        // All fresh databases are fully built before this first replacement, so a failing entry
        // above cannot leave a shared database half-updated.
        presetDb.replaceWith(nextPresets);
        spawnDb.replaceWith(nextSpawns);
        habitatDb.replaceWith(nextHabitats);
        // Si le serveur n'envoie aucune espèce ou structure, les données déjà
        // chargées sont conservées.
        if (speciesDb != null && !safeMap(snapshot.species).isEmpty()) speciesDb.setServerSpecies(nextSpecies);
        if (!safeMap(snapshot.structures).isEmpty()) tagDb.replaceStructureBiomes(structureBiomes);
        // Counts come from the fresh instances; with valid input they equal what the shared
        // databases now hold.
        return new ServerSnapshotApplyResult(nextSpawns.getTotalEntryCount(), nextPresets.getCount(),
                structureBiomes.size(), nextHabitats.getPoolCount(), nextSpecies.size(), rejected);
    }

    /** Species known to either database, each once, as the screen header counts them. */
    private static int knownSpeciesCount(SpeciesDatabase speciesDb, SpawnDatabase spawnDb) {
        // For example, species keys {a, b} and display keys {b, c} give 3.
        Set<String> keys = new HashSet<>(speciesDb.getAllSpeciesKeys());
        keys.addAll(spawnDb.getAllDisplayKeys());
        return keys.size();
    }

    /**
     * Turns a null map into an immutable empty one so the loops above can iterate without null
     * checks.
     */
    private static Map<String, String> safeMap(Map<String, String> map) {
        return map != null ? map : Map.of();
    }

    /**
     * Accepts a single string or an array; array elements can be strings or objects with an "id",
     * and any other element is dropped, so ["a:x", {"id": "b:y"}, 5] yields ["a:x", "b:y", "5"],
     * since a number is a primitive too.
     */
    private static List<String> stringValues(JsonElement element) {
        List<String> out = new ArrayList<>();
        if (element == null || element.isJsonNull()) return out;
        if (element.isJsonPrimitive()) out.add(element.getAsString());
        else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (child.isJsonPrimitive()) out.add(child.getAsString());
                else if (child.isJsonObject() && child.getAsJsonObject().has("id"))
                    out.add(child.getAsJsonObject().get("id").getAsString());
            }
        }
        return out;
    }

    /**
     * Unlike the species keys, a missing namespace defaults to "minecraft" here;
     * "MyMod:habitat_pools/Forest.json" with root "habitat_pools" gives "mymod:forest", and a null
     * identifier gives "minecraft:".
     */
    private static String serverResourceKey(String identifier, String root) {
        String value = identifier != null ? identifier.trim().replace('\\', '/') : "";
        int colon = value.indexOf(':');
        String namespace = colon > 0 ? value.substring(0, colon) : "minecraft";
        String path = colon > 0 ? value.substring(colon + 1) : value;
        String prefix = root + "/";
        if (path.startsWith(prefix)) path = path.substring(prefix.length());
        if (path.endsWith(".json")) path = path.substring(0, path.length() - ".json".length());
        return namespace.toLowerCase(Locale.ROOT) + ":" + path.toLowerCase(Locale.ROOT);
    }

    private void loadPresets(class_3300 rm, LoadedData data) {
        // The outer catch covers listing the folder; the inner one skips a single unreadable or
        // malformed file and keeps going.
        try {
            // This listing yields one resource per identifier, unlike the per-identifier lists
            // loadTags asks for.
            Map<class_2960, class_3298> resources = rm.method_14488("spawn_detail_presets", id -> true);
            for (Map.Entry<class_2960, class_3298> e : resources.entrySet()) {
                try (Reader r = new InputStreamReader(e.getValue().method_14482(), StandardCharsets.UTF_8)) {
                    SpawnPresetFile file = GSON.fromJson(r, SpawnPresetFile.class);
                    if (file != null) {
                        // "cobblemon:spawn_detail_presets/natural.json" is stored as
                        // "cobblemon:natural".
                        data.presets.put(resourceKey(e.getKey(), "spawn_detail_presets"), file);
                    }
                } catch (Exception ex) {
                    CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement preset {}: {}", e.getKey(), ex.getMessage());
                }
            }
        } catch (Exception ex) {
            CobbleHuntMod.LOG.error("[CobbleHunt] Erreur chargement presets", ex);
        }
    }

    /**
     * Reads biome, block, structure and fluid tags and returns how many tag files reached the tag
     * database; a failure in one registry is logged and the next registry is still read.
     */
    private int loadTags(class_3300 rm, TagDatabase target) {
        int files = 0;
        String[] registries = {"worldgen/biome", "block", "worldgen/structure", "fluid"};
        for (String registry : registries) {
            try {
                // Toutes les piles de ressources : un même tag peut venir de
                // plusieurs datapacks.
                Map<class_2960, List<class_3298>> stacks = rm.method_41265("tags/" + registry, id -> true);
                for (Map.Entry<class_2960, List<class_3298>> e : stacks.entrySet()) {
                    String path = e.getKey().method_12832();
                    String prefix = "tags/" + registry + "/";
                    // Only JSON files directly named under the registry folder count;
                    // "minecraft:tags/worldgen/biome/is_forest.json" gives tag id
                    // "minecraft:is_forest".
                    if (!path.startsWith(prefix) || !path.endsWith(".json")) continue;
                    String tagId = e.getKey().method_12836() + ":"
                            + path.substring(prefix.length(), path.length() - ".json".length());
                    // Every file in the stack is added separately, in the order the resource
                    // manager returns them, each with its own replace flag.
                    for (class_3298 res : e.getValue()) {
                        try (Reader r = new InputStreamReader(res.method_14482(), StandardCharsets.UTF_8)) {
                            JsonObject o = GSON.fromJson(r, JsonObject.class);
                            if (o == null) continue;
                            // A missing "replace" reads as false.
                            boolean replace = o.has("replace") && o.get("replace").getAsBoolean();
                            List<String> values = new ArrayList<>();
                            // getAsJsonArray returns null when "values" is absent, which leaves
                            // the list empty; a "values" that is not an array throws and skips the
                            // file.
                            JsonArray arr = o.getAsJsonArray("values");
                            if (arr != null) {
                                for (JsonElement el : arr) {
                                    if (el.isJsonPrimitive()) values.add(el.getAsString());
                                    else if (el.isJsonObject() && el.getAsJsonObject().has("id"))
                                        values.add(el.getAsJsonObject().get("id").getAsString());
                                }
                            }
                            target.addRawTag(registry, tagId, values, replace);
                            // A file with an empty "values" still counts, so one such file is
                            // enough to stop the jar tag fallback.
                            files++;
                        } catch (Exception ignored) {
                            // Un fichier illisible n'empêche pas de charger les autres tags.
                        }
                    }
                }
            } catch (Exception ex) {
                CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement tags {}: {}", registry, ex.getMessage());
            }
        }
        return files;
    }

    private void loadSpawns(class_3300 rm, LoadedData data) {
        try {
            // "cobblemon:spawn_pool_world/grass/bulbasaur.json" is stored as
            // "cobblemon:grass/bulbasaur"; subfolders stay in the key.
            Map<class_2960, class_3298> resources = rm.method_14488("spawn_pool_world", id -> true);
            for (Map.Entry<class_2960, class_3298> e : resources.entrySet()) {
                try (Reader r = new InputStreamReader(e.getValue().method_14482(), StandardCharsets.UTF_8)) {
                    SpawnPoolFile pool = GSON.fromJson(r, SpawnPoolFile.class);
                    if (pool != null) {
                        data.spawns.put(resourceKey(e.getKey(), "spawn_pool_world"), pool);
                    }
                } catch (Exception ex) {
                    CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement spawn {}: {}", e.getKey(), ex.getMessage());
                }
            }
        } catch (Exception ex) {
            CobbleHuntMod.LOG.error("[CobbleHunt] Erreur chargement spawns", ex);
        }
    }

    /**
     * Unlike the preset, spawn and species loaders, a failure to list the folder is logged as a
     * warning without the stack trace.
     */
    private void loadHabitats(class_3300 resourceManager, LoadedData data) {
        try {
            Map<class_2960, class_3298> resources = resourceManager.method_14488("habitat_pools", id -> true);
            for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
                try (Reader reader = new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8)) {
                    HabitatPoolFile pool = GSON.fromJson(reader, HabitatPoolFile.class);
                    if (pool != null) data.habitats.put(resourceKey(entry.getKey(), "habitat_pools"), pool);
                } catch (Exception error) {
                    CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement habitat {}: {}", entry.getKey(), error.getMessage());
                }
            }
        } catch (Exception error) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement habitats: {}", error.getMessage());
        }
    }

    private void loadSpawnRules(class_3300 resourceManager, LoadedData data) {
        try {
            Map<class_2960, class_3298> resources = resourceManager.method_14488("spawn_rules", id -> true);
            for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
                try (Reader reader = new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8)) {
                    JsonObject json = GSON.fromJson(reader, JsonObject.class);
                    if (isEnabledSpawnRule(json)) {
                        // The same key is stored both as the map key and inside the definition.
                        String key = resourceKey(entry.getKey(), "spawn_rules");
                        data.spawnRules.put(key, new SpawnRuleDefinition(key, json));
                    }
                } catch (Exception error) {
                    CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement spawn_rule {}: {}", entry.getKey(), error.getMessage());
                }
            }
        } catch (Exception error) { CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement spawn_rules: {}", error.getMessage()); }
    }

    /**
     * A rule counts as enabled when "enabled" is missing or true; null JSON, meaning an empty or
     * "null" file, is treated as disabled.
     */
    static boolean isEnabledSpawnRule(JsonObject json) {
        return json != null && (!json.has("enabled") || json.get("enabled").getAsBoolean());
    }

    private void loadBaits(class_3300 rm, LoadedData data) {
        // Each entry is both the folder that is searched and the root stripped from the keys.
        String[] baitPaths = {"spawn_bait_effects"};
        for (String basePath : baitPaths) {
            try {
                Map<class_2960, class_3298> resources = rm.method_14488(basePath, id -> true);
                for (Map.Entry<class_2960, class_3298> e : resources.entrySet()) {
                    try (Reader r = new InputStreamReader(e.getValue().method_14482(), StandardCharsets.UTF_8)) {
                        BaitEffectFile file = GSON.fromJson(r, BaitEffectFile.class);
                        if (file != null) {
                            data.baits.put(resourceKey(e.getKey(), basePath), file);
                        }
                    } catch (Exception ex) {
                        CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement bait {}: {}", e.getKey(), ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                CobbleHuntMod.LOG.error("[CobbleHunt] Erreur chargement baits {}", basePath, ex);
            }
        }
    }

    private void loadSpecies(class_3300 rm, LoadedData data) {
        try {
            Map<class_2960, class_3298> resources = rm.method_14488("species", id -> true);
            for (Map.Entry<class_2960, class_3298> e : resources.entrySet()) {
                try (Reader r = new InputStreamReader(e.getValue().method_14482(), StandardCharsets.UTF_8)) {
                    SpeciesFile file = GSON.fromJson(r, SpeciesFile.class);
                    if (file != null) {
                        // Only the file name is kept, so
                        // "cobblemon:species/generation1/Bulbasaur.json" becomes
                        // "cobblemon:bulbasaur", and two files with the same name in one namespace
                        // share a key, the later one winning.
                        data.species.put(e.getKey().method_12836() + ":" + fileName(e.getKey().method_12832()).toLowerCase(), file);
                    }
                } catch (Exception ex) {
                    CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur chargement species {}: {}", e.getKey(), ex.getMessage());
                }
            }
        } catch (Exception ex) {
            CobbleHuntMod.LOG.error("[CobbleHunt] Erreur chargement species", ex);
        }
    }

    /**
     * Takes the text after the last slash, or the whole string when there is none, then drops a
     * trailing ".json".
     */
    private static String fileName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }

    /**
     * The root prefix is stripped only when present, so a path outside the root keeps its full
     * path; the namespace is used as the identifier gives it, and only the path is lowercased.
     */
    private static String resourceKey(class_2960 id, String root) {
        String path = id.method_12832();
        String prefix = root + "/";

        if (path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }

        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - 5);
        }

        return id.method_12836() + ":" + path.toLowerCase();
    }

    // ========== Fallback JAR pour quand le ResourceManager n'a pas Cobblemon ==========

    public static void loadFromJarFallback(SpawnDatabase spawnDb, BaitDatabase baitDb,
                                           SpeciesDatabase speciesDb, PresetDatabase presetDb,
                                           TagDatabase tagDb, boolean force) {
        loadFromJarFallback(spawnDb, baitDb, speciesDb, presetDb, tagDb,
                new HabitatDatabase(), force);
    }

    /**
     * Builds everything from the mod jars alone; unless force is set, it does nothing when the
     * spawn database already has species. Unlike method_14491, it does not run a reload callback.
     */
    public static void loadFromJarFallback(SpawnDatabase spawnDb, BaitDatabase baitDb,
                                           SpeciesDatabase speciesDb, PresetDatabase presetDb,
                                           TagDatabase tagDb, HabitatDatabase habitatDb,
                                           boolean force) {
        // Sauf si forcé, ne charger depuis le JAR que si aucun spawn n'est déjà en mémoire
        if (!force && spawnDb.getSpeciesCount() > 0) return;

        LoadedData data = new LoadedData();
        // A temporary loader is created only to call the instance method loadFromCobblemonJar; its
        // callback is a no-op.
        new CobbleHuntDataLoader(spawnDb, baitDb, speciesDb, presetDb, tagDb,
                habitatDb, () -> {}).loadFromCobblemonJar(data);
        // When the jars yield neither spawns nor species, no database is touched.
        if (!data.spawns.isEmpty() || !data.species.isEmpty()) {
            PresetDatabase nextPresets = new PresetDatabase();
            SpawnDatabase nextSpawns = new SpawnDatabase();
            BaitDatabase nextBaits = new BaitDatabase();
            SpeciesDatabase nextSpecies = new SpeciesDatabase();
            HabitatDatabase nextHabitats = new HabitatDatabase();
            TagDatabase nextTags = new TagDatabase();
            // Jar tags are read only when the shared tags are empty or force is set; otherwise
            // nextTags stays empty and the current tags are kept.
            if (tagDb.isEmpty() || force) {
                TagJarLoader.loadFromInstalledMods(nextTags);
                nextTags.setSource("jars des mods");
            }
            for (Map.Entry<String, SpawnPresetFile> e : data.presets.entrySet())
                nextPresets.add(e.getKey(), e.getValue());
            for (SpawnPoolFile pool : data.spawns.values())
                nextSpawns.addFromPool(pool, nextPresets);
            data.habitats.forEach(nextHabitats::add);
            // Here rules are set after the pools have been added, unlike in method_14491.
            nextSpawns.setSpawnRules(new ArrayList<>(data.spawnRules.values()));
            for (BaitEffectFile bait : data.baits.values())
                nextBaits.add(bait);
            for (Map.Entry<String, SpeciesFile> e : data.species.entrySet())
                nextSpecies.add(e.getKey(), e.getValue());
            presetDb.replaceWith(nextPresets);
            spawnDb.replaceWith(nextSpawns);
            baitDb.replaceWith(nextBaits);
            speciesDb.replaceWith(nextSpecies);
            habitatDb.replaceWith(nextHabitats);
            // Tags are replaced only when something was loaded, so an empty jar scan never wipes
            // existing tags.
            if (!nextTags.isEmpty()) tagDb.replaceWith(nextTags);
            CobbleHuntMod.LOG.info("[CobbleHunt] Données chargées depuis JAR: {} spawns, {} espèces, {} baits, {} presets, {} habitats",
                    spawnDb.getTotalEntryCount(), knownSpeciesCount(speciesDb, spawnDb),
                    baitDb.getUsefulCount(), presetDb.getCount(), habitatDb.getPoolCount());
        }
    }

    private void loadFromCobblemonJar(LoadedData data) {
        // The sort is stable: Cobblemon moves to the front and the other mods keep the loader's
        // order. Because LoadedData maps overwrite on put, a later mod's file with the same key
        // replaces Cobblemon's.
        try {
            // Cobblemon en premier, puis tous les autres mods installés.
            List<ModContainer> mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
            mods.sort(Comparator.comparingInt(container ->
                    "cobblemon".equalsIgnoreCase(container.getMetadata().getId()) ? 0 : 1));
            List<Path> roots = new ArrayList<>();
            // A mod can expose several root paths, and each one is scanned.
            for (ModContainer mod : mods) roots.addAll(mod.getRootPaths());
            // Any exception outside the per-file handling ends the whole fallback, which is
            // logged; whatever was already put into data is kept.
            loadFromRoots(data, roots);
            CobbleHuntMod.LOG.info("[CobbleHunt] Fallback JAR: {} spawns, {} espèces, {} baits, {} presets",
                    data.spawns.size(), data.species.size(), data.baits.size(), data.presets.size());
        } catch (Exception ex) {
            CobbleHuntMod.LOG.error("[CobbleHunt] Erreur fallback JAR Cobblemon", ex);
        }
    }

    /**
     * For each root, every data/<namespace>/ folder is scanned for the six categories in a fixed
     * order; a bad file is logged and skipped, and an error while listing a root's namespaces
     * skips the rest of that root.
     */
    static void loadFromRoots(LoadedData data, List<Path> roots) {
        for (Path root : roots) {
            Path dataRoot = root.resolve("data");
            if (!Files.isDirectory(dataRoot)) continue;
            try (Stream<Path> namespaces = Files.list(dataRoot)) {
                for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                    // The folder name is lowercased to form the namespace, so "Cobblemon" and
                    // "cobblemon" folders give the same keys.
                    String namespace = namespaceDir.getFileName().toString().toLowerCase();
                    Path presetDir = namespaceDir.resolve("spawn_detail_presets");
                    for (Path path : jsonFiles(presetDir)) {
                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            SpawnPresetFile file = GSON.fromJson(reader, SpawnPresetFile.class);
                            if (file != null) data.presets.put(resourceKey(namespace, presetDir, path), file);
                        } catch (Exception ex) {
                            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur JAR preset {}: {}", path, ex.getMessage());
                        }
                    }
                    Path spawnRoot = namespaceDir.resolve("spawn_pool_world");
                    for (Path path : jsonFiles(spawnRoot)) {
                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            SpawnPoolFile pool = GSON.fromJson(reader, SpawnPoolFile.class);
                            if (pool != null) data.spawns.put(resourceKey(namespace, spawnRoot, path), pool);
                        } catch (Exception ex) {
                            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur JAR spawn {}: {}", path, ex.getMessage());
                        }
                    }
                    Path habitatRoot = namespaceDir.resolve("habitat_pools");
                    for (Path path : jsonFiles(habitatRoot)) {
                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            HabitatPoolFile pool = GSON.fromJson(reader, HabitatPoolFile.class);
                            if (pool != null) data.habitats.put(resourceKey(namespace, habitatRoot, path), pool);
                        } catch (Exception ex) {
                            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur JAR habitat {}: {}", path, ex.getMessage());
                        }
                    }
                    Path speciesRoot = namespaceDir.resolve("species");
                    for (Path path : jsonFiles(speciesRoot)) {
                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            SpeciesFile file = GSON.fromJson(reader, SpeciesFile.class);
                            if (file != null) {
                                // As in loadSpecies, only the file name forms the key, so
                                // subfolders are flattened.
                                data.species.put(namespace + ":" + withoutJson(path.getFileName().toString()).toLowerCase(), file);
                            }
                        } catch (Exception ex) {
                            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur JAR species {}: {}", path, ex.getMessage());
                        }
                    }
                    Path baitRoot = namespaceDir.resolve("spawn_bait_effects");
                    for (Path path : jsonFiles(baitRoot)) {
                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            BaitEffectFile file = GSON.fromJson(reader, BaitEffectFile.class);
                            if (file != null) data.baits.put(resourceKey(namespace, baitRoot, path), file);
                        } catch (Exception ex) {
                            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur JAR bait {}: {}", path, ex.getMessage());
                        }
                    }
                    Path ruleRoot = namespaceDir.resolve("spawn_rules");
                    for (Path path : jsonFiles(ruleRoot)) {
                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            JsonObject json = GSON.fromJson(reader, JsonObject.class);
                            // Disabled rules are skipped, as on the other two paths.
                            if (isEnabledSpawnRule(json)) {
                                String key = resourceKey(namespace, ruleRoot, path);
                                data.spawnRules.put(key, new SpawnRuleDefinition(key, json));
                            }
                        } catch (Exception ex) {
                            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur JAR spawn_rule {}: {}", path, ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur lecture données de {}: {}", root, ex.getMessage());
            }
        }
    }

    /**
     * Keys are relative to the category folder, with Windows separators normalized;
     * ".../spawn_pool_world/sub/Foo.json" in namespace "cobblemon" gives "cobblemon:sub/foo".
     */
    private static String resourceKey(String namespace, Path directory, Path path) {
        String relative = directory.relativize(path).toString().replace('\\', '/');
        return namespace + ":" + withoutJson(relative).toLowerCase();
    }

    /**
     * Walks the folder recursively for regular ".json" files; a missing folder or an I/O error
     * gives an empty list, with nothing logged.
     */
    private static List<Path> jsonFiles(Path directory) {
        if (!Files.isDirectory(directory)) return List.of();
        // The walk stream is closed by try-with-resources, and toList collects before it closes.
        try (Stream<Path> stream = Files.walk(directory)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .toList();
        } catch (Exception ex) {
            return List.of();
        }
    }

    /**
     * Removes one trailing ".json" and leaves any other name unchanged.
     */
    private static String withoutJson(String name) {
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }

    // ========== Données temporaires ==========

    static class LoadedData {
        /**
         * Insertion-ordered maps fill the databases in discovery order; a repeated key keeps its
         * first position but takes the last value.
         */
        final Map<String, SpawnPoolFile> spawns = new LinkedHashMap<>();
        final Map<String, HabitatPoolFile> habitats = new LinkedHashMap<>();
        final Map<String, BaitEffectFile> baits = new LinkedHashMap<>();
        final Map<String, SpawnRuleDefinition> spawnRules = new LinkedHashMap<>();
        final Map<String, SpeciesFile> species = new LinkedHashMap<>();
        final Map<String, SpawnPresetFile> presets = new LinkedHashMap<>();
    }
}
