/* Stand-in for Fabric Loader's ClientModInitializer, written from CobbleHunt's calls. */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
