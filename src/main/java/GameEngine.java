/*
 * Runs the in-game scene: it loads tuning numbers from a string list, builds a level either by
 * streaming records from a level resource or by scattering obstacles at random, and then drives
 * play tick by tick. Actors live in seven null-terminated layers inside spriteLayers; each update
 * ticks and updates layers 6 down to 1, drops dead actors, spawns waves in the random mode,
 * re-sorts the moving layers, follows the player with the camera and streams more map rows as the
 * view moves up. The map is pre-rendered into a vertically wrapping image that paintRegion fills
 * and paintWorld draws twice. The HUD, menus, popups and the end-of-level curtain are painted on
 * top. onShow must run first; startLevel then runs once more than 30 frames have passed while
 * inactive, and it calls initBuffers, which picks generateLevel or loadLevelFile by gameMode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static so that Actor and GameScreen can reach it directly. Only the two menu
 * tables, currentMenu, paused and active belong to the instance.
 */
public class GameEngine extends Scene
{

    /**
     * Camera position in map coordinates. Painting subtracts scrollX and scrollY from map
     * positions to get screen positions.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Vertical origin of the second, staggered tile grid in paintTiles. The first grid uses -29,
     * so the two grids sit 16 pixels apart vertically.
     */
    public static int gridOffset = -13;
    /**
     * One column per 64-pixel tile column and one entry per 16 map pixels. paintTiles reads the
     * even entries for the first grid and the odd entries for the second, and only their parity
     * picks the frame.
     */
    public static int[][] tileGrid;
    /**
     * Indexes textColors. generateLevel sets it to 1 and loadLevelFile reads it as the first byte
     * of the level file.
     */
    public static int levelType;
    public static Actor player;
    /**
     * Wrapped lines of one loading message chosen at random in onShow. paintLoading draws them
     * until the level starts.
     */
    public static String loadingLines[];
    public static boolean pendingRefresh;

    /**
     * In screen states 20 and 21 the actor goes into layer slot, keeping that layer packed with
     * live entries followed by nulls. In any other state it takes the last free entry of
     * GameScreen.sprites, and it is dropped when that array is full.
     */
    public static void addSprite(Actor sprite, int slot) {
        if(screenState == 20 || screenState == 21) {
            Actor aobj[] = spriteLayers[slot];
            // at most two pickups of the same type per layer
            if(sprite.kind == 1 && sprite.type >= 10 && sprite.type <= 12) {
                // Pickup types 10 to 12 are capped at two per layer. For example, when the layer
                // already holds two type-11 pickups, a third one is refused. The scan can stop at
                // the first null because layers are packed.
                int cnt = 0;
                for(int i = 0; cnt < 2 && i < aobj.length && aobj[i] != null; i++)
                    if(aobj[i].type == sprite.type)
                        cnt++;

                if(cnt >= 2)
                    return;
            }
            // layers other than 0, 5 and 6 are kept sorted by y, then by descending x
            int j;
            // j is the insertion point. For slots 0, 5 and 6 the condition holds for every live
            // entry, so the actor is appended. Other slots skip past entries with smaller y, or
            // with equal y and larger x. Example: with entries at y 10, 20 (x 8) and 30, a new
            // actor at y 20, x 5 lands at j 2.
            for(j = 0; j < aobj.length && aobj[j] != null && (slot == 0 || slot == 6 || slot == 5 || aobj[j].y < sprite.y || aobj[j].y == sprite.y && aobj[j].x > sprite.x); j++);
            int k;
            // k becomes the index of the first null, which equals the number of live entries in
            // the layer.
            for(k = j; k < aobj.length && aobj[k] != null; k++);
            // A full layer is replaced by an array ten slots longer and stored back into
            // spriteLayers. Any local reference to the old array therefore goes stale after this
            // call.
            if(k >= aobj.length) {
                Actor aobj1[] = aobj;
                aobj = new Actor[k + 10];
                for(int l = aobj.length - 1; l >= aobj1.length; l--)
                    aobj[l] = null;

                for(int i1 = aobj1.length - 1; i1 >= 0; i1--)
                    aobj[i1] = aobj1[i1];

                spriteLayers[slot] = aobj;
            }
            // Shifts entries j to k-1 one place right to free slot j; index k is null or newly
            // added room.
            for(; k > j; k--)
                aobj[k] = aobj[k - 1];

            aobj[j] = sprite;
            // Layer 0 actors are drawn into the map image rather than each frame. An actor added
            // inside the already streamed band, at or below clipTop, has its bottom-left anchored
            // frame box repainted now.
            if(slot == 0 && mapImage != null && sprite.y >= clipTop)
                paintRegion(sprite.x, sprite.y - frameHeight(174 + sprite.type), sprite.x + frameWidth(174 + sprite.type), sprite.y);
        } else {
            int j1;
            // Scans from the end for a free entry; j1 ends at -1 when every entry is taken.
            for(j1 = GameScreen.sprites.length - 1; j1 >= 0 && GameScreen.sprites[j1] != null; j1--);
            if(j1 >= 0)
                GameScreen.sprites[j1] = sprite;
        }
    }

    /**
     * Extends the prepared band of the map upward. clipTop is the highest map y held in mapImage,
     * and buffer row mapScrollBase holds that y. Rows wrap modulo the image height, so new rows
     * overwrite the ones just below the old band.
     */
    public static void streamLevelRows() {
        // Nothing to do until the top of the view has moved above the prepared band.
        if(mapImage == null || scrollY >= clipTop)
            return;
        int nextY = clipTop;
        // Target top of the band. With the image height menuY+36 from initBuffers, the first term
        // reduces to scrollY-shakeOffsetY-17, which is 17 pixels above the unshaken view. The
        // second term keeps the band from reaching past the map bottom.
        int newClip = Math.min((scrollY - shakeOffsetY + menuY + 3) - mapImage.getHeight() + 16, mapHeight - mapImage.getHeight());
        if(newClip >= nextY)
            return;
        // A base of 0 marks a fresh buffer, which startLevel sets up. Starting at the full height
        // lets the subtraction below land inside the image.
        if(mapScrollBase == 0)
            mapScrollBase = mapImage.getHeight();
        // One call advances at most mapScrollBase rows, so the base never goes negative. For
        // example, a base of 10 and 30 wanted rows gives newClip = nextY-10 and a base of 0, and
        // later calls stream the rest.
        if(mapScrollBase < nextY - newClip)
            newClip = nextY - mapScrollBase;
        mapScrollBase -= nextY - newClip;
        mapGraphics.setClip(0, mapScrollBase, mapWidth, nextY - newClip);
        // clipTop must change before the recycling and reading below. Otherwise addSprite's
        // repaint of layer 0 actors would test against the old band.
        clipTop = newClip;
        // drop sprites that have scrolled out below the map buffer
        int recycleY = newClip + mapImage.getHeight();
        for(int slot = spriteLayers.length - 1; slot >= 0; slot--) {
            Actor ag[] = spriteLayers[slot];
            int cnt = 0;
            // Compacts in one pass: cnt counts the entries removed so far, and each survivor moves
            // left by cnt, so order and the null-terminated form are kept.
            for(int i = 0; i < ag.length && ag[i] != null; i++)
                if(ag[i].kind == 0 && recycleY < ag[i].y - ag[i].lift - 50 || ag[i].kind == 1 && recycleY < ag[i].y - ag[i].lift - frameHeight(174 + ag[i].type)) {
                    cnt++;
                    ag[i] = null;
                } else
                if(cnt > 0) {
                    ag[i - cnt] = ag[i];
                    ag[i] = null;
                }

        }

        // In file mode, records are read while the next record's row y is at or below clipTop.
        // Each record is an actor state followed by the short y of the next record. Any exception,
        // including end of stream, sets nextRowY to -10, which ends reading for every clipTop
        // above -10.
        if(gameMode == 0 && levelStream != null)
            try {
                for(; clipTop <= nextRowY; nextRowY = levelStream.readShort()) {
                    Actor sprite = new Actor();
                    sprite.readState(levelStream);
                    // Kind 1 actors without objectInfo go to layer 0 and are painted into the map.
                    // The seven listed types go to layer 1, and other objects to layer 3. Actors
                    // of any other kind go to layer 4.
                    if(sprite.kind == 1) {
                        int lay = 0;
                        if(Actor.objectInfo[sprite.type] == null)
                            lay = 0;
                        else
                        if(sprite.type == 12 || sprite.type == 10 || sprite.type == 32 || sprite.type == 11 || sprite.type == 15 || sprite.type == 29 || sprite.type == 30)
                            lay = 1;
                        else
                            lay = 3;
                        addSprite(sprite, lay);
                    } else {
                        // On level 4 a type 6 actor triggers hint 28; unlockHint itself limits how
                        // often that shows.
                        if(GameScreen.currentLevel == 4 && sprite.type == 6)
                            unlockHint(28);
                        addSprite(sprite, 4);
                    }
                }

            }
            catch(Exception e)
            {
                nextRowY = -10;
            }
        // Paints the newly exposed map strip from newClip down to the old clipTop, then restores a
        // clip covering the whole image.
        paintRegion(0, newClip, mapWidth, nextY);
        mapGraphics.setClip(0, 0, mapWidth, mapImage.getHeight());
    }

