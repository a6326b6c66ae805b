import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen width and height in pixels.
     */
    public static final int SCREEN_WIDTH = 240; //Ширина экрана
    public static final int SCREEN_HEIGHT = 320; //Высота экрана
    /**
     * The static fields below read its height once at class load.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * This is the number of text lines that fit in 310 px, one spacing pixel per line. For a font
     * 16 px high: (310 - 16) / 17 = 17.
     */
    // Сколько строк текста помещается на странице
    public static final int linesPerPage = (310 - fontHeight) / (fontHeight + 1);
    int canvasWidth;
    int canvasHeight;
    /**
     * Most game state is static, so it outlives any one canvas while the application runs; a new
     * game has to reset these fields explicitly rather than rely on the initial values.
     */
    public static TileMap level;
    public static int heroState = 0;
    public static int previousState = 0;
    public static int nextState = 0;
    public static boolean paused = false;
    public static int frameCounter = 0;
    public static int stepCounter = 0;
    public static int eventTimer = 0;
    public static boolean keyLocked = false;

    // Действия персонажа
    public static final int ACTION_NONE = 0;
    public static final int ACTION_START = 1;
    public static final int FACE_RIGHT = 2;
    public static final int FACE_LEFT = 3;
    public static final int ACTION_STAND = 4;
    public static final int ACTION_ATTACK = 5;
    public static final int FACE_UP = 6;
    public static final int FACE_DOWN = 7;
    public static final int ACTION_TURN = 8;
    public static final int FACE_RIGHT_DOWN = 9;
    public static final int ACTION_dash = 10;
    public static final int slide = 11;
    public static final int spin = 12;
    public static final int ACTION_fly = 13;
    public static final int ACTION_HOLD = 14;
    public static final int FACE_LEFT_DOWN = 15;
    public static final int doubleRightFlash = 16;
    public static final int landsplat = 17;
    public static final int ACTION_LAND = 18;
    public static final int ACTION_RISE = 19;
    public static final int EFFECT_HIT = 20;
    public static final int EFFECT_SLIDE = 21;
    public static final int EFFECT_FLASH = 22;
    public static final int riseupDown = 23;
    public static int trainingEffect = 0;
    public static boolean trainingEffectDone = false;

    // Состояния героя
    public static final int HERO_NONE = 0;
    public static final int HERO_STAND = 1;
    public static final int HERO_RUN = 2;
    public static final int ACTION_IDLE = 3;
    public static final int HERO_JUMP_LEFT = 5;
    public static final int HERO_JUMP_RIGHT = 6;
    public static final int HERO_ATTACK = 9;
    public static final int HERO_JUMP = 4;
    public static final int HERO_FALL = 10;
    public static final int HERO_RISE = 11;
    public static final int HERO_HURT = 12;
    public static final int HERO_LAND = 13;
    public static final int ACTION_WALK = 14;
    public static final int HERO_DOWN = 15;
    public static final int HERO_STONE_MAGIC = 16;
    public static final int HERO_STONE_ATTACK = 17;
    public static final int HERO_STONE_JUMP_ATTACK = 18;
    public static final int HERO_FIRE_ATTACK = 19;
    public static final int HERO_ICE_MAGIC = 20;
    public static final int HERO_FIRE_MAGIC = 21;
    public static final int HERO_DEAD = 23;
    public static int deathRiseSpeed = 0;
    public static int cursorSlot = 4;
    public static int jumpDirection = 2;
    public static int jumpStep = 3;
    public static int attackActive = 0;
    public static int fieldWidth = 10;
    public static int hitScore = 10;
    /**
     * Direction values; direction below starts at 1, which is the value of Налево.
     */
    public static final int Направо = 0;
    public static final int Налево = 1;
    public static Animation heroAnimation;
    public static Animation effectAnimation;
    public static final int charLimit = 16;
    public boolean showHelp = false;
    public boolean showMenu = false;
    public boolean showConfirm = false;
    public String inputText = "";
    public int inputIndex = 0;
    private Thread gameThread = null;
    private GameMidlet app;
    private boolean running = false;
    public static long paintTime = 0L;
    public static long lastPaintTime = 0L;
    /**
     * Starts at 3 and, being static, keeps its value across canvases until code resets it.
     */
    public static int retryCount = 3;

    // Команды управления, по порядку commandKeys и commandNames
    public static final int CMD_RIGHT = 0;
    public static final int CMD_LEFT = 1;
    public static final int CMD_RUN_RIGHT = 2;
    public static final int CMD_RUN_LEFT = 3;
    public static final int CMD_JUMP_UP = 4;
    public static final int CMD_JUMP_LEFT = 5;
    public static final int CMD_JUMP_RIGHT = 6;
    public static final int CMD_ATTACK_RIGHT = 7;
    public static final int CMD_ATTACK_LEFT = 8;
    public static final int CMD_ATTACK = 9;
    public static final int CMD_ATTACK_REPEAT = 10;
    public static final int CMD_JUMP_ATTACK_LEFT = 11;
    public static final int CMD_JUMP_ATTACK_UP = 12;
    public static final int CMD_JUMP_ATTACK_RIGHT = 13;
    public static final int CMD_DOWN = 14;
    public static final int CMD_STONE_MAGIC = 15;
    public static final int CMD_STONE_ATTACK_LEFT = 16;
    public static final int CMD_STONE_ATTACK_UP = 17;
    public static final int CMD_STONE_ATTACK_RIGHT = 18;
    public static final int CMD_FIRE_ATTACK = 19;
    public static final int CMD_ICE_MAGIC = 20;
    public static final int CMD_FIRE_MAGIC = 21;
    private String[] helpTitles = {"\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435",
            "\u041f\u0440\u0430\u0432\u0438\u043b\u0430",
            "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
            "\u041f\u0440\u0435\u0434\u043c\u0435\u0442\u044b"};
    /**
     * Each key sequence lines up by index with commandNames and with the CMD_ constants, 22
     * entries in each; inserting or removing one entry shifts every later command, so all three
     * must change together.
     */
    private String[] commandKeys = {"6", "4", "66", "44", "2", "1", "3", "665", "445", "5", "555", "15", "25", "35", "8", "88",
            "18", "28", "38", "7", "9", "0"};
    /**
     * Same order as commandKeys: entry i is the label shown for the key sequence commandKeys[i]
     * and for the CMD_ constant with value i.
     */
    private String[] commandNames = {"\u041d\u0430\u043f\u0440\u0430\u0432\u043e", "\u041d\u0430\u043b\u0435\u0432\u043e",
            "\u0411\u0435\u0433 \u0432\u043f\u0440\u0430\u0432\u043e",
            "\u0411\u0435\u0433 \u0432\u043b\u0435\u0432\u043e",
            "\u041f\u0440\u044b\u0433\u043d\u0443\u0442\u044c \u0432\u0432\u0435\u0440\u0445",
            "\u041f\u0440\u044b\u0433\u043d\u0443\u0442\u044c \u0432\u043b\u0435\u0432\u043e",
            "\u041f\u0440\u044b\u0433\u043d\u0443\u0442\u044c \u0432\u043f\u0440\u0430\u0432\u043e",
            "\u0410\u0442\u0430\u043a\u0430 \u0432\u043f\u0440\u0430\u0432\u043e",
            "\u0410\u0442\u0430\u043a\u0430 \u0432\u043b\u0435\u0432\u043e",
            "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u0430\u044f \u0430\u0442\u0430\u043a\u0430",
            "\u041d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u0430\u044f \u0430\u0442\u0430\u043a\u0430",
            "\u0410\u0442\u0430\u043a\u0430 \u0432 \u043f\u0440\u044b\u0436\u043a\u0435",
            "\u0410\u0442\u0430\u043a\u0430 \u0432 \u043f\u0440\u044b\u0436\u043a\u0435",
            "\u0410\u0442\u0430\u043a\u0430 \u0432 \u043f\u0440\u044b\u0436\u043a\u0435", "\u0412\u043d\u0438\u0437",
            "\u041c\u0430\u0433\u0438\u044f \u041a\u0430\u043c\u043d\u044f",
            "\u0410\u0442\u0430\u043a\u0430 \u041a\u0430\u043c\u043d\u044f",
            "\u0410\u0442\u0430\u043a\u0430 \u041a\u0430\u043c\u043d\u044f",
            "\u0410\u0442\u0430\u043a\u0430 \u041a\u0430\u043c\u043d\u044f",
            "\u0410\u0442\u0430\u043a\u0430 \u041e\u0433\u043d\u044f",
            "\u041c\u0430\u0433\u0438\u044f \u0417\u0430\u043c\u043e\u0440\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u044f",
            "\u041c\u0430\u0433\u0438\u044f \u041e\u0433\u043d\u044f"};
    /**
     * Index i here matches itemDescriptions[i] and itemIcons[i].
     */
    private String[] helpItemNames = {"\u041a\u0430\u043b\u044c\u044f\u043d",
            "\u0417\u043e\u043b\u043e\u0442\u0430\u044f \u043c\u043e\u043d\u0435\u0442\u0430",
            "\u041a\u0440\u0430\u0441\u043d\u0430\u044f \u0431\u0443\u0442\u044b\u043b\u043a\u0430",
            "\u0421\u0438\u043d\u044f\u044f \u0431\u0443\u0442\u044b\u043b\u043a\u0430",
            "\u041c\u0430\u0433\u0438\u044f", "\u041f\u0435\u0440\u0441\u0438\u043a"};

    private String[] mainMenuItems = {"Режим игры", "Режим тренировки", "Помощь", "Настройки", "Авторы", "Выход"};
    private String[] itemDescriptions = {"\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 1 \u043f\u0443\u043d\u043a\u0442 \u0436\u0438\u0437\u043d\u0438",
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 200 \u043e\u0447\u043a\u043e\u0432",
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 30 \u043e\u0447\u043a\u043e\u0432 \u043a\u0440\u043e\u0432\u0438",
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 30 \u0441\u0438\u043d\u0438\u0445 \u0431\u0443\u0442\u044b\u043b\u043e\u043a",
            "\u0423\u0447\u0438\u0442\u044c \u043d\u043e\u0432\u0443\u044e \u043c\u0430\u0433\u0438\u044e",
            "\u0412\u043e\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0432\u0441\u044e \u043a\u0440\u043e\u0432\u044c"};
    private String descriptionText = "\u0414\u043b\u044f \u0442\u043e\u0433\u043e, \u0447\u0442\u043e\u0431\u044b \u0441\u043f\u0430\u0441\u0442\u0438 \u0434\u0435\u0432\u0443\u0448\u043a\u0443 \u043a\u043e\u0442\u043e\u0440\u0430\u044f \u0431\u044b\u043b\u0430 \u043e\u0431\u0440\u0430\u0449\u0435\u043d\u0430 \u0432 \u0434\u0435\u043c\u043e\u043d\u0430, \u0432\u0430\u043c \u043f\u0440\u0438\u0434\u0435\u0442\u0441\u044f \u0431\u043e\u0440\u043e\u0442\u044c\u0441\u044f \u043f\u0440\u043e\u0442\u0438\u0432 \u043e\u043f\u0430\u0441\u043d\u044b\u0445 \u043f\u0430\u0443\u043a\u043e\u0432, \u0431\u0435\u0437\u0436\u0430\u043b\u043e\u0441\u0442\u043d\u044b\u0445 \u0434\u0435\u043c\u043e\u043d\u043e\u0432 \u0438 \u0434\u0430\u0436\u0435 \u043f\u0440\u043e\u0442\u0438\u0432 \u0441\u0430\u043c\u043e\u0433\u043e \u0443\u0436\u0430\u0441\u043d\u043e\u0433\u043e \u0421\u0430\u043a\u0430\u043c\u0443\u043d\u0438! \n\u0412 \u0438\u0433\u0440\u0435 \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043e\u0431\u0443\u0447\u0438\u0442\u044c\u0441\u044f \u043d\u043e\u0432\u044b\u043c \u043d\u0430\u0432\u044b\u043a\u0430\u043c \u0432\u043e\u043b\u0448\u0435\u0431\u0441\u0442\u0432\u0430, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 \u0442\u0430\u043a\u0438\u043c \u043a\u0430\u043a \u041c\u0430\u0433\u0438\u044f \u041e\u0433\u043d\u044f, \u041c\u0430\u0433\u0438\u044f \u0417\u0430\u043c\u043e\u0440\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u044f, \u041a\u0430\u043c\u0435\u043d\u043d\u044b\u0439 \u0423\u0434\u0430\u0440 \u0438 \u0442\u0430\u043a \u0434\u0430\u043b\u0435\u0435. \u0418 \u044d\u0442\u0438 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u043d\u0430\u0432\u044b\u043a\u0438 \u043f\u043e\u043c\u043e\u0433\u0443\u0442 \u0432\u0430\u043c \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u044c \u0440\u0430\u0437\u043b\u0438\u0447\u043d\u044b\u0445 \u0431\u043e\u043b\u044c\u0448\u0438\u0445 \u0434\u0435\u043c\u043e\u043d\u043e\u0432. \u0422\u0430\u043a\u0436\u0435, \u043f\u043e \u0445\u043e\u0434\u0443 \u0438\u0433\u0440\u044b, \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0434\u0435\u0441\u044f\u0442\u043a\u043e\u0432 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0439 \u043a \u0432\u0430\u0448\u0435\u0439 \u0436\u0438\u0437\u043d\u0438 \u043a\u043e\u0433\u0434\u0430 \u0443\u043c\u0438\u0440\u0430\u044e\u0442 \u0432\u0430\u0448\u0438 \u0432\u0440\u0430\u0433\u0438. \u0418 \u0434\u0430\u0436\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u043e\u0435-\u043a\u0430\u043a\u0443\u044e \u043f\u0438\u0449\u0443 \u0434\u043b\u044f \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u0441\u0438\u043b - \u0432\u043e\u043b\u0448\u0435\u0431\u043d\u044b\u0435 \u043f\u0435\u0440\u0441\u0438\u043a\u0438. \n\u0422\u0430\u043a \u0441\u043c\u043e\u0436\u0435\u0442 \u043b\u0438 \u043d\u0430\u0448 \u043e\u0442\u0432\u0430\u0436\u043d\u044b\u0439 \u0433\u0435\u0440\u043e\u0439 \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u044c \u0430\u0440\u043c\u0438\u044e \u0434\u0435\u043c\u043e\u043d\u043e\u0432 \u0438 \u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0441\u0432\u043e\u044e \u0432\u043e\u0437\u043b\u044e\u0431\u043b\u0435\u043d\u043d\u0443\u044e \u0438\u043b\u0438 \u043d\u0435\u0442? \n\u0412\u043f\u0435\u0440\u0435\u0434! \u0412 \u0431\u043e\u0439!";
    private String[] bt;
    private String rulesText = "\u0418\u0433\u0440\u043e\u043a \u043c\u043e\u0436\u0435\u0442 \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u044f\u0442\u044c \u0440\u0430\u0437\u043d\u044b\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0434\u043b\u044f \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u0435\u043c\u043e\u043d\u043e\u0432 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435 \u0438 \u0434\u043b\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u043e\u0447\u043a\u043e\u0432. \u0421 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u043d\u0438\u0445 \u043f\u043e\u0442\u043e\u043c \u043c\u043e\u0436\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0431\u0435 \u0441\u0438\u043b\u0443 \u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c \u0441\u0432\u043e\u0435\u0439 \u043c\u0430\u0433\u0438\u0438 \u0434\u043b\u044f \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u044f \u0431\u043e\u0441\u0441\u043e\u0432. \n\u0412 \u043b\u044e\u0431\u043e\u043c \u0438\u0437 \u0442\u0440\u0435\u0445 \u044d\u0442\u0430\u043f\u043e\u0432 \u043f\u0435\u0440\u0432\u043e\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f, \u0438\u0433\u0440\u043e\u043a \u0434\u043e\u043b\u0436\u0435\u043d \u043f\u043e\u0432\u044b\u0441\u0438\u0442\u044c \u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0438\u0442\u044c \u043c\u0430\u0433\u0438\u044e \u043f\u0440\u043e\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u044f. \u042d\u0442\u043e \u043d\u0443\u0436\u043d\u043e \u0447\u0442\u043e\u0431\u044b \u043e\u043a\u043e\u043d\u0447\u0430\u0442\u0435\u043b\u044c\u043d\u043e \u043f\u0440\u043e\u0439\u0442\u0438 \u0443\u0440\u043e\u0432\u0435\u043d\u044c.";
    // Картинки предметов в тексте помощи, по одной строке на предмет
    private int[][] itemIcons = {
            {23, 14, 16, 14, 19}, {64, 0, 0, 16, 16}, {103, 40, 30, 12, 16},
            {140, 28, 30, 12, 16}, {178, 47, 47, 20, 22}, {219, 53, 30, 15, 15}
    };
    private Image itemsImage = null;
    private int helpOffset = 0;
    private int helpLineCount = 0;
    private int helpPageCount = 0;
    private int helpPage = 0;
    public static Player musicPlayer = null;
    public static int musicId = 0;
    public static int soundMode = 1;
    String soundLabel = "\u0412\u043a\u043b.";
    String musicName = "\u041c\u0435\u043d\u044e";
    int settingIndex = 0;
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
    String[] aboutLines;

    //Пауза
    private String[] pauseItems = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u041f\u043e\u043c\u043e\u0449\u044c", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            "\u041c\u0435\u043d\u044e"};
    private int pauseIndex = 0;
    private Image pauseImage = null;
    private Image arrowImage = null;
    /**
     * Room for 20 rows of two strings each.
     */
    private String[][] scoreTable = new String[20][2];
    int helpMenuIndex = 0;
    int menuTop = 0;
    int controlsPage = 0;
    int[] slotValues = new int[5];
    int listIndex = 0;
    int listTop = 0;
    private Image menuBackground = null;
    private Image menuTitle = null;
    private Image menuButtons = null;
    // portrait offset and width in the head strip, per speaker
    private int[][] headOffsets = {
            {0, 35}, {35, 38}, {73, 31}
    };
    public static int levelIndex = 0;
    /**
     * These final fields must be assigned exactly once in every constructor, or the class will not
     * compile.
     */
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

    public boolean promptPassed = false;

    public int afterPrompt = 0;

    public int masterStep = 0;
    private boolean flashOn;

    private Image talkBoxImage = null;
    private Image lifeImage;
    private Image bloodImage = null;
    private Image magicImage;
    private Image scoreImage;
    private int hudX;
    private int hudY;
    private Image levelImage = null;
    private String[] levelNames;
    private int levelCount;
    private Image bossHeadImage = null;
    private int bannerY;
    public int[] cursorBob = {0, -1, 0, 1};
    private Image shopImage;
    private int shopIndex;
    private int[][] shopItems;
    private static final int FRAME_DELAY = 30;
    private static final int SCROLL_SPEED = 5;
    /**
     * Starts equal to the screen height of 320.
     */
    private static int scrollLimit = 320;
    int scrollPos;
    public static boolean levelLoaded = false;
    public static int loadStep = 0;
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    public boolean loading;
    public static boolean resumed = false;
    public boolean needsRepaint;
    public static String resourcePrefix = "bm1";
    public static boolean saved = false;
    public static String playerName = "";
    public static String message = "";
    public static int dialogX = 0;
    public static int dialogY = 0;
    public static int dialogWidth = 0;
    public static int dialogHeight = 0;
    /**
     * Layer kinds run 0 to 6 in order; layerType holds one of them.
     */
    public final static int PLAYER_s = 0;
    public final static int ENEMY_BULLET_s = 1;
    public final static int PLAYER_BULLET_s = 2;
    public final static int SPELL_BULLET = 3;
    public final static int GC_ITEM = 4;
    public final static int GC_FIELD = 5;
    public final static int GC_FX = 6;
    public static int layerType = 0;
    private Image fireImage;
    private Image menuSelectImage = null;
    private Image titleImage = null;

    private Image menuBackImage = null;
    private Image bossImage;
    private Image bossBarImage;
    /**
     * Static, so the count carries over between games unless it is reset.
     */
    public static int lives = 5; //Количество жизней
    public static int score = 0;
    public static int health = 100;
    public static int energy = 100;
    public static boolean invulnerable = false;
    /**
     * Starting boss health; static like the other boss fields, so it must be restored before a
     * second boss fight.
     */
    public static int bossHealth = 450;
    public static int bossIndex = 0;
    public static boolean bossAlive = false;
    public static int bossHitCount = 0;
    public static int bossX = 0;
    public static int bossY = 0;

    public int[][] dropAnims = new int[][]{{0, 1}, {2, 3}, {4, 6}, {5, 6}, {7, 8}, {9, 9}};
    /**
     * Final like the fields above, so each constructor has to set every type code.
     */
    private final byte typeEmpty = 0;
    private final byte typeWalker = 1;
    private final byte typeSpitter = 2;
    private final byte typeBoss = 3;
    private final byte typeMageHand = 4;
    private final byte typeMage = 5;
    private final byte typeMonkey = 6;
    private final int viewWidth = 1;
    private final int viewHeight = 0;
    private final int viewLeft = 2;
    private final int viewTop = 3;
    public int[][][] savedDropStates = new int[8][20][5];
    public int mapWidth;

    public static boolean doorPending = false;

    public static boolean bossDeathPending = false;
    public static int bossPhase;
    public static int runSpeed = 2;
    public static int dashX = 0;

    public int initMode = 0;
    /**
     * Starts at 1, the same value as Налево.
     */
    public static int direction = 1;
    private static int bgOffset = 0;

    // Коды клавиш
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_BACK = -7;

    //Состояние игры
    public static final byte stateInit = 0;
    public static final byte stateRunning = 1;
    public static final byte stateOver = 2;

    public int[] pressCounts = new int[3];
    public static boolean dashActive = false;

    private boolean isAttacking = false;
    public static Actor currentActor = null;
    public Actor target;

    public GameScene boss;
    public Actor companion;
    public Actor[] monsters;
    public Actor[] enemyTemplates;
    public Actor[] fallingObjects;
    public Actor[][] savedDrops = new Actor[8][20];
    public static Image[] images;
    public static String[] imageNames;
    public static int nextScene = 0;
    public int[][][] levelData;

    public static int spawnX = 0;

    public static int spawnY = 0;

    private int[][] particles = new int[30][3];
    /**
     * One shared generator for the whole game, created when the class loads.
     */
    public static Random random = new Random();
    private String[][] talkPages = new String[20][2];
    public static byte[] imageBuffer = null;
    // Начало файла PNG: сигнатура и заголовок блока IHDR
		/**
		 * The PNG signature, then the length and type fields of the IHDR chunk. Stored images
		 * begin right after these bytes.
		 */
		public static final byte[] PNG_HEADER = new byte[] {
				(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0x00, 0x00,
				0x00, 0x0d, 'I', 'H', 'D', 'R' };
    public static Timers timer = null;
    public static int keyState = 0;
    public static int curtainGap = 0;
    public static TileMap background;
    public static final int TILE_SIZE = 16;

    // Skill flags
    public boolean hasFireMagic = false;
    public boolean hasFireAttack = false;
    public boolean hasIceMagic = false;

    // Skill message
    public String messageText = "";
    public int messageY = 0;
    private boolean exitRequested2 = false;
    public static int stage = 3;
    public static final int ACTION_DIE = 12;
    public static final int visibleTimer = 18;

    private String keyLabels[] = {"6", "4", "66", "44", "2", "1", "3", "665", "445", "5", "555", "15", "25", "35", "8", "88", "18", "28", "38", "7", "9", "0"};

    private String descriptionLines[];

    private String rulesLines[];

    private int[][] iconRects = new int[][]{
            {23, 14, 16, 14, 19},
            {64, 0, 0, 16, 16},
            {103, 40, 30, 12, 16},
            {140, 28, 30, 12, 16},
            {178, 47, 47, 20, 22},
            {219, 53, 30, 15, 15}
    };

    private Image itemIconsImage = null;
    private int helpSection = 0;
    private int descriptionPage = 0;

    public static int musicPending = 0;
    public static int soundOn = 1;
    int creditsOffset = 0;

    String[] creditLines;
    private String[] pauseMenuItems = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
            "\u041f\u043e\u043c\u043e\u0449\u044c", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            "\u041c\u0435\u043d\u044e"};

    private int pauseMenuIndex = 0;

    private Image backgroundImage = null;

    private Image helpBackground = null;
    // 1 when the hero speaks, taken from the first character of the line
    int talkSpeaker = 0;

    int scriptStep = 0;

    private Image gameLogoImage = null;
    private Image splashImage = null;
    private Image fireballImage = null;

    private int backdropX = -64;
    private int backdropY = -64;

    private int mainMenuIndex = 0;

    private Image triangleImage = null;
    private int cursorFrame = 0;

    private Image bgImage = null;
    private int bgX = 240;

    int textX = 0;

    public static int chapter = 0;

    public static int subLevel = 0;

    public boolean bossActive = false;

    public boolean hasPreview = true;

    public static boolean onPlatform = false;

    public static int gameOverGap = 0;

    public static final int LAYER_COUNT = 4;

    private Image menuImage = null;
    private Image bossBloodImage = null;
    private Image bossNameImage = null;
    private Image expImage = null;

    private final byte typeCodeA = 0;
    private final byte typeCodeB = 1;
    private final byte typeCodeC = 2;
    private final byte typeCodeD = 3;
    private final byte typeCodeE = 4;
    private final byte typeCodeF = 5;
    private final byte typeCodeG = 6;
    private final int bossFlag = 0;

    public int[][] cells = new int[20][7];
    public static int knockbackDirection = 0;
    public static boolean ledgeFalling = false;
    public boolean secondHitQueued = false;
    public boolean thirdHitQueued = false;

    public static Actor player = null;

    public Actor itemTemplate = null;
    public Actor master;

    public Actor[] drops = new Actor[20];
    public int[] savedDropCounts = new int[8];
    public int[] mapSaved = new int[8];
    private int[][] savedEnemyHealth = new int[8][50];

		/**
		 * An empty IEND chunk with its CRC, which closes every PNG stream.
		 */
		public static final byte[] PNG_FOOTER = new byte[] { 0x00, 0x00, 0x00,
				0x00, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', (byte) 0x60,
				(byte) 0x82 };

    public static int shakePhase = 0;
    public static int shakeOffset = 0;
    public static boolean inputLocked;
    public static int bonusCount;

    public int landingY;
    public int platformId;
    public int step = 4;
    public int platformX;
    public int platformY;
    public static final int ACTION_RUN = 6;

    private static int storyTextY;
    public static int optionLevel;
    int talkPageCount = 0;
    int talkPage = 0;
    private Image headImage = null;
    public final int fengyin2 = 0;
    public static int bossType;
    public static int controlMode = 0;
    public static int floatingLayerCount;
    // key code currently being handled
    private static int currentKey = 0;
    public static int sceneArg;

    public static int fireAttackX = 0;
    public static int fireAttackY = 0;
    public static boolean fireAttackOn = false;
    public static int dashY = 0;
    public static boolean heroHeld = false;

    public static final int frameCount = 12;
    public static int deathRiseStep = 4;
    public static int damage = 10;

    public static boolean backgroundEnabled = false;
    public static int playPhase = 0;

    public static int drainTicks = 0;
    public static boolean draining = false;
    public static int flashX = 0;
    public static int flashY = 0;
    public static boolean pause;
    public static int verticalSpeed = 1;

    public Actor[] enemies;

    // when set, the camera follows the player one pixel at a time
    public static boolean softScroll;
    int descriptionLastPage;
    int rulesLastPage;
    public static final int EFFECT_NONE = 0;
    public static final int STATE_PAUSE = 6;
    public static int attackPhase = 0;
    public boolean active = false;
    private boolean quitRequested = false;
    private int fromMainMenu = 0;
    int tick = 0;
    public boolean controlsEnabled;
    private boolean savedControlsEnabled;
    public static int tickCount = 0;
    public static int quakeTimer = 0;
    public static boolean quakeActive = false;
    public static int bossHealth2 = 0;
    public int[][] dropTypes;
    // per drop slot: [0] spawn anim, [1] pickup anim, [2] drop type, [3] start y,
    // [4] vertical speed, [5] state (0 none, 1 falling, 2 landed, 3 picked up), [6] rising flag
    public int[][] dropStates = new int[20][7];
    public int companionState;
    public static boolean jumpPeaked;
    public static boolean jumpStarted;
    public static int jumpStartY;
    public static int heldMove = 2;
    public Actor dropTemplate;
    public static int attackTimer = 0;
		public static int dashDirection=0;      //主角闪现方向 0右 1左
		private Image image;
		public static int doorIndex=0;
		public static String mapName="bm1";
		public static int masterPhase=0;
		public Actor loadingSprite;

		String[] wrappedLines; 						// 每一个自动换行的字符串
		public static byte[] pngBuffer = null;
    int[] abilityCooldowns = new int[5];
    public final int spawnCount = 0;


    static {
        GameCanvas.timer = null;
        GameCanvas.optionLevel = 4;
        GameCanvas.stage = 3;
        GameCanvas.musicPending = 0;
        GameCanvas.storyTextY = 320;
        GameCanvas.chapter = 0;
        GameCanvas.subLevel = 0;
        GameCanvas.curtainGap = 0;
        GameCanvas.controlMode = 0;
        GameCanvas.energy = 100;
        GameCanvas.floatingLayerCount = 0;
        GameCanvas.currentKey = 0;
        GameCanvas.player = null;
        GameCanvas.nextScene = 0;
    }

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
        // Clearing the reference does not end run(); only quitRequested does.
        gameThread = null;
        System.gc();
    }

    /**
     * This loop paints as fast as the thread allows; paint itself skips frames that come too soon.
     */
    public void run() {
        while (!quitRequested) {
            sleep(gameThread, 1);
            repaint();
            serviceRepaints();
        }
        // This is always true once the loop has ended. The music is stopped before the midlet
        // exits.
        if (quitRequested) {
            stopMusic();
            app.exit();
        }
    }

    public void enterLevel(int newChapter, int newSubLevel, int row, int col, String backgroundName, String mapName, String enemySet) {
        clearSlots();
        // chapter and subLevel also pick the music track in loadMusic, so they are set
        // before loadLevel and setScene(3).
        chapter = newChapter;
        subLevel = newSubLevel;
        // The player is placed one tile right of the given column on a 16 px grid. For row 5, col
        // 2: x = 48, y = 80.
        spawnX = (col + 1) * TILE_SIZE;
        spawnY = row * TILE_SIZE;
        player.x = spawnX;
        player.y = spawnY;
        if (menuImage != null) {
            menuImage = null;
        }
        loadLevel(backgroundName, mapName, enemySet);
        setScene(3);
    }

    public int setScene(int scene) {
        // Every scene change asks for music to start on the next paint, unless the case itself
        // calls stopMusic afterwards.
        musicPending = 1;
        switch (scene) {
            case 0: {
                stopMusic();
                startLogo();
            }
            break;
            case 1: {
                stopMusic();
                if (splashImage == null) {
                    splashImage = loadImage("splogo");
                }
                timer.start((byte) 8, 1500L);
                stage = 1;
            }
            break;
            case 2: {
                prepareTitle();
            }
            break;
            case 3: {
                restartStage();
            }
            break;
            case 4: {
                helpSection = 0;
                helpMenuIndex = 0;
                stage = 4;
            }
            break;
            case 5: {
                loadOpeningScene();
            }
            break;
            case 6: {
                loadStageTwo();
            }
            break;
            case 7: {
                loadTraining();
            }
            break;
            // Scenes 8 and 15 release the maps, monster and HUD images before beginIntro
            // runs, so the intro is loaded without the previous scene's images still in memory.
            case 8:
            case 15: {
                releaseMaps();
                releaseMonsterImages();
                releaseHudImages();
                beginIntro(scene);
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
                creditsOffset = 320 - 3 * fontHeight;
                stage = 11;
            }
            break;
            case 12: {
                releaseMaps();
                releaseMonsterImages();
                releaseHudImages();
                gameOverGap = 160;
                stage = 12;
            }
            break;
            case 13: {
                loadStageFour();
            }
            break;
            case 14: {
                stopMusic();
                pauseMenuIndex = 0;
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
            paintTime = System.currentTimeMillis();
            // Frames closer than 33 ms to the last painted one are skipped, which caps drawing at
            // about 30 frames per second. lastPaintTime is only advanced at the end of a full paint.
            if (paintTime - lastPaintTime < 33L) {
                return;
            }
            // musicPending == 1 marks that music should start; setScene sets it and stopMusic
            // clears it. soundOn == 0 means sound is off, so nothing plays even after a scene
            // change.
            if (1 == musicPending && soundOn == 1) {
                playMusic();
            }
            switch (stage) {
                case 0: {
                    drawLogo(graphics);
                }
                break;
                case 1: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 0);
                    // Timer 8 was started for 1500 ms in scene 1. When it runs out, the logo image
                    // is dropped before the intro loads.
                    if (!timer.isActive((byte) 8)) {
                        splashImage = null;
                        System.gc();
                        setScene(0);
                    }
                }
                break;
                case 2: {
                    drawTitleScreen(graphics);
                }
                break;
                case 3: {
                    drawStage(graphics);
                }
                break;
                case 4: {
                    drawHelpScreen(graphics);
                }
                break;
                case 5:
                case 6:
                case 9:
                case 13:
                case 16:
                case 17: {
                    drawStoryScene(graphics);
                }
                break;
                case 7: {
                    drawTraining(graphics);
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
                    drawGameOver(graphics);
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
            // This stays after the switch so a frame that throws never updates lastPaintTime, and
            // the next repaint tries again at once.
            lastPaintTime = paintTime;
        } catch (Exception exception) {
        }
    }

    public void drawHelpScreen(Graphics graphics) {
        drawBackground(graphics);
        switch (helpSection) {
            case 0: {
                // This centres the four menu lines, each fontHeight + 2 high, in a 150 px band
                // that starts at y = 68.
                int y = 68 + (150 - 4 * (fontHeight + 2)) / 2;
                drawMenuList(graphics, helpTitles, 24, y, helpMenuIndex, 0);
            }
            break;
            case 1: {
                int x = (240 - font.stringWidth(descriptionLines[0])) / 2;
                drawTextLines(graphics, descriptionLines, x, 10, 0, descriptionPage, linesPerPage, fontHeight + 1);
            }
            break;
            case 2: {
                int x = (240 - font.stringWidth(rulesLines[0])) / 2;
                drawTextLines(graphics, rulesLines, x, 5, 0, 0, linesPerPage, fontHeight + 1);
            }
            break;
            case 3: {
                graphics.setClip(0, 0, 240, 320);
                drawTextLines(graphics, commandKeys, 4, 27, 255, controlsPage, 10, fontHeight + 2);
                drawTextLines(graphics, commandNames, 44, 27, 0, controlsPage, 10, fontHeight + 2);
            }
            break;
            case 4: {
                if (itemIconsImage == null) {
                    itemIconsImage = loadImage("48");
                }
                for (int row = 0; row < itemIcons.length; row++) {
                    // Each itemIcons row holds the source x, the source y, the width and the
                    // height of one icon inside itemIconsImage in [1]..[4]. The clip plus the offset
                    // draw draws just that part, at rows 2 × (fontHeight + 2) apart. Index [0] is
                    // not read here.
                    graphics.setClip(10, 17 + (fontHeight + 2) * 2 * row, itemIcons[row][3], itemIcons[row][4]);
                    graphics.drawImage(itemIconsImage, 10 - itemIcons[row][1], 17 + (fontHeight + 2) * 2 * row - itemIcons[row][2], 0);
                }
                graphics.setClip(0, 0, 240, 320);
                drawTextLines(graphics, helpItemNames, 40, 17, 255, 0, 6, (fontHeight + 2) * 2);
                drawTextLines(graphics, itemDescriptions, 10, 35, 0, 0, 6, (fontHeight + 2) * 2);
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
            musicName = "Меню";
        } else if (stage == 8 || stage == 15) {
            musicName = "pass";
        } else if (stage == 5 || stage == 6 || stage == 9) {
            musicName = "road";
        } else if (stage == 7) {
            musicName = "miao";
        } else if (stage == 12) {
            musicName = "gameover";
        } else if (stage == 3) {
            if (chapter == 1) {
                if (subLevel == 2 || subLevel == 4) {
                    musicName = "hole";
                } else {
                    musicName = "road";
                }
            } else if (chapter == 2) {
                musicName = "hole";
            } else if (chapter == 3) {
                musicName = "di";
            } else if (chapter == 4) {
                musicName = "air";
            }
        }
        try {
            // The track name comes from the current stage and, on stage 3, from chapter and
            // subLevel. With chapter 1 and subLevel 2 or 4 the file is
            // /res/mid/hole.mid. When no branch matches, the last musicName is reused.
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/mid/" + musicName + ".mid"),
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
        // on its own. Scenes that want music again must set musicPending back to 1.
        musicPending = 0;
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
        // soundOn works as a sound switch with the values 1 (on) and 0 (off). Any other value
        // leaves it unchanged, and soundLabel is then set to "Откл.".
        if (soundOn == 1) {
            stopMusic();
            soundOn = 0;
        } else if (soundOn == 0) {
            soundOn = 1;
            // Turning sound back on only raises the flag; the next paint starts the player.
            musicPending = 1;
        }
        soundLabel = soundOn == 1 ? "Вкл." : "Откл.";
    }

    public void drawMusicMenu(Graphics graphics) {
        drawBackground(graphics);
        drawHelpFrame(graphics, 0, 55);
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("Музыка", 60, 95, 0);
        graphics.setColor(255, 0, 0);
        graphics.drawString(soundLabel, 130, 95, 0);
        drawLabel(graphics, "Изменить", 0);
        drawLabel(graphics, "Назад", 1);
    }

    public void drawCredits(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        graphics.setColor(0);
        // The clip leaves room for three lines at the bottom, where drawLabel places the soft-key
        // labels.
        graphics.setClip(10, 0, 220, 320 - 3 * fontHeight);
        for (int i = 0; i < creditLines.length; i++) {
            graphics.setColor(0);
            graphics.drawString(creditLines[i], 11, font.getHeight() * i + 10 + creditsOffset, 0);
        }
        // Timer 8 is reused as a 10 ms step, so the credits scroll one pixel each time it runs
        // out.
        if (!timer.isActive((byte) 8)) {
            creditsOffset--;
            // The scene ends once the last line has moved above the top: the whole text height,
            // counted as a negative offset.
            if (creditsOffset < -(creditLines.length * font.getHeight())) {
                setScene(2);
                System.gc();
            }
            timer.start((byte) 8, 10L);
        }
        drawLabel(graphics, "Назад", 1);
    }

    public void drawPauseMenu(Graphics graphics) {
        drawPauseBackground(graphics);
        drawMenuList(graphics, pauseMenuItems, 100, 130, pauseMenuIndex, 0);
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
        if (talkBoxImage == null) {
            talkBoxImage = loadImage("talkkuang");
        }
        // The dialog frame is built in left and right halves from slices of talkkuang. Each clip
        // takes a slice and the image offset lines up the part to show, so the frame can be taller
        // than the image.
        graphics.setClip(40, 104, 128, 48);
        graphics.drawImage(talkBoxImage, 40, 104, 0);
        graphics.setClip(40, 152, 128, 32);
        graphics.drawImage(talkBoxImage, 40, 134, 0);
        graphics.setClip(40, 184, 128, 30);
        graphics.drawImage(talkBoxImage, 40, 166, 0);
        graphics.setClip(40, 214, 128, 32);
        graphics.drawImage(talkBoxImage, 40, 186, 0);
        graphics.setClip(168, 104, 128, 48);
        graphics.drawImage(talkBoxImage, -40, 104, 0);
        graphics.setClip(168, 152, 128, 32);
        graphics.drawImage(talkBoxImage, -40, 136, 0);
        graphics.setClip(168, 184, 128, 30);
        graphics.drawImage(talkBoxImage, -40, 168, 0);
        graphics.setClip(168, 214, 128, 32);
        graphics.drawImage(talkBoxImage, -40, 186, 0);
    }

    public void drawHelpFrame(Graphics graphics, int style, int top) {
        if (helpBackground == null) {
            helpBackground = loadImage("helpback");
        }

        if (style == 0) {
            // Style 0 draws the top 75 px and then reuses the image from 25 px lower for the next
            // 76 px. Style 1 adds 50 px strips to make a taller frame. Both assume the image is
            // 176 px wide, centred on the 240 px screen.
            graphics.setClip((240 - helpBackground.getWidth()) / 2, top, 176, 75);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, top, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, top + 75, 176, 76);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, top + 75 - 25, 0);
        } else if (style == 1) {
            graphics.setClip((240 - helpBackground.getWidth()) / 2, top, 176, 75);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, top, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, top + 75, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, top + 75 - 75 + 60, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, top + 75 + 50, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, top + 75 + 50 - 75 + 60, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, top + 75 + 50 + 50, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, top + 75 + 50 + 50 - 75 + 60, 0);
            graphics.setClip((240 - helpBackground.getWidth()) / 2, top + 75 + 50 + 50 + 50, 176, 50);
            graphics.drawImage(helpBackground, (240 - helpBackground.getWidth()) / 2, top + 82 + 50 + 50, 0);
        }
    }

    public void activateSkill(int skillId) {
        if (skillId == 1) {
            loadTalk(19);
            hasFireMagic = true;
            messageText = "Магия Огня";
        } else if (skillId == 2) {
            loadTalk(20);
            hasFireAttack = true;
            messageText = "Прекращение атаки";
        } else if (skillId == 3) {
            loadTalk(21);
            hasIceMagic = true;
            messageText = "Замораживание";
        } else if (skillId == 0) {
            loadTalk(22);
            // Skill 0 shows a dialogue with no message text.
            messageText = "";
        }
        // messageY is taken from the player's y position, not from a time.
        messageY = player.y;
    }

    public void drawTalkBox(final Graphics g) {

        // The first character of each stored line is a speaker digit, parsed into talkSpeaker and
        // then stripped before drawing. A line whose first character is not a digit makes parseInt
        // throw, and an empty line makes substring throw.
        String talkText = this.talkPages[this.talkPage][0];
        this.talkSpeaker = Integer.parseInt(talkText.substring(0, 1));
        talkText = talkText.substring(1);


        if (this.talkBoxImage == null) {
            this.talkBoxImage = loadImage("talkkuang");
        }
        if (this.headImage == null) {
            this.headImage = loadImage("head123");
        }
        // The boss head is reloaded on every call while a boss branch applies. The chapter 4,
        // sub-level 1 case is checked first so that it overrides the generic boss portraits below.
        if (chapter == 4 && subLevel == 1) {
            this.bossHeadImage = loadImage("head8");
        } else if (this.bossActive && chapter != 2) {
            if (chapter == 1) {
                this.bossHeadImage = loadImage("head4");
            } else if (chapter == 3) {
                this.bossHeadImage = loadImage("head5");
            } else if (chapter == 4) {
                this.bossHeadImage = loadImage("head6");
            }
        }
        final int k = this.talkBoxImage.getHeight();
        final int l = this.talkBoxImage.getWidth();

        // The talk box is centred horizontally and anchored to the bottom of the 240x320 screen.
        // Every later y offset in this method is measured from its top edge, 320 - k.
        g.setClip((240 - l) / 2, 320 - k, l, k);
        g.drawImage(this.talkBoxImage, (240 - l) / 2, 320 - k, 0);
        if (chapter == 4 && subLevel == 1) {
            if (this.talkSpeaker == 1) {
                // The hero's portrait uses the same clip and offset as the non-boss case for
                // speaker 1, which is 8 - 35 = -27.
                g.setClip(8, 320 - k + 3, 38, 41);
                g.drawImage(this.headImage, -27, 320 - k + 3, 0);
            } else {
                g.setClip(200, 320 - k + 3, 40, 44);
                g.drawImage(this.bossHeadImage, 200, 320 - k + 3, 0);
            }
        } else if (this.bossActive && chapter != 2) {
            if (this.talkSpeaker == 1) {
                g.setClip(8, 320 - k + 3, 38, 41);
                g.drawImage(this.headImage, -27, 320 - k + 3, 0);
            } else if (chapter == 1) {
                g.setClip(200, 320 - k + 3, 31, 31);
                g.drawImage(this.bossHeadImage, 138, 320 - k + 3, 0);
            } else if (chapter == 3) {
                g.setClip(200, 320 - k + 3, 50, 44);
                g.drawImage(this.bossHeadImage, 200, 320 - k + 3, 0);
            } else if (chapter == 4) {
                g.setClip(200, 320 - k + 3, 51, 53);
                g.drawImage(this.bossHeadImage, 200, 320 - k + 3, 0);
            }
        } else {
            // talkSpeaker indexes headOffsets, so it must be 0, 1 or 2. Speaker 1 is clipped on
            // the left at x 8 and the others on the right at x 200. Shifting the strip left by the
            // portrait offset shows only that speaker's head, so speaker 2 draws the strip at 200
            // - 73 = 127.
            g.setClip((this.talkSpeaker == 1) ? 8 : 200, 320 - k + 3,
                    this.headOffsets[this.talkSpeaker][1], 41);
            g.drawImage(this.headImage, ((this.talkSpeaker == 1) ? 8 : 200) - this.headOffsets[this.talkSpeaker][0],
                    320 - k + 3, 0);
        }
        g.setColor(0);
        // The clip is reset to the full screen so the text is not cut off by the portrait clip set
        // above.
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.font);
        g.drawString(talkText, (this.talkSpeaker == 1) ? 45 : 5, 320 - k + 5, 0);
        // The second column of talkPages is the continuation line, drawn one font height plus 2
        // pixels below the first.
        g.drawString(this.talkPages[this.talkPage][1],
                (this.talkSpeaker == 1) ? 45 : 5, 320 - k + 7 + GameCanvas.fontHeight, 0);
    }

    /**
     * This loads the line set for one tutorial or boss prompt and switches handleKey into mode 5,
     * which is the line-by-line advance. afterPrompt tells handleKey what to do after the last
     * line: 1 replays the prompt for levelIndex, 2 turns on promptPassed and moves to mode 4, and any
     * other value moves to mode 4 only. Values that match no case leave the previous lines in
     * place.
     */
    public void showDialog(final int promptId) {
        controlMode = 5;
        this.talkPage = 0;
        // Prompts 20, 21 and 222 keep promptPassed as it is. Every other value turns it off.
        if (promptId != 20 && promptId != 21 && promptId != 222) {
            this.promptPassed = false;
        }
        this.afterPrompt = 0;
        switch (promptId) {
            case 0: {
                this.talkPages[0][0] = "2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 4 \u0438\u043b\u0438 6 \u0434\u043b\u044f \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 1: {
                this.talkPages[0][0] = "2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 1,2,3 \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u044b\u0433\u0430\u0442\u044c \u0432 \u0440\u0430\u0437\u043d\u044b\u0445 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f\u0445.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 2: {
                this.talkPages[0][0] = "2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 8 \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u0433\u043d\u0443\u0442\u044c\u0441\u044f.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 3: {
                this.talkPages[0][0] = "2\u0414\u0432\u043e\u0439\u043d\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 4 \u0438\u043b\u0438 6 \u0434\u043b\u044f \u0431\u0435\u0433\u0430.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 4: {
                this.talkPages[0][0] = "2\u041d\u0443, \u043d\u0435 \u043f\u043b\u043e\u0445\u043e! \u0422\u044b \u043f\u043e\u0447\u0442\u0438 \u043c\u043e\u0436\u0435\u0448\u044c \u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e \u043d\u0430\u043f\u0430\u0434\u0430\u0442\u044c.";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 2;
                break;
            }
            case 5: {
                this.talkPages[0][0] = "2\u041a\u043d\u043e\u043f\u043a\u0430 5 \u043e\u0431\u044b\u0447\u043d\u0430\u044f \u0430\u0442\u0430\u043a\u0430, \u043f\u0440\u0438 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u043d\u0438\u0438 \u0430\u0442\u0430\u043a\u0430 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 6: {
                this.talkPages[0][0] = "2\u0412\u043e \u0432\u0440\u0435\u043c\u044f \u0431\u0435\u0433\u0430 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 5 \u0434\u043b\u044f \u0430\u0442\u0430\u043a\u0438.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 7: {
                this.talkPages[0][0] = "2\u0412 \u043f\u0440\u044b\u0436\u043a\u0435 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 5 \u0434\u043b\u044f \u0430\u0442\u0430\u043a\u0438.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 8: {
                this.talkPages[0][0] = "2\u041c\u043e\u043b\u043e\u0434\u0435\u0446! \u0423 \u0433\u043b\u0443\u0445\u043e\u0439 \u043e\u0431\u043e\u0440\u043e\u043d\u044b \u0441\u043c\u0435\u0440\u0442\u043e\u043d\u043e\u0441\u043d\u044b\u0435 \u0430\u0442\u0430\u043a\u0438.";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 2;
                break;
            }
            case 9: {
                this.talkPages[0][0] = "2\u0414\u0432\u043e\u0439\u043d\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 8 \u043f\u0440\u0435\u0432\u0440\u0430\u0449\u0430\u0435\u0442 \u0432 \u043a\u0430\u043c\u0435\u043d\u044c \u0438 \u0434\u0435\u043b\u0430\u0435\u0442 \u043d\u0435\u0443\u044f\u0437\u0432\u0438\u043c\u044b\u043c \u043a\u043e \u0432\u0441\u0435\u043c\u0443.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 10: {
                this.talkPages[0][0] = "2\u0412 \u043f\u0440\u044b\u0436\u043a\u0435 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 8 \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0435\u0432\u0440\u0430\u0442\u0438\u0442\u044c\u0441\u044f \u0432 \u043a\u0430\u043c\u0435\u043d\u044c \u0438 \u0443\u043f\u0430\u0441\u0442\u044c \u043d\u0430 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0430.";
                this.buildTalkPages(this.talkPages[0][0]);
                break;
            }
            case 11: {
                // This case switches to mode 2, where the end of the text is decided by scriptStep
                // instead of afterPrompt.
                controlMode = 2;
                this.loadTalk(7);
                break;
            }
            case 12: {
                this.talkPages[0][0] = "2\u042d\u0442\u043e \u043d\u0435 \u0442\u0430\u043a-\u0442\u043e \u043b\u0435\u0433\u043a\u043e! \u0422\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0448\u044c \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u044d\u0442\u043e?";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 1;
                break;
            }
            case 13: {
                this.talkPages[0][0] = "2\u0422\u044b \u0442\u0430\u043a\u043e\u0439 \u0434\u0443\u0440\u0430\u043a! \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0441\u043d\u043e\u0432\u0430!";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 1;
                break;
            }
            case 14: {
                this.talkPages[0][0] = "2\u041c\u043d\u0435 \u043d\u0435 \u0432\u0435\u0437\u0435\u0442!";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 1;
                break;
            }
            case 15: {
                this.talkPages[0][0] = "2. . . . . . .";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 1;
                break;
            }
            case 20: {
                this.talkPages[0][0] = "2\u041c\u043e\u043d\u0441\u0442\u0440, \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0448\u044c \u043c\u0435\u043d\u044f?";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 3;
                break;
            }
            case 21: {
                this.talkPages[0][0] = "2\u0414\u0430\u0432\u0430\u0439 \u043d\u0430\u0443\u0447\u0443 \u0442\u0435\u0431\u044f!";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 3;
                break;
            }
            case 22: {
                this.talkPages[0][0] = "2\u041b\u0443\u0447\u0448\u0435 \u0438\u0434\u0438 \u0434\u043e\u043c\u043e\u0439 \u0438 \u043f\u043e\u0442\u0440\u0435\u043d\u0435\u0440\u0443\u0439\u0441\u044f \u043c\u0430\u0433\u0438\u0438, \u043f\u043e\u0442\u043e\u043c \u043f\u0440\u0438\u0445\u043e\u0434\u0438 \u0441\u0440\u0430\u0436\u0430\u0442\u044c\u0441\u044f \u0441\u043e \u043c\u043d\u043e\u0439.";
                this.buildTalkPages(this.talkPages[0][0]);
                this.afterPrompt = 3;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Timer slot 10 runs for 3 seconds with promptPassed on. Each tutorial step calls this when the
     * player performs the move that step is about, and that step is chosen by levelIndex.
     */
    public void markPromptPassed() {
        this.promptPassed = true;
        GameCanvas.timer.start((byte) 10, 3000L);
    }

    /**
     * currentKey holds the key being handled. Key 53 and code -5 advance the dialog in modes 2 and
     * 5. In mode 4 the keys drive the hero, but not while animation 14 or 15 is playing.
     */
    public void handleTrainingKey() {
        if (controlMode == 2) {
            if (GameCanvas.currentKey == KEY_NUM5 || GameCanvas.currentKey == KEY_FIRE) {
                ++this.talkPage;
                // When talkPage reaches talkPageCount, the last loaded line has been shown.
                if (this.talkPage >= this.talkPageCount) {
                    if (this.scriptStep == 1) {
                        showDialog(levelIndex);
                    } else if (this.scriptStep == 2) {
                        GameCanvas.nextScene = 9;
                        this.setScene(18);
                    }
                }
            }
        } else if (controlMode == 5) {
            if (GameCanvas.currentKey == KEY_NUM5 || GameCanvas.currentKey == KEY_FIRE) {
                ++this.talkPage;
                if (this.talkPage >= this.talkPageCount) {
                    if (this.afterPrompt == 1) {
                        showDialog(levelIndex);
                    } else if (this.afterPrompt == 2) {
                        this.promptPassed = true;
                        controlMode = 4;
                    } else {
                        controlMode = 4;
                    }
                    // The 8-second timer in slot 9 starts after every finished prompt, including a
                    // replayed one.
                    GameCanvas.timer.start((byte) 9, 8000L);
                }
            }
        } else if (controlMode == 4 && GameCanvas.player.currentAnim != 15 && GameCanvas.player.currentAnim != 14) {
            // digit key codes or the game-action codes -1..-5
            switch (GameCanvas.currentKey) {
                case KEY_RIGHT:
                case KEY_NUM6: {
                    if (GameCanvas.heroState == 6) {
                        return;
                    }
                    GameCanvas.player.direction = 0;
                    GameCanvas.heroState = 1;
                    GameCanvas.player.playAnim(3);
                    if(levelIndex==0) markPromptPassed();
                    this.bumpCounter((byte) 0);
                    // Each press of a direction is counted in pressCounts[0]. The second counted
                    // press switches to the run state, which is the double-tap-to-run behaviour.
                    if (this.pressCounts[0] >= 2) {
                        if(levelIndex==3) markPromptPassed();
                        this.switchState(2, 4, (byte) 5, 500);
                        break;
                    }
                    break;
                }
                case KEY_LEFT:
                case KEY_NUM4: {
                    if (GameCanvas.heroState == 6) {
                        return;
                    }
                    GameCanvas.player.direction = 1;
                    GameCanvas.heroState = 1;
                    GameCanvas.player.playAnim(3);
                    if(levelIndex==0) markPromptPassed();
                    this.bumpCounter((byte) 0);
                    if (this.pressCounts[0] >= 2) {
                        if(levelIndex==3) markPromptPassed();
                        this.switchState(2, 4, (byte) 5, 500);
                        break;
                    }
                    break;
                }
                case KEY_UP:
                case KEY_NUM2: {
                    this.startJump(2, 0);
                    if(levelIndex==1) markPromptPassed();
                    break;
                }
                case KEY_NUM3: {
                    // Jumping toward the side the hero already faces while in state 2 uses mode 4
                    // instead of mode 3.
                    if (GameCanvas.heroState == 2 && GameCanvas.player.direction == 0) {
                        this.startJump(3, 4);
                    } else {
                        this.startJump(3, 3);
                    }
                    GameCanvas.player.direction = 0;
                    if(levelIndex==1) markPromptPassed();
                    break;
                }
                case KEY_NUM1: {
                    if (GameCanvas.heroState == 2 && GameCanvas.player.direction == 1) {
                        this.startJump(1, 4);
                    } else {
                        this.startJump(1, 3);
                    }
                    GameCanvas.player.direction = 1;
                    if(levelIndex==1) markPromptPassed();
                    break;
                }
                case KEY_DOWN:
                case KEY_NUM8: {
                    if (GameCanvas.heroState == 6) {
                        // In state 6, key 8 costs 10 energy and is ignored below 10. Outside state
                        // 6, a double tap also needs 10 energy.
                        if (GameCanvas.energy >= 10) {
                            GameCanvas.energy -= 10;
                            GameCanvas.heroState = 10;
                            GameCanvas.player.playAnim(14);
                            if(levelIndex==10) markPromptPassed();
                            this.resetHits();
                        }
                        break;
                    }
                    GameCanvas.heroState = 3;
                    GameCanvas.player.playAnim(2);
                    if(levelIndex==2) markPromptPassed();
                    this.bumpCounter((byte) 1);
                    if (this.pressCounts[1] >= 2 && GameCanvas.energy >= 10) {
                        GameCanvas.energy -= 10;
                        if(levelIndex==9) markPromptPassed();
                        this.switchState(4, 14, (byte) 6, 2000);
                        break;
                    }
                    break;
                }
                case KEY_NUM5:
                case KEY_FIRE: {
                    if (GameCanvas.heroState == 2) {
                        GameCanvas.heroState = 13;
                        GameCanvas.player.playAnim(10);
                        if (levelIndex == 6) {
                            markPromptPassed();
                        }
                    } else if (GameCanvas.heroState == 6) {
                        if (GameCanvas.player.currentAnim != 11) {
                            GameCanvas.player.playAnim(11);
                            if(levelIndex==7) markPromptPassed();
                        }
                    } else {
                        GameCanvas.heroState = 14;
                        this.bumpCounter((byte) 2);
                        // Successive presses of key 5 step through pressCounts[2]. Press 1 starts
                        // attack sub-state 7, unless animation 9 is already playing. Press 2 sets
                        // secondHitQueued, and press 3 sets thirdHitQueued.
                        if (this.pressCounts[2] == 1 && GameCanvas.player.currentAnim != 9) {
                            GameCanvas.player.playAnim(7);
                        } else if (this.pressCounts[2] == 2) {
                            this.secondHitQueued = true;
                        } else if (this.pressCounts[2] == 3) {
                            this.thirdHitQueued = true;
                            if(levelIndex==5) markPromptPassed();
                        }
                    }
                    this.resetHits();
                    break;
                }
            }
        }
    }

    public void startLogo() {
        if (this.gameLogoImage == null) {
            this.gameLogoImage = loadImage("gamelogo");
        }
        GameCanvas.timer.start((byte) 8, 3000L);
        GameCanvas.timer.start((byte) 2, 300L);
        GameCanvas.stage = 0;
    }

    public void drawLogo(final Graphics g) {

        g.setClip(0, 0, 240, 320);
        g.drawImage(this.gameLogoImage, 0, 0, 0);

        g.setFont(GameCanvas.font);

        // The logo stays on screen until the 3-second timer in slot 8 from startLogo runs out. The
        // image is then dropped before moving on to scene 2.
        if (!GameCanvas.timer.isActive((byte) 8)) {
            this.gameLogoImage = null;
            System.gc();
            this.setScene(2);
        }
    }

    public void prepareTitle() {
        if (this.titleImage == null) {
            this.titleImage = loadImage("gamename");
        }
        this.mainMenuIndex = 0;
        GameCanvas.stage = 2;
    }

    public void drawBackground(final Graphics g) {
        if (this.menuBackImage == null) {
            this.menuBackImage = loadImage("menuback");
        }
        // scrolling tile pattern, odd rows shifted by half a tile
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 12; ++j) {
                g.setClip(i * 64 + this.backdropX - ((j % 2 == 1) ? 32 : 0),
                        32 * j + this.backdropY, 64, 32);
                g.drawImage(this.menuBackImage, i * 64 - ((j % 2 == 1) ? 32 : 0)
                        + this.backdropX, 32 * j + this.backdropY, 0);
            }
        }
        ++this.backdropX;
        ++this.backdropY;
        if (this.backdropX >= 0) {
            this.backdropX = -64;
            this.backdropY = -64;
        }
    }

    public void drawTitleScreen(final Graphics g) {
        this.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, 20,
                0);
        this.drawMenuList(g, this.mainMenuItems, 90, 130, this.mainMenuIndex, 0);
    }

    public void drawMenuList(final Graphics g, final String[] lines, final int x, final int y, final int selected, final int page) {
        // Eight lines are shown per page, each fontHeight + 2 pixels apart. The selected line is
        // then drawn again on top in red.
        this.drawTextLines(g, lines, x, y, 0, page, 8, GameCanvas.fontHeight + 2);
        this.drawCursor(g, x - 26, y - 4, selected);
        g.setColor(255, 0, 0);
        g.setClip(0, 0, 240, 320);
        // selected is the line's index within the page, whose first line is lines[8 * page].
        g.drawString(lines[8 * page + selected], x, y + selected * (GameCanvas.fontHeight + 2), 0);
    }

    public void drawTextLines(final Graphics g, final String[] lines, final int x, final int y, final int red, final int page, final int perPage, final int lineHeight) {
        g.setColor(red, 0, 0);
        g.setFont(GameCanvas.font);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < perPage; ++i) {
            // Indexes past the end of the array on the last page are skipped.
            if (i + perPage * page < lines.length) {
                g.drawString(lines[i + perPage * page], x, y + i * lineHeight, 0);
            }
        }
        // The scroll arrows appear only in help sections 1 and 3, the paged ones. Page 0 shows
        // type 2 and the last page shows type 0. The pages in between show type 1, which has the
        // taller clip, so both arrows are visible.
        if (this.helpSection == 1 || this.helpSection == 3) {
            if ((lines.length - 1) / perPage >= 1) {
                if (page == 0) {
                    this.drawArrow(g, 2);
                } else if (page == (lines.length - 1) / perPage) {
                    this.drawArrow(g, 0);
                } else {
                    this.drawArrow(g, 1);
                }
            }
        }
    }

    public void drawArrow(final Graphics g, final int type) {
        if (this.triangleImage == null) {
            this.triangleImage = loadImage("triangle");
        }
        if (type == 0) {
            g.setClip((240 - this.triangleImage.getWidth()) / 2, 320 - this.triangleImage.getHeight() - 10, 15, 10);
            g.drawImage(this.triangleImage, (240 - this.triangleImage.getWidth()) / 2, 320 - this.triangleImage.getHeight() - 10, 0);
        } else if (type == 1) {
            g.setClip((240 - this.triangleImage.getWidth()) / 2, 320 - this.triangleImage.getHeight() - 10, 15, 20);
            g.drawImage(this.triangleImage, (240 - this.triangleImage.getWidth()) / 2, 320 - this.triangleImage.getHeight() - 10, 0);
        } else if (type == 2) {
            g.setClip((240 - this.triangleImage.getWidth()) / 2, 320 - this.triangleImage.getHeight() - 10, 15, 10);
            // Type 2 draws the image 10 pixels higher under a 10-pixel clip, which exposes the
            // lower half of the triangle image.
            g.drawImage(this.triangleImage, (240 - this.triangleImage.getWidth()) / 2, 320 - this.triangleImage.getHeight() - 10 - 10, 0);
        }
    }

    public void drawCursor(final Graphics g, final int x, final int y, final int row) {
        if (this.menuSelectImage == null) {
            this.menuSelectImage = loadImage("menuselect");
        }
        // cursorBob, indexed by cursorFrame from 0 to 3, adds a per-frame vertical bob to the
        // cursor. It needs at least 4 entries.
        g.setClip(x, y + row * (GameCanvas.fontHeight + 2) + this.cursorBob[this.cursorFrame], 24, 21);
        g.drawImage(this.menuSelectImage, x, y + row * (GameCanvas.fontHeight + 2) + this.cursorBob[this.cursorFrame], 0);
        // This reuses timer slot 8, which is also the logo timer, as a 100 ms tick for the cursor
        // animation.
        if (!GameCanvas.timer.isActive((byte) 8)) {
            ++this.cursorFrame;
            if (this.cursorFrame > 3) {
                this.cursorFrame = 0;
            }
            GameCanvas.timer.start((byte) 8, 100L);
        }
    }

    public void releaseMenuImages() {
        this.menuBackImage = null;
        this.titleImage = null;
        this.triangleImage = null;
        this.menuSelectImage = null;
        System.gc();
    }

    /**
     * This resets the intro scroll positions and scatters 30 particles over the screen. particles
     * must have at least 30 rows of 3 or more entries. Stage 8 loads talk set 8, and every other
     * stage loads talk set 9.
     */
    public void beginIntro(final int scene) {
        this.bgX = 240;
        GameCanvas.curtainGap = 0;
        GameCanvas.storyTextY = 320;
        GameCanvas.timer.start((byte) 7, 300L);
        if (this.bgImage == null) {
            this.bgImage = loadImage("start");
        }
        for (int i = 0; i < 30; ++i) {
            this.particles[i][1] = randomRange(0, 240);
            this.particles[i][2] = randomRange(0, 320);
        }
        GameCanvas.stage = scene;
        loadTalk((scene == 8) ? 8 : 9);
    }

    public void paintHud(Graphics g) {
        if (this.bloodImage == null) {
            this.bloodImage = loadImage("blood");
        }


        g.setClip(1, 1, 86, 20);
        g.drawImage(this.bloodImage, 1, 1, 0);
        g.setColor(0);
        // Health runs 0..100 and the bar is 50 px wide, so each 2 points of health is one pixel;
        // the black rect covers the lost part, e.g. health 60 gives x 37, width 20.
        g.fillRect(7 + health / 2, 5, 50 - health / 2, 5);
        g.setColor(102, 102, 102);

        // The grey line marks the lost part of the bar; it is drawn only while some health is
        // missing, since at health 100 the start reaches 58, past the end at 55.
        if (8 + health / 2 < 55)
            g.drawLine(8 + health / 2, 8 - 2, 55, 8 - 2);
        g.setColor(0);
        // Energy runs 0..100 on a 25 px bar, 4 points per pixel; energy 40 blacks out from x 17
        // with width 15.
        g.fillRect(7 + energy / 4, 13, 25 - energy / 4, 5);
        g.setColor(102, 102, 102);

        // As with health, the grey line appears only while the energy bar is below full.
        if (8 + energy / 4 < 30)
            g.drawLine(8 + energy / 4, 15 - 1, 30, 15 - 1);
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
            health += 2;
            if (health > 100) {
                health = 100;
            }
            energy += 10;
            if (energy > 100) {
                energy = 100;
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

            // A pending boss death is used once and then cleared; only chapter 1, sub level 4 starts
            // the timed phase 3 from it.
            if (bossDeathPending) {


                if (chapter == 1 && subLevel == 4) {
                    curtainGap = 160;
                    playPhase = 3;
                }

                bossDeathPending = false;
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
                if (health > 0) health--;
                else {
                    draining = false;
                    heroState = 20;
                    player.playAnim(19);
                    deathRiseSpeed = 0;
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
    public void startStoryScene() {
        heroState = 1;

        player.playAnim(3);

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


        // Attack animations set attackActive to 1 so contact with an enemy counts as a hit; damage
        // and hitScore are the values damageEnemy takes for that move.
        switch (player.currentAnim) {
            case 12:
                player.playMode = 2;
                break;
            case 7:
                player.playMode = 2;

                attackActive = 1;
                damage = 10;
                hitScore = 100;
                break;
            case 8:
                player.playMode = 2;

                attackActive = 1;
                damage = 10;
                hitScore = 150;
                break;
            case 9:
                player.playMode = 2;

                attackActive = 1;
                damage = 15;
                hitScore = 200;
                break;
            case 11:
                player.playMode = 2;

                attackActive = 1;
                damage = 15;
                hitScore = 150;
                break;
            case 13:
                // Animation 13 sets damage but leaves hitScore from the previous move; this is
                // also the move that does not mark an enemy finished in checkEnemyHit.
                damage = 2;
                player.playMode = 2;

                attackActive = 1;
                break;
            case 14:
                player.playMode = 2;

                attackActive = 0;
                break;
            case 10:
                player.playMode = 2;
                attackActive = 1;
                damage = 15;
                hitScore = 200;
                break;
            case 15:
                player.playMode = 2;
                attackActive = 1;
                damage = 20;
                hitScore = 250;
                break;
            case 19:
                player.playMode = 2;

                attackActive = 0;
                break;


            case 2:
                player.playMode = 1;
                attackActive = 0;
                break;
            default:
                player.playMode = 0;
                attackActive = 0;
                break;
        }
        switch (heroState) {
            case 0:
                if (timer.isActive((byte) 0) == false) {
                    // States 2, 4, 5, 9 and the others below return to state 0 by timer 0 once
                    // their timer or animation ends; state 0 moves to 5 by timer 1.
                    switchState(5, 1, (byte) 1, 500);
                }


                break;
            case 1:
                if (heroHeld == false)
                    moveHorizontal(4);


                break;
            case 2:
                if (heroHeld == false) {
                    moveHorizontal(6);
                }
                if (timer.isActive((byte) 5) == false) {
                    switchState(0, 0, (byte) 0, 3000);
                    pressCounts[0] = 0;
                }

                break;
            case 4:
                if (timer.isActive((byte) 6) == false) {
                    switchState(0, 0, (byte) 0, 3000);
                }

                break;
            case 5:
                if (timer.isActive((byte) 1) == false) {
                    switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 6:
                if (player.currentAnim != 2) {
                    updateJump(jumpDirection);
                }
                if (player.isCurrentAnimPlaying() == false) {
                    player.playAnim(5);
                }
                break;

            case 9:
                if (player.isCurrentAnimPlaying() == false) {
                    switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 10:
                // Leaves state 10 only once animation 14 is past; it resets fall speed and
                // unpauses before moving down in state 11.
                if (player.currentAnim == 14 && player.isCurrentAnimPlaying() == false) {
                    heroState = 11;
                    verticalSpeed = 0;
                    pause = false;
                }
                break;

            case 11:
                moveDown();
                break;

            case 12:
                if (player.isCurrentAnimPlaying() == false) {
                    switchState(0, 0, (byte) 0, 3000);


                }
                break;
            case 13:
                if (player.isCurrentAnimPlaying() == false) {
                    switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 14:
                // When the animation ends, each queued hit plays its own sub state once and is used
                // up; only when none is left does the state time back to 0.
                if (player.isCurrentAnimPlaying() == false) {
                    if (secondHitQueued == true) {

                        player.playAnim(8);
                        secondHitQueued = false;
                        break;
                    }


                    if (thirdHitQueued == true) {

                        player.playAnim(9);
                        thirdHitQueued = false;
                        break;
                    }


                    switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 23:
                if (player.isCurrentAnimPlaying() == false) {
                    switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 21:
                moveByKey();
                break;

            case 15:
                if (player.isCurrentAnimPlaying() == false) {
                    switchState(0, 0, (byte) 0, 3000);
                }
                break;
            case 19:
                updateKnockback();

                break;

            case 20:
                if (player.isCurrentAnimPlaying() == false) {

                    // The death rise speeds up by deathRiseStep a frame until deathRiseSpeed passes 340
                    // (85 frames at step 4); then one life is used.
                    if (deathRiseSpeed < 17 * 20) {
                        deathRiseSpeed += deathRiseStep;
                        player.y -= deathRiseSpeed;
                    } else {
                        lives--;

                        if (lives > 0) {
                            draining = false;
                            health = 100;
                            energy = 100;
                            respawnPlayer();

                            // Stage 7 keeps its stage and faces the player in direction 0; any
                            // other stage goes back to 3 after a respawn.
                            if (stage == 7) {
                                player.direction = 0;
                                player.playAnim(0);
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
        if (heroState != 6 && heroState != 11 && heroState != 10 && heroState != 19 && heroState != 20) {
            checkFall();
        }


        if (heroState != 20) {
            if (!softScroll) {
                scrollCamera();
            } else {
                followCameraSoft();
            }
        }


        // Falling below the map's last row (rows*16 px) costs 20 health; this check is skipped
        // while already dying, so the player is not hit twice.
        if (player.y >= level.mapHeight * TILE_SIZE && heroState != 20) {
            health -= 20;

            if (health <= 0) {
                health = 0;
                heroState = 20;

                player.playAnim(19);
                deathRiseSpeed = 0;
            } else {
                respawnPlayer();
            }

        }
    }


    /**
     * Screen is 240x320. The camera moves 2 px inside a margin and 4 px near the edge, and stops
     * where the map edge meets the screen edge. level.offsetX and offsetY are 0 or negative.
     */
    public void scrollCamera() {

        if (player.x + level.offsetX < 80 && level.offsetX < 0) {

            if (player.x + level.offsetX < 60) {
                level.offsetX = level.offsetX + 4;
            } else {
                level.offsetX = level.offsetX + 2;
            }
        } else if (player.x + level.offsetX > 160 &&
                level.offsetX + level.mapWidth * TILE_SIZE > SCREEN_WIDTH) {
            if (player.x + level.offsetX > 180) {
                level.offsetX = level.offsetX - 4;
            } else {
                level.offsetX = level.offsetX - 2;
            }
        }
        if (player.y + level.offsetY < 106 && level.offsetY < 0) {


            if (player.y + level.offsetY < 80) {
                level.offsetY = level.offsetY + 4;
            } else {
                level.offsetY = level.offsetY + 2;
            }
        } else if (player.y + level.offsetY > 160 && level.offsetY + level.mapHeight * TILE_SIZE > SCREEN_HEIGHT) {


            // A fast fall scrolls by verticalSpeed to keep up, clamped so the map bottom never rises
            // above the screen bottom.
            if (verticalSpeed > 4) {
                level.offsetY = level.offsetY - verticalSpeed;
                if (level.offsetY + level.mapHeight * TILE_SIZE < SCREEN_HEIGHT) {
                    level.offsetY = -(level.mapHeight * TILE_SIZE - SCREEN_HEIGHT);
                }
            } else {
                level.offsetY = level.offsetY - 2;
            }
        }


        if (backgroundEnabled) {
            // Parallax: the background scrolls by a fraction of the level scroll; the divisor is
            // always at least 5, so it is never zero.
            background.offsetX = level.offsetX / (level.mapWidth / background.mapWidth + 5);
            background.offsetY = level.offsetY / (level.mapHeight / background.mapHeight + 13);
        }
    }


    /**
     * Moves the camera one pixel per frame to keep the player in a 12 px band around screen point
     * (120, 160).
     */
    public void followCameraSoft() {

        if (player.x + level.offsetX > 126) {

            if (level.mapWidth * TILE_SIZE + level.offsetX > SCREEN_WIDTH) {
                level.offsetX = level.offsetX - 1;
            }
        } else if (player.x + level.offsetX < 114 && level.offsetX < 0) {
            level.offsetX = level.offsetX + 1;
        }
        if (player.y + level.offsetY > 166) {

            if (level.mapHeight * TILE_SIZE + level.offsetY > SCREEN_HEIGHT) {
                level.offsetY = level.offsetY - 1;
            }
        } else if (player.y + level.offsetY < 154 && level.offsetY < 0) {
            level.offsetY = level.offsetY + 1;
        }

        if (backgroundEnabled) {
            background.offsetX = level.offsetX / (level.mapWidth / background.mapWidth + 5);
            background.offsetY = level.offsetY / (level.mapHeight / background.mapHeight + 13);
        }
    }


    /**
     * Snaps the camera to center the player and clamps it at the map edges; it assumes the map is
     * at least one screen in size.
     */
    public void centerCamera() {
        if (player.x > 120 && level.mapWidth * TILE_SIZE - player.x > 120) {
            level.offsetX = -(player.x - 120);
        } else if (player.x <= 120) {
            level.offsetX = 0;
        } else if (level.mapWidth * TILE_SIZE - player.x <= 120) {
            level.offsetX = -(level.mapWidth * TILE_SIZE - SCREEN_WIDTH);
        }

        if (player.y >= 160 && level.mapHeight * TILE_SIZE - player.y >= 160) {
            level.offsetY = -(player.y - 160);
        } else if (player.y < 160) {
            level.offsetY = 0;
        } else if (level.mapHeight * TILE_SIZE - player.y < 160) {
            level.offsetY = -(level.mapHeight * TILE_SIZE - SCREEN_HEIGHT);
        }

        if (backgroundEnabled) {
            background.offsetX = level.offsetX / (level.mapWidth / background.mapWidth + 5);
            // The vertical divisor here is 15, while the scroll methods use 13, so the background
            // can jump a little when scrolling resumes after a snap.
            background.offsetY = level.offsetY / (level.mapHeight / background.mapHeight + 15);
        }
    }


    public void respawnPlayer() {
        player.x = spawnX;
        // Spawns 10 px above the spawn point, then centers the camera before state 21 takes over
        // movement.
        player.y = spawnY - 10;
        centerCamera();
        verticalSpeed = 0;
        heroState = 21;
        player.playAnim(6);
    }

    /**
     * Resets the player stats and the per-run flags; stage, the boss flags and timers are left as
     * they are.
     */
    public void resetProgress() {

        lives = 5;
        score = 0;
        health = 100;
        energy = 100;
        chapter = 0;
        subLevel = 0;


        hasFireMagic = false;
        hasFireAttack = false;
        hasIceMagic = false;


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
                if (enemies[i].x < level.lastCol * TILE_SIZE &&
                        enemies[i].x > level.firstCol * TILE_SIZE &&
                        enemies[i].y < (level.lastRow + 1) * TILE_SIZE &&
                        enemies[i].y > level.firstRow * TILE_SIZE || enemies[i].state == 15 || enemies[i].state == 16) {
                    enemies[i].render(g);

                    if (playPhase == 1) {
                        // These states and frozen enemies skip the normal patrol AI; only states
                        // 9 and 19 chase, and 18 switches its animation by distance.
                        if (enemies[i].state == 10 || enemies[i].state == 11 || enemies[i].state == 12 || enemies[i].state == 9 || enemies[i].state == 18 || enemies[i].state == 14 || enemies[i].state == 15 || enemies[i].state == 16 || enemies[i].state == 19 || enemies[i].frozen) {

                            if (enemies[i].state == 9 || enemies[i].state == 19) {
                                chasePlayer(i);
                            } else if (enemies[i].state == 18) {
                                if (Math.abs(enemies[i].x - player.x) < enemies[i].range) {

                                    if (enemies[i].currentAnim != 1) {
                                        enemies[i].playAnim(1);
                                    }
                                } else {
                                    if (enemies[i].currentAnim != 0) {
                                        enemies[i].playAnim(0);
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
                // Dead enemies either keep drawing their body, are dropped once dead, or play a
                // death part; state 11 uses anim part 1.
                if (enemies[i].dying) {
                    enemies[i].drawDying(g);
                } else if (enemies[i].dead) {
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
            if (boss.dying) {
                boss.drawDying(g);
            } else if (boss.dead) {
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
        // hitThisAttack limits contact damage to one hit per enemy, except with animation 13, which
        // can hit again on later frames.
        if (attackActive == 1 && !enemies[i].hitThisAttack && checkAttackHit(enemies[i]) == 1) {
            if (player.currentAnim != 13) {
                enemies[i].hitThisAttack = true;
            }
            startFlash();
            damageEnemy(i);
        }
        // A dash hit freezes the enemy for 5 s from frozenSince; states 10 to 12 cannot be frozen,
        // and the dash is used up on the first hit.
        if (dashActive && enemies[i].state != 10 && enemies[i].state != 11 && enemies[i].state != 12 && 1 == overlapsRect(dashX - 3, dashY - 3, 6, 6, enemies[i], enemies[i].x, enemies[i].y)) {
            enemies[i].frozen = true;
            enemies[i].frozenSince = System.currentTimeMillis();
            flashX = dashX;
            flashY = dashY;
            startFlash();
            dashActive = false;
        }


        if (enemies[i].frozen && System.currentTimeMillis() - enemies[i].frozenSince > 5000L) {
            enemies[i].frozen = false;
        }
        if (fireAttackOn && 1 == overlapsRect(fireAttackX - 25, fireAttackY - 20, 50, 20, enemies[i], enemies[i].x, enemies[i].y)) {
            // The effect box is 50x20, centered on fireAttackX with its bottom at fireAttackY; it
            // overwrites the shared damage with 1.
            damage = 1;
            damageEnemy(i);
        }
    }


    public void checkBossHit() {
        if (attackActive == 1 && !boss.hitThisAttack && checkAttackHit(boss) == 1) {
            if (player.currentAnim != 13) {
                boss.hitThisAttack = true;
            }
            startFlash();
            damageBoss();
        }
        if (fireAttackOn && 1 == overlapsRect(fireAttackX - 25, fireAttackY - 20, 50, 20, boss, boss.x, boss.y)) {
            damage = 1;
            damageBoss();
        }
    }

    public void updateEnemyAi(int i) {

        // In range with the enemy facing the player and within 8 px vertically it starts its
        // attack timer once; 20 px further it only turns toward the player; otherwise it patrols.
        if (((enemies[i].x >= player.x && enemies[i].x - player.x <= enemies[i].range && enemies[i].direction == 0) || (enemies[i].x <= player.x && player.x - enemies[i].x <= enemies[i].range && enemies[i].direction == 1)) && Math.abs(enemies[i].y - player.y) < 8
                && enemies[i].state != 22 && enemies[i].state != 28) {
            if (heroState != 19 && !enemies[i].alerted) {
                enemies[i].alerted = true;
                enemies[i].startTime = System.currentTimeMillis();
            }
        } else if (((enemies[i].x >= player.x && enemies[i].x - player.x <= enemies[i].range + 20 && enemies[i].direction == 0) || (enemies[i].x <= player.x && player.x - enemies[i].x <= enemies[i].range + 20 && enemies[i].direction == 1)) && Math.abs(enemies[i].y - player.y) < 16) {
            if (heroState != 19)
                if (!enemies[i].alerted)
                    enemies[i].stepToward(player.x);
        } else {
            if (!enemies[i].alerted)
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
        if (enemies[i].alerted && System.currentTimeMillis() - enemies[i].startTime > enemies[i].stateDuration) {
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
            if (enemies[i].state == 7 && enemies[i].actionAnim == 2) {
                enemies[i].setActive(false);
                enemies[i].playAnim(0);
                enemies[i].alerted = false;
            }
        }


    }

    public void chasePlayer(int i) {

        // The vertical distance is taken to a point 10 px below player.y.
        if (Math.abs(enemies[i].x - player.x) < enemies[i].range && Math.abs(enemies[i].y - player.y
                - 10) < enemies[i].range) {


            if (enemies[i].state == 19 && enemies[i].currentAnim != 1) {
                enemies[i].playAnim(1);
            }
            // Chasers freeze while the player is hurt, dying, respawning or invulnerable;
            // otherwise they close in 1 px per axis per frame.
            if (heroState != 4 && heroState != 12 && heroState != 10 && heroState != 11 && heroState != 19 && !invulnerable) {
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

    /**
     * The enemy's health is reduced by damage, and at zero
     * or below the enemy is destroyed. A defeated enemy with a drop table places at most one drop,
     * in the first free slot of the 20 slots. If all slots are taken, no drop appears.
     */
    public void damageEnemy(int index) {
        enemies[index].health -= damage;
        score += hitScore;
        if (enemies[index].health <= 0) {
            enemies[index].startDying(true);
            if (enemies[index].state == 8) {
                attackTimer = 0;
            }
            if (enemies[index].dropTable != null) {
                for (int slot = 0; slot < 20; slot++) {
                    if (drops[slot] == null) {
                        drops[slot] = new Actor(level);
                        // The drop spawns 10 pixels left of the enemy's x. Its spawn and pickup
                        // animations are read from dropAnims, indexed by the rolled type.
                        copyActor(drops[slot], itemTemplate, enemies[index].x - 10, enemies[index].y);
                        dropStates[slot][2] = rollDrop(index);
                        dropStates[slot][0] = dropAnims[dropStates[slot][2]][0];
                        dropStates[slot][1] = dropAnims[dropStates[slot][2]][1];
                        spawnDrop(slot);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Uses the same health rule as damageEnemy. Boss kinds 14, 15 and 16 each start
     * their own event on death. Timer 8 is started for 3000 ms for every boss kind.
     */
    public void damageBoss() {
        boss.health -= damage;
        score += hitScore;
        if (boss.health <= 0) {
            boss.startDying(true);
            if (boss.state == 14) {
                startTalk(13);
            } else if (boss.state == 15) {
                startTalk(15);
            } else if (boss.state == 16) {
                startTalk(17);
            }
            timer.start((byte) 8, 3000L);
            boss.resetPhase();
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
                    drops[slot].drawCurrentAnim(graphics);
                }
                if (dropStates[slot][5] == 1) {
                    updateDrop(slot);
                } else if (dropStates[slot][5] == 2) {
                    if (touchesPlayer(drops[slot].x, drops[slot].y, drops[slot]) == 1) {
                        dropStates[slot][5] = 3;
                        drops[slot].playAnim(dropStates[slot][1]);
                        drops[slot].playMode = 2;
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
                                health += 30;
                                if (health > 100) {
                                    health = 100;
                                }
                                break;
                            case 3:
                                health = 100;
                                break;
                            case 4:
                                energy += 30;
                                if (energy > 100) {
                                    energy = 100;
                                }
                                break;
                            case 5:
                                controlMode = 6;
                                curtainGap = 10;
                                loadMaster("shifu");
                                timer.start((byte) 9, 1000L);
                                teachMapSkill(levelIndex);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (dropStates[slot][5] == 3 && !drops[slot].isCurrentAnimPlaying()) {
                    dropStates[slot][5] = 0;
                    drops[slot] = null;
                }
            }
        }
    }

    // picks a drop type from the enemy's table of (type, weight) pairs
    public int rollDrop(int index) {
        int roll = randomRange(1, 100);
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
        drops[slot].playAnim(dropStates[slot][0]);
        drops[slot].playMode = 0;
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
        if (drops[slot].y - 10 < level.mapHeight * TILE_SIZE) {
            drops[slot].y = drops[slot].y + dropStates[slot][4];
        }
        // A result of 1 means the drop reached ground. The drop is snapped to landingY and becomes a
        // landed drop that the player can pick up.
        if (resolveMove(0, 100, dropStates[slot][4], drops[slot], 0, 0) == 1) {
            drops[slot].y = landingY;
            dropStates[slot][5] = 2;
        }
    }

    public int checkAttackHit(Actor target) {
        int[] attackBox = player.getAttackBox();
        if (attackBox == null) {
            return 0;
        }
        int[] box = target.getBodyBox(0);
        if (box == null) {
            return 0;
        }
        // On a hit, the flash point is set halfway between the target's box[0] and attackBox[0] +
        // attackBox[2]. For example, box[0] = 100 with an attack box at 90 plus 30 gives flashX =
        // 110. The same rule applies to y.
        if (checkOverlap(box[0], box[1], box[2], box[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3])) {
            flashX = box[0] + (attackBox[0] + attackBox[2] - box[0]) / 2;
            flashY = box[1] + (attackBox[1] + attackBox[3] - box[1]) / 2;
            return 1;
        }
        return 0;
    }

    public int overlapsRect(int x, int y, int width, int height, Actor actor, int extraX, int extraY) {
        int[] box = actor.getBodyBox(0);
        if (box == null) {
            return 0;
        }
        if (checkOverlap(box[0], box[1], box[2], box[3], x, y, width, height)) {
            return 1;
        }
        return 0;
    }

    public void drawSceneActors(Graphics graphics) {
        enemies[0].drawCurrentAnim(graphics);
        // A companionState of 1 paints the second enemy as well. When its animation 2 ends, the
        // first enemy turns to face direction 1. When its animation 3 ends, the companion is
        // hidden.
        if (companionState == 1) {
            enemies[1].drawCurrentAnim(graphics);
            if (enemies[1].currentAnim == 2) {
                if (!enemies[1].isCurrentAnimPlaying()) {
                    enemies[0].direction = 1;
                    enemies[1].playAnim(0);
                    enemies[1].playMode = 0;
                }
            } else if (enemies[1].currentAnim == 3 && !enemies[1].isCurrentAnimPlaying()) {
                companionState = 0;
            }
        }
        if (stage == 13) {
            enemies[2].drawCurrentAnim(graphics);
        }
    }

    /**
     * masterStep is the step counter of the first enemy's attack sequence. 0 is idle. A hit
     * moves it to 1 and disables player controls. Steps 2 to 7 are paced
     * by timer 7 and by animation ends. At the end of the sequence it returns to 0 and restores
     * the saved control setting.
     */
    public void updateTrainingMaster(Graphics graphics) {
        for (int idx = 0; idx < 2; idx++) {
            // During steps 2 and 6 the first enemy is not painted. Its logic still runs, so it can
            // be repositioned while unseen.
            if (idx == 1 || idx == 0 && masterStep != 2 && masterStep != 6) {
                enemies[idx].drawCurrentAnim(graphics);
            }
            if (idx == 0) {
                if (masterStep == 1) {
                    if (!enemies[idx].isCurrentAnimPlaying()) {
                        masterStep = 2;
                        timer.start((byte) 7, 1500L);
                    }
                } else if (masterStep == 2) {
                    if (!timer.isActive((byte) 7)) {
                        masterStep = 3;
                        // The enemy reappears 35 pixels to the right of the player.
                        enemies[0].x = player.x + 35;
                        enemies[0].playAnim(2);
                        enemies[0].playMode = 2;
                        timer.start((byte) 7, 1500L);
                        playEffect(randomRange(EFFECT_HIT, EFFECT_FLASH));
                    }
                } else if (masterStep == 3) {
                    if (!enemies[idx].isCurrentAnimPlaying()) {
                        enemies[0].playAnim(0);
                        enemies[0].playMode = 0;
                    }
                    if (!timer.isActive((byte) 7)) {
                        controlMode = 4;
                        masterStep = 4;
                        enemies[0].playAnim(1);
                        enemies[0].playMode = 2;
                        // Step 3 ends with a 30-tick quake. Step 4 calls updateQuake every frame
                        // until the landing animation ends.
                        quakeActive = true;
                        quakeTimer = 30;
                    }
                } else if (masterStep == 4) {
                    updateQuake();
                    if (!enemies[idx].isCurrentAnimPlaying()) {
                        int knockDirection = 0;
                        if (enemies[0].x < player.x) {
                            knockDirection = 1;
                        }
                        // The player is knocked away from the enemy. Direction 1 is used when the
                        // enemy is left of the player.
                        knockBack(0, knockDirection);
                        masterStep = 5;
                        enemies[0].playAnim(3);
                        enemies[0].playMode = 2;
                        attackTimer = 0;
                    }
                } else if (masterStep == 5) {
                    if (!enemies[idx].isCurrentAnimPlaying()) {
                        masterStep = 6;
                        enemies[0].playAnim(2);
                        enemies[0].playMode = 2;
                        timer.start((byte) 7, 1000L);
                    }
                } else if (masterStep == 6) {
                    if (!timer.isActive((byte) 7)) {
                        enemies[0].x = 230;
                        enemies[0].playAnim(2);
                        enemies[0].playMode = 2;
                        masterStep = 7;
                    }
                } else if (masterStep == 7 && !enemies[idx].isCurrentAnimPlaying()) {
                    enemies[0].x = 230;
                    enemies[0].playAnim(0);
                    enemies[0].playMode = 0;
                    masterStep = 0;
                    controlsEnabled = savedControlsEnabled;
                    timer.start((byte) 10, 3000L);
                }
                if (player.x > enemies[0].x) {
                    enemies[0].direction = 1;
                } else {
                    enemies[0].direction = 0;
                }
            }
            // hitThisAttack limits each attack phase to one hit per enemy. resetHits clears the flag
            // again for enemies whose health is still above zero.
            if (attackActive == 1 && !enemies[idx].hitThisAttack && checkAttackHit(enemies[idx]) == 1) {
                enemies[idx].hitThisAttack = true;
                onHit();
                if (idx == 0 && masterStep == 0) {
                    masterStep = 1;
                    // Only an idle enemy (step 0) starts the sequence. The current control setting
                    // is saved first, so step 7 can restore it.
                    savedControlsEnabled = controlsEnabled;
                    controlsEnabled = false;
                    enemies[0].playAnim(3);
                    enemies[0].playMode = 2;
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
            if (enemies[i] != null && enemies[i].health > 0) enemies[i].hitThisAttack = false;
        }
        if (bossActive && boss != null) boss.hitThisAttack = false;
    }

    public int touchesPlayer(int x, int y, Actor actor) {
        int[] playerBox = player.getBodyBox(0);
        if (playerBox == null) {
            return 0;
        }
        int[] box = actor.getBodyBox(0);
        if (box == null) {
            return 0;
        }
        if (checkOverlap(playerBox[0], playerBox[1], playerBox[2], playerBox[3], box[0], box[1], box[2], box[3])) {
            return 1;
        }
        return 0;
    }

    /**
     * The fall speed grows by one per frame, up to 16. A landing result of 1 or 3 puts the player
     * into state 12 with sub state 15.
     */
    public void moveDown() {
        verticalSpeed++;
        if (verticalSpeed > 16) verticalSpeed = 16;
        player.y += verticalSpeed;
        int hit;
        if ((hit = resolveMove(0, 0, verticalSpeed, player, 0, 0)) == 1 || hit == 3) {
            player.y = landingY;
            heroState = 12;
            verticalSpeed = 0;
            player.playAnim(15);
            return;
        }
    }

    /**
     * While rising, the speed is clamped to no faster than -2 per frame until the player is
     * jumpHeight pixels above jumpStartY. After that peak the speed starts again from 0 and grows
     * to at most 16. For updateJump's values (-10, 52), the player rises at -9, -8 and so on, down
     * to -2, until 52 pixels are gained.
     */
    public void updateJumpArc(int initialSpeed, int jumpHeight) {
        // The initial speed and start height are taken only on the first call of a jump. The
        // falling flag keeps them until checkJumpLanding clears it.
        if (!jumpStarted) {
            verticalSpeed = initialSpeed;
            jumpStartY = player.y;
            jumpStarted = true;
        }

        verticalSpeed++;
        if (jumpPeaked) {
            if (verticalSpeed > 16) verticalSpeed = 16;
        } else {
            if (verticalSpeed > -2) verticalSpeed = -2;
            if (jumpStartY - player.y >= jumpHeight) {
                jumpPeaked = true;
                verticalSpeed = 0;
            }
        }

        player.y += verticalSpeed;
    }

    /**
     * Any nonzero result from resolveMove lands the player at landingY and ends the jump. Results 1
     * and 3 switch state. Results 4 and 5 put the player into state 21 with sub state 6.
     */
    public void checkJumpLanding(int mode) {
        int hit;
        if ((hit = resolveMove(0, 0, verticalSpeed, player, 0, 0)) != 0) {
            jumpStarted = false;
            verticalSpeed = 0;
            jumpPeaked = false;
            player.y = landingY;
            // Mode 1, used by updateKnockback, also starts timer 11 on landing.
            if (mode == 1) {
                timer.start((byte) 11, 1000L);
            }

            if (hit == 1 || hit == 3) {
                switchState(9, 2, (byte) 0, 3000);
            } else if (hit == 4 || hit == 5) {
                heroState = 21;
                player.playAnim(6);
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
        // resolveMove answers with 3 is undone, unless onPlatform is set.
        if (player.x + (step) + 10 < level.mapWidth * TILE_SIZE) {
            player.x = (player.x + step);
            if (!onPlatform && resolveMove(0, 100, step, player, 4, 0) == 3) player.x = (player.x - step);
        }
    }

    public void moveLeft(int step) {
        // Keeps x above step plus 10, so the player never passes the left margin.
        if (player.x > (step) + 10) {
            player.x = (player.x - step);
            if (!onPlatform && resolveMove(0, 100, step, player, -4, 0) == 3) player.x = (player.x + step);
        }
    }

    public void moveByKey() {
        if (heldMove == 3) {
            moveRight(3);
            return;
        }
        if (heldMove == 1) {
            moveLeft(3);
            return;
        }
    }

    public void updateJump(int direction) {
        updateJumpArc(-10, 52);
        switch (direction) {
            case 1:
                moveLeft(jumpStep);
                break;
            case 2:
                moveByKey();
                break;
            case 3:
                moveRight(jumpStep);
                break;
            default:
                break;
        }

        checkJumpLanding(0);
    }

    /**
     * This puts the hero into state 19 and sets invulnerable. knockbackDirection keeps the side,
     * which updateKnockback reads to choose left or right. Pose values outside 0 to 2 leave the sub
     * state unchanged.
     */
    public static void knockBack(int pose, int direction) {
        if (pose == 0) {
            player.playAnim(16);
        } else if (pose == 1) {
            player.playAnim(17);
        } else if (pose == 2) {
            player.playAnim(18);
        }

        heroState = 19;
        knockbackDirection = direction;
        invulnerable = true;
        timer.start((byte) 11, 2000L);
    }

    public void updateKnockback() {
        updateJumpArc(-4, 10);
        if (knockbackDirection == 0) {
            moveLeft(4);
        } else if (knockbackDirection == 1) {
            moveRight(4);
        }

        checkJumpLanding(1);
    }

    /**
     * ledgeFalling is the "currently falling off a ledge" flag. It is set on
     * the first frame with no ground below, and it makes the landing reset run only once.
     */
    public void checkFall() {
        if (resolveMove(0, 0, verticalSpeed, player, 0, 3) == 0) {
            if (!ledgeFalling) {
                heroState = 21;
                player.playAnim(6);
                ledgeFalling = true;
            }

            verticalSpeed++;
            if (verticalSpeed > 16) verticalSpeed = 16;
            player.y += verticalSpeed;
        } else if (ledgeFalling) {
            ledgeFalling = false;
            player.y = landingY;
            verticalSpeed = 1;
            // A landing while in state 12 keeps that state instead of switching to state 9.
            if (heroState != 12) {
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
     * The key code is stored in currentKey, and handleKey reads it from there. Exceptions are
     * printed and discarded, so a failing key handler does not end the input thread.
     */
    protected void keyPressed(int keyCode) {
        try {
            currentKey = keyCode;
            handleKey();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releasing a key in stage 3, or in stage 7 unless controlMode is 1, returns the player to
     * state 0 if it was in state 3 or showing animation 3. heldMove is then reset to 2, which
     * moveByKey treats as no movement.
     */
    protected void keyReleased(int keyCode) {
        if (stage == 3 || stage == 7 && controlMode != 1) {
            if (player != null && (player.currentAnim == 3 || heroState == 3)) {
                switchState(0, 0, (byte) 0, 3000);
            }

            heldMove = 2;
        }
    }

    /**
     * In every stage, the key codes -5, -6 and 53 act as confirm, and -7 acts as back.
     */
    private void handleKey() {
        switch (stage) {
            case 0:
                if (currentKey != 100) {
                    setScene(2);
                }
                break;
            case 2:
                // The menu index wraps over 0 to 5. Index 5 requests quitting.
                mainMenuIndex = wrapIndex(mainMenuIndex, 5);
                if (currentKey != KEY_FIRE && currentKey != KEY_SOFT_LEFT && currentKey != KEY_NUM5) break;
                fromMainMenu = 1;
                switch (mainMenuIndex) {
                    case 0:
                        stopMusic();
                        resetProgress();
                        resetPlayfield();
                        enterLevel(1, 1, 17, 1, "bm1", "m1_1", "g1");
                        break;
                    case 1:
                        stopMusic();
                        resetProgress();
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
                if (heroState != 10 && heroState != 11 && heroState != 12 && heroState != 19 && heroState != 20)
                    handleLevelKey();
                break;
            case 4:
                if (helpSection == 0) {
                    helpMenuIndex = wrapIndex(helpMenuIndex, 3);
                } else if (helpSection == 1) {
                    descriptionPage = wrapIndex(descriptionPage, descriptionLastPage);
                } else if (helpSection == 3) {
                    controlsPage = wrapIndex(controlsPage, 2);
                }

                if (currentKey == KEY_FIRE || currentKey == KEY_SOFT_LEFT || currentKey == KEY_NUM5) {
                    if (helpSection == 0) {
                        helpSection = helpMenuIndex + 1;
                        if (helpSection == 1) {
                            // The text is wrapped only once. The source string is then set to
                            // null, so reopening the screen reuses the wrapped lines.
                            if (descriptionLines == null) {
                                descriptionLines = wrapText(descriptionText, font, 220);
                                descriptionText = null;
                                // descriptionLastPage is the index of the last page: the lines before
                                // last one divided by linesPerPage, using integer division.
                                descriptionLastPage = (descriptionLines.length - 1) / linesPerPage;
                            }
                        } else if (helpSection == 2) {
                            if (rulesLines == null) {
                                rulesLines = wrapText(rulesText, font, 220);
                                rulesText = null;
                                rulesLastPage = (rulesLines.length - 1) / linesPerPage;
                            }
                        }

                        helpMenuIndex = 0;
                    }
                } else if (currentKey == KEY_BACK) {
                    // Back from a sub-screen returns to section 0, and from section 0 to scene 2
                    // if fromMainMenu is set, or to scene 14 otherwise.
                    if (fromMainMenu == 1) {
                        helpSection = helpSection == 0 ? setScene(2) : 0;
                    } else {
                        helpSection = helpSection == 0 ? setScene(14) : 0;
                    }

                    helpMenuIndex = 0;
                }
                break;
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
                handleStoryKey();
                break;
            case 7:
                if (masterStep != 3 && masterStep != 4 && heroState != 10 && heroState != 11 && heroState != 12 && heroState != 19 && heroState != 20) {
                    handleTrainingKey();
                }

                if (currentKey == KEY_BACK) {
                    nextScene = 9;
                    setScene(18);
                }
                break;
            case 8:
            case 15:
                if (currentKey == KEY_BACK) {
                    stopMusic();
                    if (stage == 8) {
                        nextScene = 5;
                    } else if (stage == 15) {
                        nextScene = 2;
                    }

                    bgImage = null;
                    setScene(18);
                }
                break;
            case 10:
                if (currentKey == KEY_BACK) {
                    // fromMainMenu is set when the start menu is used and cleared by the pause
                    // menu. It decides which of the two menus back returns to.
                    if (fromMainMenu == 1) {
                        setScene(2);
                    } else {
                        pauseMenuIndex = 0;
                        stage = 14;
                    }
                } else if (currentKey == KEY_FIRE || currentKey == KEY_SOFT_LEFT || currentKey == KEY_NUM5) {
                    toggleSound();
                }
                break;
            case 11:
                if (currentKey == KEY_BACK) {
                    fireballImage = null;
                    setScene(2);
                }
                break;
            case 14:
                pauseMenuIndex = wrapIndex(pauseMenuIndex, 3);
                if (currentKey == KEY_FIRE || currentKey == KEY_SOFT_LEFT || currentKey == KEY_NUM5) {
                    fromMainMenu = 0;
                    switch (pauseMenuIndex) {
                        case 0:
                            // Resuming sets musicPending and goes straight back to stage 3, without
                            // a scene change.
                            musicPending = 1;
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
     * No turn or run starts in states 6 or 21. Changing direction resets pressCounts[0]. Once that
     * counter reaches 2 after bumpCounter, the player switches to state 2 with a 500 ms timer.
     */
    public void walkOrRun(int direction) {
        if (heroState == 6 || heroState == 21) return;
        if (player.direction != direction) {
            player.direction = direction;
            pressCounts[0] = 0;
        }

        heroState = 1;
        player.playAnim(3);
        bumpCounter((byte) 0);
        if (pressCounts[0] >= 2) {
            switchState(2, 4, (byte) 5, 500);
        }

    }


		/**
		 * Key codes: negative values are game keys, 48 to 57 are the digits 0 to 9. The state is
		 * read from controlMode: 1 is play, 2 is a dialog, 6 is a scripted talk.
		 */
		public void handleLevelKey() {
			// 处理对话和战斗
			if (controlMode == 1) {
				if (currentKey == KEY_RIGHT || currentKey == KEY_NUM6) { // 右键或数字6
					walkOrRun(0);
					heldMove = 3;
				} else if (currentKey == KEY_LEFT || currentKey == KEY_NUM4) { // 左键或数字4
					walkOrRun(1);
					heldMove = 1;
				} else if (currentKey == KEY_DOWN || currentKey == KEY_NUM8) { // 下键或数字8
					// Crouch is allowed unless in state 21, or in jump state 6 after rising 16 px
					// or more or after the peak. Those cases take the 10-energy air attack below
					// instead.
					if (heroState != 21
							&& (heroState != 6 || (jumpStartY - player.y < 16 && !jumpPeaked))) {
						heroState = 3;
						player.playAnim(2);
						bumpCounter((byte) 1);
						// The second down press within the combo window costs 10 energy and starts
						// timer 6 for 2000 ms.
						if (pressCounts[1] >= 2 && heroState == 3) {
							if (energy >= 10) {
								energy -= 10;

								switchState(4, 14, (byte) 6, 2000);
							}
						}
					} else {
						if (energy >= 10) {
							energy -= 10;
							player.playAnim(14);
							heroState = 10;
							jumpStarted = false;
							jumpPeaked = false;
							resetHits();
						}
					}
				} else if (currentKey == KEY_UP || currentKey == KEY_NUM2) { // 上键或数字2
					if (chapter == 1 || chapter == 2) {
						checkInteractions();
					}
					// Jumping is blocked during an interaction, a scripted talk, or while keys are
					// disabled.
					if (!doorPending && controlMode != 6 && !heroHeld) {
						startJump(2, 0);
					}
				} else if (currentKey == KEY_NUM1) { // 数字1
					if (!heroHeld) {
						// Pressing toward the facing side while in state 2 gives a wider range, 4
						// instead of 3.
						if (heroState == 2 && player.direction == 1) {
							startJump(1, 4);
						} else {
							startJump(1, 3);
						}
						player.direction = 1;
					}
				} else if (currentKey == KEY_NUM3) { // 数字3
					if (!heroHeld) {
						if (heroState == 2 && player.direction == 0) {
							startJump(3, 4);
						} else {
							startJump(3, 3);
						}
						player.direction = 0;
					}
				} else if (currentKey == KEY_NUM5 || currentKey == KEY_FIRE) { // 确定键或数字5
					if (heroState == 2) {
						heroState = 13;
						player.playAnim(10);
					} else if (heroState == 6 || heroState == 21) {
						if (player.currentAnim != 11) {
							player.playAnim(11);
						}
					} else {
						heroState = 14;
						bumpCounter((byte) 2);
						// The combo step depends on the press counter. At 1 it plays the
						// attack unless animation 9 is running, and 2 and 3 only queue the
						// second and third hits.
						if (pressCounts[2] == 1 && player.currentAnim != 9) {
							player.playAnim(7);
						} else if (pressCounts[2] == 2) {
							secondHitQueued = true;
						} else if (pressCounts[2] == 3) {
							thirdHitQueued = true;
						}
					}
					resetHits();
				} else if (currentKey == KEY_NUM0) { // 数字0
					// The skill costs 40 energy and cannot start in the air or while animation 13
					// is already playing.
					if (hasFireMagic && player.currentAnim != 13 && heroState != 6
							&& heroState != 21) {
						if (energy >= 40) {
							energy -= 40;
							heroState = 15;
							player.playAnim(13);
							resetHits();
						}
					}
				} else if (currentKey == KEY_NUM7) { // 数字7 主角aoe
					// The AOE costs 30 energy. It is anchored where the player stands and runs
					// until fireAttackOn is cleared.
					if (hasFireAttack) {
						if (!fireAttackOn) {
							if (heroState != 6 && heroState != 21) {
								if (energy >= 30) {
									energy -= 30;
									fireAttackX = player.x;
									fireAttackY = player.y;
									player.resetAnim(EFFECT_HIT);
									fireAttackOn = true; // 开启主角aoe
								}
							}
						}
					}
				} else if (currentKey == KEY_NUM9) { // 数字9主角dash技能
					if (hasIceMagic) {
						if (!dashActive) {
							if (heroState != 6 && heroState != 21) {
								if (energy >= 30) {
									energy -= 30; // 闪现消耗
									// The dash target is 20 px ahead in the facing direction and
									// 10 px up. dashDirection records the side, 0 for right and 1
									// for left.
									if (player.direction == 0) {
										dashX = player.x + 20;
										dashDirection = 0;
									} else {
										dashX = player.x - 20;
										dashDirection = 1;
									}
									dashY=player.y-10;
									player.resetAnim(EFFECT_SLIDE);

									player.playAnim(12);
									heroState = 23;

									dashActive = true;
								}
							}
						}
					}
				} else if (currentKey == KEY_SOFT_LEFT) { // 软键
					setScene(14);
				}
			} else if (controlMode == 2) { // 对话框
				if (currentKey == KEY_NUM5 || currentKey == KEY_FIRE) { // 继续对话
					talkPage++;
					// Once past the last box, control returns to play and the script step runs.
					if (talkPage >= talkPageCount) {
						controlMode = 1;
						runScript();
					}
				} else if (currentKey == KEY_BACK) { // 返回键
					controlMode = 1;
					runScript();
				}
			} else if (controlMode == 6) {
				// Only sub-state 1 advances on any key. At the end the enemy is switched to
				// sub-state 2.
				if (masterPhase == 1) {
					talkPage++;
					if (talkPage >= talkPageCount) {
						masterPhase = 2;
						master.playAnim(2);
						master.playMode = 2;
					}
				}
			}
		}
			/**
			 * scriptStep tells which script step has been reached. Step 2 branches on the boss
			 * state.
			 */
			public void runScript(){
				if (bossActive) {
					if (scriptStep == 1) {
						boss.startFight();
					} else if (scriptStep == 2) { 
						if (boss.state == 14) {
							loadStageSix();
						} else if (boss.state == 15) {
							enterLevel(4, 1, 13, 1, "bm4", "m4_1", "g4");
						} else if (boss.state == 16) {
							setScene(15);
						}
					}
				}
			}

			public void handleStoryKey(){
				if (controlMode == 2) { // 对话框
					if (currentKey == KEY_NUM5 || currentKey == KEY_FIRE) { // 继续对话
						talkPage++;
						if (talkPage >= talkPageCount) {
							controlMode = 1;
							if (stage == 6) {
								initMode = 1;
								enemies[0].direction = 1;
								enemies[1].playAnim(2);
								enemies[1].playMode = 2;
							} else if (stage == 5) {
								heroState = 1;
								player.playAnim(3);
								enemies[0].direction = 1;
							}
							scriptStep++;
						}
					}
				}
				// The back key sets controlMode to 3 whether or not a dialog is open.
				if (currentKey == KEY_BACK) { // 返回键
					controlMode = 3;
				}
			}
			public void checkInteractions() {
				// 与场景中的对象交互
				for (int i = 0; i < level.doorCount; i++) {
					// An object is reachable within 10 px on both axes.
					if (Math.abs(player.x - level.doors[i].x) < 10 && Math.abs(player.y - level.doors[i].y) < 10) {
						if (chapter == 1 || chapter == 2) {
							for (int id = 0; id < enemies.length; id++) {
								if (enemies[id] != null) {
									if (enemies[id].health > 0) {
										// Tile bounds times 16 give pixels, so only enemies inside
										// the visible tile window count.
										if (enemies[id].x < level.lastCol * TILE_SIZE
												&& enemies[id].x > level.firstCol * TILE_SIZE
												&& enemies[id].y < level.lastRow * TILE_SIZE
												&& enemies[id].y > level.firstRow * TILE_SIZE) { // 交互地点在视线内
											if (enemies[id].state == 12) {
												if (Math.abs(player.x - enemies[id].x) < 10 && Math.abs(player.y - enemies[id].y) < 10) {
													// A mode-1 skill point not yet earned opens the
													// scripted talk with "shifu". Otherwise the enemy
													// reacts and the object index is kept.
													if (chapter == 1 && (subLevel == 1 && !hasFireMagic && level.doors[i].requiredSkill == 2
															|| subLevel == 2 && !hasFireAttack && level.doors[i].requiredSkill == 3
															|| subLevel == 3 && !hasIceMagic && level.doors[i].requiredSkill == 4)) {
														controlMode = 6;
														masterPhase = 0;
														loadResource("shifu");
														activateSkill(0);
													} else {
														enemies[id].playAnim(1);
														doorIndex = i;
														doorPending = true;
													}
												}
											}
										}
									}
								}
							}
						} else if (chapter == 3 || chapter == 4) {
							doorIndex = i;
							doorPending = true;
						}
					}
				}
			}
			private void startJump(int jumpTo, int step) {
				// Entering jump mode does nothing while already airborne in state 6 or 21.
				if (heroState != 6 && heroState != 21) {
					jumpStarted = false;
					heroState = 6;
					jumpDirection = jumpTo;
					jumpStep = step;
					player.playAnim(2);
				}
			}

			/**
			 * Counter timers use ids 2 and up, so counter k maps to timer 2+k. Each press starts a
			 * 300 ms window, and the count cycles through 0 to 3.
			 */
			private void bumpCounter(byte counter) {
				timer.start((byte) (2 + counter), 300L);
				pressCounts[counter]++;
				if (pressCounts[counter] > 3) {
					pressCounts[counter] = 0;
				}
			}
			/**
			 * Only counters whose 300 ms window has run out are cleared. A press within the window
			 * keeps building the combo.
			 */
			private void resetCounters() {
				for (int i = 0; i < pressCounts.length; i++) {
					if (!timer.isActive((byte) (2 + i))) {
						pressCounts[i] = 0;
					}
				}
			}
			public void switchState(int state, int anim, byte timerSlot, int duration) {
				heroState = state;
				player.playAnim(anim);
				GameCanvas.timer.start(timerSlot, duration);
			}

			public void loadResource(String fileName) {
				InputStream in = null;
				DataInputStream data = null;
				byte numOfImages = 0;
				try {
					in = getClass().getResourceAsStream("/res/" + fileName + ".bin");
					data = new DataInputStream(in);

					// The file starts with a byte count of image names, then the names, then an
					// int count of animation sets.
					numOfImages = data.readByte();

					// The shared image tables are sized only by the first file loaded. Later files
					// reuse them, so their image count must not exceed that first size.
					if (images == null) {
						images = new Image[numOfImages];
					}
					if (imageNames == null) {
						imageNames = new String[numOfImages];
					}
					for (int i = 0; i < numOfImages; i++) {
						imageNames[i] = data.readUTF();
					}
					int numberOfAnimSets = data.readInt();	
					// The file name picks which actor receives the data. While bossActive is set,
					// any name not matched above also loads into the boss.
					if(fileName.equals("goods")) {
						itemTemplate = new Actor(level);
						loadRole(data,itemTemplate);
					}else if(fileName.equals("wukong")) {
						player= new Actor(level);
						loadRole(data,player);
						}else if(fileName.equals("loading")) {
						loadingSprite = new Actor(level);
						loadRole(data,loadingSprite);
					}else if(fileName.equals("shifu")) {	
						master = new Actor(level);
						loadRole(data,master);	
						master.playAnim(1);	
						master.playMode=2;
						master.direction=1;
						master.x=20-level.offsetX;
						master.y=160-level.offsetY;
					}else if(fileName.equals("b1") || fileName.equals("b2")  || fileName.equals("b3")  || fileName.equals("b4") 
							||bossActive)
					{
						boss = new GameScene(level);
						boss.canvas = this;
						loadRole(data,boss);			
					}else {
						// Any other file becomes an enemy template set, one Actor per animation set.
						enemyTemplates = new Actor[numberOfAnimSets];				
						for(int i=0;i<numberOfAnimSets;i++) {
							enemyTemplates[i] = new Actor(level);
							loadRole(data,enemyTemplates[i]);
						}										
					}
					in.close();

				} catch (Exception e) {
					System.out.println((e + "error in ROLEMANAGE.loadRole"));
				}
			}
		public void paintLoading(Graphics g) {
			drawCurtain(g);
			// curtainGap drops by 4 each paint. The first time it goes below zero, timer 8 starts
			// for 800 ms. After that the next scene is chosen.
			if (curtainGap >= 0) {
				curtainGap -= 4;
				if (curtainGap < 0) {
					timer.start((byte) 8, 800L);
				}
			} else {
				loadingSprite.drawAnimPart(g, 0, 120, 160, 0, 0);
				if (!timer.isActive((byte) 8)) {
					// Values 19 to 21 open levels 1 to 3, and any other value is a scene id. The
					// loading sprite is then dropped to free memory.
					if (nextScene == 19) {
						enterLevel(1, 1, 17, 1, "bm1", "m1_1", "g1");
					} else if (nextScene == 20) {
						enterLevel(2, 1, 14, 2, "null", "m2_1", "g2");
					} else if (nextScene == 21) {
						enterLevel(3, 1, 8, 1, "bm3", "m3_1", "g3");
					} else {
						setScene(nextScene);
					}
					if (loadingSprite != null) {
						loadingSprite = null;
						System.gc();
					}
				}
			}
		}

		public void clearSlots() {
			int k;

			doorPending = false;

			for (k = 0; k < drops.length; k++) {
				drops[k] = null;
			}

			for (k = 0; k < mapSaved.length; k++) {
				mapSaved[k] = 0;
			}

			for (k = 0; k < savedDropCounts.length; k++) {
				savedDropCounts[k] = 0;
			}
		}

			/**
			 * Returns the save slot of the passed map name.
			 *
			 * @param name The name of the map
			 *
			 * @return The number of its slot
			 */
			public int getMapSlot(String name) {
				// Names not listed return 0, the same as the first map of each chapter.
				int i = 0;

				if (name.equals("m1_1") || name.equals("m2_1") || name.equals("m3_1")
						|| name.equals("m4_1")) {
					i = 0;
				} else if (name.equals("m1_2") || name.equals("m2_2")
						|| name.equals("m3_2") || name.equals("m4_2")) {
					i = 1;
				} else if (name.equals("m1_3") || name.equals("m2_3")
						|| name.equals("m3_3") || name.equals("m4_3")) {
					i = 2;
				} else if (name.equals("m1_1_1") || name.equals("m2_1_1")) {
					i = 3;
				} else if (name.equals("m1_3_1")) {
					i = 4;
				} else if (name.equals("m1_3_2")) {
					i = 5;
				} else if (name.equals("m1_3_3")) {
					i = 6;
				} else if (name.equals("m1_4")) {
					i = 7;
				}

				return i;
			}

			/**
			 * Save the items of a scene into memory, used to reload them when re-entering it.
			 *
			 * @param mapSlot The map slot of the level items are getting saved from
			 */
			public void saveItems(int mapSlot) {
				// Only the first 20 drop slots are scanned. Saved entries are packed from index 0.
				savedDropCounts[mapSlot] = 0;

				for (int j = 0; j < 20; j++) {
					if (drops[j]!= null) {
						savedDrops[mapSlot][savedDropCounts[mapSlot]]= new Actor(level);
						copyActor(savedDrops[mapSlot][savedDropCounts[mapSlot]] , itemTemplate, drops[j].x, drops[j].y);
						// The saved order is cells 2, 0, 1. restoreItems reads it back in the same
						// order.
						savedDropStates[mapSlot][savedDropCounts[mapSlot]][0] = dropStates[j][2];
						savedDropStates[mapSlot][savedDropCounts[mapSlot]][1] = dropStates[j][0];
						savedDropStates[mapSlot][savedDropCounts[mapSlot]][2] = dropStates[j][1];
						savedDropCounts[mapSlot]++;
						drops[j]= null;
					}
				}

				// A flag of 1 marks this scene as saved.
				mapSaved[mapSlot] = 1;
			}

			/**
			 * Save the health of enemies into memory, used to reload them when re-entering a previously
			 * visited level.
			 *
			 * @param mapSlot The map slot of the level enemies are getting saved from.
			 */
			public void saveEnemyHealth(int mapSlot) {
				// Values are stored in enemy order, counting only states 10 and 11. restoreEnemyHealth
				// must see the same enemies in the same states for the indexes to match.
				int save = 0;

				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i]!= null
							&& (enemies[i].state == 10
									|| enemies[i].state == 11)) {
						savedEnemyHealth[mapSlot][save++] = enemies[i].health;
					}
				}
			}

			/**
			 * Restore the health of enemies when re-entering a previously visited level.
			 *
			 * @param mapSlot The map slot of the level enemies are getting loaded into.
			 */
			public void restoreEnemyHealth(int mapSlot) {
				int save = 0;

				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i]!= null
							&& (enemies[i].state == 10
									|| enemies[i].state == 11)) {
						enemies[i].health = savedEnemyHealth[mapSlot][save++];
					}
				}
			}

			/**
			 * Restore items into scene when re-entering a previously visited level.
			 *
			 * @param mapSlot The map slot of the level items belongs to.
			 */
			public void restoreItems(int mapSlot) {
				// Restored items fill slots from 0. Cell 5 is set to 2 and each saved copy is
				// released.
				for (int i = 0; i < savedDropCounts[mapSlot]; i++) {
					drops[i]= new Actor(level);
					copyActor(drops[i],
							itemTemplate, savedDrops[mapSlot][i].x , savedDrops[mapSlot][i].y);
					dropStates[i][2] = savedDropStates[mapSlot][i][0];
					dropStates[i][0] = savedDropStates[mapSlot][i][1];
					dropStates[i][1] = savedDropStates[mapSlot][i][2];
					drops[i].playAnim(dropStates[i][0]);
					drops[i].playMode=0;
					dropStates[i][5] = 2;
					savedDrops[mapSlot][i]=null;
				}
			}

			public void sleep(Thread t, int time) {
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
				}
			}
			public static int randomRange(int low, int high) {
				// The shift clears the sign bit, so the modulo is never negative. The result lies
				// in low..high inclusive, and high must be at least low. Example: low 2, high 5
				// gives (n % 4) + 2, so 2 to 5.
				return ( (random.nextInt() >>> 1) % (high - low + 1)) + low;
			}
			public void loadTalk(int id) {
				talkPageCount=0;
				InputStream in = getClass().getResourceAsStream("/res/talk/" + id + ".bin");
				DataInputStream data = new DataInputStream(in);
				try {
					// talkPageCount first holds the line count, then is replaced by the number of
					// two-line boxes. Example: lines wrapping to 3 and 2 pieces give 2+1=3 boxes.
					talkPage = 0; // 从第一个对话框开始
					try {
						talkPageCount = data.readInt(); 		
						String line, speaker = "";
						int pageCount = 0;
						System.out.println("talkend " + talkPageCount);
						for (int i = 0; i < talkPageCount; i++) { // i表示读到第几行
							line = data.readUTF();
							// Except in talks 8 and 9, the first character is the speaker and the
							// wrap width is 180. Those two talks have no speaker and use 220.
							if (id != 8 && id != 9) {
								speaker = line.substring(0, 1); // 首字为说话人
								wrappedLines = wrapText(line.substring(1), font, 180); // 自动换行
							} else {
								wrappedLines = wrapText(line, font, 220); // 自动换行
							}
							// Wrapped pieces are paired into boxes of two lines, and an odd last
							// piece gets an empty second line. talkPages holds at most 20 boxes.
							for (int j = 0; j < wrappedLines.length; j = j + 2) {
								talkPages[pageCount][0] = speaker + wrappedLines[j];
								if (j + 1 < wrappedLines.length) {
									talkPages[pageCount][1] = wrappedLines[j + 1];
								} else {
									talkPages[pageCount][1] = ""; // 如果不存在下一行的情况，则给空字符串
								}
								pageCount++;
								System.out.println(" " + pageCount);
							}
						}
						talkPageCount = pageCount;
						wrappedLines = null; // 帮助回收
						scriptStep++;
					} catch (Exception e) {

						e.printStackTrace();
					}
					data.close(); // 关闭
				} catch (IOException e) {

					e.printStackTrace();
				}

			}

			private void drawLabel(Graphics g, String label, int position) {
				g.setFont(font);

				// The positions assume a 240x320 screen. The clip keeps the label on the bottom
				// row.
				switch (position) {
				case 0: // 左
					g.setClip(4, 320 - fontHeight - 2,
							font.stringWidth(label) + 5 * 2, fontHeight);
					drawOutlinedText(g, label, 5 - 1, 320 - fontHeight - 2, 0x66, 0x66,
							0x66, 255, 255, 255);
					break;
				case 1: // 右
					g.setClip(240 - font.stringWidth(label) - 4,
							320 - fontHeight - 2, font.stringWidth(label) + 5 * 2, fontHeight);
					drawOutlinedText(g, label, 240 - font.stringWidth(label) - 4,
							320 - fontHeight - 2, 0x66, 0x66, 0x66, 255, 255, 255);
					break;
				}
			}

			public static void drawOutlinedText(Graphics g, String text, int x, int y,
					int outlineR, int outlineG, int outlineB, int fillR, int fillG, int fillB) {

				// Four copies shifted by 1 px in the first colour form the outline, then the text
				// is drawn on top in the second colour.
				g.setColor(outlineR, outlineG, outlineB);
				g.drawString(text, x - 1, y, 0);
				g.drawString(text, x + 1, y, 0);
				g.drawString(text, x, y - 1, 0);
				g.drawString(text, x, y + 1, 0);
				g.setColor(fillR, fillG, fillB);
				g.drawString(text, x, y, 0);
			}
			private int wrapIndex(int index, int upperBound) {
				// Up moves back and wraps to upperBound, down moves on and wraps to 0. Both ends
				// are inclusive.
				if (currentKey == KEY_UP || currentKey == KEY_NUM2) {
					index--;
					if (index < 0) {
						index = upperBound;
					}
				} else if (currentKey == KEY_DOWN || currentKey == KEY_NUM8) {
					index++;
					if (index > upperBound) {
						index = 0;
					}
				}
				return index;
			}
			protected void hideNotify() {
			}
			public static Image loadImage(String s) {
				InputStream in = null;
				DataInputStream datainputstream = null;
				Image img = null;

				try {

					in = Runtime.getRuntime().getClass().getResourceAsStream("/res/img/" + s + ".res");
					datainputstream = new DataInputStream(in);

					int length = datainputstream.readInt(); //总大小
					int half = length / 2;

					// The buffer is 16 header bytes, then the body, then 12 footer bytes.
					pngBuffer = new byte[PNG_HEADER.length + length + PNG_FOOTER.length];

					int i = 0;

					for (i = 0; i < PNG_HEADER.length; i++) {
						pngBuffer[i] = PNG_HEADER[i];
					}

					datainputstream.read(pngBuffer, PNG_HEADER.length, half + 1);// 读前半部分
					datainputstream.skip(1); //跳过中间插入的一个字节
					datainputstream.read(pngBuffer, PNG_HEADER.length + half + 1, length - half - 1); // 读后半部分

					int tmp = PNG_HEADER.length + length;

					for (i = 0; i < PNG_FOOTER.length; i++) {
						pngBuffer[i + tmp] = PNG_FOOTER[i];
					}

					img = Image.createImage(pngBuffer, 0, pngBuffer.length);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						in = null;
					} catch (IOException ioe) {
					}
				}

				return img;
			}
			public void copyFrame(AnimFrame target,AnimFrame source) {
				target.offsetX=source.offsetX;
			    target.offsetY=source.offsetY;
				target.partCount=source.partCount;	
				// The part arrays are new, so the frames do not share arrays.
				target.imageIndices = new byte[target.partCount];
				target.drawX = new int[target.partCount];
				target.drawY = new int[target.partCount];
				target.srcX = new int[target.partCount];
				target.srcY = new int[target.partCount];
				target.partWidths = new int[target.partCount];
				target.partHeights = new int[target.partCount];
				for(int i=0;i<target.partCount;i++) {
				target.imageIndices[i]=source.imageIndices[i];
				target.drawX[i]=source.drawX[i];
				target.drawY[i]=source.drawY[i];
				target.srcX[i]=source.srcX[i];
				target.srcY[i]=source.srcY[i];
				target.partWidths[i]=source.partWidths[i];
				target.partHeights[i]=source.partHeights[i];				
				}
				target.attackX=source.attackX;
				target.attackY=source.attackY;
				target.attackW=source.attackW;
				target.attackH=source.attackH;
				target.bodyX=source.bodyX;
				target.bodyY=source.bodyY;
				target.bodyW=source.bodyW;
				target.bodyH=source.bodyH;				
			}
			public void copyAnimation(Animation target,Animation source) {				
				target.frameCount=source.frameCount;
				target.frames=new AnimFrame[target.frameCount];			
				for(int i=0;i<target.frameCount;i++) {				
					target.frames[i]=new AnimFrame();	
					copyFrame(target.frames[i],source.frames[i]);
				}
			}
			public void copyActor(Actor target,Actor template,int x,int y) {
				target.state=template.state;
				target.health=template.health;
				target.animCount=template.animCount;
				target.speed=template.speed;
				target.x=x;
				target.y=y;
				target.range=template.range;
				target.patrolRange=template.patrolRange;
				target.health=template.health;
				target.hitPower=template.hitPower;
				// The animation array is sized by animCount, and every animation and frame is copied
				// deeply. Only the position comes from the arguments.
				target.animations=new Animation[template.animCount];
				for(int j=0;j<target.animCount;j++) {	
					target.animations[j]=new Animation();			
					copyAnimation(target.animations[j],template.animations[j]);
				}	
			}
    /**
     * Reads one animation frame from the stream. The field order here must match the resource
     * format exactly, because every value is read in sequence and a skipped or reordered read
     * shifts every value after it.
     */
    public void loadFrame(DataInputStream dataInputStream, AnimFrame frame) {
        try {
            frame.partCount = dataInputStream.readByte();
            frame.offsetX = dataInputStream.readInt();
            frame.offsetY = dataInputStream.readInt();
            // All seven per-part arrays are sized from partCount, so a part index is valid in any
            // of them. A count of zero leaves empty arrays and no part is read.
            frame.imageIndices = new byte[frame.partCount];
            frame.drawX = new int[frame.partCount];
            frame.drawY = new int[frame.partCount];
            frame.srcX = new int[frame.partCount];
            frame.srcY = new int[frame.partCount];
            frame.partWidths = new int[frame.partCount];
            frame.partHeights = new int[frame.partCount];
            for (int i = 0; i < frame.partCount; i++) {
                frame.imageIndices[i] = dataInputStream.readByte();
                frame.drawX[i] = dataInputStream.readInt();
                frame.drawY[i] = dataInputStream.readInt();
                frame.srcX[i] = dataInputStream.readInt();
                frame.srcY[i] = dataInputStream.readInt();
                frame.partWidths[i] = dataInputStream.readInt();
                frame.partHeights[i] = dataInputStream.readInt();
            }
            // These slot records are four ints each and are read only to advance the stream past
            // them. Nothing from them is stored.
            byte slotCount = dataInputStream.readByte();
            for (int i = 0; i < slotCount; i++) {
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
            }
            // Only the first box is kept in attackX..attackH. Later boxes are still read so the stream
            // stays aligned. With a count of zero the box fields keep their previous values.
            byte hitBoxCount = dataInputStream.readByte();
            for (int i = 0; i < hitBoxCount; i++) {
                if (i == 0) {
                    frame.attackX = dataInputStream.readInt();
                    frame.attackY = dataInputStream.readInt();
                    frame.attackW = dataInputStream.readInt();
                    frame.attackH = dataInputStream.readInt();
                } else {
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                }
            }
            // Same rule as the box list above: only the first shape is kept in bodyX..bodyH, and the
            // rest are read and dropped.
            byte hitShapeCount = dataInputStream.readByte();
            for (int i = 0; i < hitShapeCount; i++) {
                if (i == 0) {
                    frame.bodyX = dataInputStream.readInt();
                    frame.bodyY = dataInputStream.readInt();
                    frame.bodyW = dataInputStream.readInt();
                    frame.bodyH = dataInputStream.readInt();
                } else {
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                }
            }
        } catch (IOException ex) {
            System.out.println(ex
                    + "error in Frame.loadFrame");
        }
    }

    /**
     * The frame count is a signed byte, so a stored value above 127 reads as negative and the
     * array allocation fails.
     */
    public void loadAnimation(DataInputStream dataInputStream, Animation anim) {
        try {
            anim.frameCount = dataInputStream.readByte();
            anim.frames = new AnimFrame[anim.frameCount];
            for (int i = 0; i < anim.frameCount; i++) {
                anim.frames[i] = new AnimFrame();
                loadFrame(dataInputStream, anim.frames[i]);
            }
        } catch (IOException ex) {
            System.out.println(ex
                    + "error in Action.loadFrame");
        }
    }

    /**
     * The leading byte and the UTF string are read and discarded. They are still required to keep
     * the stream in step.
     */
    public void loadRole(DataInputStream dataInputStream, Actor actor) {
        try {
            dataInputStream.readByte();
            dataInputStream.readUTF();
            actor.state = dataInputStream.readByte();
            // pointCount is read here but used only after the seven ints that follow it, to size
            // the coordinate pairs further on.
            byte pointCount = dataInputStream.readByte();
            actor.speed = dataInputStream.readInt();
            actor.range = dataInputStream.readInt();
            actor.patrolRange = dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            actor.health = dataInputStream.readInt();
            actor.hitPower = dataInputStream.readInt();
            // The xs/ys pairs are read to stay aligned with the stream. They are not stored on the
            // actor.
            byte[] xs = new byte[pointCount];
            byte[] ys = new byte[pointCount];
            for (int i = 0; i < pointCount; i++) {
                xs[i] = dataInputStream.readByte();
                ys[i] = dataInputStream.readByte();
            }
            // animCount is the number of animations that follow. Each animation is read in full
            // by loadAnimation before the trailing bytes.
            actor.animCount = dataInputStream.readByte();
            byte trailingByteCount = dataInputStream.readByte();
            actor.animations = new Animation[actor.animCount];
            for (int i = 0; i < actor.animCount; i++) {
                actor.animations[i] = new Animation();
                loadAnimation(dataInputStream, actor.animations[i]);
            }
            // The trailing bytes come after all the animations and are skipped.
            for (int i = 0; i < trailingByteCount; i++) {
                dataInputStream.readByte();
            }
        } catch (IOException ex) {
            System.out.println(ex
                    + "error in ROLE.loadRole");
        }
    }

    /**
     * Map file layout, in order: header bytes, image names, moving sprites, four bytes per cell,
     * drop tables, then tile infos. enemyTemplates must already hold the templates before this is called,
     * because the cell loop copies from it and the method sets it to null at the end.
     */
    public void loadMap(String name, TileMap currentMap) {
        int spawnCount = 0;
        InputStream inputStream = this.getClass().getResourceAsStream("/res/"
                + name + ".map");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            currentMap.mapWidth = dataInputStream.readByte();
            currentMap.mapHeight = dataInputStream.readByte();
            byte tileW = dataInputStream.readByte();
            byte tileH = dataInputStream.readByte();
            currentMap.tiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            currentMap.topTiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            currentMap.spawnTiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            currentMap.groundTiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            byte mapImgCount = dataInputStream.readByte();
            byte spriteCount = dataInputStream.readByte();
            // The enemy array is sized from the header. Every spawn cell in the grid takes one
            // slot, so more spawn cells than this count overflow the array.
            enemies = new Actor[dataInputStream.readByte()];
            currentMap.imageFiles = new String[mapImgCount];
            currentMap.images = new Image[mapImgCount];
            for (int i = 0; i < mapImgCount; i++) {
                currentMap.imageFiles[i] = dataInputStream.readUTF();

            }
            currentMap.sprites = new MovingSprite[spriteCount];
            currentMap.drawn = new boolean[spriteCount];
            byte[] platformIds = new byte[spriteCount];

            byte platformCount = 0;
            for (int i = 0; i < spriteCount; i++) {
                currentMap.sprites[i] = new MovingSprite(currentMap);
                // Only sprites with at least one path step, meaning moving sprites, get a layered
                // id. Ids are stored 1-based so that 0 can still mean "no sprite" in the tile
                // layers.
                if (loadMovingSprite(dataInputStream, currentMap.sprites[i], currentMap)) {
                    platformIds[platformCount] = (byte)(i + 1);
                    platformCount++;
                }
            }
            // The sprite frames were already cut into their own sub-images by loadSpriteFrame, so the
            // full source sheets are released here before the grid is read.
            if (currentMap.images != null) {
                for (int i = 0; i < currentMap.images.length; i++) {
                    currentMap.images[i] = null;
                }
                currentMap.images = null;
                System.gc();
            }
            int y;
            int x;
            for (y = 0; y < currentMap.mapHeight; y++) {
                for (x = 0; x < currentMap.mapWidth; x++) {
                    // Each cell holds four bytes in this order: groundTiles, spawnTiles,
                    // topTiles, tiles. groundTiles may be overwritten below when the cell shows a
                    // moving sprite.
                    currentMap.groundTiles[y][x] = dataInputStream.readByte(); // колизии
                    currentMap.spawnTiles[y][x] = dataInputStream.readByte(); // враги
                    // A nonzero spawn byte is a 1-based index into enemyTemplates. Normally the
                    // byte is then rewritten as the 1-based index of the spawned enemy. For
                    // example, with tileW = tileH = 16 and a spawn byte of 2 at x=5, y=3, template
                    // enemyTemplates[1] is copied to pixel (80, 64).
                    if (currentMap.spawnTiles[y][x] != 0) {
                        // In boss mode each spawn cell only moves the boss, so the last spawn cell
                        // in the grid sets its final position. No enemy is created.
                        if (bossActive) {
                            boss.x = x * tileW;
                            // The y coordinate is the bottom edge of the cell, row + 1, so the
                            // actor stands on the cell rather than starting at its top.
                            boss.y = (y + 1) * tileH;
                        } else {

                            enemies[spawnCount] = new Actor(currentMap);
                            copyActor(enemies[spawnCount], enemyTemplates[currentMap.spawnTiles[y][x] - 1], x * tileW,
                                    (y + 1) * tileH);
                            currentMap.spawnTiles[y][x] = (byte)(spawnCount + 1);
                            spawnCount++;
                        }
                    }
                    currentMap.topTiles[y][x] = dataInputStream.readByte();
                    currentMap.tiles[y][x] = dataInputStream.readByte();
                    try {
                        // If either visible layer of this cell shows a moving sprite, groundTiles
                        // gets that sprite's 1-based id. resolveMove's landing scan then finds the
                        // platform through groundTiles.
                        for (int i = 0; i < platformCount; i++) {
                            if (platformIds[i] == currentMap.topTiles[y][x]
                                    || platformIds[i] == currentMap.tiles[y][x]) {
                              if (i == 2) System.out.println("ok " + i);
                                currentMap.groundTiles[y][x] = platformIds[i];
                            }
                        }
                    } catch (Exception e) {

                        System.out.println(e);
                    }
                }
            }
            // Each drop record is a length, a row, a column, then length pairs of ints. dropRecord
            // keeps them packed as [len, row, col, a0, b0, a1, b1, ...].
            byte dropTableCount = dataInputStream.readByte();
            for (int i = 0; i < dropTableCount; i++) {
                int dropEntryCount = dataInputStream.readInt();
                int[] dropRecord = new int[(dropEntryCount * 2) + 3];
                dropRecord[0] = dropEntryCount;
                dropRecord[1] = dataInputStream.readInt();
                dropRecord[2] = dataInputStream.readInt();

                for (int j = 0; j < dropEntryCount; j++) {
                    dropRecord[j * 2 + 3] = dataInputStream.readInt();
                    dropRecord[j * 2 + 4] = dataInputStream.readInt();
                }
                for (int j = 0; j < enemies.length; j++) {
                    // A drop table goes to the enemy spawned at its cell, matched by pixel position.
                    // The y test uses row + 1 to match the bottom-edge placement used at spawn
                    // time. For example, row 3 and col 5 with 16-pixel tiles matches an enemy at
                    // (80, 64).
                    if (enemies[j] != null && enemies[j].x == dropRecord[2] * tileW && enemies[j].y == ((dropRecord[1]+1)*tileH)) {
                        enemies[j].dropTableLength = dropRecord[0] * 2;
                        enemies[j].dropTable = new int[dropRecord[0] * 2];
                        // Copies only the pairs and drops the three header ints, so dropTable holds
                        // 2 * len values.
                        for (int k = 0; k < dropEntryCount * 2; k++) {
                            enemies[j].dropTable[k] = dropRecord[k + 3];
                        }
                    }
                }

            }
            currentMap.doorCount = dataInputStream.readByte();
            currentMap.doors = new TileInfo[currentMap.doorCount];
            for (int i = 0; i < currentMap.doorCount; i++) {
                currentMap.doors[i] = new TileInfo();
                currentMap.doors[i].label = dataInputStream.readUTF();
                // Tile info coordinates are stored as decimal strings in row/col units and
                // converted to pixels. y and targetY use +1 rows, so row 2 with tileH 16 gives y =
                // 48.
                currentMap.doors[i].y = (Integer.parseInt(dataInputStream.readUTF()) + 1)*tileH;
                currentMap.doors[i].x = Integer.parseInt(dataInputStream.readUTF())*tileW;
                currentMap.doors[i].targetY = (Integer.parseInt(dataInputStream.readUTF()) + 1)*tileH;
                currentMap.doors[i].targetX = Integer.parseInt(dataInputStream.readUTF())*tileW;
                currentMap.doors[i].targetMap = dataInputStream.readUTF();
                currentMap.doors[i].targetSubLevel = Integer.parseInt(dataInputStream.readUTF());
                currentMap.doors[i].requiredSkill = Integer.parseInt(dataInputStream.readUTF());
                currentMap.doors[i].bossRole = dataInputStream.readUTF();
            }
            // The templates are only needed while spawning, so they are dropped once the grid is
            // done.
            enemyTemplates = null;
            System.gc();
            dataInputStream.close();
        } catch (IOException ex) {
            System.out.println(ex + "Старые карты?///заменить");
        }
    }

    /**
     * Edges are inclusive, so two boxes that only touch count as overlapping. For example, a =
     * (0,0,10,10) and b = (10,0,5,5) returns true.
     */
    public static final boolean checkOverlap(int ax, int ay, int aw, int ah,
            int bx, int by, int bw, int bh) {
        if (by + bh >= ay && ay + ah >= by && bx + bw >= ax && ax + aw >= bx) {
            return true;
        }
        return false;
    }

    /**
     * shakePhase alternates between 0 and 1, and shakeOffset alternates with it between 2 and -2.
     */
    public static void toggleShake() {
        shakePhase++;
        if (shakePhase >= 2) {
            shakePhase = 0;
        }
        if (shakePhase % 2 == 0) {
            shakeOffset = 2;
        } else {
            shakeOffset = -2;
        }
    }

    /**
     * Collision scan for one movement step. A return of 1 means it landed on something, and landingY
     * is then set to the top of the surface. 3 is a landing on a layer-3 sprite, 4 is a side block
     * by one, and 5 is a ceiling hit while moving up. 0 means nothing was hit. Tiles are taken as
     * 16 pixels here, regardless of the map's own tile size.
     */
    public int resolveMove(int direction, int probeMode, int velocity, Actor actor,
                           int offsetX, int offsetY) {
        // The hit box is [x, y, w, h] and is shifted in place by the projected offset. When there
        // is no box, no collision is reported.
        int[] box = actor.getBodyBox(1);
        if (box == null) {
            return 0;
        }
        box[0] = box[0] + offsetX;
        box[1] = box[1] + offsetY;
        int projectedX = offsetX + actor.x;
        int projectedY = offsetY + actor.y;
        // While airborne (probeMode 0), the box is stretched down by the velocity so a fast fall
        // cannot pass through a thin platform. It is also widened by step toward the move
        // direction, where 1 is left and 3 is right.
        if (probeMode == 0) {
            box[3] = box[3] + velocity;
            if (direction == 1) {
                box[0] = box[0] - step;
            } else if (direction == 3) {
                box[2] = box[2] + step;
            }
        } else if (probeMode == 100) {
            box[3] = box[3] - 2;
        }
        int rowIndex = projectedY / TILE_SIZE;
        int colIndex = projectedX / TILE_SIZE;
        if (probeMode != 0 && rowIndex < level.mapHeight && rowIndex >= 0
                && colIndex >= 0 && colIndex < level.mapWidth) {
            // -127 in groundTiles marks a cell that counts as ground on its own. Any non-airborne
            // state lands there straight away.
            if (level.groundTiles[rowIndex][colIndex] == -127) {
                landingY = rowIndex * TILE_SIZE;

                return 1;
            }
            if (probeMode == 1) {

                return 0;
            }
        }
        if (probeMode == 0) {
            // Only an airborne actor looks for moving platforms, through the ids stored in
            // groundTiles. The platform position is its frame bounds, plus its cell, plus its
            // current path offset.
            for (int row = 0; row < level.mapHeight; row++) {
                for (int col = 0; col < level.mapWidth; col++) {
                    if (level.groundTiles[row][col] > 0 &&
                            level.sprites[level.groundTiles[row][col] - 1].getCurrentFrame().collisionType > 0) {
                        int surfaceX = level.sprites[level
                                .groundTiles[row][col] - 1]
                                        .getCurrentFrame().boundsX
                                + col * TILE_SIZE
                                + level.sprites[level.groundTiles[row][col]
                                        - 1].x;
                        int surfaceY = level.sprites[level
                                .groundTiles[row][col] - 1]
                                        .getCurrentFrame().boundsY
                                + row * TILE_SIZE
                                + level.sprites[level.groundTiles[row][col]
                                        - 1].y;
                        int surfaceWidth = level.sprites[level
                                .groundTiles[row][col] - 1]
                                        .getCurrentFrame().boundsWidth;
                        int surfaceHeight = level.sprites[level
                                .groundTiles[row][col] - 1]
                                        .getCurrentFrame().boundsHeight;
                        landingY = surfaceY;
                        // While already riding this same platform and it has moved up, the box is
                        // raised by 2 so the overlap test still catches it.
                        if (onPlatform) {
                            if (platformId == level.groundTiles[row][col] - 1) {
                                if (surfaceY - platformY < 0) {
                                    box[1] = box[1] - 2;
                                    platformY = surfaceY;
                                }
                            }
                        }
                        if (box[1] < surfaceY
                                && checkOverlap(box[0], box[1], box[2],
                                        box[3], surfaceX, surfaceY, surfaceWidth,
                                        surfaceHeight)) {
                            // The actor lands only if its previous bottom edge, before this step's
                            // velocity, was at or above the platform top within 3 pixels. This
                            // stops a landing from below.
                            if (surfaceY >= box[1] - velocity + box[3] - 3) {
                                if (!onPlatform) {
                                    platformId = level.groundTiles[row][col] - 1;
                                    platformX = surfaceX;
                                    platformY = surfaceY;
                                    // The first contact records the platform id and position.
                                    // Later frames move the actor by the platform's change in x
                                    // since the last frame.
                                    gameOverGap = Math.abs(box[0] - surfaceX);
                                    onPlatform = true;
                                }
                                // a moving platform carries the actor along
                                actor.x = actor.x + (surfaceX - platformX);
                                actor.y = surfaceY;
                                platformX = surfaceX;
                                platformY = surfaceY;

                                return 1;
                            }
                        }
                    }
                }
            }
        }
        // Falling through to here means no platform carries the actor this frame, so the ride
        // state is cleared.
        onPlatform = false;
        boolean ceilingHit = false;
        // Only the visible window firstRow..lastRow by firstCol..lastCol is scanned. topTiles is
        // checked before tiles in each cell, and the first hit returns.
        for (rowIndex = level.firstRow; rowIndex < level.lastRow; rowIndex++) {
            for (int tileX = level.firstCol; tileX < level.lastCol; tileX++) {
                if (level.topTiles[rowIndex][tileX] > 0
                        && level.sprites[level.topTiles[rowIndex][tileX]
                                - 1].getCurrentFrame().collisionType > 0) {
                    int surfaceX = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsX
                            + tileX * TILE_SIZE
                            + level.sprites[level.topTiles[rowIndex][tileX]
                                    - 1].x;
                    int surfaceY = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsY
                            + rowIndex * TILE_SIZE
                            + level.sprites[level.topTiles[rowIndex][tileX]
                                    - 1].y;
                    int surfaceW = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsWidth;
                    int surfaceH = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsHeight;
                    // Layer 3 sprites block from every side. Other layers with layer > 0 only
                    // block from above, and only while airborne.
                    if (level.sprites[level.topTiles[rowIndex][tileX]
                            - 1].getCurrentFrame().collisionType == 3) {

                        // Moving up with the box fully below the sprite is a ceiling hit. Above -8
                        // the y is pushed just under the sprite, and faster upward moves keep the
                        // projected y.
                        if (box[1] > surfaceY + surfaceH && velocity < 0) {
                            if (!ceilingHit) {
                                ceilingHit = true;
                            }
                            if (checkOverlap(box[0], box[1] + velocity, box[2],
                                    box[3], surfaceX, surfaceY, surfaceW, surfaceH)) {
                                if (velocity < -8) {
                                    landingY = projectedY;

                                } else {
                                    landingY = surfaceY + surfaceH + projectedY
                                            - box[1] + 10;
                                }
                                return 5;
                            }
                        } else if (direction == 1 || direction == 3) {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    surfaceX, surfaceY, surfaceW, surfaceH)) {
                                // During a sideways move, an overlap counts as a landing only if
                                // the previous bottom edge was above the sprite top while falling.
                                // Otherwise it is a wall.
                                if (box[1] + box[3] - velocity <= surfaceY
                                        && velocity > 0) {
                                    landingY = surfaceY
                                            - (box[1] - projectedY - velocity)
                                            - box[3];

                                    return 3;
                                }

                                return 4;
                            }
                        } else {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    surfaceX, surfaceY, surfaceW, surfaceH)) {

                                landingY = surfaceY
                                        - (box[1] - projectedY - velocity)
                                        - box[3];
                                return 3;
                            }
                        }
                    } else {
                        if (box[1] < surfaceY && probeMode == 0) {

                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    surfaceX, surfaceY, surfaceW, surfaceH)) {

                                // This skips sprites the actor was already below on the previous
                                // step, so one-way surfaces can be passed from underneath, and
                                // the base layer of the cell is still tested.
                                if (surfaceY >= box[1] - velocity + box[3] - 3) {

                                    landingY = surfaceY
                                            - (box[1] - projectedY - velocity)
                                            - box[3];

                                    return 1;
                                }
                            }
                        }
                    }
                }
                if (level.tiles[rowIndex][tileX] > 0
                        && level.sprites[level.tiles[rowIndex][tileX]
                                - 1].getCurrentFrame().collisionType > 0) {
                    int surfaceX = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsX
                            + tileX * TILE_SIZE
                            + level.sprites[level.tiles[rowIndex][tileX]
                                    - 1].x;
                    int surfaceY = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsY
                            + rowIndex * TILE_SIZE
                            + level.sprites[level.tiles[rowIndex][tileX]
                                    - 1].y;
                    int surfaceW = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsWidth;
                    int surfaceH = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsHeight;
                    if (level.sprites[level.tiles[rowIndex][tileX]
                            - 1].getCurrentFrame().collisionType == 3) {

                        if (box[1] > surfaceY + surfaceH && velocity < 0) {
                            if (!ceilingHit) {
                                ceilingHit = true;
                            }
                            if (checkOverlap(box[0], box[1] + velocity, box[2],
                                    box[3], surfaceX, surfaceY, surfaceW, surfaceH)) {

                                if (velocity < -8) {

                                    landingY = projectedY;
                                } else {
                                    // This uses a 4-pixel margin under a ceiling, where the
                                    // topTiles branch uses 10.
                                    landingY = surfaceY + surfaceH + projectedY
                                            - box[1] + 4;
                                }
                                return 5;
                            }
                        } else if (direction == 1 || direction == 3) {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    surfaceX, surfaceY, surfaceW, surfaceH)) {
                                if (box[1] + box[3] - velocity <= surfaceY
                                        && velocity > 0) {

                                    landingY = surfaceY
                                            - (box[1] - projectedY - velocity)
                                            - box[3];
                                    return 3;
                                }

                                return 4;
                            }

                        } else {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    surfaceX, surfaceY, surfaceW, surfaceH)) {
                                landingY = surfaceY
                                        - (box[1] - projectedY - velocity)
                                        - box[3];
                                return 3;
                            }
                        }
                    } else {
                        if (box[1] < surfaceY && probeMode == 0) {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    surfaceX, surfaceY, surfaceW, surfaceH)) {

                                if (probeMode != 0
                                        || surfaceY >= box[1] - velocity
                                                + box[3] - 3) {

                                    landingY = surfaceY
                                            - (box[1] - projectedY - velocity)
                                            - box[3];

                                    return 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads one sprite frame and cuts each of its parts out of a shared map image. The source
     * image is loaded on first use.
     */
    public void loadSpriteFrame(DataInputStream dataIn, SpriteFrame sprFrame,
            TileMap map) {
        try {
            sprFrame.count = dataIn.readByte();
            sprFrame.images = new Image[sprFrame.count];
            sprFrame.offsetX = new int[sprFrame.count];
            sprFrame.offsetY = new int[sprFrame.count];
            dataIn.readInt();
            dataIn.readInt();
            dataIn.readInt();
            dataIn.readByte();
            sprFrame.collisionType = dataIn.readByte();
            sprFrame.boundsX = dataIn.readInt();
            sprFrame.boundsY = dataIn.readInt();
            sprFrame.boundsWidth = dataIn.readInt();
            sprFrame.boundsHeight = dataIn.readInt();
            for (int i = 0; i < sprFrame.count; i++) {
                int imgIndex = dataIn.readInt();
                sprFrame.offsetX[i] = dataIn.readInt();
                sprFrame.offsetY[i] = dataIn.readInt();
                int srcX = dataIn.readInt();
                int srcY = dataIn.readInt();
                int srcW = dataIn.readInt();
                int srcH = dataIn.readInt();
                if (map.images[imgIndex] == null) {
                    map.loadImage(imgIndex);
                }
                // Source rectangles that reach past the image edge are clipped, and the draw
                // offset moves by the same amount so the visible pixels stay in place. For
                // example, srcX = -3 with srcW = 20 becomes srcX 0, srcW 17 and offsetX + 3.
                if (srcY < 0) {
                    srcH += srcY;
                    sprFrame.offsetY[i] -= srcY;
                    srcY = 0;
                }
                if (srcX < 0) {
                    srcW += srcX;
                    sprFrame.offsetX[i] -= srcX;
                    srcX = 0;
                }
                if (srcX + srcW > map.images[imgIndex].getWidth()) {
                    srcW = map.images[imgIndex].getWidth() - srcX;
                }
                if (srcY + srcH > map.images[imgIndex].getHeight()) {
                    srcH = map.images[imgIndex].getHeight() - srcY;
                }
                sprFrame.images[i] = Image.createImage(map.images[imgIndex],
                        srcX, srcY, srcW, srcH, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only for sprites with at least one path step. loadMap treats those as moving
     * platforms.
     */
    public boolean loadMovingSprite(DataInputStream dataIn, MovingSprite sprite,
            TileMap map) {
        try {
            sprite.x = dataIn.readInt();
            sprite.y = dataIn.readInt();
            sprite.frameCount = dataIn.readByte();
            sprite.stepCount = dataIn.readByte();
            sprite.frames = new SpriteFrame[sprite.frameCount];
            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.frames[i] = new SpriteFrame(map);
                loadSpriteFrame(dataIn, sprite.frames[i], map);
            }
            sprite.targetX = new int[sprite.stepCount];
            sprite.targetY = new int[sprite.stepCount];
            sprite.speeds = new int[sprite.stepCount];
            for (int i = 0; i < sprite.stepCount; i++) {
                sprite.targetX[i] = dataIn.readInt();
                sprite.targetY[i] = dataIn.readInt();
                sprite.speeds[i] = dataIn.readInt();

            }
        } catch (IOException ex) {
            System.out.println(ex + "error in loadTitle");
        }
        return sprite.stepCount > 0;
    }

    /**
     * Breaks text into lines no wider than maxWidth. A width below one wide glyph is raised to
     * that glyph's width, so every line holds at least one character, and the loop advances, as
     * long as no character is wider than that glyph. Null input returns null.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        }
        if (maxWidth < font.charWidth('田')) {
            maxWidth = font.charWidth('田');
        }
        int width = 0;
        int index = 0;
        Vector lines = new Vector();
        StringBuffer word = new StringBuffer(text);
        while (text.length() > index) {
            char ch = text.charAt(index);
            switch (ch) {
                // A tab is replaced by seven spaces in the text itself, and the same index is then
                // measured again as a space.
                case 9:
                    word.delete(0, word.length());
                    word.append(text);
                    word.deleteCharAt(index);
                    word.insert(index, "       ");
                    text = word.toString();
                    break;
                // A newline ends the line and is dropped. Measuring restarts on the remaining
                // text.
                case 10:
                    lines.addElement(text.substring(0, index));

                    text = text.substring(index + 1);
                    width = 0;
                    index = 0;
                    break;
                default:
                    // The character that does not fit starts the next line. It is not consumed
                    // here.
                    if (width + font.charWidth(ch) > maxWidth) {

                        lines.addElement(text.substring(0, index));
                        text = text.substring(index);
                        width = 0;
                        index = 0;
                        break;
                    }
                    width += font.charWidth(ch);

                    index++;
            }
        }
        // The remainder is always added, so an empty input or a trailing newline yields an empty
        // last line.
        lines.addElement(text);

        String lastword[] = new String[lines.size()];
        lines.copyInto(lastword);
        return lastword;
    }

    /**
     * The first character of data is a prefix that goes in front of the first line of each page.
     * Pages hold two wrapped lines, and an odd final line gets an empty second line. talkPages
     * has 20 pages, so at most 40 wrapped lines fit.
     */
    public void buildTalkPages(String data) {
        String frameStr = data.substring(0, 1);
        wrappedLines = wrapText(data.substring(1), font, 200);
        int p = 0;
        for (int i = 0; i < wrappedLines.length; i += 2) {
            talkPages[p][0] = frameStr + wrappedLines[i];
            if ((i + 1) < wrappedLines.length) {

                talkPages[p][1] = wrappedLines[i + 1];
            } else {

                talkPages[p][1] = "";
            }
            p++;

            System.out.println(" " + p);
        }
        // talkPageCount ends as the number of pages filled.
        talkPageCount = p;

        wrappedLines = null;
    }

    /**
     * Loads a level: the background map (none when its name is "null"), then the enemy set whose
     * templates the level map's spawn cells copy, then the level map itself. loadMap drops the
     * templates when it is done, so the background is loaded first.
     */
    public void loadLevel(String backgroundName, String mapName, String enemySet) {
        backgroundEnabled = !backgroundName.equals("null");
        if (backgroundEnabled) {
            loadMap(backgroundName, background);
        }
        bossActive = false;
        boss = null;
        loadResource(enemySet);
        loadMap(mapName, level);
        GameCanvas.mapName = mapName;
        levelIndex = getMapSlot(mapName);
    }

    /**
     * Starts play on the loaded level: the hero stands facing right at the spawn point, with the
     * camera on him, and the keys drive him (controlMode 1).
     */
    public void restartStage() {
        controlMode = 1;
        invulnerable = false;
        draining = false;
        jumpStarted = false;
        jumpPeaked = false;
        ledgeFalling = false;
        verticalSpeed = 1;
        player.direction = 0;
        fireAttackOn = false;
        dashActive = false;
        flashOn = false;
        switchState(0, 0, (byte) 0, 3000);
        playPhase = 1;
        centerCamera();
        stage = 3;
    }

    /**
     * One frame of a level. The map's first layer is drawn before the frame's moves, since it sets
     * the visible window that resolveMove and the enemies use; the top layer is drawn over the
     * actors, and the HUD over everything.
     */
    public void drawStage(Graphics g) {
        drawBackLayers(g);
        if (controlMode == 1) {
            updateFrame(g);
            // the hero died with no life left, and the game over scene has released the maps
            if (stage != 3) {
                return;
            }
        } else {
            // a talk holds the hero standing and out of reach, since keys are not taken while
            // he is falling, knocked back or dying
            invulnerable = true;
            if (heroState != 0) {
                switchState(0, 0, (byte) 0, 3000);
            }
        }
        updateEnemies(g);
        updateBoss(g);
        player.drawCurrentAnim(g);
        drawDrops(g);
        g.setClip(0, 0, 240, 320);
        level.drawGroundAndTopLayers(g);
        drawFlash(g);
        if (fireAttackOn) {
            // the area attack of key 7 hurts what it covers until its animation ends
            player.drawAnimPart(g, EFFECT_HIT, fireAttackX, fireAttackY, 2, 0);
            fireAttackOn = player.isAnimPlaying(EFFECT_HIT);
        }
        if (dashActive) {
            // the hero dashes to the spot ahead of him, unless a wall stands there
            g.setClip(0, 0, 240, 320);
            player.animations[EFFECT_SLIDE].draw(g, dashX + level.offsetX, dashY + level.offsetY, 2, 0, dashDirection);
            if (!player.isAnimPlaying(EFFECT_SLIDE)) {
                dashActive = false;
                if (resolveMove(0, 100, 0, player, dashX - player.x, 0) != 3) {
                    player.x = dashX;
                }
            }
        }
        if (controlMode == 6) {
            drawMaster(g);
        }
        if (controlMode == 1 && messageText.length() > 0) {
            // the name of a skill just learned rises from the hero's head
            drawOutlinedText(120 - font.stringWidth(messageText) / 2, messageY + level.offsetY - 60, messageText, g);
            messageY -= 2;
            if (messageY + level.offsetY < 80) {
                messageText = "";
            }
        }
        paintHud(g);
        if (controlMode == 2) {
            drawTalkBox(g);
        }
        if (doorPending) {
            goThroughDoor(level.doors[doorIndex]);
        }
        if (playPhase == 3) {
            // chapter 1's boss is dead: the loading screen closes over the level, then chapter 2
            playPhase = 2;
            nextScene = 20;
            setScene(18);
        }
    }

    /**
     * The master's scene (controlMode 6): he comes in (masterPhase 0), talks (1; handleLevelKey turns
     * the boxes), and leaves (2), after which play goes on.
     */
    public void drawMaster(Graphics g) {
        if (timer.isActive((byte) 9)) {
            return;
        }
        master.drawCurrentAnim(g);
        if (masterPhase == 0 && !master.isCurrentAnimPlaying()) {
            masterPhase = 1;
        } else if (masterPhase == 1) {
            drawTalkBox(g);
        } else if (masterPhase == 2 && !master.isCurrentAnimPlaying()) {
            controlMode = 1;
            master = null;
        }
    }

    // the background and the level map's first layer, which sets the visible window
    public void drawBackLayers(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (backgroundEnabled) {
            background.drawFirstLayer(g);
            g.setClip(0, 0, 240, 320);
        }
        level.drawFirstLayer(g);
    }

    /**
     * Takes the hero through a door of the map: tile info targetMap names the map it leads to,
     * targetX and targetY are where he arrives there, and targetSubLevel is that map's sub-level. The
     * items left lying and the enemies' health are kept for his return. bossRole names the boss
     * role of a chapter's last map, whose talk comes first (10, 12, 14, 16 by chapter); when it
     * ends, runScript starts the fight.
     */
    public void goThroughDoor(TileInfo door) {
        doorPending = false;
        int from = getMapSlot(mapName);
        saveItems(from);
        saveEnemyHealth(from);
        bossActive = door.bossRole.length() > 0;
        loadResource(bossActive ? door.bossRole : "g" + chapter);
        loadMap(door.targetMap, level);
        mapName = door.targetMap;
        subLevel = door.targetSubLevel;
        int to = getMapSlot(mapName);
        levelIndex = to;
        if (mapSaved[to] == 1) {
            restoreItems(to);
            restoreEnemyHealth(to);
        }
        spawnX = door.targetX;
        spawnY = door.targetY;
        player.x = spawnX;
        player.y = spawnY;
        restartStage();
        stopMusic();
        musicPending = 1;
        if (bossActive) {
            scriptStep = 0;
            startTalk(8 + 2 * chapter);
        }
    }

    /**
     * Clears what a game left behind before a new one starts: its enemies and boss, and the
     * static flags of a move, a hit or an effect that was under way. Its drops go in enterLevel's
     * clearSlots.
     */
    public void resetPlayfield() {
        enemies = null;
        boss = null;
        bossActive = false;
        bossDeathPending = false;
        invulnerable = false;
        draining = false;
        fireAttackOn = false;
        dashActive = false;
        flashOn = false;
        heroHeld = false;
        controlMode = 0;
        scriptStep = 0;
        heroState = 0;
        playPhase = 0;
    }

    // the hit flash, drawn by drawFlash at flashX, flashY until its animation ends
    public void startFlash() {
        player.resetAnim(EFFECT_FLASH);
        flashOn = true;
    }

    public void drawFlash(Graphics g) {
        if (flashOn) {
            player.drawAnimPart(g, EFFECT_FLASH, flashX, flashY, 2, 0);
            flashOn = player.isAnimPlaying(EFFECT_FLASH);
        }
    }

    /**
     * The game over screen: black closes in from the top and the bottom, gameOverGap pixels short of
     * the middle, two pixels a frame; a moment after it meets, the main menu follows.
     */
    public void drawGameOver(Graphics g) {
        drawBands(g, gameOverGap);
        gameOverGap -= 2;
        if (gameOverGap < -40) {
            setScene(2);
        }
    }

    // black from the top and the bottom of the screen, gap pixels short of the middle
    public void drawBands(Graphics g, int gap) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 160 - gap);
        g.fillRect(0, 160 + gap, 240, 160 - gap);
    }

    // the level's and the background's maps are loaded again by the next loadLevel
    public void releaseMaps() {
        level.sprites = null;
        level.tiles = null;
        level.topTiles = null;
        level.groundTiles = null;
        level.spawnTiles = null;
        background = new TileMap();
        System.gc();
    }

    // the role images are loaded again on their first draw
    public void releaseMonsterImages() {
        enemies = null;
        enemyTemplates = null;
        boss = null;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    public void releaseHudImages() {
        bloodImage = null;
        bossBloodImage = null;
        bossNameImage = null;
        expImage = null;
        levelImage = null;
        backgroundImage = null;
        System.gc();
    }

    // a talk in the level; when it ends, handleLevelKey hands on to runScript
    public void startTalk(int talkId) {
        // a boss hit twice in its last frame dies twice; its talk opens once
        if (controlMode != 2) {
            loadTalk(talkId);
            controlMode = 2;
        }
    }

    // the master of the role file comes in; drawStage plays his scene (controlMode 6)
    public void loadMaster(String name) {
        loadResource(name);
        masterPhase = 0;
    }

    /**
     * The master teaches the skill of the map the magic was found in: levelIndex is the map's
     * scene index, so chapter 1's first three maps teach skills 1 to 3.
     */
    public void teachMapSkill(int index) {
        activateSkill(index + 1);
    }

    /**
     * The intro (stage 8) and the ending (stage 15): the start image slides in from the right,
     * particles drift up, and the story text of the talk that beginIntro loaded scrolls up, one
     * pixel each time timer 7 runs out. When its last line has passed, the story goes on as the
     * back key takes it: through the loading screen to scene 5, or from the ending to the menu.
     */
    public void drawIntro(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (bgX > 0) {
            bgX -= 8;
        }
        g.drawImage(bgImage, bgX, 0, 0);
        g.setColor(255, 255, 255);
        for (int i = 0; i < particles.length; i++) {
            g.fillRect(particles[i][1], particles[i][2], 2, 2);
            particles[i][1] += i % 3 - 1;
            particles[i][2] -= 1 + i % 2;
            if (particles[i][2] < 0) {
                particles[i][2] = 320;
            }
        }
        g.setFont(font);
        for (int i = 0; i < talkPageCount; i++) {
            drawOutlinedText(10, storyTextY + 2 * i * (fontHeight + 1), talkPages[i][0], g);
            drawOutlinedText(10, storyTextY + (2 * i + 1) * (fontHeight + 1), talkPages[i][1], g);
        }
        if (!timer.isActive((byte) 7)) {
            storyTextY--;
            timer.start((byte) 7, 30L);
        }
        if (storyTextY < -2 * talkPageCount * (fontHeight + 1)) {
            stopMusic();
            nextScene = stage == 8 ? 5 : 2;
            bgImage = null;
            setScene(18);
        }
    }

    // the loading screen's curtain closes as curtainGap runs down
    public void drawCurtain(Graphics g) {
        drawBands(g, curtainGap);
    }

    /**
     * A story scene (stages 5, 6, 9, 13, 16, 17): the hero walks in to the master and his
     * companion on the scene's map, they talk, and drawStoryScene hands on to the next scene.
     */
    public void loadScene(int scene) {
        loadSceneMap("s1", 16);
        initMode = 0;
        controlMode = 1;
        companionState = scene == 6 ? 1 : 0;
        stage = scene;
        startStoryScene();
        centerCamera();
    }

    // a map with the master and his companion, the hero standing at x on its ground, facing right
    public void loadSceneMap(String map, int x) {
        stopMusic();
        musicPending = 1;
        loadLevel("bm1", map, "scene");
        player.x = x;
        player.y = 272;
        player.direction = 0;
        scriptStep = 0;
    }

    public void loadOpeningScene() {
        loadScene(5);
    }

    public void loadStageTwo() {
        loadScene(6);
    }

    /**
     * The training ground (stage 7): the master's talk 7 comes first (showDialog 11), then the
     * prompts in the order of levelIndex, which drawTraining moves on.
     */
    public void loadTraining() {
        loadSceneMap("s2", 40);
        levelIndex = 0;
        masterStep = 0;
        trainingEffectDone = true;
        switchState(0, 0, (byte) 0, 3000);
        playPhase = 1;
        centerCamera();
        stage = 7;
        showDialog(11);
    }

    public void loadStageThree() {
        loadScene(9);
    }

    public void loadStageFour() {
        loadScene(13);
    }

    // the scenes after chapter 2's boss, 16 and then 17, which lead to chapter 3
    public void loadStageSix() {
        loadScene(16);
    }

    /**
     * A frame of a story scene. The script runs on scriptStep: 0 while the hero walks in, until he
     * stops before the master and their talk (1 to 6 by scene) begins; 2 once handleStoryKey has
     * ended it, when the scene's last move plays out (stage 5: the hero walks off; stage 6: the
     * companion's change) and the next scene follows. Back (controlMode 3) skips to it.
     */
    public void drawStoryScene(Graphics g) {
        drawBackLayers(g);
        if (controlMode == 1) {
            updateFrame(g);
        }
        drawSceneActors(g);
        player.drawCurrentAnim(g);
        g.setClip(0, 0, 240, 320);
        level.drawGroundAndTopLayers(g);
        if (controlMode == 2) {
            drawTalkBox(g);
        }
        if (controlMode == 1 && scriptStep == 0 && player.x >= 90) {
            switchState(0, 0, (byte) 0, 3000);
            startTalk(stage == 5 ? 1 : stage == 6 ? 2 : stage == 9 ? 3 : stage == 13 ? 4 : stage - 11);
        } else if (controlMode == 3 || controlMode == 1 && scriptStep == 2
                && (stage != 5 || player.x > level.mapWidth * TILE_SIZE - 30)
                && (stage != 6 || enemies[1].currentAnim == 0)) {
            if (stage == 5) {
                setScene(6);
            } else if (stage == 6) {
                setScene(7);
            } else if (stage == 9) {
                setScene(13);
            } else if (stage == 16) {
                loadScene(17);
            } else {
                nextScene = stage == 13 ? 19 : 21;
                setScene(18);
            }
        }
    }

    /**
     * A frame of the training ground. While the keys drive the hero (controlMode 4), a prompt
     * passed (promptPassed, set by markPromptPassed) moves on to the next when timer 10 runs out, the
     * tenth leading to the master's closing talk; a prompt not passed within timer 9's 8 seconds
     * brings a reminder (12 to 15), after which it is shown again.
     */
    public void drawTraining(Graphics g) {
        drawBackLayers(g);
        if (controlMode == 4) {
            updateFrame(g);
        }
        updateTrainingMaster(g);
        // the quake of the master's counter runs its 30 ticks out after his landing, too
        if (masterStep != 4) {
            updateQuake();
        }
        player.drawCurrentAnim(g);
        g.setClip(0, 0, 240, 320);
        level.drawGroundAndTopLayers(g);
        drawFlash(g);
        if (!trainingEffectDone) {
            player.drawAnimPart(g, trainingEffect, enemies[0].x, enemies[0].y, 2, 0);
            trainingEffectDone = !player.isAnimPlaying(trainingEffect);
        }
        if (controlMode == 2 || controlMode == 5) {
            drawTalkBox(g);
        }
        if (controlMode == 4 && masterStep == 0) {
            if (promptPassed) {
                if (!timer.isActive((byte) 10)) {
                    levelIndex++;
                    showDialog(levelIndex > 10 ? 11 : levelIndex);
                }
            } else if (!timer.isActive((byte) 9)) {
                showDialog(randomRange(12, 15));
            }
        }
    }

    // the ground shakes while quakeTimer runs down
    public void updateQuake() {
        if (quakeActive) {
            toggleShake();
            quakeTimer--;
            if (quakeTimer <= 0) {
                quakeActive = false;
                shakeOffset = 0;
            }
        }
    }

    // one of the effect animations, drawn by drawTraining where the master stands
    public void playEffect(int effect) {
        trainingEffect = effect;
        trainingEffectDone = false;
        player.resetAnim(effect);
    }

    public void onHit() {
        startFlash();
    }
}
