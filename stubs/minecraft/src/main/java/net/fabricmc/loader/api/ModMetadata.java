/* Stand-in for Fabric Loader's ModMetadata, written from CobbleHunt's calls. */
package net.fabricmc.loader.api;

public interface ModMetadata {
    String getId();

    Version getVersion();

    String getName();
}
