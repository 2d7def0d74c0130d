/* Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    /** server */
    public final MinecraftServer field_13995;
    /** networkHandler */
    public final class_3244 field_13987;
    private final String name;
    private final UUID uuid;
    private volatile boolean connected = true;

    public class_3222(MinecraftServer server, String name, UUID uuid) {
        this.field_13995 = server;
        this.name = name;
        this.uuid = uuid;
        this.field_13987 = new class_3244(this);
    }

    /** getUuid */
    public UUID method_5667() { return uuid; }

    /** Host: the player's name. */
    public String name() { return name; }

    /** Host: still connected to its server. */
    public boolean isConnected() { return connected; }

    /** Host: called when the player leaves. */
    public void markDisconnected() { connected = false; }

    @Override public String toString() { return "ServerPlayerEntity[" + name + "]"; }
}
