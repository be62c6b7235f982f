package CardBoard;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps an item as type id, amount, data value and enchantments so it can be serialized; unbox
 * builds an equal ItemStack again.
 */
public class CardboardBox implements Serializable {

	private static final long serialVersionUID = 729890133797629668L;
	
	private final int type;
	private final int amount;
	private final short damage;
	private final HashMap<CardboardEnchantment, Integer> enchants = new HashMap<CardboardEnchantment, Integer>();
	
	/**
	 * Set for a frame added with an empty hand.
	 */
	private boolean air;
	
	@SuppressWarnings("deprecation")
	public CardboardBox(ItemStack item){
		this.type = item.getTypeId();
		this.amount = item.getAmount();
		this.damage = item.getDurability();
		for(Map.Entry<Enchantment, Integer> ench : item.getEnchantments().entrySet()){
			this.enchants.put(new CardboardEnchantment(ench.getKey()), ench.getValue());
		}
	}
	
	@SuppressWarnings("deprecation")
	public ItemStack unbox(){
		ItemStack item = new ItemStack(type, amount, damage);
		for(Map.Entry<CardboardEnchantment, Integer> ench : enchants.entrySet()){
			item.addUnsafeEnchantment(ench.getKey().unbox(), ench.getValue());
		}
		return item;
	}
	
	public boolean isAir(){
		return air;
	}
	
	public void setAir(boolean air){
		this.air = air;
	}
}
