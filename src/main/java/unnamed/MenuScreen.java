/*
 * Builds, draws and drives the game's menu and text screens from static state. buildScreen runs
 * for the current screenState: when layoutPending is set it lays out header, body, item list and
 * text page through setBounds, setHeaderLines, setBodyLines, setTextLines, addItem and
 * layoutItems, then it sets soft key labels and appends key bindings to the commandKeys,
 * commandActions and commandArgs tables. handleKey looks a key up in those tables and passes the
 * bound action to handleItemKey, which moves the cursor or page, requests a screen, or passes
 * other codes to dispatchCommand. paint reads the same layout and writes back lastVisibleLine,
 * textAtEnd and autoScrollDone for the key handlers and the next build.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens: scrolling item lists, word-wrapped text pages, soft key labels
 * and the key bindings that drive them.
 */
public final class MenuScreen {
    // Current screen
    public static int screenState;
    /**
     * layoutItems clears this once a layout is finished, and while it is set paint fills the whole
     * screen itself instead of calling clearArea.
     */
    public static boolean layoutPending; // trigger full layout

    /**
     * Index of the last item paint managed to fit, written on every item-list paint; scrollDown
     * compares cursorLine with it to decide whether to shift the window, so it only reflects the
     * current list after that list has been painted once.
     */
    private static int lastVisibleLine;

    // Content regions
    private static int left;
    /**
     * Top edge given to setBounds; setHeaderLines places headerY here, and setBodyLines falls back
     * to it when no header has set bodyY.
     */
    private static int top;
    /**
     * Wrap width for header, body, text and item labels, and also the width of the cursor
     * highlight bar.
     */
    private static int width;
    /**
     * Holds the height passed to setBounds but is used as a bottom coordinate: layoutItems
     * subtracts from it directly and setBodyLines centres text against it.
     */
    private static int bottom;
    /**
     * Wrapped header height plus a 2-pixel gap; zero when the screen has no header.
     */
    private static int headerHeight;
    private static int bodyHeight;
    /**
     * x + width / 2, the anchor for every centred header, body, item and text line.
     */
    private static int centerX;

    /**
     * setBounds leaves it at 0 because its clearAll runs last; setHeaderLines and setBodyLines
     * move it below their text, and paint starts the item list or text page here.
     */
    private static int contentY; // Current Y position where content can be added
    private static String[] headerLines;
    private static String[] bodyLines;
    /**
     * Per-item action codes, stored through a short cast; null on screens without items, which
     * makes the activate action 3 do nothing there.
     */
    public static int[] itemActions;

    public static int[] itemArgs;
    /**
     * Number of items added since the last clearAll; at most 30 fit before layoutItems trims the
     * arrays to this length.
     */
    private static int itemCount;

    /**
     * Index of the selected item, not of a wrapped line; activation uses it to index itemActions
     * and itemArgs.
     */
    public static int cursorLine;
    /**
     * Item index that paint starts drawing the list from.
     */
    public static int firstVisibleLine;
    /**
     * How many wrapped lines fit in the list area, computed by layoutItems; paint stops before an
     * item whose lines would pass this count.
     */
    private static int visibleLineCount;
    /**
     * lineOffsets[i] is the first entry of itemTextLines for item i and lineOffsets[i + 1] is one
     * past its last, so the array holds one more entry than there are items.
     */
    private static int[] lineOffsets;
    /**
     * Chooses centred or left-aligned drawing for body lines; clearAll turns it back on.
     */
    private static boolean centerAligned;
    private static int headerY;
    /**
     * Top of the body text; it stays 0 until setHeaderLines or setBodyLines sets it, and
     * setBodyLines reads 0 as "no header".
     */
    private static int bodyY;
    /**
     * String id shown as the left soft key label through GameCanvas.readString; a negative value
     * hides the label.
     */
    public static byte leftSoftKey;
    /**
     * String id for the right soft key label, hidden when negative, as for leftSoftKey.
     */
    public static byte rightSoftKey;

    /**
     * Index of the first text-page line drawn; page-scroll actions 5 and 6 move it one line at a
     * time.
     */
    private static short textScroll;
    /**
     * Wrapped text of the current text page; the text-page branch of paint reads it without a null
     * check, and every screen drawn by that branch sets it during layout.
     */
    private static String[] textLines;

    /**
     * Number of items in the list, set by layoutItems only when the screen has items; clearAll
     * does not reset it.
     */
    private static int lineCount;

    /**
     * Strip with the up arrow in its left half and the down arrow in its right half, as drawArrows
     * clips it.
     */
    public static Image arrowImage;
    public static byte arrowWidth;

    public static byte arrowHeight;

    /**
     * Set by paint when the final text line was drawn; it blocks pageScrollDown and hides the down
     * arrow.
     */
    private static boolean textAtEnd;
    private static boolean textCentered;

    /**
     * Recomputed by each paint as the screen height minus the arrow strip and 2 pixels; the
     * auto-scroll layout in buildScreen reads the value left by the latest paint.
     */
    private static int bottomY;

    /**
     * Private and never assigned in this class, so the branches it guards in buildScreen,
     * handleItemKey and drawSoftKey do not run.
     */
    private static boolean msk; // alternate layout variant, always off

