import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static java.lang.invoke.MethodType.methodType;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** J5 survival, J6 playing a level, J10 sound: scenes 20 and 21, started from the menu and the continue question. */
public class PlayTest {

	static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN;

	static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();

	Emulator device;

	void key(int... keys) throws Exception {
		for (int k : keys)
			device.key(k);
	}

	@After
	public void tearDown() throws Exception {
		if (device != null) {
			// Unpause before stopping, so a test that fails between freeze() and thaw() does not
			// leave the game loop held when the emulator stops.
			device.set("Application", "paused", false);
			device.stop();
		}
	}

	static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int n(Object v) {
		// Boolean fields read as 1 or 0, so flags and numbers compare alike; any other non-Number
		// value throws ClassCastException, and null throws NullPointerException.
		return v instanceof Boolean ? (Boolean) v ? 1 : 0 : ((Number) v).intValue();
	}

	static int num(Object o, String name) throws Exception {
		return n(field(o, name).get(o));
	}

	void ok(Emulator.Condition condition, long millis) throws Exception {
		assertTrue(device.waitFor(condition, millis));
	}

	int get(String name) throws Exception {
		return n(device.get("GameEngine", name));
	}

	Object player() throws Exception {
		return device.get("GameEngine", "player");
	}

	Object[] layer(int i) throws Exception {
		return ((Object[][]) device.get("GameEngine", "spriteLayers"))[i];
	}

