/* Stand-in for Minecraft's VoxelShape (intermediary class_265), written from CobbleHunt's calls: a union of boxes. */
package net.minecraft;

import java.util.List;

public final class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** Host: a box in sixteenths of a block, like Block.createCuboidShape. */
    public static class_265 ofPixels(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new class_265(List.of(new class_238(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16)));
    }

    /** Host: this shape plus another one's boxes. */
    public class_265 union(class_265 other) {
        return new class_265(java.util.stream.Stream.concat(boxes.stream(), other.boxes.stream()).toList());
    }

    /** isEmpty */
    public boolean method_1110() { return boxes.isEmpty(); }

    /** getBoundingBox; throws for an empty shape, as Minecraft does. */
    public class_238 method_1107() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return boxes.stream().reduce(class_238::method_991).orElseThrow();
    }

    /** Host: one of the boxes covers the whole unit cube. */
    public boolean isFullCube() {
        return boxes.stream().anyMatch(b -> b.field_1323 <= 0 && b.field_1322 <= 0 && b.field_1321 <= 0
                && b.field_1320 >= 1 && b.field_1325 >= 1 && b.field_1324 >= 1);
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
