/*
 * Follows the story side of the game: a dropped magic item calling a master who teaches a skill,
 * gates that need that skill, the skill keys and their energy costs, and each chapter's boss from
 * its opening talk to what follows its death. The helpers skip the walking: doorTo builds a door
 * to a boss map that goThroughDoor takes at once, and talk presses key 5 while controlMode shows a
 * talk open, 2 or 6. GameCanvas.chapter and mapName are written directly to pick which boss comes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Masters, skills, bosses and the way from one chapter to the next. */
@RunWith(MidletRunner.class)
public class SkillsBossTest {
    /** Turns the boxes of the open talk with key 5 until it ends. */
    static void talk(GameCanvas canvas) throws InterruptedException {
        // At most 40 presses, two frames before each, so a talk that never closes ends the loop
        // instead of hanging the test.
        for (int i = 0; i < 40 && (GameCanvas.controlMode == 2 || GameCanvas.controlMode == 6); i++) {
            Device.frames(canvas, 2);
            Device.key(canvas, 53);
        }
    }

    /** Takes the hero through the given door of the map he is in. */
    static void door(GameCanvas canvas, int index) throws InterruptedException {
        canvas.goThroughDoor(GameCanvas.level.doors[index]);
    }

    @Test
    public void theMagicDropBringsTheMasterWhoTeachesTheMapsSkill() throws Exception {
        GameCanvas canvas = Device.level();
        // enemies[1] carries the magic drop: with 1 health one hit kills it and the drop has type
        // 5.
        Actor carrier = canvas.enemies[1];
        carrier.health = 1;
        LevelTest.place(canvas, carrier.x - 20, 272);
        canvas.keyPressed(53);
        Device.frames(canvas, 3);
        assertEquals(5, canvas.dropStates[0][2]);
        // The hero is moved onto the drop each frame until picking it up opens the master's talk,
        // mode 6, and grants hasFireMagic.
        for (int i = 0; i < 60 && GameCanvas.controlMode != 6; i++) {
            GameCanvas.player.x = canvas.drops[0] == null ? GameCanvas.player.x : canvas.drops[0].x;
            Device.frames(canvas, 1);
        }
        assertEquals(6, GameCanvas.controlMode);
        assertTrue(canvas.hasFireMagic);
        assertNotNull(canvas.master);
        talk(canvas);
        // After the talk the master leaves within 30 frames, control goes back to mode 1, and
        // messageText is set.
        for (int i = 0; i < 30 && GameCanvas.controlMode != 1; i++) {
            Device.frames(canvas, 1);
        }
        assertEquals(1, GameCanvas.controlMode);
        assertNull(canvas.master);
        assertEquals("\u041c\u0430\u0433\u0438\u044f \u041e\u0433\u043d\u044f", canvas.messageText);
    }

    @Test
    public void aGateAsksForTheSkillOfItsMap() throws Exception {
        GameCanvas canvas = Device.level();
        LevelTest.place(canvas, 672, 272);
        // Without the skill, key 2 at the gate opens a talk in mode 6 and the map stays m1_1; with
        // hasFireMagic the same key leads on to m1_2.
        Device.key(canvas, 50);
        assertEquals(6, GameCanvas.controlMode);
        assertEquals("m1_1", GameCanvas.mapName);
        talk(canvas);
        Device.frames(canvas, 30);
        assertEquals(1, GameCanvas.controlMode);
        canvas.hasFireMagic = true;
        Device.key(canvas, 50);
        Device.frames(canvas, 1);
        assertEquals("m1_2", GameCanvas.mapName);
    }

    @Test
    public void skillKeysNeedTheSkillAndTheirEnergy() throws Exception {
        GameCanvas canvas = Device.level();
        Device.frames(canvas, 2);
        // Without skills keys 0, 7 and 9 cost nothing; with them key 0 costs 40 energy with
        // animation 13, key 7 turns on fireAttackOn for 30 until it ends within 30 frames, key 9
        // dashes 20 px for the last 30, and key 7 with no energy does nothing.
        Device.key(canvas, 48);
        Device.key(canvas, 55);
        Device.key(canvas, 57);
        assertEquals(100, GameCanvas.energy);
        canvas.hasFireMagic = true;
        canvas.hasFireAttack = true;
        canvas.hasIceMagic = true;
        Device.key(canvas, 48);
        assertEquals(60, GameCanvas.energy);
        assertEquals(13, GameCanvas.player.currentAnim);
        Device.frames(canvas, 30);
        Device.key(canvas, 55);
        assertTrue(GameCanvas.fireAttackOn);
        assertEquals(30, GameCanvas.energy);
        Device.frames(canvas, 30);
        assertFalse(GameCanvas.fireAttackOn);
        Device.key(canvas, 57);
        assertEquals(0, GameCanvas.energy);
        int x = GameCanvas.player.x;
        Device.frames(canvas, 30);
        assertFalse(GameCanvas.dashActive);
        assertEquals(x + 20, GameCanvas.player.x);
        Device.key(canvas, 55);
        assertFalse(GameCanvas.fireAttackOn);
    }

