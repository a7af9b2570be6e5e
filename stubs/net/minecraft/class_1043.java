// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture made from a NativeImage.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1043 {
    private final class_1011 image;
    private BufferedImage awtImage;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    /** The pixels as an AWT image, for drawing. */
    public synchronized BufferedImage toAwtImage() {
        if (awtImage == null) {
            int w = image.method_4307(), h = image.method_4323();
            awtImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = image.method_4315(x, y);
                    awtImage.setRGB(x, y, (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF));
                }
            }
        }
        return awtImage;
    }
}
