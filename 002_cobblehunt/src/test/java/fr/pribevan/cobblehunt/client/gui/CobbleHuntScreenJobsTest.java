/*
 * Runs the screen on a dedicated server with the bridge active, in declared order on one screen.
 * It covers list sections and keyboard navigation, the disk cache of finished setups across a
 * rejoin, the clipboard buttons and diagnostic report, display modes with the data-source tooltip,
 * and the support panel. Debug logging for the mod's logger is switched on and the log captured
 * before the game starts. The second test reads the cache's restore message from that log.
 */
package fr.pribevan.cobblehunt.client.gui;

import static fr.pribevan.cobblehunt.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_407;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One screen on a dedicated server (bridge active), used in order: list and keys, disk cache, copy, settings, support. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CobbleHuntScreenJobsTest {
    /**
     * Logged when a setup is read back from the disk cache. Counting it tells a disk read apart
     * from a fresh computation.
     */
    private static final String RESTORED = "Setup restauré du cache disque pour pikachu";

    @BeforeAll
    static void joinDedicatedServer() throws Exception {
        System.setProperty("org.slf4j.simpleLogger.log.cobblehunt", "debug");
        captureLog();
        start(false);
        CLIENT.runCommand("/cobblehunt");
        settle();
    }

    @Test
    @Order(1)
    void favouritesRecentHistoryAndKeysDriveTheList() throws Exception {
        CLIENT.click(find("Spawns"));
        CLIENT.click(find("Pikachu"));
        CLIENT.click(find("Mew"));
        settle();
        // Visiting Pikachu then Mew lists them under RECENT, most recent first. Favoriting Mew
        // below moves it out of RECENT and into FAVORITES with a star.
        assertTrue(dump().contains("RECENT (2)\nClear\nMew\nPikachu\nALL SPECIES (3)\n"), dump());
        CLIENT.click(find("Add to favorites"));
        settle();
        assertTrue(dump().contains("FAVORITES (1)\n★ Mew\nRECENT (1)\nClear\nPikachu\n"), dump());

        CLIENT.pressKey(265, 0); // up from the first row wraps to the last
        settle();
        assertNotNull(find("RAICHU SPAWN DATA"), dump());
        CLIENT.pressKey(264, 0); // down from the last wraps to the first
        settle();
        assertNotNull(find("MEW SPAWN DATA"), dump());
        // Key 257 switches from the spawn data to the setup view: the SPAWN DATA header disappears
        // and the Method label appears.
        CLIENT.pressKey(257, 0);
        settle();
        assertNull(find("SPAWN DATA"), dump());
        assertNotNull(find("Method:"), dump());

        CLIENT.pressKey(70, 2); // ctrl+f, the clicks above took the focus off the search box
        CLIENT.type("rai");
        settle();
        assertTrue(dump().contains("RESULTS (1)\nRaichu\n"), dump());
        // Three presses empty the three-letter search text, so the next test starts from the
        // unfiltered list.
        for (int i = 0; i < 3; i++) CLIENT.pressKey(259, 0);
    }

    @Test
    @Order(2)
    void finishedSetupIsSavedRestoredOnTheNextJoinAndRecalculated() throws Exception {
        CLIENT.click(find("Pikachu"));
        waitFor(() -> find("SETUPS BY YIELD") != null, 400);
        // Finished setups are written as .json.gz files under the game directory. The wait ends
        // once the first file exists.
        Path setups = gameDir.resolve(".cobblehunt-cache/setups");
        waitFor(() -> !files(setups).isEmpty(), 400);
        // The first computation restores nothing, so the single restore counted later must come
        // from the rejoin.
        assertFalse(log().contains(RESTORED));

        CLIENT.disconnect();
        CLIENT.tick();
        CLIENT.joinServer(server);
        CLIENT.runCommand("/cobblehunt");
        settle();
        CLIENT.click(find("Pikachu"));
        waitFor(() -> log().contains(RESTORED) && find("SETUPS BY YIELD") != null, 400);

        // Setting every file's time to 0 lets the wait below detect a rewrite as any later
        // modification time.
        for (Path file : files(setups)) Files.setLastModifiedTime(file, FileTime.fromMillis(0));
        CLIENT.click(find("Settings"));
        CLIENT.click(find("Recalculate setups"));
        assertNotNull(find("Recalculation requested"), dump());
        waitFor(() -> files(setups).stream().anyMatch(file -> file.toFile().lastModified() > 0), 400);
        waitFor(() -> find("SETUPS BY YIELD") != null, 400);
        // Exactly one restore in the whole log shows the recalculation computed and rewrote the
        // setup rather than reading the file again.
        assertEquals(1, log().split(RESTORED, -1).length - 1, "read from disk again");
    }

    @Test
    @Order(3)
    void copyButtonsFillTheClipboardAndTheReportShowsTheActiveBridge() throws Exception {
        CLIENT.click(find("Copy setup"));
        // Copy setup puts a text block starting with the species, method and share lines on the
        // clipboard.
        assertTrue(CLIENT.field_1774.clipboard().startsWith("CobbleHunt setup: Pikachu\nMethod: PokéSnack\nShare: "),
                CLIENT.field_1774.clipboard());
        settle();
        assertNotNull(find("Copied!"));
        CLIENT.click(find("Diagnostics ("));
        settle();
        CLIENT.click(find("Copy report"));
        String report = CLIENT.field_1774.clipboard();
        assertTrue(report.startsWith("CobbleHunt diagnostic report\n"), report);
        assertTrue(report.contains("Data source: server data (bridge)\nServer bridge: active\n"), report);
        assertTrue(report.contains("Species: Pikachu (pikachu)\n"), report);
        // With no server warnings, the report ends with a single none entry.
        assertTrue(report.endsWith("Server warnings:\n- none"), report);
    }

    @Test
    @Order(4)
    void settingsSwitchDisplayModeAndShowTheServerDataSource() throws Exception {
        // The data-source tooltip shows the server's and the local Cobblemon versions and the
        // number of spawn rules the bridge sent.
        assertEquals(List.of("Results use the spawn data sent by the server's CobbleHunt bridge.\n"
                + "Server Cobblemon: 1.8.0+1.21.1\nLocal Cobblemon: 1.8.0+1.21.1\nSpawn rules: 2"),
                CLIENT.hover(find("Server data")).tooltipText());
        CLIENT.click(find("Simple"));
        settle();
        // Simple mode hides the competitors section and the diagnostics button; Detailed brings
        // both back.
        assertNull(find("COMPETITORS"), dump());
        assertNull(find("Diagnostics ("), dump());
        CLIENT.click(find("Detailed"));
        settle();
        assertNotNull(find("COMPETITORS"), dump());
        assertNotNull(find("Diagnostics ("), dump());
    }

    @Test
    @Order(5)
    void supportPanelOffersTheDonationLink() throws Exception {
        CLIENT.click(find("Support"));
        settle();
        assertNotNull(find("Enjoying CobbleHunt?"), dump());
        // Opening the support panel must close the settings panel, whose Display label disappears.
        assertNull(find("Display:"), "the settings panel closes");
        assertNull(find("Supporters"), "no supporters listed: no toggle");
        CLIENT.click(find("Donate"));
        // class_407.lastOpened gives the address the Donate click opened.
        assertEquals(URI.create("https://donate.example/cobblehunt"), class_407.lastOpened());
    }


    /**
     * Lists cached setup files. Any failure, such as the folder not existing yet, returns an empty
     * list so a waitFor keeps polling.
     */
    private static List<Path> files(Path dir) {
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(file -> file.toString().endsWith(".json.gz")).toList();
        } catch (Exception missing) {
            return List.of();
        }
    }

}
