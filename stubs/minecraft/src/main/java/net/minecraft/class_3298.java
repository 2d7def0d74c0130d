/* Stand-in for Minecraft's Resource (intermediary class_3298), written from CobbleHunt's calls. */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class class_3298 {
    private final String pack;
    private final byte[] content;

    /** The content is read when the resource manager is built. */
    public class_3298(String pack, byte[] content) {
        this.pack = pack;
        this.content = content;
    }

    /** getInputStream */
    public InputStream method_14482() throws IOException {
        return new ByteArrayInputStream(content);
    }

    /** Host: the content parsed as JSON; a malformed file throws a RuntimeException. */
    public JsonElement json() {
        return JsonParser.parseString(new String(content, StandardCharsets.UTF_8));
    }

    /** Host: the name of the pack the file came from. */
    public String packName() { return pack; }

    @Override public String toString() { return "Resource[" + pack + "]"; }
}
