/*
 * Runs every game entity, whether a character, a map object or a short-lived effect, as one class
 * whose kind field picks the update, damage and drawing paths. Static tables filled once by the
 * load methods give frame offsets, movement scripts, object sizes and effect chains, and they must
 * be loaded before objects are created or anything is updated or drawn. Hits are deferred:
 * findTarget, explode and damageNeighbors only write knockback, hitType and lastDirection into
 * actors in grid rows 3 and 4, and tick turns that into hp loss. moveTo resolves collisions
 * against the same rows and sets off pickups. The player, the grid, and the combo and aiming state
 * are static and shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Actor extends Scene {

    /**
     * For characters an index 0 to 12 into the per-type tables. For objects an index into
     * objectInfo and frame 174 + type. For effects it is either a negative code handled directly
     * in tick and onPaint, 0 to 7 for a flying projectile, or a row of effects.
     */
    public int type;
    /**
     * x is the left edge and y the bottom edge of the collision box, which spans y - height to y.
     */
    public int x, y;
    public int width, height;
    /**
     * Index into charMoves[charIndex] for the current move. For eight-direction bodies 0 to 7
     * stand facing a direction, 8 to 15 walk, and 16 is the death move.
     */
    public int moveFrame;
    /**
     * Direction as a keypad digit 1 to 9 with 5 unused: (d - 1) % 3 - 1 gives the x step and (d -
     * 1) / 3 - 1 the y step, so 2 is up (y falls), 8 down, 4 left and 6 right.
     */
    public int facing;
    /**
     * Passed as the last argument of drawFrame when an effect is drawn.
     */
    public int drawEffect;
    /**
     * 0 for a character, 1 for an object, 2 for an effect, set by init, initObject or initEffect.
     */
    public int kind;
    /**
     * Aim point for the player and destination of a projectile effect. initEffect with type 1
     * reads it, so it must be set before that call.
     */
    public int targetX, targetY;
    /**
     * Height above the ground line y. Effects are drawn at y - lift, and a projectile's lift
     * shrinks to 0 as it reaches its target.
     */
    public int lift;
    public int moveSpeed;
    /**
     * Body row in charFrames and charMoves, found by init. Unless layout[charIndex] is 2, the
     * type's own row is drawn over the body.
     */
    public int charIndex;
    public int animFrame;
    public boolean active;
    /**
     * Index into pushPower, reloadTime and range. The player cycles 0 to 2, 3 is used only for the
     * melee check, and characters start with weaponType[type].
     */
    public int weaponSlot;
    /**
     * Damage collected from hits since the last tick, which subtracts it from hp and clears it.
     */
    public int knockback;
    /**
     * How the last hit came: the shooter's weaponSlot for direct hits in findTarget, 4 for
     * explosions and neighbour damage, 0 for contact. updateCharacter picks the death effect from
     * it.
     */
    public int hitType;
    /**
     * Direction the last hit came from, -1 when none. Explosions and neighbour damage store 4 or
     * 6, direct hits the shot's direction.
     */
    public int lastDirection;
    public int hp;
    /**
     * Frames before an object may spawn again, counted down in tick; type 10 characters count it
     * down in decideAi.
     */
    public int cooldown;
    public int charges;
    public int velocityY;
    public int velocityX;
    /**
     * Frames since the last shot, compared with reloadTime to limit the fire rate.
     */
    public int actionTimer;
    public boolean dead;
    /**
     * AI cycle counter: 10 starts a cycle, 9 to 0 count down the sightings that fire, and below 0
     * the character flees until it passes -30 and resets to 10.
     */
    public int aiTimer;
    /**
     * Frame of the last applied hit. Starting at -10 keeps the hit shake in onPaint off at first.
     */
    public int lastHitFrame = -10;
    public int[] ammo;
    /**
     * Pixels a projectile may still fly; it bursts when this reaches 0.
     */
    public int remainingDistance;
    /**
     * 1 on the frame a shot leaves, which makes onPaint draw the overlay's firing row.
     */
    public int attackFlag;
    public int shadowHeight;
    /**
     * True while the player steers the aim point with the direction keys instead of walking.
     */
    public static boolean placingMode;
    /**
     * Last key from onKey, used when pressedKey is 0, so one press keeps acting until something
     * clears it.
     */
    public static int lastKey;
    /**
     * Shots still to fire on their own after a slot 0 press. A press sets it to 3 and each shot
     * takes one, so one press fires three shots.
     */
    public static int helpTimer;
    /**
     * Frame of the last melee hit. Ten frames later the player's type goes back from 4 to 1 +
     * weaponSlot.
     */
    public static int lastMoveTime;
    /**
     * Frames of combo bonus left. While positive, a slot 0 player keeps firing and the combo label
     * is drawn.
     */
    public static int flashTimer;
    /**
     * Frame of the kill that reached comboStep 3. The combo label rises from it over 20 frames.
     */
    public static int hitTime;
    /**
     * Checked against 20 on each kill: below 20 the combo grows, otherwise it restarts at 1. die
     * sets it to 0 after each kill.
     */
    public static int comboCount;
    /**
     * Current combo length, capped at 10. The score multiplier is comboStep - 1.
     */
    public static int comboStep;
    public static boolean debug = false;
    /**
     * Per-type layout: 0 marks a body row that only has draw offsets, 2 a type drawn from its own
     * row alone, and 1 a type that borrows the nearest earlier 0 row as its body.
     */
    public static final int[] layout = new int[]{ 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 0, 1};
    /**
     * Starting weapon slot for each character type. The value is used to index pushPower,
     * reloadTime and range, so any value other than -1 must stay below their length of 6.
     */
    public static final int[] weaponType = new int[]{0, 0, 1, 2, 3, 0, 5, 5, 0, 5, -1, 0, 1};
    /**
     * Starting hit points for each character type. pickup also uses this as the upper limit when
     * healing the player.
     */
    public static int[] maxHp = new int[]{0, Settings.shopPlayerHp, Settings.shopPlayerHp, Settings.shopPlayerHp, Settings.shopPlayerHp, 2, 1, 9, 0, 49, 9, 0, 24};
    /**
     * Damage each hit deals, by slot. Explosions use the slot of the actor that explodes.
     */
    public static int[] pushPower = new int[]{1, 5, 12, 50, 10, 10};// by weapon
    /**
     * Frames that must pass after a shot before the next one, by slot.
     */
    public static int[] reloadTime = new int[]{1, 7, 10, 1, 1, 10};
    /**
     * Shot reach per slot. updateCharacter also uses range[2] as the aiming radius while placing a
     * target.
     */
    public static int[] range = new int[]{90, 90, 90, 10, 1, 90};
    /**
     * Base points for each type. die multiplies this by GameEngine.scoreFactor and by the combo
     * multiplier.
     */
    public static int[] scoreValue = new int[]{0, 0, 0, 0, 0, 10, 25, 40, 0, 1000, 100, 0, 1000};
    /**
     * Effect type added when a character enters its death move 16; -1 adds nothing.
     */
    public static int[] deathEffect = new int[]{-1, 16, 16, 16, 16, 20, 8, 24, -1, -1, -1, -1, -1};
    /**
     * Per row and frame: x and y draw offsets, then, for rows whose layout is not 0, the x and y
     * offsets of the shot origin.
     */
    public static int[][][] charFrames;
    /**
     * Per body row and move: triples of frame index, x step and y step, played one triple per
     * frame.
     */
    public static int[][][] charMoves;
    /**
     * Per object type, null or: draw x offset, width, height, replacement type, then optionally a
     * frame index above 209 and the x and y offsets of a painted area.
     */
    public static int[][] objectInfo;
    /**
     * 44 rows of next type, x shift, y shift and duration; a negative next type ends the effect.
     */
    public static int[][] effects;
    /**
     * Sprite rows scanned by the collision code; rows 3 and 4 hold what can be hit or can block
     * movement. Each row is packed from index 0 and ends at the first null.
     */
    public static Actor[][] grid;
    public static Actor player;
    /**
     * Facing frames per row: 8 for eight directions, 4 for four, 2 for left and right, 1 for one.
     * Indexed by charIndex for the body and by type for the overlay.
     */
    public static final int[] frameCount = new int[]{8, 8, 8, 8, 8, 4, 4, 4, 2, 1, 1, 2, 2};
    /**
     * First drawFrame index of each row's frames.
     */
    public static final int[] frameBase = new int[]{10, 30, 46, 62, 78, 94, 102, 106, 114, 117, 221, 224, 228};

    /**
     * Resets this instance as a character (kind 0) of the given type at (x, y), taking weapon and
     * hp from the per-type tables.
     */
    public final void init(int x, int y, int type) {

        dead = false;
        kind = 0;
        this.type = type;
        this.x = x;
        this.y = y;

        // A layout 2 type is its own body row. Otherwise the walk back finds the nearest earlier
        // layout 0 entry: type 3 stops at 0 and type 12 at 11.
        if (layout[type] != 2) {

            int i = type;
            while (layout[i] != 0) {

                --i;
            }

            charIndex = i;
        } else {

            charIndex = type;
        }
        moveFrame = 0;
        animFrame = 0;
        attackFlag = 0;
        // Starts facing up with a 15 by 10 box. Types 9, 10 and 12 get larger boxes below.
        facing = 2;
        width = 15;
        height = 10;

        actionTimer = 0;
        weaponSlot = weaponType[type];
        lastDirection = -1;
        hp = maxHp[type];

        // Only types 0 to 4 carry an ammo array, and the player must be one of them. Slot 0 starts
        // with 1 and the other slots start empty.
        if (type <= 4) {

            ammo = new int[]{1, 0, 0};
        }

        if (type == 9) {

            width = 72;
            height = 27;

        } else if (type == 10) {

            width = 70;
            height = 15;

            // Type 10 starts with six charges, spent on type 5 characters in decideAi and on
            // thrown pieces while it breaks. readState may replace the count with 0 or less.
            charges = 6;

        } else if (type == 12) {

            width = 76;
            height = 22;
        }
        active = true;
        // aiTimer 10 starts a new AI cycle in decideAi.
        aiTimer = 10;
    }

    /**
     * Resets this instance as an object (kind 1); objectInfo must already be loaded.
     */
    public final void initObject(int x, int y, int type) {

        dead = false;
        kind = 1;
        this.x = x;
        this.y = y;
        this.type = type;

        // Objects without objectInfo take their box from the size of frame 174 + type.
        if (objectInfo[type] != null) {

            width = objectInfo[type][1];
            height = objectInfo[type][2];

        } else {

            width = frameWidth(174 + type);
            height = frameHeight(174 + type);
        }
        // Objects start inactive, so spawner objects wait until something sets active.
        active = false;
        cooldown = 0;
        lastDirection = -1;
        // Default number of hits; types 5, 6, 20 and 28 get their own counts from Settings.
        hp = Settings.objectHits;

        switch (type) {

            case 5: {

                hp = Settings.object5Hits;
                break;
            }

            case 6:
            case 20: {

                hp = Settings.object6And20Hits;
                break;
            }

            case 28: {

                hp = Settings.object28Hits;
                break;
            }
        }
        // For objects, charges counts how many type 5 actors updateObject has spawned so far, up
        // to five.
        charges = 0;
    }

    /**
     * Resets this instance as an effect (kind 2) at (x, y), raised by lift, with an empty box.
     */
    public final void initEffect(int x, int y, int lift, int type) {

        dead = false;
        kind = 2;
        this.x = x;
        this.y = y;
        this.lift = lift;
        width = 0;
        height = 0;

        // Type 1 asks for a projectile: the direction to targetX, targetY is reduced to one of
        // eight and stored as 0 to 7. An axis counts only when it exceeds half of the other, so
        // for dx 20 and dy 20 the row adds 6 and the column 2, giving 8, which the shift below
        // makes 7.
        if (type == 1) {

            int dx = targetX - x;
            int dy = targetY - y;

            type = 0;

            if (Math.abs(dy) > Math.abs(dx) / 2) {

                if (dy > 0) {

                    type += 6;
                }

            } else {

                type += 3;
            }

            if (Math.abs(dx) > Math.abs(dy) / 2) {

                if (dx > 0) {

                    type += 2;
                }

            } else {

                type += 1;
            }

            // Direction 5 cannot occur here, so values of 4 and above are shifted down by one.
            // That packs the eight directions into projectile types 0 to 7, which updateEffect
            // expects.
            if (type >= 4) {

                --type;
            }
            // Projectiles start at 5 pixels per frame and gain one per frame in updateEffect.
            moveSpeed = 5;
        }
        this.type = type;

        // Only table effects reset animFrame. Callers of negative types set it afterwards for
        // their own use, as a frame number or a multiplier.
        if (type >= 0) {

            animFrame = 0;
        }
    }

    public final void onUpdate() {

        if (kind == 0) {

            updateCharacter();

        } else if (kind == 2) {

            updateEffect();

        } else if (kind == 1) {

            updateObject();
        }
    }

    /**
     * Per-frame physics and damage: effects advance or expire, characters take the knockback
     * collected from hits, and objects take damage, break and are replaced.
     */
    public final void tick() {

        if (kind == 2) {

            // Type -1 is a thrown sprite. Gravity takes 3 from velocityY each frame, lift grows by
            // it and x drifts. With velocityY 18, lift goes 15, 27, 36 and so on, and the sprite
            // is dropped once it has fallen below the ground line by its frame height.
            if (type == -1) {

                velocityY -= 3;
                lift += velocityY;
                x += velocityX;

                if (lift < -frameHeight(animFrame) && velocityY < 0) {

                    dead = true;
                }

            } else if (type == 42) {

                // Shrinks y toward mapHeight - 100 in proportion as lift counts down by 5 each
                // frame, and the player is pinned to the same y. Input is cleared every frame until
                // the sequence ends and the player is added back.
                y = GameEngine.mapHeight - 100 + ((y - GameEngine.mapHeight + 100) * (lift - 5)) / lift;
                lift -= 5;
                pressedKey = 0;

                if (lift <= 0) {

                    y = GameEngine.mapHeight - 100;
                    dead = true;
                    GameEngine.player.dead = false;
                    GameEngine.addSprite(GameEngine.player, 4);
                }
                player.y = y;

            } else if (type == -2 || type == -3 || type == -4 || type == -5) {

                // Types -2 to -5 are floating labels. hp is their lifetime in frames, and only -2
                // rises.
                if (type == -2) {

                    ++lift;
                }
                --hp;
                dead = hp <= 0;

            } else if (type == -6) {

                // Type -6 is the burst drawn by onPaint. It lives until animFrame passes 10.
                ++animFrame;
                dead = animFrame > 10;

            } else {

                // Once animFrame passes the row's duration, the effect either ends or becomes its
                // next type, moved by the row's x and y shift. loadEffects leaves the duration at
                // 0 for ending rows, so those last one tick.
                if (++animFrame > effects[type][3]) {

                    if (effects[type][0] < 0) {

                        dead = true;

                        // An ending type 40 hands over to a new type 41 effect at the same spot.
                        if (type == 40) {

                            final Actor effect2 = new Actor();
                            effect2.initEffect(x, y, 0, 41);
                            effect2.drawEffect = 3;
                            GameEngine.addSprite(effect2, 2);
                        }

                    } else {

                        x += effects[type][1];
                        y += effects[type][2];
                        type = effects[type][0];
                        animFrame = 0;
                    }
                }
            }

        } else if (kind == 0) {

            // Damage lands only while GameEngine.countdown is negative; die sets it to 0 when the
            // player dies, which stops further damage. hp stops at 0.
            if (knockback > 0 && GameEngine.countdown < 0) {

                if (this == player) {

                    GameEngine.hudDirtyBar = true;
                }

                if (hp > 0) {

                    hp = Math.max(0, hp - knockback);
                }

                if (this == player && hp < 0) {

                    hp = 0;
                }
                knockback = 0;
                // A hit records its frame for the shake in onPaint and wakes the character.
                lastHitFrame = frame;
                active = true;
            }

        } else if (kind == 1) {

            // cooldown gates spawning in updateObject.
            if (cooldown > 0) {

                --cooldown;
            }

            // A negative hp is a breaking timer that keeps falling each frame. -1 starts it, and
            // at -11 the object is replaced or removed.
            if (hp < 0) {

                --hp;
            }

            // Objects whose replacement type is their own type ignore damage. Others lose hp down
            // to -1, which starts the break.
            if (knockback > 0 && type != objectInfo[type][3] && hp >= 0) {

                hp = Math.max(hp - knockback, -1);
            }

            // While breaking, the object hurts everything next to it every frame. Type 28 skips
            // most of the countdown by jumping to -10.
            if (hp < 0) {

                damageNeighbors();

                if (type == 28 && hp > -10) {

                    hp = -10;
                }
            }

            // When the break ends, the object either turns in place into its replacement type, if
            // that type has objectInfo, or is removed and a separate replacement object is added.
            if (hp < -10) {

                if (objectInfo[type][3] >= 0 && objectInfo[objectInfo[type][3]] != null) {

                    // x3 and y3 hold the left and right, and x4 and y4 the top and bottom, of the
                    // area to repaint. They start as an empty box, so the min and max below form
                    // the union of the old and new painted areas.
                    int x3 = GameEngine.mapWidth;
                    int y3 = 0;
                    int x4 = GameEngine.mapHeight;
                    int y4 = 0;

                    if (objectInfo[type].length > 4) {

                        x3 = x + objectInfo[type][5];
                        y3 = x + objectInfo[type][5] + frameWidth(209 + objectInfo[type][4]);
                        x4 = y + objectInfo[type][6] - frameHeight(209 + objectInfo[type][4]);
                        y4 = y + objectInfo[type][6];
                    }

                    final int n2 = objectInfo[type][3];
                    initObject(x, y, n2);

                    if (objectInfo[type].length > 4) {

                        x3 = Math.min(x3, x + objectInfo[type][5]);
                        y3 = Math.max(y3, x + objectInfo[type][5] + frameWidth(209 + objectInfo[type][4]));
                        x4 = Math.min(x4, y + objectInfo[type][6] - frameHeight(209 + objectInfo[type][4]));
                        y4 = Math.max(y4, y + objectInfo[type][6]);
                    }

                    // y3 stays 0 when neither type has a painted area, so nothing is repainted.
                    if (y3 > 0) {

                        GameEngine.paintRegion(x3, x4, y3, y4);
                    }
                    // The replacement keeps the old position and gets 2 hits instead of the count
                    // from initObject.
                    hp = 2;
                    lastDirection = -1;

                } else {

                    dead = true;

                    if (objectInfo[type].length > 4) {

                        GameEngine.paintRegion(x + objectInfo[type][5], y + objectInfo[type][6] - frameHeight(209 + objectInfo[type][4]), x + objectInfo[type][5] + frameWidth(209 + objectInfo[type][4]), y + objectInfo[type][6]);
                    }

                    if (objectInfo[type][3] >= 0) {

                        final Actor actor = new Actor();
                        // Centres the replacement on the old frame: with an old width of 40, a new
                        // width of 20 and offset 0, it lands 10 pixels right of x.
                        actor.initObject(x - objectInfo[type][0] + (frameWidth(174 + type) - frameWidth(174 + objectInfo[type][3])) / 2, y, objectInfo[type][3]);
                        GameEngine.addSprite(actor, 0);
                    }

                    // Break counts for types 6, 5 and 20 go into killCounts slots 8, 9 and 10,
                    // which are taken as layout.length - 5 plus 0, 1 or 2.
                    if (screenState == 21) {

                        if (type == 6) {

                            if (GameScreen.currentLevel == 0) {

                                GameEngine.unlockHint(25);
                            }
                            GameEngine.killCounts[layout.length - 5]++;
                        }

                        if (type == 5) {

                            if (GameScreen.currentLevel == 0) {

                                GameEngine.unlockHint(29);
                            }
                            GameEngine.killCounts[layout.length - 5 + 1]++;
                        }

                        if (type == 20) {

                            if (GameScreen.currentLevel == 1) {

                                GameEngine.unlockHint(26);
                            }
                            GameEngine.killCounts[layout.length - 5 + 2]++;
                        }

                        if (type == 28 && GameScreen.currentLevel == 0) {

                            GameEngine.unlockHint(24);
                        }
                    }
                }
            }
            // Cleared every tick, so hits that land during the break are dropped.
            knockback = 0;
        }
    }

    /**
     * Chooses a direction and a fire flag from the AI or the keys, picks and plays a move, handles
     * dying, and fires the current weapon once it has reloaded.
     */
    private final void updateCharacter() {

        if (dead) {

            return;
        }
        // actionTimer counts frames since the last shot.
        ++actionTimer;

        int n6 = -1;

        boolean pressed = false;

        // Control runs while GameEngine.countdown is negative, or at any time outside screen
        // states 20 and 21. Outside those states every character takes the key branch.
        if (GameEngine.countdown < 0 || (screenState != 20 && screenState != 21)) {

            if (this != GameEngine.player && (screenState == 20 || screenState == 21)) {

                int[] decideAi = decideAi();
                n6 = decideAi[0];

                if (decideAi[1] != 0) {

                    pressed = true;
                }

            } else {

                if (flashTimer > 0) {

                    --flashTimer;
                }

                // Ten frames after a melee hit the player's look returns to the one for its
                // weapon.
                if (lastMoveTime + 10 < frame && (screenState == 20 || screenState == 21)) {

                    type = 1 + weaponSlot;
                }
                int key = pressedKey;

                if (key == 0) {

                    key = lastKey;
                }

                // Keys 1, 2, 5 and 6 walk up, left, right and down, 8 fires, and values 49 to 57
                // map straight to directions 1 to 9.
                switch (key) {

                    case 1: {

                        n6 = 2;
                        break;
                    }

                    case 2: {

                        n6 = 4;
                        break;
                    }

                    case 5: {

                        n6 = 6;
                        break;
                    }

                    case 6: {

                        n6 = 8;
                        break;
                    }

                    case 8: {

                        pressed = true;
                        break;
                    }

                    case 48: {

                        // switch to the next weapon that still has ammo
                        helpTimer = 0;
                        placingMode = false;
                        ++weaponSlot;

                        // ammo[0] is never spent, so the search ends at slot 0 at worst. From slot
                        // 0 with ammo 1, 0, 5 it skips slot 1 and stops at 2.
                        while (weaponSlot < 3 && ammo[weaponSlot] <= 0) {

                            ++weaponSlot;
                        }

                        if (weaponSlot >= 3) {

                            weaponSlot = 0;
                        }
                        type = 1 + weaponSlot;
                        GameEngine.hudDirtyRight = true;
                        lastKey = 0;
                        break;
                    }

                    default: {

                        if (key > 48 && key <= 57) {

                            n6 = key - 48;
                        }
                        break;
                    }
                }

                // Aim radius: range[2] plus half of each box side, measured as a Manhattan
                // distance from the box centre (x + width / 2, y - height / 2). For the 15 by 10
                // box it is 90 + 7 + 5 = 102.
                int n8 = range[2] + width / 2 + height / 2;

                // While placing, each direction key moves the aim point 5 pixels. A vertical step
                // that would leave the diamond is clamped in y and slid along the edge in x, a
                // horizontal one the other way round, and a diagonal step outside is dropped.
                if (placingMode) {

                    if (n6 > 0) {

                        int n9 = targetX + (((n6 - 1) % 3 - 1) * 5);
                        int n10 = targetY + (((n6 - 1) / 3 - 1) * 5);

                        if (Math.abs(n9 - x - width / 2) + Math.abs(n10 - y + height / 2) <= n8) {

                            targetX = n9;
                            targetY = n10;

                        } else if (n6 == 2 || n6 == 8) {

                            if (n10 < y - height / 2 - n8) {

                                n10 = y - height / 2 - n8;

                            } else if (n10 > y - height / 2 + n8) {

                                n10 = y - height / 2 + n8;
                            }
                            n9 = x + width / 2 + ((n9 < x + width / 2) ? -1 : 1) * (n8 - Math.abs(n10 - y + height / 2));
                            targetX = n9;
                            targetY = n10;

                        } else if (n6 == 4 || n6 == 6) {

                            if (n9 < x + width / 2 - n8) {

                                n9 = x + width / 2 - n8;

                            } else if (n9 > x + width / 2 + n8) {

                                n9 = x + width / 2 + n8;
                            }
                            n10 = y - height / 2 + ((n10 < y - height / 2) ? -1 : 1) * (n8 - Math.abs(n9 - x - width / 2));
                            targetX = n9;
                            targetY = n10;
                        }

                        // The aim point is kept on the map and within the band from scrollY to
                        // scrollY + menuY.
                        if (targetX < 0) {

                            targetX = 0;

                        } else if (targetX >= GameEngine.mapWidth) {

                            targetX = GameEngine.mapWidth;
                        }

                        if (targetY < GameEngine.scrollY) {

                            targetY = GameEngine.scrollY;

                        } else if (targetY > GameEngine.scrollY + menuY) {

                            targetY = GameEngine.scrollY + menuY;
                        }
                    }
                    // The player does not walk while placing.
                    n6 = -1;

                    // Fire confirms the aim, and pressed stays true so the shot leaves this frame.
                    if (pressed) {

                        placingMode = false;
                        lastKey = 0;
                    }

                } else if (pressed && weaponSlot == 2) {

                    // The first slot 2 press puts the aim point 2 pixels inside the radius along
                    // the facing, halved on each axis for diagonals: facing 9 with radius 102
                    // gives 50 right and 50 down. In mode 0 the press starts placing instead of
                    // firing.
                    targetX = x + width / 2 + (n8 - 2) * ((facing - 1) % 3 - 1) / (1 + facing % 2);
                    targetY = y - height / 2 + (n8 - 2) * ((facing - 1) / 3 - 1) / (1 + facing % 2);

                    if (targetX < 0) {

                        targetX = 0;

                    } else if (targetX >= GameEngine.mapWidth) {

                        targetX = GameEngine.mapWidth;
                    }

                    if (targetY < GameEngine.scrollY) {

                        targetY = GameEngine.scrollY;

                    } else if (targetY > GameEngine.scrollY + menuY) {

                        targetY = GameEngine.scrollY + menuY;
                    }

                    if (GameEngine.gameMode == 0) {

                        placingMode = true;
                        pressed = false;
                    }
                    lastKey = 0;
                }

                // While placing, the player faces the aim point, using the same half-of-the-other
                // rule as initEffect but giving 1 to 9.
                if (placingMode) {

                    int n11 = targetX - x - width / 2;
                    int n12 = targetY - y + height / 2;
                    facing = 1;

                    if (Math.abs(n12) > Math.abs(n11) / 2) {

                        if (n12 > 0) {

                            facing += 6;
                        }

                    } else {

                        facing += 3;
                    }

                    if (Math.abs(n11) > Math.abs(n12) / 2) {

                        if (n11 > 0) {

                            facing += 2;
                        }

                    } else {

                        ++facing;
                    }
                }

                // A slot 0 player keeps firing while the combo bonus or the three-shot burst
                // lasts.
                if (!pressed && weaponSlot == 0 && (flashTimer > 0 || helpTimer > 0) && (screenState == 20 || screenState == 21)) {

                    pressed = true;
                }
            }
        }

        // The move wanted this frame; -1 until one is chosen below.
        int moveFrame = -1;

        // Eight-direction bodies map directions 1 to 9 without 5 onto walk moves 8 to 15, so 6
        // gives 8 + 4 = 12. Two-frame bodies only walk left (move 2) and right (move 3).
        if (n6 > 0) {

            facing = n6;

            if (frameCount[charIndex] == 8) {

                if (n6 >= 6) {

                    n6 -= 2;

                } else {

                    --n6;
                }
                moveFrame = 8 + n6;

            } else if (frameCount[charIndex] == 2) {

                if (n6 == 4) {

                    moveFrame = 2;
                }

                if (n6 == 6) {

                    moveFrame = 3;
                }

            } else if (frameCount[charIndex] == 1 && n6 > 0) {

                moveFrame = 1;
            }
        }

        // hp at or below 0 means dying. Types 9 and up keep counting hp down as a breaking timer
        // and hurt their neighbours each frame, and type 10 throws a charge every third frame (hp
        // -2, -5, -8, ...). They are removed past -20, type 12 past -30, and do nothing else
        // meanwhile.
        if (hp <= 0) {

            if (type >= 9) {

                --hp;

                if (type == 10 && charges > 0 && Math.abs(hp) % 3 == 2 && (screenState == 20 || screenState == 21)) {

                    final Actor effect = new Actor();
                    effect.initEffect(x + width / 2, y + height / 2, 15, -1);
                    effect.animFrame = 170;
                    effect.velocityX = 5;
                    effect.drawEffect = 33;
                    effect.velocityY = 18;
                    GameEngine.addSprite(effect, 2);
                    --charges;
                }
                damageNeighbors();

                if (hp < -20 && type != 12 || hp < -30) {

                    die();
                }
                return;

            } else {

                // Smaller types die at once and leave an effect chosen by how they were hit.
                die();

                // Half the melee deaths split into two thrown pieces: the body frame flying left
                // and the type's overlay frame flying right.
                if (hitType == 3 && type != 6 && randomInt(2) == 0) {

                    Actor actor4 = new Actor();
                    int n13 = charMoves[charIndex][this.moveFrame][animFrame * 3];
                    actor4.initEffect(x + 3 + charFrames[charIndex][n13][0], y, 14 - charFrames[charIndex][n13][1] - frameHeight(frameBase[charIndex] + n13), -1);
                    actor4.velocityX = -5;
                    actor4.animFrame = frameBase[charIndex] + n13;
                    actor4.drawEffect = 36;
                    actor4.velocityY = 10;
                    GameEngine.addSprite(actor4, 2);
                    int n14;

                    if (facing < 4) {

                        n14 = 0;

                    } else if (facing == 4) {

                        n14 = 3;

                    } else if (facing == 6) {

                        n14 = 1;

                    } else {

                        n14 = 2;
                    }
                    actor4 = new Actor();
                    actor4.initEffect(x + 3 + charFrames[type][n14][0], y, 14 - charFrames[type][n14][1], -1);
                    actor4.velocityX = 5;
                    actor4.animFrame = frameBase[type] + n14;
                    actor4.drawEffect = 36;
                    actor4.velocityY = 10;
                    GameEngine.addSprite(actor4, 2);

                } else if (type == 6) {

                    // Type 6 blows up with radius 15 when it dies.
                    explode(15);
                    final Actor effect2 = new Actor();
                    effect2.initEffect(x + width / 2, y, 0, 8);
                    effect2.drawEffect = 33;
                    GameEngine.addSprite(effect2, 2);
                    dead = true;

                } else if (hitType != 4 && (hitType == 0 || hitType == 3 || type >= 5)) {

                    // Hits from slots 1, 2 or 5 on types 5 and 7 leave a table effect. Contact and
                    // melee deaths play death move 16 and add deathEffect once. Explosions, and
                    // shots on types below 5, throw the whole body sideways.
                    if (hitType != 0 && hitType != 3) {

                        if (type <= 7) {

                            int n15 = -1;

                            if (type == 5) {

                                // Outside play type 5 always gets effect 28; during play it is 28
                                // or 36 at even odds.
                                if ((screenState != 21 && screenState != 20) || randomInt(2) != 0) {

                                    n15 = 28;

                                } else {

                                    n15 = 36;
                                }
                            }

                            if (type == 7) {

                                n15 = 34;
                            }
                            Actor effect4 = new Actor();
                            effect4.initEffect(x + width / 2, y, 0, n15);

                            if (n15 == 36) {

                                effect4.y -= frameHeight(125 + n15) / 2;
                                effect4.drawEffect = 3;
                                GameEngine.addSprite(effect4, 5);

                            } else {

                                effect4.drawEffect = 33;
                                GameEngine.addSprite(effect4, 2);
                            }
                        }

                    } else {

                        moveFrame = 16;

                        if (this.moveFrame != moveFrame && deathEffect[type] >= 0) {

                            Actor effect3 = new Actor();
                            effect3.initEffect(x + width / 2, y, 0, deathEffect[type]);
                            effect3.drawEffect = 33;
                            GameEngine.addSprite(effect3, 2);
                        }

                        // A body without move 16 stops here.
                        if (moveFrame >= charMoves[charIndex].length || charMoves[charIndex][moveFrame] == null || charMoves[charIndex][moveFrame].length <= 0) {

                            return;
                        }
                    }

                } else {

                    final Actor effect5 = new Actor();
                    effect5.initEffect(x + width / 2, y, 0, -1);
                    // The body flies away from the blast, except that types 5 and 7 always fly
                    // right and left.
                    effect5.velocityX = (lastDirection == 4) ? -5 : 5;

                    if (type == 7) {

                        effect5.animFrame = 171;
                        effect5.velocityX = -5;

                    } else if (type == 5) {

                        effect5.animFrame = 170;
                        effect5.velocityX = 5;

                    } else {

                        effect5.animFrame = 169;
                    }
                    effect5.drawEffect = 33;
                    effect5.velocityY = 18;
                    GameEngine.addSprite(effect5, 2);
                }
            }
        }

        // Once in the death move, the character stays in it.
        if (this.moveFrame == 16) {

            moveFrame = this.moveFrame;
        }

        // With no move chosen, the character stands facing its direction, using the same 0 to 7
        // packing as walking.
        if (moveFrame == -1) {

            if (frameCount[charIndex] == 8) {

                if (facing < 6) {

                    moveFrame = 0 + facing - 1;

                } else {

                    moveFrame = 0 + facing - 2;
                }

            } else {

                moveFrame = 0;
            }
        }

        // A move the body lacks leaves the current one running.
        if (moveFrame >= charMoves[charIndex].length) {

            moveFrame = -1;
        }

        // Unlocks hints 19 to 22 when the player is within 10 pixels above a fixed y on certain
        // levels in screen state 21.
        if (this == player && screenState == 21) {

            final int n16 = 10;
            final int[][] array2 = {
                {1, 1277},
                {1, n16 + 1752},
                {2, 1500},
                {3, n16 + 1746}
            };
            final int n17 = 10;

            for (int j = 0; j < array2.length; ++j) {

                if (GameScreen.currentLevel + 1 == array2[j][0] && y <= array2[j][1] && y >= array2[j][1] - n17) {

                    GameEngine.unlockHint(19 + j);
                }
            }
        }

        // Continuing the same move advances one triple and shifts the box by its step through
        // moveTo. A new move only resets animFrame, so its first step comes a frame later.
        if (moveFrame >= 0 || lastDirection >= 0) {

            if (moveFrame == this.moveFrame) {

                ++animFrame;

                if (animFrame >= charMoves[charIndex][this.moveFrame].length / 3) {

                    animFrame = 0;
                }
                moveTo(x + charMoves[charIndex][this.moveFrame][animFrame * 3 + 1], y + charMoves[charIndex][this.moveFrame][animFrame * 3 + 2], width, height, false);

            } else if (moveFrame >= 0) {

                animFrame = 0;

            } else {

                moveFrame = this.moveFrame;
            }
            this.moveFrame = moveFrame;
        }

        // Four-frame overlays snap diagonals to up or down, and single-frame overlays always face
        // down.
        if (frameCount[type] == 4 && facing % 2 == 1) {

            if (facing < 4) {

                facing = 2;

            } else {

                facing = 8;
            }

        } else if (frameCount[type] == 1) {

            facing = 8;
        }

        attackFlag = 0;

        // Type 6 never shoots.
        if (pressed && type != 6) {

            // actionTimer starts at 0 on each attack and grows by one per frame. With reloadTime[1]
            // = 7, for example, slot 1 can fire again on the eighth frame.
            if (actionTimer < 0 || actionTimer > reloadTime[weaponSlot]) {

                int[] origin = shotOrigin();

                if (origin != null) {

                    actionTimer = 0;

                    attackFlag = 1;

                    if (this == player) {

                        // try a close-range hit first
                        final int weaponSlot = this.weaponSlot;
                        // Slot 3 (range 10, power 50) and look 4 are used for the melee check, and
                        // findTarget returns null for slot 3 unless it finds a character of type 7
                        // or below. On a hit the player keeps look 4, spends no ammo and fires no
                        // shot.
                        this.weaponSlot = 3;
                        type = 4;
                        final Actor target = findTarget(origin, range[this.weaponSlot], false);
                        this.weaponSlot = weaponSlot;

                        if (target != null) {

                            lastMoveTime = frame;
                            return;
                        }

                        // A slot 0 shot starts a three-shot burst, and helpTimer drops by one per
                        // shot.
                        if (helpTimer <= 0 && (screenState == 20 || screenState == 21) && this.weaponSlot == 0) {

                            helpTimer = 3;
                        }
                        type = 1 + this.weaponSlot;

                        if (helpTimer > 0) {

                            --helpTimer;
                        }
                    }

                    // Slot 1 wakes the AI through its own explosion instead.
                    if (weaponSlot != 1) {

                        wakeNeighbors(origin[0], origin[1]);
                        playSound(weaponSlot);
                    }

                    // Slots 2 and 5 launch a projectile effect that flies to a target; the other
                    // slots hit at once.
                    if (weaponSlot == 2 || weaponSlot == 5) {

                        final Actor effect6 = new Actor();

                        if (this == player) {

                            effect6.targetX = targetX;
                            effect6.targetY = targetY;

                        } else {

                            // Other shooters aim the full range along their facing, without
                            // halving diagonals.
                            effect6.targetX = origin[0] + range[weaponSlot] * ((facing - 1) % 3 - 1);
                            effect6.targetY = origin[1] + range[weaponSlot] * ((facing - 1) / 3 - 1);
                        }

                        if (type == 9) {

                            effect6.initEffect(origin[0] - 4, origin[1] + 11, origin[2], 1);

                        } else {

                            effect6.initEffect(origin[0], origin[1], origin[2], 1);
                        }
                        effect6.drawEffect = 3;
                        effect6.remainingDistance = range[weaponSlot];
                        effect6.weaponSlot = weaponSlot;
                        GameEngine.addSprite(effect6, 2);

                    } else {

                        findTarget(origin, range[weaponSlot], false);
                    }

                    // Slots 1 and 2 use ammo. When a slot runs dry the player drops to the next
                    // lower slot with ammo, and the look follows.
                    if (this == player && weaponSlot != 0 && weaponSlot != 3) {

                        --ammo[weaponSlot];

                        while (weaponSlot > 0 && ammo[weaponSlot] <= 0) {

                            --weaponSlot;
                            --type;
                        }
                        GameEngine.hudDirtyRight = true;
                    }
                }
            }
        }
    }

    /**
     * Returns x, y, lift and direction for a shot. The frame picked is the firing overlay frame
     * onPaint draws, so its offsets 2 and 3 give the muzzle point; for eight-frame overlays 7 +
     * facing equals 8 + (facing - 1).
     */
    private final int[] shotOrigin() {

        int n22;

        if (type == 12) {

            n22 = 2 + moveFrame % 2;

        } else if (frameCount[type] == 8) {

            if (facing < 6) {

                n22 = 7 + facing;

            } else {

                n22 = 6 + facing;
            }

        } else if (frameCount[type] == 4) {

            if (facing < 4) {

                n22 = 4;

            } else if (facing == 4) {

                n22 = 7;

            } else if (facing == 6) {

                n22 = 5;

            } else {

                n22 = 6;
            }

        } else {

            n22 = 1;
        }
        final int[] array2;

        // Sideways shots from four-frame overlays leave at the box's vertical middle with the
        // offset moved into lift. Others leave at y minus the offset with lift 14, matching the 14
        // pixel shift drawCharFrame applies.
        if (frameCount[type] == 4 && (facing == 4 || facing == 6)) {

            final int[] array = new int[4];
            array[0] = x + 3 + charFrames[type][n22][2];
            array[1] = y - height / 2;
            array[2] = 14 + charFrames[type][n22][3] - height / 2;
            // Type 12 always fires down.
            array[3] = (type == 12) ? 8 : facing;
            array2 = array;

        } else {

            final int[] array3 = new int[4];
            array3[0] = x + 3 + charFrames[type][n22][2];
            array3[1] = y - charFrames[type][n22][3];
            array3[2] = 14;
            array3[3] = (type == 12) ? 8 : facing;
            array2 = array3;
        }

        return array2;
    }

    /**
     * Marks the character dead and, during play, scores the kill. A combo only grows while
     * comboCount stays below 20. From the third kill in a row the score gets a multiplier of up to
     * 10 and a floating counter appears. The player's death, or a type 12 death while the player is
     * alive, starts the end countdown.
     */
    private final void die() {

        dead = true;

        if (screenState != 20 && screenState != 21) {

            return;
        }

        if (this != GameEngine.player) {

            if (comboCount < 20) {

                if (comboStep < 10) {

                    ++comboStep;
                }

            } else {

                comboStep = 1;
            }
            comboCount = 0;
            // killCounts[type - 5] assumes only types 5 and up are counted, so a lower type would
            // give a negative index.
            ++GameEngine.killCounts[type - 5];

            if (comboStep >= 3) {

                if (comboStep == 3) {

                    hitTime = frame;
                    requestSound(3);
                }
                flashTimer = 20;
                // Type 7 (40 points) at scoreFactor 1 and comboStep 4 earns 40 * 3 = 120.
                GameEngine.score += scoreValue[type] * GameEngine.scoreFactor * Math.min(comboStep - 1, 10);
                GameEngine.messageFade = 10;
                final Actor effect = new Actor();
                // The floating label shows the multiplier and lasts 10 frames.
                effect.initEffect(x + width / 2, y - height / 2, 20, -2);
                effect.animFrame = Math.min(comboStep - 1, 10);
                effect.hp = 10;
                GameEngine.addSprite(effect, 2);

            } else {

                GameEngine.score += scoreValue[type] * GameEngine.scoreFactor;
                GameEngine.messageFade = 10;
            }

        } else if (GameEngine.countdown < 0) {

            // The player's own death starts the countdown once.
            GameEngine.countdown = 0;
        }

        if (type == 12) {

            if (player.hp > 0 && GameEngine.countdown < 0) {

                GameEngine.countdown = 0;
                GameEngine.showResult = true;
            }
        }
    }

    /**
     * Plays a sound by size, leaves a type 7 object centred on the blast, wakes the AI, then gives
     * pushPower[weaponSlot] as knockback to every actor in rows 3 and 4 within radius n.
     */
    private final void explode(final int n) {

        if (n < 20) {

            requestSound(1);

        } else {

            requestSound(5);
        }
        final int n2 = x + width / 2;
        final int n3 = y - height / 2;
        // On level 7 in mode 0 no object is left above y 120, the same line moveTo keeps actors
        // below on that level.
        if (screenState != 21 || GameEngine.gameMode != 0 || GameScreen.currentLevel != 7 || n3 - frameHeight(181) / 2 >= 120) {

            final Actor object = new Actor();
            object.initObject(n2 - frameWidth(181) / 2, n3 + frameHeight(181) / 2, 7);
            GameEngine.addSprite(object, 0);
        }
        final int n4 = n * n;
        wakeNeighbors(n2, n3);

        for (int i = 4; i >= 3; --i) {

            if (grid[i] != null) {

                for (int j = 0; j < grid[i].length && grid[i][j] != null; ++j) {

                    final Actor actor = grid[i][j];
                    // Measures the gap from the blast to each box, scaling the vertical gap by 91
                    // / 56. With n 15, a box 10 pixels to the side counts (100 < 225), but one 10
                    // pixels below does not, as 10 becomes 16 and 256 is not below 225.
                    final int max = Math.max(0, Math.abs(actor.x + actor.width / 2 - n2) - actor.width / 2);
                    final int max2 = 91 * Math.max(0, Math.abs(actor.y - actor.height / 2 - n3) - actor.height / 2) / 56;

                    if (max * max + max2 * max2 < n4) {

                        // The blast damage replaces any knockback already collected rather than
                        // adding to it.
                        actor.knockback = pushPower[weaponSlot];
                        actor.hitType = 4;

                        if (actor.x + actor.width / 2 > n2) {

                            actor.lastDirection = 6;

                        } else {

                            actor.lastDirection = 4;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hits everything within 5 pixels of this box for 1 damage, pushing it away horizontally. In
     * row 3 only types 4, 2 and 25 are affected, and the player is skipped.
     */
    public final void damageNeighbors() {

        if (type == 28) {

            playSound(1);

        } else {

            playSound(5);
        }
        // Keeps the screen shaking for at least one frame.
        GameEngine.shakeFrames = Math.max(1, GameEngine.shakeFrames);
        final int n = 5;
        final int n2 = 1;

        for (int i = 4; i >= 3; --i) {

            if (grid[i] != null) {

                for (int j = 0; j < grid[i].length && grid[i][j] != null; ++j) {

                    final Actor actor = grid[i][j];

                    // The box is widened by 5 on every side. y is the bottom edge, so the vertical
                    // test spans y - height - 5 to y + 5.
                    if (actor != player && (i != 3 || actor.type == 4 || actor.type == 2 || actor.type == 25) && actor.x < x + width + n && actor.x + actor.width > x - n && actor.y > y - height - n && actor.y - actor.height < y + n) {

                        actor.knockback = n2;
                        actor.hitType = 4;

                        if (actor.x + actor.width / 2 > x + width / 2) {

                            actor.lastDirection = 6;

                        } else {

                            actor.lastDirection = 4;
                        }
                    }
                }
            }
        }
    }

    /**
     * Casts a shot from origin (x, y, lift, direction) up to n pixels through rows 3 and 4 and
     * returns the nearest actor hit, or null. With b true it only reports; otherwise it also
     * applies the weapon's effect.
     */
    private final Actor findTarget(final int[] array, final int n, final boolean b) {

        if (screenState != 20 && screenState != 21) {

            return null;
        }
        Actor actor = null;
        final int x = array[0];
        final int y = array[1];
        int n3 = n;
        final int n4 = array[3];
        // For the player, targets in row 4 are 10 pixels wider on the sides of the ray, which makes
        // them easier to hit. Row 3 gets no extra margin.
        int i = (this == player) ? 10 : 0;
        // end point of the shot, shortened to the nearest hit
        int n5 = x + n * ((n4 - 1) % 3 - 1) / (1 + n4 % 2);
        int n6 = y + n * ((n4 - 1) / 3 - 1) / (1 + n4 % 2);

        // Each hit shortens n3 to its distance, so later candidates must be closer, and n5, n6
        // move to the hit point.
        for (int j = 4; j >= 3; --j) {

            if (grid[j] != null) {

                if (j == 3) {

                    i = 0;
                }

                for (int k = 0; k < grid[j].length && grid[j][k] != null; ++k) {

                    final Actor actor2 = grid[j][k];
                    if (actor2 != this) {
                        // Shots pass through type 9 objects.
                        if (actor2.kind != 1 || actor2.type != 9) {

                            // Straight directions test each box against a strip along the ray,
                            // widened across it by the margin i.
                            if (n4 == 2) {

                                if (x >= actor2.x - i && x < actor2.x + actor2.width + i && y >= actor2.y - actor2.height && y - n3 < actor2.y) {

                                    actor = actor2;
                                    n3 = y - actor2.y;
                                    n6 = actor2.y;
                                }

                            } else if (n4 == 8) {

                                if (x >= actor2.x - i && x < actor2.x + actor2.width + i && y < actor2.y && y + n3 > actor2.y - actor2.height) {

                                    actor = actor2;
                                    n3 = actor2.y - actor2.height - y;
                                    n6 = actor2.y - actor2.height;
                                }

                            } else if (n4 == 6) {

                                if (y <= actor2.y + i && y > actor2.y - actor2.height - i && x < actor2.x + actor2.width && x + n3 > actor2.x) {

                                    actor = actor2;
                                    n3 = actor2.x - x;
                                    n5 = actor2.x;
                                }

                            } else if (n4 == 4) {

                                if (y <= actor2.y + i && y > actor2.y - actor2.height - i && x - n3 < actor2.x + actor2.width && x >= actor2.x) {

                                    actor = actor2;
                                    n3 = x - actor2.x - actor2.width;
                                    n5 = actor2.x + actor2.width;
                                }

                            } else if (n4 == 1) {

                                // Diagonal directions accept any box in that quadrant whose
                                // Manhattan gap from the origin is below the current reach, so
                                // they test a wedge rather than a thin line.
                                if (x >= actor2.x && y > actor2.y - actor2.height && Math.max(x - actor2.x - actor2.width, 0) + Math.max(y - actor2.y, 0) < n3) {

                                    actor = actor2;
                                    n3 = Math.max(x - actor2.x - actor2.width, 0) + Math.max(y - actor2.y, 0);
                                    n5 = Math.min(actor2.x + actor2.width, x);
                                    n6 = Math.min(actor2.y, y);
                                }

                            } else if (n4 == 3) {

                                if (x < actor2.x + actor2.width && y > actor2.y - actor2.height && Math.max(actor2.x - x, 0) + Math.max(y - actor2.y, 0) < n3) {

                                    actor = actor2;
                                    n3 = Math.max(actor2.x - x, 0) + Math.max(y - actor2.y, 0);
                                    n5 = Math.max(actor2.x, x);
                                    n6 = Math.min(actor2.y, y);
                                }

                            } else if (n4 == 7) {

                                if (x >= actor2.x && y <= actor2.y && Math.max(x - actor2.x - actor2.width, 0) + Math.max(actor2.y - actor2.height - y, 0) < n3) {

                                    actor = actor2;
                                    n3 = Math.max(x - actor2.x - actor2.width, 0) + Math.max(actor2.y - actor2.height - y, 0);
                                    n5 = Math.min(actor2.x + actor2.width, x);
                                    n6 = Math.max(actor2.y - actor2.height, y);
                                }

                            } else if (n4 == 9) {

                                if (x < actor2.x + actor2.width && y <= actor2.y && Math.max(actor2.x - x, 0) + Math.max(actor2.y - actor2.height - y, 0) < n3) {

                                    actor = actor2;
                                    n3 = Math.max(actor2.x - x, 0) + Math.max(actor2.y - actor2.height - y, 0);
                                    n5 = Math.max(actor2.x, x);
                                    n6 = Math.max(actor2.y - actor2.height, y);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Query mode, which the AI uses to check for a clear shot at the player.
        if (b) {

            return actor;
        }

        // The melee check only counts characters of type 7 or below.
        if (weaponSlot == 3 && (actor == null || actor.kind != 0 || actor.type > 7)) {

            return null;
        }

        // Slot 1 shots burst at the end point whether or not they hit, with radius 12 and power
        // pushPower[1].
        if (weaponSlot == 1) {

            final Actor effect = new Actor();
            effect.initEffect(n5, n6, 0, 12);
            effect.drawEffect = 33;
            GameEngine.addSprite(effect, 2);
            effect.weaponSlot = 1;
            effect.explode(12);
        }

        if (actor != null) {

            if (weaponSlot == 0 || weaponSlot == 3) {

                // Direct hits add to knockback, so several in one frame stack.
                actor.knockback += pushPower[weaponSlot];
                actor.lastDirection = n4;

                if (weaponSlot == 0) {

                    wakeNeighbors(actor.x, actor.y);
                }

            } else if (weaponSlot == 2 || weaponSlot == 5) {

                // For projectiles this actor is the flying effect: it jumps to the hit point,
                // blows up with radius 30 and turns into the -6 burst.
                this.x = n5;
                this.y = n6;
                lift = 0;
                explode(30);
                type = -6;
                drawEffect = 33;
            }
            actor.hitType = weaponSlot;
        }

        // A player slot 5 shot moves the aim point above the target, or onto the end point, and
        // sets turnTimer 4 frames ahead.
        if (this == player && weaponSlot == 5) {

            if (actor != null) {

                player.targetX = actor.x + actor.width / 2;
                player.targetY = actor.y - actor.height / 2 - frameHeight(124) / 2 - 10;

            } else {

                player.targetX = n5;
                player.targetY = n6;
            }
            GameEngine.turnTimer = frame + 4;
        }

        return actor;
    }

    /**
     * Moves the box to (n, n2) with size n3 by n4, or with b true only tests whether that spot is
     * free. Outside play it just moves.
     */
    public final boolean moveTo(int n, int n2, final int n3, final int n4, final boolean b) {

        if (screenState != 20 && screenState != 21) {

            x = n;
            y = n2;
            return true;
        }
        // Up to 19 nearby actors are kept for the final overlap check; the last slot stays null so
        // the loop over them stops.
        final Actor[] array = new Actor[20];
        int n5 = 0;
        // Doubled centres avoid halving: n6 is twice the centre x, and n7 twice the centre y,
        // since y is the bottom. Boxes overlap when max(|2dx| - widths, |2dy| - heights) < 0; for
        // 15-wide boxes with centres 20 apart that is 40 - 30 = 10, so no overlap, but being under
        // 30 it is kept as a neighbour.
        int n6 = n * 2 + n3;
        int n7 = n2 * 2 - n4;
        // n8 counts corrections; a correction needed after another one fails the move.
        int n8 = 0;

        if (n < 0) {

            if (b) {

                return false;
            }
            ++n8;
            n = 0;
        }

        if (n + n3 > GameEngine.mapWidth) {

            if (b) {

                return false;
            }
            ++n8;
            n = GameEngine.mapWidth - n3;
        }

        // The top limit is 15 below minScrollY, or 120 on level 7 in mode 0 for everything but the
        // type 12 character.
        int n9 = GameEngine.minScrollY + 15;

        if (screenState == 21 && GameEngine.gameMode == 0 && GameScreen.currentLevel == 7 && (kind != 0 || type != 12)) {

            n9 = 120;
        }

        if (n2 - n4 + 1 < n9) {

            if (b) {

                return false;
            }
            ++n8;
            n2 = n9 + n4 - 1;
        }
        int height = GameEngine.mapHeight;

        // The player is also kept above the bottom of the map image.
        if (this == player) {

            height = Math.min(GameEngine.clipTop + GameEngine.mapImage.getHeight(), height);
        }

        if (n2 >= height) {

            if (b) {

                return false;
            }
            ++n8;
            n2 = height - 1;
        }

        for (int i = grid.length - 1; i >= 3; --i) {

            if (grid[i] != null) {

                for (int j = 0; j < grid[i].length && grid[i][j] != null; ++j) {

                    final Actor actor = grid[i][j];
                    // In test mode the player never blocks.
                    if (actor != this && (actor != player || !b)) {

                        final int max = Math.max(Math.abs(n6 - actor.x * 2 - actor.width) - n3 - actor.width, Math.abs(n7 - actor.y * 2 + actor.height) - n4 - actor.height);

                        if (max < 30 && n5 < array.length - 1) {

                            array[n5] = grid[i][j];
                            ++n5;

                            if (max < 0) {

                                if (b && (kind != 0 || type <= 7 || actor != player)) {

                                    return false;
                                }

                                // Touching a type 9 object hurts a character by 1 each time.
                                if (kind == 0 && actor.kind == 1 && actor.type == 9) {

                                    ++knockback;
                                }

                                // Characters of type 9 and up hurt the player by 1 on contact, as
                                // a contact hit.
                                if (kind == 0 && type >= 9 && actor == player && !b) {

                                    ++player.knockback;
                                    player.hitType = 0;
                                }

                                if (n8 != 0) {

                                    return false;
                                }
                                ++n8;
                                final int n10 = n6 - actor.x * 2 - actor.width;
                                final int n11 = n7 - actor.y * 2 + actor.height;

                                // Pushes out along the axis with less overlap, moving up or down,
                                // or left or right, to sit against the other box.
                                if (Math.abs(n10) - n3 - actor.width < Math.abs(n11) - n4 - actor.height) {

                                    if (n11 <= 0) {

                                        n2 = actor.y - actor.height;

                                    } else {

                                        n2 = actor.y + n4;
                                    }
                                    n7 = n2 * 2 - n4;

                                } else {

                                    if (n10 <= 0) {

                                        n = actor.x - n3;

                                    } else {

                                        n = actor.x + actor.width;
                                    }
                                    n6 = n * 2 + n3;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (b) {

            return true;
        }

        // After any correction the final spot is checked again against the bounds and every kept
        // neighbour.
        if (n8 > 0) {

            if (n < 0 || n + n3 > GameEngine.mapWidth || n2 - n4 + 1 < n9 || n2 >= height) {

                return false;
            }

            for (int k = 0; k < array.length && array[k] != null; ++k) {

                final Actor actor2 = array[k];
                if (Math.max(Math.abs(n6 - actor2.x * 2 - actor2.width) - n3 - actor2.width, Math.abs(n7 - actor2.y * 2 + actor2.height) - n4 - actor2.height) < 0) {

                    return false;
                }
            }
        }
        x = n;
        y = n2;
        width = n3;
        this.height = n4;

        // Row 1 holds pickups. Only the player picks them up, except type 15, which is set off by
        // anyone touching it.
        if (grid[1] != null) {

            for (int l = 0; l < grid[1].length && grid[1][l] != null; ++l) {

                final Actor actor3 = grid[1][l];
                if (this == player || actor3.type == 15) {

                    if (Math.max(Math.abs(n6 - actor3.x * 2 - actor3.width) - n3 - actor3.width, Math.abs(n7 - actor3.y * 2 + actor3.height) - n4 - actor3.height) < 0) {

                        actor3.pickup();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Applies a pickup's effect to the player. Nothing happens while the player is down. Ammo
     * pickups switch to the new slot only when it is higher and was empty, and they cap at 24 for
     * slot 1 and 12 for slot 2.
     */
    private final void pickup() {

        if (player.hp <= 0) {

            return;
        }
        dead = true;
        int n = -1;

        switch (type) {

            case 10: {

                // Heals 10, capped at the player type's starting hp.
                player.hp = Math.min(player.hp + 10, maxHp[player.type]);
                GameEngine.hudDirtyBar = true;
                break;
            }

            case 11: {

                n = 1;
                break;
            }

            case 12: {

                n = 2;
                break;
            }

            // Type 15 blows up on touch, with radius 15 and slot 2 power.
            case 15: {

                weaponSlot = 2;
                explode(15);
                final Actor effect = new Actor();
                effect.initEffect(x + width / 2, y - height / 2, 0, 8);
                effect.drawEffect = 33;
                GameEngine.addSprite(effect, 2);
                break;
            }

            case 29:
            case 30: {

                GameEngine.score += 1000;
                GameEngine.messageFade = 10;
                requestSound(4);
                final Actor effect2 = new Actor();
                effect2.initEffect(player.x + player.width / 2, player.y - player.height / 2, 40, -4);
                effect2.hp = 10;
                GameEngine.addSprite(effect2, 2);
                break;
            }

            case 32: {

                GameEngine.credits += 50;
                final Actor effect3 = new Actor();
                effect3.initEffect(player.x + player.width / 2, player.y - player.height / 2, 40, -5);
                effect3.hp = 10;
                GameEngine.addSprite(effect3, 2);
                break;
            }
        }

        if (n >= 0) {

            if (GameScreen.currentLevel == 0) {

                GameEngine.unlockHint(27);
            }
            GameEngine.hudDirtyRight = true;

            if (n > player.weaponSlot && player.ammo[n] == 0) {

                player.weaponSlot = n;
                player.type = 1 + n;
                helpTimer = 0;
            }

            if (n == 1) {

                // Slot 1 gains 8 up to 24, slot 2 gains 4 up to 12, so a slot 1 pickup at 20 gives
                // 24.
                player.ammo[n] = Math.min(player.ammo[n] + 8, 24);

            } else {

                player.ammo[n] = Math.min(player.ammo[n] + 4, 12);
            }
        }
    }

    /**
     * Chooses a direction (1 to 9, or -1 for none) and a fire flag for a non-player character.
     * Types 10 and 12 follow fixed patrol logic, and others chase or flee the player using moveTo
     * tests.
     */
    private final int[] decideAi() {

        if (player.dead) {

            return new int[]{-1, 0};
        }

        int n = -1;
        boolean b = false;

        // Type 10 walks left 5 pixels a frame while it can. When blocked, it releases a type 5
        // character at its right edge every 20 frames while charges remain; negative charges keep
        // it idle.
        if (type == 10) {

            if (charges < 0) {

                return new int[]{-1, 0};
            }

            if (moveTo(x - 5, y, width, height, true)) {

                return new int[]{4, 0};
            }

            if (charges > 0) {

                if (cooldown <= 0) {

                    final Actor actor = new Actor();
                    actor.init(x + width, y, 5);

                    if (actor.moveTo(x + width, y, actor.width, actor.height, false)) {

                        --charges;
                        cooldown = 20;
                        GameEngine.addSprite(actor, 4);
                    }

                } else {

                    --cooldown;
                }
            }

            return new int[]{-1, 0};
        }

        // Type 12 paces left or right by the parity of its walk move (2 left, 3 right) and turns
        // when blocked. It fires when its muzzle is within 20 pixels of the player's horizontal
        // span.
        if (type == 12) {

            int n2;

            if (moveFrame % 2 == 0) {

                if (moveTo(x - 3, y, width, height, true)) {

                    n2 = 4;

                } else {

                    n2 = 6;
                }

            } else if (moveTo(x + 3, y, width, height, true)) {

                n2 = 6;

            } else {

                n2 = 4;
            }
            final int[] origin = shotOrigin();
            final int n3 = 20;

            if (origin[0] > player.x - n3 && origin[0] < player.x + player.width + n3 && player.hp > 0) {

                b = true;
            }

            return new int[]{n2, (b ? 1 : 0)};
        }

        // An idle character of type 7 or less wanders in a random direction about once in 50
        // frames, then may wake.
        if (!active) {

            if (type <= 7 && randomInt(50) == 0) {

                n = 1 + randomInt(9);

                if (n == 5) {

                    n = -1;
                }
            }
            updateAiState();
            return new int[]{n, (b ? 1 : 0)};
        }
        // n4, n5 point from this box's centre to the player's. n6 recovers the current walking
        // direction by undoing the 8 + index packing: move 12 gives 5, then 6.
        int n4 = player.x + player.width / 2 - x - width / 2;
        int n5 = player.y - player.height / 2 - y + height / 2;
        int n6 = -1;

        if (moveFrame >= 8 && moveFrame < 8 + frameCount[charIndex]) {

            n6 = 1 + moveFrame - 8;

            if (n6 > 4) {

                ++n6;
            }
        }

        if (type != 6) {

            if (type == 9) {

                range[weaponSlot] = 90;
            }

            // Sightings that fire count aiTimer down from 9 to 0, giving ten shots. From -1 the
            // character runs away from the player for 30 frames before aiTimer resets to 10.
            if (aiTimer >= 0) {

                if (aiTimer == 10) {

                    --aiTimer;
                    n6 = -1;

                } else {

                    if (findTarget(shotOrigin(), range[weaponSlot], true) == player) {

                        b = true;
                        --aiTimer;
                    }
                }

            } else {

                n6 = -1;
                n4 = -n4;
                n5 = -n5;
                --aiTimer;

                if (aiTimer < -30) {

                    aiTimer = 10;
                }
            }

        } else if (Math.abs(n4) + Math.abs(n5) < (width + height + player.width + player.height) / 2 + 3) {

            // Type 6 does not shoot. When its box comes within about 3 pixels of the player's, it
            // takes 1 contact damage, which kills a type 6 with 1 hp and sets off its blast.
            knockback = 1;
            hitType = 0;
        }

        // array[d] scores direction d. A value of 2 means toward the player, -2 away, and ±1 means
        // continuing the current move, while -1 is the default for odd slots.
        final int[] array = new int[10];

        for (int i = 1; i < 10; i += 2) {

            array[i] = -1;
        }
        final int n7 = 3;// dead zone before moving along an axis

        int n8;

        if (n4 < -n7) {

            n8 = -2;

        } else if (n4 > n7) {

            n8 = 2;

        } else {

            n8 = 0;
        }

        // If the current walk has a horizontal part and the player is not clearly that way, that
        // part scores 1, marking it as the way to keep going.
        if (n6 > 0 && frameCount[charIndex] != 2 && (n6 - 1) % 3 - 1 != 0 && n8 != 2 * ((n6 - 1) % 3 - 1)) {

            n8 = (n6 - 1) % 3 - 1;
        }

        if (n8 != 0) {

            array[4] = -n8;
            array[6] = n8;
        }

        if (frameCount[charIndex] != 2) {

            int n9;

            if (n5 < -n7) {

                n9 = -2;

            } else if (n5 > n7) {

                n9 = 2;

            } else {

                n9 = 0;
            }

            if (n6 > 0 && (n6 - 1) / 3 - 1 != 0 && n9 != 2 * ((n6 - 1) / 3 - 1)) {

                n9 = (n6 - 1) / 3 - 1;
            }

            if (n9 != 0) {

                array[2] = -n9;
                array[8] = n9;
            }
        }

        // Combines the directions toward the player that moveTo allows. For example, right (6) and
        // down (8) give 5 + 1 + 3 = 9, down-right. When none is allowed, it tries the continuing
        // direction, then any neutral one.
        if (!b) {

            n = 5;
            final int n11 = 5;

            for (int j = 2; j < 9; j += 2) {

                if (array[j] == 2) {

                    if (!moveTo(x + n11 * ((j - 1) % 3 - 1), y + n11 * ((j - 1) / 3 - 1), width, height, true)) {

                        array[j] = -1;

                    } else {

                        n += j - 5;
                    }
                }
            }

            // When no step toward the player is free, the first free continuing direction is
            // taken, then the first free neutral one. If none is free, n ends at 10 and becomes -1
            // below.
            if (n == 5 && frameCount[charIndex] != 2) {

                for (n = 2; n <= 8 && (array[n] != 1 || !moveTo(x + n11 * ((n - 1) % 3 - 1), y + n11 * ((n - 1) / 3 - 1), width, height, true)); n += 2) {}

                if (n > 8) {

                    for (n = 2; n <= 8 && (array[n] != 0 || !moveTo(x + n11 * ((n - 1) % 3 - 1), y + n11 * ((n - 1) / 3 - 1), width, height, true)); n += 2) {}
                }

            } else if (!moveTo(x + n11 * ((n - 1) % 3 - 1), y + n11 * ((n - 1) / 3 - 1), width, height, true)) {

                // When the combined step is blocked, the character falls back to its current walk
                // if that leads toward the player, else to the first direction toward the player;
                // one exists because n is not 5.
                if (n6 >= 0 && array[n6] == 2) {

                    n = n6;

                } else {

                    n = 2;

                    while (array[n] != 2) {

                        n += 2;
                    }
                }
            }
        }

        if (n > 9 || n == 5) {

            n = -1;
        }

        // Type 7 holds fire until aiTimer falls to 9 - Settings.type7AimTime.
        if (b && type == 7 && aiTimer > 9 - Settings.type7AimTime) {

            // Each sighting still lowers aiTimer, so with an aim time of 3 the first two sightings
            // stay silent and the third fires.
            b = false;
        }
        return new int[]{n, (b ? 1 : 0)};
    }

    /**
     * Wakes an idle character when the player is within 100 pixels (Manhattan) and on the side it
     * faces. Mode 1 and type 6 are always awake.
     */
    private final void updateAiState() {

        if (GameEngine.gameMode == 1 || type == 6) {

            active = true;
        }

        if (active) {

            return;
        }

        if (Math.abs(x + width / 2 - player.x - player.width / 2) + Math.abs(y - height / 2 - player.y + player.height / 2) > 100) {

            return;
        }

        // Facings 1 to 3 look up and 7 to 9 down, so the player must be above or below; 4 and 6
        // need the player to the left or right.
        if (facing < 4) {

            active = (player.y < y);

        } else if (facing == 4) {

            active = (player.x < x);

        } else if (facing == 6) {

            active = (player.x > x);

        } else {

            active = (player.y > y);
        }
    }

    /**
     * Wakes every character in row 4 and types 5 and 6 in row 3, except in mode 1, where
     * updateAiState keeps everything awake anyway.
     */
    private static void wakeNeighbors(final int n, final int n2) {

        if (GameEngine.gameMode == 1) {

            return;
        }

        if (grid[4] != null) {

            for (int i = 0; i < grid[4].length && grid[4][i] != null; ++i) {

                grid[4][i].active = true;
            }
        }

        if (grid[3] != null) {

            for (int j = 0; j < grid[3].length && grid[3][j] != null; ++j) {

                if (grid[3][j].type == 6 || grid[3][j].type == 5) {

                    grid[3][j].active = true;
                }
            }
        }
    }

    private final void updateEffect() {

        // Projectile types 0 to 7 map back to directions by adding 1, or 2 from 4 up, so 7 becomes
        // 9. Each frame the projectile checks for a hit over its next step, then moves toward its
        // target.
        if (type >= 0 && type < 8) {

            final Actor target = findTarget(new int[]{x, y, lift, type + ((type < 4) ? 1 : 2)}, Math.min(remainingDistance, moveSpeed), false);

            if (target == null) {

                final int abs = Math.abs(targetX - x) + Math.abs(targetY - y);

                if (abs <= moveSpeed) {

                    x = targetX;
                    y = targetY;
                    lift = 0;
                    remainingDistance = 0;

                } else {

                    // Each axis moves its share of moveSpeed along the Manhattan distance, and
                    // lift shrinks by the same share so it lands on the target: 30 pixels right at
                    // speed 5 moves x by 5, and a lift of 14 drops by 14 * 5 / 30 = 2.
                    x += 1 * ((targetX - x) * moveSpeed) / abs;
                    y += 1 * ((targetY - y) * moveSpeed) / abs;
                    lift -= 1 * (lift * moveSpeed) / Math.min(abs, remainingDistance);
                    remainingDistance -= moveSpeed;
                }

                // It bursts on reaching the target or running out of range.
                if (remainingDistance <= 0) {

                    explode(30);
                    type = -6;
                    lift = 0;
                    drawEffect = 33;
                }
            }
            ++moveSpeed;
        }

        // Type 38 leaves a type 43 effect at its spot every frame.
        if (type == 38) {

            final Actor effect = new Actor();
            effect.initEffect(x, y, 0, 43);
            effect.drawEffect = 3;
            GameEngine.addSprite(effect, 6);
        }
    }

    private final void updateObject() {

        // Spawner objects of types 5 and 6 release a type 5 character below them, 46 pixels in
        // from the left edge, every 70 frames while active and unbroken. They release at most 5 in
        // all, and only when the spot is free.
        if ((type == 6 || type == 5) && charges < 5 && active && hp > 0 && cooldown <= 0) {

            final Actor actor = new Actor();
            actor.init(x, y, 5);

            final int n = x + 46 - actor.width / 2;

            if (actor.moveTo(n, y + actor.height, actor.width, actor.height, true)) {

                actor.x = n;
                actor.y = y + actor.height;
                ++charges;
                cooldown = 70;
                GameEngine.addSprite(actor, 4);
            }
        }

        // Type 14 blows up once a hit has set lastDirection.
        if (type == 14 && lastDirection > 0) {

            dead = true;
            weaponSlot = 2;
            explode(15);
            final Actor effect = new Actor();
            effect.initEffect(x + width / 2, y - height / 2, 0, 8);
            effect.drawEffect = 33;
            GameEngine.addSprite(effect, 2);
        }

        // Types 29 and 30 swap every 5 frames, offset by x so that neighbours differ, and add a
        // type -3 label every 50 frames.
        if (type == 29 || type == 30) {

            type = 29 + (x + frame) / 5 % 2;

            if (frame % 50 == 0) {

                final Actor effect2 = new Actor();
                effect2.initEffect(x + width / 2, y - height / 2, 40, -3);
                effect2.hp = 5;
                GameEngine.addSprite(effect2, 2);
            }
        }
    }

    public final void onKey(final int n) {

        lastKey = n;
    }

    public final void onHide() {

        // Hiding drops the held key so nothing repeats later.
        lastKey = 0;
    }

    /**
     * Draws by kind, offset by the scroll position; dead actors are not drawn.
     */
    public final void onPaint(final Graphics graphics) {

        if (dead) {

            return;
        }

        // Debug mode draws only the box outline: bottom edge, top edge, top raised by
        // shadowHeight, and both sides.
        if (debug) {

            graphics.setColor(0);
            graphics.drawLine(x - GameEngine.scrollX, y - GameEngine.scrollY, x + width - 1 - GameEngine.scrollX, y - GameEngine.scrollY);
            graphics.drawLine(x - GameEngine.scrollX, y - height - GameEngine.scrollY, x + width - 1 - GameEngine.scrollX, y - height - GameEngine.scrollY);
            graphics.drawLine(x - GameEngine.scrollX, y - height - shadowHeight - GameEngine.scrollY, x + width - 1 - GameEngine.scrollX, y - height - shadowHeight - GameEngine.scrollY);
            graphics.drawLine(x - GameEngine.scrollX, y - GameEngine.scrollY, x - GameEngine.scrollX, y - height - shadowHeight - GameEngine.scrollY);
            graphics.drawLine(x + width - 1 - GameEngine.scrollX, y - GameEngine.scrollY, x + width - 1 - GameEngine.scrollX, y - height - shadowHeight - GameEngine.scrollY);
            return;
        }

        if (kind == 0) {

            int n = 0;
            int n2 = 0;
            int i = 0;
            int j = 0;
            int n3 = 0;

            // A broken type 12 sinks. Below hp -20 drawing is clipped above y and shifted down by
            // a tenth of frame 224's height per frame, so at hp -25 it is halfway down.
            if (hp < -20 && type == 12) {

                n = graphics.getClipX();
                n2 = graphics.getClipY();
                i = graphics.getClipWidth();
                j = graphics.getClipHeight();
                n3 = (-20 - hp) * frameHeight(224) / 10;
                graphics.clipRect(0, 0, screenWidth, y - GameEngine.scrollY);
            }

            // Layout 2 types draw their single frame alone; others draw the body and then the
            // type's overlay on top.
            if (layout[charIndex] == 2) {
                drawCharFrame(graphics, charIndex, charMoves[charIndex][moveFrame][animFrame * 3], x - GameEngine.scrollX, y - GameEngine.scrollY, 36);
            } else {
                drawCharFrame(graphics, charIndex, charMoves[charIndex][moveFrame][animFrame * 3], x - GameEngine.scrollX, y - GameEngine.scrollY + n3, 20);
            }

            int n4 = x - GameEngine.scrollX;
            int n5 = y - GameEngine.scrollY;

            if (layout[charIndex] != 2) {
                // A contact hit in the last two frames jitters the overlay, and types below 5 bob
                // by a pixel every 4 frames.
                if (lastHitFrame > frame - 2 && hitType == 0 && type != 9) {

                    n4 += randomInt(2);
                    n5 += frame % 2;
                }

                if (type < 5 && frame / 4 % 2 == 0) {
                    ++n5;
                }
                // Picks the overlay frame for the facing with the same mapping as shotOrigin;
                // attackFlag adds a full row to show the firing frame.
                int n6 = facing;

                if (type == 12) {

                    n6 = moveFrame % 2;

                } else if (frameCount[type] == 8) {

                    if (n6 >= 6) {

                        n6 -= 2;

                    } else {

                        --n6;
                    }

                } else if (frameCount[type] == 4) {

                    if (n6 < 4) {

                        n6 = 0;

                    } else if (n6 == 4) {

                        n6 = 3;

                    } else if (n6 == 6) {

                        n6 = 1;

                    } else {

                        n6 = 2;
                    }

                } else {

                    n6 = 0;
                }
                drawCharFrame(graphics, type, attackFlag * frameCount[type] + n6, n4, n5 + n3, 36);
            }

            final int n7 = x - GameEngine.scrollX;
            final int n8 = y - GameEngine.scrollY;

            // The player shows the combo label for 20 frames from hitTime, rising a pixel each
            // frame. It is drawn twice, one pixel apart, and in a large bold font for the second
            // half.
            if (this == player && hp > 0 && flashTimer > 0 && (screenState == 21 || screenState == 20)) {

                final int n9 = 20;

                if (hitTime + n9 > frame) {

                    if (screenState == 21) {

                        if (hitTime + n9 / 2 < frame) {

                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        }
                        graphics.setColor(GameEngine.alertColors[GameEngine.levelType]);
                        graphics.drawString(getLabel(15), n7 + width / 2 - GameEngine.scrollX + 1, n8 - frame + hitTime - 30, 33);
                        graphics.setColor(GameEngine.textColors[GameEngine.levelType]);
                        graphics.drawString(getLabel(15), n7 + width / 2 - GameEngine.scrollX, n8 - frame + hitTime - 30, 33);
                        graphics.setFont(font);

                    } else if (screenState == 20) {

                        if (hitTime + n9 / 2 < frame) {

                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        }
                        graphics.setColor(GameEngine.alertColors[GameEngine.levelType]);
                        graphics.drawString(getLabel(15), n7 + width / 2 - GameEngine.scrollX + 1, n8 - frame + hitTime - lift - GameEngine.scrollY + 1 - 30, 33);
                        graphics.setColor(GameEngine.textColors[GameEngine.levelType]);
                        graphics.drawString(getLabel(15), n7 + width / 2 - GameEngine.scrollX, n8 - frame + hitTime - lift - GameEngine.scrollY - 30, 33);
                        graphics.setFont(font);
                    }
                }
            }

            // Characters above type 7 spark when a contact hit came from above within the last two
            // frames.
            if (type > 7 && lastHitFrame > frame - 2 && lastDirection > 0 && lastDirection < 4 && hitType == 0) {

                graphics.setColor(16755370);
                graphics.fillRect(n7 + width / 4 + randomInt(width / 2), n8 - 30 - randomInt(8), 2, 2);
            }

            // Restores the clip saved for the sinking type 12.
            if (n3 > 0) {

                graphics.setClip(n, n2, i, j);
            }

        } else if (kind == 1) {

            // Objects are not drawn into GameEngine.mapGraphics. A breakable object being hit is
            // drawn 1 pixel higher, and type 32 shows frame 207 one frame in six and 208
            // otherwise.
            if (graphics != GameEngine.mapGraphics) {

                if (type == 32) {

                    drawFrame(graphics, 174 + (type + ((frame % 6 == 5) ? 1 : 2)), x - GameEngine.scrollX - ((objectInfo[type] == null) ? 0 : objectInfo[type][0]), y - GameEngine.scrollY - ((objectInfo[type] != null && objectInfo[type][3] != type && knockback != 0) ? 1 : 0), 36);

                } else {

                    drawFrame(graphics, 174 + type, x - GameEngine.scrollX - ((objectInfo[type] == null) ? 0 : objectInfo[type][0]), y - GameEngine.scrollY - ((objectInfo[type] != null && objectInfo[type][3] != type && knockback != 0) ? 1 : 0), 36);
                }

                if (type == 15 && frame / 4 % 2 == 0) {

                    graphics.setColor(16711680);
                    graphics.fillRect(x - GameEngine.scrollX + 4, y - GameEngine.scrollY - 6, 3, 1);
                }
            }

        } else if (kind == 2) {

            // Below the ground line a thrown sprite is clipped at y, so it seems to sink out of
            // view.
            if (type == -1) {

                if (lift < 0) {

                    final int clipX = graphics.getClipX();
                    final int clipY = graphics.getClipY();
                    final int clipWidth = graphics.getClipWidth();
                    final int clipHeight = graphics.getClipHeight();
                    graphics.clipRect(0, 0, screenWidth, y - GameEngine.scrollY);
                    drawFrame(graphics, animFrame, x - GameEngine.scrollX, y - lift - GameEngine.scrollY, drawEffect);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);

                } else {

                    drawFrame(graphics, animFrame, x - GameEngine.scrollX, y - lift - GameEngine.scrollY, drawEffect);
                }

            } else if (type == -2) {

                // Labels are black, turn dark red below 6 frames left, then red below 3.
                if (hp < 3) {

                    graphics.setColor(16711680);

                } else if (hp < 6) {

                    graphics.setColor(5570560);

                } else {

                    graphics.setColor(0);
                }
                graphics.drawString("x" + animFrame, x - GameEngine.scrollX, y - lift - GameEngine.scrollY, 33);

            } else if (type == -4 || type == -3 || type == -5) {

                if (hp < 3) {

                    graphics.setColor(16711680);

                } else if (hp < 6) {

                    graphics.setColor(5570560);

                } else {

                    graphics.setColor(0);
                }
                // Types -3, -4 and -5 show labels 16, 17 and 18.
                graphics.drawString(getLabel(16 - type - 3), x - GameEngine.scrollX, y - lift - GameEngine.scrollY, 33);

            } else if (type == -6) {

                // The burst draws a centre and rings 12 and 24 pixels out in eight directions,
                // with diagonals scaled by 72 / 100. Each ring starts 2 frames after the one
                // inside it and shows for 4 frames: at animFrame 3 the centre shows its fourth
                // frame and the inner ring its second, while the outer ring has not started.
                final int n11 = 12;
                final int n12 = 4;
                final int n13 = 2;

                for (int k = 2; k >= 1; --k) {

                    final int n14 = 12 + animFrame - n13 * k;
                    if (animFrame - n13 * Math.abs(k) >= 0 && animFrame - n13 * Math.abs(k) < n12) {

                        drawFrame(graphics, 125 + n14, x - GameEngine.scrollX, y - lift - GameEngine.scrollY - k * n11, 3);
                        drawFrame(graphics, 125 + n14, x - GameEngine.scrollX - k * n11 * 72 / 100, y - lift - GameEngine.scrollY - k * n11 * 72 / 100, 3);
                        drawFrame(graphics, 125 + n14, x - GameEngine.scrollX + k * n11 * 72 / 100, y - lift - GameEngine.scrollY - k * n11 * 72 / 100, 3);
                    }
                }

                for (int l = 2; l >= -2; --l) {

                    final int n15 = 12 + animFrame - n13 * Math.abs(l);
                    if (animFrame - n13 * Math.abs(l) >= 0 && animFrame - n13 * Math.abs(l) < n12) {

                        drawFrame(graphics, 125 + n15, x - GameEngine.scrollX + l * n11, y - lift - GameEngine.scrollY, 3);
                    }
                }

                for (int n16 = 1; n16 <= 2; ++n16) {

                    final int n17 = 12 + animFrame - n13 * n16;
                    if (animFrame - n13 * Math.abs(n16) >= 0 && animFrame - n13 * Math.abs(n16) < n12) {

                        drawFrame(graphics, 125 + n17, x - GameEngine.scrollX - n16 * n11 * 72 / 100, y - lift - GameEngine.scrollY + n16 * n11 * 72 / 100, 3);
                        drawFrame(graphics, 125 + n17, x - GameEngine.scrollX + n16 * n11 * 72 / 100, y - lift - GameEngine.scrollY + n16 * n11 * 72 / 100, 3);
                        drawFrame(graphics, 125 + n17, x - GameEngine.scrollX, y - lift - GameEngine.scrollY + n16 * n11, 3);
                    }
                }

            } else {

                drawFrame(graphics, 125 + type, x - GameEngine.scrollX, y - lift - GameEngine.scrollY, drawEffect);
            }
        }

        if (kind == 1 || kind == 0) {

            if (hp < 0) {

                // debris particles while the actor or object is breaking apart
                final int n19 = (kind == 1) ? frameHeight(174 + type) : frameHeight(frameBase[charIndex]);

                // Debris sits on a 17 pixel grid over the frame. A cell appears once (width +
                // height) * -hp / 8 exceeds its distance from the centre, so pieces spread outward
                // as hp falls.
                for (int n18 = n19 - 8; n18 >= 0; n18 -= 17) {

                    for (int n20 = Math.max(0, width - 8); n20 >= 0; n20 -= 17) {

                        final int n21 = (width + n19) * hp / -8 - Math.abs(n18 - n19 / 2) - Math.abs(n20 - width / 2) - n20 % 3 - n18 % 2;

                        if (n21 >= 0) {

                            drawFrame(graphics, 137 + n21 % 4, x + n20 - GameEngine.scrollX + (n20 + n21 / 4) % 17 - 8, y - n18 - GameEngine.scrollY + (n18 + n20 + n21 / 4) % 17 - 8, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads char_frames.bin once: a row count, then per row a frame count, and per frame 2 signed
     * bytes for layout 0 rows or 4 for others. Errors are printed and leave the table partly
     * filled.
     */
    public static void loadFrames() {

        if (charFrames != null) {

            return;
        }

        try {

            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Application.readResource("char_frames.bin")));
            charFrames = new int[dataInputStream.readByte()][][];

            for (int i = 0; i < charFrames.length; ++i) {

                charFrames[i] = new int[dataInputStream.readByte()][];

                for (int j = 0; j < charFrames[i].length; ++j) {

                    int n = 4;

                    if (layout[i] == 0) {

                        n = 2;
                    }
                    charFrames[i][j] = new int[n];

                    for (int k = 0; k < charFrames[i][j].length; ++k) {

                        charFrames[i][j][k] = dataInputStream.readByte();
                    }
                }
            }

        } catch (Exception ex) {

            System.out.println("Wrong input for frames: " + ex);
        }
    }

    /**
     * Reads exactly 44 rows: a next type, then x shift, y shift and duration when it is 0 or more,
     * or a single byte into index 1 when it is negative. Errors are ignored.
     */
    public static void loadEffects() {

        if (effects != null) {

            return;
        }

        try {

            byte[] data = Application.readResource("effects.bin");
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            effects = new int[44][];

            for (int i = 0; i < effects.length; ++i) {

                effects[i] = new int[4];
                effects[i][0] = dataInputStream.readByte();

                if (effects[i][0] >= 0) {

                    for (int j = 1; j < 4; ++j) {

                        effects[i][j] = dataInputStream.readByte();
                    }

                } else {

                    effects[i][1] = dataInputStream.readByte();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * A row of length 0 stays null, and row 13 is cleared after loading, so those types take their
     * box from their frame size.
     */
    public static void loadObjects() {

        if (objectInfo != null) {

            return;
        }

        try {

            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Application.readResource("objects_info.bin")));
            objectInfo = new int[dataInputStream.readByte()][];

            for (int i = 0; i < objectInfo.length; ++i) {

                final byte byte1 = dataInputStream.readByte();

                if (byte1 > 0) {

                    objectInfo[i] = new int[byte1];

                    for (int j = 0; j < objectInfo[i].length; ++j) {

                        objectInfo[i][j] = dataInputStream.readByte();
                    }
                }
            }
            objectInfo[13] = null;

        } catch (Exception ex) {
        }
    }

    /**
     * Same scheme: rows, moves per row, then a length and that many bytes, with length 0 leaving
     * the move null.
     */
    public static void loadMoves() {

        if (charMoves != null) {

            return;
        }

        try {

            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Application.readResource("char_moves.bin")));
            charMoves = new int[dataInputStream.readByte()][][];

            for (int i = 0; i < charMoves.length; ++i) {

                charMoves[i] = new int[dataInputStream.readByte()][];

                for (int j = 0; j < charMoves[i].length; ++j) {

                    final byte byte1 = dataInputStream.readByte();

                    if (byte1 > 0) {

                        charMoves[i][j] = new int[byte1];

                        for (int k = 0; k < charMoves[i][j].length; ++k) {

                            charMoves[i][j][k] = dataInputStream.readByte();
                        }
                    }
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Reads one map entry: kind, type and x as a byte taken as 0 to 255, with y from
     * GameEngine.nextRowY. Types 5 and 7 add an active flag and type 10 a charges byte, applied
     * only when 0 or less so positive values keep the default 6. Placed characters face down.
     */
    public final void readState(final DataInputStream dataInputStream) throws Exception {

        kind = dataInputStream.readByte();
        type = dataInputStream.readByte();
        x = dataInputStream.readByte();
        y = GameEngine.nextRowY;

        if (x < 0) {

            x += 256;
        }

        if (kind == 0) {

            init(x, y, type);

            if (type == 7 || type == 5) {

                active = dataInputStream.readBoolean();
            }

            if (kind == 0 && type == 10) {

                final byte byte1 = dataInputStream.readByte();

                if (byte1 <= 0) {

                    charges = byte1;
                }
            }
            facing = 8;

        } else {

            initObject(x, y, type);
        }
    }

    /**
     * Draws frame n2 of row n, doing nothing for indexes past the loaded table. Rows whose layout
     * is not 2 are shifted 3 right and 14 up, the same offsets shotOrigin adds.
     */
    public static void drawCharFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {

        if (charFrames == null || n >= charFrames.length || n2 >= charFrames[n].length) {

            return;
        }

        if (layout[n] != 2) {

            drawFrame(graphics, frameBase[n] + n2, n3 + 3 + charFrames[n][n2][0], n4 - 14 + charFrames[n][n2][1], n5);

        } else {

            drawFrame(graphics, frameBase[n] + n2, n3 + charFrames[n][n2][0], n4 + charFrames[n][n2][1], n5);
        }
    }
}
