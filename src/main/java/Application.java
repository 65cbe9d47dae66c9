/*
 * Runs as the MIDlet entry point. startApp either starts the game directly once
 * VservManager.startMainApp is true, or, on its first call, fills a config table and calls
 * showAtStart. startMainApp shows gameCanvas and starts a thread on run, which calls
 * gameCanvas.update about every frameDelay ms until exitRequested is set, then once builds an end
 * config and calls showAtEnd. constructorMainApp must have run first, since it sets the instance
 * and gameCanvas that readResource and startMainApp rely on.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Application extends MIDlet implements Runnable, CommandListener{

	public static Application instance;

	public GameCanvas gameCanvas;

	public static boolean exitRequested = false;

	public static boolean paused = false;

	public boolean started = false;

	public static int frameDelay = 100;

	static Hashtable configHashTable;

	static javax.microedition.midlet.MIDlet vservMidlet;

	static boolean isStartInstanceRunning;

	static boolean isEndInstanceRunning;

	public Application() {
	}

	public static Image loadImage(int i) throws Exception {
		return Image.createImage(i + ".png");
	}

	/**
	 * Reads the whole resource in 1024-byte chunks until read returns -1; a missing resource gives
	 * a null stream, so the first read throws NullPointerException.
	 */
	public static byte[] readResource(String path) throws Exception {
		InputStream stream = instance.getClass().getResourceAsStream(path);
		int len = 0;
		byte buffer[] = new byte[1024];
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		while (len >= 0) {
			len = stream.read(buffer, 0, 1024);
			if (len > 0)
				byteStream.write(buffer, 0, len);
		}
		stream.close();
		return byteStream.toByteArray();
	}

	/**
	 * Each unpaused pass calls update, then yields until frameDelay ms have passed since the last
	 * frame stamp; with frameDelay 100 and a short update, that is about 10 frames per second.
	 * While paused the stamp is not renewed, so the first frame after resuming does not wait.
	 */
	public final void run() {
		long i = System.currentTimeMillis();
		do {
			if (exitRequested)
				break;
			if (!paused) {
				gameCanvas.update();
				do {
					if (i + frameDelay <= System.currentTimeMillis())
						break;
					Thread.yield();
				} while (true);
				i = System.currentTimeMillis();
			}
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
				// empty
			}
			Thread.yield();
		} while (true);

		vservMidlet = instance;

		// Only the first thread to leave the loop builds the end config and calls showAtEnd.
		if (isEndInstanceRunning) {
			return;
		}
		isEndInstanceRunning = true;

		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens",
				"352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
		configHashTable.put("showAds", "true");
		VservManager adManager = new VservManager(vservMidlet, configHashTable);
		adManager.showAtEnd();

	}

	public final void startMainApp() throws MIDletStateChangeException {
		// Keeps a second loop thread from starting when startApp is called again after a pause.
		if (!started) {
			paused = false;
			started = true;
			Display.getDisplay(this).setCurrent(gameCanvas);
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public final void pauseMainApp() {
		paused = true;
	}

	public final void destroyApp(boolean flag)
			throws MIDletStateChangeException {
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (Scene.softKeys != null) {
			// The first soft key is sent as key -7 and any other command as -6.
			if (command == Scene.softKeys[0])
				gameCanvas.keyPressed(-7);
			else
				gameCanvas.keyPressed(-6);
		}
	}

	public final void pauseApp() {
		// Pause requests are ignored until VservManager.startMainApp is set.
		if (!VservManager.startMainApp)
			return;
		pauseMainApp();
	}

	public void constructorMainApp() {
		started = false;
		instance = this;
		exitRequested = false;
		gameCanvas = new GameCanvas();
		gameCanvas.init();
	}

	protected void startApp() throws MIDletStateChangeException {
		if (VservManager.startMainApp) {
			startMainApp();
			return;
		}

		if (isStartInstanceRunning) {
			return;
		}
		isStartInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens",
				"352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");
		VservManager adManager = new VservManager(this, configHashTable);
		adManager.showAtStart();
	}

}
