/*
 * Stand-in for Fabric API's networking internals, written from CobbleHunt's calls: the S2C payload
 * codecs keyed by payload type object, the client's global receivers keyed by type object, and
 * in-JVM delivery (encode with the sender's codec, decode with each receiver's codec, handle on the
 * client thread).
 */
package net.fabricmc.fabric.impl.networking;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PayloadBus {
    private static final Logger LOG = LoggerFactory.getLogger("fabric-networking");
    private static final Map<class_8710.class_9154<?>, class_9139<? super class_9129, ?>> S2C = new IdentityHashMap<>();
    private static final Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> RECEIVERS = new IdentityHashMap<>();
    private static final ClientPlayNetworking.Context CONTEXT = class_310::method_1551;

    private PayloadBus() {}

    /** Each type object is kept; registering the same object twice throws, as in Fabric. */
    public static synchronized <T extends class_8710> class_8710.class_9155<? super class_9129, T> registerS2C(
            class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec) {
        if (S2C.containsKey(type)) throw new IllegalArgumentException("Packet type " + type + " is already registered!");
        S2C.put(type, codec);
        return new class_8710.class_9155<>(type, codec);
    }

    public static synchronized boolean registerReceiver(class_8710.class_9154<?> type, ClientPlayNetworking.PlayPayloadHandler<?> handler) {
        if (!S2C.containsKey(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.comp_2242() + "\" for play s2c");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True when the client registered a receiver for a type with an equal id. */
    public static synchronized boolean hasReceiver(class_2960 id) {
        // Receivers here are global, not per player, so any connected player counts as able to
        // receive once one client registered a matching id; Fabric checks the channels that the
        // player's own client announced.
        return RECEIVERS.keySet().stream().anyMatch(type -> type.comp_2242().equals(id));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(class_3222 player, class_8710 payload) {
        class_8710.class_9154<?> type = payload.method_56479();
        class_9139 codec;
        List<Map.Entry<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>>> targets;
        synchronized (PayloadBus.class) {
            codec = S2C.get(type);
            targets = RECEIVERS.entrySet().stream().filter(e -> e.getKey().comp_2242().equals(type.comp_2242()))
                    .map(e -> Map.<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>>entry(e.getKey(), e.getValue()))
                    .toList();
        }
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type " + type.comp_2242());
        class_9129 out = new class_9129();
        codec.encode(out, payload);
        byte[] bytes = out.toByteArray();
        if (!player.isConnected()) return;
        for (Map.Entry<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> target : targets) {
            class_9139 decoder;
            synchronized (PayloadBus.class) {
                decoder = S2C.get(target.getKey());
            }
            Object decoded;
            try {
                class_9129 in = new class_9129(bytes);
                decoded = decoder.decode(in);
                if (in.readableBytes() > 0) {
                    throw new IllegalStateException("Packet " + type.comp_2242() + " was larger than expected, found "
                            + in.readableBytes() + " bytes extra");
                }
            } catch (RuntimeException e) {
                LOG.error("Client could not decode payload {}", type.comp_2242(), e);
                continue;
            }
            ClientPlayNetworking.PlayPayloadHandler handler = target.getValue();
            class_310.method_1551().execute(() -> handler.receive((class_8710) decoded, CONTEXT));
        }
    }
}
