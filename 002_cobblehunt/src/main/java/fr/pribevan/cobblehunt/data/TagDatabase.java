package fr.pribevan.cobblehunt.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base des tags (registre -> tag -> ids) et des filtres de biomes des
 * structures, avec resolution des sous-tags imbriques ({@code #tag}).
 * Moteur pur Java, sans Minecraft, testable.
 */
public class TagDatabase {

    public static final String BIOME   = "worldgen/biome";
    public static final String BLOCK   = "block";
    public static final String STRUCTURE = "worldgen/structure";
    public static final String FLUID   = "fluid";
    public static final String ITEM    = "item";

    /** Contenu BRUT lu dans les JSON : registre -> tag -> valeurs (ids et "#tag"). */
    private final Map<String, Map<String, LinkedHashSet<String>>> raw = new HashMap<>();
    /** Tags RESOLUS en terminaisons concretes : registre -> tag -> ids. */
    private final Map<String, Map<String, Set<String>>> resolved = new HashMap<>();
    /** Tags REFERENCES mais introuvables. */
    private final Set<String> unresolvedRefs = new TreeSet<>();
    /** Ids CONCRETS reellement enregistres par registre (biomes de worldgen,
     *  structures...). Quand il est renseigne, tout id hors de cette liste est
     *  ecarte des ensembles resolus. */
    private final Map<String, Set<String>> knownIds = new HashMap<>();

    /** Filtres BRUTS de biome decouverts ({@code "biomes"} de structures) : ids
     *  et/ou tags "#...", expanses par {@link #resolveAll()}. */
    private final Map<String, LinkedHashSet<String>> structureBiomesRaw = new HashMap<>();
    /** Structure -> biomes CONCRETS, expanse a la fin du chargement. */
    private final Map<String, Set<String>> structureBiomes = new HashMap<>();

    private volatile Set<String> allowedValueNamespaces;
    private volatile String source = "aucune";

    // ---------- chargement ----------

    /** Remise a zero complete de la base (avant un nouveau chargement). */
    public synchronized void clear() {
        raw.clear();
        resolved.clear();
        unresolvedRefs.clear();
        knownIds.clear();
        structureBiomesRaw.clear();
        structureBiomes.clear();
        allowedValueNamespaces = null;
        source = "aucune";
    }

    /** Enregistre les conditions brutes de biome d'une structure (id ou "#tag").
     *  Resolues par {@link #resolveAll()} en ids concrets. */
    public synchronized void addRawStructureBiomes(String structureId, Collection<String> biomeConditions) {
        LinkedHashSet<String> set = structureBiomesRaw.computeIfAbsent(normalizeId(structureId), k -> new LinkedHashSet<>());
        for (String c : biomeConditions) {
            // Only trimmed, not normalized, so "#tag" conditions keep their prefix for resolveAll.
            if (c != null && !c.isBlank()) set.add(c.trim());
        }
    }

    /** Enregistre des biomes CONCRETS pour une structure. */
    public synchronized void addResolvedStructureBiomes(String structureId, Collection<String> biomeIds) {
        Set<String> set = structureBiomes.computeIfAbsent(normalizeId(structureId), k -> new LinkedHashSet<>());
        for (String v : biomeIds) {
            if (v != null && !v.isBlank()) set.add(normalizeId(v));
        }
    }

    /** Remplace toute la table structure -> biomes par des biomes concrets. */
    public synchronized void replaceStructureBiomes(Map<String, ? extends Collection<String>> replacements) {
        // The raw conditions are cleared too, so a later resolveAll cannot bring back the replaced
        // entries. A null map leaves the table empty.
        structureBiomesRaw.clear();
        structureBiomes.clear();
        if (replacements == null) return;
        for (Map.Entry<String, ? extends Collection<String>> entry : replacements.entrySet()) {
            addResolvedStructureBiomes(entry.getKey(), entry.getValue());
        }
    }

    public synchronized Set<String> getStructureBiomes(String structureId) {
        Set<String> set = structureBiomes.get(normalizeId(structureId));
        return set != null ? Set.copyOf(set) : Set.of();
    }

    public synchronized void setSource(String source) { this.source = source; }

    /** Declare les namespaces autorises comme valeurs de tag ; {@code null} = aucune restriction. */
    public synchronized void setAllowedValueNamespaces(Set<String> namespaces) {
        // Set.copyOf rejects null elements. A null set removes the restriction.
        this.allowedValueNamespaces = namespaces != null ? Set.copyOf(namespaces) : null;
    }

    /** Source du chargement courant ({@code "aucune"} = base vide). */
    public synchronized String getSource() { return source; }

    public synchronized Set<String> getKnownIds(String registry) {
        Set<String> ids = knownIds.get(registry);
        return ids != null ? Set.copyOf(ids) : Set.of();
    }

    /** Plus petit tag de categorie de biome "is_*" (hors tags de dimension) contenant
     *  tous les biomes donnes ; {@code null} si moins de deux biomes ou aucun tag. */
    public synchronized String commonBiomeCategory(Collection<String> biomes) {
        // Biomes are compared as given, so they must already be in normalized form such as
        // "minecraft:plains".
        if (biomes == null || biomes.size() < 2) return null;
        return resolved.getOrDefault(BIOME, Map.of()).entrySet().stream()
            .filter(entry -> {
                String path = entry.getKey().substring(entry.getKey().indexOf(':') + 1);
                return path.startsWith("is_") && !Set.of("is_overworld", "is_nether", "is_end").contains(path);
            })
            .filter(entry -> entry.getValue().containsAll(biomes))
            .min(Comparator.<Map.Entry<String, Set<String>>>comparingInt(entry -> entry.getValue().size())
                .thenComparingInt(entry -> entry.getKey().startsWith("minecraft:") ? 0 : 1)
                .thenComparing(Map.Entry::getKey))
            .map(Map.Entry::getKey)
            .orElse(null);
    }

    /** Enregistre les ids CONCRETS d'un registre (biome, structure...) ; chaque tag
     *  resolu est ensuite filtre dessus. */
    public synchronized void addKnownIds(String registry, Collection<String> ids) {
        Set<String> set = knownIds.computeIfAbsent(registry, k -> new HashSet<>());
        for (String v : ids) {
            if (v != null && !v.isBlank()) set.add(normalizeId(v));
        }
    }

    /** Vrai si l'id est CONNU du registre (ou si le registre n'a jamais ete renseigne,
     *  cas ou on ne peut rien ecarter). */
    private boolean idExists(String registry, String id) {
        Set<String> known = knownIds.get(registry);
        // A registry with no known ids, or an empty set, accepts every id, so nothing is dropped
        // before any ids are registered.
        return known == null || known.isEmpty() || known.contains(id);
    }

    /** Enregistre les ids CONCRETS d'un tag deja resolu.
     *  {@link #resolveAll} ne recalcule pas ces tags. */
    public synchronized void addResolvedTag(String registry, String tagId, Collection<String> concreteIds) {
        Map<String, Set<String>> tags = resolved.computeIfAbsent(registry, k -> new HashMap<>());
        Set<String> set = tags.computeIfAbsent(normalizeId(tagId), k -> new LinkedHashSet<>());
        for (String v : concreteIds) {
            if (v != null && !v.isBlank()) set.add(normalizeId(v));
        }
    }

    /**
     * RESOLUTION : expanse les sous-tags imbriques de tous les tags
     * (cycles proteges) ET les filtres de structures. A appeler apres
     * l'ensemble des {@code add*(...)}.
     */
    public synchronized void resolveAll() {
        // 1) tous les tags de tous les registres
        for (Map.Entry<String, Map<String, LinkedHashSet<String>>> reg : raw.entrySet()) {
            Map<String, Set<String>> out = resolved.computeIfAbsent(reg.getKey(), k -> new HashMap<>());
            for (String tagId : reg.getValue().keySet()) {
                // Tags already in resolved, whether from addResolvedTag or computed as a sub-tag
                // earlier in this loop, come back unchanged from expandRaw. Their raw values are
                // then ignored, and calling resolveAll again recomputes nothing without clear().
                out.put(tagId, expandRaw(reg.getKey(), tagId, new HashSet<>()));
            }
        }
        // 2) les filtres de biomes des structures
        for (Map.Entry<String, LinkedHashSet<String>> e : structureBiomesRaw.entrySet()) {
            Set<String> out = structureBiomes.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>());
            for (String cond : e.getValue()) {
                out.addAll(expand(BIOME, cond));
            }
        }
    }

    /** Expanse recursivement le contenu brut d'un tag (boucles evitees). */
    private Set<String> expandRaw(String registry, String tagId, Set<String> visiting) {
        Map<String, Set<String>> done = resolved.get(registry);
        if (done != null) {
            Set<String> hit = done.get(tagId);
            if (hit != null) return hit; // deja calcule
        }
        // visiting holds only the current recursion path, and the tag is removed again on return.
        // A tag reached through two separate branches (A->B, A->C, both ->D) is expanded twice,
        // not cut; only a true loop yields an empty set.
        if (!visiting.add(tagId)) return Set.of(); // cycle : on coupe
        Map<String, LinkedHashSet<String>> tags = raw.get(registry);
        LinkedHashSet<String> values = tags != null ? tags.get(tagId) : null;
        if (values == null) {
            unresolvedRefs.add("#" + tagId);
            return Set.of();
        }
        Set<String> out = new LinkedHashSet<>();
        for (String v : values) {
            if (v.startsWith("#")) {
                out.addAll(expandRaw(registry, normalizeId(v.substring(1)), visiting));
            } else {
                // GARDE-FOU : ne retenir qu'un id de namespace autorise et CONNU du registre.
                String id = normalizeId(v);
                // Plain values are filtered here at resolution time, not when added. Allowed
                // namespaces and known ids must therefore be set before resolveAll for the filter
                // to take effect.
                if (namespaceAllowed(id) && idExists(registry, id)) out.add(id);
            }
        }
        visiting.remove(tagId);
        return out;
    }

    /** Namespace autorise comme VALEUR de tag ; un id sans namespace compte
     *  comme {@code minecraft}. */
    private boolean namespaceAllowed(String id) {
        Set<String> allowed = this.allowedValueNamespaces;
        if (allowed == null) return true; // aucune restriction declaree
        int colon = id.indexOf(':');
        // Values reach here already normalized, so the fallback applies only to an id beginning
        // with ':'. For example "plains" becomes "minecraft:plains" upstream and is checked
        // against "minecraft".
        String ns = colon > 0 ? id.substring(0, colon) : "minecraft";
        return allowed.contains(ns);
    }

    // ---------- requetes ----------

    /**
     * Ids CONCRETS couverts par un segment de filtre.
     * <ul>
     *   <li>{@code "#namespace:nom_tag"} : l'union du tag resolu.</li>
     *   <li>{@code "namespace:id"} : l'id tel quel.</li>
     * </ul>
     */
    public synchronized Set<String> expand(String registry, String tagOrId) {
        if (tagOrId == null || tagOrId.isBlank()) return Set.of();
        String s = tagOrId.trim();
        if (s.startsWith("#")) {
            Map<String, Set<String>> tags = resolved.get(registry);
            String tagId = normalizeId(s.substring(1));
            Set<String> set = tags != null ? tags.get(tagId) : null;
            // An empty resolved tag is treated like a missing one and recorded under the trimmed
            // input string, including its '#'.
            if (set != null && !set.isEmpty()) return Set.copyOf(set);
            synchronized (this) { unresolvedRefs.add(s); }
            return Set.of();
        }
        String id = normalizeId(s);
        // Unlike matches, a plain id is returned only if its namespace is allowed and the registry
        // knows it.
        return (namespaceAllowed(id) && idExists(registry, id)) ? Set.of(id) : Set.of();
    }

    /**
     * Vrai si une condition couvre un id concret. Accepte en filtre :
     *  - "#namespace:tag" : tag resolu, l'id y figure ;
     *  - "namespace:id" : l'id tel quel.
     */
    public synchronized boolean matches(String registry, String concreteId, String condition) {
        if (condition == null || condition.isBlank() || concreteId == null) return false;
        String id = normalizeId(concreteId);
        String cond = condition.trim();
        if (cond.startsWith("#")) {
            String tagId = normalizeId(cond.substring(1));
            Map<String, Set<String>> tags = resolved.get(registry);
            Set<String> values = tags != null ? tags.get(tagId) : null;
            if (values != null && !values.isEmpty()) {
                return values.contains(id);
            }
            unresolvedRefs.add(cond);
            return false;
        }
        // A plain id condition is compared without the namespace or known-id filters that expand
        // applies.
        return normalizeId(cond).equals(id);
    }

    /** Vrai si au moins une des conditions couvre l'id concret. */
    public synchronized boolean matchesAny(String registry, String concreteId, List<String> conditions) {
        if (conditions == null || conditions.isEmpty()) return false;
        for (String c : conditions) {
            if (matches(registry, concreteId, c)) return true;
        }
        return false;
    }

    /** Vrai si la base ne porte aucun tag resolu. */
    public synchronized boolean isEmpty() {
        // A registry whose tag map is empty does not count as content.
        for (Map<String, Set<String>> m : resolved.values()) {
            if (!m.isEmpty()) return false;
        }
        return true;
    }

    /** Tags references mais introuvables. */
    public synchronized List<String> getUnresolvedRefs() {
        return new ArrayList<>(unresolvedRefs);
    }

    public synchronized int getTagCount(String registry) {
        Map<String, Set<String>> m = resolved.get(registry);
        // Counts resolved tags only; raw tags not yet resolved are not included.
        return m != null ? m.size() : 0;
    }

    /** Vrai si le tag (avec ou sans "#") existe, resolu ou brut. */
    public synchronized boolean hasTag(String registry, String tagId) {
        // A null tagId reaches normalizeId, whose trim() throws NullPointerException.
        String normalized = normalizeId(tagId != null && tagId.startsWith("#") ? tagId.substring(1) : tagId);
        Map<String, Set<String>> resolvedTags = resolved.get(registry);
        if (resolvedTags != null && resolvedTags.containsKey(normalized)) return true;
        Map<String, LinkedHashSet<String>> rawTags = raw.get(registry);
        return rawTags != null && rawTags.containsKey(normalized);
    }

    /** Ids resolus d'un tag (avec ou sans "#"), vide si inconnu. */
    public synchronized Set<String> getTagValues(String registry, String tagId) {
        String normalized = normalizeId(tagId != null && tagId.startsWith("#") ? tagId.substring(1) : tagId);
        Map<String, Set<String>> tags = resolved.get(registry);
        Set<String> values = tags != null ? tags.get(normalized) : null;
        return values != null ? Set.copyOf(values) : Set.of();
    }

    public synchronized int getStructureCount() {
        return structureBiomes.size();
    }

    public static String normalizeId(String id) {
        String s = id.trim().toLowerCase();
        // For example, " Plains " becomes "minecraft:plains". A null id throws, and a leading '#'
        // is not stripped here.
        return s.indexOf(':') >= 0 ? s : "minecraft:" + s;
    }

    /**
     * Donnees a persister dans le cache disque : tags resolus, ids connus,
     * biomes par structure, refs non resolues et source.
     */
    public synchronized Map<String, Object> cacheInputs() {
        // The values are the live internal collections, not copies. Map.of rejects nulls, so after
        // setSource(null) this call throws.
        return Map.of(
            "resolved", resolved,
            "knownIds", knownIds,
            "structures", structureBiomes,
            "unresolved", unresolvedRefs,
            "source", source
        );
    }

    /**
     * Remplace le contenu de cette base par une copie de celui d'une autre.
     * Les champs restent les memes instances.
     */
    public void replaceWith(TagDatabase other) {
        // Returns before taking any lock, so replacing a database with itself keeps its content.
        // The lock on other is taken first, then the lock on this.
        if (other == this) return;
        synchronized (other) { synchronized (this) {
            // Every nested collection is copied, so later changes to other do not show up here.
            raw.clear();
            for (Map.Entry<String, Map<String, LinkedHashSet<String>>> reg : other.raw.entrySet()) {
                Map<String, LinkedHashSet<String>> tags = new HashMap<>();
                for (Map.Entry<String, LinkedHashSet<String>> tag : reg.getValue().entrySet())
                    tags.put(tag.getKey(), new LinkedHashSet<>(tag.getValue()));
                raw.put(reg.getKey(), tags);
            }
            resolved.clear();
            for (Map.Entry<String, Map<String, Set<String>>> reg : other.resolved.entrySet()) {
                Map<String, Set<String>> tags = new HashMap<>();
                for (Map.Entry<String, Set<String>> tag : reg.getValue().entrySet())
                    tags.put(tag.getKey(), new LinkedHashSet<>(tag.getValue()));
                resolved.put(reg.getKey(), tags);
            }
            unresolvedRefs.clear(); unresolvedRefs.addAll(other.unresolvedRefs);
            knownIds.clear();
            for (Map.Entry<String, Set<String>> reg : other.knownIds.entrySet())
                knownIds.put(reg.getKey(), new HashSet<>(reg.getValue()));
            structureBiomesRaw.clear();
            for (Map.Entry<String, LinkedHashSet<String>> e : other.structureBiomesRaw.entrySet())
                structureBiomesRaw.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
            structureBiomes.clear();
            for (Map.Entry<String, Set<String>> e : other.structureBiomes.entrySet())
                structureBiomes.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
            allowedValueNamespaces = other.allowedValueNamespaces != null
                ? Set.copyOf(other.allowedValueNamespaces) : null;
            source = other.source;
        } }
    }

    // ---------- construction ----------

    /** Ajoute le contenu BRUT d'un tag ({@code replace} vide d'abord les valeurs existantes). */
    public synchronized void addRawTag(String registry, String tagId, Collection<String> values, boolean replace) {
        Map<String, LinkedHashSet<String>> tags = raw.computeIfAbsent(registry, k -> new HashMap<>());
        LinkedHashSet<String> set = tags.computeIfAbsent(normalizeId(tagId), k -> new LinkedHashSet<>());
        // Clears only this tag before appending. The last file loaded with replace=true drops the
        // values of earlier files for the same tag.
        if (replace) set.clear();
        for (String v : values) {
            // Trimmed but not normalized, so "#sub" references stay recognizable to expandRaw.
            if (v != null && !v.isBlank()) set.add(v.trim());
        }
    }
}
