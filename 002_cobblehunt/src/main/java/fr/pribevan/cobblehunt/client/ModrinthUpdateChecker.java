/*
 * On each connection join for which client.method_1496() is false, fetches the project's version
 * list from the Modrinth API on the HTTP client's async threads. UpdateVersionSelector picks the
 * newest version after the installed one, and a chat message with a link is posted. A cache of the
 * last successful answer, an in-flight flag and a set of already announced versions stop joins
 * from repeating requests or messages. The chat write is moved to the client thread and dropped if
 * the connection changed meanwhile.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.update.UpdateVersionSelector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Asynchronously checks Modrinth's API when joining a multiplayer server (results
 * are cached for a while) and posts a clickable chat notification only when a
 * newer compatible version exists.
 */
@Environment(EnvType.CLIENT)
public final class ModrinthUpdateChecker {
    private static final String PROJECT_ID = "CMpZjkLn";
    private static final String PROJECT_URL = "https://modrinth.com/mod/cobblehunt";
    /**
     * The cobblehunt.modrinth.api system property can replace the API base; the project path and
     * the fixed filter query are appended to whichever base is used.
     */
    private static final URI VERSIONS_API = URI.create(
            System.getProperty("cobblehunt.modrinth.api", "https://api.modrinth.com")
                    + "/v2/project/" + PROJECT_ID + "/version"
                    + "?loaders=%5B%22fabric%22%5D&game_versions=%5B%221.21.1%22%5D"
                    + "&include_changelog=false");
    /**
     * Example: after a successful check at minute 0, a join at minute 14 reuses the answer, and a
     * join at minute 15 or later sends a new request.
     */
    private static final long CACHE_MILLIS = Duration.ofMinutes(15).toMillis();
    /**
     * Allows one request at a time. A join that arrives while a request is pending returns at once
     * and does not wait for that result.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();
    /**
     * Held for the life of the process, so each version is announced at most once unless
     * notifyPlayer gives it back when the connection changed.
     */
    private static final Set<String> NOTIFIED_VERSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Redirects are not followed, so a redirect response fails the status-200 check and counts as
     * unavailable.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Written from the HTTP completion thread and read on join, hence volatile.
     */
    private static volatile CachedResult cachedResult;

    private ModrinthUpdateChecker() {
    }

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!client.method_1496()) {
                checkOnJoin(client, handler);
            }
        });
    }

    private static void checkOnJoin(class_310 client, class_634 connection) {
        long now = System.currentTimeMillis();
        CachedResult cached = cachedResult;
        // A fresh cached answer is used without a request. A cached null means no newer version,
        // and nothing is shown.
        if (cached != null && now - cached.checkedAtMillis < CACHE_MILLIS) {
            if (cached.newerVersion != null) {
                notifyPlayer(client, connection, cached.newerVersion);
            }
            return;
        }
        // Only the caller that flips the flag from false to true sends the request.
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }

        String currentVersion = currentVersion();
        HttpRequest request = HttpRequest.newBuilder(VERSIONS_API)
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json")
                .header("User-Agent", "CobbleHunt/" + currentVersion
                        + " (https://modrinth.com/mod/cobblehunt)")
                .GET()
                .build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, error) -> {
                    try {
                        // An exception, a null response or any status other than 200 is logged at
                        // debug level and leaves the cache untouched, so the next join tries
                        // again.
                        if (error != null || response == null || response.statusCode() != 200) {
                            CobbleHuntMod.LOG.debug("[CobbleHunt] Contrôle de mise à jour Modrinth indisponible", error);
                            return;
                        }
                        String newerVersion = UpdateVersionSelector
                                .newestVersionAfter(currentVersion, response.body())
                                .orElse(null);
                        // Only successful responses are cached, including the answer that no newer
                        // version exists.
                        cachedResult = new CachedResult(System.currentTimeMillis(), newerVersion);
                        if (newerVersion != null) {
                            notifyPlayer(client, connection, newerVersion);
                        }
                    } finally {
                        // Cleared in finally, so a throwing selector or notifier cannot block
                        // later checks.
                        IN_FLIGHT.set(false);
                    }
                });
    }

    private static void notifyPlayer(class_310 client, class_634 connection, String latestVersion) {
        // The version is recorded before the client-thread task is queued, so two
        // near-simultaneous calls cannot both post it.
        if (!NOTIFIED_VERSIONS.add(latestVersion)) {
            return;
        }
        client.execute(() -> {
            // Avoid adding updater text to the chat of a different server/session.
            if (client.method_1562() != connection || client.method_1496()) {
                NOTIFIED_VERSIONS.remove(latestVersion);
                return;
            }
            String currentVersion = currentVersion();
            // The link text is translatable and carries PROJECT_URL and a second translatable text
            // in its style.
            class_2561 link = class_2561.method_43471("cobblehunt.update.modrinth").method_27694(style -> style
                    .method_10977(class_124.field_1075)
                    .method_30938(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11749, PROJECT_URL))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43471("cobblehunt.update.open_modrinth"))));
            // The translation gets three arguments in order: the installed version, the newer
            // version and the link.
            class_2561 message = class_2561.method_43469("cobblehunt.update.available",
                    class_2561.method_43470(currentVersion).method_27692(class_124.field_1061),
                    class_2561.method_43470(latestVersion).method_27692(class_124.field_1060),
                    link);
            client.field_1705.method_1743().method_1812(message);
        });
    }

    /**
     * Yields "unknown" when the cobblehunt container is not found. That value then goes into the
     * User-Agent and is the base version handed to the selector.
     */
    private static String currentVersion() {
        return FabricLoader.getInstance().getModContainer("cobblehunt")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Time of the last successful check and the newer version found then, or null when there was
     * none.
     */
    @Environment(EnvType.CLIENT)
    private record CachedResult(long checkedAtMillis, String newerVersion) {
    }
}
