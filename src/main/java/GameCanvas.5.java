import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    // region 字段声明
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int charsPerPage = (310 - fontHeight) / (fontHeight + 1);
    int pageCount;
    int bodyPageCount;
    public static Timers timer = null;
    public static boolean effectOn = false;
    public static final int EFFECT_HIT = 20;
    public static int gameState = 0;
    public static final int EFFECT_NONE = 0;
    public static final int STATE_PAUSE = 6;
    public static final int frameCount = 12;
    public static int maxSpells = 3;
    public static int attackPhase = 0;
    public static int damage = 10;
    public static int hitScore = 10;
    public static TileMap level;
    public boolean active = false;
    private boolean quitRequested = false;
    public static int stage = 3;
    public static final int visibleTimer = 18;
    private String[] pageLines;
    private String[] bodyLines;
    private int menuIndex = 0;
    private int frame = 0;
    private int choiceIndex = 0;
    private int pageIndex = 0;
    private int confirmPending = 0;
    public static int comboCount3 = 0;
    String menuLabel = "\u041c\u0435\u043d\u044e";
    private String[] menuItems = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u041f\u043e\u043c\u043e\u0449\u044c", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            "\u041c\u0435\u043d\u044e"};
    private int optionIndex = 0;
    int tick = 0;
    public final int canvasWidth;
    public boolean controlsEnabled;
    public int jumpVelocity;
    private boolean savedControlsEnabled;
    private Image logoImage;
    private Image fireballImage;
    private int itemCount;
    private Image bgImage;
    public static int levelIndex = 0;
    public boolean bossActive;
    public static String resourcePrefix = "bm1";
    public static boolean paused = false;
    public static int tickCount = 0;
    public static int damageTaken = 0;
    public static final int LAYER_COUNT = 4;
    public static int animTimer = 0;
    public static int lives = 5;
    public static int score = 0;
    public static int healthA = 100;
    public static int energyBar = 100;
    public static boolean gameOver = false;
    public static int quakeTimer = 0;
    public static boolean quakeActive = false;
    public static int bossHealth2 = 0;
    public static int flashX = 0;
    public static int flashY = 0;
    public int[][] dropTypes;
    private final int canvasHeight;
    // per drop slot: [0] spawn anim, [1] pickup anim, [2] drop type, [3] start y,
    // [4] vertical speed, [5] state (0 none, 1 falling, 2 landed, 3 picked up), [6] rising flag
    public int[][] dropStates;
    public int companionState;
    public static boolean fallPeak;
    public static boolean falling;
    public static int fallStart;
    public static int gameMode = 2;
    public static int resultMode = 0;
    public static boolean debugMode = false;
    public static int fallSpeed = 1;
    private static int debugLevel = 0;
    private static final int KEY_BACK = -7;
    public int[] cooldowns;
    public static Actor player = null;
    public Actor dropTemplate;
    public Actor enemy;
    public GameScene boss;
    public Actor[] enemies;
    public Actor[] drops;
    public static int imageCount = 0;
    public static int attackTimer = 0;
    public static boolean blocked;
    public int startY;

    /**
     * The enemy's vertical field is used as its health here. It is reduced by damage, and at zero
     * or below the enemy is destroyed. A defeated enemy with a drop table places at most one drop,
     * in the first free slot of the 20 slots. If all slots are taken, no drop appears.
     */
    public void damageEnemy(int index) {
        enemies[index].vertical -= damage;
        score += hitScore;
        if (enemies[index].vertical <= 0) {
            enemies[index].setDestroyed(true);
            if (enemies[index].kind == 8) {
                attackTimer = 0;
            }
            if (enemies[index].dropTable != null) {
                for (int slot = 0; slot < 20; slot++) {
                    if (drops[slot] == null) {
                        drops[slot] = new Actor(level);
                        // The drop spawns 10 pixels left of the enemy's x. Its spawn and pickup
                        // animations are read from dropTypes, indexed by the rolled type.
                        initActor(drops[slot], dropTemplate, enemies[index].x - 10, enemies[index].y);
                        dropStates[slot][2] = rollDrop(index);
                        dropStates[slot][0] = dropTypes[dropStates[slot][2]][0];
                        dropStates[slot][1] = dropTypes[dropStates[slot][2]][1];
                        spawnDrop(slot);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Uses the same health-in-vertical rule as damageEnemy. Boss kinds 14, 15 and 16 each start
     * their own event on death. Timer 8 is started for 3000 ms for every boss kind.
     */
    public void damageBoss() {
        boss.vertical -= damage;
        score += hitScore;
        if (boss.vertical <= 0) {
            boss.setDestroyed(true);
            if (boss.kind == 14) {
                startEvent(13);
            } else if (boss.kind == 15) {
                startEvent(15);
            } else if (boss.kind == 16) {
                startEvent(17);
            }
            timer.start((byte) 8, 3000L);
            boss.onDeath();
        }
    }

    /**
     * This method both draws and advances each drop slot. State 1 falls, state 2 waits for the
     * player to touch it and then applies the reward, and state 3 plays the pickup animation. When
     * that animation finishes, the slot is freed back to null, so it can be reused by damageEnemy.
     */
    public void drawDrops(Graphics graphics) {
        for (int slot = 0; slot < 20; slot++) {
            if (drops[slot] != null) {
                if (dropStates[slot][5] != 0) {
                    drops[slot].draw(graphics);
                }
                if (dropStates[slot][5] == 1) {
                    updateDrop(slot);
                } else if (dropStates[slot][5] == 2) {
                    if (touchesPlayer(drops[slot].x, drops[slot].y, drops[slot]) == 1) {
                        dropStates[slot][5] = 3;
                        drops[slot].setSubState(dropStates[slot][1]);
                        drops[slot].animMode = 2;
                        // Reward by drop type. Types 2 and 4 add 30, capped at 100. Type 3 sets
                        // health to full. Type 5 also starts timer 9 and refreshes the current
                        // level.
                        switch (dropStates[slot][2]) {
                            case 0:
                                score += 200;
                                break;
                            case 1:
                                lives++;
                                break;
                            case 2:
                                healthA += 30;
                                if (healthA > 100) {
                                    healthA = 100;
                                }
                                break;
                            case 3:
                                healthA = 100;
                                break;
                            case 4:
                                energyBar += 30;
                                if (energyBar > 100) {
                                    energyBar = 100;
                                }
                                break;
                            case 5:
                                damageTaken = 6;
                                animTimer = 10;
                                playScript("shifu");
                                timer.start((byte) 9, 1000L);
                                refreshLevel(levelIndex);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (dropStates[slot][5] == 3 && !drops[slot].isAnimating()) {
                    dropStates[slot][5] = 0;
                    drops[slot] = null;
                }
            }
        }
    }

    // picks a drop type from the enemy's table of (type, weight) pairs
    public int rollDrop(int index) {
        int roll = randomBetween(1, 100);
        int total = 0;
        int length = enemies[index].dropTableLength;
        for (int j = 0; j < length; j += 2) {
            total += enemies[index].dropTable[j + 1];
            if (total >= roll) {
                return enemies[index].dropTable[j];
            }
        }
        return 0;
    }

    public void spawnDrop(int slot) {
        drops[slot].setSubState(dropStates[slot][0]);
        drops[slot].animMode = 0;
        dropStates[slot][3] = drops[slot].y;
        dropStates[slot][6] = 1;
        dropStates[slot][4] = -8;
        dropStates[slot][5] = 1;
    }

    /**
     * A drop first rises and then falls. spawnDrop sets the speed to -8. While the rising flag is
     * set, each frame's increment is clamped to no faster than -2. Once the drop is 20 pixels
     * above its start y, it switches to falling at speed 1. From there the speed grows by one per
     * frame, up to a limit of 16.
     */
    public void updateDrop(int slot) {
        dropStates[slot][4]++;
        if (dropStates[slot][6] == 1) {
            if (dropStates[slot][4] > -2) {
                dropStates[slot][4] = -2;
            }
            if (dropStates[slot][3] - drops[slot].y >= 20) {
                dropStates[slot][6] = 0;
                dropStates[slot][4] = 1;
            }
        } else if (dropStates[slot][4] > 16) {
            dropStates[slot][4] = 16;
        }
        // The drop stops moving by itself once its y minus 10 is no longer above the map's pixel
        // height (mapHeight * 16 pixels).
        if (drops[slot].y - 10 < level.mapHeight * 16) {
            drops[slot].y = drops[slot].y + dropStates[slot][4];
        }
        // A result of 1 means the drop reached ground. The drop is snapped to startY and becomes a
        // landed drop that the player can pick up.
        if (resolveMove(0, 100, dropStates[slot][4], drops[slot], 0, 0) == 1) {
            drops[slot].y = startY;
            dropStates[slot][5] = 2;
        }
    }

    public int checkAttackHit(Actor target) {
        int[] attackBox = player.getAttackBox();
        if (attackBox == null) {
            return 0;
        }
        int[] box = target.getBox(0);
        if (box == null) {
            return 0;
        }
        // On a hit, the flash point is set halfway between the target's box[0] and attackBox[0] +
        // attackBox[2]. For example, box[0] = 100 with an attack box at 90 plus 30 gives flashX =
        // 110. The same rule applies to y.
        if (rectsOverlap(box[0], box[1], box[2], box[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3])) {
            flashX = box[0] + (attackBox[0] + attackBox[2] - box[0]) / 2;
            flashY = box[1] + (attackBox[1] + attackBox[3] - box[1]) / 2;
            return 1;
        }
        return 0;
    }

    public int overlapsRect(int x, int y, int width, int height, Actor actor, int extraX, int extraY) {
        int[] box = actor.getBox(0);
        if (box == null) {
            return 0;
        }
        if (rectsOverlap(box[0], box[1], box[2], box[3], x, y, width, height)) {
            return 1;
        }
        return 0;
    }

    public void drawEnemies(Graphics graphics) {
        enemies[0].paint(graphics);
        // A companionState of 1 paints the second enemy as well. When its animation 2 ends, the
        // first enemy turns to face direction 1. When its animation 3 ends, the companion is
        // hidden.
        if (companionState == 1) {
            enemies[1].paint(graphics);
            if (enemies[1].currentAnim == 2) {
                if (!enemies[1].isAnimating()) {
                    enemies[0].direction = 1;
                    enemies[1].setSubState(0);
                    enemies[1].animMode = 0;
                }
            } else if (enemies[1].currentAnim == 3 && !enemies[1].isAnimating()) {
                companionState = 0;
            }
        }
        if (stage == 13) {
            enemies[2].paint(graphics);
        }
    }

    /**
     * jumpVelocity is used here as the step counter of the first enemy's attack sequence, not as a
     * speed. 0 is idle. A hit moves it to 1 and disables player controls. Steps 2 to 7 are paced
     * by timer 7 and by animation ends. At the end of the sequence it returns to 0 and restores
     * the saved control setting.
     */
    public void drawBossFight(Graphics graphics) {
        for (int idx = 0; idx < 2; idx++) {
            // During steps 2 and 6 the first enemy is not painted. Its logic still runs, so it can
            // be repositioned while unseen.
            if (idx == 1 || idx == 0 && jumpVelocity != 2 && jumpVelocity != 6) {
                enemies[idx].paint(graphics);
            }
            if (idx == 0) {
                if (jumpVelocity == 1) {
                    if (!enemies[idx].isAnimating()) {
                        jumpVelocity = 2;
                        timer.start((byte) 7, 1500L);
                    }
                } else if (jumpVelocity == 2) {
                    if (!timer.isRunning((byte) 7)) {
                        jumpVelocity = 3;
                        // The enemy reappears 35 pixels to the right of the player.
                        enemies[0].x = player.x + 35;
                        enemies[0].setSubState(2);
                        enemies[0].animMode = 2;
                        timer.start((byte) 7, 1500L);
                        playEffect(randomBetween(20, 22));
                    }
                } else if (jumpVelocity == 3) {
                    if (!enemies[idx].isAnimating()) {
                        enemies[0].setSubState(0);
                        enemies[0].animMode = 0;
                    }
                    if (!timer.isRunning((byte) 7)) {
                        damageTaken = 4;
                        jumpVelocity = 4;
                        enemies[0].setSubState(1);
                        enemies[0].animMode = 2;
                        // Step 3 ends with a 30-tick quake. Step 4 calls updateQuake every frame
                        // until the landing animation ends.
                        quakeActive = true;
                        quakeTimer = 30;
                    }
                } else if (jumpVelocity == 4) {
                    updateQuake();
                    if (!enemies[idx].isAnimating()) {
                        int knockDirection = 0;
                        if (enemies[0].x < player.x) {
                            knockDirection = 1;
                        }
                        // The player is knocked away from the enemy. Direction 1 is used when the
                        // enemy is left of the player.
                        showMessage(0, knockDirection);
                        jumpVelocity = 5;
                        enemies[0].setSubState(3);
                        enemies[0].animMode = 2;
                        attackTimer = 0;
                    }
                } else if (jumpVelocity == 5) {
                    if (!enemies[idx].isAnimating()) {
                        jumpVelocity = 6;
                        enemies[0].setSubState(2);
                        enemies[0].animMode = 2;
                        timer.start((byte) 7, 1000L);
                    }
                } else if (jumpVelocity == 6) {
                    if (!timer.isRunning((byte) 7)) {
                        enemies[0].x = 230;
                        enemies[0].setSubState(2);
                        enemies[0].animMode = 2;
                        jumpVelocity = 7;
                    }
                } else if (jumpVelocity == 7 && !enemies[idx].isAnimating()) {
                    enemies[0].x = 230;
                    enemies[0].setSubState(0);
                    enemies[0].animMode = 0;
                    jumpVelocity = 0;
                    controlsEnabled = savedControlsEnabled;
                    timer.start((byte) 10, 3000L);
                }
                if (player.x > enemies[0].x) {
                    enemies[0].direction = 1;
                } else {
                    enemies[0].direction = 0;
                }
            }
            // hitChecked limits each attack phase to one hit per enemy. resetHits clears the flag
            // again for enemies whose health is still above zero.
            if (attackPhase == 1 && !enemies[idx].hitChecked && checkAttackHit(enemies[idx]) == 1) {
                enemies[idx].hitChecked = true;
                onHit();
                if (idx == 0 && jumpVelocity == 0) {
                    jumpVelocity = 1;
                    // Only an idle enemy (step 0) starts the sequence. The current control setting
                    // is saved first, so step 7 can restore it.
                    savedControlsEnabled = controlsEnabled;
                    controlsEnabled = false;
                    enemies[0].setSubState(3);
                    enemies[0].animMode = 2;
                }
            }
        }
    }

    /**
     * Also clears bossHealth2. The boss flag is reset only while a boss is active.
     */
    public void resetHits() {
        bossHealth2 = 0;
        if (enemies == null) return;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].vertical > 0) enemies[i].hitChecked = false;
        }
        if (bossActive && boss != null) boss.hitChecked = false;
    }

    public int touchesPlayer(int x, int y, Actor actor) {
        int[] playerBox = player.getBox(0);
        if (playerBox == null) {
            return 0;
        }
        int[] box = actor.getBox(0);
        if (box == null) {
            return 0;
        }
        if (rectsOverlap(playerBox[0], playerBox[1], playerBox[2], playerBox[3], box[0], box[1], box[2], box[3])) {
            return 1;
        }
        return 0;
    }

    /**
     * The fall speed grows by one per frame, up to 16. A landing result of 1 or 3 puts the player
     * into state 12 with sub state 15.
     */
    public void moveDown() {
        fallSpeed++;
        if (fallSpeed > 16) fallSpeed = 16;
        player.y += fallSpeed;
        int hit;
        if ((hit = resolveMove(0, 0, fallSpeed, player, 0, 0)) == 1 || hit == 3) {
            player.y = startY;
            gameState = 12;
            fallSpeed = 0;
            player.setSubState(15);
            return;
        }
    }

    /**
     * While rising, the speed is clamped to no faster than -2 per frame until the player is
     * jumpHeight pixels above fallStart. After that peak the speed starts again from 0 and grows
     * to at most 16. For moveStep's values (-10, 52), the player rises at -9, -8 and so on, down
     * to -2, until 52 pixels are gained.
     */
    public void accelerateFall(int initialSpeed, int jumpHeight) {
        // The initial speed and start height are taken only on the first call of a jump. The
        // falling flag keeps them until endFall clears it.
        if (!falling) {
            fallSpeed = initialSpeed;
            fallStart = player.y;
            falling = true;
        }

        fallSpeed++;
        if (fallPeak) {
            if (fallSpeed > 16) fallSpeed = 16;
        } else {
            if (fallSpeed > -2) fallSpeed = -2;
            if (fallStart - player.y >= jumpHeight) {
                fallPeak = true;
                fallSpeed = 0;
            }
        }

        player.y += fallSpeed;
    }

    /**
     * Any nonzero result from resolveMove lands the player at startY and ends the jump. Results 1
     * and 3 switch state. Results 4 and 5 put the player into state 21 with sub state 6.
     */
    public void endFall(int mode) {
        int hit;
        if ((hit = resolveMove(0, 0, fallSpeed, player, 0, 0)) != 0) {
            falling = false;
            fallSpeed = 0;
            fallPeak = false;
            player.y = startY;
            // Mode 1, used by tryMoveOn, also starts timer 11 on landing.
            if (mode == 1) {
                timer.start((byte) 11, 1000L);
            }

            if (hit == 1 || hit == 3) {
                switchState(9, 2, (byte) 0, 3000);
            } else if (hit == 4 || hit == 5) {
                gameState = 21;
                player.setSubState(6);
            }
        }
    }

    public void moveHorizontal(int step) {
        if (player.direction == 0) {
            moveRight(step);
            return;
        }
        moveLeft(step);
    }

    public void moveRight(int step) {
        // The player's x must stay at least 10 pixels inside the map's pixel width. A move that
        // resolveMove answers with 3 is undone, unless blocked is set.
        if (player.x + (step) + 10 < level.mapWidth * 16) {
            player.x = (player.x + step);
            if (!blocked && resolveMove(0, 100, step, player, 4, 0) == 3) player.x = (player.x - step);
        }
    }

    public void moveLeft(int step) {
        // Keeps x above step plus 10, so the player never passes the left margin.
        if (player.x > (step) + 10) {
            player.x = (player.x - step);
            if (!blocked && resolveMove(0, 100, step, player, -4, 0) == 3) player.x = (player.x + step);
        }
    }

    public void moveByKey() {
        if (gameMode == 3) {
            moveRight(3);
            return;
        }
        if (gameMode == 1) {
            moveLeft(3);
            return;
        }
    }

    public void moveStep(int direction) {
        accelerateFall(-10, 52);
        switch (direction) {
            case 1:
                moveLeft(maxSpells);
                break;
            case 2:
                moveByKey();
                break;
            case 3:
                moveRight(maxSpells);
                break;
            default:
                break;
        }

        endFall(0);
    }

    /**
     * This puts the game into state 19 and sets gameOver. resultMode stores the knock direction,
     * which tryMoveOn reads to choose left or right. Pose values outside 0 to 2 leave the sub
     * state unchanged.
     */
    public static void showMessage(int pose, int direction) {
        if (pose == 0) {
            player.setSubState(16);
        } else if (pose == 1) {
            player.setSubState(17);
        } else if (pose == 2) {
            player.setSubState(18);
        }

        gameState = 19;
        resultMode = direction;
        gameOver = true;
        timer.start((byte) 11, 2000L);
    }

    public void tryMoveOn() {
        accelerateFall(-4, 10);
        if (resultMode == 0) {
            moveLeft(4);
        } else if (resultMode == 1) {
            moveRight(4);
        }

        endFall(1);
    }

    /**
     * Despite its name, debugMode is the "currently falling off a ledge" flag here. It is set on
     * the first frame with no ground below, and it makes the landing reset run only once.
     */
    public void checkFall() {
        if (resolveMove(0, 0, fallSpeed, player, 0, 3) == 0) {
            if (!debugMode) {
                gameState = 21;
                player.setSubState(6);
                debugMode = true;
            }

            fallSpeed++;
            if (fallSpeed > 16) fallSpeed = 16;
            player.y += fallSpeed;
        } else if (debugMode) {
            debugMode = false;
            player.y = startY;
            fallSpeed = 1;
            // A landing while in state 12 keeps that state instead of switching to state 9.
            if (gameState != 12) {
                switchState(9, 2, (byte) 0, 3000);
            }
        }
    }

    /**
     * The text is drawn in black at the four one-pixel offsets and then in white on top, which
     * gives it an outline. The clip is reset to a 240 by 320 area first.
     */
    public void drawOutlinedText(int x, int y, String text, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, (x) - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, (y) - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * The key code is stored in debugLevel, and handleKey reads it from there. Exceptions are
     * printed and discarded, so a failing key handler does not end the input thread.
     */
    protected void keyPressed(int keyCode) {
        try {
            debugLevel = keyCode;
            handleKey();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releasing a key in stage 3, or in stage 7 unless damageTaken is 1, returns the player to
     * state 0 if it was in state 3 or showing animation 3. gameMode is then reset to 2, which
     * moveByKey treats as no movement.
     */
    protected void keyReleased(int keyCode) {
        if (stage == 3 || stage == 7 && damageTaken != 1) {
            if (player != null && (player.currentAnim == 3 || gameState == 3)) {
                switchState(0, 0, (byte) 0, 3000);
            }

            gameMode = 2;
        }
    }

    /**
     * In every stage, the key codes -5, -6 and 53 act as confirm, and -7 acts as back.
     */
    private void handleKey() {
        switch (stage) {
            case 0:
                if (debugLevel != 100) {
                    setScene(2);
                }
                break;
            case 2:
                // The menu index wraps over 0 to 5. Index 5 requests quitting.
                itemCount = wrapIndex(itemCount, 5);
                if (debugLevel != -5 && debugLevel != -6 && debugLevel != 53) break;
                confirmPending = 1;
                switch (itemCount) {
                    case 0:
                        stopMusic();
                        resetState();
                        resetPlayfield();
                        enterLevel(1, 1, 17, 1, "bm1", "m1_1", "g1");
                        break;
                    case 1:
                        stopMusic();
                        resetState();
                        resetPlayfield();
                        setScene(8);
                        break;
                    case 2:
                        setScene(4);
                        break;
                    case 3:
                        setScene(10);
                        break;
                    case 4:
                        setScene(11);
                        break;
                    case 5:
                        quitRequested = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Keys are ignored in gameplay while the game is in states 10, 11, 12, 19 or 20.
                if (gameState != 10 && gameState != 11 && gameState != 12 && gameState != 19 && gameState != 20)
                    handleKey2();
                break;
            case 4:
                if (frame == 0) {
                    menuIndex = wrapIndex(menuIndex, 3);
                } else if (frame == 1) {
                    pageIndex = wrapIndex(pageIndex, pageCount);
                } else if (frame == 3) {
                    choiceIndex = wrapIndex(choiceIndex, 2);
                }

                if (debugLevel == -5 || debugLevel == -6 || debugLevel == 53) {
                    if (frame == 0) {
                        frame = menuIndex + 1;
                        if (frame == 1) {
                            // The text is wrapped only once. The source string is then set to
                            // null, so reopening the screen reuses the wrapped lines.
                            if (pageLines == null) {
                                pageLines = wrapText(pageText, font, 220);
                                pageText = null;
                                // The page count is the number of wrapped lines divided by
                                // charsPerPage, using integer division.
                                pageCount = pageLines.length / charsPerPage;
                            }
                        } else if (frame == 2) {
                            if (bodyLines == null) {
                                bodyLines = wrapText(bodyText, font, 220);
                                bodyText = null;
                                bodyPageCount = bodyLines.length / charsPerPage;
                            }
                        }

                        menuIndex = 0;
                    }
                } else if (debugLevel == -7) {
                    // Back from a sub-screen returns to frame 0. From frame 0 it leaves to scene 2
                    // if confirmPending is set, or to scene 14 otherwise.
                    if (confirmPending == 1) {
                        frame = frame == 0 ? setScene(2) : 0;
                    } else {
                        frame = frame == 0 ? setScene(14) : 0;
                    }

                    menuIndex = 0;
                }
                break;
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
                advanceScript();
                break;
            case 7:
                if (jumpVelocity != 3 && jumpVelocity != 4 && gameState != 10 && gameState != 11 && gameState != 12 && gameState != 19 && gameState != 20) {
                    updateSelection();
                }

                if (debugLevel == -7) {
                    imageCount = 9;
                    setScene(18);
                }
                break;
            case 8:
            case 15:
                if (debugLevel == -7) {
                    stopMusic();
                    if (stage == 8) {
                        imageCount = 5;
                    } else if (stage == 15) {
                        imageCount = 2;
                    }

                    bgImage = null;
                    setScene(18);
                }
                break;
            case 10:
                if (debugLevel == -7) {
                    // confirmPending is set when the start menu is used and cleared by the pause
                    // menu. It decides which of the two menus back returns to.
                    if (confirmPending == 1) {
                        setScene(2);
                    } else {
                        optionIndex = 0;
                        stage = 14;
                    }
                } else if (debugLevel == -5 || debugLevel == -6 || debugLevel == 53) {
                    toggleSound();
                }
                break;
            case 11:
                if (debugLevel == -7) {
                    fireballImage = null;
                    setScene(2);
                }
                break;
            case 14:
                optionIndex = wrapIndex(optionIndex, 3);
                if (debugLevel == -5 || debugLevel == -6 || debugLevel == 53) {
                    confirmPending = 0;
                    switch (optionIndex) {
                        case 0:
                            // Resuming sets comboCount3 and goes straight back to stage 3, without
                            // a scene change.
                            comboCount3 = 1;
                            stage = 3;
                            break;
                        case 1:
                            setScene(4);
                            break;
                        case 2:
                            setScene(10);
                            break;
                        case 3:
                            setScene(2);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * No turn or run starts in states 6 or 21. Changing direction resets cooldowns[0]. Once that
     * counter reaches 2 after bumpCounter, the player switches to state 2 with a 500 ms timer.
     */
    public void changeStage(int direction) {
        if (gameState == 6 || gameState == 21) return;
        if (player.direction != direction) {
            player.direction = direction;
            cooldowns[0] = 0;
        }

        gameState = 1;
        player.setSubState(3);
        bumpCounter((byte) 0);
        if (cooldowns[0] >= 2) {
            switchState(2, 4, (byte) 5, 500);
        }

    }

}
