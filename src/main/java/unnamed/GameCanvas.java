/*
 * Runs the game's single canvas: one background thread advances a numbered state machine
 * (gameState) about ten times a second, and each frame is drawn into an off-screen image that
 * paint copies to the display. Key events arrive on the UI thread, are queued through the
 * synchronized handleKey, and are replayed on the game thread into keyStates, which the code reads
 * through consumeKey and isKeyDown. States 0 to 2 load start-up assets and show splash images, 3
 * hands each frame to MenuScreen, 6 and 4 prepare and load a stage step by step, 5 runs
 * GameScreen, and 12 unloads back to the menu, while 11 and 13 hold an interrupted load or unload
 * until action 6 is pressed. Text comes from a per-language .bin file decoded by readString and
 * drawn with a bitmap font sprite, and progress (language, sound, difficulty, stage, score,
 * highest stage) lives in one record written by saveGameData and read by loadSaveData.
 */
package unnamed;

import com.ixtatec.ms3.MetalSlug3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs the game loop as the thread's Runnable; commandAction is empty, so input
 * reaches the game only through keyPressed and keyReleased.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Decimal code built from keypad digits in pressKey: 0 after the action-10 key so a new code
     * can begin, -1 after any other non-digit key, and compared against fixed values in every
     * frame of run.
     */
    private static int pendingAction;
    /**
     * Frames per second times ten, recomputed every ten frames in run; a value of 200 is shown as
     * "20.0" by the debug overlay.
     */
    private static int fps;
    private static int frameCount;
    /**
     * Current step of the start-up loader in gameState 0; it moves on by one per frame, except
     * while sounds are still loading, and keeps counting past 5.
     */
    private static int loadStep;
    /**
     * Number of entries in pageOffsets and pageLengths; it drops to 33 when a stage is handed over
     * in gameState 6.
     */
    private static int entryCount;
    /**
     * Progress bar geometry in pixels, computed from the screen size by layoutMetrics; the fill
     * values describe the coloured inner bar centred inside the outline.
     */
    private static int barX;
    private static int barWidth;
    private static int barHeight;
    private static int fillX;
    private static int fillY;
    private static int fillWidth;
    private static int fillHeight;
    /**
     * Absolute key code held during play (gameState 5), or -1; play follows a single key through
     * this and prevKey instead of the event queue.
     */
    private static int heldKey;
    /**
     * Key code that the play-state frame last turned into a press, compared with heldKey to detect
     * a change.
     */
    private static int prevKey;
    /**
     * Length of keyMap: two bytes for each line counted in keys.txt.
     */
    private static int keyMapLength;
    /**
     * Size of keyStates, one more than the line count of keys.txt, so action numbers from 0 up to
     * that count can index it.
     */
    private static int keyStateLength;
    /**
     * Key events are accepted only while this is -1.
     */
    private static int keyLock;
    private static GameScreen level;
    /**
     * Bytes of all text entries laid end to end; entry i starts at pageOffsets[i] and is
     * pageLengths[i] bytes long, and readString decodes it.
     */
    private static byte[] pageData;
    private static short[] pageOffsets;
    private static Sprite font;
    /**
     * Flat pairs of key code, stored as its absolute value, and action number, searched by
     * getKeyMapping.
     */
    private static byte[] keyMap;
    private static short[] pageLengths;
    /**
     * Per-action state: 3 after a press, 2 after a release of a pressed key, 0 when idle; run
     * clears state 2 at the start of the next frame, so a press released within one frame is still
     * seen for one frame.
     */
    private static byte[] keyStates;
    private static Image splashImage;
    /**
     * Value of totalTime at the last fps sample.
     */
    private static long fpsBaseTime;
    /**
     * True while a thread is inside the frame loop of run; a run that begins while it is true
     * returns at once.
     */
    private static boolean running;
    private static boolean fontLoaded;
    private static boolean textLoaded;
    /**
     * Set from the full-screen canvas size in the constructor and used for all layout.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static byte option;
    public static String appVersion;
    /**
     * Time of the last play frame; a gap of more than 10000 ms between play frames restarts the
     * loop into the pause path.
     */
    public static long lastPlayFrameTime;
    /**
     * Top-level state read by run and paintFrame: 0 to 2 start-up, 3 menu, 4 stage loading, 5
     * play, 6 stage hand-over, 11 and 13 paused load or unload, 12 unloading to the menu.
     */
    public static int gameState;
    public static MenuScreen menuScreen;
    public static MetalSlug3 midlet;
    public static boolean startupPending = true;
    public static Thread gameThread;
    /**
     * Sprite on slot 24, created in start-up step 1 together with goImage.
     */
    public static Sprite hudFont;
    public static short[] pendingKeys;
    public static Image goImage;
    /**
     * Switches flipped by keypad codes; index 0 draws the fps counter and index 6 the memory
     * readout in paintFrame.
     */
    public static boolean[] debugToggles;
    /**
     * Millisecond timers: slots 0 to 4 count down to zero, slot 5 adds up time spent in play, slot
     * 6 adds up all frame time.
     */
    public static int[] timers;
    /**
     * Milliseconds added up by run and stopGameLoop; time while the loop is stopped is left out
     * because startGameLoop resets lastFrameStamp.
     */
    public static long totalTime;
    public static byte pauseFlag;
    public static String appName;
    /**
     * Frame time as returned by FixedMath.divideByThousand for the milliseconds between frames.
     */
    public static int lastFrameTime = 0;
    public static boolean stopRequested;
    public static boolean[] pendingFlags;
    public static long lastFrameStamp;
    public static String languageCode;
    public static boolean soundOn;
    /**
     * 655360 divided by lastFrameTime through FixedMath.fixedDivide, capped at
     * FixedMath.toFixed(10); frameDelta holds its integer part.
     */
    public static int frameTicks = 0;
    public static boolean gameCompleted;
    public static int frameDelta = 0;
    /**
     * True for runs begun by startGame; such runs return to screen 10 when they end and never
     * write progress.
     */
    public static boolean stageSelectMode;
    public static int savedStateTicks = 0;
    /**
     * When true, stage loading calls GameScreen.beginRun; when false it calls
     * GameScreen.resetLevel, which is what advanceLevel asks for between stages.
     */
    public static boolean freshRun;
    public static int stateTicks;
    /**
     * Set when a saving run ends by game over or completion, so that saveProgress stores
     * selectedStage as -1.
     */
    public static boolean runEnded;
    public static int stageCounter;
    public static int auxCounter;
    /**
     * Set after a failed write; from then on saveGameData returns false without touching the
     * store.
     */
    public static boolean saveFailed;
    public static int scrollX;
    public static boolean exiting;
    /**
     * Set from outside the loop to make the next frame switch to gameState 3 showing
     * MenuScreen.pendingScreen.
     */
    public static boolean pendingScreenChange;
    public static int difficulty;
    /**
     * Stage number of the current run, starting at 1; advanceLevel finishes the run instead of
     * advancing once it reaches 5.
     */
    public static int stageIndex;
    /**
     * True when more than 3000 ms passed between frame starts; timer 0 then skips that frame's
     * countdown.
     */
    public static boolean slowFrame;
    /**
     * Score carried between stages, taken from GameScreen.currentCheckpoint whenever a stage ends.
     */
    public static int bankedScore;
    public static int cameraX;
    public static int cameraY;
    public static int selectedStage;
    /**
     * Percent shown by the progress bars; the start-up loader sets 101 when done, which stops its
     * bar from being drawn.
     */
    public static int loadProgress;
    /**
     * Step counter of the stage loader in gameState 4 and of the unloader in gameState 12.
     */
    public static int loadPhase;
    /**
     * Cycles 0, 1, 2 during stage loading; a load step runs only at 0, so each step is followed by
     * two frames that just collect garbage.
     */
    public static int phaseCounter;
    public static int fontHeight;
    public static int language;
    /**
     * Copies of the stored progress, updated by saveProgress before a write and by loadSaveData
     * after a read.
     */
    public static int savedStage;
    public static int savedLevel;
    public static int savedScore;
    /**
     * Highest stage reached in saving runs, raised in advanceLevel and set to 5 when the last
     * stage is finished.
     */
    public static int maxLevel;
    public static int barY;
    public static int showCount;
    public static int hideCount;
    public static int pendingCount;
    /**
     * Off-screen image every frame is drawn into; created on the first paintFrame and copied to
     * the screen by paint.
     */
    public Image backBuffer;

    static {
        lastPlayFrameTime = 0L;
        soundOn = false;
        appVersion = "0.0.0";
        appName = "Unknown";
        gameCompleted = false;
        freshRun = true;
        runEnded = false;
        stageIndex = 1;
        bankedScore = 0;
        selectedStage = -1;
        fontLoaded = false;
        pageData = null;
        pageOffsets = null;
        pageLengths = null;
        textLoaded = false;
        language = -1;
        saveFailed = false;
        savedStage = -1;
        savedLevel = 1;
        savedScore = 0;
        maxLevel = 1;
        exiting = false;
        pauseFlag = 0;
        heldKey = -1;
        prevKey = -1;
        showCount = 0;
        hideCount = 0;
        // Eight slots, of which run uses indices 0 to 6.
        timers = new int[8];
        pendingScreenChange = false;
        slowFrame = false;
        debugToggles = new boolean[13];
        // Room for two queued key events; handleKey drops further events until the next flush.
        pendingKeys = new short[2];
        pendingFlags = new boolean[2];
        pendingCount = 0;
        keyLock = -1;
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Clips to the destination rectangle so only the region is drawn; the clip stays set
     * afterwards, so later drawing has to set its own.
     */
    public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int destX, int destY, int anchor) {
        g.setClip(destX, destY, width, height);
        g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    // Decodes a UTF-8 encoded text entry
    public static String readString(int index) {
        try {
            // A bad index, or text dropped by clearData, throws here and the catch returns an
            // empty string.
            short length = pageLengths[index];
            int pos = pageOffsets[index];
            int end = pos + length;
            // One char per byte is enough room because a multibyte sequence yields a single char;
            // count records how many were filled.
            char[] chars = new char[length];
            int count = 0;
            while (pos < end) {
                int next = pos + 1;
                // Bytes below 128 are copied as they are; a lead byte of 224 or more starts a
                // three-byte sequence and any other high byte a two-byte one.
                int ch = pageData[pos] & 0xff;
                if (ch >= 128) {
                    int high;
                    if (ch >= 224) {
                        // Three bytes E2 82 AC: high = 2 << 12 | 2 << 6 = 8320, then ch = 8320 |
                        // 44 = 8364, the euro sign.
                        high = (ch & 0xf) << 12 | (pageData[next] & 0x3f) << 6;
                        next++;
                    } else {
                        // Two bytes C3 A9: high = 3 << 6 = 192, then ch = 192 | 41 = 233, which is
                        // é.
                        high = (ch & 0x1f) << 6;
                    }
                    // next points at the last continuation byte, so pos moves one beyond it.
                    pos = next + 1;
                    ch = high | pageData[next] & 0x3f;
                } else {
                    pos = next;
                }
                chars[count] = (char) ch;
                count++;
            }
            return new String(chars, 0, count);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Left-pads with zeros up to digits characters; padNumber(7, 3) gives "007", and a value
     * already that long comes back unchanged.
     */
    public static String padNumber(int value, int digits) {
        String text = "" + value;
        int length = text.length();
        while (length < digits) {
            length++;
            text = "0" + text;
        }
        return text;
    }

    /**
     * Width is the sum of glyph widths plus one pixel between neighbouring characters, the same
     * advance drawChars uses; glyphs 5 and 6 wide give 5 + 6 + 1 = 12.
     */
    public static int measureText(String text) {
        int width = (text.length() - 1) * 1;
        int index = text.length();
        while (index-- > 0) {
            width += glyphWidth(text.charAt(index));
        }
        return width;
    }

    /**
     * Computes the same width as measureText and starts half of it left of x; a 12-pixel text
     * centred on x starts at x - 6.
     */
    public static void drawTextCentered(Graphics g, String text, int x, int y) {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            width += glyphWidth(text.charAt(i));
        }
        int left = x - (width + (text.length() - 1) * 1 >> 1);
        drawChars(g, text.toCharArray(), left, y);
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        drawChars(g, text.toCharArray(), x, y);
    }

    /**
     * Y at which a line of text fits above the bottom edge with two pixels to spare.
     */
    public static int getBottomY() {
        return screenHeight - (fontHeight + 2);
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Anchor 20 is TOP | LEFT, so the back buffer lands at the top left corner; all real drawing
     * happens earlier in paintFrame.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.backBuffer, 0, 0, 20);
    }

    private static void loadSpriteDefault(int id, String name, boolean flag) {
        loadSprite(id, name, flag, 0, 0);
    }

    public static void drawTextAtCenterX(Graphics g, String text, int y) {
        drawTextCentered(g, text, screenWidth >> 1, y);
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Used by restartLevel and continueLevel in saving runs to go back to screen 3 with the menu
     * cleared.
     */
    public static final void startMenu() {
        MenuScreen.clearAll();
        MenuScreen.requestScreen(3);
    }

    // Quitting the stage (screen 21): state 12 unloads, saves, reloads the text, opens the main menu.
    public static void quitStage() {
        MenuScreen.clearAll();
        gameState = 12;
        loadPhase = 0;
    }

    /**
     * After the current frame is drawn, run sees MetalSlug3.exitRequested, sets exiting and calls
     * destroyApp; stopRequested makes the loop condition fail as well.
     */
    public static void requestExit() {
        MetalSlug3.exitRequested = true;
        stopRequested = true;
    }

    /**
     * This starts the given stage in stageSelectMode, so finishing it returns to the menu without
     * saving progress.
     */
    public static void startGame(byte stage) {
        SoundManager.stopAll();
        stageSelectMode = true;
        // The stage number comes from the caller, and bankedScore restarts at 0 so the chosen
        // stage begins without carried score.
        stageIndex = stage;
        bankedScore = 0;
        // selectedStage is taken from the table entry for the current difficulty.
        selectedStage = ConstantTables2.selectedStageByDifficulty[difficulty];
        // freshRun makes stage loading call GameScreen.beginRun rather than GameScreen.resetLevel.
        freshRun = true;
        MenuScreen.reset();
    }

    /**
     * This starts a saving run from stage 1 at bankedScore 0.
     */
    public static void newGame() {
        SoundManager.stopAll();
        stageSelectMode = false;
        stageIndex = 1;
        bankedScore = 0;
        selectedStage = ConstantTables2.selectedStageByDifficulty[difficulty];
        freshRun = true;
        MenuScreen.reset();
    }

    /**
     * Keeps stageIndex and bankedScore as they are, so the current stage is loaded again as a
     * fresh saving run.
     */
    public static void restartStage() {
        SoundManager.stopAll();
        stageSelectMode = false;
        freshRun = true;
        MenuScreen.reset();
    }

    /**
     * Afterwards readString returns empty strings until loadText runs again, since textLoaded is
     * false.
     */
    public static void clearData() {
        pageData = null;
        pageOffsets = null;
        pageLengths = null;
        entryCount = 0;
        textLoaded = false;
        System.gc();
    }

    /**
     * loadSaveData(false) skips the stored sound flag so the current soundOn is kept; if reading
     * fails, the copies below fall back to the saved values already in memory.
     */
    public static void restoreProgress() {
        loadSaveData(false);
        stageIndex = savedLevel;
        bankedScore = savedScore;
        selectedStage = savedStage;
    }

    public GameCanvas() {
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight
        // describe the whole canvas.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public GameCanvas(MetalSlug3 owner) {
        this();
        // The MIDlet is kept for getAppProperty in initialize and destroyApp on exit.
        midlet = owner;
        new SoundManager();
        running = false;
    }

    public static int lookupIndex(String key, int fallback) {
        int length = ((Object[]) null).length;
        return 0;
    }

    /**
     * Multiplies by the height of one font frame; 3 lines of a 10-pixel font give 30.
     */
    public static int scaleByFontHeight(int value) {
        return value * font.getFrameHeight();
    }

    public static int getFontHeight() {
        return font.getFrameHeight();
    }

    public static void clearKeyState(int index) {
        keyStates[index] = 0;
    }

    /**
     * Keeps only bit 1 of each mapped action, so a pressed 3 becomes 2 and an idle 0 stays 0; a
     * key with one binding also touches slot 0.
     */
    private static void releaseKey(int keyCode) {
        byte[] mapping = getKeyMapping(keyCode);
        keyStates[mapping[0]] &= 2;
        keyStates[mapping[1]] &= 2;
    }

    /**
     * Both mapped actions are marked newly pressed (3) before the keypad code is updated and the
     * menu gets a chance to take the key.
     */
    private static void pressKey(int keyCode) {
        byte[] mapping = getKeyMapping(keyCode);
        keyStates[mapping[0]] = 3;
        keyStates[mapping[1]] = 3;
        // Digit keys build up a cheat code number
        int code;
        // Action 10 restarts the code at 0 and actions 11 to 20 append digits 0 to 9, so actions
        // 10, 13, 17, 20 give 0, 2, 26, 269; any other key sets -1, after which a digit gives a
        // negative value that matches nothing.
        if (mapping[0] == 10 || mapping[1] == 10) {
            code = 0;
        } else if (mapping[0] >= 11 && mapping[0] <= 20) {
            pendingAction *= 10;
            code = pendingAction + (mapping[0] - 11);
        } else if (mapping[1] >= 11 && mapping[1] <= 20) {
            pendingAction *= 10;
            code = pendingAction + (mapping[1] - 11);
        } else {
            code = -1;
        }

        pendingAction = code;
        // When MenuScreen.handleKey returns true for an action, its state is cleared so the rest
        // of the frame does not see the press again.
        if (MenuScreen.handleKey(mapping[0])) {
            keyStates[mapping[0]] = 0;
        }

        if (MenuScreen.handleKey(mapping[1])) {
            keyStates[mapping[1]] = 0;
        }

    }

    /**
     * Outside play, events go through the queue in handleKey; in play only the latest held key is
     * kept, and the state 5 frame turns each change into a release and a press.
     */
    public final void keyPressed(int keyCode) {
        if (keyLock == -1) {
            if (gameState != 5) {
                handleKey(false, true, keyCode);
                return;
            }
            heldKey = Math.abs(keyCode);
        }
    }

    /**
     * In play a release clears heldKey whichever key was let go.
     */
    public final void keyReleased(int keyCode) {
        if (keyLock == -1) {
            if (gameState != 5) {
                handleKey(false, false, keyCode);
                return;
            }
            heldKey = -1;
        }
    }

    /**
     * Resets every action and forgets the held key; stopGameLoop calls it so no key stays down
     * across a pause.
     */
    public static void clearKeys() {
        for (int i = 0; i < keyStateLength; ++i) {
            keyStates[i] = 0;
        }

        heldKey = -1;
        prevKey = -1;
    }

    /**
     * Reads and clears in one step, so each press is acted on once; run uses action 16 to skip
     * splash screens and action 6 to interrupt or resume loading.
     */
    public static final boolean consumeKey(int index) {
        boolean pressed = keyStates[index] != 0;
        keyStates[index] = 0;
        return pressed;
    }

    public static final boolean isKeyDown(int index) {
        return keyStates[index] != 0;
    }

    public final void showNotify() {
        // In the menu state the loop keeps its current thread. Other states are resumed through
        // startGameLoop.
        // So is a loop that hiding stopped in play: stopGameLoop left it in state 3 (pause menu).
        if (gameState != 3 || stopRequested) {
            this.startGameLoop();
        }

        ++showCount;
    }

    /**
     * Outside the menu, hiding asks the loop to stop; stopGameLoop then moves play to the pause
     * screen and loading to state 11.
     */
    public final void hideNotify() {
        System.currentTimeMillis();
        if (gameState != 3) {
            stopRequested = true;
        }

        ++hideCount;
    }

    private static void saveProgress() {
        // After runEnded, the saved stage is cleared, so the next restore selects no stage.
        if (runEnded) {
            runEnded = false;
            selectedStage = -1;
        }

        // Only the saved copies change here; saveGameData then writes them together with language,
        // sound, difficulty, maxLevel and gameCompleted.
        savedLevel = stageIndex;
        savedScore = bankedScore;
        savedStage = selectedStage;
        saveGameData();
    }

    public static void disposeAssets() {
        // Does nothing unless exiting is set, which run does just before destroyApp, so assets
        // stay loaded while the game keeps going.
        if (exiting) {
            goImage = null;
            if (font != null) {
                font.release();
                font = null;
            }

            fontLoaded = false;
            clearData();
            if (menuScreen != null) {
                MenuScreen.releaseResources();
                menuScreen = null;
            }

            if (level != null) {
                GameScreen.releaseResources();
                level = null;
            }

            if (hudFont != null) {
                hudFont.release();
                hudFont = null;
            }

            // Slots 24 and 14 hold the hudfont and items sheets loaded in start-up step 1.
            Sprite.removeSprite(24);
            Sprite.removeSprite(14);
        }
    }

    public static void restartLevel() {
        // Takes the score from the last checkpoint, frees the stage and reloads the full text that
        // was cut to 33 entries when the stage began.
        bankedScore = GameScreen.currentCheckpoint;
        GameScreen.releaseResources();
        level = null;
        loadText();
        // A saving run goes straight back to screen 3 without writing progress; a stage select run
        // returns to screen 10 with sound 0 playing.
        if (!stageSelectMode) {
            startMenu();
            return;
        }
        MenuScreen.requestScreen(10);
        gameState = 3;
        SoundManager.play(0);
    }

    /**
     * Unlike restartLevel, a saving run writes progress before returning to screen 3; stateTicks
     * restarts at 0 in both cases.
     */
    public static void continueLevel() {
        bankedScore = GameScreen.currentCheckpoint;
        GameScreen.releaseResources();
        level = null;
        loadText();
        if (stageSelectMode) {
            MenuScreen.clearAll();
            MenuScreen.requestScreen(10);
            SoundManager.play(0);
        } else {
            saveProgress();
            startMenu();
        }

        stateTicks = 0;
    }

    /**
     * In a saving run, a retry saves with the stage cleared and opens screen 17. In stageSelectMode
     * it returns to screen 10.
     */
    public static void gameOver() {
        bankedScore = GameScreen.currentCheckpoint;
        GameScreen.releaseResources();
        level = null;
        loadText();
        if (!stageSelectMode) {
            // runEnded makes saveProgress store selectedStage as -1 before the record is written.
            runEnded = true;
            saveProgress();
            MenuScreen.clearAll();
            MenuScreen.requestScreen(17);
        } else {
            MenuScreen.requestScreen(10);
            gameState = 3;
            SoundManager.play(0);
        }

        stateTicks = 0;
    }

    /**
     * In a saving run, finishing stage 5 or later marks the last level reached, flags completion
     * when difficulty 1 was used, saves, and opens screen 16. Earlier stages move on with freshRun
     * false, so loading continues the next stage instead of starting anew.
     */
    public static void advanceLevel() {
        // The checkpoint score becomes the banked score carried into the next stage or into the
        // save.
        bankedScore = GameScreen.currentCheckpoint;
        GameScreen.releaseResources();
        if (!stageSelectMode) {
            // With stageIndex 5 on difficulty 1, gameCompleted is set and difficulty moves to 2
            // before the save, so the stored record already holds difficulty 2.
            if (stageIndex >= 5) {
                maxLevel = 5;
                if (difficulty == 1) {
                    gameCompleted = true;
                    difficulty = 2;
                }

                level = null;
                loadText();
                runEnded = true;
                saveProgress();
                MenuScreen.clearAll();
                MenuScreen.requestScreen(16);
                stateTicks = 0;
                return;
            }

            // For earlier stages maxLevel rises to stageIndex when that is higher, then stageIndex
            // moves on; level is not cleared on this path, and loading phase 0 releases resources
            // whenever level is still set.
            if (stageIndex > maxLevel) {
                maxLevel = stageIndex;
            }

            ++stageIndex;
            freshRun = false;
            MenuScreen.reset();
            return;
        }
        // Stage select runs drop the level and return to screen 10 without saving.
        level = null;
        loadText();
        MenuScreen.requestScreen(10);
        gameState = 3;
        SoundManager.play(0);
    }

    /**
     * Frame loop of the game thread: each pass flushes queued keys, measures time, checks keypad
     * codes, counts down timers, advances gameState by one step, draws, and sleeps so a pass takes
     * about 100 ms.
     */
    public final void run() {
        try {
            // A second run that starts while the loop is active leaves at once, since running
            // stays true until the loop ends.
            if (!running) {
                long frameStart = System.currentTimeMillis();
                while (!stopRequested) {
                    // A gap of 3000 ms or more since the last frame start is treated like a
                    // suspend and resume: hideNotify sets stopRequested outside the menu and
                    // showNotify then calls startGameLoop, which clears it and moves play to the
                    // pause screen.
                    if (System.currentTimeMillis() - frameStart >= 3000) {
                        this.hideNotify();
                        this.showNotify();
                    }

                    // Measured again after those calls so slowFrame still reflects the long gap
                    // for the timer countdown below.
                    slowFrame = System.currentTimeMillis() - frameStart >= 3000;
                    frameStart = System.currentTimeMillis();

                    // Actions released during the previous frame (state 2) become idle before new
                    // events are replayed.
                    for (int i = 0; i < keyStateLength; ++i) {
                        if (keyStates[i] == 2) {
                            keyStates[i] = 0;
                        }
                    }

                    running = true;
                    SoundManager.refreshPlaying();
                    handleKey(true, false, 0);
                    // elapsed is the time since the previous frame, or since startGameLoop reset
                    // lastFrameStamp after a pause.
                    long now = System.currentTimeMillis();
                    int elapsed = (int) (now - lastFrameStamp);
                    totalTime += elapsed;
                    lastFrameStamp = now;
                    lastFrameTime = FixedMath.divideByThousand(elapsed);
                    frameTicks = FixedMath.fixedDivide(655360, lastFrameTime);
                    if (frameTicks > FixedMath.toFixed(10)) {
                        frameTicks = FixedMath.toFixed(10);
                    }

                    frameDelta = FixedMath.toInt(frameTicks);
                    ++frameCount;
                    // fps times ten, measured every ten frames
                    if (frameCount == 10) {
                        // Ten frames over the milliseconds they took, times 1000 and times ten;
                        // ten frames in 500 ms give 100000 / 500 = 200, shown as 20.0.
                        fps = (int) (100000L / (totalTime - fpsBaseTime));
                        frameCount = 0;
                        fpsBaseTime = totalTime;
                    }

                    // Cheat codes entered on the keypad
                    switch (pendingAction) {
                        // Each matched code runs once and resets pendingAction to 0; codes that
                        // flip a debugToggles entry flip it back when entered again.
                        case 269:
                            debugToggles[5] = !debugToggles[5];
                            pendingAction = 0;
                            break;
                        case 463:
                            debugToggles[1] = !debugToggles[1];
                            pendingAction = 0;
                            break;
                        case 627:
                            debugToggles[8] = !debugToggles[8];
                            pendingAction = 0;
                            break;
                        case 767:
                            MenuScreen.setPendingScreen(22);
                            pendingAction = 0;
                            break;
                        // Needs a loaded level; stageIndex is set to 5 before
                        // GameScreen.completeLevel.
                        case 946:
                            if (level != null) {
                                stageIndex = 5;
                                GameScreen.completeLevel();
                            }

                            pendingAction = 0;
                            break;
                        case 2005:
                            debugToggles[0] = !debugToggles[0];
                            pendingAction = 0;
                            break;
                        case 4327:
                            debugToggles[6] = !debugToggles[6];
                            pendingAction = 0;
                            break;
                        case 5455:
                            if (level != null) {
                                GameScreen.ammoLimited = false;
                                debugToggles[1] = false;
                                GameScreen.weaponAmmo = ConstantTables2.ammoCodeBase[0] + 1;
                            }

                            pendingAction = 0;
                            break;
                        case 6263:
                            pendingAction = 0;
                            break;
                        case 6398:
                            GameScreen.completeLevel();
                            pendingAction = 0;
                            break;
                        case 6736:
                            maxLevel = 5;
                            pendingAction = 0;
                            break;
                        case 7336:
                            GameScreen.beginRun();
                            pendingAction = 0;
                            break;
                        case 8365:
                            GameScreen.score += 10000;
                            pendingAction = 0;
                            break;
                        case 9283:
                            GameScreen.lives = -2;
                            GameScreen.specialAmmo = -1;
                            pendingAction = 0;
                            break;
                        default:
                            // Unmatched values are kept so later digits can extend them; 9371 to
                            // 9375 choose weaponType 1 to 5, so 9373 gives weaponType 3.
                            if (pendingAction >= 9371 && pendingAction <= 9375) {
                                GameScreen.weaponAmmo = ConstantTables2.weaponCodeAmmo[0];
                                GameScreen.weaponType = 1 + pendingAction - 9371;
                                pendingAction = 0;
                            }
                            break;
                    }

                    // Timers 0 to 4 lose the frame's milliseconds and stop at 0; timer 0 is spared
                    // on a slow frame and none of them count down while MenuScreen.screenState is
                    // 24.
                    for (int i = 0; i < 5; ++i) {
                        if (timers[i] > 0) {
                            if ((i != 0 || !slowFrame) && MenuScreen.screenState != 24) {
                                timers[i] -= elapsed;
                            }

                            if (timers[i] < 0) {
                                timers[i] = 0;
                            }
                        }
                    }

                    // Timer 5 counts play time only while GameScreen.gameState is 0; timer 6
                    // counts every frame.
                    if (gameState == 5 && GameScreen.gameState == 0) {
                        timers[5] += elapsed;
                    }

                    timers[6] += elapsed;
                    // Commands and soft keys are cleared every frame and set again by the current
                    // state.
                    MenuScreen.clearCommands();
                    MenuScreen.layoutPending = false;
                    // A requested screen change takes effect here, before the state switch, so the
                    // frame already runs the new menu screen.
                    if (pendingScreenChange) {
                        MenuScreen.clearAll();
                        MenuScreen.layoutPending = true;
                        pendingScreenChange = false;
                        gameState = 3;
                        MenuScreen.screenState = MenuScreen.pendingScreen;
                    }

                    int layoutMode = ConstantTables2.sizeH;
                    if (0 != 0) {
                        int oldWidth = screenWidth;
                        int oldHeight = screenHeight;
                        int width = this.getWidth();
                        int height = this.getHeight();
                        if (width != oldWidth || height != oldHeight) {
                            screenWidth = width;
                            screenHeight = height;
                            MenuScreen.layoutPending = true;
                            MenuScreen.wrapFlag = false;
                            MenuScreen.clearCommands();
                            layoutMetrics();
                            GameScreen.computePageSize();
                            GameScreen.computeLayoutBounds();
                            GameScreen.computeHeightOffset();
                            scrollX = cameraX;
                            GameScreen.computeScrollTop();
                            GameScreen.sceneReady = true;
                            this.paintFrame(null);
                            this.repaint();
                        }
                    }

                    // Each state below does at most one step of work per frame.
                    MenuScreen.leftSoftKey = -1;
                    MenuScreen.rightSoftKey = -1;
                    switch (gameState) {
                        case 0: {
                            startupPending = false;
                            // The first frame of state 0 loads the first splash image and holds it
                            // for at least 2000 ms through timer 2.
                            if (splashImage == null) {
                                splashImage = ResourceLoader.loadImageSafe("iplay.png", null);
                                timers[2] = 2000;
                            }

                            boolean loaded = false;
                            steps: {
                                // One loader step per frame, with progress 0, 33, 66 and 100 in
                                // steps 0, 1, 3 and 4; step 5 and later mark loading as done.
                                switch (loadStep) {
                                    case 0:
                                        loadProgress = 0;
                                        break;
                                    case 1:
                                        // Errors while loading the HUD assets are ignored and the
                                        // loader carries on.
                                        try {
                                            goImage = ResourceLoader.loadImage("go.png");
                                            loadSpriteDefault(24, "hudfont", false);
                                            loadSprite(14, "items", false, 30, 34);
                                            hudFont = new Sprite(24);
                                        } catch (Throwable e) {
                                        }

                                        loadProgress = 33;
                                        break;
                                    case 2:
                                        // Stay on this step until the sounds are loaded
                                        if (!SoundManager.loadSounds()) {
                                            // While sounds are still loading, progress grows by 8
                                            // each frame and the labelled break skips the
                                            // increment of loadStep, so step 2 repeats.
                                            loadProgress += 8;
                                            break steps;
                                        }
                                        break;
                                    case 3:
                                        loadProgress = 66;
                                        break;
                                    case 4:
                                        loadProgress = 100;
                                        break;
                                    case 5:
                                        loaded = true;
                                        loadProgress = 101;
                                        break;
                                    default:
                                        break;
                                }

                                if (loadStep > 4) {
                                    loaded = true;
                                }

                                ++loadStep;
                            }

                            // State 0 ends only when loading is done and timer 2 has run out; the
                            // next image then shows for 2000 ms in state 1.
                            if (loaded && timers[2] == 0) {
                                splashImage = null;
                                splashImage = ResourceLoader.loadImageSafe("snk.png", null);
                                timers[2] = 2000;
                                gameState = 1;
                            }

                            // Drawn and flushed here as well so the loader screen updates during
                            // slow steps; the common draw at the end of the frame follows.
                            this.paintFrame(null);
                            this.repaint();
                            this.serviceRepaints();
                            break;
                        }
                        case 1:
                            // Waits until timer 2 runs out or action 16 is pressed.
                            if (timers[2] != 0 && !consumeKey(16)) {
                                break;
                            }

                            // Switches to the last splash image for up to 10000 ms and starts
                            // sound 0.
                            splashImage = null;
                            splashImage = ResourceLoader.loadImageSafe("splash.png", null);
                            timers[2] = 10000;
                            gameState = 2;
                            SoundManager.play(0);
                            break;
                        case 2:
                            if (timers[2] != 0 && !consumeKey(16)) {
                                break;
                            }

                            // Timer 2 is zeroed so a key skip does not leave it counting into
                            // later states.
                            timers[2] = 0;
                            splashImage = null;
                            MenuScreen.clearAll();
                            gameState = 3;
                            MenuScreen.requestScreen(3);
                            break;
                        case 3:
                            if (0 != 0) {
                                stopGameLoop();
                                this.startGameLoop();
                            }

                            // Menu screens do their own work for the frame.
                            MenuScreen.buildScreen();
                            break;
                        case 4:
                            // Soft key 0 is shown while loading; action 6 interrupts the load into
                            // state 11.
                            MenuScreen.leftSoftKey = 0;
                            if (!consumeKey(6)) {
                                // phaseCounter at 0 runs a step and becomes 1; the next two frames
                                // make it 2 and then 3 % 3 = 0, so a step runs every third frame.
                                if (phaseCounter == 0) {
                                    ++phaseCounter;
                                    switch (loadPhase) {
                                        // Phase 0 frees any previous stage, phase 1 writes the
                                        // save, phase 2 collects garbage, phases 3 to 15 call
                                        // GameScreen.loadStage thirteen times, and phase 16 builds
                                        // the GameScreen.
                                        case 0:
                                            if (level != null) {
                                                GameScreen.releaseResources();
                                            }

                                            loadProgress = 0;
                                            break;
                                        case 1:
                                            stateTicks = 0;
                                            saveGameData();
                                            break;
                                        case 2:
                                            System.gc();
                                            loadProgress += 6;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 15:
                                            GameScreen.loadStage();
                                            break;
                                        case 16:
                                            System.currentTimeMillis();
                                            if (freshRun) {
                                                GameScreen.beginRun();
                                            } else {
                                                GameScreen.resetLevel();
                                            }

                                            // loadPhase 99 plus the increment below gives 100, so
                                            // the next step that runs enters play.
                                            level = new GameScreen();
                                            loadProgress = 100;
                                            loadPhase = 99;
                                            break;
                                        case 100:
                                            loadProgress = 100;
                                            gameState = 5;
                                            // A fresh lastPlayFrameTime keeps the 10000 ms gap
                                            // check in state 5 from firing on the first play
                                            // frame.
                                            lastPlayFrameTime = System.currentTimeMillis();
                                            if (soundOn) {
                                                SoundManager.play(3);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    ++loadPhase;
                                } else {
                                    ++phaseCounter;
                                    phaseCounter %= 3;
                                    System.gc();
                                }

                                System.gc();
                                this.paintFrame(null);
                                this.repaint();
                                this.serviceRepaints();
                                break;
                            }

                            // Reached only when action 6 was pressed during loading.
                            gameState = 11;
                            break;
                        case 5:
                            // When more than 10000 ms have passed since the last play frame, the
                            // display is set again and the loop restarted; with
                            // GameScreen.gameState 0, stopGameLoop moves play to pause screen 1.
                            if (pauseFlag == 0 && 10000 < System.currentTimeMillis() - lastPlayFrameTime
                                    || 10000 < System.currentTimeMillis() - lastPlayFrameTime) {
                                MetalSlug3.display.setCurrent(this);
                                stopGameLoop();
                                this.startGameLoop();
                            }

                            lastPlayFrameTime = System.currentTimeMillis();
                            // A change of held key releases the previous one and presses the new
                            // one once, so a held key stays at state 3 without repeated presses.
                            if (heldKey != prevKey) {
                                if (prevKey != -1) {
                                    releaseKey(prevKey);
                                }

                                prevKey = heldKey;
                                if (-1 != prevKey) {
                                    pressKey(prevKey);
                                }
                            }

                            GameScreen.updateGameFrame();
                            break;
                        case 6: {
                            // Keep only the first 33 text entries
                            int total = 0;
                            // Entries are stored back to back from offset 0, so the first 33
                            // occupy exactly the sum of their lengths and can be copied as one
                            // prefix.
                            entryCount = 33;
                            for (int i = 0; i < 33; ++i) {
                                total += pageLengths[i];
                            }

                            byte[] oldData = pageData;
                            pageData = new byte[total];
                            System.arraycopy(oldData, 0, pageData, 0, total);
                            short[] oldOffsets = pageOffsets;
                            pageOffsets = new short[33];
                            System.arraycopy(oldOffsets, 0, pageOffsets, 0, 33);
                            short[] oldLengths = pageLengths;
                            pageLengths = new short[33];
                            System.arraycopy(oldLengths, 0, pageLengths, 0, 33);
                            // textLoaded false makes the next loadText read the whole file again.
                            textLoaded = false;
                            SoundManager.stopAll();
                            // Progress is saved only in the mode entered through newGame or
                            // restartStage, not in stageSelectMode.
                            if (!stageSelectMode) {
                                saveProgress();
                            }

                            // Stage loading starts from phase 0 on the next frame.
                            gameState = 4;
                            loadProgress = 0;
                            loadPhase = 0;
                            phaseCounter = 0;
                            break;
                        }
                        case 11:
                            // Paused load: soft key 2 is shown and action 6 resumes loading at the
                            // phase it reached.
                            MenuScreen.leftSoftKey = 2;
                            if (consumeKey(6)) {
                                gameState = 4;
                                phaseCounter = 0;
                            }

                            System.gc();
                            break;
                        case 12:
                            // Unloading runs one phase per frame: free the stage, drop it and
                            // save, reload the text, fill the bar, then open screen 3.
                            MenuScreen.leftSoftKey = 0;
                            if (!consumeKey(6)) {
                                switch (loadPhase) {
                                    case 0:
                                        GameScreen.releaseResources();
                                        System.gc();
                                        loadProgress = 20;
                                        break;
                                    case 1:
                                        level = null;
                                        System.gc();
                                        saveGameData();
                                        loadProgress = 40;
                                        break;
                                    case 2:
                                        loadText();
                                        loadProgress = 60;
                                        break;
                                    case 3:
                                        loadProgress = 100;
                                        break;
                                    case 4:
                                        MenuScreen.requestScreen(3);
                                        gameState = 3;
                                        stateTicks = 0;
                                        if (soundOn) {
                                            SoundManager.play(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                this.paintFrame(null);
                                this.repaint();
                                this.serviceRepaints();
                                // After phase 4 gameState is 3, so this counter no longer matters
                                // until quitStage resets it.
                                ++loadPhase;
                                break;
                            }

                            // Action 6 during unloading holds it in state 13 until action 6 is
                            // pressed again.
                            gameState = 13;
                            break;
                        case 13:
                            MenuScreen.leftSoftKey = 2;
                            if (consumeKey(6)) {
                                gameState = 12;
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state is drawn and flushed here once per frame, after its step.
                    this.paintFrame(null);
                    this.repaint();
                    this.serviceRepaints();
                    ++stateTicks;
                    // After destroyApp the thread returns without reaching stopGameLoop.
                    if (MetalSlug3.exitRequested) {
                        exiting = true;
                        midlet.destroyApp(true);
                        return;
                    }

                    // Sleeps for the rest of a 100 ms frame, but at least 20 ms; 30 ms of work
                    // gives a 70 ms sleep, while 85 ms gives 100 - 85 = 15, which is not above 20,
                    // so it sleeps 20.
                    int spent = (int) (System.currentTimeMillis() - now);
                    if (100 - spent > 20) {
                        try {
                            Thread.sleep(100 - spent);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            Thread.sleep(20);
                        } catch (Exception e) {
                        }
                    }

                    // A hidden canvas stops the loop unless the menu is showing; stopGameLoop then
                    // runs below.
                    if (!this.isShown() && gameState != 3) {
                        stopRequested = true;
                    }
                }

                running = false;
                stopGameLoop();
            }
        } catch (Throwable e) {
            // Any Throwable ends the thread after its stack trace is printed.
            e.printStackTrace();
        }
    }

    /**
     * Resumes the loop: resets the frame clock so stopped time is not counted, moves interrupted
     * states to their paused forms, starts a thread if none is recorded, and draws one frame at
     * once.
     */
    public final void startGameLoop() {
        lastFrameStamp = System.currentTimeMillis();
        stopRequested = false;
        switch (gameState) {
            case 3:
                // Screen 20 is replaced by screen 3 when the loop resumes.
                if (MenuScreen.screenState == 20) {
                    MenuScreen.setPendingScreen(3);
                    gameState = 3;
                }
                break;
            case 4:
                // An interrupted load waits in state 11 for action 6.
                gameState = 11;
                MenuScreen.leftSoftKey = 0;
                break;
            case 5:
                // Play with pauseFlag 0 and GameScreen.gameState 0 resumes into pause screen 1,
                // remembering stateTicks in savedStateTicks.
                if (0 == pauseFlag && GameScreen.gameState == 0) {
                    System.gc();
                    MenuScreen.setPendingScreen(1);
                    gameState = 3;
                    savedStateTicks = stateTicks;
                }
                break;
            default:
                break;
        }

        // Sound is stopped unless pauseFlag is set.
        if (0 == pauseFlag) {
            SoundManager.stopAll();
        }

        // A thread is created only when none is recorded; stopGameLoop clears gameThread so the
        // next start makes a new one.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

        this.paintFrame(null);
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Called when the loop ends: closes the time account, stops sound, clears keys and moves the
     * state to its paused form, mirroring startGameLoop.
     */
    private static void stopGameLoop() {
        gameThread = null;
        long now = System.currentTimeMillis();
        totalTime += now - lastFrameStamp;
        lastFrameStamp = now;
        SoundManager.stopAll();
        clearKeys();
        switch (gameState) {
            case 3:
                if (MenuScreen.screenState == 20) {
                    MenuScreen.setPendingScreen(3);
                    gameState = 3;
                }
                break;
            case 4:
                // When loading was interrupted with loadPhase 2, the level reference is dropped
                // before waiting in state 11.
                if (loadPhase == 2) {
                    level = null;
                }

                gameState = 11;
                break;
            case 5:
                if (GameScreen.gameState == 0) {
                    MenuScreen.setPendingScreen(1);
                    gameState = 3;
                    savedStateTicks = stateTicks;
                }
                break;
            case 12:
                // Interrupted unloading waits in state 13.
                gameState = 13;
                break;
            default:
                break;
        }

        System.gc();
    }

    // Queues key events from the UI thread and replays them on the game thread
    private static synchronized void handleKey(boolean flush, boolean pressed, int keyCode) {
        // The UI-thread callers and the game-thread flush share the class lock, so no event is
        // added while the queue is being replayed.
        int count;
        if (flush) {
            // On flush the queued events are replayed in arrival order as presses and releases,
            // then the queue is emptied.
            for (int i = 0; i < pendingCount; ++i) {
                boolean isPress = pendingFlags[i];
                short key = pendingKeys[i];
                if (isPress) {
                    pressKey(key);
                } else {
                    releaseKey(key);
                }
            }

            count = 0;
        } else {
            // The queue holds two events; any more before the next flush are dropped.
            if (pendingCount >= 2) {
                return;
            }

            pendingFlags[pendingCount] = pressed;
            pendingKeys[pendingCount] = (short) keyCode;
            count = pendingCount + 1;
        }

        pendingCount = count;
    }

    /**
     * Returns up to two actions bound to the key code, in keyMap order; a slot with no binding
     * stays 0. With lines "-5=16" and "-5=11", key code -5 or 5 returns {16, 11}.
     */
    private static byte[] getKeyMapping(int keyCode) {
        int found = 0;
        int code = Math.abs(keyCode);
        byte[] mapping = new byte[2];
        mapping[0] = 0;
        mapping[1] = 0;

        for (int i = 0; i < keyMapLength; i += 2) {
            if (code == keyMap[i]) {
                int next = found + 1;
                mapping[found] = keyMap[i + 1];
                if (next == 2) {
                    break;
                }
                found = next;
            }
        }

        int layoutMode = ConstantTables2.sizeH;
        if (0 != 0 && screenWidth > screenHeight && MenuScreen.screenState != 9 && MenuScreen.screenState != 504) {
            int rotated;
            if (mapping[0] == 13) {
                rotated = 15;
            } else if (mapping[0] == 15) {
                rotated = 19;
            } else if (mapping[0] == 19) {
                rotated = 17;
            } else if (mapping[0] == 17) {
                rotated = 13;
            } else if (mapping[0] == 12) {
                rotated = 18;
            } else if (mapping[0] == 18) {
                rotated = 20;
            } else if (mapping[0] == 20) {
                rotated = 14;
            } else {
                if (mapping[0] != 14) {
                    return mapping;
                }

                rotated = 12;
            }

            mapping[0] = (byte) rotated;
        }

        return mapping;
    }

    /**
     * Zero-width marks give 0, characters in the font string give the width of that font frame,
     * and anything else, a plain space included, gives 2; font.frame is changed as a side effect.
     */
    private static int glyphWidth(char ch) {
        if (ch != '\u0082' && ch != '\u200b' && ch != '\u00ad') {
            if (ch == '\u00a0') {
                ch = ' ';
            }

            // The position in this string is used as the font frame index, so frame i of the font
            // sprite has to hold character i of the string.
            int index = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201c\u00a3&\u20ac\u00aa"
                    .indexOf(ch);
            if (index != -1) {
                font.frame = index;
                return font.getFrameWidth();
            }
            return 2;
        }
        return 0;
    }

    /**
     * Draws each glyph at x and advances by its width plus one pixel, so zero-width marks advance
     * 1 and unknown characters 3; the clip read at the start is put back at the end.
     */
    public static void drawChars(Graphics g, char[] chars, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for (int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            int advance;
            if (ch != '\u0082' && ch != '\u200b' && ch != '\u00ad') {
                if (ch == '\u00a0') {
                    ch = ' ';
                }

                int index = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201c\u00a3&\u20ac\u00aa"
                        .indexOf(ch);
                if (index != -1) {
                    font.frame = index;
                    advance = font.getFrameWidth();
                    font.posX = x;
                    font.posY = y;
                    font.draw(g, x, y);
                } else {
                    advance = 2;
                }
            } else {
                advance = 0;
            }

            x += advance + 1;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Loads name.png and name.dat into sprite slot id, and after an Error such as running out of
     * memory collects garbage and tries again until no Error is thrown.
     */
    public static void loadSprite(int id, String name, boolean flag, int offsetX, int offsetY) {
        String imageName = name + ".png";
        String dataName = name + ".dat";

        while (true) {
            DataInputStream stream = null;
            boolean retry = false;
            try {
                Image image = ResourceLoader.loadImage(imageName);
                stream = ResourceLoader.openResource(dataName);
                Sprite.addSprite(id, image, stream, offsetX, offsetY);
            } catch (Error e) {
                // Out of memory: free what we can and try again
                System.gc();
                retry = true;
            } finally {
                // An Error before the .dat is opened leaves stream null.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // A failing close ends the method without a retry.
                        return;
                    }
                }
            }

            if (!retry) {
                return;
            }
        }
    }

    /**
     * Reads record 1 of the MetalSlug3 store; returns false when the store or record is missing or
     * the data is short, keeping any fields read before the failure.
     */
    private static boolean loadSaveData(boolean readSound) {
        ProxyRecordStore store = null;
        byte[] data = null;
        try {
            store = ProxyRecordStore.openRecordStore("MetalSlug3", false);
            // Any failure leaves data null; the stream built from it below then fails, so loaded
            // stays false.
            data = store.getRecord(1);
        } catch (Throwable e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Throwable e) {
                }
            }
        }

        DataInputStream stream = null;
        boolean loaded = false;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(data));
            // Field order: language byte, sound flag, difficulty, saved stage, saved level, saved sub,
            // max level, completed flag. This must match saveGameData exactly.
            language = stream.readByte();
            // The sound flag is read either way to keep the position, but applied only when
            // readSound is true.
            if (readSound) {
                soundOn = stream.readBoolean();
            } else {
                stream.readBoolean();
            }

            difficulty = stream.readInt();
            // Chained assignments set both the live and the saved copy, so a loaded game resumes
            // from the saved stage and score.
            selectedStage = savedStage = stream.readInt();
            stageIndex = savedLevel = stream.readInt();
            bankedScore = savedScore = stream.readInt();
            maxLevel = stream.readInt();
            gameCompleted = stream.readBoolean();
            loaded = true;
        } catch (Throwable e) {
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }

        return loaded;
    }

    /**
     * Writes the eight fields in the order loadSaveData reads them into record 1, adding the
     * record when the store is empty; returns true only when the record was written and
     * ProxyRecordStore.writeStore(3) also succeeds.
     */
    public static boolean saveGameData() {
        boolean saved = false;
        if (!saveFailed) {
            byte[] data = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(language);
                out.writeBoolean(soundOn);
                out.writeInt(difficulty);
                out.writeInt(savedStage);
                out.writeInt(savedLevel);
                out.writeInt(savedScore);
                out.writeInt(maxLevel);
                out.writeBoolean(gameCompleted);
                out.flush();
                data = bytes.toByteArray();
                out.close();
            } catch (Throwable e) {
            }

            try {
                ProxyRecordStore store = ProxyRecordStore.openRecordStore("MetalSlug3", true);
                try {
                    if (store.getNumRecords() > 0) {
                        store.setRecord(1, data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }

                    saved = true;
                } catch (Throwable e) {
                }

                store.closeRecordStore();
            } catch (Exception e) {
            }

            // A failure to open or write the store sets saveFailed, after which later calls return
            // false at once; a failed writeStore only makes this call return false.
            if (!saved) {
                saveFailed = true;
            }

            // The save counts only once the store is written.
            saved &= ProxyRecordStore.writeStore((byte) 3);
            return saved;
        }

        return false;
    }

    // Text file layout: entry count, then for each entry its length and bytes
    public static void loadText() {
        short lastSize = 0;
        // Does nothing while text is loaded; clearData and the stage hand-over in state 6 reset
        // textLoaded.
        if (!textLoaded) {
            languageCode = "EN";
            String code;
            // language 1 to 5 select EN, FR, IT, DE and ES; any other value uses EN.
            switch (language) {
                case 1:
                    code = "EN";
                    break;
                case 2:
                    code = "FR";
                    break;
                case 3:
                    code = "IT";
                    break;
                case 4:
                    code = "DE";
                    break;
                case 5:
                    code = "ES";
                    break;
                default:
                    code = "EN";
                    break;
            }

            languageCode = code;
            InputStream probe;
            try {
                // Probes for the language file and falls back to EN, storing language 1, when it
                // cannot be opened.
                probe = ResourceLoader.openResource(languageCode + ".bin");
                if (probe == null) {
                    languageCode = "EN";
                    language = 1;
                }
            } catch (Throwable e) {
                languageCode = "EN";
                language = 1;
                probe = null;
            }

            if (probe != null) {
                try {
                    probe.close();
                } catch (Throwable e) {
                }
            }

            short size = 0;
            String fileCode = languageCode;
            byte[] lastBuffer = null;
            DataInputStream stream = null;
            // The buffer starts at 4096 bytes and grows by 4096 when the next entry would not fit;
            // size 4000 and a 200-byte entry give 4200 >= 4096, so capacity becomes 8192.
            int capacity = 4096;
            byte[] buffer;
            reading: {
                DataInputStream in;
                try {
                    lastSize = 0;
                    in = ResourceLoader.openResource(fileCode + ".bin");
                    stream = in;
                    buffer = new byte[4096];
                    lastBuffer = buffer;
                    entryCount = in.readShort();
                    pageOffsets = new short[entryCount];
                    pageLengths = new short[entryCount];
                    for (int i = 0; i < entryCount; ++i) {
                        lastSize = size;
                        lastBuffer = buffer;
                        short length = in.readShort();
                        if (size + length >= capacity) {
                            capacity += 4096;
                            byte[] grown = new byte[capacity];
                            System.arraycopy(buffer, 0, grown, 0, size);
                            buffer = grown;
                        }

                        lastBuffer = buffer;
                        // Offsets are shorts taken from size, so the text file has to stay within
                        // 32767 bytes.
                        pageOffsets[i] = size;
                        pageLengths[i] = length;
                        int read = 0;
                        while (read < length) {
                            lastSize = (short) (size + 1);
                            read++;
                            buffer[size] = in.readByte();
                            size = lastSize;
                        }
                    }
                } catch (Throwable e) {
                    // A read error ends the loop; the bytes gathered so far are still copied into
                    // pageData and textLoaded is set.
                    size = lastSize;
                    try {
                        stream.close();
                    } catch (Exception closeError) {
                    }

                    buffer = lastBuffer;
                    break reading;
                }

                try {
                    in.close();
                } catch (Exception e) {
                }
            }

            // pageData is trimmed to exactly size bytes.
            pageData = new byte[size];
            System.arraycopy(buffer, 0, pageData, 0, size);
            textLoaded = true;
        }
    }

    /**
     * Start-up setup: reads MIDlet properties, opens the pak archive, builds the key tables from
     * keys.txt, lays out the bars, loads the font and the save, and picks the first menu screen.
     */
    public final void initialize() {
        language = 0;
        String version = midlet.getAppProperty("MIDlet-Version");
        if (version != null) {
            appVersion = version.trim();
        }

        String vendor = midlet.getAppProperty("MIDlet-Vendor");
        if (vendor != null) {
            vendor.trim();
        }

        String name = midlet.getAppProperty("MIDlet-Name");
        if (name != null) {
            appName = name.trim();
        }

        difficulty = 1;
        ResourceLoader.loadArchive("pak");
        // keys.txt: first line is the number of entries, then one "keyCode=action" per line
        int count = -1;
        String[] lines = null;
        int read = 0;
        StringBuffer line = new StringBuffer();
        try {
            DataInputStream stream = ResourceLoader.openResource("keys.txt");
            try {
                // Reads bytes until count lines after the header are collected; LF ends a line and
                // CR is skipped.
                while (read != count) {
                    boolean endOfLine = false;
                    line.setLength(0);
                    while (!endOfLine) {
                        byte value = stream.readByte();
                        switch (value) {
                            case 10:
                                endOfLine = true;
                                break;
                            case 13:
                                break;
                            default:
                                line.append((char) (value & 0xff));
                                break;
                        }
                    }

                    // The first line only sets count and sizes lines.
                    if (count == -1) {
                        count = Integer.parseInt(line.toString().trim());
                        lines = new String[count];
                        continue;
                    }

                    lines[read] = line.toString();
                    read++;
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e) {
        }

        // keyStates gets one slot more than the line count, so actions named in keys.txt must not
        // exceed that count.
        keyStateLength = lines.length + 1;
        keyStates = new byte[keyStateLength];
        keyMapLength = lines.length << 1;
        keyMap = new byte[keyMapLength];
        int pos = 0;

        for (int i = 0; i < lines.length; ++i) {
            String entry = lines[i];
            // Blank lines are skipped but still counted in keyMapLength, which leaves zero pairs
            // at the end of keyMap.
            if (entry.length() > 0) {
                // Each line is split at '='; the key's absolute value is stored to match the
                // Math.abs lookup in getKeyMapping, so "-6=16" stores 6 and 16.
                int separator = entry.indexOf(61);
                String key = entry.substring(0, separator).trim();
                String value = entry.substring(separator + 1).trim();
                keyMap[pos] = (byte) Math.abs(Byte.parseByte(key));
                keyMap[pos + 1] = Byte.parseByte(value);
                pos += 2;
            }
        }

        System.gc();
        loadStep = 0;
        fps = 0;
        stateTicks = 0;
        totalTime = 0L;
        lastFrameStamp = System.currentTimeMillis();
        cameraX = 0;
        cameraY = 0;
        // Bar geometry depends on the screen size read in the constructor.
        layoutMetrics();
        loadProgress = 0;
        if (!fontLoaded) {
            loadSpriteDefault(0, "font", false);
            font = new Sprite(0);
            // fontHeight is the frame height of the font sprite just loaded.
            fontHeight = (byte) getFontHeight();
            fontLoaded = true;
        }

        int firstScreen = 19;
        // Without a readable save: if loadSaveData set a nonzero language before failing, the
        // first screen is 19 with timer 0 at 10000 ms; otherwise it is screen 2 with language 1. A
        // new record is then written, and screen 22 opens if that fails.
        if (!loadSaveData(true)) {
            if (language != 0) {
                firstScreen = 19;
                timers[0] = 10000;
            } else {
                firstScreen = 2;
                language = 1;
            }

            if (!saveGameData()) {
                firstScreen = 22;
            }
        }

        keyLock = -1;
        menuScreen = new MenuScreen((byte) firstScreen);
        gameState = 3;
        MetalSlug3.display.setCurrent(this);
        // A GameScreen is created here so level is set from the start.
        level = new GameScreen();
    }

    /**
     * For a 240x320 screen: barWidth 192, barHeight 12, barX 24, barY 288, fillWidth 187 trimmed
     * to 186, fillX 27, fillHeight 6, fillY 291.
     */
    private static void layoutMetrics() {
        barWidth = screenWidth * 80 / 100;
        barHeight = screenHeight * 4 / 100;
        if (barHeight < 5) {
            barHeight = 5;
        }

        barX = screenWidth * 10 / 100;
        barY = screenHeight * 90 / 100;
        fillWidth = screenWidth * 78 / 100;
        // The fill has to be at least 2 pixels narrower than the outline, and an odd width
        // difference is made even so the fill has equal margins; 192 - 187 = 5 is odd, so the fill
        // becomes 186.
        if (fillWidth <= barWidth - 2) {
            if ((barWidth - fillWidth) % 2 != 0) {
                fillWidth -= 1;
            }
        } else {
            fillWidth = barWidth - 4;
        }

        fillX = barX + (barWidth - fillWidth >> 1);
        fillHeight = screenHeight * 2 / 100;
        if (fillHeight < 4) {
            fillHeight = 4;
        }

        // Same rule for the height: 12 - 6 = 6 is already even, so the fill keeps 6 pixels and
        // sits 3 pixels below barY.
        if (fillHeight <= barHeight - 2) {
            if ((barHeight - fillHeight) % 2 != 0) {
                fillHeight -= 1;
            }
        } else {
            fillHeight = barHeight - 4;
        }

        fillY = barY + (barHeight - fillHeight >> 1);
    }

    /**
     * Clamps progress to 0..100, draws the outline, then fills that percent of fillWidth; 50
     * percent of 186 is 93 pixels.
     */
    private static void drawProgressBar(Graphics g, int progress, int yOffset) {
        if (progress > 100) {
            progress = 100;
        }

        if (progress < 0) {
            progress = 0;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(barX, barY + yOffset, barWidth, barHeight);
        int filled = progress * fillWidth / 100;
        if (filled >= 0) {
            int right = filled + fillX;
            int top = fillY + yOffset;
            int y = top + fillHeight;
            // Shaded fill, darkest line at the bottom
            g.setColor(153, 34, 0);
            g.drawLine(fillX - 1, y, right + 1, y);
            if (--y > top) {
                g.setColor(204, 85, 0);
                g.drawLine(fillX - 1, y, right + 1, y);
                y--;
            }

            if (y > top) {
                g.setColor(238, 119, 0);
                g.drawLine(fillX - 1, y, right + 1, y);
                y--;
            }

            if (y > top) {
                g.setColor(255, 153, 17);
                g.drawLine(fillX - 1, y, right + 1, y);
                y--;
            }

            g.setColor(255, 204, 0);
            for (; y >= top; y--) {
                g.drawLine(fillX - 1, y, right + 1, y);
            }
        }
    }

    /**
     * Draws the current state into backBuffer; paint only copies it, so nothing reaches the screen
     * until a repaint follows.
     */
    private void paintFrame(Graphics unused) {
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        }

        Graphics g = this.backBuffer.getGraphics();

        // Errors while drawing a state are swallowed, so a bad frame leaves a partly drawn buffer
        // and the debug overlays still run.
        try {
            switch (gameState) {
                case 0:
                case 1:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                                screenHeight - splashImage.getHeight() >> 1, 20);
                    }

                    // State 1 blinks text entry 10 near the bottom, visible for 500 ms of each
                    // second; state 0 draws the loader bar until loadProgress passes 100.
                    if (gameState != 0) {
                        if (gameState == 1 && System.currentTimeMillis() % 1000 < 500) {
                            drawTextAtCenterX(g, readString(10), screenHeight - fontHeight - 10);
                        }
                        break;
                    }

                    if (loadProgress <= 100) {
                        drawProgressBar(g, loadProgress, 0);
                    }
                    break;
                case 2:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                                screenHeight - splashImage.getHeight() >> 1, 20);
                    }

                    if (System.currentTimeMillis() % 1000 < 500) {
                        drawTextAtCenterX(g, readString(10), screenHeight - fontHeight - 10);
                    }
                    break;
                case 3:
                    MenuScreen.paint(g);
                    break;
                case 4:
                case 11:
                case 12:
                case 13: {
                    // Loading and unloading screens: a filled background with bands mirrored at
                    // top and bottom, text entry 12 above the centred bar and a state-specific
                    // line below; a 320-pixel screen gives a 51-pixel band, a 9-pixel stripe at 52
                    // and a 6-pixel line at 67.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(5596757);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(2245666);
                    int band = screenHeight * 16 / 100;
                    g.fillRect(0, 0, screenWidth, band);
                    g.fillRect(0, screenHeight - (0 + band), screenWidth, band);
                    int stripe = screenHeight * 3 / 100;
                    int stripeY = 0 + (band + 1);
                    g.fillRect(0, stripeY, screenWidth, stripe);
                    g.fillRect(0, screenHeight - (stripeY + stripe), screenWidth, stripe);
                    int thinY = stripeY + (stripe + screenHeight * 2 / 100);
                    int thin = screenHeight * 2 / 100;
                    g.fillRect(0, thinY, screenWidth, thin);
                    g.fillRect(0, screenHeight - (thinY + thin), screenWidth, thin);
                    int barTop = screenHeight - barHeight >> 1;
                    drawTextAtCenterX(g, readString(12), barTop - (fontHeight + 1) + 0);
                    int textY = barTop + (barHeight + 3);
                    String text;
                    switch (gameState) {
                        case 4: {
                            // The offset moves the bar from its usual place near the bottom so its
                            // middle sits 2 pixels below the screen centre; with barY 288 and
                            // height 12 on a 320-pixel screen it is 2 + 160 - 294 = -132.
                            drawProgressBar(g, loadProgress, 2 + (screenHeight >> 1) - (barY + (barHeight >> 1)));
                            String[] args = new String[] {"" + stageIndex};
                            // Entry 13 is formatted with the stage number as $0.
                            text = formatString(readString(13), args);
                            drawTextAtCenterX(g, text, textY);
                            break;
                        }
                        case 11:
                        case 13:
                            text = readString(1);
                            drawTextAtCenterX(g, text, textY);
                            break;
                        case 12:
                            drawProgressBar(g, loadProgress, 2 + (screenHeight >> 1) - (barY + (barHeight >> 1)));
                            // When state 13 switched back to 12 earlier in the frame, soft key 2
                            // is still set; the unloading screen turns it back to 0.
                            if (MenuScreen.leftSoftKey == 2) {
                                MenuScreen.leftSoftKey = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    MenuScreen.drawSoftKey(g, true);
                    break;
                }
                case 5:
                    GameScreen.paint(g);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }

        // fps is stored times ten, so 157 shows as fps:15.7.
        if (debugToggles[0]) {
            drawText(g, "fps:" + fps / 10 + "." + fps % 10, 5, 20);
        }

        // Garbage is collected first so the free memory shown is current; loadPhase is appended.
        if (debugToggles[6]) {
            System.gc();
            drawText(g, "" + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory() + ","
                    + loadPhase, 5, 40);
        }

    }

    // Replaces "$0".."$9" with the matching argument
    public static final String formatString(String text, String[] args) {
        // With no arguments the text comes back as it is. "Stage $0" with {"3"}: at the 0, "Stage
        // " is appended, start moves past the digit, then "3" is added, giving "Stage 3".
        if (args != null && args.length > 0) {
            char[] chars = text.toCharArray();
            boolean marker = false;
            int length = chars.length;
            StringBuffer result = new StringBuffer();
            int start = 0;

            for (int i = 0; i < length; ++i) {
                char ch = chars[i];
                if (ch != '$') {
                    // A digit is replaced only while a '$' is pending and args has an entry at
                    // that index; otherwise the characters stay in the text.
                    if (marker && ch >= '0' && ch <= '9' && ch - 48 < args.length) {
                        // i - 1 - start leaves out the '$' before the digit.
                        result.append(chars, start, i - 1 - start);
                        start = i + 1;
                        marker = false;
                        String arg = args[ch - 48];
                        result.append(arg.substring(0, arg.length()));
                    }
                } else {
                    marker = true;
                }
            }

            result.append(chars, start, length - start);
            char[] copy = new char[result.length()];
            result.getChars(0, result.length(), copy, 0);
            return result.toString();
        }
        return text;
    }

    /**
     * Splits the text, after formatString, into lines no wider than maxWidth as measured by
     * measureText; returns null for null text or a width of 0 or less.
     */
    public static String[] wrapText(String text, int maxWidth, String[] args) {
        if (text != null && maxWidth > 0) {
            String formatted = formatString(text, args);
            // The added space makes the loop flush the last word like any other.
            char[] chars = (formatted + ' ').toCharArray();
            int length = chars.length;
            String[] lines = new String[50];
            StringBuffer line = new StringBuffer();
            StringBuffer word = new StringBuffer();
            // Break points inside the current word: the position in the word and the character
            // that allows the break there.
            int[] breakPositions = new int[5];
            char[] breakChars = new char[5];
            int lineCount = 0;
            int breakCount = 0;

            for (int i = 0; i < length; ++i) {
                char ch = chars[i];
                switch (ch) {
                    case '\n':
                    case ' ': {
                        // At each space or newline the pending word is tested against the line; if
                        // it does not fit, break points are tried from the last to the first, and
                        // the first that fits moves the head of the word onto the line.
                        if (measureText(line.toString() + ' ' + word.toString()) > maxWidth) {
                            // Try to split the word at a hyphen or soft break
                            if (breakCount > 0) {
                                int b = breakCount - 1;
                                while (b >= 0) {
                                    if (measureText(line.toString() + ' '
                                            + word.toString().substring(0, breakPositions[b])) > maxWidth) {
                                        b--;
                                        continue;
                                    }

                                    // Hyphens and soft hyphens split only if the head plus a '-'
                                    // fits, and a soft hyphen adds a visible '-'; the other two
                                    // marks split with nothing added.
                                    switch (breakChars[b]) {
                                        case '-':
                                        case '\u00ad':
                                            if (measureText(line.toString() + ' '
                                                    + word.toString().substring(0, breakPositions[b]) + '-') <= maxWidth) {
                                                line.append(word.toString().substring(0, breakPositions[b]));
                                                if (breakChars[b] == '\u00ad') {
                                                    line.append('-');
                                                }

                                                word.delete(0, breakPositions[b]);
                                            }
                                            break;
                                        case '\u0082':
                                        case '\u200b':
                                            line.append(word.toString().substring(0, breakPositions[b]));
                                            word.delete(0, breakPositions[b]);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }

                            // The current line is closed; on a space the word starts the next
                            // line, and a word still wider than maxWidth is cut into pieces that
                            // each fit, the last piece staying as the word.
                            lines[lineCount] = line.toString();
                            lineCount++;
                            if (ch == ' ') {
                                line.setLength(0);
                                // A word wider than the line is cut character by character
                                if (measureText(word.toString()) > maxWidth) {
                                    char[] wordChars = word.toString().toCharArray();
                                    StringBuffer piece = new StringBuffer();

                                    for (int k = 0; k < wordChars.length; ++k) {
                                        if (measureText(piece.toString() + wordChars[k]) > maxWidth) {
                                            lines[lineCount] = piece.toString();
                                            lineCount++;
                                            piece.setLength(0);
                                        }

                                        piece.append(wordChars[k]);
                                    }

                                    if (piece.length() > 0) {
                                        word = piece;
                                    }
                                }
                            } else if (ch == '\n') {
                                // On a newline the overflowing word gets a line of its own.
                                lines[lineCount] = word.toString();
                                lineCount++;
                            }
                        } else if (ch == '\n') {
                            // A newline with a fitting word ends the line with that word.
                            line.append(word.toString());
                            lines[lineCount] = line.toString();
                            lineCount++;
                        }

                        // A space adds the word and a space to the line, so stored lines can end
                        // with a space; a newline starts an empty line.
                        if (ch == ' ') {
                            line.append(word.toString());
                            line.append(' ');
                        } else if (ch == '\n') {
                            line.setLength(0);
                        }

                        word.setLength(0);
                        if (breakCount > 0) {
                            for (int k = 0; k < 5; ++k) {
                                breakPositions[k] = 0;
                                breakChars[k] = ' ';
                            }

                            breakCount = 0;
                        }
                        break;
                    }
                    case '-':
                        word.append(ch);
                        // A hyphen is a break point unless it follows a space or the letter 'I';
                        // it stays part of the word either way.
                        if (i > 0 && chars[i - 1] != ' ' && chars[i - 1] != 'I') {
                            breakPositions[breakCount] = word.length();
                            breakChars[breakCount] = ch;
                            ++breakCount;
                        }
                        break;
                    case '\u0082':
                    case '\u00ad':
                    case '\u200b':
                        // Zero-width marks are not added to the word; they only record a break
                        // point.
                        breakPositions[breakCount] = word.length();
                        breakChars[breakCount] = ch;
                        ++breakCount;
                        break;
                    // A non-breaking space falls through as a space inside the word, so it does
                    // not end the word.
                    case '\u00a0':
                        ch = ' ';
                    default:
                        word.append(ch);
                        break;
                }

                // lines grows to lineCount + 20 whenever fewer than three free slots remain.
                if (lineCount + 2 >= lines.length) {
                    String[] grown = new String[lineCount + 20];
                    System.arraycopy(lines, 0, grown, 0, lineCount);
                    lines = grown;
                }
            }

            // Whatever is left forms the last line unless it is only whitespace.
            line.append(word.toString());
            if (line.toString().trim().length() > 0) {
                lines[lineCount] = line.toString();
                ++lineCount;
            }

            // The result is trimmed to the lines actually filled.
            String[] result = new String[lineCount];
            System.arraycopy(lines, 0, result, 0, lineCount);
            return result;
        }
        return null;
    }
}