	Object find(int slot, int type) throws Exception {
		for (Object o : layer(slot))
			if (o != null && num(o, "type") == type && num(o, "dead") == 0)
				return o;
		return null;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** Starts the MIDlet and resumes a saved level through the continue question, up to the player standing on the map. */
	void level(int level, int difficulty, int... save) throws Exception {
		device = new Emulator();
		assertTrue(device.waitScene(1));
		// save holds index/value pairs; an odd length throws ArrayIndexOutOfBoundsException on the
		// missing value. They are written before any key is pressed.
		for (int i = 0; i < save.length; i += 2)
			device.saveData()[save[i]] = (byte) save[i + 1];
		// Level 1, difficulty 1 gives 1 + 2 * 4 = 9, and level 7, difficulty 0 gives 43. The value
		// is always odd, and anything above 127 wraps negative in the byte cast.
		device.saveData()[0] = (byte) (1 + 2 * (3 * level + difficulty));
		key(FIRE);
		assertTrue(device.waitScene(2));
		key(FIRE);
		assertTrue(device.waitScene(21));
		playing();
	}

	void playing() throws Exception {
		ok(() -> player() != null && num(player(), "dead") == 0, 15000);
	}

	/** Holds the game loop between frames, as a hidden canvas does. */
	void freeze() throws Exception {
		device.set("Application", "paused", true);
		int[] idle = { 0 };
		// Pausing does not stop an update already running, so wait until no thread shows
		// GameCanvas.update on two polls in a row. Any sighting resets the count to 0.
		// getClassName is fully qualified, so the match assumes the default package.
		ok(() -> (idle[0] = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(e -> (e.getClassName() + e.getMethodName()).equals("GameCanvasupdate")) ? 0 : idle[0] + 1) > 1, 5000);
	}

	void thaw() throws Exception {
		device.set("Application", "paused", false);
	}

	/** An actor (kind 0) or object (kind 1) from Actor.init / initObject, by method handles (reflection fails once it inflates). */
	Object actor(int kind, int type, int x, int y) throws Throwable {
		Class<?> c = device.type("Actor");
		// publicLookup reaches only public classes and members, so the constructor and init
		// methods must be public.
		Object a = LOOKUP.findConstructor(c, methodType(void.class)).invoke();
		LOOKUP.findVirtual(c, kind == 0 ? "init" : "initObject", methodType(void.class, int.class, int.class, int.class)).invoke(a, x, y, type);
		return a;
	}

	void add(Object actor, int slot) throws Throwable {
		// The parameter type is the actor's runtime class, so addSprite must be declared with
		// exactly that class, or the lookup fails.
		LOOKUP.findStatic(device.type("GameEngine"), "addSprite", methodType(void.class, actor.getClass(), int.class)).invoke(actor, slot);
	}

	Object[] placeAll(int kind, int type, int slot, int... xy) throws Throwable {
		freeze();
		// Coordinates come as x,y pairs; an odd trailing value is dropped by the integer division.
		Object[] placed = new Object[xy.length / 2];
		for (int i = 0; i < placed.length; i++)
			add(placed[i] = actor(kind, type, xy[2 * i], xy[2 * i + 1]), slot);
		thaw();
		return placed;
	}

	Object place(int kind, int type, int x, int y, int slot) throws Throwable {
		return placeAll(kind, type, slot, x, y)[0];
	}

	/** Lays pickups on the player one by one, each taken before the next. */
	void take(int... types) throws Throwable {
		for (int type : types) {
			// Laid on the player's own position in layer 1, the pickup must be dead within 5
			// seconds. Two frames then pass before the next one.
			dies(place(1, type, num(player(), "x"), num(player(), "y"), 1));
			device.frames(2);
		}
	}

	void dies(Object... actors) throws Exception {
		for (Object actor : actors)
			ok(() -> num(actor, "dead") == 1, 5000);
	}

	/** Waits until the last kill is too long ago for a combo. */
	void calm() throws Exception {
		ok(() -> device.integer("Actor", "comboCount") > 20, 5000);
	}

	String ammo() throws Exception {
		return Arrays.toString((int[]) field(player(), "ammo").get(player()));
	}

	Player sound() throws Exception {
		return (Player) device.get("Scene", "soundPlayer");
	}

	boolean shotWith(int slot) throws Exception {
		for (Object o : layer(2))
			if (o != null && num(o, "weaponSlot") == slot)
				return true;
		return false;
	}

	int distance(Object a, Object b) throws Exception {
		return Math.abs(num(a, "x") - num(b, "x")) + Math.abs(num(a, "y") - num(b, "y"));
	}

	void hold(int key, Emulator.Condition condition) throws Exception {
		display().keyPressed(key);
		ok(condition, 10000);
		display().keyReleased(key);
		device.frames(1);
	}

	/** The HUD: lit and all pixels of the health bar's top row, or lit pixels right of the bar. */
	int[] hud(boolean bar) throws Exception {
		Image hud = (Image) device.get("GameEngine", "hudImage");
		// hud(false) calls hud(true) first, so its columns start 4 pixels past the end of the
		// health bar.
		int x = bar ? 3 : 4 + hud(true)[1], h = bar ? 1 : hud.getHeight(), w = hud.getWidth() - x, lit = 0, all = 0;
		int[] rgb = new int[w * h];
		hud.getRGB(rgb, 0, w, x, bar ? (hud.getHeight() - 6) / 2 : 0, w, h);
		// Alpha is masked off. On the bar row the count stops at the first black pixel, taken as
		// the bar's end, and grey 0x555555 counts as unlit.
		for (; all < rgb.length && (!bar || (rgb[all] & 0xffffff) != 0); all++)
			lit += (rgb[all] & 0xffffff) != (bar ? 0x555555 : 0) ? 1 : 0;
		return new int[] { lit, all };
	}

	boolean pickups;

	boolean pickups() throws Exception {
		for (Object o : layer(1))
			pickups |= o != null && num(o, "type") >= 10 && num(o, "type") <= 12;
		return pickups;
	}

	/** Plays as a person can until the next wave brings pickups: steps towards an enemy until one is in line, turns to it and fires. */
	void fight() throws Exception {
		// Stops after 60 seconds without failing; the wait after fight() decides the test.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !pickups();) {
			Object p = player();
			int facing = 0, toward = 0;
			for (Object e : layer(4))
				if (e != null && e != p && num(e, "hp") > 0) {
					int dx = num(e, "x") - num(p, "x"), dy = num(e, "y") - num(p, "y");
					// An enemy within 12 px across and 85 px along an axis is in line: 2 or 8 for
					// up or down, 4 or 6 for left or right. Otherwise the value from an earlier
					// enemy stays.
					facing = Math.abs(dx) < 12 && Math.abs(dy) < 85 ? dy < 0 ? 2 : 8 : Math.abs(dy) < 10 && Math.abs(dx) < 85 ? dx < 0 ? 4 : 6 : facing;
					// Points at the last enemy scanned, along whichever axis is farther.
					toward = Math.abs(dx) > Math.abs(dy) ? dx < 0 ? 4 : 6 : dy < 0 ? 2 : 8;
				}
			if (facing == 0 && toward == 0)
				device.frames(1);
			else
				key(facing == 0 ? '0' + toward : num(p, "facing") == facing ? FIRE : '0' + facing);
		}
	}

