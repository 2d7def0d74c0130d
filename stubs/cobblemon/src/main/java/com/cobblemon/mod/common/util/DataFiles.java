// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Stand-in plumbing: reads Cobblemon's data folders (data/&lt;ns&gt;/&lt;category&gt;/**.json) from every
 * mod root, the cobblemon mod first (a later file with the same id wins), and its config files.
 */
public final class DataFiles {
    public static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon");
    private static final Gson GSON = new Gson();
    private static final Map<String, Map<String, JsonElement>> CACHE = new ConcurrentHashMap<>();

    private DataFiles() {}

    /** "ns:sub/path" (lower case, no .json) to parsed JSON; read once per category. */
    public static Map<String, JsonElement> read(String category) {
        // Read once and cached, so unlike Cobblemon's data-pack registries this ignores world data
        // packs and does not change on reload.
        return CACHE.computeIfAbsent(category, DataFiles::load);
    }

    private static Map<String, JsonElement> load(String category) {
        List<ModContainer> mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
        mods.sort(Comparator.comparingInt(m -> "cobblemon".equals(m.getMetadata().getId()) ? 0 : 1));
        Map<String, JsonElement> out = new LinkedHashMap<>();
        for (ModContainer mod : mods) {
            for (Path root : mod.getRootPaths()) {
                Path data = root.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path ns : namespaces.filter(Files::isDirectory).sorted().toList()) {
                        Path dir = ns.resolve(category);
                        if (!Files.isDirectory(dir)) continue;
                        List<Path> files;
                        try (Stream<Path> walk = Files.walk(dir)) {
                            files = walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json")).sorted().toList();
                        }
                        for (Path file : files) {
                            String rel = dir.relativize(file).toString().replace('\\', '/');
                            String id = (ns.getFileName().toString().replace("/", "") + ":"
                                    + rel.substring(0, rel.length() - 5)).toLowerCase(Locale.ROOT);
                            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                out.put(id, JsonParser.parseReader(reader));
                            } catch (Exception e) {
                                LOGGER.warn("Skipping unreadable {} file {}: {}", category, file, e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot list data under {}: {}", root, e.toString());
                }
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /** Reads &lt;config dir&gt;/cobblemon/&lt;relative&gt; into type; absent keys keep the defaults. */
    public static <T> T config(String relative, Class<T> type, Supplier<T> defaults) {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("cobblemon").resolve(relative);
        if (!Files.isRegularFile(file)) return defaults.get();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            T value = GSON.fromJson(reader, type);
            return value != null ? value : defaults.get();
        } catch (Exception e) {
            LOGGER.error("Bad config {}, using defaults: {}", file, e.toString());
            return defaults.get();
        }
    }
}
