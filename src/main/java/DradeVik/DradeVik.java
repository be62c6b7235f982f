package DradeVik;

import CardBoard.CardboardBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class: it loads and saves animations and the id lists, and reacts to player events.
 */
public class DradeVik extends JavaPlugin implements Listener {
	
	//Command Executor
	private DradeVikCommandExecutor cmdExecutor;
	
	//Register Files
	private File playerAnimsFile = new File(getDataFolder(), "playerAnims.dat");
	private File noVisualEffectFile = new File(getDataFolder(), "noVisualEffect.txt");
	private File unwantedFile = new File(getDataFolder(), "unwanted.txt");
	private File whiteListFile = new File(getDataFolder(), "white-list.txt");
	
	private File dir = getDataFolder();
	
	//Static plugin name
	public static final String pluginName = "DradeVik";
	
	//Map for saving animations each Player has
	public Map<String, HashMap<String, Animation>> serializablePlayerAnims = new HashMap<String, HashMap<String, Animation>>();
	
	//Function called when Plugin is opened
	public void onEnable(){
		getLogger().info("DradeVik has been loaded!");
		//Init CmdExecutor
		cmdExecutor = new DradeVikCommandExecutor(this);
		
		//Register Events
		getServer().getPluginManager().registerEvents(this, this);
		
		addCommands();
		
		//Save default config file if it does not exist
		saveDefaultConfig();
		
		// These run after cmdExecutor is built, because each reload writes its result into the
		// executor's fields.
		reloadAnims();
		reloadNoVisualEffectFile();
		reloadUnwantedFile();
		reloadWhiteList();
	}
	
	@EventHandler
	public void onPlayerDeath (PlayerDeathEvent e){
		// On death, each running animation is stopped, its counter is reset to the list size and
		// the helmet slot is emptied.
		for(Animation anim : cmdExecutor.playerAnimations.get(e.getEntity()).values()){
			if(anim.hasTask()){
				this.getServer().getScheduler().cancelTask(anim.getTaskId());
				anim.setHasTask(false);
				anim.setCounter(anim.toAnimate.size());
				e.getEntity().getInventory().setHelmet(null);
			}
		}
	}
	