	@Test
	public void survivalFromTheMenuSendsWavesFromTheEdgesUntilDeathThenTalliesIntoItsTable() throws Throwable {
		device = new Emulator();
		assertTrue(device.waitScene(1));
		// the campaign has been cleared, so Play offers survival last
		device.saveData()[1393] = 12;
		StartTest.toMenu(device);
		key(FIRE, UP, FIRE);
		assertTrue(device.waitScene(20));
		// enemies come in from the edges: the first is seen as it comes in, while the player drops in
		Object[] first = { null };
		// spriteLayers is null until the map exists. The first enemy is caught before playing(),
		// while it is still at the edge it came in from.
		ok(() -> device.get("GameEngine", "spriteLayers") != null && ((first[0] = find(4, 5)) != null || (first[0] = find(4, 6)) != null), 15000);
		int x = num(first[0], "x"), y = num(first[0], "y") - num(first[0], "height");
		playing();
		// a generated map the size of the screen, with obstacles
		assertEquals(device.integer("Scene", "screenWidth") + " " + device.integer("Scene", "menuY"), get("mapWidth") + " " + get("mapHeight"));
		assertTrue(layer(3)[0] != null);
		for (Object o : layer(3))
			assertTrue(o == null || Arrays.asList(0, 2, 4).contains(num(o, "type")));
		// The enemy's top-left must lie within 10 px of an edge, or above y 35.
		assertTrue(x + " " + y, x < 10 || x + 15 > get("mapWidth") - 10 || y < 35 || y + 10 > get("mapHeight") - 10);
		// after five enemies the next wave brings health and ammo
		fight();
		ok(() -> pickups(), 10000);
		assertTrue(get("waveNumber") >= 1);
		// down to its last hit points, the player dies on a trap laid under it (or on an enemy's hit in the same frame)
		freeze();
		// Set while frozen, so no frame runs between lowering hp and laying the trap.
		field(player(), "hp").set(player(), 1);
		place(1, 15, num(player(), "x"), num(player(), "y"), 1);
		assertTrue(device.waitScene(14));
		key(FIRE);
		assertTrue(device.waitScene(12));
		// At most 20 confirms, until nextState becomes non-negative.
		for (int i = 0; i < 20 && device.integer("Scene", "nextState") < 0; i++)
			key(FIRE);
		// the score ranks in the empty table 12: the name, then the table
		ok(() -> display().getCurrent() instanceof Form, 10000);
		int score = get("score");
		display().commandAction((javax.microedition.lcdui.Command) device.get("Scene", "cmdPrev"), display().getCurrent());
		assertTrue(device.waitScene(8));
		// 28 + 12 * 15 = 208 is where the test expects table 12's entry.
		assertEquals(score, device.call("Scene", "readInt24", 28 + 12 * 15));
	}

