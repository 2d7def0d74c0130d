/* Stand-in for Fabric API's SimpleSynchronousResourceReloadListener, written from CobbleHunt's calls. */
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

/** Implementers supply getFabricId() and method_14491(class_3300); nothing else is abstract. */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
