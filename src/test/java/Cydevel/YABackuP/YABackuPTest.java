/*
 * Runs the backup plugin end to end inside the stub server. enable() clears folders left by
 * earlier runs, writes three world files (one a 4 MiB random region file) and loads the plugin
 * from the test class path. Each test then sends /backup lines through Sender objects and checks
 * the last message each one got. The tests share the static server, the plugin and the config text
 * captured just after enabling, so restore() puts that state back after every test. Backups run in
 * the background, so tests poll waitForBackup() and advance the plugin's repeating task with
 * runTask().
 */
package Cydevel.YABackuP;

import static org.junit.jupiter.api.Assertions.*;

import Cydevel.YABackuP.commands.BackupCommands;
import Cydevel.YABackuP.scheduledTasks.BackupTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the plugin in the stand-in server, in target/server: loaded from its plugin.yml and enabled
 * once. After each test, config.yml and strings.yml are as enabling left them.
 */
public class YABackuPTest {

	/**
	 * Paths are relative to the working directory, where the stub server keeps both plugin folders
	 * and world folders.
	 */
	static final Path CONFIG = Path.of("plugins", "YABackuP", "config.yml");
	static final Path STRINGS = Path.of("plugins", "YABackuP", "strings.yml");
	/**
	 * Slash-separated relative paths that also serve as the expected zip entry names and as the
	 * paths under a copy folder.
	 */
	static final String[] WORLD_FILES = {"world/level.dat", "world/region/r.0.0.mca", "world_nether/level.dat"};

	static Server server;
	static Plugin plugin;
	/**
	 * The config.yml text as enabling wrote it: restore() writes it back, and the permission test
	 * compares the file against it.
	 */
	static String configAtStart;

	/** Records what it is sent. */
	static class Sender implements CommandSender {
		final List<String> messages = new ArrayList<String>();
		/**
		 * The same answer for every permission name asked.
		 */
		final boolean permission;
		final boolean op;

		Sender(boolean permission, boolean op) {
			this.permission = permission;
			this.op = op;
		}

		public void sendMessage(String message) { messages.add(message); }
		public boolean hasPermission(String name) { return permission; }
		public boolean isOp() { return op; }

		/**
		 * Throws IndexOutOfBoundsException if nothing has been sent yet.
		 */
		String last() {
			return messages.get(messages.size() - 1);
		}
	}

