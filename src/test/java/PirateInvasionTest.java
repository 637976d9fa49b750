/*
 * Drives the game MIDlet inside MicroEmulator's headless host and checks its menus, settings,
 * instructions, level selection, flying, pausing and record saving. start or startAgain sets the
 * static screen to the current displayable. Every reading helper then uses reflection to read a
 * named field from that screen or one of its superclasses. key and fly send presses through the
 * host's DisplayAccess and poll those fields until the game has acted. Record contents are read
 * and written directly in the LostDB store (per-level name and time) and the LostSTDB store
 * (settings byte). start must run before any helper, and startAgain needs an earlier start because
 * it reuses the host's Common instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and presses keys through the host, as a phone
 * does. Results are read from the record stores, the players and the running GameScreen's fields.
 */
public class PirateInvasionTest {
	/**
	 * Game state codes compared against the screen's gameState field, so they must agree with the
	 * values the game assigns; TITLE is also the state seen while any menu, including the pause
	 * menu, is shown.
	 */
	private static final int TITLE = 1, PLAYING = 2, CONFIRMATION = 3, HELP_HOWTO = 5, LEVEL_SELECTION = 8, READY = 10;
	/**
	 * Negative codes used for directions, fire and soft keys; digit keys are passed as chars such
	 * as '2', which widen to their character codes.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Directions flown in order by dock, one fly call each; the last move of each route ends in
	 * the dock.
	 */
	private static final int[] LEVEL_ONE_ROUTE = { LEFT, UP, RIGHT, DOWN };
	private static final int[] LEVEL_TEN_ROUTE = { RIGHT, DOWN, UP, LEFT, RIGHT, UP, DOWN, LEFT };

	/**
	 * Current screen that every get(String) reads; each start replaces it, so values read before a
	 * restart describe the old instance.
	 */
	private static Object screen;

	/** Starts the MIDlet in a new host, with new, empty record stores. */
	private static void start() throws Exception {
		Headless.main(new String[] { "PirateInvasion128" });
		awaitNewScreen();
	}

	/** Starts a new instance of the MIDlet in the same host, on the same record stores. */
	private static void startAgain() throws Exception {
		// Reaches Common's private static instance so the MIDlet can be started again without a
		// new host, keeping the record stores.
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((Common) instance.get(null)).initMIDlet(true);
		awaitNewScreen();
	}

	private static void awaitNewScreen() throws Exception {
		final Object previous = screen;
		// On the first start previous is null and nothing is cleared; otherwise the old screen's
		// running field is set false before waiting.
		if (previous != null) field(previous, "running").set(previous, false);
		// Comparing by identity with previous keeps the old displayable from being taken for the
		// new one.
		await(() -> display().getCurrent() != null && display().getCurrent() != previous);
		screen = display().getCurrent();
		await(() -> num("gameState") == TITLE);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Field field(Object o, String name) {
		// Walks up the class chain until the name is found; a name found nowhere ends in a
		// NullPointerException once getSuperclass returns null.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
	}

	private static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	private static Object get(String name) throws Exception {
		return get(screen, name);
	}

	private static int num(String name) throws Exception {
		// Unboxes, so this only works on int fields; a null value throws.
		return (Integer) get(name);
	}

	private static String name() throws Exception {
		// Builds the six-slot name; empty slots show as spaces, as in "APTW  ".
		return new String((char[]) get("name"));
	}

	private static Sprite ship() throws Exception {
		return (Sprite) get("ship");
	}

	private static int musicState() throws Exception {
		// The first player is treated as the music player.
		return ((Player[]) get("players"))[0].getState();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every millisecond for up to 10 seconds and fails with "timed out" after that.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	private static void awaitEquals(Object expected, Callable<Object> actual) throws Exception {
		// Waits up to 3 seconds and then asserts once more, so a mismatch reports the expected and
		// actual values rather than a timeout.
		long end = System.currentTimeMillis() + 3000;
		while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) Thread.sleep(1);
		assertEquals(expected, actual.call());
	}

	/** Presses and releases a key, then gives the game the frames it takes to act on it. */
	private static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		// The 40 ms pause gives the game frames to pick up the press. After that, waiting until
		// keyAction returns to 0 means the key has been handled, and giving up after 2 seconds
		// does not fail the test.
		Thread.sleep(40);
		long end = System.currentTimeMillis() + 2000;
		while (num("keyAction") != 0 && System.currentTimeMillis() < end) Thread.sleep(1);
	}

