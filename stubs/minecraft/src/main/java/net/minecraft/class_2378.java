/*
 * Stand-in for Minecraft's Registry (intermediary class_2378), written from CobbleHunt's calls: ids
 * in registration order, entries with keys, and tags bound from a resource manager's
 * data/<ns>/tags/<registry path>/ files (all packs, lowest first, "replace" honoured, "#tag" and
 * {"id":..,"required":false} values; a tag with a missing required value is dropped, as in
 * Minecraft).
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minecraft's Registry is an interface with many more members; this stub is a plain class that
 * holds only ids, values, keys and tags.
 */
public class class_2378<T> implements Iterable<T> {
    private static final Logger LOG = LoggerFactory.getLogger("Registry");
    private final class_5321<? extends class_2378<T>> key;
    private volatile Map<class_2960, class_6880.class_6883<T>> byId = Map.of();
    private volatile Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
    private volatile Map<class_6862<T>, class_6885.class_6888<T>> tags = Map.of();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** Host: adds an entry (an id already present keeps its first value, which is returned). */
    public synchronized T register(class_2960 id, T value) {
        class_6880.class_6883<T> old = byId.get(id);
        // A duplicate id quietly keeps its first value here, whereas Minecraft's registry throws
        // when a key is added twice, and it also refuses any entry once it is frozen.
        if (old != null) return old.comp_349();
        class_6880.class_6883<T> ref = new class_6880.class_6883<>(class_5321.method_29179(key, id), value);
        Map<class_2960, class_6880.class_6883<T>> ids = new LinkedHashMap<>(byId);
        ids.put(id, ref);
        Map<T, class_6880.class_6883<T>> values = new IdentityHashMap<>(byValue);
        values.put(value, ref);
        byId = Collections.unmodifiableMap(ids);
        byValue = values;
        return value;
    }

    /** getKey(): this registry's key. */
    public class_5321<? extends class_2378<T>> method_30517() { return key; }

    /** getId: null when the value is not registered. */
    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> ref = byValue.get(value);
        // An unregistered value gives null even in the item registry, where Minecraft's defaulted
        // registry gives the default entry's id instead.
        return ref == null ? null : ref.method_40230().orElseThrow().method_29177();
    }

    /** get: null when the id is not registered. */
    public T method_10223(class_2960 id) {
        class_6880.class_6883<T> ref = id == null ? null : byId.get(id);
        // An unknown id gives null even in the item registry, where Minecraft's defaulted registry
        // gives its default value, air.
        return ref == null ? null : ref.comp_349();
    }

    /** containsId */
    public boolean method_10250(class_2960 id) { return byId.containsKey(id); }

    /** getKey(value) */
    public Optional<class_5321<T>> method_29113(T value) {
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : ref.method_40230();
    }

    /** Host: the entry registered under that id. */
    public Optional<class_6880.class_6883<T>> entry(class_2960 id) { return Optional.ofNullable(byId.get(id)); }

    /** getIds */
    public Set<class_2960> method_10235() { return byId.keySet(); }

    /** getEntrySet */
    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Set<Map.Entry<class_5321<T>, T>> out = new LinkedHashSet<>();
        for (class_6880.class_6883<T> ref : byId.values()) out.add(Map.entry(ref.method_40230().orElseThrow(), ref.comp_349()));
        return Collections.unmodifiableSet(out);
    }

    /** getEntryList(tag): present when the tag exists. */
    public Optional<class_6885.class_6888<T>> method_40266(class_6862<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    /** streamTagsAndEntries */
    public Stream<Pair<class_6862<T>, class_6885.class_6888<T>>> method_40272() {
        return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
    }

    @Override public Iterator<T> iterator() {
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }

    public int size() { return byId.size(); }

    /** Host: data/<ns>/tags/<registry path>/ */
    public String tagDirectory() { return "tags/" + key.method_29177().method_12832(); }

    /** Host: replaces every tag with those read from the resource manager. */
    public void bindTags(class_3300 resources) {
        String dir = tagDirectory() + "/";
        Map<class_2960, List<String[]>> raw = new HashMap<>();
        resources.method_41265(tagDirectory(), id -> id.method_12832().endsWith(".json")).forEach((file, stack) -> {
            String path = file.method_12832();
            class_2960 tagId = class_2960.method_60655(file.method_12836(), path.substring(dir.length(), path.length() - 5));
            for (class_3298 resource : stack) {
                try {
                    JsonObject json = resource.json().getAsJsonObject();
                    List<String[]> values = new ArrayList<>();
                    if (json.has("values")) {
                        for (JsonElement value : json.getAsJsonArray("values")) {
                            if (value.isJsonObject()) {
                                JsonObject o = value.getAsJsonObject();
                                boolean required = !o.has("required") || o.get("required").getAsBoolean();
                                values.add(new String[] {o.get("id").getAsString(), required ? "1" : "0"});
                            } else {
                                values.add(new String[] {value.getAsString(), "1"});
                            }
                        }
                    }
                    boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
                    List<String[]> list = raw.computeIfAbsent(tagId, k -> new ArrayList<>());
                    if (replace) list.clear();
                    list.addAll(values);
                } catch (Exception e) {
                    LOG.error("Couldn't read tag list {} from {} in data pack {}", tagId, file, resource.packName(), e);
                }
            }
        });
        Map<class_2960, List<class_6880<T>>> resolved = new HashMap<>();
        Map<class_6862<T>, class_6885.class_6888<T>> bound = new LinkedHashMap<>();
        for (class_2960 tagId : new TreeMap<>(raw).keySet()) {
            List<class_6880<T>> entries = resolve(tagId, raw, resolved, new LinkedHashSet<>());
            if (entries != null) {
                class_6862<T> tagKey = class_6862.method_40092(key, tagId);
                bound.put(tagKey, new class_6885.class_6888<>(tagKey, entries));
            }
        }
        tags = Collections.unmodifiableMap(bound);
    }

    /** The tag's entries, or null when the tag is unknown or a required value is missing. */
    private List<class_6880<T>> resolve(class_2960 tagId, Map<class_2960, List<String[]>> raw,
                                        Map<class_2960, List<class_6880<T>>> done, Set<class_2960> visiting) {
        if (done.containsKey(tagId)) return done.get(tagId);
        List<String[]> values = raw.get(tagId);
        if (values == null) return null;
        if (!visiting.add(tagId)) {
            LOG.error("Tag {} in {} refers to itself", tagId, key.method_29177());
            return null;
        }
        LinkedHashSet<class_6880<T>> out = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (String[] value : values) {
            boolean isTag = value[0].startsWith("#");
            class_2960 id = class_2960.method_12829(isTag ? value[0].substring(1) : value[0]);
            List<class_6880<T>> found = null;
            if (id != null && isTag) found = resolve(id, raw, done, visiting);
            else if (id != null && byId.containsKey(id)) found = List.of(byId.get(id));
            if (found != null) out.addAll(found);
            else if (value[1].equals("1")) missing.add(value[0]);
        }
        visiting.remove(tagId);
        List<class_6880<T>> result = null;
        if (missing.isEmpty()) result = List.copyOf(out);
        else LOG.error("Couldn't load tag {} as it is missing following references: {}", tagId, missing);
        done.put(tagId, result);
        return result;
    }

    @Override public String toString() { return "Registry[" + key.method_29177() + "]"; }
}