	@BeforeAll
	static void enable() throws Exception {
		// Reverse path order puts each child before its folder (for example "plugins/a" before
		// "plugins"), so every folder is already empty when its own delete comes.
		for (String folder : new String[] {"plugins", "Backups"}) {
			if (new File(folder).exists())
				Files.walk(Path.of(folder)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// The constructor makes both world folders and makes itself Bukkit's server; world/region
		// still has to be created here.
		server = new Server(List.of("world", "world_nether"));
		Files.createDirectories(Path.of("world", "region"));
		// Large enough that a backup still runs when the next command comes.
		byte[] region = new byte[4 << 20];
		// The fixed seed gives the same 4 << 20 = 4,194,304 random bytes on every run.
		new Random(1).nextBytes(region);
		Files.write(Path.of(WORLD_FILES[1]), region);
		Files.writeString(Path.of(WORLD_FILES[0]), "level");
		Files.writeString(Path.of(WORLD_FILES[2]), "nether");

		// Reads plugin.yml, registers its commands and calls onEnable, which must have written
		// config.yml by the time it is read on the next line.
		plugin = server.loadPlugin(YABackuPTest.class.getClassLoader());
		configAtStart = Files.readString(CONFIG);
	}

	@AfterEach
	void restore() throws Exception {
		// A backup started by a test may still be writing, so waiting first keeps it from running
		// into the restored files and settings.
		waitForBackup();
		// Deleting strings.yml before Strings.load puts both the file and the strings back as
		// enabling left them.
		Files.delete(STRINGS);
		Strings.load(plugin);
		Files.writeString(CONFIG, configAtStart);
		YABackuP.config.load();
	}

	/**
	 * A sender that has every permission but is not op.
	 */
	static Sender send(String line) {
		Sender sender = new Sender(true, false);
		server.dispatchCommand(sender, line);
		return sender;
	}

	static void waitForBackup() throws InterruptedException {
		// canRun() is true while no backup runs.
		for (int i = 0; i < 1000 && !Backup.canRun(); i++)
			Thread.sleep(10);
	}

	/** Twenty ticks: one run of the repeating task. */
	static void runTask() {
		for (int i = 0; i < 20; i++)
			server.getScheduler().tick();
	}

	static Object saved(String key) throws Exception {
		// Reads the file on disk rather than the plugin's in-memory settings, so it checks what
		// was actually saved.
		return new Yaml().<Map<String, Object>>load(Files.readString(CONFIG)).get(key);
	}

	@Test
	void enablingWritesConfigAndStringsAndRegistersTheCommand() throws Exception {
		// Yaml loads these numbers as Integer and these flags as Boolean, so Map.of(..., 60, ...,
		// true) compares equal.
		assertEquals(Map.of("autosave", true, "interval", 60, "zip", true, "folder", "Backups", "broadcast", true),
				new Yaml().load(configAtStart));
		assertArrayEquals(YABackuPTest.class.getResourceAsStream("/strings.yml").readAllBytes(), Files.readAllBytes(STRINGS));
		// field.get(null) works because the fields are static; each one must have been filled from
		// the file.
		for (Field field : Strings.class.getFields())
			assertFalse(((String) field.get(null)).contains("Missing string"), field.getName());
		assertTrue(server.getPluginCommand("backup").getExecutor() instanceof BackupCommands);
	}

	@Test
	void backupZipsEachWorldFileAndReportsOnTheNextRun() throws Exception {
		YABackuP.config.setProperty("broadcast", false);
		// A quoted pattern gives a fixed name, so the zip checked below is Backups/zipped.zip.
		Strings.DATE_FORMAT = "'zipped'";
		Sender sender = send("backup");
		// The large region file keeps the first backup running, so a second request sent right
		// away is refused.
		assertEquals(Strings.BACKUP_ALREADY_RUNNING, send("backup").last());
		waitForBackup();
		try (ZipFile zip = new ZipFile("Backups/zipped.zip")) {
			assertEquals(Set.of(WORLD_FILES), zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
			for (String file : WORLD_FILES)
				assertArrayEquals(Files.readAllBytes(Path.of(file)), zip.getInputStream(zip.getEntry(file)).readAllBytes(), file);
		}
		assertEquals(Strings.BACKING_UP_FILES, sender.last());
		// World autosave stays off after the files are written, until the task runs next.
		assertFalse(server.getWorlds().get(0).isAutoSave());

		// That next run reports back to the sender who started the backup and turns autosave on
		// again for every world.
		runTask();
		assertEquals(Strings.BACKUP_COMPLETE, sender.last());
		for (World world : server.getWorlds())
			assertTrue(world.isAutoSave());

		// A backup that fails, here because its folder is under a file, is not broadcast as complete.
		YABackuP.config.setProperty("broadcast", true);
		// A folder under config.yml, which is a file, so writing the backup fails.
		YABackuP.config.setProperty("folder", CONFIG + "/Backups");
		sender = send("backup");
		waitForBackup();
		// Broadcasts reach System.out through the stub console, which strips colour codes;
		// capturing the output shows whether a completion broadcast was sent.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			runTask();
		} finally {
			System.setOut(out);
		}
		assertEquals(Strings.BACKUP_FAILED, sender.last());
		assertFalse(printed.toString().contains(ChatColor.stripColor(Strings.BROADCAST_COMPLETE)));
	}

	@Test
	void backupWithoutZipCopiesEachWorldFile() throws Exception {
		YABackuP.config.setProperty("zip", false);
		// An absolute path to the same Backups folder the relative default names.
		YABackuP.config.setProperty("folder", new File("Backups").getAbsolutePath());
		Strings.DATE_FORMAT = "'copied'";
		send("backup");
		waitForBackup();
		for (String file : WORLD_FILES)
			assertArrayEquals(Files.readAllBytes(Path.of(file)), Files.readAllBytes(Path.of("Backups", "copied", file)));
	}

	@Test
	void timeShowsTheMinutesLeftUnlessDisabled() {
		// Right after enabling, the full 60-minute interval is left; "t" is accepted as well as
		// "time".
		assertEquals(Strings.NEXT_BACKUP.replace("[TIME]", "60"), send("backup time").last());
		YABackuP.config.setProperty("autosave", false);
		assertEquals(Strings.BACKUP_IS_DISABLED, send("backup t").last());
	}

	@Test
	void disableAndEnableSaveAutosaveOrAnswerThatNothingChanges() throws Exception {
		// Without the key, automatic backups run, so disable has something to change.
		Files.writeString(CONFIG, "interval: 60\n");
		YABackuP.config.load();
		assertEquals(Strings.AUTOBACKUP_DISABLED, send("backup disable").last());
		// Checks the file, so the change must have been saved to disk, not only held in memory.
		assertEquals(false, saved("autosave"));
		assertEquals(Strings.AUTOBACKUP_ALREADY_DISABLED, send("backup disable").last());
		assertEquals(Strings.AUTOBACKUP_ENABLED, send("backup enable").last());
		assertEquals(true, saved("autosave"));
		assertEquals(Strings.AUTOBACKUP_ALREADY_ENABLED, send("backup enable").last());
	}

	@Test
	void intervalShowsSetsAndRejectsValues() throws Exception {
		assertEquals(Strings.INTERVAL_IS.replace("[INTERVAL]", "60"), send("backup interval").last());
		assertEquals(Strings.INTERVAL_SET.replace("[INTERVAL]", "5"), send("backup interval 5").last());
		assertEquals(5, saved("interval"));
		// Zero and non-numeric text get the same answer, and neither one changes the saved 5.
		for (String value : new String[] {"0", "abc"})
			assertEquals(Strings.INTERVAL_MUST_BE_INTEGER, send("backup interval " + value).last());
		assertEquals(5, saved("interval"));
	}

	@Test
	void reloadReadsEditedFilesButNotWhileABackupRuns() throws Exception {
		send("backup");
		// Reload is refused while the background backup is still running.
		assertEquals(Strings.CANT_RELOAD, send("backup reload").last());
		waitForBackup();

		// The message comes from this one-key strings file; the interval of 7 in config.yml is
		// what minutesLeft then reports.
		Files.writeString(STRINGS, "PLUGIN_RELOADED: Reloaded\n");
		Files.writeString(CONFIG, "interval: 7\n");
		assertEquals("Reloaded", send("backup reload").last());
		assertEquals(7, BackupTask.minutesLeft());
	}

	@Test
	void unknownSubcommandsAndMissingPermissionsAreAnswered() throws Exception {
		assertEquals(Strings.INVALID_COMMAND.replace("[COMMAND]", "Foo"), send("backup Foo").last());

		// No permission but op: the interval query is still answered.
		Sender op = new Sender(false, true);
		server.dispatchCommand(op, "backup interval");
		assertEquals(Strings.INTERVAL_IS.replace("[INTERVAL]", "60"), op.last());

		Sender nobody = new Sender(false, false);
		// Every subcommand, the bare backup included, is refused; afterwards no backup is running
		// and config.yml is unchanged.
		for (String line : new String[] {"backup", "backup time", "backup enable", "backup disable", "backup interval 5", "backup reload"}) {
			server.dispatchCommand(nobody, line);
			assertEquals(Strings.NO_PERMISSION, nobody.last(), line);
		}
		assertTrue(Backup.canRun());
		assertEquals(configAtStart, Files.readString(CONFIG));
	}

	@Test
	void theTaskStartsABackupWhenTheIntervalRunsOutAndThenCountsAgain() throws Exception {
		Strings.DATE_FORMAT = "'auto'";
		YABackuP.config.setProperty("interval", 2);
		Field last = BackupTask.class.getDeclaredField("last");
		last.setAccessible(true);
		// Sets the private start time back by 2 × 60 × 10^9 ns, exactly the 2-minute interval, so
		// the next task run finds it used up.
		last.setLong(null, System.nanoTime() - 2 * 60 * 1000000000L);

		runTask();
		waitForBackup();
		assertTrue(new File("Backups/auto.zip").isFile());
		// A run after the backup has finished finds the full 2 minutes left again.
		runTask();
		assertEquals(2, BackupTask.minutesLeft());
	}

	@Test
	void missingOrColourOnlyStringsAndABadDateFormat() throws Exception {
		// BACKUP_STARTED holds only a colour code and is treated as missing, as is SAVING_WORLDS,
		// which this file leaves out.
		Files.writeString(STRINGS, "DATE_FORMAT: 'yyyy-qq'\nBACKUP_STARTED: \"\u00a7c\"\n");
		Strings.load(plugin);
		assertEquals(ChatColor.RED + "[YABackuP] Missing string: (BACKUP_STARTED)", Strings.BACKUP_STARTED);
		assertEquals(ChatColor.RED + "[YABackuP] Missing string: (SAVING_WORLDS)", Strings.SAVING_WORLDS);

		// A bad pattern gets this answer and no backup starts; a quoted literal pattern then
		// works.
		assertEquals("\u00a7cInvalid date-format: \u00a7fyyyy-qq", send("backup").last());
		Strings.DATE_FORMAT = "'later'";
		send("backup");
		waitForBackup();
		assertTrue(new File("Backups/later.zip").isFile());
	}
}
