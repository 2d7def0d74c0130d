/*
 * Turns spawn situations and their availability into localized display text. toShortLine joins
 * biome, non-overworld dimension, times, weather unless it is clear only, platform or position,
 * altitude and structure with bullets. The tooltip builders mark list entries with the " • "
 * prefix that ColumnTooltipRow uses to split headers from the list. Identifiers are translated
 * through keys built from namespace and path, and fall back to a label derived from the id. Time
 * and weather sets covering every value collapse to an "any" label.
 */
package fr.pribevan.cobblehunt.client.gui;

import fr.pribevan.cobblehunt.client.CobbleHuntClient;
import fr.pribevan.cobblehunt.config.CobbleHuntConfig;
import fr.pribevan.cobblehunt.logic.ConcreteSituation;
import fr.pribevan.cobblehunt.logic.SetupAvailability;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;

/** Affichage partagé d’un {@link ConcreteSituation}. */
@Environment(EnvType.CLIENT)
public final class ContextDisplayFormatter {
  private ContextDisplayFormatter() {}

  public static String toShortLine(ConcreteSituation s) { return toShortLine(s, SetupAvailability.from(s)); }

  public static String toShortLine(ConcreteSituation s, SetupAvailability availability) {
    // A null situation gives an empty line instead of failing.
    if (s == null) return "";
    var parts = new java.util.ArrayList<String>();
    parts.add(biomeLabel(s));
    // The overworld is implied, so only other dimensions are named.
    if (!"minecraft:overworld".equals(s.dimension())) parts.add(dimensionName(s.dimension()));
    parts.add(formatTimes(availability));
    if (!isClearOnly(availability)) parts.add(formatWeathers(availability));
    // Aquatic platforms show the position type, while land platforms show the floor block label.
    if (s.platform()) parts.add(s.aquaticPlatform()
        ? CobbleHuntI18n.tr("context.aquatic_platform_short", formatPosition(s.positionType()))
        : CobbleHuntI18n.tr("context.platform_short", floorBlockLabel(s)));
    else parts.add(formatPosition(s.positionType()));
    if (s.yConstrained()) parts.add(formatAltitude(s.minY(), s.maxY()));
    if (s.structure() != null) parts.add(idToLabel(s.structure()));
    return String.join(" • ", parts);
  }

  public static String formatAltitude(int minY, int maxY) {
    // Equal bounds give one exact value. A minimum at or below -64 is shown as a maximum only, and
    // a maximum at or above 319 as a minimum only. Example: 40 and 319 give the minimum label with
    // 40.
    if (minY == maxY) return CobbleHuntI18n.tr("context.altitude_exact", minY);
    if (minY <= -64) return CobbleHuntI18n.tr("context.altitude_max", maxY);
    if (maxY >= 319) return CobbleHuntI18n.tr("context.altitude_min", minY);
    return CobbleHuntI18n.tr("context.altitude_range", minY, maxY);
  }

  public static String biomeName(String biomeId) { return translated("biome.", biomeId); }

  public static String biomeLabel(ConcreteSituation s) {
    // A single biome is named directly. A group shows its common category tag with the count, or a
    // mixed-group label when the tag data finds no shared category.
    if (s.equivalentBiomes().size() <= 1) return biomeName(s.biome());
    String category = CobbleHuntClient.TAG_DB.commonBiomeCategory(s.equivalentBiomes());
    return category != null
        ? CobbleHuntI18n.tr("context.biome_category_group", "#" + category, s.equivalentBiomes().size())
        : CobbleHuntI18n.tr("context.biome_mixed_group", s.equivalentBiomes().size());
  }

  public static java.util.List<String> biomeTooltip(ConcreteSituation s) {
    var lines = new java.util.ArrayList<String>();
    // The count is passed to both keys, and the biomes are sorted by displayed name and shown with
    // their raw id.
    lines.add(CobbleHuntI18n.tr(s.equivalentBiomes().size() > 1 ? "context.equivalent_biomes" : "context.exact_biome", s.equivalentBiomes().size()));
    s.equivalentBiomes().stream().sorted(Comparator.comparing(ContextDisplayFormatter::biomeName))
        .forEach(id -> lines.add(" • " + biomeName(id) + " (" + id + ")"));
    return List.copyOf(lines);
  }

