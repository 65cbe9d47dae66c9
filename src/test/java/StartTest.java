/*
 * Drives the MIDlet in an emulator from its start to the main menu (scene 100) and checks menu
 * navigation, selectors and actions against the scene's MENU_TREE. In that tree, entry code
 * tree[node][i][1] is a link when negative (-node or -20-node) and a scene number when positive.
 * select moves the cursor with DOWN, parentOf finds the entry that links to a node, and open and
 * selectLinkTo call each other to walk down from the root. Each test keeps its Emulator in device
 * so tearDown stops whichever one is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J1 start and J2 main menu, on the packed suite as the host starts it. */
public class StartTest {

	Emulator device;

	@After
	public void tearDown() throws Exception {
		if (device != null)
			device.stop();
	}

	/** Starts the MIDlet and answers the opening questions with confirm, up to the main menu. */
	static Emulator toMenu() throws Exception {
		return toMenu(new Emulator());
	}

	static Emulator toMenu(Emulator device) throws Exception {
		assertTrue(device.waitScene(1));
		device.key(Emulator.FIRE);
		// The message carries the scene and save slot 0, so a saved position that diverts to the
		// continue question (scene 2) shows up in the failure.
		assertTrue("scene " + device.scene() + " slot 0 " + device.saveData()[0], device.waitScene(3));
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(100));
		return device;
	}

	/**
	 * Read through the public MENU_TREE field of the current scene, indexed as
	 * [node][entry][code].
	 */
	int[][][] menu() throws Exception {
		Object scene = device.get("GameCanvas", "currentScene");
		return (int[][][]) scene.getClass().getField("MENU_TREE").get(scene);
	}

	int menuNode() throws Exception {
		return device.integer("GameScreen", "currentMenu");
	}

	int menuEntry() throws Exception {
		return device.integer("GameScreen", "selectedItem");
	}

	/**
	 * At most 20 DOWN presses, so an entry that is never reached fails the assert instead of
	 * looping forever.
	 */
	void select(int entry) throws Exception {
		for (int presses = 0; presses < 20 && menuEntry() != entry; presses++)
			device.key(Emulator.DOWN);
		assertEquals(entry, menuEntry());
	}

	@Test
	public void startShowsIntroSoundQuestionAndTitleThenTheMenu() throws Exception {
		device = new Emulator();
		assertEquals(0, device.scene());
		assertTrue(device.waitScene(1));
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(3));
		// the title moves on by itself
		assertTrue(device.waitScene(100));
	}

	@Test
	public void soundQuestionAnswersSetTheSoundSlot() throws Exception {
		device = new Emulator();
		assertTrue(device.waitScene(1));
		device.key(Emulator.SOFT_RIGHT);
		assertTrue(device.waitScene(3));
		assertEquals(1, device.saveData()[5]);
		device.stop();
		device = new Emulator();
		assertTrue(device.waitScene(1));
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(3));
		assertEquals(0, device.saveData()[5]);
	}

	@Test
	public void continueQuestionFollowsASavedPositionAndBackGoesToTheTitle() throws Exception {
		device = new Emulator();
		assertTrue(device.waitScene(1));
		// a position saved by a level: level 1, difficulty 0, mission screen
		device.saveData()[0] = 6;
		device.call("Scene", "saveRecord");
		device.stop();
		device.start();
		assertTrue(device.waitScene(1));
		device.key(Emulator.FIRE);
		assertTrue(device.waitScene(2));
		device.key(Emulator.SOFT_RIGHT);
		assertTrue(device.waitScene(3));
	}

	@Test
	public void submenuOpensAndBackReturnsToItsParentEntry() throws Exception {
		device = toMenu();
		int[][][] tree = menu();
		int entry = -1;
		// Keeps the last root entry whose code lies from -20 to -1, i.e. a plain link; a code of
		// -4, for example, opens node 4.
		for (int i = 0; i < tree[0].length; i++)
			if (tree[0][i][1] < 0 && tree[0][i][1] >= -20)
				entry = i;
		select(entry);
		device.key(Emulator.FIRE);
		assertEquals(-tree[0][entry][1], menuNode());
		assertEquals(0, menuEntry());
		device.key(Emulator.SOFT_RIGHT);
		assertEquals(0, menuNode());
		assertEquals(entry, menuEntry());
	}

	@Test
	public void backOnTheRootOpensTheExitQuestion() throws Exception {
		device = toMenu();
		int[][][] tree = menu();
		device.key(Emulator.SOFT_RIGHT);
		int node = menuNode();
		// Back on the root opens the node linked by the root's last entry, which must hold action
		// 10 and action 101.
		assertEquals(-tree[0][tree[0].length - 1][1], node);
		boolean exits = false, returns = false;
		for (int[] entry : tree[node]) {
			exits |= entry[1] == 10;
			returns |= entry[1] == 101;
		}
		assertTrue(exits && returns);
	}

	/** The node and entry that link to a node, or null when no entry does. */
	int[] parentOf(int node) throws Exception {
		return parentOf(menu(), node);
	}

	/**
	 * Returns the first match in node order; for node 3 an entry coded -3 or -23 counts as its
	 * link.
	 */
	static int[] parentOf(int[][][] tree, int node) {
		for (int parent = 0; parent < tree.length; parent++)
			for (int i = 0; i < tree[parent].length; i++)
				if (tree[parent][i][1] == -node || tree[parent][i][1] == -20 - node)
					return new int[] { parent, i };
		return null;
	}

	/** From the root, opens the submenus down to a node. */
	void open(int node) throws Exception {
		// With selectLinkTo this recurses up the parents until node 0 is reached, so the cursor
		// must start on the root and every node on the way needs a linking entry, else parentOf's
		// null throws.
		if (node != 0) {
			selectLinkTo(node);
			device.key(Emulator.FIRE);
		}
	}

	/** From the root, opens the parent of a node and selects the entry that links to it. */
	void selectLinkTo(int node) throws Exception {
		int[] link = parentOf(node);
		open(link[0]);
		select(link[1]);
	}

	@Test
	public void selectorsStepStopAtTheirEndsAndPersist() throws Exception {
		device = new Emulator();
		// the difficulty selector is offered once the campaign has reached level 3
		device.saveData()[1393] = 3;
		device.call("Scene", "saveRecord");
		device.stop();
		device.start();
		device = toMenu(device);
		selectLinkTo(2);
		assertEquals(0, device.saveData()[2]);
		// Three RIGHT presses leave the value at 2, so the selector stops at its upper end.
		device.key(Emulator.RIGHT);
		device.key(Emulator.RIGHT);
		device.key(Emulator.RIGHT);
		assertEquals(2, device.saveData()[2]);
		device.key(Emulator.LEFT);
		assertEquals(1, device.saveData()[2]);
		device.key(Emulator.FIRE);
		device.key(Emulator.FIRE);
		// confirm wraps round
		assertEquals(0, device.saveData()[2]);
		device.key(Emulator.LEFT);
		assertEquals(0, device.saveData()[2]);
		device.key(Emulator.RIGHT);
		// back to the root
		device.key(Emulator.SOFT_RIGHT);
		selectLinkTo(5);
		device.key(Emulator.RIGHT);
		device.key(Emulator.RIGHT);
		assertEquals(1, device.saveData()[5]);
		device.stop();
		// The restart reloads the saved record, so these slots show what persisted.
		device.start();
		assertTrue(device.waitScene(1));
		assertEquals(1, device.saveData()[2]);
		assertEquals(1, device.saveData()[5]);
	}

	@Test
	public void eachActionEntryRequestsItsScene() throws Exception {
		device = toMenu();
		int[][][] tree = menu();
		for (int node = 0; node < tree.length; node++)
			for (int i = 0; i < tree[node].length; i++) {
				int action = tree[node][i][1];
				// Skips links, action 101 and nodes that no entry links to; node 0 is always
				// visited.
				if (action <= 0 || action == 101 || node > 0 && parentOf(tree, node) == null)
					continue;
				// Starts a fresh device whenever the previous action left the root or scene 100,
				// so every action is chosen from the main menu.
				if (menuNode() != 0 || device.scene() != 100) {
					device.stop();
					device = toMenu();
				}
				open(node);
				select(i);
				device.key(Emulator.FIRE);
				// Waits for the scene to leave 100 before comparing it with the entry's action
				// number.
				assertTrue("action " + action, device.waitFor(new Emulator.Condition() {
					public boolean holds() throws Exception {
						return device.scene() != 100;
					}
				}, 10000));
				assertEquals(action, device.scene());
			}
	}
}
