// Stand-in for Minecraft's MinecraftClient (class_310): the current screen, the open world, client services, ticks and frames.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import standin.host.Mixins;

public class class_310 implements Executor {
    private static volatile class_310 instance;

    public class_437 field_1755; // current screen
    public final class_327 field_1772 = new class_327(); // text renderer
    public final class_309 field_1774 = new class_309(this); // keyboard
    public final class_312 field_1729 = new class_312(this); // mouse
    public class_638 field_1687; // world
    public class_746 field_1724; // player
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameProfile profile;
    private volatile Thread thread = Thread.currentThread();
    private volatile boolean running = true;
    private class_1132 server;

    /** The one client of this JVM, for the player {@code username} (offline UUID derived from the name). */
    public class_310(String username) {
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** getWindow */
    public class_1041 method_22683() { return window; }

    /** getTextureManager */
    public class_1060 method_1531() { return textureManager; }

    /** getServer: the integrated server of the open world, or null */
    public class_1132 method_1576() { return server; }

    /** isIntegratedServerRunning */
    public boolean method_1496() { return server != null; }

    /** getCurrentServerEntry: the stand-in never joins a multiplayer server */
    public class_642 method_1558() { return null; }

    /** setScreen: the old screen is told it's removed; the new one (or the title screen with no world) is inited at the window size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1687 == null) screen = new class_442();
        screen = Mixins.replace(screen);
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** disconnect: the integrated server stops, the world closes, and the screen is shown */
    public void method_18096(class_437 screen) {
        if (server != null) server.stop();
        server = null;
        field_1687 = null;
        field_1724 = null;
        method_1507(screen);
    }

    /** Opens (creating if missing) the world folder saves/{name}: its integrated server starts and the player enters it. */
    public void openWorld(String name) {
        if (server != null) method_18096(null);
        File directory = new File("saves", name);
        directory.mkdirs();
        System.out.println("[Host] Opening world " + name + " as " + profile.getName());
        server = new class_1132(profile);
        server.start();
        field_1687 = new class_638(name);
        field_1724 = new class_746(profile);
        method_1507(null);
    }

    /** Runs the task now on the client thread, else queues it for the client thread. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** The thread that now acts as the client thread. */
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One game tick: queued tasks, the screen's tick, then the END_CLIENT_TICK callbacks. */
    public void tick() {
        runTasks();
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws one frame on the image: the world view and HUD when in a world, then the screen. */
    public class_332 render(BufferedImage image, float tickDelta) {
        class_332 context = new class_332(image);
        int width = window.method_4486(), height = window.method_4502();
        int mouseX = field_1729.getX(), mouseY = field_1729.getY();
        if (field_1687 != null) {
            context.method_25294(0, 0, width, height * 2 / 3, 0xFF78A7FF);
            context.method_25294(0, height * 2 / 3, width, height, 0xFF5B8731);
            context.method_25303(field_1772, field_1687.getName() + " - " + profile.getName(), 2, 2, 0xFFFFFF);
            HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta);
        } else if (field_1755 == null) {
            context.method_25294(0, 0, width, height, 0xFF000000);
        }
        if (field_1755 != null) field_1755.method_25394(context, mouseX, mouseY, tickDelta);
        return context;
    }

    /** Quit Game: the host's loop ends. */
    public void scheduleStop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