    @Test
    public void theChapterOneBossTalksFightsDiesAndChapterTwoFollows() throws Exception {
        GameCanvas canvas = Device.level();
        GameCanvas.mapName = "m1_3";
        // The door from m1_3 to m1_4 with boss role b1 starts the boss: active, state 13, at x
        // 176, with its opening talk in mode 2.
        canvas.goThroughDoor(doorTo("m1_4", "b1"));
        assertTrue(canvas.bossActive);
        assertEquals(13, canvas.boss.state);
        assertEquals(176, canvas.boss.x);
        assertEquals(2, GameCanvas.controlMode);
        talk(canvas);
        assertEquals(1, GameCanvas.controlMode);
        Device.frames(canvas, 30);
        assertEquals(3, canvas.boss.attackStep);
        // Thirty frames in, the boss is at attack step 3; resetPhase and 10 health then let one
        // attack from 30 px to its left kill it.
        canvas.boss.resetPhase();
        canvas.boss.health = 10;
        LevelTest.place(canvas, canvas.boss.x - 30, 224);
        canvas.keyPressed(53);
        // Its death shows stage 18, then play resumes at stage 3 in m2_1, chapter 2, with no boss
        // active.
        assertTrue(Device.waitForStage(canvas, 18, 5000));
        assertTrue(Device.waitForStage(canvas, 3, 5000));
        assertEquals(2, GameCanvas.chapter);
        assertEquals("m2_1", GameCanvas.mapName);
        assertFalse(canvas.bossActive);
    }

    @Test
    public void eachLaterBossHasItsOwnAttacksAndItsDeathTalkLeadsOn() throws Exception {
        GameCanvas canvas = Device.level();
        for (int chapter = 2; chapter <= 4; chapter++) {
            // Chapter is set at the top of each pass, so chapter 3's move to chapter 4 does not
            // skip the last pass; each boss's state is 12 plus the chapter.
            GameCanvas.chapter = chapter;
            canvas.goThroughDoor(doorTo("m" + chapter + "_3", "b" + chapter));
            assertEquals(12 + chapter, canvas.boss.state);
            talk(canvas);
            int health = GameCanvas.health;
            GameCanvas.player.x = 60;
            // With the hero at x 60 for 120 frames, each boss must start an attack.
            Device.frames(canvas, 120);
            assertTrue(canvas.boss.attackStep > 0);
            // Damage 500 in hero state 12 makes two damageBoss calls enough to bring up the death
            // talk at script step 2.
            GameCanvas.damage = 500;
            GameCanvas.heroState = 12;
            canvas.damageBoss();
            canvas.damageBoss();
            assertEquals(2, GameCanvas.controlMode);
            assertEquals(2, canvas.scriptStep);
            // What follows differs: chapter 2's talk ends at stage 16, chapter 3's leads to m4_1
            // in chapter 4, and chapter 4's to stage 15.
            if (chapter == 2) {
                talk(canvas);
                assertEquals(16, GameCanvas.stage);
            } else if (chapter == 3) {
                talk(canvas);
                assertEquals("m4_1", GameCanvas.mapName);
                assertEquals(4, GameCanvas.chapter);
            } else if (chapter == 4) {
                talk(canvas);
                assertEquals(15, GameCanvas.stage);
            }
        }
    }

    @Test
    public void theChapterTwoBossAimsItsFlyerAtAHeroLevelWithIt() throws Exception {
        GameCanvas canvas = Device.level();
        GameCanvas.chapter = 2;
        canvas.goThroughDoor(doorTo("m2_3", "b2"));
        talk(canvas);
        GameScene boss = canvas.boss;
        // Frames run until the chapter 2 boss reaches attack step 2, in attack mode 0.
        for (int i = 0; i < 100 && boss.attackStep != 2; i++) {
            Device.frames(canvas, 1);
        }
        assertEquals(0, boss.attackMode);
        // With the hero 30 px left of flyer 0 at its height, clearing stateDuration and rendering
        // once makes the boss aim: step 3 and -180 in the flyer's [3].
        GameCanvas.player.x = boss.flyers[0][0] - 30;
        GameCanvas.player.y = boss.flyers[0][1];
        boss.stateDuration = 0;
        boss.render(Image.createImage(240, 320).getGraphics());
        assertEquals(3, boss.attackStep);
        assertEquals(-180, boss.flyers[0][3]);
    }

    @Test
    public void theTalkLoaderPairsWrappedLinesIntoBoxesEachWithItsSpeaker() throws Exception {
        GameCanvas canvas = Device.level();
        // Talk 13's first line wraps at 180 px into lines paired two to a box, rounded up: 5 lines
        // give (5 + 1) / 2 = 3 boxes. Each box's first line starts with the speaker digit, 2 here,
        // an odd count leaves the last second line empty, and the talk's next line becomes one
        // more box for speaker 1.
        canvas.loadTalk(13);
        String[] first = GameCanvas.wrapText(". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . ", GameCanvas.font, 180);
        int boxes = (first.length + 1) / 2;
        assertTrue(first.length > 2);
        assertEquals(boxes + 1, Device.field(canvas, "talkPageCount"));
        String[][] lines = (String[][]) Device.field(canvas, "talkPages");
        for (int i = 0; i < boxes; i++) {
            assertEquals("2" + first[2 * i], lines[i][0]);
            assertEquals(2 * i + 1 < first.length ? first[2 * i + 1] : "", lines[i][1]);
        }
        assertEquals("1. . .", lines[boxes][0]);
        assertEquals("", lines[boxes][1]);
    }

    private static TileInfo doorTo(String map, String boss) {
        TileInfo door = new TileInfo();
        door.targetMap = map;
        door.bossRole = boss;
        door.targetX = 48;
        door.targetY = 224;
        // Chapter 1's boss map is sub-level 4 and later ones 3; the hero arrives at x 48, y 224.
        door.targetSubLevel = map.startsWith("m1") ? 4 : 3;
        return door;
    }
}
