import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final int ACTION_RUN = 6;
    public static final int ACTION_ATTACK = 5;
    public static final int ACTION_DIE = 12;
    public static final int EFFECT_SLIDE = 21;
    public static final int EFFECT_HIT = 20;
    public static final Font font;

    private static int creditsY;

    public static final int fontHeight;
    public static Timers timer;
    public static int optionLevel;

    public static int gameState = 0;

    public static int stage;

    private int frame = 0;

    public static int comboCount3;

    String menuLabel = "\u041c\u0435\u043d\u044e";
    private String[][] dialogLines = new String[20][2];
    int dialogIndex = 0;
    int dialogSpeed = 0;
    // 1 when the hero speaks, taken from the first character of the line
    int dialogPause = 0;
    int killCount = 0;
    private Image hudImage = null;
    private Image cursorImage = null;
    private Image bannerImage = null;
    // portrait offset and width in the head strip, per speaker
    private int[][] menuPositions = {{0, 35}, {35, 38}, {73, 31}};
    public int levelIndex = 0;
    public final int fengyin2;
    public boolean autoPlay;
    public int jumpHeight;
    private Image heroImage;
    private Image iceImage;
    private Image stoneImage;
    private int heroX;
    private int heroY;
    private Image effectImage;
    private String[] itemNames;
    private int itemCount;
    private Image hudImage2;
    private int comboCount;
    public int[] levelScores;
    private Image bgImage;
    private int bgX;
    private int[][] particles;
    public static int bossType;
    public static int bossSubPhase;
    public boolean bossActive;
    public static int animTimer;
    public static int damageTaken;
    public static final int LAYER_COUNT = 4;
    public static int energyBar;
    public static int floatingLayerCount;
    // key code currently being handled
    private static int debugLevel;
    public int[] cooldowns;
    public boolean hasItem1;
    public boolean hasItem2;
    public static Actor player;
    public static int sceneArg;

    public void drawTalkBox(final Graphics g) {

        // The first character of each stored line is a speaker digit, parsed into dialogPause and
        // then stripped before drawing. A line whose first character is not a digit makes parseInt
        // throw, and an empty line makes substring throw.
        String talkText = this.dialogLines[this.dialogSpeed][0];
        this.dialogPause = Integer.parseInt(talkText.substring(0, 1));
        talkText = talkText.substring(1);


        if (this.hudImage == null) {
            this.hudImage = loadImage("talkkuang");
        }
        if (this.cursorImage == null) {
            this.cursorImage = loadImage("head123");
        }
        // The banner image is reloaded on every call while a boss branch applies. The boss type 4,
        // sub phase 1 case is checked first so that it overrides the generic boss portraits below.
        if (bossType == 4 && bossSubPhase == 1) {
            this.bannerImage = loadImage("head8");
        } else if (this.bossActive && bossType != 2) {
            if (bossType == 1) {
                this.bannerImage = loadImage("head4");
            } else if (bossType == 3) {
                this.bannerImage = loadImage("head5");
            } else if (bossType == 4) {
                this.bannerImage = loadImage("head6");
            }
        }
        final int k = this.hudImage.getHeight();
        final int l = this.hudImage.getWidth();

        // The talk box is centred horizontally and anchored to the bottom of the 240x320 screen.
        // Every later y offset in this method is measured from its top edge, 320 - k.
        g.setClip((240 - l) / 2, 320 - k, l, k);
        g.drawImage(this.hudImage, (240 - l) / 2, 320 - k, 0);
        if (bossType == 4 && bossSubPhase == 1) {
            if (this.dialogPause == 1) {
                // The hero's portrait uses the same clip and offset as the non-boss case for
                // speaker 1, which is 8 - 35 = -27.
                g.setClip(8, 320 - k + 3, 38, 41);
                g.drawImage(this.cursorImage, -27, 320 - k + 3, 0);
            } else {
                g.setClip(200, 320 - k + 3, 40, 44);
                g.drawImage(this.bannerImage, 200, 320 - k + 3, 0);
            }
        } else if (this.bossActive && bossType != 2) {
            if (this.dialogPause == 1) {
                g.setClip(8, 320 - k + 3, 38, 41);
                g.drawImage(this.cursorImage, -27, 320 - k + 3, 0);
            } else if (bossType == 1) {
                g.setClip(200, 320 - k + 3, 31, 31);
                g.drawImage(this.bannerImage, 138, 320 - k + 3, 0);
            } else if (bossType == 3) {
                g.setClip(200, 320 - k + 3, 50, 44);
                g.drawImage(this.bannerImage, 200, 320 - k + 3, 0);
            } else if (bossType == 4) {
                g.setClip(200, 320 - k + 3, 51, 53);
                g.drawImage(this.bannerImage, 200, 320 - k + 3, 0);
            }
        } else {
            // dialogPause indexes menuPositions, so it must be 0, 1 or 2. Speaker 1 is clipped on
            // the left at x 8 and the others on the right at x 200. Shifting the strip left by the
            // portrait offset shows only that speaker's head, so speaker 2 draws the strip at 200
            // - 73 = 127.
            g.setClip((this.dialogPause == 1) ? 8 : 200, 320 - k + 3,
                    this.menuPositions[this.dialogPause][1], 41);
            g.drawImage(this.cursorImage, ((this.dialogPause == 1) ? 8 : 200) - this.menuPositions[this.dialogPause][0],
                    320 - k + 3, 0);
        }
        g.setColor(0);
        // The clip is reset to the full screen so the text is not cut off by the portrait clip set
        // above.
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.font);
        g.drawString(talkText, (this.dialogPause == 1) ? 45 : 5, 320 - k + 5, 0);
        // The second column of dialogLines is the continuation line, drawn one font height plus 2
        // pixels below the first.
        g.drawString(this.dialogLines[this.dialogSpeed][1],
                (this.dialogPause == 1) ? 45 : 5, 320 - k + 7 + GameCanvas.fontHeight, 0);
    }

    /**
     * This loads the line set for one tutorial or boss prompt and switches handleKey into mode 5,
     * which is the line-by-line advance. jumpHeight tells handleKey what to do after the last
     * line: 1 replays the prompt for levelIndex, 2 turns on autoPlay and moves to mode 4, and any
     * other value moves to mode 4 only. Values that match no case leave the previous lines in
     * place.
     */
    public void showDialog(final int switchValue) {
        damageTaken = 5;
        this.dialogSpeed = 0;
        // Prompts 20, 21 and 222 keep autoPlay as it is. Every other value turns it off.
        if (switchValue != 20 && switchValue != 21 && switchValue != 222) {
            this.autoPlay = false;
        }
        this.jumpHeight = 0;
        switch (switchValue) {
            case 0: {
                this.dialogLines[0][0] = "2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 4 \u0438\u043b\u0438 6 \u0434\u043b\u044f \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 1: {
                this.dialogLines[0][0] = "2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 1,2,3 \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u044b\u0433\u0430\u0442\u044c \u0432 \u0440\u0430\u0437\u043d\u044b\u0445 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f\u0445.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 2: {
                this.dialogLines[0][0] = "2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 8 \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u0433\u043d\u0443\u0442\u044c\u0441\u044f.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 3: {
                this.dialogLines[0][0] = "2\u0414\u0432\u043e\u0439\u043d\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 4 \u0438\u043b\u0438 6 \u0434\u043b\u044f \u0431\u0435\u0433\u0430.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 4: {
                this.dialogLines[0][0] = "2\u041d\u0443, \u043d\u0435 \u043f\u043b\u043e\u0445\u043e! \u0422\u044b \u043f\u043e\u0447\u0442\u0438 \u043c\u043e\u0436\u0435\u0448\u044c \u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e \u043d\u0430\u043f\u0430\u0434\u0430\u0442\u044c.";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 2;
                break;
            }
            case 5: {
                this.dialogLines[0][0] = "2\u041a\u043d\u043e\u043f\u043a\u0430 5 \u043e\u0431\u044b\u0447\u043d\u0430\u044f \u0430\u0442\u0430\u043a\u0430, \u043f\u0440\u0438 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u043d\u0438\u0438 \u0430\u0442\u0430\u043a\u0430 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 6: {
                this.dialogLines[0][0] = "2\u0412\u043e \u0432\u0440\u0435\u043c\u044f \u0431\u0435\u0433\u0430 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 5 \u0434\u043b\u044f \u0430\u0442\u0430\u043a\u0438.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 7: {
                this.dialogLines[0][0] = "2\u0412 \u043f\u0440\u044b\u0436\u043a\u0435 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 5 \u0434\u043b\u044f \u0430\u0442\u0430\u043a\u0438.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 8: {
                this.dialogLines[0][0] = "2\u041c\u043e\u043b\u043e\u0434\u0435\u0446! \u0423 \u0433\u043b\u0443\u0445\u043e\u0439 \u043e\u0431\u043e\u0440\u043e\u043d\u044b \u0441\u043c\u0435\u0440\u0442\u043e\u043d\u043e\u0441\u043d\u044b\u0435 \u0430\u0442\u0430\u043a\u0438.";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 2;
                break;
            }
            case 9: {
                this.dialogLines[0][0] = "2\u0414\u0432\u043e\u0439\u043d\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 8 \u043f\u0440\u0435\u0432\u0440\u0430\u0449\u0430\u0435\u0442 \u0432 \u043a\u0430\u043c\u0435\u043d\u044c \u0438 \u0434\u0435\u043b\u0430\u0435\u0442 \u043d\u0435\u0443\u044f\u0437\u0432\u0438\u043c\u044b\u043c \u043a\u043e \u0432\u0441\u0435\u043c\u0443.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 10: {
                this.dialogLines[0][0] = "2\u0412 \u043f\u0440\u044b\u0436\u043a\u0435 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 8 \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0435\u0432\u0440\u0430\u0442\u0438\u0442\u044c\u0441\u044f \u0432 \u043a\u0430\u043c\u0435\u043d\u044c \u0438 \u0443\u043f\u0430\u0441\u0442\u044c \u043d\u0430 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0430.";
                this.buildMenu(this.dialogLines[0][0]);
                break;
            }
            case 11: {
                // This case switches to mode 2, where the end of the text is decided by killCount
                // instead of jumpHeight.
                damageTaken = 2;
                this.loadTalk(7);
                break;
            }
            case 12: {
                this.dialogLines[0][0] = "2\u042d\u0442\u043e \u043d\u0435 \u0442\u0430\u043a-\u0442\u043e \u043b\u0435\u0433\u043a\u043e! \u0422\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0448\u044c \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u044d\u0442\u043e?";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 1;
                break;
            }
            case 13: {
                this.dialogLines[0][0] = "2\u0422\u044b \u0442\u0430\u043a\u043e\u0439 \u0434\u0443\u0440\u0430\u043a! \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0441\u043d\u043e\u0432\u0430!";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 1;
                break;
            }
            case 14: {
                this.dialogLines[0][0] = "2\u041c\u043d\u0435 \u043d\u0435 \u0432\u0435\u0437\u0435\u0442!";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 1;
                break;
            }
            case 15: {
                this.dialogLines[0][0] = "2. . . . . . .";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 1;
                break;
            }
            case 20: {
                this.dialogLines[0][0] = "2\u041c\u043e\u043d\u0441\u0442\u0440, \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0448\u044c \u043c\u0435\u043d\u044f?";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 3;
                break;
            }
            case 21: {
                this.dialogLines[0][0] = "2\u0414\u0430\u0432\u0430\u0439 \u043d\u0430\u0443\u0447\u0443 \u0442\u0435\u0431\u044f!";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 3;
                break;
            }
            case 22: {
                this.dialogLines[0][0] = "2\u041b\u0443\u0447\u0448\u0435 \u0438\u0434\u0438 \u0434\u043e\u043c\u043e\u0439 \u0438 \u043f\u043e\u0442\u0440\u0435\u043d\u0435\u0440\u0443\u0439\u0441\u044f \u043c\u0430\u0433\u0438\u0438, \u043f\u043e\u0442\u043e\u043c \u043f\u0440\u0438\u0445\u043e\u0434\u0438 \u0441\u0440\u0430\u0436\u0430\u0442\u044c\u0441\u044f \u0441\u043e \u043c\u043d\u043e\u0439.";
                this.buildMenu(this.dialogLines[0][0]);
                this.jumpHeight = 3;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Timer slot 10 runs for 3 seconds with autoPlay on. Each tutorial step calls this when the
     * player performs the move that step is about, and that step is chosen by levelIndex.
     */
    public void startDelayTimer() {
        this.autoPlay = true;
        GameCanvas.timer.start((byte) 10, 3000L);
    }

    /**
     * debugLevel holds the key being handled. Key 53 and code -5 advance the dialog in modes 2 and
     * 5. In mode 4 the keys drive the hero, but not while animation 14 or 15 is playing.
     */
    public void handleKey() {
        if (damageTaken == 2) {
            if (GameCanvas.debugLevel == 53 || GameCanvas.debugLevel == -5) {
                final GameCanvas gameCanvas = this;
                ++gameCanvas.dialogSpeed;
                // When dialogSpeed reaches dialogIndex, the last loaded line has been shown.
                if (this.dialogSpeed >= this.dialogIndex) {
                    if (this.killCount == 1) {
                        showDialog(levelIndex);
                    } else if (this.killCount == 2) {
                        GameCanvas.sceneArg = 9;
                        this.setScene(18);
                    }
                }
            }
        } else if (damageTaken == 5) {
            if (GameCanvas.debugLevel == 53 || GameCanvas.debugLevel == -5) {
                final GameCanvas gameCanvas2 = this;
                ++gameCanvas2.dialogSpeed;
                if (this.dialogSpeed >= this.dialogIndex) {
                    if (this.jumpHeight == 1) {
                        showDialog(levelIndex);
                    } else if (this.jumpHeight == 2) {
                        this.autoPlay = true;
                        damageTaken = 4;
                    } else {
                        damageTaken = 4;
                    }
                    // The 8-second timer in slot 9 starts after every finished prompt, including a
                    // replayed one.
                    GameCanvas.timer.start((byte) 9, 8000L);
                }
            }
        } else if (damageTaken == 4 && GameCanvas.player.currentAnim != 15 && GameCanvas.player.currentAnim != 14) {
            // digit key codes or the game-action codes -1..-5
            switch (GameCanvas.debugLevel) {
                case -4:
                case 54: {
                    if (GameCanvas.gameState == 6) {
                        return;
                    }
                    GameCanvas.player.direction = 0;
                    GameCanvas.gameState = 1;
                    GameCanvas.player.setSubState(3);
                    if(levelIndex==0) startDelayTimer();
                    this.bumpCounter((byte) 0);
                    // Each press of a direction is counted in cooldowns[0]. The second counted
                    // press switches to the run state, which is the double-tap-to-run behaviour.
                    if (this.cooldowns[0] >= 2) {
                        if(levelIndex==3) startDelayTimer();
                        this.switchState(2, 4, (byte) 5, 500);
                        break;
                    }
                    break;
                }
                case -3:
                case 52: {
                    if (GameCanvas.gameState == 6) {
                        return;
                    }
                    GameCanvas.player.direction = 1;
                    GameCanvas.gameState = 1;
                    GameCanvas.player.setSubState(3);
                    if(levelIndex==0) startDelayTimer();
                    this.bumpCounter((byte) 0);
                    if (this.cooldowns[0] >= 2) {
                        if(levelIndex==3) startDelayTimer();
                        this.switchState(2, 4, (byte) 5, 500);
                        break;
                    }
                    break;
                }
                case -1:
                case 50: {
                    this.enterTargetMode(2, 0);
                    if(levelIndex==1) startDelayTimer();
                    break;
                }
                case 51: {
                    // Jumping toward the side the hero already faces while in state 2 uses mode 4
                    // instead of mode 3.
                    if (GameCanvas.gameState == 2 && GameCanvas.player.direction == 0) {
                        this.enterTargetMode(3, 4);
                    } else {
                        this.enterTargetMode(3, 3);
                    }
                    GameCanvas.player.direction = 0;
                    if(levelIndex==1) startDelayTimer();
                    break;
                }
                case 49: {
                    if (GameCanvas.gameState == 2 && GameCanvas.player.direction == 1) {
                        this.enterTargetMode(1, 4);
                    } else {
                        this.enterTargetMode(1, 3);
                    }
                    GameCanvas.player.direction = 1;
                    if(levelIndex==1) startDelayTimer();
                    break;
                }
                case -2:
                case 56: {
                    if (GameCanvas.gameState == 6) {
                        // In state 6, key 8 costs 10 energy and is ignored below 10. Outside state
                        // 6, a double tap also needs 10 energy.
                        if (GameCanvas.energyBar >= 10) {
                            GameCanvas.energyBar -= 10;
                            GameCanvas.gameState = 10;
                            GameCanvas.player.setSubState(14);
                            if(levelIndex==10) startDelayTimer();
                            this.resetHits();
                        }
                        break;
                    }
                    GameCanvas.gameState = 3;
                    GameCanvas.player.setSubState(2);
                    if(levelIndex==2) startDelayTimer();
                    this.bumpCounter((byte) 1);
                    if (this.cooldowns[1] >= 2 && GameCanvas.energyBar >= 10) {
                        GameCanvas.energyBar -= 10;
                        if(levelIndex==9) startDelayTimer();
                        this.switchState(4, 14, (byte) 6, 2000);
                        break;
                    }
                    break;
                }
                case 53:
                case -5: {
                    if (GameCanvas.gameState == 2) {
                        GameCanvas.gameState = 13;
                        GameCanvas.player.setSubState(10);
                        if (levelIndex == 6) {
                            startDelayTimer();
                        }
                    } else if (GameCanvas.gameState == 6) {
                        if (GameCanvas.player.currentAnim != 11) {
                            GameCanvas.player.setSubState(11);
                            if(levelIndex==7) startDelayTimer();
                        }
                    } else {
                        GameCanvas.gameState = 14;
                        this.bumpCounter((byte) 2);
                        // Successive presses of key 5 step through cooldowns[2]. Press 1 starts
                        // attack sub-state 7, unless animation 9 is already playing. Press 2 sets
                        // hasItem1, and press 3 sets hasItem2.
                        if (this.cooldowns[2] == 1 && GameCanvas.player.currentAnim != 9) {
                            GameCanvas.player.setSubState(7);
                        } else if (this.cooldowns[2] == 2) {
                            this.hasItem1 = true;
                        } else if (this.cooldowns[2] == 3) {
                            this.hasItem2 = true;
                            if(levelIndex==5) startDelayTimer();
                        }
                    }
                    this.resetHits();
                    break;
                }
            }
        }
    }

    public void startLogo() {
        if (this.heroImage == null) {
            this.heroImage = loadImage("gamelogo");
        }
        GameCanvas.timer.start((byte) 8, 3000L);
        GameCanvas.timer.start((byte) 2, 300L);
        GameCanvas.stage = 0;
    }

    public void drawLogo(final Graphics g) {

        g.setClip(0, 0, 240, 320);
        g.drawImage(this.heroImage, 0, 0, 0);

        g.setFont(GameCanvas.font);

        // The logo stays on screen until the 3-second timer in slot 8 from startLogo runs out. The
        // image is then dropped before moving on to scene 2.
        if (!GameCanvas.timer.isActive((byte) 8)) {
            this.heroImage = null;
            System.gc();
            this.setScene(2);
        }
    }

    public void prepareTitle() {
        if (this.stoneImage == null) {
            this.stoneImage = loadImage("gamename");
        }
        this.itemCount = 0;
        GameCanvas.stage = 2;
    }

    public void drawBackground(final Graphics g) {
        if (this.effectImage == null) {
            this.effectImage = loadImage("menuback");
        }
        // scrolling tile pattern, odd rows shifted by half a tile
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 12; ++j) {
                g.setClip(i * 64 + this.heroX - ((j % 2 == 1) ? 32 : 0),
                        32 * j + this.heroY, 64, 32);
                g.drawImage(this.effectImage, i * 64 - ((j % 2 == 1) ? 32 : 0)
                        + this.heroX, 32 * j + this.heroY, 0);
            }
        }
        final int n = this.heroX;
        this.heroX = n + 1;
        final int n2 = this.heroY;
        this.heroY = n2 + 1;
        if (this.heroX >= 0) {
            this.heroX = -64;
            this.heroY = -64;
        }
    }

    public void drawTitleScreen(final Graphics g) {
        this.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.stoneImage, (240 - this.stoneImage.getWidth()) / 2, 20,
                0);
        this.drawMenuList(g, this.itemNames, 90, 130, this.itemCount, 0);
    }

    public void drawMenuList(final Graphics g, final String[] s, final int n, final int n2, final int n3, final int n4) {
        // Eight lines are shown per page, each fontHeight + 2 pixels apart. The selected line is
        // then drawn again on top in red.
        this.drawTextLines(g, s, n, n2, 0, n4, 8, GameCanvas.fontHeight + 2);
        this.drawCursor(g, n - 26, n2 - 4, n3);
        g.setColor(255, 0, 0);
        g.setClip(0, 0, 240, 320);
        // n3 is the line's index within the current page, so it is used here without the page
        // offset n4.
        g.drawString(s[n3], n, n2 + n3 * (GameCanvas.fontHeight + 2), 0);
    }

    public void drawTextLines(final Graphics g, final String[] s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        g.setColor(n3, 0, 0);
        g.setFont(GameCanvas.font);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < n5; ++i) {
            // Indexes past the end of the array on the last page are skipped.
            if (i + n5 * n4 < s.length) {
                g.drawString(s[i + n5 * n4], n, n2 + i * n6, 0);
            }
        }
        // The scroll arrows appear only when frame is 1 or 3, which makes them blink. Page 0 shows
        // type 2 and the last page shows type 0. The pages in between show type 1, which has the
        // taller clip, so both arrows are visible.
        if (this.frame == 1 || this.frame == 3) {
            if (s.length / n5 >= 1) {
                if (n4 == 0) {
                    this.drawArrow(g, 2);
                } else if (n4 == s.length / n5) {
                    this.drawArrow(g, 0);
                } else {
                    this.drawArrow(g, 1);
                }
            }
        }
    }

    public void drawArrow(final Graphics g, final int type) {
        if (this.hudImage2 == null) {
            this.hudImage2 = loadImage("triangle");
        }
        if (type == 0) {
            g.setClip((240 - this.hudImage2.getWidth()) / 2, 320 - this.hudImage2.getHeight() - 10, 15, 10);
            g.drawImage(this.hudImage2, (240 - this.hudImage2.getWidth()) / 2, 320 - this.hudImage2.getHeight() - 10, 0);
        } else if (type == 1) {
            g.setClip((240 - this.hudImage2.getWidth()) / 2, 320 - this.hudImage2.getHeight() - 10, 15, 20);
            g.drawImage(this.hudImage2, (240 - this.hudImage2.getWidth()) / 2, 320 - this.hudImage2.getHeight() - 10, 0);
        } else if (type == 2) {
            g.setClip((240 - this.hudImage2.getWidth()) / 2, 320 - this.hudImage2.getHeight() - 10, 15, 10);
            // Type 2 draws the image 10 pixels higher under a 10-pixel clip, which exposes the
            // lower half of the triangle image.
            g.drawImage(this.hudImage2, (240 - this.hudImage2.getWidth()) / 2, 320 - this.hudImage2.getHeight() - 10 - 10, 0);
        }
    }

    public void drawCursor(final Graphics g, final int n, final int n2, final int n3) {
        if (this.iceImage == null) {
            this.iceImage = loadImage("menuselect");
        }
        // levelScores, indexed by comboCount from 0 to 3, adds a per-frame vertical bob to the
        // cursor. It needs at least 4 entries.
        g.setClip(n, n2 + n3 * (GameCanvas.fontHeight + 2) + this.levelScores[this.comboCount], 24, 21);
        g.drawImage(this.iceImage, n, n2 + n3 * (GameCanvas.fontHeight + 2) + this.levelScores[this.comboCount], 0);
        // This reuses timer slot 8, which is also the logo timer, as a 100 ms tick for the cursor
        // animation.
        if (!GameCanvas.timer.isActive((byte) 8)) {
            ++this.comboCount;
            if (this.comboCount > 3) {
                this.comboCount = 0;
            }
            GameCanvas.timer.start((byte) 8, 100L);
        }
    }

    public void releaseMenuImages() {
        this.effectImage = null;
        this.stoneImage = null;
        this.hudImage2 = null;
        this.iceImage = null;
        System.gc();
    }

    /**
     * This resets the intro scroll positions and scatters 30 particles over the screen. particles
     * must have at least 30 rows of 3 or more entries. Stage 8 loads talk set 8, and every other
     * stage loads talk set 9.
     */
    public void beginStage(final int n) {
        this.bgX = 240;
        GameCanvas.animTimer = 0;
        GameCanvas.creditsY = 320;
        GameCanvas.timer.start((byte) 7, 300L);
        if (this.bgImage == null) {
            this.bgImage = loadImage("start");
        }
        for (int i = 0; i < 30; ++i) {
            this.particles[i][1] = randomRange(0, 240);
            this.particles[i][2] = randomRange(0, 320);
        }
        GameCanvas.stage = n;
        loadTalk((n == 8) ? 8 : 9);
    }

    static {
        // Font.getFont(0, 1, 8) is the system face, bold, small size. fontHeight is read once
        // here, and every line spacing depends on it.
        font = Font.getFont(0, 1, 8);
        fontHeight = GameCanvas.font.getHeight();
        GameCanvas.timer = null;
        GameCanvas.optionLevel = 4;
        GameCanvas.stage = 3;
        GameCanvas.comboCount3 = 0;
        GameCanvas.creditsY = 320;
        GameCanvas.bossType = 0;
        GameCanvas.bossSubPhase = 0;
        GameCanvas.animTimer = 0;
        GameCanvas.damageTaken = 0;
        GameCanvas.energyBar = 100;
        GameCanvas.floatingLayerCount = 0;
        GameCanvas.debugLevel = 0;
        GameCanvas.player = null;
        GameCanvas.sceneArg = 0;
    }
}
