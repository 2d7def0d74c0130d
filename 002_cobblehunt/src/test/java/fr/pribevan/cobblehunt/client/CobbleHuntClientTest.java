/*
 * Boots singleplayer with the log captured before the game starts, then checks the client's
 * startup and its open key. The key test rewrites the config file in the game's config directory
 * at its end, which leaves the key disabled for anything run later in this JVM.
 */
package fr.pribevan.cobblehunt.client;

import static fr.pribevan.cobblehunt.GameHarness.CLIENT;
import static org.junit.jupiter.api.Assertions.*;

import fr.pribevan.cobblehunt.GameHarness;
import fr.pribevan.cobblehunt.client.gui.CobbleHuntOwoScreen;
import fr.pribevan.cobblehunt.config.CobbleHuntConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CobbleHuntClientTest {
    @BeforeAll
    static void startSingleplayer() throws Exception {
        // Must come before start, because captureLog keeps only what is written to System.err from
        // that point on.
        GameHarness.captureLog();
        GameHarness.start(true);
    }

    @Test
    void clientStartsWithItsDataKeyBindingAndSnapshotReceiver() {
        // The reload listener read the integrated server's data.
        assertTrue(GameHarness.log().contains("[CobbleHunt] Données chargées: 6 spawns"));
        class_304 key = KeyBindingHelper.find("key.cobblehunt.open");
        // Code 72 is the one the next test looks up and presses to open the screen.
        assertEquals(72, key.code());
        assertEquals("Open CobbleHunt", class_2561.method_43471(key.translationKey()).getString());
        assertEquals("CobbleHunt", class_2561.method_43471("key.category.cobblehunt").getString());
        var player = GameHarness.server.method_3760().method_14571().get(0);
        // The server can send snapshot chunks to this player only if the client registered a
        // receiver for that payload type.
        assertTrue(ServerPlayNetworking.canSend(player, ServerBridgeClient.SnapshotChunkPayload.TYPE));
    }

    @Test
    void hKeyOpensTheScreenOnATickOnlyWithoutScreenAndWhenEnabled() throws Exception {
        class_304 h = KeyBindingHelper.find(72);
        h.press();
        CLIENT.tick();
        class_437 opened = CLIENT.field_1755;
        assertInstanceOf(CobbleHuntOwoScreen.class, opened);
        h.press();
        CLIENT.tick();
        assertSame(opened, CLIENT.field_1755, "no new screen over an open one");

        // Closing the screen first leaves the disabled setting as the only reason the next press
        // opens nothing. Writing just keybindEnabled and reloading turns the key off.
        CLIENT.method_1507(null);
        Path config = FabricLoader.getInstance().getConfigDir();
        Files.writeString(config.resolve("cobblehunt.json"), "{\"keybindEnabled\": false}");
        CobbleHuntConfig.load(config);
        h.press();
        CLIENT.tick();
        assertNull(CLIENT.field_1755);
    }
}
