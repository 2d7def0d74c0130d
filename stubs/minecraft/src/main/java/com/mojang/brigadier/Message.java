/* Stand-in for Mojang Brigadier, written from CobbleHunt's calls. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
