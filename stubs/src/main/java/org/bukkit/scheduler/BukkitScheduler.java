/* Stand-in for the Bukkit server API: tasks that run on the server's ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	private static class Task {
		final Runnable runnable;
		final long period;
		long next;

		Task(Runnable runnable, long next, long period) {
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}
	}

	private final Map<Integer, Task> tasks = new LinkedHashMap<>();
	private long currentTick;
	private int lastId;

	/** First run after delay ticks (the next tick for 0), then every period ticks. */
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
		tasks.put(++lastId, new Task(runnable, currentTick + delay, Math.max(1, period)));
		return lastId;
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	/** Runs the tasks that are due; the server calls it once a tick. */
	public void tick() {
		currentTick++;
		for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
			Task task = entry.getValue();
			if (tasks.get(entry.getKey()) == task && task.next <= currentTick) {
				task.next += task.period;
				task.runnable.run();
			}
		}
	}
}
