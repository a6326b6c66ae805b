import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen width in pixels; db holds the matching height of 320.
     */
    public static final int c8 = 240; //Ширина экрана
    public static final int db = 320; //Высота экрана
    /**
     * Arguments are the MIDP constants FACE_SYSTEM (0), STYLE_BOLD (1) and SIZE_SMALL (8); the
     * static fields below read its height once at class load.
     */
    public static final Font font = Font.getFont(0, 1, 8);
    public static final int fontHeight = font.getHeight();
    // Сколько строк текста помещается на странице
    public static final int charsPerPage = (310 - fontHeight) / (fontHeight + 1);
    int canvasWidth;
    int canvasHeight;
    /**
     * Most game state is static, so it outlives any one canvas while the application runs; a new
     * game has to reset these fields explicitly rather than rely on the initial values.
     */
    public static Level level = null;
    public static int gameState = 0;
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
    public static int currentAction = 0;
    public static boolean actionDone = false;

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
    public static int fallTimer = 0;
    public static int cursorSlot = 4;
    public static int jumpSpeed = 2;
    public static int maxSpells = 3;
    public static int difficulty = 0;
    public static int fieldWidth = 10;
    public static int fieldHeight = 10;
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
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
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
    private String[] itemNames = {"\u041a\u0430\u043b\u044c\u044f\u043d",
            "\u0417\u043e\u043b\u043e\u0442\u0430\u044f \u043c\u043e\u043d\u0435\u0442\u0430",
            "\u041a\u0440\u0430\u0441\u043d\u0430\u044f \u0431\u0443\u0442\u044b\u043b\u043a\u0430",
            "\u0421\u0438\u043d\u044f\u044f \u0431\u0443\u0442\u044b\u043b\u043a\u0430",
            "\u041c\u0430\u0433\u0438\u044f", "\u041f\u0435\u0440\u0441\u0438\u043a"};
    private String[] itemDescriptions = {"\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 1 \u043f\u0443\u043d\u043a\u0442 \u0436\u0438\u0437\u043d\u0438",
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 200 \u043e\u0447\u043a\u043e\u0432",
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 30 \u043e\u0447\u043a\u043e\u0432 \u043a\u0440\u043e\u0432\u0438",
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c 30 \u0441\u0438\u043d\u0438\u0445 \u0431\u0443\u0442\u044b\u043b\u043e\u043a",
            "\u0423\u0447\u0438\u0442\u044c \u043d\u043e\u0432\u0443\u044e \u043c\u0430\u0433\u0438\u044e",
            "\u0412\u043e\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0432\u0441\u044e \u043a\u0440\u043e\u0432\u044c"};
    private String[] descriptionLines;
    private String descriptionText = "\u0414\u043b\u044f \u0442\u043e\u0433\u043e, \u0447\u0442\u043e\u0431\u044b \u0441\u043f\u0430\u0441\u0442\u0438 \u0434\u0435\u0432\u0443\u0448\u043a\u0443 \u043a\u043e\u0442\u043e\u0440\u0430\u044f \u0431\u044b\u043b\u0430 \u043e\u0431\u0440\u0430\u0449\u0435\u043d\u0430 \u0432 \u0434\u0435\u043c\u043e\u043d\u0430, \u0432\u0430\u043c \u043f\u0440\u0438\u0434\u0435\u0442\u0441\u044f \u0431\u043e\u0440\u043e\u0442\u044c\u0441\u044f \u043f\u0440\u043e\u0442\u0438\u0432 \u043e\u043f\u0430\u0441\u043d\u044b\u0445 \u043f\u0430\u0443\u043a\u043e\u0432, \u0431\u0435\u0437\u0436\u0430\u043b\u043e\u0441\u0442\u043d\u044b\u0445 \u0434\u0435\u043c\u043e\u043d\u043e\u0432 \u0438 \u0434\u0430\u0436\u0435 \u043f\u0440\u043e\u0442\u0438\u0432 \u0441\u0430\u043c\u043e\u0433\u043e \u0443\u0436\u0430\u0441\u043d\u043e\u0433\u043e \u0421\u0430\u043a\u0430\u043c\u0443\u043d\u0438! \n\u0412 \u0438\u0433\u0440\u0435 \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043e\u0431\u0443\u0447\u0438\u0442\u044c\u0441\u044f \u043d\u043e\u0432\u044b\u043c \u043d\u0430\u0432\u044b\u043a\u0430\u043c \u0432\u043e\u043b\u0448\u0435\u0431\u0441\u0442\u0432\u0430, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 \u0442\u0430\u043a\u0438\u043c \u043a\u0430\u043a \u041c\u0430\u0433\u0438\u044f \u041e\u0433\u043d\u044f, \u041c\u0430\u0433\u0438\u044f \u0417\u0430\u043c\u043e\u0440\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u044f, \u041a\u0430\u043c\u0435\u043d\u043d\u044b\u0439 \u0423\u0434\u0430\u0440 \u0438 \u0442\u0430\u043a \u0434\u0430\u043b\u0435\u0435. \u0418 \u044d\u0442\u0438 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u043d\u0430\u0432\u044b\u043a\u0438 \u043f\u043e\u043c\u043e\u0433\u0443\u0442 \u0432\u0430\u043c \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u044c \u0440\u0430\u0437\u043b\u0438\u0447\u043d\u044b\u0445 \u0431\u043e\u043b\u044c\u0448\u0438\u0445 \u0434\u0435\u043c\u043e\u043d\u043e\u0432. \u0422\u0430\u043a\u0436\u0435, \u043f\u043e \u0445\u043e\u0434\u0443 \u0438\u0433\u0440\u044b, \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0434\u0435\u0441\u044f\u0442\u043a\u043e\u0432 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0439 \u043a \u0432\u0430\u0448\u0435\u0439 \u0436\u0438\u0437\u043d\u0438 \u043a\u043e\u0433\u0434\u0430 \u0443\u043c\u0438\u0440\u0430\u044e\u0442 \u0432\u0430\u0448\u0438 \u0432\u0440\u0430\u0433\u0438. \u0418 \u0434\u0430\u0436\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u043e\u0435-\u043a\u0430\u043a\u0443\u044e \u043f\u0438\u0449\u0443 \u0434\u043b\u044f \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u0441\u0438\u043b - \u0432\u043e\u043b\u0448\u0435\u0431\u043d\u044b\u0435 \u043f\u0435\u0440\u0441\u0438\u043a\u0438. \n\u0422\u0430\u043a \u0441\u043c\u043e\u0436\u0435\u0442 \u043b\u0438 \u043d\u0430\u0448 \u043e\u0442\u0432\u0430\u0436\u043d\u044b\u0439 \u0433\u0435\u0440\u043e\u0439 \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u044c \u0430\u0440\u043c\u0438\u044e \u0434\u0435\u043c\u043e\u043d\u043e\u0432 \u0438 \u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0441\u0432\u043e\u044e \u0432\u043e\u0437\u043b\u044e\u0431\u043b\u0435\u043d\u043d\u0443\u044e \u0438\u043b\u0438 \u043d\u0435\u0442? \n\u0412\u043f\u0435\u0440\u0435\u0434! \u0412 \u0431\u043e\u0439!";
    private String[] bt;
    private String rulesText = "\u0418\u0433\u0440\u043e\u043a \u043c\u043e\u0436\u0435\u0442 \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u044f\u0442\u044c \u0440\u0430\u0437\u043d\u044b\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0434\u043b\u044f \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u0435\u043c\u043e\u043d\u043e\u0432 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435 \u0438 \u0434\u043b\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u043e\u0447\u043a\u043e\u0432. \u0421 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u043d\u0438\u0445 \u043f\u043e\u0442\u043e\u043c \u043c\u043e\u0436\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0431\u0435 \u0441\u0438\u043b\u0443 \u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c \u0441\u0432\u043e\u0435\u0439 \u043c\u0430\u0433\u0438\u0438 \u0434\u043b\u044f \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u044f \u0431\u043e\u0441\u0441\u043e\u0432. \n\u0412 \u043b\u044e\u0431\u043e\u043c \u0438\u0437 \u0442\u0440\u0435\u0445 \u044d\u0442\u0430\u043f\u043e\u0432 \u043f\u0435\u0440\u0432\u043e\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f, \u0438\u0433\u0440\u043e\u043a \u0434\u043e\u043b\u0436\u0435\u043d \u043f\u043e\u0432\u044b\u0441\u0438\u0442\u044c \u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0438\u0442\u044c \u043c\u0430\u0433\u0438\u044e \u043f\u0440\u043e\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u044f. \u042d\u0442\u043e \u043d\u0443\u0436\u043d\u043e \u0447\u0442\u043e\u0431\u044b \u043e\u043a\u043e\u043d\u0447\u0430\u0442\u0435\u043b\u044c\u043d\u043e \u043f\u0440\u043e\u0439\u0442\u0438 \u0443\u0440\u043e\u0432\u0435\u043d\u044c.";
    // Картинки предметов в тексте помощи, по одной строке на предмет
    private int[][] itemIcons = {
            {23, 14, 16, 14, 19}, {64, 0, 0, 16, 16}, {103, 40, 30, 12, 16},
            {140, 28, 30, 12, 16}, {178, 47, 47, 20, 22}, {219, 53, 30, 15, 15}
    };
    private Image itemsImage = null;
    private int helpSection = 0;
    private int helpOffset = 0;
    private int helpLineCount = 0;
    private int helpPageCount = 0;
    private int helpPage = 0;
    public static Player musicPlayer = null;
    public static int musicId = 0;
    public static int soundMode = 1;
    String closeLabel = "\u0412\u043a\u043b.";
    String menuLabel = "\u041c\u0435\u043d\u044e";
    int settingIndex = 0;
    String aboutText = "Monkey King\n\nRussian translated by Translator \nfor www.translators.example\n\nPublished by Example Games\n\nwww.publisher.example\n\n\u00a9 2009 Example Games Inc.\n\nCopyrights reserved";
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
    int menuIndex = 0;
    int menuTop = 0;
    int choiceIndex = 0;
    int[] slotValues = new int[5];
    int listIndex = 0;
    int listTop = 0;
    private Image menuBackground = null;
    private Image menuTitle = null;
    private Image menuButtons = null;
    private int[][] menuPositions = {
            {0, 35}, {35, 38}, {73, 31}
    };
    public int levelIndex = 0;
    /**
     * These final fields must be assigned exactly once in every constructor, or the class will not
     * compile.
     */
    public final int maxHealth;
    public final int maxMana;
    public final int baseDamage;
    public final int baseSpeed;
    public final int spawnDelay;
    public final int tileSize;
    public final int animFrame;
    public final int gridHeight;
    public final int boardOffsetX;
    public final int boardOffsetY;
    public final int maxLevels;
    public boolean autoPlay;
    public int jumpHeight;
    public int jumpVelocity;
    private boolean flashOn;
    private Image hudImage;
    private Image lifeImage;
    private Image bloodImage;
    private Image magicImage;
    private Image scoreImage;
    private int hudX;
    private int hudY;
    private Image levelImage;
    private String[] levelNames;
    private int levelCount;
    private Image bannerImage;
    private int bannerY;
    public int[] levelScores;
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
    private Image iceImage;
    private Image stoneImage;
    private Image effectImage;
    private Image bossImage;
    private Image bossBarImage;
    /**
     * Static, so the count carries over between games unless it is reset.
     */
    public static int lives = 5; //Количество жизней
    public static int score = 0;
    public static int healthA = 100;
    public static int energyBar = 100;
    public static boolean gameOver = false;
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
    public int[][] mapGrid;
    /**
     * Final like the fields above, so each constructor has to set every type code.
     */
    private final byte typeEmpty;
    private final byte typeWalker;
    private final byte typeSpitter;
    private final byte typeBoss;
    private final byte typeMageHand;
    private final byte typeMage;
    private final byte typeMonkey;
    private final int viewWidth;
    private final int viewHeight;
    private final int viewLeft;
    private final int viewTop;
    public int[][] levelMaps;
    public int mapWidth;
    public static boolean bossSpawned;
    public static boolean bossHitPending;
    public static int bossPhase;
    public static int runSpeed = 2;
    public static int slideX = 0;
    public static boolean initMode = false;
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
    public int[] cooldowns;
    public boolean dashActive;
    public boolean isAttacking;
    public static Actor currentActor = null;
    public Actor target;
    public Actor boss;
    public Actor companion;
    public Hero hero;
    public Actor[] monsters;
    public Actor[] bullets;
    public Actor[] fallingObjects;
    public Actor[][] projectiles;
    public static Image[] images;
    public static String[] imageNames;
    public static int imageCount = 0;
    public int[][][] levelData;
    public int[] spawnX;
    public int[] spawnY;
    private int[][] particles;
    /**
     * One shared generator for the whole game, created when the class loads.
     */
    public static Random random = new Random();
    String[] dialogLines;
    public static byte[] imageBuffer = null;
    // Начало файла PNG: сигнатура и заголовок блока IHDR
    public static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
}
