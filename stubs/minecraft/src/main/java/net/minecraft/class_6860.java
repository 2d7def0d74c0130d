/*
 * Stand-in for Minecraft's LifecycledResourceManager (intermediary class_6860), written from
 * CobbleHunt's calls: the server's data packs (each a root holding data/<ns>/...), lowest priority
 * first. Every file is read when the manager is built; a .json file that is not valid JSON makes
 * the build fail, so a reload can keep the old manager.
 */
package net.minecraft;


import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_6860 implements class_3300, AutoCloseable {
    private final List<String> names = new ArrayList<>();
    private final List<Map<class_2960, class_3298>> packs = new ArrayList<>();

    private class_6860() {}

    /** Host: reads the packs (name to root), lowest priority first; roots without data/ add nothing. */
    public static class_6860 load(Map<String, Path> packRoots) throws IOException {
        class_6860 manager = new class_6860();
        for (Map.Entry<String, Path> pack : packRoots.entrySet()) {
            Map<class_2960, class_3298> files = new LinkedHashMap<>();
            Path data = pack.getValue().resolve("data");
            if (Files.isDirectory(data)) {
                List<Path> all;
                try (Stream<Path> walk = Files.walk(data)) {
                    all = walk.filter(Files::isRegularFile).sorted().toList();
                }
                for (Path file : all) {
                    String rel = data.relativize(file).toString().replace('\\', '/');
                    int slash = rel.indexOf('/');
                    if (slash <= 0) continue;
                    String ns = rel.substring(0, slash), path = rel.substring(slash + 1);
                    if (!class_2960.validNamespace(ns) || !class_2960.validPath(path)) continue;
                    class_3298 resource = new class_3298(pack.getKey(), Files.readAllBytes(file));
                    if (path.endsWith(".json")) checkJson(resource, ns + ":" + path);
                    files.put(class_2960.method_60655(ns, path), resource);
                }
            }
            manager.names.add(pack.getKey());
            manager.packs.add(files);
        }
        return manager;
    }

    private static void checkJson(class_3298 resource, String id) throws IOException {
        String pack = resource.packName();
        try {
            if (resource.json().isJsonNull()) {
                throw new IOException("Empty JSON file " + id + " in pack " + pack);
            }
        } catch (RuntimeException e) {
            throw new IOException("Couldn't parse JSON file " + id + " in pack " + pack + ": " + e.getMessage(), e);
        }
    }

    /** Host: the pack names, lowest priority first. */
    public List<String> packNames() { return List.copyOf(names); }

    @Override
    public Set<String> method_14487() {
        Set<String> out = new LinkedHashSet<>();
        for (Map<class_2960, class_3298> pack : packs) pack.keySet().forEach(id -> out.add(id.method_12836()));
        return out;
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            class_3298 found = packs.get(i).get(id);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> out = new TreeMap<>();
        method_41265(startingPath, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<class_2960, List<class_3298>> method_41265(String startingPath, Predicate<class_2960> filter) {
        String prefix = startingPath + "/";
        Map<class_2960, List<class_3298>> out = new TreeMap<>();
        for (Map<class_2960, class_3298> pack : packs) {
            pack.forEach((id, resource) -> {
                if (id.method_12832().startsWith(prefix) && filter.test(id)) {
                    out.computeIfAbsent(id, k -> new ArrayList<>()).add(resource);
                }
            });
        }
        return out;
    }

    /**
     * Does nothing, since every file was read into memory at load; Minecraft's resource manager
     * closes the packs it opened here.
     */
    @Override
    public void close() {}
}
