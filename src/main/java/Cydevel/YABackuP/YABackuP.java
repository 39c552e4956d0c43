/*
 * Plugin entry point that wires the backup feature together when the server enables it. onEnable
 * records the instance, loads the message strings, then the config, then registers the "backup"
 * command executor and creates the scheduled backup task. Strings go first so that messages are
 * filled in before anything can print them. The static config and logger are shared with Backup.
 */
package Cydevel.YABackuP;

import Cydevel.YABackuP.commands.BackupCommands;
import Cydevel.YABackuP.scheduledTasks.BackupTask;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class YABackuP extends JavaPlugin
{	
	public static final Configuration config = new Configuration(new File("plugins" + File.separator + "YABackuP", "config.yml"));
	public static final Logger logger = Bukkit.getLogger();

	private static YABackuP instance = null;
	
	/*----------------DISABLING-------------------------------
	 * With usage of: reload, unload
	 * --------------------------------------------------------*/
	@Override
	public void onDisable()
	{
		getServer().getLogger().log(Level.INFO, getDescription().getFullName() + " has been disabled.");
	}
	
	/*----------------LOADING---------------------------------
	 * With usage of: load, reload
	 * --------------------------------------------------------*/
	@Override
	public void onEnable()
	{
		instance = this;
		
		//Load the strings.yml
		Strings.load(this);

		loadConfig();
		
		getCommand("backup").setExecutor(new BackupCommands());
		new BackupTask(this);
		
		getServer().getLogger().log(Level.INFO, getDescription().getFullName() + " has been enabled.");
	}
	
	public void loadConfig() {
		File file = new File(getDataFolder(), "config.yml");
		// Loading before the existence check means a missing file gives an empty config, which the
		// defaults below then fill and save.
		config.load();
		
		// Defaults are written only when config.yml is absent; an existing file with missing keys
		// is left as is, and readers such as Backup supply their own fallbacks.
		if(!file.exists()) {
			config.setProperty("autosave", true);
			config.setProperty("interval", 60);
			config.setProperty("zip", true);
			config.setProperty("folder", "Backups"); //Default path is: servers-root/Backups
			config.setProperty("broadcast", true);
			config.save();
		}
	}
	
	public static YABackuP getInstance() {
		return instance;
	}
}
