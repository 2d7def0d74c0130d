/* Stand-in for Minecraft's ConfirmLinkScreen (class_407), written from CobbleHunt's calls. */
package net.minecraft;

import java.net.URI;

/** Opening only records the link the player is asked to confirm. */
public class class_407 {
    private static volatile URI lastUri;

    private class_407() {}

    /** open(parent, uri, trusted) */
    public static void method_61034(class_437 parent, URI uri, boolean trusted) { lastUri = uri; }

    /** Host side: the last link offered, or null. */
    public static URI lastOpened() { return lastUri; }
}
