// Stand-in program: runs the Supabase-style backend and the tunnel relay on this machine.
package standin.backend;

/**
 * Starts the backend and the relay: {@code BackendMain [httpPort] [relayPort] [tlsPort]} (defaults 8787, 8788 and 8789)
 * and prints the settings that point the mod at them.
 */
public final class BackendMain {

    public static void main(String[] args) throws InterruptedException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        int relayPort = args.length > 1 ? Integer.parseInt(args[1]) : 8788;
        int tlsPort = args.length > 2 ? Integer.parseInt(args[2]) : 8789;
        Backend backend = Backend.start(httpPort, relayPort, tlsPort);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("[Backend] Backend on " + backend.supabaseUrl() + ", relay on " + backend.relayUrl());
        System.out.println("[Backend] Settings for config/tunnelyrefab.json:");
        System.out.println("  \"supabaseUrl\": \"" + backend.supabaseUrl() + "\",");
        System.out.println("  \"supabaseAnonKey\": \"" + backend.anonKey() + "\",");
        System.out.println("  \"relayServerUrl\": \"" + backend.relayUrl() + "\"");
        System.out.println("[Backend] Relay over TLS on " + backend.tlsRelayUrl() + "; a client trusts it with");
        System.out.println("  -Djavax.net.ssl.trustStore=" + backend.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + backend.trustStorePassword());
        Thread.currentThread().join();
    }
}
