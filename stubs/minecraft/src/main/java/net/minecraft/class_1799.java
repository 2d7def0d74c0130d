/* Stand-in for Minecraft's ItemStack (intermediary class_1799), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private final int count;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    /** getItem: AIR for the empty stack. */
    public class_1792 method_7909() { return item == null ? class_1802.field_8162 : item; }

    /** getCount */
    public int method_7947() { return method_7960() ? 0 : count; }

    /** isEmpty: no item, AIR, or a count of 0. */
    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }

    @Override public String toString() { return count + " " + method_7909(); }
}
