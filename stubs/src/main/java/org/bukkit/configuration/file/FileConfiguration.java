/* Stand-in for the Bukkit server API: the settings of a YAML file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private Map<String, Object> values = new HashMap<>();

	/** A missing or empty file gives no settings. */
	public FileConfiguration(File file) throws IOException {
		if (!file.exists())
			return;
		try (Reader reader = new FileReader(file)) {
			Map<String, Object> loaded = new Yaml().load(reader);
			if (loaded != null)
				values = loaded;
		}
	}

	/** 0 when the setting is missing or no number. */
	public int getInt(String path) {
		return values.get(path) instanceof Number ? ((Number) values.get(path)).intValue() : 0;
	}
}
