// Stand-in for the Bukkit server: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();
}
