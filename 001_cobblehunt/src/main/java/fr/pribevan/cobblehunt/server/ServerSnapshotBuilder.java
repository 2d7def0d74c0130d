/*
 * Builds a ServerSnapshot from the running server. It gathers the raw JSON of data-pack files
 * under several resource roots, the sorted ids of loaded mods, spawn bucket weights, the contents
 * of two item tags, whether two campfire-pot recipes exist, and several Cobblemon config values.
 * Bucket weights are read by reflection so that either of two spawner config shapes is accepted.
 * An oversized resource throws IOException and an unexpected spawner API throws
 * IllegalStateException, and either one aborts the whole build.
 */
package fr.pribevan.cobblehunt.server;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.spawning.BestSpawner;
import com.cobblemon.mod.common.api.spawning.CobblemonSpawnRules;

import fr.pribevan.cobblehunt.bridge.ServerSnapshot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

final class ServerSnapshotBuilder {
    /**
     * Caps each resource file at 8 MiB (8,388,608 bytes).
     */
    private static final int MAX_RESOURCE_BYTES = 8 * 1024 * 1024;

    private ServerSnapshotBuilder() {}

    static ServerSnapshot build(MinecraftServer server) throws IOException {
        ServerSnapshot snapshot = new ServerSnapshot();
        // Falls back to a fixed string when no mod with the id cobblemon is loaded.
        snapshot.cobblemonVersion = FabricLoader.getInstance().getModContainer("cobblemon")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("inconnue");
        // Draws a fresh random id on each build, so every rebuild yields a distinct snapshot id.
        snapshot.snapshotId = UUID.randomUUID().toString();
        // Each root yields the matching JSON files from the server's resources; resources below
        // handles their order and size limit.
        snapshot.spawnPools = resources(server, "spawn_pool_world");
        snapshot.habitatPools = resources(server, "habitat_pools");
        snapshot.presets = resources(server, "spawn_detail_presets");
        snapshot.structures = resources(server, "worldgen/structure");
        snapshot.spawnRules = resources(server, "spawn_rules");
        snapshot.huntingTips = resources(server, "cobblehunt/hunting_tips");
        snapshot.species = resources(server, "species");
        // A TreeSet sorts the mod ids, so their order does not depend on the order in which mods
        // were loaded.
        TreeSet<String> mods = new TreeSet<>();
        FabricLoader.getInstance().getAllMods().forEach(container -> mods.add(container.getMetadata().getId()));
        snapshot.loadedMods = mods;

        // In the single-list config shape, byMethod is empty and only the world weights are set.
        BucketWeights buckets = bucketWeights();
        snapshot.bucketWeights = buckets.world();
        snapshot.bucketWeightsByMethod = buckets.byMethod();

        class_2378<class_1792> itemRegistry =
                server.method_30611().method_30530(class_7924.field_41197);
        class_6862<class_1792> seasonings = class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("cobblemon", "recipe_filters/bait_seasoning"));
        class_6862<class_1792> disabled = class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("cobblehunt", "disabled_bait_ingredients"));
        // Recorded separately because tagItems returns an empty set both for a missing tag and for
        // an empty one.
        snapshot.baitSeasoningTagKnown = itemRegistry.method_40266(seasonings).isPresent();
        snapshot.baitSeasoningItems = tagItems(itemRegistry, seasonings);
        snapshot.disabledBaitIngredients = tagItems(itemRegistry, disabled);
        // Each flag is true only when the lookup by that recipe id returns a present value.
        snapshot.pokeSnackRecipeAvailable = server.method_3772().method_8130(
                class_2960.method_60655("cobblemon", "campfire_pot/poke_snack")).isPresent();
        snapshot.pokeBaitRecipeAvailable = server.method_3772().method_8130(
                class_2960.method_60655("cobblemon", "campfire_pot/poke_bait")).isPresent();
        // Counts only enabled rules.
        snapshot.spawnRuleCount = (int) CobblemonSpawnRules.INSTANCE.getRules().values().stream()
                .filter(rule -> rule.getEnabled()).count();
        snapshot.maximumSpawnDistance =
                Cobblemon.INSTANCE.getConfig().getMaximumSpawningZoneDistanceFromPlayer();
        snapshot.nearbyBlocksHorizontalRange =
                Cobblemon.INSTANCE.getConfig().getMaxNearbyBlocksHorizontalRange();
        snapshot.nearbyBlocksVerticalRange =
                Cobblemon.INSTANCE.getConfig().getMaxNearbyBlocksVerticalRange();
        snapshot.shinyRate = Cobblemon.INSTANCE.getConfig().getShinyRate();
        return snapshot;
    }

    // Reads the spawner config reflectively: either per-method bucket maps or a single bucket list
    private static BucketWeights bucketWeights() {
        Object config = BestSpawner.INSTANCE.getConfig();
        // When getWorldBuckets exists, four per-method maps are read, and the world map is stored
        // both as the world weights and under natural; a missing getter among the other three then
        // throws through invoke.
        if (hasMethod(config, "getWorldBuckets")) {
            Map<String, Map<String, Double>> byMethod = new LinkedHashMap<>();
            Map<String, Double> world = invokeMap(config, "getWorldBuckets");
            byMethod.put("natural", world);
            byMethod.put("fishing", invokeMap(config, "getFishingBuckets"));
            byMethod.put("poke_snack", invokeMap(config, "getPokeSnackBuckets"));
            byMethod.put("activated_habitat", invokeMap(config, "getActivatedHabitatBuckets"));
            return new BucketWeights(world, byMethod);
        }

        Map<String, Double> world = new LinkedHashMap<>();
        Object rawBuckets = invoke(config, "getBuckets");
        // Otherwise each bucket's getName and getWeight are read, and entries whose name is not a
        // String or whose weight is not a Number are skipped; a result that is not iterable leaves
        // the map empty.
        if (rawBuckets instanceof Iterable<?> values) {
            for (Object bucket : values) {
                Object name = invoke(bucket, "getName");
                Object weight = invoke(bucket, "getWeight");
                if (name instanceof String key && weight instanceof Number value) {
                    world.put(key, value.doubleValue());
                }
            }
        }
        return new BucketWeights(world, Map.of());
    }

    private static boolean hasMethod(Object target, String name) {
        try {
            // getMethod only finds public no-argument methods, including inherited ones.
            target.getClass().getMethod(name);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    private static Map<String, Double> invokeMap(Object target, String name) {
        Object raw = invoke(target, name);
        // Keeps only String keys with Number values, converted to double; a result that is not a
        // map gives an empty immutable map.
        if (raw instanceof Map<?, ?> values) {
            Map<String, Double> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                if (entry.getKey() instanceof String key && entry.getValue() instanceof Number value) {
                    out.put(key, value.doubleValue());
                }
            }
            return out;
        }
        return Map.of();
    }

    private static Object invoke(Object target, String name) {
        try {
            // Any failure to find or call the method becomes an IllegalStateException naming the
            // getter, which ends the build.
            return target.getClass().getMethod(name).invoke(target);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException error) {
            throw new IllegalStateException("API Cobblemon incompatible : " + name, error);
        }
    }

    private record BucketWeights(Map<String, Double> world, Map<String, Map<String, Double>> byMethod) {}

    private static TreeSet<String> tagItems(class_2378<class_1792> registry,
                                            class_6862<class_1792> tag) {
        TreeSet<String> out = new TreeSet<>();
        // Holders without a registry key are skipped, and ids are stored as strings in sorted
        // order.
        registry.method_40266(tag).ifPresent(values -> {
            for (class_6880<class_1792> holder : values) {
                holder.method_40230().ifPresent(key -> out.add(key.method_29177().toString()));
            }
        });
        return out;
    }

    private static Map<String, String> resources(MinecraftServer server, String root) throws IOException {
        TreeMap<String, String> sorted = new TreeMap<>();
        Map<class_2960, class_3298> found =
                server.method_34864().method_14488(root, id -> id.method_12832().endsWith(".json"));
        for (Map.Entry<class_2960, class_3298> entry : found.entrySet()) {
            try (InputStream input = entry.getValue().method_14482()) {
                // Reading one byte past the cap detects an oversized file without reading the
                // whole stream: an 8,388,608-byte file passes, while an 8,388,609-byte file throws
                // and aborts the build.
                byte[] bytes = input.readNBytes(MAX_RESOURCE_BYTES + 1);
                if (bytes.length > MAX_RESOURCE_BYTES) {
                    throw new IOException("Ressource trop volumineuse : " + entry.getKey());
                }
                sorted.put(entry.getKey().toString(), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        // The TreeMap sorts the files by id string, and copying them into a LinkedHashMap keeps
        // that order for serialization.
        return new LinkedHashMap<>(sorted);
    }
}
