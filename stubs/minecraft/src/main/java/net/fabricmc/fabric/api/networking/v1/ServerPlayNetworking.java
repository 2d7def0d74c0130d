/* Stand-in for Fabric API's ServerPlayNetworking, written from CobbleHunt's calls. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadBus;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** The player is connected and its client registered a receiver for that id. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return player.isConnected() && PayloadBus.hasReceiver(type.comp_2242());
    }

    /** Encodes with the codec registered for the payload's type; the client decodes it with its own. */
    public static void send(class_3222 player, class_8710 payload) {
        PayloadBus.send(player, payload);
    }
}
