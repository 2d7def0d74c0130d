// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.config.CobblemonConfig;
import com.cobblemon.mod.common.util.DataFiles;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private Cobblemon() {}

    /** Read from &lt;config dir&gt;/cobblemon/main.json when present, else the defaults. */
    public CobblemonConfig getConfig() {
        return DataFiles.config("main.json", CobblemonConfig.class, CobblemonConfig::new);
    }
}
