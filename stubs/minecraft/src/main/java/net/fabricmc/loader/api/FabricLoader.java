/* Stand-in for Fabric Loader's FabricLoader, written from CobbleHunt's calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();

    /** {@code <game dir>/config}, created when missing. */
    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    /** Instantiates the classes listed under {@code entrypoints.<key>} of every mod, in mod order. */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
