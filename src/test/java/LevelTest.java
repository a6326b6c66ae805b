/*
 * Plays chapter 1's first map through keys and the game loop: each test starts a new game with
 * Device.level, puts the hero somewhere with place, presses keys and paints frames, then checks
 * GameCanvas's static state and pixels of painted frames. In these tests key 5 (code 53) attacks
 * and confirms, 2 (50) jumps and opens gates, 6 (54) walks right and 8 (56) crouches, while code
 * -6 opens the pause menu. Several tests set fields such as health, lives or item slots directly
 * to reach a case quickly instead of playing up to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Playing a level: each test starts a new game from the main menu, in chapter 1's first map. */
@RunWith(MidletRunner.class)
public class LevelTest {
    /** Puts the hero at a spot of the map, standing, with the camera on him. */
    static void place(GameCanvas canvas, int x, int y) throws InterruptedException {
        GameCanvas.player.x = x;
        GameCanvas.player.y = y;
        // The camera is centred on the new spot and two frames run so the loop works from where
        // the hero was put.
        canvas.centerCamera();
        Device.frames(canvas, 2);
    }

    @Test
    public void enteringALevelLoadsItsMapsAndEnemiesAndShowsTheHeroOnTheGround() throws Exception {
        GameCanvas canvas = Device.level();
        assertEquals(3, GameCanvas.stage);
        assertEquals("m1_1", GameCanvas.mapName);
        assertTrue(GameCanvas.backgroundEnabled);
        assertEquals(4, canvas.enemies.length);
        Image frame = Device.frames(canvas, 10);
        // Ten frames after entering, the hero stands at his start, x 32, on the ground's top at y
        // 272.
        assertEquals(32, GameCanvas.player.x);
        assertEquals(272, GameCanvas.player.y);
        // The four pixels sample the frame at fixed spots, so a change in what is drawn there
        // changes their colour.
        assertEquals(0xf0c040, Device.pixel(frame, 32, 250));
        assertEquals(0x806040, Device.pixel(frame, 100, 280));
        assertEquals(0x90c0f0, Device.pixel(frame, 120, 100));
        assertEquals(0xc03030, Device.pixel(frame, 3, 3));
    }

    @Test
    public void keysWalkRunJumpAndCrouch() throws Exception {
        GameCanvas canvas = Device.level();
        Device.frames(canvas, 2);
        // Holding key 6 for five frames walks the hero 4 px a frame, 32 + 5 * 4 = 52, and
        // releasing it returns him to state 0.
        canvas.keyPressed(54);
        Device.frames(canvas, 5);
        canvas.keyReleased(54);
        assertEquals(52, GameCanvas.player.x);
        assertEquals(0, GameCanvas.heroState);
        // Two quick taps of 6 switch to running: state 2 with animation 4.
        Device.key(canvas, 54);
        Device.key(canvas, 54);
        assertEquals(2, GameCanvas.heroState);
        assertEquals(4, GameCanvas.player.currentAnim);
        Device.frames(canvas, 20);
        Device.key(canvas, 50);
        int top = GameCanvas.player.y;
        // The highest point is tracked frame by frame: the jump must rise at least 50 px above 272
        // and land back on 272 within 40 frames.
        for (int i = 0; i < 40; i++) {
            Device.frames(canvas, 1);
            top = Math.min(top, GameCanvas.player.y);
        }
        assertTrue(top <= 272 - 50);
        assertEquals(272, GameCanvas.player.y);
        // Crouching takes effect at the key press, before any frame: state 3, animation 2.
        canvas.keyPressed(56);
        assertEquals(3, GameCanvas.heroState);
        assertEquals(2, GameCanvas.player.currentAnim);
    }

    @Test
    public void theHeroFallsLandsOnLedgesAndPlatformsAndIsStoppedByWalls() throws Exception {
        GameCanvas canvas = Device.level();
        // Dropped at column 11 from y 150, the hero lands on the ledge whose top is 13 * 16 = 208.
        place(canvas, 11 * 16, 150);
        Device.frames(canvas, 15);
        assertEquals(13 * 16, GameCanvas.player.y);
        // Twelve frames of walking from x 456 would cover 48 px, but the wall stops him at 31 * 16
        // - 8 = 488.
        place(canvas, 31 * 16 - 40, 272);
        canvas.keyPressed(54);
        Device.frames(canvas, 12);
        canvas.keyReleased(54);
        assertEquals(31 * 16 - 8, GameCanvas.player.x);
        // Above the moving platform he lands short of the ground and, left standing, his x keeps
        // changing as it carries him.
        place(canvas, 20 * 16 + 24, 200);
        Device.frames(canvas, 10);
        int x = GameCanvas.player.x;
        Device.frames(canvas, 8);
        assertTrue(GameCanvas.player.y < 272);
        assertTrue(GameCanvas.player.x != x);
    }

