package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** A first run (no saved record; the store in memory) in one emulator: each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** Job 1: language list, sound question answered by its countdown, loading, logo, title, main menu. */
    @Test
    public void a_firstRunGoesThroughLoadingLogoAndTitleToTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitState(3, 2);
        Emulator.key(Emulator.SELECT); // English
        Emulator.waitState(3, 19);
        Emulator.waitState(0, -1); // no answer: the 10 s countdown gives one
        assertFalse((Boolean) Emulator.get("GameCanvas", "soundOn"));
        Emulator.waitState(1, -1);
        assertEquals(101, Emulator.getInt("GameCanvas", "loadProgress"));
        assertNotNull(Emulator.get("GameCanvas", "goImage"));
        assertNotNull(Emulator.get("GameCanvas", "hudFont"));
        String sprites = Arrays.toString((byte[]) Emulator.get("Sprite", "spriteIds"));
        assertTrue(sprites, sprites.startsWith("[0, 24, 14, ")); // font, hudfont, items
        for (byte[] sound : (byte[][]) Emulator.get("SoundManager", "soundData")) {
            assertNotNull(sound);
        }
        Emulator.waitState(2, -1);
        Emulator.key(Emulator.SELECT); // skips the title's 10 s
        Emulator.waitState(3, 3);
    }

    /** Job 4: the three text pages scroll; About shows the JAR's MIDlet-Name and MIDlet-Version. */
    @Test
    public void b_informationPagesScrollAndAboutShowsNameAndVersion() throws Exception {
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        for (int page = 12; page <= 15; page++) {
            Emulator.waitState(3, 6);
            for (int i = 12; i < page; i++) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.SELECT);
            Emulator.waitState(3, page);
            if (page < 15) {
                Emulator.key(Emulator.DOWN);
                Emulator.waitValue("MenuScreen", "textScroll", (short) 1);
                Emulator.key(Emulator.UP);
                Emulator.waitValue("MenuScreen", "textScroll", (short) 0);
                Emulator.key(Emulator.SOFT_RIGHT);
            }
        }
        String about = String.join("\n", (String[]) Emulator.get("MenuScreen", "textLines"));
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            Attributes manifest = jar.getManifest().getMainAttributes();
            assertTrue(about, about.contains(manifest.getValue("MIDlet-Name")));
            assertTrue(about, about.contains(manifest.getValue("MIDlet-Version")));
        }
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(3, 6);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(3, 3);
    }

    /** Job 5: No returns to the main menu; Yes ends the MIDlet through destroyApp, which writes the store. */
    @Test
    public void c_exitNoReturnsYesEndsTheMidletAndWritesTheStore() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(3, 7);
        Emulator.key(Emulator.SOFT_RIGHT); // No
        Emulator.waitState(3, 3);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(3, 7);
        RecordStore.deleteRecordStore("ProxyRecordStore"); // so only the exit can write it again
        Emulator.key(Emulator.SOFT_LEFT); // Yes
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertEquals(3, RecordStore.openRecordStore("ProxyRecordStore", false).getRecord(1)[0]);
    }
}
