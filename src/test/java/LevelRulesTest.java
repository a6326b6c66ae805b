/*
 * Checks the level engine's rules one at a time in chapter 1's first map, calling the canvas's
 * methods directly instead of going through keys where it can. Each test builds a fresh game with
 * Device.level, moves the hero or enemies by writing their fields, and reads the results from the
 * canvas and from GameCanvas's static state. Because that state is static and shared between
 * tests, the one test that swaps the random generator puts a plain one back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that playing a level rests on, in chapter 1's first map. */
@RunWith(MidletRunner.class)
public class LevelRulesTest {
    @Test
    public void theMapLoaderSpawnsEnemiesAttachesDropTablesAndReadsDoors() throws Exception {
        GameCanvas canvas = Device.level();
        TileMap map = GameCanvas.level;
        assertEquals(45, map.mapWidth);
        assertEquals(20, map.mapHeight);
        Actor carrier = canvas.enemies[2];
        // Spawn tiles are indexed [row][column]: the carrier's spawn mark is at row 16, column 26,
        // while the enemy itself stands at x 26 * 16 = 416 and one row lower, y 17 * 16 = 272.
        assertEquals(26 * 16, carrier.x);
        assertEquals(17 * 16, carrier.y);
        assertEquals(3, map.spawnTiles[16][26]);
        assertArrayEquals(new int[] {0, 40, 2, 30, 4, 30}, carrier.dropTable);
        // dropTableLength counts all six ints of the table, not entries.
        assertEquals(6, carrier.dropTableLength);
        assertEquals(4, map.groundTiles[15][20]);
        assertEquals(-127, map.groundTiles[17][0]);
        TileInfo door = map.doors[0];
        // The first door is at x 672 = 42 * 16 and leads to map m1_2, sub-level 2, at x 48, the
        // same numbers LevelTest sees when walking through it.
        assertEquals(672, door.x);
        assertEquals(272, door.y);
        assertEquals(48, door.targetX);
        assertEquals("m1_2", door.targetMap);
        assertEquals(2, door.targetSubLevel);
    }

    @Test
    public void resolveMoveLandsOnGroundAndLedgesHitsWallsAndCeilingsAndCarriesOnPlatforms() throws Exception {
        GameCanvas canvas = Device.level();
        Actor hero = GameCanvas.player;
        Device.frames(canvas, 2);
        assertEquals(1, canvas.resolveMove(0, 100, 4, hero, 4, 0));
        hero.y = 268;
        // Falling 6 from y 268 would pass 272, the ground's top, so the move stops there: result 3
        // with landingY 272.
        assertEquals(3, canvas.resolveMove(0, 0, 6, hero, 0, 0));
        assertEquals(272, canvas.landingY);
        hero.x = 5 * 16 + 8;
        hero.y = 250;
        // Rising 10 from y 250 at column 5 meets something overhead and gives 5; the same rise
        // from y 272 gives 0.
        assertEquals(5, canvas.resolveMove(0, 0, -10, hero, 0, 0));
        hero.y = 272;
        assertEquals(0, canvas.resolveMove(0, 0, -10, hero, 0, 0));
        hero.x = 11 * 16;
        hero.y = 205;
        // The frame painted after centring may move the hero, so his y is set again before the
        // call.
        canvas.centerCamera();
        Device.paint(canvas);
        hero.y = 205;
        // Falling 5 from y 205 crosses 13 * 16 = 208, a ledge top, so landingY is 208 and the
        // result is 1 rather than the ground's 3.
        assertEquals(1, canvas.resolveMove(0, 0, 5, hero, 0, 0));
        assertEquals(13 * 16, canvas.landingY);
        hero.x = 31 * 16 - 4;
        canvas.centerCamera();
        Device.paint(canvas);
        hero.x = 31 * 16 - 4;
        hero.y = 272;
        // A 4-pixel step right from x 492 reaches column 31, where LevelTest finds the wall, and
        // gives 3.
        assertEquals(3, canvas.resolveMove(0, 100, 4, hero, 4, 0));
        hero.x = 20 * 16 + 20;
        hero.y = 238;
        canvas.centerCamera();
        // Clearing onPlatform first shows that the call itself sets it when the hero lands on the
        // platform.
        GameCanvas.onPlatform = false;
        assertEquals(1, canvas.resolveMove(0, 0, 4, hero, 0, 3));
        assertTrue(GameCanvas.onPlatform);
        int x = hero.x;
        // Moving the platform sprite 3 px right and resolving again must carry the hero by the
        // same 3 px.
        GameCanvas.level.sprites[3].x += 3;
        assertEquals(1, canvas.resolveMove(0, 0, 4, hero, 0, 3));
        assertEquals(x + 3, hero.x);
    }

