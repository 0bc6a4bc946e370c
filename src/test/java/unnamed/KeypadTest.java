package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The keypad codes, typed as '*' and digits from the program's start: in the menus, then in play;
 * then in runs after a stage was left. The second test goes on from the first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeypadTest {
    private static void type(String code) throws Exception {
        Emulator.key('*');
        for (char digit : code.toCharArray()) {
            Emulator.key(digit);
        }
        Thread.sleep(300); // the loop reads the number on its next frame
    }

    private static boolean flag(int index) throws Exception {
        return ((boolean[]) Emulator.get("GameCanvas", "debugToggles"))[index];
    }

    private static int stage(String name) throws Exception {
        return Emulator.getInt("GameScreen", name);
    }

    private static void inPlay(int level) throws Exception {
        Emulator.waitFor("stage " + level + " in play", () -> Emulator.getInt("GameCanvas", "stageIndex") == level
                && Emulator.getInt("GameCanvas", "gameState") == 5 && stage("gameState") == 0, 60000);
    }

    private static void newRun() throws Exception {
        StageTest.newGame();
        inPlay(1);
    }

    /** Past the result box: select, again each second, until the next stage or screen loads. */
    private static void next() throws Exception {
        Emulator.waitFor("the result box", () -> stage("gameState") == 2, 15000);
        for (int i = 0; i < 20 && Emulator.getInt("GameCanvas", "gameState") == 5; i++) {
            Emulator.key(Emulator.SELECT);
            Thread.sleep(700);
        }
    }

    @Test
    public void a_codesToggleOverlaysAndFlagsAndChangeTheRunAndTheStage() throws Exception {
        Emulator.start();
        Emulator.waitState(3, 2);
        Emulator.key(Emulator.SELECT); // English
        Emulator.waitState(3, 19);
        type("767"); // the save-failed notice, then the sound question
        Emulator.waitState(3, 22);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 19);
        Emulator.key(Emulator.SOFT_RIGHT); // no sound
        Emulator.waitState(2, -1);
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 3);

        Emulator.key(Emulator.SELECT); // Play, New game: in play the digits move no menu cursor
        Emulator.waitState(3, 4);
        Emulator.key(Emulator.SELECT);
        inPlay(1);
        int[] codes = {2005, 4327, 269, 463, 627};
        int[] flags = {0, 6, 5, 1, 8};
        for (int i = 0; i < codes.length; i++) {
            type("" + codes[i]);
            assertTrue("code " + codes[i], flag(flags[i]));
        }
        type("2005");
        assertFalse(flag(0));
        type("6736");
        assertEquals(5, Emulator.getInt("GameCanvas", "maxLevel"));
        type("6263"); // nothing, and an unknown number is ignored
        type("1234");
        assertEquals(5, Emulator.getInt("GameCanvas", "gameState"));
        assertEquals(0, stage("gameState"));
        int score = stage("score");
        type("8365");
        assertEquals(score + 10000, stage("score"));
        type("9283");
        assertEquals(-2, stage("lives"));
        assertEquals(-1, stage("specialAmmo"));
        type("5455");
        assertFalse((Boolean) Emulator.get("GameScreen", "ammoLimited"));
        assertEquals(99, stage("weaponAmmo"));
        type("9373");
        assertEquals(3, stage("weaponType"));
        assertEquals(50, stage("weaponAmmo"));
        type("7336"); // the run starts anew
        Emulator.waitFor("the new run", () -> stage("weaponType") == 0 && stage("score") == 0, 5000);
        type("6398"); // the stage ends as if finished
        next();
        inPlay(2);
        type("946"); // stage 5, finished
        next();
        Emulator.waitState(3, 16);
    }

    /** Issue 9: 946 and 5455 act in a new run after a stage was quit (pause, quit, yes) or ended. */
    @Test
    public void b_codesActInRunsAfterAStageWasLeft() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT); // from the end text to the main menu
        Emulator.waitState(3, 3);
        newRun();
        Emulator.key(Emulator.SOFT_LEFT); // pause, Quit, Yes
        Emulator.waitState(3, 1);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 21);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 3);
        newRun();
        type("946");
        next();
        Emulator.waitState(3, 16);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 3);
        newRun();
        type("5455");
        assertEquals(99, stage("weaponAmmo"));
    }
}