  public static String blockName(String blockId) { return translated("block.", blockId); }

  public static String floorBlockLabel(ConcreteSituation s) {
    // Uses the platform floor block on a platform and the base block otherwise. A group is called
    // natural only when every block is in the natural tag.
    if (s.equivalentFloorBlocks().size() <= 1) return blockName(s.platform() ? s.platformFloorBlock() : s.baseBlock());
    var natural = CobbleHuntClient.TAG_DB.getTagValues("block", "cobblemon:natural");
    return CobbleHuntI18n.tr(natural.containsAll(s.equivalentFloorBlocks()) ? "context.floor_natural_group" : "context.floor_mixed_group");
  }

  /** Blocs de sol équivalents ; exclut l’exemple du libellé principal. */
  public static java.util.List<String> floorBlockTooltip(ConcreteSituation s) {
    String example = s.platform() ? s.platformFloorBlock() : s.baseBlock();
    var out = new java.util.ArrayList<String>();
    out.add(CobbleHuntI18n.tr("context.floor_group_example", blockName(example)));
    // Vanilla blocks sort before others, then by translated name. The count line appears only when
    // some block besides the example remains.
    var names = s.equivalentFloorBlocks().stream().filter(id -> !id.equals(example))
        .sorted(Comparator.comparingInt((String id) -> id.startsWith("minecraft:") ? 0 : 1)
            .thenComparing(ContextDisplayFormatter::blockName)).toList();
    if (!names.isEmpty()) out.add(CobbleHuntI18n.tr("context.floor_group_count", names.size()));
    names.forEach(id -> out.add(" • " + blockName(id)));
    return List.copyOf(out);
  }

  public static String dimensionName(String dimensionId) { return translated("dimension.", dimensionId); }
  /** Nom traduit d’un item ; libellé dérivé de l’identifiant si la clé est absente. */
  public static String itemName(String itemId) {
    return itemId == null || itemId.isBlank() ? CobbleHuntI18n.tr("common.none")
        : translated("item.", itemId);
  }
  /**
   * Builds prefix + namespace + "." + path, so "biome." and minecraft:plains give
   * biome.minecraft.plains. Ids without a namespace or without a translation use idToLabel, and
   * blank ids give a dash.
   */
  private static String translated(String prefix, String id) {
    if (id == null || id.isBlank()) return "—";
    int colon = id.indexOf(':');
    if (colon > 0) {
      String key = prefix + id.substring(0, colon) + "." + id.substring(colon + 1);
      // Lookup failures are swallowed so that display never throws.
      try { if (class_1074.method_4663(key)) return class_1074.method_4662(key); } catch (Exception ignored) {}
    }
    return idToLabel(id);
  }

  /** Libellé localisé pour les types de position (grounded, surface, submerged, etc.). */
  public static String formatPosition(String pos) {
    if (pos == null || pos.isBlank()) return "—";
    // Matching is case-insensitive, and unknown types become a label derived from the id.
    return switch (pos.toLowerCase(java.util.Locale.ROOT)) {
      case "grounded" -> CobbleHuntI18n.tr("position.grounded");
      case "submerged" -> CobbleHuntI18n.tr("position.submerged");
      case "surface" -> CobbleHuntI18n.tr("position.surface");
      case "seafloor" -> CobbleHuntI18n.tr("position.seafloor");
      case "lavafloor" -> CobbleHuntI18n.tr("position.lavafloor");
      case "fishing" -> CobbleHuntI18n.tr("position.fishing");
      default -> idToLabel(pos);
    };
  }

  /** Libellé localisé de la météo d'une situation d'apparition. */
  public static String formatWeather(ConcreteSituation s) {
    // Thunder takes precedence over rain.
    if (s.thundering()) return CobbleHuntI18n.tr("weather.thunder");
    if (s.raining()) return CobbleHuntI18n.tr("weather.rain");
    return CobbleHuntI18n.tr("weather.clear");
  }

