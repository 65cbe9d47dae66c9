import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Single canvas that owns the current scene, drives scene switches with a fade, and draws the
 * soft-key bar below the game area.
 */
public final class GameCanvas extends Canvas {

	public static GameScreen3 currentScene;

	public GameCanvas() {
	}

	public final void init() {
		setFullScreenMode(true);

		// Game area height excludes a bar of fontHeight + 2 pixels for soft-key labels.
		GameScreen3.init(getWidth(), getHeight()
				- (GameScreen3.fontHeight + 2), this);

		GameScreen3.nextState = 0;
		switchScene();
	}

	public final void switchScene() {
		if (currentScene != null)
			currentScene.onReset();

		GameScreen3.screenState = GameScreen3.nextState;
		// -1 means no switch pending; update checks for nextSceneId >= 0.
		GameScreen3.nextState = -1;
		switch (GameScreen3.screenState) {
		// Falls through on purpose so a scene object still exists after exit is requested.
		case 10:
			// requests exit, then still creates the default scene
			Application.exitRequested = true;

		default:
			if (GameScreen3.screenState == 20 || GameScreen3.screenState == 21)
				currentScene = new GameEngine();
			else
				currentScene = new GameScreen();
			break;
		}
		currentScene.onShow();
		GameScreen3.heldKey = 0;
		GameScreen3.pressedKey = 0;
		GameScreen3.frame = 0;
	}

	public final void update() {
		GameScreen3.frame++;
		currentScene.onUpdate();
		GameScreen3.pressedKey = 0;
		// Fade runs 1..6 over successive frames; at the frame after 6 it resets to -1 and the
		// scene switches, so the switch happens behind a full fade.
		if (GameScreen3.nextState >= 0) {
			boolean flag = false;
			if (GameScreen3.fadeAmount < 0)
				GameScreen3.fadeAmount = 1;
			else if (GameScreen3.fadeAmount > 5) {
				GameScreen3.fadeAmount = -1;
				flag = true;
			} else {
				GameScreen3.fadeAmount++;
			}
			if (flag)
				switchScene();
		}
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setFont(GameScreen3.font);
		g.setColor(0);
		currentScene.onPaint(g);
		if (GameScreen3.fadeAmount > 0)
			GameScreen3.drawFade(g);
		// Clips to the bar so scene drawing cannot cover it.
		g.setClip(0, GameScreen3.screenHeight, GameScreen3.screenWidth,
				getHeight() - GameScreen3.screenHeight);
		g.setColor(0x5e0000);
		g.fillRect(0, GameScreen3.screenHeight, GameScreen3.screenWidth,
				getHeight() - GameScreen3.screenHeight);
		g.setColor(0xffff00);
		if (GameScreen3.softKeys != null && GameScreen3.softKeys[0] != null)
			g
					.drawString(GameScreen3.softKeys[0].getLabel(), 1,
							getHeight() - 1, 36);
		if (GameScreen3.softKeys != null && GameScreen3.softKeys[1] != null)
			g.drawString(GameScreen3.softKeys[1].getLabel(),
					GameScreen3.screenWidth - 1, getHeight() - 1, 40);
	}

	/**
	 * Maps the keypad digits to game codes and 5 or -6 to 8; -7 always passes through unchanged so
	 * the right soft key stays distinct.
	 */
	public final int getGameAction(int key) {
		int flag = 0;
		try {
			flag = super.getGameAction(key);
		} catch (Exception e) {
		}
		switch (key) {
		case 49: // '1'
		case 51: // '3'
		case 55: // '7'
		case 57: // '9'
			flag = 0;
			break;

		case 50: // '2'
			flag = 1;
			break;

		case 52: // '4'
			flag = 2;
			break;

		case 54: // '6'
			flag = 5;
			break;

		case 56: // '8'
			flag = 6;
			break;

		case 53: // '5'
		case -6:
			flag = 8;
			break;

		case 42:
			flag = Canvas.KEY_STAR;
			break;

		case 35:
			flag = Canvas.KEY_POUND;
			break;

		}
		if (flag != 0 && key != -7)
			return flag;

		return key;
	}

	public final void keyPressed(int key) {
		// Input is dropped while a fade is in progress.
		if (GameScreen3.fadeAmount > 0)
			return;
		key = getGameAction(key);
		GameScreen3.heldKey = key;
		GameScreen3.pressedKey = key;
		currentScene.onKey(key);
	}

	public final void keyReleased(int key) {
		GameScreen3.heldKey = 0;
		currentScene.onHide();
	}

	public final void hideNotify() {
		GameScreen3.stopPlayer();
		// Scenes 20 and 21 are GameEngine, so the cast holds for them.
		if (GameScreen3.screenState == 21 || GameScreen3.screenState == 20)
			try {
				((GameEngine) currentScene).checkDefeat();
			} catch (Exception e) {
			}

		Application.paused = true;
		GameScreen3.heldKey = 0;
		currentScene.onHide();
	}

	public final void showNotify() {
		Application.paused = false;
	}

	public final void pointerDragged(int x, int y) {
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}
}