	/** Holds a direction until the ship takes off, then waits until it lands or the play ends. */
	private static void fly(int code) throws Exception {
		final Sprite ship = ship();
		final int x = ship.getX(), y = ship.getY();
		// The key stays down until the ship has left its landed state, has moved, or play has
		// ended, so a press is never released before the game sees it.
		display().keyPressed(code);
		await(() -> !(Boolean) get(ship, "landed") || ship.getX() != x || ship.getY() != y || num("gameState") != READY);
		display().keyReleased(code);
		// After release, either landing or a change from READY ends the wait; docking changes the
		// state.
		await(() -> (Boolean) get(ship, "landed") || num("gameState") != READY);
	}

	private static void assertLanded(int refX, int refY) throws Exception {
		// Both coordinates are compared as one string so a failure shows the whole position; speed
		// is expected back at 4 after landing.
		assertEquals(refX + "," + refY, ship().getRefPixelX() + "," + ship().getRefPixelY());
		assertEquals(4, get(ship(), "speed"));
	}

	/** From level selection: GO, see the maze assemble, and wait until play starts. */
	private static void go() throws Exception {
		key(FIRE);
		await(() -> num("gameState") == PLAYING);
		// Right after PLAYING begins, assemblyFrame must still be below 16.
		assertTrue("the maze assembles", num("assemblyFrame") < 16);
		await(() -> num("gameState") == READY);
	}

	/** From the main menu, opens level selection and browses to the level. */
	private static void selectLevel(int level) throws Exception {
		key(FIRE);
		// Level selection opens on level 1, so level n takes n-1 RIGHT presses, for example nine
		// for level 10.
		for (int i = 1; i < level; i++) key(RIGHT);
		assertEquals(level, num("level"));
	}

	private static void dock(int level, int[] route) throws Exception {
		selectLevel(level);
		go();
		for (int code : route) fly(code);
	}

	private static void awaitNameEntry() throws Exception {
		// Name entry is ready once the prompt text has been shown up to its last character.
		await(() -> num("gameState") == CONFIRMATION && num("smallTextPos") >= ((String) get("prompt")).length() - 1);
	}

	private static byte[] record(String store, int id) throws Exception {
		// Opens the store with create set to false, so the store must already exist; record ids
		// start at 1.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(id);
		rs.closeRecordStore();
		return data;
	}

	private static void writeRecord(int level, String name, int tenths) throws Exception {
		// Layout: bytes 0-5 hold the ASCII name, byte 6 stays 0, and bytes 7-9 hold the time in
		// tenths, low byte first. For example 300 is 0x12C, which gives 44, 1, 0. The name needs
		// at least six bytes or arraycopy throws.
		byte[] data = new byte[10];
		System.arraycopy(name.getBytes("US-ASCII"), 0, data, 0, 6);
		data[7] = (byte) tenths;
		data[8] = (byte) (tenths >> 8);
		data[9] = (byte) (tenths >> 16);
		RecordStore rs = RecordStore.openRecordStore("LostDB", false);
		// The record id is the level number, and setRecord only replaces a record that already
		// exists.
		rs.setRecord(level, data, 0, 10);
		rs.closeRecordStore();
	}

	@Test
	public void launchShowsMainMenuWithTitleMusic() throws Exception {
		start();
		assertEquals(0, num("msIndex"));
		assertSame(get("mainMenu"), get("current"));
		awaitEquals(Player.STARTED, () -> musicState());
	}

