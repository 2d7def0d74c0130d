/*
 * Compiles spawn rule definitions into filter, weight, location and unknown components, whose
 * MoLang expressions and selectors are parsed once and checked against fixed sets of readable
 * variable paths. A caller builds one evaluator, opens a Session for each evaluation, asks it
 * whether a concrete location is allowed and what each entry's allow result and weight are, then
 * reads the session's caveats. A part that cannot be simulated exactly is never allowed or denied:
 * it is skipped, and its rule id is recorded with a reason. From the expression text alone, the
 * constructor also works out whether any rule reads moon phase, weather, biome or height, and the
 * integer heights where a height comparison can change result.
 */
package fr.pribevan.cobblehunt.logic;

import com.bedrockk.molang.Expression;
import com.bedrockk.molang.MoLang;
import com.bedrockk.molang.runtime.MoLangEnvironment;
import com.bedrockk.molang.runtime.MoLangMath;
import com.bedrockk.molang.runtime.MoLangRuntime;
import com.bedrockk.molang.runtime.MoParams;
import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.bedrockk.molang.runtime.value.StringValue;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.pribevan.cobblehunt.data.TagDatabase;
import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.SpawnRuleDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the JSON {@code spawn_rule} components when the real location is
 * already known. A formula that cannot be represented exactly is reported as
 * unsupported instead of being allowed or denied silently.
 */
public final class SpawnRuleEvaluator {
    /**
     * Used only to map an untyped position-selector object onto ConditionalSelectorData.
     */
    private static final Gson GSON = new Gson();
    /**
     * Matches a v. or variable. reference and captures the dotted path after the prefix, ignoring
     * case, so "v.spawnable_position.biome.is_in('a')" captures "spawnable_position.biome.is_in".
     * The same pattern drives both reference validation and the references() scans.
     */
    private static final Pattern VARIABLE_REFERENCE = Pattern.compile(
            "(?i)\\b(?:v|variable)\\.([a-z_][a-z0-9_]*(?:\\.[a-z_][a-z0-9_]*)*)");
    /**
     * Finds a height compared with a numeric literal, height on the left, with optional v. and
     * spawnable_position. prefixes; "v.spawnable_position.y >= 64" gives operator ">=" and
     * threshold "64". Equality and non-literal thresholds are not matched.
     */
    private static final Pattern Y_COMPARE_RIGHT = Pattern.compile(
            "(?i)(?:v\\.)?(?:spawnable_position\\.)?y\\s*(<=|>=|<|>)\\s*(-?\\d+(?:\\.\\d+)?)");
    /**
     * Mirror of the previous pattern with the literal first, as in "10 < v.y"; the groups come in
     * reverse order, so the caller swaps them.
     */
    private static final Pattern Y_COMPARE_LEFT = Pattern.compile(
            "(?i)(-?\\d+(?:\\.\\d+)?)\\s*(<=|>=|<|>)\\s*(?:v\\.)?(?:spawnable_position\\.)?y");
    /**
     * The lookbehind rejects a preceding identifier character or dot, so only the first two
     * segments of a chain match: "math.floor(v.x)" gives root "math" and member "floor", and
     * "v.spawn.weight" gives root "v".
     */
    private static final Pattern STRUCT_REFERENCE = Pattern.compile(
            "(?i)(?<![a-z0-9_.])([a-z_][a-z0-9_]*)\\.([a-z_][a-z0-9_]*)");
    private static final Pattern INTEGER = Pattern.compile("\\d+");
    /**
     * Math functions whose results are random are rejected at compile time, so a rule using them
     * is reported instead of being given an arbitrary outcome.
     */
    private static final Set<String> STOCHASTIC_MATH = Set.of(
            "random", "random_integer", "die_roll", "die_roll_integer");
    /**
     * Paths a detail selector may read. Each one mirrors a member of detailStruct, which is bound
     * under both the spawn and the spawn_detail names.
     */
    private static final Set<String> DETAIL_PATHS = Set.of(
            "spawn.weight",
            "spawn.percentage",
            "spawn.id",
            "spawn.bucket",
            "spawn.width",
            "spawn.height",
            "spawn.spawnable_position_type",
            "spawn.pokemon",
            "spawn.pokemon.species",
            "spawn.pokemon.form",
            "spawn.min_level",
            "spawn.max_level",
            "spawn_detail.weight",
            "spawn_detail.percentage",
            "spawn_detail.id",
            "spawn_detail.bucket",
            "spawn_detail.width",
            "spawn_detail.height",
            "spawn_detail.spawnable_position_type",
            "spawn_detail.pokemon",
            "spawn_detail.pokemon.species",
            "spawn_detail.pokemon.form",
            "spawn_detail.min_level",
            "spawn_detail.max_level");
    /**
     * Paths a position selector may read, matching the members of positionStruct and the biome and
     * world structs built below it.
     */
    private static final Set<String> POSITION_PATHS = Set.of(
            "spawnable_position.biome",
            "spawnable_position.biome.identifier",
            "spawnable_position.biome.id",
            "spawnable_position.biome.is_of",
            "spawnable_position.biome.is_in",
            "spawnable_position.world",
            "spawnable_position.world.identifier",
            "spawnable_position.world.id",
            "spawnable_position.world.is_of",
            "spawnable_position.world.is_time_of_day",
            "spawnable_position.world.time_of_day",
            "spawnable_position.world.is_raining",
            "spawnable_position.world.is_thundering",
            "spawnable_position.light",
            "spawnable_position.x",
            "spawnable_position.y",
            "spawnable_position.z",
            "spawnable_position.moon_phase",
            "spawnable_position.can_see_sky",
            "spawnable_position.sky_light");
    /**
     * Filter allow and weight expressions may read detail paths, position paths and the bare
     * running weight. The default weight source "v.weight" relies on that last entry.
     */
    private static final Set<String> EFFECT_PATHS = union(DETAIL_PATHS, POSITION_PATHS, Set.of("weight"));
    /**
     * In location components spawnable_position is bound to a plain string, so none of its
     * sub-paths appear here. Coordinates, world and dimension_type are read directly.
     */
    private static final Set<String> LOCATION_PATHS = Set.of(
            "x", "y", "z", "spawnable_position", "world", "world.identifier", "world.id",
            "world.is_of", "world.is_time_of_day", "world.time_of_day", "world.is_raining",
            "world.is_thundering", "dimension_type", "dimension_type.identifier",
            "dimension_type.id", "dimension_type.is_of");

