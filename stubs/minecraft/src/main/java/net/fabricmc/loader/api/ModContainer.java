/* Stand-in for Fabric Loader's ModContainer, written from CobbleHunt's calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The mod's root: the classes folder, or the root of its jar opened as a zip file system. */
    List<Path> getRootPaths();
}
