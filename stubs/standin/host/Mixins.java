// Stand-in host: the mod's screen mixins, shown in place of their target screens.
package standin.host;

import net.minecraft.class_437;

public final class Mixins {
    private Mixins() {}

    public static class_437 replace(class_437 screen) {
        return screen;
    }

    public static void afterInit(class_437 screen) {
    }
}
