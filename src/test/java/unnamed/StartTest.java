package unnamed;

import org.junit.Test;

public class StartTest {
    /** The MIDlet, started in MicroEmulator, reaches the menus (state 3) with its first screen built. */
    @Test
    public void startsIntoTheFirstMenuScreen() throws Exception {
        Emulator.start();
        Emulator.waitFor("state 3 with the language screen", () -> Emulator.getInt("GameCanvas", "gameState") == 3
                && Emulator.getInt("MenuScreen", "screenState") == 2 && Emulator.get("MenuScreen", "itemActions") != null, 20000);
    }
}
