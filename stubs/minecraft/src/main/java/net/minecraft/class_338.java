/* Stand-in for Minecraft's ChatHud (class_338), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    private final List<class_2561> messages = new CopyOnWriteArrayList<>();

    /** addMessage */
    public void method_1812(class_2561 message) { messages.add(message); }

    /** Host side: every message added so far, oldest first. */
    public List<class_2561> messages() { return List.copyOf(messages); }
}
