// Stand-in for Minecraft's NativeImage (class_1011): pixels in ABGR.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() { return width; }
    public int method_4323() { return height; }

    /** getColor (ABGR) */
    public int method_4315(int x, int y) { return pixels[y * width + x]; }

    /** setColor (ABGR) */
    public void method_4305(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /**
     * Frees nothing in this stub, unlike Minecraft, where closing releases the image's native
     * memory.
     */
    @Override
    public void close() {}
}