	@Test
	public void menuCursorWrapsAndSelectOpensTheMenu() throws Exception {
		start();
		key(DOWN);
		assertEquals(1, num("cursor"));
		// '2' moves up like UP, and '8' moves down from the last entry 3 back to 0, so the cursor
		// runs from 0 to 3.
		key('2');
		assertEquals(0, num("cursor"));
		key(UP);
		assertEquals(3, num("cursor"));
		key('8');
		assertEquals(0, num("cursor"));
		key(DOWN);
		key('5');
		// '5' selects; entry 1 opens the options menu, msIndex 3.
		assertEquals(3, num("msIndex"));
		assertSame(get("opt"), get("current"));
	}

	@Test
	public void soundLevelIsSavedAndReadAtNextStartAndOffStopsThePlayers() throws Exception {
		start();
		key(DOWN);
		key(FIRE);
		key(FIRE);
		assertEquals("the sound menu opens on the current level, LOW", 1, num("cursor"));
		key(DOWN);
		key(FIRE);
		assertEquals(66, get("volume"));
		// The settings byte is the volume level plus 4 when vibration is on: level 2 with
		// vibration gives 6, and level 1 without vibration gives 1. The volume is 33 per level.
		assertArrayEquals(new byte[] { 2 | 4 }, record("LostSTDB", 1));

		startAgain();
		assertEquals(66, get("volume"));
		assertEquals(true, get("vibrationOn"));
		awaitEquals(Player.STARTED, () -> musicState());
		key(DOWN);
		key(FIRE);
		key(FIRE);
		key(UP);
		key(UP);
		key(FIRE);
		assertEquals(0, get("volume"));
		// Turning the sound off leaves the music player PREFETCHED instead of STARTED.
		assertEquals(Player.PREFETCHED, musicState());
	}

	@Test
	public void vibrationOffIsSavedAndReadAtNextStart() throws Exception {
		start();
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		// The second options entry opens the vibration menu, msIndex 5.
		assertEquals(5, num("msIndex"));
		key(DOWN);
		key(FIRE);
		assertEquals(false, get("vibrationOn"));
		assertArrayEquals(new byte[] { 1 }, record("LostSTDB", 1));

		startAgain();
		assertEquals(false, get("vibrationOn"));
		assertEquals(33, get("volume"));
	}

	@Test
	public void instructionsTurnWithinFivePagesAndBackLeadsToTheMainMenu() throws Exception {
		start();
		// Two UP presses from entry 0 wrap through 3 to entry 2, the help menu.
		key(UP);
		key(UP);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEquals(HELP_HOWTO, num("gameState"));
		await(() -> ship().getRefPixelY() == 5);
		assertArrows(false, true);
		// Three '6' presses go from page 1 to page 4; two RIGHT presses then stop at page 5, and
		// '4' goes back to page 4.
		for (int i = 0; i < 3; i++) key('6');
		assertArrows(true, true);
		key(RIGHT);
		assertArrows(true, false);
		key(RIGHT);
		assertArrows(true, false);
		key('4');
		assertArrows(true, true);
		key(FIRE);
		await(() -> num("gameState") == TITLE);
		assertSame(get("help"), get("current"));
		key(UP);
		key(FIRE);
		assertSame(get("mainMenu"), get("current"));
	}

