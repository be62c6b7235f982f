/* Stand-in for the Bukkit server API: what a plug-in asks of the server. */
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

	/** The online player of that name, else null. */
	Player getPlayer(String name);

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	Logger getLogger();
}
