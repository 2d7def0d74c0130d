/* Stand-in for Minecraft's Screen (class_437), written from CobbleHunt's calls. */
package net.minecraft;

public abstract class class_437 {
    private static volatile boolean controlDown;
    protected final class_2561 field_22785;
    /** client, width, height: set by init */
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** init(client, width, height): called by setScreen. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    /** init() */
    protected void method_25426() {}

    /** removed(): the screen was replaced or closed. */
    public void method_25432() {}

    /** render */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}

    /** mouseClicked */
    public boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    /** keyPressed: escape (256) closes the screen. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return false;
    }

    /** charTyped */
    public boolean method_25400(char chr, int modifiers) { return false; }

    /** close */
    public void method_25419() {
        if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    /** hasControlDown */
    public static boolean method_25441() { return controlDown; }

    /** Host side: whether a Control key is held. */
    public static void setControlDown(boolean down) { controlDown = down; }
}
