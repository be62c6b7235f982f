/* Stand-in for the Bukkit server API: the base of a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private String name;
	private File dataFolder;
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private FileConfiguration config;
	private Logger logger;

	/** What the server hands the plug-in it constructs next. */
	private static Object[] next;

	/**
	 * The server calls this just before it constructs a plug-in; the constructor takes it, so the
	 * plug-in's fields can use it as they are initialised.
	 */
	public static void prepare(Server server, Map<String, Object> description, File dataFolder) {
		next = new Object[] { server, description, dataFolder };
	}

	@SuppressWarnings("unchecked")
	public JavaPlugin() {
		init((Server) next[0], (Map<String, Object>) next[1], (File) next[2]);
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	/** Takes the server, the plugin.yml and the data folder. */
	@SuppressWarnings("unchecked")
	private void init(Server server, Map<String, Object> description, File dataFolder) {
		this.server = server;
		this.name = (String) description.get("name");
		this.dataFolder = dataFolder;
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null) {
			for (Map.Entry<String, Map<String, Object>> command : declared.entrySet()) {
				Object usage = command.getValue() == null ? null : command.getValue().get("usage");
				commands.put(command.getKey(), new PluginCommand(command.getKey(), usage == null ? "/<command>" : usage.toString()));
			}
		}
	}

	public Server getServer() {
		return server;
	}

	public String getName() {
		return name;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	/** A file of the plug-in's own jar, or null. */
	public InputStream getResource(String file) {
		return getClass().getClassLoader().getResourceAsStream(file);
	}

	/** Copies the jar's config.yml into the data folder when it isn't there yet. */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists())
			return;
		dataFolder.mkdirs();
		try (InputStream in = getResource("config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not save config.yml", e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			try {
				config = new FileConfiguration(new File(dataFolder, "config.yml"));
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "Could not read config.yml", e);
			}
		}
		return config;
	}

	/** Logs through the server's logger, each line led by the plug-in's name. */
	public Logger getLogger() {
		if (logger == null) {
			logger = new Logger(name, null) {
				@Override
				public void log(LogRecord record) {
					record.setMessage("[" + name + "] " + record.getMessage());
					super.log(record);
				}
			};
			logger.setParent(server.getLogger());
		}
		return logger;
	}
}