    /**
     * Shared by every ConditionSelector and every biome is_in function built by this evaluator.
     */
    private final TagDatabase tags;
    /**
     * Rules in definition order; both session methods walk them, and their components, in this
     * order.
     */
    private final List<Rule> rules;
    /**
     * This flag and the next three are the logical OR of the matching flag of each compiled rule.
     * A caller can check them to see whether results may vary with that input.
     */
    private final boolean referencesMoonPhase;
    private final boolean referencesWeather;
    private final boolean referencesBiome;
    private final boolean referencesY;
    /**
     * Union of every rule's height boundaries: for each detected comparison, the lowest integer
     * height on its upper side. For example "v.y > 63" contributes 64.
     */
    private final Set<Integer> yBoundaries;

    /**
     * Compiles each definition once. A null list gives no rules, so every location and entry is
     * allowed with its initial weight unchanged.
     */
    public SpawnRuleEvaluator(List<SpawnRuleDefinition> definitions, TagDatabase tags) {
        this.tags = tags;
        List<Rule> parsed = new ArrayList<>();
        boolean moon = false;
        boolean weather = false;
        boolean biome = false;
        boolean y = false;
        // Duplicate boundaries from different rules collapse into one entry here.
        LinkedHashSet<Integer> yStarts = new LinkedHashSet<>();
        if (definitions != null) {
            for (SpawnRuleDefinition definition : definitions) {
                Rule rule = compileRule(definition);
                parsed.add(rule);
                moon |= rule.referencesMoonPhase();
                weather |= rule.referencesWeather();
                biome |= rule.referencesBiome();
                y |= rule.referencesY();
                yStarts.addAll(rule.yBoundaries());
            }
        }
        // Unmodifiable copies; the flags and boundaries are fixed once construction ends.
        this.rules = List.copyOf(parsed);
        this.referencesMoonPhase = moon;
        this.referencesWeather = weather;
        this.referencesBiome = biome;
        this.referencesY = y;
        this.yBoundaries = Set.copyOf(yStarts);
    }

    public boolean referencesMoonPhase() { return referencesMoonPhase; }
    public boolean referencesWeather() { return referencesWeather; }
    public boolean referencesBiome() { return referencesBiome; }
    public boolean referencesY() { return referencesY; }
    public Set<Integer> yBoundaries() { return yBoundaries; }

    /**
     * Each call starts with an empty caveat map. The session is an inner instance, so it reads
     * this evaluator's compiled rules.
     */
    public Session newSession() { return new Session(); }

    /**
     * allowed is false only when a supported filter expression evaluated to zero; weight is the
     * running weight reached at that point.
     */
    public record EntryResult(boolean allowed, double weight) {}

    /** Mutable per-evaluation state collecting the rules that could not be fully simulated. */
    public final class Session {
        /**
         * Maps a rule id to the first reason seen for it. Insertion order is kept, so caveats come
         * out in the order problems were first met.
         */
        private final LinkedHashMap<String, String> unsupported = new LinkedHashMap<>();

