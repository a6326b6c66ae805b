import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static Timers timer = null;

    public static int effectX = 0;
    public static int effectY = 0;
    public static boolean effectOn = false;
    public static int slideX = 0;
    public static int slideY = 0;
    public static boolean dashActive = false;


    public static final int EFFECT_HIT = 20;
    public static int gameState = 0;
    public static boolean busy = false;

    public static final int frameCount = 12;

    public static int fallTimer = 0;
    public static int fallStep = 4;
    public static int jumpSpeed = 2;
    public static int difficulty = 0;
    public static int damage = 10;
    public static int fieldHeight = 10;

    public static TileMap level;
    public static TileMap background;

    public boolean hasSkill1 = false;

    public boolean bossDefeated = false;

    public boolean doorOpen = false;
    private boolean exitRequested2 = false;
    public static int stage = 3;

    private int frame = 0;

    public static int comboCount3 = 0;
    String menuLabel = "Меню";

    private String[] menuItems = {
            "Продолжить",
            "Помощь",
            "Настройки",
            "Меню"
    };
    public final int boardOffsetY;

    public static boolean bossSpawned = false;

    public static int chapter = 0;

    public static int subLevel = 0;

    public boolean bossActive;

    public static boolean bossHitPending = false;

    public static String resourcePrefix = "bm1";

    public static boolean backgroundEnabled = false;

    public static String message = "";

    public static int spawnX = 0;
    public static int spawnY = 0;

    public static int animTimer = 0;
    public static int playPhase = 0;
    public static final int LAYER_COUNT = 4;
    private Image bloodImage;
    private Image bossBloodImage;
    private Image bossNameImage;
    private Image expImage;
    private Image levelImage;
    public static int lives = 5;
    public static int score = 0;
    public static int healthA = 100;
    public static int energyBar = 100;
    public static boolean invulnerable = false;
    public static int bossHealth = 450;

    public static int drainTicks = 0;
    public static boolean draining = false;
    public static int flashX = 0;
    public static int flashY = 0;

    private final int bossFlag;
    public int[][] cells;
    public static boolean pause;
    public static boolean debugMode = false;
    public static int fallSpeed = 1;
    private static final int KEY_BACK = -7;
    public int[] cooldowns;
    public boolean hasItem1;
    public boolean hasItem2;

    public static Actor player = null;

    public GameScene boss;

    public Actor[] enemies;
    public Actor[] drops;

    // when set, the camera follows the player one pixel at a time
    public static boolean softScroll;

    public void paintHud(Graphics g) {
        if (this.bloodImage == null) {
            this.bloodImage = loadImage("blood");
        }


        g.setClip(1, 1, 86, 20);
        g.drawImage(this.bloodImage, 1, 1, 0);
        g.setColor(0);
        // Health runs 0..100 and the bar is 50 px wide, so each 2 points of health is one pixel;
        // the black rect covers the lost part, e.g. healthA 60 gives x 37, width 20.
        g.fillRect(7 + healthA / 2, 5, 50 - healthA / 2, 5);
        g.setColor(102, 102, 102);

        // The grey line marks the lost part of the bar; it is drawn only while some health is
        // missing, since at healthA 100 the start reaches 58, past the end at 55.
        if (8 + healthA / 2 < 55)
            g.drawLine(8 + healthA / 2, 8 - 2, 55, 8 - 2);
        g.setColor(0);
        // Energy runs 0..100 on a 25 px bar, 4 points per pixel; energyBar 40 blacks out from x 17
        // with width 15.
        g.fillRect(7 + energyBar / 4, 13, 25 - energyBar / 4, 5);
        g.setColor(102, 102, 102);

        // As with health, the grey line appears only while the energy bar is below full.
        if (8 + energyBar / 4 < 30)
            g.drawLine(8 + energyBar / 4, 15 - 1, 30, 15 - 1);
        // The level strip image holds 12 px glyphs side by side; the index picks which glyph shows
        // through the 12x12 clip.
        drawIcon(87, 1, lives, 12, g);
        drawIcon(110, 1, chapter, 12, g);
        // Index 10 picks the glyph after the ten digit cells, drawn between chapter and subLevel.
        drawIcon(123, 1, 10, 12, g);
        drawIcon(135, 1, subLevel, 12, g);

        g.setClip(155, 1, 84, 12);
        g.setColor(255, 255, 255);
        g.fillRect(155, 1, 84, 12);

        // Score digits are drawn from x 227 leftwards into the white box cleared just above.
        drawNumber(g, score, 227);
        // Draining runs once per HUD paint, so its speed is tied to the paint rate.
        drainHealth();
        // Timer 13 meters regeneration: each time it lapses, health gains 2 and energy 10, both
        // capped at 100, and the 10 s timer restarts.
        if (timer.isActive((byte) 13) == false) {
            healthA += 2;
            if (healthA > 100) {
                healthA = 100;
            }
            energyBar += 10;
            if (energyBar > 100) {
                energyBar = 100;
            }
            timer.start((byte) 13, 10000L);
        }


        if (bossActive == true) {
            // Boss health is mirrored into the static field each paint; with no boss it reads 0,
            // which draws the bar as empty.
            if (boss != null) bossHealth = boss.health;
            else bossHealth = 0;


            if (this.bossBloodImage == null) {
                this.bossBloodImage = loadImage("bossblood");
                this.bossNameImage = loadImage("bossname");
            }

            // The boss name strip stacks one 13 px row per chapter; shifting it up by
            // 13*(chapter-1) shows only the current chapter's name, so chapter must be 1 or more
            // here.
            g.setClip(229 - this.bossNameImage.getWidth(), 290, 84, 13);
            g.drawImage(this.bossNameImage, 229 - this.bossNameImage.getWidth(), 290 - 13 * (chapter - 1), 0);

            g.setClip(67, 300, 162, 13);
            g.drawImage(this.bossBloodImage, 67, 300, 0);
            g.setColor(0);
            g.setClip(67, 300, 162, 13);
            // The boss bar is 150 px for 450 health, 3 points per pixel; bossHealth 300 blacks out
            // from x 173 with width 51.
            g.fillRect(73 + bossHealth / 3, 304, 151 - bossHealth / 3, 5);
            g.setColor(102, 102, 102);

            // The grey line is drawn only while the boss is below full health.
            if (73 + bossHealth / 3 < 223)
                g.drawLine(73 + bossHealth / 3, 305, 223, 305);

            // A pending boss hit is used once and then cleared; only chapter 1, sub level 4 starts
            // the timed phase 3 from it.
            if (bossHitPending) {


                if (chapter == 1 && subLevel == 4) {
                    animTimer = 160;
                    playPhase = 3;
                }

                bossHitPending = false;
            }


        }
    }

    /**
     * While draining, health drops one point per call until drainTicks run out; if health is
     * already 0 the player enters the death state 20 with a fresh fall timer.
     */
    public void drainHealth() {
        if (draining) {
            if (drainTicks > 0) {
                drainTicks--;
                if (healthA > 0) healthA--;
                else {
                    draining = false;
                    gameState = 20;
                    player.setSubState(19);
                    fallTimer = 0;
                }
            } else {
                draining = false;
            }
        }
    }

    /**
     * iconSize picks the sheet: 10 for score digits, 12 for HUD numbers; any other size draws
     * nothing.
     */
    private void drawIcon(int x, int y, int iconIndex, int iconSize, Graphics g) {
        if (iconSize == 10) {
            if (this.expImage == null) {
                this.expImage = loadImage("numexp");
            }
            g.setClip(x, y, 10, 10);
            // The sheet is shifted left by index times cell width, so the clip shows only that
            // cell.
            g.drawImage(this.expImage, x - iconIndex * 10, y, 0);
        } else if (iconSize == 12) {
            if (this.levelImage == null) {
                this.levelImage = loadImage("numlevel");
            }
            g.setClip(x, y, 12, 12);
            g.drawImage(this.levelImage, x - iconIndex * 12, y, 0);
        }
    }


    // draws the digits from right to left until the left edge of the score box
    public void drawNumber(Graphics graphics, int score, int offsetX) {
        int number = 0;
        if (offsetX <= 150) {
            return;
        }
        number = score % 10;
        drawIcon(offsetX, 2, number, 10, graphics);
        score /= 10;
        offsetX -= 10;

        drawNumber(graphics, score, offsetX);
    }

    /**
     * In stages 5 and 6 the first enemy is turned to direction 1; enemies must already hold at
     * least one element there.
     */
    public void startStage() {
        gameState = 1;

        player.setSubState(3);

        if (stage == 5 || stage == 6) {
            enemies[0].direction = 1;
        }
        playPhase = 1;
    }

    /**
     * Runs once per frame: the player's animation sets the attack parameters, the game state step
     * runs, then the fall check, the camera and the out-of-map check.
     */
    public void updateFrame(Graphics g) {

        if (chapter == 3 || chapter == 4) {
            checkInteractions();
        }

        resetCounters();

        if (invulnerable) {
            if (timer.isActive((byte) 11) == false) {
                invulnerable = false;
            }
        }


        // Attack animations set difficulty to 1 so contact with an enemy counts as a hit; damage
        // and fieldHeight are the values onEnemyHit receives for that move.
        switch (player.currentAnim) {
            case 12:
                player.animParam = 2;
                break;
            case 7:
                player.animParam = 2;

                difficulty = 1;
                damage = 10;
                fieldHeight = 100;
                break;
            case 8:
                player.animParam = 2;

                difficulty = 1;
                damage = 10;
                fieldHeight = 150;
                break;
            case 9:
                player.animParam = 2;

                difficulty = 1;
                damage = 15;
                fieldHeight = 200;
                break;
            case 11:
                player.animParam = 2;

                difficulty = 1;
                damage = 15;
                fieldHeight = 150;
                break;
            case 13:
                // Animation 13 sets damage but leaves fieldHeight from the previous move; this is
                // also the move that does not mark an enemy finished in checkEnemyHit.
                damage = 2;
                player.animParam = 2;

                difficulty = 1;
                break;
            case 14:
                player.animParam = 2;

                difficulty = 0;
                break;
            case 10:
                player.animParam = 2;
                difficulty = 1;
                damage = 15;
                fieldHeight = 200;
                break;
            case 15:
                player.animParam = 2;
                difficulty = 1;
                damage = 20;
                fieldHeight = 250;
                break;
            case 19:
                player.animParam = 2;

                difficulty = 0;
                break;


            case 2:
                player.animParam = 1;
                difficulty = 0;
                break;
            default:
                player.animParam = 0;
                difficulty = 0;
                break;
        }
        switch (gameState) {
            case 0:
                if (timer.isActive((byte) 0) == false) {
                    // States 2, 4, 5, 9 and the others below return to state 0 by timer 0 once
                    // their timer or animation ends; state 0 moves to 5 by timer 1.
                    timer.switchState(5, 1, (byte) 1, 500);
                }


                break;
            case 1:
                if (busy == false)
                    moveHorizontal(4);


                break;
            case 2:
                if (busy == false) {
                    moveHorizontal(6);
                }
                if (timer.isActive((byte) 5) == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);
                    cooldowns[0] = 0;
                }

                break;
            case 4:
                if (timer.isActive((byte) 6) == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);
                }

                break;
            case 5:
                if (timer.isActive((byte) 1) == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 6:
                if (player.currentAnim != 2) {
                    moveStep(jumpSpeed);
                }
                if (player.isCurrentAnimFinished() == false) {
                    player.setSubState(5);
                }
                break;

            case 9:
                if (player.isCurrentAnimFinished() == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 10:
                // Leaves state 10 only once animation 14 is past; it resets fall speed and
                // unpauses before moving down in state 11.
                if (player.currentAnim == 14 && player.isCurrentAnimFinished() == false) {
                    gameState = 11;
                    fallSpeed = 0;
                    pause = false;
                }
                break;

            case 11:
                moveDown();
                break;

            case 12:
                if (player.isCurrentAnimFinished() == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);


                }
                break;
            case 13:
                if (player.isCurrentAnimFinished() == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 14:
                // When the animation ends, each held item plays its own sub state once and is used
                // up; only when none is left does the state time back to 0.
                if (player.isCurrentAnimFinished() == false) {
                    if (hasItem1 == true) {

                        player.setSubState(8);
                        hasItem1 = false;
                        break;
                    }


                    if (hasItem2 == true) {

                        player.setSubState(9);
                        hasItem2 = false;
                        break;
                    }


                    timer.switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 23:
                if (player.isCurrentAnimFinished() == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 21:
                moveByKey();
                break;

            case 15:
                if (player.isCurrentAnimFinished() == false) {
                    timer.switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 19:
                tryMoveOn();

                break;

            case 20:
                if (player.isCurrentAnimFinished() == false) {

                    // The death rise speeds up by fallStep each frame until fallTimer passes 340
                    // (85 frames at step 4); then one life is used.
                    if (fallTimer < 17 * 20) {
                        fallTimer += fallStep;
                        player.y -= fallTimer;
                    } else {
                        lives--;

                        if (lives > 0) {
                            draining = false;
                            healthA = 100;
                            energyBar = 100;
                            respawnPlayer();

                            // Stage 7 keeps its stage and faces the player in direction 0; any
                            // other stage goes back to 3 after a respawn.
                            if (stage == 7) {
                                player.direction = 0;
                                player.setSubState(0);
                                stage = 7;
                            } else {
                                stage = 3;
                            }
                        } else {
                            setScene(12);
                        }
                    }
                }
                break;
        }


        // Jump, fall, death and the move-on states handle their own vertical motion, so the ground
        // check is skipped for them.
        if (gameState != 6 && gameState != 11 && gameState != 10 && gameState != 19 && gameState != 20) {
            checkFall();
        }


        if (gameState != 20) {
            if (!softScroll) {
                scrollCamera();
            } else {
                followCameraSoft();
            }
        }


        // Falling below the map's last row (rows*16 px) costs 20 health; this check is skipped
        // while already dying, so the player is not hit twice.
        if (player.y >= level.rows * 16 && gameState != 20) {
            healthA -= 20;

            if (healthA <= 0) {
                healthA = 0;
                gameState = 20;

                player.setSubState(19);
                fallTimer = 0;
            } else {
                respawnPlayer();
            }

        }
    }


    /**
     * Screen is 240x320. The camera moves 2 px inside a margin and 4 px near the edge, and stops
     * where the map edge meets the screen edge. scrollX and scrollY are 0 or negative.
     */
    public void scrollCamera() {

        if (player.x + level.scrollX < 80 && level.scrollX < 0) {

            if (player.x + level.scrollX < 60) {
                level.scrollX = level.scrollX + 4;
            } else {
                level.scrollX = level.scrollX + 2;
            }
        } else if (player.x + level.scrollX > 160 &&
                level.scrollX + level.columns * 16 > 240) {
            if (player.x + level.scrollX > 180) {
                level.scrollX = level.scrollX - 4;
            } else {
                level.scrollX = level.scrollX - 2;
            }
        }
        if (player.y + level.scrollY < 106 && level.scrollY < 0) {


            if (player.y + level.scrollY < 80) {
                level.scrollY = level.scrollY + 4;
            } else {
                level.scrollY = level.scrollY + 2;
            }
        } else if (player.y + level.scrollY > 160 && level.scrollY + level.rows * 16 > 320) {


            // A fast fall scrolls by fallSpeed to keep up, clamped so the map bottom never rises
            // above the screen bottom.
            if (fallSpeed > 4) {
                level.scrollY = level.scrollY - fallSpeed;
                if (level.scrollY + level.rows * 16 < 320) {
                    level.scrollY = -(level.rows * 16 - 320);
                }
            } else {
                level.scrollY = level.scrollY - 2;
            }
        }


        if (backgroundEnabled) {
            // Parallax: the background scrolls by a fraction of the level scroll; the divisor is
            // always at least 5, so it is never zero.
            background.scrollX = level.scrollX / (level.columns / background.columns + 5);
            background.scrollY = level.scrollY / (level.rows / background.rows + 13);
        }
    }


    /**
     * Moves the camera one pixel per frame to keep the player in a 12 px band around screen point
     * (120, 160).
     */
    public void followCameraSoft() {

        if (player.x + level.scrollX > 126) {

            if (level.columns * 16 + level.scrollX > 240) {
                level.scrollX = level.scrollX - 1;
            }
        } else if (player.x + level.scrollX < 114 && level.scrollX < 0) {
            level.scrollX = level.scrollX + 1;
        }
        if (player.y + level.scrollY > 166) {

            if (level.rows * 16 + level.scrollY > 320) {
                level.scrollY = level.scrollY - 1;
            }
        } else if (player.y + level.scrollY < 154 && level.scrollY < 0) {
            level.scrollY = level.scrollY + 1;
        }

        if (backgroundEnabled) {
            background.scrollX = level.scrollX / (level.columns / background.columns + 5);
            background.scrollY = level.scrollY / (level.rows / background.rows + 13);
        }
    }


    /**
     * Snaps the camera to center the player and clamps it at the map edges; it assumes the map is
     * at least one screen in size.
     */
    public void centerCamera() {
        if (player.x > 120 && level.columns * 16 - player.x > 120) {
            level.scrollX = -(player.x - 120);
        } else if (player.x <= 120) {
            level.scrollX = 0;
        } else if (level.columns * 16 - player.x <= 120) {
            level.scrollX = -(level.columns * 16 - 240);
        }

        if (player.y >= 160 && level.rows * 16 - player.y >= 160) {
            level.scrollY = -(player.y - 160);
        } else if (player.y < 160) {
            level.scrollY = 0;
        } else if (level.rows * 16 - player.y < 160) {
            level.scrollY = -(level.rows * 16 - 320);
        }

        if (backgroundEnabled) {
            background.scrollX = level.scrollX / (level.columns / background.columns + 5);
            // The vertical divisor here is 15, while the scroll methods use 13, so the background
            // can jump a little when scrolling resumes after a snap.
            background.scrollY = level.scrollY / (level.rows / background.rows + 15);
        }
    }


    public void respawnPlayer() {
        player.x = spawnX;
        // Spawns 10 px above the spawn point, then centers the camera before state 21 takes over
        // movement.
        player.y = spawnY - 10;
        centerCamera();
        fallSpeed = 0;
        gameState = 21;
        player.setSubState(6);
    }

    /**
     * Resets the player stats and the per-run flags; stage, the boss flags and timers are left as
     * they are.
     */
    public void resetState() {

        lives = 5;
        score = 0;
        healthA = 100;
        energyBar = 100;
        chapter = 0;
        subLevel = 0;


        hasSkill1 = false;
        bossDefeated = false;
        doorOpen = false;


    }


    public void updateEnemies(Graphics g) {
        if (enemies == null) {
            return;
        }

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                continue;
            }

            if (enemies[i].health > 0) {
                // only enemies inside the visible tile range are drawn and updated
                if (enemies[i].x < level.lastVisibleColumn * 16 &&
                        enemies[i].x > level.firstVisibleColumn * 16 &&
                        enemies[i].y < (level.lastVisibleRow + 1) * 16 &&
                        enemies[i].y > level.firstVisibleRow * 16 || enemies[i].state == 15 || enemies[i].state == 16) {
                    enemies[i].render(g);

                    if (playPhase == 1) {
                        // These states and flipped enemies skip the normal patrol AI; only states
                        // 9 and 19 chase, and 18 switches its animation by distance.
                        if (enemies[i].state == 10 || enemies[i].state == 11 || enemies[i].state == 12 || enemies[i].state == 9 || enemies[i].state == 18 || enemies[i].state == 14 || enemies[i].state == 15 || enemies[i].state == 16 || enemies[i].state == 19 || enemies[i].flipped) {

                            if (enemies[i].state == 9 || enemies[i].state == 19) {
                                chasePlayer(i);
                            } else if (enemies[i].state == 18) {
                                if (Math.abs(enemies[i].x - player.x) < enemies[i].counter) {

                                    if (enemies[i].currentAnim != 1) {
                                        enemies[i].setSubState(1);
                                    }
                                } else {
                                    if (enemies[i].currentAnim != 0) {
                                        enemies[i].setSubState(0);
                                    }
                                }
                            }
                        } else {
                            updateEnemyAi(i);
                        }
                        checkEnemyHit(i);
                    }
                }
            } else {
                // Dead enemies either keep drawing their body, are dropped once dirty, or play a
                // death part; state 11 uses anim part 1.
                if (enemies[i].selected) {
                    enemies[i].drawBody(g);
                } else if (enemies[i].dirty) {
                    enemies[i] = null;
                    System.gc();
                } else if (enemies[i].state == 11) {
                    enemies[i].drawAnimPart(g, 1, enemies[i].x, enemies[i].y, 0, 0);
                } else if (enemies[i].state == 14 || enemies[i].state == 15 || enemies[i].state == 16) {

                    // When timer 8 ends while a dead enemy of state 14, 15 or 16 plays, playPhase
                    // becomes 2, which stops hit checks and AI.
                    if (timer.isActive((byte) 8) == false) {
                        playPhase = 2;
                    }

                    enemies[i].render(g);
                }
            }
        }
    }

    public void updateBoss(Graphics g) {
        if (boss == null) {
            return;
        }

        if (boss.health > 0) {
            boss.render(g);


            if (playPhase == 1) {
                checkBossHit();
            }
        } else {
            if (boss.selected) {
                boss.drawBody(g);
            } else if (boss.dirty) {
                boss = null;
                System.gc();
            } else {

                if (timer.isActive((byte) 8) == false) {
                    playPhase = 2;
                }

                boss.render(g);
            }
        }
    }


    public void checkEnemyHit(int i) {
        // finished limits contact damage to one hit per enemy, except with animation 13, which can
        // hit again on later frames.
        if (difficulty == 1 && !enemies[i].finished && collidesWithPlayer(enemies[i]) == 1) {
            if (player.currentAnim != 13) {
                enemies[i].finished = true;
            }
            startFlash();
            onEnemyHit(i);
        }
        // A dash hit flips the enemy for 5 s from stateStart; states 10 to 12 cannot be flipped,
        // and the dash is used up on the first hit.
        if (dashActive && enemies[i].state != 10 && enemies[i].state != 11 && enemies[i].state != 12 && 1 == collidesWith(slideX - 3, slideY - 3, 6, 6, enemies[i], enemies[i].x, enemies[i].y)) {
            enemies[i].flipped = true;
            enemies[i].stateStart = System.currentTimeMillis();
            flashX = slideX;
            flashY = slideY;
            startFlash();
            dashActive = false;
        }


        if (enemies[i].flipped && System.currentTimeMillis() - enemies[i].stateStart > 5000L) {
            enemies[i].flipped = false;
        }
        if (effectOn && 1 == collidesWith(effectX - 25, effectY - 20, 50, 20, enemies[i], enemies[i].x, enemies[i].y)) {
            // The effect box is 50x20, centered on effectX with its bottom at effectY; it
            // overwrites the shared damage with 1.
            damage = 1;
            onEnemyHit(i);
        }
    }


    public void checkBossHit() {
        if (difficulty == 1 && !boss.finished && collidesWithPlayer(boss) == 1) {
            if (player.currentAnim != 13) {
                boss.finished = true;
            }
            startFlash();
            onBossHit();
        }
        if (effectOn && 1 == collidesWith(effectX - 25, effectY - 20, 50, 20, boss, boss.x, boss.y)) {
            damage = 1;
            onBossHit();
        }
    }

    public void updateEnemyAi(int i) {

        // In range with the enemy facing the player and within 8 px vertically it starts its
        // attack timer once; 20 px further it only turns toward the player; otherwise it patrols.
        if (((enemies[i].x >= player.x && enemies[i].x - player.x <= enemies[i].counter && enemies[i].direction == 0) || (enemies[i].x <= player.x && player.x - enemies[i].x <= enemies[i].counter && enemies[i].direction == 1)) && Math.abs(enemies[i].y - player.y) < 8
                && enemies[i].state != 22 && enemies[i].state != 28) {
            if (gameState != 19 && !enemies[i].wasHit) {
                enemies[i].wasHit = true;
                enemies[i].startTime = System.currentTimeMillis();
            }
        } else if (((enemies[i].x >= player.x && enemies[i].x - player.x <= enemies[i].counter + 20 && enemies[i].direction == 0) || (enemies[i].x <= player.x && player.x - enemies[i].x <= enemies[i].counter + 20 && enemies[i].direction == 1)) && Math.abs(enemies[i].y - player.y) < 16) {
            if (gameState != 19)
                if (!enemies[i].wasHit)
                    enemies[i].faceToward(player.x);
        } else {
            if (!enemies[i].wasHit)
                enemies[i].walkStep();
        }


        if (enemies[i].state == 5 || enemies[i].state == 23 || enemies[i].state == 25) {
            if (enemies[i].x >= player.x) {
                enemies[i].direction = 0;
            } else {
                enemies[i].direction = 1;
            }
        }
        // The wind-up ends when stateDuration ms have passed since the enemy first spotted the
        // player.
        if (enemies[i].wasHit && System.currentTimeMillis() - enemies[i].startTime > enemies[i].stateDuration) {
            if (!enemies[i].active) {
                enemies[i].setActive(true);
            }
        }
        // turn around when the next step is blocked
        if (resolveMove(0, 1, 0, enemies[i], 0, 5) == 0) {
            if (enemies[i].direction == 0) {
                enemies[i].x = enemies[i].x + 5;
                enemies[i].direction = 1;
            } else {
                enemies[i].x = enemies[i].x - 5;
                enemies[i].direction = 0;
            }

            // A blocked enemy of state 7 in anim 2 also drops its attack and resets, so it can
            // trigger again.
            if (enemies[i].state == 7 && enemies[i].animId == 2) {
                enemies[i].setActive(false);
                enemies[i].setSubState(0);
                enemies[i].wasHit = false;
            }
        }


    }

    public void chasePlayer(int i) {

        // The vertical distance is taken to a point 10 px below player.y.
        if (Math.abs(enemies[i].x - player.x) < enemies[i].counter && Math.abs(enemies[i].y - player.y
                - 10) < enemies[i].counter) {


            if (enemies[i].state == 19 && enemies[i].currentAnim != 1) {
                enemies[i].setSubState(1);
            }
            // Chasers freeze while the player is hurt, dying, respawning or invulnerable;
            // otherwise they close in 1 px per axis per frame.
            if (gameState != 4 && gameState != 12 && gameState != 10 && gameState != 11 && gameState != 19 && !invulnerable) {
                if (enemies[i].x > player.x) {
                    enemies[i].direction = 0;
                    enemies[i].x = enemies[i].x - 1;
                } else {
                    enemies[i].direction = 1;
                    enemies[i].x = enemies[i].x + 1;
                }


                if (enemies[i].y > player.y - 16) {
                    enemies[i].y = enemies[i].y - 1;
                } else {
                    enemies[i].y = enemies[i].y + 1;
                }
            }
        }
    }

}