    /**
     * Fixed once when the class initialises, from GameCanvas.screenWidth at that moment; a
     * 176-pixel-wide screen gives 166.
     */
    private static final int menuWidth = GameCanvas.screenWidth - 10;
    /**
     * Also fixed at class initialisation: a 208-pixel-high screen with a 12-pixel font gives 208 -
     * 22 = 186.
     */
    private static final int menuHeight = GameCanvas.screenHeight - (10 + GameCanvas.fontHeight) - 0;
    /**
     * All item labels wrapped together by wrapItems; lineOffsets maps each item to its slice of
     * this array.
     */
    private static String[] itemTextLines;
    /**
     * Item indexes returned by addItem for labels that buildScreen later rewrites with setItem,
     * such as the sound and difficulty entries.
     */
    public static int[] itemIndexes = new int[10];
    /**
     * Each of these three flags asks the end of buildScreen to append a fixed set of default
     * bindings once; the flag is then cleared.
     */
    public static boolean selectCommandsPending;
    public static boolean mainCommandsPending;
    public static boolean pageCommandsPending;
    private static String[] itemLabels;
    /**
     * Number of filled slots; addCommand stops at 32 and clearCommands resets it to 0.
     */
    public static int commandCount;
    /**
     * Key code per slot; clearCommands zeroes unused slots, and the value 127 matches any key in
     * handleKey.
     */
    public static int[] commandKeys;
    public static int[] commandActions;
    public static int[] commandArgs;
    /**
     * Set by paint once the last line of an auto-scrolling page has moved above contentY;
     * buildScreen then leaves through action 136.
     */
    private static boolean autoScrollDone = false;
    /**
     * Pixel shift of the auto-scrolling text; layout starts it at bottomY - contentY so the first
     * line begins at bottomY, and each buildScreen call lowers it by 2.
     */
    private static int autoScrollOffset;
    /**
     * Screen requested through setPendingScreen; -1 before any request.
     */
    public static int pendingScreen = -1;
    /**
     * Passed to setBounds as its center flag and set back to true at the end of every buildScreen
     * call.
     */
    public static boolean wrapFlag = true;
    /**
     * Counted up in the msk block of buildScreen each time deadlineMillis passes.
     */
    public static int timeoutCount;
    /**
     * Scroll counter moved by the item actions: scrollUp lowers it while it is positive,
     * scrollDown raises it while it is below -1 and the text is not at its end; screen 11 sets it
     * to 0 on layout.
     */
    public static int scrollCooldown;
    /**
     * Action 114 on screen 9 passes this buffer's text to GameCanvas.lookupIndex.
     */
    public static StringBuffer keyBuffer = new StringBuffer(10);
    public static StringBuffer secondaryBuffer = new StringBuffer(10);
    /**
     * Counts down in the msk block; at 0 or below it restarts at 8 and flips blinkOn, so blinkOn
     * toggles every 8 buildScreen calls there.
     */
    public static int blinkCounter = -1;
    public static boolean blinkOn = true;
    /**
     * Absolute System.currentTimeMillis deadline checked in the msk block; -1 means none, and it
     * returns to -1 once it fires.
     */
    public static long deadlineMillis = -1;

    /**
     * The 32-slot command tables are allocated only when missing, so existing bindings survive a
     * new instance; the arrow strip is loaded and the screen given by action is requested.
     */
    public MenuScreen(byte action) {
        if (commandKeys == null) {
            commandKeys = new int[32];
            commandActions = new int[32];
            commandArgs = new int[32];
            commandCount = 0;
        }
        arrowImage = ResourceLoader.loadImage("menuArrows.png");
        // Without the image the arrow size keeps its previous value, 0 if never set, and layout
        // then reserves only the 2-pixel gap.
        if (arrowImage != null) {
            // Sizes are stored as bytes, so they wrap for an image wider or taller than 127
            // pixels.
            arrowWidth = (byte) arrowImage.getWidth();
            arrowHeight = (byte) arrowImage.getHeight();
        }
        GameCanvas.clearKeys();
        GameCanvas.loadText();
        setPendingScreen(action);
    }

    /**
     * Only records the request and raises GameCanvas.pendingScreenChange; it does not change
     * screenState itself.
     */
    public static final void setPendingScreen(int action) {
        GameCanvas.pendingScreenChange = true;
        pendingScreen = action;
    }

    public static final void requestScreen(int action) {
        setPendingScreen(action);
    }

    /**
     * Scans all 32 slots, not just the first commandCount, and runs only the first slot whose key
     * matches or holds the 127 wildcard, so an earlier binding wins over a later one for the same
     * key; returns false when nothing matches or the tables were released.
     */
    public static final boolean handleKey(int key) {
        boolean handled = false;
        if (commandKeys != null) {
            // Key 32 is caught before the table scan and always reports handled, whatever is bound
            // to it.
            if (key == 32) {
                logBlank();
                keyBuffer.toString();
                return true;
            }
            // 127 binds a command to any key
            for (int i = 0; i < commandKeys.length && !handled; i++) {
                // A key of 0 also matches any zeroed, unused slot, whose action 0 does nothing but
                // still counts as handled.
                if (key == commandKeys[i] || commandKeys[i] == 127) {
                    handled = true;
                    handleItemKey(key, commandActions[i], commandArgs[i]);
                }
            }
        }
        return handled;
    }

    /**
     * Afterwards handleKey returns false for every key; the constructor allocates new tables the
     * next time it runs.
     */
    public static final void releaseResources() {
        commandArgs = null;
        commandActions = null;
        commandKeys = null;
        arrowImage = null;
    }

    /**
     * Drops the menu content and hands control to GameCanvas game state 6.
     */
    public static final void reset() {
        clearAll();
        GameCanvas.gameState = 6;
    }

    /**
     * All 32 slots are zeroed, not just the used ones, because handleKey scans the full length.
     */
    public static final void clearCommands() {
        commandCount = 0;
        for (int i = 0; i < 32; i++) {
            commandKeys[i] = 0;
            commandActions[i] = 0;
            commandArgs[i] = 0;
        }
    }

    /**
     * msk stays off, so this returns menuWidth, the value fixed at class initialisation, rather
     * than one from the current screen size.
     */
    private static int getWidth() {
        if (msk) {
            return GameCanvas.screenWidth - 10;
        }
        return menuWidth;
    }

    private static int getHeight() {
        if (msk) {
            return GameCanvas.screenHeight - (10 + GameCanvas.fontHeight);
        }
        return menuHeight;
    }

