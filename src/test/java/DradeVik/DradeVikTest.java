/*
 * Drives the plug-in through StandInServer with console lines and ticks, then checks the printed
 * text, inventories, helmets and the files in plugins/DradeVik. Each test starts from an empty
 * plugins folder and a freshly booted server; restart stops and boots again, so onDisable saves
 * and onEnable reloads. Helpers build the state: op joins, ops and equips a player, animation
 * records and saves frames, and tick advances the scheduler. The first group covers one command
 * each, the second the rules those commands rest on.
 */
package DradeVik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Runs the plug-in in the stand-in server, as the host loads it from the build's classes, in the
 * working folder target/server.
 */
class DradeVikTest {

	/**
	 * Relative to the working folder; the tests read and write the plug-in's data files here
	 * directly.
	 */
	private final File folder = new File("plugins/DradeVik");
	/**
	 * All server output lands here; run and tick reset it first, so each returns only what its own
	 * lines or ticks printed.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private StandInServer server;

	@BeforeEach
	void start() throws Exception {
		// Reverse path order puts children before their parent folders, so each folder is already
		// empty when File.delete reaches it.
		if (new File("plugins").exists()) {
			try (Stream<Path> files = Files.walk(new File("plugins").toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// Booting after the wipe makes onEnable find no files and create every one afresh.
		boot();
	}

	private void boot() throws Exception {
		// Each boot writes to the same buffer, so text printed before a restart stays until the
		// next reset.
		server = new StandInServer(new PrintStream(log, true));
		server.load(new File("../classes"));
	}

	private void restart() throws Exception {
		// Stopping first runs onDisable, which writes playerAnims.dat for the next boot's
		// reloadAnims to read.
		server.stop();
		boot();
	}

	/** Runs console lines and gives back what they printed, colours left out. */
	private String run(String... lines) {
		log.reset();
		for (String line : lines)
			server.console(line);
		// Drops § and the code after it, as ChatColor writes them, so "§aGLASS added" compares as
		// "GLASS added".
		return log.toString().replaceAll("\u00a7.", "");
	}

	private void says(String expected, String... lines) {
		String out = run(lines);
		// The whole output is the failure message, so a miss shows what was printed instead.
		assertTrue(out.contains(expected), out);
	}

	/** An operator who gets the items, one slot each from slot 0 on. */
	private Player op(String name, String... items) {
		// Joining runs onPlayerJoin, which sets isAnimating and playerAnimations for the player;
		// the commands look both up.
		run("join " + name, "op " + name);
		for (String item : items)
			run("give " + name + " " + item);
		return server.getPlayer(name);
	}

	/** Runs that many ticks and gives back what they printed. */
	private String tick(int ticks) {
		log.reset();
		server.tick(ticks);
		return log.toString().replaceAll("\u00a7.", "");
	}

	/** The player saves the items of those slots as an animation of 200 ms. */
	private void animation(String player, String name, int... slots) {
		run(player + " /fhanimate");
		for (int slot : slots)
			run("hold " + player + " " + slot, player + " /fhadd");
		// 200 is the lowest frequency the default bounds accept; the tests see a new frame every 4
		// ticks.
		says("Successfully saved your animation!", player + " /fhfreq 200", player + " /fhsave " + name);
	}

	private static String helmet(Player player) {
		// String.valueOf turns an empty helmet slot into "null", which several assertions expect.
		return String.valueOf(player.getInventory().getHelmet());
	}

	private static int count(Player player, Material type) {
		int count = 0;
		for (ItemStack item : player.getInventory().getContents())
			count += item != null && item.getType() == type ? item.getAmount() : 0;
		return count;
	}

