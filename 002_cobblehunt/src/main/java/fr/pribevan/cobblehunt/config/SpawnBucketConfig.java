package fr.pribevan.cobblehunt.config;

import fr.pribevan.cobblehunt.data.CobblemonRuntimeVersion;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Spawn bucket weights per spawn profile. Local values come from cobblehunt-spawn-buckets.json;
 * weights sent by the server bridge win while connected. Matching workers read them while the
 * client thread swaps them, so each source is an immutable snapshot behind a volatile field.
 */
public final class SpawnBucketConfig {
    private static final String FILE_NAME = "cobblehunt-spawn-buckets.json";
    private static volatile Weights local = Weights.of(new Data());
    /** Null while no server weights apply. */
    private static volatile Weights server;

    private SpawnBucketConfig() {}

    /** Each profile carries the bridge's by-method key; natural spawns use the world buckets. */
    public enum Profile {
        WORLD("natural"),
        POKE_SNACK("poke_snack"),
        FISHING("fishing");

        private final String serverKey;

        Profile(String serverKey) {
            this.serverKey = serverKey;
        }
    }

    public static void load(Path configDir) {
        local = Weights.of(ConfigFiles.load(configDir.resolve(FILE_NAME), Data.class, Data::new));
    }

    /**
     * byMethod uses the bridge keys (natural, poke_snack, fishing; activated_habitat is unused).
     * When it is empty, as with Cobblemon's older bucket list, every profile uses world and the
     * profiles are not separate. With neither, the local weights stay in force.
     */
    public static void applyServerWeights(Map<String, Map<String, Double>> byMethod, Map<String, Double> world) {
        boolean separate = byMethod != null && !byMethod.isEmpty();
        if (!separate && (world == null || world.isEmpty())) {
            server = null;
            return;
        }
        Map<String, Double> base = world != null && !world.isEmpty() ? world : byMethod.get(Profile.WORLD.serverKey);
        Map<Profile, Map<String, Double>> profiles = new EnumMap<>(Profile.class);
        for (Profile profile : Profile.values()) {
            Map<String, Double> weights = separate ? byMethod.get(profile.serverKey) : null;
            profiles.put(profile, weights != null ? weights : base);
        }
        server = new Weights(clean(profiles), separate, local.unknownWeight());
    }

    public static void clearServerWeights() {
        server = null;
    }

    /** Bucket name to weight in configuration order, keys as configured. */
    public static Map<String, Double> getActiveWeights(Profile profile) {
        return active().raw().get(profile != null ? profile : Profile.WORLD);
    }

    /** 0 for a bucket the profile does not list, so such entries never spawn with that method. */
    public static double getWeight(Profile profile, String bucket) {
        return active().normalized().get(profile != null ? profile : Profile.WORLD)
                .getOrDefault(normalize(bucket), 0.0);
    }

    /** World weight of the bucket, else the configured weight for unknown buckets. */
    public static double getWeight(String bucket) {
        Weights weights = active();
        return weights.normalized().get(Profile.WORLD).getOrDefault(normalize(bucket), weights.unknownWeight());
    }

    /** Trimmed, lower-case, '_' as '-': "Ultra_Rare " gives "ultra-rare". Null gives "". */
    public static String normalize(String bucket) {
        return bucket == null ? "" : bucket.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** True when POKE_SNACK and FISHING have weights of their own instead of world's. */
    public static boolean usesSeparateMethodWeights() {
        return active().separate();
    }

    private static Weights active() {
        Weights weights = server;
        return weights != null ? weights : local;
    }

    /** Drops null names and null, NaN or negative weights; keeps order; a repeated name keeps the later weight. */
    private static Map<Profile, Map<String, Double>> clean(Map<Profile, Map<String, Double>> profiles) {
        Map<Profile, Map<String, Double>> out = new EnumMap<>(Profile.class);
        profiles.forEach((profile, weights) -> {
            Map<String, Double> kept = new LinkedHashMap<>();
            if (weights != null) {
                weights.forEach((bucket, weight) -> {
                    if (bucket != null && weight != null && weight >= 0.0 && !weight.isInfinite()) {
                        kept.put(bucket, weight);
                    }
                });
            }
            out.put(profile, Collections.unmodifiableMap(kept));
        });
        return out;
    }

    private record Weights(Map<Profile, Map<String, Double>> raw, Map<Profile, Map<String, Double>> normalized,
                           boolean separate, double unknownWeight) {
        Weights(Map<Profile, Map<String, Double>> raw, boolean separate, double unknownWeight) {
            this(Collections.unmodifiableMap(raw), normalizedCopy(raw), separate, unknownWeight);
        }

        /** A profile with no weights of its own in the file uses the world weights. */
        static Weights of(Data data) {
            Map<String, Double> world = data.world != null ? data.world : Map.of();
            boolean snack = data.pokeSnack != null && !data.pokeSnack.isEmpty();
            boolean fishing = data.fishing != null && !data.fishing.isEmpty();
            Map<Profile, Map<String, Double>> profiles = new EnumMap<>(Profile.class);
            profiles.put(Profile.WORLD, world);
            profiles.put(Profile.POKE_SNACK, snack ? data.pokeSnack : world);
            profiles.put(Profile.FISHING, fishing ? data.fishing : world);
            boolean separate = snack || fishing;
            double unknown = Double.isFinite(data.unknownBucketWeight) ? Math.max(0.0, data.unknownBucketWeight) : 0.0;
            return new Weights(clean(profiles), separate, unknown);
        }

        private static Map<Profile, Map<String, Double>> normalizedCopy(Map<Profile, Map<String, Double>> raw) {
            Map<Profile, Map<String, Double>> out = new EnumMap<>(Profile.class);
            raw.forEach((profile, weights) -> {
                Map<String, Double> byName = new LinkedHashMap<>();
                weights.forEach((bucket, weight) -> byName.put(normalize(bucket), weight));
                out.put(profile, Collections.unmodifiableMap(byName));
            });
            return Collections.unmodifiableMap(out);
        }
    }

    /**
     * File layout. Defaults are Cobblemon's own bucket weights: per method from 1.8, one world
     * list before (empty method maps mean "use world"). Unknown buckets weigh 0, as Cobblemon
     * never picks a bucket it has no weight for.
     */
    private static final class Data {
        private final transient boolean methodLayout = CobblemonRuntimeVersion.isAtLeast18();
        Map<String, Double> world = methodLayout
                ? weights("common", 94.05, "uncommon", 5.0, "rare", 0.5, "ultra-rare", 0.2, "boss", 0.25)
                : weights("common", 94.4, "uncommon", 5.0, "rare", 0.5, "ultra-rare", 0.1);
        Map<String, Double> pokeSnack = methodLayout ? methodDefaults() : new LinkedHashMap<>();
        Map<String, Double> fishing = methodLayout ? methodDefaults() : new LinkedHashMap<>();
        double unknownBucketWeight = 0.0;

        private static Map<String, Double> methodDefaults() {
            return weights("common", 83.25, "uncommon", 11.25, "rare", 4.125, "ultra-rare", 1.375);
        }

        private static Map<String, Double> weights(Object... pairs) {
            Map<String, Double> out = new LinkedHashMap<>();
            for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], (Double) pairs[i + 1]);
            return out;
        }
    }
}
