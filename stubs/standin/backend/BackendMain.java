// Stand-in program: runs the Supabase-style backend and the tunnel relay on this machine.
package standin.backend;

/**
 * Starts the backend and the relay: {@code BackendMain [httpPort] [relayPort]} (defaults 8787 and 8788)
 * and prints the settings that point the mod at them.
 */
public final class BackendMain {

    public static void main(String[] args) throws InterruptedException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        int relayPort = args.length > 1 ? Integer.parseInt(args[1]) : 8788;
        Backend backend = Backend.start(httpPort, relayPort);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("[Backend] Backend on " + backend.supabaseUrl() + ", relay on " + backend.relayUrl());
        System.out.println("[Backend] Settings for config/tunnelyrefab.json:");
        System.out.println("  \"supabaseUrl\": \"" + backend.supabaseUrl() + "\",");
        System.out.println("  \"supabaseAnonKey\": \"" + backend.anonKey() + "\",");
        System.out.println("  \"relayServerUrl\": \"" + backend.relayUrl() + "\"");
        Thread.currentThread().join();
    }
}