        /**
         * Consults only location and unknown components; filter and weight components are ignored
         * here. The context has no entry and location mode on, so spawnable_position is the
         * position-type string. An unsupported expression is recorded and then treated as
         * allowing, so it never blocks a location.
         */
        public boolean allowsLocation(ConcreteSituation situation) {
            EvalContext context = new EvalContext(situation, null, 0.0, true);
            for (Rule rule : rules) {
                for (Component component : rule.components()) {
                    // Unknown components are recorded only by this method; evaluateEntry passes
                    // over them.
                    if (component instanceof UnknownComponent unknown) {
                        mark(rule.id(), unknown.reason());
                    } else if (component instanceof LocationComponent location) {
                        Evaluation result = location.allow().evaluate(context);
                        if (!result.supported()) {
                            mark(rule.id(), result.reason());
                        } else if (!result.asBoolean()) {
                            // Returning at the first denial means components in later rules are
                            // not visited, so their caveats are not recorded for this call.
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Threads the weight through every filter and weight component in rule order, each seeing
         * the result of the ones before it as v.weight. With initial weight 10, a component
         * "v.weight * 2" gives 20, and a later "v.weight + 1" gives 21. Location and unknown
         * components are skipped.
         */
        public EntryResult evaluateEntry(ConcreteSituation situation, SpawnEntry entry, double initialWeight) {
            double weight = initialWeight;
            for (Rule rule : rules) {
                for (Component component : rule.components()) {
                    if (component instanceof FilterComponent filter) {
                        // A fresh context is built for each step so that it carries the weight as
                        // it stands at that moment.
                        Selection detail = filter.detailSelector().select(new EvalContext(situation, entry, weight, false));
                        // An unsupported selector skips the whole component, and the rule is
                        // recorded. A selector that is merely false skips it without a record.
                        if (!detail.supported()) { mark(rule.id(), detail.reason()); continue; }
                        if (!detail.selected()) continue;
                        Selection position = filter.positionSelector().select(new EvalContext(situation, entry, weight, false));
                        if (!position.supported()) { mark(rule.id(), position.reason()); continue; }
                        if (!position.selected()) continue;
                        // A nonzero result lets the entry pass; an unsupported result is recorded
                        // and also lets it pass.
                        Evaluation allow = filter.allow().evaluate(new EvalContext(situation, entry, weight, false));
                        if (!allow.supported()) mark(rule.id(), allow.reason());
                        else if (!allow.asBoolean()) return new EntryResult(false, weight);
                    } else if (component instanceof WeightComponent tweak) {
                        Selection detail = tweak.detailSelector().select(new EvalContext(situation, entry, weight, false));
                        if (!detail.supported()) { mark(rule.id(), detail.reason()); continue; }
                        if (!detail.selected()) continue;
                        Selection position = tweak.positionSelector().select(new EvalContext(situation, entry, weight, false));
                        if (!position.supported()) { mark(rule.id(), position.reason()); continue; }
                        if (!position.selected()) continue;
                        Evaluation changed = tweak.weight().evaluate(new EvalContext(situation, entry, weight, false));
                        // A result that is NaN or infinite is discarded with a caveat, and the
                        // weight from before this component is kept.
                        if (!changed.supported() || !Double.isFinite(changed.value())) {
                            mark(rule.id(), changed.supported() ? "le poids calcule n'est pas fini" : changed.reason());
                            continue;
                        }
                        // No clamping is done, so a zero or negative weight is handed on to later
                        // components and to the caller.
                        weight = changed.value();
                    }
                }
            }
            return new EntryResult(true, weight);
        }

        /**
         * Produces one sentence for each recorded rule, built from its id and reason. The returned
         * list cannot be modified.
         */
        public List<String> caveats() {
            List<String> out = new ArrayList<>();
            unsupported.forEach((id, reason) -> out.add(
                    "spawn_rule partiellement simulee " + id + " : " + reason + "."));
            return List.copyOf(out);
        }

        /**
         * Where both sessions hold the same rule id, this session's reason is kept. Ids that are
         * new here are appended after the existing ones.
         */
        void mergeFrom(Session batch) {
            batch.unsupported.forEach(unsupported::putIfAbsent);
        }

        /**
         * Only the first reason for a rule id is stored. A null or blank reason is replaced by a
         * generic one.
         */
        private void mark(String id, String reason) {
            unsupported.putIfAbsent(id, reason == null || reason.isBlank() ? "element MoLang non pris en charge" : reason);
        }
    }

    /**
     * Each element of the JSON components array becomes one Component. A malformed element becomes
     * an UnknownComponent instead of throwing. A missing or non-array components field gives a
     * rule holding a single unknown component, which allowsLocation then reports.
     */
    private Rule compileRule(SpawnRuleDefinition definition) {
        List<Component> components = new ArrayList<>();
        JsonElement element = definition.json().get("components");
        if (element == null || !element.isJsonArray()) {
            components.add(new UnknownComponent("liste components absente ou invalide"));
            return new Rule(definition.id(), List.copyOf(components));
        }
        for (JsonElement child : element.getAsJsonArray()) {
            if (!child.isJsonObject()) {
                components.add(new UnknownComponent("composant non objet"));
                continue;
            }
            JsonObject json = child.getAsJsonObject();
            // string() trims and lowercases, so " Filter " still selects the filter branch. A
            // missing or non-primitive type becomes "" and is shown as "<absent>" in the reason.
            String type = string(json.get("type"));
            switch (type) {
                // For filter and weight components, first() prefers the spawnDetailSelector and
                // spawnablePositionSelector keys over their alternates. Only the position selector
                // may be a condition object. A missing allow defaults to "true", and a missing
                // weight to "v.weight", which leaves the weight as it was.
                case "filter" -> components.add(new FilterComponent(
                        compileSelector(first(json, "spawnDetailSelector", "spawnSelector"), DETAIL_PATHS, false),
                        compileSelector(first(json, "spawnablePositionSelector", "contextSelector"), POSITION_PATHS, true),
                        compileExpression(json.get("allow"), "true", EFFECT_PATHS)));
                case "weight" -> components.add(new WeightComponent(
                        compileSelector(first(json, "spawnDetailSelector", "spawnSelector"), DETAIL_PATHS, false),
                        compileSelector(first(json, "spawnablePositionSelector", "contextSelector"), POSITION_PATHS, true),
                        compileExpression(json.get("weight"), "v.weight", EFFECT_PATHS)));
                // Location expressions are validated against the location paths, not the effect
                // paths.
                case "location" -> components.add(new LocationComponent(
                        compileExpression(json.get("allow"), "true", LOCATION_PATHS)));
                default -> components.add(new UnknownComponent("type de composant inconnu '"
                        + (type.isBlank() ? "<absent>" : type) + "'"));
            }
        }
        return new Rule(definition.id(), List.copyOf(components));
    }

    /**
     * A missing or JSON-null selector selects everything. A string or an array is an expression.
     * An object needs type "all" or "expression", unless it is untyped and conditionals are
     * allowed. For example, {"conditions":[...]} becomes a ConditionSelector as a position
     * selector, but an unsupported selector as a detail selector.
     */
    private Selector compileSelector(JsonElement json, Set<String> allowedPaths, boolean conditionalAllowed) {
        if (json == null || json.isJsonNull()) return new AllSelector();
        if (json.isJsonPrimitive() || json.isJsonArray()) {
            return new ExpressionSelector(compileExpression(json, "true", allowedPaths));
        }
        if (!json.isJsonObject()) return new UnsupportedSelector("selecteur invalide");
        JsonObject object = json.getAsJsonObject();
        String type = string(object.get("type"));
        if ("all".equals(type)) return new AllSelector();
        if ("expression".equals(type)) {
            return new ExpressionSelector(compileExpression(object.get("expression"), "true", allowedPaths));
        }
        // An object without an explicit selector type is read as a conditional
        // selector, but only where conditional selectors are allowed.
        if (type.isBlank() && conditionalAllowed) {
            try {
                // A Gson mapping failure, such as a conditions field that is not an array of
                // objects, is caught here. The selector then becomes unsupported instead of
                // aborting the rule.
                ConditionalSelectorData data = GSON.fromJson(object, ConditionalSelectorData.class);
                return new ConditionSelector(
                        data != null ? data.conditions : List.of(),
                        data != null ? data.anticonditions : List.of());
            } catch (RuntimeException error) {
                return new UnsupportedSelector("selecteur conditionnel invalide");
            }
        }
        return new UnsupportedSelector("type de selecteur inconnu '"
                + (type.isBlank() ? "<absent>" : type) + "'");
    }

    /**
     * Gathers the source strings, checks their references before parsing, then parses every
     * source. Each failure yields an instance that carries a reason and evaluates as unsupported.
     * The sources are kept even then, so the reference flags and height boundaries still see them.
     */
    private CompiledExpression compileExpression(
            JsonElement json, String defaultSource, Set<String> allowedPaths) {
        List<String> sources = expressionSources(json, defaultSource);
        if (sources.isEmpty()) return unsupportedExpression("expression vide", List.of());
        String validation = validateReferences(sources, allowedPaths);
        if (validation != null) return unsupportedExpression(validation, sources);
        try {
            List<Expression> expressions = new ArrayList<>();
            // The statements of all array elements are parsed in order into one list, and that
            // list is later run as a single sequence.
            for (String source : sources) expressions.addAll(MoLang.parse(source));
            if (expressions.isEmpty()) return unsupportedExpression("expression vide", sources);
            return new CompiledExpression(List.copyOf(expressions), List.copyOf(sources), null);
        } catch (RuntimeException error) {
            return unsupportedExpression("expression MoLang invalide", sources);
        }
    }

    private CompiledExpression unsupportedExpression(String reason, List<String> sources) {
        return new CompiledExpression(List.of(), List.copyOf(sources), reason);
    }

    /**
     * A missing or JSON-null value gives the default source. A primitive gives its text, so a JSON
     * true becomes "true". An array must hold only primitives. Anything else, including an object
     * or an array with a nested element, gives an empty list, which the caller reports as an empty
     * expression.
     */
    private static List<String> expressionSources(JsonElement json, String defaultSource) {
        if (json == null || json.isJsonNull()) return List.of(defaultSource);
        if (json.isJsonPrimitive()) return List.of(json.getAsString());
        if (json.isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement child : json.getAsJsonArray()) {
                if (!child.isJsonPrimitive()) return List.of();
                out.add(child.getAsString());
            }
            return out;
        }
        return List.of();
    }

    /**
     * String literals are blanked first, so text inside quotes is never treated as a reference.
     * Every v./variable. path must be in the allowed set. Among other roots, v, variable, t and
     * temp are accepted, math must name a known, non-random function, and any other root, such as
     * query, is refused. Returns the first problem found, or null.
     */
    private static String validateReferences(List<String> sources, Set<String> allowedPaths) {
        for (String source : sources) {
            String searchable = withoutStrings(source);
            Matcher variables = VARIABLE_REFERENCE.matcher(searchable);
            while (variables.find()) {
                String path = variables.group(1).toLowerCase(Locale.ROOT);
                if (!allowedPaths.contains(path)) return "variable non prise en charge v." + path;
            }
            Matcher structs = STRUCT_REFERENCE.matcher(searchable);
            while (structs.find()) {
                String root = structs.group(1).toLowerCase(Locale.ROOT);
                // Temp variables are scratch values set inside the expression itself, so they need
                // no binding from the environment.
                if (Set.of("v", "variable", "t", "temp").contains(root)) continue;
                if (!"math".equals(root)) return "espace MoLang non reconstructible " + root;
                String function = structs.group(2).toLowerCase(Locale.ROOT);
                // Looking the name up in the library's own function table makes an unknown math
                // function fail at compile time instead of during evaluation.
                if (!MoLangMath.LIBRARY.getFunctions().containsKey(function)) return "fonction MoLang inconnue math." + function;
                if (STOCHASTIC_MATH.contains(function)) return "fonction MoLang aléatoire math." + function;
            }
        }
        return null;
    }

    /**
     * Replaces every character of a quoted literal, quotes included, with a space, so match
     * positions elsewhere keep their offsets. A backslash inside quotes escapes the next
     * character, and an unterminated quote blanks the rest of the text. "v.x == 'a.b'" becomes
     * "v.x ==" followed by five spaces.
     */
    private static String withoutStrings(String source) {
        StringBuilder out = new StringBuilder(source.length());
        char quote = 0;
        boolean escaped = false;
        for (int i = 0; i < source.length(); i++) {
            char current = source.charAt(i);
            if (quote != 0) {
                out.append(' ');
                if (escaped) escaped = false;
                else if (current == '\\') escaped = true;
                else if (current == quote) quote = 0;
                continue;
            }
            if (current == '\'' || current == '"') {
                quote = current;
                out.append(' ');
            } else {
                out.append(current);
            }
        }
        return out.toString();
    }

    /**
     * Each flag here is derived by scanning the compiled expressions' source text, never by
     * evaluating them.
     */
    private record Rule(String id, List<Component> components) {
        /**
         * Looks only at filter and weight components.
         */
        boolean referencesMoonPhase() {
            for (Component component : components) {
                if (component instanceof FilterComponent filter
                        && (filter.allow().references("spawnable_position.moon_phase")
                        || filter.positionSelector().referencesMoonPhase())) return true;
                if (component instanceof WeightComponent weight
                        && (weight.weight().references("spawnable_position.moon_phase")
                        || weight.positionSelector().referencesMoonPhase())) return true;
            }
            return false;
        }

        /**
         * Unlike the moon check, this also accepts the bare world paths and looks at location
         * components.
         */
        boolean referencesWeather() {
            for (Component component : components) {
                if (component instanceof FilterComponent filter
                        && (referencesWeather(filter.allow())
                        || filter.positionSelector().referencesWeather())) return true;
                if (component instanceof WeightComponent weight
                        && (referencesWeather(weight.weight())
                        || weight.positionSelector().referencesWeather())) return true;
                if (component instanceof LocationComponent location
                        && referencesWeather(location.allow())) return true;
            }
            return false;
        }

        /**
         * Looks only at filter and weight components, through the five biome paths listed in the
         * helper below.
         */
        boolean referencesBiome() {
            for (Component component : components) {
                if (component instanceof FilterComponent filter
                        && (referencesBiome(filter.allow())
                        || filter.positionSelector().referencesBiome())) return true;
                if (component instanceof WeightComponent weight
                        && (referencesBiome(weight.weight())
                        || weight.positionSelector().referencesBiome())) return true;
            }
            return false;
        }

        /**
         * "y" here is the bare v.y variable that writeEnvironment binds in every mode.
         */
        boolean referencesY() {
            for (Component component : components) {
                if (component instanceof FilterComponent filter
                        && (filter.allow().referencesY()
                        || filter.positionSelector().referencesY())) return true;
                if (component instanceof WeightComponent weight
                        && (weight.weight().referencesY()
                        || weight.positionSelector().referencesY())) return true;
                if (component instanceof LocationComponent location
                        && location.allow().referencesY()) return true;
            }
            return false;
        }

        /**
         * Collects boundaries from each component's expression and, for filters and weights, from
         * its position selector.
         */
        Set<Integer> yBoundaries() {
            LinkedHashSet<Integer> out = new LinkedHashSet<>();
            for (Component component : components) {
                if (component instanceof FilterComponent filter) {
                    out.addAll(filter.allow().yBoundaries());
                    out.addAll(filter.positionSelector().yBoundaries());
                } else if (component instanceof WeightComponent weight) {
                    out.addAll(weight.weight().yBoundaries());
                    out.addAll(weight.positionSelector().yBoundaries());
                } else if (component instanceof LocationComponent location) {
                    out.addAll(location.allow().yBoundaries());
                }
            }
            return Set.copyOf(out);
        }

        /**
         * references() matches whole paths only, so every weather path has to be listed.
         */
        private static boolean referencesWeather(CompiledExpression expression) {
            return expression.references("spawnable_position.world.is_raining")
                    || expression.references("spawnable_position.world.is_thundering")
                    || expression.references("world.is_raining")
                    || expression.references("world.is_thundering");
        }

        /**
         * Package access lets ExpressionSelector reuse this same list of biome paths.
         */
        private static boolean referencesBiome(CompiledExpression expression) {
            return expression.references("spawnable_position.biome")
                    || expression.references("spawnable_position.biome.identifier")
                    || expression.references("spawnable_position.biome.id")
                    || expression.references("spawnable_position.biome.is_of")
                    || expression.references("spawnable_position.biome.is_in");
        }
    }

    /**
     * The closed set of component kinds that the two session methods dispatch on with instanceof.
     */
    private sealed interface Component permits FilterComponent, WeightComponent,
            LocationComponent, UnknownComponent {}
    private record FilterComponent(Selector detailSelector,
                                   Selector positionSelector,
                                   CompiledExpression allow) implements Component {}
    private record WeightComponent(Selector detailSelector,
                                   Selector positionSelector,
                                   CompiledExpression weight) implements Component {}
    private record LocationComponent(CompiledExpression allow) implements Component {}
    private record UnknownComponent(String reason) implements Component {}

    /**
     * Decides whether a filter or weight component applies. The defaults report no references and
     * no boundaries, which is what the all and unsupported selectors inherit.
     */
    private interface Selector {
        Selection select(EvalContext context);
        default boolean referencesMoonPhase() { return false; }
        default boolean referencesWeather() { return false; }
        default boolean referencesBiome() { return false; }
        default boolean referencesY() { return false; }
        default Set<Integer> yBoundaries() { return Set.of(); }
    }

    /**
     * Selects every entry and position; it reads nothing, so it needs no context.
     */
    private static final class AllSelector implements Selector {
        @Override public Selection select(EvalContext context) { return Selection.selected(true); }
    }

    /**
     * A nonzero result selects and zero does not; an unsupported evaluation passes its reason
     * through.
     */
    private record ExpressionSelector(CompiledExpression expression) implements Selector {
        @Override
        public Selection select(EvalContext context) {
            Evaluation result = expression.evaluate(context);
            return result.supported()
                    ? Selection.selected(result.asBoolean())
                    : Selection.unsupported(result.reason());
        }

        @Override
        public boolean referencesMoonPhase() {
            return expression.references("spawnable_position.moon_phase");
        }

        /**
         * Looks only at the spawnable_position.world weather paths, which are the ones a position
         * selector may use.
         */
        @Override
        public boolean referencesWeather() {
            return expression.references("spawnable_position.world.is_raining")
                    || expression.references("spawnable_position.world.is_thundering");
        }

        @Override
        public boolean referencesBiome() { return Rule.referencesBiome(expression); }

        @Override
        public boolean referencesY() { return expression.referencesY(); }

        @Override
        public Set<Integer> yBoundaries() { return expression.yBoundaries(); }
    }

    /**
     * Matches the concrete situation against structured conditions instead of MoLang. It is an
     * inner class so it can reach the evaluator's tag database.
     */
    private final class ConditionSelector implements Selector {
        private final List<Condition> conditions;
        private final List<Condition> anticonditions;

        private ConditionSelector(List<Condition> conditions, List<Condition> anticonditions) {
            // A JSON null list, which Gson stores as a null field, is read as an empty list.
            this.conditions = conditions != null ? List.copyOf(conditions) : List.of();
            this.anticonditions = anticonditions != null ? List.copyOf(anticonditions) : List.of();
        }

        @Override
        public Selection select(EvalContext context) {
            // A new matcher is built for each call, from the shared tag database.
            ConcreteMatcher matcher = new ConcreteMatcher(tags);
            if (!conditions.isEmpty() && conditions.stream()
                    .noneMatch(c -> matcher.fits(context.situation(), c))) {
                return Selection.selected(false);
            }
            if (anticonditions.stream().anyMatch(c -> matcher.fits(context.situation(), c))) {
                return Selection.selected(false);
            }
            return Selection.selected(true);
        }

        @Override
        public boolean referencesMoonPhase() {
            return conditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesMoon)
                    || anticonditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesMoon);
        }

        @Override
        public boolean referencesWeather() {
            return conditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesWeather)
                    || anticonditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesWeather);
        }

