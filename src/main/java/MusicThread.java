import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/**
 * Polling thread: a pendingKey of 0 or more asks for that MIDI track; it is cleared back to -1
 * after the attempt, success or not, unless a new request came in meanwhile.
 */
public class MusicThread implements Runnable {

	public MusicThread(Scene cGS) {
	}

	public final void run() {
		long l = 0L;
		do {
			if (Scene.pendingKey >= 0) {
				int key = Scene.pendingKey;
				Scene.stopPlayer();
				Scene.playerPriority = key;
				try {
					// Pausing between the checks leaves no player started.
					if (!Application.paused)
						Scene.player = Manager
								.createPlayer(
										new ByteArrayInputStream(
												Scene.midiData[key]),
										"audio/midi");
					if (!Application.paused) {
						Scene.player
								.addPlayerListener(Scene.inputHandler);
						Scene.player.start();
					}
				} catch (Exception exception) {
				}
				if (Scene.pendingKey == key)
					Scene.pendingKey = -1;
				l = System.currentTimeMillis();
			} else if (Scene.playerPriority != 0
					&& Scene.playerPriority >= 0
					&& l + 10000L < System.currentTimeMillis())
				Scene.playerPriority = -1;
			// Priority 0 sound stops 300 ms after lastTouchTime, or at once if that time lies in
			// the future.
			if (Scene.playerPriority == 0
					&& (Scene.lastTouchTime + 300L < System
							.currentTimeMillis() || Scene.lastTouchTime > System
							.currentTimeMillis()))
				Scene.stopPlayer();
			Thread.yield();
			try {
				Thread.sleep(10L);
			} catch (Exception exception1) {
			}
		} while (true);
	}
}
