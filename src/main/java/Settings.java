/**
 * Holds static tuning values read elsewhere; statusBarHeight is fixed from Scene.fontHeight when
 * this class is first initialized.
 */
public final class Settings {

	public static boolean unlockAll = false;

	public static boolean invincible = false;

	public static int playerHp = 30;

	public static int shopPlayerHp = 45;

	public static int objectHits = 5;

	public static int object6And20Hits = 9;

	public static int object28Hits = 3;

	public static int object5Hits = 4;

	public static int type7AimTime = 3;

	public static final int statusBarHeight = Scene.fontHeight + 3;

}
