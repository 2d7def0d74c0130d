/*
 * Condenses every input of setup searches into one hash string. The inputs are the environment
 * map, the spawn, bait, species and tag databases, the block lists, the bucket weights and the
 * excluded biomes. Each input is turned into a Gson tree, canonicalized by sorting object keys and
 * set elements, and digested. The section digests are collected in a sorted map and digested
 * again. Each database is read while its monitor is held.
 */
package fr.pribevan.cobblehunt.logic;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import fr.pribevan.cobblehunt.config.CobbleHuntConfig;
import fr.pribevan.cobblehunt.config.SpawnBucketConfig;
import fr.pribevan.cobblehunt.data.BaitDatabase;
import fr.pribevan.cobblehunt.data.SpawnDatabase;
import fr.pribevan.cobblehunt.data.SpeciesDatabase;
import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;

import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Canonical, order-insensitive fingerprint of the setup search inputs. */
public final class SetupCacheFingerprint {
    /**
     * Static fields are left out, and NaN or infinite doubles are written instead of rejected, so
     * any double value can be hashed.
     */
    private static final Gson GSON = new GsonBuilder()
        .serializeSpecialFloatingPointValues()
        .excludeFieldsWithModifiers(Modifier.STATIC)
        // Transient fields are skipped, except those declared on SpawnEntry.
        .addSerializationExclusionStrategy(new ExclusionStrategy() {
            @Override public boolean shouldSkipField(FieldAttributes field) {
                return field.hasModifier(Modifier.TRANSIENT)
                    && field.getDeclaringClass() != SpawnEntry.class;
            }
            @Override public boolean shouldSkipClass(Class<?> type) { return false; }
        })
        // Sets serialize as arrays sorted by their canonical JSON text.
        .registerTypeHierarchyAdapter(Set.class, (JsonSerializer<Set<?>>) (set, type, context) -> {
            // Each element is canonicalized before sorting, so sets with equal contents produce
            // the same array whatever their iteration order.
            List<JsonElement> values = set.stream()
                .map(context::serialize)
                .map(SetupCacheFingerprint::canonical)
                .sorted(Comparator.comparing(JsonElement::toString))
                .toList();
            JsonArray array = new JsonArray();
            values.forEach(array::add);
            return array;
        })
        .create();

    private SetupCacheFingerprint() {}

    /** Hashes each input section separately, then hashes the sorted map of section hashes. */
    public static String compute(
        Map<String, ?> environment,
        SpawnDatabase spawns,
        BaitDatabase baits,
        SpeciesDatabase species,
        TagDatabase tags,
        List<String> surfaceBlocks,
        List<String> floorBlocks
    ) {
        // The TreeMap orders the section names, making the final hash independent of insertion
        // order.
        Map<String, String> sections = new TreeMap<>();
        sections.put("environment", hash(environment));
        synchronized (spawns) {
            sections.put("spawns", hash(spawns.getAllEntries()));
            // List.of throws NullPointerException on a null element, so the rule values here and
            // the bait values below must be non-null.
            sections.put("rules", hash(List.of(spawns.hasSpawnRules(), spawns.getSpawnRules())));
        }
        synchronized (baits) {
            sections.put("baits", hash(List.of(
                baits.getAllUsefulBaits(),
                baits.isPokeSnackRecipeAvailable(),
                baits.isPokeBaitRecipeAvailable(),
                baits.getAvailabilitySource(),
                baits.getDisabledIngredientCount()
            )));
        }
        synchronized (species) {
            Map<String, Object> effective = new TreeMap<>();
            // Keys are collected into TreeMaps so the species sections do not depend on the
            // database's key order; effective and base data get separate sections.
            for (String key : species.getAllSpeciesKeys()) effective.put(key, species.get(key));
            sections.put("species", hash(effective));
            Map<String, Object> base = new TreeMap<>();
            for (String key : species.getBaseKeys()) base.put(key, species.getFromBase(key));
            sections.put("speciesBase", hash(base));
        }
        synchronized (tags) {
            sections.put("tags", hash(tags.cacheInputs()));
        }
        sections.put("surfaceBlocks", hash(surfaceBlocks));
        sections.put("floorBlocks", hash(floorBlocks));
        Map<String, Object> buckets = new TreeMap<>();
        // Every profile's active weights are included, so a weight change in any profile changes
        // the bucket digest.
        for (SpawnBucketConfig.Profile profile : SpawnBucketConfig.Profile.values()) {
            buckets.put(profile.name(), SpawnBucketConfig.getActiveWeights(profile));
        }
        buckets.put("separateProfiles", SpawnBucketConfig.usesSeparateMethodWeights());
        // Weight returned for a bucket name that has no configured entry.
        buckets.put(
            "unknownWeight",
            SpawnBucketConfig.getWeight("cobblehunt:cache_unknown_bucket")
        );
        sections.put("buckets", hash(buckets));
        sections.put("excludedBiomes", hash(CobbleHuntConfig.getExcludedBiomes()));
        // The outer hash covers section digests, not the raw data: a change in floorBlocks alters
        // only that section's digest, which then alters the final string.
        return hash(sections);
    }

    public static String hash(Object value) {
        // Serializes the value to a tree, canonicalizes it, and digests its compact JSON text.
        return PersistentSetupCache.digest(canonical(GSON.toJsonTree(value)).toString());
    }

    /**
     * Objects are rebuilt with their keys sorted. Arrays keep their order, because only sets were
     * sorted during serialization; lists remain order-sensitive.
     */
    private static JsonElement canonical(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            new TreeSet<>(element.getAsJsonObject().keySet()).forEach(
                key -> sorted.add(key, canonical(element.getAsJsonObject().get(key)))
            );
            return sorted;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(value -> array.add(canonical(value)));
            return array;
        }
        // Primitives and JSON null are returned unchanged.
        return element;
    }
}
