package DradeVik;

import CardBoard.CardboardBox;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable so it can be written into playerAnims.dat inside the per-player animation maps.
 */
public class Animation implements Serializable {

	private static final long serialVersionUID = -4208007293665092680L;

	public ArrayList <CardboardBox> toAnimate = new ArrayList<CardboardBox>();
	
	public CardboardBox recentlyAdded;
	
	private int frequency;
	
	private int counter;
	
	private boolean hasTask = false;
	
	private int taskId;
	
	/**
	 * Kept as a name rather than a Player so it survives serialization; the join handler looks the
	 * player up by this name.
	 */
	private String player;
	
	private String name;
	
	/**
	 * Set when the plugin stops or the player leaves while this animation had a task. On join, it
	 * clears the owner's helmet if they are in survival. The field keeps its name, as
	 * playerAnims.dat stores the fields by name.
	 */
	private boolean something;

	public Animation(){
	}
	
	public Animation(String player){
		this();
		this.player = player;
	}
	
	public Animation(ArrayList <CardboardBox> toAnimate, int frequency){
		this();
		this.toAnimate = toAnimate;
		this.frequency = frequency;
	}
	
	public int getTaskId(){
		return taskId;
	}
	
	public void setTaskId(int taskId){
		this.taskId = taskId;
	}
	
	public String getPlayer(){
		return player;
	}
	
	public void setPlayer(String player){
		this.player = player;
	}
	
	public void incCounter(){
		this.counter++;
	}
	
	/**
	 * Adding an item resets the counter to the new list size, so three items leave the counter at
	 * 3.
	 */
	public void addAnimItem(CardboardBox item){
		toAnimate.add(item);
		counter = toAnimate.size();
		recentlyAdded = item;
	}
	
	/**
	 * Removing one resets the counter to the new list size as well.
	 */
	public void removeAnimItem (CardboardBox box){
		toAnimate.remove(box);
		counter = toAnimate.size();
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	public void setFrequency(int frequency){
		this.frequency = frequency;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public void setHasTask (boolean b){
		hasTask = b;
	}
	
	public boolean hasTask (){
		return hasTask;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isInterrupted() {
		return something;
	}

	public void setInterrupted(boolean interrupted) {
		this.something = interrupted;
	}

}
