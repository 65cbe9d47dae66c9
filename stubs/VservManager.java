import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK, which is not available: it shows no ad. showAtStart hands
 * control straight back to the MIDlet, showAtEnd destroys it.
 */
public class VservManager {

	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		Application application = (Application) midlet;
		application.constructorMainApp();
		try {
			application.startMainApp();
		} catch (Exception e) {
		}
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