	//Reloads Unwanted File
	public void reloadUnwantedFile(){
		// Only the first line is read: comma-separated ids, spaces ignored, with "a-b" as an
		// inclusive range, so "1, 5-7" gives 1, 5, 6, 7. A file with no lines gives an empty
		// array.
		String str = null;
		if(unwantedFile.exists()){
			try {
				BufferedReader br = new BufferedReader(new FileReader(unwantedFile));
				str = br.readLine();
				br.close();
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "An error occured!", e);
			}
			if (str == null){
				cmdExecutor.unwanted = new Integer [0];
				return;
			}
			str = str.replace(" ", "");
			String [] strarr = str.split(",");
			ArrayList <Integer> unwanted = new ArrayList <Integer>();
			
			for (String s : strarr){
				if(s.contains("-")){
					// Both range ends are included; if the first bound is larger, as in "9-7",
					// nothing is added.
					for(int i = Integer.parseInt(s.split("-")[0]); i <= Integer.parseInt(s.split("-")[1]); i++){
						unwanted.add(i);
					}
				}else{
					unwanted.add(Integer.parseInt(s));
				}
			}
			cmdExecutor.unwanted = unwanted.toArray(new Integer[unwanted.size()]);
		}else{
			// A missing file is created empty and the list stays empty.
			cmdExecutor.unwanted = new Integer[0];
			try {
				unwantedFile.createNewFile();
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "An error occured!", e);
			}
		}
	}
	
	//Reloads Whitelist file
	public void reloadWhiteList(){
		// Same format as the unwanted file; the result goes to whiteList.
		String str = null;
		if(whiteListFile.exists()){
			try {
				BufferedReader br = new BufferedReader(new FileReader(whiteListFile));
				str = br.readLine();
				br.close();
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "An error occured!", e);
			}
			if (str == null){
				cmdExecutor.whiteList = new Integer [0];
				return;
			}
			str = str.replace(" ", "");
			String [] strarr = str.split(",");
			ArrayList <Integer> whiteList = new ArrayList <Integer>();
			
			for (String s : strarr){
				if(s.contains("-")){
					for(int i = Integer.parseInt(s.split("-")[0]); i <= Integer.parseInt(s.split("-")[1]); i++){
						whiteList.add(i);
					}
				}else{
					whiteList.add(Integer.parseInt(s));
				}
			}
			cmdExecutor.whiteList = whiteList.toArray(new Integer[whiteList.size()]);
		}else{
			cmdExecutor.whiteList = new Integer[0];
			try {
				whiteListFile.createNewFile();
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "An error occured!", e);
			}
		}
	}
	
	
	//Reloads NoVisualEffect file, will create it if it does not exist
	public void reloadNoVisualEffectFile(){
		String str = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(noVisualEffectFile));
			str = br.readLine();
			br.close();
		} catch (FileNotFoundException e) {
			// When the file is missing, the bundled noVisualEffect.txt is copied out in 1024-byte
			// chunks, then its first line is read from the copy.
			InputStream in = getResource("noVisualEffect.txt");
			try {
				OutputStream out = new FileOutputStream(noVisualEffectFile);
				byte[] buf = new byte[1024];
				int len;
				while((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
				BufferedReader br = new BufferedReader(new FileReader(noVisualEffectFile));
				str = br.readLine();
				br.close();
			} catch (IOException e1) {
				getLogger().log(Level.SEVERE, "An error occured!", e1);
			}
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "An error occured!", e);
		}
		// Null means the file had no lines or could not be read, so the list is empty.
		if (str == null){
			cmdExecutor.noVisualEffect = new Integer [0];
			return;
		}
		str = str.replace(" ", "");
		String [] strarr = str.split(",");
		ArrayList <Integer> noVisEff = new ArrayList <Integer>();
		
		for (String s : strarr){
			if(s.contains("-")){
				for(int i = Integer.parseInt(s.split("-")[0]); i <= Integer.parseInt(s.split("-")[1]); i++){
					noVisEff.add(i);
				}
			}else{
				noVisEff.add(Integer.parseInt(s));
			}
		}
		
		cmdExecutor.noVisualEffect = noVisEff.toArray(new Integer[noVisEff.size()]);
	}
	
	//Reloads animation file and creates it if it does not exist
	public void reloadAnims(){
		try (FileInputStream fis = new FileInputStream(playerAnimsFile); ObjectInputStream ois = new ObjectInputStream(fis)) {
			// The file must hold the name-keyed map written by saveAnims.
			serializablePlayerAnims = (HashMap<String, HashMap<String, Animation>>) ois.readObject();
		} catch (FileNotFoundException e) {
			try {
				// On first run, the folder and file are created with an empty map so the next load
				// reads a valid stream. The in-memory map stays empty.
				dir.mkdir();
				playerAnimsFile.createNewFile();
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(playerAnimsFile));
				oos.writeObject(new HashMap<String, HashMap<String, Animation>>());
				oos.close();
			} catch (IOException e1) {
				getLogger().log(Level.SEVERE, "Could not create playerAnims.dat",e1);
			}
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not read playerAnims.dat", e);
		} catch (ClassNotFoundException e) {
			getLogger().log(Level.SEVERE, "ClassNotFound", e);
		}
	}
	
	//Save animations
	public boolean saveAnims(){
		// Rebuilds the name-keyed map from the live Player-keyed map before writing.
		convertToSerializableAnims();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(playerAnimsFile));
			oos.reset();
			oos.writeObject(serializablePlayerAnims);
			oos.close();
			return true;
		} catch (FileNotFoundException e) {
			getLogger().log(Level.SEVERE, "Could not find playerAnims.dat", e);
			return false;
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not write in playerAnims.dat", e);	
			return false;
		}
	}
	
	//Converts Player based Map to name based Map, so it is Serializable
	public void convertToSerializableAnims(){
		// Player keys are replaced by names; the inner maps are the same objects, not copies.
		// Players not online keep their entries.
		for(Player p : cmdExecutor.playerAnimations.keySet()){
			serializablePlayerAnims.put(p.getName(), cmdExecutor.playerAnimations.get(p));
		}
	}
	//Link all commands to Command Executor
	public void addCommands(){
			this.getCommand("fh").setExecutor(cmdExecutor);
			this.getCommand("fhanimate").setExecutor(cmdExecutor);
			this.getCommand("fhhelp").setExecutor(cmdExecutor);
			this.getCommand("fhquit").setExecutor(cmdExecutor);
			this.getCommand("fhundo").setExecutor(cmdExecutor);
			this.getCommand("fhadd").setExecutor(cmdExecutor);
			this.getCommand("fhfreq").setExecutor(cmdExecutor);
			this.getCommand("fhsave").setExecutor(cmdExecutor);
			this.getCommand("fhlist").setExecutor(cmdExecutor);
			this.getCommand("fhremove").setExecutor(cmdExecutor);
			this.getCommand("fhstart").setExecutor(cmdExecutor);
			this.getCommand("fhstop").setExecutor(cmdExecutor);
	}
	
	//Function called when plugin is disabled
	public void onDisable(){
		// Running animations are flagged and marked taskless first, with counters reset to their
		// list size.
		for (HashMap<String, Animation> anims : cmdExecutor.playerAnimations.values()){
			for(Animation a : anims.values()){
				if(a.hasTask()){
					a.setInterrupted(true);
					a.setHasTask(false);
					a.setCounter(a.toAnimate.size());
				}
			}
		}
		// For online players mid-animation, each item is handed back to the inventory. Items that
		// fit leave the animation; items that do not, and those of players who left, stay in it and
		// are saved.
		for (Player p : cmdExecutor.playerAnimations.keySet()){
			if(p.isOnline() && cmdExecutor.isAnimating.get(p)>0){
				boolean fit = true;
				ArrayList <CardboardBox> removeList = new ArrayList<CardboardBox>();
				for(CardboardBox box : cmdExecutor.playerAnimations.get(p).get(cmdExecutor.animationCache).toAnimate){
					if(p.getInventory().addItem(box.unbox()).size()==0){
						removeList.add(box);
					}else{
						fit = false;
					}
				}
				// Removal happens after the loop so toAnimate is not changed while it is being
				// iterated.
				for(CardboardBox box : removeList){
					cmdExecutor.playerAnimations.get(p).get(cmdExecutor.animationCache).removeAnimItem(box);
				}
				if(fit){
					cmdExecutor.isAnimating.put(p,0);
				}
			}
			// The animating state is cleared whether or not every item fit.
			cmdExecutor.isAnimating.put(p,0);
		}
		// Saved after items are handed back, so the file holds only what stayed in the animations.
		saveAnims();
		getLogger().info("DradeVik has been unloaded!");
	}
	
	@EventHandler
	public void onPlayerKick (PlayerKickEvent event){
		// On kick, running animations are flagged, marked taskless and their counters reset; the
		// scheduled task cancels itself on its next run.
		for(Animation a : cmdExecutor.playerAnimations.get(event.getPlayer()).values()){
			if(a.hasTask()){
				a.setInterrupted(true);
				a.setHasTask(false);
				a.setCounter(a.toAnimate.size());
			}
		}
	}
	@EventHandler
	public void onPlayerQuit (PlayerQuitEvent event){
		// On quit, the same as on kick.
		for(Animation a : cmdExecutor.playerAnimations.get(event.getPlayer()).values()){
			if(a.hasTask()){
				a.setInterrupted(true);
				a.setHasTask(false);
				a.setCounter(a.toAnimate.size());
			}
		}
	}
	@EventHandler
	public void onPlayerJoin (PlayerJoinEvent event){
		// Every joining player starts as not animating.
		cmdExecutor.isAnimating.put(event.getPlayer(), 0);
		// The name-keyed map takes the live maps back first, as the reload of /fhlist left it
		// holding copies read from the file.
		convertToSerializableAnims();
		// A new player gets an empty map, and the name-keyed map is rebuilt from the live one.
		if(!this.serializablePlayerAnims.containsKey(event.getPlayer().getName())){
			cmdExecutor.playerAnimations.put(event.getPlayer(), new HashMap<String, Animation>());
			convertToSerializableAnims();
		}else{
			// A returning player gets the saved map by name, so edits reach the map that is saved.
			cmdExecutor.playerAnimations.put(event.getPlayer(), this.serializablePlayerAnims.get(event.getPlayer().getName()));
		}
		// The joining player's flagged animations are cleared of their flag, and the frame left on
		// the head is taken off if they are in survival.
		for(Animation a : cmdExecutor.playerAnimations.get(event.getPlayer()).values()){
			if(a.isInterrupted()){
				a.setInterrupted(false);
				Player player = event.getPlayer();
				if(player.getGameMode() == GameMode.SURVIVAL){
					player.getInventory().setHelmet(null);
				}
			}
		}
	}
}
