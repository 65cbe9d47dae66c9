/*
 * Runs the game's front-end screens and short scenes: a numbered screenState chooses, in onShow,
 * onUpdate and onPaint, the enter, tick and paint routine for the intro, splash, menu, text pages,
 * credits, score tables, mission briefing, shop, end-of-level tally and a battle cut-scene. A
 * screen ends by setting nextState. Several screens share textLines, firstLine and lastInputFrame
 * to show scrolled, word-wrapped text. Progress, scores and names live in the byte array saveData
 * as bytes, 24-bit integers and fixed-width strings at fixed offsets, and saveRecord persists
 * them. Name entry switches to an LCDUI Form and returns to the canvas through commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Fields used here but not declared here (screenState, nextState, frame, pressedKey, heldKey,
 * saveData, font metrics, soft-key commands) are shared statics that the routines below read and
 * write directly. As CommandListener it receives the command of the name-entry form built in
 * enterHighScores.
 */
public class GameScreen extends Scene implements CommandListener {
    /**
     * One node per menu, node 0 being the root. Each entry is {label index, link}. A link of 0 or
     * more is an action or a state number. A link of -n with n up to 20 opens node n. A link below
     * -20 is a value selector over node (-link - 20), whose current choice is kept in saveData at
     * that node's index.
     */
    public int[][][] MENU_TREE;
    /**
     * Static and not reset by loadMenu, so the menu reopens on the same node and row it was left
     * on.
     */
    public static int currentMenu = 0;
    public static int selectedItem = 0;
    /**
     * Index of the first visible row. paintMenu clamps it so the selected row is on screen and the
     * last page is full.
     */
    public static int scrollOffset = 0;
    /**
     * Frame of the last navigation key. It drives the cursor flash, the repeat delay for held keys
     * and the animations that start a set number of frames after input.
     */
    public int lastInputFrame;
    /**
     * -1 while the menu takes input. tickMenu stores 11 or 20 here to run the shake and overlay
     * animation first, then passes it on to nextState once more than 20 frames have gone by.
     */
    public static int pendingState;
    public String[] textLines;
    public String title;
    /**
     * Means different things per screen: the first visible wrapped line on text screens, the score
     * table index 0..11 (12 on screen 8) on the score screens, and a scroll distance in pixels on
     * the credits.
     */
    public int firstLine;
    /**
     * 0 shows the intro text, 1 browses the items, 2 shows the exit text, and any later value
     * leaves for state 21.
     */
    public int shopStage;
    /**
     * Item 0..2. It indexes EXP_AMOUNT and PRICE, the bought flag saveData[7 + shopItem] and the
     * item picture frame 120 + shopItem.
     */
    public int shopItem;
    public static String playerName;
    public TextField nameField;
    public static int currentLevel;
    public static int maxLevel;
    /**
     * Set to plus or minus slideFrames when the view changes and stepped one toward 0 at the end
     * of each tickMission. Its sign gives the slide direction, and 0 means the view has settled.
     */
    public static int slideOffset;
    /**
     * Counts down to 0 only while slideOffset is 0. Its parity makes the crosshair blink and its
     * size scales the shrinking marker box.
     */
    public static int blinkCounter;
    public static int blinkPeriod = 5;
    public static int slideFrames = 5;
    /**
     * One {x, y} row per level, read from map.bin, giving the point on the map picture (frame 9)
     * that the crosshair marks.
     */
    public static int[][] mapPositions;
    /**
     * -1 while a level is being chosen. From 0 up it is the label index of the briefing page on
     * show.
     */
    public static int missionIndex;
    public static String levelName;
    public static int missionIcon;
    /**
     * The game-over tally uses slots 0..2 for the counting rows and 3 for the fixed figure. The
     * battle scenes use 20 slots.
     */
    public static Actor[] sprites;
    public static int[] spriteCounts;
    /**
     * The tally phase on the game-over screen, or which of the four battle scenes was chosen
     * (0..3).
     */
    public static int stage;

    /**
     * Runs once when a state is entered. Each case loads that screen's strings or resources and
     * sets its soft keys, and states that share a case tell themselves apart inside the callee by
     * screenState.
     */
    public final void onShow() {
        switch (screenState) {
            case 0:
                loadAdjustments();
                break;
            case 1:
            case 2:
                enterInfoScreen();
                break;
            case 3:
                showTitle();
                break;
            case 4:
            case 6:
                enterTextScreen();
                break;
            case 5:
                enterCredits();
                break;
            case 7:
            case 8:
                enterMissionSelect();
                break;
            case 11:
                enterMission();
                break;
            case 12:
                enterGameOver();
                break;
            case 14:
                enterBattle();
                break;
            case 15:
            case 16:
                enterHighScores();
                break;
            case 17:
                enterShop();
                break;
            case 100:
                loadMenu();
                break;
        }
    }

    /**
     * Per-frame logic for the current state. Several cases read pressedKey, the key pressed this
     * frame, and heldKey, the key held down.
     */
    public final void onUpdate() {
        switch (screenState) {
            case 0:
                // The intro moves on after 20 frames or while key 8 is held. Key -7 is tested
                // after this, so it wins when both apply in one frame.
                if (frame > 20 || heldKey == 8) {
                    nextState = 1;
                }
                if (heldKey == -7) {
                    nextState = 10;
                }
                break;
            case 1:
            case 2:
                tickChoice();
                break;
            case 3:
                tickSplash();
                break;
            case 4:
            case 6:
                tickTextScreen();
                break;
            case 5:
                tickCredits();
                break;
            case 7:
            case 8:
                // Steps back one table with wraparound: adding 11 mod 12 equals subtracting 1, so
                // table 0 goes to 11.
                if (pressedKey == 2) {
                    firstLine = (firstLine + 11) % 12;
                }
                if (pressedKey == 5) {
                    firstLine = (firstLine + 1) % 12;
                }
                if (pressedKey == 8) {
                    nextState = 100;
                }
                // Clearing the key makes each press step only one table even if the frame repeats.
                pressedKey = 0;
                break;
            case 11:
                tickMission();
                break;
            case 12:
                tickGameOver();
                break;
            case 14:
                tickBattle();
                break;
            case 17:
                tickShop();
                break;
            case 100:
                tickMenu();
                break;
        }
    }

    /**
     * Draws the current state. States with no paint routine draw nothing here.
     */
    public final void onPaint(Graphics g) {
        switch (screenState) {
            case 0:
                paintIntro(g);
                break;
            case 1:
            case 2:
                paintCenteredLines(g);
                break;
            case 3:
                paintSplash(g);
                break;
            case 4:
            case 6:
                paintTextScreen(g);
                break;
            case 5:
                paintCredits(g);
                break;
            case 7:
            case 8:
                paintScoreTable(g);
                break;
            case 17:
                paintShop(g);
                break;
            case 11:
                paintMission(g);
                break;
            case 12:
                paintGameOver(g);
                break;
            case 14:
                paintBattle(g);
                break;
            case 100:
                paintMenu(g);
                break;
        }
    }

    private final void loadAdjustments() {
        // Settings.unlockAll is read later by loadMenu, enterMission and tickGameOver to lift the
        // progress limits.
        loadStringList("ADJUSTMENTS_0.txt");
        // Label 1 of the adjustments file must hold an integer; anything else makes
        // Integer.parseInt throw.
        Settings.unlockAll = Integer.parseInt(getLabel(1)) == 1;
        setSoftKeys(cmdBack, cmdResume);
    }

