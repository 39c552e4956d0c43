// Stand-in for the Bukkit server: the base of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;

    /** Called by the server that created the plugin, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description) {
        this.server = server;
        this.description = description;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    /** plugins/<name>, relative to the server's folder. */
    @Override
    public File getDataFolder() {
        return new File("plugins", description.getName());
    }

    public PluginCommand getCommand(String name) {
        // Unlike Bukkit, this returns the command even when another plugin declared it.
        return server.getPluginCommand(name);
    }
}
