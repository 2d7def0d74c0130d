/* Stand-in for Minecraft's MatrixStack (class_4587), written from CobbleHunt's calls: drawing state only, no-op. */
package net.minecraft;

public class class_4587 {
    /** push */
    public void method_22903() {}

    /** translate */
    public void method_46416(float x, float y, float z) {}

    /** scale */
    public void method_22905(float x, float y, float z) {}

    /** pop */
    public void method_22909() {}
}
