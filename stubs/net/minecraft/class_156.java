// Stand-in for Minecraft's Util (class_156): opening a URL prints it (and remembers it) instead of starting a browser.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_156 {
    /** Every URL the game was asked to open, in order. */
    public static final List<String> OPENED_URLS = new CopyOnWriteArrayList<>();

    public static class_158 method_668() {
        return new class_158();
    }

    /** The operating system, which opens URLs. */
    public static class class_158 {
        public void method_670(String url) {
            OPENED_URLS.add(url);
            System.out.println("[Host] Would open in the browser: " + url);
        }
    }
}
