/* Stand-in for Minecraft's PlayerAssociatedNetworkHandler (intermediary class_5629), written from CobbleHunt's calls. */
package net.minecraft;

public interface class_5629 {
    /** getPlayer */
    class_3222 method_32311();
}
