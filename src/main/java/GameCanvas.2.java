import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public final static Font font = Font.getFont(0, 1, 8);
    public final static int fontHeight = font.getHeight();
    /**
     * This is the number of text lines that fit in 310 px, one spacing pixel per line. For a font
     * 16 px high: (310 - 16) / 17 = 17.
     */
    public final static int charsPerPage = (310 - fontHeight) / (fontHeight + 1);
    public static Timers timer = null;
    public static int keyState = 0;
    public static int animTimer = 0;
    public static final int ACTION_WALK = 14;
    public static final int EFFECT_HIT = 20;
    public static final int EFFECT_SLIDE = 21;
    public static final int ACTION_HOLD = 14;
    public static int cursorSlot = 4;
    public static TileMap level;
    public static TileMap background;
    public static final int TILE_SIZE = 16;

    // Skill flags
    public boolean hasSkill1 = false;
    public boolean bossDefeated = false;
    public boolean doorOpen = false;

    // Skill message
    public String messageText = "";
    public int messageDelay = 0;
    private Thread gameThread = null;
    private GameMidlet app;
    private boolean exitRequested2 = false;
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static int stage = 3;
    public static final int ACTION_DIE = 12;
    public static final int visibleTimer = 18;

    private String keyLabels[] = {"6", "4", "66", "44", "2", "1", "3", "665", "445", "5", "555", "15", "25", "35", "8", "88", "18", "28", "38", "7", "9", "0"};

    private String pageLines[];

    private String bodyLines[];

    private int[][] iconRects = new int[][]{
            {23, 14, 16, 14, 19},
            {64, 0, 0, 16, 16},
            {103, 40, 30, 12, 16},
            {140, 28, 30, 12, 16},
            {178, 47, 47, 20, 22},
            {219, 53, 30, 15, 15}
    };

    private Image logoImage = null;
    private int menuIndex = 0;
    private int frame = 0;
    private int choiceIndex = 0;
    private int pageIndex = 0;
    public static Player musicPlayer = null;

    public static int comboCount3 = 0;
    public static int speedFactor = 1;

    String closeLabel = "Вкл.";
    String menuLabel = "Меню";
    int counter = 0;

    String aboutText =
            "Monkey King\n" +
                    "\n" +
                    "Russian translated by NOVAK \n" +
                    "for www.fansite.example\n" +
                    "\n" +
                    "Published by Bluestone\n" +
                    "\n" +
                    "www.bluestone.example\n" +
                    "\n" +
                    "© 2009 Bluestone Inc.\n" +
                    "\n" +
                    "Copyrights reserved";

    String[] creditLines;

    private String[] menuItems = {"Продолжить", "Помощь", "Настройки", "Меню"};

    private int optionIndex = 0;

    private Image backgroundImage = null;

    private Image helpBackground = null;

    int dialogPause = 0;

    int killCount = 0;

    private Image hudImage = null;

    public final int maxHealth = 0;
    public final int maxMana = 1;
    public final int baseDamage = 2;
    public final int baseSpeed = 3;
    public final int spawnDelay = 4;
    public final int tileSize = 5;
    public final int animFrame = 6;
    public final int gridHeight = 7;
    public final int boardOffsetX = 8;
    public final int boardOffsetY = 9;
    public final int maxLevels = 10;

    public boolean autoPlay = false;

    public int jumpHeight = 0;

    public int jumpVelocity = 0;

    private boolean isAttacking = false;

    private Image heroImage = null;
    private Image demonImage = null;
    private Image fireballImage = null;
    private Image iceImage = null;
    private Image stoneImage = null;

    private int heroX = -64;
    private int heroY = -64;

    private Image effectImage = null;

    private String[] itemNames = {"Режим игры", "Режим тренировки", "Помощь", "Настройки", "Авторы", "Выход"};

    private int itemCount = 0;

    private Image hudImage2 = null;
    private int comboCount = 0;
    public int[] levelScores = {0, -1, 0, 1};

    private Image bgImage = null;
    private int bgX = 240;

    private int[][] particles = new int[30][3];

    int textX = 0;

    public static int bestScore = 0;

    public static int bossSubPhase = 0;

    public boolean bossActive = false;

    public boolean hasPreview = true;

    public static boolean blocked = false;

    public static int spawnX = 0;

    public static int spawnY = 0;

    public static int distance = 0;

    public static final int LAYER_COUNT = 4;

    private Image menuImage = null;
    private Image bloodImage = null;
    private Image bossBloodImage = null;
    private Image bossNameImage = null;
    private Image expImage = null;
    private Image levelImage = null;

    public int[][] mapGrid = new int[][]{{0, 1}, {2, 3}, {4, 6}, {5, 6}, {7, 8}, {9, 9}};

    private final byte typeCodeA = (byte) 0;
    private final byte typeCodeB = (byte) 1;
    private final byte typeCodeC = (byte) 2;
    private final byte typeCodeD = (byte) 3;
    private final byte typeCodeE = (byte) 4;
    private final byte typeCodeF = (byte) 5;
    private final byte typeCodeG = (byte) 6;
    private final int viewWidth = 1;
    private final int bossFlag = 0;
    private final int viewLeft = 2;
    private final int viewTop = 3;

    public int[][] cells = new int[20][7];

    public int initMode = 0;
    public static int resultMode = 0;
    public static boolean debugMode = false;

    private static final int KEY_BACK = -7;

    public int[] cooldowns = new int[3];
    public boolean hasItem1 = false;
    public boolean hasItem2 = false;

    public static Actor player = null;

    public Actor goods = null;
    public Actor enemy;

    public Actor[] drops = new Actor[20];
    public Actor[][] projectiles = new Actor[8][20];
    public int[][][] levelMaps = new int[8][20][5];
    public int[] savedCounts = new int[8];
    public int[] savedFlags = new int[8];
    private int[][] hitBoxes = new int[8][50];

    public static final byte[] PNG_FOOTER = new byte[]{0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

    public static int flashPhase = 0;
    public static int comboCount2 = 0;
    public static boolean inputLocked;
    public static int bonusCount;

    public int startY;
    public int lastTrigger;
    public int step = 4;
    public int lastX;
    public int lastY;

    public GameCanvas(GameMidlet app) {
        this.app = app;
        timer = new Timers();
        level = new TileMap();
        background = new TileMap();
        loadResource("wukong");
        loadResource("goods");
        setScene(1);
        timer.start((byte) 0, 3000L);
        startThread();
    }

    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void stopThread() {
        // Clearing the reference does not end run(); only exitRequested2 does.
        gameThread = null;
        System.gc();
    }

    /**
     * This loop paints as fast as the thread allows; paint itself skips frames that come too soon.
     */
    public void run() {
        while (!exitRequested2) {
            sleep(gameThread, 1);
            repaint();
            serviceRepaints();
        }
        // This is always true once the loop has ended. The music is stopped before the midlet
        // exits.
        if (exitRequested2) {
            stopMusic();
            app.exit();
        }
    }

    public void enterLevel(int type, int variant, int row, int col, String stageKey, String layerKey, String musicKey) {
        clearSlots();
        // bestScore and bossSubPhase also pick the music track in loadMusic, so they are set
        // before setStage and setScene(3).
        bestScore = type;
        bossSubPhase = variant;
        // The player is placed one tile right of the given column on a 16 px grid. For row 5, col
        // 2: x = 48, y = 80.
        spawnX = (col + 1) * 16;
        spawnY = row * 16;
        player.x = spawnX;
        player.y = spawnY;
        if (menuImage != null) {
            menuImage = null;
        }
        setStage(stageKey, layerKey, musicKey);
        setScene(3);
    }

    public int setScene(int scene) {
        // Every scene change asks for music to start on the next paint, unless the case itself
        // calls stopMusic afterwards.
        comboCount3 = 1;
        switch (scene) {
            case 0: {
                stopMusic();
                loadIntro();
            }
            break;
            case 1: {
                stopMusic();
                if (demonImage == null) {
                    demonImage = loadImage("splogo");
                }
                timer.start((byte) 8, 1500L);
                stage = 1;
            }
            break;
            case 2: {
                showMainMenu();
            }
            break;
            case 3: {
                restartStage();
            }
            break;
            case 4: {
                frame = 0;
                menuIndex = 0;
                stage = 4;
            }
            break;
            case 5: {
                loadTutorial();
            }
            break;
            case 6: {
                loadStageTwo();
            }
            break;
            case 7: {
                loadMenu();
            }
            break;
            // Scenes 8 and 15 release the background, monster and HUD images before applyScene
            // runs, so the intro is loaded without the previous scene's images still in memory.
            case 8:
            case 15: {
                releaseBackgrounds();
                releaseMonsterImages();
                releaseHudImages();
                applyScene(scene);
            }
            break;
            case 9: {
                loadStageThree();
            }
            break;
            case 10: {
                stage = 10;
            }
            break;
            case 11: {
                // The credits are wrapped only once. aboutText is then set to null, so this branch
                // must never run again with creditLines empty.
                if (creditLines == null) {
                    creditLines = wrapText(aboutText, font, 220);
                    aboutText = null;
                }
                // Scrolling starts near the bottom: for a font 16 px high, 320 - 48 = 272.
                counter = 320 - 3 * fontHeight;
                stage = 11;
            }
            break;
            case 12: {
                releaseBackgrounds();
                releaseMonsterImages();
                releaseHudImages();
                distance = 160;
                stage = 12;
            }
            break;
            case 13: {
                loadStageFour();
            }
            break;
            case 14: {
                stopMusic();
                optionIndex = 0;
                stage = 14;
            }
            break;
            case 18: {
                stopMusic();
                level.offsetX = 0;
                level.offsetY = 0;
                loadResource("loading");
                stage = 18;
            }
            break;
            default:
                break;
        }
        return 0;
    }

    protected void paint(Graphics graphics) {
        try {
            startTime = System.currentTimeMillis();
            // Frames closer than 33 ms to the last painted one are skipped, which caps drawing at
            // about 30 frames per second. elapsedTime is only advanced at the end of a full paint.
            if (startTime - elapsedTime < 33L) {
                return;
            }
            // comboCount3 == 1 marks that music should start; setScene sets it and stopMusic
            // clears it. speedFactor == 0 means sound is off, so nothing plays even after a scene
            // change.
            if (1 == comboCount3 && speedFactor == 1) {
                playMusic();
            }
            switch (stage) {
                case 0: {
                    drawSplash(graphics);
                }
                break;
                case 1: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(demonImage, (240 - demonImage.getWidth()) / 2, (320 - demonImage.getHeight()) / 2, 0);
                    // Timer 8 was started for 1500 ms in scene 1. When it runs out, the logo image
                    // is dropped before the intro loads.
                    if (!timer.isActive((byte) 8)) {
                        demonImage = null;
                        System.gc();
                        setScene(0);
                    }
                }
                break;
                case 2: {
                    drawTitle(graphics);
                }
                break;
                case 3: {
                    drawStage(graphics);
                }
                break;
                case 4: {
                    drawMenuScreen(graphics);
                }
                break;
                case 5:
                case 6:
                case 9:
                case 13:
                case 16:
                case 17: {
                    paintGame(graphics);
                }
                break;
                case 7: {
                    paintResult(graphics);
                }
                break;
                case 8:
                case 15: {
                    drawIntro(graphics);
                }
                break;
                case 10: {
                    drawMusicMenu(graphics);
                }
                break;
                case 11: {
                    drawCredits(graphics);
                }
                break;
                case 12: {
                    drawFadeIn(graphics);
                }
                break;
                case 14: {
                    drawPauseMenu(graphics);
                }
                break;
                case 18: {
                    paintLoading(graphics);
                }
                break;
                default:
                    break;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            // This stays after the switch so a frame that throws never updates elapsedTime, and
            // the next repaint tries again at once.
            elapsedTime = startTime;
        } catch (Exception exception) {
        }
    }

    public void drawMenuScreen(Graphics graphics) {
        drawBackdrop(graphics);
        switch (frame) {
            case 0: {
                // This centres the four menu lines, each fontHeight + 2 high, in a 150 px band
                // that starts at y = 68.
                int y = 68 + (150 - 4 * (fontHeight + 2)) / 2;
                drawLines(graphics, mainMenu, 24, y, menuIndex, 0);
            }
            break;
            case 1: {
                int x = (240 - font.stringWidth(pageLines[0])) / 2;
                drawPagedLines(graphics, pageLines, x, 10, 0, pageIndex, charsPerPage, fontHeight + 1);
            }
            break;
            case 2: {
                int x = (240 - font.stringWidth(bodyLines[0])) / 2;
                drawPagedLines(graphics, bodyLines, x, 5, 0, 0, charsPerPage, fontHeight + 1);
            }
            break;
            case 3: {
                graphics.setClip(0, 0, 240, 320);
                drawPagedLines(graphics, keyLabels, 4, 27, 255, choiceIndex, 10, fontHeight + 2);
                drawPagedLines(graphics, valueLabels, 44, 27, 0, choiceIndex, 10, fontHeight + 2);
            }
            break;
            case 4: {
                if (logoImage == null) {
                    logoImage = loadImage("48");
                }
                for (int row = 0; row < iconRects.length; row++) {
                    // Each iconRects row holds the source x, the source y, the width and the
                    // height of one icon inside logoImage in [1]..[4]. The clip plus the offset
                    // draw draws just that part, at rows 2 × (fontHeight + 2) apart. Index [0] is
                    // not read here.
                    graphics.setClip(10, 17 + (fontHeight + 2) * 2 * row, iconRects[row][3], iconRects[row][4]);
                    graphics.drawImage(logoImage, 10 - iconRects[row][1], 17 + (fontHeight + 2) * 2 * row - iconRects[row][2], 0);
                }
                graphics.setClip(0, 0, 240, 320);
                drawPagedLines(graphics, rightLabels, 40, 17, 255, 0, 6, (fontHeight + 2) * 2);
                drawPagedLines(graphics, leftLabels, 10, 35, 0, 0, 6, (fontHeight + 2) * 2);
            }
            break;
            default:
                break;
        }
        drawLabel(graphics, "Продолжить", 0);
        drawLabel(graphics, "Назад", 1);
    }

    private void loadMusic() {
        if (stage == 2) {
            menuLabel = "Меню";
        } else if (stage == 8 || stage == 15) {
            menuLabel = "pass";
        } else if (stage == 5 || stage == 6 || stage == 9) {
            menuLabel = "road";
        } else if (stage == 7) {
            menuLabel = "miao";
        } else if (stage == 12) {
            menuLabel = "gameover";
        } else if (stage == 3) {
            if (bestScore == 1) {
                if (bossSubPhase == 2 || bossSubPhase == 4) {
                    menuLabel = "hole";
                } else {
                    menuLabel = "road";
                }
            } else if (bestScore == 2) {
                menuLabel = "hole";
            } else if (bestScore == 3) {
                menuLabel = "di";
            } else if (bestScore == 4) {
                menuLabel = "air";
            }
        }
        try {
            // The track name comes from the current stage and, on stage 3, from bestScore and
            // bossSubPhase. With bestScore 1 and bossSubPhase 2 or 4 the file is
            // /res/mid/hole.mid. When no branch matches, the last menuLabel is reused.
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/mid/" + menuLabel + ".mid"),
                    "audio/midi");
            // A loop count of -1 repeats the track until it is stopped.
            musicPlayer.setLoopCount(-1);
        } catch (IOException ioe) {
            System.out.println(ioe + "Ты сделал ошибку.");
        } catch (MediaException mediaEx) {
            System.out.println(mediaEx + "Ты сделал ошибку.");
        }
    }

    private void playMusic() {
        // A player that already exists is never replaced here. A new track plays only after
        // stopMusic has nulled musicPlayer.
        if (musicPlayer != null)
            return;
        try {
            loadMusic();
            // If loadMusic failed, musicPlayer is still null and this throws. The catch below
            // absorbs it, and the next frame tries again.
            int state = musicPlayer.getState();
            if (state != Player.STARTED) {
                musicPlayer.prefetch();
                musicPlayer.start();
            }
        } catch (Exception ex) {
            System.out.println("error in playMusic" + ex);
        }
    }

    public void stopMusic() {
        // This clears the start flag before the player is released, so paint does not reopen music
        // on its own. Scenes that want music again must set comboCount3 back to 1.
        comboCount3 = 0;
        try {
            // Stop, deallocate, close, then null, in that order. The null is what allows playMusic
            // to create a new player later.
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
            System.out.println("error in stopMusic" + ex);
        }
    }

    public void toggleSound() {
        // speedFactor works as a sound switch with the values 1 (on) and 0 (off). Any other value
        // leaves it unchanged, and closeLabel is then set to "Откл.".
        if (speedFactor == 1) {
            stopMusic();
            speedFactor = 0;
        } else if (speedFactor == 0) {
            speedFactor = 1;
            // Turning sound back on only raises the flag; the next paint starts the player.
            comboCount3 = 1;
        }
        closeLabel = speedFactor == 1 ? "Вкл." : "Откл.";
    }

    public void drawMusicMenu(Graphics graphics) {
        drawBackdrop(graphics);
        drawHelpFrame(graphics, 0, 55);
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("Музыка", 60, 95, 0);
        graphics.setColor(255, 0, 0);
        graphics.drawString(closeLabel, 130, 95, 0);
        drawLabel(graphics, "Изменить", 0);
        drawLabel(graphics, "Назад", 1);
    }

    public void drawCredits(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        graphics.setColor(0);
        // The clip leaves room for three lines at the bottom, where drawLabel places the soft-key
        // labels.
        graphics.setClip(10, 0, 220, 320 - 3 * fontHeight);
        for (int i = 0; i < creditLines.length; i++) {
            graphics.setColor(0);
            graphics.drawString(creditLines[i], 11, font.getHeight() * i + 10 + counter, 0);
        }
        // Timer 8 is reused as a 10 ms step, so the credits scroll one pixel each time it runs
        // out.
        if (!timer.isActive((byte) 8)) {
            counter--;
            // The scene ends once the last line has moved above the top: the whole text height,
            // counted as a negative offset.
            if (counter < -(creditLines.length * font.getHeight())) {
                setScene(2);
                System.gc();
            }
            timer.start((byte) 8, 10L);
        }
        drawLabel(graphics, "Назад", 1);
    }

    public void drawPauseMenu(Graphics graphics) {
        drawPauseBackground(graphics);
        drawLines(graphics, menuItems, 100, 130, optionIndex, 0);
        paintHud(graphics);
    }

    public void drawPauseBackground(Graphics graphics) {
        if (backgroundImage == null) {
            backgroundImage = loadImage("pauseback");
        }
        // The screen is covered with 32 px tiles, 8 × 10 of them for 256 × 320, which overdraws
        // the 240 px width.
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 10; row++) {
                graphics.setClip(col * 32, 32 * row, 32, 32);
                graphics.drawImage(backgroundImage, col * 32, 32 * row, 0);
            }
        if (hudImage == null) {
            hudImage = loadImage("talkkuang");
        }
        // The dialog frame is built in left and right halves from slices of talkkuang. Each clip
        // takes a slice and the image offset lines up the part to show, so the frame can be taller
        // than the image.
        graphics.setClip(40, 104, 128, 48);
        graphics.drawImage(hudImage, 40, 104, 0);
        graphics.setClip(40, 152, 128, 32);
        graphics.drawImage(hudImage, 40, 134, 0);
        graphics.setClip(40, 184, 128, 30);
        graphics.drawImage(hudImage, 40, 166, 0);
        graphics.setClip(40, 214, 128, 32);
        graphics.drawImage(hudImage, 40, 186, 0);
        graphics.setClip(168, 104, 128, 48);
        graphics.drawImage(hudImage, -40, 104, 0);
        graphics.setClip(168, 152, 128, 32);
        graphics.drawImage(hudImage, -40, 136, 0);
        graphics.setClip(168, 184, 128, 30);
        graphics.drawImage(hudImage, -40, 168, 0);
        graphics.setClip(168, 214, 128, 32);
        graphics.drawImage(hudImage, -40, 186, 0);
    }

    public void drawHelpFrame(Graphics graphics, int nLeftRightImage, int nConY) {
        if (helpBackground == null) {
            helpBackground = loadImage("helpback");
        }

        if (nLeftRightImage == 0) {
            // Style 0 draws the top 75 px and then reuses the image from 25 px lower for the next
            // 76 px. Style 1 adds 50 px strips to make a taller frame. Both assume the image is
            // 176 px wide, centred on the 240 px screen.
            graphics.setClip((240 - helpBackground.getWidth()) / 2, nConY, 176, 75);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, nConY, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, nConY + 75, 176, 76);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, nConY + 75 - 25, 0);
        } else if (nLeftRightImage == 1) {
            graphics.setClip((240 - helpBackground.getWidth()) / 2, nConY, 176, 75);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, nConY, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, nConY + 75, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, nConY + 75 - 75 + 60, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, nConY + 75 + 50, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, nConY + 75 + 50 - 75 + 60, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, nConY + 75 + 50 + 50, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, nConY + 75 + 50 + 50 - 75 + 60, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, nConY + 75 + 50 + 50 + 50, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, nConY + 82 + 50 + 50, 0);
        }
    }

    public void activateSkill(int skillId) {
        if (skillId == 1) {
            loadTalk(19);
            hasSkill1 = true;
            messageText = "Магия Огня";
        } else if (skillId == 2) {
            loadTalk(20);
            bossDefeated = true;
            messageText = "Прекращение атаки";
        } else if (skillId == 3) {
            loadTalk(21);
            doorOpen = true;
            messageText = "Замораживание";
        } else if (skillId == 0) {
            loadTalk(22);
            // Skill 0 shows a dialogue with no message text.
            messageText = "";
        }
        // messageDelay is taken from the player's y position, not from a time.
        messageDelay = player.y;
    }
}
