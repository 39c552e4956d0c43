package Cydevel.YABackuP;

import Cydevel.YABackuP.scheduledTasks.BackupTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Provides static methods for making & taking a backup.
 *
 */
public abstract class Backup {

	/**
	 * True while no backup runs. Cleared when a backup starts and set again on every exit path:
	 * the date-format error and the end of the worker thread.
	 */
	private static volatile boolean canRun = true;
	
	public static boolean canRun() {
		return canRun;
	}
	
	/**
	 * Creates a backup of ALL loaded worlds.
	 */
	public static void backup(final CommandSender sender) {
		//Allow only one backup a time.
		if(!canRun) {
			if(sender != null)
				sender.sendMessage(Strings.BACKUP_ALREADY_RUNNING);
			
			return;
		}
		// Cleared before any slow work, so a second call made while files are being copied gets
		// the "already running" message.
		canRun = false;
		
		boolean broadcast = YABackuP.config.getBoolean("broadcast", true);
		
		if(broadcast)
			Bukkit.broadcastMessage(Strings.BROADCAST_START);
		else {
			if(sender != null && !(sender instanceof ConsoleCommandSender))
				sender.sendMessage(Strings.BACKUP_STARTED);
			
			YABackuP.logger.log(Level.INFO, ChatColor.stripColor(Strings.BACKUP_STARTED));
		}

		// Taken once, so the folder name reflects when the backup started, not when copying
		// finishes.
		Date date = new Date();
		SimpleDateFormat dateFormat;

		//Create the format for the date, which is part of the folder name
		try {
			dateFormat = new SimpleDateFormat(Strings.DATE_FORMAT);
		}
		catch (IllegalArgumentException e) {
			String s = "Invalid date-format: \u00a7f" + Strings.DATE_FORMAT;
			
			if(sender != null && !(sender instanceof ConsoleCommandSender))
				sender.sendMessage("\u00a7c" + s);
			
			YABackuP.logger.log(Level.SEVERE, ChatColor.stripColor(s));
			canRun = true;
			return;
		}
		
		//Now we can construct the full path for the backup-folder
		final String backup = YABackuP.config.getString("folder", "Backups") + File.separator + dateFormat.format(date);
		
		//Tell the sender that the worlds are being saved
		if(sender != null && !(sender instanceof ConsoleCommandSender))
			sender.sendMessage(Strings.SAVING_WORLDS);
		
		YABackuP.logger.log(Level.INFO, ChatColor.stripColor(Strings.SAVING_WORLDS));

		final ArrayList<File> inputFiles = new ArrayList<File>();
		final ArrayList<File> outputFiles = new ArrayList<File>();
	    for (World world : Bukkit.getServer().getWorlds()) {
	    	world.setAutoSave(false);
	    	world.save();
	    	
	        //Turn the "./<LEVEL>" path into an absolute path
	        final File folder = new File(world.getName()).getAbsoluteFile();
	        //Absolute path of the servers folder
	        final String repl = folder.getParentFile().getAbsolutePath();
	        
	        for (File f : getFiles(folder, true)) {
	        	inputFiles.add(f);

				//The output file is the backup-folder plus the
				//file's path relative to the servers folder.
				String tmp = "";
				// An absolute folder is used as is. Otherwise it goes under the servers folder,
				// e.g. /srv/mc + /Backups/<date>.
				if(new File(backup).isAbsolute()) //Don't append the path when the backup-folder has own absolute path.
					tmp = backup;
				else
					tmp = folder.getParentFile().getAbsolutePath() + File.separator + backup;

				// Removing the servers folder leaves the path starting with a separator, e.g.
				// /srv/mc/world/level.dat becomes /world/level.dat, which is appended to the
				// backup folder.
				outputFiles.add(new File(tmp + f.getAbsolutePath().replace(repl, "")));
	        }
	    }

	    final boolean zip = YABackuP.config.getBoolean("zip", true);

	    //Copy or zip the files on a separate thread
	    new Thread() {
	    	public void run() {
	    		boolean success = true;

	    		if(!zip) {
	    			for(int i = 0; i < inputFiles.size(); i++) {
			    		// Both lists were filled in the same loop, so index i pairs a source with
			    		// its target. A failed file marks the run failed, but the rest are still
			    		// copied.
			    		long res = writeFile(inputFiles.get(i), outputFiles.get(i));

			    		if(res == -1)
			    			success = false;
			    	}
	    		}
	    		else {
	    			ZipOutputStream zos = null;
	    			try {
		        		// Here backup is used as given, so a relative folder resolves against the
		        		// working directory.
		        		final File output = new File(backup + ".zip");
	
	        			if(!output.getParentFile().exists())
	        				output.getParentFile().mkdirs();
	    	    		
	    	    		zos = new ZipOutputStream(new FileOutputStream(output));
	    	    		
	    	    		String repl = new File("").getAbsolutePath();
	
	    	    		FileInputStream fis;
	    	    		ZipEntry entry;
	    	    		for(int i = 0; i < inputFiles.size(); i++) {
	    	    			fis = new FileInputStream(inputFiles.get(i));
	    	    			
	    	    			// Entry names are relative to the working directory, e.g.
	    	    			// /srv/mc/world/level.dat becomes world/level.dat.
	    	    			entry = new ZipEntry(inputFiles.get(i).getAbsolutePath().replace(repl + File.separator, ""));
	    	    			try {
	    	    				zos.putNextEntry(entry);

	    	    				int len = 0;
	    	    				byte[] buffer = new byte[4096];

	    	    				while((len = fis.read(buffer)) > 0) {
	    	    					zos.write(buffer, 0, len);
	    	    				}
	    	    			} catch(IOException e) {
	    	    				// An error on one entry marks the run failed, but the next file
	    	    				// is still added.
	    	    				e.printStackTrace();
	    	    				success = false;
	    	    			}
	    	    			finally {
	    	    				try { fis.close(); } catch(IOException e) {}
	    	    			}
	    	    		}

	    	    		zos.flush();
	    	    		zos.close();
	    	    	} catch (FileNotFoundException e) {
	    				e.printStackTrace();
	    				success = false;
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				success = false;
	    			}
	    			finally {
	    				if(zos != null)
	    					try { zos.close(); } catch(IOException e) {}
	    			}
	    		}

	    		BackupTask.print(sender, success);
	    		
	    		// Reset last, after the result has been reported.
	    		canRun = true;
	    	}
	    }.start();
	    
	    if(sender != null && !(sender instanceof ConsoleCommandSender))
			sender.sendMessage(Strings.BACKING_UP_FILES);
		
		YABackuP.logger.log(Level.INFO, ChatColor.stripColor(Strings.BACKING_UP_FILES));
	}
	
