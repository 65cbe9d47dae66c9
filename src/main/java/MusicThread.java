import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/**
 * Polling thread: a pendingKey of 0 or more asks for that MIDI track; it is cleared back to -1
 * after the attempt, success or not, unless a new request came in meanwhile.
 */
public class MusicThread implements Runnable {

	public MusicThread(GameScreen3 cGS) {
	}

	public final void run() {
		long l = 0L;
		do {
			if (GameScreen3.pendingKey >= 0) {
				int key = GameScreen3.pendingKey;
				GameScreen3.stopPlayer();
				GameScreen3.playerPriority = key;
				try {
					// Pausing between the checks leaves no player started.
					if (!Application.paused)
						GameScreen3.player = Manager
								.createPlayer(
										new ByteArrayInputStream(
												GameScreen3.midiData[key]),
										"audio/midi");
					if (!Application.paused) {
						GameScreen3.player
								.addPlayerListener(GameScreen3.inputHandler);
						GameScreen3.player.start();
					}
				} catch (Exception exception) {
				}
				if (GameScreen3.pendingKey == key)
					GameScreen3.pendingKey = -1;
				l = System.currentTimeMillis();
			} else if (GameScreen3.playerPriority != 0
					&& GameScreen3.playerPriority >= 0
					&& l + 10000L < System.currentTimeMillis())
				GameScreen3.playerPriority = -1;
			// Priority 0 sound stops 300 ms after lastTouchTime, or at once if that time lies in
			// the future.
			if (GameScreen3.playerPriority == 0
					&& (GameScreen3.lastTouchTime + 300L < System
							.currentTimeMillis() || GameScreen3.lastTouchTime > System
							.currentTimeMillis()))
				GameScreen3.stopPlayer();
			Thread.yield();
			try {
				Thread.sleep(10L);
			} catch (Exception exception1) {
			}
		} while (true);
	}
}
