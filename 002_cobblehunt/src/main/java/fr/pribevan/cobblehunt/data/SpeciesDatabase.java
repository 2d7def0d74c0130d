/*
 * Keeps species data in two layers, a local base filled through add or replaceWith and a server
 * overlay set through setLiveSpecies or setServerSpecies, and every lookup prefers the overlay.
 * Callers may pass a scoped key such as "gengar mega_gengar": the first word picks the species and
 * the rest selects a form, whose fields override the species fields. Evolution families are found
 * by a breadth-first search over edges drawn from both layers, and the results are cached. Every
 * method that changes either layer clears that cache, and all public methods synchronize on the
 * instance.
 */
package fr.pribevan.cobblehunt.data;

import fr.pribevan.cobblehunt.data.model.EvYield;
import fr.pribevan.cobblehunt.data.model.SpeciesFile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Species are kept in two layers: local base data (byKey) and a live overlay (liveByKey), and the
 * overlay wins on lookups. Map keys are canonical "namespace:path" strings. displayKeys holds
 * display keys in insertion order, and getAllSpeciesKeys sorts them.
 */
public class SpeciesDatabase {
    // --- Base locale ---
    private final Map<String, SpeciesFile> byKey       = new HashMap<>();
    /**
     * Holds only keys added through add or replaceWith, without the "cobblemon:" prefix and
     * without duplicates. Overlay keys are merged in only when getAllSpeciesKeys is called.
     */
    private final List<String>             displayKeys = new ArrayList<>();
    // --- Live species sync du serveur (priorité sur byKey si présent) ---
    private final Map<String, SpeciesFile> liveByKey   = new HashMap<>();
    // Cache BFS famille evo : clé display -> set keys display de la famille
    private final Map<String, Set<String>> evolutionFamilyCache = new HashMap<>();
    /**
     * Counts the distinct canonical keys that add has inserted. Unlike getSpeciesCount, it ignores
     * overlay-only species.
     */
    private int fileCount = 0;

    // ── Accesseur base locale ─────────────────────────────────────────────

    public synchronized void clear() {
        byKey.clear();
        displayKeys.clear();
        liveByKey.clear();
        evolutionFamilyCache.clear();
        fileCount = 0;
    }

