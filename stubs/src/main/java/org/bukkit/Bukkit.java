// Stand-in for the Bukkit server: the static way to the running server.
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Replaces any earlier server. Bukkit refuses to set a second one.
        Bukkit.server = server;
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }
}
