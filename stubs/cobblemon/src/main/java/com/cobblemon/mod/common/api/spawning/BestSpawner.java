// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.util.DataFiles;

public final class BestSpawner {
    public static final BestSpawner INSTANCE = new BestSpawner();

    private BestSpawner() {}

    /** Read from &lt;config dir&gt;/cobblemon/spawning/best-spawner-config.json when present. */
    public BestSpawnerConfig getConfig() {
        return DataFiles.config("spawning/best-spawner-config.json", BestSpawnerConfig.class, BestSpawnerConfig::new);
    }
}
