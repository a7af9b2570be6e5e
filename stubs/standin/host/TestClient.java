// Stand-in host: drives the client without a window (java.awt.headless) for tests; the calling thread is the client thread.
package standin.host;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * The stand-in client driven by a test, with no window: frames are drawn on an image. Every method makes the
 * calling thread the client thread, so {@code client.execute(task)} from background threads queues the task
 * until the test ticks or waits; nothing runs between calls.
 *
 * <pre>
 *   TestClient.start("Alice");                 // once per JVM: mod started from fabric.mod.json, title screen
 *   TestClient.click("🌐 Tunnely");             // the widget drawn with that label, clicked at its centre
 *   TestClient.click("Email");                 // a text field is found by its message or placeholder
 *   TestClient.type("alice@example.com");
 *   TestClient.key(TestClient.ENTER);
 *   TestClient.waitUntil(() -> TestClient.render().contains("Logged in"), 10_000);
 * </pre>
 */
public final class TestClient {
    public static final int ESCAPE = 256, ENTER = 257, TAB = 258, BACKSPACE = 259;

    private static BufferedImage image;

    private TestClient() {}

    /** Starts the JVM's client for {@code username} the first time (mod entrypoints, mixins, title screen); later calls return it as it is. */
    public static class_310 start(String username) {
        class_310 client = ClientMain.client(username);
        client.setThread(Thread.currentThread());
        return client;
    }

    /** The client, with the calling thread as its thread. */
    public static class_310 client() {
        class_310 client = class_310.method_1551();
        if (client == null) throw new IllegalStateException("TestClient.start(username) first");
        client.setThread(Thread.currentThread());
        return client;
    }

    /** The screen shown now (a mixin instance stands for a vanilla screen that has one), or null in a world. */
    public static class_437 screen() {
        return client().field_1755;
    }

    /** Shows a screen, as the game's setScreen does. */
    public static void open(class_437 screen) {
        client().method_1507(screen);
    }

    /** The widget whose label (or a text field's placeholder) is {@code label} in the frame drawn now, else one whose label contains it. */
    public static class_339 widget(String label) {
        class_332 frame = frame();
        class_339 partial = null;
        List<String> seen = new ArrayList<>();
        for (class_339 widget : frame.drawnWidgets) {
            String text = class_327.strip(widget.method_25369().getString());
            String placeholder = widget instanceof class_342 field && field.getPlaceholder() != null ? class_327.strip(field.getPlaceholder().getString()) : null;
            if (text.equals(label) || label.equals(placeholder)) return widget;
            if (partial == null && (text.contains(label) || (placeholder != null && placeholder.contains(label)))) partial = widget;
            seen.add(text);
        }
        if (partial != null) return partial;
        throw new AssertionError("No widget labelled '" + label + "' on " + screenName() + "; drawn: " + seen);
    }

    /** Clicks the widget found by {@link #widget(String)} at its centre, through the screen's input routing. */
    public static void click(String label) {
        class_339 widget = widget(label);
        clickAt(widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + widget.method_25364() / 2);
    }

    /** Left click (press and release) at a point in GUI pixels. */
    public static void clickAt(int x, int y) {
        click(x, y, false);
    }

    /** Clicks the widget found by {@link #widget(String)} as {@link #pointAndClick} does, at its centre. */
    public static void press(String label) {
        class_339 widget = widget(label);
        pointAndClick(widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + widget.method_25364() / 2);
    }

    /** Moves the mouse there, draws a frame (screens find what is hovered as they draw), then clicks there. */
    public static void pointAndClick(int x, int y) {
        click(x, y, true);
    }

    private static void click(int x, int y, boolean drawFirst) {
        class_310 client = client();
        client.field_1729.onMove(x, y);
        if (drawFirst) render();
        client.field_1729.onButton(x, y, 0, true);
        client.field_1729.onButton(x, y, 0, false);
    }

    /** Types the text into the focused element, one character at a time. */
    public static void type(String text) {
        class_310 client = client();
        for (char c : text.toCharArray()) client.field_1774.onChar(c, 0);
    }

    /** Presses a key (GLFW key code): to the screen, or Esc pausing / key bindings in a world. */
    public static void key(int glfwKey) {
        key(glfwKey, 0);
    }

    /** Presses a key with GLFW modifier bits (1 Shift, 2 Ctrl, 4 Alt). */
    public static void key(int glfwKey, int modifiers) {
        client().field_1774.onKey(glfwKey, modifiers);
    }

    /** Runs n game ticks at once (queued tasks, screen tick, END_CLIENT_TICK callbacks). */
    public static void tick(int n) {
        class_310 client = client();
        for (int i = 0; i < n; i++) client.tick();
    }

    /** Runs queued tasks and ticks at 20 a second until the condition holds; AssertionError after timeoutMillis. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        class_310 client = client();
        long start = System.currentTimeMillis(), nextTick = start;
        while (true) {
            client.runTasks();
            if (condition.getAsBoolean()) return;
            long now = System.currentTimeMillis();
            if (now - start > timeoutMillis) {
                throw new AssertionError("Timed out after " + timeoutMillis + " ms on " + screenName() + "; drawn:\n" + render());
            }
            if (now >= nextTick) {
                client.tick();
                nextTick += 50;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted", e);
            }
        }
    }

    /** Waits (20 s at most) until a frame shows the text. */
    public static void waitForText(String text) {
        waitUntil(() -> render().contains(text), 20_000);
    }

    /** Waits (20 s at most) until the screen shown is of that class. */
    public static void waitForScreen(Class<?> type) {
        waitUntil(() -> type.isInstance(screen()), 20_000);
    }

    /** Draws a frame and returns the text drawn on it, one drawn string a line, colour codes stripped. */
    public static String render() {
        return String.join("\n", frame().drawnText);
    }

    /** The image of the last frame drawn (a frame is drawn if none was). */
    public static BufferedImage image() {
        if (image == null) frame();
        return image;
    }

    private static class_332 frame() {
        class_310 client = client();
        client.runTasks();
        image = new BufferedImage(class_1041.WIDTH, class_1041.HEIGHT, BufferedImage.TYPE_INT_ARGB);
        return client.render(image, 0f);
    }

    /** Opens the world saves/{folder} (created if missing): integrated server started, player in the world, no screen. */
    public static void openWorld(String folder) {
        client().openWorld(folder);
    }

    /** Leaves the world (SERVER_STOPPING) back to the title screen. */
    public static void disconnect() {
        class_310 client = client();
        if (client.field_1687 != null) client.field_1687.method_8525();
        client.method_18096(new class_442());
    }

    /**
     * Runs a command line as the player on the open world's integrated server. Returns the feedback and error
     * lines, colour codes stripped; lines sent later by background work are added to the same list.
     */
    public static List<String> command(String line) {
        class_310 client = client();
        var server = client.method_1576();
        if (server == null) throw new IllegalStateException("No world open");
        return server.runCommand(server.method_3760().method_14571().get(0), 4, line, plain -> {});
    }

    private static String screenName() {
        class_437 screen = class_310.method_1551().field_1755;
        return screen == null ? "no screen" : screen.getClass().getSimpleName();
    }
}
