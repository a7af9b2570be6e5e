// Stand-in for Minecraft's KeyBinding (class_304): a key code and the presses not yet consumed.
package net.minecraft;

public class class_304 {
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
    }

    public int getCode() { return code; }

    /** The host calls this when the bound key goes down with no screen open. */
    public void press() {
        timesPressed++;
    }

    /** wasPressed: consumes one press */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
