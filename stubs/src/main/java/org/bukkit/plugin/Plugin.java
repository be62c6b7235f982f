/* Stand-in for the Bukkit server API: a plug-in as the server sees it. */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

	String getName();

	Logger getLogger();
}
