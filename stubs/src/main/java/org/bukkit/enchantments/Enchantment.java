/* Stand-in for the Bukkit server API: a few enchantments with their numeric ids. */
package org.bukkit.enchantments;

public enum Enchantment {
	PROTECTION_ENVIRONMENTAL(0), OXYGEN(5), DURABILITY(34);

	private final int id;

	Enchantment(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static Enchantment getById(int id) {
		for (Enchantment enchantment : values()) {
			if (enchantment.id == id)
				return enchantment;
		}
		return null;
	}
}
