import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayerListener implements PlayerListener {

	public MusicPlayerListener(GameScreen3 cGS) {
	}

	public final void playerUpdate(Player player, String type, Object data) {
		// Identity comparison works only while the string passed matches this literal's instance;
		// the player check ignores events from a replaced player.
		if (type == "endOfMedia") {
			if (GameScreen3.playerPriority != 0
					&& player == GameScreen3.player)
				GameScreen3.playerPriority = -1;
		}
	}
}
