/*
 * Drives the midlet from launch to exit through the test runner and the `Device` helpers, and
 * checks each screen by the colour of sampled pixels. Startup must go from stage 1 to stage 0 and
 * then to stage 2, the main menu, within the waits given. The menu cursor is found by painting the
 * canvas and scanning its rows for red. Choosing the last entry must stop the game loop and clear
 * the static `instance` and `musicPlayer`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartTest {
    @Test
    public void splashThenLogoThenMainMenu() throws Exception {
        GameMidlet midlet = Device.start();
        GameCanvas canvas = midlet.gameCanvas;
        assertEquals(1, GameCanvas.stage);
        Image splash = Device.paint(canvas);
        assertEquals(0xffffff, Device.pixel(splash, 2, 2));
        assertEquals(0x404040, Device.pixel(splash, 120, 160));
        // Waits up to 3 seconds for the splash to give way to stage 0, then up to 4 more for the
        // menu.
        assertTrue(Device.waitForStage(canvas, 0, 3000));
        assertEquals(0x203060, Device.pixel(Device.paint(canvas), 120, 160));
        assertTrue(Device.waitForStage(canvas, 2, 4000));
        Image menu = Device.paint(canvas);
        assertEquals(0xd08020, Device.pixel(menu, 120, 40));
    }

    @Test
    public void logoGoesOnAtAKey() throws Exception {
        Device.mainMenu();
        assertEquals(2, GameCanvas.stage);
    }

    @Test
    public void mainMenuCursorWrapsAtBothEnds() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        // Key 50 moves the cursor up and wraps from entry 0 to entry 5. Key -2 moves it down and
        // wraps back to 0. Keys 56 and -1 step down and up without wrapping.
        Device.key(canvas, 50);
        assertEquals(5, selected(canvas));
        Device.key(canvas, -2);
        assertEquals(0, selected(canvas));
        Device.key(canvas, 56);
        Device.key(canvas, 56);
        assertEquals(2, selected(canvas));
        Device.key(canvas, -1);
        assertEquals(1, selected(canvas));
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        // Wrapping up from entry 0 reaches entry 5, the last one, and key 53 chooses it.
        Device.key(canvas, 50);
        Device.key(canvas, 53);
        long end = System.currentTimeMillis() + 3000;
        // Polls every 20 ms, for at most 3 seconds, until destruction clears the static instance.
        while (GameMidlet.instance != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(GameMidlet.instance);
        assertNull(GameCanvas.musicPlayer);
    }

    /** The main menu's cursor: the entry drawn in red. */
    private static int selected(GameCanvas canvas) {
        Image menu = Device.paint(canvas);
        for (int i = 0; i < 6; i++) {
            // Aims at the vertical middle of menu row i; rows start at y 130 and are a font height
            // plus 2 apart. With a font height of 16, row 2 is sampled at 130 + 2 * 18 + 8 = 174.
            int y = 130 + i * (GameCanvas.fontHeight + 2) + GameCanvas.fontHeight / 2;
            for (int x = 90; x < 200; x++) {
                if (Device.pixel(menu, x, y) == 0xff0000) {
                    return i;
                }
            }
        }
        // No red pixel in any row returns -1, so any cursor check fails.
        return -1;
    }
}
