/*
 * Drives the menus from the main menu with keys and reads their state from canvas fields, private
 * ones through Device.field. Key 8 (code 56) moves down an entry, 5 (53) picks an entry or turns a
 * page, 2 (50) moves up, and -7 goes back; help is stage 4, settings 10, credits 11, and going
 * back from them reaches stage 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class MenusTest {
    /**
     * Presses 8 once for each entry above the wanted one, then 5.
     */
    private static GameCanvas open(int entry) throws Exception {
        GameCanvas canvas = Device.mainMenu();
        for (int i = 0; i < entry; i++) {
            Device.key(canvas, 56);
        }
        Device.key(canvas, 53);
        return canvas;
    }

    @Test
    public void helpSectionsPageAndGoBack() throws Exception {
        GameCanvas canvas = open(2);
        assertEquals(4, GameCanvas.stage);
        Device.key(canvas, 53);
        assertEquals(1, Device.field(canvas, "helpSection"));
        String[] lines = (String[]) Device.field(canvas, "descriptionLines");
        // The last page index is (lines - 1) / linesPerPage: 25 lines at 8 a page give (25 - 1) /
        // 8 = 3.
        int last = (lines.length - 1) / GameCanvas.linesPerPage;
        assertEquals(last, canvas.descriptionLastPage);
        // Key 2 on the first page wraps to the last.
        Device.key(canvas, 50);
        assertEquals(last, Device.field(canvas, "descriptionPage"));
        Device.key(canvas, -7);
        assertEquals(0, Device.field(canvas, "helpSection"));
        Device.key(canvas, 56);
        Device.key(canvas, 56);
        Device.key(canvas, 53);
        // Three presses of 8 bring the controls back to page 0, so they cycle through three pages.
        for (int page = 1; page <= 3; page++) {
            Device.key(canvas, 56);
        }
        assertEquals(0, Device.field(canvas, "controlsPage"));
        Device.key(canvas, -7);
        Device.key(canvas, 50);
        Device.key(canvas, 53);
        Image items = Device.paint(canvas);
        assertEquals(0x50a050, Device.pixel(items, 12, 19));
        Device.key(canvas, -7);
        Device.key(canvas, -7);
        assertEquals(2, GameCanvas.stage);
    }

    @Test
    public void helpAndSettingsOpenedFromThePauseMenuGoBackThere() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        // Opened from pause, stage 14, help and settings go back to 14 instead of the main menu.
        canvas.setScene(14);
        Device.key(canvas, 56);
        Device.key(canvas, 53);
        assertEquals(4, GameCanvas.stage);
        Device.key(canvas, -7);
        assertEquals(14, GameCanvas.stage);
        Device.key(canvas, 56);
        Device.key(canvas, 56);
        Device.key(canvas, 53);
        assertEquals(10, GameCanvas.stage);
        Device.key(canvas, -7);
        assertEquals(14, GameCanvas.stage);
    }

    @Test
    public void settingsTurnTheMusicOffAndOn() throws Exception {
        GameCanvas canvas = open(3);
        assertEquals(10, GameCanvas.stage);
        Device.paint(canvas);
        // Painting applies the music setting: key 5 only flips the label, and the next paint stops
        // or restarts the player.
        assertNotNull(GameCanvas.musicPlayer);
        assertEquals("\u041c\u0435\u043d\u044e", canvas.musicName);
        Device.key(canvas, 53);
        assertEquals("\u041e\u0442\u043a\u043b.", canvas.soundLabel);
        Device.paint(canvas);
        assertNull(GameCanvas.musicPlayer);
        Device.key(canvas, 53);
        assertEquals("\u0412\u043a\u043b.", canvas.soundLabel);
        Device.paint(canvas);
        assertNotNull(GameCanvas.musicPlayer);
        Device.key(canvas, -7);
        assertEquals(2, GameCanvas.stage);
    }

    @Test
    public void creditsScrollUpAndReturnToTheMenu() throws Exception {
        GameCanvas canvas = open(4);
        assertEquals(11, GameCanvas.stage);
        int start = canvas.creditsOffset;
        long end = System.currentTimeMillis() + 4000;
        // Painting for up to 4 seconds until the offset moves shows the credits scroll by one at a
        // step.
        while (canvas.creditsOffset == start && System.currentTimeMillis() < end) {
            Device.paint(canvas);
            Thread.sleep(5);
        }
        assertEquals(start - 1, canvas.creditsOffset);
        // Left alone the credits end at stage 2 within 15 seconds; opened again, -7 leaves them
        // early.
        assertTrue(Device.waitForStage(canvas, 2, 15000));
        open(4);
        Device.key(canvas, -7);
        assertEquals(2, GameCanvas.stage);
    }

    @Test
    public void wrapTextBreaksAtTheWidthAtNewlinesAndWidensTabs() {
        javax.microedition.lcdui.Font font = GameCanvas.font;
        int w = font.charWidth('a');
        // Ten and a half char widths fit ten 'a's, so fifteen split 10 and 5; a width of 0 still
        // puts one character on each line.
        assertArrayEquals(new String[] {"aaaaaaaaaa", "aaaaa"}, GameCanvas.wrapText("aaaaaaaaaaaaaaa", font, 10 * w + w / 2));
        assertEquals(3, GameCanvas.wrapText("田田田", font, 0).length);
        // A trailing newline leaves an empty last line, the tab here becomes seven spaces, and
        // null text gives null.
        assertArrayEquals(new String[] {"ab", "c", ""}, GameCanvas.wrapText("ab\nc\n", font, 200));
        assertArrayEquals(new String[] {"a       b"}, GameCanvas.wrapText("a\tb", font, 200));
        assertNull(GameCanvas.wrapText(null, font, 200));
    }
}
