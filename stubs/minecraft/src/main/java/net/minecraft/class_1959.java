/* Stand-in for Minecraft's Biome (intermediary class_1959), written from CobbleHunt's calls: a registry value only. */
package net.minecraft;

public final class class_1959 {
}
