// Stand-in for Minecraft's TextRenderer (class_327): measures and draws text with § formatting codes in one AWT font.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.regex.Pattern;

public class class_327 {
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    /**
     * Widths and glyphs come from one AWT sans-serif 10-point font, unlike Minecraft, which
     * measures and draws with its own font's glyphs, so widths here differ from the game's.
     */
    private static final Font BASE = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private static final Font[] FONTS = {BASE, BASE.deriveFont(Font.BOLD), BASE.deriveFont(Font.ITALIC), BASE.deriveFont(Font.BOLD | Font.ITALIC)};
    private static final FontMetrics[] METRICS = new FontMetrics[4];
    private static final Pattern CODE = Pattern.compile("§.?");

    static {
        Graphics2D g = prepare(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics());
        for (int i = 0; i < 4; i++) METRICS[i] = g.getFontMetrics(FONTS[i]);
        g.dispose();
    }

    /** Sets the hints every drawing and measuring graphics uses, so widths match what is drawn. */
    public static Graphics2D prepare(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    /** getWidth: width in GUI pixels, formatting codes taking none */
    public int method_1727(String text) {
        return draw(null, text, 0, 0, 0, false);
    }

    /** Text without its § formatting codes. */
    public static String strip(String text) {
        return text == null ? "" : CODE.matcher(text).replaceAll("");
    }

    /** Draws (or, with a null graphics, only measures) text at x, y; returns the x where it ends. */
    public int draw(Graphics2D g, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        int current = color, style = 0;
        boolean underline = false, strike = false;
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < n) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                int index = "0123456789abcdef".indexOf(code);
                if (index >= 0 || code == 'r') {
                    current = index >= 0 ? COLORS[index] | (color & 0xFF000000) : color;
                    style = 0;
                    underline = strike = false;
                } else if (code == 'l') style |= 1;
                else if (code == 'o') style |= 2;
                else if (code == 'n') underline = true;
                else if (code == 'm') strike = true;
                i += 2;
                continue;
            }
            int end = text.indexOf('§', i);
            if (end < 0 || end == n - 1) end = n;
            String run = text.substring(i, end);
            int width = METRICS[style].stringWidth(run);
            if (g != null) {
                g.setFont(FONTS[style]);
                if (shadow) drawRun(g, run, x + 1, y + 1, ((current & 0xFCFCFC) >> 2) | (current & 0xFF000000), width, underline, strike);
                drawRun(g, run, x, y, current, width, underline, strike);
            }
            x += width;
            i = end;
        }
        return x;
    }

    private static void drawRun(Graphics2D g, String run, int x, int y, int argb, int width, boolean underline, boolean strike) {
        g.setColor(new Color(argb, true));
        g.drawString(run, x, y + 8);
        if (underline) g.fillRect(x, y + 9, width, 1);
        if (strike) g.fillRect(x, y + 4, width, 1);
    }
}
