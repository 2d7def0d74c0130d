/*
 * Checks newestVersionAfter, which takes the current version and a JSON list of versions and
 * returns the highest qualifying newer version, or empty.
 */
package fr.pribevan.cobblehunt.update;

import static fr.pribevan.cobblehunt.update.UpdateVersionSelector.newestVersionAfter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class UpdateVersionSelectorTest {
    private static final String VERSIONS = """
            [{"version_number": "3.0.0", "status": "unlisted", "version_type": "release"},
             {"version_number": "2.0.0", "status": "listed", "version_type": "Alpha"},
             {"version_number": "latest", "status": "listed", "version_type": "release"},
             {"version_number": "0.9.0", "status": "listed", "version_type": "release"},
             {"version_number": "1.1.0", "status": "listed", "version_type": "release"},
             {"version_number": "1.2.0", "status": "listed", "version_type": "beta"},
             {"version_number": "1.1.5", "status": "listed"}]""";

    @Test
    void highestNewerListedSemanticNonAlphaVersionWins() {
        // From 1.0.0: 3.0.0 is unlisted, 2.0.0 is alpha (written "Alpha"), "latest" is not
        // semantic and 0.9.0 is older, which leaves 1.1.0, 1.1.5 and 1.2.0; 1.2.0 is the highest
        // and wins even though it is a beta.
        assertEquals(Optional.of("1.2.0"), newestVersionAfter("1.0.0", VERSIONS));
        assertEquals(Optional.empty(), newestVersionAfter("1.2.0", VERSIONS), "only older or skipped versions left");
        assertEquals(Optional.empty(), newestVersionAfter("dev-build", VERSIONS), "non-semantic current version");
    }
}
