/* Stand-in for Fabric API's ResourceManagerHelper, written from CobbleHunt's calls. */
package net.fabricmc.fabric.api.resource;

import net.fabricmc.fabric.impl.resource.loader.ResourceManagerHelperImpl;
import net.minecraft.class_3264;

public interface ResourceManagerHelper {
    /** SERVER_DATA listeners run when an integrated server (class_1132) loads or reloads its data. */
    void registerReloadListener(IdentifiableResourceReloadListener listener);

    static ResourceManagerHelper get(class_3264 type) {
        return ResourceManagerHelperImpl.get(type);
    }
}
