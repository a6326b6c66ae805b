import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * The game started as the host starts it, on the device that MidletRunner sets up: GameMidlet
 * builds the canvas, which loads its resources and starts its loop.
 */
public class Device {
    /** A new game, as the host starts it; the loop of the last one is ended first. */
    static GameMidlet start() {
        // GameCanvas keeps its state in static fields, so the loop of the last game is ended
        // before a new one starts. Otherwise two loops would step the same hero and stage.
        if (GameMidlet.instance != null) {
            GameMidlet.instance.gameCanvas.stopThread();
        }
        return new GameMidlet();
    }

    /** A new game, past the splash and the logo (a key skips the logo), at the main menu. */
    static GameCanvas mainMenu() throws InterruptedException {
        GameCanvas canvas = start().gameCanvas;
        // Paints frames for up to 3 s until stage 0 is reached. Key 53 (KEY_NUM5) then skips the
        // logo.
        waitForStage(canvas, 0, 3000);
        key(canvas, 53);
        return canvas;
    }

    /** A new game in chapter 1's first map, as the main menu's first entry starts it. */
    static GameCanvas level() throws InterruptedException {
        GameCanvas canvas = mainMenu();
        key(canvas, 53);
        return canvas;
    }

    /** Paints the given number of frames, one every 35 ms, as the loop does. */
    static Image frames(GameCanvas canvas, int count) throws InterruptedException {
        Image image = null;
        for (int i = 0; i < count; i++) {
            Thread.sleep(35);
            image = paint(canvas);
        }
        return image;
    }

    /** One frame of the canvas, painted on a mutable Image as the loop paints it on the screen. */
    static Image paint(GameCanvas canvas) {
        // 240x320 is the size of the device that MidletRunner sets up, so pixel spots line up with
        // the screen.
        Image image = Image.createImage(240, 320);
        // Reset before every paint, so each call starts from the same last-paint time whatever the
        // real clock says.
        GameCanvas.lastPaintTime = 0L;
        canvas.paint(image.getGraphics());
        return image;
    }

    /**
     * The pixel's RGB with the alpha byte masked off, so it can be compared with 0xRRGGBB
     * constants.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * A tap: press then release in the same instant. To hold a key across frames, call keyPressed
     * and keyReleased apart.
     */
    static void key(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** A private field of the canvas, read as the screen's code reads it. */
    static Object field(GameCanvas canvas, String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /** Paints frames, as the loop does, for up to the given time until the stage is reached. */
    static boolean waitForStage(GameCanvas canvas, int stage, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Returns false on timeout rather than throwing, so each caller asserts on the result.
        while (GameCanvas.stage != stage && System.currentTimeMillis() < end) {
            paint(canvas);
            Thread.sleep(20);
        }
        return GameCanvas.stage == stage;
    }
}
