package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the game's state almost entirely in static fields, so every instance shares one copy. The
 * static ones start at zero, false or null unless given a value here.
 */
public final class GameScreen implements Runnable {

    /**
     * Volatile so that a change made on one thread is seen by the thread that runs this object
     * without further locking.
     */
    private volatile boolean running;

    /**
     * Static and public, so it stays null until some other code assigns it.
     */
    public static MIDlet midlet;

    /**
     * One generator shared by every user of this class.
     */
    private static final Random random;

    /**
     * Boxed once and reused because a Vector holds only objects.
     */
    private static final Integer integerZero;
    private static final Integer integerOne;
    private static final Integer integerTwo;
    private static final Integer integerThree;
    private static final Integer integerFour;
    private static final Integer integerExtra;
    private static final Integer integerFive;
    private static final Integer integerSix;
    /**
     * Worked out once, when this class is first initialized, from whatever GameCanvas holds at
     * that moment. GameCanvas must already have its screen size by then, or these stay wrong for
     * the rest of the run. With a 176 pixel wide screen this gives 166.
     */
    private static final int maxWidth = GameCanvas.screenWidth - 10;
    /**
     * Leaves 10 pixels plus one line of text. A 208 pixel screen with a 16 pixel font gives 182.
     */
    private static final int maxHeight = GameCanvas.screenHeight - (10 + GameCanvas.fontHeight);
    /**
     * These finals have no value on their declaration, so the static initializer must assign each
     * one exactly once. Final fixes only the array reference; the elements can still be written by
     * any code, since the arrays are public.
     */
    public static final byte[] byteArrayA;
    public static final int[] intArrayA;
    public static final byte[] byteArrayB;
    public static final int[] intArrayB;
    public static final int[] intArrayC;
    public static final byte[] byteArrayC;
    public static final int[] intArrayD;
    public static final byte[] byteArrayD;
    public static final int[] intArrayE;
    public static final byte[] byteArrayE;
    public static final int[] intArrayF;
    public static final byte[] byteArrayF;
    public static final int[] intArrayG;
    public static final byte[] byteArrayG;
    public static final int[] intArrayH;
    public static final byte[] byteArrayH;
    public static final byte[] byteArrayI;
    public static final byte[] byteArrayJ;
    public static final byte[] byteArrayK;
    public static final byte[] byteArrayL;
    public static final byte[] byteArrayM;
    public static final byte[] byteArrayN;
    public static final byte[] byteArrayO;
    public static final byte[] byteArrayP;
    public static final byte[] byteArrayQ;
    public static final int[][] intGridA;
    public static final byte[][] animationData;
    public static final int[][] intGridB;
    public static final byte[][] animationFrames;

    public static final char[] charTable;
    /**
     * A single shared instance fixed at class initialization, separate from the private instance
     * field below.
     */
    public static final GameScreen activeThread;
    public static final int[] ammoCounts;
    public static final int[][] codeTable;
    public static final int[] intArrayD2;

    public static final int[] intArrayE2;
    public static final int[] intArrayF2;
    public static final byte[] byteArrayF2;
    public static final byte[] byteArrayG2;
    public static final int[] intArrayH2;
    public static final byte[] byteArrayH2;
    public static final int[] indexTable;
    public static final byte[] byteArrayI2;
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
    public static final byte[] PROMPT_DATA;
    public static final int[] fontIds;
    public static final byte[] angleTable;
    public static final int[] intArrayQ2;
    public static final byte[] RESOURCE_DATA;
    public static final int[] intArrayR2;
    public static final byte[] byteArrayS;
    public static final int[] intArrayS2;
    public static final byte[] byteArrayT;
    public static final int[] intArrayT2;
    public static final byte[] byteArrayU;
    public static final int[] intArrayU2;
    public static final byte[] auxBytes;
    public static final int[] intArrayV2;
    public static final byte[] bufferBytes;
    public static final int[] intArrayW2;
    public static final byte[] byteArrayX;
    public static final int[] intArrayX2;
    public static final byte[] byteArrayY;
    public static final int[] intArrayY2;
    public static final byte[] byteArrayZ;
    public static final int[] intArrayZ2;
    public static final int[] intArrayAa;
    public static final byte[] byteArrayAa;
    public static final byte[] byteArrayAb;
    public static final byte[] byteArrayAc;
    public static final byte[] adData;
    public static final byte[] byteArrayAe;
    public static final int[] intArrayAi;
    public static final int[] intArrayAj;
    public static final int[] intArrayAk;
    /**
     * Assigned at class initialization rather than on the declaration, so these are not
     * compile-time constants. Other classes read them at run time instead of copying the values
     * in.
     */
    public static final int gameAp;
    public static final int ATTRIBUTE_AT;
    public static final int blockWidth;
    public static final int ATTRIBUTE_AX;
    public static final int ATTRIBUTE_AY;
    public static final int gameAz;

    public static final int defaultPaletteIndex;
    public static final int ATTRIBUTE_BB;
    public static final int ATTRIBUTE_BC;
    public static final int ATTRIBUTE_BD;
    public static final int gameBm;
    public static final int defaultHeight;


