import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J3 campaign, J4 continue and J6 level play, from the menu or the continue question. */
public class CampaignTest {

	Emulator device;

	int held;

	@After
	public void tearDown() throws Exception {
		if (device != null) {
			// A key left down by hold() is released before the MIDlet stops.
			hold(0);
			device.stop();
		}
	}

	/** Releases the held key and holds another (0: none) through the device's event queue. */
	void hold(int code) {
		// An unchanged key stays down, so calling this every frame does not send a fresh press
		// each time.
		if (held == code)
			return;
		// Only one key is held at a time: the previous one is released first.
		if (held != 0)
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(held);
		held = code;
		if (code != 0)
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
	}

	static Object get(Object o, String name) throws Exception {
		return o.getClass().getField(name).get(o);
	}

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	Object scene() throws Exception {
		return device.get("GameCanvas", "currentScene");
	}

	Object player() throws Exception {
		return device.get("GameEngine", "player");
	}

	int frameHeight(int frame) throws Exception {
		return (Integer) device.call("Scene", "frameHeight", frame);
	}

	int int24(int offset) throws Exception {
		return (Integer) device.call("Scene", "readInt24", offset);
	}

	/** Sets the slow 100 ms frame of the game loop to 30 ms; the game counts frames, not time. */
	void fast() throws Exception {
		device.set("Application", "frameDelay", 30);
	}

	/** Saves what the test set up and starts the MIDlet again on the same record store. */
	void restart() throws Exception {
		// The test's edits go into the save data in memory; saving first puts them in the record
		// store the next start reads.
		device.call("Scene", "saveRecord");
		device.stop();
		device.start();
		assertTrue(device.waitScene(1));
	}

