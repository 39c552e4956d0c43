/*
 * Loads the plugin's message strings from strings.yml in the data folder into the public static
 * fields, creating that file from the jar's bundled copy when it is absent. After the optional
 * copy, the file is read with Bukkit's Configuration and each non-final public field is assigned
 * the value whose key equals the field's name. A missing value, or one that is blank once colour
 * codes are stripped, is replaced by a red "Missing string" notice naming the field. Backup reads
 * DATE_FORMAT and the message fields, so load has to run before any backup starts.
 */
package Cydevel.YABackuP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.config.Configuration;

/**
 * Loads strings from strings.yml
 * Creates it if it doesn't exist.
 *
 */
public abstract class Strings {

	/**
	 * Used by Backup as the SimpleDateFormat pattern for the backup folder name; an invalid
	 * pattern makes the backup abort with an error.
	 */
	public static String DATE_FORMAT = null;
	
	//Backup
	public static String BACKUP_FAILED = null;
	public static String BACKUP_COMPLETE = null;
	public static String BACKUP_ALREADY_RUNNING = null;
	public static String BACKUP_STARTED = null;
	public static String SAVING_WORLDS = null;
	public static String BACKING_UP_FILES = null;
	
	//Intervals
	public static String INTERVAL_MUST_BE_INTEGER = null;
	public static String INTERVAL_IS = null;
	public static String INTERVAL_SET = null;
	public static String AUTOBACKUP_ENABLED = null;
	public static String AUTOBACKUP_ALREADY_ENABLED = null;
	public static String AUTOBACKUP_DISABLED = null;
	public static String AUTOBACKUP_ALREADY_DISABLED = null;
	public static String NEXT_BACKUP = null;
	public static String BACKUP_IS_DISABLED = null;
	
	//Other messages
	public static String NO_PERMISSION = null;
	public static String INVALID_COMMAND = null;
	public static String PLUGIN_RELOADED = null;
	public static String CANT_RELOAD = null;
	
	//Broadcasts
	public static String BROADCAST_START = null;
	public static String BROADCAST_COMPLETE = null;

	/**
	 * Loads strings from strings.yml file
	 * @param plugin
	 */
	public static void load(Plugin plugin) {
		//If the config doesn't exist, create one. Copy one from jar.
		File file = new File(plugin.getDataFolder(), "strings.yml");
		Logger logger = Bukkit.getServer().getLogger();

		if(!file.exists()) {
			//Create parent folder if doesn't exist
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();

			InputStream is = null;
			FileOutputStream fos = null;

			try {
				is = Strings.class.getResourceAsStream("/strings.yml");

				// If the resource is not found, no file is written, so the lookups below find no
				// values and every field gets the placeholder.
				if(is != null) {
					fos = new FileOutputStream(file);

					int len = 0;
					byte[] buffer = new byte[1024];

					while((len = is.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}

					fos.flush();

					logger.log(Level.INFO,
							"[" + plugin.getDescription().getName() + "] wrote file: " + file.getAbsolutePath() + ".");
				}
				else {
					logger.log(Level.SEVERE,
							"[" + plugin.getDescription().getName() + "] Failed to read strings.yml inside jar!");
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE,
						"[" + plugin.getDescription().getName() + "] Failed to create strings.yml!");
			}
			finally {
				if(fos != null)
					try { fos.close(); } catch (IOException e) {}
				
				if(is != null)
					try { is.close(); } catch (IOException e) {}
			}
		}

		Configuration config = new Configuration(file);
		config.load();
		
		//For each public field, look up the string with the same name
		String value = null;
		// Lookup is by the exact field name, so a key in strings.yml must match the Java name,
		// e.g. BACKUP_COMPLETE; set(null, ...) works only because the fields are static.
		for(Field field : Strings.class.getFields()) {
			//Skip constants.
			if(Modifier.isFinal(field.getModifiers()))
				continue;
				
			value = config.getString(field.getName(), null);
			
			// Stripping colours first means a value made only of colour codes, such as "§c", also
			// counts as missing.
			if(value == null || ChatColor.stripColor(value).length() < 1)
				value = ChatColor.RED + "[" + plugin.getDescription().getName() + "] Missing string: (" + field.getName() + ")";
			
			try {
				field.set(null, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