    /**
     * Private mutable state shared across all instances. Any reset has to clear these explicitly,
     * because creating a new GameScreen does not.
     */
    private static int intStateA;
    private static int groundLevel;
    private static int intStateC;
    private static int intStateD;
    private static int intStateE;
    private static int intStateF;
    private static int backgroundColor;
    private static int intStateH;
    private static int baseHeight;
    private static int intStateK;
    private static int intStateL;
    private static int bgScrollX;
    private static int cameraY;
    private static int intStateO;
    private static int intStateP;
    private static int intStateQ;
    private static int intStateR;
    private static int bottomImageWidth;
    private static int bgTileHeight;
    private static int intStateV;
    private static int activeCount;
    private static int eventCount;
    private static int activeIndex;
    private static int intStateZ;
    private static GameScreen instance;
    private static short[] shortArrayA;
    private static char[] charArrayA;
    private static byte[] byteArrayStateA;
    private static short firstVisibleItem;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static boolean[] booleanArrayB;
    private static byte[] byteArrayStateB;
    private static short[] entityParamA;
    private static Sprite[] activeSprites;
    private static byte[] buffer;
    private static short[] entityParamB;
    private static Image bottomImage;
    private static int intStateC2;
    private static Sprite[] bulletSprites;
    private static String[] inputLabels;
    private static byte[] byteArrayStateD;
    private static Sprite[] bonusSprites;
    private static String[] labelsE;
    private static byte[] byteArrayStateE;
    private static String[] labelsF;
    private static String[] labelsH;
    private static String[] footerLines;
    private static boolean flagL;
    private static boolean finished;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean titleFlag;
    private static boolean connecting;
    private static boolean flagW;
    private static boolean flagX;
    private static int groundLevel2;
    private static int ceilingY;
    private static int bottomY;
    private static int intStateAb;
    private static int deathY;
    private static int barValue;
    private static int ammo;
    private static int[] indexMap;
    private static int barX;
    private static int barY;
    private static int intStateAk;
    private static int alertTimer;
    private static int cursorIndex;
    private static int intStateAo;
    private static int cameraShiftX;
    private static int coinCount;
    private static int intStateBe;
    private static int intStateBg;
    private static int contentWidth;
    private static int contentX;
    private static int intStateBl;
    private static int intStateBq;
    private static int intStateBr;
    private static int intStateBs;
    private static int intStateBu;
    private static int countdown;
    private static int intStateBx;
    private static int centerX;
    private static int intStateCc;
    private static int contentTop;
    private static int intStateCg;
    private static int intStateCh;
    private static int intStateCo;
    private static int intStateCp;
    private static int intStateCq;
    private static int depthCount;
    private static int bottomY2;
    private static int intStateCx;

    /**
     * A long, unlike the int counters around it.
     */
    public static long progress;

    public static short[][] shortGridA;

    public static byte byteStateA;
    public static byte byteStateB;
    public static byte byteStateC;
    public static byte byteStateD;

    public static Sprite player;

    public static Sprite[] enemies;
    public static StringBuffer editBuffer;
    public static boolean[] booleanArrayA;
    public static String displayName;
    public static String stringB;
    public static boolean booleanB;
    public static StringBuffer inputBuffer;
    public static StringBuffer bufferC;
    public static String[] imageNames;
    public static String communityName;
    public static boolean booleanC;
    public static Image buttonImage;
    public static String altHost;
    public static boolean booleanD;
    public static int intStateD2;
    public static boolean booleanE;
    public static int intStateE2;
    public static String draftText;
    public static String pendingText;
    public static boolean booleanF;
    public static int intStateF2;
    public static int[] intArrayG2;
    public static boolean booleanG;
    public static int intStateG2;
    public static String[] itemTexts;
    /**
     * The only one of these public flags that starts out true; the rest begin false.
     */
    public static boolean booleanH = true;
    public static int highScoreRank;
    public static boolean booleanI;
    public static int intStateI2;
    public static boolean booleanJ;
    public static int intStateJ;
    public static boolean booleanK;
    public static int intStateK2;
    public static int intStateL2;
    public static int intStateM2;
    public static boolean booleanN;
    public static int enemyCount;
    public static int intStateO2;
    public static int intStateP2;
    public static int gameState;
    public static boolean booleanR;
    public static int bonusLevel;
    public static boolean blinkOn;
    public static int intStateS2;
    public static boolean booleanT;
    public static int actionDuration;
    public static int actionFrame;
    public static int currentGroup;

    public static boolean booleanV;
    public static int actionMidpoint;
    public static int activeCount2;
    public static int[] intArrayAb;
    public static int[] intArrayAc;
    public static int[] indexList;
    public static int hitCounter;
    public static int[] intArrayAe;
    public static int[] intArrayAf;
    public static int animFrame;
    public static int[] intArrayAh;
    public static int hitTimer;

    public static int comboCount;
    public static int intStateAq;

    public static int actionType;
    public static int frameCounter;

    public static int intStateBf;
    public static int firstItem;
    public static int firstRow;
    public static int intStateBn;
    public static int intStateBo;
    public static int intStateBt;
    public static int textLength;
    public static int blinkTicks;
    public static int intStateCa;
    public static int cursorPos;
    public static int animationCycle;
    public static int baseY;
    public static int caretPos;
    public static int intStateCl;
    public static int enemyIndex;
    public static int comboCounter;
    public static int intStateCr;
    public static int intStateCs;
    public static int intStateCu;

    public static int argValue;

    // ===== Vectors =====
    private Vector itemsA;
    /**
     * Per-instance rather than static, and null until assigned, so each GameScreen carries its own
     * lists. Vector methods are synchronized, but a series of calls on one list is not atomic as a
     * whole.
     */
    private Vector itemsB;
    private Vector itemsC;
    private Vector itemsD;

    /**
     * Per-instance fields, unlike the shared state above. The count fields are kept apart from the
     * array lengths, so code reading the arrays must not assume the two match.
     */
    public String[] entryNames;
    public int[] entryScores;
    public int countA;
    public int[] entryRanks;
    public String[] entryDetails;
    public int countB;
}
