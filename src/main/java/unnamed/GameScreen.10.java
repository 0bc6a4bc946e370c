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
    public static final byte[] byteArrayB;
    public static final int[] intArrayH;
    public static final int[][] intGridA;
    public static final byte[][] animationData;
    public static final int[][] intGridB;
    public static final byte[][] animationFrames;
    public static final int[][] intGridC;
    public static final int[] intArrayF2;
    public static final byte[] byteArrayG2;
    public static final int[] intArrayH2;
    public static final int[] indexTable;
    public static final byte[] attackFrames;
    public static final int[] intArrayJ2;
    public static final byte[] KEY_MAP;
    public static final int[] indexes;
    public static final byte[] LABEL_DATA;
    public static final int[] intArrayL2;
    public static final byte[] MENU_DATA;
    public static final int[] intArrayM2;
    public static final byte[] byteArrayN2;
    public static final int[] counters;
    public static final byte[] OPTION_DATA;
    public static final int[] intArrayO2;
    public static final int[] fontIds;
    public static final int[] intArrayQ2;
    public static final byte[] RESOURCE_DATA;
    public static final int[] intArrayR2;
    public static final int[] intArrayS2;
    public static final int[] intArrayT2;
    public static final int[] intArrayU2;
    public static final int[] intArrayV2;
    public static final int[] intArrayW2;
    public static final int[] intArrayX2;
    public static final int[] intArrayY2;
    public static final int[] intArrayZ2;
    public static final int[] intArrayAa;
    public static final byte[] adData;
    public static final int[] intArrayAi;
    public static final int[] intArrayAj;
    public static final int[] intArrayAk;
    public static final int gameAp;
    public static final int ATTRIBUTE_AY;
    public static final int defaultPaletteIndex;
    public static final int ATTRIBUTE_BD;
    private static int groundLevel;
    private static int intStateC;
    private static int intStateD;
    private static int activeCount;
    private static GameScreen instance;
    private static short[] shortArrayA;
    private static char[] charArrayA;
    private static byte[] byteArrayStateA;
    private static byte[] buffer;
    private static String[] inputLabels;
    private static String[] labelsF;
    private static String[] labelsH;
    private static String[] footerLines;
    private static boolean flagO;
    private static boolean centerText;
    private static boolean connecting;
    private static int barValue;
    private static int[] indexMap;
    private static int alertTimer;
    private static int cursorIndex;
    private static int coinCount;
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
    public static Sprite player;
    public static long repeatDeadline;
    public static String sessionToken;
    public static Sprite[] enemies;
    public static byte byteStateB;
    public static Image buttonImage;
    public static String pendingText;
    public static boolean booleanF;
    public static int intStateG2;
    public static int enemyCount;
    public static int bonusLevel;
    public static int intStateS2;
    public static int actionDuration;
    public static int actionFrame;
    public static boolean booleanV;
    public static int[] intArrayAb;
    public static int[] intArrayAc;
    public static int[] indexList;
    public static int[] intArrayAe;
    public static int[] intArrayAf;
    public static int animFrame;
    public static int comboCount;
    public static int actionType;
    public static int frameCounter;
    public static int intStateBf;
    public static int intStateCa;
    public static int baseY;
    public static int intStateCl;
    public static int comboCounter;
    public static int intStateCs;
    public static int intStateCu;
    private Vector itemsA;
    private Vector itemsB;
    private Vector itemsC;
    private Vector itemsD;

    public static void beginRun() {
        initLevelTables();
        baseY = GameCanvas.savedBaseY;
        intStateS2 = 0;
        resetLevel();
    }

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

    public GameScreen() {
    }

    public static void requestAction(int action) {
        setPendingAction(action);
    }

    public static void setPendingAction(int action) {
        GameCanvas.restartPending = true;
        intStateCa = action;
    }

    private static void randomizeSpeed(int index) {
        enemies[index].speed = GameCanvas.tickCount + nextRandomInt(10) + 5;
    }

    private static void hideEnemy(int index) {
        Sprite sprite = enemies[index];
        // Each call lowers enemyCount, so call it once for each enemy that is still visible.
        enemyCount--;
        sprite.visible = false;
    }

    private static void updateFacing(int index) {
        Sprite sprite = enemies[index];
        // The sprite faces the player only once it is fully clear on one side. While they overlap,
        // the facing stays as it was.
        if (sprite.posX > player.posX + player.getFrameWidth()) {
            sprite.flipped = true;
        } else if (sprite.posX + sprite.getFrameWidth() < player.posX) {
            sprite.flipped = false;
        }
    }

    private static void reduceDelay(int index, int amount) {
        Sprite sprite = enemies[index];
        int delay = sprite.delayTicks;
        int value = delay & 0xFF;
        // Both signs shorten the delay: a low byte of 20 with amount 5 or with amount -5 gives 15.
        // The sign only picks how baseY grows once the delay runs out.
        int newValue = amount >= 0 ? value - amount : value + amount;
        // Only the low byte holds the delay counter
        sprite.delayTicks &= -256;
        sprite.delayTicks |= newValue & 0xFF;
        if (newValue <= 0) {
            if (amount >= 0) {
                baseY += intArrayH[sprite.tick];
            } else {
                baseY += 50;
            }
            processEnemy(index);
        }
    }

    private static int power(int base, int exp) {
        int result = 1;
        // exp 0 or less returns 1. There is no overflow check, so 10 to the 10th already wraps.
        for (int n = 0; n < exp; n++) {
            result *= base;
        }
        return result;
    }

    private static int flagToIndex(int flag) {
        // Bit 1 wins over bit 8, which wins over bit 0x10. No set bit gives 0.
        if ((flag & 1) != 0) {
            return 1;
        }
        if ((flag & 8) != 0) {
            return 2;
        }
        if ((flag & 0x10) != 0) {
            return 3;
        }
        return 0;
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
        setPendingAction(entity);
    }

    public static void computeGroundLevel() {
        int yPos = GameCanvas.screenHeight;
        if (0 == 0) {
            groundLevel = yPos / 4;
        }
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

    // The char at offset holds the count, the following chars hold the values
    public static byte[] readBytes(int offset, String source) {
        int count = source.charAt(offset);
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            // Each char is cut to its low 8 bits. readIntArray below keeps the full value from 0
            // to 65535.
            result[i] = (byte) source.charAt(offset + 1 + i);
        }
        return result;
    }

    public static int[] readIntArray(int offset, String source) {
        int count = source.charAt(offset);
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = source.charAt(offset + 1 + i);
        }
        return result;
    }

    // Values that do not fit in the given length are shown as "+99..9"
    private static char[] toDigits(int value, int length) {
        char[] chars = new char[length];
        // Out-of-range values become "+" and length nines, one char longer: 1234 with length 3
        // gives "+999", and 42 gives "042".
        if (value < power(10, length)) {
            for (int i = length - 1; i >= 0; i--) {
                int powerOfTen = power(10, i);
                int digit = value / powerOfTen;
                value -= digit * powerOfTen;
                // 48 is the code of '0'.
                chars[length - 1 - i] = (char) (digit + 48);
            }
        } else {
            chars = new char[length + 1];
            chars[0] = '+';
            for (int i = length; i > 0; i--) {
                chars[i] = '9';
            }
        }
        return chars;
    }

    private static int tileAt(int worldX, int worldY) {
        int tileX = worldX + GameCanvas.bonusTimer;
        int tileY = worldY + GameCanvas.checkpoint;
        // Cells are 10 world units square, and the map is stored row by row with intStateC cells
        // per row. Division truncates toward zero, so offsets from -9 to -1 still land in column
        // or row 0.
        tileX /= 10;
        tileY /= 10;
        if (tileX < 0 || tileX >= intStateC || tileY < 0 || tileY >= intStateD) {
            // Below the map counts as solid
            if (tileY >= intStateD) {
                // 32768 has the 0x8000 bit that isSolidAt tests, so cells below the map are solid.
                // Cells to the left, right or above are 0 and so empty.
                return 32768;
            }
            return 0;
        }
        return shortArrayA[tileY * intStateC + tileX];
    }

    private static boolean isMarkerCode(int code) {
        boolean matched = false;
        int i = 0;
        while (i < activeCount && !matched) {
            if (code == byteArrayStateA[i]) {
                matched = true;
            }
            i++;
        }
        return matched;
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

    private static int countMarkers() {
        int count = 0;
        // This counts 17 across the whole array, while isMarkerCode looks only at the first
        // activeCount entries.
        for (int i = 0; i < byteArrayStateA.length; i++) {
            if (byteArrayStateA[i] == 17) {
                count++;
            }
        }
        return count;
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

    private static void applyDamage(int amount) {
        player.setY(player.getY() - amount);
        player.originX = 0;
        player.timer = 0;
        player.paused = true;
        // Taking damage cancels action types 4 and 9 and resets their combo.
        if (actionType == 4 || actionType == 9) {
            actionType = 0;
            comboCounter = 0;
        }
    }

    public static void decreaseBar(int amount) {
        if (!booleanF && !GameCanvas.debugToggles[1] && cursorIndex == -1) {
            barValue -= amount;
            // Only a result below zero ends the bar. With barValue 3, a hit of 3 leaves 0 and
            // takes the hit branch. Setting cursorIndex to 1 makes every later call do nothing,
            // because the guard above needs -1.
            if (barValue < 0) {
                barValue = 0;
                cursorIndex = 1;
                if (0 == 0) {
                    actionType = 7;
                    actionFrame = 0;
                    actionDuration = intArrayZ2.length;
                }
                GameCanvas.playMusic(-1);
            } else {
                if (0 == 0) {
                    actionType = 6;
                    actionFrame = 0;
                    actionDuration = intArrayY2.length;
                    comboCounter = 0;
                    coinCount = 0;
                }
            }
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

    private static void processEnemy(int index) {
        Sprite sprite = enemies[index];
        if (sprite.tick == 6) {
            sprite.originY = 0;
            sprite.bounds[0] = 1;
        } else if (sprite.tick == 0) {
            sprite.scriptId = -1;
            int kind = flagToIndex(sprite.loopCount);
            sprite.setScript(2, byteArrayN2, -kind, false);
            if (kind == 3) {
                sprite.frameOffsets = null;
                sprite.frameOffsets = new byte[1];
                sprite.frameOffsets[0] = 2;
                // A spawned type-0 sprite is processed at once. The type-13 sprite below is not.
                int spawned = createTypedSprite(-1, 0, sprite.posX, sprite.posY);
                if (spawned != -1) {
                    processEnemy(spawned);
                }
            } else if (kind == 2) {
                sprite.frameOffsets = null;
                sprite.frameOffsets = new byte[1];
                sprite.frameOffsets[0] = 1;
                createTypedSprite(-1, 13, sprite.posX, sprite.posY);
            }
            GameCanvas.playMusic(-1);
        } else if (sprite.tick == 17) {
            // originY marks that this sprite has already paid out, so bonusLevel rises only once
            // per sprite.
            if (sprite.originY == 0) {
                sprite.originY = 1;
                bonusLevel++;
                sprite.setScript(1, byteArrayG2, byteArrayG2.length, false);
                GameCanvas.playMusic(-1);
            }
        } else if (sprite.tick == 16) {
            sprite.originY = 2;
        } else if (sprite.tick == 23) {
            sprite.originY = 3;
        } else if (sprite.tick == 25) {
            sprite.originY = 13;
            sprite.phase = 0;
        } else if (sprite.tick == 26) {
            sprite.originY = 33;
            // Needs frameOffsets to have at least four entries.
            sprite.frameOffsets[0] = 4;
            sprite.frameOffsets[1] = 5;
            sprite.frameOffsets[2] = 6;
            sprite.frameOffsets[3] = 7;
        }
        if (sprite.tick == 23 || sprite.tick == 25 || sprite.tick == 26) {
            spawnSprite(27, 0, sprite.getX(), sprite.getY());
        } else if (sprite.tick == 15 || sprite.tick == 16 || sprite.tick == 5 || sprite.tick == 6 || sprite.tick == 7) {
            spawnSprite(sprite.rate, 0, sprite.getX(), sprite.getY());
        } else {
            // Other ticks end here without the sound at the end.
            return;
        }
        GameCanvas.playMusic(2);
    }

    private static int currentFrameValue() {
        int value = player.frame;
        if (0 == 0) {
            // Action types 6 and 7 override every other state. A nonzero originX then takes the
            // second table set, which falls back to 64.
            if (actionType == 6) {
                return intArrayY2[actionFrame];
            }
            if (actionType == 7) {
                return intArrayZ2[actionFrame];
            }
            if (player.originX == 0) {
                if (player.finished) {
                    switch (actionType) {
                        case 1:
                            return intArrayAa[actionFrame];
                        case 3:
                            return intArrayQ2[actionFrame];
                        case 5:
                            return intArrayO2[actionFrame];
                        default:
                            return counters[frameCounter];
                    }
                }
                // With animFrame 1, frameCounter is added as an offset to the table entry instead
                // of indexing its own table.
                if (animFrame == 1) {
                    switch (actionType) {
                        case 1:
                            return indexes[actionFrame] + frameCounter;
                        case 2:
                            return intArrayW2[actionFrame] + frameCounter;
                        case 3:
                            return intArrayH2[actionFrame] + frameCounter;
                        case 5:
                            return intArrayF2[actionFrame] + frameCounter;
                        case 8:
                            return indexTable[actionFrame] + frameCounter;
                        default:
                            return intArrayAk[frameCounter];
                    }
                }
                if (animFrame == 0) {
                    switch (actionType) {
                        case 1:
                            return intArrayM2[actionFrame];
                        case 2:
                            return intArrayJ2[actionFrame];
                        case 3:
                            return intArrayL2[actionFrame];
                        case 5:
                            return intArrayAi[actionFrame];
                        default:
                            return fontIds[frameCounter];
                    }
                }
                return value;
            }
            switch (actionType) {
                case 1:
                    return intArrayV2[actionFrame];
                case 2:
                    return intArrayX2[actionFrame];
                case 3:
                    return intArrayU2[actionFrame];
                case 4:
                    return intArrayAj[actionFrame];
                case 5:
                    return intArrayR2[actionFrame];
                case 8:
                    return intArrayS2[actionFrame];
                case 9:
                    return intArrayT2[actionFrame];
                default:
                    return 64;
            }
        }
        return value;
    }

    private static boolean isNotMenuState() {
        return actionType != 7 && actionType != 6 && actionType != 1;
    }

    private static boolean isSolidAt(int x, int y) {
        int tile = tileAt(x, y);
        // The cell value is a short widened to int, so a set top bit arrives as a negative number.
        // Masking with 0x8000 still finds it.
        return (tile != 0 && (tile & 0x8000) != 0);
    }

    private static boolean isOnScreen(int i) {
        Sprite s2 = enemies[i];
        // Judged by the horizontal midpoint, strictly inside the screen. x -10 with width 30 gives
        // 5 and counts as on screen.
        int midpoint = s2.getX() + s2.getFrameWidth() / 2;
        return (midpoint > 0 && midpoint < GameCanvas.screenWidth);
    }

}
