/*
 * Runs the game's menu screens and queues requests for another thread. Menu state is static:
 * screen id, cursor, scroll positions and label arrays. handleAction reads an action code and
 * either moves the cursor or scrolls itself, or passes unknown codes to handleCommand, which
 * changes GameCanvas settings, the phase or the screen. paintCurrentState clears the display and
 * picks one of four drawing routines by screenId. Each instance also keeps a request queue in four
 * parallel vectors, filled by synchronized enqueue methods that notify a waiting thread after each
 * append.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state is static and shared by every instance; only the running flag and the four request
 * vectors belong to an instance.
 */
public final class GameScreen implements Runnable {

    /**
     * Volatile because requestStop writes it before entering the monitor, so a thread reading it
     * without the lock still sees the new value.
     */
    private volatile boolean running;
    /**
     * Boxed type tags placed in requestTypes; each enqueue method appends exactly one of these for
     * its request.
     */
    private static final Integer HIGH_SCORES_TYPE;
    private static final Integer NICKNAME_LOOKUP_TYPE;
    private static final Integer INT_MESSAGE_TYPE;
    private static final Integer RECOMMEND_TYPE;
    private static final Integer TEXT_PAIR_TYPE;
    private static final Integer ADD_SCORE_TYPE;

    public static final byte[] soldierChargeStartFrames;

    public static final byte[] soldierChargeFrames;

    public static final byte[] aimShotOffsetY;

    public static final byte[] soldierAimFrames;

    public static final byte[] altThrownShotFrames;

    public static final int  ATTRIBUTE_START;
    public static final int  SHOT_SPEED;
    public static final int  ATTRIBUTE_LIMIT;
    public static final int  ATTRIBUTE_STEP;


    /**
     * Index of the top line shown from textLines; actions 5 and 6 move it by one within 0 to
     * textLines.length - 1.
     */
    private static short          firstVisibleItem;
    /**
     * Static, so sequence numbers are shared across all instances; pre-incremented on each
     * enqueue, so the first request gets 1.
     */
    private static int            requestCounter;
    private static String[]       inputLabels;
    private static String[]       entryLabels;
    private static String[]       itemLabels;
    private static String[]       textLines;
    private static String[]       footerLines;

    private static boolean        scrollLocked;
    private static boolean        layoutDirty;
    private static boolean        centerText;

    private static int[]          indexMap;
    /**
     * Paging state for item lists: cursorPos is the selected row, firstItem the first row drawn,
     * visibleItems how many fit, lastVisibleItem the last row drawn.
     */
    private static int savedValue;
    private static int itemCount;
    private static int rowCount;
    private static int lastVisibleItem;
    private static int comboCount;
    private static int coinCount;
    private static int visibleItems;

    private static int contentTop;

    private static int menuState;
    private static int footerY;
    private static int        contentBottom;
    private static int listOffset;

    public static byte softKeyHeight;

    public static StringBuffer editBuffer;

    /**
     * Set once any of screens 500, 506, 513, 516, 520 or 523 has been painted; never cleared by
     * resetState.
     */
    public static boolean firstPaintDone;

    public static StringBuffer inputBuffer;

    /**
     * Both selections are set to -1 by resetState, a value no array index can take.
     */
    public static byte primarySelection;

    public static boolean sessionActive;
    public static String altHost;

    public static byte secondarySelection;

    public static String draftText;

    /**
     * Chooses the buffer that action 134 edits: false means inputBuffer mirrored to draftText,
     * true means editBuffer mirrored to altHost.
     */
    public static boolean editingAltField;
    public static boolean overlayMode;

    /**
     * Parallel to actionArgs and indexed by cursorPos: action 3 runs itemActions[cursorPos] with
     * actionArgs[cursorPos].
     */
    public static int[] itemActions;

    public static int[] actionArgs;
    public static int bonusCount;
    public static int actionType;
    public static int firstItem;
    public static int firstRow;
    public static int textLength;
    public static int cursorPos;
    public static int caretPos;
    public static int screenId;

