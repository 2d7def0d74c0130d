/*
 * Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634), written from
 * CobbleHunt's calls: one object per client connection, compared by identity.
 */
package net.minecraft;

public class class_634 {
}
