// Stand-in for Minecraft's DrawContext (class_332): fills, borders, text, textures and scissor drawn with AWT on an image.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_332 {
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    /** Every text drawn on this context, formatting codes stripped, in drawing order. */
    public final List<String> drawnText = new ArrayList<>();
    /** Every widget drawn on this context, in drawing order. */
    public final List<class_339> drawnWidgets = new ArrayList<>();

    public class_332(BufferedImage image) {
        this.g = class_327.prepare(image.createGraphics());
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawBorder */
    public void method_49601(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** drawCenteredTextWithShadow */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    /** drawCenteredTextWithShadow for a Text */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    /** drawTextWithShadow */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    /** drawText */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        drawnText.add(class_327.strip(text));
        return textRenderer.draw(g, text, x, y, color, shadow) + (shadow ? 1 : 0);
    }

    /** drawTexture: the region (u, v, width, height) of a texture taken as textureWidth x textureHeight */
    public void method_25290(class_2960 id, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        class_1043 texture = class_310.method_1551() == null ? null : class_310.method_1551().method_1531().method_4619(id);
        if (texture == null) {
            method_25294(x, y, x + width, y + height, 0xFF555555);
            return;
        }
        BufferedImage image = texture.toAwtImage();
        float[] shade = RenderSystem.getShaderColor();
        Composite old = g.getComposite();
        if (shade[3] < 1f) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, shade[3])));
        int iw = image.getWidth(), ih = image.getHeight();
        g.drawImage(image, x, y, x + width, y + height,
                (int) (u * iw / textureWidth), (int) (v * ih / textureHeight),
                (int) ((u + width) * iw / textureWidth), (int) ((v + height) * ih / textureHeight), null);
        g.setComposite(old);
    }

    /** enableScissor: drawing is clipped to the rectangle, within any scissor already on */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle rect = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) rect = rect.intersection(scissors.peek());
        scissors.push(rect);
        g.setClip(rect);
    }

    /** disableScissor: back to the scissor before the last one */
    public void method_44380() {
        if (!scissors.isEmpty()) scissors.pop();
        g.setClip(scissors.peek());
    }
}