	@Test
	public void campaignLevelIsFoughtWithEachWeaponAndQuickKillsMakeACombo() throws Throwable {
		// difficulty 1 doubles the points; one load of ammo for each weapon from the shop
		level(1, 1, 7, 1, 8, 1);
		Object p = player();
		int x = num(p, "x"), y = num(p, "y");
		int[] bar = hud(true);
		assertEquals(30 * (bar[1] - 1), num(p, "hp") * bar[0]);
		int ink = hud(false)[0];
		// the gun, up
		Object enemy = place(0, 5, x, y - 40, 4);
		key('5');
		dies(enemy);
		assertEquals("0 20 [1, 1, 1]", num(enemy, "hitType") + " " + get("score") + " " + ammo());
		bar = hud(true);
		assertEquals((bar[1] - 1) * num(p, "hp") / 30, bar[0]);
		// close range: the strike, with no shot spent
		calm();
		enemy = place(0, 5, x, y - 11, 4);
		key(FIRE);
		dies(enemy);
		assertEquals("3 40", num(enemy, "hitType") + " " + get("score"));
		// 0 takes the next weapon with ammo; its burst at the ray's end kills three, the third scoring double
		key('0');
		assertEquals(1, num(p, "weaponSlot"));
		device.frames(1);
		assertTrue(hud(false)[0] > ink);
		calm();
		Object[] three = placeAll(0, 5, 4, x - 15, y - 50, x, y - 50, x + 15, y - 50);
		key(FIRE);
		dies(three);
		// Score was 40. The three kills add 20, 20 and 40, where the third counts double.
		assertEquals(40 + 20 + 20 + 40, get("score"));
		assertTrue(device.integer("Actor", "flashTimer") > 0);
		assertEquals(2, num(find(2, -2), "animFrame"));
		assertEquals(num(three[1], "y") + (Integer) device.call("Scene", "frameHeight", 181) / 2, num(find(0, 7), "y"));
		// out of ammo, it falls back to the gun, not up to slot 2
		assertEquals("[1, 0, 1] 0", ammo() + " " + num(p, "weaponSlot"));
		// slot 2: the first press shows the aim cursor, which moves; the second press throws
		key('0');
		assertEquals(2, num(p, "weaponSlot"));
		key(FIRE);
		assertEquals(true, device.get("Actor", "placingMode"));
		assertEquals("[1, 0, 1]", ammo());
		int tx = num(p, "targetX");
		key('4');
		assertTrue(num(p, "targetX") < tx);
		assertEquals(x, num(p, "x"));
		ok(() -> device.integer("Actor", "flashTimer") == 0, 5000);
		calm();
		enemy = place(0, 5, num(p, "targetX") - 7, num(p, "targetY") + 5, 4);
		key(FIRE);
		assertEquals(false, device.get("Actor", "placingMode"));
		assertEquals("[1, 0, 0] 0", ammo() + " " + num(p, "weaponSlot"));
		dies(enemy);
		assertTrue(num(enemy, "hitType") == 2 || num(enemy, "hitType") == 4);
		// The 120 from before plus 20 for the grenade kill.
		assertEquals(140, get("score"));
		device.frames(1);
		assertEquals(ink, hud(false)[0]);
	}

