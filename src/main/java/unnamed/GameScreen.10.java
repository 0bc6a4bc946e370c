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
    private volatile boolean running;
    private static final Random random;
    private static final Integer ZERO_TILE;
    private static final Integer boxB;
    private static final Integer SELECTED_MARK;
    private static final Integer boxD;
    private static final Integer NO_VALUE;
    private static final Integer NORMAL_COLOR;
    private static final Integer ACTIVE_COLOR;
    /**
     * These edge values are fixed when the class initializes. Later changes to the screen size do
     * not reach them.
     */
    private static final int rightEdgeX = GameCanvas.screenWidth - 10;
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
    private static GameScreen instance;
    private static char[] charArrayA;
    private static byte[] buffer;
    private static String[] inputLabels;
    private static String[] labelsF;
    private static String[] labelsH;
    private static String[] footerLines;
    private static boolean flagO;
    private static boolean centerText;
    private static boolean connecting;
    private static int[] indexMap;
    private static int alertTimer;
    private static int intStateBe;
    private static int contentWidth;
    private static int contentX;
    private static int intStateBq;
    private static int intStateBr;
    private static int intStateBs;
    private static int intStateBx;
    private static int centerX;
    private static int intStateCc;
    private static int contentTop;
    private static int intStateCg;
    private static int depthCount;
    private static int intStateCx;
    public static MIDlet midlet;
    public static byte byteStateA;
    public static long repeatDeadline;
    public static String sessionToken;
    public static byte byteStateB;
    public static Image buttonImage;
    public static String pendingText;
    public static int intStateG2;
    public static boolean booleanV;
    public static int[] intArrayAb;
    public static int[] intArrayAc;
    public static int[] indexList;
    public static int[] intArrayAe;
    public static int[] intArrayAf;
    public static int comboCount;
    public static int intStateBf;
    public static int intStateCa;
    public static int intStateCl;
    public static int intStateCs;
    public static int intStateCu;
    private Vector itemsA;
    private Vector itemsB;
    private Vector itemsC;
    private Vector itemsD;

    public static void prepareNewPhase() {
        resetState();
        GameCanvas.nextPhase = 6;
    }

    public static void init(MIDlet midlet2, String sessionToken2) {
        midlet = midlet2;
        sessionToken = sessionToken2;
    }

    public GameScreen(boolean loadData) {
        releaseResources();
    }

    public GameScreen(boolean loadData, boolean isFirst) {
    }

    public static void requestAction(int action) {
        setPendingScreen(action);
    }

    public static void setPendingScreen(int action) {
        GameCanvas.restartPending = true;
        intStateCa = action;
    }

    public GameScreen(byte entity) {
        // The tables are created only on the first construction. Later constructions keep existing
        // entries and the count.
        if (intArrayAf == null) {
            intArrayAf = new int[32];
            intArrayAc = new int[32];
            intArrayAb = new int[32];
            intStateCl = 0;
        }
        buttonImage = GameCanvas.loadImageResource("menuArrows.png");
        if (buttonImage != null) {
            // Stored as bytes, so only sizes up to 127 pixels survive.
            byteStateA = (byte) buttonImage.getWidth();
            byteStateB = (byte) buttonImage.getHeight();
        }
        GameCanvas.clearFlags();
        GameCanvas.loadStrings();
        setPendingScreen(entity);
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.requestStop();
            instance = null;
        }
    }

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

    private void fetchNickname(GameScreen ignoredFlag) {
        StringBuffer nameBuffer = new StringBuffer();
        int resultCode = lookupUserProp("nickname", nameBuffer);
        if (!running && resultCode > 0) {
            nameBuffer.toString();
        }
    }

    public static void addEntry(int field1, int field2, int field3) {
        if (intStateCl < 32) {
            // Entries past the 32nd are silently dropped.
            intArrayAf[intStateCl] = field1;
            intArrayAc[intStateCl] = field2;
            intArrayAb[intStateCl++] = field3;
        }
    }

    public static void setWrappedLabels(String first, String[] second, boolean isBold2) {
        labelsH = GameCanvas.wrapText(first, contentWidth, second);
        centerText = isBold2;
    }

    public static void setContentBounds(int left, int top, int width, int height, boolean lastRowWhole) {
        contentX = left;
        intStateBx = top;
        contentWidth = width;
        intStateBr = height;
        // A left edge of 10 with width 100 gives a centre of 60.
        centerX = contentX + (contentWidth >> 1);
        contentTop = intStateBx;
        resetState();
    }

    public static void setLabelBlock(String first, String[] second) {
        labelsF = GameCanvas.wrapText(first, contentWidth, second);
        intStateCg = intStateBx;
        // Each line takes fontHeight + 2 pixels plus 2 for the block. With three lines at
        // fontHeight 12, that is 44, and the footer starts 8 below.
        intStateBs = (GameCanvas.fontHeight + 2) * labelsF.length + 2;
        depthCount = intStateCg + intStateBs + 8;
        contentTop = depthCount;
    }

    public static void setFooterLines(String first, String[] second, boolean isBold2) {
        footerLines = GameCanvas.wrapText(first, contentWidth, second);
        intStateCx = (GameCanvas.fontHeight + 2) * footerLines.length;
        contentTop = depthCount + intStateCx + 8;
        flagO = isBold2;
    }

    public static void setFooterLinesAligned(String first, String[] second, boolean useCenterAlign, boolean scrollHeadroom) {
        footerLines = GameCanvas.wrapText(first, contentWidth, second);
        intStateCx = (GameCanvas.fontHeight + 2) * footerLines.length;
        if (depthCount == 0) {
            depthCount = intStateBx;
        }
        if (scrollHeadroom) {
            // Centre the footer vertically in the remaining space
            depthCount += intStateBr - depthCount - intStateCx >> 1;
        }
        contentTop = depthCount + intStateCx + 8;
        flagO = useCenterAlign;
    }

    private static void drawFooter(Graphics g) {
        int yPos = depthCount;
        for (int i = 0; i < footerLines.length; i++) {
            if (flagO) {
                GameCanvas.drawString(g, footerLines[i], centerX, yPos);
            } else {
                GameCanvas.drawStringLeft(g, footerLines[i], contentX, yPos);
            }
            // The same line step used to compute intStateCx.
            yPos += GameCanvas.fontHeight + 2;
        }
    }

    public static boolean tryTrigger(int key) {
        boolean matched = false;
        if (intArrayAf != null) {
            int i = 0;
            // All 32 slots are scanned, not just the filled ones. Cleared slots hold 0, so a key
            // of 0 matches them. Only the first matching slot runs.
            while (i < intArrayAf.length && !matched) {
                // 127 acts as a wildcard key
                if (key == intArrayAf[i] || intArrayAf[i] == 127) {
                    matched = true;
                    handleAction(key, intArrayAc[i], intArrayAb[i]);
                }
                i++;
            }
        }
        if (0 == 1) {
            return true;
        }
        return matched;
    }

    public static void clearEvents() {
        intStateCl = 0;
        // Needs the tables from the GameScreen(byte) constructor. Without them this throws.
        for (int i = 0; i < 32; i++) {
            intArrayAf[i] = 0;
            intArrayAc[i] = 0;
            intArrayAb[i] = 0;
        }
    }

    private static void openScreen(String text) {
        connecting = true;
        // Needs an existing instance. The new one starts its own thread in its constructor.
        instance.requestStop();
        instance = new GameScreen(GameCanvas.midlet, GameCanvas.languageCode);
        pendingText = text;
        switch (intStateCs) {
            case 500:
                intStateG2 = 501;
                // 500 leaves intStateG2 at 501. Every other value ends at 510, and unknown values
                // keep intStateCu.
                return;
            case 506:
                intStateCu = 502;
                break;
            case 513:
                intStateCu = 3;
                break;
            case 516:
                intStateCu = 511;
                break;
            case 520:
                intStateCu = 519;
                break;
            case 523:
                intStateCu = 511;
                break;
        }
        intStateG2 = 510;
    }

    public GameScreen(MIDlet midlet2, String languageCode) {
        itemsA = new Vector();
        itemsB = new Vector();
        itemsC = new Vector();
        itemsD = new Vector();
        // The enqueue methods use these names for the same four queues.
        requestTypes = itemsA;
        requestTargets = itemsB;
        requestPayloads = itemsC;
        requestIds = itemsD;
        running = false;
        if (languageCode == null) {
            midlet = midlet2;
            sessionToken = midlet.getAppProperty("UNITYLANGUAGE");
            if (sessionToken == null) {
                sessionToken = "";
            } else {
                sessionToken.trim();
            }
        } else {
            init(midlet2, languageCode);
        }
        // The thread starts last so run sees the lists and the token already set.
        new Thread(this).start();
    }

    public static void recalcMenu() {
        booleanV = false;
        rebuildLines();
        // Rows that fit under the header, the label block and the footer. With intStateBr 200,
        // arrow height 10, labels 30, footer 20 and fontHeight 12, this gives (188 - 30 - 20) / 16
        // = 8 rows.
        intStateCc = intStateBr - (byteStateB + 2);
        if (labelsF != null) {
            intStateCc -= intStateBs;
        }
        if (footerLines != null) {
            intStateCc -= intStateCx;
        }
        intStateCc /= GameCanvas.fontHeight + 4;
        if (indexList != null) {
            // Shrink the menu arrays to the number of items added
            int[] copy = indexList;
            indexList = new int[intStateBq];
            System.arraycopy(copy, 0, indexList, 0, intStateBq);
            copy = intArrayAe;
            intArrayAe = new int[intStateBq];
            System.arraycopy(copy, 0, intArrayAe, 0, intStateBq);
            copy = indexMap;
            // indexMap keeps one slot more than the item count, the same as its 31 slots against
            // 30 at allocation.
            indexMap = new int[intStateBq + 1];
            System.arraycopy(copy, 0, indexMap, 0, intStateBq + 1);
            intStateBe = intStateBq;
        }
    }

    public static int addMenuItem(String text, int param1, int param2, String[] wrapLines) {
        if (inputLabels == null) {
            inputLabels = new String[30];
            indexList = new int[30];
            intArrayAe = new int[30];
            indexMap = new int[31];
            intStateBq = 0;
        }
        // At most 30 items fit until recalcMenu runs. A 31st call throws
        // ArrayIndexOutOfBoundsException.
        inputLabels[intStateBq] = GameCanvas.formatText(text, wrapLines);
        // Values are cut to a signed 16-bit range, so 40000 is stored as -25536.
        indexList[intStateBq] = (short) param1;
        intArrayAe[intStateBq++] = (short) param2;
        return intStateBq - 1;
    }

    public static DataInputStream openResponseStream(HttpConnection connection) {
        try {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException exception) {
                responseCode = 0;
            }
            if (responseCode == 200) {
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
            // Checked exceptions from opening the stream are rethrown without being declared.
            throw sneakyThrow(undeclared);
        }
    }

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
            // A non-200 reply makes openResponseStream return null. The read then throws, the
            // catch takes it, and the call returns 0 with valueBuffer unchanged.
            exitCode = inputStream.readInt();
            String value = inputStream.readUTF();
            valueBuffer.append(value);
        } catch (Exception exception) {
            // Return whatever code was read before the failure
        } finally {
            closeStreams(inputStream, outputStream, connection);
        }
        return exitCode;
    }

    public static void saveCommunityData(String text) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("communityData", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout is one boolean followed by one UTF string. Readers must use the same
            // order.
            dos.writeBoolean(GameCanvas.debugToggles[12]);
            dos.writeUTF(text);
            dos.flush();
            byte[] record = baos.toByteArray();
            dos.close();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                // The store holds a single record. MIDP gives the first added record id 1, so
                // later saves overwrite it.
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Throwable throwable) {
            // Saving is best effort; the store is closed below
        } finally {
            try {
                // If the store failed to open, recordStore is null here. The resulting exception
                // is swallowed by the catch below.
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

}
