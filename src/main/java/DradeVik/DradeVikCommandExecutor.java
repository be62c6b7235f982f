/*
 * Handles the helmet commands: /fh puts the held item on the sender's head or on a named online
 * player's head. The other /fh... commands build, save, list, remove, start and stop animations
 * that cycle a series of items through the helmet slot. Two maps keyed by Player hold the shared
 * state: isAnimating holds the creation stage, and playerAnimations holds the named Animation
 * objects plus an unsaved one under the animationCache key. Creation must follow the order
 * /fhanimate, /fhadd (repeated), /fhfreq, /fhsave. Items put into an animation are taken from the
 * player's hand and go back to the inventory when the animation is quit or removed.
 */
package DradeVik;

import CardBoard.CardboardBox;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class DradeVikCommandExecutor implements CommandExecutor {

	
	
	
	/**
	 * Supplies the config values, the scheduler, and the saveAnims/reloadAnims calls used for
	 * persistence.
	 */
	private DradeVik plugin;
	
	/**
	 * Gold, bracketed plugin name placed in front of most messages sent to players.
	 */
	private String tag;
	private String noPermissionMessage;
	private String noVisualEffectMessage;
	private String unwantedMessage;
	private String mustStartAnimationMessage;
	/**
	 * Key under which each player's unsaved animation is kept in their playerAnimations map;
	 * /fhlist skips it when listing, and /fhsave copies the entry under the chosen name.
	 */
	public String animationCache = "abc123javatar ente coflropter duckshit653435m3442esfisjasfabfsrdacv543";
	/**
	 * Creation stage per player: 0 is idle, 1 is collecting items with /fhadd, and 2 means the
	 * frequency is set and /fhsave is possible. The handlers unbox get(player) directly, so an
	 * entry must exist for the player before these commands run.
	 */
	public HashMap<Player, Integer> isAnimating = new HashMap<Player, Integer>();
	/**
	 * Per player, a map from animation name to Animation; the unsaved entry under animationCache
	 * sits beside the saved ones.
	 */
	public HashMap<Player, HashMap<String, Animation>> playerAnimations = new HashMap<Player, HashMap<String, Animation>>();
	/**
	 * Item type ids read by isAllowed: noVisualEffect and unwanted are block lists, and a
	 * non-empty whiteList takes the place of both.
	 */
	public Integer[] noVisualEffect;
	public Integer[] unwanted;
	public Integer[] whiteList;
	
	
	/**
	 * Creates a DradeVikCommandExecutor.
	 * 
	 * @param plugin the DradeVik plugin
	 */
    public DradeVikCommandExecutor(DradeVik plugin) {
    	this.plugin = plugin;
    	this.addMaterialsWithoutVisualEffect();
		this.addUnwantedMaterial();
		this.addWhiteList();
		this.tag = ChatColor.GOLD + "[" + DradeVik.pluginName + "]" + ChatColor.WHITE + " ";
		this.noPermissionMessage = ChatColor.RED + "You don't have the permission to do that!";
		this.noVisualEffectMessage = ChatColor.RED + "This item has no visual effect when assigned as helmet!";
		this.unwantedMessage = ChatColor.RED + "This item was disabled by the server!";
		this.mustStartAnimationMessage = ChatColor.RED + "You must start the animation program to use this command!";
	}
	
    @SuppressWarnings("deprecation")
	public boolean onCommand (CommandSender sender, Command cmd, String label, String[] args) {
	   Player player = null;
	   if(sender instanceof Player) {
		   player = (Player) sender;
		   PlayerInventory inventory = player.getInventory();
		   if(cmd.getName().equalsIgnoreCase("fh")) {
			   	// /fh takes no argument (the sender's own head) or one player name (a remote
			   	// change, which needs dradevik.remote).
			   	if(args.length > 1) {
			    	 sender.sendMessage(tag + "Too many arguments!");
			    	 return false;
			     }
			   	 
				 // The held item is checked before the permissions; isAllowed has already messaged
				 // the player when it returns false.
				 if(!this.isAllowed(player))
					 return true;
    	     
				PlayerInventory victimInventory = null;
	    	     
				// victimInventory stays null on the self path, and that null is what selects the
				// self branch further down.
				if(args.length == 1) {
					if(!player.hasPermission("dradevik.remote")) {
						player.sendMessage(tag + this.noPermissionMessage);
						return true;
					}
					if(Bukkit.getServer().getPlayer(args[0]) == null) {
						sender.sendMessage(tag + ChatColor.RED + args[0] + " is not online!");
						return true;
					}
					victimInventory = Bukkit.getServer().getPlayer(args[0]).getInventory();
	    	    	} else {
	    	    		if(!player.hasPermission("dradevik.self")) {
	    	    			player.sendMessage(tag + this.noPermissionMessage);
	    	    			return true;
	    	    		}
	    	    	}
	    	     
	    	     
	    	    // Read before the hand is reduced so the confirmation names the item that was
	    	    // used; the LOG type is shown as WOOD.
	    	    String helmetName = inventory.getItemInHand().getType().name();
	    	    ItemStack oldHelmet = inventory.getHelmet();
	    	    // A clone is used so that setting the amount to 1 leaves the held stack alone;
	    	    // holding 5 stone puts one stone on the head and leaves 4 in the hand.
	    	    ItemStack newHelmet = inventory.getItemInHand().clone();
	    	    if(newHelmet != null && newHelmet.getType() != Material.AIR)
	    	    	newHelmet.setAmount(1);
	    	    
	    	    if(helmetName.equalsIgnoreCase("log"))
	    	    	helmetName = "WOOD";
	    	    
	    	    if(victimInventory != null) {
	    	    	// The victim's current helmet goes into their own inventory first. addItem
	    	    	// returns the leftovers, so a non-empty result means it did not fit, and the
	    	    	// command stops before anything is put on their head.
	    	    	if(victimInventory.getHelmet() != null && victimInventory.addItem(victimInventory.getHelmet()).size() != 0) {
	    	    		sender.sendMessage(this.tag + ChatColor.RED + "Your victims inventory is full, can't move his current helmet!");
	    	    		return true;
	    	    	}
	    	    	// The sender's held stack is reduced by one only after the victim's helmet has
	    	    	// been set.
	    	    	victimInventory.setHelmet(newHelmet);
	    	    	if(inventory.getItemInHand().getAmount() > 1)
	    	            inventory.getItemInHand().setAmount(inventory.getItemInHand().getAmount() - 1);
	    	    	else
	    	    		inventory.setItemInHand(new ItemStack(Material.AIR));
	    	    	sender.sendMessage(tag + Bukkit.getServer().getPlayer(args[0]).getName() + "'s helmet changed to " + helmetName);
	    	    	return true;
	    	    }
	    	    // On the self path the hand is reduced before the old helmet is stored, so a hand
	    	    // slot that has just emptied can take the old helmet.
	    	    if(inventory.getItemInHand().getAmount() > 1)
		    		inventory.getItemInHand().setAmount(inventory.getItemInHand().getAmount() - 1);
		    	else
		    		inventory.setItemInHand(new ItemStack(Material.AIR));
	    	    
	    	    // If the old helmet does not fit, the taken item is given back: one is added to
	    	    // the rest of the stack, or the single clone goes back into the now empty hand.
	    	    if(oldHelmet != null && inventory.addItem(oldHelmet).size() != 0) {
	    	    	sender.sendMessage(tag + ChatColor.RED + "There's no way your current helmet fits in your inventory!");
					if(inventory.getItemInHand().getType() != Material.AIR) {
	            		inventory.getItemInHand().setAmount(inventory.getItemInHand().getAmount() + 1);
	            		
	            	} else {
	            		inventory.setItemInHand(newHelmet);
	            	}
	    	    	return true;
	    	    }
	    	    
	    	    // The helmet is only replaced once the old one is stored, so the old one is never
	    	    // lost.
	    	    inventory.setHelmet(newHelmet);
	    	    sender.sendMessage(tag + "helmet changed to " + helmetName);
	    	    
		    } else if(cmd.getName().equalsIgnoreCase("fhanimate")) {
		    	 if(player.hasPermission("dradevik.animate")) {
		    		 // Only one animation can be built at a time per player; any stage above 0 is
		    		 // refused.
		    		 if(this.isAnimating.get(player) > 0) {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "The animation program is already running!");
		    			 return true;
		    		 }
		    		 
		    		 this.isAnimating.put(player, 1);
		    		 // A new Animation under the cache key replaces any earlier unsaved one.
		    		 this.playerAnimations.get(player).put(this.animationCache, new Animation(player.getName()));
		    		 sender.sendMessage(this.tag + "You have started the animation program! - For help, type "
		    				 + ChatColor.BLUE + "/fhhelp" + ChatColor.WHITE + " to quit, type " + ChatColor.BLUE + "/fhquit");
		    	 } else {
		    		 player.sendMessage(this.tag + this.noPermissionMessage);
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhhelp")) {
		    	 // During creation the help explains the build steps; otherwise it lists the
		    	 // general commands.
		    	 if(this.isAnimating.get(player) > 0) {
		    		 sender.sendMessage(this.tag + "You can undo every step by typing " + ChatColor.BLUE + "/fhundo");
		    		 sender.sendMessage("To add a block to your animation, hold it in your hands and type "
		    				 + ChatColor.BLUE + "/fhadd");
		    		 sender.sendMessage("If you are ready, you can go on setting the frequency of your animation in milliseconds (min: 200" +
		    				 		" - the higher the number the slower the animation).");
		    		 sender.sendMessage("For that, type " + ChatColor.BLUE + "/fhfreq <milliseconds>" + ChatColor.WHITE + " (1000 corresponds 1 second)");
		    		 sender.sendMessage("Now you must save your animation with " + ChatColor.BLUE + "/fhsave <name>");
		    		 sender.sendMessage("To activate an animation, type " + ChatColor.BLUE + "/fhstart <animation>");
		    	 } else {
		    		 sender.sendMessage(this.tag + ChatColor.BLUE + "/fh" + ChatColor.WHITE + " - Change your helmet!");
		    		 sender.sendMessage(ChatColor.BLUE + "/fh <player>" + ChatColor.WHITE + " - Change others helmets!");
		    		 sender.sendMessage(ChatColor.BLUE + "/fhanimate" + ChatColor.WHITE + " - Create a helmet-animation!");
		    		 sender.sendMessage(ChatColor.BLUE + "/fhlist" + ChatColor.WHITE + " - List your animations!");
		    		 sender.sendMessage(ChatColor.BLUE + "/fhremove <animation>" + ChatColor.WHITE + " - Remove an animation!");
		    		 sender.sendMessage(ChatColor.BLUE + "/fhstart <animation>" + ChatColor.WHITE + " - Start an animation!");
		    		 sender.sendMessage(ChatColor.BLUE +"/fhstop" + ChatColor.WHITE + " - Stop the running animation!");
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhquit")) {
		    	 // /fhquit gives each collected item back. Items that fit are taken out of the
		    	 // animation and the others stay, so quitting again after making room carries on
		    	 // where it stopped. The stage goes back to 0 only when every item fit.
		    	 if(this.isAnimating.get(player) > 0) {
		    		 boolean fit = true;
		    		 // Removals are gathered first and applied after the loop, so the loop over
		    		 // toAnimate ends before any removeAnimItem call.
		    		 ArrayList<CardboardBox> removeList = new ArrayList<CardboardBox>();
		    		 for(CardboardBox box : this.playerAnimations.get(player).get(this.animationCache).toAnimate) {
		    			 if(inventory.addItem(box.unbox()).size() == 0) {
		    				 removeList.add(box);
		    			 } else {
		    				 fit = false;
		    			 }
		    		 }
		    		 for(CardboardBox box : removeList) {
		    			 this.playerAnimations.get(player).get(this.animationCache).removeAnimItem(box);
		    		 } 
		    		 
		    		 if(fit) {
		    			 this.isAnimating.put(player, 0);
		    			 sender.sendMessage(this.tag + "Animation program cancelled!");
		    		 } else {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "Not all items of your animation fit in your inventory!" +
		    			 		" Make sure they fit and quit again!");
		    		 }
		    	 } else {
		    		 sender.sendMessage(this.tag + ChatColor.RED + "There is nothing to cancel!");
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhundo")) {
		    	 // At stage 1, undo gives back the item held in recentlyAdded and then clears it,
		    	 // so a second undo reports nothing to undo unless recentlyAdded is set again. At
		    	 // stage 2 it only drops back to stage 1.
		    	 if(this.isAnimating.get(player) > 0) {
		    		 if(this.isAnimating.get(player) == 1) {
		    			 if(this.playerAnimations.get(player).get(this.animationCache).recentlyAdded != null) {
		    				 if(inventory.addItem(this.playerAnimations.get(player).get(this.animationCache).recentlyAdded.unbox()).size() == 0) {
			    				 this.playerAnimations.get(player).get(this.animationCache).removeAnimItem(this.playerAnimations.get(player).get(this.animationCache).recentlyAdded);
			    				 this.playerAnimations.get(player).get(this.animationCache).recentlyAdded = null;
			    				 sender.sendMessage(this.tag + "You stepped backwards!");
			    			 } else {
			    				 sender.sendMessage(this.tag + ChatColor.RED + "The recently added item doesn't fit in your inventory, can't undo!");
			    			 }
		    			 } else {
		    		    	 sender.sendMessage(this.tag + ChatColor.RED + "There is nothing to undo!");
			    		 }
		    		 } else if(this.isAnimating.get(player) == 2) {
		    			 this.isAnimating.put(player, 1);
		    			 sender.sendMessage(this.tag + "You stepped backwards!");
		    		 }
		    	 } else {
		    		 sender.sendMessage(this.tag + this.mustStartAnimationMessage);
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhadd")) {
		    	 // Items can only be added at stage 1; after /fhfreq the player must /fhundo back
		    	 // to stage 1 to add more.
		    	 if(this.isAnimating.get(player) == 1) {
		    		 if(!this.isAllowed(player))
		    			 return true;
		    		 
		    		 // A one-item copy of the held stack is boxed. An empty hand adds an AIR entry
		    		 // flagged with setAir, and the running task leaves AIR frames out of its
		    		 // helmet check.
		    		 ItemStack item = player.getItemInHand().clone();
		    		 if(item != null && item.getType() != Material.AIR && item.getAmount() > 1)
		    			 item.setAmount(1);
		    		 CardboardBox box = new CardboardBox(item);
		    		 if(item.getType() == Material.AIR)
		    			 box.setAir(true);
		    		 this.playerAnimations.get(player).get(this.animationCache).addAnimItem(box);
		    		 // The item leaves the hand and stays inside the animation until the animation
		    		 // is quit or removed.
		    		 if(inventory.getItemInHand().getAmount() > 1)
		    			 inventory.getItemInHand().setAmount(inventory.getItemInHand().getAmount() - 1);
			    	 else
			    		 inventory.setItemInHand(new ItemStack(Material.AIR));
		    		 sender.sendMessage(this.tag + item.getType().name() +" added to your animation!");
		    	 } else {
		    		 sender.sendMessage(this.tag + this.mustStartAnimationMessage);
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhfreq")) {
		    	 // /fhfreq needs at least two items and a value in milliseconds between
		    	 // minFrequency and maxFrequency from the config. The upper bound applies only
		    	 // when max is greater than min, so with min 200 and max 0, 150 is refused and
		    	 // 5000 is accepted.
		    	 if(this.isAnimating.get(player) >= 1) {
		    		 if(this.playerAnimations.get(player).get(this.animationCache).toAnimate.size() <= 1) {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "You must add at least 2 items!");
		    			 return true;
		    		 }
		    		 if(args.length != 1)
		    			 return false;
		    		 int freq = 0;
		    		 try{
		    			 freq = Integer.parseInt(args[0]);
		    		 } catch (Exception e) {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "The frequency must be a number!");
		    			 return false;
		    		 }
		    		 int min = this.plugin.getConfig().getInt("minFrequency");
		    		 int max = this.plugin.getConfig().getInt("maxFrequency");
		    		 if(freq < min) {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "The frequency must not be smaller than " + min + "!");
		    			 return true;
		    		 } else {
		    			 if(max > min && freq > max) {
		    				 sender.sendMessage(this.tag + ChatColor.RED + "The frequency must not be higher than " + max + "!");
			    			 return true;
		    			 }
		    		 }
		    		 // The stage moves to 2 only after the value has passed every check.
		    		 this.isAnimating.put(player, 2);
		    		 this.playerAnimations.get(player).get(this.animationCache).setFrequency(freq);
		    		 sender.sendMessage(this.tag + "Freqency set to " + freq + "ms!");
		    	 } else {
		    		 sender.sendMessage(this.tag + this.mustStartAnimationMessage);
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhsave")) {
		    	 // Saving needs stage 2 and a unique name of at most 35 characters.
		    	 if(this.isAnimating.get(player) == 2) {
		    		if(args.length != 1)
			    		 return false;
			    	// Names match exactly and case-sensitively; the cache key also counts as a
			    	// name already in use.
			    	for(String s : this.playerAnimations.get(player).keySet()) {
			    		if(s.equals(args[0])) {
			    			sender.sendMessage(this.tag + ChatColor.RED + "An animation with this name already exists!");
			    			return true;
			    		}
			    	}
			    	 
			    	if(args[0].length() <= 35) 
			    	{
			    		this.playerAnimations.get(player).get(this.animationCache).setName(args[0]);
			    		// The same Animation object is stored under both the cache key and the new
			    		// name; the next /fhanimate puts a new object under the cache key. The
			    		// stage goes back to 0 even when saveAnims returns false.
			    		this.playerAnimations.get(player).put(args[0], this.playerAnimations.get(player).get(this.animationCache));
			    		if(this.plugin.saveAnims()) {
			    	    	 sender.sendMessage(this.tag + ChatColor.GREEN + "Successfully saved your animation!");
							} else
								sender.sendMessage(this.tag + ChatColor.RED + "Couldn't save your animation!");
			    	     this.isAnimating.put(player, 0);
			    	} else {
			    		sender.sendMessage(this.tag + ChatColor.RED + args[0].length() + " are too many characters! Max 35");
			    	}
		    	 } else {
		    		 if(this.isAnimating.get(player) == 0) {
		    			 sender.sendMessage(this.tag + this.mustStartAnimationMessage);
		    		 } else if(this.isAnimating.get(player) == 1) {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "Before you can do that, you must set the frequency!");
		    		 }
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhlist")) {
		    	 if(args.length > 0) {
		    		 sender.sendMessage(this.tag + ChatColor.RED + "This commands allows no arguments!");
		    		 return false;
		    	 }
		    	// reloadAnims is called before the map is read for the list.
		    	this.plugin.reloadAnims();
		     	if(this.playerAnimations.get(player).size() > 0) {
		     		String animations = "";
		     		for(String name : this.playerAnimations.get(player).keySet()) {
		     			// The cache entry is left out, and each name is followed by ", ".
		     			if(!name.equals(this.animationCache))
		     				animations = animations + name + ", ";
		     		}
		     		// An empty string means the map held only the cache entry.
		     		if(animations.length() < 2) {
		     			sender.sendMessage(this.tag + "You don't have any animations!");
		     			return true;
		     		}
		     		sender.sendMessage(this.tag + "Your animations:");
		     		// Cuts the trailing ", ", so "a, b, " becomes "a, b".
		     		animations = animations.substring(0, animations.length() - 2);
		    		sender.sendMessage(animations);
		    		return true;
		     	}
		     	sender.sendMessage(this.tag + "You don't have any animations!");
		    	return true;
		     } else if(cmd.getName().equalsIgnoreCase("fhremove")) {
		    	 if(args.length != 1) {
		    		 if(args.length > 1) {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "Too many arguments!");
			    		 return false;
		    		 }
		    		 sender.sendMessage(this.tag + ChatColor.RED + "Missing argument!");
		    		 return false;
		    	 }
		    	 // /fhremove gives back the items the same way /fhquit does. The animation is
		    	 // deleted only once all its items have gone back, and saveAnims runs in both
		    	 // cases so a partial give-back is stored.
		    	 if(this.playerAnimations.get(player).containsKey(args[0])) {
		    		 boolean fit = true;
		    		 ArrayList<CardboardBox> removeList = new ArrayList<CardboardBox>();
		    		 for(CardboardBox box : this.playerAnimations.get(player).get(args[0]).toAnimate) {
		    			 if(inventory.addItem(box.unbox()).size() == 0) {
		    				 removeList.add(box);
		    			 } else {
		    				 fit = false;
		    			 }
		    		 }
		    		 for(CardboardBox box : removeList) {
		    			 this.playerAnimations.get(player).get(args[0]).removeAnimItem(box);
		    		 } 
		    		 
		    		 if(fit) {
		    			 this.playerAnimations.get(player).remove(args[0]);
		    			 this.plugin.saveAnims();
		    			 sender.sendMessage(this.tag + ChatColor.AQUA + args[0] + ChatColor.GREEN + " was removed from your animations!");
		    			 return true;
		    		 } else {
		    			 sender.sendMessage(this.tag + ChatColor.RED + "Not all items of your animation fit in your inventory!" +
		    			 		" Make sure they fit and remove again!");
		    			 this.plugin.saveAnims();
		    			 return true;
		    		 }
		    	 } else {
		    		 sender.sendMessage(this.tag + ChatColor.AQUA + args[0] + ChatColor.RED + " was not found!");
		    	 }
		     } else if(cmd.getName().equalsIgnoreCase("fhstart")) {
			    if(args.length != 1) {
			    	if(args.length > 1) {
			    		sender.sendMessage(this.tag + ChatColor.RED + "Too many arguments!");
					    return false;
			    	}
			    	sender.sendMessage(this.tag + ChatColor.RED + "Missing argument!");
			    	return false;
			    }
			    if(this.playerAnimations.get(player).containsKey(args[0])) {
			    	// Starting first stops whatever animation of this player is running: its task
			    	// is cancelled, its counter is set to the number of frames, and the helmet is
			    	// cleared.
			    	for(Animation anim : this.playerAnimations.get(player).values()) {
			    		if(anim.hasTask()) {
			    			this.plugin.getServer().getScheduler().cancelTask(anim.getTaskId());
			    			anim.setHasTask(false);
			    			anim.setCounter(anim.toAnimate.size());
			    			inventory.setHelmet(null);
			    		}
			    	}
			    	// A helmet that is still on the head afterwards is offered to the inventory;
			    	// if it does not fit, nothing starts.
			    	if(inventory.getHelmet() != null &&
			    			inventory.addItem(inventory.getHelmet()).size() > 0) {
			    		sender.sendMessage(this.tag + ChatColor.RED + "There's no way your current helmet fits in your inventory!");
			    		return true;
			    	}
			    	final Animation anim = this.playerAnimations.get(player).get(args[0]);
					// A task is scheduled only if none is running. The period in ticks is
					// frequency / 50, because a tick is 50 ms, so 1000 ms gives 20 ticks; the
					// delay is 0.
					if(!anim.hasTask()) {
			    	anim.setTaskId(this.plugin.getServer().getScheduler().scheduleSyncRepeatingTask(this.plugin, new Runnable() {
			    		
			    		@SuppressWarnings("deprecation")
						public void run () {
			    			// The task cancels itself on its next run once hasTask is false, for
			    			// example after /fhstop or a start that replaced it.
			    			int id = anim.getTaskId();
			    			if(!anim.hasTask()) {
			    				plugin.getServer().getScheduler().cancelTask(id);
			    				return;
			    			}
			    			
			    			if(anim != null) {
			    				// Once the counter is past the frame count, each run first looks
			    				// at the frame shown last, at index (counter-1) % size. If that
			    				// frame is not air and the helmet no longer equals it, the player
			    				// changed the helmet, and that frame is dropped. For example, with
			    				// 3 frames and a counter of 4, index 0 is checked; if it is
			    				// dropped, 2 frames remain and index 4 % 2 = 0 is shown next.
			    				if(anim.getCounter() > anim.toAnimate.size() &&
			    						!anim.toAnimate.get((anim.getCounter() - 1) % anim.toAnimate.size()).isAir() &&
			    						(inventory.getHelmet() == null ||
			    							!inventory.getHelmet().equals(anim.toAnimate.get((anim.getCounter() - 1) % anim.toAnimate.size()).unbox()))) {
			    					// A helmet that is not part of the animation is moved into the
			    					// inventory before the frame changes; if it does not fit, this
			    					// run ends without touching the helmet.
			    					if(inventory.getHelmet() != null) {
				    					if(inventory.addItem(inventory.getHelmet()).size() > 0) {
				    						getPlayerByName(anim.getPlayer()).sendMessage(tag + ChatColor.RED + "Can't move the helmet which doesn't belong to the running animation, animation stopped!");
		    								return;
				    					} else {
				    						inventory.setHelmet(null);
				    					}
			    					}
			    					
			    					// Dropping a frame from a two-frame animation would leave one,
			    					// so instead the whole animation is deleted and stored, the
			    					// remaining frame is put on the head, and the task ends.
			    					if(anim.toAnimate.size() == 2) {
			    						playerAnimations.get(getPlayerByName(anim.getPlayer())).remove(anim.getName());
	    								plugin.saveAnims();
	    								inventory.setHelmet(anim.toAnimate.get(anim.getCounter() % anim.toAnimate.size()).unbox());
	    								sender.sendMessage(tag + "Running animation consists of only 1 item, animation deleted!");
	    								plugin.getServer().getScheduler().cancelTask(id);
	    								anim.setHasTask(false);
	    								return;
			    					}
	    							
			    					if(anim.hasTask()) {
				    					// The frame is removed only while the task is still marked
				    					// running, and the change is stored.
				    					anim.toAnimate.remove((anim.getCounter() - 1) % anim.toAnimate.size());
		    							plugin.saveAnims();
			    					}	
						    	} 
						    	// Shows frame counter % size and then advances. After a stop the
						    	// counter equals the size, so the first run shows frame 0 without
						    	// a check, and every later run checks.
						    	inventory.setHelmet(anim.toAnimate.get(anim.getCounter() % anim.toAnimate.size()).unbox());
		    					anim.incCounter();
			    			}
			    		}
			    		}, 0, anim.getFrequency() / 50));
					sender.sendMessage(this.tag + "Animation " + ChatColor.AQUA + anim.getName() + ChatColor.WHITE + " started!");
					}
			    	// The synchronous task runs on the main thread only after this handler
			    	// returns, so its first run already sees hasTask as true.
			    	anim.setHasTask(true);
					return true;
			    } else {
			    	sender.sendMessage(this.tag + ChatColor.AQUA + args[0] + ChatColor.RED + " was not found!");
			    }
		     } else if(cmd.getName().equalsIgnoreCase("fhstop")) {
		    	 // Stops the first running animation found, resets its counter to the frame count
		    	 // so the next start begins at frame 0, and clears the helmet.
		    	 for(Animation anim : this.playerAnimations.get(player).values()) {
		    		 if(anim.hasTask()) {
		    			 this.plugin.getServer().getScheduler().cancelTask(anim.getTaskId());
		    			 anim.setHasTask(false);
		    			 anim.setCounter(anim.toAnimate.size());
		    			 inventory.setHelmet(null);
		    			 sender.sendMessage(this.tag + "Animation stopped!");
		    			 return true;
		    		 }
		    	 }
		    	 sender.sendMessage(this.tag + ChatColor.RED + "There is no animation running!");
		    	 return true;
		     }
		     return true;
	   } else {
		   sender.sendMessage("You must be a player to use DradeVik!");
		   return true;
	   }
	}
	
	/**
	 * Checks the type id of the held item. A non-empty whiteList alone decides; otherwise the id
	 * is refused if it appears in noVisualEffect or unwanted, each with its own message. It
	 * messages the player whenever it returns false, so callers only need to return.
	 */
	public boolean isAllowed(Player player) {
		if(this.whiteList.length != 0) {
			boolean white = false;
			for(int id : this.whiteList) {
				if(player.getItemInHand().getTypeId() == id) {
					white = true;
				}
			}
			if(!white) {
				player.sendMessage(this.tag + this.unwantedMessage);
				return false;
			} else {
				return true;
			}
		}
		
		for(int id : this.noVisualEffect) {
			if(player.getItemInHand().getTypeId() == id) {
				player.sendMessage(this.tag + this.noVisualEffectMessage);
				return false;
			}
		}
		for(int id : this.unwanted) {
			if(player.getItemInHand().getTypeId() == id) {
				player.sendMessage(this.tag + this.unwantedMessage);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Searches only the players that have an entry in playerAnimations, matching the name exactly;
	 * it returns null when none matches. The animation task uses it to find the owner from
	 * anim.getPlayer().
	 */
	public Player getPlayerByName(String name) {
		Player player = null;
		for(Player p : this.playerAnimations.keySet()) {
			if(p.getName().equals(name)) {
				player = p;
				break;
			}
		}
		return player;
	}
	
	private void addMaterialsWithoutVisualEffect() {
	}
	private void addUnwantedMaterial() {
	}
	private void addWhiteList() {
	}
		
	
}
