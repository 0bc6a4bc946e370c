package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * A first run with sound on, in one emulator: a new game plays its first stage, then a second new
 * game goes through the ends of all five stages. Each test goes on from the last. The stage file
 * puts three prisoners first, then soldiers, a tank and a flying unit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    private static final int GRENADE = '7';

    static int stage(String name) throws Exception {
        return Emulator.getInt("GameScreen", name);
    }

    static Object player() throws Exception {
        return Emulator.get("GameScreen", "player");
    }

    static int at(Object sprite, String field) throws Exception {
        return ((Number) sprite.getClass().getField(field).get(sprite)).intValue();
    }

    static boolean is(Object sprite, String field) throws Exception {
        return (Boolean) sprite.getClass().getField(field).get(sprite);
    }

    /** The first visible sprite of a GameScreen pool with the given kind (-1: any) and side (-1: any). */
    static Object find(String pool, int kind, int side) throws Exception {
        for (Object sprite : (Object[]) Emulator.get("GameScreen", pool)) {
            if (is(sprite, "visible") && (kind == -1 || at(sprite, "spriteKind") == kind) && (side == -1 || at(sprite, "side") == side)) {
                return sprite;
            }
        }
        return null;
    }

    /** Holds a phone key down; in play the game sees a key only while it is down on a frame. */
    static void hold(int code, int millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
    }

    /** Presses the key, again each second, until the condition holds. */
    static void press(int code, String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            hold(code, 150);
            for (long next = System.currentTimeMillis() + 1000; !done.call() && System.currentTimeMillis() < next; ) {
                Thread.sleep(50);
            }
        }
    }

    /** Walks right, a step at a time, until the condition holds. */
    private static void walkUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            hold(Emulator.RIGHT, 200);
        }
    }

    /** From the main menu: Play, New game (Yes if it asks to overwrite), then the loaded stage 1 in play. */
    static void newGame() throws Exception {
        Emulator.key(Emulator.SELECT);
        Emulator.waitState(3, 4);
        Emulator.key(Emulator.SELECT);
        Emulator.waitFor("the new game", () -> Emulator.getInt("GameCanvas", "gameState") != 3
                || Emulator.getInt("MenuScreen", "screenState") == 8, 5000);
        if (Emulator.getInt("GameCanvas", "gameState") == 3) {
            Emulator.key(Emulator.SOFT_LEFT);
        }
    }

    /** The saved record: stage (-1: none), level, banked score, highest level. */
    private static int[] saved() throws Throwable {
        Class<?> store = Class.forName("unnamed.ProxyRecordStore", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        Object open = call(store, "openRecordStore", null, "MetalSlug3", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) call(store, "getRecord", open, 1)));
        call(store, "closeRecordStore", open);
        in.readByte();
        in.readBoolean();
        in.readInt();
        return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
    }

    /** Calls a public method of a game class (method handles: reflective calls into the MIDlet's class loader fail after a few). */
    private static Object call(Class<?> type, String name, Object target, Object... args) throws Throwable {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                MethodHandle handle = MethodHandles.publicLookup().unreflect(method);
                return target == null ? handle.invokeWithArguments(args) : handle.bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int[] screen() {
        Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Whether the screen shows the text, drawn by the game's font, at a place within (x0, y0)-(x1, y1). */
    private static boolean shows(String text, int x0, int y0, int x1, int y1) throws Throwable {
        int w = 8 * text.length() + 8, h = 20, width = Emulator.getInt("GameCanvas", "screenWidth");
        int[][] drawn = new int[2][w * h]; // on black and on white: the glyphs' opaque pixels match
        for (int k = 0; k < 2; k++) {
            Image image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            g.setColor(k == 0 ? 0 : 0xffffff);
            g.fillRect(0, 0, w, h);
            call(Class.forName("unnamed.GameCanvas", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()),
                    "drawChars", null, g, text.toCharArray(), 0, 0);
            image.getRGB(drawn[k], 0, w, 0, 0, w, h);
        }
        int[] rgb = screen();
        for (int y = y0; y <= y1; y++) {
            search:
            for (int x = x0; x <= x1; x++) {
                for (int i = 0; i < w * h; i++) {
                    if (drawn[0][i] == drawn[1][i] && (x + i % w >= width || y + i / w >= rgb.length / width
                            || ((rgb[(y + i / w) * width + x + i % w] ^ drawn[0][i]) & 0xffffff) != 0)) {
                        continue search;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Job 1: arrows walk (the camera follows), up jumps, down crouches, fire shoots, 7 throws a grenade. */
    @Test
    public void a_thePlayerWalksJumpsCrouchesFiresAndThrowsAGrenade() throws Exception {
        Emulator.start();
        Emulator.toTheMainMenu(true);
        newGame();
        Emulator.waitFor("stage 1 in play", () -> Emulator.getInt("GameCanvas", "gameState") == 5 && stage("gameState") == 0, 60000);
        int ground = stage("groundY");
        Emulator.waitFor("the player on the ground", () -> at(player(), "posY") == ground, 15000);
        int x = at(player(), "posX"), camera = Emulator.getInt("GameCanvas", "cameraX");
        hold(Emulator.RIGHT, 1200);
        assertTrue(at(player(), "posX") > x && Emulator.getInt("GameCanvas", "cameraX") > camera);
        int x2 = at(player(), "posX"), camera2 = Emulator.getInt("GameCanvas", "cameraX");
        hold(Emulator.LEFT, 1500);
        assertTrue(at(player(), "posX") < x2 && Emulator.getInt("GameCanvas", "cameraX") < camera2);
        press(Emulator.UP, "a jump", () -> at(player(), "posY") < ground - 10);
        Emulator.waitFor("the landing", () -> at(player(), "posY") == ground && at(player(), "jumpState") == 0, 5000);
        press(Emulator.DOWN, "a crouch", () -> is(player(), "finished") && at(player(), "frame") == 6);
        press(Emulator.DOWN, "standing up", () -> !is(player(), "finished"));
        press(Emulator.SELECT, "a shot", () -> find("activeSprites", 0, 0) != null);
        Thread.sleep(1000); // a grenade waits longer after the last shot
        int grenades = stage("specialAmmo");
        press(GRENADE, "a grenade", () -> find("activeSprites", 8, 0) != null);
        assertEquals(grenades - 1, stage("specialAmmo"));
    }

    /** Walks to the first tied prisoner and hits him (fire while touching) until he is freed. */
    private static void free() throws Exception {
        int rescued = stage("rescueCount");
        long end = System.currentTimeMillis() + 30000;
        while (stage("rescueCount") == rescued) {
            assertTrue("timed out freeing a prisoner", System.currentTimeMillis() < end);
            int dx = 100;
            for (Object prisoner : (Object[]) Emulator.get("GameScreen", "enemies")) {
                if (is(prisoner, "visible") && at(prisoner, "spriteKind") == 17 && at(prisoner, "aiState") == 0) {
                    dx = Math.min(dx, at(prisoner, "posX") - at(player(), "posX"));
                }
            }
            hold(dx > 6 ? Emulator.RIGHT : dx < -6 ? Emulator.LEFT : Emulator.SELECT, 120);
        }
    }

    /** Job 3: freed prisoners hand over a weapon, grenades and points; the HUD shows them. */
    @Test
    public void b_prisonersAreFreedAndTheirItemsTakenAndShown() throws Throwable {
        free();
        Emulator.waitFor("the weapon", () -> stage("weaponType") == 1 && stage("weaponAmmo") == 30, 10000);
        int grenades = stage("specialAmmo");
        free();
        Emulator.waitFor("the grenades", () -> stage("specialAmmo") == grenades + 10, 10000);
        free();
        Emulator.waitFor("the points item", () -> find("bonusSprites", 7, -1) != null, 10000);
        int score = stage("score");
        Emulator.waitFor("the points", () -> find("bonusSprites", 7, -1) == null && stage("score") >= score + 100, 10000);
        assertEquals(3, stage("rescueCount"));
        int width = Emulator.getInt("GameCanvas", "screenWidth"), height = Emulator.getInt("GameCanvas", "screenHeight");
        Emulator.waitFor("the HUD", () -> {
            int energy = stage("barValue"), y = stage("barY") + 2, filled = 0;
            int[] rgb = screen();
            for (int x = stage("barX") + 2; x < stage("barX") + 36; x++) {
                filled += (rgb[y * width + x] & 0xffffff) == 0xff8800 ? 1 : 0;
            }
            try {
                return filled == 34 * energy / stage("maxEnergy") && energy == stage("barValue")
                        && shows(String.format("%06d", stage("score")), 0, 0, 4, 4)
                        && shows(String.format("%03d", stage("weaponAmmo")), stage("hudX"), 0, width - 1, 12)
                        && shows(String.format("%02d", stage("specialAmmo")), stage("hudX"), 0, width - 1, 12)
                        && shows("" + stage("lives"), width / 2, height - 40, width - 1, height - 1);
            } catch (Throwable e) {
                throw new Exception(e);
            }
        }, 10000);
    }

    /** Job 2: soldiers come in, move and attack; shots kill one for points; hits cost energy, a life, the game. */
    @Test
    public void c_enemiesFightAndTheLastLifeEndsTheGame() throws Throwable {
        Map<Object, Integer> seen = new IdentityHashMap<>();
        walkUntil("a soldier on the move", () -> {
            for (Object enemy : (Object[]) Emulator.get("GameScreen", "enemies")) {
                Integer x = is(enemy, "visible") && at(enemy, "spriteKind") == 0 ? seen.putIfAbsent(enemy, at(enemy, "posX")) : null;
                if (x != null && x != at(enemy, "posX")) {
                    return true;
                }
            }
            return false;
        });
        int score = stage("score");
        long end = System.currentTimeMillis() + 60000;
        while (stage("score") < score + 100) { // keep right; fire at a soldier at least 24 px ahead
            assertTrue("timed out killing a soldier", System.currentTimeMillis() < end);
            Object player = player();
            boolean ahead = false;
            for (Object enemy : (Object[]) Emulator.get("GameScreen", "enemies")) {
                int dx = at(enemy, "posX") - at(player, "posX");
                ahead |= is(enemy, "visible") && at(enemy, "spriteKind") == 0 && at(enemy, "scriptId") != 2 && dx >= 24 && dx < 150;
            }
            hold(ahead && !is(player, "flipped") ? Emulator.SELECT : Emulator.RIGHT, 150);
        }
        walkUntil("an enemy shot", () -> find("activeSprites", -1, 1) != null);
        int energy = stage("barValue");
        walkUntil("a hit", () -> stage("barValue") < energy);
        Emulator.set("GameScreen", "barValue", 1); // as after more hits
        walkUntil("the player's death", () -> stage("deathTimer") != -1);
        Emulator.waitFor("the continue question", () -> stage("gameState") == 5 && stage("lives") == 2, 15000);
        press(Emulator.SOFT_LEFT, "play to go on", () -> stage("gameState") == 0);
        assertEquals(stage("maxEnergy"), stage("barValue"));
        Emulator.set("GameScreen", "lives", 0); // as after two more deaths
        Emulator.set("GameScreen", "barValue", 1);
        walkUntil("the last death", () -> stage("deathTimer") != -1);
        Emulator.waitFor("game over", () -> stage("gameState") == 4, 15000);
        Emulator.waitState(3, 17);
        assertEquals(Arrays.toString(new int[] {-1, 1, stage("currentCheckpoint"), 1}), Arrays.toString(saved()));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 3);
    }

    /** Job 4: each stage's end shows the result box with the "complete" sound, and the next stage loads; after the fifth, the end text. */
    @Test
    public void d_eachStageEndLoadsTheNextAndTheLastShowsTheEndText() throws Throwable {
        newGame();
        for (int level = 1; level <= 5; level++) {
            int current = level;
            Emulator.waitFor("stage " + level + " in play", () -> Emulator.getInt("GameCanvas", "stageIndex") == current
                    && Emulator.getInt("GameCanvas", "gameState") == 5 && stage("gameState") == 0, 60000);
            assertEquals(current, saved()[1]);
            int ground = stage("groundY");
            Emulator.waitFor("the player on the ground", () -> at(player(), "posY") == ground, 15000);
            Emulator.set("GameCanvas", "cameraX", stage("maxCameraX")); // near the end, as after the walk there
            player().getClass().getField("posX").set(player(), stage("maxCameraX") + 100);
            walkUntil("the stage's end", () -> stage("gameState") == 9);
            int[] sounds = (int[]) Emulator.get("SoundManager", "playerSounds");
            assertTrue(Arrays.toString(sounds), sounds[1] == 1 || sounds[2] == 1);
            int width = Emulator.getInt("GameCanvas", "screenWidth"), height = Emulator.getInt("GameCanvas", "screenHeight");
            int boxX = width - width / 5 * 4 >> 1, boxY = height - height / 5 * 4 >> 1;
            Emulator.waitFor("the result box", () -> stage("gameState") == 2 && (screen()[(boxY + 3) * width + boxX + 3] & 0xffffff) == 0x556655, 15000);
            press(Emulator.SELECT, "the next stage", () -> Emulator.getInt("GameCanvas", "gameState") != 5);
        }
        Emulator.waitState(3, 16);
        int[] record = saved();
        assertEquals(-1, record[0]);
        assertEquals(5, record[3]);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(3, 3);
    }
}
