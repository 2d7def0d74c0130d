/* Stand-in for Minecraft's I18n (class_1074), written from CobbleHunt's calls. */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/**
 * Translations of the current language (class_1076) read from every assets/&lt;namespace&gt;/lang/&lt;language&gt;.json
 * on the classpath, over those of en_us; a key without entry translates to itself.
 */
public final class class_1074 {
    private static String loadedLanguage;
    private static Map<String, String> translations = Map.of();

    private class_1074() {}

    /** translate */
    public static String method_4662(String key, Object... args) {
        String value = table().get(key);
        if (value == null) return key;
        try {
            return String.format(value, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + value;
        }
    }

    /** hasTranslation */
    public static boolean method_4663(String key) {
        return table().containsKey(key);
    }

    private static synchronized Map<String, String> table() {
        String language = class_310.method_1551().method_1526().method_4669();
        if (!language.equals(loadedLanguage)) {
            // As Minecraft's LanguageManager does: en_us first, the selected language on top.
            translations = load("en_us");
            if (!language.equals("en_us")) translations.putAll(load(language));
            loadedLanguage = language;
        }
        return translations;
    }

    private static Map<String, String> load(String language) {
        Map<String, String> out = new HashMap<>();
        try {
            // Lang files are read straight from classpath assets folders, without resource packs,
            // while Minecraft fills I18n from its resource manager whenever the language or
            // resources reload.
            Enumeration<URL> roots = class_1074.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                Path assets = toPath(roots.nextElement().toURI());
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                    for (Path ns : namespaces) {
                        Path file = ns.resolve("lang").resolve(language + ".json");
                        if (!Files.isRegularFile(file)) continue;
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> e : json.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
                        } catch (RuntimeException | IOException e) {
                            System.err.println("[I18n] Skipping unreadable " + file + ": " + e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[I18n] Cannot list language files: " + e);
        }
        return out;
    }

    private static Path toPath(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // already open: Path.of below reuses it
            }
        }
        return Path.of(uri);
    }
}