	@Test
	public void hintsShowAtMostTwicePickupsCapAndObjectsStayBreakExplodeHurtAndRelease() throws Throwable {
		// first play at difficulty 0; the height hint was shown once before, the ammo hint twice
		level(0, 0, 1613, 1, 1620, 2);
		Object p = player();
		hold('2', () -> device.get("GameEngine", "popupLines") != null);
		String[] lines = (String[]) device.get("GameEngine", "popupLines");
		assertTrue(lines[0], ((String) device.call("Scene", "getLabel", 20)).startsWith(lines[0]));
		assertEquals(2, device.saveData()[1613]);
		// the hint holds the game until confirm
		int y = num(p, "y");
		key('2');
		assertEquals(y, num(p, "y"));
		key(FIRE);
		assertNull(device.get("GameEngine", "popupLines"));
		// the trap goes off under the player and leaves a scorch mark; health stops at the maximum
		take(15);
		assertEquals(28, num(p, "hp"));
		assertTrue(find(0, 7) != null);
		take(10, 10);
		assertEquals(40, num(p, "hp"));
		// ammo switches up to an empty higher weapon only; caps 24 and 12; the ammo hint is not shown a third time
		take(11);
		assertEquals(1, num(p, "weaponSlot"));
		assertNull(device.get("GameEngine", "popupLines"));
		assertEquals(2, device.saveData()[1620]);
		take(11, 11, 11, 12);
		assertEquals("2 3", num(p, "weaponSlot") + " " + num(p, "type"));
		take(12, 12, 12);
		assertEquals("[1, 24, 12]", ammo());
		key('0', '0');
		assertEquals(1, num(p, "weaponSlot"));
		take(12);
		assertEquals(1, num(p, "weaponSlot"));
		// treasure scores, a coin gives experience
		take(29);
		assertEquals(1000, get("score"));
		take(32);
		assertEquals("50 1000", get("credits") + " " + get("score"));
		// left: an unbreakable obstacle takes the shots and stays as it is
		key('4');
		Object wall = place(1, 0, num(p, "x") - 60, num(p, "y"), 3);
		key(FIRE, FIRE, FIRE);
		device.frames(2);
		assertEquals("0 5 0", num(wall, "type") + " " + num(wall, "hp") + " " + num(wall, "dead"));
		// up: a breakable one turns into its next type in place
		key('2');
		Object crate = place(1, 25, num(p, "x") - 8, num(p, "y") - 25, 3);
		fireUntil(() -> num(crate, "type") == 26);
		assertEquals("0 2", num(crate, "dead") + " " + num(crate, "hp"));
		// right: a shot mine blows up and breaks the obstacle beside it into its remains
		key('6');
		Object mine = place(1, 14, num(p, "x") + 40, num(p, "y"), 3);
		Object box = place(1, 2, num(p, "x") + 52, num(p, "y"), 3);
		// Up to 10 shots; see fireUntil.
		fireUntil(() -> num(mine, "dead") == 1);
		dies(box);
		assertTrue(find(0, 3) != null);
		// down: touching the spiked object hurts
		key('8');
		int hp = num(p, "hp");
		place(1, 9, num(p, "x") - 8, num(p, "y") + 9, 3);
		key('8', '8', '8');
		assertTrue(num(p, "hp") < hp);
		// a post woken by a shot releases soldiers below it
		Object post = place(1, 6, 148, num(p, "y") - 60, 3);
		key(FIRE);
		ok(() -> num(post, "charges") == 1, 3000);
		assertTrue(Math.abs(num(find(4, 5), "x") - (148 + 46 - 7)) < 10);
		// flashes (layer 5) and trails (layer 6) that fill their layers to the last slot are all painted
		freeze();
		Class<?> c = device.type("Actor");
		for (int slot = 5; slot <= 6; slot++)
			while (layer(slot)[layer(slot).length - 1] == null) {
				Object effect = LOOKUP.findConstructor(c, methodType(void.class)).invoke();
				LOOKUP.findVirtual(c, "initEffect", methodType(void.class, int.class, int.class, int.class, int.class)).invoke(effect, num(p, "x"), num(p, "y"), 0, slot == 5 ? 36 : 43);
				field(effect, "drawEffect").set(effect, 3);
				add(effect, slot);
			}
		Image screen = Image.createImage(device.integer("Scene", "screenWidth"), device.integer("Scene", "screenHeight"));
		// Painting into an offscreen image while frozen keeps this call from racing the game loop.
		// The check is that onPaint returns without throwing.
		LOOKUP.findVirtual(device.type("GameEngine"), "onPaint", methodType(void.class, Graphics.class)).invoke(device.get("GameCanvas", "currentScene"), screen.getGraphics());
		thaw();
	}

	void fireUntil(Emulator.Condition condition) throws Exception {
		for (int i = 0; i < 10 && !condition.holds(); i++)
			key(FIRE);
		ok(condition, 3000);
	}

	@Test
	public void soldiersWakeChaseFireRetreatGrenadiersRushTanksReleaseSoldiers() throws Throwable {
		level(1, 0, 1393, 2);
		Object p = player();
		// a soldier asleep looking down, as level files lay it, wakes when the player comes near
		freeze();
		Object soldier = actor(0, 7, num(p, "x") + 20, num(p, "y") - 110);
		// Set before add, so the soldier is asleep and looking down from the first frame.
		field(soldier, "active").set(soldier, false);
		field(soldier, "facing").set(soldier, 8);
		add(soldier, 4);
		thaw();
		device.frames(3);
		assertEquals(0, num(soldier, "active"));
		int y = num(p, "y");
		hold('2', () -> num(soldier, "active") == 1 || num(p, "y") < y - 60);
		// Either the approach woke it within 100 px plus a 20 px margin, or the player passed 60
		// px up first.
		if (num(soldier, "active") == 1)
			assertTrue(distance(soldier, p) <= 100 + 20);
		else {
			// it wandered and looks away from the player: a shot wakes it
			assertTrue(num(soldier, "facing") < 8);
			key(FIRE);
			assertEquals(1, num(soldier, "active"));
		}
		// it closes in, fires its shells when in line, then falls back for a while
		int far = distance(soldier, p);
		ok(() -> distance(soldier, p) < far, 3000);
		ok(() -> shotWith(5), 5000);
		// An aiTimer below -5 marks the stretch in which it falls back, checked next by the
		// distance growing by more than 10.
		ok(() -> num(soldier, "aiTimer") < -5, 5000);
		int near = distance(soldier, p);
		ok(() -> distance(soldier, p) > near + 10, 3000);
		// a grenadier is always awake, runs at the player and blows up beside it
		Object grenadier = place(0, 6, num(p, "x") - 80, num(p, "y"), 4);
		int hp = num(p, "hp");
		dies(grenadier);
		assertTrue(distance(grenadier, p) < 40);
		ok(() -> num(p, "hp") < hp, 3000);
		// a tank advances left while it can, then lets soldiers out on its right
		Object tank = place(0, 10, 150, num(p, "y") + 60, 4);
		ok(() -> num(tank, "charges") == 5, 8000);
		assertTrue(num(tank, "x") < 150);
		assertTrue(find(4, 5) != null);
	}

