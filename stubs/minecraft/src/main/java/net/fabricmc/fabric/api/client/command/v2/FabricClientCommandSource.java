/* Stand-in for Fabric API's FabricClientCommandSource, written from CobbleHunt's calls (a type argument only). */
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_310;

public interface FabricClientCommandSource {
    class_310 getClient();
}
