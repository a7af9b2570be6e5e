// Stand-in for Minecraft's MultilineText (class_5489): text wrapped at a width, drawn centred line by line.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5489 {
    private final class_327 textRenderer;
    private final List<String> lines;

    private class_5489(class_327 textRenderer, List<String> lines) {
        this.textRenderer = textRenderer;
        this.lines = lines;
    }

    /** create: wraps at word boundaries, carrying the formatting codes on to the next line */
    public static class_5489 method_30890(class_327 textRenderer, class_2561 text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "", codes = "";
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? codes + word : line + " " + word;
                if (!line.isEmpty() && textRenderer.method_1727(candidate) > width) {
                    lines.add(line);
                    codes = formatting(codes + line);
                    candidate = codes + word;
                }
                line = candidate;
            }
            lines.add(line);
            codes = "";
        }
        return new class_5489(textRenderer, lines);
    }

    /** The § codes in force at the end of a text. */
    private static String formatting(String text) {
        String codes = "";
        for (int i = text.indexOf('§'); i >= 0 && i + 1 < text.length(); i = text.indexOf('§', i + 2)) {
            char c = Character.toLowerCase(text.charAt(i + 1));
            codes = "0123456789abcdefr".indexOf(c) >= 0 ? "§" + c : codes + "§" + c;
        }
        return codes;
    }

    /** drawCenterWithShadow: returns the y below the last line */
    public int method_30888(class_332 context, int centerX, int y) {
        for (String line : lines) {
            context.method_25300(textRenderer, line, centerX, y, 0xFFFFFF);
            y += 9;
        }
        return y;
    }
}