    /**
     * Shows the up arrow, the down arrow or both, centred at the bottom, by moving a clip window
     * over the strip. With a 176-pixel screen and a 20-pixel strip: both arrows clip x 78 to 98;
     * down only clips x 83 to 93 and draws the image at 73, exposing its right half; up only clips
     * the same window and draws at 83, exposing its left half. The clip is left narrowed, and
     * nothing is drawn when neither flag is set.
     */
    private static final void drawArrows(Graphics graphics,
            boolean down,
            boolean up) {
        int arrowX = (GameCanvas.screenWidth - arrowWidth) >> 1;
        int arrowY = GameCanvas.screenHeight - (arrowHeight + 2);
        if (up && down) {
            graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
        } else if (!up) {
            if (down) {
                int half = (GameCanvas.screenWidth >> 1) - (arrowWidth >> 2);
                graphics.setClip(half, arrowY, arrowWidth >> 1, arrowHeight);
                arrowX = half - (arrowWidth >> 1);
            }
        } else {
            arrowX = (GameCanvas.screenWidth >> 1) - (arrowWidth >> 2);
            graphics.setClip(arrowX, arrowY, arrowWidth >> 1, arrowHeight);
        }
        if (up || down) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(arrowImage, arrowX, arrowY, 20);
        }
    }

    /**
     * Handles the action codes of 100 and above that handleItemKey passes on; unknown codes, and
     * 114 outside screen 9, are ignored.
     */
    private static final void dispatchCommand(int action, int arg) {
        switch (action) {
            case 101:
            case 102: // sound on / off, then leave the menu
                // Both codes first switch sound on, 102 then switches it off again; the choice is
                // saved and the menu is left for game state 0.
                GameCanvas.soundOn = true;
                if (action == 102) {
                    GameCanvas.soundOn = false;
                }
                GameCanvas.saveGameData();
                clearAll();
                GameCanvas.gameState = 0;
                return;
            case 110:
                GameCanvas.quitStage();
                return;
            case 112: // select language
                // Data is cleared and text reloaded only when the language actually changes, so
                // picking the current one just moves on.
                if (GameCanvas.language != arg) {
                    GameCanvas.clearData();
                    GameCanvas.language = arg;
                    GameCanvas.loadText();
                    GameCanvas.saveGameData();
                }
                // During start-up the next screen is 19, otherwise screen 5.
                if (!GameCanvas.startupPending) {
                    setPendingScreen(5);
                    return;
                }
                setPendingScreen(19);
                return;
            case 114:
                // Only on screen 9 does action 114 act: it passes keyBuffer's text and
                // GameCanvas.bankedScore to lookupIndex and then requests screen 11.
                if (screenState == 9) {
                    GameCanvas.lookupIndex(keyBuffer.toString(), GameCanvas.bankedScore);
                    setPendingScreen(11);
                    return;
                }
                break;
            case 120:
                // With no selected stage a new game starts at once; otherwise screen 8 asks for
                // confirmation first.
                if (GameCanvas.selectedStage == -1) {
                    GameCanvas.newGame();
                    return;
                }
                setPendingScreen(8);
                return;
            case 121:
                GameCanvas.restartStage();
                return;
            case 123: // cycle difficulty
                GameCanvas.difficulty++;
                // The top difficulty is 2 after the game is completed and 1 before. Before
                // completion 0 goes to 1, then 2 exceeds 1 and resets to 0; after completion 0, 1,
                // 2, then 3 resets to 0.
                if (GameCanvas.gameCompleted && GameCanvas.difficulty > 2 || GameCanvas.difficulty > 1 && !GameCanvas.gameCompleted) {
                    GameCanvas.difficulty = 0;
                }
                GameCanvas.saveGameData();
                return;
            case 124: // toggle sound
                GameCanvas.soundOn = !GameCanvas.soundOn;
                GameCanvas.saveGameData();
                // Plays sound 3 when switching on and stops all sounds when switching off.
                if (GameCanvas.soundOn) {
                    SoundManager.play(3);
                } else {
                    SoundManager.stopAll();
                }
                return;
            case 130:
                // Level-select items carry level numbers from 1 upward as arg, narrowed to a byte
                // here.
                GameCanvas.startGame((byte) arg);
                return;
            case 131:
                // Resuming clears keys and menu content, sets game state 5, sets lastPlayFrameTime
                // to now and copies savedStateTicks back into stateTicks.
                GameCanvas.clearKeys();
                clearAll();
                GameCanvas.gameState = 5;
                GameCanvas.lastPlayFrameTime = System.currentTimeMillis();
                GameCanvas.stateTicks = GameCanvas.savedStateTicks;
                return;
            case 133:
                GameCanvas.requestExit();
                return;
            case 135:
                GameCanvas.newGame();
                return;
            case 136:
                GameCanvas.startMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Runs one bound action: codes 1 to 7 and 134 are handled here, code 3 re-enters with the
     * selected item's own action and argument, and any other code goes to dispatchCommand.
     */
    private static final void handleItemKey(int key, int action, int arg) {
        switch (action) {
            case 0:
                break;
            case 1: // scrollUp
                // At the top the cursor wraps to the last item and the window jumps so the last
                // visibleLineCount items show, clamped at 0; 12 items with 7 visible lines give
                // firstVisibleLine 5.
                if (cursorLine <= 0) {
                    cursorLine = lineCount - 1;
                    firstVisibleLine = lineCount - visibleLineCount;
                    if (firstVisibleLine < 0) {
                        firstVisibleLine = 0;
                    }
                } else {
                    cursorLine--;
                    // Moving above the window shifts it up by one item.
                    if (cursorLine < firstVisibleLine) {
                        firstVisibleLine--;
                    }
                }
                if (scrollCooldown > 0) {
                    scrollCooldown--;
                    return;
                }
                break;
            case 2: // scrollDown
                // lastVisibleLine comes from the last paint, so the window shifts down one item
                // only when the cursor leaves the part that was actually drawn.
                if (cursorLine < lineCount - 1) {
                    cursorLine++;
                    if (cursorLine > lastVisibleLine) {
                        firstVisibleLine++;
                    }
                } else {
                    // Past the last item the cursor wraps to item 0; lastVisibleLine is set to
                    // visibleLineCount until the next paint writes the real value.
                    cursorLine = 0;
                    firstVisibleLine = 0;
                    lastVisibleLine = firstVisibleLine + visibleLineCount;
                }
                if (!textAtEnd && scrollCooldown < -1) {
                    scrollCooldown++;
                    return;
                }
                break;
            case 3: // activate the selected item
                // Text pages have no itemActions, so activation does nothing there; on lists
                // cursorLine picks the item's action and argument.
                if (itemActions != null) {
                    handleItemKey(key, itemActions[cursorLine], itemArgs[cursorLine]);
                    return;
                }
                break;
            case 4:
                setPendingScreen(arg);
                return;
            case 5: // pageScrollDown
                // Stops once paint reports the final line drawn, and never moves the first shown
                // line past the last one.
                if (!textAtEnd && textScroll < textLines.length - 1) {
                    textScroll++;
                    return;
                }
                break;
            case 6: // pageScrollUp
                if (textScroll > 0) {
                    textScroll--;
                    return;
                }
                break;
            case 7: // setGameState
                clearAll();
                GameCanvas.gameState = arg;
                return;
            case 134:
                // msk stays off, so only the keyBuffer branch runs.
                if (!msk) {
                    logBlank();
                    keyBuffer.toString();
                    return;
                }
                logBlank();
                secondaryBuffer.toString();
                return;
            default:
                dispatchCommand(action, arg);
                break;
        }
    }

    /**
     * Finishes a layout: wraps the item labels, works out how many wrapped lines fit under the
     * header and body and above the arrow strip, and trims the item arrays to their used length.
     */
    private static void layoutItems() {
        layoutPending = false;
        wrapItems();
        // Example: bottom 186, arrows 8 high, a 16-pixel header and no body leave 186 - 10 - 16 =
        // 160 pixels; with a 12-pixel font, 160 / 16 gives 10 lines.
        visibleLineCount = bottom - (arrowHeight + 2);
        if (headerLines != null) {
            visibleLineCount -= headerHeight;
        }
        if (bodyLines != null) {
            visibleLineCount -= bodyHeight;
        }
        visibleLineCount /= GameCanvas.fontHeight + 4;
        // Only lists are trimmed; screens without items keep itemActions null and the previous
        // lineCount.
        if (itemActions != null) {
            int[] actions = itemActions;
            itemActions = new int[itemCount];
            System.arraycopy(actions, 0, itemActions, 0, itemCount);
            int[] args = itemArgs;
            itemArgs = new int[itemCount];
            System.arraycopy(args, 0, itemArgs, 0, itemCount);
            int[] offsets = lineOffsets;
            // lineOffsets keeps itemCount + 1 entries so the end of the last item stays available
            // to paint and wrapItems.
            lineOffsets = new int[itemCount + 1];
            System.arraycopy(offsets, 0, lineOffsets, 0, itemCount + 1);
            lineCount = itemCount;
        }
    }

    /**
     * The layout part of each case is guarded by layoutPending, while soft keys, key bindings and
     * live values such as the sound and difficulty labels or the countdown are refreshed on every
     * call. Bindings added inside the switch come before the defaults appended at the end, so
     * handleKey prefers them for a shared key.
     */
    public static final void buildScreen() {
        // Soft key labels stay hidden unless the case sets them.
        leftSoftKey = -1;
        rightSoftKey = -1;
        switch (screenState) {
            case 1: {
                // The sound label is rebuilt on every call and written back with setItem, so it
                // follows soundOn after action 124 toggles it.
                String[] soundArgs = new String[1];
                int soundKey = GameCanvas.soundOn ? 6 : 7;
                soundArgs[0] = GameCanvas.readString(soundKey);
                if (layoutPending) {
                    // setBounds comes first because its clearAll wipes the previous header, body,
                    // items and text.
                    setBounds(5, 5, getWidth(), getHeight(), false);
                    setHeaderLines(GameCanvas.readString(1), null);
                    addItem(GameCanvas.readString(2), 131, -1);
                    itemIndexes[0] = addItem(GameCanvas.readString(4), 124, -1, soundArgs);
                    addItem(GameCanvas.readString(5), 4, 21);
                    layoutItems();
                }
                setItem(itemIndexes[0], GameCanvas.readString(4), soundArgs, 124, -1);
                leftSoftKey = 8;
                rightSoftKey = 9;
                mainCommandsPending = true;
                selectCommandsPending = true;
                // Key 7 runs the same action 131 as the first item.
                addCommand(7, 131);
                break;
            }
            case 2: // Language select
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(23), null);
                    addItem(GameCanvas.readString(24), 112, 1);
                    addItem(GameCanvas.readString(25), 112, 2);
                    addItem(GameCanvas.readString(26), 112, 3);
                    addItem(GameCanvas.readString(27), 112, 4);
                    addItem(GameCanvas.readString(28), 112, 5);
                    layoutItems();
                }
                leftSoftKey = 8;
                // During start-up there is no back binding or right label, so a language has to be
                // picked from the list.
                if (!GameCanvas.startupPending) {
                    rightSoftKey = 9;
                    addCommand(7, 4, 5);
                }
                mainCommandsPending = true;
                selectCommandsPending = true;
                break;
            case 3:
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(22), null);
                    addItem(GameCanvas.readString(32), 4, 4);
                    addItem(GameCanvas.readString(39), 4, 5);
                    addItem(GameCanvas.readString(42), 4, 6);
                    addItem(GameCanvas.readString(60), 4, 7);
                    layoutItems();
                }
                leftSoftKey = 8;
                // The right label uses string 60, the same string as the exit screen's header, and
                // key 7 opens that exit screen.
                rightSoftKey = 60;
                mainCommandsPending = true;
                selectCommandsPending = true;
                addCommand(7, 4, 7);
                break;
            case 4:
                if (layoutPending) {
                    // Progress is restored before the items are built, because whether the action
                    // 121 item appears depends on GameCanvas.selectedStage.
                    GameCanvas.restoreProgress();
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(32), null);
                    addItem(GameCanvas.readString(48), 120, -1);
                    if (GameCanvas.selectedStage != -1) {
                        addItem(GameCanvas.readString(49), 121, -1);
                    }
                    addItem(GameCanvas.readString(37), 4, 10);
                    layoutItems();
                }
                leftSoftKey = 8;
                rightSoftKey = 9;
                mainCommandsPending = true;
                selectCommandsPending = true;
                addCommand(7, 4, 3);
                break;
            case 5: {
                String[] optionArgs = new String[1];
                // Difficulty labels are consecutive strings from id 34, one per difficulty value.
                optionArgs[0] = GameCanvas.readString(34 + GameCanvas.difficulty);
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(39), null);
                    // optionArgs is reused for the sound item below; the label is formatted when
                    // addItem is called, before the array is overwritten.
                    itemIndexes[0] = addItem(GameCanvas.readString(33), 123, -1, optionArgs);
                    int key = GameCanvas.soundOn ? 6 : 7;
                    optionArgs[0] = GameCanvas.readString(key);
                    itemIndexes[1] = addItem(GameCanvas.readString(4), 124, -1, optionArgs);
                    addItem(GameCanvas.readString(23), 4, 2);
                    layoutItems();
                } else {
                    // Without a new layout only the two changing labels are rewritten, and each
                    // setItem call rewraps all items.
                    setItem(itemIndexes[0], GameCanvas.readString(33), optionArgs, 123, -1);
                    int key = GameCanvas.soundOn ? 6 : 7;
                    optionArgs[0] = GameCanvas.readString(key);
                    setItem(itemIndexes[1], GameCanvas.readString(4), optionArgs, 124, -1);
                }
                leftSoftKey = 8;
                rightSoftKey = 9;
                mainCommandsPending = true;
                selectCommandsPending = true;
                addCommand(7, 4, 3);
                break;
            }
            case 6:
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(42), null);
                    addItem(GameCanvas.readString(43), 4, 12);
                    addItem(GameCanvas.readString(44), 4, 13);
                    addItem(GameCanvas.readString(45), 4, 14);
                    addItem(GameCanvas.readString(46), 4, 15);
                    layoutItems();
                }
                leftSoftKey = 8;
                rightSoftKey = 9;
                mainCommandsPending = true;
                selectCommandsPending = true;
                if (msk) {
                    addCommand(7, 4, 1);
                    break;
                }
                addCommand(7, 4, 3);
                break;
            case 7: // Exit confirmation
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(60), null);
                    // The question text is centred vertically between the header and the bottom of
                    // the area.
                    setBodyLines(GameCanvas.readString(17), null, true, true);
                    layoutItems();
                }
                leftSoftKey = 18;
                rightSoftKey = 19;
                // Key 6 confirms through action 133 and key 7 returns to screen 3.
                addCommand(6, 133, -1);
                addCommand(7, 4, 3);
                break;
            case 8: // New game confirmation
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(17), null);
                    setBodyLines(GameCanvas.readString(63), null, true, true);
                    layoutItems();
                }
                leftSoftKey = 18;
                rightSoftKey = 19;
                addCommand(6, 135, -1);
                addCommand(7, 4, 4);
                break;
            case 10: // Level select
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(37), null);
                    String[] fmt = new String[1];
                    // One item per level from 1 to GameCanvas.maxLevel, each formatted with its
                    // number; the item arrays hold 30, so maxLevel has to stay within that.
                    for (int i = 0; i < GameCanvas.maxLevel; i++) {
                        fmt[0] = "" + (i + 1);
                        addItem(GameCanvas.readString(13), 130, i + 1, fmt);
                    }
                    layoutItems();
                }
                leftSoftKey = 8;
                rightSoftKey = 9;
                mainCommandsPending = true;
                selectCommandsPending = true;
                addCommand(7, 4, 4);
                break;
            case 11:
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(38), null);
                    scrollCooldown = 0;
                    layoutItems();
                }
                leftSoftKey = -1;
                rightSoftKey = 9;
                addCommand(7, 4, 3);
                mainCommandsPending = true;
                break;
            case 12:
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(43), null);
                    setTextLines(GameCanvas.readString(50), null, false);
                    layoutItems();
                }
                leftSoftKey = -1;
                rightSoftKey = 9;
                pageCommandsPending = true;
                // Key 7 returns from each help page to screen 6.
                addCommand(7, 4, 6);
                break;
            case 13:
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(44), null);
                    String[] helpArgs = new String[1];
                    helpArgs[0] = GameCanvas.readString(52);
                    int textId = msk ? -1 : 51;
                    setTextLines(GameCanvas.readString(textId), helpArgs, false);
                    layoutItems();
                }
                leftSoftKey = -1;
                rightSoftKey = 9;
                pageCommandsPending = true;
                addCommand(7, 4, 6);
                break;
            case 14:
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(45), null);
                    setTextLines(GameCanvas.readString(54), null, false);
                    layoutItems();
                }
                leftSoftKey = -1;
                rightSoftKey = 9;
                pageCommandsPending = true;
                addCommand(7, 4, 6);
                break;
            case 15: // About info
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(46), null);
                    String[] aboutArgs = {GameCanvas.appName, GameCanvas.appVersion, "\n"};
                    setTextLines(GameCanvas.readString(47) + "\n\n" + GameCanvas.readString(55), aboutArgs, false);
                    layoutItems();
                }
                leftSoftKey = -1;
                rightSoftKey = 9;
                pageCommandsPending = true;
                addCommand(7, 4, 6);
                break;
            case 16:
            case 17: // auto-scrolling text pages
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), false);
                    int textId;
                    if (screenState == 16) {
                        setHeaderLines(GameCanvas.readString(56), null);
                        textId = 57;
                    } else {
                        setHeaderLines(GameCanvas.readString(16), null);
                        textId = 58;
                    }
                    setTextLines(GameCanvas.readString(textId), null, false);
                    layoutItems();
                    // Starting at bottomY - contentY puts the first line at bottomY, so the text
                    // enters from the bottom of the area and climbs from there.
                    autoScrollOffset = bottomY - contentY;
                    autoScrollDone = false;
                }
                // Moves the text up 2 pixels per call, whether or not a layout just ran.
                autoScrollOffset -= 2;
                leftSoftKey = 8;
                addCommand(6, 136);
                // Once paint has seen the last line pass above contentY, the menu is opened
                // through action 136 without waiting for a key.
                if (autoScrollDone) {
                    dispatchCommand(136, -1);
                    return;
                }
                break;
            case 19: {
                String[] promptArgs = new String[2];
                if (layoutPending) {
                    // The 10-second countdown is started only on layout; GameCanvas.timers[0]
                    // counts milliseconds.
                    GameCanvas.timers[0] = 10000;
                }
                // Rounds up to whole seconds: 9001 ms shows 10, 1000 shows 1, and 0 shows 0.
                int seconds = (GameCanvas.timers[0] + 999) / 1000;
                int soundKey = GameCanvas.soundOn ? 6 : 7;
                promptArgs[0] = GameCanvas.readString(soundKey);
                promptArgs[1] = Integer.toString(seconds);
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(29), null);
                    setBodyLines(GameCanvas.readString(30), promptArgs, true, false);
                    setTextLines(GameCanvas.readString(68), null, true);
                    layoutItems();
                }
                // When the countdown reaches 0 the prompt is left for game state 0 without a
                // choice being made.
                if (GameCanvas.timers[0] == 0) {
                    GameCanvas.gameState = 0;
                }
                // The body is rewrapped on every call so the seconds count stays current; contentY
                // follows its new height while bodyY keeps the position from layout.
                bodyLines = GameCanvas.wrapText(GameCanvas.readString(30), width, promptArgs);
                bodyHeight = (GameCanvas.fontHeight + 2) * bodyLines.length;
                contentY = bodyY + bodyHeight + 8;
                centerAligned = true;
                leftSoftKey = 18;
                rightSoftKey = 19;
                // Key 6 runs action 101 and key 7 action 102; both set sound, save, and leave for
                // game state 0.
                addCommand(6, 101);
                addCommand(7, 102);
                pageCommandsPending = true;
                break;
            }
            case 21:
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(17), null);
                    setBodyLines(GameCanvas.readString(21), null, true, true);
                    layoutItems();
                }
                leftSoftKey = 18;
                rightSoftKey = 19;
                addCommand(6, 110, -1);
                addCommand(7, 4, 1);
                break;
            case 22: {
                if (layoutPending) {
                    setBounds(5, 5, getWidth(), getHeight(), wrapFlag);
                    setHeaderLines(GameCanvas.readString(40), null);
                    setTextLines(GameCanvas.readString(41), null, false);
                    layoutItems();
                }
                leftSoftKey = 8;
                rightSoftKey = -1;
                pageCommandsPending = true;
                int nextScreen;
                // With a language already chosen the sound prompt comes next and its countdown is
                // preset here; otherwise the language list opens.
                if (GameCanvas.language != -1) {
                    GameCanvas.timers[0] = 10000;
                    nextScreen = 19;
                } else {
                    nextScreen = 2;
                }
                addCommand(6, 4, nextScreen);
                break;
            }
            case 100:
                // Screen 100 only acts during start-up, where it drops the menu for game state 0.
                if (GameCanvas.startupPending) {
                    clearAll();
                    GameCanvas.gameState = 0;
                }
                break;
            default:
                break;
        }
        // select with fire keys
        if (selectCommandsPending) {
            // Keys 6, 5 and 16 activate the selected item through action 3; these slots are
            // written directly, without addCommand.
            selectCommandsPending = false;
            commandKeys[commandCount] = 6;
            commandActions[commandCount] = 3;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 5;
            commandActions[commandCount] = 3;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 16;
            commandActions[commandCount] = 3;
            commandArgs[commandCount++] = 0;
        }
        // move the item cursor
        if (mainCommandsPending) {
            // Keys 1 and 13 move the cursor up, keys 2 and 19 move it down.
            mainCommandsPending = false;
            commandKeys[commandCount] = 1;
            commandActions[commandCount] = 1;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 13;
            commandActions[commandCount] = 1;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 2;
            commandActions[commandCount] = 2;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 19;
            commandActions[commandCount] = 2;
            commandArgs[commandCount++] = 0;
        }
        // scroll the text page
        if (pageCommandsPending) {
            // The same keys scroll a text page instead: 1 and 13 up a line through action 6, 2 and
            // 19 down through action 5.
            pageCommandsPending = false;
            commandKeys[commandCount] = 1;
            commandActions[commandCount] = 6;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 13;
            commandActions[commandCount] = 6;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 2;
            commandActions[commandCount] = 5;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 19;
            commandActions[commandCount] = 5;
            commandArgs[commandCount++] = 0;
        }
        // Binds keys 9 and 11 to 20 to action 134 and runs the blink and deadline timers; msk
        // stays off, so this block does not run.
        if (msk) {
            commandKeys[commandCount] = 11;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 12;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 13;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 14;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 15;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 16;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 17;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 18;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 19;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 20;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 9;
            commandActions[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            if (--blinkCounter <= 0) {
                blinkCounter = 8;
                blinkOn = !blinkOn;
            }
            if (deadlineMillis != -1 && System.currentTimeMillis() > deadlineMillis) {
                deadlineMillis = -1;
                timeoutCount++;
                blinkOn = true;
            }
        }
        // Layout reads wrapFlag only through setBounds, so resetting it here limits any other
        // value to a single build.
        wrapFlag = true;
    }

    /**
     * Clears the screen, then draws the current screen as an item list, a text page or a single
     * message. The list and page branches also record lastVisibleLine, textAtEnd and
     * autoScrollDone, which later key handling and buildScreen calls read.
     */
    public static void paint(Graphics graphics) {
        if (layoutPending) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            clearArea(graphics);
        }
        // Recomputed every frame; the auto-scroll layout in buildScreen reads it.
        bottomY = GameCanvas.screenHeight - (arrowHeight + 2);
        switch (screenState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 20:
            case 21:
            case 23: {
                if (headerLines != null) {
                    drawHeaderLines(graphics);
                }
                if (bodyLines != null) {
                    drawBodyLines(graphics);
                }
                // Draw soft key labels
                if (leftSoftKey >= 0) {
                    drawSoftKey(graphics, true);
                }
                if (rightSoftKey >= 0) {
                    drawSoftKey(graphics, false);
                }
                // Scrolling items list
                int linesUsed = 0;
                int currentY = contentY;
                if (itemTextLines != null && itemTextLines.length > 0) {
                    // Items are drawn whole from firstVisibleLine; the first one whose wrapped
                    // lines would exceed visibleLineCount ends the loop and makes the item before
                    // it the last visible one.
                    for (int i = firstVisibleLine; i < lineCount; ++i) {
                        int itemStart = lineOffsets[i];
                        int itemEnd = lineOffsets[i + 1];
                        int itemLineCount = itemEnd - itemStart;
                        if (linesUsed + itemLineCount > visibleLineCount) {
                            lastVisibleLine = i - 1;
                            break;
                        }
                        linesUsed += itemLineCount;
                        if (i == cursorLine) {
                            // The bar is lines × (fontHeight + 2) + 3 pixels high, starting 2
                            // pixels above the text: a 2-line item with a 12-pixel font gets 14 +
                            // 17 = 31 pixels.
                            int totalItemHeight = (itemLineCount - 1) * (GameCanvas.fontHeight + 2)
                                    + GameCanvas.fontHeight + 2 + 3;
                            int hlY = currentY - 2;
                            graphics.setClip(left, hlY, width, totalItemHeight + 0);
                            graphics.setColor(2250035);
                            graphics.fillRect(left, hlY, width, totalItemHeight + 0);
                        }
                        for (int j = itemStart; j < itemEnd; ++j) {
                            if (i == cursorLine) {
                                GameCanvas.measureText(itemTextLines[j]);
                            }
                            GameCanvas.drawTextCentered(graphics, itemTextLines[j], centerX, currentY);
                            // Each line advances fontHeight + 2 and each item 2 more, so items are
                            // separated by a 2-pixel gap.
                            currentY += GameCanvas.fontHeight + 2;
                        }
                        if (i == cursorLine) {
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                        // Marks the end of the list as visible for now; the break above overwrites
                        // it when a later item does not fit.
                        lastVisibleLine = lineCount - 1;
                        currentY += 2;
                    }
                    // Scroll arrows for list
                    boolean upArrow = firstVisibleLine > 0;
                    boolean downArrow = lastVisibleLine < lineCount - 1;
                    drawArrows(graphics, downArrow, upArrow);
                    return;
                }
                // A screen with no item lines draws no arrows.
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 22: {
                if (headerLines != null) {
                    drawHeaderLines(graphics);
                }
                if (bodyLines != null) {
                    drawBodyLines(graphics);
                }
                if (leftSoftKey >= 0) {
                    drawSoftKey(graphics, true);
                }
                if (rightSoftKey >= 0) {
                    drawSoftKey(graphics, false);
                }
                int startY = contentY;
                // Screens 16 and 17 shift the text by autoScrollOffset and use a lower limit;
                // paged screens start at the line given by textScroll.
                boolean autoScroll = screenState == 16 || screenState == 17;
                int lineY;
                if (!autoScroll) {
                    lineY = startY;
                } else {
                    lineY = startY + autoScrollOffset;
                }
                int line = textScroll;
                textAtEnd = false;
                boolean upArrow = line > 0;
                boolean downArrow = true;
                int limitY = bottomY - GameCanvas.fontHeight;
                if (autoScroll) {
                    limitY = GameCanvas.screenHeight - (GameCanvas.fontHeight + 2) - 5;
                }
                // Lines are placed fontHeight + 2 apart, and drawing stops before a line whose
                // bottom would reach limitY.
                while (line < textLines.length && lineY + GameCanvas.fontHeight < limitY) {
                    // lines scrolled above the content area are skipped
                    if (!autoScroll || lineY >= startY) {
                        if (textCentered) {
                            GameCanvas.drawTextCentered(graphics, textLines[line], centerX, lineY);
                        } else {
                            GameCanvas.drawText(graphics, textLines[line], left, lineY);
                        }
                    }
                    line++;
                    lineY += GameCanvas.fontHeight + 2;
                }
                // Here the loop can only have ended by running out of lines, so every line has
                // already scrolled above contentY.
                if (lineY < startY) {
                    autoScrollDone = true;
                }
                // Drawing the final line marks the page as ended, which hides the down arrow and
                // blocks action 5.
                if (line == textLines.length) {
                    textAtEnd = true;
                    downArrow = false;
                }
                // Auto-scrolling pages draw no arrows.
                if (!autoScroll) {
                    drawArrows(graphics, downArrow, upArrow);
                    return;
                }
                break;
            }
            case 24:
                clearArea(graphics);
                GameCanvas.drawTextCentered(graphics, GameCanvas.readString(10), centerX, GameCanvas.screenHeight / 2);
                // Key 16 switches straight to screen 19 by setting screenState, not through
                // setPendingScreen.
                if (GameCanvas.consumeKey(16)) {
                    screenState = 19;
                }
                break;
            default:
                break;
        }
    }

    /** Sets up the content area bounds. */
    private static void setBounds(int x, int y, int w, int h, boolean center) {
        // The clearAll at the end resets contentY to 0 and headerY to 5 and drops the previous
        // header, body, items and text, so this call opens every layout.
        left = x;
        top = y;
        width = w;
        bottom = h;
        // With x 5 and width 166, centerX is 88.
        centerX = x + (width >> 1);
        contentY = top;
        clearAll();
    }

    /**
     * Wraps the header and places the body 8 pixels below it: one line with a 12-pixel font gives
     * headerHeight 16 and bodyY 5 + 16 + 8 = 29.
     */
    private static void setHeaderLines(String text, String[] args) {
        headerLines = GameCanvas.wrapText(text, width, args);
        headerY = top;
        headerHeight = (GameCanvas.fontHeight + 2) * headerLines.length + 2;
        bodyY = headerY + headerHeight + 8;
        contentY = bodyY;
    }

    /**
     * Wraps the body and sets contentY 8 pixels below it. With vCenter, half the free space
     * between bodyY and bottom is added, since >> binds more loosely than -: bottom 186, bodyY 29
     * and two 14-pixel lines give (186 - 29 - 28) >> 1 = 64, so bodyY becomes 93.
     */
    private static void setBodyLines(String text, String[] args, boolean center, boolean vCenter) {
        bodyLines = GameCanvas.wrapText(text, width, args);
        bodyHeight = (GameCanvas.fontHeight + 2) * bodyLines.length;
        // bodyY 0 means no header was set since clearAll.
        if (bodyY == 0) {
            bodyY = top;
        }
        if (vCenter) {
            bodyY += bottom - bodyY - bodyHeight >> 1;
        }
        contentY = bodyY + bodyHeight + 8;
        centerAligned = center;
    }

    /**
     * Only wraps the text and records its alignment; paint positions the lines from contentY.
     */
    private static void setTextLines(String text, String[] args, boolean center) {
        textLines = GameCanvas.wrapText(text, width + 0, args);
        textCentered = center;
    }

    private static int addItem(String text, int action, int arg) {
        return addItem(text, action, arg, null);
    }

    /** Adds a menu item with optional format arguments. Returns item index. */
    private static int addItem(String text, int action, int arg, String[] args) {
        // The arrays are created on the first item after clearAll, with room for 30 items and 31
        // offsets.
        if (itemLabels == null) {
            itemLabels = new String[30];
            itemActions = new int[30];
            itemArgs = new int[30];
            lineOffsets = new int[31];
            itemCount = 0;
        }
        itemLabels[itemCount] = GameCanvas.formatString(text, args);
        // Actions and arguments pass through a short cast, so values outside -32768 to 32767 wrap.
        itemActions[itemCount] = (short)action;
        itemArgs[itemCount++] = (short)arg;
        return itemCount - 1;
    }

    /**
     * Replaces an existing item's label, action and argument, then rewraps all labels;
     * visibleLineCount is not recomputed.
     */
    private static void setItem(int index, String text, String[] args, int action, int arg) {
        itemLabels[index] = GameCanvas.formatString(text, args);
        itemActions[index] = (short)action;
        itemArgs[index] = (short)arg;
        wrapItems();
    }

    /**
     * Wraps all menu item labels to fit width.
     * Builds itemTextLines and lineOffsets arrays for rendering;
     * lineOffsets[i] is the first wrapped line of item i.
     */
    private static void wrapItems() {
        StringBuffer text = new StringBuffer();
        if (itemLabels != null) {
            for (int i = 0; i <= itemCount; i++) {
                String[] wrapped = GameCanvas.wrapText(text.toString(), width, null);
                // An empty prefix gets offset 0 directly.
                if (!text.toString().equals("")) {
                    lineOffsets[i] = wrapped.length;
                } else {
                    lineOffsets[i] = 0;
                }
                if (i < itemCount) {
                    text.append(itemLabels[i] + "\n");
                }
            }
            itemTextLines = GameCanvas.wrapText(text.toString(), width, null);
        }
    }

    private static void addCommand(int key, int action) {
        addCommand(key, action, 0);
    }

    /**
     * Bindings past the 32nd are dropped without notice.
     */
    private static void addCommand(int key, int action, int arg) {
        if (commandCount < 32) {
            commandKeys[commandCount] = key;
            commandActions[commandCount] = action;
            commandArgs[commandCount++] = arg;
        }
    }

    private static void logBlank() {
        System.out.println("");
    }

    /**
     * Draws the header lines centred, then a two-pixel underline as wide as the widest line just
     * below the last one, one row in the header colour and one in black; the full-screen clip is
     * restored afterwards.
     */
    private static final void drawHeaderLines(Graphics graphics) {
        int maxLineWidth = 0;
        int lineY = headerY;
        for (int i = 0; i < headerLines.length; i++) {
            GameCanvas.drawTextCentered(graphics, headerLines[i], centerX, lineY);
            int width = GameCanvas.measureText(headerLines[i]);
            if (width > maxLineWidth) {
                maxLineWidth = width;
            }
            lineY += GameCanvas.fontHeight + 2;
        }
        if (headerLines.length > 0) {
            // The bar is centred on centerX and starts one pixel left of the widest line.
            int lineX = centerX - (maxLineWidth >> 1) - 1;
            int barTop = lineY;
            graphics.setClip(0, barTop, GameCanvas.screenWidth, barTop + 3);
            graphics.setColor(16759586);
            graphics.drawLine(lineX, barTop, lineX + maxLineWidth, barTop);
            graphics.setColor(0);
            graphics.drawLine(lineX, barTop + 1, lineX + maxLineWidth, barTop + 1);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws the body lines from bodyY, fontHeight + 2 apart, centred or left-aligned according to
     * centerAligned; animTick is only the running y position.
     */
    private static final void drawBodyLines(Graphics graphics) {
        int animTick = bodyY;
        for (int j = 0; j < bodyLines.length; j++) {
            if (!centerAligned) {
                GameCanvas.drawText(graphics, bodyLines[j], left, animTick);
            } else {
                GameCanvas.drawTextCentered(
                        graphics, bodyLines[j], centerX, animTick);
            }
            animTick += GameCanvas.fontHeight + 2;
        }
    }

    /**
     * Draws the label of leftSoftKey or rightSoftKey at GameCanvas.getBottomY, subtracting the
     * Graphics translation to turn screen positions into drawing coordinates. With msk off the
     * left label sits 2 pixels in from the left edge and the right one ends at the right edge.
     * paint calls it only for a non-negative key, since the key is passed to readString.
     */
    public static final void drawSoftKey(Graphics graphics, boolean isLeft) {
        int xPos;
        int yPos;
        String label;
        if (msk) {
            if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
                int softKey = isLeft ? leftSoftKey : rightSoftKey;
                int textWidth = GameCanvas.measureText(GameCanvas.readString(softKey));
                xPos = GameCanvas.screenWidth - 2 - graphics.getTranslateX() - textWidth;
                int translateY = GameCanvas.getBottomY()
                        - graphics.getTranslateY();
                if (!isLeft) {
                    translateY = graphics.getTranslateY() + GameCanvas.getFontHeight() * 2 + 2;
                }
                yPos = translateY - 2;
                label = GameCanvas.readString(softKey);
            } else {
                int bottomY = GameCanvas.getBottomY()
                        - graphics.getTranslateY();
                xPos = 2 - graphics.getTranslateX();
                int key = isLeft ? leftSoftKey : rightSoftKey;
                if (!isLeft) {
                    int textWidth = GameCanvas.measureText(GameCanvas.readString(key));
                    xPos = GameCanvas.screenWidth - 0
                            - textWidth - graphics.getTranslateX();
                }
                label = GameCanvas.readString(key);
                yPos = bottomY - 2;
            }
        } else {
            yPos = GameCanvas.getBottomY()
                    - graphics.getTranslateY() - 0;
            xPos = 2 - graphics.getTranslateX();
            int key = isLeft ? leftSoftKey : rightSoftKey;
            if (!isLeft) {
                int textWidth = GameCanvas.measureText(GameCanvas.readString(key));
                // Right-aligns by subtracting the measured label width from the screen width.
                xPos = GameCanvas.screenWidth - textWidth

                        - graphics.getTranslateX() - 0;
            }
            label = GameCanvas.readString(key);
        }
        GameCanvas.drawText(graphics, label, xPos, yPos);
    }

    /**
     * The clip is reset to the full screen first, so an earlier narrowed clip such as the one
     * drawArrows leaves does not limit the fill.
     */
    private static void clearArea(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Resets all layout and content state for the next screen. */
    public static final void clearAll() {
        // The command tables, lineCount, visibleLineCount and the scroll and timer fields are left
        // as they are.
        headerY = 5;
        contentY = 0;
        bodyY = 0;
        // Entries of each array are set to null before the array itself is dropped.
        if (headerLines != null) {
            for (int i = 0; i < headerLines.length; i++) {
                headerLines[i] = null;
            }
            headerLines = null;
        }
        headerHeight = 0;
        if (bodyLines != null) {
            for (int i = 0; i < bodyLines.length; i++) {
                bodyLines[i] = null;
            }
            bodyLines = null;
        }
        if (itemTextLines != null) {
            for (int i = 0; i < itemTextLines.length; i++) {
                itemTextLines[i] = null;
            }
            itemTextLines = null;
        }
        if (itemLabels != null) {
            for (int i = 0; i < itemLabels.length; i++) {
                itemLabels[i] = null;
            }
            itemLabels = null;
        }
        bodyHeight = 0;
        // Body text defaults to centred until setBodyLines chooses otherwise.
        centerAligned = true;
        lineOffsets = null;
        itemActions = null;
        itemArgs = null;
        cursorLine = 0;
        firstVisibleLine = 0;
        lastVisibleLine = 0;
        itemCount = 0;
        textScroll = 0;
        textCentered = false;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
        leftSoftKey = -1;
        rightSoftKey = -1;
    }
}
