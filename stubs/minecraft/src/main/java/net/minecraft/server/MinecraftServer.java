/*
 * Stand-in for Minecraft's MinecraftServer, written from CobbleHunt's calls and the host's needs.
 * Its data packs are every mod root's data/ (minecraft first) and then the world folder: the folder
 * itself when it holds data/, and each <world>/datapacks/<name>/ holding data/ (by name), the last
 * one on top. From them it builds the biome and structure registries, binds the tags of those and
 * of the static block, item and fluid registries, and reads the recipes.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1863;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3222;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6860;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");

    private record Loaded(class_6860 resources, Map<class_5321<?>, class_2378<?>> registries) {}

    private final Path worldDir;
    private final class_3324 players = new class_3324();
    private final class_1863 recipes = new class_1863();
    private volatile Loaded loaded;
    private volatile boolean running;
    private final class_5455.class_6890 registryManager = new class_5455.class_6890() {
        @SuppressWarnings("unchecked")
        @Override public <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
            Loaded current = loaded;
            return current == null ? Optional.empty() : Optional.ofNullable((class_2378<E>) current.registries().get(key));
        }
    };

    /** Host: a server whose world folder (also its data pack folder) is worldDir; null for none. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = (worldDir != null ? worldDir : Path.of("")).toAbsolutePath().normalize();
    }

    /** Host: loads the data, then fires SERVER_STARTED; throws when a data file is not JSON. */
    public void start() {
        try {
            loaded = load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load data packs", e);
        }
        onDataLoaded(loaded.resources());
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * Host: re-reads every data pack and fires END_DATA_PACK_RELOAD. On failure (a data file that
     * is not JSON) the old data stays and success is false.
     */
    public boolean reload() {
        Loaded next;
        try {
            next = load();
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to reload data packs", e);
            Loaded old = loaded;
            ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, old == null ? null : old.resources(), false);
            return false;
        }
        loaded = next;
        onDataLoaded(next.resources());
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, next.resources(), true);
        return true;
    }

    /** Runs after the data is (re)loaded, before the events fire. */
    protected void onDataLoaded(class_6860 resources) {
    }

    /** Host: adds a player and fires ServerPlayConnectionEvents.JOIN. */
    public class_3222 connectPlayer(String name) {
        if (!running) throw new IllegalStateException("Server not started");
        class_3222 player = new class_3222(this, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        players.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, payload -> ServerPlayNetworking.send(player, payload), this);
        return player;
    }

    /** Host: removes the player; nothing more reaches it. */
    public void disconnectPlayer(class_3222 player) {
        player.markDisconnected();
        players.remove(player);
    }

    /** Runs the task at once (the caller plays the server thread). */
    @Override public void execute(Runnable task) { task.run(); }

    /** isRunning */
    public boolean method_3806() { return running; }

    /** getPlayerManager */
    public class_3324 method_3760() { return players; }

    /** getRegistryManager: the same object for the server's life; its registries follow reloads. */
    public class_5455.class_6890 method_30611() { return registryManager; }

    /** getRecipeManager: the same object for the server's life; its recipes follow reloads. */
    public class_1863 method_3772() { return recipes; }

    /** getResourceManager */
    public class_3300 method_34864() { return loaded.resources(); }

    /** getSavePath */
    public Path method_27050(class_5218 path) { return worldDir.resolve(path.method_27423()); }

    private Loaded load() throws IOException {
        Map<String, Path> packs = new LinkedHashMap<>();
        List<ModContainer> mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
        mods.sort(Comparator.comparingInt(mod -> "minecraft".equals(mod.getMetadata().getId()) ? 0 : 1));
        for (ModContainer mod : mods) {
            List<Path> roots = mod.getRootPaths();
            for (int i = 0; i < roots.size(); i++) packs.put("mod/" + mod.getMetadata().getId() + (i > 0 ? "/" + i : ""), roots.get(i));
        }
        if (Files.isDirectory(worldDir.resolve("data"))) packs.put("file/world", worldDir);
        Path datapacks = worldDir.resolve("datapacks");
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> list = Files.list(datapacks)) {
                list.filter(p -> Files.isDirectory(p.resolve("data"))).sorted()
                        .forEach(p -> packs.put("file/" + p.getFileName(), p));
            }
        }
        class_6860 resources = class_6860.load(packs);

        class_7923.bindServerData(resources);
        class_2378<class_1959> biomes = new class_2378<>(class_7924.field_41236);
        resources.method_14488("worldgen/biome", id -> id.method_12832().endsWith(".json"))
                .keySet().forEach(file -> biomes.register(entryId(file, "worldgen/biome"), new class_1959()));
        biomes.bindTags(resources);
        class_2378<class_3195> structures = new class_2378<>(class_7924.field_41246);
        resources.method_14488("worldgen/structure", id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            JsonElement json = read(resource);
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("biomes")) {
                structures.register(entryId(file, "worldgen/structure"), new class_3195(biomeList(json.getAsJsonObject().get("biomes"), biomes)));
            } else {
                LOG.error("Structure {} has no \"biomes\"; skipped", file);
            }
        });
        structures.bindTags(resources);

        Map<class_5321<?>, class_2378<?>> registries = new LinkedHashMap<>();
        registries.put(class_7924.field_41236, biomes);
        registries.put(class_7924.field_41246, structures);
        registries.put(class_7924.field_41254, class_7923.field_41175);
        registries.put(class_7924.field_41197, class_7923.field_41178);
        registries.put(class_7924.field_41270, class_7923.field_41173);
        recipes.reload(resources);
        return new Loaded(resources, registries);
    }

    private static class_2960 entryId(class_2960 file, String root) {
        String path = file.method_12832();
        return class_2960.method_60655(file.method_12836(), path.substring(root.length() + 1, path.length() - ".json".length()));
    }

    private static JsonElement read(class_3298 resource) {
        try {
            return resource.json();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A "#tag" gives the tag's named list; an id or a list of ids (or tags) gives a plain list. */
    private static class_6885<class_1959> biomeList(JsonElement value, class_2378<class_1959> biomes) {
        if (value.isJsonPrimitive() && value.getAsString().startsWith("#")) {
            class_6862<class_1959> tag = tagKey(value.getAsString());
            if (tag == null) return class_6885.of(List.of());
            return biomes.method_40266(tag).<class_6885<class_1959>>map(list -> list).orElseGet(() -> new class_6885.class_6888<>(tag, List.of()));
        }
        List<class_6880<class_1959>> out = new ArrayList<>();
        List<JsonElement> items = new ArrayList<>();
        if (value.isJsonArray()) value.getAsJsonArray().forEach(items::add);
        else items.add(value);
        for (JsonElement item : items) {
            if (!item.isJsonPrimitive()) continue;
            String text = item.getAsString();
            if (text.startsWith("#")) {
                class_6862<class_1959> tag = tagKey(text);
                if (tag != null) biomes.method_40266(tag).ifPresent(list -> list.forEach(out::add));
            } else {
                class_2960 id = class_2960.method_12829(text);
                if (id != null) biomes.entry(id).ifPresent(out::add);
            }
        }
        return class_6885.of(out);
    }

    private static class_6862<class_1959> tagKey(String text) {
        class_2960 id = class_2960.method_12829(text.substring(1));
        return id == null ? null : class_6862.method_40092(class_7924.field_41236, id);
    }
}
