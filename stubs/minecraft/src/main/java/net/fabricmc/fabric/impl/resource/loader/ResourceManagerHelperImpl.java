/* Stand-in for Fabric API's ResourceManagerHelperImpl, written from CobbleHunt's calls. */
package net.fabricmc.fabric.impl.resource.loader;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_3264;

import org.slf4j.LoggerFactory;

public final class ResourceManagerHelperImpl implements ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelperImpl> BY_TYPE = new EnumMap<>(class_3264.class);
    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ResourceManagerHelperImpl get(class_3264 type) {
        return BY_TYPE.computeIfAbsent(type, t -> new ResourceManagerHelperImpl());
    }

    @Override
    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        // As in Fabric, a second listener with the same id is ignored with a warning.
        if (listeners.stream().anyMatch(l -> l.getFabricId().equals(listener.getFabricId()))) {
            LoggerFactory.getLogger("fabric-resource-loader").warn("Tried to register resource reload listener {} twice!", listener.getFabricId());
            return;
        }
        listeners.add(listener);
    }

    /** Host: the registered listeners, in registration order. */
    public List<IdentifiableResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
