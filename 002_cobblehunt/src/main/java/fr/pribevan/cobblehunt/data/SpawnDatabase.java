package fr.pribevan.cobblehunt.data;

import fr.pribevan.cobblehunt.data.model.HerdablePokemon;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.SpawnPoolFile;
import fr.pribevan.cobblehunt.data.model.SpawnRuleDefinition;
import net.fabricmc.loader.api.FabricLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * index des entrées de spawn par clé d'affichage (espèce + variante).
 * Entries are indexed under the lowercased display key, which uses the same rules as
 * SpeciesDatabase (lowercase, "cobblemon:" stripped, other namespaces kept). Every getter returns an
 * immutable snapshot, because optimizer workers read while the client thread swaps data.
 */
public class SpawnDatabase {

    private final List<SpawnEntry> entries = new ArrayList<>();
    private final Map<String, List<SpawnEntry>> byDisplayKey = new LinkedHashMap<>();
    /** Occurrences of each event-key base, so "vulpix-1" seen twice gives "vulpix-1#1" and "vulpix-1#2". */
    private final Map<String, Integer> eventKeyCounts = new HashMap<>();
    private List<SpawnRuleDefinition> spawnRules = List.of();
    private boolean spawnRulesPresent = false;

    /** One spawn detail: a single entry, or every member of an expanded herd (same event key). */
    private record Detail(String keyBase, List<SpawnEntry> entries) {}

    /** Données locales : un mod est requis ou exclu selon les mods chargés sur ce client. */
    public void addFromPool(SpawnPoolFile pool, PresetDatabase presets) {
        addFromPool(pool, presets, FabricLoader.getInstance()::isModLoaded);
    }

    /**
     * The details are built (copied, presets applied, herds expanded) before this lock is taken, so a
     * pool that throws half-way leaves the database untouched. The parsed pool is never modified.
     */
    public void addFromPool(SpawnPoolFile pool, PresetDatabase presets, Predicate<String> modLoaded) {
        if (pool == null || !pool.enabled || pool.spawns == null) return;
        if (!modsAllowed(pool.neededInstalledMods, pool.neededUninstalledMods, modLoaded)) return;
        List<Detail> details = new ArrayList<>();
        for (SpawnEntry source : pool.spawns) {
            if (source == null || !modsAllowed(source.neededInstalledMods, source.neededUninstalledMods, modLoaded)) continue;
            String type = source.type != null ? source.type.trim().toLowerCase(Locale.ROOT) : "";
            boolean herd = type.equals("pokemon-herd");
            // Other detail types (npc, item…) spawn no Pokémon and are skipped.
            if (!herd && !type.isEmpty() && !type.equals("pokemon")) continue;
            SpawnEntry entry = copy(source);
            if (presets != null) presets.applyTo(entry);
            if (isBlank(entry.level) && !isBlank(entry.levelRange)) entry.level = entry.levelRange;
            List<SpawnEntry> members = herd ? expandHerd(entry) : fillKeys(entry) ? List.of(entry) : List.of();
            if (members.isEmpty()) continue;
            String base = !isBlank(entry.id) ? entry.id.trim() : !isBlank(entry.pokemon) ? entry.pokemon.trim() : type;
            details.add(new Detail(base, members));
        }
        synchronized (this) {
            for (Detail detail : details) {
                // "<id>#<n>": deterministic for a given load order and unique per spawn detail.
                String eventKey = detail.keyBase() + "#" + eventKeyCounts.merge(detail.keyBase(), 1, Integer::sum);
                for (SpawnEntry entry : detail.entries()) {
                    entry.spawnEventKey = eventKey;
                    entries.add(entry);
                    byDisplayKey.computeIfAbsent(entry.getDisplayKey().toLowerCase(Locale.ROOT),
                            ignored -> new ArrayList<>()).add(entry);
                }
            }
        }
    }

