/*
 * Checks the game's menu screens by driving the running MIDlet through the emulator: About and
 * Instructions, the self-scrolling credits, the level and survival score tables, the player name
 * form, ranking a new score, and exit. Each test opens the menu with StartTest.toMenu into the
 * shared device field, which tearDown stops. Menu entries are reached with choose and select over
 * the scene's MENU_TREE. What a scene shows is read by calling its onPaint with a Graphics that
 * only records strings. Save data is written and read through Scene's static helpers at the
 * offsets the game uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** J7 high score tables, J8 player name, J9 About/Instructions/Credits, J11 saved name and tables, J12 exit. */
public class MenuScreensTest {

	/**
	 * Set by each test; tearDown stops it only when a test got far enough to create it.
	 */
	Emulator device;

	@After
	public void tearDown() throws Exception {
		if (device != null)
			device.stop();
	}

	/** Records the strings a scene draws; everything else draws nothing. */
	static class Screen extends Graphics {
		/**
		 * Holds the strings in the order onPaint draws them; other drawing calls are no-ops, so
		 * images and shapes leave no trace.
		 */
		final List<String> text = new ArrayList<String>();
		public void drawString(String s, int x, int y, int anchor) { text.add(s); }
		public void setColor(int rgb) {}
		public void setColor(int r, int g, int b) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void drawRect(int x, int y, int w, int h) {}
		public void drawImage(Image image, int x, int y, int anchor) {}
		public void setFont(Font font) {}
		public void translate(int x, int y) {}
		public void clipRect(int x, int y, int w, int h) {}
		public void setClip(int x, int y, int w, int h) {}
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 0; }
		public int getClipHeight() { return 0; }
	}

	Object scene() throws Exception {
		return device.get("GameCanvas", "currentScene");
	}

	Object field(String name) throws Exception {
		return scene().getClass().getField(name).get(scene());
	}

	int firstLine() throws Exception {
		return (Integer) field("firstLine");
	}

	/** The strings the current scene draws. */
	List<String> shown() throws Exception {
		Screen g = new Screen();
		// The scene is painted here on the test thread, apart from the display's own repaints, so
		// the list is one paint of the state at this moment.
		scene().getClass().getMethod("onPaint", Graphics.class).invoke(scene(), g);
		return g.text;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** From the menu, opens the submenu holding an action and confirms it. */
	void choose(int action) throws Exception {
		// Node 0 is the root, so the search for the action starts at node 1. The second value of
		// each entry is compared with the action id.
		int[][][] tree = (int[][][]) field("MENU_TREE");
		for (int node = 1; node < tree.length; node++)
			for (int i = 0; i < tree[node].length; i++)
				if (tree[node][i][1] == action) {
					int menu = device.integer("GameScreen", "currentMenu");
					// When another submenu is open, one SOFT_RIGHT leaves it first. The parent
					// entry that opens the node, the second value from StartTest.parentOf, is then
					// selected and confirmed.
					if (menu != node) {
						if (menu != 0)
							device.key(Emulator.SOFT_RIGHT);
						select(StartTest.parentOf(tree, node)[1]);
						device.key(Emulator.FIRE);
					}
					select(i);
					device.key(Emulator.FIRE);
					return;
				}
		throw new AssertionError("no action " + action);
	}

	void select(int entry) throws Exception {
		// Only DOWN is pressed, so an entry above the current one is reached only if the selection
		// wraps. Past 20 presses the assertion fails.
		for (int presses = 0; presses < 20 && device.integer("GameScreen", "selectedItem") != entry; presses++)
			device.key(Emulator.DOWN);
		assertEquals(entry, device.integer("GameScreen", "selectedItem"));
	}

	/** Waits for a scene; waitScene can hold while the switch to it is still running its onShow, which ends before frame is reset. */
	boolean at(int scene) throws Exception {
		boolean reached = device.waitScene(scene);
		// One more frame after waitScene, so that the scene's onShow has finished before its
		// fields are read.
		device.frames(1);
		return reached;
	}

	void back(int key) throws Exception {
		device.key(key);
		assertTrue(at(100));
	}

	@Test
	public void aboutShowsTheJadVersionAndInstructionsScrollBothReturnToTheMenu() throws Exception {
		String version = null;
		// Takes the version from the jad that the emulator loads; 15 is the length of
		// "MIDlet-Version:".
		for (String line : Files.readAllLines(new File(System.getProperty("game.jad", "target/game.jad")).toPath()))
			if (line.startsWith("MIDlet-Version:"))
				version = line.substring(15).trim();
		assertEquals("1.0.0", version);
		device = StartTest.toMenu();
		device.frames(1);
		choose(4);
		assertTrue(at(4));
		List<String> shown = shown();
		assertTrue(shown.toString(), shown.contains("About") && shown.contains("Version " + version));
		back(Emulator.FIRE);

		choose(6);
		assertTrue(at(6));
		assertTrue(shown().contains("How to play"));
		device.key(Emulator.DOWN);
		assertTrue(firstLine() > 0);
		// Scrolls back to the top, and then one extra UP checks that firstLine stays at 0 rather
		// than going negative.
		while (firstLine() > 0)
			device.key(Emulator.UP);
		device.key(Emulator.UP);
		assertEquals(0, firstLine());
		// down stops once the last line is on the page
		int lines = ((String[]) field("textLines")).length;
		// Lines that fit on one page, each fontHeight + 1 pixels tall under the status bar. For
		// example, a screen height of 320, a status bar of 20 and a font height of 15 give 299 /
		// 16 = 18 lines.
		int page = (device.integer("Scene", "screenHeight") - 1 - device.integer("Settings", "statusBarHeight")) / (device.integer("Scene", "fontHeight") + 1);
		assertTrue(lines > page);
		// Putting the last line at the page's bottom means a further DOWN must leave firstLine as
		// it is.
		scene().getClass().getField("firstLine").set(scene(), lines - page);
		device.key(Emulator.DOWN);
		assertEquals(lines - page, firstLine());
		assertTrue(shown().contains(((String[]) field("textLines"))[lines - 1]));
		back(Emulator.FIRE);
	}

	/** Pixels the credits move while a key is held (0 for none) over at least six frames, checked against the frames run. */
	void scrollWhileHeld(final int key, int perFrame) throws Exception {
		if (key != 0)
			display().keyPressed(key);
		// Waits until the game's heldKey agrees with the test, whether a key is held or not, so
		// that no frame of the measurement runs under the old key.
		assertTrue(device.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return (device.integer("Scene", "heldKey") != 0) == (key != 0);
			}
		}, 5000));
		device.frames(1);
		int frame = device.integer("Scene", "frame"), line = firstLine();
		device.frames(6);
		// Movement is compared with the frames that actually ran, not with the six that were asked
		// for. One step of slack is allowed because frame and firstLine are read apart. For
		// example, with perFrame 4 over 6 frames any move from 20 to 28 passes.
		int frames = device.integer("Scene", "frame") - frame, moved = firstLine() - line;
		if (key != 0)
			display().keyReleased(key);
		// the two reads of each pair may straddle one update
		assertTrue(moved + " in " + frames, moved >= perFrame * frames - Math.abs(perFrame) && moved <= perFrame * frames + Math.abs(perFrame));
	}

	@Test
	public void creditsScrollByThemselvesKeysChangeTheSpeedAndTheyEnd() throws Exception {
		device = StartTest.toMenu();
		device.frames(1);
		choose(5);
		assertTrue(at(5));
		// The credits scroll on their own at 2 pixels a frame. Holding DOWN doubles that, and
		// holding UP runs them backwards at 2.
		scrollWhileHeld(0, 2);
		scrollWhileHeld(Emulator.DOWN, 4);
		scrollWhileHeld(Emulator.UP, -2);
		back(Emulator.FIRE);

		choose(5);
		assertTrue(at(5));
		// ends by itself once the last line has gone up under the header
		int lines = ((String[]) field("textLines")).length;
		int height = device.integer("Scene", "screenHeight");
		// The header's bottom edge: the two frames' combined height is centred on the screen
		// (never above 0), then frame 1's height and 2 pixels are added.
		int header = Math.max((height - (Integer) device.call("Scene", "frameHeight", 2) - (Integer) device.call("Scene", "frameHeight", 1)) / 2, 0)
				+ (Integer) device.call("Scene", "frameHeight", 1) + 2;
		// The scroll position at which the last line reaches the header. The text starts below the
		// screen and moves up its full height, lines × (fontHeight + 1).
		int end = height + lines * (device.integer("Scene", "fontHeight") + 1) - header;
		// set again should the game thread's own step have overwritten it
		for (int tries = 0; tries < 3 && firstLine() < end - 20; tries++) {
			// Jumps to 10 pixels short of the end, so that the last line is still drawn while the
			// scene is still 5. It should then end within a few frames and return to the menu on
			// its own.
			scene().getClass().getField("firstLine").set(scene(), end - 10);
			device.frames(1);
		}
		assertEquals(5, device.scene());
		assertTrue(shown().contains(((String[]) field("textLines"))[lines - 1]));
		assertTrue(at(100));
	}

	void writeEntry(int table, int row, int score, String name) throws Exception {
		// A score takes 3 bytes from 28 and a name 18 bytes from 223, at index table × 5 + row.
		// For example, table 11, row 1 has index 56, which gives score offset 196 and name offset
		// 1231.
		device.call("Scene", "writeInt24", score, 28 + (table * 5 + row) * 3);
		device.call("Scene", "writeUtf", name, 223 + (table * 5 + row) * 18);
	}

	@Test
	public void levelTablesBrowseWithWrapAndTheSurvivalTableStays() throws Exception {
		device = StartTest.toMenu();
		device.frames(1);
		writeEntry(0, 0, 1234, "Ann");
		writeEntry(11, 1, 77, "Bob");
		writeEntry(12, 0, 500, "Cy");
		choose(7);
		assertTrue(at(7));
		List<String> shown = shown();
		// Scores are drawn padded to six digits.
		assertTrue(shown.toString(), shown.contains("Mission scores") && shown.contains("Boot Camp") && shown.contains("001234") && shown.contains("Ann"));
		// LEFT from the first table wraps round to the last level table, where Bob's entry in
		// table 11 is.
		device.key(Emulator.LEFT);
		shown = shown();
		assertTrue(shown.toString(), shown.contains("Command Base") && shown.contains("000077") && shown.contains("Bob") && !shown.contains("Ann"));
		device.key(Emulator.RIGHT);
		assertTrue(shown().contains("Boot Camp"));
		device.key(Emulator.RIGHT);
		assertTrue(shown().contains("Border Post"));
		back(Emulator.FIRE);

		choose(8);
		assertTrue(at(8));
		device.key(Emulator.RIGHT);
		device.key(Emulator.RIGHT);
		shown = shown();
		assertTrue(shown.toString(), shown.contains("Survival scores") && shown.contains("000500") && shown.contains("Cy"));
		// In the survival view, RIGHT does not move to another table: only table 12's entry shows,
		// and no level's name or entries appear.
		assertFalse(shown.contains("Ann") || shown.contains("Border Post") || shown.contains("Dark Forest"));
		back(Emulator.FIRE);
	}

	/** Waits for the name Form over the paused game and gives its text field. */
	TextField nameForm() throws Exception {
		assertTrue(device.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				// The name Form is shown while the game is paused, so the test waits for both to
				// hold.
				return display().getCurrent() instanceof Form && (Boolean) device.get("Application", "paused");
			}
		}, 10000));
		Form form = (Form) display().getCurrent();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof TextField)
				return (TextField) form.get(i);
		throw new AssertionError("no name field");
	}

	/** Fires the Form's command as the device does on a soft key. */
	void ok() throws Exception {
		Displayable form = display().getCurrent();
		// Calls the command handler directly with cmdPrev and the Form, as a soft key press would.
		display().commandAction((javax.microedition.lcdui.Command) device.get("Scene", "cmdPrev"), form);
	}

	void backOnCanvas(final int scene) throws Exception {
		assertTrue(at(scene));
		assertTrue(device.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				// After the Form the canvas must be current again and the game no longer paused.
				return display().getCurrent() == device.get("Scene", "canvas");
			}
		}, 5000));
		assertFalse((Boolean) device.get("Application", "paused"));
	}

	@Test
	public void playerNameRefusesABlankNameSavesANewOneAndReturnsToTheMenu() throws Exception {
		device = StartTest.toMenu();
		device.frames(1);
		choose(16);
		TextField field = nameForm();
		assertEquals("Player", field.getString());
		assertEquals(8, field.getMaxSize());
		Displayable form = display().getCurrent();
		// A name of whitespace only is refused: the Form stays, no scene change is queued
		// (nextState -1) and the old name is kept.
		field.setString(" \n ");
		ok();
		assertSame(form, display().getCurrent());
		assertEquals(-1, device.integer("Scene", "nextState"));
		assertEquals("Player", device.get("GameScreen", "playerName"));

		// Surrounding spaces are trimmed. The name is saved at offset 10, and it is read back from
		// the record store after the restart.
		field.setString(" Zed ");
		ok();
		backOnCanvas(100);
		assertEquals("Zed", device.get("GameScreen", "playerName"));
		assertEquals("Zed", device.call("Scene", "readUtf", 10, 18));
		device.stop();
		device.start();
		assertTrue(at(1));
		assertEquals("Zed", device.get("GameScreen", "playerName"));
	}

	@Test
	public void newHighScoresGoIntoTheirTablesUnderTheNameAndSurviveARestart() throws Exception {
		device = StartTest.toMenu();
		device.frames(1);
		device.set("GameEngine", "score", 1234);
		// the tally asks for the name when the score ranks
		device.call("GameScreen", "rankScore", 1234, 0);
		TextField field = nameForm();
		String text = String.join(" ", (String[]) field("textLines"));
		assertTrue(text, text.contains("Rank 1 with 1234 points"));
		field.setString("Ann");
		ok();
		backOnCanvas(7);
		List<String> shown = shown();
		assertTrue(shown.toString(), shown.contains("Boot Camp") && shown.contains("001234") && shown.contains("Ann"));
		back(Emulator.FIRE);

		device.set("GameEngine", "gameMode", 1);
		device.set("GameEngine", "score", 500);
		device.call("GameScreen", "rankScore", 500, 1);
		// The Form's default is now the name saved above, so confirming it unchanged files the
		// survival score under "Ann".
		nameForm();
		ok();
		backOnCanvas(8);
		assertTrue(shown().contains("000500"));

		device.stop();
		device.start();
		assertTrue(at(1));
		assertEquals("Ann", device.get("GameScreen", "playerName"));
		assertEquals(1234, device.call("Scene", "readInt24", 28));
		assertEquals("Ann", device.call("Scene", "readUtf", 223, 18));
		// Table 12, row 0: 28 + 12 × 5 × 3 for the score and 223 + 12 × 5 × 18 for the name.
		assertEquals(500, device.call("Scene", "readInt24", 28 + 12 * 15));
		assertEquals("Ann", device.call("Scene", "readUtf", 223 + 12 * 90, 18));
	}

	@Test
	public void exitOnTheRootsBackQuestionEndsTheLoopAndDestroysTheMidlet() throws Exception {
		device = StartTest.toMenu();
		device.frames(1);
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// At the root, SOFT_RIGHT asks whether to leave and FIRE confirms.
		device.key(Emulator.SOFT_RIGHT);
		device.key(Emulator.FIRE);
		assertTrue(device.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Done only when no thread is still inside Application.run and the emulator no
				// longer holds the old MIDlet as its current one.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement call : stack)
						if (call.getClassName().equals("Application") && call.getMethodName().equals("run"))
							return false;
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 10000));
		assertTrue((Boolean) device.get("Application", "exitRequested"));
	}
}
