/*
 * Walks the story stages by sending keys, calling `setScene` directly and letting frames run, then
 * checks `stage`, `nextScene`, `controlMode` and the training counters. Much of this state is
 * static on `GameCanvas`, so each test first resets it through `Device.mainMenu()`. Timers are
 * forced to run out with `expire`. Dialogue is paged through with `SkillsBossTest.talk`. Private
 * fields such as `storyTextY` and `talkPages` are reached by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The story: intro and ending, the loading screen, the scripted scenes and the training ground. */
@RunWith(MidletRunner.class)
public class StoryTest {
    /** Lets a timer of the game run out at once. */
    static void expire(int slot) throws InterruptedException {
        // Restarts the slot with a zero duration. The 2 ms sleep lets some time pass, so the next
        // frame should find the timer already elapsed.
        GameCanvas.timer.start((byte) slot, 0L);
        Thread.sleep(2);
    }

    @Test
    public void theIntroShowsItsStoryAndBackLeadsThroughLoadingToTheFirstScene() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        // Key 56 moves the cursor to entry 1 and key 53 chooses it, which opens stage 8.
        Device.key(canvas, 56);
        Device.key(canvas, 53);
        assertEquals(8, GameCanvas.stage);
        Image intro = Device.frames(canvas, 40);
        assertEquals(0x304080, Device.pixel(intro, 120, 100));
        // Key -7 leaves the intro for stage 18, the loading screen, which has already been told to
        // open scene 5.
        Device.key(canvas, -7);
        assertEquals(18, GameCanvas.stage);
        assertEquals(5, GameCanvas.nextScene);
        assertTrue(Device.waitForStage(canvas, 5, 3000));
        canvas.setScene(15);
        assertEquals(15, GameCanvas.stage);
        // Setting the scroll offset far past the text makes the next frame treat the ending text
        // as finished, so it hands over to stage 2.
        java.lang.reflect.Field scroll = GameCanvas.class.getDeclaredField("storyTextY");
        scroll.setAccessible(true);
        scroll.setInt(null, -1000);
        Device.frames(canvas, 1);
        assertEquals(2, GameCanvas.nextScene);
        assertTrue(Device.waitForStage(canvas, 2, 3000));
    }

    @Test
    public void theLoadingScreenOpensTheChapterThatNextSceneNames() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        for (int chapter = 1; chapter <= 3; chapter++) {
            // The gap is reset on each pass, so every chapter's curtain starts from the same
            // opening. By the second frame the top row is black.
            GameCanvas.curtainGap = 160;
            // nextScene values 19, 20 and 21 must load chapters 1, 2 and 3, each on its first map,
            // for example "m2_1" for 20.
            GameCanvas.nextScene = 18 + chapter;
            canvas.setScene(18);
            Image curtain = Device.frames(canvas, 2);
            assertEquals(0, Device.pixel(curtain, 120, 2));
            assertTrue(Device.waitForStage(canvas, 3, 5000));
            assertEquals(chapter, GameCanvas.chapter);
            assertEquals("m" + chapter + "_1", GameCanvas.mapName);
        }
    }

    @Test
    public void theScenesTalkAndHandOnToTheNextUntilTheTrainingGround() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        canvas.setScene(5);
        // Runs at most 60 frames, until the scene hands control to dialogue (mode 2).
        for (int i = 0; i < 60 && GameCanvas.controlMode != 2; i++) {
            Device.frames(canvas, 1);
        }
        assertEquals(1, canvas.scriptStep);
        assertTrue(GameCanvas.player.x >= 90);
        SkillsBossTest.talk(canvas);
        assertTrue(Device.waitForStage(canvas, 6, 5000));
        for (int i = 0; i < 60 && GameCanvas.controlMode != 2; i++) {
            Device.frames(canvas, 1);
        }
        SkillsBossTest.talk(canvas);
        assertEquals(1, canvas.initMode);
        assertTrue(Device.waitForStage(canvas, 7, 5000));
    }

    @Test
    public void backSkipsAScene() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        // Each pair is the scene shown and the stage reached after key -7. Stage 16 is entered
        // through `loadStageSix`. Stage 17 is not set, because the pair before it has already left
        // the canvas there.
        int[][] scenes = {{9, 13}, {13, 18}, {16, 17}, {17, 18}};
        for (int i = 0; i < scenes.length; i++) {
            if (scenes[i][0] == 16) {
                canvas.loadStageSix();
            } else if (scenes[i][0] != 17) {
                canvas.setScene(scenes[i][0]);
            }
            assertEquals(scenes[i][0], GameCanvas.stage);
            Device.key(canvas, -7);
            Device.frames(canvas, 1);
            assertEquals(scenes[i][1], GameCanvas.stage);
        }
        assertEquals(21, GameCanvas.nextScene);
    }

    @Test
    public void trainingPromptsComeInOrderWithRemindersAndEndInTheClosingTalk() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        canvas.setScene(7);
        assertEquals(2, GameCanvas.controlMode);
        SkillsBossTest.talk(canvas);
        assertEquals(5, GameCanvas.controlMode);
        // Closing the opening talk shows the first prompt (mode 5); only the first 10 characters
        // of its first page are compared.
        assertEquals("2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 4", prompt(canvas).substring(0, 10));
        Device.key(canvas, 53);
        assertEquals(4, GameCanvas.controlMode);
        // When timer 9 runs out while the player is in mode 4, the same prompt comes back as a
        // reminder, with afterPrompt set to 1.
        expire(9);
        Device.frames(canvas, 1);
        assertEquals(5, GameCanvas.controlMode);
        assertTrue(canvas.afterPrompt == 1);
        Device.key(canvas, 53);
        assertEquals("2\u041d\u0430\u0436\u043c\u0438\u0442\u0435 4", prompt(canvas).substring(0, 10));
        Device.key(canvas, 53);
        // A press and release of key 54 is what marks this prompt as passed.
        canvas.keyPressed(54);
        canvas.keyReleased(54);
        assertTrue(canvas.promptPassed);
        // Each run-out of timer 10 opens the next of 10 level prompts. Key 53 pages through the
        // prompt until mode 5 is left, then the level is marked passed by hand.
        for (int index = 1; index <= 10; index++) {
            expire(10);
            Device.frames(canvas, 1);
            assertEquals(index, canvas.levelIndex);
            assertEquals(5, GameCanvas.controlMode);
            while (GameCanvas.controlMode == 5) {
                Device.key(canvas, 53);
            }
            canvas.markPromptPassed();
        }
        // After the tenth level, the timer leads into the closing talk (mode 2), which sets up
        // scene 9.
        expire(10);
        Device.frames(canvas, 1);
        assertEquals(2, GameCanvas.controlMode);
        SkillsBossTest.talk(canvas);
        assertEquals(9, GameCanvas.nextScene);
        assertTrue(Device.waitForStage(canvas, 9, 3000));
    }

    @Test
    public void hittingTheMasterStartsHisCounter() throws Exception {
        GameCanvas canvas = Device.mainMenu();
        canvas.setScene(7);
        SkillsBossTest.talk(canvas);
        // Key 53 closes the first prompt. The player is then placed 30 pixels left of the master
        // at y 272, and the next press of 53 strikes him.
        Device.key(canvas, 53);
        Actor master = canvas.enemies[0];
        LevelTest.place(canvas, master.x - 30, 272);
        canvas.keyPressed(53);
        Device.frames(canvas, 2);
        assertEquals(1, canvas.masterStep);
        for (int i = 0; i < 40 && canvas.masterStep == 1; i++) {
            Device.frames(canvas, 1);
        }
        assertEquals(2, canvas.masterStep);
        // Timer 7 moves the counter on step by step. At step 3 the master stands 35 pixels right
        // of the player, and at step 4 the screen shakes.
        expire(7);
        Device.frames(canvas, 1);
        assertEquals(3, canvas.masterStep);
        assertEquals(GameCanvas.player.x + 35, master.x);
        assertFalse(GameCanvas.trainingEffectDone);
        expire(7);
        Device.frames(canvas, 1);
        assertEquals(4, canvas.masterStep);
        assertTrue(GameCanvas.quakeActive);
        for (int i = 0; i < 60 && canvas.masterStep == 4; i++) {
            Device.frames(canvas, 1);
        }
        // The counter must leave the player in hero state 19.
        assertEquals(19, GameCanvas.heroState);
        for (int i = 0; i < 60 && canvas.masterStep != 6; i++) {
            Device.frames(canvas, 1);
        }
        expire(7);
        for (int i = 0; i < 60 && canvas.masterStep != 0; i++) {
            Device.frames(canvas, 1);
        }
        // Once the counter ends (step 0), the master is back at x 230 and the shaking has stopped.
        assertEquals(230, master.x);
        assertFalse(GameCanvas.quakeActive);
    }

    private static String prompt(GameCanvas canvas) throws Exception {
        // Reads the first line of the first page of the dialogue currently shown.
        return ((String[][]) Device.field(canvas, "talkPages"))[0][0];
    }
}