    @Test
    public void aJumpRisesFiftyTwoPixelsSlowingDownThenFallsFasterUpToSixteen() throws Exception {
        GameCanvas canvas = Device.level();
        Actor hero = GameCanvas.player;
        hero.y = 272;
        GameCanvas.jumpStarted = false;
        GameCanvas.jumpPeaked = false;
        int[] steps = new int[30];
        for (int i = 0; i < steps.length; i++) {
            int y = hero.y;
            // Each call is one step of the arc: the rise is 9 + 8 + ... + 2 = 44 plus four more
            // steps of 2, 52 in all, matching the second argument, then one step of 0 and falls
            // growing by 1 up to the cap of 16.
            canvas.updateJumpArc(-10, 52);
            steps[i] = hero.y - y;
        }
        assertArrayEquals(new int[] {-9, -8, -7, -6, -5, -4, -3, -2, -2, -2, -2, -2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16}, steps);
    }

    @Test
    public void theCameraCentresTheHeroAndStopsAtTheMapEdges() throws Exception {
        GameCanvas canvas = Device.level();
        TileMap map = GameCanvas.level;
        GameCanvas.player.x = 10;
        GameCanvas.player.y = 100;
        // The camera keeps the hero 120 px, half the screen, from the left: x 300 gives -(300 -
        // 120) = -180, while x 10 would give +110 and is clamped to 0.
        canvas.centerCamera();
        assertEquals(0, map.offsetX);
        assertEquals(0, map.offsetY);
        GameCanvas.player.x = 300;
        canvas.centerCamera();
        assertEquals(-180, map.offsetX);
        GameCanvas.player.x = 45 * 16 - 10;
        canvas.centerCamera();
        // The map is 45 * 16 = 720 px wide, so the farthest scroll is -(720 - 240) = -480 however
        // close to the edge the hero stands.
        assertEquals(-(45 * 16 - 240), map.offsetX);
        // Two hundred steps let scrollCamera reach its target, showing it keeps the same edge
        // limits as centerCamera.
        for (int i = 0; i < 200; i++) {
            canvas.scrollCamera();
        }
        assertEquals(-(45 * 16 - 240), map.offsetX);
        GameCanvas.player.x = 10;
        for (int i = 0; i < 200; i++) {
            canvas.scrollCamera();
        }
        assertEquals(0, map.offsetX);
    }

    @Test
    public void damageKillsAtZeroAndTheDropIsRolledFromTheWholeTable() throws Exception {
        GameCanvas canvas = Device.level();
        Actor carrier = canvas.enemies[2];
        GameCanvas.damage = 10;
        GameCanvas.hitScore = 150;
        // One hit of 10 takes the carrier from 30 to 20 health and sets the score to hitScore, but
        // leaves it alive with nothing dropped.
        canvas.damageEnemy(2);
        assertEquals(20, carrier.health);
        assertEquals(150, GameCanvas.score);
        assertTrue(!carrier.dying && canvas.drops[0] == null);
        // A fixed nextInt makes the roll repeatable; with it the drop is type 4, the table's last
        // entry.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 2 * 74;
            }
        };
        carrier.health = 10;
        canvas.damageEnemy(2);
        assertTrue(carrier.dying);
        assertEquals(4, canvas.dropStates[0][2]);
        assertEquals(7, canvas.dropStates[0][0]);
        assertEquals(8, canvas.dropStates[0][1]);
        assertEquals(carrier.x - 10, canvas.drops[0].x);
        // random is static, so a plain generator is put back to keep later tests from getting the
        // fixed value.
        GameCanvas.random = new Random();
    }

    @Test
    public void comboCountersCycleAndLapseAfterTheirWindow() throws Exception {
        GameCanvas canvas = Device.level();
        Device.frames(canvas, 2);
        // Four presses of key 5 bring pressCounts[2] back to 0 and a fifth makes it 1, so the
        // counter cycles through four values.
        for (int i = 0; i < 4; i++) {
            Device.key(canvas, 53);
        }
        assertEquals(0, canvas.pressCounts[2]);
        Device.key(canvas, 53);
        assertEquals(1, canvas.pressCounts[2]);
        // After 350 ms one painted frame is enough for the loop to let the combo lapse.
        Thread.sleep(350);
        Device.paint(canvas);
        assertEquals(0, canvas.pressCounts[2]);
    }
}
