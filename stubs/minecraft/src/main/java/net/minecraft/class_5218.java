/* Stand-in for Minecraft's WorldSavePath (intermediary class_5218), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_5218 {
    /** ROOT */
    public static final class_5218 field_24188 = new class_5218(".");
    /** DATAPACKS */
    public static final class_5218 field_24186 = new class_5218("datapacks");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath */
    public String method_27423() { return relativePath; }

    @Override public String toString() { return "/" + relativePath; }
}
