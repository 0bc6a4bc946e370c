/*
 * Static state and helpers for menu screens. setContentBounds fixes the drawing area, and the
 * optional label block, footer and wrapped page lines then stack down from it, each moving
 * contentTop below what it reserves. Items go in through addMenuItem, and recalcMenu then trims
 * the item arrays and works out how many rows fit. A key table filled by addEntry and scanned by
 * tryTrigger maps key codes to actions passed to handleAction. Constructing an instance starts a
 * worker thread that shares four request queues. HTTP helpers send a command and read a
 * status-checked reply, and community text is saved to a record store.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Runnable {
    /**
     * Volatile because the worker thread started in the constructor and the calling thread both
     * see it.
     */
    private volatile boolean running;
    private static final Random random;
    private static final Integer HIGH_SCORES_TYPE;
    private static final Integer NICKNAME_TYPE;
    private static final Integer SET_NICKNAME_TYPE;
    private static final Integer RATE_GAME_TYPE;
    private static final Integer RECOMMEND_TYPE;
    private static final Integer USER_STATS_TYPE;
    private static final Integer ADD_SCORE_TYPE;
    /**
     * Computed once when the class loads, from the GameCanvas size at that moment; a
     * 240-pixel-wide screen gives 230.
     */
    private static final int rightEdgeX = GameCanvas.screenWidth - 10;
    /**
     * With a 320-pixel-high screen and fontHeight 12 this is 320 - 22 = 298.
     */
    private static final int bottomEdgeY = GameCanvas.screenHeight - (10 + GameCanvas.fontHeight);
    public static final byte[] bossDropLeftFrames;
    public static final int[][] maxSpeedTable;
    public static final byte[][] animationData;
    public static final int[][] accelTable;
    public static final byte[][] bossBayScripts;
    public static final int[][] intGridC;
    public static final byte[] attackFrames;
    public static final byte[] soldierFireFrames;
    public static final byte[] soldierChargeStartFrames;
    public static final byte[] soldierChargeFrames;
    public static final byte[] prisonerWaitFrames;
    public static final byte[] altThrownShotFrames;
    public static final byte[] soldierIdleFrames;
    public static final int PROJECTILE_SPEED_X;
    public static final int ATTRIBUTE_AY;
    public static final int BOUNCING_BOMB_SPEED_X;
    public static final int ATTRIBUTE_BD;
    /**
     * Replaced by showRequestError, which stops the old worker before building a new one.
     */
    private static GameScreen instance;
    private static char[] charArrayA;
    private static byte[] entityRangeStarts;
    private static String[] inputLabels;
    private static String[] headerLines;
    private static String[] pageLines;
    private static String[] footerLines;
    private static boolean centerFooter;
    private static boolean centerText;
    private static boolean discardNextResult;
    private static int[] indexMap;
    private static int alertTimer;
    private static int layoutItemCount;
    private static int contentWidth;
    private static int contentX;
    private static int addedItemCount;
    private static int contentHeight;
    private static int headerHeight;
    private static int contentY;
    private static int centerX;
    private static int visibleLineCount;
    private static int contentTop;
    private static int headerY;
    private static int footerY;
    private static int footerHeight;
    public static MIDlet midlet;
    public static byte arrowWidth;
    public static long repeatDeadline;
    public static String serviceLanguage;
    public static byte arrowHeight;
    public static Image buttonImage;
    public static String pendingText;
    public static int resultScreen;
    public static boolean layoutPending;
    public static int[] commandArgs;
    public static int[] commandActions;
    public static int[] itemActions;
    public static int[] itemArgs;
    public static int[] commandKeys;
    public static int comboCount;
    public static int charCycleIndex;
    public static int pendingScreen;
    public static int commandCount;
    public static int screenState;
    public static int returnScreen;
    private Vector typeQueue;
    private Vector targetQueue;
    private Vector payloadQueue;
    private Vector idQueue;

    public static void prepareNewPhase() {
        resetState();
        GameCanvas.nextPhase = 6;
    }

    public static void init(MIDlet midlet2, String serviceLanguage2) {
        midlet = midlet2;
        serviceLanguage = serviceLanguage2;
    }

    /**
     * loadData is ignored; this form only calls releaseResources.
     */
    public GameScreen(boolean loadData) {
        releaseResources();
    }

    public GameScreen(boolean loadData, boolean isFirst) {
    }

    public static void requestAction(int action) {
        setPendingScreen(action);
    }

    /**
     * requestAction is an alias for this method. The action is stored as pendingScreen and
     * GameCanvas.restartPending is raised.
     */
    public static void setPendingScreen(int action) {
        GameCanvas.restartPending = true;
        pendingScreen = action;
    }

    /**
     * The key table is allocated only on the first construction, so later instances keep the 32
     * shared slots and their current entries. Arrow dimensions are stored as bytes, so image sizes
     * must stay below 128 to keep their value.
     */
    public GameScreen(byte startAction) {
        if (commandKeys == null) {
            commandKeys = new int[32];
            commandActions = new int[32];
            commandArgs = new int[32];
            commandCount = 0;
        }
        buttonImage = GameCanvas.loadImageResource("menuArrows.png");
        if (buttonImage != null) {
            arrowWidth = (byte) buttonImage.getWidth();
            arrowHeight = (byte) buttonImage.getHeight();
        }
        GameCanvas.clearFlags();
        GameCanvas.loadStrings();
        setPendingScreen(startAction);
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.requestStop();
            instance = null;
        }
    }

    /**
     * Returns the value fixed at class load, so a later change to the screen size is not
     * reflected.
     */
    public static int getBottomEdgeY() {
        if (0 != 0) {
            return GameCanvas.screenHeight - (10 + GameCanvas.fontHeight);
        }
        return bottomEdgeY;
    }

    public static int getRightEdgeX() {
        if (0 != 0) {
            return GameCanvas.screenWidth - 10;
        }
        return rightEdgeX;
    }

    /**
     * Blocks on a full HTTP round trip through lookupUserProp.
     */
    private void fetchNickname(GameScreen ignoredTarget) {
        StringBuffer nameBuffer = new StringBuffer();
        int resultCode = lookupUserProp("nickname", nameBuffer);
        if (!running && resultCode > 0) {
            nameBuffer.toString();
        }
    }

    /**
     * Entries past the 32nd are dropped without notice. Because tryTrigger stops at the first
     * match, earlier entries take priority over later ones for the same key.
     */
    public static void addEntry(int keyCode, int keyAction, int keyArg) {
        if (commandCount < 32) {
            commandKeys[commandCount] = keyCode;
            commandActions[commandCount] = keyAction;
            commandArgs[commandCount++] = keyArg;
        }
    }

    /**
     * Wraps to contentWidth, so setContentBounds must run first.
     */
    public static void setWrappedLabels(String first, String[] second, boolean centered) {
        pageLines = GameCanvas.wrapText(first, contentWidth, second);
        centerText = centered;
    }

    /**
     * centerX is the midpoint; left 10 and width 220 give 120. contentTop starts at the top edge
     * until a label block or footer pushes it down, and resetState runs last so it sees the new
     * bounds.
     */
    public static void setContentBounds(int left, int top, int width, int height, boolean lastRowWhole) {
        contentX = left;
        contentY = top;
        contentWidth = width;
        contentHeight = height;
        centerX = contentX + (contentWidth >> 1);
        contentTop = contentY;
        resetState();
    }

    /**
     * Each line takes fontHeight + 2 pixels, plus 2 extra. Two lines at fontHeight 12 give 30, so
     * the footer starts 38 pixels below contentY.
     */
    public static void setLabelBlock(String first, String[] second) {
        headerLines = GameCanvas.wrapText(first, contentWidth, second);
        headerY = contentY;
        headerHeight = (GameCanvas.fontHeight + 2) * headerLines.length + 2;
        footerY = headerY + headerHeight + 8;
        contentTop = footerY;
    }

    /**
     * Depends on footerY from setLabelBlock, so that call comes first. The 8-pixel gap below the
     * footer becomes the new contentTop.
     */
    public static void setFooterLines(String first, String[] second, boolean centered) {
        footerLines = GameCanvas.wrapText(first, contentWidth, second);
        footerHeight = (GameCanvas.fontHeight + 2) * footerLines.length;
        contentTop = footerY + footerHeight + 8;
        centerFooter = centered;
    }

    /**
     * A footerY of 0 means no label block was placed, so the footer starts at the content top
     * instead.
     */
    public static void setFooterLinesAligned(String first, String[] second, boolean useCenterAlign, boolean centerVertically) {
        footerLines = GameCanvas.wrapText(first, contentWidth, second);
        footerHeight = (GameCanvas.fontHeight + 2) * footerLines.length;
        if (footerY == 0) {
            footerY = contentY;
        }
        if (centerVertically) {
            // Centre the footer vertically in the remaining space
            footerY += contentHeight - footerY - footerHeight >> 1;
        }
        contentTop = footerY + footerHeight + 8;
        centerFooter = useCenterAlign;
    }

    /**
     * footerLines must be set first. Centered lines are anchored at centerX, and the rest are
     * left-aligned at contentX.
     */
    private static void drawFooter(Graphics g) {
        int yPos = footerY;
        for (int i = 0; i < footerLines.length; i++) {
            if (centerFooter) {
                GameCanvas.drawString(g, footerLines[i], centerX, yPos);
            } else {
                GameCanvas.drawStringLeft(g, footerLines[i], contentX, yPos);
            }
            // The same line step used to compute footerHeight.
            yPos += GameCanvas.fontHeight + 2;
        }
    }

    /**
     * Scans all 32 slots rather than only commandCount, and only the first matching slot fires.
     * Cleared slots hold key 0 with action 0 and argument 0, so a key code of 0 matches them.
     */
    public static boolean tryTrigger(int key) {
        boolean matched = false;
        if (commandKeys != null) {
            int i = 0;
            while (i < commandKeys.length && !matched) {
                // 127 acts as a wildcard key
                if (key == commandKeys[i] || commandKeys[i] == 127) {
                    matched = true;
                    handleAction(key, commandActions[i], commandArgs[i]);
                }
                i++;
            }
        }
        if (0 == 1) {
            return true;
        }
        return matched;
    }

    /**
     * Needs the table allocated by the GameScreen(byte) constructor first.
     */
    public static void clearEvents() {
        commandCount = 0;
        for (int i = 0; i < 32; i++) {
            commandKeys[i] = 0;
            commandActions[i] = 0;
            commandArgs[i] = 0;
        }
    }

    /**
     * Needs a live instance. The replacement worker's constructor points the shared queue fields
     * at new empty vectors, so queued requests stay with the stopped one. For example, screenState
     * 516 sets returnScreen to 511 and resultScreen to 510.
     */
    private static void showRequestError(String text) {
        discardNextResult = true;
        instance.requestStop();
        instance = new GameScreen(GameCanvas.midlet, GameCanvas.languageCode);
        pendingText = text;
        switch (screenState) {
            case 500:
                resultScreen = 501;
                // 500 leaves resultScreen at 501. Every other value ends at 510, and unknown values
                // keep returnScreen.
                return;
            case 506:
                returnScreen = 502;
                break;
            case 513:
                returnScreen = 3;
                break;
            case 516:
                returnScreen = 511;
                break;
            case 520:
                returnScreen = 519;
                break;
            case 523:
                returnScreen = 511;
                break;
        }
        resultScreen = 510;
    }

    /**
     * Both the enqueue fields and the worker see the same four vectors. running is cleared before
     * the thread starts.
     */
    public GameScreen(MIDlet midlet2, String languageCode) {
        typeQueue = new Vector();
        targetQueue = new Vector();
        payloadQueue = new Vector();
        idQueue = new Vector();
        // The enqueue methods use these names for the same four queues.
        requestTypes = typeQueue;
        requestTargets = targetQueue;
        requestPayloads = payloadQueue;
        requestIds = idQueue;
        running = false;
        // With no language code given, the language comes from the application property, or an
        // empty string when that property is absent.
        if (languageCode == null) {
            midlet = midlet2;
            serviceLanguage = midlet.getAppProperty("UNITYLANGUAGE");
            if (serviceLanguage == null) {
                serviceLanguage = "";
            } else {
                serviceLanguage.trim();
            }
        } else {
            init(midlet2, languageCode);
        }
        // The worker runs on this object's run method from here on.
        new Thread(this).start();
    }

    /**
     * Call after the last addMenuItem. headerHeight and footerHeight are subtracted only when
     * their blocks exist, and each row takes fontHeight + 4 pixels.
     */
    public static void recalcMenu() {
        layoutPending = false;
        rebuildLines();
        // Rows that fit under the header, the label block and the footer. With contentHeight 200,
        // arrow height 10, labels 30, footer 20 and fontHeight 12, this gives (188 - 30 - 20) / 16
        // = 8 rows.
        visibleLineCount = contentHeight - (arrowHeight + 2);
        if (headerLines != null) {
            visibleLineCount -= headerHeight;
        }
        if (footerLines != null) {
            visibleLineCount -= footerHeight;
        }
        visibleLineCount /= GameCanvas.fontHeight + 4;
        // inputLabels keeps its 30 slots; only the action, argument and index arrays are trimmed.
        // indexMap keeps one more entry than there are items.
        if (itemActions != null) {
            // Shrink the menu arrays to the number of items added
            int[] copy = itemActions;
            itemActions = new int[addedItemCount];
            System.arraycopy(copy, 0, itemActions, 0, addedItemCount);
            copy = itemArgs;
            itemArgs = new int[addedItemCount];
            System.arraycopy(copy, 0, itemArgs, 0, addedItemCount);
            copy = indexMap;
            indexMap = new int[addedItemCount + 1];
            System.arraycopy(copy, 0, indexMap, 0, addedItemCount + 1);
            layoutItemCount = addedItemCount;
        }
    }

    /**
     * The arrays hold 30 items, so a 31st call overflows. Actions and arguments are stored through
     * a short cast: 70000 becomes 4464. Returns the new item's index.
     */
    public static int addMenuItem(String text, int itemAction, int itemArg, String[] formatArgs) {
        if (inputLabels == null) {
            inputLabels = new String[30];
            itemActions = new int[30];
            itemArgs = new int[30];
            indexMap = new int[31];
            addedItemCount = 0;
        }
        inputLabels[addedItemCount] = GameCanvas.formatText(text, formatArgs);
        itemActions[addedItemCount] = (short) itemAction;
        itemArgs[addedItemCount++] = (short) itemArg;
        return addedItemCount - 1;
    }

    /**
     * A failed status read counts as 0 and yields null, so callers must allow for a null stream.
     */
    public static DataInputStream openResponseStream(HttpConnection connection) {
        try {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException exception) {
                responseCode = 0;
            }
            if (responseCode == HttpConnection.HTTP_OK) {
                DataInputStream inputStream = connection.openDataInputStream();
                // Skip the response header fields
                inputStream.readLong();
                inputStream.readInt();
                inputStream.readUTF();
                inputStream.readInt();
                return inputStream;
            }
            return null;
        } catch (Throwable undeclared) {
            // Any other failure is rethrown unchecked, without a declared exception.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The request is the command name followed by the key, and the reply is an int code and then a
     * UTF value. If the stream is null or the connection fails, the code stays 0 and the buffer is
     * unchanged.
     */
    public static int lookupUserProp(String key, StringBuffer valueBuffer) {
        int exitCode = 0;
        DataOutputStream outputStream = null;
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        try {
            connection = openConnection();
            outputStream = openPostStream(connection, 1);
            outputStream.writeUTF("LookupUserProp");
            outputStream.writeUTF(key);
            inputStream = openResponseStream(connection);
            exitCode = inputStream.readInt();
            valueBuffer.append(inputStream.readUTF());

        } catch (Exception exception) {
            // Return whatever code was read before the failure
        } finally {
            // Runs on success and failure alike, so the connection and both streams are released.
            closeStreams(inputStream, outputStream, connection);
        }
        return exitCode;
    }

    /**
     * The record holds a boolean flag followed by the UTF text.
     */
    public static void saveCommunityData(String text) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("communityData", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(GameCanvas.debugToggles[12]);
            dos.writeUTF(text);
            dos.flush();
            byte[] record = baos.toByteArray();
            dos.close();
            // The first save adds record 1 to the new store, and later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Throwable throwable) {
            // Saving is best effort; the store is closed below
        } finally {
            // If the store never opened, recordStore is null and the close failure is absorbed
            // here.
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

}
