/* Stand-in for Minecraft's SynchronousResourceReloader (intermediary class_4013), written from CobbleHunt's calls. */
package net.minecraft;

public interface class_4013 extends class_3302 {
    /** reload: runs on each reload of the resources it was registered for. */
    void method_14491(class_3300 manager);
}
