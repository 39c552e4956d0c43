// Stand-in for the Bukkit server: the host that loads the plugins, runs their tasks 20 times a
// second and runs the commands typed at its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final List<World> worlds = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Logger logger = Logger.getLogger("Server");
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    /** Each world is the folder of its name in the working directory, made if missing. */
    public Server(List<String> worldNames) {
        for (String name : worldNames) {
            new File(name).mkdirs();
            worlds.add(new World(name));
        }
        Bukkit.setServer(this);
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public Logger getLogger() {
        return logger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Goes only to the console, printed to standard output without colour codes; Bukkit also sends
     * a broadcast to the online players.
     */
    public void broadcastMessage(String message) {
        console.sendMessage(message);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Creates and enables the plugin whose plugin.yml the class loader holds. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        // Registers only the command names; aliases listed in plugin.yml are ignored, while Bukkit
        // registers those too.
        for (String name : ((Map<String, Object>) yml.get("commands")).keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand());
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version"))));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Runs a command line such as "backup interval 5" as the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        // Calls the executor directly, so the command permission from plugin.yml is never checked
        // and a false result sends no usage text, unlike Bukkit's PluginCommand.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Starts the server in the working directory with the worlds named on the command line. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = new Server(args.length == 0 ? List.of("world") : Arrays.asList(args));
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            for (String line; (line = lines.poll()) != null;) {
                if (line.trim().equals("stop")) {
                    for (JavaPlugin plugin : server.plugins) {
                        plugin.onDisable();
                    }
                    return;
                }
                if (!line.isBlank()) {
                    server.dispatchCommand(server.console, line);
                }
            }
            server.scheduler.tick();
            Thread.sleep(50);
        }
    }
}
