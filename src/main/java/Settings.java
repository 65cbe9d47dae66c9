/**
 * Global tunables read by the game screens.
 */
public final class Settings {

	public static boolean soundEnabled = false;

	public static boolean musicEnabled = false;

	public static int tileSize = 30;

	public static int screenMargin = 45;

	public static int maxLives = 5;

	public static int startLevel = 9;

	public static int maxPlayers = 3;

	public static int difficulty = 4;

	public static int initialSpeed = 3;

	/**
	 * One pixel taller than the soft-key bar in GameCanvas.init.
	 */
	public static final int statusBarHeight = Scene.fontHeight + 3;

}