    private final void paintIntro(Graphics g) {
        // The layout is worked out again only when the canvas height, less one font line and 2
        // pixels, has changed, which means on the first paint and after a resize.
        if (canvas.getHeight() - (fontHeight + 2) != screenHeight) {
            screenHeight = canvas.getHeight() - (fontHeight + 2);
            int titleH = frameHeight(123);
            for (int i = 0; i <= 2; i++) {
                titleH = Math.max(titleH, frameHeight(119 + i));
            }
            // menuY sits 2 pixels above the taller of one font line and the tallest of frames 123
            // and 119..121.
            menuY = screenHeight - Math.max(fontHeight, titleH) - 2;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(g, 0, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private final void showTitle() {
        setSoftKeys(cmdBack, cmdResume);
    }

    /**
     * Splash animation keyed to frame: frame 2 slides in from the right during the first 10
     * frames, then frames 3 and 4 are added one at a time and frame 5 flashes in step with the
     * sound in tickSplash.
     */
    private final void paintSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Item i shows once frame passes 10 + 2i, so one more appears every 2 frames from frame 11
        // up to 10 items. Items spread across the width at (1 + i)/11 of it, sit lower for smaller
        // i, and get a small jitter i*7 % 11 - 11.
        for (int i = 0; 10 + 2 * i < frame && i < 10; i++) {
            drawFrame(g, 3, screenWidth * (1 + i) / 11, frameHeight(1) + Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0) + screenHeight * (10 - i) / 30 + i * 7 % 11 - 11, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Each item i starts a 10-frame flight of frame 4. x goes from screenWidth - 58 down to 0,
        // and y follows animFrame * (animFrame - 8 + i % 3). For i = 0 that rises to -16 at
        // animFrame 4 and falls back to +9 at animFrame 9.
        for (int i = 0; 10 + 2 * i < frame && i < 10; i++) {
            int animFrame = frame - (10 + 2 * i);
            if (animFrame < 10) {
                drawFrame(g, 4, (screenWidth - 58) * (10 - animFrame) / 10, screenHeight - 8 + animFrame * (animFrame - 8 + i % 3), Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // (screenHeight - height of frame 2 - height of frame 1) / 2, not below 0, is the top of
        // frame 1 on every screen that shows it. Frames 1 and 2 are thereby centred together.
        drawFrame(g, 1, screenWidth / 2, Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0), Graphics.TOP | Graphics.HCENTER);
        if (10 <= frame) {
            drawFrame(g, 2, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // Before frame 10, frame 2 is pushed right by its width times the frames left. At
            // frame 5 it is still half off screen.
            drawFrame(g, 2, screenWidth + frameWidth(2) * (10 - frame) / 10, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Flashes frame 5 on the even frames from 10 to 30, the same frames on which tickSplash
        // plays sound 0.
        if (10 <= frame && 30 >= frame && (frame - 10) % 2 == 0) {
            drawFrame(g, 5, screenWidth - 83, screenHeight - 64, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void tickSplash() {
        if (10 <= frame && 30 >= frame && (frame - 10) % 2 == 0) {
            playSound(0);
        }
        // Key -7 goes to state 10. Key 8, or reaching frame 40, goes to the menu (100).
        if (pressedKey == -7) {
            nextState = 10;
        } else if (pressedKey == 8 || frame >= 40) {
            nextState = 100;
        }
    }

    private final void loadMenu() {
        // Clearing pendingState here is what gives input back to the menu after a delayed action
        // started earlier.
        pendingState = -1;
        loadStringTable("menu.txt");
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readResource("menu.bin")));
            MENU_TREE = null;
            // The first byte is the root's entry count stored negated, so a byte of -5 reads a
            // root of 5 entries.
            readMenuNode(dis, -dis.readByte());
            // Unless all is unlocked, the tree is trimmed by the progress counters: below 3, the
            // root's first link is replaced by the first link of its own submenu, so that level is
            // skipped; otherwise the last entry of a submenu is dropped while progress is 11 or
            // less.
            if (!Settings.unlockAll) {
                if (saveData[1393] < 3) {
                    // Example: a root first link of -1 becomes node 1's first link, so choosing
                    // the root's first row runs that link directly.
                    MENU_TREE[0][0][1] = MENU_TREE[-MENU_TREE[0][0][1]][0][1];
                } else if (saveData[1393] <= 11) {
                    // Copies every entry but the last into a shorter array, which removes the last
                    // row of the submenu linked from the root's first entry.
                    int sub = -MENU_TREE[0][0][1];
                    int[][] tmp = new int[MENU_TREE[sub].length - 1][];
                    for (int i = 0; i < tmp.length; i++) {
                        tmp[i] = MENU_TREE[sub][i];
                    }
                    MENU_TREE[sub] = tmp;
                } else if (saveData[1394] <= 11) {
                    // At this level of progress, node 2 loses its last row, and the count read is
                    // saveData[1394] rather than saveData[1393].
                    int sub = 2;
                    int[][] tmp = new int[MENU_TREE[sub].length - 1][];
                    for (int i = 0; i < tmp.length; i++) {
                        tmp[i] = MENU_TREE[sub][i];
                    }
                    MENU_TREE[sub] = tmp;
                }
            }
        } catch (Exception e) {
        }
        setSoftKeys(cmdSelect, cmdNext);
    }

    // Links below -20 point to value selectors, other negative links to submenus.
    private final void readMenuNode(DataInputStream dis, int count) throws Exception {
        // Nodes get numbers in depth-first order. The new node is appended before its entries are
        // read, so when an entry links to a child, MENU_TREE.length is exactly the index the
        // recursive call will give that child. Each entry is two bytes: a label index and a link
        // byte.
        int[][] arr = new int[count][];
        if (MENU_TREE != null) {
            int[][][] tmp = MENU_TREE;
            MENU_TREE = new int[tmp.length + 1][][];
            for (int i = tmp.length - 1; i >= 0; i--) {
                MENU_TREE[i] = tmp[i];
            }
        } else {
            MENU_TREE = new int[1][][];
        }
        MENU_TREE[MENU_TREE.length - 1] = arr;
        for (int i = 0; i < count; i++) {
            arr[i] = new int[2];
            arr[i][0] = dis.readByte();
            byte next = dis.readByte();
            if (next < 0) {
                if (next < -20) {
                    // A link byte of -23 reads a 3-entry selector node and stores -20 minus its
                    // index, so paintMenu and tickMenu recover the index as -link - 20.
                    arr[i][1] = -20 - MENU_TREE.length;
                    readMenuNode(dis, -next - 20);
                } else {
                    arr[i][1] = -MENU_TREE.length;
                    readMenuNode(dis, -next);
                }
            } else {
                arr[i][1] = next;
            }
        }
    }

    /**
     * Draws frame 1 above a red panel of menu rows, scroll arrows, the cursor, the splash
     * animation played again after idle time, and, while a delayed action runs, a shaken view with
     * an overlay.
     */
    private final void paintMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int dx = 0;
        int dy = 0;
        if (pendingState >= 0) {
            // The whole view shakes by dx in -5..5 and dy in 0..4, taken anew each frame. The
            // matching translate at the end undoes it, because the Graphics translation would
            // otherwise carry into later drawing.
            dx = randomInt(11) - 5;
            dy = randomInt(5);
            g.translate(dx, dy);
        }
        int iconH = frameHeight(1);
        int scrollOffsetY = Math.max((screenHeight - frameHeight(2) - iconH) / 2, 0);
        scrollOffsetY += iconH + 1;
        // Moves the list top down by the leftover of the space below it, so the rows fill it
        // exactly. With 101 pixels below and rows of 18, it shifts by 101 % 18 = 11.
        scrollOffsetY += (screenHeight - scrollOffsetY - 1) % (fontHeight + 2);
        // The panel is at least three quarters of the width less 4, or as wide as frame 1, and
        // grows to the widest label. Selector rows are measured over all their choices plus room
        // for the two side arrows.
        int scrollWidth = Math.max(screenWidth * 3 / 4 - 4, frameWidth(1));
        for (int i = 0; i < MENU_TREE[currentMenu].length; i++) {
            if (MENU_TREE[currentMenu][i][1] < -20) {
                int sub = -MENU_TREE[currentMenu][i][1] - 20;
                for (int j = 0; j < MENU_TREE[sub].length; j++) {
                    scrollWidth = Math.max(scrollWidth, font.stringWidth(getLabel(MENU_TREE[sub][j][0])) + 2 * (fontHeight - 1) / 2 + 4);
                }
            } else {
                scrollWidth = Math.max(scrollWidth, font.stringWidth(getLabel(MENU_TREE[currentMenu][i][0])));
            }
        }
        scrollWidth += 4;
        // Frame 1 is centred, but moved left if needed so its right edge stays inside the panel.
        drawFrame(g, 1, Math.min((screenWidth - frameWidth(1)) / 2, scrollWidth - 1 - frameWidth(1)), Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0), Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffff00);
        g.fillRect(0, scrollOffsetY, screenWidth, 1);
        g.fillRect(scrollWidth, 0, 1, screenHeight);
        scrollOffsetY++;
        g.setColor(0x5e0000);
        g.fillRect(0, scrollOffsetY, scrollWidth, screenHeight - scrollOffsetY);
        // The number of whole rows that fit. When every entry fits, scrolling is turned off.
        int count = (screenHeight - scrollOffsetY) / (fontHeight + 2);
        if (count >= MENU_TREE[currentMenu].length) {
            scrollOffset = 0;
        } else {
            // Keeps the selected row on screen and keeps the last page full. With 8 entries, 5
            // rows and selection 7, the offset becomes 7 - 4 = 3, and 3 + 5 reaching 8 pins it at
            // 8 - 5 = 3.
            if (scrollOffset > selectedItem) {
                scrollOffset = selectedItem;
            } else if (scrollOffset + count - 1 < selectedItem) {
                scrollOffset = selectedItem - (count - 1);
            }
            if (scrollOffset + count >= MENU_TREE[currentMenu].length) {
                scrollOffset = MENU_TREE[currentMenu].length - count;
            }
            g.setColor(0xffffff);
            // The scroll arrow size is limited by frame 1's height and the space beside it, but
            // never less than 5.
            int w = Math.min((frameHeight(1) - 3) / 2, ((screenWidth - frameWidth(1)) / 2 - 2) / 2);
            if (w < 5) {
                w = 5;
            }
            if (scrollOffset > 0) {
                drawWipeTop(g, 1, scrollOffsetY - 3 - 2 * w, 2 * w - 1, w);
            }
            if (scrollOffset + count < MENU_TREE[currentMenu].length) {
                drawWipeBottom(g, 1, scrollOffsetY - 2 - w, 2 * w - 1, w);
            }
        }
        g.setColor(0xca0000);
        g.fillRect(1, scrollOffsetY + (selectedItem - scrollOffset) * (fontHeight + 2), scrollWidth - 2, fontHeight + 2);
        // The cursor (frame 3) shows only on the input frame and the 2 after it. On selector rows
        // it follows the centred value, using the current choice saveData[node].
        if (lastInputFrame + 2 >= frame) {
            if (MENU_TREE[currentMenu][selectedItem][1] < -20) {
                drawFrame(g, 3, font.stringWidth(getLabel(MENU_TREE[-MENU_TREE[currentMenu][selectedItem][1] - 20][saveData[-MENU_TREE[currentMenu][selectedItem][1] - 20]][0])) / 2 + scrollWidth / 2 + 2, scrollOffsetY + (selectedItem - scrollOffset) * (fontHeight + 2) + (fontHeight + 2 - frameHeight(3)) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawFrame(g, 3, font.stringWidth(getLabel(MENU_TREE[currentMenu][selectedItem][0])) + 4, scrollOffsetY + (selectedItem - scrollOffset) * (fontHeight + 2) + (fontHeight + 2 - frameHeight(3)) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The flight and flash timing of the splash is replayed, starting 30 frames after the last
        // input.
        if (lastInputFrame <= frame + 30) {
            int start = lastInputFrame + 30;
            for (int i = 0; start + 2 * i < frame && i < 10; i++) {
                int animFrame = frame - (start + 2 * i);
                if (animFrame < 10) {
                    drawFrame(g, 4, (screenWidth - 58) * (10 - animFrame) / 10, screenHeight - 8 + animFrame * (animFrame - 8 + i % 3), Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            drawFrame(g, 2, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            if (start <= frame && start + 20 >= frame && (frame - start) % 2 == 0) {
                drawFrame(g, 5, screenWidth - 83, screenHeight - 64, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawFrame(g, 2, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Only the visible rows are drawn: the selected one in white, the others in yellow.
        for (int i = scrollOffset; i < Math.min(MENU_TREE[currentMenu].length, scrollOffset + count); i++) {
            if (i != selectedItem) {
                g.setColor(0xffff00);
            } else {
                g.setColor(0xffffff);
            }
            scrollOffsetY++;
            if (MENU_TREE[currentMenu][i][1] < -20) {
                int h = fontHeight;
                int sub = -MENU_TREE[currentMenu][i][1] - 20;
                // A selector row shows the label of its current choice, centred, and turns green
                // when that choice is 2.
                int choice = saveData[sub];
                if (i == selectedItem) {
                    // The side arrows appear only on the selected row and only in the directions
                    // the choice can still move.
                    if (choice > 0) {
                        drawWipeLeft(g, 2, scrollOffsetY, (h + 1) / 2, h);
                    }
                    if (choice < MENU_TREE[sub].length - 1) {
                        drawWipeRight(g, scrollWidth - 3 - (h + 1) / 2, scrollOffsetY, (h + 1) / 2, h);
                    }
                }
                if (choice == 2) {
                    g.setColor(0x00ff00);
                }
                g.drawString(getLabel(MENU_TREE[sub][choice][0]), scrollWidth / 2, scrollOffsetY, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(getLabel(MENU_TREE[currentMenu][i][0]), 2, scrollOffsetY, Graphics.LEFT | Graphics.TOP);
            }
            scrollOffsetY += fontHeight + 1;
        }
        if (pendingState >= 0) {
            // After a delayed action starts, overlay frames 137..140 come in one per frame. Each
            // is drawn in 5 columns, with a y that jumps around as f = frames since the selection
            // grows.
            for (int i = 0; i < 4; i++) {
                if (lastInputFrame + i <= frame) {
                    for (int j = 0; j < 5; j++) {
                        int f = frame - i - lastInputFrame;
                        drawFrame(g, 137 + i, j * screenWidth / 5 + (f + j) % 5, (f + j * (1 + f % 7)) % (10 + f % 5) * screenHeight / (10 + f % 5), Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            g.translate(-dx, -dy);
        }
    }

    private final void tickMenu() {
        // The sound plays on the same frames as the frame 5 flash in paintMenu, so the two stay in
        // step.
        int start = lastInputFrame + 30;
        if (lastInputFrame <= frame + 30 && start <= frame && start + 20 >= frame && (frame - start) % 2 == 0) {
            playSound(0);
        }
        // While a delayed action runs, input is ignored and sound 5 plays each frame. After more
        // than 20 frames the pending state is passed on, unless another state change is already
        // queued.
        if (pendingState >= 0) {
            playSound(5);
            if (nextState < 0 && lastInputFrame + 20 < frame) {
                nextState = pendingState;
            }
            return;
        }
        if (pressedKey == 1) {
            // Adding length - 1 before the modulo steps up with wraparound, so row 0 goes to the
            // last row.
            selectedItem = (selectedItem + MENU_TREE[currentMenu].length - 1) % MENU_TREE[currentMenu].length;
            lastInputFrame = frame;
        }
        if (pressedKey == 6) {
            selectedItem = (selectedItem + MENU_TREE[currentMenu].length + 1) % MENU_TREE[currentMenu].length;
            lastInputFrame = frame;
        }
        // Key 8 on a plain row. A negative link opens that submenu at row 0; otherwise the link is
        // an action.
        if (pressedKey == 8 && MENU_TREE[currentMenu][selectedItem][1] >= -20) {
            if (MENU_TREE[currentMenu][selectedItem][1] < 0) {
                currentMenu = -MENU_TREE[currentMenu][selectedItem][1];
                selectedItem = 0;
                lastInputFrame = frame;
                return;
            }
            int action = MENU_TREE[currentMenu][selectedItem][1];
            if (action != 0) {
                // Action 0 does nothing. 11 and 20 are held back for the animation in
                // pendingState. 101 returns to the root. Any other number becomes the next state
                // at once.
                switch (action) {
                    case 11:
                    case 20:
                        pendingState = action;
                        lastInputFrame = frame;
                        break;
                    case 101:
                        currentMenu = 0;
                        selectedItem = 0;
                        lastInputFrame = frame;
                        break;
                    default:
                        nextState = action;
                        break;
                }
            }
        }
        // Selectors: keys 5 and 8 raise the choice and key 2 lowers it. Keys 5 and 2 stop at the
        // ends, while 8 wraps: with 3 choices, choice 2 becomes (2 + 3 + 1) % 3 = 0.
        if ((pressedKey == 5 || pressedKey == 2 || pressedKey == 8) && MENU_TREE[currentMenu][selectedItem][1] < -20) {
            int d = -1;
            if (pressedKey == 5 || pressedKey == 8) {
                d = 1;
            }
            int i = -MENU_TREE[currentMenu][selectedItem][1] - 20;
            if (pressedKey == 8 || (pressedKey == 5 && saveData[i] + 1 < MENU_TREE[i].length) || (pressedKey == 2 && saveData[i] > 0)) {
                // The new choice is saved at once.
                saveData[i] = (byte) ((saveData[i] + MENU_TREE[i].length + d) % MENU_TREE[i].length);
                saveRecord();
                // Changing node 2's choice also moves currentLevel to the saved progress counter
                // for that choice.
                if (i == 2) {
                    currentLevel = saveData[1393 + saveData[2]];
                }
            }
        }
        // Key -7 in a submenu searches every node, in order, for the entry that links to it, then
        // selects that entry in its parent. Only plain submenu links can match, because selector
        // links are below -20.
        if (pressedKey == -7) {
            if (currentMenu > 0) {
                int prevId = 0;
                int prevMenuEntry = 0;
                while (MENU_TREE[prevId][prevMenuEntry][1] != -currentMenu) {
                    prevMenuEntry++;
                    if (prevMenuEntry >= MENU_TREE[prevId].length) {
                        prevId++;
                        prevMenuEntry = 0;
                    }
                }
                currentMenu = prevId;
                selectedItem = prevMenuEntry;
                lastInputFrame = frame;
                return;
            }
            if (screenState == 100) {
                // Key -7 at the root of the menu screen opens the node linked from the root's last
                // entry.
                currentMenu = -MENU_TREE[0][MENU_TREE[0].length - 1][1];
                selectedItem = 0;
                lastInputFrame = frame;
            }
        }
    }

    private final void enterTextScreen() {
        switch (screenState) {
            case 4:
                loadStringTable("about.txt");
                // The about text is label 1, the MIDlet-Version property of the application, then
                // label 2, joined before wrapping.
                textLines = wrapText(getLabel(1) + ((MIDlet) Application.instance).getAppProperty("MIDlet-Version") + getLabel(2));
                break;
            case 6:
                loadStringTable("instructions.txt");
                textLines = wrapText(getLabel(1));
                break;
        }
        title = getLabel(0);
        firstLine = 0;
        lastInputFrame = 0;
        setSoftKeys(null, cmdPrev);
    }

    private final void paintTextScreen(Graphics g) {
        g.setColor(0);
        // numLines is how many rows of fontHeight + 1 fit under the title bar. y centres that
        // block, and the bands above and below it are painted black.
        int numLines = (screenHeight - 1 - Settings.statusBarHeight) / (fontHeight + 1);
        int y = (screenHeight - numLines * (fontHeight + 1) - Settings.statusBarHeight - 1) / 2;
        g.fillRect(0, 0, screenWidth, y + Settings.statusBarHeight);
        g.fillRect(0, y + numLines * (fontHeight + 1) + Settings.statusBarHeight + 1, screenWidth, screenHeight - (y + numLines * (fontHeight + 1) + Settings.statusBarHeight + 1));
        g.setColor(0xffffff);
        int w = (Settings.statusBarHeight - 1) / 2;
        if (firstLine > 0) {
            // The up and down arrows sit just after the title text and show only when there are
            // lines above or below the visible page.
            drawWipeTop(g, font.stringWidth(title) + 14, y, 2 * w - 1, w);
        }
        if (firstLine + numLines < textLines.length) {
            drawWipeBottom(g, font.stringWidth(title) + 14, y + w + 1, 2 * w - 1, w);
        }
        drawLabel(g, title, 0, y);
        y += Settings.statusBarHeight;
        g.fillRect(0, y, screenWidth, numLines * (fontHeight + 1) + 1);
        g.setColor(0);
        y++;
        for (int i = 0; i < numLines && firstLine + i < textLines.length; i++, y += fontHeight + 1) {
            g.drawString(textLines[i + firstLine], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private final void tickTextScreen() {
        if (nextState >= 0) {
            return;
        }
        // Repeat for held keys: with no new press, a held key counts as a press once at least 2
        // frames have passed since the last input. Holding up or down then scrolls one line every
        // 2 frames.
        if (pressedKey == 0 && heldKey != 0 && lastInputFrame + 2 <= frame) {
            pressedKey = heldKey;
        }
        if (pressedKey == 1) {
            lastInputFrame = frame;
            if (firstLine > 0) {
                firstLine--;
            }
        }
        if (pressedKey == 6) {
            lastInputFrame = frame;
            // The page size here must match numLines in paintTextScreen. Scrolling stops once the
            // last line is on screen.
            if (firstLine + (screenHeight - 1 - Settings.statusBarHeight) / (fontHeight + 1) < textLines.length) {
                firstLine++;
            }
        }
        // Key 8 on the about or instructions page returns to the menu.
        if (pressedKey == 8) {
            switch (screenState) {
                case 4:
                case 6:
                    nextState = 100;
                    break;
            }
        }
    }

    /**
     * Splits text at newlines and then breaks each line at spaces so it fits within the screen
     * width less 2, using the shared font. An empty string gives null, because the loop never
     * runs. The result grows by one line at a time.
     */
    public static String[] wrapText(String s) {
        String[] arr = null;
        int screenWidth = Scene.screenWidth - 2;
        int len = 0;
        while (len < s.length()) {
            // The candidate line runs to the next newline, or to the last character if there is
            // none.
            int nextLineIndex = s.indexOf('\n', len);
            if (nextLineIndex < 0) {
                nextLineIndex = s.length() - 1;
            }
            if (font.stringWidth(s.substring(len, nextLineIndex + 1)) > screenWidth) {
                // Steps from space to space until the text up to the current space no longer fits.
                // It ends at -1 when no further space exists.
                int wordEnd = len;
                while (font.stringWidth(s.substring(len, wordEnd + 1)) <= screenWidth) {
                    wordEnd = s.indexOf(' ', wordEnd + 1);
                    if (wordEnd < 0) {
                        break;
                    }
                }
                if (wordEnd < 0) {
                    // Having run out of spaces, the break goes at the last space in the whole
                    // string. Here that is the last space reached while stepping.
                    nextLineIndex = s.lastIndexOf(' ');
                } else {
                    // Otherwise the break goes at the space before the one that overflowed, so the
                    // line ends on the last word that fits.
                    nextLineIndex = s.lastIndexOf(' ', wordEnd - 1);
                }
                if (nextLineIndex <= len) {
                    // the word is longer than a line: break it by characters
                    nextLineIndex = len + 1;
                    // The line grows one character at a time while the next character still keeps
                    // it narrower than the limit.
                    while (font.stringWidth(s.substring(len, nextLineIndex + 2)) < screenWidth) {
                        nextLineIndex++;
                    }
                }
            }
            if (arr != null) {
                String[] tmp = arr;
                arr = new String[arr.length + 1];
                for (int i = 0; i < tmp.length; i++) {
                    arr[i] = tmp[i];
                }
            } else {
                arr = new String[1];
            }
            // A newline that ends a line is dropped. A break at a space keeps the space, and trim
            // removes it.
            if (s.charAt(nextLineIndex) == '\n') {
                arr[arr.length - 1] = s.substring(len, nextLineIndex);
            } else {
                arr[arr.length - 1] = s.substring(len, nextLineIndex + 1);
            }
            // Carriage returns become spaces, so text with CRLF line ends wraps the same as text
            // with LF.
            arr[arr.length - 1] = arr[arr.length - 1].replace('\r', ' ').trim();
            len = nextLineIndex + 1;
        }
        return arr;
    }

    private final void enterInfoScreen() {
        switch (screenState) {
            case 1:
                loadStringTable("sound_screen.txt");
                // Only the sound screen loads the MIDI data.
                loadMidiData();
                break;
            case 2:
                loadStringTable("continue_screen.txt");
                break;
        }
        title = getLabel(0);
        textLines = wrapText(getLabel(1));
        firstLine = 0;
        lastInputFrame = 0;
        setSoftKeys(cmdExit, cmdSound);
    }

    /**
     * Draws frame 1 with every wrapped line centred in the space below it. There is no scrolling
     * here, and firstLine is 0 from enterInfoScreen.
     */
    private final void paintCenteredLines(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0);
        drawFrame(g, 1, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        y = (screenHeight + y + frameHeight(1) - textLines.length * (fontHeight + 1)) / 2;
        g.setColor(0xffffff);
        for (int i = 0; i < textLines.length; i++, y += fontHeight + 1) {
            g.drawString(textLines[i + firstLine], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private final void tickChoice() {
        if (nextState >= 0) {
            return;
        }
        if (pressedKey == 0 && heldKey != 0 && lastInputFrame + 2 <= frame) {
            pressedKey = heldKey;
        }
        if (pressedKey == 8) {
            switch (screenState) {
                case 1:
                    // Key 8 on screen 1 stores 0 in saveData[5] and key -7 stores 1. In both cases
                    // the flow goes to screen 2 if saveData[0] holds a saved position, otherwise
                    // to 3.
                    saveData[5] = 0;
                    if (saveData[0] > 0) {
                        nextState = 2;
                    } else {
                        nextState = 3;
                    }
                    break;
                case 2:
                    // Unpacks the value saveData[0] = 2 + 2*(3*level + choice) written by
                    // tickGameOver. For 28: 27/2 = 13, choice 13 % 3 = 1, level 13 / 3 = 4, and
                    // since 28 is even the next state is 11.
                    saveData[2] = (byte) (((saveData[0] - 1) / 2) % 3);
                    currentLevel = ((saveData[0] - 1) / 2) / 3;
                    if (saveData[0] % 2 == 1) {
                        nextState = 21;
                    } else {
                        nextState = 11;
                    }
                    break;
            }
        }
        if (pressedKey == -7) {
            switch (screenState) {
                case 1:
                    saveData[5] = 1;
                    if (saveData[0] > 0) {
                        nextState = 2;
                    } else {
                        nextState = 3;
                    }
                    break;
                case 2:
                    nextState = 3;
                    break;
            }
        }
    }

    private final void enterShop() {
        shopStage = 0;
        shopItem = 0;
        loadStringTable("enter_shop.txt");
        title = getLabel(0);
        // Label 1 + currentLevel % (labels - 1) goes through labels 1..n-1 in turn. With 4 labels,
        // level 5 picks label 3.
        textLines = wrapText(getLabel(1 + currentLevel % (labels.length - 1)));
        firstLine = 0;
        lastInputFrame = 0;
        // The three bought flags (saveData[7..9]) are cleared on every visit.
        for (int i = 0; i < 3; i++) {
            saveData[7 + i] = 0;
        }
        // recordResult stored the credits for the level just played at 1504 + 3*level, and
        // currentLevel has moved on since, so currentLevel - 1 reads them back. They are copied to
        // a working value at 1396 + 3*currentLevel, which tickShop spends. tickMission only picks
        // the shop when currentLevel is not 0.
        int expPoints = readInt24(1504 + 3 * (currentLevel - 1));
        writeInt24(expPoints, 1396 + 3 * currentLevel);
        // With nothing to spend, the shop is skipped and the flow goes straight on to state 21.
        if (expPoints == 0) {
            fadeAmount = 5;
            nextState = 21;
        } else {
            setSoftKeys(cmdSelect, cmdResume);
        }
    }

    private final void paintShop(Graphics g) {
        g.setColor(0);
        // The text area starts below the title bar and the item picture, and at least as low as
        // the bottom of frame 8, so the picture and frame 8 fit above it.
        int top = Math.max(2 + Settings.statusBarHeight + Math.max(frameHeight(120), frameHeight(121)), frameHeight(8));
        int numLines = (screenHeight - 1 - top) / (fontHeight + 1);
        int y = top - Settings.statusBarHeight + (screenHeight - numLines * (fontHeight + 1) - top - 1) / 2;
        g.fillRect(0, 0, screenWidth, y + Settings.statusBarHeight);
        g.fillRect(0, y + numLines * (fontHeight + 1) + Settings.statusBarHeight + 1, screenWidth, screenHeight - (y + numLines * (fontHeight + 1) + Settings.statusBarHeight + 1));
        g.setColor(0xffffff);
        if (shopStage == 1) {
            int h = Math.max(frameHeight(120), frameHeight(121));
            int w = Math.max(frameWidth(120), frameWidth(121));
            int n = 0;
            for (int i = 0; i < 3; i++) {
                if (saveData[7 + i] == 0) {
                    n++;
                }
            }
            // The item arrows show only when more than one item is still unbought, since left and
            // right skip bought ones.
            if (n > 1) {
                drawWipeLeft(g, 1, y - h - 1, (h + 1) / 2, h);
                drawWipeRight(g, 5 + h / 2 + w, y - h - 1, (h + 1) / 2, h);
            }
            drawFrame(g, 120 + shopItem, h / 2 + 3 + w / 2, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawFrame(g, 8, screenWidth, y + Settings.statusBarHeight, Graphics.BOTTOM | Graphics.RIGHT);
        int w = (Settings.statusBarHeight - 1) / 2;
        if (firstLine > 0) {
            drawWipeTop(g, font.stringWidth(title) + 14, y, 2 * w - 1, w);
        }
        if (firstLine + numLines < textLines.length) {
            drawWipeBottom(g, font.stringWidth(title) + 14, y + w + 1, 2 * w - 1, w);
        }
        drawLabel(g, title, 0, y);
        y += Settings.statusBarHeight;
        g.fillRect(0, y, screenWidth, numLines * (fontHeight + 1) + 1);
        g.setColor(0);
        y++;
        for (int i = 0; i < numLines && firstLine + i < textLines.length; i++, y += fontHeight + 1) {
            g.drawString(textLines[i + firstLine], 1, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void tickShop() {
        // Read each tick from the working value that enterShop set up and the purchase branch
        // below writes back.
        int expPoints = readInt24(1396 + 3 * currentLevel);
        if (nextState >= 0) {
            return;
        }
        // Item i costs PRICE[i] and, when bought, stores EXP_AMOUNT[i] in saveData[7 + i]. Item 2
        // shows no amount in its text.
        int EXP_AMOUNT[] = {18, 4, 1};
        int PRICE[] = {300, 800, 500};
        if (pressedKey == 0 && heldKey != 0 && lastInputFrame + 2 <= frame) {
            pressedKey = heldKey;
        }
        if (pressedKey == 1) {
            lastInputFrame = frame;
            if (firstLine > 0) {
                firstLine--;
            }
        }
        if (pressedKey == 6) {
            lastInputFrame = frame;
            // The number of lines per page used in paintShop.
            if (firstLine + (screenHeight - 1 - Math.max(2 + Settings.statusBarHeight + Math.max(frameHeight(120), frameHeight(121)), frameHeight(8))) / (fontHeight + 1) < textLines.length) {
                // The page size in this check matches numLines in paintShop.
                firstLine++;
            }
        }
        if (pressedKey == 2 || pressedKey == 5) {
            if (shopStage == 1) {
                heldKey = 0;
                lastInputFrame = frame;
                int dir = 1;
                if (pressedKey == 2) {
                    dir = -1;
                }
                // Moves with wraparound and skips bought items. The loop ends because stage 1
                // always has an unbought item: buying the last one moves straight to stage 2.
                shopItem = (shopItem + 3 + dir) % 3;
                while (saveData[7 + shopItem] != 0) {
                    shopItem = (shopItem + 3 + dir) % 3;
                }
                String text = getLabel(shopItem);
                if (shopItem != 2) {
                    text += getLabel(3) + EXP_AMOUNT[shopItem];
                }
                // Item text is the item name, for items 0 and 1 label 3 and the amount, then label
                // 4, the price, label 5 and the points left.
                textLines = wrapText(text + getLabel(4) + PRICE[shopItem] + getLabel(5) + expPoints);
                firstLine = 0;
                // The cmdHelp soft key is offered only when the item can be afforded.
                if (expPoints >= PRICE[shopItem]) {
                    setSoftKeys(cmdHelp, cmdAlt);
                } else {
                    setSoftKeys(null, cmdAlt);
                }
            }
        }
        if (pressedKey == 8) {
            heldKey = 0;
            // Key 8 moves through the stages: 1 opens the item list from shop.txt, 2 shows exit
            // text (label 0 when nothing was bought), and pressing again goes to state 21.
            shopStage++;
            if (shopStage == 1) {
                loadStringTable("shop.txt");
                String text = getLabel(shopItem);
                if (shopItem != 2) {
                    text += getLabel(3) + EXP_AMOUNT[shopItem];
                }
                textLines = wrapText(text + getLabel(4) + PRICE[shopItem] + getLabel(5) + expPoints);
                firstLine = 0;
                if (expPoints >= PRICE[shopItem]) {
                    setSoftKeys(cmdHelp, cmdAlt);
                } else {
                    setSoftKeys(null, cmdAlt);
                }
            } else if (shopStage == 2) {
                loadStringTable("exit_shop.txt");
                if (saveData[7] == 0 && saveData[8] == 0 && saveData[9] == 0) {
                    textLines = wrapText(getLabel(0));
                } else {
                    textLines = wrapText(getLabel(1 + currentLevel % (labels.length - 1)));
                }
                firstLine = 0;
                setSoftKeys(cmdSelect, cmdPrev);
            } else {
                nextState = 21;
            }
        }
        if (pressedKey == -7) {
            // Key -7 buys the shown item if it can be afforded, then writes the points back to
            // saveData. After the third purchase it moves to the exit text; otherwise it shows the
            // first unbought item. Outside stage 1, -7 returns to state 11.
            if (shopStage == 1) {
                if (expPoints >= PRICE[shopItem]) {
                    expPoints -= PRICE[shopItem];
                    saveData[7 + shopItem] = (byte) EXP_AMOUNT[shopItem];
                    writeInt24(expPoints, 1396 + 3 * currentLevel);
                    int i = 0;
                    while (i < 3 && saveData[7 + i] != 0) {
                        i++;
                    }
                    if (i >= 3) {
                        shopStage++;
                        loadStringTable("exit_shop.txt");
                        textLines = wrapText(getLabel(1 + currentLevel % (labels.length - 1)));
                        firstLine = 0;
                        setSoftKeys(cmdSelect, cmdPrev);
                    } else {
                        shopItem = i;
                        String text = getLabel(shopItem);
                        if (shopItem != 2) {
                            text += getLabel(3) + EXP_AMOUNT[shopItem];
                        }
                        textLines = wrapText(text + getLabel(4) + PRICE[shopItem] + getLabel(5) + expPoints);
                        firstLine = 0;
                        if (expPoints >= PRICE[shopItem]) {
                            setSoftKeys(cmdHelp, cmdAlt);
                        } else {
                            setSoftKeys(null, cmdAlt);
                        }
                    }
                }
            } else {
                nextState = 11;
            }
        }
        // Both keys are cleared at the end of every tick, so each press acts once.
        pressedKey = 0;
        heldKey = 0;
    }

    private final void enterMissionSelect() {
        loadStringTable("menu.txt");
        switch (screenState) {
            case 7:
                // The title comes from menu.txt before the string table is replaced by
                // choose_mission.txt. paintScoreTable then gets the table names from that file by
                // index.
                title = getLabel(13);
                break;
            case 8:
                title = getLabel(14);
                break;
        }
        loadStringTable("choose_mission.txt");
        firstLine = 0;
        setSoftKeys(null, cmdPrev);
    }

    /**
     * Fills the screen with the colour already set, then shows one five-row score table: the
     * title, the table name with arrows on screen 7, then names on the left and scores on the
     * right.
     */
    private final void paintScoreTable(Graphics g) {
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screenState == 8) {
            // Screen 8 always shows table 12, the one insertHighScore uses when gameMode is 1.
            firstLine = 12;
        }
        int scores[] = new int[5];
        for (int i = 0; i < scores.length; i++) {
            // 13 tables of 5 three-byte scores fill offsets 28..222. Names follow from 223 at 18
            // bytes each, 90 per table, ending at 1392.
            scores[i] = readInt24(28 + (firstLine * 5 + i) * 3);
        }
        String names[] = new String[5];
        for (int i = 0, j = 223 + firstLine * 18 * 5; i < names.length; i++) {
            names[i] = readUtf(j + i * 18, 18);
        }
        int numLines = 5;
        // The space left after the 7 text lines (title, name and 5 rows) is split into numLines +
        // 3 equal gaps.
        int y = (screenHeight - (numLines + 2) * fontHeight) / (numLines + 3);
        int lineHeight = y;
        g.setColor(0xffff00);
        g.drawString(title, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += fontHeight + lineHeight;
        if (screenState == 7) {
            g.setColor(0xff0000);
            g.drawString(getLabel(firstLine), screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            drawWipeLeft(g, 1, y, (fontHeight + 1) / 2, fontHeight);
            drawWipeRight(g, screenWidth - (fontHeight + 1) / 2 - 2, y, (fontHeight + 1) / 2, fontHeight);
        }
        y += fontHeight + lineHeight - lineHeight / 2;
        g.setColor(0xffff00);
        g.fillRect(0, y - 1, screenWidth, 1);
        int left = 1;
        int right = screenWidth - 1;
        for (int i = 0; i < numLines; i++) {
            if (i % 2 == 0) {
                g.setColor(0x303030);
                g.fillRect(0, y, screenWidth, fontHeight + lineHeight);
                g.setColor(0xffff00);
            }
            String s = Integer.toString(scores[i]);
            // Scores are zero-padded to 6 digits, so 1234 shows as 001234.
            while (s.length() < 6) {
                s = "0" + s;
            }
            g.drawString(s, right, y + lineHeight / 2, Graphics.TOP | Graphics.RIGHT);
            g.drawString(names[i], left, y + lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            y += fontHeight + lineHeight;
        }
    }

    /**
     * Puts v with playerName into the top-five table for the current level, or table 12 in
     * gameMode 1, and saves. A score that does not beat the fifth entry changes nothing.
     */
    private static void insertHighScore(int v) {
        int level = currentLevel;
        if (GameEngine.gameMode == 1) {
            level = 12;
        }
        int scores[] = new int[5];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = readInt24(28 + (level * 5 + i) * 3);
        }
        int i = 0;
        // Finds the first entry lower than v, so ties rank after older entries. With 500, 400,
        // 400, 100, 0 and v = 400, it goes in at index 3, and the 0 drops off.
        while (i < scores.length && scores[i] >= v) {
            i++;
        }
        if (i < scores.length) {
            String names[] = new String[5];
            for (int j = 0, k = 223 + level * 18 * 5; j < names.length; j++) {
                names[j] = readUtf(k + j * 18, 18);
            }
            for (int j = scores.length - 1; j > i; j--) {
                scores[j] = scores[j - 1];
                names[j] = names[j - 1];
            }
            scores[i] = v;
            names[i] = playerName;
            for (int j = 0; j < scores.length; j++) {
                writeInt24(scores[j], 28 + (level * 5 + j) * 3);
            }
            for (int j = 0; j < names.length; j++) {
                writeUtf(names[j], 223 + level * 18 * 5 + j * 18);
            }
            saveRecord();
        }
    }

    /**
     * The level argument is compared with gameMode values: 1 picks table 12 and anything else the
     * current level. The result is the 0-based rank, or 5 if v does not place. A placing score
     * also queues state 15, the name entry.
     */
    private static int rankScore(int v, int level) {
        if (level == 1) {
            level = 12;
        } else {
            level = currentLevel;
        }
        int scores[] = new int[5];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = readInt24(28 + (level * 5 + i) * 3);
        }
        int i = 0;
        while (i < scores.length && scores[i] >= v) {
            i++;
        }
        if (i < scores.length) {
            nextState = 15;
        }
        return i;
    }

    private final void enterHighScores() {
        loadStringTable("high_scores.txt");
        String s = "";
        if (screenState == 15) {
            // On screen 15 the text adds the 1-based rank and the score before label 3.
            s += getLabel(0) + (rankScore(GameEngine.score, GameEngine.gameMode) + 1) + getLabel(1) + GameEngine.score + getLabel(2);
        }
        s += getLabel(3);
        final Form f = new Form(null);
        textLines = wrapText(s);
        int y = Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0);
        // The picture is normally the screen height less 30. If frame 1 and the text would not
        // fit, frame 1 moves up, and if they still do not fit, the picture grows to hold them.
        int h = screenHeight - 30;
        if (y + frameHeight(1) + textLines.length * (fontHeight + 1) + 1 > h) {
            y = Math.max(0, h - (frameHeight(1) + textLines.length * (fontHeight + 1) + 1));
            h = y + frameHeight(1) + textLines.length * (fontHeight + 1) + 1;
        }
        Image i = Image.createImage(screenWidth, h);
        Graphics g = i.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, h);
        drawFrame(g, 1, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        y = (h - y - frameHeight(1) - textLines.length * (fontHeight + 1) + 1) / 2 + y + frameHeight(1);
        g.setColor(0xffffff);
        g.setFont(font);
        for (int j = 0; j < textLines.length; j++, y += fontHeight + 1) {
            g.drawString(textLines[j], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        Image im = null;
        try {
            // An immutable copy of the drawn image is what gets appended. If making the copy
            // throws, the plain text is appended instead.
            im = Image.createImage(i);
        } catch (Throwable e) {
        }
        if (im == null) {
            f.append(s);
        } else {
            f.append(im);
        }
        // A text field of at most 8 characters with no input constraint, filled with the current
        // name.
        nameField = new TextField("", playerName, 8, 0);
        f.append(nameField);
        f.addCommand(cmdPrev);
        f.setCommandListener(this);
        // The form replaces the game canvas until commandAction switches back.
        Display.getDisplay(Application.instance).setCurrent(f);
    }

    public final void commandAction(Command c, Displayable s) {
        String name = nameField.getString().replace('\n', ' ').trim();
        // An empty name is ignored, so the form stays up.
        if (name.length() <= 0) {
            return;
        }
        if (GameEngine.gameMode == 0) {
            nextState = 7;
        } else {
            nextState = 8;
        }
        // A changed name is stored at offset 10. Screen 16 saves here, while on screen 15
        // insertHighScore saves after it adds the entry.
        if (name.compareTo(playerName) != 0) {
            playerName = name;
            writeUtf(playerName, 10);
            if (screenState == 16) {
                saveRecord();
            }
        }
        if (screenState == 15) {
            insertHighScore(GameEngine.score);
        } else {
            // Screen 16, which only edits the name, goes back to the menu instead of a score
            // table.
            nextState = 100;
        }
        // The canvas is told it is being shown again before it becomes current.
        canvas.showNotify();
        fadeAmount = -1;
        Display.getDisplay(Application.instance).setCurrent(canvas);
    }

    private final void enterMission() {
        if (Settings.unlockAll) {
            maxLevel = 11;
        } else {
            // Unless all is unlocked, only levels up to the saved progress counter (at most 11) can
            // be chosen. With all unlocked, all 12 are open.
            maxLevel = Math.min(11, saveData[1393 + saveData[2]]);
        }
        loadStringTable("choose_mission.txt");
        slideOffset = 0;
        mapPositions = readByteTable("map.bin", 2, false);
        levelName = getLabel(currentLevel);
        // With only one level open, level choice is skipped and the first briefing page opens at
        // once.
        if (maxLevel == 0) {
            blinkCounter = 0;
            missionIndex = 0;
            loadStringTable("mission" + currentLevel + ".txt");
            String text = getLabel(missionIndex);
            slideOffset = slideFrames;
            // The first character of a briefing label picks the icon, 6 for 'R' and 7 otherwise.
            // The first two characters are not shown.
            if (text.charAt(0) == 'R') {
                missionIcon = 6;
            } else {
                missionIcon = 7;
            }
            textLines = wrapText(text.substring(2));
            firstLine = 0;
            setSoftKeys(cmdMore, cmdResume);
        } else {
            missionIndex = -1;
            blinkCounter = blinkPeriod;
            setSoftKeys(cmdSelect, cmdNext);
        }
    }

    /**
     * Draws the map picture scrolled to the marked level, the crosshair and shrinking marker box,
     * the level name bar, and either the level arrows or, during a briefing, the icon and the
     * scrolled text.
     */
    private final void paintMission(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int missionIconWidth = Math.max(frameWidth(6), frameWidth(7));
        int missionIconHeight = Math.max(frameHeight(6), frameHeight(7));
        int newLevel = currentLevel;
        // While choosing, newLevel is the level being slid away from: the previous one when
        // slideOffset is negative, after moving right, otherwise the next one. With maxLevel 3 and
        // currentLevel 0, the previous is (0 + 3) % 4 = 3.
        if (missionIndex < 0) {
            if (slideOffset < 0) {
                newLevel = (newLevel + maxLevel) % (maxLevel + 1);
            } else {
                newLevel = (newLevel + 1) % (maxLevel + 1);
            }
        }
        if (currentLevel > 11) {
            currentLevel = 0;
            levelName = getLabel(currentLevel);
        }
        // The crosshair moves from newLevel's point to currentLevel's point as slideOffset falls
        // to 0. With slideFrames 5 and offset 2, x = (current*3 + old*2) / 5.
        int mapX = (mapPositions[currentLevel][0] * (slideFrames - Math.abs(slideOffset)) + mapPositions[newLevel][0] * Math.abs(slideOffset)) / slideFrames;
        int mapY = (mapPositions[currentLevel][1] * (slideFrames - Math.abs(slideOffset)) + mapPositions[newLevel][1] * Math.abs(slideOffset)) / slideFrames;
        int margin = (Settings.statusBarHeight + 1) / 2;
        int y;
        // y is the top of the name bar. While choosing, it sits near the bottom. In a briefing it
        // leaves room for at least 3 text lines and the icon, and is adjusted so the text rows
        // fill to the bottom.
        if (missionIndex < 0) {
            y = Math.min(Math.max(frameHeight(9), screenHeight - Settings.statusBarHeight - 3), screenHeight - Settings.statusBarHeight);
        } else {
            y = Math.max(missionIconHeight - Settings.statusBarHeight, Math.min(frameHeight(9), screenHeight - 3 * (fontHeight + 1) - 1 - Settings.statusBarHeight));
            y += (screenHeight - y - Settings.statusBarHeight - 1) % (fontHeight + 1);
        }
        int mapOffsetX, mapOffsetY;
        // A map narrower than the screen is centred. A wider one is scrolled to put the crosshair
        // at the middle, then clamped so no edge shows. The vertical case works the same way
        // against the space above the bar.
        if (frameWidth(9) <= screenWidth) {
            mapOffsetX = (screenWidth - frameWidth(9)) / 2;
        } else {
            mapOffsetX = screenWidth / 2 - mapX;
            if (mapOffsetX > 0) {
                mapOffsetX = 0;
            }
            if (mapOffsetX + frameWidth(9) < screenWidth) {
                mapOffsetX = screenWidth - frameWidth(9);
            }
        }
        if (y + Settings.statusBarHeight >= frameHeight(9)) {
            mapOffsetY = Math.max(0, (y - frameHeight(9)) / 2);
        } else {
            mapOffsetY = (y + Settings.statusBarHeight) / 2 - mapY;
            if (mapOffsetY > 0) {
                mapOffsetY = 0;
            }
            if (mapOffsetY + frameHeight(9) < y + Settings.statusBarHeight) {
                mapOffsetY = y + Settings.statusBarHeight - frameHeight(9);
            }
        }
        if (missionIndex >= 0) {
            // In a briefing, the map is moved sideways so the crosshair does not sit under the
            // scroll arrows at the left or the icon at the right.
            if (mapX + mapOffsetX <= 2 * margin + 1 && mapY + mapOffsetY >= y - 2 * margin - 3) {
                mapOffsetX = 2 * margin + 1 - mapX;
            } else if (mapX + mapOffsetX >= screenWidth - missionIconWidth - 3 && mapY + mapOffsetY >= y + Settings.statusBarHeight - missionIconHeight) {
                mapOffsetX = screenWidth - missionIconWidth - 3 - mapX;
            }
        }
        drawFrame(g, 9, mapOffsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
        if (blinkCounter % 2 == 0 || slideOffset != 0) {
            g.setColor(0xffff00);
            g.fillRect(mapX + mapOffsetX, 0, 1, screenHeight);
            g.fillRect(0, mapY + mapOffsetY, screenWidth, 1);
        }
        if (slideOffset == 0) {
            g.setColor(0xff0000);
            // The red box shrinks linearly from the whole map area (blinkCounter = blinkPeriod) to
            // a 2-pixel box around the point (blinkCounter = 0).
            g.drawRect((mapX + mapOffsetX - 1) * (blinkPeriod - blinkCounter) / blinkPeriod, (mapY + mapOffsetY - 1) * (blinkPeriod - blinkCounter) / blinkPeriod, (screenWidth * blinkCounter + 2 * (blinkPeriod - blinkCounter)) / blinkPeriod, (y * blinkCounter + 2 * (blinkPeriod - blinkCounter)) / blinkPeriod);
        }
        int dx = missionIndex < 0 ? slideOffset : 0;
        if (dx != 0) {
            // While sliding, the old level's name is drawn one screen width away on the side it
            // leaves, next to the new name.
            drawLabel(g, getLabel(newLevel), -screenWidth * dx / slideFrames - (dx < 0 ? screenWidth : -screenWidth), y);
        }
        if (missionIndex >= 0) {
            // The icon slides in from the right as slideOffset counts down from slideFrames.
            drawFrame(g, missionIcon, screenWidth + frameWidth(missionIcon) * slideOffset / slideFrames, y + Settings.statusBarHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        drawLabel(g, levelName, -screenWidth * dx / slideFrames, y);
        g.fillRect(0, y + Settings.statusBarHeight, screenWidth, screenHeight - (y + Settings.statusBarHeight));
        if (dx != 0) {
            g.setColor(0);
            // A 1-pixel black line marks the seam between the two sliding name panels.
            g.fillRect(-screenWidth * slideOffset / slideFrames - (slideOffset < 0 ? 0 : -screenWidth) - 1, y + Settings.statusBarHeight, 1, screenHeight - (y + Settings.statusBarHeight));
        }
        if (missionIndex >= 0) {
            if (slideOffset == 0) {
                g.setColor(0xffffff);
                if (firstLine > 0) {
                    drawWipeTop(g, 1, y - 2 * margin - 2, 2 * margin - 1, margin);
                }
                if (firstLine + (screenHeight - y - Settings.statusBarHeight) / (fontHeight + 1) < textLines.length) {
                    drawWipeBottom(g, 1, y - margin - 1, 2 * margin - 1, margin);
                }
                g.setColor(0);
                y += Settings.statusBarHeight + 1;
                for (int i = 0; y < screenHeight && firstLine + i < textLines.length; i++, y += fontHeight + 1) {
                    g.drawString(textLines[i + firstLine], 1, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            // The left and right arrows follow the name and show only for the directions still
            // open within 0..maxLevel.
            if (slideOffset == 0 && maxLevel >= 1) {
                g.setColor(0xffffff);
                int x = font.stringWidth(levelName) + 14 + 1;
                y += Settings.statusBarHeight - 2 * margin;
                if (currentLevel > 0) {
                    drawWipeLeft(g, x, y, margin, margin * 2 - 1);
                }
                if (currentLevel < maxLevel) {
                    drawWipeRight(g, x + margin + 1, y, margin, margin * 2 - 1);
                }
            }
        }
    }

    private final void tickMission() {
        // Compared with the character '0', not the number 0, so that key press skips straight to
        // state 21.
        if (pressedKey == '0') {
            nextState = 21;
            return;
        }
        if (blinkCounter > 0 && slideOffset == 0) {
            blinkCounter--;
        }
        // Keys are ignored while the view is sliding. Level steps stop at 0 and maxLevel even
        // though they use modulo.
        if (pressedKey != 0 && slideOffset == 0) {
            if (missionIndex < 0) {
                if (pressedKey == 2 && currentLevel > 0) {
                    currentLevel = (currentLevel + maxLevel) % (maxLevel + 1);
                    slideOffset = slideFrames;
                    levelName = getLabel(currentLevel);
                    blinkCounter = blinkPeriod - 1;
                }
                if (pressedKey == 5 && maxLevel > currentLevel) {
                    currentLevel = (currentLevel + 1) % (maxLevel + 1);
                    slideOffset = -slideFrames;
                    levelName = getLabel(currentLevel);
                    blinkCounter = blinkPeriod - 1;
                }
            } else {
                if (pressedKey == 1) {
                    lastInputFrame = frame;
                    if (firstLine > 0) {
                        firstLine--;
                    }
                }
                if (pressedKey == 6) {
                    lastInputFrame = frame;
                    // Recomputes the briefing text top as paintMission does, so the scroll limit
                    // matches the shown page.
                    int y = Math.max(Math.max(frameHeight(6), frameHeight(7)) - Settings.statusBarHeight, Math.min(frameHeight(9), screenHeight - 3 * (fontHeight + 1) - 1 - Settings.statusBarHeight));
                    y += (screenHeight - y - Settings.statusBarHeight - 1) % (fontHeight + 1);
                    if (firstLine + (screenHeight - y - Settings.statusBarHeight) / (fontHeight + 1) < textLines.length) {
                        firstLine++;
                    }
                }
            }
            if (pressedKey == 8) {
                // Key 8 goes to the next briefing page. The first press during level choice (-1 to
                // 0) loads that level's mission file. Once getLabel runs out of pages, level 0
                // goes to state 21 and others go to the shop (17).
                missionIndex++;
                if (missionIndex == 0) {
                    blinkCounter = 0;
                    loadStringTable("mission" + currentLevel + ".txt");
                    setSoftKeys(cmdMore, cmdResume);
                }
                String text = getLabel(missionIndex);
                if (text == null) {
                    if (currentLevel == 0) {
                        nextState = 21;
                    } else {
                        nextState = 17;
                    }
                } else {
                    slideOffset = slideFrames;
                    if (text.charAt(0) == 'R') {
                        missionIcon = 6;
                    } else {
                        missionIcon = 7;
                    }
                    textLines = wrapText(text.substring(2));
                    firstLine = 0;
                }
            }
            // Key -7 in a briefing leaves the same way as finishing it. During level choice it
            // returns to the menu.
            if (pressedKey == -7) {
                if (missionIndex >= 0) {
                    if (currentLevel == 0) {
                        nextState = 21;
                    } else {
                        nextState = 17;
                    }
                } else {
                    nextState = 100;
                }
            }
        }
        // The slide steps toward 0 every tick, also on ticks that ignore keys.
        if (slideOffset > 0) {
            slideOffset--;
        } else if (slideOffset < 0) {
            slideOffset++;
        }
    }

    public static void recordResult(int expPoints, int level) {
        // The progress counter for the current choice rises to level + 1 unless it is already past
        // it.
        if (saveData[1393 + saveData[2]] <= level) {
            saveData[1393 + saveData[2]] = (byte) (level + 1);
        }
        // Credits and score are recorded only for levels below 11.
        if (currentLevel < 11) {
            writeInt24(GameEngine.credits, 1504 + 3 * currentLevel);
            insertHighScore(expPoints);
        }
        saveRecord();
    }

    private final void enterGameOver() {
        // Slots 0..2 hold the counting rows and slot 3 a fixed type 1 figure at the bottom right.
        // The engine scroll is reset so paintTiles draws from the origin.
        sprites = new Actor[4];
        spriteCounts = new int[3];
        sprites[3] = new Actor();
        sprites[3].init(0, screenHeight - 4, 1);
        sprites[3].x = screenWidth - 2 * sprites[3].width;
        sprites[3].facing = 1;
        sprites[3].moveFrame = 1;
        stage = 0;
        GameEngine.scrollX = 0;
        GameEngine.scrollY = 0;
        GameEngine.clipTop = 0;
        GameEngine.mapScrollBase = 0;
        loadStringTable("game_over.txt");
        textLines = wrapText(getLabel(0));
        setSoftKeys(null, cmdResume);
    }

    private final void paintGameOver(Graphics g) {
        GameEngine.paintTiles(g, 0, 0, screenWidth, screenHeight, 0);
        // The plain text box stands alone at stage length + 1 before any state change is queued,
        // and at length + 2 once one is.
        if (stage == GameEngine.killCounts.length + 1 && nextState < 0 || stage == GameEngine.killCounts.length + 2 && nextState >= 0) {
            int w = screenWidth - 2;
            int h = (fontHeight + 1) * textLines.length + 1;
            int y = (screenHeight - h) / 2;
            int x = 1;
            g.setColor(0x909090);
            g.fillRect(x, y - 1, w + 1, 1);
            g.fillRect(x - 1, y - 1, 1, h + 2);
            g.setColor(0x303030);
            g.fillRect(x, y + h, w + 1, 1);
            g.fillRect(x + w, y, 1, h);
            g.setColor(0x606060);
            g.fillRect(x, y, w, h);
            g.setColor(0xffff00);
            for (int i = 0; i < textLines.length; i++) {
                g.drawString(textLines[i], screenWidth / 2, y + 1 + i * (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        // Counts use a large bold system font, with a black copy 1 pixel down and right as a
        // shadow. The normal font is put back afterwards.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        for (int i = 0; i < 3; i++) {
            if (sprites[i] != null) {
                sprites[i].onPaint(g);
                playSound(0);
                if (spriteCounts[i] > 0) {
                    String n = "x" + spriteCounts[i];
                    int x = screenWidth * 2 / 3;
                    if (sprites[i].x + sprites[i].width > x - font.stringWidth(n)) {
                        x = screenWidth - 1;
                    }
                    g.setColor(0);
                    // Row i sits at (i + 1)/4 of the space under the text. With a height of 200
                    // and text of 20, the rows are at 65, 110 and 155.
                    g.drawString(n, x + 1, textLines.length * (fontHeight + 1) + (screenHeight - textLines.length * (fontHeight + 1)) * (i + 1) / 4 + 1, Graphics.RIGHT | Graphics.BOTTOM);
                    g.setColor(0xff0000);
                    g.drawString(n, x, textLines.length * (fontHeight + 1) + (screenHeight - textLines.length * (fontHeight + 1)) * (i + 1) / 4, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
        g.setFont(font);
        sprites[3].onPaint(g);
        int w = 0;
        for (int i = 0; i < textLines.length; i++) {
            w = Math.max(w, font.stringWidth(textLines[i]));
        }
        w += 2;
        int y = 3;
        int h = (fontHeight + 1) * textLines.length + 1;
        int x = (screenWidth - w) / 2;
        g.setColor(0x909090);
        g.fillRect(x, y - 1, w + 1, 1);
        g.fillRect(x - 1, y - 1, 1, h + 2);
        g.setColor(0x303030);
        g.fillRect(x, y + h, w + 1, 1);
        g.fillRect(x + w, y, 1, h);
        g.setColor(0x606060);
        g.fillRect(x, y, w, h);
        g.setColor(0xffff00);
        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], screenWidth / 2, y + 1 + i * (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
        }
        // Once every kill count is done, score and rating boxes appear. The rating is label 3 +
        // min(score / 1000, 4), so 2500 gives label 5 and anything from 4000 up gives label 7.
        if (stage >= GameEngine.killCounts.length) {
            int totalLines = 2;
            String s = getLabel(3 + Math.min(GameEngine.score / 1000, 4));
            int statsWidth = Math.max(w, 10 + font.stringWidth(getLabel(1) + GameEngine.score));
            // If the wider of the two texts would not fit beside each other, the rating moves to
            // its own line and the second box has room for 2 lines.
            if (10 + font.stringWidth(getLabel(1) + s) < screenWidth - 2) {
                statsWidth = Math.max(statsWidth, 10 + font.stringWidth(getLabel(2) + s));
            } else {
                statsWidth = Math.max(statsWidth, 2 + font.stringWidth(getLabel(2)));
                statsWidth = Math.max(statsWidth, 2 + font.stringWidth(s));
                totalLines = 3;
            }
            y = (screenHeight + y + h - (fontHeight + 1) * totalLines - 4) / 2;
            h = fontHeight + 2;
            x = (screenWidth - statsWidth) / 2;
            g.setColor(0x707070);
            g.fillRect(x, y - 1, statsWidth + 1, 1);
            g.fillRect(x - 1, y - 1, 1, h + 2);
            g.setColor(0x303030);
            g.fillRect(x, y + h, statsWidth + 1, 1);
            g.fillRect(x + statsWidth, y, 1, h);
            g.setColor(0x505050);
            g.fillRect(x, y, statsWidth, h);
            g.setColor(0xffff00);
            g.drawString(getLabel(1), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(Integer.toString(GameEngine.score), x + statsWidth - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
            y += h + 2;
            h = (fontHeight + 1) * (totalLines - 1) + 1;
            g.setColor(0x606060);
            g.fillRect(x, y - 1, statsWidth + 1, 1);
            g.fillRect(x - 1, y - 1, 1, h + 2);
            g.setColor(0x202020);
            g.fillRect(x, y + h, statsWidth + 1, 1);
            g.fillRect(x + statsWidth, y, 1, h);
            g.setColor(0x353535);
            g.fillRect(x, y, statsWidth, h);
            g.setColor(0xffff00);
            g.drawString(getLabel(2), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + statsWidth - 2, y + 1 + (fontHeight + 1) * (totalLines - 2), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private final void tickGameOver() {
        sprites[3].attackFlag = 0;
        // Stages 0..2 count the first three kill counts at the same time, one row each. Every
        // later stage counts one layer in the middle row. Counting steps on odd frames only, and a
        // row is finished when its sprite has run its effect and reports dead.
        if (stage < 3) {
            // The loop stops at the first row not yet finished, so rows are done one after
            // another. Rows with a zero count are skipped.
            boolean complete = true;
            int i = 0;
            for (; i < 3 && complete; i++) {
                if (GameEngine.killCounts[i] != 0) {
                    if (spriteCounts[i] < GameEngine.killCounts[i]) {
                        if (sprites[i] == null) {
                            sprites[i] = new Actor();
                            sprites[i].init(0, textLines.length * (fontHeight + 1) + (screenHeight - textLines.length * (fontHeight + 1)) * (i + 1) / 4, 5 + i);
                            sprites[i].x = screenWidth / 3 - sprites[i].width / 2;
                            sprites[i].facing = 8;
                        }
                        complete = false;
                        sprites[3].attackFlag = frame % 2;
                        // Counting adds one per odd frame, so 6 kills take 12 frames. Each step
                        // sets the hit fields so the sprite shows a hit.
                        if (frame % 2 == 1) {
                            spriteCounts[i]++;
                            sprites[i].lastHitFrame = frame;
                            sprites[i].hitType = 0;
                        }
                    } else {
                        // When the count is reached, a kind 0 sprite is turned into its death
                        // effect. After that it is ticked until it reports dead, and only then
                        // does the row count as finished.
                        if (sprites[i].kind == 0) {
                            complete = false;
                            sprites[i].initEffect(sprites[i].x + sprites[i].width / 2, sprites[i].y, 0, Actor.deathEffect[sprites[i].type]);
                            sprites[i].drawEffect = 33;
                        } else {
                            sprites[i].tick();
                            if (sprites[i].dead) {
                                sprites[i].dead = false;
                            } else {
                                complete = false;
                            }
                        }
                    }
                }
            }
            if (i >= 3 && complete) {
                stage = 3;
                spriteCounts[0] = 0;
                spriteCounts[1] = 0;
                spriteCounts[2] = 0;
                sprites[0] = null;
                sprites[1] = null;
                sprites[2] = null;
            }
        }
        if (stage >= 3 && stage < GameEngine.killCounts.length) {
            // Layers with a zero count are skipped.
            while (stage < GameEngine.killCounts.length && GameEngine.killCounts[stage] == 0) {
                stage++;
                spriteCounts[1] = 0;
            }
            if (stage < GameEngine.killCounts.length) {
                if (spriteCounts[1] < GameEngine.killCounts[stage]) {
                    if (sprites[1] == null) {
                        sprites[1] = new Actor();
                        // Index 5 + stage picks a character type while one exists in Actor.layout.
                        // The first three indexes beyond it give objects of type 6, 5 and then 20.
                        if (5 + stage < Actor.layout.length) {
                            sprites[1].init(0, textLines.length * (fontHeight + 1) + (screenHeight - textLines.length * (fontHeight + 1)) / 2, 5 + stage);
                            sprites[1].x = screenWidth / 3 - sprites[1].width / 2;
                            sprites[1].y += frameHeight(Actor.frameBase[sprites[1].charIndex]) / 2;
                        } else {
                            int type;
                            if (5 + stage == Actor.layout.length) {
                                type = 6;
                            } else if (5 + stage == Actor.layout.length + 1) {
                                type = 5;
                            } else {
                                type = 20;
                            }
                            sprites[1].initObject(0, textLines.length * (fontHeight + 1) + (screenHeight - textLines.length * (fontHeight + 1)) / 2, type);
                            sprites[1].x = screenWidth / 3 - sprites[1].width / 2;
                            sprites[1].y += frameHeight(174 + sprites[1].type) / 2;
                        }
                    }
                    sprites[3].attackFlag = frame % 2;
                    if (frame % 2 == 1) {
                        spriteCounts[1]++;
                        sprites[1].lastHitFrame = frame;
                        sprites[1].hitType = 0;
                        // Kind 1 sprites move down a pixel on counting frames and back up on the
                        // others, so they shake.
                        if (sprites[1].kind == 1) {
                            sprites[1].y++;
                        }
                    } else if (sprites[1].kind == 1) {
                        sprites[1].y--;
                    }
                } else if (!sprites[1].dead) {
                    // With the count done, hp is forced below 0 and the sprite is updated until it
                    // reports dead. Then the next layer starts.
                    if (sprites[1].hp >= 0) {
                        sprites[1].hp = -1;
                    }
                    if (sprites[1].kind == 1) {
                        sprites[1].tick();
                    } else {
                        sprites[1].onUpdate();
                    }
                } else {
                    stage++;
                    spriteCounts[1] = 0;
                    sprites[0] = null;
                    sprites[1] = null;
                    sprites[2] = null;
                }
            }
        }
        if (pressedKey == 8 && nextState < 0) {
            // Key 8 skips ahead: from the rows to the layers, from the layers to the score boxes,
            // then one stage per press, which reaches the final text at length + 1 and leaves at
            // length + 2.
            if (stage < 3) {
                stage = 3;
            } else if (stage < GameEngine.killCounts.length) {
                stage = GameEngine.killCounts.length;
            } else {
                stage++;
            }
            spriteCounts[0] = 0;
            spriteCounts[1] = 0;
            spriteCounts[2] = 0;
            sprites[0] = null;
            sprites[1] = null;
            sprites[2] = null;
        }
        pressedKey = 0;
        if (stage >= GameEngine.killCounts.length + 1 && nextState < 0) {
            if (GameEngine.gameMode == 0) {
                // On the first clear of certain levels, unless all is unlocked, an extra message
                // replaces the result. The early return holds the screen until the next confirm
                // moves the stage on.
                if (!Settings.unlockAll && stage == GameEngine.killCounts.length + 1 && saveData[1393 + saveData[2]] <= currentLevel) {
                    if (currentLevel == 2 && saveData[2] == 0) {
                        textLines = wrapText(getLabel(8));
                        return;
                    } else if (currentLevel == 11 && saveData[2] < 2) {
                        textLines = wrapText(getLabel(9 + saveData[2]));
                        return;
                    }
                }
                // In gameMode 0 the flow returns to the mission screen. Clearing level 11 lifts
                // progress to at least 13 and only ranks the score. Any other level goes through
                // recordResult.
                nextState = 11;
                if (GameEngine.showResult && currentLevel == 11) {
                    int ENABLE_LEVEL = 12;
                    if (saveData[1393 + saveData[2]] <= ENABLE_LEVEL) {
                        saveData[1393 + saveData[2]] = (byte) (ENABLE_LEVEL + 1);
                    }
                    rankScore(GameEngine.score, GameEngine.gameMode);
                } else {
                    recordResult(GameEngine.score, currentLevel);
                }
                if (GameEngine.showResult) {
                    currentLevel = Math.min(currentLevel + 1, 11);
                    // Stores the next level and the current choice as an even resume value for
                    // tickChoice. Level 4 with choice 1 gives 2 + 2*13 = 28.
                    saveData[0] = (byte) (2 + 2 * (3 * currentLevel + saveData[2]));
                    saveRecord();
                }
            } else {
                // In other game modes the flow returns to the menu, with the score ranked only
                // when showResult is set.
                nextState = 100;
                if (GameEngine.showResult) {
                    rankScore(GameEngine.score, GameEngine.gameMode);
                }
            }
        }
    }

    private final void enterBattle() {
        sprites = new Actor[20];
        GameEngine.scrollX = 0;
        GameEngine.scrollY = 0;
        GameEngine.clipTop = 0;
        GameEngine.mapScrollBase = 0;
        // One of four scripted scenes is picked at random and plays until it ends or key 8 is
        // pressed.
        stage = randomInt(4);
        setSoftKeys(null, cmdResume);
    }

    private final void paintBattle(Graphics g) {
        GameEngine.paintTiles(g, 0, 0, screenWidth, screenHeight, 0);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].onPaint(g);
            }
        }
    }

    private final void tickBattle() {
        boolean complete = false;
        // The key is held in a local and pressedKey is zero while the actors update. It is put
        // back for the exit check at the end.
        int key = pressedKey;
        pressedKey = 0;
        if (stage == 0) {
            // Scene 0: a type 1 actor comes in from the left with a type 6 actor a third of a
            // screen behind it. Once the follower has passed the right edge, the leader becomes
            // type 3, faces 4 and heads back. The scene ends when it is off the left edge.
            if (sprites[0] == null) {
                sprites[0] = new Actor();
                sprites[0].init(0, 0, 1);
                sprites[0].x = -sprites[0].width - 5;
                sprites[0].y = screenHeight / 2 + sprites[0].height + 5;
                sprites[0].facing = 6;
                sprites[1] = new Actor();
                sprites[1].init(0, 0, 6);
                sprites[1].x = sprites[0].x - screenWidth / 3;
                sprites[1].y = screenHeight / 2 + sprites[1].height + 5;
                sprites[1].facing = 6;
            }
            // Actor.lastKey is a shared static that each update pass reads, so it is set again
            // before every group of updates.
            if (sprites[0].facing == 6) {
                Actor.lastKey = 5;
            } else {
                Actor.lastKey = 2;
            }
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].onUpdate();
                }
            }
            if (sprites[1].x > screenWidth + 5 && sprites[0].facing == 6) {
                sprites[0].init(sprites[0].x, sprites[0].y, 3);
                sprites[0].facing = 4;
            }
            complete = sprites[0].facing == 4 && sprites[0].x + sprites[0].width < 0;
        } else if (stage == 1 || stage == 2) {
            // Scenes 1 and 2: slot i = 10 holds a type 1 actor at the bottom centre. Slots below
            // it hold falling type 5 actors, nearest in i - 1, and slots above it are only ticked.
            int i = sprites.length / 2;
            if (sprites[i] == null) {
                sprites[i] = new Actor();
                sprites[i].init(0, 0, 1);
                sprites[i].x = (screenWidth - sprites[i].width) / 2;
                sprites[i].y = screenHeight - 5;
                sprites[i].facing = 2;
                sprites[i].moveFrame = 1;
                if (stage == 2) {
                    // Scene 2 fills a row at the top at once. With a width of 240 and actors 24
                    // wide, k = 0 and ten actors stand 24 pixels apart.
                    int k = Math.max(0, i - screenWidth / sprites[i].width);
                    for (int j = k; j < i; j++) {
                        sprites[j] = new Actor();
                        sprites[j].init((j - k) * screenWidth / (i - k), -5, 5);
                        sprites[j].facing = 8;
                    }
                }
            }
            // Scene 1 adds one falling actor every 4 frames until frame 100, in the highest free
            // slot below i.
            if (stage == 1 && frame % 4 == 0 && frame < 100) {
                int j = i - 1;
                while (j >= 0 && sprites[j] != null) {
                    j--;
                }
                if (j >= 0) {
                    sprites[j] = new Actor();
                    sprites[j].init(0, 0, 5);
                    sprites[j].x = randomInt(screenWidth - sprites[j].width);
                    sprites[j].y = -5;
                    sprites[j].facing = 8;
                }
            }
            sprites[i].attackFlag = 0;
            if (sprites[i - 1] != null) {
                // Faces 3 or 1 when the target is off to one side by more than half the vertical
                // gap, otherwise 2.
                if (sprites[i - 1].x - sprites[i].x > (sprites[i].y - sprites[i - 1].y) / 2) {
                    sprites[i].facing = 3;
                } else if (sprites[i - 1].x - sprites[i].x < -(sprites[i].y - sprites[i - 1].y) / 2) {
                    sprites[i].facing = 1;
                } else {
                    sprites[i].facing = 2;
                }
                // On even frames, if the target is in the lower half and slot i + 1 is empty, the
                // target's hp is set to 0.
                if (sprites[i + 1] == null && sprites[i - 1].y > screenHeight / 2 && frame % 2 == 0) {
                    sprites[i].attackFlag = 1;
                    sprites[i - 1].hp = 0;
                    playSound(0);
                    sprites[i - 1].hitType = stage == 1 ? 2 : 0;
                }
            } else {
                // With no target left, the actor walks with key 1 at once in scene 2, and in scene
                // 1 only after frame 100.
                if (stage == 2 || frame > 100) {
                    Actor.lastKey = 1;
                    sprites[i].onUpdate();
                }
            }
            for (int j = i + 1; j < sprites.length; j++) {
                if (sprites[j] != null) {
                    sprites[j].tick();
                }
            }
            Actor.lastKey = 6;
            for (int j = 0; j < i; j++) {
                if (sprites[j] != null) {
                    sprites[j].onUpdate();
                }
            }
            int k = 0;
            // Below i, dead actors are removed and the live ones above are moved up to fill the
            // gap, so slot i - 1 always holds the nearest one. With 9 dead, 8 moves to 9 and 7 to
            // 8.
            for (int j = i; j >= 0; j--) {
                if (sprites[j] != null) {
                    if (sprites[j].dead) {
                        sprites[j] = null;
                        k++;
                    } else if (k > 0) {
                        sprites[j + k] = sprites[j];
                        sprites[j] = null;
                    }
                }
            }
            k = 0;
            // Above i, each live entry moves toward the end by the number of dead entries found
            // after it, writing over those slots.
            for (int j = sprites.length - 1; j > i; j--) {
                if (sprites[j] != null) {
                    if (sprites[j].dead) {
                        k++;
                    } else if (k > 0) {
                        sprites[j + k] = sprites[j];
                        sprites[j] = null;
                    }
                }
            }
            complete = sprites[i].y < 5;
        }
        if (stage == 3) {
            // Scene 3: the centre actor walks up while left of sprite 1's x + 30. Type 6 actors
            // come from both sides, and when their gap is less than sprite 1's width, both have hp
            // set to 0.
            if (sprites[0] == null) {
                sprites[0] = new Actor();
                sprites[0].init(0, 0, 1);
                sprites[0].x = (screenWidth - sprites[0].width) / 2;
                sprites[0].y = screenHeight / 2 + sprites[0].height;
                sprites[0].facing = 2;
                sprites[1] = new Actor();
                sprites[1].init(0, 0, 6);
                // Actors are placed at x 0 by init, so this puts sprite 1 just off the left edge.
                sprites[1].x = sprites[1].x - sprites[1].width - 5;
                sprites[1].y = screenHeight / 2 + sprites[1].height;
                sprites[1].facing = 6;
                sprites[2] = new Actor();
                sprites[2].init(screenWidth + 5, 0, 6);
                sprites[2].y = screenHeight / 2 + sprites[2].height;
                sprites[2].facing = 4;
            }
            if (sprites[0].x < sprites[1].x + 30) {
                Actor.lastKey = 1;
                sprites[0].onUpdate();
            }
            if (!sprites[1].dead) {
                if (sprites[2].x - sprites[1].x < sprites[1].width) {
                    sprites[1].hp = 0;
                    sprites[2].hp = 0;
                }
                Actor.lastKey = 5;
                sprites[1].onUpdate();
            }
            if (!sprites[2].dead) {
                Actor.lastKey = 2;
                sprites[2].onUpdate();
            }
            for (int i = 3; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].tick();
                }
            }
            complete = sprites[0].y < 0;
        }
        pressedKey = key;
        // The scene hands over to the game-over screen (12) when it ends or key 8 is pressed.
        if (pressedKey == 8 || complete) {
            nextState = 12;
        }
    }

    private final void enterCredits() {
        loadStringTable("credits.txt");
        textLines = wrapText(getLabel(0));
        firstLine = 0;
        lastInputFrame = 0;
        setSoftKeys(null, cmdPrev);
    }

    /**
     * Scrolls the credits up from the bottom edge by firstLine pixels, fades lines near the
     * bottom, then paints the frame 1 header and a red rule over the top.
     */
    private final void paintCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0);
        y = y + frameHeight(1) + 2;
        // Skips lines that have already scrolled past the header. With screenHeight 200, firstLine
        // 300, header bottom y 50 and 15-pixel lines, it starts at line (50 + 100) / 15 = 10,
        // drawn at y 50.
        int i = Math.max(0, (y - (screenHeight - firstLine)) / (fontHeight + 1));
        for (y = screenHeight + i * (fontHeight + 1) - firstLine; y < screenHeight && i < textLines.length; i++, y += fontHeight + 1) {
            int h = 20;
            if (y < screenHeight - h) {
                g.setColor(0xffffff);
            } else {
                // Within 20 pixels of the bottom the grey level falls with distance: 10 pixels
                // gives 127.
                g.setColor(255 * (screenHeight - y) / h, 255 * (screenHeight - y) / h, 255 * (screenHeight - y) / h);
            }
            g.drawString(textLines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        y = Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, y + frameHeight(1) + 1);
        g.setColor(0xff0000);
        g.fillRect(0, y + frameHeight(1) + 1, screenWidth, 1);
        drawFrame(g, 1, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    private final void tickCredits() {
        // The credits scroll 2 pixels per tick. Holding key 1 gives a net 2 back, not below 0, and
        // holding key 6 doubles the speed.
        firstLine += 2;
        if (nextState >= 0) {
            return;
        }
        if (heldKey == 1) {
            firstLine -= 4;
            if (firstLine < 0) {
                firstLine = 0;
            }
        }
        if (heldKey == 6) {
            firstLine += 2;
        }
        int i = Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0);
        // The credits end on key 8, or once the last line has risen past the header.
        if (pressedKey == 8 || screenHeight + textLines.length * (fontHeight + 1) - firstLine < i + frameHeight(1) + 2) {
            nextState = 100;
        }
    }
}