  public static String formatTimes(SetupAvailability availability) {
    if (availability == null || availability.timeLabels().isEmpty()) return CobbleHuntI18n.tr("time.any");
    var normalized = availability.timeLabels().stream().map(ContextDisplayFormatter::normalizeTime).collect(java.util.stream.Collectors.toSet());
    // All four times of day, in English or French spelling, collapse to the "any" label.
    if (normalized.equals(Set.of("day", "night", "dusk", "dawn"))) return CobbleHuntI18n.tr("time.any");
    // Labels are ordered day, dusk, night, dawn, with unknown ones last. Duplicates are dropped
    // after translation, so "jour" and "day" appear once.
    return availability.timeLabels().stream().sorted(Comparator.comparingInt(ContextDisplayFormatter::timeOrder))
        .map(ContextDisplayFormatter::timeLabel).distinct().collect(java.util.stream.Collectors.joining(" / "));
  }

  public static String formatWeathers(SetupAvailability availability) {
    if (availability == null || availability.weathers().isEmpty()) return CobbleHuntI18n.tr("weather.any");
    // A weather set holding every enum value is shown as "any".
    if (availability.weathers().size() == SetupAvailability.Weather.values().length) return CobbleHuntI18n.tr("weather.any");
    return availability.weathers().stream().sorted(Comparator.comparingInt(Enum::ordinal))
        .map(w -> switch (w) {
          case CLEAR -> CobbleHuntI18n.tr("weather.clear");
          case RAIN -> CobbleHuntI18n.tr("weather.rain");
          case THUNDER -> CobbleHuntI18n.tr("weather.thunder");
        }).collect(java.util.stream.Collectors.joining(" / "));
  }

  public static String formatMoonPhases(SetupAvailability availability) {
    // Eight phases or the anyMoonPhase flag mean any phase; otherwise phases are sorted
    // numerically.
    if (availability == null || availability.anyMoonPhase() || availability.moonPhases().size() == 8) return CobbleHuntI18n.tr("moon.any");
    return availability.moonPhases().stream().sorted().map(ContextDisplayFormatter::formatMoonPhase)
        .collect(java.util.stream.Collectors.joining(" / "));
  }

  public static boolean isClearOnly(SetupAvailability availability) {
    // Null availability counts as not clear-only, so toShortLine then adds the "any" weather part.
    return availability != null && availability.weathers().equals(Set.of(SetupAvailability.Weather.CLEAR));
  }

  private static int timeOrder(String value) {
    return switch (normalizeTime(value)) { case "day" -> 0; case "dusk" -> 1; case "night" -> 2; case "dawn" -> 3; default -> 4; };
  }

