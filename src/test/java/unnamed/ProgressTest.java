package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Pause, quit, continue, new game over a saved run, the stage list, the loading pause and the
 * progress kept across a restart, in one emulator whose record store is kept in files under a
 * temporary user.home. Each test goes on from the last, from the main menu to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static int banked; // the score banked at the end of stage 1 (test c)

    @BeforeClass
    public static void keepTheStoreInFiles() {
        System.setProperty("user.home", home.getRoot().getPath());
    }

    private static int get(String name) throws Exception {
        return Emulator.getInt("GameCanvas", name);
    }

    /** The emulator starts the JAR; after the first run it asks about sound (19), then the title. */
    private static void start(int firstScreen) throws Exception {
        Emulator.start("--rms", "file");
        Emulator.waitState(3, firstScreen);
        if (firstScreen == 2) {
            Emulator.key(Emulator.SELECT); // English
            Emulator.waitState(3, 19);
        }
    }

    private static void toTheMainMenu() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT); // sound on
        Emulator.waitState(2, -1);
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 3);
    }

    /** Main menu, Play: New game, [Continue,] Stage list. */
    private static void play(int... actions) throws Exception {
        Emulator.key(Emulator.SELECT);
        playItems(actions);
    }

    /** Screen 4 reads the save (restoreProgress) as it builds its items. */
    private static void playItems(int... actions) throws Exception {
        Emulator.waitState(3, 4);
        Emulator.waitFor("Play's items", () -> Arrays.equals(actions, (int[]) Emulator.get("MenuScreen", "itemActions")), 5000);
    }

    /** Loading (state 4, about 50 frames), then play (5) with the stage running (its state 0). */
    private static void waitPlay(int stage) throws Exception {
        Emulator.waitFor("stage " + stage + " in play", () -> get("gameState") == 5
                && Emulator.getInt("GameScreen", "gameState") == 0, 40000);
        assertEquals(stage, get("stageIndex"));
        assertNotNull(Emulator.get("GameScreen", "tileMap"));
    }

    /** The stage's pause key (left soft key, action 6) opens the pause menu (screen 1). */
    private static void pause() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 1);
    }

    /** The loop runs again and has opened the pause menu that stopGameLoop left pending. */
    private static void pauseMenuOpened() throws Exception {
        Emulator.waitState(3, 1);
        Emulator.waitValue("GameCanvas", "pendingScreenChange", false);
    }

    /** Pause, Quit, Yes: state 12 unloads, saves and reloads the text, then the main menu. */
    private static void quit() throws Exception {
        pause();
        toQuitQuestion();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 3);
    }

    private static void toQuitQuestion() throws Exception {
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 21);
    }

    /** Keypad code 8365 adds 10000 points. */
    private static void points() throws Exception {
        Emulator.set("GameCanvas", "pendingAction", 8365);
        Emulator.waitFor("the points", () -> Emulator.getInt("GameScreen", "score") >= 10000, 5000);
    }

    /** Keypad code 6398 ends the stage; its result box (stage state 2) takes select after 3 s. */
    private static void finishStage() throws Exception {
        Emulator.set("GameCanvas", "pendingAction", 6398);
        Emulator.waitFor("the stage's result", () -> Emulator.getInt("GameScreen", "gameState") == 2
                && ((int[]) Emulator.get("GameCanvas", "timers"))[6] > 3000, 20000);
        Emulator.key(Emulator.SELECT);
    }

    /** Job 1: pause menu: resume with the tick count restored, sound on/off, quit: No, Yes. */
    @Test
    public void a_pauseResumesSwitchesSoundAndQuitsToTheMainMenu() throws Exception {
        start(2);
        toTheMainMenu();
        play(120, 4);
        Emulator.key(Emulator.SELECT); // New game: no run saved, so no question
        waitPlay(1);
        pause();
        int ticks = get("savedStateTicks");
        Emulator.waitFor("ticks in the pause menu", () -> get("stateTicks") > ticks + 30, 15000);
        Emulator.key(Emulator.SOFT_RIGHT); // resume
        waitPlay(1);
        assertTrue(get("stateTicks") + " after " + ticks, get("stateTicks") < ticks + 30);
        MIDletBridge.getMIDletAccess().pauseApp(); // the phone pauses the MIDlet: the loop stops
        Emulator.waitFor("the loop to stop", () -> Emulator.get("GameCanvas", "gameThread") == null, 5000);
        MIDletBridge.getMIDletAccess().startApp();
        pauseMenuOpened();
        Emulator.key(Emulator.SOFT_RIGHT);
        waitPlay(1);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("")); // the canvas hidden (hideNotify): the loop stops
        Emulator.waitFor("the loop to stop", () -> Emulator.get("GameCanvas", "gameThread") == null, 5000);
        display.setCurrent(canvas); // shown again (showNotify)
        pauseMenuOpened();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        Emulator.waitValue("GameCanvas", "soundOn", false);
        Emulator.key(Emulator.SELECT);
        Emulator.waitValue("GameCanvas", "soundOn", true);
        Emulator.key(Emulator.UP);
        toQuitQuestion();
        Emulator.key(Emulator.SOFT_RIGHT); // No
        Emulator.waitState(3, 1);
        toQuitQuestion();
        Emulator.key(Emulator.SOFT_LEFT); // Yes
        Emulator.waitState(3, 3);
        Emulator.waitFor("the title music", () -> Emulator.playing(0), 5000);
        assertNull(Emulator.get("GameScreen", "tileMap"));
    }

    /** Job 5: loading (4) pauses in state 11 and unloading (12) in 13; both go on where they stopped. */
    @Test
    public void b_loadingAndUnloadingPauseAndGoOnWhereTheyStopped() throws Exception {
        play(120, 121, 4);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT); // Continue
        Emulator.waitFor("loading", () -> get("gameState") == 4 && get("loadPhase") > 3, 15000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(11, -1);
        int phase = get("loadPhase");
        Thread.sleep(1000);
        assertEquals(phase, get("loadPhase"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("loading to go on", () -> get("loadPhase") > phase, 5000);
        waitPlay(1);
        pause();
        toQuitQuestion();
        Thread.sleep(300); // the key queue (two events a frame) is empty
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Emulator.SOFT_LEFT); // Yes, pressed and released in one frame: state 12
        display.keyReleased(Emulator.SOFT_LEFT);
        Emulator.waitState(12, -1);
        Emulator.key(Emulator.SOFT_LEFT); // within the 4 frames before the menu
        Emulator.waitState(13, -1);
        int unloadPhase = get("loadPhase");
        assertTrue("phase " + unloadPhase, unloadPhase < 5);
        Thread.sleep(1000);
        assertEquals(unloadPhase, get("loadPhase"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 3);
    }

    /** Job 4: stage, banked score, maxLevel, completed, difficulty, language and sound survive a restart. */
    @Test
    public void c_progressIsKeptAcrossARestart() throws Exception {
        play(120, 121, 4);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT); // Continue
        waitPlay(1);
        points();
        finishStage();
        waitPlay(2); // the next stage of a saving run saves before it loads
        banked = get("bankedScore");
        assertTrue("banked " + banked, banked >= 10000);
        Emulator.set("GameCanvas", "pendingAction", 6736); // keypad code: all stages listed
        Emulator.waitValue("GameCanvas", "maxLevel", 5);
        Emulator.set("GameCanvas", "gameCompleted", true); // as the end of the last stage does
        quit();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 5);
        Emulator.key(Emulator.SELECT); // difficulty 1 -> 2, the third one a completed game adds
        Emulator.waitValue("GameCanvas", "difficulty", 2);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(3, 3);
        Emulator.key(Emulator.SOFT_RIGHT); // Exit, Yes: destroyApp writes the store
        Emulator.waitState(3, 7);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        start(19);
        assertEquals(2, get("savedLevel"));
        assertEquals(banked, get("savedScore"));
        assertEquals(0, get("savedStage"));
        assertEquals(5, get("maxLevel"));
        assertTrue((Boolean) Emulator.get("GameCanvas", "gameCompleted"));
        assertEquals(2, get("difficulty"));
        assertEquals(1, get("language"));
        assertTrue((Boolean) Emulator.get("GameCanvas", "soundOn"));
        toTheMainMenu();
    }

    /** Job 2: Continue loads the saved stage with its banked score; New game asks first: No, Yes. */
    @Test
    public void d_continueLoadsTheSavedStageAndNewGameAsksToOverwriteIt() throws Exception {
        play(120, 121, 4);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT); // Continue
        waitPlay(2);
        assertEquals(banked, Emulator.getInt("GameScreen", "score"));
        assertFalse((Boolean) Emulator.get("GameCanvas", "stageSelectMode"));
        quit();
        play(120, 121, 4);
        Emulator.key(Emulator.SELECT); // New game
        Emulator.waitState(3, 8);
        Emulator.key(Emulator.SOFT_RIGHT); // No
        Emulator.waitState(3, 4);
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 8);
        Emulator.key(Emulator.SOFT_LEFT); // Yes
        waitPlay(1);
        assertEquals(0, Emulator.getInt("GameScreen", "score"));
        assertEquals(1, get("savedLevel"));
        quit();
    }

    /** Job 3: the stage list holds stages 1..maxLevel; a picked stage, won or lost, saves nothing. */
    @Test
    public void e_aStageFromTheListReturnsToTheListAndSavesNoProgress() throws Exception {
        play(120, 121, 4);
        Emulator.key(Emulator.UP); // round to the last item
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 10);
        Emulator.waitFor("stages 1 to 5", () -> Arrays.equals(new int[] {1, 2, 3, 4, 5}, (int[]) Emulator.get("MenuScreen", "itemArgs")), 5000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT); // stage 3
        waitPlay(3);
        assertTrue((Boolean) Emulator.get("GameCanvas", "stageSelectMode"));
        points();
        finishStage();
        Emulator.waitState(3, 10);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT); // stage 2
        waitPlay(2);
        ((int[]) Emulator.get("GameCanvas", "timers"))[3] = 3000; // lost, as the stage's death does
        Emulator.set("GameScreen", "gameState", 4);
        Emulator.waitState(3, 10);
        Emulator.key(Emulator.SOFT_RIGHT);
        playItems(120, 121, 4); // the saved run read back: still stage 1 with no points
        assertEquals(1, get("stageIndex"));
        assertEquals(0, get("bankedScore"));
        assertEquals(0, get("selectedStage"));
        assertEquals(5, get("maxLevel"));
    }
}