	private Map<?, ?> savedAnimations(String player) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(folder, "playerAnims.dat")))) {
			// The top-level map is keyed by player name, as saveAnims writes it; the value maps
			// animation names to animations, or is null.
			return (Map<?, ?>) ((Map<?, ?>) in.readObject()).get(player);
		}
	}

	private void write(String file, String text) throws IOException {
		// Tests write before a restart so the reload methods parse the new text on enable.
		Files.writeString(new File(folder, file).toPath(), text);
	}

	// What the plug-in does, one test each

	@Test
	void enableWritesTheFilesAndRegistersTheCommands() throws Exception {
		// The log has not been reset since boot, so it still holds onEnable's message.
		assertTrue(log.toString().contains("[DradeVik] DradeVik has been loaded!"), log.toString());
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(folder, "playerAnims.dat")))) {
			// On first run reloadAnims writes an empty map rather than an empty file.
			assertEquals(Map.of(), in.readObject());
		}
		assertArrayEquals(getClass().getResourceAsStream("/noVisualEffect.txt").readAllBytes(),
				Files.readAllBytes(new File(folder, "noVisualEffect.txt").toPath()));
		assertEquals(0, new File(folder, "unwanted.txt").length());
		assertEquals(0, new File(folder, "white-list.txt").length());
		assertTrue(new File(folder, "config.yml").exists());
		for (String command : new String[] { "fh", "fhanimate", "fhhelp", "fhquit", "fhundo", "fhadd", "fhfreq", "fhsave",
				"fhlist", "fhremove", "fhstart", "fhstop" })
			says("You must be a player to use DradeVik!", "/" + command);
	}

	@Test
	void fhWearsOneHeldItemAndMovesTheOldHelmet() {
		Player alice = op("alice", "GLASS 2", "DIAMOND_HELMET");
		// One of the two GLASS is worn, leaving 1 in slot 0.
		says("helmet changed to GLASS", "alice /fh");
		assertEquals(1, count(alice, Material.GLASS));
		// Wearing the helmet from slot 1 hands the worn GLASS back, giving 2.
		run("hold alice 1", "alice /fh");
		assertEquals("DIAMOND_HELMET x1", helmet(alice));
		assertEquals(2, count(alice, Material.GLASS));
		assertEquals(0, count(alice, Material.DIAMOND_HELMET));
	}

	@Test
	void fhPlayerPutsTheHeldItemOnAnotherHead() {
		Player alice = op("alice", "GLASS", "PUMPKIN");
		run("join bob");
		Player bob = server.getPlayer("bob");
		says("bob's helmet changed to GLASS", "alice /fh bob");
		run("hold alice 1", "alice /fh bob");
		assertEquals("PUMPKIN x1", helmet(bob));
		assertEquals(1, count(bob, Material.GLASS));
		assertEquals(0, count(alice, Material.PUMPKIN));
		says("carol is not online!", "alice /fh carol");
	}

	@Test
	void idListsBlockFhAndFhadd() throws Exception {
		// "3, 17-20" expands to 3, 17, 18, 19, 20, which covers DIRT (3), LOG (17) and GLASS (20)
		// but not STONE (1).
		write("unwanted.txt", "3, 17-20\n");
		restart();
		op("alice", "DIAMOND", "DIRT", "LOG", "GLASS", "STONE");
		// DIAMOND in slot 0 is rejected by the no-visual-effect list rather than the unwanted one.
		says("This item has no visual effect when assigned as helmet!", "alice /fh");
		for (int slot = 1; slot <= 3; slot++)
			says("This item was disabled by the server!", "hold alice " + slot, "alice /fh");
		says("This item was disabled by the server!", "alice /fhanimate", "alice /fhadd");
		says("helmet changed to STONE", "hold alice 4", "alice /fh");
		// A list that can't be read or copied out is empty, and the plug-in still starts.
		new File(folder, "noVisualEffect.txt").delete();
		// A folder in the file's place makes both the read and the copy-out fail, so
		// reloadNoVisualEffectFile logs and leaves the list empty.
		new File(folder, "noVisualEffect.txt").mkdir();
		restart();
		op("alice", "DIAMOND");
		says("helmet changed to DIAMOND", "alice /fh");
	}

	@Test
	void fhhelpShowsTheCommandsOrTheSteps() {
		op("alice");
		says("/fh <player> - Change others helmets!", "alice /fhhelp");
		says("To add a block to your animation, hold it in your hands and type /fhadd", "alice /fhanimate", "alice /fhhelp");
	}

	@Test
	void fhanimateStartsTheProgramOnce() {
		op("alice");
		run("join bob");
		says("You have started the animation program!", "alice /fhanimate");
		says("The animation program is already running!", "alice /fhanimate");
		says("You don't have the permission to do that!", "bob /fhanimate");
	}

	@Test
	void fhaddTakesOneHeldItem() {
		Player alice = op("alice", "GLASS 3");
		says("You must start the animation program to use this command!", "alice /fhadd");
		says("GLASS added to your animation!", "alice /fhanimate", "alice /fhadd");
		// /fhadd took one of the three GLASS.
		assertEquals(2, count(alice, Material.GLASS));
		// Slot 1 is empty, so the frame recorded is AIR.
		says("AIR added to your animation!", "hold alice 1", "alice /fhadd");
	}

	@Test
	void fhundoGivesTheLastItemBackOnceAndStepsBackFromTheFrequency() {
		Player alice = op("alice", "STONE", "DIRT", "GLASS");
		run("alice /fhanimate");
		for (int slot = 0; slot < 3; slot++)
			run("hold alice " + slot, "alice /fhadd");
		// The last frame added was GLASS, so one GLASS comes back.
		says("You stepped backwards!", "alice /fhundo");
		assertEquals(1, count(alice, Material.GLASS));
		says("There is nothing to undo!", "alice /fhundo");
		// After /fhfreq, an undo clears the frequency instead of returning an item, so /fhsave
		// then asks for it again.
		says("You stepped backwards!", "alice /fhfreq 200", "alice /fhundo");
		says("Before you can do that, you must set the frequency!", "alice /fhsave A");
		// The animation saved after an undo runs whole.
		run("alice /fhfreq 200", "alice /fhsave A", "alice /fhstart A");
		tick(5);
		// Frames STONE and DIRT switch every 4 ticks: STONE at tick 1, DIRT at tick 5.
		assertEquals("DIRT x1", helmet(alice));
		says("Your animations:\n[alice] A\n", "alice /fhlist");
	}

	@Test
	void fhquitGivesBackWhatFitsAndTheRestLater() {
		// 2112 STONE is 33 stacks of 64, which with the three single items fills the inventory.
		Player alice = op("alice", "GLASS", "DIRT", "PUMPKIN", "STONE 2112");
		// After the two adds, 127 DIRT refills the emptied slots 0 and 1 as 64 and 63, so only the
		// DIRT frame fits back.
		run("alice /fhanimate", "alice /fhadd", "hold alice 1", "alice /fhadd", "give alice DIRT 127");
		says("Not all items of your animation fit in your inventory!", "alice /fhquit");
		assertEquals(128, count(alice, Material.DIRT));
		assertEquals(0, count(alice, Material.GLASS));
		run("hold alice 2", "alice /fh");
		// Wearing the PUMPKIN frees slot 2, so the GLASS still held by the program now fits.
		says("Animation program cancelled!", "alice /fhquit");
		assertEquals(1, count(alice, Material.GLASS));
		assertEquals(128, count(alice, Material.DIRT));
	}

	@Test
	void fhfreqNeedsTwoFramesAndANumberWithinTheBounds() {
		op("alice", "GLASS", "DIRT");
		run("alice /fhanimate", "alice /fhadd");
		says("You must add at least 2 items!", "alice /fhfreq 300");
		run("hold alice 1", "alice /fhadd");
		says("/fhfreq <milliseconds>", "alice /fhfreq fast");
		says("The frequency must not be smaller than 200!", "alice /fhfreq 199");
		says("The frequency must not be higher than 10000!", "alice /fhfreq 10001");
		// Both bounds are inclusive: 200 and 10000 pass.
		says("Freqency set to 10000ms!", "alice /fhfreq 10000");
	}

	@Test
	void fhsaveWritesANewNameOfAtMost35Characters() throws Exception {
		op("alice", "GLASS", "DIRT", "STONE", "WOOL");
		says("You must start the animation program to use this command!", "alice /fhsave A");
		animation("alice", "A", 0, 1);
		assertTrue(savedAnimations("alice").containsKey("A"));
		run("alice /fhanimate", "hold alice 2", "alice /fhadd", "hold alice 3", "alice /fhadd", "alice /fhfreq 200");
		says("An animation with this name already exists!", "alice /fhsave A");
		// 36 characters fail and 35 pass, so the limit is inclusive.
		says("36 are too many characters! Max 35", "alice /fhsave " + "b".repeat(36));
		says("Successfully saved your animation!", "alice /fhsave " + "b".repeat(35));
	}

	@Test
	void fhlistNamesTheSavedAnimations() {
		op("alice", "GLASS", "DIRT");
		says("You don't have any animations!", "alice /fhanimate", "alice /fhlist");
		run("alice /fhquit");
		animation("alice", "A", 0, 1);
		says("Your animations:\n[alice] A\n", "alice /fhlist");
	}

	@Test
	void fhremoveGivesBackTheNamedAnimationsFrames() {
		Player alice = op("alice", "STONE", "DIRT", "GLASS", "WOOL");
		animation("alice", "A", 0, 1);
		animation("alice", "B", 2, 3);
		run("alice /fhanimate");
		says("A was removed from your animations!", "alice /fhremove A");
		// Removing A returns STONE and DIRT; GLASS stays in B.
		assertEquals(1, count(alice, Material.STONE));
		assertEquals(0, count(alice, Material.GLASS));
		says("A was not found!", "alice /fhremove A");
		// 2176 PUMPKIN is 34 stacks, leaving no room, so B cannot be given back and stays saved.
		run("give alice PUMPKIN 2176");
		says("Not all items of your animation fit in your inventory!", "alice /fhremove B");
		says("Your animations:\n[alice] B\n", "alice /fhlist");
	}

	@Test
	void fhstartCyclesTheFramesOneAnimationAtATime() {
		Player alice = op("alice", "STONE", "DIRT", "GLASS", "WOOL", "IRON_HELMET");
		animation("alice", "A", 0, 1);
		animation("alice", "B", 2, 3);
		run("hold alice 4", "alice /fh");
		says("Animation A started!", "alice /fhstart A");
		tick(1);
		assertEquals("STONE x1", helmet(alice));
		// The worn IRON_HELMET goes back into the inventory when the animation starts.
		assertEquals(1, count(alice, Material.IRON_HELMET));
		tick(4);
		assertEquals("DIRT x1", helmet(alice));
		// Starting B replaces A; its GLASS and WOOL frames then alternate every 4 ticks.
		run("alice /fhstart B");
		tick(1);
		assertEquals("GLASS x1", helmet(alice));
		tick(4);
		assertEquals("WOOL x1", helmet(alice));
		tick(4);
		assertEquals("GLASS x1", helmet(alice));
	}

	@Test
	void fhstopStopsTheAnimationAndEmptiesTheHead() {
		Player alice = op("alice", "STONE", "DIRT");
		animation("alice", "A", 0, 1);
		run("alice /fhstart A");
		tick(1);
		says("Animation stopped!", "alice /fhstop");
		tick(10);
		assertEquals("null", helmet(alice));
		says("There is no animation running!", "alice /fhstop");
	}

	@Test
	void aRestartKeepsEveryPlayersAnimationsAndGivesBackTheDraft() throws Exception {
		// WOOL with data value 14, then enchanted, checks that CardboardBox keeps damage and
		// enchantments through a save.
		Player alice = op("alice", "WOOL 1 14", "DIRT", "GLASS");
		run("enchant alice DURABILITY 3");
		animation("alice", "A", 0, 1);
		// This unsaved draft holds GLASS, which onDisable hands back, so the count after restart
		// is 1.
		run("alice /fhanimate", "hold alice 2", "alice /fhadd");
		// The draft of a player who left stays in the file.
		op("carol", "DIRT");
		// Carol is offline at disable, so her draft is not handed back and stays in the file.
		run("carol /fhanimate", "carol /fhadd", "quit carol");
		restart();
		assertEquals(1, count(alice, Material.GLASS));
		assertEquals(1, ((Animation) savedAnimations("carol").values().iterator().next()).toAnimate.size());
		run("join bob");
		alice = op("alice");
		says("Your animations:\n[alice] A\n", "alice /fhlist");
		run("alice /fhstart A");
		tick(1);
		assertEquals("WOOL:14 x1 {DURABILITY=3}", helmet(alice));
		tick(8);
		// After 8 more ticks the two frames have cycled back to WOOL.
		assertEquals("WOOL:14 x1 {DURABILITY=3}", helmet(alice));
		says("Your animations:\n[alice] A\n", "alice /fhlist");
	}

	@Test
	void deathKickAndQuitStopTheAnimation() {
		Player alice = op("alice", "STONE", "DIRT");
		animation("alice", "A", 0, 1);
		run("alice /fhstart A");
		tick(1);
		// Death cancels the task and empties the helmet.
		run("kill alice");
		tick(10);
		assertEquals("null", helmet(alice));
		for (String leave : new String[] { "kick", "quit" }) {
			run("alice /fhstart A", "alice /fhlist");
			tick(1);
			run(leave + " alice");
			tick(10);
			// Kick and quit leave the current frame on the head; rejoining takes it off.
			assertEquals("STONE x1", helmet(alice));
			run("join alice");
			assertEquals("null", helmet(alice));
		}
		run("alice /fhstart A");
		tick(10);
		says("Your animations:\n[alice] A\n", "alice /fhlist");
	}

	// The rules the commands rest on

	@Test
	void aNonEmptyWhiteListAloneDecides() throws Exception {
		// DIAMOND (264) is in both lists, and the non-empty white list lets it through while
		// STONE, absent from it, is refused.
		write("white-list.txt", "264\n");
		write("unwanted.txt", "264\n");
		restart();
		op("alice", "DIAMOND", "STONE");
		says("helmet changed to DIAMOND", "alice /fh");
		says("This item was disabled by the server!", "hold alice 1", "alice /fh");
	}

	@Test
	void aMaximumNotAboveTheMinimumMeansNoUpperBound() throws Exception {
		// A maximum equal to the minimum lifts the upper bound, so 20000 is accepted.
		write("config.yml", "minFrequency: 500\nmaxFrequency: 500\n");
		restart();
		op("alice", "GLASS", "DIRT");
		run("alice /fhanimate", "alice /fhadd", "hold alice 1", "alice /fhadd");
		says("The frequency must not be smaller than 500!", "alice /fhfreq 499");
		says("Freqency set to 20000ms!", "alice /fhfreq 20000");
	}

	@Test
	void fullInventoriesKeepTheHelmetsInPlace() {
		// 2176 STONE is 34 stacks; once the DIAMOND_HELMET is worn, 64 DIRT fills slot 0 and the
		// inventory is full.
		Player alice = op("alice", "DIAMOND_HELMET", "GLASS 2", "STONE 2176");
		// 2304 DIRT is 36 stacks, filling bob's inventory before he gets a DIRT helmet from alice.
		run("alice /fh", "give alice DIRT 64", "join bob", "give bob DIRT 2304", "alice /fh bob");
		Player bob = server.getPlayer("bob");
		says("There's no way your current helmet fits in your inventory!", "hold alice 1", "alice /fh");
		assertEquals("DIAMOND_HELMET x1", helmet(alice));
		assertEquals(2, count(alice, Material.GLASS));
		says("Your victims inventory is full, can't move his current helmet!", "alice /fh bob");
		assertEquals("DIAMOND_HELMET x1", helmet(alice));
		assertEquals(2, count(alice, Material.GLASS));
	}

	@Test
	void aFrameTakenOffLeavesTheAnimation() {
		Player alice = op("alice", "STONE", "DIRT", "GLASS");
		animation("alice", "A", 0, 1, 2);
		run("alice /fhstart A");
		tick(1);
		run("unequip alice");
		// After one frame is taken off, two remain and A survives.
		tick(4);
		says("Your animations:\n[alice] A\n", "alice /fhlist");
		run("unequip alice");
		// A second removal leaves one frame, and the running task deletes the whole animation.
		assertTrue(tick(4).contains("Running animation consists of only 1 item, animation deleted!"));
		String left = helmet(alice);
		says("You don't have any animations!", "alice /fhlist");
		says("There is no animation running!", "alice /fhstop");
		assertEquals(left, helmet(alice));
	}

	@Test
	void aJoinTakesOffOnlyTheJoiningPlayersFrame() throws Exception {
		op("alice", "STONE", "DIRT");
		animation("alice", "A", 0, 1);
		op("bob", "GLASS", "WOOL");
		animation("bob", "B", 0, 1);
		run("alice /fhstart A");
		tick(1);
		restart();
		// Bob's saved animations load by name with no SEVERE log.
		assertFalse(run("join bob").contains("SEVERE"));
		Player alice = op("alice", "DIAMOND_HELMET");
		// Alice's frame from before the restart was cleared at her first join, so carol joining
		// and alice rejoining leave the DIAMOND_HELMET on.
		run("alice /fh", "join carol", "quit alice", "join alice");
		assertEquals("DIAMOND_HELMET x1", helmet(alice));
	}
}
