/*
 * Drives the active Scene from the frame loop. init gives Scene the screen area above a status
 * strip of fontHeight + 2 pixels and switches to state 0. Each update runs the scene, and while a
 * nextState is pending it advances fadeAmount until it passes 5, then calls switchScene, which
 * builds a GameEngine for states 20 and 21 and a GameScreen otherwise. paint draws the scene, the
 * fade and the soft-key strip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	public static Scene currentScene;

	public GameCanvas() {
	}

	public final void init() {
		setFullScreenMode(true);

		Scene.init(getWidth(), getHeight()
				- (Scene.fontHeight + 2), this);

		Scene.nextState = 0;
		switchScene();
	}

	public final void switchScene() {
		if (currentScene != null)
			currentScene.onReset();

		Scene.screenState = Scene.nextState;
		// -1 means no switch pending; update checks for nextState >= 0.
		Scene.nextState = -1;
		switch (Scene.screenState) {
		case 10:
			// requests exit, then still creates the default scene
			Application.exitRequested = true;

		default:
			if (Scene.screenState == 20 || Scene.screenState == 21)
				currentScene = new GameEngine();
			else
				currentScene = new GameScreen();
			break;
		}
		currentScene.onShow();
		Scene.heldKey = 0;
		Scene.pressedKey = 0;
		Scene.frame = 0;
	}

	public final void update() {
		Scene.frame++;
		currentScene.onUpdate();
		Scene.pressedKey = 0;
		// Fade trace from -1: the first pending update sets 1, the next five raise it to 6, and
		// the seventh sees 6 > 5, resets it to -1 and switches.
		if (Scene.nextState >= 0) {
			boolean flag = false;
			if (Scene.fadeAmount < 0)
				Scene.fadeAmount = 1;
			else if (Scene.fadeAmount > 5) {
				Scene.fadeAmount = -1;
				flag = true;
			} else {
				Scene.fadeAmount++;
			}
			if (flag)
				switchScene();
		}
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setFont(Scene.font);
		g.setColor(0);
		currentScene.onPaint(g);
		if (Scene.fadeAmount > 0)
			Scene.drawFade(g);
		// Restricts drawing to the strip below the scene area before filling it and drawing the
		// labels.
		g.setClip(0, Scene.screenHeight, Scene.screenWidth,
				getHeight() - Scene.screenHeight);
		g.setColor(0x5e0000);
		g.fillRect(0, Scene.screenHeight, Scene.screenWidth,
				getHeight() - Scene.screenHeight);
		g.setColor(0xffff00);
		// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in the strip's lower
		// corners.
		if (Scene.softKeys != null && Scene.softKeys[0] != null)
			g
					.drawString(Scene.softKeys[0].getLabel(), 1,
							getHeight() - 1, 36);
		if (Scene.softKeys != null && Scene.softKeys[1] != null)
			g.drawString(Scene.softKeys[1].getLabel(),
					Scene.screenWidth - 1, getHeight() - 1, 40);
	}

	/**
	 * Numpad keys map to game actions ('2' to UP=1, '4' to LEFT=2, '6' to RIGHT=5, '8' to DOWN=6,
	 * '5' and -6 to FIRE=8); '1', '3', '7' and '9' force 0 so the raw key code is returned, as it
	 * always is for -7.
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
		if (Scene.fadeAmount > 0)
			return;
		key = getGameAction(key);
		Scene.heldKey = key;
		Scene.pressedKey = key;
		currentScene.onKey(key);
	}

	public final void keyReleased(int key) {
		Scene.heldKey = 0;
		currentScene.onHide();
	}

	public final void hideNotify() {
		Scene.stopPlayer();
		// Scenes 20 and 21 are GameEngine, so the cast holds for them.
		if (Scene.screenState == 21 || Scene.screenState == 20)
			try {
				((GameEngine) currentScene).openMenu();
			} catch (Exception e) {
			}

		Application.paused = true;
		Scene.heldKey = 0;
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
