/* Stand-in for the Bukkit server API: 36 slots, the helmet and the held slot (0-8) of a player. */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {

	private final ItemStack[] contents = new ItemStack[36];
	private ItemStack helmet;
	private int heldItemSlot;

	public ItemStack getHelmet() {
		return helmet;
	}

	/** Null or AIR empties the head. */
	public void setHelmet(ItemStack item) {
		helmet = isEmpty(item) ? null : item;
	}

	/** The held stack itself, or AIR when the hand is empty. */
	public ItemStack getItemInHand() {
		return contents[heldItemSlot] == null ? new ItemStack(Material.AIR) : contents[heldItemSlot];
	}

	public void setItemInHand(ItemStack item) {
		contents[heldItemSlot] = isEmpty(item) ? null : item;
	}

	public int getHeldItemSlot() {
		return heldItemSlot;
	}

	public void setHeldItemSlot(int slot) {
		heldItemSlot = slot;
	}

	public ItemStack[] getContents() {
		return contents.clone();
	}

	/**
	 * Fills stacks of the same item first, then empty slots. What doesn't fit is returned under
	 * the index of its argument, so an empty map means everything fit.
	 */
	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> left = new HashMap<>();
		for (int i = 0; i < items.length; i++) {
			int amount = isEmpty(items[i]) ? 0 : items[i].getAmount();
			for (int pass = 0; pass < 2; pass++) {
				for (int slot = 0; slot < contents.length && amount > 0; slot++) {
					if (pass == 0 ? !items[i].isSimilar(contents[slot]) : contents[slot] != null)
						continue;
					if (contents[slot] == null) {
						contents[slot] = items[i].clone();
						contents[slot].setAmount(0);
					}
					int put = Math.min(amount, items[i].getType().getMaxStackSize() - contents[slot].getAmount());
					contents[slot].setAmount(contents[slot].getAmount() + put);
					amount -= put;
				}
			}
			if (amount > 0) {
				ItemStack rest = items[i].clone();
				rest.setAmount(amount);
				left.put(i, rest);
			}
		}
		return left;
	}

	private static boolean isEmpty(ItemStack item) {
		return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
	}
}