    @Test
    public void anAttackHurtsAnEnemyAndScoresAndADeadEnemyDropsAnItem() throws Exception {
        GameCanvas canvas = Device.level();
        Actor walker = canvas.enemies[1];
        // Standing 20 px left of the walker, an attack hits it within three frames: 30 health down
        // to 20 and 100 points.
        place(canvas, walker.x - 20, 272);
        canvas.keyPressed(53);
        Device.frames(canvas, 3);
        assertEquals(20, walker.health);
        assertEquals(100, GameCanvas.score);
        Actor carrier = canvas.enemies[2];
        // Health 10 makes one hit enough to kill the carrier; the ten frames let the first attack
        // finish before the next.
        carrier.health = 10;
        Device.frames(canvas, 10);
        place(canvas, carrier.x - 20, 272);
        canvas.keyPressed(53);
        Device.frames(canvas, 3);
        assertTrue(carrier.health <= 0);
        // The kill fills drop slot 0 with state [5] at 1 or more; once the death has played out
        // the enemy slot is null and the drop has moved past state 1.
        assertNotNull(canvas.drops[0]);
        assertTrue(canvas.dropStates[0][5] >= 1);
        Device.frames(canvas, 40);
        assertEquals(null, canvas.enemies[2]);
        assertTrue(canvas.dropStates[0][5] != 1);
    }

    @Test
    public void comboStoneAndAirStone() throws Exception {
        GameCanvas canvas = Device.level();
        Device.frames(canvas, 2);
        // Three quick presses of 5 queue the combo's second and third hits, whose animations 8 and
        // 9 must show up in the next 40 frames.
        Device.key(canvas, 53);
        Device.key(canvas, 53);
        Device.key(canvas, 53);
        assertTrue(canvas.secondHitQueued && canvas.thirdHitQueued);
        int[] seen = new int[20];
        for (int i = 0; i < 40; i++) {
            Device.frames(canvas, 1);
            seen[GameCanvas.player.currentAnim]++;
        }
        assertTrue(seen[8] > 0 && seen[9] > 0);
        // Two taps of 8 cast the stone: state 4, animation 14, for 10 energy.
        Device.key(canvas, 56);
        Device.key(canvas, 56);
        assertEquals(4, GameCanvas.heroState);
        assertEquals(14, GameCanvas.player.currentAnim);
        assertEquals(90, GameCanvas.energy);
        Device.frames(canvas, 70);
        // Cast in the air, eight frames into a jump, the stone becomes state 10 and costs another
        // 10; afterwards the hero lands on y 272 again.
        Device.key(canvas, 50);
        Device.frames(canvas, 8);
        Device.key(canvas, 56);
        assertEquals(10, GameCanvas.heroState);
        assertEquals(80, GameCanvas.energy);
        Device.frames(canvas, 30);
        assertEquals(272, GameCanvas.player.y);
    }

    @Test
    public void walkersAttackChasersCloseInAndAHitDrainsHealth() throws Exception {
        GameCanvas canvas = Device.level();
        Actor chaser = canvas.enemies[0];
        // A chaser 40 px right of the hero moves left toward him within ten frames.
        place(canvas, chaser.x - 40, 272);
        int x = chaser.x;
        Device.frames(canvas, 10);
        assertTrue(chaser.x < x);
        Actor walker = canvas.enemies[1];
        place(canvas, walker.x - 30, 272);
        // Facing the walker with direction 0, frames run until its attack puts the hero in state
        // 19 and invulnerable; his health then ends down by the walker's hitPower.
        walker.direction = 0;
        for (int i = 0; i < 60 && GameCanvas.heroState != 19; i++) {
            Device.frames(canvas, 1);
        }
        assertEquals(19, GameCanvas.heroState);
        assertTrue(GameCanvas.invulnerable);
        Device.frames(canvas, 15);
        assertEquals(100 - walker.hitPower, GameCanvas.health);
    }

    @Test
    public void itemsGiveTheirRewards() throws Exception {
        GameCanvas canvas = Device.level();
        Device.frames(canvas, 2);
        int[] before = new int[5];
        int[][] after = new int[5][];
        for (int type = 0; type < 5; type++) {
            // Each pass resets health, energy and slot 0, then sets the item type in [2] and state
            // 2 in [5] with the item right on the hero, so one frame picks it up (state 3) and
            // eight more empty the slot.
            GameCanvas.health = 50;
            GameCanvas.energy = 80;
            before[type] = GameCanvas.score;
            canvas.drops[0] = new Actor(GameCanvas.level);
            canvas.copyActor(canvas.drops[0], canvas.itemTemplate, GameCanvas.player.x, GameCanvas.player.y);
            canvas.dropStates[0][2] = type;
            canvas.dropStates[0][5] = 2;
            int lives = GameCanvas.lives;
            Device.frames(canvas, 1);
            after[type] = new int[] {GameCanvas.score - before[type], GameCanvas.lives - lives, GameCanvas.health, GameCanvas.energy};
            assertEquals(3, canvas.dropStates[0][5]);
            Device.frames(canvas, 8);
            assertEquals(null, canvas.drops[0]);
        }
        // From 50 health and 80 energy: type 0 adds 200 score, type 1 one life, type 2 leaves
        // health at 80, type 3 at 100, and type 4 energy at 100.
        assertEquals(200, after[0][0]);
        assertEquals(1, after[1][1]);
        assertEquals(80, after[2][2]);
        assertEquals(100, after[3][2]);
        assertEquals(100, after[4][3]);
    }

