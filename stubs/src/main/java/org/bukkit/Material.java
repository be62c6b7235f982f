/* Stand-in for the Bukkit server API: a few blocks and items with their numeric ids. */
package org.bukkit;

public enum Material {
	AIR(0, 64), STONE(1, 64), DIRT(3, 64), LOG(17, 64), GLASS(20, 64), WOOL(35, 64), PUMPKIN(86, 64),
	DIAMOND(264, 64), IRON_HELMET(306, 1), DIAMOND_HELMET(310, 1);

	private final int id;
	private final int maxStackSize;

	Material(int id, int maxStackSize) {
		this.id = id;
		this.maxStackSize = maxStackSize;
	}

	public int getId() {
		return id;
	}

	public int getMaxStackSize() {
		return maxStackSize;
	}

	public static Material getMaterial(int id) {
		for (Material material : values()) {
			if (material.id == id)
				return material;
		}
		return null;
	}
}
