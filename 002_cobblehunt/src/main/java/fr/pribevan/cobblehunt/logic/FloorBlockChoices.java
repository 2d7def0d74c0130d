/*
 * Splits candidate floor blocks into groups that no referenced block predicate can tell apart, so
 * one block in a group stands for the rest. Predicates come from raw spawn-rule JSON through
 * rulePredicates and from the given conditions. Each predicate is expanded once through
 * TagDatabase, and every block gets a bit signature recording which expansions contain it. Blocks
 * with equal signatures share a group. matching then filters the groups by a condition's
 * base-block needs.
 */
package fr.pribevan.cobblehunt.logic;

import com.google.gson.JsonElement;

import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.SpawnRuleDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Groups floor blocks that behave identically under the referenced block predicates. */
public final class FloorBlockChoices {
    public static final List<String> DEFAULT_BLOCKS = List.of(
            "minecraft:grass_block", "minecraft:cobblestone", "minecraft:stone",
            "minecraft:dirt", "minecraft:sand", "minecraft:oak_leaves",
            "minecraft:oak_planks", "minecraft:smooth_stone", "minecraft:deepslate",
            "minecraft:cobbled_deepslate", "minecraft:red_sand", "minecraft:mycelium",
            "minecraft:snow_block", "minecraft:mud", "minecraft:moss_block",
            "minecraft:gravel", "minecraft:terracotta", "minecraft:ice",
            "minecraft:netherrack", "minecraft:end_stone", "minecraft:oak_log",
            "minecraft:white_concrete", "minecraft:clay", "minecraft:bricks",
            "minecraft:stone_bricks", "minecraft:mossy_cobblestone",
            "minecraft:glass", "minecraft:sculk");

    private final TagDatabase tags;
    private final List<List<String>> groups;

    public FloorBlockChoices(TagDatabase tags, List<String> availableBlocks,
                             List<Condition> conditions, Collection<String> rulePredicates) {
        this.tags = tags;
        // Rule predicates come first, then the condition lists in order; the set drops duplicates.
        Set<String> refs = new LinkedHashSet<>(rulePredicates);
        for (Condition c : conditions) {
            if (c == null) continue;
            if (c.neededBaseBlocks != null) refs.addAll(c.neededBaseBlocks);
            if (c.neededNearbyBlocks != null) refs.addAll(c.neededNearbyBlocks);
        }
        // Expand each referenced predicate once, then group blocks by which predicates they satisfy.
        List<Set<String>> predicates = refs.stream().filter(java.util.Objects::nonNull)
                .filter(ref -> !ref.isBlank()).map(ref -> tags.expand("block", ref)).toList();
        Set<String> known = tags.getKnownIds("block");
        // A null block list falls back to DEFAULT_BLOCKS.
        List<String> available = availableBlocks == null ? DEFAULT_BLOCKS : availableBlocks;
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        // Available default blocks come first in their listed order, then all available blocks
        // sorted, skipping any already added. This order decides group order and the first block
        // of each group.
        DEFAULT_BLOCKS.stream().filter(available::contains).forEach(ordered::add);
        available.stream().sorted().forEach(ordered::add);
        LinkedHashMap<String, List<String>> compiled = new LinkedHashMap<>();
        for (String block : ordered) {
            SearchWorkLimit.check();
            // When the tag database knows block ids, unknown blocks are dropped; when it knows
            // none, nothing is filtered.
            if (!known.isEmpty() && !known.contains(block)) continue;
            StringBuilder signature = new StringBuilder();
            for (Set<String> predicate : predicates) {
                // With predicates P and Q, a block only in P's expansion gets "10", a block in
                // both gets "11", and blocks in neither share "00".
                signature.append(predicate.contains(block) ? '1' : '0');
            }
            compiled.computeIfAbsent(signature.toString(), ignored -> new ArrayList<>()).add(block);
        }
        this.groups = compiled.values().stream().map(List::copyOf).toList();
    }

    /** Groups whose first block fits the condition's base-block requirement. */
    public List<List<String>> matching(Condition target) {
        // Members of a group agree on every referenced predicate, so testing the first block
        // decides for the whole group. A null target, or one with no base-block needs, keeps every
        // group.
        return groups.stream().filter(group -> target == null
                || target.neededBaseBlocks == null
                || target.neededBaseBlocks.isEmpty()
                || tags.matchesAny("block", group.getFirst(), target.neededBaseBlocks)).toList();
    }

    public static Set<String> rulePredicates(List<SpawnRuleDefinition> rules) {
        Set<String> out = new LinkedHashSet<>();
        for (SpawnRuleDefinition rule : rules) {
            collectRulePredicates(rule.json(), out);
        }
        return Set.copyOf(out);
    }

    /**
     * Walks arrays and objects recursively and takes string items from arrays under
     * neededBaseBlocks or neededNearbyBlocks at any depth. A non-array value under those keys is
     * walked like any other value.
     */
    private static void collectRulePredicates(JsonElement json, Set<String> out) {
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(value -> collectRulePredicates(value, out));
        } else if (json.isJsonObject()) {
            json.getAsJsonObject().entrySet().forEach(entry -> {
                if ((entry.getKey().equals("neededBaseBlocks")
                        || entry.getKey().equals("neededNearbyBlocks"))
                        && entry.getValue().isJsonArray()) {
                    entry.getValue().getAsJsonArray().forEach(value -> {
                        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                            out.add(value.getAsString());
                        }
                    });
                } else {
                    collectRulePredicates(entry.getValue(), out);
                }
            });
        }
    }
}