	/**
	 * Quickly takes a file and writes it to a different location.
	 * @param input A file that may exist/
	 * @param output A new file that may NOT exist.
	 * @return Amount of bytes written to the disk; -1 when an exception occured.
	 */
	private static long writeFile(File input, File output) {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		long written = 0;

		try {
			if(!output.getParentFile().exists())
				output.getParentFile().mkdirs();

			fis = new FileInputStream(input);
			fos = new FileOutputStream(output.getAbsoluteFile());
			
			int len = 0;
			byte[] buffer = new byte[4096];
	
			// Copying stops when read returns -1 at end of file, and also when it returns 0.
			while((len = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				written += len;
			}

			fos.flush();
		} catch(IOException e) {
			e.printStackTrace();
			// The finally block still closes both streams after this return.
			return -1;
		}
		finally {
			//Closes the streams, also abandoning them.
			if(fos != null) {
				try { fos.close(); } catch(IOException e) {}
			}
			if(fis != null) {
				try { fis.close(); } catch(IOException e) {}
			}
		}
		
		return written;
	}

	/**
	 * Collects all files inside a directory recursively if needed.
	 * @param folder
	 * @param readSubFolders
	 * @return List of files
	 */
	private static ArrayList<File> getFiles(File folder, boolean readSubFolders) {
		ArrayList<File> files = new ArrayList<File>();

		// A plain file, not a directory, yields an empty list.
		if(folder.isFile())
			return files;

		for (File f : folder.listFiles()) {
			if (f.isFile()) {
				files.add(f);
			}
			else if(readSubFolders) {
				files.addAll(getFiles(f, true));
			}
		}
		
		return files;
	}
}
