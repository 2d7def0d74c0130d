/* Stand-in for Minecraft's Structure (intermediary class_3195), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_3195 {
    private final class_6885<class_1959> biomes;

    public class_3195(class_6885<class_1959> biomes) {
        this.biomes = biomes;
    }

    /** getValidBiomes: the structure file's "biomes" (a "#tag", an id, or a list). */
    public class_6885<class_1959> method_41607() { return biomes; }
}