    /**
     * Un troupeau devient une entrée par membre. Estimation : N = min(maxHerdSize, somme des
     * maxTimes) places ; le chef (tiré parmi isLeader selon le poids) prend une place, les suiveurs
     * se partagent le reste au prorata du poids, plafonnés par maxTimes (remplissage par paliers).
     * Member weight = herd weight × expected count, so the optimizer recovers the per-event weight by
     * dividing. The bait never touches a herd's weight (Cobblemon only boosts single Pokémon details).
     */
    private static List<SpawnEntry> expandHerd(SpawnEntry herd) {
        List<HerdablePokemon> members = new ArrayList<>();
        if (herd.herdablePokemon != null) {
            for (HerdablePokemon h : herd.herdablePokemon) {
                if (h != null && !isBlank(h.pokemon) && h.weight > 0 && Double.isFinite(h.weight)
                        && h.maxTimes > 0 && (h.isLeader || h.isFollower)) members.add(h);
            }
        }
        int caps = members.stream().mapToInt(h -> h.maxTimes).sum();
        double remaining = Math.min(Math.max(1, herd.maxHerdSize), caps);
        double[] expected = new double[members.size()];
        double leaderWeight = members.stream().filter(h -> h.isLeader).mapToDouble(h -> h.weight).sum();
        if (leaderWeight > 0 && remaining >= 1) {
            for (int i = 0; i < expected.length; i++)
                if (members.get(i).isLeader) expected[i] = members.get(i).weight / leaderWeight;
            remaining -= 1;
        }
        IntPredicate open = i -> members.get(i).isFollower && expected[i] < members.get(i).maxTimes;
        while (remaining > 1e-9) {
            double activeWeight = 0;
            for (int i = 0; i < expected.length; i++) if (open.test(i)) activeWeight += members.get(i).weight;
            if (activeWeight <= 0) break;
            // A follower whose share would pass its cap is set to the cap and the rest is shared
            // again among the others; when nobody passes a cap, the shares are final.
            boolean capped = false;
            for (int i = 0; i < expected.length; i++) {
                HerdablePokemon h = members.get(i);
                if (open.test(i) && expected[i] + remaining * h.weight / activeWeight >= h.maxTimes) {
                    remaining -= h.maxTimes - expected[i];
                    expected[i] = h.maxTimes;
                    capped = true;
                }
            }
            if (capped) continue;
            for (int i = 0; i < expected.length; i++)
                if (open.test(i)) expected[i] += remaining * members.get(i).weight / activeWeight;
            remaining = 0;
        }
        boolean approximate = false;
        for (double count : expected) approximate |= Math.abs(count - Math.rint(count)) > 1e-9;
        List<SpawnEntry> out = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] <= 0) continue;
            HerdablePokemon h = members.get(i);
            SpawnEntry member = copy(herd);
            member.pokemon = h.pokemon;
            member.herdablePokemon = List.of();
            if (!isBlank(h.levelRange)) member.level = h.levelRange;
            member.expectedSpawnCount = expected[i];
            member.weight = herd.weight * expected[i];
            member.baitAffectsWeight = false;
            if (approximate) {
                List<String> caveats = new ArrayList<>(herd.caveats != null ? herd.caveats : List.of());
                caveats.add("Composition du troupeau estimée (effectif moyen)");
                member.caveats = List.copyOf(caveats);
            }
            if (fillKeys(member)) out.add(member);
        }
        return out;
    }

    /**
     * speciesKey = espèce (premier mot, ou le jeton "species="), en minuscules, sans "cobblemon:" ;
     * variant = les autres mots : "Vulpix alolan" → ("vulpix", "alolan"). False when no species.
     */
    private static boolean fillKeys(SpawnEntry entry) {
        if (isBlank(entry.pokemon)) return false;
        String[] tokens = entry.pokemon.trim().toLowerCase(Locale.ROOT).split("\\s+");
        int index = 0;
        for (int i = tokens.length - 1; i >= 0; i--) if (!tokens[i].contains("=")) index = i;
        for (int i = tokens.length - 1; i >= 0; i--) if (tokens[i].startsWith("species=")) index = i;
        String species = tokens[index].startsWith("species=") ? tokens[index].substring(8) : tokens[index];
        if (species.startsWith("cobblemon:")) species = species.substring(10);
        if (species.isBlank()) return false;
        List<String> rest = new ArrayList<>(List.of(tokens));
        rest.remove(index);
        entry.speciesKey = species;
        entry.variant = String.join(" ", rest);
        return true;
    }

    private static boolean modsAllowed(List<String> needed, List<String> excluded, Predicate<String> loaded) {
        if (needed != null) for (String mod : needed) if (!isBlank(mod) && !loaded.test(mod.trim())) return false;
        if (excluded != null) for (String mod : excluded) if (!isBlank(mod) && loaded.test(mod.trim())) return false;
        return true;
    }

    /** Copie superficielle : les conditions sont partagées, applyTo ne les modifie pas. */
    private static SpawnEntry copy(SpawnEntry s) {
        SpawnEntry c = new SpawnEntry();
        c.id = s.id; c.pokemon = s.pokemon; c.presets = s.presets; c.type = s.type;
        c.spawnablePositionType = s.spawnablePositionType; c.bucket = s.bucket;
        c.level = s.level; c.levelRange = s.levelRange;
        c.herdablePokemon = s.herdablePokemon; c.maxHerdSize = s.maxHerdSize;
        c.weight = s.weight; c.percentage = s.percentage; c.width = s.width; c.height = s.height;
        c.condition = s.condition; c.conditions = s.conditions;
        c.anticondition = s.anticondition; c.anticonditions = s.anticonditions;
        c.compositeCondition = s.compositeCondition;
        c.neededInstalledMods = s.neededInstalledMods; c.neededUninstalledMods = s.neededUninstalledMods;
        c.weightMultiplier = s.weightMultiplier; c.weightMultipliers = s.weightMultipliers;
        c.effectiveCondition = s.effectiveCondition; c.effectiveConditions = s.effectiveConditions;
        c.effectiveAnticonditions = s.effectiveAnticonditions;
        c.unknownPresets = s.unknownPresets; c.caveats = s.caveats;
        return c;
    }

    private static boolean isBlank(String value) { return value == null || value.isBlank(); }

    // ── Lecture (instantanés immuables) ───────────────────────────────────

    public synchronized List<SpawnEntry> getForDisplayKey(String displayKey) {
        if (displayKey == null) return List.of();
        return List.copyOf(byDisplayKey.getOrDefault(displayKey.trim().toLowerCase(Locale.ROOT), List.of()));
    }

    /** Ordre d'affichage : bucket (légendaire d'abord), puis poids décroissant, puis id. */
    public List<SpawnEntry> getSortedForDisplayKey(String displayKey) {
        List<SpawnEntry> sorted = new ArrayList<>(getForDisplayKey(displayKey));
        sorted.sort(Comparator.comparingInt(SpawnEntry::getBucketOrder)
                .thenComparing(Comparator.comparingDouble((SpawnEntry e) -> e.weight).reversed())
                .thenComparing(e -> e.id != null ? e.id : ""));
        return List.copyOf(sorted);
    }

    public synchronized List<SpawnEntry> getAllEntries() { return List.copyOf(entries); }

    /** Clés d'affichage en minuscules, dans l'ordre d'insertion. */
    public synchronized Set<String> getAllDisplayKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byDisplayKey.keySet()));
    }

    public synchronized int getSpeciesCount() { return byDisplayKey.size(); }

    /** Entrées indexées, troupeaux déjà développés (un membre = une entrée). */
    public synchronized int getTotalEntryCount() { return entries.size(); }

    // ── spawn_rules ───────────────────────────────────────────────────────

    public synchronized void setSpawnRules(List<SpawnRuleDefinition> rules) {
        spawnRules = rules == null ? List.of() : rules.stream().filter(Objects::nonNull).toList();
    }

    /** Le serveur annonce plus de règles que celles reçues : elles comptent comme présentes. */
    public synchronized void setSpawnRulesPresent(boolean present) { spawnRulesPresent = present; }

    public synchronized boolean hasSpawnRules() { return spawnRulesPresent || !spawnRules.isEmpty(); }

    public synchronized List<SpawnRuleDefinition> getSpawnRules() { return spawnRules; }

    /** Copié sous le verrou de other, installé sous celui-ci ; jamais les deux à la fois. */
    public void replaceWith(SpawnDatabase other) {
        List<SpawnEntry> newEntries;
        Map<String, List<SpawnEntry>> newIndex = new LinkedHashMap<>();
        Map<String, Integer> newCounts;
        List<SpawnRuleDefinition> newRules;
        boolean newPresent;
        synchronized (other) {
            newEntries = List.copyOf(other.entries);
            other.byDisplayKey.forEach((key, value) -> newIndex.put(key, new ArrayList<>(value)));
            newCounts = new HashMap<>(other.eventKeyCounts);
            newRules = other.spawnRules;
            newPresent = other.spawnRulesPresent;
        }
        synchronized (this) {
            entries.clear();
            entries.addAll(newEntries);
            byDisplayKey.clear();
            byDisplayKey.putAll(newIndex);
            eventKeyCounts.clear();
            eventKeyCounts.putAll(newCounts);
            spawnRules = newRules;
            spawnRulesPresent = newPresent;
        }
    }
}