    /** Injecte les species sync en conservant les champs non-lives de la base. */
    public synchronized void setLiveSpecies(Map<String, SpeciesFile> live) {
        // Clearing first means each call replaces the whole overlay rather than adding to it.
        liveByKey.clear();
        evolutionFamilyCache.clear();
        if (live == null) return;
        for (Map.Entry<String, SpeciesFile> e : live.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) continue;
            String liveKey = canonicalKey(e.getKey());
            SpeciesFile fromServer = e.getValue();
            SpeciesFile base = byKey.get(liveKey);
            // Mutates the server object in place. Only base species already present at this moment
            // are merged, so the base must be loaded before this call.
            if (base != null) mergeUnsyncedFields(fromServer, base);
            liveByKey.put(liveKey, fromServer);
        }
    }

    /** Injecte verbatim les species serveur sans fusionner la base. */
    public synchronized void setServerSpecies(Map<String, SpeciesFile> server) {
        // Same replacement semantics as setLiveSpecies, but server objects are stored as given, so
        // any fields the server leaves null stay null.
        liveByKey.clear();
        evolutionFamilyCache.clear();
        if (server == null) return;
        for (Map.Entry<String, SpeciesFile> e : server.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) continue;
            liveByKey.put(canonicalKey(e.getKey()), e.getValue());
        }
    }

    /** Retourne la species brute de la base locale, sans overlay live. */
    public synchronized SpeciesFile getFromBase(String speciesKey) {
        return byKey.get(canonicalKey(speciesKey));
    }

    /**
     * Returns an unmodifiable snapshot of canonical keys, so later adds do not show through.
     */
    public synchronized java.util.Set<String> getBaseKeys() {
        return java.util.Set.copyOf(byKey.keySet());
    }

    public synchronized void add(String speciesKey, SpeciesFile sf) {
        if (sf == null || speciesKey == null || speciesKey.isBlank()) return;
        String canon = canonicalKey(speciesKey);
        // Checked before put, so re-adding an existing key replaces its data without raising
        // fileCount.
        boolean isNew = !byKey.containsKey(canon);
        byKey.put(canon, sf);
        // New evolution data can join or split families, so every cached family is dropped.
        evolutionFamilyCache.clear();
        String display = displaySpeciesKey(canon);
        if (!displayKeys.contains(display)) displayKeys.add(display);
        if (isNew) fileCount++;
    }

    /** Remplace byKey/displayKeys avec les données d'un autre store (thread-safe des deux côtés). */
    public void replaceWith(SpeciesDatabase other) {
        Map<String, SpeciesFile> newMap;
        List<String> newKeys;
        int newCount;
        // The two locks are taken one after the other, never nested, so two stores replacing each
        // other cannot deadlock; the copies are made while holding only the other store's lock.
        synchronized (other) {
            newMap   = new HashMap<>(other.byKey);
            newKeys  = List.copyOf(other.displayKeys);
            newCount = other.fileCount;
        }
        synchronized (this) {
            byKey.clear();
            byKey.putAll(newMap);
            displayKeys.clear();
            displayKeys.addAll(newKeys);
            // The overlay is dropped, so live species must be set again after a replace.
            liveByKey.clear();
            evolutionFamilyCache.clear();
            fileCount = newCount;
        }
    }

    // ── Lookup species complet (accesseur brut — tous FormData) ──────────

    /** Retourne la SpeciesFile brute (accès direct à tous les FormData). */
    public synchronized SpeciesFile get(String speciesKey) {
        String canon = canonicalKey(speciesKey);
        SpeciesFile live = liveByKey.get(canon);
        return live != null ? live : byKey.get(canon);
    }

    // ── Accesseurs scopés (speciesKey peut être "gengar" ou "gengar mega_gengar") ──

    public synchronized String getPrimaryType(String speciesKey) {
        // For "gengar mega_gengar", getBase resolves "cobblemon:gengar" and getVariant yields
        // "mega_gengar".
        SpeciesFile sf = getBase(speciesKey);
        if (sf == null) return "";
        SpeciesFile.FormData form = findForm(sf, getVariant(speciesKey));
        // A form's type is used only when it is non-blank; otherwise the species type applies, and
        // a missing type becomes "".
        if (form != null && form.primaryType != null && !form.primaryType.isBlank()) return form.primaryType;
        return sf.primaryType != null ? sf.primaryType : "";
    }

    public synchronized String getSecondaryType(String speciesKey) {
        SpeciesFile sf = getBase(speciesKey);
        if (sf == null) return "";
        SpeciesFile.FormData form = findForm(sf, getVariant(speciesKey));
        if (form != null) {
            // If the form sets either type, its secondary type is used even when null. A form with
            // primary "fire" and no secondary therefore reads as single-typed instead of
            // inheriting the species secondary type.
            if (form.primaryType != null || form.secondaryType != null) {
                return form.secondaryType != null ? form.secondaryType : "";
            }
            return sf.secondaryType != null ? sf.secondaryType : "";
        }
        return sf.secondaryType != null ? sf.secondaryType : "";
    }

    public synchronized int getEvYield(String speciesKey, String evSubcategory) {
        SpeciesFile sf = getBase(speciesKey);
        if (sf == null) return 0;
        SpeciesFile.FormData form = findForm(sf, getVariant(speciesKey));
        // A form's yield replaces the species yield as a whole, not stat by stat.
        EvYield ev = form != null && form.evYield != null ? form.evYield : sf.evYield;
        if (ev == null) return 0;
        // Matching ignores case and accepts several spellings per stat; null or unknown names give
        // 0.
        String sub = evSubcategory != null ? evSubcategory.toLowerCase(Locale.ROOT) : "";
        return switch (sub) {
            case "hp" -> ev.hp;
            case "attack", "atk" -> ev.attack;
            case "defence", "def", "defense" -> ev.defence;
            case "special_attack", "specialattack", "spa" -> ev.specialAttack;
            case "special_defence", "special_defense", "specialdefence", "specialdefense", "spd" -> ev.specialDefence;
            case "speed", "spe" -> ev.speed;
            default -> 0;
        };
    }

    public synchronized boolean hasEggGroup(String speciesKey, String eggGroup) {
        List<String> eggGroups = getEggGroups(speciesKey);
        if (eggGroups == null || eggGroups.isEmpty()) return false;
        // Both sides are normalized, so "Water-1" and "water 1" both compare as "water_1".
        String wanted = normalizeToken(eggGroup);
        return eggGroups.stream().anyMatch(group -> normalizeToken(group).equals(wanted));
    }

    public synchronized List<String> getEggGroups(String speciesKey) {
        SpeciesFile sf = getBase(speciesKey);
        if (sf == null) return List.of();
        SpeciesFile.FormData form = findForm(sf, getVariant(speciesKey));
        List<String> eggGroups = form != null && form.eggGroups != null ? form.eggGroups : sf.eggGroups;
        return eggGroups != null ? List.copyOf(eggGroups) : List.of();
    }

    public synchronized boolean hasHiddenAbility(String speciesKey) {
        // An ability counts as hidden when, after trimming, it starts with "h:" in any case.
        return getAbilities(speciesKey).stream()
                .anyMatch(ability -> ability != null && ability.trim().toLowerCase(Locale.ROOT).startsWith("h:"));
    }

    public synchronized boolean hasKnownAbilities(String speciesKey) {
        return !getAbilities(speciesKey).isEmpty();
    }

    /**
     * Unlike getEggGroups, this returns the stored list uncopied; both callers only read it.
     */
    private List<String> getAbilities(String speciesKey) {
        SpeciesFile sf = getBase(speciesKey);
        if (sf == null) return List.of();
        SpeciesFile.FormData form = findForm(sf, getVariant(speciesKey));
        List<String> abilities = form != null && form.abilities != null ? form.abilities : sf.abilities;
        return abilities != null ? abilities : List.of();
    }

    public synchronized boolean has(String speciesKey) {
        String canon = canonicalKey(speciesKey);
        // The whole key is canonicalized, so a scoped key is looked up as a full string rather
        // than by its species word.
        return liveByKey.containsKey(canon) || byKey.containsKey(canon);
    }

    /**
     * Famille d'évolution (clés display) de l'espèce, via un parcours BFS du graphe
     * d'évolutions non orienté construit sur la base fusionnée (locale + live).
     * Une clé scopée (avec variant) retourne uniquement elle-même.
     */
    public synchronized Set<String> getEvolutionFamily(String speciesKey) {
        if (speciesKey == null || speciesKey.isBlank()) return Set.of();
        String target = speciesKey.trim().toLowerCase(Locale.ROOT);
        // A key with a variant has no family of its own and gets back only itself, uncached.
        if (target.indexOf(' ') >= 0) return Set.of(target);

        Set<String> cached = evolutionFamilyCache.get(target);
        if (cached != null) return cached;

        Map<String, Set<String>> graph = new HashMap<>();
        // Overlay entries replace base entries with the same key, so overlay evolutions decide the
        // edges.
        Map<String, SpeciesFile> merged = new HashMap<>(byKey);
        merged.putAll(liveByKey);
        for (Map.Entry<String, SpeciesFile> e : merged.entrySet()) {
            String source = displaySpeciesKey(e.getKey());
            addEvolutionEdges(graph, source, e.getValue() != null ? e.getValue().evolutions : null);
        }

        Set<String> family = new TreeSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(target);
        while (!queue.isEmpty()) {
            String current = queue.removeFirst();
            // Edges run both ways, so each node is reached more than once; add returning false
            // skips nodes already visited and ends the loop.
            if (!family.add(current)) continue;
            for (String next : graph.getOrDefault(current, Set.of())) queue.addLast(next);
        }
        // If bulbasaur evolves to ivysaur and ivysaur to venusaur, asking for "venusaur" yields
        // all three, and that one set is cached under each member. A species with no edges yields
        // only itself. Set.copyOf makes the result immutable but does not keep the TreeSet order.
        Set<String> cachedFamily = Set.copyOf(family);
        for (String member : cachedFamily) evolutionFamilyCache.put(member, cachedFamily);
        return cachedFamily;
    }

    private static void addEvolutionEdges(Map<String, Set<String>> graph, String source,
                                          List<SpeciesFile.EvolutionData> evolutions) {
        // Each edge is stored in both directions, which lets the search walk back from an
        // evolution to its earlier forms.
        if (evolutions == null) return;
        for (SpeciesFile.EvolutionData evolution : evolutions) {
            String target = evolutionSpecies(evolution != null ? evolution.result : null);
            if (target.isBlank()) continue;
            graph.computeIfAbsent(source, ignored -> new HashSet<>()).add(target);
            graph.computeIfAbsent(target, ignored -> new HashSet<>()).add(source);
        }
    }

    private static String evolutionSpecies(String result) {
        if (result == null || result.isBlank()) return "";
        // Only the first word is kept, so "raichu alolan" gives "raichu". It is then canonicalized
        // and stripped back to display form, so keys in other namespaces keep their prefix.
        String first = result.trim().toLowerCase(Locale.ROOT).split("\\s+", 2)[0];
        return displaySpeciesKey(canonicalKey(first));
    }

    /** Toutes les espèces connues dans la base fusionnée (locale + live). */
    public synchronized List<String> getAllSpeciesKeys() {
        // The TreeSet removes duplicates between base and overlay and sorts the keys.
        TreeSet<String> all = new TreeSet<>(displayKeys);
        for (String key : liveByKey.keySet()) {
            all.add(displaySpeciesKey(key));
        }
        return List.copyOf(all);
    }

    public synchronized int getFileCount()   { return fileCount; }
    /**
     * Counts the union of canonical keys, so a species present in both layers is counted once.
     */
    public synchronized int getSpeciesCount() {
        Set<String> keys = new HashSet<>(byKey.keySet());
        keys.addAll(liveByKey.keySet());
        return keys.size();
    }

    // ── Helpers privés ────────────────────────────────────────────────────

    /** Résout la SpeciesFile de l'espèce d'une clé scopée (overlay live prioritaire). */
    private SpeciesFile getBase(String speciesKey) {
        // Splits at the first space only, and get is reentrant under the same lock, so the overlay
        // is checked before the base.
        if (speciesKey == null || speciesKey.isBlank()) return null;
        int idx = speciesKey.indexOf(' ');
        String base = idx >= 0 ? speciesKey.substring(0, idx) : speciesKey;
        return get(base);
    }

    /** Extrait la partie variant d'une clé scopée : "gengar mega_gengar" → "mega_gengar". */
    private static String getVariant(String speciesKey) {
        if (speciesKey == null) return "";
        int idx = speciesKey.indexOf(' ');
        // Everything after the first space, trimmed, is kept, so "x alola galar" gives the variant
        // "alola galar".
        return idx >= 0 ? speciesKey.substring(idx + 1).trim() : "";
    }

    /**
     * Cherche un FormData correspondant au variant (nom de forme ou aspect).
     * Retourne null si aucun match ou si variant vide.
     * Accepte la forme adjective auxiliaire ("hisuian") en plus du noun form normalisé ("hisui").
     */
    private static SpeciesFile.FormData findForm(SpeciesFile sf, String variant) {
        // Forms are tried in list order, testing each form's name and then its aspects, and the
        // first match wins.
        if (variant == null || variant.isBlank() || sf.forms == null) return null;
        Set<String> variantTokens = variantTokens(variant);
        for (SpeciesFile.FormData form : sf.forms) {
            if (matchesToken(form.name, variantTokens)) return form;
            if (form.aspects != null) {
                for (String asp : form.aspects) {
                    if (matchesToken(asp, variantTokens)) return form;
                }
            }
        }
        return null;
    }

    private static boolean matchesToken(String value, Set<String> variantTokens) {
        if (value == null || value.isBlank()) return false;
        String norm = normalizeToken(value);
        // The aliases apply in one direction only: an adjective on the form such as "galarian"
        // matches a variant "galar", but a form named "galar" does not match a variant "galarian".
        if (variantTokens.contains(norm)) return true;
        return switch (norm) {
            case "hisuian" -> variantTokens.contains("hisui");
            case "galarian" -> variantTokens.contains("galar");
            case "alolan" -> variantTokens.contains("alola");
            case "paldean" -> variantTokens.contains("paldea");
            default -> false;
        };
    }

    private static Set<String> variantTokens(String variant) {
        Set<String> out = new HashSet<>();
        String lower = variant.toLowerCase(Locale.ROOT);
        // The whole variant is kept as one token besides its parts, so "galar standard" yields
        // "galar_standard", "galar" and "standard".
        out.add(normalizeToken(lower));
        for (String part : lower.split("[\\s,;=]+")) {
            if (!part.isBlank()) out.add(normalizeToken(part));
        }
        return out;
    }

    /**
     * Recopie depuis la base les champs non synchronisés par l'endpoint live :
     * evYield, eggGroups, abilities, evolutions — au niveau de l'espèce et
     * de chaque forme correspondante.
     */
    private static void mergeUnsyncedFields(SpeciesFile live, SpeciesFile base) {
        // Assigns the base references, overwriting overlay values even when the base value is
        // null.
        live.evYield     = base.evYield;
        live.eggGroups   = base.eggGroups;
        live.abilities   = base.abilities;
        live.evolutions  = base.evolutions;

        // Form fields are merged only when both sides list forms; overlay forms with no base match
        // keep their own values.
        if (live.forms == null || base.forms == null) return;
        for (SpeciesFile.FormData liveForm : live.forms) {
            SpeciesFile.FormData baseForm = findCorrespondingForm(base.forms, liveForm);
            if (baseForm != null) {
                liveForm.evYield    = baseForm.evYield;
                liveForm.eggGroups  = baseForm.eggGroups;
                liveForm.abilities  = baseForm.abilities;
                liveForm.evolutions = baseForm.evolutions;
            }
        }
    }

    private static SpeciesFile.FormData findCorrespondingForm(
            List<SpeciesFile.FormData> forms, SpeciesFile.FormData ref) {
        for (SpeciesFile.FormData f : forms) {
            // A case-insensitive name match is checked first, then equal aspect sets, ignoring
            // order and duplicates; the first base form that matches is used.
            if (ref.name != null && !ref.name.isBlank() && ref.name.equalsIgnoreCase(f.name)) return f;
            if (ref.aspects != null && !ref.aspects.isEmpty() && f.aspects != null &&
                new HashSet<>(ref.aspects).equals(new HashSet<>(f.aspects))) return f;
        }
        return null;
    }

    private static String canonicalKey(String key) {
        // Null or blank maps to the bare default namespace. "Pikachu " becomes
        // "cobblemon:pikachu", while "mymod:foo" keeps its own namespace.
        if (key == null || key.isBlank()) return "cobblemon:";
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        return normalized.indexOf(':') >= 0 ? normalized : "cobblemon:" + normalized;
    }

    private static String displaySpeciesKey(String canonical) {
        // Only the default namespace is removed, so keys from other mods keep their prefix in
        // displayed keys and evolution families.
        return canonical.startsWith("cobblemon:") ? canonical.substring("cobblemon:".length()) : canonical;
    }

    private static String normalizeToken(String value) {
        if (value == null) return "";
        // "Mr-Mime" and "mr mime" both become "mr_mime", so hyphens, spaces and case do not affect
        // comparisons.
        return value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }
}