    public static int selectedRating;

    // Parallel request queues: type, target, payload and sequence number
    private Vector requestTypes;
    private Vector requestTargets;
    private Vector requestPayloads;
    /**
     * All four vectors grow together in every enqueue method, so index i in each describes the
     * same request.
     */
    private Vector requestIds;

    public void requestStop() {
        // The monitor is taken only to call notify, which wakes one thread waiting on this object,
        // if there is one.
        this.running = true;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Payload is the integer as decimal text, for example 42 becomes "42"; the String argument is
     * not queued.
     */
    public synchronized void enqueueIntMessage(int param0, String param1, GameScreen param2) {
        this.requestTypes.addElement(INT_MESSAGE_TYPE);
        this.requestTargets.addElement(param2);
        this.requestPayloads.addElement(Integer.toString(param0));
        this.requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    /**
     * Payload is the integer followed by "|", so 42 becomes "42|". The returned value is the
     * sequence number just given to this request, read while the lock is still held.
     */
    public synchronized int enqueueIntTextMessage(int param0, String param1, String param2, GameScreen param3) {
        this.requestTypes.addElement(ADD_SCORE_TYPE);
        this.requestTargets.addElement(param3);
        this.requestPayloads.addElement(new StringBuffer().append(String.valueOf(param0)).append("|").append("").toString());
        this.requestIds.addElement(new Integer(++requestCounter));
        this.notify();
        return requestCounter;
    }

    /**
     * Payload is "|" followed by the integer, so 7 becomes "|7"; the String argument is not
     * queued.
     */
    public synchronized void enqueueTextIntMessage(String param0, int param1, GameScreen param2) {
        this.requestTypes.addElement(HIGH_SCORES_TYPE);
        this.requestTargets.addElement(param2);
        this.requestPayloads.addElement(new StringBuffer().append("").append("|").append(String.valueOf(param1)).toString());

        this.requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    /**
     * With a second string the payload is "a|b"; when it is null the first string is queued alone,
     * without a separator.
     */
    public synchronized void enqueueTextPairMessage(String param0, String param1, GameScreen param2) {
        this.requestTypes.addElement(TEXT_PAIR_TYPE);
        this.requestTargets.addElement(param2);
        String str = param0;
        if (param1 != null) {
            str = new StringBuffer().append(param0).append("|").append(param1).toString();
        }
        this.requestPayloads.addElement(str);
        this.requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    /**
     * Clears all menu layout and selection state. Callers run it before changing GameCanvas.phase,
     * so the next screen starts from a clean state. Each label array is emptied slot by slot
     * before the reference is dropped, and layoutDirty is set so the next screen is laid out
     * again.
     */
    public static void resetState() {
        menuState = 5;
        contentTop = 0;
        footerY = 0;
        if (itemLabels != null) {
            for (int i = 0; i < itemLabels.length; i++) {
                itemLabels[i] = null;
            }
            itemLabels = null;
        }
        coinCount = 0;
        if (footerLines != null) {
            for (int i = 0; i < footerLines.length; i++) {
                footerLines[i] = null;
            }
            footerLines = null;
        }
        if (entryLabels != null) {
            for (int i = 0; i < entryLabels.length; i++) {
                entryLabels[i] = null;
            }
            entryLabels = null;
        }
        if (inputLabels != null) {
            for (int i = 0; i < inputLabels.length; i++) {
                inputLabels[i] = null;
            }
            inputLabels = null;
        }
        listOffset = 0;
        layoutDirty = true;
        indexMap = null;
        itemActions = null;
        actionArgs = null;
        cursorPos = 0;
        firstItem = 0;
        lastVisibleItem = 0;
        comboCount = 0;
        firstVisibleItem = 0;
        centerText = false;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
        primarySelection = -1;
        secondarySelection = -1;
    }

    /**
     * Queues a request with no payload; the vectors still get a null entry so all four stay the
     * same length.
     */
    public synchronized void enqueueRecommendRequest(GameScreen param0) {
        this.requestTypes.addElement(RECOMMEND_TYPE);
        this.requestTargets.addElement(param0);
        this.requestPayloads.addElement(null);
        this.requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    /**
     * Same shape as the recommend request: a null payload keeps the parallel vectors aligned.
     */
    public synchronized void enqueueNicknameLookup(GameScreen param0) {
        this.requestTypes.addElement(NICKNAME_LOOKUP_TYPE);
        this.requestTargets.addElement(param0);
        this.requestPayloads.addElement(null);
        this.requestIds.addElement(new Integer(++requestCounter));
        this.notify();
    }

    /**
     * param1 is the action code and param2 its argument. Codes 1–7 and 134 are handled here; any
     * other code goes to handleCommand with the same argument.
     */
    private static void handleAction(int param0, int param1, int param2) {
        switch (param1) {
            case 0:
                return;
            case 1:
                // On screen 505 "up" selects the first text field instead of a list row and puts
                // the caret after its last character.
                if (GameCanvas.isUnityActive() && screenId == 505) {
                    cursorPos = 0;
                    editingAltField = false;
                    textLength = inputBuffer.length();
                    caretPos = textLength;
                    break;
                } else {
                    if (cursorPos > 0) {
                        cursorPos--;
                        if (cursorPos < firstItem) {
                            firstItem--;
                        }
                    } else {
                        // Wraps from the top row to the last one and scrolls so the final page is
                        // full. With itemCount 3 and visibleItems 5, firstItem would be -2 and is
                        // clamped to 0.
                        cursorPos = itemCount - 1;
                        firstItem = itemCount - visibleItems;
                        if (firstItem < 0) {
                            firstItem = 0;
                        }
                    }
                    // firstRow moves on its own, separate from cursorPos, and stops at 0.
                    if (firstRow > 0) {
                        firstRow--;
                        break;
                    }
                    break;
                }
            case 2:
                // On screen 505 "down" selects the second field (editBuffer) with the caret at its
                // end.
                if (GameCanvas.isUnityActive() && screenId == 505) {
                    cursorPos = 1;
                    editingAltField = true;
                    textLength = editBuffer.length();
                    caretPos = textLength;
                    break;
                } else {
                    // Moving past lastVisibleItem scrolls by one row; lastVisibleItem itself is
                    // not updated here.
                    if (cursorPos < itemCount - 1) {
                        cursorPos++;
                        if (cursorPos > lastVisibleItem) {
                            firstItem++;
                        }
                    } else {
                        // Wraps from the last row to the top. lastVisibleItem becomes
                        // visibleItems, because firstItem was just set to 0.
                        cursorPos = 0;
                        firstItem = 0;
                        lastVisibleItem = firstItem + visibleItems;
                    }
                    // firstRow goes up to rowCount - 1, unless scrollLocked holds it.
                    if (!scrollLocked && firstRow < rowCount - 1) {
                        firstRow++;
                        break;
                    }
                    break;
                }
            case 3:
                // With no itemActions array, selecting does nothing.
                if (itemActions != null) {
                    // Runs the selected row's own action with its own argument, so itemActions and
                    // actionArgs must both cover cursorPos. A row whose action is 3 would dispatch
                    // again through this same case.
                    handleAction(param0, itemActions[cursorPos], actionArgs[cursorPos]);
                    break;
                }
                break;
            case 4:
                showScreen(param2);
                return;
            case 5:
                // textLines must be set before this action runs. scrollLocked stops forward
                // scrolling but not backward scrolling.
                if (!scrollLocked && firstVisibleItem < textLines.length - 1) {
                    firstVisibleItem++;
                    break;
                }
                break;
            case 6:
                if (firstVisibleItem > 0) {
                    firstVisibleItem--;
                    break;
                }
                break;
            case 7:
                // State is cleared first, so the new phase starts from a reset menu.
                resetState();
                GameCanvas.phase = param2;
                return;
            case 134:
                // Edits the active buffer, then copies its text into the matching string field, so
                // draftText or altHost always tracks the buffer after each key.
                if (!editingAltField) {
                    handleKeyInput(inputBuffer);
                    draftText = inputBuffer.toString();
                    break;
                } else {
                    handleKeyInput(editBuffer);
                    altHost = editBuffer.toString();
                    break;
                }
            default:
                handleCommand(param1, param2);
                break;
        }
    }

    private static void handleCommand(int param0, int param1) {
        switch (param0) {
            case 101:
            case 102:
                // 101 turns sound on and 102 off; sound is set on first and switched back off for
                // 102, and the choice is saved before leaving the menu.
                GameCanvas.soundEnabled = true;
                if (param0 == 102) {
                    GameCanvas.soundEnabled = false;
                }
                GameCanvas.saveData();
                // Without the isUnityActive path the game returns to phase 0; with it, the online
                // menu opens instead.
                if (!GameCanvas.isUnityActive()) {
                    resetState();
                    GameCanvas.phase = 0;
                    break;
                } else {
                    showOnlineMenu();
                    return;
                }
            case 110:
                GameCanvas.resumeGame();
                break;
            case 112:
                // The caches are cleared before language changes and strings reload, and the
                // change is saved. Selecting the current language skips all of this, but the
                // screen below is still shown.
                if (GameCanvas.language != param1) {
                    GameCanvas.clearCaches();
                    GameCanvas.language = param1;
                    GameCanvas.loadStrings();
                    GameCanvas.saveData();
                    if (GameCanvas.isUnityActive()) {
                        updateLanguage(GameCanvas.midlet, GameCanvas.languageCode);
                    }
                }
                // The return screen depends on introActive: 19 while it is set, 5 otherwise.
                if (!GameCanvas.introActive) {
                    showScreen(5);
                    return;
                } else {
                    showScreen(19);
                    return;
                }
            case 113:
            case 116:
                break;
            case 114:
                // On screen 9 the text typed so far is saved as a score for the current subLevel,
                // then screen 11 opens. On screen 505 this command moves to 506. Elsewhere it does
                // nothing.
                if (screenId != 9) {
                    if (GameCanvas.isUnityActive() && screenId == 505) {
                        showScreen(506);
                        break;
                    }
                } else {
                    GameCanvas.insertScore(inputBuffer.toString(), GameCanvas.subLevel);
                    showScreen(11);
                    break;
                }
                break;
            case 120:
                // A stage of -1 restarts from the checkpoint directly; any other stage opens
                // screen 8 first.
                if (GameCanvas.stage == -1) {
                    GameCanvas.startFromCheckpoint();
                } else {
                    showScreen(8);
                }
                return;
            case 121:
                GameCanvas.startNewGame();
                break;
            case 123:
                // Cycles the save slot: 0–2 when runEnded is set, 0–1 otherwise. For example, with
                // runEnded false, slot 1 becomes 2, which is over 1, so it wraps to 0.
                GameCanvas.saveSlot++;
                if ((GameCanvas.runEnded && GameCanvas.saveSlot > 2)
                        || (GameCanvas.saveSlot > 1 && !GameCanvas.runEnded)) {
                    GameCanvas.saveSlot = 0;
                }
                GameCanvas.saveData();
                break;
            case 124:
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                GameCanvas.saveData();
                // Music follows the new setting at once: stopped when off, track 3 started when
                // on.
                if (!GameCanvas.soundEnabled) {
                    GameCanvas.stopMusic();
                    break;
                } else {
                    GameCanvas.playMusic(3);
                    break;
                }
            case 130:
                // The argument is cast to byte, so only values from -128 to 127 keep their value.
                GameCanvas.startLevel((byte) param1);
                break;
            case 131:
                GameCanvas.clearFlags();
                resetState();
                GameCanvas.phase = 5;
                System.currentTimeMillis();
                // tickCount is restored from savedTick after phase 5 is set.
                GameCanvas.tickCount = GameCanvas.savedTick;
                break;
            case 133:
                GameCanvas.quit();
                break;
            case 135:
                GameCanvas.startFromCheckpoint();
                break;
            case 136:
                GameCanvas.enterLevel();
                break;
            default:
                // Codes 200 and up are handled only while isUnityActive is true; otherwise they
                // fall through and do nothing.
                if (GameCanvas.isUnityActive()) {
                    switch (param0) {
                        case 200: {
                            // A non-zero argument ends the session through finishSession; zero
                            // only clears the flag. In both cases the menu resets to phase 0.
                            if (param1 != 0) {
                                finishSession();
                            } else {
                                sessionActive = false;
                            }
                            resetState();
                            GameCanvas.phase = 0;
                            return;
                        }
                        case 201:
                            // Opens screen 505, then empties both text fields and selects the
                            // first one, so typing starts in inputBuffer.
                            sessionActive = false;
                            showScreen(505);
                            draftText = "";
                            altHost = "";
                            editingAltField = false;
                            return;
                        case 205:
                            if (GameCanvas.operatorCode == 0) {
                                return;
                            }
                            break;
                        case 206:
                            // The rating argument is stored before screen 520 opens.
                            selectedRating = param1;
                            showScreen(520);
                            return;
                        case 207: {
                            showMessage(GameCanvas.getString(74));
                            return;
                        }
                        case 208:
                            // Like code 200 with a zero argument: clears the session flag and
                            // returns to phase 0 without finishSession.
                            sessionActive = false;
                            resetState();
                            GameCanvas.phase = 0;
                            return;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    public static void paintCurrentState(Graphics param0) {
        // Both branches clear the whole screen to black (colour 0) with a full-screen clip,
        // whatever overlayMode is.
        if (overlayMode) {
            GameCanvas.setClipRect(param0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            param0.setColor(0);
            param0.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            GameCanvas.setClipRect(param0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            param0.setColor(0);
            param0.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Content stops 2 pixels above the soft-key bar; for example, a 320-pixel screen with
        // softKeyHeight 20 gives contentBottom 298.
        contentBottom = GameCanvas.screenHeight - (softKeyHeight + 2);
        // Each screen id maps to one of four drawing routines: item list, text list, input fields
        // or numbered list. Ids with no case leave only the black background.
        switch (screenId) {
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
            case 23:
                drawItemList(param0);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 22:
                drawTextList(param0);
                break;
            default:
                switch (screenId) {
                    case 9:
                        drawInputFields(param0);
                        break;
                    case 11:
                        drawNumberedList(param0);
                        break;
                    default:
                        if (!GameCanvas.isUnityActive()) {
                            break;
                        } else {
                            // Screens 500 and up are drawn only while isUnityActive is true;
                            // otherwise they stay black.
                            switch (screenId) {
                                case 500:
                                case 506:
                                case 513:
                                case 516:
                                case 520:
                                case 523:
                                    drawItemList(param0);
                                    // The inner switch repeats the outer case labels, so it always
                                    // matches and sets firstPaintDone on the first paint of these
                                    // six screens.
                                    if (!firstPaintDone) {
                                        switch (screenId) {
                                            case 500:
                                            case 506:
                                            case 513:
                                            case 516:
                                            case 520:
                                            case 523:
                                                firstPaintDone = true;
                                                return;
                                        }

                                    }
                                    break;
                                case 501:
                                case 507:
                                case 508:
                                case 509:
                                case 510:
                                case 514:
                                case 515:
                                case 518:
                                case 521:
                                case 522:
                                case 524:
                                case 525:
                                    drawTextList(param0);
                                    break;
                                case 502:
                                case 504:
                                case 511:
                                case 512:
                                case 519:
                                    drawItemList(param0);
                                    break;
                                // Screen 505 uses the same two-field input layout as screen 9, and
                                // 517 uses the numbered list like screen 11.
                                case 505:
                                    drawInputFields(param0);
                                    break;
                                case 517:
                                    drawNumberedList(param0);
                                    break;
                            }

                            break;
                        }
                }
        }
    }

}
