/*
 * Stand-in for the host program, a Bukkit (Minecraft) server, which no registry serves here. It
 * loads the plug-ins of plugins/ as the host does, runs 20 ticks a second and reads console lines
 * from standard input: join, quit, kick, kill, op, give, hold, enchant, unequip and inv with a
 * player's name, "<player> /<command> [args]", "/<command> [args]" and stop.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {

	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	/** Everybody who ever joined, so a player who joins again is the same Player. */
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Player> online = new HashMap<>();
	private final Queue<String> input = new ConcurrentLinkedQueue<>();
	private final CommandSender console;
	private boolean running = true;

	public StandInServer(PrintStream out) {
		this.out = out;
		this.console = out::println;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + record.getMessage());
				if (record.getThrown() != null)
					record.getThrown().printStackTrace(out);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws InterruptedException {
		StandInServer server = new StandInServer(System.out);
		File folder = new File("plugins");
		folder.mkdirs();
		for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
			try {
				server.load(jar);
			} catch (Exception e) {
				server.logger.log(Level.SEVERE, "Could not load " + jar, e);
			}
		}
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					server.input.add(line);
			} catch (IOException e) {
				server.logger.log(Level.SEVERE, "Could not read the console", e);
			}
			server.input.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		while (server.running) {
			long next = System.currentTimeMillis() + 50;
			server.tick(1);
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	/**
	 * Loads a plug-in from a jar or a classes folder holding its plugin.yml, in a class loader of
	 * its own, constructs it with its server, description and data folder plugins/<name>, and
	 * enables it.
	 */
	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin.prepare(this, description, new File("plugins", (String) description.get("name")));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		logger.info("Enabling " + plugin.getName() + " v" + description.get("version"));
		plugins.add(plugin);
		// The plug-in is enabled as soon as it loads, in the order listFiles gives, while Bukkit
		// first loads every plug-in and then enables them in dependency order.
		plugin.onEnable();
	}

	/** Each tick runs the due tasks, then the console lines that came in since the last one. */
	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			scheduler.tick();
			for (String line; running && (line = input.poll()) != null;)
				console(line);
		}
	}

	public void stop() {
		// Plug-ins are disabled in load order, whereas Bukkit disables them in reverse order.
		for (JavaPlugin plugin : plugins) {
			logger.info("Disabling " + plugin.getName());
			plugin.onDisable();
		}
		plugins.clear();
		running = false;
	}

	/** Runs one console line. */
	public void console(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].startsWith("/")) {
			dispatch(console, words, 0);
			return;
		}
		if (words[0].equals("stop")) {
			stop();
			return;
		}
		if (words.length > 1 && words[0].equals("join")) {
			// A player who joins again gets the same Player object, while Bukkit makes a new
			// Player at each login.
			Player player = players.computeIfAbsent(words[1], name -> new Player(name, out));
			online.put(words[1], player);
			out.println(words[1] + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(player));
			return;
		}
		Player player = words.length > 1 ? online.get(words[words[1].startsWith("/") ? 0 : 1]) : null;
		if (player == null) {
			out.println("Unknown console line, or that player isn't online: " + line);
			return;
		}
		if (words[1].startsWith("/")) {
			dispatch(player, words, 1);
			return;
		}
		PlayerInventory inventory = player.getInventory();
		try {
			switch (words[0]) {
			case "quit", "kick" -> {
				// A kick fires only PlayerKickEvent here, while Bukkit also fires PlayerQuitEvent
				// when the kicked player leaves.
				pluginManager.callEvent(words[0].equals("quit") ? new PlayerQuitEvent(player) : new PlayerKickEvent(player));
				online.remove(player.getName());
				out.println(player.getName() + " left the game");
			}
			// Only the event fires and the inventory stays as it is, unlike Bukkit, where a death
			// drops it unless keepInventory is set.
			case "kill" -> pluginManager.callEvent(new PlayerDeathEvent(player));
			case "op" -> player.setOp(true);
			case "give" -> {
				ItemStack item = new ItemStack(Material.valueOf(words[2]).getId(), words.length > 3 ? Integer.parseInt(words[3]) : 1,
						words.length > 4 ? Short.parseShort(words[4]) : 0);
				if (!inventory.addItem(item).isEmpty())
					out.println("Not all of it fit into the inventory");
			}
			case "hold" -> inventory.setHeldItemSlot(Integer.parseInt(words[2]));
			case "enchant" -> inventory.getItemInHand().addUnsafeEnchantment(Enchantment.valueOf(words[2]), Integer.parseInt(words[3]));
			case "unequip" -> {
				if (inventory.getHelmet() != null && inventory.addItem(inventory.getHelmet()).isEmpty())
					inventory.setHelmet(null);
			}
			case "inv" -> {
				out.println("helmet: " + inventory.getHelmet());
				out.println("hand (slot " + inventory.getHeldItemSlot() + "): " + inventory.getItemInHand());
				ItemStack[] contents = inventory.getContents();
				for (int slot = 0; slot < contents.length; slot++) {
					if (contents[slot] != null)
						out.println("slot " + slot + ": " + contents[slot]);
				}
			}
			default -> out.println("Unknown console line: " + line);
			}
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			out.println("Could not read the line " + line + ": " + e);
		}
	}

	/** Finds the plug-in's command by name and runs it; false sends the command's usage. */
	private void dispatch(CommandSender sender, String[] words, int at) {
		String label = words[at].substring(1);
		String[] args = Arrays.copyOfRange(words, at + 1, words.length);
		for (JavaPlugin plugin : plugins) {
			PluginCommand command = plugin.getCommand(label.toLowerCase());
			if (command == null)
				continue;
			try {
				// A command given no executor has a null one in this stub, so the call throws and
				// ends in the internal-error message, whereas Bukkit's executor defaults to the
				// owning plug-in.
				if (!command.getExecutor().onCommand(sender, command, label, args))
					sender.sendMessage(command.getUsage().replace("<command>", label));
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + plugin.getName(), e);
				sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
			}
			return;
		}
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
	}

	/**
	 * Matches the exact name only, while Bukkit's getPlayer also matches without case and by name
	 * prefix.
	 */
	public Player getPlayer(String name) {
		return online.get(name);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Logger getLogger() {
		return logger;
	}
}