	/** From the sound question, confirms the continue question. */
	void resume() throws Exception {
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(2));
		device.key(Emulator.FIRE);
	}

	/** Waits for a new scene 21 to load with a tip, then for the player's drop-in at the bottom. */
	Object enterLevel(final Object old) throws Exception {
		// A retry loads a new scene 21, so the old scene object is ruled out; frame above 0 means
		// its onShow has finished.
		assertTrue(device.waitFor(() -> device.scene() == 21 && scene() != old && scene().getClass().getName().equals("GameEngine") && device.integer("Scene", "frame") > 0, 15000));
		final Object scene = scene();
		assertNotNull(device.get("GameEngine", "loadingLines"));
		assertTrue(device.waitFor(() -> (Boolean) get(scene, "active"), 15000));
		// the player drops in at the bottom and lands 100 pixels above it
		int bottom = device.integer("GameEngine", "mapHeight");
		// Right after loading the player is at or under the landing row.
		assertTrue(num(player(), "y") >= bottom - 100);
		assertTrue(device.waitFor(() -> !(Boolean) get(player(), "dead"), 15000));
		assertEquals(bottom - 100, num(player(), "y"), 4);
		return scene;
	}

	/** level<n>.bin's records: y, kind, type, x. */
	List<int[]> records(int level) throws Exception {
		DataInputStream in = new DataInputStream(device.type("Application").getResourceAsStream("/level" + level + ".bin"));
		// The first 5 bytes of the file are not records.
		in.skipBytes(5);
		List<int[]> records = new ArrayList<int[]>();
		while (in.available() > 0) {
			int[] r = { in.readShort(), in.readByte(), in.readByte(), in.readUnsignedByte() };
			// A kind 0 record of type 5, 7 or 10 carries one more byte; it is read and dropped so
			// the next record starts on its own y, making records 5 or 6 bytes long.
			if (r[1] == 0 && (r[2] == 5 || r[2] == 7 || r[2] == 10))
				in.readByte();
			records.add(r);
		}
		return records;
	}

	/** The layer a record belongs in: actors 4, pickups 1, flat decals 0, other objects 3. */
	int layerOf(int[] r) throws Exception {
		if (r[1] == 0)
			return 4;
		if (((int[][]) device.get("Actor", "objectInfo"))[r[2]] == null)
			return 0;
		// Each type is matched with a space on both sides, so type 1 finds no " 1 " in the list,
		// where a bare contains("1") would match "10" and put it in layer 1.
		return " 10 11 12 15 29 30 32 ".contains(" " + r[2] + " ") ? 1 : 3;
	}

	/**
	 * Plays the level to its end as a player would: holds UP, and on the way turns to shoot the
	 * nearest enemy ahead. The player's health is kept up so that the enemies' aim does not decide
	 * the test. Checks that each record of the level file comes in at its row and in its layer once
	 * the view reaches it, that nothing is streamed in ahead of the view, and that reaching the top
	 * sets showResult.
	 */
	void play(int level, boolean hunt) throws Exception {
		List<int[]> records = records(level);
		boolean[] seen = new boolean[records.size()];
		// Keyed by identity, so each actor has its own count even when fields match; an enemy
		// aimed at for 150 frames is given up so one that cannot be hit does not hold up the run.
		IdentityHashMap<Object, Integer> tries = new IdentityHashMap<Object, Integer>();
		boolean ended = false;
		// At most 1500 frames, and no more once the scene leaves 21.
		for (int step = 0; device.scene() == 21 && step < 1500; step++) {
			Object p = player();
			if (num(p, "hp") < 20)
				p.getClass().getField("hp").set(p, 40);
			Object[][] grid = (Object[][]) device.get("GameEngine", "spriteLayers");
			int clipTop = device.integer("GameEngine", "clipTop");
			for (int i = 0; i < records.size(); i++) {
				int[] r = records.get(i);
				// A record is only expected once its row is at or below clipTop.
				if (r[0] >= clipTop && !seen[i])
					for (Object a : grid[layerOf(r)])
						if (a != null && num(a, "type") == r[2] && Math.abs(num(a, "x") - r[3]) + Math.abs(num(a, "y") - r[0]) <= (r[1] == 0 ? 40 : 0))
							seen[i] = true;
			}
			// The non-actor layers must never hold anything above clipTop; layer 4 is left out of
			// this check.
			for (int layer : new int[] { 0, 1, 3 })
				for (Object a : grid[layer])
					assertTrue(a == null || num(a, "y") >= clipTop);
			// countdown goes from -1 to 0 or more when the level ends; these checks run on the
			// first such frame only.
			if (device.integer("GameEngine", "countdown") >= 0 && !ended) {
				ended = true;
				assertTrue("top reached: showResult", (Boolean) device.get("GameEngine", "showResult"));
				// The player must be alive, with its top (y minus height) within 40 pixels of the
				// map's top row.
				assertTrue(num(p, "hp") > 0 && num(p, "y") - num(p, "height") < 40);
			}
			// While a popup shows, the steering key is let go and FIRE dismisses it; key() runs
			// its own frames, so the rest of the step is skipped.
			if (device.get("GameEngine", "popupLines") != null) {
				hold(0);
				device.key(Emulator.FIRE);
				continue;
			}
			Object target = null;
			int px = num(p, "x") + num(p, "width") / 2, py = num(p, "y");
			// Targets are live enemies of type 5 or more, 4 to 110 rows above the player, tried
			// fewer than 150 times; of these the one with the largest y wins.
			for (Object e : grid[4])
				if (hunt && e != null && e != p && num(e, "type") >= 5 && !(Boolean) get(e, "dead") && num(e, "hp") > 0 && py - num(e, "y") > 4 && py - num(e, "y") < 110
						&& (tries.get(e) == null || tries.get(e) < 150) && (target == null || num(e, "y") > num(target, "y")))
					target = e;
			// between fights the player goes back to the column it started in
			int home = device.integer("GameEngine", "mapWidth") / 2, key = px < home - 4 ? '3' : px > home + 4 ? '1' : Emulator.UP;
			if (target != null) {
				tries.put(target, tries.get(target) == null ? 1 : tries.get(target) + 1);
				int ex = num(target, "x");
				// The player closes in until its centre is within 6 pixels of the target's span,
				// then fires only within 80 rows and with facing 2, and otherwise climbs.
				if (px < ex - 6)
					key = Emulator.RIGHT;
				else if (px > ex + num(target, "width") + 6)
					key = Emulator.LEFT;
				else
					key = py - num(target, "y") < 80 && num(p, "facing") == 2 ? Emulator.FIRE : Emulator.UP;
			}
			hold(key);
			device.frames(1);
		}
		hold(0);
		assertTrue("level ended", ended);
		for (int i = 0; i < records.size(); i++)
			assertTrue("record at row " + records.get(i)[0] + " streamed into layer " + layerOf(records.get(i)), seen[i]);
	}

	/** 14 result animation, then the tally up to the score and rating; returns the score. */
	int tally() throws Exception {
		// Scene 14, then the tally in scene 12; stage counts up to the number of killCounts
		// entries.
		assertTrue(device.waitScene(14));
		assertTrue(device.waitScene(12));
		final int length = ((int[]) device.get("GameEngine", "killCounts")).length;
		assertTrue(device.waitFor(() -> device.integer("GameScreen", "stage") == length, 30000));
		return device.integer("GameEngine", "score");
	}

	@Test
	public void campaignFromTheMenuPlaysLevelZeroToTheTopAndUnlocksLevelOne() throws Exception {
		device = StartTest.toMenu();
		fast();
		// with no progress the root's first entry is the campaign itself
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(11));
		// only level 0 is open: its briefing shows at once
		assertEquals(0, device.integer("GameScreen", "maxLevel"));
		assertEquals(0, device.integer("GameScreen", "missionIndex"));
		// Pages the briefing, at most 10 times, while it shows and no scene switch is pending.
		for (int page = 0; page < 10 && device.scene() == 11 && device.integer("Scene", "nextState") < 0; page++)
			slide(Emulator.FIRE);
		enterLevel(null);
		assertEquals(0, device.integer("GameScreen", "currentLevel"));
		play(0, true);
		int score = tally();
		int[] counts = (int[]) device.get("GameEngine", "killCounts");
		assertTrue("kills of type 5 counted", counts[0] > 0);
		assertTrue(score > 0);
		int credits = device.integer("GameEngine", "credits");
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(11));
		byte[] data = device.saveData();
		// data[1393] holds maxLevel.
		assertEquals(1, data[1393]);
		assertEquals(1, device.integer("GameScreen", "currentLevel"));
		assertEquals(1, device.integer("GameScreen", "maxLevel"));
		assertEquals(-1, device.integer("GameScreen", "missionIndex"));
		assertEquals(score, int24(28));
		assertEquals(device.get("GameScreen", "playerName"), device.call("Scene", "readUtf", 223, 18));
		assertEquals(credits, int24(1504));
		// slot 0: level 1 at difficulty 0, on the mission screen
		assertEquals(2 + 2 * (3 * 1 + 0), data[0]);
		restart();
		resume();
		assertTrue(device.waitScene(11));
		assertEquals(1, device.integer("GameScreen", "currentLevel"));
		// After a continue data[2] holds the slot's difficulty.
		assertEquals(0, data()[2]);
		assertEquals(1, device.integer("GameScreen", "maxLevel"));
		// the coins picked up on level 0 pay for the first item in the shop before level 1
		assertTrue("credits " + credits, credits >= 300);
		slide(Emulator.FIRE);
		device.key(Emulator.SOFT_RIGHT);
		assertTrue(device.waitScene(17));
		assertEquals(credits, shopBalance());
		device.key(Emulator.FIRE);
		assertEquals(0, num(scene(), "shopItem"));
		device.key(Emulator.SOFT_RIGHT);
		assertEquals(credits - 300, shopBalance());
		assertEquals(18, data()[7]);
	}

	int ammo(int slot) throws Exception {
		return ((int[]) get(player(), "ammo"))[slot];
	}

	int shopBalance() throws Exception {
		// One 3-byte balance per level from 1396: level 2 reads 1402.
		return int24(1396 + 3 * device.integer("GameScreen", "currentLevel"));
	}

	/** Kills the player (the test's stand-in for the enemies) and waits for the retry/quit menu. */
	void die(Object s) throws Exception {
		player().getClass().getField("hp").set(player(), 0);
		assertTrue(device.waitFor(() -> device.integer("GameEngine", "menuIndex") == 0, 15000));
		assertTrue(get(s, "currentMenu") == get(s, "pauseMenu"));
		assertFalse((Boolean) device.get("GameEngine", "showResult"));
		assertEquals(21, device.scene());
	}

	void slide(int key) throws Exception {
		device.key(key);
		waitSlide();
	}

	void waitSlide() throws Exception {
		assertTrue(device.waitFor(() -> device.integer("GameScreen", "slideOffset") == 0, 5000));
	}

	@Test
	public void missionSelectOffersUnlockedLevelsAndTheShopSellsEachItemOncePerVisit() throws Exception {
		device = new Emulator();
		assertTrue(device.waitScene(1));
		byte[] data = device.saveData();
		data[1393] = 2;
		// experience earned on level 1; none on level 0
		device.call("Scene", "writeInt24", 900, 1504 + 3);
		device.call("Scene", "writeInt24", 77, 1396 + 3);
		restart();
		StartTest.toMenu(device);
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(11));
		assertEquals(2, device.integer("GameScreen", "maxLevel"));
		assertEquals(-1, device.integer("GameScreen", "missionIndex"));
		for (int i = 0; i < 3; i++)
			slide(Emulator.LEFT);
		assertEquals(0, device.integer("GameScreen", "currentLevel"));
		// the marker slides from one spot to the next
		device.key(Emulator.RIGHT);
		assertEquals(1, device.integer("GameScreen", "currentLevel"));
		assertTrue(device.integer("GameScreen", "slideOffset") < 0);
		waitSlide();
		slide(Emulator.FIRE);
		assertEquals(0, device.integer("GameScreen", "missionIndex"));
		// Back leaves the briefing for the level; with nothing earned on level 0 the shop is skipped
		device.key(Emulator.SOFT_RIGHT);
		fast();
		Object scene = enterLevel(null);
		assertEquals(1, device.integer("GameScreen", "currentLevel"));
		// The 77 written for level 1 does not stay: with nothing earned on level 0 the balance is
		// 0.
		assertEquals(0, shopBalance());
		assertEquals(0, device.integer("GameEngine", "credits"));
		assertEquals(40, num(player(), "hp"));
		assertEquals(0, ammo(1));
		die(scene);
		// retry restarts the level
		device.key(Emulator.FIRE);
		scene = enterLevel(scene);
		assertEquals(40, num(player(), "hp"));
		die(scene);
		device.key(Emulator.DOWN);
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(100));

		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(11));
		assertEquals(1, device.integer("GameScreen", "currentLevel"));
		slide(Emulator.RIGHT);
		slide(Emulator.RIGHT);
		// level 3 is locked
		assertEquals(2, device.integer("GameScreen", "currentLevel"));
		slide(Emulator.FIRE);
		assertEquals(0, device.integer("GameScreen", "missionIndex"));
		device.key(Emulator.SOFT_RIGHT);
		assertTrue(device.waitScene(17));
		// Level 2's balance is the 900 written as level 1's experience.
		assertEquals(900, shopBalance());
		device.key(Emulator.FIRE);
		assertEquals(1, num(scene(), "shopStage"));
		assertEquals(0, num(scene(), "shopItem"));
		// a description longer than the shop's text area scrolls down to its last line
		String[] labels = (String[]) device.get("Scene", "labels");
		String description = labels[0] + " " + labels[2] + " ";
		// Item 0's text five times over, rewrapped by stepping off the item and back.
		labels[0] = description + description + description + description + description;
		device.key(Emulator.RIGHT);
		device.key(Emulator.LEFT);
		int lines = ((String[]) get(scene(), "textLines")).length;
		for (int i = 0; i < lines; i++)
			device.key(Emulator.DOWN);
		// top is the first text row under the shop's header, and each line takes fontHeight + 1
		// pixels: with screenHeight 320, top 60 and fontHeight 14, (320 - 1 - 60) / 15 = 17 lines
		// show.
		int top = Math.max(2 + device.integer("Settings", "statusBarHeight") + Math.max(frameHeight(120), frameHeight(121)), frameHeight(8));
		assertEquals(lines, num(scene(), "firstLine") + (device.integer("Scene", "screenHeight") - 1 - top) / (device.integer("Scene", "fontHeight") + 1));
		// buying: Back on the shown item
		device.key(Emulator.SOFT_RIGHT);
		assertEquals(600, shopBalance());
		assertEquals(18, data()[7]);
		// the next item (800) is more than the balance: refused
		assertEquals(1, num(scene(), "shopItem"));
		device.key(Emulator.SOFT_RIGHT);
		assertEquals(600, shopBalance());
		assertEquals(0, data()[8]);
		device.key(Emulator.RIGHT);
		assertEquals(2, num(scene(), "shopItem"));
		// Item 0 cost 300 (900 to 600); item 2 costs 500 (600 to 100).
		device.key(Emulator.SOFT_RIGHT);
		assertEquals(100, shopBalance());
		assertEquals(1, data()[9]);
		// what is bought is offered no more
		device.key(Emulator.RIGHT);
		// Items 0 and 2 are bought, so RIGHT and LEFT both stay on item 1.
		assertEquals(1, num(scene(), "shopItem"));
		device.key(Emulator.LEFT);
		assertEquals(1, num(scene(), "shopItem"));
		device.key(Emulator.FIRE);
		assertEquals(2, num(scene(), "shopStage"));
		device.key(Emulator.FIRE);
		enterLevel(null);
		assertEquals(2, device.integer("GameScreen", "currentLevel"));
		// the items apply at the level's start and the rest of the balance stays
		assertEquals(55, num(player(), "hp"));
		assertEquals(18, ammo(1));
		assertEquals(0, ammo(2));
		assertEquals(100, device.integer("GameEngine", "credits"));
		// slot 0: level 2 at difficulty 0, in play
		assertEquals(1 + 2 * (3 * 2 + 0), data()[0]);
	}

	byte[] data() throws Exception {
		return device.saveData();
	}

	@Test
	public void continueResumesLevelElevenWhoseRankingScoreAsksTheNameForTheTable() throws Exception {
		device = new Emulator();
		assertTrue(device.waitScene(1));
		data()[1394] = 11;
		// slot 0: level 11 at difficulty 1, in play
		data()[0] = 1 + 2 * (3 * 11 + 1);
		restart();
		fast();
		resume();
		enterLevel(null);
		assertEquals(11, device.integer("GameScreen", "currentLevel"));
		assertEquals(1, data()[2]);
		play(11, false);
		int score = tally();
		assertTrue(score >= 1000);
		// the first confirm shows the campaign's closing message, the second goes on
		device.key(Emulator.FIRE);
		assertEquals(12, device.scene());
		device.key(Emulator.FIRE);
		assertTrue(device.waitFor(() -> device.scene() == 15 && get(scene(), "nameField") != null, 15000));
		assertEquals(13, data()[1394]);
		// After the tally the slot turns to the mission screen: 2 + 2 × 34 = 70.
		assertEquals(2 + 2 * (3 * 11 + 1), data()[0]);
		Object scene = scene();
		Object field = get(scene, "nameField");
		field.getClass().getMethod("setString", String.class).invoke(field, "ACE");
		// Found by name as its parameter types come from the emulator's class loader; the
		// displayable is null.
		for (java.lang.reflect.Method m : scene.getClass().getMethods())
			if (m.getName().equals("commandAction"))
				m.invoke(scene, device.get("Scene", "cmdPrev"), null);
		assertTrue(device.waitScene(7));
		// Each table has 5 rows, scores 3 bytes each from 28, names 18 bytes each from 223: table
		// 11's first row is at 193 and 1213.
		assertEquals(score, int24(28 + 11 * 5 * 3));
		assertEquals("ACE", device.call("Scene", "readUtf", 223 + 11 * 90, 18));
		assertEquals("ACE", device.call("Scene", "readUtf", 10, 18));
	}

	void table(int... scores) throws Exception {
		for (int i = 0; i < 5; i++) {
			device.call("Scene", "writeInt24", scores[i], 28 + (3 * 5 + i) * 3);
			device.call("Scene", "writeUtf", "" + (char) ('A' + i), 223 + 3 * 90 + i * 18);
		}
	}

	String table() throws Exception {
		String s = "";
		for (int i = 0; i < 5; i++)
			s += (String) device.call("Scene", "readUtf", 223 + 3 * 90 + i * 18, 18) + int24(28 + (3 * 5 + i) * 3) + " ";
		return s.trim();
	}

	@Test
	public void resultRulesAndTheBossDeathEndingLevelSeven() throws Exception {
		device = new Emulator();
		assertTrue(device.waitScene(1));
		device.set("GameScreen", "currentLevel", 3);
		device.set("GameEngine", "gameMode", 0);
		device.set("GameScreen", "playerName", "NEW");
		table(900, 500, 500, 300, 100);
		device.call("GameScreen", "insertHighScore", 500);
		// A new score goes below equal ones, and the 100 drops out.
		assertEquals("A900 B500 C500 NEW500 D300", table());
		device.call("GameScreen", "insertHighScore", 300);
		// A score equal to the last row does not enter.
		assertEquals("A900 B500 C500 NEW500 D300", table());
		// progress only goes up, and the level's experience is stored
		data()[2] = 1;
		data()[1394] = 5;
		device.set("GameEngine", "credits", 321);
		device.call("GameScreen", "recordResult", 0, 3);
		assertEquals(5, data()[1394]);
		assertEquals(321, int24(1504 + 9));
		device.call("GameScreen", "recordResult", 0, 6);
		assertEquals(7, data()[1394]);
		assertEquals(0, data()[1393]);

		// level 7 at difficulty 0, in play
		data()[2] = 0;
		data()[0] = 1 + 2 * (3 * 7);
		restart();
		fast();
		resume();
		enterLevel(null);
		assertEquals(7, device.integer("GameScreen", "currentLevel"));
		Object boss = null;
		for (Object a : ((Object[][]) device.get("GameEngine", "spriteLayers"))[4])
			if (a != null && num(a, "type") == 12)
				boss = a;
		assertNotNull(boss);
		assertEquals(-1, device.integer("GameEngine", "countdown"));
		// With the boss's hp at 0 the level ends far from the top.
		boss.getClass().getField("hp").set(boss, 0);
		assertTrue(device.waitFor(() -> device.integer("GameEngine", "countdown") >= 0, 15000));
		assertTrue((Boolean) device.get("GameEngine", "showResult"));
		assertTrue(num(player(), "y") > 120);
		assertTrue(device.waitScene(14));
	}
}
