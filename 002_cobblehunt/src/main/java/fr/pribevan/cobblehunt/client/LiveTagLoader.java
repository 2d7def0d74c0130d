/*
 * Builds a fresh tag database from the connected world's registries. For biomes, structures,
 * blocks and fluids it uses the world's registry access, and for items the built-in item registry.
 * It records every known id, every tag with its member ids, and the biome list of each structure.
 * Structure data from installed mod jars is then merged and every tag is resolved. The result
 * replaces the target database only when it is not empty.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.TagJarLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3195;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Loads the connected server's tags into a scratch {@link TagDatabase} that is
 * swapped into the given database only when it ends up non-empty.
 */
@Environment(EnvType.CLIENT)
public final class LiveTagLoader {
    public static final String SOURCE = "registre serveur";

    private LiveTagLoader() {
    }

    /** Returns false when no usable live data arrives; the prior database stays untouched. */
    public static boolean load(TagDatabase db) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return false;
        }
        class_5455 access = mc.field_1687.method_30349();
        // Everything is built into a separate database, and replaceWith is the only write to db. A
        // missing world or an empty result therefore leaves db exactly as it was.
        TagDatabase next = new TagDatabase();
        copy(next, "worldgen/biome", access.method_33310(class_7924.field_41236));
        copy(next, "worldgen/structure", access.method_33310(class_7924.field_41246));
        copy(next, "block", access.method_33310(class_7924.field_41254));
        copy(next, "fluid", access.method_33310(class_7924.field_41270));
        // Items come from a static registry wrapped in Optional.of, so they are copied whenever a
        // world is loaded. The world registries above are skipped if absent.
        copy(next, "item", Optional.of(class_7923.field_41178));
        copyStructureBiomes(next, access.method_33310(class_7924.field_41246));

        // Structure data from installed mods is added before tags are resolved.
        TagJarLoader.loadStructureDataFromInstalledMods(next);
        // Resolution runs only after every source, including the mod-jar structure data, has been
        // added.
        next.resolveAll();
        if (next.isEmpty()) {
            return false;
        }
        next.setSource(SOURCE);
        db.replaceWith(next);
        return true;
    }

    /**
     * For each structure, lists the ids of the biomes in its biome holder set and records them as
     * already resolved. Holders without a registry key add no id. An absent structure registry
     * adds nothing.
     */
    private static void copyStructureBiomes(TagDatabase db, Optional<class_2378<class_3195>> registryOpt) {
        registryOpt.ifPresent(registry -> {
            for (Map.Entry<class_5321<class_3195>, class_3195> entry : registry.method_29722()) {
                List<String> ids = new ArrayList<>();
                for (class_6880<class_1959> holder : entry.getValue().method_41607()) {
                    holder.method_40230().ifPresent(holderKey ->
                            ids.add(holderKey.method_29177().toString()));
                }
                db.addResolvedStructureBiomes(entry.getKey().method_29177().toString(), ids);
            }
        });
    }

    /**
     * Generic over the registry's element type. It first records every id in the registry as
     * known, then adds each tag with the ids of its members. Members without a registry key are
     * skipped, so a tag can end up with fewer ids than holders. An absent registry adds nothing at
     * all.
     */
    private static <T> void copy(TagDatabase db, String registryName, Optional<class_2378<T>> registryOpt) {
        registryOpt.ifPresent(registry -> {
            List<String> known = new ArrayList<>();
            for (class_2960 loc : registry.method_10235()) {
                known.add(loc.toString());
            }
            db.addKnownIds(registryName, known);
            registry.method_40272().forEach(pair -> {
                List<String> ids = new ArrayList<>();
                for (class_6880<T> holder : pair.getSecond()) {
                    holder.method_40230().ifPresent(holderKey -> ids.add(holderKey.method_29177().toString()));
                }
                db.addResolvedTag(registryName, pair.getFirst().comp_327().toString(), ids);
            });
        });
    }
}
