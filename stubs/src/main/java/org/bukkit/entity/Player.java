/* Stand-in for the Bukkit server API: a player, whose messages are printed as "[name] message". */
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {

	private final String name;
	private final PrintStream out;
	private final PlayerInventory inventory = new PlayerInventory();
	private boolean op;

	public Player(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	/** Whether the server has this player online. */
	public boolean isOnline() {
		return Bukkit.getServer().getPlayer(name) == this;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	public ItemStack getItemInHand() {
		return inventory.getItemInHand();
	}

	/** The stand-in server has no other game mode. */
	public GameMode getGameMode() {
		return GameMode.SURVIVAL;
	}

	/** Permissions aren't declared, so an operator has them all and nobody else any. */
	public boolean hasPermission(String permission) {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}
}
