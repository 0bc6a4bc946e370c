package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built JAR in MicroEmulator (headless, in this JVM), the way the README does, and reads
 * the game's static state through the class loader the emulator loaded it with.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet start(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = System.getProperty("game.jar");
        Headless.main(all);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    private static Field field(String className, String name) throws Exception {
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field field = Class.forName("unnamed." + className, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** From the first screen: English, sound on or off, then past the title to the main menu. */
    static void toTheMainMenu(boolean sound) throws Exception {
        waitState(3, 2);
        key(SELECT);
        waitState(3, 19);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(2, -1);
        key(SELECT);
        waitState(3, 3);
    }

    /** Presses and releases a phone key as the emulator's keypad does. */
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code); // the same display: the key may have ended the MIDlet
        Thread.sleep(150);
    }

    /** Waits for GameCanvas.gameState and, unless screen is -1, MenuScreen.screenState. */
    static void waitState(int gameState, int screen) throws Exception {
        waitFor("state " + gameState + ", screen " + screen, () -> getInt("GameCanvas", "gameState") == gameState
                && (screen == -1 || getInt("MenuScreen", "screenState") == screen), 15000);
    }

    /** Waits for a static of the game to hold the given value (a key is handled on the game's next frame). */
    static void waitValue(String className, String name, Object value) throws Exception {
        waitFor(className + "." + name + " = " + value, () -> value.equals(get(className, name)), 5000);
    }

    /** Whether a SoundManager player slot holds the sound and plays it. */
    static boolean playing(int sound) throws Exception {
        int[] sounds = (int[]) get("SoundManager", "playerSounds");
        boolean[] playing = (boolean[]) get("SoundManager", "playing");
        for (int slot = 0; slot < sounds.length; slot++) {
            if (sounds[slot] == sound && playing[slot]) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
