/*
 * Drives the mod's screen in singleplayer as a player would, reading what is shown through the
 * harness's label dump and hover tooltips. The tests run in declared order on one open screen,
 * each starting where the previous one stopped. Search text typed in the second test is still in
 * the box for the third. The preview texture loaded in the fifth test is the one the sixth expects
 * to be released.
 */
package fr.pribevan.cobblehunt.client.gui;

import static fr.pribevan.cobblehunt.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import io.wispforest.owo.ui.component.LabelComponent;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One screen, used in order: open, search, Spawns tab, Best setup tab, structure preview, clear. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CobbleHuntOwoScreenTest {
    /**
     * Identifier of the registered preview texture: the fifth test expects it present and the
     * sixth expects it gone.
     */
    private static final class_2960 TEXTURE =
            class_2960.method_60655("cobblehunt", "structure_preview/minecraft/village_plains");

    @BeforeAll
    static void startSingleplayer() throws Exception {
        start(true);
    }

    @Test
    @Order(1)
    void commandOpensTheScreenListingTheDataSetSpecies() throws Exception {
        CLIENT.runCommand("/cobblehunt");
        settle();
        assertInstanceOf(CobbleHuntOwoScreen.class, CLIENT.field_1755);
        // The dump joins labels in tree order, so one match checks the header count and the
        // alphabetical order of all five names.
        assertTrue(dump().contains("ALL SPECIES (5)\nBulbasaur\nMagikarp\nMew\nPikachu\nRaichu\n"), dump());
    }

    @Test
    @Order(2)
    void searchFiltersTheListOrShowsNoResult() throws Exception {
        CLIENT.type("zz");
        settle();
        assertNotNull(find("No species found"), dump());
        // The two presses must remove both typed characters. Otherwise the filter would read
        // zzpika and the single Pikachu result asserted below would not appear.
        CLIENT.pressKey(259, 0);
        CLIENT.pressKey(259, 0);
        CLIENT.type("pika");
        settle();
        assertTrue(dump().contains("RESULTS (1)\nPikachu\nSpawns\n"), dump());
    }

    @Test
    @Order(3)
    void spawnsTabShowsTheSpeciesSpawnConditions() throws Exception {
        CLIENT.click(find("Pikachu"));
        CLIENT.click(find("Spawns"));
        settle();
        String shown = dump();
        assertTrue(shown.contains("PIKACHU SPAWN DATA\nWORLD SPAWNS\n"), shown);
        // The village line comes from the structure condition of a spawn rule; the texture and PNG
        // tests later use the same structure.
        assertTrue(shown.contains("  All biomes\n  ⌂ Village plains\n"), shown);
        assertTrue(shown.contains("Lv. 5-15\n  Forest\n  Day | Open sky\n  ✖ Not if: rain\n"), shown);
    }

    @Test
    @Order(4)
    void bestSetupTabShowsAFinishedSetup() throws Exception {
        CLIENT.click(find("Best setup"));
        // The setup is computed in the background, so this waits up to 300 tick-and-render rounds
        // for the result header instead of settling.
        waitFor(() -> find("SETUPS BY YIELD") != null, 300);
        String shown = dump();
        assertTrue(shown.contains("PIKACHU\n[COMMON]\nCopy setup\n"), shown);
        // The yield is shown as a percentage per spawn attempt, e.g. 83.3% for this data set's
        // best Pikachu setup.
        assertTrue(shown.contains("Yield: 83.3% per spawn attempt\n"), shown);
        assertTrue(shown.contains("CONDITIONS\nBiome\nBirch forest\nTime\nDay, clear\n"), shown);
        settle();
        assertEquals("PokéSnack spawns happen close to the snack: place it on this spot.",
                CLIENT.hover(find("Prepared floor")).tooltipText().get(0)); // a land platform keeps its tips
    }

    @Test
    @Order(5)
    void hoveringTheStructureRowShowsItsPreviewState() throws Exception {
        Path png = FabricLoader.getInstance().getConfigDir()
                .resolve("cobblehunt/structure_previews/minecraft/village_plains.png");
        Files.createDirectories(png.getParent());
        // A blank 64x32 PNG is enough, because the test checks only the preview's load states and
        // the registered texture, not its pixels.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        CLIENT.click(find("Max share")); // the setup inside a village
        settle();
        LabelComponent structure = find("Village plains");
        assertEquals(List.of("Keep hovering to load a preview", "minecraft:village_plains"),
                CLIENT.hover(structure).tooltipText());
        // The 320 ms pause between two hovers moves the tooltip from the keep-hovering hint to the
        // loading state. The wait then ends when the tooltip is gone and the id is drawn with the
        // image.
        Thread.sleep(320);
        assertEquals("Loading preview...", CLIENT.hover(structure).tooltipText().get(0));
        waitFor(() -> {
            class_332 frame = CLIENT.hover(structure);
            return frame.tooltipText().isEmpty() && frame.drawnText().contains("minecraft:village_plains");
        }, 300);
        assertNotNull(CLIENT.method_1531().get(TEXTURE));
    }

    @Test
    @Order(6)
    void settingsButtonClearsTheStructurePreviews() throws Exception {
        CLIENT.click(find("Settings"));
        CLIENT.click(find("Clear structure previews"));
        assertNotNull(find("Clearing structure previews..."));
        // Clearing completes on the next tick. Before it the in-progress text shows; after it the
        // done text shows and the texture is no longer registered.
        CLIENT.tick();
        assertNotNull(find("Structure previews cleared"));
        assertNull(CLIENT.method_1531().get(TEXTURE));
    }

}
