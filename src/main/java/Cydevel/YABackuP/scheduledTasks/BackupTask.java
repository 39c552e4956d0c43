/*
 * Runs automatic backups from a synchronous repeating task that ticks every 20 server ticks.
 * Backup code reports a result through the static print(), which records the outcome and receiver
 * and restarts the countdown. The next tick sends the messages and turns world autosave back on
 * from the main thread. Each tick also starts Backup.backup(null) once autosave is on and
 * minutesLeft() drops below 1.
 */
package Cydevel.YABackuP.scheduledTasks;

import Cydevel.YABackuP.Backup;
import Cydevel.YABackuP.Strings;
import Cydevel.YABackuP.YABackuP;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class BackupTask implements Runnable {

    /**
     * -1 means no task has been scheduled yet; a later constructor call cancels the old task so
     * only one repeats, and it keeps last so the countdown carries on.
     */
    private static int id = -1;
    private static volatile long last = 0;
    private static volatile boolean print = false;
    private static volatile boolean success = false;
    private static volatile CommandSender receiver = null;

    public BackupTask(YABackuP plugin) {
        if (id == -1) {
            last = System.nanoTime();
        }

        if (id != -1) {
            plugin.getServer().getScheduler().cancelTask(id);
        }

        id = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this, 20L, 20L);
    }

    public static void print(CommandSender receiver, boolean success) {
        BackupTask.success = success;
        BackupTask.receiver = receiver;
        last = System.nanoTime();
        // The flag is written last, so a run() that reads print as true through this volatile
        // field also sees the success and receiver written before it.
        BackupTask.print = true;
    }

    @Override
    public void run() {
        if (print) {
            boolean broadcast = YABackuP.config.getBoolean("broadcast", true);
            // When broadcasting is on, a success goes to all players and is not logged; failures
            // below are reported either way.
            if (broadcast && success) {
                Bukkit.broadcastMessage(Strings.BROADCAST_COMPLETE);
            } else if (success) {
                // Console senders are skipped here because the log line that follows covers the
                // console.
                if (receiver != null && !(receiver instanceof ConsoleCommandSender)) {
                    receiver.sendMessage(Strings.BACKUP_COMPLETE);
                }
                YABackuP.logger.log(Level.INFO, ChatColor.stripColor(Strings.BACKUP_COMPLETE));
            }

            if (!success) {
                if (receiver != null && !(receiver instanceof ConsoleCommandSender)) {
                    receiver.sendMessage(Strings.BACKUP_FAILED);
                }
                YABackuP.logger.log(Level.SEVERE, ChatColor.stripColor(Strings.BACKUP_FAILED));
            }

            // Autosave is switched on for every world, whatever its state was before the backup.
            for (World world : Bukkit.getServer().getWorlds()) {
                world.setAutoSave(true);
            }

            BackupTask.print = false;
            BackupTask.receiver = null;
        }

        if (YABackuP.config.getBoolean("autosave", true) && (minutesLeft() < 1)) {
            Backup.backup(null);
        }
    }

    public static int minutesLeft() {
        // Elapsed nanoseconds become whole minutes by integer division; with interval 60 and 125
        // seconds gone this is 60 - 2 = 58, and it falls below 1 only once a full 60 minutes have
        // passed.
        return (int) (YABackuP.config.getInt("interval", 60) - ((System.nanoTime() - last) / (60 * 1000000000L)));
    }
}
