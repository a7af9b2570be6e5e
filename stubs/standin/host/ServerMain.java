// Stand-in host: the dedicated server program (--port, --max-players); reads console commands from standard input, "stop" ends it.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ServerMain {
    private ServerMain() {}

    public static void main(String[] args) throws IOException {
        int port = 25565, maxPlayers = 20;
        // Vanilla Minecraft also accepts --port, but takes max-players only from
        // server.properties; this stub reads it as a flag.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--max-players")) maxPlayers = Integer.parseInt(args[++i]);
        }
        DedicatedServer server = DedicatedServer.create(port, maxPlayers);
        System.out.println("[Host] Type a command (e.g. tunnel help), or stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = console.readLine()) != null; ) {
            if (!line.isBlank()) server.run(line.trim());
        }
        server.stop();
        System.exit(0);
    }
}
