/* Stand-in for the Bukkit server API: a stack of items of one type, data value and enchantments. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class ItemStack implements Cloneable {

	private Material type;
	private int amount;
	private short durability;
	private HashMap<Enchantment, Integer> enchantments = new HashMap<>();

	public ItemStack(Material type) {
		this(type.getId(), 1, (short) 0);
	}

	public ItemStack(int type, int amount, short durability) {
		this.type = Material.getMaterial(type);
		this.amount = amount;
		this.durability = durability;
	}

	public Material getType() {
		return type;
	}

	public int getTypeId() {
		return type.getId();
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public short getDurability() {
		return durability;
	}

	/**
	 * Returns a mutable copy, so changing it changes nothing, whereas Bukkit returns an
	 * unmodifiable map that throws on a change.
	 */
	public Map<Enchantment, Integer> getEnchantments() {
		return new HashMap<>(enchantments);
	}

	public void addUnsafeEnchantment(Enchantment enchantment, int level) {
		enchantments.put(enchantment, level);
	}

	/** The same item but for the amount, so the two stack. */
	public boolean isSimilar(ItemStack item) {
		return item != null && type == item.type && durability == item.durability && enchantments.equals(item.enchantments);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemStack && isSimilar((ItemStack) o) && amount == ((ItemStack) o).amount;
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + durability;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ItemStack clone() {
		try {
			ItemStack item = (ItemStack) super.clone();
			item.enchantments = (HashMap<Enchantment, Integer>) enchantments.clone();
			return item;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		// Prints as TYPE:data xN followed by the enchantment map, not in Bukkit's ItemStack{...}
		// form.
		return type + (durability != 0 ? ":" + durability : "") + " x" + amount + (enchantments.isEmpty() ? "" : " " + enchantments);
	}
}
