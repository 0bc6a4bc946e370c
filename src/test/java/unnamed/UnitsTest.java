package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.StageTest.at;
import static unnamed.StageTest.find;
import static unnamed.StageTest.hold;
import static unnamed.StageTest.is;
import static unnamed.StageTest.player;
import static unnamed.StageTest.stage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The stage file's flying unit, then its boss, sub and bomber, in one emulator with stage 1 in play.
 * The camera is put where each comes in, as after the walk there, with every other entry of the
 * stage file taken as spawned. Each test goes on from the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsTest {
    private static final int FIRE_UP = '1';

    /** Only the given entries of the stage file are still to spawn; the camera and the player go to x. */
    private static void comeIn(int x, int... entries) throws Exception {
        boolean[] spawned = (boolean[]) Emulator.get("GameScreen", "activeFlags");
        Arrays.fill(spawned, true);
        for (int entry : entries) {
            spawned[entry] = false;
        }
        Emulator.set("GameScreen", "waveIndex", entries[0]);
        Emulator.set("GameCanvas", "cameraX", x - 40);
        player().getClass().getField("posX").set(player(), x);
    }

    private static Object enemy(int kind) throws Exception {
        Emulator.waitFor("an enemy of type " + kind, () -> find("enemies", kind, -1) != null, 10000);
        return find("enemies", kind, -1);
    }

    /** Issue 9: the flyer lifts off, hovers above the player firing, and shot, falls, goes and leaves its item. */
    @Test
    public void a_theFlyerHoversAboveThePlayerFiresAndFallsWhenShot() throws Exception {
        Emulator.start();
        Emulator.toTheMainMenu(false);
        StageTest.newGame();
        Emulator.waitFor("stage 1 in play", () -> Emulator.getInt("GameCanvas", "gameState") == 5 && stage("gameState") == 0, 60000);
        ((boolean[]) Emulator.get("GameCanvas", "debugToggles"))[1] = true; // the player takes no damage
        comeIn(540, 8);
        Object flyer = enemy(16);
        int ground = stage("groundY");
        Emulator.waitFor("the flyer above the player, firing", () -> at(flyer, "posY") < ground - 40
                && find("activeSprites", 13, 1) != null, 30000);
        flyer.getClass().getField("delayTicks").set(flyer, 1); // as after more hits
        long end = System.currentTimeMillis() + 30000;
        while (at(flyer, "aiState") == 1) { // under the flyer, fire up
            assertTrue("timed out shooting the flyer", System.currentTimeMillis() < end);
            int dx = at(flyer, "posX") - at(player(), "posX");
            hold(dx > 4 ? Emulator.RIGHT : dx < -4 ? Emulator.LEFT : FIRE_UP, 120);
        }
        assertTrue(find("bonusSprites", at(flyer, "dropType"), -1) != null);
        Emulator.waitFor("the flyer falls and goes", () -> !is(flyer, "visible"), 15000);
    }

    /** Issue 10: the boss, the sub and the bomber move, fire shots that hurt, are shot, die, go and leave item 27. */
    @Test
    public void b_theBossTheSubAndTheBomberFightDieAndLeaveTheirItem() throws Exception {
        ((boolean[]) Emulator.get("GameCanvas", "debugToggles"))[1] = false;
        comeIn(800, 14, 15, 16);
        Object[] units = {enemy(23), enemy(25), enemy(26)};
        // Drawn with its first part just past the left edge, or mirrored past the right, the bomber shows its other parts.
        int width = Emulator.getInt("GameCanvas", "screenWidth");
        boolean drawn = false;
        for (int left : new int[] {-10, width + 10}) {
            Image image = Image.createImage(width, 20);
            units[2].getClass().getMethod("draw", Graphics.class, int.class, int.class).invoke(units[2], image.getGraphics(), left, 0);
            int[] rgb = new int[width * 20];
            image.getRGB(rgb, 0, width, 0, 0, width, 20);
            drawn |= Arrays.stream(rgb).anyMatch(c -> (c & 0xFFFFFF) != 0xFFFFFF);
        }
        assertTrue("the bomber's parts on the screen are drawn", drawn);
        int[][] shots = {{14, 16, 17, 18, 23}, {15, 24, 25}, {19, 21, 22}};
        int[] dying = {3, 13, 33};
        int[] x = new int[3];
        for (int i = 0; i < 3; i++) {
            x[i] = at(units[i], "posX");
        }
        int energy = stage("barValue");
        Set<Integer> fired = new HashSet<>();
        Emulator.waitFor("each moving and firing, and a hit on the player", () -> {
            for (Object shot : (Object[]) Emulator.get("GameScreen", "activeSprites")) {
                if (is(shot, "visible")) {
                    fired.add(at(shot, "spriteKind"));
                }
            }
            boolean all = stage("barValue") < energy;
            for (int i = 0; i < 3; i++) {
                all &= at(units[i], "posX") != x[i] && Arrays.stream(shots[i]).anyMatch(fired::contains);
            }
            return all;
        }, 40000);
        ((boolean[]) Emulator.get("GameCanvas", "debugToggles"))[1] = true;
        boolean[] died = new boolean[3];
        hold(Emulator.RIGHT, 150); // facing the sub
        long end = System.currentTimeMillis() + 60000;
        for (int key = 0; is(units[0], "visible") || is(units[1], "visible") || is(units[2], "visible"); key++) {
            assertTrue("timed out shooting them: " + Arrays.toString(died) + " " + is(player(), "flipped") + " " + stage("deathTimer"),
                    System.currentTimeMillis() < end);
            for (int i = 0; i < 3; i++) {
                died[i] |= at(units[i], "aiState") == dying[i];
            }
            hold(key % 2 == 0 ? FIRE_UP : Emulator.SELECT, 150); // the boss and the bomber above, the sub ahead
        }
        assertTrue(Arrays.toString(died), died[0] && died[1] && died[2]);
        end = System.currentTimeMillis() + 30000;
        while (stage("specialPickups") == 0) {
            assertTrue("timed out taking item 27", System.currentTimeMillis() < end);
            Object item = find("bonusSprites", 27, -1);
            hold(item != null && at(item, "posX") < at(player(), "posX") ? Emulator.LEFT : Emulator.RIGHT, 120);
        }
    }
}