    @Test
    public void aGateOpensToTheNextMapAndItemsAreKeptForTheReturn() throws Exception {
        GameCanvas canvas = Device.level();
        // This gate opens only with hasFireMagic, so it is set first; an item in slot 5 at x 600
        // checks what survives the trip.
        canvas.hasFireMagic = true;
        place(canvas, 672, 272);
        canvas.drops[5] = new Actor(GameCanvas.level);
        canvas.copyActor(canvas.drops[5], canvas.itemTemplate, 600, 272);
        canvas.dropStates[5][5] = 2;
        // Key 2 at the door's x 672 and one frame take the hero to m1_2, sub-level 2, x 48.
        Device.key(canvas, 50);
        Device.frames(canvas, 1);
        assertEquals("m1_2", GameCanvas.mapName);
        assertEquals(2, GameCanvas.subLevel);
        assertEquals(48, GameCanvas.player.x);
        // From x 16 of that map key 2 leads back to m1_1 at x 640, and the kept item comes back in
        // slot 0, still at x 600.
        place(canvas, 16, 272);
        Device.key(canvas, 50);
        Device.frames(canvas, 1);
        assertEquals("m1_1", GameCanvas.mapName);
        assertEquals(640, GameCanvas.player.x);
        assertEquals(600, canvas.drops[0].x);
    }

    @Test
    public void fallingAndDyingCostHealthAndLivesUntilTheGameIsOver() throws Exception {
        GameCanvas canvas = Device.level();
        // At column 21 the hero falls off the map: the fall costs 20 health and puts him back at
        // spawnX.
        place(canvas, 21 * 16, 272);
        Device.frames(canvas, 15);
        assertEquals(80, GameCanvas.health);
        assertEquals(GameCanvas.spawnX, GameCanvas.player.x);
        // With 10 health the same fall costs a life: lives go from 5 to 4 and health back to 100.
        GameCanvas.health = 10;
        place(canvas, 21 * 16, 272);
        assertTrue(Device.waitForStage(canvas, 3, 100));
        for (int i = 0; i < 200 && GameCanvas.lives == 5; i++) {
            Device.frames(canvas, 1);
        }
        assertEquals(4, GameCanvas.lives);
        assertEquals(100, GameCanvas.health);
        // With one life, zero health and draining on with drainTicks 1, the game goes to stage 12,
        // then stage 2, where key 5 starts a new game at stage 3 with 5 lives.
        GameCanvas.lives = 1;
        GameCanvas.health = 0;
        GameCanvas.draining = true;
        GameCanvas.drainTicks = 1;
        assertTrue(Device.waitForStage(canvas, 12, 10000));
        assertTrue(Device.waitForStage(canvas, 2, 10000));
        Device.key(canvas, 53);
        Device.frames(canvas, 5);
        assertEquals(3, GameCanvas.stage);
        assertEquals(5, GameCanvas.lives);
        assertEquals(272, GameCanvas.player.y);
    }

    @Test
    public void pauseMenuResumesTheLevelAsItWas() throws Exception {
        GameCanvas canvas = Device.level();
        place(canvas, 100, 272);
        // Code -6 opens pause, stage 14; key 5 resumes stage 3 with the hero where he was.
        Device.key(canvas, -6);
        assertEquals(14, GameCanvas.stage);
        Image pause = Device.paint(canvas);
        assertEquals(0x405070, Device.pixel(pause, 200, 300));
        Device.key(canvas, 53);
        assertEquals(3, GameCanvas.stage);
        assertEquals(100, GameCanvas.player.x);
        // Opened again, key 2 then 5 picks the entry that leaves to stage 2.
        Device.key(canvas, -6);
        Device.key(canvas, 50);
        Device.key(canvas, 53);
        assertEquals(2, GameCanvas.stage);
    }

    @Test
    public void theHudTimerGivesHealthAndEnergyEveryTenSeconds() throws Exception {
        GameCanvas canvas = Device.level();
        Device.frames(canvas, 2);
        GameCanvas.health = 99;
        GameCanvas.energy = 50;
        // Without the timer firing, two frames leave health unchanged.
        Device.frames(canvas, 2);
        assertEquals(99, GameCanvas.health);
        // A start time of 0 makes timer 13's period long past, so after a 2 ms sleep one frame
        // grants health 99 to 100 and energy 50 to 60, and the timer stays active.
        GameCanvas.timer.start((byte) 13, 0L);
        Thread.sleep(2);
        Device.frames(canvas, 1);
        assertEquals(100, GameCanvas.health);
        assertEquals(60, GameCanvas.energy);
        assertFalse(GameCanvas.timer.isActive((byte) 13) == false);
    }
}
