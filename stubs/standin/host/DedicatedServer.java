// Stand-in host: a dedicated Minecraft server (no world) that loads the mod, opens the echo game port and runs console commands.
package standin.host;

import java.util.List;

import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

/**
 * The dedicated server: {@link #create} starts the mod's "main" entrypoint (once per JVM), registers the commands
 * with a Brigadier dispatcher, fires SERVER_STARTING and opens the game port; {@link #run} runs a console line.
 */
public class DedicatedServer extends MinecraftServer {
    private volatile boolean stopped;

    private DedicatedServer(int port, int maxPlayers) {
        super(false, port, maxPlayers, null);
    }

    /** Starts a dedicated server on {@code port} (0: a free port) for {@code maxPlayers}; without stdin. */
    public static DedicatedServer create(int port, int maxPlayers) {
        Loader.startMain();
        DedicatedServer server = new DedicatedServer(port, maxPlayers);
        server.method_3734().method_9235().register(class_2170.method_9247("stop").requires(source -> source.method_9259(4))
                .executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470("Stopping the server"), true);
                    server.stop();
                    return 1;
                }));
        server.start();
        if (!server.openGamePort(port)) throw new IllegalStateException("Can't open the game port " + port);
        System.out.println("[Host] Dedicated server running on port " + server.method_3756() + " for " + maxPlayers + " players");
        return server;
    }

    /**
     * Runs a console line (permission level 4, no entity). Returns its feedback and error lines, colour codes
     * stripped, as they are also printed; lines a command sends later from background work are added to the same list.
     */
    public List<String> run(String line) {
        return runCommand(null, 4, line, System.out::println);
    }

    /** SERVER_STOPPING, then the game port closes; once. */
    @Override
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        super.stop();
        System.out.println("[Host] Dedicated server stopped");
    }

    public boolean isStopped() {
        return stopped;
    }
}