        @Override
        public boolean referencesBiome() {
            return conditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesBiome)
                    || anticonditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesBiome);
        }

        @Override
        public boolean referencesY() {
            return conditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesY)
                    || anticonditions.stream().anyMatch(SpawnRuleEvaluator::conditionReferencesY);
        }

        /**
         * Gathers the minY and maxY+1 boundaries of every condition and anticondition.
         */
        @Override
        public Set<Integer> yBoundaries() {
            LinkedHashSet<Integer> out = new LinkedHashSet<>();
            conditions.forEach(condition -> addConditionYBoundaries(out, condition));
            anticonditions.forEach(condition -> addConditionYBoundaries(out, condition));
            return Set.copyOf(out);
        }
    }

    /**
     * Always unsupported with the reason fixed when the selector was compiled, so its component is
     * skipped and its rule recorded.
     */
    private record UnsupportedSelector(String reason) implements Selector {
        @Override public Selection select(EvalContext context) { return Selection.unsupported(reason); }
    }

    /**
     * A null condition counts as no reference, and so does a blank moon phase.
     */
    private static boolean conditionReferencesMoon(Condition condition) {
        return condition != null && condition.moonPhase != null && !condition.moonPhase.isBlank();
    }

    /**
     * Setting either weather flag, to any value, counts as a reference.
     */
    private static boolean conditionReferencesWeather(Condition condition) {
        return condition != null
                && (condition.isRaining != null || condition.isThundering != null);
    }

    /**
     * An empty biome list counts as no reference.
     */
    private static boolean conditionReferencesBiome(Condition condition) {
        return condition != null && condition.biomes != null && !condition.biomes.isEmpty();
    }

    private static boolean conditionReferencesY(Condition condition) {
        return condition != null && (condition.minY != null || condition.maxY != null);
    }

    /**
     * minY is the first height inside the range and maxY+1 the first height above it, so minY 0
     * and maxY 63 give {0, 64}. The guard avoids int overflow when maxY is the largest int.
     */
    private static void addConditionYBoundaries(Set<Integer> out, Condition condition) {
        if (condition == null) return;
        if (condition.minY != null) out.add(condition.minY);
        if (condition.maxY != null && condition.maxY < Integer.MAX_VALUE) {
            out.add(condition.maxY + 1);
        }
    }

    /**
     * Holds the parsed statements, the raw sources used by the text scans, and a reason that is
     * non-null when the expression cannot be evaluated. It is an inner class so evaluation can
     * call writeEnvironment.
     */
    private final class CompiledExpression {
        private final List<Expression> expressions;
        private final List<String> sources;
        private final String unsupportedReason;
        /**
         * Each thread gets its own runtime for this expression, so environment writes on one
         * thread do not reach another.
         */
        private final ThreadLocal<MoLangRuntime> runtimes = ThreadLocal.withInitial(MoLangRuntime::new);

        private CompiledExpression(
                List<Expression> expressions, List<String> sources, String unsupportedReason) {
            this.expressions = expressions;
            this.sources = sources;
            this.unsupportedReason = unsupportedReason;
        }

        /**
         * Writes the context into the thread's environment, runs all statements and reads the
         * result as a double. Any runtime exception drops this thread's runtime, so the next call
         * starts with a fresh one, and the result becomes unsupported.
         */
        private Evaluation evaluate(EvalContext context) {
            if (unsupportedReason != null) return Evaluation.unsupported(unsupportedReason);
            try {
                MoLangRuntime runtime = runtimes.get();
                writeEnvironment(runtime.getEnvironment(), context);
                return Evaluation.supported(runtime.execute(expressions).asDouble());
            } catch (RuntimeException error) {
                runtimes.remove();
                return Evaluation.unsupported("erreur d'evaluation MoLang");
            }
        }

        /**
         * Matches whole paths, ignoring case, with literals blanked. A prefix does not count, so
         * "spawnable_position.biome" does not match a source that only reads
         * "spawnable_position.biome.is_in".
         */
        private boolean references(String path) {
            String needle = path.toLowerCase(Locale.ROOT);
            for (String source : sources) {
                Matcher matcher = VARIABLE_REFERENCE.matcher(withoutStrings(source));
                while (matcher.find()) {
                    if (matcher.group(1).equalsIgnoreCase(needle)) return true;
                }
            }
            return false;
        }

        private boolean referencesY() {
            return references("spawnable_position.y") || references("y");
        }

        /**
         * Scans both orientations of a literal comparison: "v.y > 63.5" yields 64, and "10 <= v.y"
         * is flipped to ">=" and yields 10.
         */
        private Set<Integer> yBoundaries() {
            LinkedHashSet<Integer> out = new LinkedHashSet<>();
            for (String source : sources) {
                String searchable = withoutStrings(source);
                Matcher right = Y_COMPARE_RIGHT.matcher(searchable);
                while (right.find()) {
                    addYBoundary(out, right.group(1), Double.parseDouble(right.group(2)), false);
                }
                Matcher left = Y_COMPARE_LEFT.matcher(searchable);
                while (left.find()) {
                    addYBoundary(out, left.group(2), Double.parseDouble(left.group(1)), true);
                }
            }
            return Set.copyOf(out);
        }
    }

    /**
     * Returns the smallest integer height where the comparison's result changes. For ">" and "<="
     * that is floor(t)+1, and for ">=" and "<" it is ceil(t). "y < 10.2" gives 11: true at 10,
     * false at 11. A boundary outside the int range is dropped.
     */
    private static void addYBoundary(
            Set<Integer> out, String operator, double threshold, boolean thresholdOnLeft) {
        if (!Double.isFinite(threshold)) return;
        String effectiveOperator = operator;
        // Swapping operands reverses the operator, so "5 < y" is handled as "y > 5".
        if (thresholdOnLeft) {
            effectiveOperator = switch (operator) {
                case "<" -> ">";
                case "<=" -> ">=";
                case ">" -> "<";
                case ">=" -> "<=";
                default -> operator;
            };
        }
        double boundary = switch (effectiveOperator) {
            case ">", "<=" -> Math.floor(threshold) + 1.0;
            case ">=", "<" -> Math.ceil(threshold);
            default -> threshold;
        };
        if (boundary >= Integer.MIN_VALUE && boundary <= Integer.MAX_VALUE) {
            out.add((int) boundary);
        }
    }

    /**
     * Binds simple variables, read in MoLang as v.name. spawn, spawn_detail and weight are bound
     * only when there is an entry. spawnable_position is the position-type string in location mode
     * and a struct otherwise. Coordinates, world and dimension_type are always bound.
     */
    private void writeEnvironment(MoLangEnvironment environment, EvalContext context) {
        ConcreteSituation situation = context.situation();
        if (context.entry() != null) {
            // The same struct object is bound under both names, matching the two prefixes allowed
            // in DETAIL_PATHS.
            QueryStruct detail = detailStruct(context.entry());
            environment.setSimpleVariable("spawn", detail);
            environment.setSimpleVariable("spawn_detail", detail);
            environment.setSimpleVariable("weight", new DoubleValue(context.weight()));
        }
        if (context.location()) {
            environment.setSimpleVariable("spawnable_position", new StringValue(situation.positionType()));
        } else {
            environment.setSimpleVariable("spawnable_position", positionStruct(situation));
        }
        environment.setSimpleVariable("x", new DoubleValue(situation.x()));
        environment.setSimpleVariable("y", new DoubleValue(situation.y()));
        environment.setSimpleVariable("z", new DoubleValue(situation.z()));
        environment.setSimpleVariable("world", worldStruct(situation));
        environment.setSimpleVariable("dimension_type", identityStruct(dimensionType(situation.dimension())));
    }

    /**
     * Exposes the entry's fields as functions. A missing string reads as "", a missing position
     * type reads as "grounded", and a missing form reads as zero, so it is falsy. Level bounds are
     * parsed once for each struct built.
     */
    private QueryStruct detailStruct(SpawnEntry entry) {
        int[] levels = levelBounds(entry.level);
        QueryStruct pokemon = struct()
                .addFunction("species", params -> new StringValue(entry.speciesKey != null ? entry.speciesKey : ""))
                .addFunction("form", params -> {
                    String form = pokemonForm(entry);
                    return form != null ? new StringValue(form) : DoubleValue.ZERO;
                });
        return struct()
                .addFunction("weight", params -> entry.weight)
                .addFunction("percentage", params -> entry.percentage)
                .addFunction("id", params -> new StringValue(entry.id != null ? entry.id : ""))
                .addFunction("bucket", params -> new StringValue(entry.bucket != null ? entry.bucket : ""))
                .addFunction("width", params -> entry.width)
                .addFunction("height", params -> entry.height)
                .addFunction("spawnable_position_type", params -> new StringValue(
                        entry.spawnablePositionType != null ? entry.spawnablePositionType : "grounded"))
                .addFunction("pokemon", params -> pokemon)
                .addFunction("min_level", params -> levels[0])
                .addFunction("max_level", params -> levels[1]);
    }

    /**
     * The biome and world structs are rebuilt on every access, not cached. A missing moon phase
     * reads as 0.
     */
    private QueryStruct positionStruct(ConcreteSituation situation) {
        return struct()
                .addFunction("biome", params -> registryStruct(situation.biome(), "worldgen/biome"))
                .addFunction("world", params -> worldStruct(situation))
                .addFunction("light", params -> situation.light())
                .addFunction("x", params -> situation.x())
                .addFunction("y", params -> situation.y())
                .addFunction("z", params -> situation.z())
                .addFunction("moon_phase", params -> situation.moonPhase() != null
                        ? situation.moonPhase().intValue() : 0)
                .addFunction("can_see_sky", params -> situation.canSeeSky())
                .addFunction("sky_light", params -> situation.skyLight());
    }

    /**
     * Adds time and weather functions to the dimension's identity functions. is_time_of_day called
     * with no argument is false.
     */
    private QueryStruct worldStruct(ConcreteSituation situation) {
        QueryStruct world = identityStruct(situation.dimension());
        world.addFunction("time_of_day", params -> situation.timeTick());
        world.addFunction("is_time_of_day", params -> params.getParams().isEmpty()
                ? false : isTimeOfDay(situation.timeTick(), params.getString(0)));
        world.addFunction("is_raining", params -> situation.raining());
        world.addFunction("is_thundering", params -> situation.thundering());
        return world;
    }

    /**
     * Each is_in argument is checked as a tag, with "#" added when it is absent, so
     * is_in('foo:bar') and is_in('#foo:bar') test the same tag.
     */
    private QueryStruct registryStruct(String id, String registry) {
        QueryStruct value = identityStruct(id);
        value.addFunction("is_in", params -> anyParam(params, candidate ->
                tags.matches(registry, id, candidate.startsWith("#") ? candidate : "#" + candidate)));
        return value;
    }

    /**
     * The id is normalized once. is_of is true when any argument normalizes to the same value, and
     * identifier and id return the same string.
     */
    private static QueryStruct identityStruct(String id) {
        String normalized = TagDatabase.normalizeId(id);
        return struct()
                .addFunction("identifier", params -> new StringValue(normalized))
                .addFunction("id", params -> new StringValue(normalized))
                .addFunction("is_of", params -> anyParam(params,
                        candidate -> normalized.equals(TagDatabase.normalizeId(candidate))));
    }

    /**
     * Every argument is read as a string; with no arguments the result is false.
     */
    private static boolean anyParam(MoParams params, Predicate<String> predicate) {
        for (int i = 0; i < params.getParams().size(); i++) {
            if (predicate.test(params.getString(i))) return true;
        }
        return false;
    }

    /**
     * Each struct gets its own backing map, so functions added to one never show up in another.
     */
    private static QueryStruct struct() { return new QueryStruct(new HashMap<>()); }

    /**
     * Takes the first two integers in the text and orders them. "5-30" gives [5, 30], "30 12" gives
     * [12, 30], "7" gives [7, 7], and text without digits gives [1, 100].
     */
    private static int[] levelBounds(String level) {
        Matcher matcher = INTEGER.matcher(level != null ? level : "");
        if (!matcher.find()) return new int[] {1, 100};
        int first = Integer.parseInt(matcher.group());
        // Digits after the second run are ignored, so "5-30-50" gives [5, 30].
        int second = matcher.find() ? Integer.parseInt(matcher.group()) : first;
        return new int[] {Math.min(first, second), Math.max(first, second)};
    }

    /**
     * Looks for a "form=" token, ignoring case, at the start of the variant or after whitespace,
     * and returns its value up to the next whitespace. "shiny form=alola" gives "alola"; with no
     * such token the result is null.
     */
    private static String pokemonForm(SpawnEntry entry) {
        String variant = entry.variant != null ? entry.variant : "";
        Matcher matcher = Pattern.compile("(?i)(?:^|\\s)form=([^\\s]+)").matcher(variant);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Only the nether and end ids map to themselves; every other dimension, including unknown
     * ones, reads as the overworld type.
     */
    private static String dimensionType(String dimension) {
        return switch (TagDatabase.normalizeId(dimension)) {
            case "minecraft:the_nether" -> "minecraft:the_nether";
            case "minecraft:the_end" -> "minecraft:the_end";
            default -> "minecraft:overworld";
        };
    }

    /**
     * floorMod wraps negative times into 0..23999, so -1 becomes 23999, which counts as day and
     * morning. Ranges that cross the wrap are joined with "or". Names are matched ignoring case,
     * and an unknown name gives false.
     */
    private static boolean isTimeOfDay(int time, String range) {
        int tick = Math.floorMod(time, 24000);
        return switch (range != null ? range.toLowerCase(Locale.ROOT) : "") {
            case "any" -> true;
            case "day" -> tick >= 23460 || tick <= 12541;
            case "night" -> tick >= 12542 && tick <= 23459;
            case "morning" -> tick >= 23000 || tick <= 4999;
            case "noon" -> tick >= 5000 && tick <= 6999;
            case "afternoon" -> tick >= 7000 && tick <= 12999;
            case "evening" -> tick >= 13000 && tick <= 16999;
            case "midnight" -> tick >= 17000 && tick <= 18999;
            case "predawn" -> tick >= 19000 && tick <= 22999;
            case "dawn" -> tick >= 22300 || tick <= 166;
            case "dusk" -> tick >= 11834 && tick <= 13701;
            case "twilight" -> (tick >= 11834 && tick <= 13701) || tick >= 22300 || tick <= 166;
            default -> false;
        };
    }

    /**
     * A null or non-primitive element gives "", which callers treat as an absent type.
     */
    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive()
                ? element.getAsString().trim().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * An explicit JSON null under the preferred key is a non-null JsonNull, so the alternate key
     * is then not consulted.
     */
    private static JsonElement first(JsonObject object, String preferred, String alternate) {
        JsonElement value = object.get(preferred);
        return value != null ? value : object.get(alternate);
    }

    @SafeVarargs
    private static Set<String> union(Set<String>... sets) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Set<String> set : sets) out.addAll(set);
        return Set.copyOf(out);
    }

    /**
     * allowsLocation passes a null entry with location on; evaluateEntry passes the entry and the
     * running weight with location off.
     */
    private record EvalContext(ConcreteSituation situation, SpawnEntry entry, double weight, boolean location) {}
    /**
     * A nonzero value reads as true. An unsupported result carries 0, but callers check supported
     * before reading it.
     */
    private record Evaluation(boolean supported, double value, String reason) {
        static Evaluation supported(double value) { return new Evaluation(true, value, null); }
        static Evaluation unsupported(String reason) { return new Evaluation(false, 0.0, reason); }
        boolean asBoolean() { return value != 0.0; }
    }
    /**
     * An unsupported selection is never selected, and callers check supported first to record its
     * reason.
     */
    private record Selection(boolean supported, boolean selected, String reason) {
        static Selection selected(boolean selected) { return new Selection(true, selected, null); }
        static Selection unsupported(String reason) { return new Selection(false, false, reason); }
    }

    /**
     * Gson target for untyped position selectors. A key absent from the JSON leaves its field as
     * an empty list, while an explicit null sets it to null.
     */
    private static final class ConditionalSelectorData {
        List<Condition> conditions = List.of();
        List<Condition> anticonditions = List.of();
    }
}
