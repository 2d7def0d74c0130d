package fr.pribevan.cobblehunt.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.pribevan.cobblehunt.CobbleHuntMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

/** JSON file access shared by the settings classes: read with defaults, atomic write. */
final class ConfigFiles {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigFiles() {}

    /**
     * An absent file is created with the defaults. Keys missing from the file keep the field
     * initialisers of type, which must have a no-argument constructor. A malformed or empty file is
     * logged and left untouched, and the defaults are used.
     */
    static <T> T load(Path file, Class<T> type, Supplier<T> defaults) {
        if (!Files.exists(file)) {
            T value = defaults.get();
            write(file, value);
            return value;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            T value = GSON.fromJson(reader, type);
            if (value != null) return value;
            CobbleHuntMod.LOG.warn("[CobbleHunt] Fichier de configuration vide : {} (valeurs par défaut)", file);
        } catch (IOException | RuntimeException error) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Fichier de configuration illisible : {} (valeurs par défaut) : {}",
                    file, error.toString());
        }
        return defaults.get();
    }

    /** Writes to a temp file in the same directory, then renames it over the target. */
    static void write(Path file, Object value) {
        Path temporary = null;
        try {
            Path directory = file.toAbsolutePath().getParent();
            Files.createDirectories(directory);
            temporary = Files.createTempFile(directory, file.getFileName().toString(), ".tmp");
            Files.writeString(temporary, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException error) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Configuration non enregistrée : {} : {}", file, error.toString());
        } finally {
            // After a successful move the temp path no longer exists, so this deletes nothing.
            if (temporary != null) {
                try { Files.deleteIfExists(temporary); } catch (IOException ignored) { }
            }
        }
    }
}
