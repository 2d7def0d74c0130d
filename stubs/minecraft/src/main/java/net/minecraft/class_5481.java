/* Stand-in for Minecraft's OrderedText (class_5481), written from CobbleHunt's calls. */
package net.minecraft;

/** One laid-out line; host side: {@link #asString()} gives its characters. */
@FunctionalInterface
public interface class_5481 {
    String asString();
}
