/* Stand-in for Minecraft's PlayerManager (intermediary class_3324), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** getPlayerList: the connected players, in joining order. */
    public List<class_3222> method_14571() { return Collections.unmodifiableList(players); }

    /** Host */
    public void add(class_3222 player) { players.add(player); }

    /** Host */
    public void remove(class_3222 player) { players.remove(player); }
}
