/*
 * Stand-in for Minecraft's IntegratedServer (intermediary class_1132), written from CobbleHunt's
 * calls: a singleplayer server that also runs the SERVER_DATA reload listeners registered through
 * Fabric's ResourceManagerHelper, each time its data is loaded (before the server events fire).
 */
package net.minecraft;

import java.nio.file.Path;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.impl.resource.loader.ResourceManagerHelperImpl;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    public class_1132(Path worldDir) {
        super(worldDir);
    }

    @Override
    protected void onDataLoaded(class_6860 resources) {
        for (IdentifiableResourceReloadListener listener : ResourceManagerHelperImpl.get(class_3264.field_14190).listeners()) {
            if (listener instanceof class_4013 synchronous) synchronous.method_14491(resources);
        }
    }
}
