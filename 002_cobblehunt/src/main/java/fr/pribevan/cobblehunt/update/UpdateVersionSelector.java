/*
 * Picks the highest semantic version that is strictly newer than the current one from a JSON array
 * of release entries. An entry counts only if it is an object with status "listed", a version_type
 * other than "alpha" (any case) and a version_number that parses as a semantic version.
 */
package fr.pribevan.cobblehunt.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class UpdateVersionSelector {

    private UpdateVersionSelector() {}

    public static Optional<String> newestVersionAfter(String currentVersion, String responseJson) {
        Version current = parse(currentVersion);
        if (current == null || responseJson == null || responseJson.isBlank()) {
            return Optional.empty();
        }

        // The running maximum starts at the current version, so equal or older candidates never
        // win, and newestText stays null when nothing is newer. Example: for current 1.2.0 with
        // entries 1.1.0 and 1.3.0, the method returns "1.3.0".
        Version newest = current;
        String newestText = null;

        try {
            JsonElement root = JsonParser.parseString(responseJson);
            if (!root.isJsonArray()) return Optional.empty();

            for (JsonElement element : root.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();

                if (!object.has("status") || !"listed".equals(object.get("status").getAsString())) {
                    continue;
                }
                if (object.has("version_type")
                        && "alpha".equalsIgnoreCase(object.get("version_type").getAsString())) {
                    continue;
                }
                if (!object.has("version_number")) continue;

                String candidateText = object.get("version_number").getAsString();
                Version candidate = parse(candidateText);
                if (candidate == null) continue;

                if (candidate.compareTo(newest) > 0) {
                    newest = candidate;
                    newestText = candidateText;
                }
            }
        } catch (RuntimeException ignored) {
            // Malformed JSON or a non-string field makes getAsString throw, which drops the whole
            // result instead of skipping that one entry.
            return Optional.empty();
        }

        return Optional.ofNullable(newestText);
    }

    private static Version parse(String version) {
        if (version == null || version.isBlank()) return null;
        try {
            Version parsed = Version.parse(version.trim());
            // Non-semantic versions are rejected, so every comparison is between semantic
            // versions.
            return parsed instanceof SemanticVersion ? parsed : null;
        } catch (VersionParsingException ignored) {
            return null;
        }
    }
}