  private static String normalizeTime(String value) {
    if (value == null) return "";
    return switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
      // French and English names map to one English token; other values are only trimmed and
      // lowercased.
      case "jour", "day" -> "day"; case "nuit", "night" -> "night"; case "crépuscule", "dusk" -> "dusk"; case "aube", "dawn" -> "dawn";
      default -> value.trim().toLowerCase(java.util.Locale.ROOT);
    };
  }

  /** Labels data-driven : jour/nuit/crépuscule/aube localisés ; ticks exacts conservés. */
  public static String timeLabel(String rawLabel) {
    if (rawLabel == null || rawLabel.isBlank()) return CobbleHuntI18n.tr("time.any");
    String normalized = rawLabel.trim().toLowerCase(java.util.Locale.ROOT);
    return switch (normalized) {
      case "jour", "day" -> CobbleHuntI18n.tr("time.day");
      case "nuit", "night" -> CobbleHuntI18n.tr("time.night");
      case "crépuscule", "dusk" -> CobbleHuntI18n.tr("time.dusk");
      case "aube", "dawn" -> CobbleHuntI18n.tr("time.dawn");
      default -> {
        // A label containing "tick " keeps the text after it, with closing parentheses removed, as
        // the exact tick. Example: "exact (tick 6000)" gives 6000.
        int tickStart = normalized.indexOf("tick ");
        if (tickStart >= 0) {
          String tick = normalized.substring(tickStart + 5).replace(")", "").trim();
          yield CobbleHuntI18n.tr("time.exact_tick", tick);
        }
        yield timeRangeLabel(normalized);
      }
    };
  }

  public static String formatMoonPhase(int phase) {
    // floorMod keeps negative or large phases within 0 to 7, so -1 maps to 7, the waxing gibbous
    // label.
    return switch (Math.floorMod(phase, 8)) {
      case 0 -> CobbleHuntI18n.tr("moon.full");
      case 1 -> CobbleHuntI18n.tr("moon.waning_gibbous");
      case 2 -> CobbleHuntI18n.tr("moon.last_quarter");
      case 3 -> CobbleHuntI18n.tr("moon.waning_crescent");
      case 4 -> CobbleHuntI18n.tr("moon.new");
      case 5 -> CobbleHuntI18n.tr("moon.waxing_crescent");
      case 6 -> CobbleHuntI18n.tr("moon.first_quarter");
      default -> CobbleHuntI18n.tr("moon.waxing_gibbous");
    };
  }

  public static String capitalize(String s) {
    if (s == null || s.isEmpty()) return "";
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static String idToLabel(String id) {
    if (id == null) return "";
    // Keeps only the part after the last colon and the last slash, with underscores as spaces and
    // the first letter capitalized: "minecraft:worldgen/dark_oak" gives "Dark oak".
    int i = id.lastIndexOf(':');
    String path = (i >= 0) ? id.substring(i + 1) : id;
    int slash = path.lastIndexOf('/');
    if (slash >= 0) path = path.substring(slash + 1);
    path = path.replace('_', ' ');
    return capitalize(path);
  }

  public static String biomeCondLabel(String cond) {
    if (cond == null || cond.isBlank()) return "";
    String s = cond.trim();
    if (s.startsWith("#")) {
      // The translation key uses the path after the namespace, and the fallback label drops a
      // leading "is_": "#minecraft:is_ocean" falls back to "Ocean".
      String path = s.substring(s.indexOf(':') + 1);
      // Without a translation, fall back to a label derived from the tag path.
      return CobbleHuntI18n.trOr("biome_tag." + path,
          capitalize(path.replaceFirst("^is_", "").replace('_', ' ')));
    }
    return biomeName(s);
  }

  /** Libellé compact d’une liste de tags biome, en retirant les biomes exclus par la configuration. */
  public static String biomeCondList(java.util.List<String> conds) {
    if (conds == null || conds.isEmpty()) return "";
    var excluded = CobbleHuntConfig.getExcludedBiomes();
    var out = new java.util.ArrayList<String>();
    for (String c : conds) {
      // Excluded conditions are skipped, and duplicate labels are kept once in first-seen order.
      if (isExcludedBiomeCond(c, excluded)) continue;
      String label = biomeCondLabel(c);
      if (!label.isBlank() && !out.contains(label)) out.add(label);
    }
    return String.join(", ", out);
  }

  private static boolean isExcludedBiomeCond(String cond, java.util.Set<String> excluded) {
    if (cond == null || excluded.isEmpty()) return false;
    // Comparison is case-insensitive with a leading "#" removed, and a whole namespace in the
    // exclusion set excludes every id in it.
    String s = cond.trim().toLowerCase(java.util.Locale.ROOT);
    if (s.startsWith("#")) s = s.substring(1);
    if (excluded.contains(s)) return true;
    int colon = s.indexOf(':');
    return colon > 0 && excluded.contains(s.substring(0, colon));
  }

  public static String blockCondLabel(String cond) {
    if (cond == null || cond.isBlank()) return "";
    String s = cond.trim();
    if (s.startsWith("#")) {
      // Tags keep the path after the namespace, with underscores and slashes shown as spaces.
      return capitalize(s.substring(s.indexOf(':') + 1).replace('_', ' ').replace('/', ' '));
    }
    return blockName(s);
  }

  public static String structureCondLabel(String cond) {
    if (cond == null || cond.isBlank()) return "";
    // Only the "#" is stripped here; idToLabel then removes the namespace and path prefix.
    String s = cond.startsWith("#") ? cond.substring(1) : cond;
    return idToLabel(s);
  }

  public static String presetLabel(String preset) {
    // Null means no label: blank, natural and wild presets are not shown.
    if (preset == null || preset.isBlank()) return null;
    String p = preset.trim().toLowerCase(java.util.Locale.ROOT);
    if (p.equals("natural") || p.equals("wild")) return null;
    return CobbleHuntI18n.trOr("preset." + p, idToLabel(p));
  }

  public static String timeRangeLabel(String timeRange) {
    if (timeRange == null || timeRange.isBlank()) return CobbleHuntI18n.tr("time.any");
    String t = timeRange.trim().toLowerCase(java.util.Locale.ROOT);
    // Ranges without a translation are shown capitalized as given.
    return CobbleHuntI18n.trOr("time." + t, capitalize(t));
  }
}
