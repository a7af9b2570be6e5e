// Stand-in host: a vanilla Minecraft screen whose content can be added to the screen shown in its place.
package standin.host;

import net.minecraft.class_437;

public interface Vanilla {
    /** Adds this screen's vanilla content (background, labels, buttons) to {@code screen}, which is shown for it. */
    void addContent(class_437 screen);
}
