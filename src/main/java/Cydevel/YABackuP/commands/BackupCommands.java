/*
 * Handles the plugin's command: with no arguments it runs a manual backup, and otherwise the first
 * argument picks a handler for time, disable, enable, interval or reload. Each handler first
 * checks its own permission node or operator status and replies NO_PERMISSION on failure. Enable,
 * disable and interval change keys in the shared YABackuP.config and save it at once, while time
 * reads the countdown kept by BackupTask. Every reply is a Strings template with its placeholder
 * replaced.
 */
package Cydevel.YABackuP.commands;

import Cydevel.YABackuP.Backup;
import Cydevel.YABackuP.Strings;
import Cydevel.YABackuP.YABackuP;
import Cydevel.YABackuP.scheduledTasks.BackupTask;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BackupCommands implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            backup(sender);
            return true;
        }

        String cmd = args[0].toLowerCase();

        // String.matches must match the whole lowercased argument, so only the short letter or the
        // full word is accepted; "ti" or "times" fall through to INVALID_COMMAND.
        if (cmd.matches("t|time"))
            time(sender);
        else if (cmd.matches("d|disable"))
            disable(sender);
        else if (cmd.matches("e|enable"))
            enable(sender);
        else if (cmd.matches("i|interval"))
            interval(sender, args);
        else if (cmd.matches("r|reload"))
            reload(sender);
        else
            sender.sendMessage(Strings.INVALID_COMMAND.replace("[COMMAND]", args[0]));

        // Returning true even for unknown subcommands stops Bukkit from also printing the
        // command's usage text, since the INVALID_COMMAND reply already covers it.
        return true;
    }

    private void reload(CommandSender sender) {
        if (!(sender.hasPermission("YABackuP.reload") || sender.isOp())) {
            sender.sendMessage(Strings.NO_PERMISSION);
            return;
        }

        // Config and messages are reloaded only when Backup.canRun() is true; otherwise the
        // sender gets CANT_RELOAD.
        if (Backup.canRun()) {
            YABackuP.config.load();
            Strings.load(YABackuP.getInstance());
            sender.sendMessage(Strings.PLUGIN_RELOADED);
        } else
            sender.sendMessage(Strings.CANT_RELOAD);
    }

    private void interval(CommandSender sender, String[] args) {
        if (!(sender.hasPermission("YABackuP.interval") || sender.isOp())) {
            sender.sendMessage(Strings.NO_PERMISSION);
            return;
        }

        if (args.length > 1) {
            try {
                // Integer.valueOf throws NumberFormatException for text, decimals or values
                // outside int range, and zero or negatives are thrown by hand below, so all of
                // these get the same INTERVAL_MUST_BE_INTEGER reply.
                int i = Integer.valueOf(args[1]);
                if (i < 1)
                    throw new NumberFormatException();

                YABackuP.config.setProperty("interval", i);
                YABackuP.config.save();
                // The reply reads the value back from config rather than echoing i; for example,
                // "interval 30" stores 30 and then reports 30.
                sender.sendMessage(Strings.INTERVAL_SET.replace("[INTERVAL]", String.valueOf(YABackuP.config.getInt("interval", 60))));
            } catch (NumberFormatException e) {
                sender.sendMessage(Strings.INTERVAL_MUST_BE_INTEGER);
            }
        } else
            sender.sendMessage(Strings.INTERVAL_IS.replace("[INTERVAL]", String.valueOf(YABackuP.config.getInt("interval", 60))));
    }

    private void enable(CommandSender sender) {
        if (!(sender.hasPermission("YABackuP.enable") || sender.isOp())) {
            sender.sendMessage(Strings.NO_PERMISSION);
            return;
        }

        // An unset key counts as enabled, so enable on a fresh config answers
        // AUTOBACKUP_ALREADY_ENABLED and writes nothing.
        boolean enabled = YABackuP.config.getBoolean("autosave", true);
        if (!enabled) {
            YABackuP.config.setProperty("autosave", true);
            YABackuP.config.save();
            sender.sendMessage(Strings.AUTOBACKUP_ENABLED);
        } else
            sender.sendMessage(Strings.AUTOBACKUP_ALREADY_ENABLED);
    }

    private void disable(CommandSender sender) {
        if (!(sender.hasPermission("YABackuP.disable") || sender.isOp())) {
            sender.sendMessage(Strings.NO_PERMISSION);
            return;
        }

        // A missing key counts as enabled, as in enable(), so disabling with no key set saves
        // autosave false.
        boolean enabled = YABackuP.config.getBoolean("autosave", true);
        if (enabled) {
            YABackuP.config.setProperty("autosave", false);
            YABackuP.config.save();
            sender.sendMessage(Strings.AUTOBACKUP_DISABLED);
        } else
            sender.sendMessage(Strings.AUTOBACKUP_ALREADY_DISABLED);
    }

    private void time(CommandSender sender) {
        if (!(sender.hasPermission("YABackuP.time") || sender.isOp())) {
            sender.sendMessage(Strings.NO_PERMISSION);
            return;
        }

        // The countdown is shown only while autosave is on, because otherwise BackupTask never
        // starts a backup when it reaches zero.
        if (YABackuP.config.getBoolean("autosave", true)) {
            sender.sendMessage(Strings.NEXT_BACKUP.replace("[TIME]", String.valueOf(BackupTask.minutesLeft())));
        } else {
            sender.sendMessage(Strings.BACKUP_IS_DISABLED);
        }
    }

    private void backup(CommandSender sender) {
        if (!(sender.hasPermission("YABackuP.backup") || sender.isOp())) {
            sender.sendMessage(Strings.NO_PERMISSION);
            return;
        }

        // The sender is passed on, while scheduled runs in BackupTask pass null.
        Backup.backup(sender);
    }
}