    private
    final void paintWorld(Graphics g)
    {
        // The map image is drawn twice, one image height apart, so rows that wrap past the bottom
        // of the ring buffer appear directly below the rest.
        if(Actor.debug) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, menuY);
        } else
        if(mapImage != null) {
            g.drawImage(mapImage, -scrollX, (clipTop - scrollY) - mapScrollBase, 20);
            g.drawImage(mapImage, -scrollX, ((clipTop - scrollY) - mapScrollBase) + mapImage.getHeight(), 20);
        }
        // Fills in black any part of the view that lies left or right of the map.
        if(scrollX < 0) {
            g.setColor(0);
            g.fillRect(0, 0, -scrollX, menuY);
        }
        if(scrollX + screenWidth > mapWidth) {
            g.setColor(0);
            g.fillRect(mapWidth - scrollX, 0, screenWidth - (mapWidth - scrollX), menuY);
        }
        // merge layers 1..4 and draw them in order of y
        int rep[] = new int[6];
        boolean repeat = true;
        while(repeat) {
            int bestSlot = -1;
            // Start value larger than any y inside the map.
            int bestY = mapHeight + 100;
            for(int slot = 4; slot > 0; slot--)
                if(rep[slot] < spriteLayers[slot].length && spriteLayers[slot][rep[slot]] != null && spriteLayers[slot][rep[slot]].y < bestY) {
                    bestSlot = slot;
                    bestY = spriteLayers[slot][rep[slot]].y;
                }

            if(bestSlot < 0)
                repeat = false;
            else {
                spriteLayers[bestSlot][rep[bestSlot]].onPaint(g);
                rep[bestSlot]++;
            }
        }
        // Frame 124 marks the player's target while placing mode is on or turnTimer has not fallen
        // behind frame.
        if(Actor.placingMode || turnTimer >= frame)
            drawFrame(g, 124, player.targetX - scrollX, player.targetY - scrollY, 3);
        // Layers 5 and 6 are drawn afterwards in stored order, over everything in layers 1 to 4.
        if(spriteLayers[5] != null) {
            for(int i = 0; i < spriteLayers[5].length && spriteLayers[5][i] != null; i++)
                spriteLayers[5][i].onPaint(g);

        }
        if(spriteLayers[6] != null) {
            for(int j = 0; j < spriteLayers[6].length && spriteLayers[6][j] != null; j++)
                spriteLayers[6][j].onPaint(g);

        }
        paintHud(g);
        // While countdown is positive, two black bands close in: the top one ends 30 pixels above
        // the player's head and the bottom one starts 10 pixels below the feet. Over the first 10
        // frames both scale in; at countdown 5, the top band is half its final height and the
        // bottom one starts midway between its final top and the screen bottom.
        if(countdown >= 0 && countdown > 0) {
            int delay = 10;
            int hiddenBottom = player.y - player.height - 20 - delay - scrollY;
            int hiddenTop = player.y + delay - scrollY;
            int totalFrames = 10;
            if(countdown < totalFrames) {
                hiddenBottom = hiddenBottom * countdown / totalFrames;
                hiddenTop = (hiddenTop * countdown + (totalFrames - countdown) * screenHeight) / totalFrames;
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, hiddenBottom);
            g.fillRect(0, hiddenTop, screenWidth, screenHeight - hiddenTop);
            // After 10 frames a box with label 12 appears when the player died in file mode, and
            // label 13 otherwise. It is centred within whichever black band is taller.
            if(countdown > totalFrames) {
                g.setColor(0xff0000);
                String lines[] = GameScreen.wrapText(getLabel(player.hp <= 0 && gameMode == 0 ? 12 : 13));
                int maxWidth = 0;
                for(int i = 0; i < lines.length; i++)
                    maxWidth = Math.max(maxWidth, font.stringWidth(lines[i]));

                // Adds 4 pixels of padding per side, and 4 above and 4 below the lines, each of
                // which takes fontHeight+1.
                maxWidth += 8;
                int boxHeight = (lines.length * (fontHeight + 1) + 8);
                int boxY = 0;
                if(hiddenBottom > screenHeight - hiddenTop)
                    boxY = Math.max(0, (hiddenBottom - boxHeight) / 2);
                else
                    boxY = Math.min((screenHeight - boxHeight) - 1, hiddenTop + (screenHeight - hiddenTop - boxHeight) / 2);
                // An inset rectangle plus four one-pixel edges that stop two pixels short of the
                // corners form a double border with notched corners.
                g.drawRect((screenWidth - maxWidth) / 2 + 1, boxY + 1, maxWidth - 3, boxHeight - 3);
                g.fillRect((screenWidth - maxWidth) / 2 + 2, boxY, maxWidth - 4, 1);
                g.fillRect((screenWidth - maxWidth) / 2 + 2, (boxY + boxHeight) - 1, maxWidth - 4, 1);
                g.fillRect((screenWidth - maxWidth) / 2, boxY + 2, 1, boxHeight - 4);
                g.fillRect(((screenWidth - maxWidth) / 2 + maxWidth) - 1, boxY + 2, 1, boxHeight - 4);
                for(int i1 = 0; i1 < lines.length; i1++)
                    g.drawString(lines[i1], (screenWidth - font.stringWidth(lines[i1])) / 2, boxY + 3 + (fontHeight + 1) * i1, 20);

            }
        }
        // The status message shows only while no curtain runs. It is red for its first 20 ticks,
        // then takes the level's text colour, and it starts one line down from the top.
        if(message != null && countdown < 0) {
            if(messageTimer <= 20)
                g.setColor(0xff0000);
            else
                g.setColor(textColors[levelType]);
            String lines[] = GameScreen.wrapText(message);
            for(int i = 0; i < lines.length; i++)
                g.drawString(lines[i], 1, 1 + (i + 1) * (fontHeight + 1), 20);

        }
        // Everything below is skipped once the curtain countdown has started.
        if(countdown >= 0)
            return;
        // Label 14 blinks by swapping black and red every 10 frames. It is centred when its box
        // starts right of x 32, and otherwise it is left-aligned at x 36.
        if(Actor.flashTimer > 0) {
            int boxX = 34;
            drawFrame(g, 10001, 0, 0, 0);
            int boxWidth = font.stringWidth(getLabel(14)) + 2;
            if(frame / 10 % 2 == 0)
                g.setColor(0);
            else
                g.setColor(0xff0000);
            if((screenWidth - boxWidth) / 2 > boxX - 2) {
                g.fillRect((screenWidth - boxWidth) / 2, 2, boxWidth, fontHeight + 2);
                if(frame / 10 % 2 == 0)
                    g.setColor(0xff0000);
                else
                    g.setColor(0);
                g.drawRect((screenWidth - boxWidth) / 2 - 1, 1, boxWidth + 1, fontHeight + 3);
                g.drawString(getLabel(14), screenWidth / 2, 4, 17);
            } else {
                g.fillRect(boxX + 2, 2, boxWidth, fontHeight + 2);
                if(frame / 10 % 2 == 0)
                    g.setColor(0xff0000);
                else
                    g.setColor(0);
                g.drawRect(boxX + 2 - 1, 1, boxWidth + 1, fontHeight + 3);
                g.drawString(getLabel(14), boxX + 2, 4, 20);
            }
        }
    }

    /**
     * Redraws only the parts of hudImage that the dirty flags mark, blits the image below the play
     * area at menuY, and clears every flag. hudDirtyAll repaints everything, hudDirtyBar the
     * health bar, and hudDirtyRight the ammo count and the weapon icon.
     */
    private
    final void paintHud(Graphics g)
    {
        // The widest of weapon icons 119 to 122 fixes the icon column, so switching weapons does
        // not move the layout.
        int maxIconW = 0;
        for(int i = 0; i < 4; i++)
            maxIconW = Math.max(maxIconW, frameWidth(119 + i));

        int barHeight = 15;
        int barY = hudImage.getHeight();
        int maxScoreWidth = font.stringWidth("99");
        int barPadding = 3;
        // barX is the space left for the health bar after the ammo icon, room for "99", the icon
        // column, four paddings and one pixel. Example: a 176 screen, a 10 ammo icon, a 12 wide
        // "99" and 16 wide icons give 176-10-12-16-12-1 = 125.
        int barX = ((screenWidth - frameWidth(123)) - maxScoreWidth - maxIconW) - 4 * barPadding - 1;
        int barH = 6;
        Graphics hudG = hudGraphics;
        hudG.setFont(font);
        if(hudDirtyAll) {
            hudG.setColor(0);
            hudG.fillRect(0, 0, screenWidth, barY);
        }
        if(hudDirtyAll || hudDirtyBar) {
            // The grey background length is scaled by the player type's max hp against
            // Settings.shopPlayerHp. For example, a max of 50 against 100 with barX 125 gives 62.
            int percentWidth = Actor.maxHp[player.type] * barX / Settings.shopPlayerHp;
            hudG.setColor(0x555555);
            hudG.fillRect(barPadding, (barY - barH) / 2, percentWidth + 1, barH + 1);
            hudG.setColor(0);
            // Two black pixels cut the bar's left corners.
            hudG.fillRect(barPadding, (barY - barH) / 2, 1, 1);
            hudG.fillRect(barPadding, (barY - barH) / 2 + barH, 1, 1);
            hudG.setColor(0);
            // Above half of max hp the bar is green, above a quarter yellow, else red. Its fill is
            // percentWidth*hp/max, so 30 of 50 hp on a 62 bar fills 37 pixels.
            if(player.hp > Actor.maxHp[player.type] / 2)
                hudG.setColor(0x00ff00);
            else
            if(player.hp > Actor.maxHp[player.type] / 4)
                hudG.setColor(0xffff00);
            else
                hudG.setColor(0xff0000);
            hudG.fillRect(barPadding, (barY - barH) / 2, (percentWidth * player.hp) / Actor.maxHp[player.type], barH);
        }
        if(hudDirtyAll || hudDirtyRight) {
            // A partial redraw first blanks only the ammo icon, the count area and the weapon
            // column; a full redraw has already cleared the whole strip.
            if(!hudDirtyAll) {
                hudG.setColor(0);
                hudG.fillRect(barX + 2 * barPadding, (barY - frameHeight(123)) / 2, frameWidth(123), frameHeight(123));
                hudG.fillRect(barX + frameWidth(123) + 2 * barPadding + 1, 0, maxScoreWidth, barY);
                hudG.fillRect(screenWidth - barPadding - maxIconW, 0, maxIconW, barY);
            }
            // An ammo count is shown only for weapon slots 1 and 2.
            if(player.weaponSlot == 1 || player.weaponSlot == 2) {
                drawFrame(hudG, 123, barX + 2 * barPadding, (barY - frameHeight(123)) / 2, 20);
                hudG.setColor(0xffffff);
                hudG.drawString(Integer.toString(player.ammo[player.weaponSlot]), barX + frameWidth(123) + 2 * barPadding + 1, (barY - fontHeight) / 2, 20);
            }
            // Anchor 24 is top-right; the offset centres narrower icons within the widest icon's
            // column.
            drawFrame(hudG, 119 + player.weaponSlot, (screenWidth - barPadding) - (maxIconW - frameWidth(119 + player.weaponSlot)) / 2, (barY - frameHeight(119 + player.weaponSlot)) / 2, 24);
        }
        g.drawImage(hudImage, 0, menuY, 20);
        hudDirtyAll = false;
        hudDirtyBar = false;
        hudDirtyRight = false;
    }

    /**
     * Draws the current popup as a full-width dark red banner with yellow edge lines, centred
     * vertically, with centred text.
     */
    private
    final void paintPopup(Graphics g)
    {
        if(popupLines == null)
            return;
        int boxHeight = (popupLines.length * (fontHeight + 1) + 3);
        int boxY = (screenHeight - boxHeight) / 2;
        g.setColor(0x5e0000);
        g.fillRect(0, boxY + 1, screenWidth, boxHeight - 2);
        g.setColor(0xffff00);
        g.fillRect(0, boxY + 1, screenWidth, 1);
        g.fillRect(0, (boxY + boxHeight) - 1, screenWidth, 1);
        for(int i = 0; i < popupLines.length; i++)
            g.drawString(popupLines[i], screenWidth / 2, boxY + 2 + i * (fontHeight + 1), 17);

    }

    /**
     * Each menu box is sized from its widest label plus 6, and is fontHeight high per row plus 3.
     * The open menu highlights menuCursor. The root, drawn underneath, highlights the row equal to
     * menuIndex; in mainMenu the submenu numbers equal the index of the root row that opens them.
     */
    private
    final void paintMenu(Graphics g)
    {
        if(menuIndex < 0)
            return;
        // draws the root menu first, then the open submenu on top of it
        int i = 0;
        // i goes 0, then menuIndex if that differs, then -1, so at most two boxes are drawn.
        while(i >= 0)
        {
            int newW = 0;
            for(int j = currentMenu[i].length - 1; j >= 0; j--)
                newW = Math.max(newW, font.stringWidth(getLabel(currentMenu[i][j][0])));

            newW = newW + 6;
            int newH = currentMenu[i].length * fontHeight + 3;
            int boxX = (screenWidth - newW) / 2;
            int boxY = (screenHeight - newH) / 2;
            g.setColor(0x5e0000);
            g.fillRect(boxX + 1, boxY + 1, newW - 1, newH - 1);
            g.setColor(0xffff00);
            g.drawRect(boxX, boxY, newW, newH);
            boxY += 2;
            for(int j = 0; j < currentMenu[i].length; j++)
            {
                if(i == menuIndex && j == menuCursor || i != menuIndex && j == menuIndex)
                {
                    g.setColor(0xca0000);
                    g.fillRect(boxX + 2, boxY, newW - 3, fontHeight);
                    g.setColor(0xffffff);
                } else
                {
                    g.setColor(0x888888);
                }
                g.drawString(getLabel(currentMenu[i][j][0]), screenWidth / 2, boxY, 17);
                boxY += fontHeight;
            }
            if(i != menuIndex)
                i = menuIndex;
            else
                i = -1;
        }
    }

    public final
    void onShow()
    {
        // active false makes onPaint show the loading screen and makes onUpdate wait for frame >
        // 30 before calling startLevel.
        active = false;
        stopPlayer();
        menuIndex = -1;
        int lengths[] = {
            900, 500, 300
        };
        // Label indices are fixed: 3 and 4 are the base and shop player hp, and from 5 up are
        // per-type max hp. Then come per-weapon push power, reload time and range in blocks seven
        // apart starting at 14, and the object hit counts at 35, 37, 39, 41 and 43. A label that
        // is not an integer throws out of onShow.
        loadStringList("ADJUSTMENTS_" + saveData[2] + ".txt");
        Settings.playerHp = Integer.parseInt(getLabel(3));
        Settings.shopPlayerHp = Integer.parseInt(getLabel(4));
        for(int i = 5; i < Actor.maxHp.length; i++)
            Actor.maxHp[i] = Integer.parseInt(getLabel(i));

        for(int i = 0; i < Actor.pushPower.length; i++)
        {
            Actor.pushPower[i] = Integer.parseInt(getLabel(14 + i));
            Actor.reloadTime[i] = Integer.parseInt(getLabel(21 + i));
            Actor.range[i] = Integer.parseInt(getLabel(28 + i));
        }

        Settings.type7AimTime = Integer.parseInt(getLabel(35));
        Settings.object28Hits = Integer.parseInt(getLabel(37));
        Settings.object5Hits = Integer.parseInt(getLabel(39));
        Settings.object6And20Hits = Integer.parseInt(getLabel(41));
        Settings.objectHits = Integer.parseInt(getLabel(43));
        loadStringTable("loading_messages.txt");
        // The loading table must be loaded before the random pick, and the game table afterwards.
        // Every later getLabel call, including paintLoading's label 0, reads game_messages.
        loadingLines = GameScreen.wrapText(getLabel(randomInt(labels.length)));
        loadStringTable("game_messages.txt");
        setSoftKeys(null, null);
    }

    private
    final void startLevel()
    {
        // In state 21, saveData[0] records 1 + (3*level + saveData[2])*2; level 2 with saveData[2]
        // 1 gives 15. Other states store 0 and reset the max hp of types 1 to 4 to the shop value.
        if(screenState == 21) {
            saveData[0] = (byte)(1 + (3 * GameScreen.currentLevel + saveData[2]) * 2);
        } else {
            saveData[0] = 0;
            Actor.maxHp[2] = Settings.shopPlayerHp;
            Actor.maxHp[1] = Settings.shopPlayerHp;
            Actor.maxHp[4] = Settings.shopPlayerHp;
            Actor.maxHp[3] = Settings.shopPlayerHp;
        }
        saveRecord();
        // Asks for a collection and sleeps about 40 ms before the level's objects are allocated;
        // an interrupt is ignored.
        System.gc();
        try
        {
            Thread.yield();
            Thread.sleep(40L);
        }
        catch(Exception exception) { }
        Thread.yield();
        levelFlags = new boolean[11];
        turnTimer = 0;
        Actor.placingMode = false;
        mapScrollBase = 0;
        scoreFactor = saveData[2] + 1;
        // Must be set before initBuffers, which calls loadLevelFile for mode 0 and generateLevel
        // for mode 1.
        if(screenState == 21)
            gameMode = 0;
        else
            gameMode = 1;
        hudDirtyAll = true;
        scrollY = screenHeight;
        // Frames, moves, objects and effects must be loaded before initBuffers creates and sizes
        // actors.
        initSprites();
        Actor.loadObjects();
        Actor.loadEffects();
        credits = 0;
        for(int i = killCounts.length - 1; i >= 0; i--)
            killCounts[i] = 0;

        initBuffers();
        elapsedSteps = 0;
        shakeFrames = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        score = 0;
        messageTimer = -1;
        message = null;
        showResult = false;
        messageFade = 0;
        // A countdown of -1 means play is running. onUpdate sets it to 0 to start the end curtain
        // and then counts it up.
        countdown = -1;
        messageTimer = -1;
        Actor.comboStep = 0;
        Actor.lastKey = 0;
        Actor.lastMoveTime = 0;
        Actor.flashTimer = 0;
        Actor.helpTimer = 0;
        paused = false;
        for(int i = 0; i < levelFlags.length; i++)
            levelFlags[i] = false;

        // Set last, so onUpdate and onPaint switch to the game only after setup has finished.
        active = true;
        setSoftKeys(cmdPause, cmdRestart);
    }

    private
    final void initSprites()
    {
        Actor.loadFrames();
        Actor.loadMoves();
    }

    /**
     * Builds a one-screen random arena, sized screenWidth by menuY. clipTop starts at mapHeight+3
     * so that the first streamLevelRows call prepares and paints the whole map at once.
     */
    public static
    void generateLevel()
    {
        levelType = 1;
        waveNumber = 0;
        spawnCountdown = 5;
        spawnDelay = 0;
        mapWidth = screenWidth;
        mapHeight = menuY;
        initTileGrid();
        clipTop = mapHeight + 3;
        scrollY = 0;
        int padX = 20;
        int padY = 18;
        // Half the time, one type 0 object is placed in layer 3, inside the padding.
        if(randomInt(2) == 0) {
            Actor obj = new Actor();
            obj.initObject(0, 0, 0);
            obj.x = padX + randomInt((mapWidth - 2 * padX) - obj.width);
            obj.y = padY + randomInt((mapHeight - 2 * padY) - obj.height) + obj.height;
            addSprite(obj, 3);
        }
        // Makes about one attempt per 900 square pixels; a 176 by 180 map gives 35. Each object is
        // type 4 or type 2 with equal chance, and a placement that collides is dropped, so fewer
        // may appear.
        for(int cnt = (mapWidth * mapHeight) / 900; cnt > 0; cnt--) {
            Actor obj = new Actor();
            obj.initObject(0, 0, randomInt(2) != 0 ? 4 : 2);
            obj.x = padX + randomInt((mapWidth - 2 * padX) - obj.width);
            obj.y = 15 + padY + obj.height + randomInt(((mapHeight - 15) - 2 * padY) - obj.height);
            // skip objects that would overlap an already placed one
            boolean free = true;
            for(int i = 0; free && i < spriteLayers[3].length && spriteLayers[3][i] != null; i++) {
                Actor old = spriteLayers[3][i];
                // Bottom-anchored boxes overlap here unless they are at least padX apart
                // horizontally or padY apart vertically.
                if(old.x - padX < obj.x + obj.width && obj.x - padX < old.x + old.width && old.y - old.height - padY < obj.y && obj.y - obj.height - padY < old.y)
                    free = false;
            }

            if(free)
                addSprite(obj, 3);
        }

        // Obstacles must already be in layer 3 so that paintRegion can draw their extra frames
        // into the map.
        streamLevelRows();
        Actor obj = new Actor();
        obj.init(0, 0, 1);
        obj.x = padX + randomInt((mapWidth - 2 * padX) - obj.width);
        obj.y = padX + obj.height + randomInt((mapHeight - 2 * padX) - obj.height);
        // The player is re-placed at random until moveTo accepts the spot; padX is used as the
        // vertical margin too.
        while(!obj.moveTo(obj.x, obj.y, obj.width, obj.height, false)) {
            obj.x = padX + randomInt((mapWidth - 2 * padX) - obj.width);
            obj.y = padX + obj.height + randomInt((mapHeight - 2 * padX) - obj.height);
        }
        player = obj;
        addSprite(obj, 4);
    }

    public static
    void initBuffers()
    {
        // Both images are created once and reused across levels. The map ring is at least 240 wide
        // and menuY+36 high, and the HUD image covers the strip below menuY.
        int newMapWidth = Math.max(240, screenWidth);
        if(mapImage == null) {
            mapImage = Image.createImage(newMapWidth, menuY + 20 + 16);
            mapGraphics = mapImage.getGraphics();
        }
        if(hudImage == null) {
            hudImage = Image.createImage(screenWidth, screenHeight - menuY);
            hudGraphics = hudImage.getGraphics();
        }
        scrollY = 0;
        // Seven fresh layers of ten slots each. Actor.grid shares this outer array, so layers
        // grown by addSprite stay visible to Actor.
        spriteLayers = new Actor[7][];
        for(int i = spriteLayers.length - 1; i >= 0; i--)
            spriteLayers[i] = new Actor[10];

        Actor.grid = spriteLayers;
        if(gameMode == 1)
            generateLevel();
        else
            loadLevelFile();
        // Set only after the level builder has created the player.
        Actor.player = player;
    }

    /**
     * Repaints map rectangle [x0,x1) x [y0,y1) into the ring image: tiles, layer 0 actors, and,
     * for live layer 3 objects whose objectInfo has more than four values, frame 209+info[4] at
     * offset info[5], info[6]. The rectangle is first clamped to the map and to the prepared band
     * clipTop to clipTop+height.
     */
    public static
    void paintRegion(int x0, int y0, int x1, int y1)
    {
        if(x0 < 0)
            x0 = 0;
        if(x1 > mapWidth)
            x1 = mapWidth;
        y0 = Math.max(y0, clipTop);
        if(y0 < 0)
            y0 = 0;
        y1 = Math.min(Math.min(y1, clipTop + mapImage.getHeight()), mapHeight);
        if(y0 >= y1)
            return;
        // the map buffer wraps around vertically; split regions crossing the seam
        if(y0 - clipTop + mapScrollBase < mapImage.getHeight() && y1 - clipTop + mapScrollBase > mapImage.getHeight()) {
            paintRegion(x0, (mapImage.getHeight() + clipTop) - mapScrollBase, x1, y1);
            y1 = (mapImage.getHeight() + clipTop) - mapScrollBase;
        }
        // yOffset turns a map y into a buffer row; a row at or past the image height wraps to the
        // top by adding the height.
        int yOffset = clipTop - mapScrollBase;
        if(y0 - yOffset >= mapImage.getHeight())
            yOffset += mapImage.getHeight();
        Graphics g = mapGraphics;
        g.setClip(x0, y0 - yOffset, x1 - x0, y1 - y0);
        paintTiles(g, x0, y0, x1 - x0, y1 - y0, yOffset);
        // Layer 0 frames use anchor 36, bottom-left, and are drawn only when their box meets the
        // region.
        for(int i = 0; i < spriteLayers[0].length && spriteLayers[0][i] != null; i++)
            if(spriteLayers[0][i].x < x1 && spriteLayers[0][i].x + frameWidth(174 + spriteLayers[0][i].type) >= x0 && spriteLayers[0][i].y >= y0 && spriteLayers[0][i].y - frameHeight(174 + spriteLayers[0][i].type) < y1)
                drawFrame(g, 174 + spriteLayers[0][i].type, spriteLayers[0][i].x, spriteLayers[0][i].y - yOffset, 36);

        for(int layerIdx = 0; layerIdx < spriteLayers[3].length && spriteLayers[3][layerIdx] != null; layerIdx++) {
            if(spriteLayers[3][layerIdx].dead)
                continue;
            if(Actor.objectInfo[spriteLayers[3][layerIdx].type].length > 4) {
                int tx, ty, ti = Actor.objectInfo[spriteLayers[3][layerIdx].type][4];
                tx = spriteLayers[3][layerIdx].x + Actor.objectInfo[spriteLayers[3][layerIdx].type][5];
                ty = spriteLayers[3][layerIdx].y + Actor.objectInfo[spriteLayers[3][layerIdx].type][6];
                if(tx < x1 && tx + frameWidth(209 + ti) >= x0 && ty >= y0 && ty - frameHeight(209 + ti) < y1)
                    drawFrame(g, 209 + ti, tx, ty - yOffset, 36);
            }
        }

        g.setClip(0, 0, mapImage.getWidth(), mapImage.getHeight());
    }

    public static
    void paintTiles(Graphics g, int x, int y, int w, int h, int yOffset)
    {
        // In state 21, file mode, level 7, the part above map y 160 is filled red and tiled with
        // frame 232; the rest of the region is then drawn from y 160 on.
        if(screenState == 21 && gameMode == 0 && GameScreen.currentLevel == 7 && y < 160) {
            g.setColor(0xff0000);
            g.fillRect(x, y - yOffset, w, Math.min(y + h, 160) - y + yOffset);
            int bottom = Math.min(y + h, 160);
            int tw = frameWidth(232);
            int th = frameHeight(232);
            for(int tx = x / tw; tx <= (x + w - 1) / tw; tx++) {
                for(int ty = y / th; ty <= (bottom - 1) / th; ty++)
                    drawFrame(g, 232, tx * tw, ty * th - yOffset, 20);

            }

            h += y - 160;
            y = 160;
        }
        int tw = frameWidth(172);
        int th = frameHeight(172);
        // First grid: 64-pixel columns from x -16 and 32-pixel rows from y -29. Ranges start early
        // enough to include tiles that begin before the region but reach into it.
        for(int tx = ((x - -16) - tw + 1) / 64; tx <= ((x + w) - 1 - -16) / 64; tx++) {
            for(int ty = (((y - -29) - th) + 1) / 32; ty <= (((y + h) - 1) - -29) / 32; ty++) {
                // States 20 and 21 take the parity of the even tileGrid entry and choose frame 172
                // or 173; other states use a fixed pattern from the tile's position.
                int ti = (screenState == 21 || screenState == 20 ? tileGrid[tx][ty * 2] % 2 : (tx + ty) % 4) % 2;
                drawFrame(g, 172 + ti, (-16 + 64 * tx), (-29 + 32 * ty) - yOffset, 20);
            }

        }

        // Second grid, shifted 32 pixels right and 16 down from the first, so its tiles fill the
        // gaps between first-grid tiles; it reads the odd entries.
        for(int tx = ((x - 16) - tw + 1) / 64; tx <= ((x + w) - 1 - 16) / 64; tx++) {
            for(int ty = (((y - gridOffset) - th) + 1) / 32; ty <= (((y + h) - 1) - gridOffset) / 32; ty++) {
                int ti = (screenState == 21 || screenState == 20 ? tileGrid[tx][ty * 2 + 1] % 2 : (tx + 4 - ty % 4) % 4) % 2;
                drawFrame(g, 172 + ti, (16 + 64 * tx), (gridOffset + 32 * ty) - yOffset, 20);
            }

        }

    }

    public static
    void initTileGrid()
    {
        // Column count covers the map from x -16 in 64-pixel steps; a 176 wide map gives
        // (175+16)/64+1 = 3. Rows come in 16-pixel steps from y -29, giving each grid one entry
        // per 32-pixel row.
        int w = (((mapWidth - 1) - -16) / 64 + 1);
        int h = (((mapHeight - 1) - -29) / 16 + 1);
        tileGrid = new int[w][];
        for(int x = 0; x < w; x++) {
            tileGrid[x] = new int[h];
            for(int y = 0; y < h; y++)
                tileGrid[x][y] = randomInt(4);

        }

    }

    public static
    void loadLevelFile()
    {
        mapWidth = 0;
        mapHeight = 0;
        minScrollY = 0;
        try
        {
            // The header is a type byte, a short width, a short height and a short y for the first
            // record. The stream stays open for streamLevelRows. Any failure is swallowed and
            // leaves a zero-sized map.
            levelStream = new DataInputStream(new ByteArrayInputStream(Application.readResource("level" + GameScreen.currentLevel + ".bin")));
            levelType = levelStream.readByte();
            mapWidth = levelStream.readShort();
            mapHeight = levelStream.readShort();
            initTileGrid();
            // The band and view start at the bottom of the map, so the first streamLevelRows call
            // loads the lowest screen.
            clipTop = mapHeight;
            scrollY = mapHeight - menuY;
            nextRowY = levelStream.readShort();
        }
        catch(Exception exception) { }
        streamLevelRows();
        player = new Actor();
        player.init(0, 0, 1);
        // After level 0, a nonzero saveData[9] gives types 1 to 4 the shop max hp; otherwise they
        // get the base value.
        if(GameScreen.currentLevel != 0 && saveData[9] != 0) {
            Actor.maxHp[2] = Settings.shopPlayerHp;
            Actor.maxHp[1] = Settings.shopPlayerHp;
            Actor.maxHp[4] = Settings.shopPlayerHp;
            Actor.maxHp[3] = Settings.shopPlayerHp;
        } else {
            Actor.maxHp[2] = Settings.playerHp;
            Actor.maxHp[1] = Settings.playerHp;
            Actor.maxHp[4] = Settings.playerHp;
            Actor.maxHp[3] = Settings.playerHp;
        }
        player.hp = Actor.maxHp[2];
        if(GameScreen.currentLevel != 0) {
            // Later levels restore credits from a 24-bit value at 1396+3*level, and the ammo for
            // slots 1 and 2 from saveData[7] and [8].
            credits = readInt24(1396 + 3 * GameScreen.currentLevel);
            player.ammo[1] = saveData[7];
            player.ammo[2] = saveData[8];
        }
        // The player starts centred on the bottom edge with dead set, and an effect actor at its
        // horizontal centre goes into layer 2.
        player.x = (mapWidth - player.width) / 2;
        player.moveFrame = 1;
        player.y = mapHeight;
        player.dead = true;
        Actor fx = new Actor();
        fx.initEffect(player.x + player.width / 2, mapHeight, screenHeight, 42);
        fx.drawEffect = 33;
        addSprite(fx, 2);
    }

    private
    final void spawnEnemy()
    {
        // Counting starts at -1, so one layer 4 entry is not counted; in the random arena the
        // player is in layer 4.
        int cnt = -1;
        for(int i = 0; spriteLayers[4] != null && i < spriteLayers[4].length; i++)
            if(spriteLayers[4][i] != null)
                cnt++;

        // The enemy cap grows with score: 2 + score/2000, so a score of 4500 allows 4. Type 5 is
        // chosen nine times in ten, and type 6 otherwise.
        if(cnt < 2 + score / 2000) {
            Actor obj = new Actor();
            obj.init(0, 0, randomInt(10) != 0 ? 5 : 6);
            int dx = player.x + player.width / 2 - mapWidth / 2;
            int dy = player.y - player.height / 2 - mapHeight / 2;
            int x, y;
            // spawn on the map edge farthest from the player
            if(randomInt(2) == 0) {
                x = 0 + randomInt(mapWidth - obj.width);
                if(dy > 0)
                    y = 25 + obj.height;
                else
                    y = mapHeight;
            } else {
                y = 25 + obj.height + randomInt((mapHeight - obj.height) - 25);
                if(dx > 0)
                    x = 0;
                else
                    x = mapWidth;
            }
            // spawnCountdown drops only for an enemy that moveTo accepted and that was added.
            if(obj.moveTo(x, y, obj.width, obj.height, false)) {
                spawnCountdown--;
                addSprite(obj, 4);
            }
        }
    }

    private
    final void paintLoading(Graphics g)
    {
        // Lines are centred above a separator drawn one font line above the bottom, and label 0
        // sits bottom-centred beneath it with anchor 33.
        g.setColor(0x5e0000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffff00);
        String lines[] = loadingLines;
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], screenWidth / 2, ((screenHeight - 2 - fontHeight) - lines.length * (fontHeight + 1)) / 2 + i * fontHeight, 17);

        g.fillRect(0, (screenHeight - 2) - fontHeight, screenWidth, 1);
        g.setColor(0xff0000);
        g.drawString(getLabel(0), screenWidth / 2, screenHeight - 1, 33);
    }

    public final
    void onPaint(Graphics g)
    {
        if(!active) {
            paintLoading(g);
            return;
        } else {
            paintWorld(g);
            paintMenu(g);
            paintPopup(g);
            return;
        }
    }

    public final void onUpdate() {
        // With invincibility on, hp is raised to 100 each tick; an exception, such as no player
        // yet, is ignored.
        if(Settings.invincible)
            try
            {
                if(player.hp < 100)
                    player.hp = 100;
            }
            catch(Exception exception) { }
        pendingRefresh = false;
        // The loading screen stays up until more than 30 frames have passed, then the level is
        // built.
        if(!active) {
            if(frame > 30)
                startLevel();
            return;
        }
        if(menuIndex >= 0) {
            menuKeys:
            {
                // Menu keys: 1 and 6 move the cursor with wrap-around. For 8, a negative action
                // opens submenu -action. Actions 1 to 4 store saveData[5] or [6], 5 sets nextState
                // to 100 and 6 sets it to screenState. Key -7, action 0 and actions 1 to 6 all
                // reach the back-out step below.
                switch(Actor.lastKey) {
                default:
                    break menuKeys;

                case -7:
                    break;

                case 1:
                    if(menuCursor > 0)
                        menuCursor--;
                    else
                        menuCursor = currentMenu[menuIndex].length - 1;
                    break menuKeys;

                case 6:
                    if(menuCursor < currentMenu[menuIndex].length - 1)
                        menuCursor++;
                    else
                        menuCursor = 0;
                    break menuKeys;

                case 8:
                    if(currentMenu[menuIndex][menuCursor][1] < 0) {
                        menuIndex = -currentMenu[menuIndex][menuCursor][1];
                        menuCursor = 0;
                        break menuKeys;
                    }
                    if(currentMenu[menuIndex][menuCursor][1] > 0)
                        switch(currentMenu[menuIndex][menuCursor][1]) {
                        case 1:
                            saveData[5] = 0;
                            saveRecord();
                            break;

                        case 2:
                            saveData[5] = 1;
                            saveRecord();
                            break;

                        case 3:
                            saveData[6] = 0;
                            saveRecord();
                            break;

                        case 4:
                            saveData[6] = 1;
                            saveRecord();
                            break;

                        case 5:
                            nextState = 100;
                            break;

                        case 6:
                            nextState = screenState;
                            break;
                        }
                    break;
                }
                // back out of a submenu, or close the root menu
                if(currentMenu == mainMenu) {
                    if(menuIndex == 0) {
                        menuIndex = -1;
                        setSoftKeys(cmdPause, cmdRestart);
                    } else {
                        menuCursor = menuIndex;
                        menuIndex = 0;
                    }
                }
            }
            // The key is consumed every tick while a menu is open, so it acts only once.
            Actor.lastKey = 0;
            return;
        }
        // Key -7 outside a menu clears the message and opens the root of mainMenu.
        if(Actor.lastKey == -7) {
            messageTimer = -1;
            message = null;
            currentMenu = mainMenu;
            menuIndex = 0;
            menuCursor = 0;
            Actor.lastKey = 0;
            setSoftKeys(cmdSelect, cmdNext);
            return;
        }
        // An open popup freezes the game until onKey dismisses it.
        if(popupLines != null)
            return;
        // Key 35 toggles saveData[5], the same value menu actions 1 and 2 set. Turning it on calls
        // stopPlayer and shows label 11; turning it off shows label 10.
        if(countdown < 0 && Actor.lastKey == 35) {
            if(saveData[5] == 0) {
                saveData[5] = 1;
                stopPlayer();
                message = getLabel(11);
            } else {
                saveData[5] = 0;
                message = getLabel(10);
            }
            saveRecord();
            messageTimer = 0;
            Actor.lastKey = 0;
        }
        if(paused)
            return;
        // elapsedSteps counts only ticks before the curtain starts.
        if(countdown < 0)
            elapsedSteps++;
        Actor.comboCount++;
        // Every actor in layers 6 to 1 ticks before any actor updates, so updates see the whole
        // world after its ticks. Layer 0 lives in the map image and is not ticked.
        for(int i = spriteLayers.length - 1; i >= 1; i--) {
            for(int j = 0; spriteLayers[i] != null && spriteLayers[i].length > j && spriteLayers[i][j] != null; j++)
                spriteLayers[i][j].tick();

        }

        for(int i = spriteLayers.length - 1; i >= 1; i--) {
            for(int j = 0; spriteLayers[i] != null && spriteLayers[i].length > j && spriteLayers[i][j] != null; j++)
                spriteLayers[i][j].onUpdate();

        }

        // Dead actors are removed only after all updates, using the same one-pass compaction as
        // streamLevelRows.
        for(int i = spriteLayers.length - 1; i >= 1; i--) {
            int cnt = 0;
            for(int j = 0; spriteLayers[i] != null && spriteLayers[i].length > j && spriteLayers[i][j] != null; j++)
                if(spriteLayers[i][j].dead) {
                    cnt++;
                    spriteLayers[i][j] = null;
                } else
                if(cnt > 0) {
                    spriteLayers[i][j - cnt] = spriteLayers[i][j];
                    spriteLayers[i][j] = null;
                }

        }

        // Random arena waves: when spawnCountdown reaches 0, the next wave sets it to 5*waveNumber
        // and pauses spawning for 100 ticks. Each pickup type 10 to 12 gets up to four random
        // spots, and addSprite still caps each type at two per layer. Until then, one spawn
        // attempt is made per tick.
        if(gameMode == 1) {
            if(spawnDelay > 0)
                spawnDelay--;
            else
            if(spawnCountdown <= 0) {
                waveNumber++;
                spawnCountdown = 5 * waveNumber;
                spawnDelay = 100;
                for(int spriteType = 10; spriteType <= 12; spriteType++) {
                    Actor obj = new Actor();
                    obj.initObject(0, 0, spriteType);
                    obj.x = randomInt(mapWidth - obj.width);
                    obj.y = 25 + obj.height + randomInt((mapHeight - 25) - obj.height);
                    int tries;
                    for(tries = 3; tries >= 0 && !obj.moveTo(obj.x, obj.y, obj.width, obj.height, false); tries--) {
                        obj.x = randomInt(mapWidth - obj.width);
                        obj.y = 25 + obj.height + randomInt((mapHeight - 25) - obj.height);
                    }

                    if(tries >= 0)
                        addSprite(obj, 1);
                }

            } else {
                spawnEnemy();
            }
        }
        // keep layers 4 and up sorted by y
        for(int i = spriteLayers.length - 1; i >= 0; i--)
            if(spriteLayers[i] != null && i >= 4) {
                int j = 1;
                while(j < spriteLayers[i].length && spriteLayers[i][j] != null)
                    if(spriteLayers[i][j].y < spriteLayers[i][j - 1].y) {
                        Actor obj = spriteLayers[i][j];
                        spriteLayers[i][j] = spriteLayers[i][j - 1];
                        spriteLayers[i][j - 1] = obj;
                        if(j > 1)
                            --j;
                    } else {
                        j++;
                    }
            }

        // In file mode, a living player whose top comes within 40 pixels of the map top starts the
        // curtain with showResult set.
        if(gameMode == 0 && player.y - player.height < 40 && player.hp > 0 && countdown < 0) {
            countdown = 0;
            showResult = true;
        }
        if(countdown == 0)
            setSoftKeys(null, null);
        // A message lasts 50 ticks, but never expires while the curtain runs.
        if(messageTimer >= 0) {
            messageTimer++;
            if(messageTimer >= 50 && countdown < 0) {
                messageTimer = -1;
                message = null;
            }
        }
        if(player != null) {
            // The previous tick's shake is removed before following, so shake offsets never add
            // up.
            scrollX -= shakeOffsetX;
            scrollY -= shakeOffsetY;
            shakeOffsetX = 0;
            shakeOffsetY = 0;
            if(mapWidth < screenWidth) {
                scrollX = -(screenWidth - mapWidth);
            } else {
                // Pans 3 pixels per tick toward centring the player, with a dead zone of 3 pixels
                // either side.
                int speedX = 3;
                int targetX = player.x + player.width / 2 - screenWidth / 2;
                if(scrollX < targetX - speedX)
                    scrollX += speedX;
                else
                if(scrollX > targetX + speedX)
                    scrollX -= speedX;
            }
            int targetY = player.y;
            // In file mode, within 100 pixels of the map bottom, the view snaps so the player's
            // feet sit on its bottom edge.
            if(gameMode == 0 && player.y > mapHeight - 100)
                scrollY = player.y - menuY;
            else
            {
            // Keeps the player's head at least 20 pixels below the view top. Above three quarters
            // of the view height the camera eases a sixth of the gap per tick; with menuY 180, y
            // 100 and scrollY 0 that is (100-135)/6 = -5. Feet below the view snap it down.
            if(targetY - player.height < scrollY + 20)
                scrollY = targetY - player.height - 20;
            int maxViewY = menuY * 3 / 4;
            if(targetY < scrollY + maxViewY)
                scrollY += (targetY - maxViewY - scrollY) / 6;
            if(targetY > scrollY + menuY)
                scrollY = targetY - menuY;
            }
            // Clamps the view to the map and to minScrollY.
            if(scrollX + screenWidth > mapWidth)
                scrollX = mapWidth - screenWidth;
            if(scrollX < 0)
                scrollX = 0;
            if(scrollY + menuY > mapHeight)
                scrollY = mapHeight - menuY;
            if(scrollY < minScrollY)
                scrollY = minScrollY;
            // Shake adds -3 to 3 pixels on each axis after clamping, and the next tick removes it
            // again.
            if(shakeFrames > 0) {
                shakeOffsetX = randomInt(7) - 3;
                shakeOffsetY = randomInt(7) - 3;
                scrollX += shakeOffsetX;
                scrollY += shakeOffsetY;
                shakeFrames--;
            }
            // Loads more rows once the view reaches above the prepared band.
            if(scrollY < clipTop)
                streamLevelRows();
        }
        if(messageFade > 0)
            messageFade--;
        // Past 50 frames of curtain, the random arena always moves to state 14, with showResult
        // true only for a positive score. File mode moves there when showResult is set, and
        // otherwise opens pauseMenu once; countdown stops counting at 51.
        if(countdown > 50) {
            if(gameMode == 1)
                showResult = score > 0;
            if(showResult || gameMode == 1)
                nextState = 14;
            else
            if(menuIndex < 0) {
                currentMenu = pauseMenu;
                menuIndex = 0;
                menuCursor = 0;
                Actor.lastKey = 0;
                setSoftKeys(null, cmdNext);
            }
        } else
        if(countdown >= 0)
            countdown++;
    }

    public final
    void openMenu()
    {
        // The main menu opens only when no hint flag is set, the scene is active and the curtain
        // has not started.
        boolean havePopup = false;
        for(int i = 0; i < levelFlags.length; i++)
            try
            {
                if(levelFlags[i])
                    havePopup = true;
            }
            catch(Exception exception) { }

        if(!active)
            havePopup = true;
        if(countdown > 0)
            havePopup = true;
        if(!havePopup) {
            messageTimer = -1;
            message = null;
            currentMenu = mainMenu;
            menuIndex = 0;
            menuCursor = 0;
            Actor.lastKey = 0;
            setSoftKeys(cmdSelect, cmdNext);
        }
    }

    /**
     * evt is a label id; evt-19 indexes levelFlags, which has 11 entries, and a per-hint counter
     * at saveData[1612+evt-19]. The hint shows only in state 21 and, unless unlockAll is set, only
     * with saveData[2] 0 and the level at least saveData[1393]. It shows at most once per level
     * and twice in total.
     */
    public static
    void unlockHint(int evt)
    {
        if(levelFlags[evt - 19] || screenState != 21)
            return;
        if(!Settings.unlockAll && (GameScreen.currentLevel < saveData[1393] || saveData[2] > 0))
            return;
        // each hint is shown at most twice
        if(saveData[1612 + evt - 19] < 2) {
            saveData[1612 + evt - 19]++;
            saveRecord();
            levelFlags[evt - 19] = true;
            popupLines = GameScreen.wrapText(getLabel(evt));
            Actor.lastKey = 0;
            setSoftKeys(null, cmdPrev);
        }
    }

    public final
    void onKey(int key)
    {
        // Keys reach the player while play runs or a menu is open. A popup is closed only when
        // pressedKey is 8, which is tested instead of the key argument.
        if(!active)
            return;
        if(countdown < 0 || menuIndex >= 0)
        {
            if(popupLines == null) {
                player.onKey(key);
            } else if(pressedKey == 8) {
                popupLines = null;
                setSoftKeys(cmdPause, cmdRestart);
                pressedKey = 0;
            }
        }
    }

    public final
    void onHide()
    {
        // Forwards only once the level has been built, since player is set up there.
        if(!active)
        {
            return;
        } else
        {
            player.onHide();
            return;
        }
    }

    /**
     * Does nothing for this scene.
     */
    public final
    void reset()
    {
    }

    /**
     * Compared against frame in paintWorld to show the target marker; startLevel resets it to 0.
     */
    public static int turnTimer;
    /**
     * -1 when no menu is open; otherwise the index of the open table within currentMenu, where 0
     * is the root.
     */
    public static int menuIndex;
    public static Image mapImage;
    public static int menuCursor;
    /**
     * One counter per Actor.layout entry, less two, cleared by startLevel.
     */
    public static int killCounts[] = new int[Actor.layout.length + 3 - 5];
    public static int spawnDelay;
    public static int messageFade;
    /**
     * saveData[2]+1, set by startLevel.
     */
    public static int scoreFactor;
    public static int elapsedSteps;
    public static boolean showResult = true;
    public static int shakeFrames;
    /**
     * Indexed by levelType for the status message colour after its first 20 ticks.
     */
    public static final int textColors[] = {
        0xffffff, 0xffffff, 0, 0, 0
    };
    public static final int alertColors[] = {
        0, 0, 0xff0000, 0xff0000, 0xff0000
    };
    /**
     * Map y of the highest prepared row; rows from clipTop to clipTop+image height-1 are held in
     * mapImage.
     */
    public static int clipTop;
    /**
     * Buffer row that holds map y clipTop; streamLevelRows moves it up as new rows are added.
     */
    public static int mapScrollBase;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static Graphics hudGraphics;
    /**
     * Map y of the next unread level record, or -10 once reading has ended or failed.
     */
    public static int nextRowY;
    // entries are {label id, action}; a negative action opens that submenu
    public final int mainMenu[][][] = {
        {
            {
                2, 0
            }, {
                3, -1
            }, {
                5, -2
            }
        }, {
            {
                6, 1
            }, {
                7, 2
            }
        }, {
            {
                8, 5
            }, {
                9, 0
            }
        }
    };
    /**
     * Stays open after loadLevelFile so that streamLevelRows can keep reading records as the view
     * climbs.
     */
    public static DataInputStream levelStream;
    public static boolean hudDirtyRight;
    public static int waveNumber;
    /**
     * paintHud clears all three dirty flags after each paint.
     */
    public static boolean hudDirtyAll;
    public static Graphics mapGraphics;
    /**
     * Shown after a failed file level: label 30 sets nextState to the current state and label 5
     * sets it to 100.
     */
    public final int pauseMenu[][][] = {
        {
            {
                30, 6
            }, {
                5, 5
            }
        }
    };
    /**
     * While true, onUpdate returns before any actor is ticked.
     */
    public boolean paused;
    public int currentMenu[][][];
    public static int minScrollY = 0;
    public static boolean hudDirtyBar;
    public static Image hudImage;
    public static int credits;
    public static String message;
    public static int messageTimer;
    public boolean active;
    /**
     * One flag per hint, indexed by label id minus 19, set by unlockHint and recreated for each
     * level.
     */
    public static boolean levelFlags[];
    /**
     * Non-null while a hint popup is open; onUpdate then stops the game and onKey clears it.
     */
    public static String popupLines[];
    public static int mapWidth;
    public static int mapHeight;
    public static int score;
    /**
     * 0 plays a level streamed from its resource file; 1 plays the random arena with waves.
     */
    public static int gameMode;
    /**
     * Layer 0 is painted into the map image, layers 1 to 4 are drawn merged by y, and 5 and 6 are
     * drawn last. Every layer keeps its live entries packed before the first null.
     */
    public static Actor spriteLayers[][];
    /**
     * Enemies still to spawn in the current wave; at 0 the next wave begins.
     */
    public static int spawnCountdown;
    /**
     * -1 while playing; from 0 it counts curtain frames up to 51.
     */
    public static int countdown;
}
