/* Stand-in for Minecraft's AbstractTexture (class_1044), written from CobbleHunt's calls. */
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {}
}
