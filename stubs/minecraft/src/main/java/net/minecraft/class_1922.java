/* Stand-in for Minecraft's BlockView (intermediary class_1922), written from CobbleHunt's calls: a type only. */
package net.minecraft;

public interface class_1922 {
}
