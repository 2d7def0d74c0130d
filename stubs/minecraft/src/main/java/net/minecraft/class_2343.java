/* Stand-in for Minecraft's BlockEntityProvider (intermediary class_2343), written from CobbleHunt's calls: a marker for blocks with a block entity. */
package net.minecraft;

public interface class_2343 {
}
