/*
 * Clears Scene.playingSound to -1 when the current soundPlayer reaches end of media, unless sound
 * 0 is the one playing.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayerListener implements PlayerListener {

	public MusicPlayerListener(Scene scene) {
	}

	public final void playerUpdate(Player player, String type, Object data) {
		if (type == "endOfMedia") {
			if (Scene.playingSound != 0
					&& player == Scene.soundPlayer)
				Scene.playingSound = -1;
		}
	}
}