	@Test
	public void theBossOfLevel7WalksTheLavaFiresDownAndEndsTheLevelWhenKilled() throws Throwable {
		// grenades and the health item from the shop
		level(7, 0, 1393, 8, 8, 4, 9, 1);
		Object p = player();
		Object boss = find(4, 12);
		key('0');
		assertEquals(2, num(p, "weaponSlot"));
		// the lava band keeps the player below y 120
		hold('2', () -> num(p, "y") == 129);
		device.frames(3);
		assertEquals(129, num(p, "y"));
		// the boss walks the band and bursts its shots at the player below
		int x = num(boss, "x");
		ok(() -> shotWith(1) && num(boss, "x") != x, 10000);
		// grenades thrown up into it kill it, and its death ends the level
		for (int i = 0; i < 4 && num(boss, "hp") > 0; i++) {
			// Waits until the player's x + 7 is between 20 and 56 px right of the boss's x before
			// throwing.
			ok(() -> num(p, "x") + 7 - num(boss, "x") > 20 && num(p, "x") + 7 - num(boss, "x") < 56, 10000);
			key(FIRE, FIRE);
			device.frames(3);
		}
		ok(() -> get("countdown") >= 0, 5000);
		assertEquals(1, get("showResult"));
		assertTrue(num(boss, "hp") < 0 && num(p, "hp") > 0);
	}

	@Test
	public void soundPlaysByPriorityAndIsMutedByHashOrTheInGameMenuWhichOpensOnHideAndQuits() throws Throwable {
		level(1, 0, 1393, 2);
		// a treasure starts its MIDI player through MMAPI
		take(29);
		ok(() -> sound() != null, 3000);
		Player player = sound();
		assertEquals(Player.STARTED, player.getState());
		assertEquals(4, device.integer("Scene", "playingSound"));
		// a less important sound, the gun, does not cut it
		device.frames(4);
		key(FIRE);
		device.frames(4);
		// The same Player instance: the gun did not replace the treasure's sound.
		assertSame(player, sound());
		// # turns the sound off with its message; nothing plays then
		key('#');
		assertEquals(1, device.saveData()[5]);
		assertNull(sound());
		assertEquals(device.call("Scene", "getLabel", 11), device.get("GameEngine", "message"));
		take(29);
		device.frames(4);
		assertNull(sound());
		key('#');
		assertEquals(0, device.saveData()[5]);
		assertEquals(device.call("Scene", "getLabel", 10), device.get("GameEngine", "message"));
		// the right soft key opens the menu: sound, off; back on the menu's root, resume
		key(Emulator.SOFT_RIGHT);
		assertEquals(0, get("menuIndex"));
		key(DOWN, FIRE);
		assertEquals(1, get("menuIndex"));
		key(DOWN, FIRE);
		assertEquals("1 0", device.saveData()[5] + " " + get("menuIndex"));
		key(UP, FIRE);
		assertEquals(-1, get("menuIndex"));
		take(29);
		device.frames(4);
		assertNull(sound());
		// hiding the canvas holds the game and opens the menu
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
		// Only hiding the canvas pauses the game and opens the menu at entry 0.
		ok(() -> (Boolean) device.get("Application", "paused") && get("menuIndex") == 0, 5000);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent((javax.microedition.lcdui.Displayable) device.get("Scene", "canvas"));
		ok(() -> !(Boolean) device.get("Application", "paused"), 5000);
		// quit, yes: back to the main menu
		key(UP, FIRE);
		assertEquals(2, get("menuIndex"));
		key(FIRE);
		assertTrue(device.waitScene(100));
	}
}