	/** Checks the page-turn arrows drawn beside the instructions. */
	private static void assertArrows(boolean left, boolean right) throws Exception {
		int[] rgb = new int[1];
		boolean leftSeen = false, rightSeen = false;
		// A match in any of five samples taken 20 ms apart counts, so an arrow drawn in only some
		// frames is still seen. The mask drops the alpha byte.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			javax.microedition.lcdui.Image buffer = (javax.microedition.lcdui.Image) get("offscreenBuffer");
			buffer.getRGB(rgb, 0, 1, 11, 40, 1, 1);
			leftSeen |= (rgb[0] & 0xffffff) == 0x99c1cc;
			buffer.getRGB(rgb, 0, 1, 117, 40, 1, 1);
			rightSeen |= (rgb[0] & 0xffffff) == 0x99c1cc;
		}
		assertEquals("left arrow", left, leftSeen);
		assertEquals("right arrow", right, rightSeen);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		start();
		key(UP);
		key(FIRE);
		assertSame(get("areusure"), get("current"));
		// The first answer is taken as no and returns to the main menu; DOWN then picks the answer
		// that ends the MIDlet.
		key(FIRE);
		assertSame(get("mainMenu"), get("current"));
		key(UP);
		key(FIRE);
		key(DOWN);
		// The MIDlet is read before the last key, while the screen is still running.
		Object midlet = get("midlet");
		key(FIRE);
		awaitEquals(false, () -> get("running"));
		await(() -> get(midlet, "canvas") == null);
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		await(() -> musicState() != Player.STARTED);
	}

	@Test
	public void levelSelectionBrowsesOneToTenWithTheirRecords() throws Exception {
		start();
		// Writing record 2 works only because start has already created LostDB with a record for
		// that level.
		writeRecord(2, "ACE   ", 300);
		key(FIRE);
		assertEquals(LEVEL_SELECTION, num("gameState"));
		assertEquals("BIANCA", get("planetName"));
		assertEquals("uncharted", 0, num("bestTime"));
		// LEFT on level 1 leaves the level at 1; a bestTime of 0 marks an uncharted level.
		key(LEFT);
		assertEquals(1, num("level"));
		key(RIGHT);
		assertEquals("AMALTHA", get("planetName"));
		assertEquals(300, num("bestTime"));
		assertEquals("ACE   ", name());
		for (int i = 2; i <= 10; i++) key('6');
		assertEquals(10, num("level"));
		assertEquals("JANUS", get("planetName"));
		key(LEFT_SOFT);
		await(() -> num("gameState") == TITLE);
		assertSame(get("mainMenu"), get("current"));
	}

	@Test
	public void playingLevelOneDocksAndRecordsTheTime() throws Exception {
		start();
		selectLevel(1);
		go();
		fly(LEFT);
		assertLanded(25, 65);
		fly(UP);
		assertLanded(25, 35);
		fly(RIGHT);
		assertLanded(115, 35);
		fly(DOWN);
		// The timer is read at docking; recordTime is in tenths, so elapsed/100 must match it
		// within 2.
		long elapsed = System.currentTimeMillis() - (Long) get("timerStart");
		assertEquals(CONFIRMATION, num("gameState"));
		assertEquals(elapsed / 100, num("recordTime"), 2);
	}

	@Test
	public void restartPutsTheShipBackAtTheStart() throws Exception {
		start();
		selectLevel(1);
		go();
		final long started = (Long) get("timerStart");
		display().keyPressed(UP);
		await(() -> ship().getRefPixelY() < 50);
		display().keyReleased(UP);
		// The left soft key restarts the level, landing the ship at the start cell (45, 65) and
		// setting a new timerStart.
		key(LEFT_SOFT);
		assertEquals(true, get(ship(), "landed"));
		assertLanded(45, 65);
		assertTrue("the timer starts again", (Long) get("timerStart") > started);
	}

	@Test
	public void pauseLeavesThePauseOutOfTheTimerAndHidingPauses() throws Exception {
		start();
		selectLevel(1);
		go();
		long started = (Long) get("timerStart");
		key(RIGHT_SOFT);
		assertEquals(TITLE, num("gameState"));
		assertSame(get("pauseMenu"), get("current"));
		Thread.sleep(1000);
		key(FIRE);
		assertEquals(READY, num("gameState"));
		// Resuming moves timerStart forward by at least the second spent paused, which leaves the
		// pause out of the time.
		assertTrue((Long) get("timerStart") - started >= 1000);

		// Showing another displayable hides the game, which must bring up the pause menu.
		display().setCurrent(new Form("elsewhere"));
		await(() -> num("gameState") == TITLE);
		assertSame(get("pauseMenu"), get("current"));
	}

	@Test
	public void newRecordIsSavedAndTheNextLevelSelected() throws Exception {
		start();
		dock(1, LEVEL_ONE_ROUTE);
		awaitNameEntry();
		// Pressing '2' twice gives B in slot 0, and '3' moves on to slot 1 with D.
		key('2');
		key('2');
		key('3');
		awaitEquals("BD    ", () -> name());
		key(FIRE);
		await(() -> num("gameState") == LEVEL_SELECTION);
		int time = num("recordTime");
		byte[] saved = record("LostDB", 1);
		assertEquals("BD    ", new String(saved, 0, 6, "US-ASCII"));
		// Reads the 24-bit time low byte first, the same layout writeRecord uses.
		assertEquals(time, (saved[7] & 0xff) | (saved[8] & 0xff) << 8 | (saved[9] & 0xff) << 16);
		assertEquals(2, num("level"));
		key(LEFT);
		assertEquals(time, num("bestTime"));
		assertEquals("BD    ", name());
	}

	@Test
	public void slowerTimeKeepsTheRecordAndReturnsToLevelSelection() throws Exception {
		start();
		// A time of 1 tenth is not beaten, so the game returns to level selection with no name
		// entry and the stored name stays.
		writeRecord(1, "FAST  ", 1);
		dock(1, LEVEL_ONE_ROUTE);
		await(() -> num("gameState") == LEVEL_SELECTION);
		assertEquals(1, num("bestTime"));
		assertEquals("FAST  ", new String(record("LostDB", 1), 0, 6, "US-ASCII"));
		await(() -> ship().getRefPixelY() == 5);
		go();
	}

	@Test
	public void shipMovementRules() throws Exception {
		start();
		selectLevel(10);
		go();
		fly(RIGHT);
		assertLanded(115, 25); // passed the block that points right
		fly(DOWN);
		assertLanded(115, 115); // passed the block that points down
		fly(UP);
		assertLanded(115, 82); // a block that points down stops it one step back
		// Flies the rest of the route, starting at its fourth move.
		for (int i = 3; i < LEVEL_TEN_ROUTE.length; i++) fly(LEVEL_TEN_ROUTE[i]);
		assertEquals("the last move wraps around to the dock", CONFIRMATION, num("gameState"));

		start();
		dock(6, new int[] { RIGHT });
		assertEquals("only the portal leads to the dock", CONFIRMATION, num("gameState"));
	}

	@Test
	public void nameEntryRules() throws Exception {
		start();
		dock(10, LEVEL_TEN_ROUTE);
		awaitNameEntry();
		key(FIRE);
		assertEquals("confirming with no letter is ignored", true, get("enteringName"));
		String[] cycles = { "2ABC2A", "7PQRS7P", "8TUV8T", "9WXYZ9W" };
		for (int slot = 0; slot < cycles.length; slot++) {
			for (int i = 1; i < cycles[slot].length(); i++) {
				// The same key cycles through its letters, then its digit, then wraps, all in one
				// slot; "2ABC2A" means five presses give A, B, C, 2, A. A different key moves to
				// the next slot.
				key(cycles[slot].charAt(0));
				final char letter = cycles[slot].charAt(i);
				final int at = slot;
				awaitEquals(letter, () -> ((char[]) get("name"))[at]);
				assertEquals(slot, num("letterIndex"));
			}
		}
		key(RIGHT);
		key('9');
		key('3');
		key('4');
		// RIGHT moves to slot 4 for W and '3' fills slot 5; '4' then overwrites slot 5 because the
		// index stops at 5.
		awaitEquals("APTWWG", () -> name());
		assertEquals("the name stops at six slots", 5, num("letterIndex"));
		// Each left soft press clears the last letter and moves letterIndex back, to 4 after two
		// presses.
		key(LEFT_SOFT);
		awaitEquals("APTWW ", () -> name());
		key(LEFT_SOFT);
		awaitEquals("APTW  ", () -> name());
		assertEquals(4, num("letterIndex"));
		// The right soft key confirms the name and saves the record; level 10 has no next level to
		// move on to.
		key(RIGHT_SOFT);
		await(() -> num("gameState") == LEVEL_SELECTION);
		assertEquals("the last level stays selected", 10, num("level"));
		assertEquals("JANUS", get("planetName"));
		assertEquals(num("recordTime"), num("bestTime"));
		assertEquals("APTW  ", name());
	}
}
