import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: the MicroEmulator headless device in this JVM, running the packed suite
 * (target/game.jad, or the system property game.jad) with a memory record store, as org.microemu.app.Headless does. The MIDlet's
 * classes live in the emulator's own class loader, so their statics are read by name.
 */
public class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private final Common common;

	public Emulator() throws Exception {
		// Headless keeps its Common in a private field; taking it lets this class pass its own
		// arguments and restart the MIDlet on one device.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		common = (Common) field.get(new Headless());
		List<String> args = new ArrayList<String>();
		// The memory record store lives as long as this Common, so stop and start keep the save
		// data.
		args.add("--rms");
		args.add("memory");
		args.add("--quiet");
		args.add(new File(System.getProperty("game.jad", "target/game.jad")).getAbsolutePath());
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		start();
	}

	private MIDlet midlet;

	private ClassLoader loader;

	/** Starts the suite's MIDlet again on the same device and record store. */
	public void start() throws Exception {
		// Remembered so the wait does not end on the instance still registered.
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		common.initMIDlet(true);
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old;
			}
		}, 5000);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Every class lookup goes through this loader, taken again on each start.
		loader = midlet.getClass().getClassLoader();
	}

	/** Ends the game loop the way the game's own exit does, and waits for the MIDlet to go. */
	public void stop() throws Exception {
		set("Application", "exitRequested", Boolean.TRUE);
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 5000);
	}

	/** A class of the MIDlet's, from the emulator's class loader for it. */
	public Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	public Object get(String type, String name) throws Exception {
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		// Static fields only, declared on the named class itself.
		return field.get(null);
	}

	public int integer(String type, String name) throws Exception {
		return ((Number) get(type, name)).intValue();
	}

	public void set(String type, String name, Object value) throws Exception {
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public Object call(String type, String name, Object... args) throws Exception {
		// The first declared method with the name and argument count is called; overloads of equal
		// arity cannot be told apart.
		for (Method method : type(type).getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		throw new NoSuchMethodException(type + "." + name);
	}

	public int scene() throws Exception {
		return integer("Scene", "screenState");
	}

	public byte[] saveData() throws Exception {
		return (byte[]) get("Scene", "saveData");
	}

	/** Presses a key through the device's event queue, holds it for two frames, and releases it. */
	public void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		// Counting frames rather than time ties the press to game updates at any frame delay.
		frames(2);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
		frames(1);
	}

	/** Waits until the game has run the given number of frames. */
	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			final int frame = integer("Scene", "frame");
			// The result is not checked: a stopped loop costs 2 seconds a frame and no failure.
			waitFor(new Condition() {
				public boolean holds() throws Exception {
					return integer("Scene", "frame") != frame;
				}
			}, 2000);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public boolean waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms; the condition is checked once more after the deadline.
		while (System.currentTimeMillis() < end) {
			if (condition.holds())
				return true;
			Thread.sleep(50);
		}
		return condition.holds();
	}

	/**
	 * Waits until the scene is the given one and shown: the id is set before the scene's onShow
	 * runs, so one more change of the frame counter (reset after onShow, or the next update) is
	 * waited for.
	 */
	public boolean waitScene(final int scene) throws Exception {
		boolean reached = waitFor(new Condition() {
			public boolean holds() throws Exception {
				// nextState below 0 means no scene switch is pending.
				return scene() == scene && integer("Scene", "nextState") < 0;
			}
		}, 15000);
		frames(1);
		return reached && scene() == scene;
	}
}
