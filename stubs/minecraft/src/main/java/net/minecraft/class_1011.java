/* Stand-in for Minecraft's NativeImage (class_1011), written from CobbleHunt's calls: PNG decoded with javax.imageio. */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final int width;
    private final int height;
    /**
     * Pixels are held in a BufferedImage rather than native memory as in Minecraft, and close only
     * drops this reference.
     */
    private BufferedImage pixels;

    private class_1011(BufferedImage pixels) {
        this.pixels = pixels;
        this.width = pixels.getWidth();
        this.height = pixels.getHeight();
    }

    /** read(InputStream): only PNG, as in Minecraft. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        byte[] data = stream.readAllBytes();
        if (data.length < 8 || !Arrays.equals(Arrays.copyOf(data, 8), PNG_SIGNATURE)) throw new IOException("Bad PNG signature");
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(data));
        if (image == null) throw new IOException("Could not decode PNG");
        return new class_1011(image);
    }

    /** getWidth */
    public int method_4307() { return width; }

    /** getHeight */
    public int method_4323() { return height; }

    /** Host side: true once closed. */
    public boolean isClosed() { return pixels == null; }

    @Override
    public void close() { pixels = null; }
}
