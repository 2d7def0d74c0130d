/*
 * Stand-in for Fabric Loader's FabricLoaderImpl, written from CobbleHunt's calls. Mods are the
 * classpath roots holding a fabric.mod.json (a classes folder, or a jar opened as a zip file
 * system), plus the built-in "minecraft" 1.21.1 whose root is this stand-in's own root.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private Map<String, Mod> mods;

    private FabricLoaderImpl() {}

    /** Host: sets the game directory (the config dir follows it). */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    @Override public Path getGameDir() { return gameDir; }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create config dir " + dir, e);
        }
        return dir;
    }

    @Override public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods().get(id)); }
    @Override public Collection<ModContainer> getAllMods() { return Collections.unmodifiableCollection(mods().values()); }
    @Override public boolean isModLoaded(String id) { return mods().containsKey(id); }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods().values()) {
            JsonElement list = mod.json.has("entrypoints") ? mod.json.getAsJsonObject("entrypoints").get(key) : null;
            if (list == null) continue;
            JsonArray entries = list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
            if (!list.isJsonArray()) entries.add(list);
            for (JsonElement entry : entries) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Only a plain class name with a no-argument constructor works here, and any
                    // adapter field is ignored; Fabric's default adapter also accepts Class::field
                    // and Class::method references and other language adapters.
                    Class<?> cls = Class.forName(name, true, classLoader());
                    out.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new RuntimeException("Exception while loading entries for entrypoint '" + key
                            + "' provided by '" + mod.id + "': " + name, e);
                }
            }
        }
        return out;
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : FabricLoaderImpl.class.getClassLoader();
    }

    private synchronized Map<String, Mod> mods() {
        if (mods != null) return mods;
        Map<String, Mod> found = new LinkedHashMap<>();
        try {
            JsonObject minecraft = new JsonObject();
            minecraft.addProperty("id", "minecraft");
            minecraft.addProperty("version", "1.21.1");
            minecraft.addProperty("name", "Minecraft");
            // The built-in minecraft entry always reports 1.21.1 and uses this stub's own code
            // location as its root, while Fabric Loader detects the game jar and also lists
            // built-in mods such as java and fabricloader.
            found.put("minecraft", new Mod(minecraft, rootOf(FabricLoaderImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI(), false)));
            // Mods are found only as fabric.mod.json resources on the classpath, with no mods
            // folder scan and no nested jars, unlike Fabric Loader.
            Enumeration<URL> urls = classLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                JsonObject json;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                Mod mod = new Mod(json, rootOf(url.toURI(), true));
                found.putIfAbsent(mod.id, mod);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mod discovery failed", e);
        }
        return mods = found;
    }

    /** The root of a classes folder or jar, given a URL inside it (or the location itself). */
    private static Path rootOf(URI uri, boolean insideRoot) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            String spec = uri.getRawSchemeSpecificPart();
            Path jar = Path.of(URI.create(spec.substring(0, spec.indexOf("!/"))));
            return zipRoot(jar);
        }
        Path path = Path.of(uri);
        if (insideRoot) return path.getParent();
        return Files.isDirectory(path) ? path : zipRoot(path);
    }

    private static Path zipRoot(Path jar) throws IOException {
        try {
            return FileSystems.newFileSystem(jar).getPath("/");
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(URI.create("jar:" + jar.toUri())).getPath("/");
        }
    }

    private static final class Mod implements ModContainer, ModMetadata {
        final JsonObject json;
        final String id;
        final Version version;
        final List<Path> roots;

        Mod(JsonObject json, Path root) {
            this.json = json;
            this.id = json.get("id").getAsString();
            String text = json.has("version") ? json.get("version").getAsString() : "";
            Version parsed;
            try {
                parsed = Version.parse(text);
            } catch (VersionParsingException e) {
                parsed = new VersionParser.Str(text);
            }
            this.version = parsed;
            this.roots = List.of(root);
        }

        @Override public ModMetadata getMetadata() { return this; }
        @Override public List<Path> getRootPaths() { return roots; }
        @Override public String getId() { return id; }
        @Override public Version getVersion() { return version; }
        @Override public String getName() { return json.has("name") ? json.get("name").getAsString() : id; }
        @Override public String toString() { return id + " " + version.getFriendlyString(); }
    }
}
