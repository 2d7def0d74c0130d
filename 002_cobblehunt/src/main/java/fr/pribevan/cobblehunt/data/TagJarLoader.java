package fr.pribevan.cobblehunt.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.pribevan.cobblehunt.CobbleHuntMod;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Lecture de secours des tags et des structures directement dans les racines
 * des mods installes ({@code data/<ns>/tags/...} et
 * {@code data/<ns>/worldgen/structure/...}), vers une {@link TagDatabase}.
 */
public final class TagJarLoader {

    private static final Gson GSON = new Gson();

    private static final String[] REGISTRIES = {
        TagDatabase.BIOME, TagDatabase.BLOCK, TagDatabase.STRUCTURE,
        TagDatabase.FLUID
    };

    private TagJarLoader() { }

    /**
     * Scanne toutes les racines des mods charges, declare leurs namespaces
     * (plus {@code minecraft}) comme valeurs autorisees puis resout la base.
     * Renvoie le nombre de fichiers lus.
     */
    public static int loadFromInstalledMods(TagDatabase db) {
        int files = 0;
        try {
            HashSet<String> installedIds = new HashSet<>();
            // Added explicitly so vanilla values pass namespaceAllowed. The allowed set holds mod
            // ids, not the data folder names scanned, so values from a folder whose name is not a
            // mod id are dropped at resolution.
            installedIds.add("minecraft");
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                installedIds.add(mod.getMetadata().getId());
                for (Path root : mod.getRootPaths()) files += loadFromRoot(db, root);
            }
            // If anything throws earlier, this call is skipped and no namespace restriction
            // applies, yet resolveAll below still runs on what was loaded.
            db.setAllowedValueNamespaces(installedIds);
        } catch (Throwable t) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Fallback tags via jars impossible: {}", t.getMessage());
        }
        db.resolveAll();
        return files;
    }

    /** Scanne une racine : fichiers {@code data/<ns>/tags/<registre>/...json} et
     *  structures. Le namespace est derive du chemin. Renvoie le nombre de
     *  fichiers lus. */
    public static int loadFromRoot(TagDatabase db, Path root) {
        int files = 0;
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return 0;
        try (Stream<Path> namespaces = Files.list(data)) {
            // 1 repertoire data par namespace
            for (Path nsDir : (Iterable<Path>) namespaces.filter(Files::isDirectory)::iterator) {
                // Separators are stripped so the folder name cannot add path segments to the id
                // prefix.
                String ns = nsDir.getFileName().toString().replace("/", "").replace("\\", "");
                for (String registry : REGISTRIES) {
                    Path tagDir = nsDir.resolve("tags").resolve(registry);
                    if (!Files.isDirectory(tagDir)) continue;
                    // An exception from this walk aborts the remaining registries and namespaces
                    // of this root; the outer catch logs it. Unreadable single files are skipped
                    // inside readTagFile instead.
                    try (Stream<Path> walk = Files.walk(tagDir)) {
                        // Un sous-chemin => un tag : prefixe du namespace.
                        for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".json"))::iterator) {
                            if (readTagFile(db, registry, ns, tagDir, p)) files++;
                        }
                    }
                }
                // filtres de biomes des structures du namespace
                files += loadStructureDir(db, ns, nsDir);
            }
        } catch (Exception e) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur lecture tags de {}: {}", root, e.getMessage());
        }
        return files;
    }

    /** Comme {@link #loadFromInstalledMods}, mais ne charge que les tags de
     *  structures et les fichiers de structures, sans resolution. Renvoie le
     *  nombre de fichiers lus. */
    public static int loadStructureDataFromInstalledMods(TagDatabase db) {
        // Neither the allowed namespaces nor resolveAll are applied here, so the caller must
        // resolve.
        int files = 0;
        try {
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                for (Path root : mod.getRootPaths()) files += loadStructureDataFromRoot(db, root);
            }
        } catch (Throwable t) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Chargement des structures via jars impossible: {}", t.getMessage());
        }
        return files;
    }

    /** Charge les tags de structures et les fichiers {@code worldgen/structure} d'une racine. */
    public static int loadStructureDataFromRoot(TagDatabase db, Path root) {
        int files = 0;
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return 0;
        try (Stream<Path> namespaces = Files.list(data)) {
            // 1 repertoire data par namespace
            for (Path nsDir : (Iterable<Path>) namespaces.filter(Files::isDirectory)::iterator) {
                String ns = nsDir.getFileName().toString().replace("/", "").replace("\\", "");
                Path tagDir = nsDir.resolve("tags").resolve(TagDatabase.STRUCTURE);
                if (Files.isDirectory(tagDir)) {
                    try (Stream<Path> walk = Files.walk(tagDir)) {
                        for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".json"))::iterator) {
                            if (readTagFile(db, TagDatabase.STRUCTURE, ns, tagDir, p)) files++;
                        }
                    }
                }
                files += loadStructureDir(db, ns, nsDir);
            }
        } catch (Exception e) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Erreur lecture structures de {}: {}", root, e.getMessage());
        }
        return files;
    }

    /** Lit {@code data/<ns>/worldgen/structure/...json} et enregistre leurs filtres
     *  {@code "biomes"} bruts (chaine ou liste). Renvoie le nombre de structures chargees. */
    private static int loadStructureDir(TagDatabase db, String ns, Path nsDir) {
        int files = 0;
        Path structDir = nsDir.resolve("worldgen").resolve("structure");
        if (!Files.isDirectory(structDir)) return 0;
        try (Stream<Path> walk = Files.walk(structDir)) {
            for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".json"))::iterator) {
                if (readStructureFile(db, ns, structDir, p)) files++;
            }
        } catch (Exception ignored) { /* lecture interrompue : on garde le compte courant */ }
        return files;
    }

    private static boolean readStructureFile(TagDatabase db, String ns, Path structDir, Path file) {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject o = GSON.fromJson(r, JsonObject.class);
            if (o == null || !o.has("biomes")) return false;
            String rel = structDir.relativize(file).toString().replace('\\', '/');
            // For example, village/plains.json under namespace foo gives "foo:village/plains".
            String structureId = ns + ":" + rel.substring(0, rel.length() - ".json".length());
            // Registered as known before the conditions are checked, so a structure whose "biomes"
            // holds no string still filters structure tags as known while returning false. Files
            // without "biomes" are never registered.
            db.addKnownIds(TagDatabase.STRUCTURE, List.of(structureId));
            ArrayList<String> conditions = new ArrayList<>();
            JsonElement biomes = o.get("biomes");
            if (biomes.isJsonPrimitive()) {
                conditions.add(biomes.getAsString());
            } else if (biomes.isJsonArray()) {
                for (JsonElement el : biomes.getAsJsonArray()) {
                    if (el.isJsonPrimitive()) conditions.add(el.getAsString());
                }
            }
            if (conditions.isEmpty()) return false;
            db.addRawStructureBiomes(structureId, conditions);
            return true;
        } catch (Exception e) {
            return false;        // fichier illisible
        }
    }

    /** Lit un fichier tag et l'ajoute a {@code db} sous le namespace donne.
     *  Valeurs acceptees : chaine, ou objet {@code {"id": ...}}. */
    private static boolean readTagFile(TagDatabase db, String registry, String ns, Path tagDir, Path file) {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject o = GSON.fromJson(r, JsonObject.class);
            if (o == null) return false;
            String rel = tagDir.relativize(file).toString().replace('\\', '/');
            // <ns>:<rel sans .json>
            String tagId = ns + ":" + rel.substring(0, rel.length() - ".json".length());
            // A non-boolean "replace" or a non-array "values" throws, and the whole file is
            // skipped.
            boolean replace = o.has("replace") && o.get("replace").getAsBoolean();
            ArrayList<String> values = new ArrayList<>();
            JsonArray arr = o.getAsJsonArray("values");
            if (arr != null) {
                for (JsonElement el : arr) {
                    if (el.isJsonPrimitive()) values.add(el.getAsString());
                    else if (el.isJsonObject() && el.getAsJsonObject().has("id")) {
                        // Only "id" is kept from object entries; their other fields are ignored.
                        values.add(el.getAsJsonObject().get("id").getAsString());
                    }
                }
            }
            // Runs even when the value list is empty, so the tag exists for hasTag. It resolves to
            // an empty set, which expand and matches report as unresolved.
            db.addRawTag(registry, tagId, values, replace);
            return true;
        } catch (Exception e) {
            return false;        // fichier illisible
        }
    }
}
