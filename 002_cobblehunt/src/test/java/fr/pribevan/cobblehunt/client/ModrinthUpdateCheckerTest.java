/*
 * Serves a versions list from a local API and checks the update notice. A singleplayer join sends
 * no request. The first dedicated-server join posts exactly one chat line naming the newest listed
 * release. A rejoin shortly after sends no second request and adds no message.
 */
package fr.pribevan.cobblehunt.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pribevan.cobblehunt.GameHarness;
import fr.pribevan.cobblehunt.stubs.modrinth.ModrinthVersionApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModrinthUpdateCheckerTest {
    private static final class_310 CLIENT = GameHarness.CLIENT;

    @Test
    void multiplayerJoinAnnouncesNewerReleaseOnceAndSingleplayerAsksNothing(@TempDir Path dir) throws Exception {
        // The 9.0.0 entry is an alpha, so an expected notice naming 1.1.0 shows that only
        // release-type versions are offered.
        Path versions = Files.writeString(dir.resolve("versions.json"), """
                [{"version_number": "9.0.0", "version_type": "alpha", "status": "listed",
                  "loaders": ["fabric"], "game_versions": ["1.21.1"]},
                 {"version_number": "1.1.0", "version_type": "release", "status": "listed",
                  "loaders": ["fabric"], "game_versions": ["1.21.1"]}]""");
        try (ModrinthVersionApi.Running api = ModrinthVersionApi.start(0, versions)) {
            // Must be set before boot, which runs the entrypoints that load the checker.
            System.setProperty("cobblehunt.modrinth.api", api.baseUrl()); // read when the checker loads
            GameHarness.boot(false);
            class_1132 singleplayer = new class_1132(Files.createDirectories(dir.resolve("sp")));
            singleplayer.start();
            // A request from this join would still be pending at the next one, which then sends none.
            CLIENT.joinServer(singleplayer);
            CLIENT.tick();
            GameHarness.server.start();
            CLIENT.joinServer(GameHarness.server);
            List<String> expected = List.of("A CobbleHunt update is available: 1.0.0 → 1.1.0. Download on Modrinth");
            // Ticks for up to 5 s until a chat line appears; the list must then hold exactly the
            // one notice.
            tickWhile(() -> chat().isEmpty(), 5000);
            assertEquals(expected, chat());

            CLIENT.joinServer(GameHarness.server); // within 15 minutes
            // Waits up to 1 s for a second request. The count staying at 1 and the chat staying
            // unchanged show that the rejoin skipped the check.
            tickWhile(() -> api.requests().get() == 1, 1000);
            assertEquals(expected, chat());
            assertEquals(1, api.requests().get());
        }
    }

    private static List<String> chat() {
        return CLIENT.field_1705.method_1743().messages().stream().map(class_2561::getString).toList();
    }

    /**
     * Ticks until the condition turns false or the time runs out, then ticks once more however the
     * loop ended.
     */
    private static void tickWhile(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            CLIENT.tick();
            Thread.sleep(20);
        }
        CLIENT.tick();
    }
}
