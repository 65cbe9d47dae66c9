import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/**
 * Polling thread: a pendingSound of 0 or more asks for that MIDI track; it is cleared back to -1
 * after the attempt, success or not, unless a new request came in meanwhile.
 */
public class MusicThread implements Runnable {

	public MusicThread(Scene scene) {
	}

	public final void run() {
		long l = 0L;
		do {
			if (Scene.pendingSound >= 0) {
				int sound = Scene.pendingSound;
				Scene.stopPlayer();
				Scene.playingSound = sound;
				try {
					// Pausing between the checks leaves no player started.
					if (!Application.paused)
						Scene.soundPlayer = Manager
								.createPlayer(
										new ByteArrayInputStream(
												Scene.midiData[sound]),
										"audio/midi");
					if (!Application.paused) {
						Scene.soundPlayer
								.addPlayerListener(Scene.soundListener);
						Scene.soundPlayer.start();
					}
				} catch (Exception exception) {
				}
				if (Scene.pendingSound == sound)
					Scene.pendingSound = -1;
				l = System.currentTimeMillis();
			} else if (Scene.playingSound != 0
					&& Scene.playingSound >= 0
					&& l + 10000L < System.currentTimeMillis())
				Scene.playingSound = -1;
			// Sound 0 stops 300 ms after lastSound0Time, or at once if that time lies in
			// the future.
			if (Scene.playingSound == 0
					&& (Scene.lastSound0Time + 300L < System
							.currentTimeMillis() || Scene.lastSound0Time > System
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
