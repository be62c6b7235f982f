/*
 * Wraps an enchantment as its numeric id so it can be serialized, and looks it up again by that id
 * on unbox.
 */
package CardBoard;

import java.io.Serializable;

import org.bukkit.enchantments.Enchantment;

public class CardboardEnchantment implements Serializable {

	private static final long serialVersionUID = 8973856768102665381L;
	
	/**
	 * Only the id is stored, so serialized data holds no Enchantment object.
	 */
	private final int id;
	
	public CardboardEnchantment(Enchantment item){
		this.id = item.getId();
	}
	
	public Enchantment unbox(){
		return Enchantment.getById(this.id);
	}
}
