package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Runs after a first one: the emulator keeps the record store in files under a temporary user.home,
 * and each run starts the JAR anew in this JVM once the last one has left through its Exit menu.
 * Each test goes on from the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterRunTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void keepTheStoreInFiles() {
        System.setProperty("user.home", home.getRoot().getPath());
    }

    private static void start() throws Exception {
        Emulator.start("--rms", "file");
        Emulator.waitFor("the menus", () -> Emulator.getInt("GameCanvas", "gameState") == 3, 15000);
    }

    /** From the main menu: Exit, Yes, and the JAR starts again. */
    private static void restart() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(3, 7);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        start();
    }

    /** From the sound question (left soft key yes, right no) to the title, then to the main menu. */
    private static void answer(int softKey) throws Exception {
        Emulator.waitState(3, 19);
        Emulator.key(softKey);
        Emulator.waitState(2, -1);
    }

    private static void skipTheTitle() throws Exception {
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 3);
    }

    /** The sound in each player slot, then whether it plays. */
    private static String sounds() throws Exception {
        return Arrays.toString((int[]) Emulator.get("SoundManager", "playerSounds"))
                + Arrays.toString((boolean[]) Emulator.get("SoundManager", "playing"));
    }

    /** Job 2: a later run starts at the sound question with the saved language and sound setting. */
    @Test
    public void a_laterRunStartsAtTheSoundQuestionWithTheSavedSettings() throws Exception {
        start();
        Emulator.waitState(3, 2);
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.SELECT); // German
        Emulator.waitState(3, 19);
        answer(Emulator.SOFT_LEFT); // sound on
        skipTheTitle();
        restart();
        Emulator.waitState(3, 19);
        assertEquals(4, Emulator.getInt("GameCanvas", "language"));
        assertEquals("DE", Emulator.get("GameCanvas", "languageCode"));
        assertTrue((Boolean) Emulator.get("GameCanvas", "soundOn"));
    }

    /** Job 6: with sound on the title music (sound 0) starts at the title; with sound off nothing plays. */
    @Test
    public void b_titleMusicPlaysOnlyWithSoundOn() throws Exception {
        answer(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title music", () -> Emulator.playing(0), 5000);
        skipTheTitle();
        restart();
        answer(Emulator.SOFT_RIGHT);
        Thread.sleep(1000);
        assertEquals("[-1, -1, -1][false, false, false]", sounds());
        skipTheTitle();
    }

    /** Job 3: Options: difficulty, sound and language change, take effect and are saved. */
    @Test
    public void c_optionsChangeDifficultySoundAndLanguageAndSaveThem() throws Exception {
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 5);
        for (int completed = 0; completed < 2; completed++) { // a completed game adds a third difficulty
            int slot = Emulator.getInt("GameCanvas", "difficulty");
            for (int i = 1; i <= 3; i++) {
                Emulator.key(Emulator.SELECT);
                Emulator.waitValue("GameCanvas", "difficulty", (slot + i) % (2 + completed));
            }
            Emulator.set("GameCanvas", "gameCompleted", true); // as the end of the last stage does
        }
        int slot = Emulator.getInt("GameCanvas", "difficulty");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        Emulator.waitFor("sound 3", () -> Emulator.playing(3), 5000);
        assertTrue((Boolean) Emulator.get("GameCanvas", "soundOn"));
        Emulator.key(Emulator.SELECT);
        Emulator.waitValue("GameCanvas", "soundOn", false);
        assertEquals(sounds(), "[false, false, false]", Arrays.toString((boolean[]) Emulator.get("SoundManager", "playing")));
        Emulator.key(Emulator.SELECT); // on again, to be saved
        Emulator.key(Emulator.UP); // to the first item, where the screen opens
        String[] codes = {"FR", "IT", "DE", "ES"};
        for (int language = 2; language <= 5; language++) {
            Emulator.key(Emulator.UP); // round to the last item: Language
            Emulator.key(Emulator.SELECT);
            Emulator.waitState(3, 2);
            for (int i = 1; i < language; i++) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.SELECT);
            Emulator.waitState(3, 5);
            assertEquals(language, Emulator.getInt("GameCanvas", "language"));
            assertEquals(codes[language - 2], Emulator.get("GameCanvas", "languageCode"));
        }
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(3, 3);
        restart();
        assertEquals(5, Emulator.getInt("GameCanvas", "language"));
        assertTrue((Boolean) Emulator.get("GameCanvas", "soundOn"));
        assertEquals(slot, Emulator.getInt("GameCanvas", "difficulty"));
    }
}
