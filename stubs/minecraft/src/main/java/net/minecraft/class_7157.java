/* Stand-in for Minecraft's CommandRegistryAccess (class_7157), written from CobbleHunt's calls (a type only). */
package net.minecraft;

public interface class_7157 {
}
