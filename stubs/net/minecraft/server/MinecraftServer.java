// Stand-in for Minecraft's MinecraftServer: integrated or dedicated, its game port, players, commands and lifecycle events.
package net.minecraft.server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_327;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_7157;
import standin.host.GamePort;

public abstract class MinecraftServer implements Executor {
    private final boolean singleplayer;
    private final int configuredPort;
    private final class_3324 playerManager;
    private final class_5219 saveProperties;
    private final GameProfile hostProfile;
    private final class_2170 commandManager = new class_2170();
    private final class_3218 overworld = new class_3218();
    private GamePort gamePort;

    /** {@code port}: the game port it is set to open (-1: none until opened to LAN). */
    protected MinecraftServer(boolean singleplayer, int port, int maxPlayers, GameProfile hostProfile) {
        this.singleplayer = singleplayer;
        this.configuredPort = port;
        this.playerManager = new class_3324(maxPlayers);
        this.saveProperties = new class_5219();
        this.hostProfile = hostProfile;
    }

    /** isSingleplayer: true for the integrated server */
    public boolean method_3724() { return singleplayer; }

    /** getServerPort: the open game port, else the one it is set to (-1 for a world not opened to LAN) */
    public int method_3756() { return gamePort == null ? configuredPort : gamePort.port(); }

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }

    /** getCurrentPlayerCount: the open connections to the game port */
    public int method_3788() { return gamePort == null ? 0 : gamePort.connections(); }

    /** getMaxPlayerCount */
    public int method_3802() { return playerManager.method_14592(); }

    /** getSaveProperties */
    public class_5219 method_27728() { return saveProperties; }

    /** getHostProfile: the single-player host, null on a dedicated server */
    public GameProfile method_43824() { return hostProfile; }

    /** getCommandManager */
    public class_2170 method_3734() { return commandManager; }

    /** openToLan: only an integrated server can */
    public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
        return false;
    }

    /** setOnlineMode: the stand-in server authenticates no one either way */
    public void method_3864(boolean onlineMode) {}

    /**
     * Runs a command line as {@code entity} (null: the console) at a permission level. Returns its feedback and
     * error lines, colour codes stripped, each also given to {@code echo}; lines a command sends later from
     * background work are added to the same list.
     */
    public List<String> runCommand(class_1297 entity, int level, String line, Consumer<String> echo) {
        List<String> feedback = new CopyOnWriteArrayList<>();
        commandManager.executeWithPrefix(new class_2168(this, overworld, entity, level, text -> {
            String plain = class_327.strip(text.getString());
            feedback.add(plain);
            echo.accept(plain);
        }), line);
        return feedback;
    }

    /** Runs a task as the server; the stand-in server has no thread of its own. */
    @Override
    public synchronized void execute(Runnable task) {
        task.run();
    }

    /** Opens the game port on loopback (0: a free port); false if it can't be bound. */
    protected boolean openGamePort(int port) {
        if (gamePort != null) return false;
        try {
            gamePort = new GamePort(port);
            return true;
        } catch (IOException e) {
            System.err.println("[Host] Can't open game port " + port + ": " + e.getMessage());
            return false;
        }
    }

    /** Starts as a real server does: commands registered with the dispatcher, then SERVER_STARTING. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commandManager.method_9235(), new class_7157(),
                singleplayer ? class_2170.class_5364.field_25421 : class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
    }

    /** Stops: SERVER_STOPPING, then the game port closes. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        if (gamePort != null) gamePort.close();
        gamePort = null;
    }
}
