/*
 * Stand-in for Minecraft's Registries (intermediary class_7923), written from CobbleHunt's calls:
 * the static block, item and fluid registries. They hold a short built-in vanilla list with
 * realistic block settings, plus an item for every item id the data names (item tag values and
 * spawn_bait_effects "item" fields, in the mod roots and, once a server starts, its data packs).
 * Their tags come from the running server's data.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class class_7923 {
    private static final Logger LOG = LoggerFactory.getLogger("Registries");

    /** FLUID */
    public static final class_7922<class_3611> field_41173 = new class_7922<>(class_5321.method_29180(id("fluid")), id("empty"));
    /** BLOCK */
    public static final class_7922<class_2248> field_41175 = new class_7922<>(class_7924.field_41254, id("air"));
    /** ITEM */
    public static final class_7922<class_1792> field_41178 = new class_7922<>(class_7924.field_41197, id("air"));

    private class_7923() {}

    static {
        field_41173.register(id("empty"), new class_3611());
        field_41173.register(id("flowing_water"), new class_3609(false));
        class_3611 water = field_41173.register(id("water"), new class_3609(true));
        field_41173.register(id("flowing_lava"), new class_3609(false));
        class_3611 lava = field_41173.register(id("lava"), new class_3609(true));

        class_2769<Integer> level = ints("level", 15);
        class_2769<Integer> distance = ints("distance", 7);
        class_2746 north = class_2746.method_11825("north"), east = class_2746.method_11825("east");
        class_2746 south = class_2746.method_11825("south"), west = class_2746.method_11825("west");
        class_2746 bottom = class_2746.method_11825("bottom"), hanging = class_2746.method_11825("hanging");
        class_2746 snowy = class_2746.method_11825("snowy"), wet = class_2741.field_12508;
        // Facing and both type properties take strings here; Minecraft's take Direction, SlabType
        // and ChestType values.
        class_2769<String> facing = new class_2769<>("facing", String.class, List.of("north", "south", "west", "east"));
        class_2769<String> slabType = new class_2769<>("type", String.class, List.of("top", "bottom", "double"));
        class_2769<String> chestType = new class_2769<>("type", String.class, List.of("single", "left", "right"));
        class_265 none = new class_265(List.of()), cube = class_265.ofPixels(0, 0, 0, 16, 16, 16);

        class_2248 air = block("air", 0, 0, none, null);
        block("stone", 1.5F, 0, cube, null);
        block("dirt", 0.5F, 0, cube, null);
        block("grass_block", 0.6F, 0, cube, null, snowy, false);
        block("sand", 0.5F, 0, cube, null);
        block("oak_planks", 2.0F, 0, cube, null);
        block("glass", 0.3F, 0, cube, null);
        block("glowstone", 0.3F, 15, cube, null);
        block("farmland", 0.6F, 0, class_265.ofPixels(0, 0, 0, 16, 15, 16), null, ints("moisture", 7), 0);
        block("barrier", -1.0F, 0, cube, null);
        block("bedrock", -1.0F, 0, cube, null);
        block("water", 100.0F, 0, none, water, level, 0);
        block("lava", 100.0F, 15, none, lava, level, 0);
        block("scaffolding", 0, 0, class_265.ofPixels(0, 14, 0, 16, 16, 16), null, distance, 7, wet, false, bottom, false);
        block("oak_fence", 2.0F, 0, class_265.ofPixels(6, 0, 6, 10, 24, 10), null, east, false, north, false, south, false, wet, false, west, false);
        block("glass_pane", 0.3F, 0, class_265.ofPixels(7, 0, 7, 9, 16, 9), null, east, false, north, false, south, false, wet, false, west, false);
        block("oak_slab", 2.0F, 0, class_265.ofPixels(0, 0, 0, 16, 8, 16), null, slabType, "bottom", wet, false);
        block("lily_pad", 0, 0, class_265.ofPixels(1, 0, 1, 15, 1.5, 15), null);
        block("torch", 0, 14, none, null);
        block("lantern", 3.5F, 15, class_265.ofPixels(5, 0, 5, 11, 7, 11).union(class_265.ofPixels(6, 7, 6, 10, 9, 10)), null, hanging, false, wet, false);
        field_41175.register(id("chest"), new Chest(class_265.ofPixels(1, 0, 1, 15, 14, 15), props(facing, "north", chestType, "single", wet, false)));

        class_1792 airItem = field_41178.register(id("air"), new class_1792(air));
        air.setItem(airItem);
        for (class_2248 block : field_41175) {
            if (block == air || block.fluid() != null) continue;
            block.setItem(field_41178.register(field_41175.method_10221(block), new class_1792(block)));
        }
        for (String item : List.of("stick", "sugar", "apple", "wheat", "bread", "carrot", "potato", "sweet_berries",
                "honey_bottle", "golden_apple", "bucket", "water_bucket", "diamond")) {
            field_41178.register(id(item), new class_1792());
        }

        Map<String, Path> roots = new LinkedHashMap<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Path root : mod.getRootPaths()) roots.put(mod.getMetadata().getId() + ":" + root, root);
        }
        try {
            registerNamedItems(class_6860.load(roots));
        } catch (Exception e) {
            LOG.warn("Could not read the item ids named by the mods' data: {}", e.toString());
        }
    }

    /** Host: registers an item for every item id named by item tags and spawn bait effect files. */
    public static void registerNamedItems(class_3300 resources) {
        // Any item id named by a required tag entry becomes a new plain item here; in Minecraft
        // the item registry is fixed, and a tag whose required id is unknown fails to load.
        resources.method_41265("tags/item", id -> id.method_12832().endsWith(".json")).values().forEach(stack -> {
            for (class_3298 resource : stack) {
                JsonObject json = read(resource);
                if (json == null || !json.has("values") || !json.get("values").isJsonArray()) continue;
                for (JsonElement value : json.getAsJsonArray("values")) {
                    if (value.isJsonObject()) {
                        JsonObject o = value.getAsJsonObject();
                        // Optional entries register nothing, so an unknown optional id stays
                        // unknown, as it would in Minecraft.
                        boolean required = !o.has("required") || o.get("required").getAsBoolean();
                        if (required && o.has("id")) registerItem(o.get("id").getAsString());
                    } else if (value.isJsonPrimitive()) {
                        registerItem(value.getAsString());
                    }
                }
            }
        });
        // Each spawn_bait_effects file's item id likewise becomes an item, where Minecraft never
        // adds items from data.
        resources.method_14488("spawn_bait_effects", id -> id.method_12832().endsWith(".json")).values().forEach(resource -> {
            JsonObject json = read(resource);
            if (json != null && json.has("item") && json.get("item").isJsonPrimitive()) registerItem(json.get("item").getAsString());
        });
    }

    /** Host: registers the data's items, then binds the block, item and fluid tags from it. */
    public static void bindServerData(class_3300 resources) {
        registerNamedItems(resources);
        field_41175.bindTags(resources);
        field_41178.bindTags(resources);
        field_41173.bindTags(resources);
    }

    private static void registerItem(String text) {
        if (text.startsWith("#")) return;
        class_2960 itemId = class_2960.method_12829(text);
        if (itemId != null && !field_41178.method_10250(itemId)) field_41178.register(itemId, new class_1792());
    }

    private static JsonObject read(class_3298 resource) {
        try {
            JsonElement json = resource.json();
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("minecraft", path);
    }

    private static class_2769<Integer> ints(String name, int max) {
        return new class_2769<>(name, Integer.class, IntStream.rangeClosed(0, max).boxed().toList());
    }

    private static Map<class_2769<?>, Comparable<?>> props(Object... pairs) {
        Map<class_2769<?>, Comparable<?>> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((class_2769<?>) pairs[i], (Comparable<?>) pairs[i + 1]);
        return out;
    }

    private static class_2248 block(String path, float hardness, int light, class_265 shape, class_3611 fluid, Object... props) {
        return field_41175.register(id(path), new class_2248(hardness, light, shape, fluid, props(props)));
    }

    /** A block with a block entity. */
    public static final class Chest extends class_2248 implements class_2343 {
        Chest(class_265 shape, Map<class_2769<?>, Comparable<?>> props) {
            super(2.5F, 0, shape, null, props);
        }
    }
}
