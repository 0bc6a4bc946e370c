/*
 * Runs one side-scrolling stage: it loads the stage, advances it one tick at a time and draws it,
 * keeping nearly all state in static fields. loadStage is called once per load phase and fills the
 * tile map, the per-entry spawn arrays, the player and four sprite pools. resetLevel, or beginRun,
 * which first resets energy, ammo and lives, then places the player and empties the pools. Each
 * updateGameFrame call dispatches on gameState: in play it spawns pending entries, reads input
 * through updateState, moves the player, and then steps enemies, projectiles, effects and bonuses
 * in that order. paint reads the same fields to draw tiles, sprites, beams, the HUD and the
 * end-of-level summary, and releaseResources drops the pools and images.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the game's state almost entirely in static fields, so every instance shares one copy. The
 * static ones start at zero, false or null unless given a value here.
 *
 * All level state here is static, so only one stage is loaded at a time, and each load overwrites
 * the previous stage's arrays and images.
 */
public final class GameScreen {

    private volatile boolean running;

    public static MIDlet midlet;

    /**
     * Shared source for nextRandomInt, which every random enemy decision, the screen shake and the
     * explosion scatter draw from.
     */
    private static final Random random = new Random();

    private static final Integer integerZero = new Integer(0);
    private static final Integer integerOne = new Integer(1);
    private static final Integer integerTwo = new Integer(2);
    private static final Integer integerThree = new Integer(3);
    private static final Integer integerFour = new Integer(4);
    private static final Integer integerExtra = new Integer(7);
    private static final Integer integerFive = new Integer(5);
    private static final Integer integerSix = new Integer(6);
    /**
     * Computed once when the class is initialised, from GameCanvas.screenWidth as it stands then,
     * so a later change of screen size does not update it; a width of 240 gives 230.
     */
    private static final int maxWidth = GameCanvas.screenWidth - 10;
    /**
     * Also fixed at class initialisation: the screen height less 10 and one font height.
     */
    private static final int maxHeight = GameCanvas.screenHeight - (10 + GameCanvas.fontHeight);
    /**
     * The values are plain placeholders sized for the code that reads them. Final fixes only the
     * array reference; the elements can still be written by any code, since the arrays are public.
     */
    public static final byte[] aimedShotFrames = new byte[]{5};
    public static final int[] intArrayA = new int[0];
    public static final byte[] bossDropLeftFrames = new byte[]{5};
    public static final int[] intArrayB = new int[0];
    public static final int[] intArrayC = new int[0];
    public static final byte[] bossDropRightFrames = new byte[]{5};
    public static final int[] intArrayD = new int[0];
    public static final byte[] bombFrames = new byte[]{5};
    public static final int[] intArrayE = new int[0];
    public static final byte[] byteArrayE = new byte[0];
    /**
     * Hit points per enemy type, indexed by the raw type passed to spawnEnemy before soldier types
     * are folded into kind 0; the 27 entries cover types 0 to 26.
     */
    public static final int[] enemyHitPoints = new int[]{20, 20, 20, 20, 20, 20, 60, 20, 20, 20, 20, 20, 20, 20, 20, 20, 40, 1, 20, 20, 20, 20, 20, 100, 20, 60, 60};
    /**
     * Script for the weapon-1 shot; spawnProjectile passes the negated direction code instead of
     * the array length when it starts it.
     */
    public static final byte[] weapon1ShotFrames = new byte[]{5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] intArrayG = new int[0];
    public static final byte[] flyerShotFrames = new byte[]{5, 1, 1, 1, 1, 1, 5, 5, 5, 5, 5};
    /**
     * Score per sprite kind when damageEnemy finishes an enemy with a non-negative amount; a
     * finishing melee hit, which uses a negative amount, scores a flat 50 instead.
     */
    public static final int[] enemyKillScores = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    public static final byte[] weapon2ShotFrames = new byte[]{5, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2};
    /**
     * Frames of the type-0 explosion that spawnExplosion starts without looping; updateEffects
     * hides the explosion once the script ends.
     */
    public static final byte[] explosionFrames = new byte[]{6, 7, 6, 7};
    public static final byte[] subShotFrames = new byte[]{5};
    public static final byte[] bouncingBombFrames = new byte[]{5};
    public static final byte[] byteArrayL = new byte[0];
    public static final byte[] byteArrayM = new byte[0];
    public static final byte[] flyerFrames = new byte[]{0, 1};
    public static final byte[] byteArrayO = new byte[0];
    /**
     * Per-tick offset for the weapon-1 shot, picked by stateTicks modulo 4 and applied across the
     * direction of travel, so successive shots wander one pixel either side of the aim line.
     */
    public static final byte[] weapon1ShotJitter = new byte[]{0, 1, 0, -1};
    public static final byte[] byteArrayQ = new byte[0];
    /**
     * Refers to the same array as ConstantTables.pairTable, not a copy, so a write through either
     * name is seen through both; accelTable and brakeTable below alias their tables in the same
     * way.
     */
    public static final int[][] maxSpeedTable = ConstantTables.pairTable;
    /**
     * Frame lists per sprite type; the first entry is the starting frame.
     */
    public static final byte[][] animationData = new byte[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}, {7}};
    public static final int[][] accelTable = ConstantTables.rangeTable;
    /**
     * Single script for the type-24 bay sprite, which spawnEnemy starts without looping.
     */
    public static final byte[][] bossBayScripts = new byte[][]{{0, 1}};

    public static final char[] charTable = new char[0];
    /**
     * A single shared instance, separate from the private instance field below. Nothing in this
     * version creates one.
     */
    public static final GameScreen activeThread = null;
    /**
     * Ammo granted per pickup: entries 0 to 4 belong to bonus kinds 0 to 4, which select weapons 1
     * to 5, and entry 5 is both the special-ammo pickup and the special ammo given at each level
     * start or continue.
     */
    public static final int[] ammoCounts = new int[]{30, 30, 30, 30, 30, 10};
    public static final int[][] brakeTable = ConstantTables.negRangeTable;
    /**
     * Upper limits matching ammoCounts entry for entry; updateBonuses clamps after each addition,
     * so a weapon holds at most 90 shots and special ammo at most 20.
     */
    public static final int[] ammoCaps = new int[]{90, 90, 90, 90, 90, 20};

    /**
     * Scratch output of computeDirection: dx sign, dy sign, a direction code 0 to 4 and a facing
     * flag. Each caller reads it right after the call, because the next call overwrites it.
     */
    public static final int[] directionResult = new int[4];
    public static final int[] runShotFrames = new int[]{1, 1, 1, 1, 1};
    public static final byte[] prisonerLeaveFrames = new byte[]{4, 5};
    public static final byte[] prisonerFreedFrames = new byte[]{2, 3, 2, 3};
    public static final int[] runThrowFrames = new int[]{1, 1, 1, 1, 1};
    public static final byte[] soldierWalkFrames = new byte[]{4, 2, 2, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2};
    public static final int[] runDiagonalShotFrames = new int[]{1, 1, 1, 1, 1};
    public static final byte[] soldierThrowFrames = new byte[]{3, 3, 4, 4, 4, 3};
    public static final byte[] attackFrames = new byte[]{3, 4, 3, 4};
    public static final int[] standUpShotFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] soldierFireFrames = new byte[]{3, 3, 3, 3};
    public static final int[] runMeleeFrames = new int[]{1, 1, 1, 1, 1};
    public static final byte[] soldierChargeStartFrames = new byte[]{1, 2, 1, 2};
    public static final int[] standThrowFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] soldierChargeFrames = new byte[]{1, 2};
    public static final int[] standMeleeFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] soldierDeathFrames = new byte[]{4, 2, 2, 2, 2, 5, 6, 5, 6, 5, 6, 5, 6};
    public static final int[] crouchCycleFrames = new int[]{6, 6};
    public static final byte[] prisonerWaitFrames = new byte[]{2, 3};
    public static final int[] crouchShotFrames = new int[]{6, 6, 6, 6, 6};
    /**
     * Vertical spawn offset of an aimed soldier shot, indexed by the heading code from
     * computeDirection; only headings 2 to 4 fire, so entries 0 and 1 are not read for shots.
     */
    public static final byte[] aimShotOffsetY = new byte[]{0, 0, 20, 16, 12};
    public static final int[] idleCycleFrames = new int[]{0, 0, 0, 0};
    public static final byte[] soldierAimFrames = new byte[]{5, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3};
    public static final int[] crouchThrowFrames = new int[]{6, 6, 6, 6, 6};
    public static final byte[] altThrownShotFrames = new byte[]{4};
    public static final int[] jumpShotFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] basicShotFrames = new byte[]{0};
    public static final int[] jumpDiagonalShotFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] weapon3ShotFrames = new byte[]{3, 3, 3, 3, 3, 3, 3, 3};
    public static final int[] intArrayT2 = new int[]{7, 7, 7, 7, 7};
    public static final byte[] thrownShotFrames = new byte[]{4};
    public static final int[] jumpThrowFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] grenadeFrames = new byte[]{4};
    public static final int[] jumpMeleeFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] soldierMeleeFrames = new byte[]{3, 3, 4, 4, 4, 4};
    public static final int[] runUpShotFrames = new int[]{1, 1, 1, 1, 1};
    public static final byte[] bossShotFrames = new byte[]{5};
    public static final int[] jumpUpShotFrames = new int[]{7, 7, 7, 7, 7};
    public static final byte[] soldierShotFrames = new byte[]{5};
    public static final int[] hurtFrames = new int[]{7, 7, 7, 7};
    /**
     * Horizontal spawn offset paired with aimShotOffsetY; updateUnits subtracts it when the
     * soldier faces left and adds it when it faces right.
     */
    public static final byte[] aimShotOffsetX = new byte[]{0, 0, 10, 8, 0};
    public static final int[] dyingFrames = new int[]{6, 6, 6, 6, 6, 6};
    public static final int[] crouchMeleeFrames = new int[]{6, 6, 6, 6, 6};
    public static final byte[] soldierAltMeleeFrames = new byte[]{3, 3, 4, 4, 4, 4};
    public static final byte[] torpedoFrames = new byte[]{5};
    public static final byte[] shellFrames = new byte[]{5};
    public static final byte[] soldierIdleFrames = new byte[]{4, 1, 1, 1, 1, 0, 0, 0, 0};
    public static final byte[] prisonerTiedFrames = new byte[]{0, 1};
    public static final int[] standShotFrames = new int[]{7, 7, 7, 7, 7};
    public static final int[] jumpDownShotFrames = new int[]{7, 7, 7, 7, 7};
    /**
     * Run-cycle frames indexed by animationCounter, which updateState keeps below animationLength
     * 5 while animationRow is 1.
     */
    public static final int[] runCycleFrames = new int[]{1, 2, 3, 4, 5};
    /**
     * Speeds in fixed point, where 4096 is one pixel per tick.
     */
    public static final int PROJECTILE_SPEED_X = 24576;
    public static final int THROW_LIFT = 24576;
    public static final int SHOT_SPEED = 24576;
    public static final int ATTRIBUTE_AX = 0;
    public static final int ATTRIBUTE_AY = 0;
    public static final int gameAz = 0;

    public static final int BOUNCING_BOMB_SPEED_X = -16384;
    public static final int ATTRIBUTE_BB = 0;
    public static final int SHELL_SPEED_X = -16384;
    public static final int ATTRIBUTE_BD = 0;
    public static final int gameBm = 0;
    public static final int SHELL_SPEED_Y = -24576;
    /**
     * Further tables the stage code reads.
     */
    public static final int[] slotLimits = new int[]{100, 100, 100};
    public static final int[] bonusTable = new int[]{100, 100, 100, 100, 100, 100};
    /**
     * Minimum ticks between shots, indexed by weaponType 0 to 5; entry 8 is the gap for the
     * special throw. A delay of 8 after a shot at tick 100 allows the next at tick 108.
     */
    public static final byte[] fireDelays = new byte[]{4, 4, 8, 4, 8, 4, 4, 4, 8};
    public static final byte[] shakeRange = new byte[]{4};
    public static final int[] playerFrameTable = new int[]{0};
    /**
     * Only its length is read by the death countdown: 6 entries plus 20 means the continue prompt
     * or the failure state follows 26 ticks after death begins.
     */
    public static final int[] deathFrames = new int[]{6, 6, 6, 6, 6, 6};
    public static final int shotSpeedX = 24576;
    public static final int shotSpeedY = 24576;
    /**
     * Score for collecting a bonus whose kind has no other effect, indexed by sprite kind; kinds 0
     * to 6 and 27 are handled before this table is read.
     */
    public static final int[] bonusScores = new int[]{0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 0, 100, 100, 100, 100};
    public static final byte[] flashFrames = new byte[]{6, 7};
    public static final int[] playerFrames = new int[]{0};
    public static final byte[] summaryAnimation = new byte[]{2, 3, 2, 3};
    /**
     * updateEffects adds GRAVITY / 800, which is 1 fixed-point unit, to the vertical speed of
     * effect kinds 11 to 13 each tick.
     */
    public static final int GRAVITY = 800;
    public static final int MAX_FALL_SPEED = 24576;
    public static final int VERTICAL_ACCEL = 24576;
    public static final int MAX_BOUNCE_SPEED = 24576;
    public static final int BOUNCE_SPEED_X = 24576;
    public static final int MAX_FLOAT_SPEED = 24576;
    /**
     * Aimed-shot speeds indexed by heading code: heading 2 flies level at 6 pixels per tick, 3
     * diagonally at 4 and 4, and 4 straight down at 6.
     */
    public static final int[] AIM_SHOT_SPEED_X = new int[]{0, 0, 24576, 16384, 0};
    public static final int[] AIM_SHOT_SPEED_Y = new int[]{0, 0, 0, 16384, 24576};
    /**
     * Damage dealt by a projectile, indexed by its sprite kind 0 to 25; decreaseBar for the player
     * and damageEnemy for enemies both read it.
     */
    public static final byte[] SHOT_DAMAGE = new byte[]{10, 10, 20, 5, 20, 10, 10, 10, 20, 10, 10, 10, 10, 10, 10, 10, 10, 10, 1, 10, 10, 10, 10, 1, 10, 10};
    public static final int PROJECTILE_SPEED_Y = 24576;
    public static final int THROW_SPEED = 24576;


    /**
     * World y where resetLevel puts the player; loadStage sets it to 50 or 110 after reading the
     * level.
     */
    private static int playerStartY;
    /**
     * Screen y above which the player is not moved: updateState moves the camera up instead.
     * computeScrollTop sets it to a quarter of the screen height.
     */
    private static int scrollTopY;
    /**
     * Map width in 10-pixel tiles, read from the level file; each tileMap row is this long.
     */
    private static int mapColumns;
    private static int mapRows;
    private static int layerCount;
    /**
     * Layer count as read from the level file; paint loops up to this and draws a layer only while
     * it is also below layerCount.
     */
    private static int initialLayerCount;
    private static int backgroundColor;
    private static int secondaryColor;
    private static int baseHeight;
    private static int maxEnergy;
    private static int lowEnergy;
    /**
     * Back-layer offset in 1/256 pixel, kept within one tile width by updateGameFrame and shifted
     * right by 8 in drawBackground.
     */
    private static int backScrollX;
    private static int frontScrollX;
    /**
     * Auto-scroll speed of the front layer from the level file, in 1/256 pixel per tick; zero
     * makes the layer follow the camera instead.
     */
    private static int backScrollSpeed;
    private static int frontScrollSpeed;
    /**
     * Pixels the player rises per jump tick; loadStage step 14 sets it to 4.
     */
    private static int jumpSpeed;
    private static int backgroundTileWidth;
    private static int bottomImageWidth;
    private static int bgTileHeight;
    private static int bottomOffsetY;
    /**
     * Number of spawn entries read from the level file, 0 to 255; every per-entry array has this
     * length.
     */
    private static int entityCount;
    private static int eventCount;
    /**
     * Tick at which post-continue invincibility ends; -1 after a reset, so the first play tick
     * clears the flag.
     */
    private static int invincibleUntil;
    private static int visibleRows;
    private static GameScreen instance;
    /**
     * All layers of the map, layer after layer, each mapColumns * mapRows cells row by row. The
     * low byte is the tile image number and higher bits are flags: isPassable tests 0x1000, the
     * jump head check 0x2000, projectiles 0x4000 and floor tests 0x8000.
     */
    private static short[] tileMap;
    private static char[] digitBuffer;
    /**
     * Spawn type per entry after loadStage remaps the stored code; hasEntityType and
     * countPrisoners scan it.
     */
    private static byte[] entityTypes;
    private static short firstVisibleItem;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    /**
     * Per entry: when set the sprite spawns just past the right screen edge and flipped, otherwise
     * just past the left edge.
     */
    private static boolean[] entityFlags;
    /**
     * Per-entry group number plus one; 0 marks an entry that belongs to no group.
     */
    private static byte[] entityKinds;
    private static short[] entityTileX;
    /**
     * Pool of six projectile sprites filled by spawnProjectile and moved by updateProjectiles;
     * side 0 marks player shots and side 1 enemy shots.
     */
    private static Sprite[] activeSprites;
    /**
     * Per-entry spawn delay in units of 1000 on timers[5]; 0 when the entry stores a count limit
     * instead.
     */
    private static byte[] entityRangeStarts;
    private static short[] entityTileY;
    private static Image bottomImage;
    private static int intStateC2;
    /**
     * Pool of ten effect sprites, mostly explosions, filled by spawnExplosion and advanced by
     * updateEffects.
     */
    private static Sprite[] bulletSprites;
    private static String[] inputLabels;
    /**
     * Per-entry cap on enemyCount for spawning; 127 when the entry stores a delay instead.
     */
    private static byte[] entityRangeEnds;
    /**
     * Two bonus sprites; spawnBonus fills index 1 before index 0.
     */
    private static Sprite[] bonusSprites;
    private static String[] itemTextLines;
    private static byte[] entitySubtypes;
    private static String[] headerLines;
    private static String[] pageLines;
    private static String[] footerLines;
    private static boolean textAtEnd;
    private static boolean finished;
    private static boolean centerFooter;
    private static boolean flipBottomImage;
    private static boolean titleFlag;
    private static boolean discardNextResult;
    private static boolean altCharSet;
    private static boolean scrollStopped;
    /**
     * World y of the lowest floor, one tile above the map bottom; the player, units, bonuses and
     * grenades are clamped or burst there.
     */
    private static int groundY;
    /**
     * The player's starting x and the x around which horizontal scrolling is decided.
     */
    private static int scrollAnchorX;
    /**
     * Screen y kept in step with vertical camera moves; recomputed from bgTileHeight whenever the
     * camera reaches maxCameraY.
     */
    private static int floorScreenY;
    /**
     * Largest cameraX: two tiles short of the map's right end, less one screen width.
     */
    private static int maxCameraX;
    /**
     * Map width in pixels; the level completes once the player's x passes half a screen before it.
     */
    private static int levelEndX;
    /**
     * Current energy, from maxEnergy down to 0; decreaseBar lowers it and paint draws it as a
     * 34-pixel bar.
     */
    private static int barValue;
    public static int specialAmmo;
    private static int[] indexMap;
    private static int barX;
    private static int barY;
    private static int weaponIconX;
    private static int nextWaveTick;
    /**
     * -1 while alive; from 1 upward while dying, one step per tick.
     */
    private static int deathTimer;
    private static int shakeUntil;
    private static int shakeY;
    /**
     * stateTicks of the last shot or throw, compared with fireDelays to limit the fire rate; set
     * to 0 when hurt.
     */
    private static int lastShotTick;
    private static int layoutItemCount;
    private static int scoreRowCount;
    private static int contentWidth;
    private static int contentX;
    private static int lastShownItem;
    private static int addedItemCount;
    private static int contentHeight;
    private static int headerHeight;
    /**
     * Zero-based stage number used to index ConstantTables.stageFileIndices.
     */
    private static int currentStage;
    private static int countdown;
    private static int contentY;
    private static int centerX;
    private static int visibleLineCount;
    private static int contentTop;
    private static int headerY;
    private static int hudX;
    private static int hudY;
    private static int shakeX;
    /**
     * Horizontal pixels per tick: 6 normally, 3 while player.finished is set.
     */
    private static int moveSpeed;
    private static int footerY;
    private static int contentBottom;
    private static int footerHeight;

    public static long progress;

    public static short[][] stageResources;

    public static byte arrowWidth;
    public static byte arrowHeight;
    public static byte leftKeyLabel;
    public static byte rightKeyLabel;

    public static Sprite player;

    public static Sprite[] enemies;
    public static StringBuffer editBuffer;
    /**
     * Per entry, whether processPendingSlots has already spawned it.
     */
    public static boolean[] activeFlags;
    public static String displayName;
    public static String stringB;
    public static boolean waitScreenPainted;
    public static StringBuffer inputBuffer;
    public static StringBuffer bufferC;
    public static String[] imageNames;
    public static String communityName;
    public static boolean booleanC;
    public static Image buttonImage;
    public static String altHost;
    public static boolean booleanD;
    public static int dotCount;
    public static boolean requestPending;
    public static int serviceNameId;
    public static String draftText;
    public static String pendingText;
    /**
     * While set, decreaseBar ignores hits; updateGameFrame clears it once stateTicks reaches
     * invincibleUntil.
     */
    public static boolean invincible;
    public static int playerRank;
    public static int[] itemScores;
    public static boolean pageCommandsPending;
    public static int resultScreen;
    public static String[] itemTexts;
    public static boolean booleanH = true;
    public static int highScoreRank;
    public static boolean textCommandsPending;
    public static int previousScreen;
    public static boolean levelFinished;
    /**
     * When nonzero, the level completes only when exactly this many kind-17 units are visible at
     * the end, and a stopped group stays locked while any other enemy is visible; 0 removes both
     * conditions.
     */
    public static int requiredCount;
    public static boolean secondFieldActive;
    public static int intStateK2;
    public static int intStateL2;
    public static int queuedRank;
    public static boolean newCharPending;
    public static int enemyCount;
    public static int markerCount;
    public static int specialPickups;
    /**
     * Stage phase read by updateGameFrame and paint: 0 play, 2 summary, 4 after a final death or a
     * declined continue, 5 continue prompt, 9 level-complete message.
     */
    public static int gameState;
    public static boolean booleanR;
    /**
     * Units rescued this life; cleared by a continue and by resetLevel, and paid out in the
     * summary through bonusTable.
     */
    public static int rescueCount;
    public static boolean blinkOn;
    /**
     * Score banked at the last pause, failure or level end; at the level end it also includes the
     * rescue and pickup bonuses.
     */
    public static int currentCheckpoint;
    /**
     * Set at the end of each play tick; paint draws nothing in states 0, 4 and 5 while it is
     * false, so a fresh level is not shown before its first update.
     */
    public static boolean sceneReady;
    /**
     * Length in ticks of the running action; 0 means no action.
     */
    public static int actionDuration;
    /**
     * Ticks into the running action, also the index into the frame tables chosen by
     * currentFrameValue.
     */
    public static int actionFrame;
    /**
     * Group currently being spawned, or -1.
     */
    public static int currentGroup;

    public static boolean layoutPending;
    /**
     * Frame of the running action at which its shot is released; half of actionDuration.
     */
    public static int actionMidpoint;
    /**
     * Index of the first entry not yet known to be spawned; processPendingSlots starts each scan
     * there.
     */
    public static int waveIndex;
    public static int[] commandArgs;
    public static int[] commandActions;
    public static int[] itemActions;
    /**
     * Shots left for weaponType; when a player shot brings it to 0 the weapon falls back to 0,
     * which uses none.
     */
    public static int weaponAmmo;
    public static int[] itemArgs;
    public static int[] commandKeys;
    /**
     * Player animation row read by currentFrameValue: 0 idle, 1 run, 2 while player.finished is
     * set.
     */
    public static int animationRow;
    public static int[] itemIndexes;
    /**
     * Enemy slot used for the summary's prisoner icon, or -1 until paint spawns it.
     */
    public static int summaryEnemyIndex;

    /**
     * -1 when the camera may scroll, -2 for the rest of the tick in which a group lock was
     * released, otherwise the x of the entry that opened the current group.
     */
    public static int lockState;
    /**
     * Largest cameraY, map height less screen height; negative for maps shorter than the screen.
     */
    public static int maxCameraY;

    /**
     * Player action: 0 none, 1 melee, 2 upward shot, 3 throw, 4 downward shot, 5 forward shot, 6
     * hurt, 7 dying; 8 and 9 also have frame tables.
     */
    public static int actionType;
    /**
     * Ticks into the idle, run or crouch cycle, reduced modulo animationLength in updateState.
     */
    public static int animationCounter;

    public static int charCycleIndex;
    public static int firstItem;
    public static int firstRow;
    public static int lastCharKey;
    /**
     * 0 is the default weapon; 1 to 5 come from bonus kinds 0 to 4.
     */
    public static int weaponType;
    public static int maxTextLength;
    public static int textLength;
    public static int blinkTicks;
    public static int pendingScreen;
    public static int cursorPos;
    public static int animationLength;
    /**
     * Running score; each level starts it from GameCanvas.bankedScore.
     */
    public static int score;
    public static int caretPos;
    public static int commandCount;
    public static int summaryBonusIndex;
    /**
     * Burst counter for weapon 1: a held shot repeats while it counts to 15.
     */
    public static int comboCounter;
    /**
     * Tiles drawn per row by paint: the screen width in tiles plus two for partly visible edge
     * tiles.
     */
    public static int visibleColumns;
    public static int screenState;
    public static int returnScreen;

    public static int selectedRating;

    /**
     * Stage state with no counterpart elsewhere. lives is shared with GameCanvas: at 0 the next
     * death ends the game. Keypad code 5455 clears ammoLimited, and shots then use no ammo.
     */
    public static int lives;
    public static boolean ammoLimited = true;
    /**
     * Counted down once per play tick while nonzero.
     */
    private static int flashTimer;
    /**
     * cameraX at the moment the current group opened; scrolling back left stops there.
     */
    private static int cameraMinX;
    /**
     * Highest group kind seen while reading the level.
     */
    private static byte highestGroup;
    private static int mode;

    // ===== Vectors =====
    private Vector typeQueue;
    private Vector targetQueue;
    private Vector payloadQueue;
    private Vector idQueue;

    public String[] entryNames;
    public int[] entryScores;
    public int countA;
    public int[] entryRanks;
    public String[] entryDetails;
    public int countB;

    /**
     * Switches to the level-complete state with 3000 on timers[3]; updateGameFrame keeps the world
     * moving in state 9 until that timer reads 0 and then opens the summary.
     */
    public static void completeLevel()
    {
        gameState = 9;
        GameCanvas.timers[3] = 3000;
        levelFinished = true;
        SoundManager.play(1);
    }

    /**
     * The camera's lowest position shows the bottom screen of the map: a 200-pixel map on a
     * 208-pixel screen gives -8. baseHeight must already hold the map height.
     */
    public static void computeHeightOffset()
    {
        maxCameraY = baseHeight - (GameCanvas.screenHeight - 0);
    }

    /**
     * Resets per-level counters; the limit depends on the current difficulty.
     */
    public static void initLevelTables() {
        // difficulty must be a valid index into slotLimits. Integer division truncates, so a limit
        // of 100 gives a third of 33. Ammo always comes from entry 5, whatever the slot.
        maxEnergy = slotLimits[GameCanvas.difficulty];
        lowEnergy = maxEnergy / 3;
        barValue = maxEnergy;
        weaponType = 0;
        weaponAmmo = 0;
        specialAmmo = ammoCounts[5];
        // Three lives: a death with lives above 0 spends one and offers a continue, and a death at
        // 0 ends the game, so a run has four attempts.
        lives = 3;
    }

    /**
     * Releases the pools and images loadStage built; the loop bounds match the pool sizes of step
     * 15, and any exception stops the releasing and returns quietly.
     */
    public static void releaseResources() {
        try {
            if (bonusSprites != null) {
                for (int i = 1; i >= 0; i--) {
                    bonusSprites[i].release();
                    bonusSprites[i] = null;
                }
                bonusSprites = null;
            }
            if (bulletSprites != null) {
                for (int i = 9; i >= 0; i--) {
                    bulletSprites[i].release();
                    bulletSprites[i] = null;
                }
                bulletSprites = null;
            }
            if (activeSprites != null) {
                for (int i = 5; i >= 0; i--) {
                    activeSprites[i].release();
                    activeSprites[i] = null;
                }
                activeSprites = null;
            }
            if (enemies != null) {
                for (int i = 7; i >= 0; i--) {
                    enemies[i].release();
                    enemies[i] = null;
                }
                enemies = null;
            }
            // The ids include every sheet loadStage passes to loadSprite: 2, 4, 8, 10, 15, 25, 27,
            // 28, 29 and 36.
            Sprite.removeSprite(10);
            Sprite.removeSprite(23);
            Sprite.removeSprite(12);
            Sprite.removeSprite(11);
            Sprite.removeSprite(9);
            Sprite.removeSprite(5);
            Sprite.removeSprite(36);
            Sprite.removeSprite(25);
            Sprite.removeSprite(29);
            Sprite.removeSprite(28);
            Sprite.removeSprite(27);
            Sprite.removeSprite(4);
            Sprite.removeSprite(8);
            Sprite.removeSprite(2);
            Sprite.removeSprite(15);
            entitySubtypes = null;
            entityFlags = null;
            activeFlags = null;
            entityRangeEnds = null;
            entityRangeStarts = null;
            entityKinds = null;
            entityTileY = null;
            entityTileX = null;
            entityTypes = null;
            tileMap = null;
            backgroundImage = null;
            bottomImage = null;
            backgroundImage2 = null;
            if (player != null) {
                player.release();
                player = null;
            }
            // Requests a collection only after every reference above has been cleared.
            System.gc();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Tile counts that paint walks per row and per column; 240 by 208 gives 26 columns and 22
     * rows, two more than fit exactly, to cover tiles cut at both edges.
     */
    public static void computePageSize() {
        visibleColumns = (GameCanvas.screenWidth / 10) + 2;
        visibleRows = ((GameCanvas.screenHeight - 0 - 0) / 10) + 2;
    }

    public static void computeLayoutBounds() {
        // The panel is 80 pixels wide with a 1-pixel right margin; a width of 240 gives hudX 159
        // and text at 161. The bar starts one font line below the panel top.
        hudX = GameCanvas.screenWidth - 80 - 1;
        hudY = 1;
        barY = hudY + GameCanvas.getFontHeight();
        barX = 1;
        // The weapon icon sits 2 pixels inside the panel's left border.
        weaponIconX = hudX + 2;
    }

    /**
     * Draws the parallax background: a repeating back image aligned to the screen bottom with flat
     * colour above and below it, then an optional repeating front image; with no back image it
     * fills the screen with backgroundColor.
     */
    private static void drawBackground(Graphics graphics) {
        int i = GameCanvas.screenWidth;
        if (0 != 0) {
            GameCanvas.setClipRect(graphics, 0, 0, i, GameCanvas.screenHeight);
            graphics.setColor(2245666);
            graphics.fillRect(0, 0, i, GameCanvas.screenHeight);
        }
        if (backgroundTileWidth != 0 && backgroundImage2 != null) {
            GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, (GameCanvas.screenHeight - 0) - 0);
            // The offset is stored in 1/256 pixel and normally at or below 0; a positive one is
            // moved a tile left so tiling starts at or before x 0. -12800 gives -50, and a
            // 240-wide tile on a 240-wide screen is then drawn at -50 and 190.
            int i2 = backScrollX >> 8;
            if (i2 > 0) {
                i2 -= backgroundTileWidth;
            }
            // The back image is bottom-aligned: a 150-high image on a 208-high screen starts at y
            // 58, and the strip above it is filled first.
            int height = GameCanvas.screenHeight - backgroundImage2.getHeight();
            if (height > 0) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, i, height);
            }
            while (i2 < i) {
                graphics.drawImage(backgroundImage2, i2, height, 20);
                i2 += backgroundTileWidth;
            }
            // Fills any space below the tile height with secondaryColor.
            if (height + bgTileHeight < (GameCanvas.screenHeight - 0) - 0) {
                graphics.setColor(secondaryColor);
                graphics.fillRect(0, height + bgTileHeight, i, (GameCanvas.screenHeight - 0) - 0);
            }
            // A negative front-image index in stageFileIndices sets flipBottomImage, and the front
            // layer is then left out here.
            if (!flipBottomImage && bottomImageWidth != 0) {
                int i3 = frontScrollX >> 8;
                if (i3 > 0) {
                    i3 -= bottomImageWidth;
                }
                // The front layer follows the camera vertically: its world y bottomOffsetY less
                // cameraY.
                int i4 = bottomOffsetY - GameCanvas.cameraY;
                while (i3 < i) {
                    graphics.drawImage(bottomImage, i3, i4, 20);
                    i3 += bottomImageWidth;
                }
                return;
            }
            return;
        }
        // No back image, or a zero tile width, gives a flat fill.
        GameCanvas.setClipRect(graphics, 0, 0, i, GameCanvas.screenHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, i, GameCanvas.screenHeight);
    }

    /**
     * Runs one loading step per call, chosen by GameCanvas.loadPhase (3 to 15). Every call,
     * whatever the step, adds 6 to GameCanvas.loadProgress, so steps 3 through 15 add
     * 78 in total. Step 15 must run before resetLevel, which uses the player and the sprite
     * pools built there.
     */
    public static void loadStage() {
        // Phases 6 to 13 share one branch that tests loadPhase again, and a phase outside 3 to 15
        // still adds progress.
        switch (GameCanvas.loadPhase) {
            case 3: {
                // stageIndex counts from 1.
                currentStage = GameCanvas.stageIndex - 1;
                // Each stageFileIndices row gives string-table indices for the tile sheet (0),
                // level file (1), back image (2) and front image (3); -1 means none.
                short nameIndex = ConstantTables.stageFileIndices[currentStage][2];
                int height;
                if (nameIndex != -1) {
                    backgroundImage2 = ResourceLoader.loadImageSafe(new StringBuffer().append(ConstantTables.stringTable[nameIndex]).append(".png").toString(), null);
                    backgroundTileWidth = backgroundImage2.getWidth();
                    height = backgroundImage2.getHeight();
                } else {
                    height = 0;
                    backgroundTileWidth = 0;
                }
                bgTileHeight = height;
                int secondIndex = ConstantTables.stageFileIndices[currentStage][3];
                flipBottomImage = false;
                if (secondIndex != -1) {
                    // -1 already means no image, so only other negative indices mark a flipped
                    // front layer; -4 loads string 4 with the flag set.
                    if (secondIndex < 0) {
                        flipBottomImage = true;
                        secondIndex = -secondIndex;
                    }
                    bottomImage = ResourceLoader.loadImageSafe(new StringBuffer().append(ConstantTables.stringTable[secondIndex]).append(".png").toString(), null);
                    bottomImageWidth = bottomImage.getWidth();
                    bottomImage.getHeight();
                } else {
                    bottomImageWidth = 0;
                }
                // Example: with screenHeight 208 and bgTileHeight 40, floorScreenY is 208 - 40 - 20 + 4
                // = 152. With no second background image, bgTileHeight is 0.
                floorScreenY = GameCanvas.screenHeight - bgTileHeight - 20 + 4;
                // The HUD layout is recomputed here, as it depends on the screen width and font
                // height.
                computeLayoutBounds();
                break;
            }
            case 4:
                // The tile sheet is one column of 10 by 10 tiles; paint takes tile n from y (n -
                // 1) * 10.
                backgroundImage = ResourceLoader.loadImageSafe(new StringBuffer().append(ConstantTables.stringTable[ConstantTables.stageFileIndices[currentStage][0]]).append(".png").toString(), null);
                break;
            case 5: {
                int cellIndex = 0;
                DataInputStream dataInputStream = null;
                int stage = currentStage;
                try {
                    try {
                        dataInputStream = ResourceLoader.openResource(new StringBuffer().append(ConstantTables.stringTable[ConstantTables.stageFileIndices[stage][1]]).append(".lvl").toString());
                        // Header: one byte of layer count, then map columns and rows as shorts,
                        // big-endian as DataInputStream reads them.
                        layerCount = dataInputStream.readByte();
                        initialLayerCount = layerCount;
                        mapColumns = dataInputStream.readShort();
                        mapRows = dataInputStream.readShort();
                        // Three layers of 100 by 20 tiles give 6000 cells.
                        int cellCount = mapColumns * mapRows * layerCount;
                        tileMap = new short[cellCount];
                        int stageHeight = mapRows;
                        int layers = layerCount;
                        int layer = 0;
                        while (layer < layers) {
                            // Each layer after the first starts with two shorts that are read and
                            // skipped.
                            if (layer != 0) {
                                dataInputStream.readShort();
                                dataInputStream.readShort();
                            }
                            int row = 0;
                            // All rows but the last are stored as read; a 20-row layer gives 19
                            // plain rows and one flagged row.
                            while (row < stageHeight - 1) {
                                int col = 0;
                                while (col < mapColumns) {
                                    tileMap[cellIndex++] = dataInputStream.readShort();
                                    col++;
                                }
                                ++row;
                            }
                            // the last row of each layer is marked with the high bit
                            int lastRowCol = 0;
                            while (lastRowCol < mapColumns) {
                                tileMap[cellIndex++] = (short) (dataInputStream.readShort() | 0x8000);
                                lastRowCol++;
                            }
                            layer++;
                        }
                        // Both colours are ints; the back colour read here is replaced on the next
                        // line by a fixed value, so only secondaryColor keeps the file's value.
                        backgroundColor = dataInputStream.readInt();
                        secondaryColor = dataInputStream.readInt();
                        backgroundColor = 0x426373;
                        // The scroll speeds are stored in 10-pixel tiles and negated. Example: a
                        // stored 3 gives -30.
                        backScrollSpeed = -(dataInputStream.readShort() * 10);
                        frontScrollSpeed = -(dataInputStream.readShort() * 10);
                        int flagsA = dataInputStream.readByte() & 0x80;
                        byte bottomPlacement = dataInputStream.readByte();
                        if (flagsA != 0 && backgroundImage2 != null) {
                            int bgHeight = backgroundImage2.getHeight();
                            bgHeight = mapRows;
                        }
                        // When bit 7 of bottomPlacement is set, the low 7 bits are a gap measured up from
                        // the map bottom. Example: 20 rows, a 50-pixel image and a gap of 5 give
                        // 200 - 50 - 5 = 145. Otherwise the low 7 bits are used directly as the
                        // offset.
                        if (((bottomPlacement & 0x80) != 0) && bottomImage != null) {
                            int bottomHeight = bottomImage.getHeight();
                            bottomOffsetY = mapRows * 10 - bottomHeight - (bottomPlacement & 0x7F);
                        } else {
                            bottomOffsetY = bottomPlacement & 0x7F;
                        }
                        // 100 columns on a 240-wide screen gives (98 * 10) - 240 = 740.
                        maxCameraX = (mapColumns - 2) * 10 - GameCanvas.screenWidth;
                        levelEndX = mapColumns * 10;
                        // Masking with 0xFF reads the count unsigned, so up to 255 entries.
                        entityCount = dataInputStream.readByte() & 0xFF;
                        entityTypes = new byte[entityCount];
                        entityTileX = new short[entityCount];
                        entityTileY = new short[entityCount];
                        entityKinds = new byte[entityCount];
                        entityRangeStarts = new byte[entityCount];
                        entityRangeEnds = new byte[entityCount];
                        activeFlags = new boolean[entityCount];
                        entityFlags = new boolean[entityCount];
                        entitySubtypes = new byte[entityCount];
                        highestGroup = 0;
                        int itemIndex = 0;
                        while (itemIndex < entityCount) {
                            // each entity is packed into one int
                            int packed = dataInputStream.readInt();
                            // Bit layout from low to high: subtype 0-4, range 5-9, kind 10-12,
                            // flag 13, tileY 14-18, tileX 19-26, type 27-31.
                            int kind = (packed >> 10) & 7;
                            int subtype = packed & 31;
                            int flagBit = (packed >> 13) & 1;
                            int tileX = (packed >> 19) & 0xFF;
                            int tileY = (packed >> 14) & 31;
                            int typeCode = (packed >> 27) & 31;
                            int raw = (packed >> 5) & 31;
                            int rangeStart;
                            int rangeEnd;
                            // Bit 4 of the range field picks its meaning: set, the low 4 bits cap
                            // enemyCount and there is no delay; clear, they are a delay and the
                            // cap is 127. 0x13 gives cap 3; 0x05 gives delay 5.
                            if ((raw & 0x10) != 0) {
                                rangeEnd = raw & 15;
                                rangeStart = 0;
                            } else {
                                rangeStart = raw & 15;
                                rangeEnd = 127;
                            }
                            // highestGroup ends up as the highest kind in the level (0
                            // to 7), or 0 when there are no entities.
                            if (kind > highestGroup) {
                                highestGroup = (byte) kind;
                            }
                            // Codes 15 and 5 become the flyer type 16, 7 becomes the tank type 6
                            // and 10 becomes the basic soldier 0.
                            if (typeCode == 15) {
                                typeCode = 16;
                            }
                            if (typeCode == 5) {
                                typeCode = 16;
                            }
                            if (typeCode == 7) {
                                typeCode = 6;
                            }
                            if (typeCode == 10) {
                                typeCode = 0;
                            }
                            entityTypes[itemIndex] = (byte) typeCode;
                            // After the remapping only codes 0 to 3, 6, 14, 16, 17, 23, 25 and 26
                            // survive; every other code becomes 0, so spawnEnemy's types 12, 13
                            // and 24 are not reached from the level file.
                            if (typeCode > 3 && typeCode != 17 && typeCode != 23 && typeCode != 25
                                    && typeCode != 26 && typeCode != 6 && typeCode != 7 && typeCode != 15
                                    && typeCode != 10 && typeCode != 5 && typeCode != 14 && typeCode != 16) {
                                entityTypes[itemIndex] = 0;
                            }
                            entityTileX[itemIndex] = (short) tileX;
                            entityTileY[itemIndex] = (short) tileY;
                            entityKinds[itemIndex] = (byte) kind;
                            activeFlags[itemIndex] = false;
                            entityRangeStarts[itemIndex] = (byte) rangeStart;
                            entityRangeEnds[itemIndex] = (byte) rangeEnd;
                            entityFlags[itemIndex] = flagBit == 1;
                            entitySubtypes[itemIndex] = (byte) subtype;
                            itemIndex++;
                        }
                        int eventIndex = 0;
                        // Event records are four bytes each and are read only to skip them.
                        eventCount = dataInputStream.readByte() & 0xFF;
                        while (eventIndex < eventCount) {
                            dataInputStream.readInt();
                            eventIndex++;
                        }
                        // The player starts higher (y 50 instead of 110) when hasEntityType(25) holds,
                        // the same flag that loads the "sub" sprite.
                        playerStartY = hasEntityType(25) ? 50 : 110;
                        scrollAnchorX = 40;
                    } finally {
                        dataInputStream.close();
                    }
                    System.gc();
                } catch (Throwable ignored) {
                    // a failed level read does not stop the loading sequence
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                try {
                    // Sheet 2, which the player sprite uses, is loaded for every stage; the enemy
                    // sheets below only when some entry needs them.
                    if (GameCanvas.loadPhase == 6 && 0 == 0) {
                        GameCanvas.loadSprite(2, "allen", true, 54, 49);
                    }
                    if (GameCanvas.loadPhase == 7) {
                        // The soldier sheet serves types 0 to 3 and also stages with the bomber
                        // (26).
                        if (!(hasEntityType(0)) && !(hasEntityType(1)) && !(hasEntityType(2)) && !(hasEntityType(3)) && !(hasEntityType(26))) {
                        } else {
                            GameCanvas.loadSprite(8, "soldier", true, 42, 42);
                        }
                    } else if (GameCanvas.loadPhase == 8) {
                    } else if (GameCanvas.loadPhase == 9) {
                        // Flyers (16) and the boss (23) share the ufo sheet; the boss also needs
                        // its own sheet and the bay sheet.
                        if (hasEntityType(6)) {
                            GameCanvas.loadSprite(4, "tank", true, 68, 72);
                        }
                        if (hasEntityType(16) || hasEntityType(23)) {
                            GameCanvas.loadSprite(27, "ufo", false, 33, 40);
                        }
                        if (hasEntityType(23)) {
                            GameCanvas.loadSprite(28, "alienboss", false, 82, 58);
                            GameCanvas.loadSprite(29, "boss_bay", false, 62, 46);
                        }
                        if (hasEntityType(25)) {
                            GameCanvas.loadSprite(25, "sub", false, 0, 0);
                        }
                        if (hasEntityType(26)) {
                            GameCanvas.loadSprite(36, "bomber", false, 0, 0);
                        }
                    } else if (GameCanvas.loadPhase == 10) {
                    } else if (GameCanvas.loadPhase == 11) {
                    } else if (GameCanvas.loadPhase == 12) {
                        // Sheet 15, used by the projectile and effect pools, is loaded every
                        // stage; the prisoner sheet only when a type-17 entry exists.
                        GameCanvas.loadSprite(15, "bullet", false, 30, 30);
                        if (hasEntityType(17)) {
                            GameCanvas.loadSprite(10, "prisoner", false, 44, 44);
                        }
                    } else if (GameCanvas.loadPhase == 13) {
                    }
                } catch (Exception ioException) {
                    // a sprite that fails to load does not stop the loading sequence
                }
                break;
            case 14:
                // The stage starts in play state.
                gameState = 0;
                // 500 * 80 / 100 is 400, and the second division leaves 4 pixels per jump tick.
                jumpSpeed = (500 * 80) / 100;
                jumpSpeed /= 100;
                // decreaseBar ignores damage while this toggle is set, so it is cleared for every
                // new stage.
                GameCanvas.debugToggles[1] = false;
                break;
            case 15:
                if (0 == 0) {
                    // The player has three hit boxes with offsets 0 to 2; canShift and
                    // overlapIndex walk them.
                    player = new Sprite(2);
                    player.mirrored = true;
                    player.subFrames = 3;
                    player.frameOffsets = new byte[3];
                    player.frameOffsets[0] = 0;
                    player.frameOffsets[1] = 1;
                    player.frameOffsets[2] = 2;
                }
                int itemIndex = 0;
                while (itemIndex < entityCount) {
                    activeFlags[itemIndex++] = false;
                }
                // Eight enemy slots on the soldier sheet; spawnEnemy re-configures a slot for its
                // type.
                enemies = new Sprite[8];
                enemyCount = 0;
                itemIndex = 0;
                while (itemIndex < 8) {
                    enemies[itemIndex] = new Sprite(8);
                    enemies[itemIndex].resetState();
                    enemies[itemIndex].visible = false;
                    itemIndex++;
                }
                // Six projectile slots here and ten effect slots below, both on sheet 15.
                activeSprites = new Sprite[6];
                itemIndex = 0;
                while (itemIndex < 6) {
                    activeSprites[itemIndex] = new Sprite(15);
                    activeSprites[itemIndex].visible = false;
                    itemIndex++;
                }
                bulletSprites = new Sprite[10];
                itemIndex = 0;
                while (itemIndex < 10) {
                    bulletSprites[itemIndex] = new Sprite(15);
                    bulletSprites[itemIndex].visible = false;
                    itemIndex++;
                }
                // Two bonus slots on sheet 14.
                bonusSprites = new Sprite[2];
                itemIndex = 0;
                while (itemIndex < 2) {
                    bonusSprites[itemIndex] = new Sprite(14);
                    bonusSprites[itemIndex].visible = false;
                    itemIndex++;
                }
                break;
        }
        GameCanvas.loadProgress += 6;
    }

    /**
     * Requires loadStage to have completed steps 5 and 15, because it uses mapRows, entityCount,
     * the player and all four sprite pools.
     */
    public static void resetLevel() {
        // paint shows nothing for the play states until updateGameFrame sets this again.
        sceneReady = false;
        animationRow = 0;
        actionType = 0;
        animationCounter = 0;
        animationLength = 0;
        actionFrame = 0;
        actionDuration = 0;
        comboCounter = 0;
        enemyCount = 0;
        waveIndex = 0;
        // No group is open, and lockState below lets the camera scroll.
        currentGroup = -1;
        scrollStopped = false;
        // Example: 20 rows gives a baseHeight of 200 and a groundY of 190. baseHeight must be
        // set before computeHeightOffset runs.
        baseHeight = mapRows * 10;
        computeHeightOffset();
        cameraMinX = 0;
        groundY = baseHeight - 10;
        // scrollTopY depends only on the screen height and is set before any vertical scroll test.
        computeScrollTop();
        backScrollX = 0;
        frontScrollX = 0;
        GameCanvas.cameraX = 0;
        // The camera starts at the bottom of the map.
        GameCanvas.cameraY = maxCameraY;
        computePageSize();
        player.usesGravity = true;
        // With -1, updateGameFrame clears invincible on the first tick.
        invincibleUntil = -1;
        levelFinished = false;
        player.flipped = false;
        player.finished = false;
        countdown = 6;
        // -1 means alive.
        deathTimer = -1;
        player.active = true;
        player.frame = 0;
        player.scriptId = -1;
        // The player's x is set from scrollAnchorX (40 after the level read) and its y from
        // playerStartY (50 or 110).
        player.posX = scrollAnchorX;
        player.posY = playerStartY;
        int index = 0;
        lastShotTick = 0;
        gameState = 0;
        mode = 2;
        // One HUD square per prisoner entry in the level.
        markerCount = countPrisoners();
        rescueCount = 0;
        specialPickups = 0;
        score = GameCanvas.bankedScore;
        // -1 makes the summary spawn its icons afresh.
        summaryEnemyIndex = -1;
        summaryBonusIndex = -1;
        GameCanvas.stateTicks = 0;
        GameCanvas.clearKeys();
        shakeUntil = -1;
        GameCanvas.timers[1] = 0;
        // The start image shows from tick 21 to tick 39, since paint needs stateTicks below
        // nextWaveTick + 20.
        nextWaveTick = 20;
        lockState = -1;
        while (index < 6) {
            activeSprites[index++].visible = false;
        }
        index = 0;
        while (index < 10) {
            bulletSprites[index++].visible = false;
        }
        index = 0;
        while (index < 8) {
            enemies[index].visible = false;
            // A hitTick of -1 marks each enemy as not yet hit by a blast.
            enemies[index++].hitTick = -1;
        }
        index = 0;
        while (index < 2) {
            bonusSprites[index++].visible = false;
        }
        index = 0;
        while (index < entityCount) {
            activeFlags[index++] = false;
        }
        // Spawns every entry already inside the first screen before the first tick.
        processPendingSlots();
    }

    /**
     * Reads input for the current tick and turns it into movement, camera scrolling, animation
     * rows and actions; in the summary and continue states it only handles their keys.
     * updateGameFrame calls it after spawning and before player physics, so an action started here
     * can release its shot later in the same tick.
     */
    private static void updateState() {
        // Soft-key labels are cleared every tick and set again by the state that shows them.
        MenuScreen.leftSoftKey = -1;
        MenuScreen.rightSoftKey = -1;
        switch (gameState) {
            case 2:
                // The summary accepts key 16 only after timers[6] passes 3000.
                if (GameCanvas.timers[6] > 3000 && GameCanvas.consumeKey(16)) {
                    // The banked total is rebuilt from the running score, not added to. For
                    // example, 1000 + 200 * 3 rescues + 500 * 2 items gives 2600.
                    currentCheckpoint = score + bonusTable[GameCanvas.difficulty] * rescueCount + 500 * specialPickups;
                    GameCanvas.advanceLevel();
                    return;
                }
                break;
            case 5:
                MenuScreen.leftSoftKey = 8;
                MenuScreen.rightSoftKey = 5;
                // Key 6 continues with a fresh energy bar and weapon; key 7 declines and shows the
                // failure state for 3000 on timers[3].
                if (GameCanvas.consumeKey(6)) {
                    deathTimer = -1;
                    weaponAmmo = 0;
                    // Continuing restores special ammo, weapon 0 and full energy, and
                    // grants 30 ticks of invincibility. updateGameFrame clears the flag once
                    // tickCount reaches invincibleUntil.
                    specialAmmo = ammoCounts[5];
                    weaponType = 0;
                    gameState = 0;
                    invincible = true;
                    player.active = true;
                    player.finished = false;
                    barValue = maxEnergy;
                    rescueCount = 0;
                    if (0 == 0) {
                        invincibleUntil = GameCanvas.stateTicks + 30;
                        return;
                    }
                    break;
                }
                if (GameCanvas.consumeKey(7)) {
                    GameCanvas.timers[3] = 3000;
                    gameState = 4;
                    return;
                }
                break;
            case 9:
                break;
            default:
                MenuScreen.leftSoftKey = 0;
                // Key 6 in play pauses: the code after this branch runs instead of the input
                // handling.
                if (!GameCanvas.consumeKey(6)) {
                    if (0 == 0) {
                        try {
                            boolean movingRight = false;
                            boolean movingLeft = false;
                            // Counts every tick; the row selection below reduces it modulo
                            // animationLength.
                            animationCounter++;
                            // A running action advances one frame per tick and ends when its frame
                            // reaches the duration; while dying, the last frame is held instead,
                            // so the death pose stays up.
                            if (actionDuration != 0) {
                                actionFrame++;
                                if (actionFrame >= actionDuration) {
                                    if (deathTimer != -1) {
                                        actionFrame = actionDuration - 1;
                                    } else {
                                        actionType = 0;
                                        actionDuration = 0;
                                        actionFrame = 0;
                                        comboCounter = 0;
                                        actionMidpoint = -1;
                                    }
                                }
                            }
                            // No movement or attacks are read once the death countdown has
                            // started.
                            if (deathTimer == -1) {
                                // Keys 3 and 15 move left and keys 4 and 17 move right; both can
                                // be held in the same tick.
                                if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(15)) {
                                    player.flipped = true;
                                    boolean free = canShift(true);
                                    movingLeft = true;
                                    if (free) {
                                        int newX = player.getX() - moveSpeed;
                                        // The player keeps at least 20 pixels from the left screen
                                        // edge.
                                        if (newX >= 20) {
                                            player.setX(newX);
                                        }
                                    }
                                    // When the move is blocked and getPlayerFloorOffset finds
                                    // something, that index goes to landPlayer and the idle row
                                    // (0, 4 frames) is restored.
                                    if (!free) {
                                        movingLeft = false;
                                        int platform = getPlayerFloorOffset();
                                        if (platform != -1) {
                                            landPlayer(platform);
                                            animationRow = 0;
                                            animationLength = 4;
                                        }
                                    }
                                }
                                if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(17)) {
                                    player.flipped = false;
                                    movingRight = true;
                                    boolean free = canShift(false);
                                    if (free) {
                                        int newX = player.getX() + moveSpeed;
                                        // The same 20-pixel limit at the right edge.
                                        if (newX <= GameCanvas.screenWidth - 20) {
                                            player.setX(newX);
                                        }
                                    }
                                    if (!free) {
                                        movingRight = false;
                                        int platform = getPlayerFloorOffset();
                                        if (platform != -1) {
                                            landPlayer(platform);
                                            animationRow = 0;
                                            animationLength = 4;
                                        }
                                    }
                                }
                                // A jump needs the player to be able to stand up and to be on the
                                // ground.
                                if ((GameCanvas.consumeKey(1) || GameCanvas.consumeKey(13)) && tryStandUp() && player.jumpState == 0) {
                                    player.jumpState = 1;
                                    player.timer = 0;
                                }
                                // Down keys fire downward in the air; on the ground they set
                                // player.finished, or when it is already set try to clear it.
                                if ((GameCanvas.consumeKey(2) || GameCanvas.consumeKey(19)) && 0 == 0) {
                                    if (player.jumpState != 0 && canAttack()) {
                                        // Shooting downwards while in the air
                                        if (GameCanvas.stateTicks >= lastShotTick + fireDelays[weaponType]) {
                                            lastShotTick = GameCanvas.stateTicks;
                                            // A new action starts at frame 0 and releases its shot
                                            // when actionFrame reaches the midpoint 2, two ticks
                                            // later. Repeating the same action while past the
                                            // midpoint puts it back on the midpoint, so the shot
                                            // leaves later in this same tick.
                                            if (actionType != 4 && actionType != 9) {
                                                actionDuration = 4;
                                                actionMidpoint = actionDuration >> 1;
                                                actionFrame = 0;
                                            } else if (actionFrame > actionMidpoint) {
                                                actionFrame = actionMidpoint;
                                            }
                                            actionType = 4;
                                        }
                                    } else if (!player.finished) {
                                        player.finished = true;
                                    } else {
                                        tryStandUp();
                                    }
                                }
                                // The player is kept between scrollTopY and half a screen below
                                // it, and beyond either bound the camera moves instead. On a 208
                                // screen scrollTopY is 52, so a player at 160 is pulled to 156 and
                                // cameraY grows by 4.
                                int viewHeight = GameCanvas.screenHeight;
                                if (player.getY() >= scrollTopY) {
                                    if (player.getY() > scrollTopY + (viewHeight >> 1) && GameCanvas.cameraY < maxCameraY && 0 == 0) {
                                        int shift = player.getY() - (scrollTopY + (viewHeight >> 1));
                                        player.setY(scrollTopY + (viewHeight >> 1));
                                        GameCanvas.cameraY += shift;
                                        floorScreenY -= shift;
                                        if (GameCanvas.cameraY > maxCameraY) {
                                            GameCanvas.cameraY = maxCameraY;
                                            floorScreenY = GameCanvas.screenHeight - bgTileHeight - 20 + 4;
                                        }
                                    }
                                } else {
                                    // Above scrollTopY the shift is negative, so cameraY drops.
                                    int shift = -(scrollTopY - player.getY());
                                    GameCanvas.cameraY = shift + GameCanvas.cameraY;
                                    player.setY(scrollTopY);
                                    floorScreenY = floorScreenY - shift;
                                }
                                if (GameCanvas.cameraY > maxCameraY) {
                                    GameCanvas.cameraY = maxCameraY;
                                }
                                // Facing right with no group lock, the camera scrolls by nothing,
                                // moveSpeed or moveSpeed + 6 depending on how far past
                                // scrollAnchorX the player stands: at x 85 with anchor 40 and
                                // speed 6 it moves 12.
                                int playerX = player.getX();
                                if (!player.flipped) {
                                    int rightLimit = GameCanvas.screenWidth - 30;
                                    if (lockState == -1) {
                                        // Scroll faster the further the player runs past the anchor
                                        int scroll = 0;
                                        if (playerX <= scrollAnchorX + 40) {
                                            if (playerX > scrollAnchorX + 10) {
                                                scroll = moveSpeed;
                                            }
                                        } else {
                                            scroll = moveSpeed + 6;
                                        }
                                        GameCanvas.cameraX += scroll;
                                        if (GameCanvas.cameraX > maxCameraX) {
                                            GameCanvas.cameraX = maxCameraX;
                                            // At the right end the camera stops and the player is
                                            // kept 30 pixels from the edge.
                                            if (player.getX() > rightLimit) {
                                                player.setX(rightLimit);
                                            }
                                        }
                                    } else if (player.getX() > rightLimit) {
                                        player.setX(rightLimit);
                                    }
                                } else if (lockState == -1 && playerX < scrollAnchorX) {
                                    int scroll = GameCanvas.cameraX - cameraMinX;
                                    int distance = scrollAnchorX - playerX;
                                    if (distance <= scroll) {
                                        scroll = distance;
                                    }
                                    GameCanvas.cameraX -= scroll;
                                }
                                // Row choice: 2 (length 2) while player.finished is set, whether
                                // still or moving; 1 (length 5) while running; 0 (length 4) while
                                // idle and alive.
                                if (0 == 0 && player.finished && !movingLeft && !movingRight) {
                                    animationRow = 2;
                                    animationLength = 2;
                                    animationCounter = 0;
                                } else {
                                    if (!movingLeft) {
                                        if (movingRight) {
                                            if (!player.finished) {
                                                if (0 == 0) {
                                                    animationRow = 1;
                                                    animationLength = 5;
                                                    animationCounter = animationCounter % animationLength;
                                                }
                                            } else {
                                                animationRow = 2;
                                                animationLength = 2;
                                                animationCounter = animationCounter % animationLength;
                                            }
                                        } else if (deathTimer == -1) {
                                            animationRow = 0;
                                            animationLength = 4;
                                            animationCounter = animationCounter % animationLength;
                                        }
                                    } else {
                                        if (!player.finished) {
                                            animationRow = 1;
                                            animationLength = 5;
                                        } else {
                                            animationLength = 2;
                                            animationRow = 2;
                                        }
                                        animationCounter = animationCounter % animationLength;
                                    }
                                }
                                // Any fire key first tries melee on every visible enemy touching
                                // the player; only enemies that pass the kind test below can be
                                // struck.
                                if ((GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(14)) && 0 == 0) {
                                    boolean attacked = false;
                                    if (canAttack()) {
                                        int lastHit = -1;
                                        for (int index = 0; index < 8; index++) {
                                            Sprite enemy = enemies[index];
                                            if (enemy.visible) {
                                                boolean meleeable = false;
                                                // Kind 14 counts unless its script is 3, kind 17
                                                // only with mode 0, and kind 0 only when its script
                                                // is neither 2 nor 8 and its cycle, the group index
                                                // set at spawn, is not -1; other kinds are not
                                                // struck.
                                                if (enemy.spriteKind != 14
                                                        ? enemy.spriteKind != 17
                                                        ? enemy.spriteKind == 0 && enemy.scriptId != 2 && enemy.scriptId != 8 && enemy.cycle != -1
                                                        : enemy.mode == 0 : enemy.scriptId != 3) {
                                                    meleeable = true;
                                                }
                                                if (meleeable && overlapIndex(enemy, player) != -1) {
                                                    // A negative amount takes 15 off and pays 50 if it
                                                    // finishes the enemy.
                                                    damageEnemy(index, -15);
                                                    lastHit = index;
                                                }
                                            }
                                        }
                                        // The fire keys are cleared so a held key does not strike
                                        // again next tick.
                                        if (lastHit != -1) {
                                            GameCanvas.clearKeyState(5);
                                            GameCanvas.clearKeyState(8);
                                            attacked = true;
                                            GameCanvas.clearKeyState(12);
                                            GameCanvas.clearKeyState(14);
                                        }
                                        if (attacked) {
                                            actionType = 1;
                                            actionDuration = 5;
                                            actionFrame = 0;
                                            // A melee hit ends input handling for this tick, so no
                                            // shot goes with it.
                                            return;
                                        }
                                    }
                                }
                                // Keys 12 and 14 fire upward (action 2) unless key 5 is down, or
                                // key 8 is down with attacks allowed; those select the forward
                                // shot (action 5).
                                if (!GameCanvas.isKeyDown(5) && (!GameCanvas.isKeyDown(8) || !canAttack())) {
                                    if (0 == 0 && (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(14)) && canAttack()) {
                                        // A fresh upward shot starts only outside a weapon-1
                                        // burst; during a burst only the action type changes, so
                                        // the burst keeps its timing and turns its direction.
                                        if (comboCounter == 0) {
                                            // Standing up comes first: with the space above
                                            // blocked, no upward shot is fired.
                                            if (tryStandUp() && GameCanvas.stateTicks >= lastShotTick + fireDelays[weaponType]) {
                                                lastShotTick = GameCanvas.stateTicks;
                                                comboCounter = 0;
                                                player.finished = false;
                                                if (actionType != 2 && actionType != 8) {
                                                    actionDuration = 4;
                                                    actionMidpoint = actionDuration >> 1;
                                                    actionFrame = 0;
                                                } else if (actionFrame > actionMidpoint) {
                                                    actionFrame = actionMidpoint;
                                                }
                                                actionType = 2;
                                            }
                                        } else {
                                            actionType = 2;
                                        }
                                    }
                                } else if (0 == 0) {
                                    if (comboCounter == 0) {
                                        if (GameCanvas.stateTicks >= lastShotTick + fireDelays[weaponType]) {
                                            lastShotTick = GameCanvas.stateTicks;
                                            comboCounter = 0;
                                            if (actionType == 5) {
                                                if (actionFrame > actionMidpoint) {
                                                    actionFrame = actionMidpoint;
                                                }
                                            } else {
                                                actionType = 5;
                                                actionDuration = 4;
                                                actionFrame = 0;
                                                actionMidpoint = actionDuration >> 1;
                                            }
                                        }
                                    } else {
                                        actionType = 5;
                                    }
                                }
                                // Keys 18 and 20 throw a grenade (projectile 8) when no action
                                // runs; it costs special ammo, not weaponAmmo, and the gap uses
                                // fireDelays[8] with a strict comparison.
                                if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(20)) {
                                    if (0 == 0 && actionType == 0 && GameCanvas.stateTicks > lastShotTick + fireDelays[8]) {
                                        lastShotTick = GameCanvas.stateTicks;
                                        comboCounter = 0;
                                        int startX = player.getX();
                                        int startY = player.getY() - (player.getFrameHeight() >> 1);
                                        int speedX;
                                        if (!player.flipped) {
                                            speedX = shotSpeedX;
                                        } else {
                                            speedX = -shotSpeedX;
                                        }
                                        // -(24576 * 5) / 2 is -61440, 15 pixels per tick upward,
                                        // with 6 sideways.
                                        int speedY = -(shotSpeedY * 5) / 2;
                                        // With no special ammo left the throw is skipped, though
                                        // lastShotTick has already moved.
                                        if (specialAmmo > 0) {
                                            spawnProjectile(8, startX, startY, speedX, speedY, true);
                                            specialAmmo--;
                                            actionType = 3;
                                            actionDuration = 3;
                                            actionFrame = 0;
                                        }
                                    }
                                    GameCanvas.clearKeyState(18);
                                    GameCanvas.clearKeyState(20);
                                }
                                // Back to the idle row once nothing moves or acts.
                                if (animationRow != 0 && !movingLeft && !movingRight && actionType == 0) {
                                    animationRow = 0;
                                    animationLength = 4;
                                }
                            }
                            return;
                        } catch (Throwable ignored) {}
                    }
                    break;
                }
                // Pausing banks the running score as it stands.
                GameCanvas.clearKeys();
                currentCheckpoint = score;
                MenuScreen.clearAll();
                MenuScreen.setPendingScreen(1);
                GameCanvas.gameState = 3;
                SoundManager.stopAll();
                GameCanvas.savedStateTicks = GameCanvas.stateTicks;
                return;
        }
    }

    /**
     * Advances the stage by one tick. In play it runs spawning, the group-lock release, input,
     * player physics and hit tests, shot release, then units, projectiles, effects and bonuses,
     * scrolls the background and checks the level end. States 4 and 9 keep the world animating
     * until timers[3] reaches 0, and states 2 and 5 only read input. Any exception ends the tick
     * quietly.
     */
    public static void updateGameFrame() {
        try {
            switch (gameState) {
                case 0:
                    {
                        // Spawning runs before input, so enemies entering this tick are already
                        // placed.
                        processPendingSlots();
                        boolean blocked = false;
                        // A group lock stays while processPendingSlots has not stopped the group,
                        // or while requiredCount is nonzero and a non-prisoner enemy is visible;
                        // otherwise it is released below.
                        if (scrollStopped) {
                            if (requiredCount != 0) {
                                for (int index = 0; index < 8; index++) {
                                    Sprite enemy = enemies[index];
                                    if (enemy.visible && enemy.spriteKind != 17) {
                                        nextWaveTick = -1;
                                        blocked = true;
                                    }
                                }
                            }
                        } else {
                            blocked = true;
                            nextWaveTick = -1;
                        }
                        // On release the start image shows again for 20 ticks unless every entry
                        // has been consumed, and lockState -2 keeps the camera still for the rest
                        // of this tick.
                        if (!blocked && lockState != -1) {
                            if (waveIndex != activeFlags.length) {
                                nextWaveTick = GameCanvas.stateTicks + 20;
                            } else {
                                nextWaveTick = -1;
                            }
                            lockState = -2;
                            currentGroup = -1;
                        }
                        // Input runs before physics so this tick's movement and jumps are applied
                        // below.
                        updateState();
                        if (GameCanvas.stateTicks >= invincibleUntil) {
                            invincible = false;
                        }
                        playerUpdate: {
                            if (0 == 0) {
                                if (player.finished) {
                                    moveSpeed = 3;
                                } else {
                                    moveSpeed = 6;
                                }
                                // 26 ticks after death a life is spent for the continue prompt, or
                                // with 0 lives the failure state begins; the labelled break skips
                                // physics and hit tests for that tick.
                                if (deathTimer != -1) {
                                    deathTimer++;
                                    if (deathTimer > deathFrames.length + 20) {
                                        if (gameState != 4) {
                                            if (lives == 0) {
                                                GameCanvas.timers[3] = 3000;
                                                gameState = 4;
                                            } else {
                                                lives--;
                                                gameState = 5;
                                            }
                                        }
                                        break playerUpdate;
                                    }
                                }
                                // Jump timeline by player.timer: ticks 0 to 5 rise jumpSpeed each
                                // while the cell a quarter frame above is free of 0x2000, tick 6
                                // is the apex (state 2), and later ticks fall (state 3). With
                                // jumpSpeed 4 a free jump rises 24 pixels.
                                if (player.jumpState != 0) {
                                    int jumpTick = player.timer;
                                    if (jumpTick <= 6) {
                                        if (jumpTick <= 5) {
                                            player.jumpState = 1;
                                            int headY = player.getY() - player.getFrameHeight() / 4;
                                            boolean clear = (tileAt(player.getX(), headY) & 0x2000) == 0;
                                            if (clear) {
                                                player.setY(player.getY() - jumpSpeed);
                                            } else {
                                                // A blocked head skips straight to the apex.
                                                player.timer = 5;
                                                player.jumpState = 2;
                                            }
                                        } else {
                                            player.jumpState = 2;
                                        }
                                    } else {
                                        player.jumpState = 3;
                                    }
                                    player.timer++;
                                } else if (!player.grounded) {
                                    switch (3) {
                                        case 1:
                                            player.timer = 4;
                                            break;
                                        case 2:
                                            player.timer = 5;
                                            break;
                                        case 3:
                                            player.timer = 6;
                                            break;
                                        default:
                                            break;
                                    }
                                    player.jumpState = 3;
                                }
                                int platform = getPlayerFloorOffset();
                                // In row 7 platforms are ignored, so the player passes through
                                // them.
                                if (0 == 0 && animationRow == 7) {
                                    platform = -1;
                                }
                                // Above groundY with no platform, a player not jumping starts
                                // falling at tick 8, and one not rising moves down by frameDelta.
                                // At or below groundY the player is snapped to it and any jump
                                // ends.
                                if (player.posY < groundY) {
                                    if (platform == -1 && player.jumpState == 0) {
                                        player.jumpState = 3;
                                        player.timer = 8;
                                    } else if (platform == -1 && player.jumpState != 1 && player.posY < groundY) {
                                        player.setY(player.getY() + GameCanvas.frameDelta);
                                    }
                                } else {
                                    player.posY = groundY;
                                    if (player.jumpState > 0) {
                                        landPlayer(0);
                                        if (deathTimer == -1) {
                                            player.scriptId = -1;
                                            player.frame = playerFrameTable[0];
                                        }
                                    }
                                    player.grounded = true;
                                }
                                // A second floor test after moving lifts the player out of a floor
                                // it sank into, but not during the rising part of a jump.
                                int below = getPlayerFloorOffset();
                                if (below != -1 && player.jumpState != 1) {
                                    landPlayer(below);
                                }
                            }
                            // Direction 0 tests only enemy-side projectiles (side 1) against the
                            // player.
                            int hit = findCollision(player, 0);
                            if (hit != -1) {
                                Sprite other = activeSprites[hit];
                                if (other.spriteKind == 23) {
                                    // Walk along the beam in 16 steps and test each piece against the player's hitboxes
                                    int boxCount = 1;
                                    if (player.frameOffsets != null) {
                                        boxCount = player.frameOffsets.length;
                                    }
                                    int otherFrame = other.frame;
                                    int playerFrame = player.frame;
                                    boolean touched = false;
                                    int beamLeft = other.computeLeft(0, otherFrame);
                                    int beamWidth = other.computeRight(0, otherFrame) - beamLeft;
                                    int beamBottom = other.computeBottom(0, otherFrame);
                                    int beamHeight = other.computeTop(0, otherFrame) - beamBottom;
                                    // Each step covers 2/16 of the beam and moves on by 1/16, so
                                    // pieces overlap; a 160-wide beam has step 0 spanning 0 to 20
                                    // and step 13 spanning 130 to 150.
                                    for (int step = 0; step < 14; step++) {
                                        int endX = beamLeft + ((step + 2) * beamWidth >> 4);
                                        int endY = beamBottom + ((step + 2) * beamHeight >> 4);
                                        int minX = beamLeft + (step * beamWidth >> 4);
                                        int startY = beamBottom + (step * beamHeight >> 4);
                                        int maxX;
                                        if (endX >= minX) {
                                            maxX = endX;
                                        } else {
                                            maxX = minX;
                                            minX = endX;
                                        }
                                        for (int box = 0; box < boxCount; box++) {
                                            int left = player.computeLeft(box, playerFrame);
                                            int right = player.computeRight(box, playerFrame);
                                            int top = player.computeTop(box, playerFrame);
                                            int bottom = player.computeBottom(box, playerFrame);
                                            if (minX <= right && maxX >= left && startY <= bottom && endY >= top) {
                                                touched = true;
                                            }
                                        }
                                    }
                                    if (touched) {
                                        // The damage taken is chosen by the touching sprite's
                                        // type through SHOT_DAMAGE.
                                        decreaseBar(SHOT_DAMAGE[activeSprites[hit].spriteKind]);
                                    }
                                } else {
                                    decreaseBar(SHOT_DAMAGE[activeSprites[hit].spriteKind]);
                                }
                            }
                        }
                        // The frame is refreshed after physics so it reflects any landing or jump
                        // start from this tick.
                        player.frame = currentFrameValue();
                        // Shots leave on the action's midpoint frame. During a weapon-1 burst only
                        // every third tick fires, and the spread cycles 0, -2, +2 pixels:
                        // comboCounter 3 gives -2, 6 gives +2 and 9 gives 0.
                        if (actionFrame == actionMidpoint && actionDuration != 0) {
                            if (comboCounter % 3 == 0) {
                                int spread = 0;
                                if (comboCounter != 0) {
                                    spread = comboCounter / 3 % 3;
                                    if (spread != 0) {
                                        spread = (spread * 2 - 3) * 2;
                                    }
                                }
                                // Action 2 fires straight up from the top centre, 4 straight down
                                // from the bottom, 5 forward from the front edge and 8 diagonally
                                // up from the front top, all marked as player shots.
                                switch (actionType) {
                                    case 2:
                                        {
                                            int frame = currentFrameValue();
                                            int x = player.getCenterX(frame, 0) + spread;
                                            int y = player.getTop(frame, 0);
                                            int speedY = -shotSpeedY;
                                            spawnProjectile(weaponType, x, y, 0, speedY, true);
                                            break;
                                        }
                                    case 4:
                                        {
                                            int frame = currentFrameValue();
                                            int x = player.getCenterX(frame, 0) + spread;
                                            int y = player.getBottom(frame, 0);
                                            int speedY = shotSpeedY;
                                            spawnProjectile(weaponType, x, y, 0, speedY, true);
                                            break;
                                        }
                                    case 5:
                                        {
                                            int frame = currentFrameValue();
                                            int x = player.getFrontEdge(frame, 0);
                                            int y = player.getCenterY(frame, 0) + spread;
                                            int speedX = shotSpeedX;
                                            if (player.flipped) {
                                                speedX = -speedX;
                                            }
                                            spawnProjectile(weaponType, x, y, speedX, 0, true);
                                            break;
                                        }
                                    case 8:
                                        {
                                            int frame = currentFrameValue();
                                            int x = player.getFrontEdge(frame, 0) + spread;
                                            int y = player.getTop(frame, 0);
                                            int speedX;
                                            if (!player.flipped) {
                                                speedX = shotSpeedX;
                                            } else {
                                                speedX = -shotSpeedX;
                                            }
                                            int speedY = -shotSpeedY;
                                            spawnProjectile(weaponType, x, y, speedX, speedY, true);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            // Weapon 1 holds the action just before its midpoint so it is reached
                            // again next tick; the burst lasts 15 ticks and fires at combo counts
                            // 0, 3, 6, 9 and 12, five shots. Melee, hurt and dying end it, and so
                            // does any action but the forward shot while player.finished is set.
                            if (weaponType == 1 && actionType != 1 && actionType != 6 && actionType != 7 && (!player.finished || actionType == 5)) {
                                comboCounter++;
                                if (comboCounter < 15) {
                                    actionFrame = actionMidpoint - 1;
                                } else {
                                    comboCounter = 0;
                                }
                            } else {
                                comboCounter = 0;
                            }
                        }
                        // Units move before projectiles, so shots fired by units this tick also
                        // move this tick.
                        updateUnits();
                        updateProjectiles();
                        updateEffects();
                        updateBonuses();
                        // Offsets are in 1/256 pixel. cameraX << 7 moves the layer at half the
                        // camera speed and wraps every layer width: cameraX 100 with backgroundTileWidth
                        // 240 gives -(12800 % 61440) = -12800, which is -50 pixels.
                        if (backgroundTileWidth > 0) {
                            if (backScrollSpeed == 0) {
                                backScrollX = -((GameCanvas.cameraX << 7) % (backgroundTileWidth << 8));
                            } else {
                                // With an auto-scroll speed the layer moves on its own regardless
                                // of the camera; -30 per tick is one pixel about every 8.5 ticks.
                                backScrollX += backScrollSpeed;
                                backScrollX = backScrollX % (backgroundTileWidth << 8);
                            }
                            if (bottomImageWidth != 0) {
                                if (frontScrollSpeed == 0) {
                                    frontScrollX = -((GameCanvas.cameraX << 7) % (bottomImageWidth << 8));
                                } else {
                                    frontScrollX += frontScrollSpeed;
                                    frontScrollX = frontScrollX % (bottomImageWidth << 8);
                                }
                            }
                        }
                        player.advanceScript();
                        // While shakeUntil has not passed, each tick picks a new offset of 0 to -3
                        // on both axes.
                        if (shakeUntil >= GameCanvas.stateTicks) {
                            shakeX = -nextRandomInt(shakeRange[0]);
                            shakeY = -nextRandomInt(shakeRange[0]);
                        }
                        // The end zone starts half a screen before levelEndX; with requiredCount
                        // nonzero the number of visible kind-17 units must match it exactly.
                        if (player.posX >= levelEndX - (GameCanvas.screenWidth >> 1)) {
                            if (requiredCount != 0) {
                                int count = 0;
                                for (int index = 0; index < 8; index++) {
                                    if (enemies[index].visible && enemies[index].spriteKind == 17) {
                                        count++;
                                    }
                                }
                                if (requiredCount == count) {
                                    completeLevel();
                                }
                            } else {
                                completeLevel();
                            }
                        }
                        sceneReady = true;
                        if (0 != flashTimer) {
                            flashTimer--;
                        }
                        // lockState -2 lasts for the rest of the tick that set it; the next
                        // spawning pass sees -1.
                        if (lockState == -2) {
                            lockState = -1;
                            return;
                        }
                        break;
                    }
                case 2:
                case 5:
                    updateState();
                    return;
                // In the message states the world keeps moving but the player takes no input.
                case 4:
                case 9:
                    updateUnits();
                    updateProjectiles();
                    updateEffects();
                    updateBonuses();
                    player.advanceScript();
                    // In state 9 the summary begins once the timer runs out, with timers[6] at 0;
                    // clearing backgroundTileWidth and the tile image leaves drawBackground's flat
                    // fill behind the summary box.
                    if (GameCanvas.timers[3] == 0) {
                        if (gameState != 9) {
                            if (gameState == 4) {
                                // Failing a level banks the running score as it stands.
                                currentCheckpoint = score;
                                if (lives == 0) {
                                    GameCanvas.gameOver();
                                    break;
                                }
                                // With lives left the stage restarts through resetLevel, keeping
                                // the loaded map and sprites.
                                GameCanvas.continueLevel();
                                resetLevel();
                                return;
                            }
                            break;
                        }
                        GameCanvas.timers[6] = 0;
                        backgroundTileWidth = 0;
                        backgroundImage = null;
                        gameState = 2;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    // Spawns the pending entries that have scrolled into view or belong to the current group.
    private static void processPendingSlots() {
        // A level without entries has nothing to spawn.
        if (entityCount != 0) {
            boolean scanning = true;
            // The scan starts at waveIndex and runs until an entry ends it or the array ends.
            int i = waveIndex;
            boolean leadingRun = true;
            // All entries have been consumed. scrollStopped is raised unless lockState is -1 or -2.
            if (i >= activeFlags.length) {
                if (lockState != -1 && lockState != -2) {
                    scrollStopped = true;
                }
            } else {
                while (scanning) {
                    if (!activeFlags[i]) {
                        // Tile positions are scaled by 10 to pixels; tile (12, 5) is (120, 50).
                        int scaledX = entityTileX[i] * 10;
                        boolean eligible = false;
                        int scaledY = entityTileY[i] * 10;
                        leadingRun = false;
                        // With no current group, an entry qualifies once its scaled X is left of
                        // cameraX + screenWidth. While a group is current, every entry
                        // qualifies here, and the group checks below decide.
                        if (currentGroup != -1 || scaledX < GameCanvas.cameraX + GameCanvas.screenWidth) {
                            eligible = true;
                        }
                        if (eligible && currentGroup != -1) {
                            if ((entityKinds[i] - 1) == currentGroup) {
                                // Within the current group an entry waits while timers[5] is below
                                // entityRangeStarts[i] * 1000, or while enemyCount is above
                                // entityRangeEnds[i]. For example, a stored 3 holds it until
                                // timers[5] reaches 3000. Each spawn resets timers[5] and bumps
                                // enemyCount, so these waits are measured from the previous spawn.
                                if (entityRangeStarts[i] * 1000 > GameCanvas.timers[5] || entityRangeEnds[i] < enemyCount) {
                                    eligible = false;
                                }
                            } else {
                                // An entry from a different group ends the scan and sets scrollStopped
                                // while a group is current.
                                scanning = false;
                                scrollStopped = true;
                                eligible = false;
                            }
                        }
                        if (eligible) {
                            int m = entityKinds[i] - 1;
                            // The first grouped entry spawned while lockState is -1 or -2 opens
                            // its group. lockState takes the entry's scaled X, and cameraMinX
                            // takes the current cameraX.
                            if ((lockState == -1 || lockState == -2) && m != -1) {
                                lockState = scaledX;
                                currentGroup = m;
                                scrollStopped = false;
                                cameraMinX = GameCanvas.cameraX;
                            }
                            // A full pool returns -1; the entry stays unspawned and is tried again
                            // on the next call.
                            int s = spawnEnemy(i, entityTypes[i], scaledX, scaledY);
                            if (s != -1) {
                                Sprite sprite = enemies[s];
                                // The value is the sprite's widest frame, used as the margin past
                                // the screen edge.
                                int height = sprite.getMaxWidth();
                                boolean flip;
                                if (entityFlags[i]) {
                                    flip = true;
                                    // This overrides the X set during creation. The flag puts the
                                    // sprite just past cameraX + screenWidth by its max width
                                    // and flipped. Otherwise it sits that width left of
                                    // cameraX.
                                    sprite.posX = GameCanvas.cameraX + GameCanvas.screenWidth + height;
                                } else {
                                    flip = false;
                                    sprite.posX = GameCanvas.cameraX - height;
                                }
                                sprite.flipped = flip;
                                // Move the sprite up until the tiles above it are no longer solid
                                while (((tileAt(sprite.getX(), sprite.getY() - 10)
                                        | tileAt(sprite.getX() - 10, sprite.getY() - 10)
                                        | tileAt(sprite.getX() + 10, sprite.getY() - 10))
                                        & 0x1000) != 0) {
                                    sprite.posY -= 10;
                                }
                                activeFlags[i] = true;
                                // cycle keeps the group index, -1 for ungrouped entries;
                                // updateState's melee test reads it.
                                sprite.cycle = m;
                                // waveIndex advances only past a contiguous run of spawned
                                // entries. An entry spawned beyond an unspawned gap leaves
                                // waveIndex in place, so the gap is scanned again on the next
                                // call.
                                if (i == waveIndex) {
                                    waveIndex++;
                                }
                            }
                        } else if (entityKinds[i] - 1 != currentGroup) {
                            scanning = false;
                        }
                    } else if (leadingRun) {
                        // leadingRun stays true only until the first unspawned entry is met.
                        // Already-spawned entries at the front of the range therefore push
                        // waveIndex forward, and those after a gap do not.
                        waveIndex++;
                    }
                    i++;
                    // The scan also ends after the last entry.
                    if (i == entityCount) {
                        scanning = false;
                    }
                }
            }
        }
    }

    /**
     * Takes the highest free enemy slot, configures it for type and returns the slot, or -1 when
     * all eight are busy or the type is not handled. Soldier types collapse to kind 0; index is
     * the spawn entry whose subtype gives the drop, and -1 is accepted only by types that do not
     * read it unguarded.
     */
    private static int spawnEnemy(int index, int type, int scaledX, int scaledY) {
        int slot = -1;
        // Searches slots 7 down to 0.
        for (int i = 8; i != 0; ) {
            i--;
            if (!enemies[i].visible) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            Sprite sprite = enemies[slot];
            sprite.resetState();
            switch (type) {
                case 1:
                    // Soldier types differ in the last configure argument and in their hit boxes;
                    // after the switch they are all kind 0.
                    sprite.configure(8, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 4, 16);
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = 0;
                    sprite.frameOffsets[1] = 2;
                    type = 0;
                    break;
                case 2:
                    sprite.configure(8, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 4, 10);
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = 0;
                    sprite.frameOffsets[1] = 1;
                    type = 0;
                    break;
                case 3:
                    sprite.configure(8, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 4, 9);
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = 0;
                    sprite.frameOffsets[1] = 1;
                    type = 0;
                    break;
                case 0:
                    sprite.configure(8, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 4, 4);
                    sprite.mirrored = true;
                    type = 0;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[1];
                    sprite.frameOffsets[0] = 0;
                    break;
                case 12:
                    sprite.configure(8, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 4, 32);
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = 0;
                    sprite.frameOffsets[1] = 2;
                    type = 0;
                    break;
                case 13:
                    sprite.configure(8, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 4, 2);
                    type = 0;
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[1];
                    sprite.frameOffsets[0] = 0;
                    break;
                case 6:
                    // Tank: three hit boxes whose offsets start at 2, 1 and 0; updateUnits steps
                    // them by 3 modulo 9 to animate.
                    sprite.configure(4, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 0, 4);
                    sprite.mirrored = true;
                    type = 6;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[3];
                    sprite.frameOffsets[0] = 2;
                    sprite.frameOffsets[1] = 1;
                    sprite.frameOffsets[2] = 0;
                    // Types 6 and 17 read entitySubtypes[index] unconditionally and need a real
                    // index. Only type 16 tolerates an index of -1.
                    sprite.dropType = entitySubtypes[index];
                    break;
                case 16:
                    // Flyer on the ufo sheet with a looping two-frame script.
                    sprite.configure(27, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 0, 0);
                    sprite.loadTables(1);
                    sprite.setScript(
                            0, flyerFrames, flyerFrames.length, true
                    );
                    if (index > -1) {
                        sprite.dropType = entitySubtypes[index];
                    }
                    break;
                case 24:
                    // The bay gets 0 hit points and a single non-looping script.
                    sprite.configure(29, 0, GameCanvas.stateTicks + 1, 0, 0, 0);
                    sprite.setScript(
                            0, bossBayScripts[0], bossBayScripts[0].length, false
                    );
                    break;
                case 17:
                    // The prisoner spawns flipped with a looping tied script; its subtype gives
                    // the bonus it leaves behind.
                    sprite.configure(10, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 0, 0);
                    sprite.setScript(
                            0, prisonerTiedFrames, prisonerTiedFrames.length, true
                    );
                    sprite.dropType = entitySubtypes[index];
                    sprite.mirrored = true;
                    sprite.flipped = true;
                    break;
                // The boss, the sub and the bomber take their own sheets (28, 25 and 36), their life
                // as the others do and the tables they steer by. None falls while it fights, and the
                // bomber's four parts turn to records 4 to 7 as it dies.
                case 23:
                    sprite.configure(28, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 0, 0);
                    sprite.loadTables(3);
                    sprite.usesGravity = false;
                    break;
                case 25:
                    sprite.configure(25, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 0, 0);
                    sprite.loadTables(0);
                    sprite.usesGravity = false;
                    break;
                case 26:
                    sprite.configure(36, 0, GameCanvas.stateTicks + 1, enemyHitPoints[type], 0, 0);
                    sprite.loadTables(4);
                    sprite.usesGravity = false;
                    sprite.subFrames = 4;
                    sprite.frameOffsets = new byte[]{0, 1, 2, 3};
                    break;
                // These types only get the common setup below, without configuration.
                case 5:
                case 7:
                case 10:
                case 14:
                case 15:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    break;
                // Unhandled types return -1; the slot was reset but stays invisible, so it is
                // still free.
                default:
                    return -1;
            }
            GameCanvas.timers[5] = 0;
            enemyCount++;
            sprite.spriteKind = type;
            sprite.visible = true;
            // Entry coordinates in pixels; processPendingSlots then moves x to a screen edge.
            sprite.posX = scaledX;
            sprite.posY = scaledY;
        }
        return slot;
    }

    /**
     * Starts an effect sprite of the given type at a screen position in the highest free of the
     * ten slots and returns its index or -1. A type-0 explosion can also hurt nearby soldiers.
     */
    private static int spawnExplosion(int type, int x, int y, boolean damagesEnemies) {
        int index = -1;
        for (int i = 10; i != 0; ) {
            i--;
            if (!bulletSprites[i].visible) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            int m = 0;
            Sprite sprite = bulletSprites[index];
            sprite.frame = 0;
            sprite.visible = true;
            sprite.setX(x);
            sprite.setY(y);
            // Zero velocity keeps the effect in place, since updateEffects adds bounds every tick.
            sprite.bounds[0] = m;
            sprite.bounds[1] = m;
            sprite.spriteKind = type;
            sprite.nextFrame = -1;
            sprite.setSlot(15);
            // Only type 0 starts a script here.
            if (type == 0) {
                sprite.setScript(
                        type, explosionFrames, explosionFrames.length, false
                );
            }
            // Blast damage: each visible kind-0 soldier whose centre lies within 19 pixels of the
            // blast centre on both axes takes 4, once per window set by hitTick.
            if (damagesEnemies && type == 0) {
                Sprite bullet = bulletSprites[index];
                // Hit every idle enemy close enough to the bullet's centre
                for (int i = 0; i < 8; i++) {
                    Sprite candidate = enemies[i];
                    if (candidate.visible) {
                        if (m == 0) {
                            // Only kind-0 enemies with hitTick -1 can be hit. Setting hitTick
                            // to tickCount + 4 excludes that enemy from later bullet hits while it
                            // is not -1.
                            if (candidate.spriteKind == m && candidate.hitTick == -1) {
                                int cdx = Math.abs(
                                        candidate.getX() + (candidate.getFrameWidth() / 2)
                                                - (bullet.getX() + (bullet.getMaxWidth() / 2))
                                );
                                int cdy = Math.abs(
                                        candidate.getY() + (candidate.getFrameHeight() / 2)
                                                - (bullet.getY() + (bullet.getMaxHeight() / 2))
                                );
                                if (cdx < 20 && cdy < 20) {
                                    candidate.hitTick = GameCanvas.stateTicks + 4;
                                    damageEnemy(i, 4);
                                }
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Starts a projectile in the highest free of six slots at screen position (baseX, baseY) with
     * fixed-point velocity, sets its per-type script, speed or beam geometry, and returns the slot
     * or -1. Player shots take side 0 and spend ammo; enemy shots take side 1, which findCollision
     * uses to choose targets.
     */
    private static int spawnProjectile(
            int type, int baseX, int baseY, int velocityX, int velocityY, boolean fromPlayer
    ) {
        int slot = -1;
        for (int i = 6; i != 0; ) {
            i--;
            if (!activeSprites[i].visible) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            Sprite sprite = activeSprites[slot];
            // Positions and velocities of this sprite are fixed point from here on.
            sprite.fixedPoint = true;
            sprite.spriteKind = type;
            sprite.visible = true;
            sprite.frame = 0;
            sprite.flipped = false;
            sprite.usesGravity = false;
            sprite.phase = 0;
            sprite.scriptId = -1;
            sprite.delayTicks = 0;
            sprite.active = true;
            sprite.setSlot(15);
            sprite.bounds[0] = velocityX;
            sprite.bounds[1] = velocityY;
            sprite.attachments = null;
            // computeDirection writes into directionResult. Index 3 decides facing, and index 2 is the
            // interval that some scripts receive negated as their length argument.
            computeDirection(directionResult, 0, 0, sprite.bounds[0], sprite.bounds[1]);
            sprite.flipped = (directionResult[3] != 0);
            int sampleInterval = directionResult[2];
            int reducedInterval = sampleInterval;
            // The script argument is the direction code less one, and less two from 3 up: 0 and 1
            // give 0, 2 and 3 give 1, and 4 gives 2.
            if (reducedInterval > 0) {
                reducedInterval--;
            }
            if (reducedInterval > 1) {
                reducedInterval--;
            }
            switch (sprite.spriteKind) {
                case 2:
                    sprite.setScript(
                            4,
                            weapon2ShotFrames, -reducedInterval, true
                    );
                    // Weapon 2 starts at a sixteenth of its speed, 24576 becoming 1536, and
                    // updateProjectiles speeds it up on its fourth and fifth updates.
                    sprite.bounds[0] >>= 4;
                    sprite.bounds[1] >>= 4;
                    break;
                case 1:
                    sprite.setScript(
                            2,
                            weapon1ShotFrames, -sampleInterval
                            , true
                    );
                    // The jitter moves the shot across its path: vertically for a sideways shot,
                    // horizontally for a vertical one.
                    if (velocityX != 0) {
                        sprite.posY += FixedMath.toFixed(
                                weapon1ShotJitter[GameCanvas.stateTicks % weapon1ShotJitter.length]
                        );
                    } else {
                        sprite.posX += FixedMath.toFixed(
                                weapon1ShotJitter[GameCanvas.stateTicks % weapon1ShotJitter.length]
                        );
                    }
                    break;
                case 0:
                    sprite.setScript(
                            0, basicShotFrames, basicShotFrames.length, true
                    );
                    break;
                // Weapon 3 flies at double speed and lasts only as long as its non-looping script.
                case 3:
                    sprite.phase = GameCanvas.stateTicks;
                    sprite.timer = 0;
                    sprite.bounds[0] *= 2;
                    sprite.bounds[1] *= 2;
                    sprite.setScript(
                            9, weapon3ShotFrames, weapon3ShotFrames.length, false
                    );
                    break;
                // Thrown shots face opposite to the facing flag computed from their velocity and
                // fall under gravity.
                case 9:
                    sprite.flipped = !sprite.flipped;
                    sprite.usesGravity = true;
                    sprite.setScript(
                            6, thrownShotFrames, thrownShotFrames.length, true
                    );
                    break;
                case 8:
                    sprite.usesGravity = true;
                    sprite.setScript(
                            7, grenadeFrames, grenadeFrames.length, true
                    );
                    break;
                // Type 4 picks mode 0 for horizontal velocityX and mode 1 otherwise. The moving axis
                // gets the fixed-point distance from the base to the screen edge on the velocityX/velocityY
                // side. For example, screenWidth 240 and baseX 100 moving right give toFixed(140).
                // The other axis gets toFixed(5).
                case 4:
                    sprite.frame = -1;
                    sprite.attachments = new int[2];
                    if (velocityX != 0) {
                        sprite.mode = 0;
                        sprite.bounds[1] = FixedMath.toFixed(5);
                        if (velocityX < 0) {
                            sprite.bounds[0] = -FixedMath.toFixed(baseX);
                        } else {
                            sprite.bounds[0] = FixedMath.toFixed(GameCanvas.screenWidth - baseX);
                        }
                    } else {
                        sprite.mode = 1;
                        sprite.bounds[0] = FixedMath.toFixed(5);
                        if (velocityY < 0) {
                            sprite.bounds[1] = -FixedMath.toFixed(baseY);
                        } else {
                            sprite.bounds[1] = FixedMath.toFixed(GameCanvas.screenHeight - baseY);
                        }
                    }
                    sprite.attachments[1] = 5;
                    sprite.delayTicks = 1;
                    sprite.nextFrame = GameCanvas.stateTicks;
                    break;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    break;
                // The boss beam's velocity arguments carry the fixed-point distance to the target;
                // the start moves by half of it in pixels, and the beam lasts 30 updates drawn as
                // 30 lines.
                case 23:
                    sprite.frame = -1;
                    sprite.attachments = new int[2];
                    sprite.mode = 2;
                    baseX += FixedMath.toInt(sprite.bounds[0]) >> 1;
                    sprite.attachments[1] = 30;
                    sprite.delayTicks = 30;
                    sprite.nextFrame = 0;
                    break;
                case 10:
                    sprite.setScript(
                            11, soldierShotFrames, soldierShotFrames.length, true
                    );
                    break;
                case 11:
                    sprite.setScript(
                            8, shellFrames, shellFrames.length, true
                    );
                    break;
                case 19:
                    sprite.setScript(
                            19, bombFrames, bombFrames.length, true
                    );
                    sprite.usesGravity = true;
                    break;
                case 20:
                    sprite.flipped = !sprite.flipped;
                    sprite.usesGravity = true;
                    sprite.setScript(
                            20,
                            altThrownShotFrames, altThrownShotFrames.length, true
                    );
                    break;
                // The mine uses the bomber's sheet and steering tables.
                case 22:
                    sprite.setSlot(36);
                    sprite.loadTables(2);
                    break;
                case 24:
                    sprite.setScript(
                            22, subShotFrames, subShotFrames.length, true
                    );
                    break;
                case 12:
                    sprite.setScript(
                            15, aimedShotFrames, aimedShotFrames.length, true
                    );
                    break;
                case 13:
                    sprite.setScript(
                            12,
                            flyerShotFrames, -sampleInterval, true
                    );
                    break;
                case 15:
                    sprite.setScript(
                            14, torpedoFrames, torpedoFrames.length, true
                    );
                    sprite.loadTables(2);
                    break;
                case 16:
                    sprite.setScript(
                            16, bossDropLeftFrames, bossDropLeftFrames.length, true
                    );
                    break;
                case 17:
                    sprite.setScript(
                            17, bossDropRightFrames, bossDropRightFrames.length, true
                    );
                    break;
                case 21:
                    sprite.setScript(
                            21, bouncingBombFrames, bouncingBombFrames.length, true
                    );
                    sprite.loadTables(-1);
                    sprite.moveDirections[1] = 1;
                    // Bouncing bomb: 4 pixels per tick to the left, bobbing under
                    // updateProjectiles' own rules, so gravity is off.
                    sprite.bounds[0] = BOUNCING_BOMB_SPEED_X;
                    sprite.usesGravity = false;
                    break;
                case 25:
                    sprite.setScript(
                            8, shellFrames, shellFrames.length, true
                    );
                    sprite.loadTables(-1);
                    // Shell: 4 pixels left and 6 up at launch, then pulled down by
                    // updateProjectiles.
                    sprite.bounds[1] = SHELL_SPEED_Y;
                    sprite.bounds[0] = SHELL_SPEED_X;
                    sprite.usesGravity = false;
                    break;
                case 14:
                    sprite.setScript(
                            13,
                            bossShotFrames, bossShotFrames.length, true
                    );
                    break;
                case 18:
                    sprite.frame = -1;
                    sprite.attachments = new int[2];
                    sprite.mode = 1;
                    // Curtain: a fifth of the screen wide, drawn as 9 strips and lasting 25
                    // updates; upward it reaches the screen top.
                    sprite.bounds[0] = FixedMath.toFixed(GameCanvas.screenWidth / 5);
                    if (velocityY < 0) {
                        sprite.bounds[1] = -FixedMath.toFixed(baseY);
                    } else {
                        // Downward travel spans from baseY to groundY minus cameraY.
                        sprite.bounds[1] = FixedMath.toFixed(
                                groundY - GameCanvas.cameraY - baseY
                        );
                    }
                    sprite.attachments[1] = 9;
                    sprite.delayTicks = 25;
                    sprite.nextFrame = 0;
                    break;
                default:
                    break;
            }
            // Screen-relative coordinates become world fixed point by adding cameraX and
            // cameraY.
            sprite.posX = FixedMath.toFixed(baseX + GameCanvas.cameraX);
            sprite.posY = FixedMath.toFixed(baseY + GameCanvas.cameraY);
            // Effect-triggered sprites start at step 0. Every type except 8 consumes one
            // weaponAmmo, and reaching zero clamps the counter and clears weaponType. With
            // ammoLimited cleared (keypad code 5455) nothing is consumed.
            if (fromPlayer) {
                sprite.side = 0;
                if (ammoLimited) {
                    if (sprite.spriteKind != 8) {
                        weaponAmmo--;
                        if (weaponAmmo <= 0) {
                            weaponAmmo = 0;
                            weaponType = 0;
                        }
                    }
                }
            } else {
                sprite.side = 1;
            }
        }
        return slot;
    }

   /**
    * Draws one frame: the summary box in state 2, otherwise background, tiles, enemies, player,
    * projectiles with beam effects, explosions, bonuses, then the HUD and the state message in
    * screen space. A failure in the first section ends paint, and in the later sections skips the
    * rest of that section.
    */
   public static void paint(Graphics g) {
      int layer;
      try {
         int dx;
         int dy;
         // The constant true branch cancels the current translation so world drawing starts from
         // the origin.
         if(true) {
            dx = -g.getTranslateX();
            dy = -g.getTranslateY();
         } else {
            dx = shakeX;
            dy = shakeY;
         }

         g.translate(dx, dy);
         switch(gameState) {
         case 0:
         case 4:
         case 5:
            // Nothing is drawn until the stage's first tick has run.
            if(!sceneReady) {
               return;
            }
            break;
         case 2: {
            // level summary: each row appears after its own delay
            drawBackground(g);
            int elapsed = GameCanvas.timers[6];
            // The summary box is four fifths of the screen, centred, in five rows: on 240 by 208
            // it is 192 by 164 at (24, 22) with 32-pixel rows.
            int boxW = GameCanvas.screenWidth / 5 * 4;
            int boxH = GameCanvas.screenHeight / 5 * 4;
            int boxX = GameCanvas.screenWidth - boxW >> 1;
            int boxY = GameCanvas.screenHeight - boxH >> 1;
            int rowH = boxH / 5;
            int iconY = boxY + rowH + rowH / 2;
            int textX = boxX + boxW - boxW / 2;
            g.setColor(2236962);
            int iconX = boxX + (boxW >> 2);
            g.fillRect(boxX + 2, boxY + 2, boxW, boxH);
            int step = 1;
            g.setColor(5596757);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(2245666);
            g.drawRect(boxX, boxY, boxW, boxH);
            g.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
            int textY = boxY + rowH;
            // The prisoner icon reuses enemy slot 7: freeing it first makes spawnEnemy, which
            // searches from 7 down, return 7. Type 17 reads entitySubtypes[0], which exists
            // because a prisoner entry was counted.
            if(summaryEnemyIndex < 0 && countPrisoners() > 0) {
               enemies[enemies.length - 1].visible = false;
               summaryEnemyIndex = spawnEnemy(0, 17, 0, 0);
               enemies[enemies.length - 1].setScript(0, summaryAnimation, summaryAnimation.length, false);
               enemies[enemies.length - 1].visible = true;
            }

            // The bonus icon is a kind-27 bonus; whichever slot spawnBonus fills is kept and drawn
            // below.
            if(summaryBonusIndex < 0) {
               bonusSprites[0].visible = false;
               summaryBonusIndex = spawnBonus(27, 0, 0, 0);
            }

            // Rows appear on timers[6]: the player and score at 0 and 500, the prisoner and rescue
            // bonus at 1000 and 1500, then each further row 1000 later with its number 500 after
            // its icon.
            if(elapsed > 0) {
               player.frame = playerFrames[0];
               player.setX(iconX);
               player.setY(iconY);
               player.paint(g);
               if(elapsed > 500) {
                  GameCanvas.drawText(g, GameCanvas.padNumber(score, 6), textX, textY);
                  textY += rowH;
               }

               iconY += rowH;
               player.advanceScript();
            }

            if(summaryEnemyIndex > -1 && elapsed > 1000) {
               enemies[summaryEnemyIndex].draw(g, iconX, iconY);
               if(elapsed > 1500) {
                  GameCanvas.drawText(g, GameCanvas.padNumber(rescueCount * bonusTable[GameCanvas.difficulty], 6), textX, textY);
                  textY += rowH;
               }

               iconY += rowH;
               // With the prisoner row shown, the later rows come one step, 1000, later.
               step = 1 + 1;
               enemies[summaryEnemyIndex].advanceScript();
            }

            if(elapsed > 1000 * step) {
               if(summaryBonusIndex != -1) {
                  bonusSprites[summaryBonusIndex].draw(g, iconX, iconY);
                  bonusSprites[summaryBonusIndex].advanceScript();
               }

               if(elapsed > 1000 * step + 500) {
                  GameCanvas.drawText(g, GameCanvas.padNumber(specialPickups * 500, 6), textX, textY);
                  textY += rowH;
               }

               ++step;
            }

            if(elapsed > 1000 * step) {
               GameCanvas.drawText(g, GameCanvas.readString(11), iconX - (GameCanvas.measureText(GameCanvas.readString(11)) >> 1), textY);
               if(elapsed > 1000 * step + 500) {
                  // Total = score + specialPickups * 500 + rescueCount *
                  // bonusTable[slot]. For example, 1200 + 2 * 500 + 3 * 100 gives 2500.
                  GameCanvas.drawText(g, GameCanvas.padNumber(score + specialPickups * 500 + rescueCount * bonusTable[GameCanvas.difficulty], 6), textX, textY);
                  // The prompt blinks, shown for half of every second.
                  if(System.currentTimeMillis() % 1000 < 500) {
                     GameCanvas.drawText(g, GameCanvas.readString(10), (GameCanvas.screenWidth - GameCanvas.measureText(GameCanvas.readString(10))) / 2, boxY + boxH + 4);
                     return;
                  }
               }
            }

            return;
         }
         case 9:
            break;
         default:
            return;
         }

         // Play, failure, continue and level-complete states draw the world.
         drawBackground(g);
         layer = 0;
      } catch (Throwable e) {
         return;
      }

      // tile layers, 10x10 pixel tiles clipped to the map bounds
      try {
         // layer keeps counting across layers; layers at or past layerCount are skipped.
         for(; layer < initialLayerCount; ++layer) {
            if(layer < layerCount) {
               int row = 0;
               GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               int layerOffset = layer * mapColumns * mapRows;
               // The first visible row and the pixel offset into it come from cameraY: 123 gives
               // row 12 drawn 3 pixels up. A negative first row starts drawing lower down instead.
               int firstRow = GameCanvas.cameraY / 10;
               int rowShift = GameCanvas.cameraY % 10;
               if(firstRow < 0) {
                  row = -firstRow;
               }

               // Rows past the map bottom are cut off.
               int lastRow = visibleRows;
               if(firstRow + lastRow > mapRows) {
                  lastRow = mapRows - firstRow;
               }

               // index points at the first drawn row of this layer.
               int index = (firstRow + row) * mapColumns + layerOffset;
               int y = row * 10 - rowShift;
               while(row < lastRow) {
                  int col = 0;
                  int firstCol = GameCanvas.cameraX / 10;
                  int colShift = GameCanvas.cameraX % 10;
                  if(firstCol < 0) {
                     col = -firstCol;
                  }

                  int lastCol = visibleColumns;
                  if(firstCol + lastCol > mapColumns) {
                     lastCol = mapColumns - firstCol;
                  }

                  int x = col * 10 - colShift;

                  for(; col < lastCol; ++col) {
                     // Only the low byte selects the tile; 0 is empty.
                     int tile = tileMap[index + (firstCol + col)] & 0xff;
                     if(tile != 0) {
                        GameCanvas.drawRegion(g, backgroundImage, 0, (tile - 1) * 10, 10, 10, 0, x, y, 20);
                     }

                     x += 10;
                  }

                  ++row;
                  y += 10;
                  index += mapColumns;
               }
            }
         }
      } catch (Throwable e) {
      }

      try {
         int enemyIndex = 8;

         // Enemies are drawn from slot 7 down, so lower slots appear on top.
         while(enemyIndex != 0) {
            --enemyIndex;
            Sprite enemy = enemies[enemyIndex];
            if(enemy.visible) {
               enemy.posX = enemy.posX;
               enemy.posY = enemy.posY;
               enemy.paint(g);
            }
         }

         // the player blinks until the tick count reaches invincibleUntil
         if(invincibleUntil <= GameCanvas.stateTicks || GameCanvas.stateTicks % 2 != 0) {
            player.paint(g);
         }

         int beamIndex = 6;

         while(beamIndex != 0) {
            --beamIndex;
            Sprite beam = activeSprites[beamIndex];
            if(beam.visible) {
               // A projectile deactivated in the last update is hidden here, but still drawn this
               // once.
               if(!beam.active) {
                  beam.visible = false;
                  beam.active = true;
               }

               int[] colors;
               switch(beam.spriteKind) {
               // Type 4 takes its colours from bits 0 to 2 of nextFrame as red, green and blue at
               // three brightness levels; nextFrame 5 lights red and blue, and 0 gives black.
               case 4: {
                  beam.draw(g, beam.getX(), beam.getY());
                  int red = beam.nextFrame & 1;
                  int green = (beam.nextFrame & 2) >> 1;
                  int blue = (beam.nextFrame & 4) >> 2;
                  colors = new int[]{
                     (255 * red << 16) + (255 * green << 8) + 255 * blue,
                     (224 * red << 16) + (224 * green << 8) + 224 * blue,
                     (192 * red << 16) + (192 * green << 8) + 192 * blue};
                  break;
               }
               case 18: {
                  // Curtain: the flash frame is drawn at the far end, and five colours are taken
                  // from the palette stepping backwards with wrap; nextFrame 1 takes entries 1, 0,
                  // 11, 10 and 9.
                  beam.frame = flashFrames[beam.nextFrame % flashFrames.length];
                  int offsetY = FixedMath.toInt(beam.bounds[1]);
                  beam.draw(g, beam.getX() + 3, beam.getY() + offsetY);
                  beam.frame = -1;
                  beam.draw(g, beam.getX(), beam.getY());
                  int[] palette = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                  colors = new int[5];
                  int paletteIndex = beam.nextFrame % palette.length;

                  for(int i = 0; i < colors.length; ++i) {
                     colors[i] = palette[paletteIndex];
                     --paletteIndex;
                     if(paletteIndex < 0) {
                        paletteIndex += palette.length;
                     }
                  }
                  break;
               }
               case 23: {
                  beam.draw(g, beam.getX(), beam.getY());
                  int[] palette = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                  colors = new int[5];
                  int paletteIndex = beam.nextFrame % palette.length;

                  for(int i = 0; i < colors.length; ++i) {
                     colors[i] = palette[paletteIndex];
                     --paletteIndex;
                     if(paletteIndex < 0) {
                        paletteIndex += palette.length;
                     }
                  }
                  break;
               }
               default:
                  // Other kinds are plain sprites and skip the strip drawing.
                  try {
                     beam.draw(g, beam.getX(), beam.getY());
                  } catch (Throwable e) {}
                  continue;
               }

               // segments are drawn alternating back and forth, darkening along the beam
               int sign = 1;
               int x1 = beam.getX();
               int y1 = beam.getY();
               int colorIndex = 0;
               int toggle = 1;
               int width = FixedMath.toInt(beam.bounds[0]);
               int height = FixedMath.toInt(beam.bounds[1]);
               int stepY;
               int stepX;
               // Mode 0 is a sideways beam whose thickness is split into attachments[1] strips
               // around the centre line, mode 1 is the vertical equivalent, and mode 2 draws
               // one-pixel lines side by side.
               if(beam.mode != 0) {
                  if(beam.mode == 1) {
                     stepY = 0;
                     stepX = width / beam.attachments[1];
                     width = stepX;
                     x1 -= stepX >> 1;
                  } else {
                     stepX = 1;
                     stepY = 0;
                     x1 -= FixedMath.toInt(beam.bounds[0]) >> 1;
                  }
               } else {
                  stepY = height / beam.attachments[1];
                  height = stepY;
                  y1 -= stepY >> 1;
                  stepX = 0;
               }

               int x2 = x1 + width;
               int y2 = y1 + height;

               // Strips land at offsets 0, +1, -1, +2, -2 and so on with colours 0, 1, 1, 2, 2, so
               // each pair either side of the centre shares a colour and the colours move along
               // the palette outward.
               for(int segment = 0; segment < beam.attachments[1]; ++segment) {
                  int left = Math.min(x1, x2);
                  int right = Math.max(x1, x2);
                  int top = Math.min(y1, y2);
                  int bottom = Math.max(y1, y2);
                  g.setColor(colors[colorIndex]);
                  if(beam.mode == 2) {
                     if(left < 0) {
                        left = 0;
                     }

                     if(top < 0) {
                        top = 0;
                     }

                     GameCanvas.setClipRect(g, left, top, right + (bottom - top), bottom);
                     g.drawLine(x1, y1, x2, y2);
                  } else {
                     GameCanvas.setClipRect(g, left, top, right, bottom);
                     g.fillRect(left, top, right - left, bottom - top);
                  }

                  int nextSign = sign + toggle;
                  y2 += sign * stepY;
                  y1 += sign * stepY;
                  x2 += sign * stepX;
                  x1 += sign * stepX;
                  if(toggle == 1 && colorIndex < colors.length - 1) {
                     ++colorIndex;
                  }

                  sign = -nextSign;
                  toggle = -toggle;
               }
            }
         }

         // Effects are drawn over projectiles, and bonuses over both.
         int bulletIndex = 10;

         while(bulletIndex != 0) {
            --bulletIndex;
            Sprite bullet = bulletSprites[bulletIndex];
            if(bullet.visible) {
               bullet.paint(g);
            }
         }

         int bonusIndex = 2;

         while(bonusIndex != 0) {
            --bonusIndex;
            Sprite bonus = bonusSprites[bonusIndex];
            if(bonus.visible) {
               bonus.paint(g);
            }
         }

         // The HUD is drawn without translation; the saved translation is put back after it.
         int translateX = g.getTranslateX();
         int translateY = g.getTranslateY();
         g.translate(-translateX, -translateY);
         GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // After tick 20 and until nextWaveTick + 20, the image shows 3 ticks out of every 4.
         if(GameCanvas.stateTicks > 20 && GameCanvas.stateTicks < nextWaveTick + 20 && GameCanvas.stateTicks % 4 < 3) {
            g.drawImage(GameCanvas.goImage, GameCanvas.screenWidth - GameCanvas.goImage.getWidth() - 10, hudY + GameCanvas.hudFont.getMaxHeight() + 10, 20);
         }

         // The energy bar frame is 40 by 6 with bevelled corners, and its fill is 34 by 2.
         g.setColor(14540253);
         g.drawLine(barX + 1, barY, barX + 1, barY);
         g.drawLine(barX, barY + 1, barX, barY + 1);
         g.setColor(12303291);
         g.drawLine(barX + 2, barY, barX + 40 - 3, barY);
         g.drawLine(barX, barY + 2, barX, barY + 6 - 2);
         g.setColor(5267568);
         g.drawLine(barX + 1, barY + 6 - 1, barX + 40 - 3, barY + 6 - 1);
         g.drawLine(barX + 40 - 2, barY + 1, barX + 40 - 2, barY + 6 - 2);
         g.setColor(16746496);
         g.fillRect(barX + 2, barY + 2, 34, 2);
         // The empty part grows from the right: maxEnergy 100 and barValue 40 give 34 - 13 = 21
         // pixels empty.
         int emptyWidth = 34 - 34 * barValue / maxEnergy;
         // At or below lowEnergy the empty part blinks in a second colour on odd ticks.
         g.setColor(barValue <= lowEnergy && GameCanvas.stateTicks % 2 != 0 ? 16711680 : 0);
         g.fillRect(barX + 2 + (34 - emptyWidth), barY + 2, emptyWidth, 2);
         // Weapon panel, 80 by 18 at (hudX, hudY).
         g.setColor(14540253);
         g.drawLine(hudX + 1, hudY, hudX + 1, hudY);
         g.drawLine(hudX, hudY + 1, hudX, hudY + 1);
         g.setColor(12303291);
         g.drawLine(hudX + 2, hudY, hudX + 80 - 2, hudY);
         g.drawLine(hudX, hudY + 2, hudX, hudY + 18 - 2);
         g.setColor(5267568);
         g.drawLine(hudX + 1, hudY + 18 - 1, hudX + 80 - 2, hudY + 18 - 1);
         g.drawLine(hudX + 80 - 1, hudY + 1, hudX + 80 - 1, hudY + 18 - 2);
         GameCanvas.hudFont.frame = weaponType + 1;
         GameCanvas.hudFont.setX(weaponIconX);
         // The icon is centred in the panel height: a 10-pixel frame at hudY 1 lands at y 4.
         int iconY = hudY + (18 - hudY - GameCanvas.hudFont.getFrameHeight() >> 1);
         GameCanvas.hudFont.setY(hudY + (18 - hudY - GameCanvas.hudFont.getFrameHeight() >> 1));
         GameCanvas.hudFont.paint(g);
         int countX = weaponIconX + GameCanvas.hudFont.getMaxWidth();
         // Weapon 0 shows icon frame 0 where other weapons show a three-digit count.
         if(weaponType == 0) {
            GameCanvas.hudFont.frame = 0;
            GameCanvas.hudFont.setX(countX);
            GameCanvas.hudFont.setY(iconY);
            GameCanvas.hudFont.paint(g);
         } else {
            // weaponAmmo 7 shows as 007.
            digitBuffer = toDigits(weaponAmmo, 3);
            GameCanvas.drawChars(g, digitBuffer, countX + 1, 6);
         }

         int ammoIconX = countX + (GameCanvas.scaleByFontHeight(3) + 1);
         int weaponHeight = GameCanvas.hudFont.getFrameHeight();
         // Frame 6 is the special-ammo icon, followed by two digits.
         GameCanvas.hudFont.frame = 6;
         int ammoIconY = iconY + (weaponHeight - GameCanvas.hudFont.getFrameHeight() >> 1);
         GameCanvas.hudFont.setX(ammoIconX);
         GameCanvas.hudFont.setY(ammoIconY);
         GameCanvas.hudFont.paint(g);
         int ammoX = ammoIconX + GameCanvas.hudFont.getFrameWidth() + 1;
         digitBuffer = toDigits(specialAmmo, 2);
         GameCanvas.drawChars(g, digitBuffer, ammoX, 6);
         // Score is six digits at the top left; above 999999 it shows +999999.
         digitBuffer = toDigits(score, 6);
         GameCanvas.drawChars(g, digitBuffer, 1, 1);
         // The bottom row shows only during play and while timers[1] is 0.
         if(GameCanvas.timers[1] == 0 && gameState != 5 && gameState != 4 && gameState != 9) {
            MenuScreen.leftSoftKey = 0;
            MenuScreen.drawSoftKey(g, true);
            int marker = 0;
            int markerY = GameCanvas.getBottomY() - 5;
            int markerX = 2;
            GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // One 3-pixel square per prisoner, 5 pixels apart; the first rescueCount squares take
            // a second colour.
            for(; marker < markerCount; ++marker) {
               g.setColor(marker < rescueCount ? 65280 : 16777215);
               g.fillRect(markerX, markerY, 3, 3);
               markerX += 5;
            }

            GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Lives are right-aligned, with the frame-7 icon to their left.
            String livesText = Integer.toString(lives);
            int livesX = GameCanvas.screenWidth - GameCanvas.measureText(livesText) - 2;
            int livesY = GameCanvas.getBottomY() - GameCanvas.getFontHeight();
            GameCanvas.drawText(g, livesText, livesX, livesY);
            int livesIconX = livesX - (GameCanvas.hudFont.getFrameWidth() + 1);
            GameCanvas.hudFont.frame = 7;
            GameCanvas.hudFont.setY(livesY);
            GameCanvas.hudFont.setX(livesIconX);
            GameCanvas.hudFont.paint(g);
         }

         g.translate(translateX, translateY);
         // Messages start a third of the way down: state 0 shows string 14 for the first 15 ticks
         // and string 15 while timers[1] is nonzero, state 4 shows 16, state 9 shows 15, and state
         // 5 shows 20 with both soft keys.
         int textY = GameCanvas.screenHeight / 3;
         int messageId;
         switch(gameState) {
         case 0:
            if(GameCanvas.stateTicks >= 15) {
               if(GameCanvas.timers[1] == 0) {
                  return;
               }

               messageId = 15;
            } else {
               messageId = 14;
            }
            break;
         case 4:
            messageId = 16;
            break;
         case 5:
            GameCanvas.drawTextAtCenterX(g, GameCanvas.readString(20), textY);
            MenuScreen.drawSoftKey(g, true);
            MenuScreen.drawSoftKey(g, false);
            return;
         case 9:
            messageId = 15;
            break;
         default:
            return;
         }

         // Wrapped to the screen width less 2 and spaced one and a half font heights apart.
         String[] lines = GameCanvas.wrapText(GameCanvas.readString(messageId), GameCanvas.screenWidth - 2, null);

         for(int i = 0; i < lines.length; ++i) {
            GameCanvas.drawTextAtCenterX(g, lines[i], textY);
            textY += GameCanvas.fontHeight * 3 / 2;
         }
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Moves each visible effect by its fixed velocity, converts it to screen space and advances its
    * script; it is hidden when the script ends or stateTicks passes nextFrame, except that
    * nextFrame -1 lets it run until the script ends.
    */
   private static void updateEffects() {
      int i = 10;

      while(i != 0) {
         --i;
         Sprite effect = bulletSprites[i];
         if(effect.visible) {
            effect.posX += effect.bounds[0];
            effect.posY += effect.bounds[1];
            effect.setX(effect.posX - GameCanvas.cameraX);
            effect.setY(effect.posY - GameCanvas.cameraY);
            // Kinds 11 to 13 gain 1 fixed-point unit of downward speed per tick.
            if(effect.spriteKind == 11 || effect.spriteKind == 12 || effect.spriteKind == 13) {
               effect.bounds[1] += GRAVITY / 800;
            }

            effect.advanceScript();
            if(effect.scriptId != -1 && (GameCanvas.stateTicks <= effect.nextFrame || effect.nextFrame == -1)) {
               continue;
            }

            effect.visible = false;
         }
      }
   }

   /**
    * Each visible bonus first rises 8 pixels per tick to 32 pixels above the player's y at spawn,
    * then falls 8 per tick to a floor cell or groundY. Touching the player collects it once,
    * starts its collect script and applies its effect, and it is hidden when that script ends or
    * it leaves the left edge.
    */
   private static void updateBonuses() {
      int i = 2;

      while(i != 0) {
         --i;
         Sprite bonus = bonusSprites[i];
         if(bonus.visible) {
            bonus.advanceScript();
            if(bonus.usesGravity) {
               // Ground is found when either bottom corner sits on a 0x8000 cell, or when posY
               // reaches groundY.
               if(!bonus.grounded) {
                  if(!isSolidAt(bonus.getX() - (bonus.getFrameWidth() >> 1), bonus.getY() + 1) && !isSolidAt(bonus.getX() + (bonus.getFrameWidth() >> 1), bonus.getY() + 1)) {
                     if(bonus.posY >= groundY) {
                        bonus.grounded = true;
                        bonus.posY = groundY;
                     }
                  } else {
                     bonus.grounded = true;
                  }
               }

               if(!bonus.grounded) {
                  // The ground check runs before the move, so a bonus can pass groundY by up
                  // to 7 and is pulled back on the next update. With groundY 100, 95 goes to
                  // 103 and then 100.
                  bonus.posY += 8;
               }
            } else {
               // rises until it passes its turning point, then falls
               bonus.nextFrame += 8;
               bonus.posY -= 8;
               bonus.grounded = false;
               // cycle holds the turning height from spawnBonus: spawned at y 150 with the player
               // at 150, it rises to 142, 134, 126, 118 and 110, and turns after the fifth step.
               if(bonus.getY() < bonus.cycle) {
                  bonus.usesGravity = true;
               }
            }

            // A result of 0, a touch on the player's first box only, does not count.
            boolean touching = overlapIndex(bonus, player) > 0;
            // Script 31 marks a collected bonus, so it pays once; collection is also refused while
            // animationRow is 7.
            if(touching && (bonus.grounded || bonus.usesGravity) && animationRow != 7 && bonus.scriptId != 31 && bonus.scriptId != -1) {
               bonus.setScript(31, animationData[bonus.spriteKind], animationData[bonus.spriteKind].length, false);
               switch(bonus.spriteKind) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
                  // The same weapon adds ammo up to its cap, and a new weapon replaces the ammo:
                  // weapon 2 with 80 shots plus 30 gives 90, while switching to it gives 30.
                  if(weaponType == bonus.spriteKind + 1) {
                     weaponAmmo += ammoCounts[bonus.spriteKind];
                     if(weaponAmmo > ammoCaps[bonus.spriteKind]) {
                        weaponAmmo = ammoCaps[bonus.spriteKind];
                     }
                  } else {
                     weaponAmmo = ammoCounts[bonus.spriteKind];
                  }

                  weaponType = bonus.spriteKind + 1;
                  break;
               case 5:
                  // Special ammo grows by 10, up to 20.
                  specialAmmo += ammoCounts[5];
                  if(specialAmmo > ammoCaps[5]) {
                     specialAmmo = ammoCaps[5];
                  }
                  break;
               case 6:
                  // Kind 6 refills the current weapon; with weapon 0 it does nothing.
                  if(weaponType > 0) {
                     weaponAmmo += ammoCounts[weaponType - 1];
                     if(weaponAmmo > ammoCaps[weaponType - 1]) {
                        weaponAmmo = ammoCaps[weaponType - 1];
                     }
                  }
                  break;
               case 27:
                  ++specialPickups;
                  break;
               default:
                  // Any other kind only adds its bonusScores entry.
                  score += bonusScores[bonus.spriteKind];
               }

               SoundManager.play(3);
            }

            // -1 means the collect script has finished.
            if(bonus.scriptId == -1) {
               bonus.visible = false;
            }
         }

         if(bonus.visible && bonus.getX() < -bonus.getFrameWidth()) {
            bonus.visible = false;
         }
      }
   }

    // Moves every visible effect sprite, handles terrain hits and drops sprites that leave the screen.
    private static void updateProjectiles()
    {
        for (int index = 6; index != 0;)
        {
            index--;
            // 1 means the default movement at the end applies; kinds that move themselves clear
            // it.
            int addDelta = 1;
            Sprite sprite = activeSprites[index];
            if (!sprite.visible)
                continue;
            sprite.advanceScript();
            int x = sprite.getX();
            int y = sprite.getY();
            int centerX = x + sprite.getFrameWidth() / 2;
            int centerY = y + sprite.getFrameHeight() / 2;
            // Beams, weapon 3 and grenades skip the terrain test.
            int checkTerrain = 1;
            switch (sprite.spriteKind)
            {
            case 3:
            case 4:
            case 8:
            case 18:
            case 23:
                checkTerrain = 0;
                break;
            }
            if (checkTerrain != 0)
            {
                // A centre up to 9 pixels above the screen is tested at the screen's top row.
                if (centerY < 0 && centerY > -10)
                    centerY = 0;
                int tileFlags = tileAt(centerX, centerY);
                // A tile with flag 0x4000, or a centre below groundY once the cameraY
                // offset is added, ends the sprite. Its movement and spawning below still run this
                // tick.
                if (tileFlags != 0 && (tileFlags & 0x4000) != 0 || centerY + GameCanvas.cameraY > groundY)
                {
                    sprite.active = false;
                    // These kinds also burst into a damaging explosion at the impact point.
                    switch (sprite.spriteKind)
                    {
                    default:
                        break;

                    case 2:
                    case 25:
                    case 13:
                    case 14:
                    case 15:
                    case 19:
                        spawnExplosion(0, x, y, true);
                        break;
                    }
                }
            }
            switch (sprite.spriteKind)
            {
            // Weapon 2 speeds up by half the base speed on its fourth and fifth updates: sideways,
            // 1536 becomes 26112.
            case 2:
                sprite.advanceScript();
                sprite.phase++;
                // Speeds up along its current direction for two ticks
                if (sprite.phase > 3 && sprite.phase < 6)
                {
                    if (sprite.bounds[0] == 0)
                    {
                        if (sprite.bounds[1] > 0)
                            sprite.bounds[1] += VERTICAL_ACCEL / 2;
                        else
                            sprite.bounds[1] -= VERTICAL_ACCEL / 2;
                    } else
                    if (sprite.flipped)
                        sprite.bounds[0] -= SHOT_SPEED / 2;
                    else
                        sprite.bounds[0] += SHOT_SPEED / 2;
                }
                break;

            // Weapon 3 ends with its script.
            case 3:
                sprite.setSlot(15);
                sprite.advanceScript();
                if (sprite.scriptId == -1)
                    sprite.active = false;
                break;

            // Beams do not move; nextFrame drives their colours and delayTicks their lifetime, so
            // type 4 with a delay of 1 lasts a single update.
            case 4:
            case 18:
            case 23:
                sprite.nextFrame++;
                addDelta = 0;
                sprite.delayTicks--;
                if (sprite.delayTicks <= 0)
                    sprite.active = false;
                break;

            // Grenade: gravity of 7680 per tick capped at 6 pixels, horizontal speed losing 1536
            // per tick down to 0, plus the usesGravity drift below.
            case 8:
                sprite.advanceScript();
                int currentY = sprite.getY();
                // Cell flags 10 pixels above the grenade, used for the wall test.
                int flagsAbove = tileAt(x, currentY - 10);
                // Bounces once on the ground and bursts on the next landing
                if (currentY + GameCanvas.cameraY >= groundY)
                    if (sprite.bounds[1] > 0 && sprite.phase > 0)
                    {
                        spawnExplosion(0, sprite.getX(), sprite.getY(), true);
                        sprite.active = false;
                    } else
                    {
                        // The first landing sends it up at twice frameDelta in fixed point. It is
                        // also lifted frameDelta above groundY so the next tick does not land
                        // again at once.
                        sprite.bounds[1] = -(FixedMath.toFixed(GameCanvas.frameDelta) << 1);
                        sprite.posY = FixedMath.toFixed(groundY - GameCanvas.frameDelta);
                        sprite.phase++;
                        if (sprite.flipped)
                            sprite.bounds[0] = (-BOUNCE_SPEED_X * 2) / 3;
                        else
                            sprite.bounds[0] = (BOUNCE_SPEED_X * 2) / 3;
                    }
                else
                if ((flagsAbove & 0x1000) != 0 && sprite.bounds[0] != 0)
                {
                    spawnExplosion(0, sprite.getX(), sprite.getY(), true);
                    sprite.active = false;
                }
                sprite.bounds[1] += 7680;
                if (sprite.bounds[1] > MAX_BOUNCE_SPEED)
                    sprite.bounds[1] = MAX_BOUNCE_SPEED;
                if (sprite.bounds[0] > 0)
                {
                    sprite.bounds[0] -= BOUNCE_SPEED_X >> 4;
                    if (sprite.bounds[0] < 0)
                        sprite.bounds[0] = 0;
                } else
                if (sprite.bounds[0] < 0)
                {
                    sprite.bounds[0] += BOUNCE_SPEED_X >> 4;
                    if (sprite.bounds[0] > 0)
                        sprite.bounds[0] = 0;
                }
                break;

            // Enemy throw: falls faster each tick and bursts, without hurting enemies, 20 pixels
            // above the screen bottom while falling.
            case 9:
                sprite.advanceScript();
                sprite.bounds[1] += 7680;
                if (sprite.bounds[1] > MAX_FALL_SPEED)
                    sprite.bounds[1] = MAX_FALL_SPEED;
                if (y >= GameCanvas.screenHeight - 20 && sprite.bounds[1] > 0)
                {
                    spawnExplosion(0, x, y, false);
                    sprite.active = false;
                }
                break;

            // Torpedo: a player shot that touches it destroys it; otherwise it steers toward
            // accum[0] horizontally and the player's y less one frame height, facing its direction
            // of travel.
            case 15:
                if (findCollision(sprite, 1) != -1)
                {
                    spawnExplosion(0, x, y, true);
                    sprite.active = false;
                }
                moveToward(sprite, sprite.accum[0], player.posY - player.getFrameHeight(), true, true, true);
                sprite.flipped = sprite.bounds[0] > 0 ? true : false;
                addDelta = 0;
                break;

            case 20:
                sprite.advanceScript();
                sprite.bounds[1] += 5120;
                if (sprite.bounds[1] > MAX_FALL_SPEED)
                    sprite.bounds[1] = MAX_FALL_SPEED;
                int hit = getFloorOffset(sprite);
                if (hit != -1)
                {
                    // The blast is shifted so its box sits centred on and above the impact point.
                    spawnExplosion(0, x - bulletSprites[0].getMaxWidth() / 2, y - bulletSprites[0].getMaxHeight(), false);
                    sprite.active = false;
                }
                break;

            case 21:
                // Vertical speed grows along the stored direction and flips it when it drops below zero
                sprite.bounds[1] += (GameCanvas.frameTicks / 3) * sprite.moveDirections[1];
                if (sprite.bounds[1] >= 0)
                {
                    if (sprite.bounds[1] > MAX_FLOAT_SPEED)
                        sprite.bounds[1] = MAX_FLOAT_SPEED;
                } else
                {
                    sprite.bounds[1] = 0;
                    sprite.moveDirections[1] = (byte) -sprite.moveDirections[1];
                }
                sprite.posX += sprite.bounds[0];
                sprite.posY += sprite.bounds[1] * sprite.moveDirections[1];
                addDelta = 0;
                int overlap = getFloorOffset(sprite);
                if (overlap != -1)
                {
                    sprite.moveDirections[1] = (byte) -sprite.moveDirections[1];
                    // On contact the direction reverses and posY is pulled back by the value
                    // getFloorOffset returned.
                    sprite.posY -= overlap;
                }
                break;

            // Shell: falls with growing speed up to 6 pixels per tick and ends on a floor cell.
            case 25:
                sprite.bounds[1] += GameCanvas.frameTicks / 3;
                if (sprite.bounds[1] > MAX_FLOAT_SPEED)
                    sprite.bounds[1] = MAX_FLOAT_SPEED;
                addDelta = 0;
                sprite.posX += sprite.bounds[0];
                sprite.posY += sprite.bounds[1];
                if (getFloorOffset(sprite) != -1)
                    sprite.active = false;
                break;
            }
            // Default movement adds the velocity, plus frameDelta when usesGravity is set.
            if (addDelta != 0)
            {
                sprite.posX += sprite.bounds[0];
                sprite.posY += sprite.bounds[1];
                // Sprites with usesGravity also drift down by frameDelta in fixed point each tick.
                if (sprite.usesGravity)
                    sprite.posY += FixedMath.toFixed(GameCanvas.frameDelta);
            }
            // The boss beam is not culled by position here; only its timer ends it.
            if (sprite.spriteKind == 23)
                continue;
            x = sprite.getX();
            y = sprite.getY();
            // A sprite is dropped once it is more than its own size outside the screen on any
            // side.
            if (x < -sprite.getFrameWidth() || x > GameCanvas.screenWidth + sprite.getFrameWidth() || y < -sprite.getFrameHeight() || y > GameCanvas.screenHeight + sprite.getFrameHeight())
                sprite.active = false;
        }

    }

    /**
     * Starts a run: energy, ammo and lives reset, the score comes from the banked score and the
     * checkpoint is cleared before the stage is reset. loadStage must have finished.
     */
    public static void beginRun() {
        initLevelTables();
        score = GameCanvas.bankedScore;
        currentCheckpoint = 0;
        resetLevel();
    }

    public GameScreen() {
    }

    /**
     * The next decision comes 5 to 14 ticks from now.
     */
    private static void scheduleNextDecision(int index) {
        enemies[index].nextActionTick = GameCanvas.stateTicks + nextRandomInt(10) + 5;
    }

    /**
     * Frees the slot and lowers enemyCount; it must be called once per visible enemy, since it
     * does not check visibility.
     */
    private static void hideEnemy(int index) {
        Sprite sprite = enemies[index];
        enemyCount--;
        sprite.visible = false;
    }

    /**
     * Turns the enemy toward the player only once it is clear of the player's width, leaving a
     * dead band: an enemy at 100 with a 30-wide player at 80 keeps its facing.
     */
    private static void updateFacing(int index) {
        Sprite sprite = enemies[index];
        if (sprite.posX > player.posX + player.getFrameWidth()) {
            sprite.flipped = true;
        } else if (sprite.posX + sprite.getFrameWidth() < player.posX) {
            sprite.flipped = false;
        }
    }

    /**
     * Lowers the enemy's low-byte counter by the amount's magnitude and, when it reaches 0 or
     * below, scores and calls defeatEnemy.
     */
    private static void damageEnemy(int index, int amount) {
        Sprite sprite = enemies[index];
        int value = sprite.delayTicks & 0xFF;
        // Both signs shorten the delay: a low byte of 20 with amount 5 or with amount -5 gives 15.
        // The sign only picks how score grows once the delay runs out.
        int newValue = amount >= 0 ? value - amount : value + amount;
        // Only the low byte holds the delay counter
        sprite.delayTicks &= -256;
        sprite.delayTicks |= newValue & 0xFF;
        // A hit of 20 on a counter of 20 leaves 0 and defeats.
        if (newValue <= 0) {
            if (amount >= 0) {
                score += enemyKillScores[sprite.spriteKind];
            } else {
                score += 50;
            }
            defeatEnemy(index);
        }
    }

    /**
     * Integer power by repeated multiplication; exp 0 gives 1. toDigits uses it up to 10^6.
     */
    private static int power(int base, int exp) {
        int result = 1;
        for (int n = 0; n < exp; n++) {
            result *= base;
        }
        return result;
    }

    /**
     * Priority order: bit 0 gives 1, else bit 3 gives 2, else bit 4 gives 3; flags 9 give 1 and 24
     * give 2.
     */
    private static int flagToIndex(int flag) {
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

    /**
     * A 208-pixel screen gives 52.
     */
    public static void computeScrollTop() {
        int yPos = GameCanvas.screenHeight;
        if (0 == 0) {
            scrollTopY = yPos / 4;
        }
    }

    // The char at offset holds the count, the following chars hold the values
    public static byte[] readBytes(int offset, String source) {
        // A count char of 3 reads the next three chars, each narrowed to a byte keeping its low 8
        // bits.
        int count = source.charAt(offset);
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[i] = (byte) source.charAt(offset + 1 + i);
        }
        return result;
    }

    /**
     * Same layout as readBytes, but values keep the full char range 0 to 65535.
     */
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
        // Values that fit are zero-padded: 42 with length 3 gives 0, 4, 2, and 1234 gives a
        // four-char array +, 9, 9, 9.
        if (value < power(10, length)) {
            for (int i = length - 1; i >= 0; i--) {
                int powerOfTen = power(10, i);
                int digit = value / powerOfTen;
                value -= digit * powerOfTen;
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

    /**
     * Reads the layer-0 map cell under a screen point; outside the map it reports 0 to the left,
     * right or above, and 0x8000 below.
     */
    private static int tileAt(int screenX, int screenY) {
        int tileX = screenX + GameCanvas.cameraX;
        int tileY = screenY + GameCanvas.cameraY;
        // Cells are 10 world units square, and the map is stored row by row with mapColumns cells
        // per row. Division truncates toward zero, so offsets from -9 to -1 still land in column
        // or row 0.
        tileX /= 10;
        tileY /= 10;
        if (tileX < 0 || tileX >= mapColumns || tileY < 0 || tileY >= mapRows) {
            // Below the map counts as solid
            if (tileY >= mapRows) {
                return 32768;
            }
            return 0;
        }
        // Only layer 0 is read: the index stays within the first mapColumns * mapRows cells.
        return tileMap[tileY * mapColumns + tileX];
    }

    /**
     * Linear scan over the entries that stops at the first match.
     */
    private static boolean hasEntityType(int code) {
        boolean matched = false;
        int i = 0;
        while (i < entityCount && !matched) {
            if (code == entityTypes[i]) {
                matched = true;
            }
            i++;
        }
        return matched;
    }

    private static int countPrisoners() {
        int count = 0;
        // This counts 17 across the whole array, while hasEntityType looks only at the first
        // entityCount entries.
        for (int i = 0; i < entityTypes.length; i++) {
            if (entityTypes[i] == 17) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lifts the player by amount and ends any jump or fall and any downward shot.
     */
    private static void landPlayer(int amount) {
        player.setY(player.getY() - amount);
        player.jumpState = 0;
        player.timer = 0;
        player.grounded = true;
        if (actionType == 4 || actionType == 9) {
            actionType = 0;
            comboCounter = 0;
        }
    }

    /**
     * Applies damage to the energy bar unless invincible, the debug toggle is set or death has
     * started; a non-fatal hit starts the 4-tick hurt action and a fatal one the 6-tick dying
     * action.
     */
    public static void decreaseBar(int amount) {
        if (!invincible && !GameCanvas.debugToggles[1] && deathTimer == -1) {
            barValue -= amount;
            // Only a result below zero ends the bar. With barValue 3, a hit of 3 leaves 0 and
            // takes the hit branch. Setting deathTimer to 1 makes every later call do nothing,
            // because the guard above needs -1.
            if (barValue < 0) {
                barValue = 0;
                deathTimer = 1;
                if (0 == 0) {
                    actionType = 7;
                    actionFrame = 0;
                    actionDuration = dyingFrames.length;
                }
                SoundManager.play(-1);
            } else {
                if (0 == 0) {
                    // lastShotTick 0 removes the fire-rate wait once the hurt action ends.
                    actionType = 6;
                    actionFrame = 0;
                    actionDuration = hurtFrames.length;
                    comboCounter = 0;
                    lastShotTick = 0;
                }
            }
        }
    }

    /**
     * Starts the dying behaviour for the enemy's kind and spawns its drop: the boss, sub and
     * bomber leave a kind-27 pickup, and kinds 5, 6, 7, 15 and 16 their dropType.
     */
    private static void defeatEnemy(int index) {
        Sprite sprite = enemies[index];
        // Tank: bounds[0] becomes 1, and updateUnits treats any value but -1 as destruction,
        // adding one per update with an explosion each time and hiding the tank at 10, nine
        // updates later.
        if (sprite.spriteKind == 6) {
            sprite.aiState = 0;
            sprite.bounds[0] = 1;
        } else if (sprite.spriteKind == 0) {
            sprite.scriptId = -1;
            int kind = flagToIndex(sprite.behaviorFlags);
            sprite.setScript(2, soldierDeathFrames, -kind, false);
            if (kind == 3) {
                sprite.frameOffsets = null;
                sprite.frameOffsets = new byte[1];
                sprite.frameOffsets[0] = 2;
                int spawned = spawnEnemy(-1, 0, sprite.posX, sprite.posY);
                if (spawned != -1) {
                    defeatEnemy(spawned);
                }
            } else if (kind == 2) {
                sprite.frameOffsets = null;
                sprite.frameOffsets = new byte[1];
                sprite.frameOffsets[0] = 1;
                spawnEnemy(-1, 13, sprite.posX, sprite.posY);
            }
            SoundManager.play(-1);
        } else if (sprite.spriteKind == 17) {
            // aiState marks that this sprite has already paid out, so rescueCount rises only once
            // per sprite.
            if (sprite.aiState == 0) {
                sprite.aiState = 1;
                rescueCount++;
                sprite.setScript(1, prisonerFreedFrames, prisonerFreedFrames.length, false);
                SoundManager.play(-1);
            }
        } else if (sprite.spriteKind == 16) {
            sprite.aiState = 2;
        } else if (sprite.spriteKind == 23) {
            sprite.aiState = 3;
        } else if (sprite.spriteKind == 25) {
            sprite.aiState = 13;
            sprite.phase = 0;
        } else if (sprite.spriteKind == 26) {
            sprite.aiState = 33;
            sprite.frameOffsets[0] = 4;
            sprite.frameOffsets[1] = 5;
            sprite.frameOffsets[2] = 6;
            sprite.frameOffsets[3] = 7;
        }
        if (sprite.spriteKind == 23 || sprite.spriteKind == 25 || sprite.spriteKind == 26) {
            spawnBonus(27, 0, sprite.getX(), sprite.getY());
        } else if (sprite.spriteKind == 15 || sprite.spriteKind == 16 || sprite.spriteKind == 5 || sprite.spriteKind == 6 || sprite.spriteKind == 7) {
            spawnBonus(sprite.dropType, 0, sprite.getX(), sprite.getY());
        } else {
            return;
        }
        SoundManager.play(2);
    }

    /**
     * Returns the player frame for the current action and cycle; each table is indexed by
     * actionFrame or animationCounter, which stay below the table lengths through the action
     * durations and animation lengths set in updateState.
     */
    private static int currentFrameValue() {
        int value = player.frame;
        if (0 == 0) {
            // Action types 6 and 7 override every other state. A nonzero jumpState then takes the
            // second table set, which falls back to 64.
            if (actionType == 6) {
                return hurtFrames[actionFrame];
            }
            if (actionType == 7) {
                return dyingFrames[actionFrame];
            }
            if (player.jumpState == 0) {
                // While player.finished is set on the ground, the crouch tables are used.
                if (player.finished) {
                    switch (actionType) {
                        case 1:
                            return crouchMeleeFrames[actionFrame];
                        case 3:
                            return crouchThrowFrames[actionFrame];
                        case 5:
                            return crouchShotFrames[actionFrame];
                        default:
                            return crouchCycleFrames[animationCounter];
                    }
                }
                // With animationRow 1, animationCounter is added as an offset to the table entry instead
                // of indexing its own table.
                if (animationRow == 1) {
                    switch (actionType) {
                        case 1:
                            return runMeleeFrames[actionFrame] + animationCounter;
                        case 2:
                            return runUpShotFrames[actionFrame] + animationCounter;
                        case 3:
                            return runThrowFrames[actionFrame] + animationCounter;
                        case 5:
                            return runShotFrames[actionFrame] + animationCounter;
                        case 8:
                            return runDiagonalShotFrames[actionFrame] + animationCounter;
                        default:
                            return runCycleFrames[animationCounter];
                    }
                }
                if (animationRow == 0) {
                    switch (actionType) {
                        case 1:
                            return standMeleeFrames[actionFrame];
                        case 2:
                            return standUpShotFrames[actionFrame];
                        case 3:
                            return standThrowFrames[actionFrame];
                        case 5:
                            return standShotFrames[actionFrame];
                        default:
                            return idleCycleFrames[animationCounter];
                    }
                }
                return value;
            }
            switch (actionType) {
                case 1:
                    return jumpMeleeFrames[actionFrame];
                case 2:
                    return jumpUpShotFrames[actionFrame];
                case 3:
                    return jumpThrowFrames[actionFrame];
                case 4:
                    return jumpDownShotFrames[actionFrame];
                case 5:
                    return jumpShotFrames[actionFrame];
                case 8:
                    return jumpDiagonalShotFrames[actionFrame];
                case 9:
                    return intArrayT2[actionFrame];
                default:
                    return 64;
            }
        }
        return value;
    }

    /**
     * Melee, hurt and dying actions block new attacks.
     */
    private static boolean canAttack() {
        return actionType != 7 && actionType != 6 && actionType != 1;
    }

    /**
     * Floor test on the 0x8000 flag, which every cell below the map also reports.
     */
    private static boolean isSolidAt(int x, int y) {
        int tile = tileAt(x, y);
        return (tile != 0 && (tile & 0x8000) != 0);
    }

    /**
     * True when the enemy's centre x lies strictly inside the screen.
     */
    private static boolean isOnScreen(int i) {
        Sprite s2 = enemies[i];
        int midpoint = s2.getX() + s2.getFrameWidth() / 2;
        return (midpoint > 0 && midpoint < GameCanvas.screenWidth);
    }

    /**
     * Whether the tiles one step to the side of the sprite (left when dir is
     * true) carry no 0x1000 flag.
     */
    private static boolean isPassable(Sprite sprite, boolean dir) {
        // Probes 10 pixels and 1 pixel above the feet, 10 pixels to the chosen side.
        int predictY = sprite.getY() - 10;
        int predictY2 = sprite.getY() - 1;
        int predictX = sprite.getX() + (dir ? -10 : 10);
        return (tileAt(predictX, predictY) & 4096) == 0 && (tileAt(predictX, predictY2) & 4096) == 0;
    }

    /**
     * While the player's flag is set, keeps it set and returns false if the
     * tiles above the player are blocked; otherwise clears it.
     */
    private static boolean tryStandUp() {
        // Tests the cells 10 pixels above the feet at x - 5 and x + 5 for 0x2000 or 0x1000;
        // without the flag set it succeeds at once.
        if (player.finished) {
            int leftX = player.getY() - 10;
            int probeX = player.getX() - 5;
            int leftFlags = tileAt(probeX, leftX);
            int rightFlags = tileAt(probeX + 10, leftX);
            if ((leftFlags & 8192) != 0 || (leftFlags & 4096) != 0) {
                player.finished = true;
                return false;
            } else if ((rightFlags & 8192) != 0 || (rightFlags & 4096) != 0) {
                player.finished = true;
                return false;
            } else {
                player.finished = false;
            }
        }
        return true;
    }

    /**
     * Returns the player's offset within its tile row if it stands on a tile
     * flagged 0x8000, otherwise -1.
     */
    private static int getPlayerFloorOffset() {
        // Tests the cells under the feet at x - 5 and x + 5.
        int newX = player.getX() - 5;
        int newY = player.getY();
        int flag1 = tileAt(newX, newY) & 32768;
        int flag2 = tileAt(newX + 10, newY);
        if (flag1 != 0 || (flag2 & 32768) != 0) {
            // The cameraY offset aligns y with 10-pixel rows: y 123 with cameraY 4 gives 7.
            // The sum must not be negative, since % would then give 0 to -9 and -1 already means
            // no hit.
            return (newY + GameCanvas.cameraY) % 10;
        }
        return -1;
    }

    /**
     * Returns the sprite's offset within its tile row if it stands on a tile
     * flagged 0x8000, otherwise -1.
     */
    private static int getFloorOffset(Sprite sprite) {
        // This follows the same rule as getPlayerFloorOffset, but for any sprite.
        int newX = sprite.getX() - 5;
        int newY = sprite.getY();
        int flag1 = tileAt(newX, newY);
        int flag2 = tileAt(newX + 10, newY);
        if ((flag1 != 0 && (flag1 & 32768) != 0) || (flag2 != 0 && (flag2 & 32768) != 0)) {
            return (newY + GameCanvas.cameraY) % 10;

        }
        return -1;
    }

    /**
     * Adds step times the frame-scaled code to field[index] and clamps the
     * result to max * step (or to 0 when it crosses zero against the code).
     */
    private static void applyDelta(int[] field, int max, int code, byte step, int index) {
        // step is the direction -1, 0 or 1. A positive code caps the field at max in that
        // direction, and a negative code stops it at 0 when it crosses zero. With step 1 and max
        // 4096, a field pushed to 5000 becomes 4096, and one braked from 1000 to -500 becomes 0.
        field[index] += step * FixedMath.multiply(code, GameCanvas.frameDelta);
        int threshold = max * step;
        if (step >= 0) {
            if (step <= 0) {
                return;
            }
            if (code < 0 && field[index] < 0) {
                threshold = 0;
            } else if (code <= 0 || field[index] <= threshold) {
                return;
            }
        } else {
            if (code < 0 && field[index] > 0) {
                threshold = 0;
            } else if (code <= 0 || field[index] >= threshold) {
                return;
            }
        }
        field[index] = threshold;
    }

    /**
     * Fills buffer with the x and y direction towards the target (with a
     * dead zone of 15), a direction code and whether the target is to the left.
     */
    private static void computeDirection(int[] buffer, int newX, int newY, int targetX, int targetY) {
        // Differences within 15 count as level: newX 0 with targetX 20 gives dx 1, with targetX 10
        // gives 0.
        int dx;
        if (newX < targetX - 15) {
            dx = 1;
        } else if (newX > targetX + 15) {
            dx = -1;
        } else {
            dx = 0;
        }
        buffer[0] = dx;
        int dy;
        if (newY < targetY - 15) {
            dy = 1;
        } else if (newY > targetY + 15) {
            dy = -1;
        } else {
            dy = 0;
        }
        buffer[1] = dy;
        // Direction code: 0 up, 1 up and sideways, 2 level, 3 down and sideways, 4 down.
        int direction;
        if (buffer[1] < 0) {
            if (buffer[0] != 0) {
                direction = 1;
            } else {
                direction = 0;
            }
        } else if (buffer[1] > 0) {
            if (buffer[0] != 0) {
                direction = 3;
            } else {
                direction = 4;
            }
        } else {
            direction = 2;
        }
        buffer[2] = direction;
        int npcLeft;
        if (buffer[0] < 0) {
            npcLeft = 1;
        } else {
            npcLeft = 0;
        }
        buffer[3] = npcLeft;
    }

    /**
     * Activates the first free bonus sprite (index 1, then 0) as the given
     * type at the given position; returns its index or -1.
     */
    private static int spawnBonus(int spriteType, int spriteCode, int posX, int posY) {
        // Searches index 1, then 0.
        int index = 2;
        while (true) {
            if (index == 0) {
                index = -1;
                break;
            }
            index--;
            if (!bonusSprites[index].visible) {
                break;
            }
        }
        if (index != -1) {
            Sprite sprite = bonusSprites[index];
            sprite.visible = true;
            sprite.nextFrame = 0;
            // Turning height for the rise, 32 pixels above the player at spawn time.
            sprite.cycle = player.getY() - 32;
            sprite.spriteKind = spriteType;
            sprite.side = spriteCode;
            sprite.grounded = false;
            sprite.setScript(spriteType, animationData[spriteType], animationData[spriteType].length, true);
            sprite.frame = animationData[spriteType][0];
            sprite.setX(posX);
            sprite.setY(posY);
            sprite.usesGravity = false;
        }
        return index;
    }

    /**
     * Moves the enemy at index by distance to the left or right if the way is
     * passable (and, when avoidSolid is set, the target spot is free).
     */
    private static boolean moveSprite(int index, boolean left, boolean avoidSolid, int distance) {
        Sprite sprite = enemies[index];
        // The move is refused when the side probe finds a 0x1000 cell or, with avoidSolid, a floor
        // cell at the new spot; a refused move leaves the facing unchanged.
        boolean valid = isPassable(sprite, left);
        int newDistance = distance * (left ? -1 : 1);
        if (valid && avoidSolid && isSolidAt(sprite.getX() + newDistance, sprite.getY())) {
            valid = false;
        }
        if (valid) {
            sprite.flipped = left;
            sprite.posX += newDistance;
            return true;
        }
        return false;
    }

    /**
     * Accelerates the sprite towards (newX, newY) on the selected axes and
     * moves it by its velocity.
     */
    private static void moveToward(Sprite sprite, int newX, int newY, boolean steerX, boolean steerY, boolean fixedPoint) {
        int originalX;
        // With fixedPoint the position is fixed point, so it is converted for the comparison
        // and the fixed-point velocity is added to it as is. Otherwise the velocity is converted
        // to whole units before it is added.
        if (!fixedPoint) {
            originalX = sprite.posX;
        } else {
            originalX = FixedMath.toInt(sprite.posX);
        }
        int originalY;
        if (!fixedPoint) {
            originalY = sprite.posY;
        } else {
            originalY = FixedMath.toInt(sprite.posY);
        }
        // Each steered axis records its direction in moveDirections, accelerates, and then moves.
        if (steerX) {
            sprite.moveDirections[0] = 0;
            if (originalX < newX) {
                sprite.moveDirections[0] = 1;
                // The brakeRates acceleration is applied only while the velocity is not already at least
                // 1 towards the target.
                if (sprite.bounds[0] < 1) {
                    applyDelta(sprite.bounds, sprite.maxSpeeds[0], sprite.brakeRates[0], sprite.moveDirections[0], 0);
                }
            } else if (originalX > newX) {
                sprite.moveDirections[0] = -1;
                if (sprite.bounds[0] > -1) {
                    applyDelta(sprite.bounds, sprite.maxSpeeds[0], sprite.brakeRates[0], sprite.moveDirections[0], 0);
                }
            }
            applyDelta(sprite.bounds, sprite.maxSpeeds[0], sprite.attachments[0], sprite.moveDirections[0], 0);
            sprite.posX += fixedPoint ? sprite.bounds[0] : FixedMath.toInt(sprite.bounds[0]);
        }
        if (steerY) {
            sprite.moveDirections[1] = 0;
            if (originalY < newY) {
                sprite.moveDirections[1] = 1;
                if (sprite.bounds[1] > 1) {
                    applyDelta(sprite.bounds, sprite.maxSpeeds[1], sprite.brakeRates[1], sprite.moveDirections[1], 1);
                }
            } else if (originalY > newY) {
                sprite.moveDirections[1] = -1;
                if (sprite.bounds[1] < -1) {
                    applyDelta(sprite.bounds, sprite.maxSpeeds[1], sprite.brakeRates[1], sprite.moveDirections[1], 1);
                }
            }
            applyDelta(sprite.bounds, sprite.maxSpeeds[1], sprite.attachments[1], sprite.moveDirections[1], 1);
            sprite.posY += fixedPoint ? sprite.bounds[1] : FixedMath.toInt(sprite.bounds[1]);
        }
    }

    /**
     * Finds an active sprite of the opposing side that overlaps the given one,
     * applies the hit and returns its index, or -1.
     */
    private static int findCollision(Sprite victim, int direction) {
        for (int i = 6; i != 0; ) {
            --i;
            Sprite sprite = activeSprites[i];
            // Returns the first opposite-side overlap, searching slots 5 down to 0.
            if (sprite != victim && sprite.visible && sprite.active) {
                int result = overlapIndex(sprite, victim);
                if (result != -1) {
                    // jumpState keeps the index of victim's box that was touched.
                    sprite.jumpState = result;
                    // Only enemy shots count for direction 0 and only player shots for direction
                    // 1; jumpState is recorded either way.
                    if ((direction != 0 || sprite.side != 1)
                            && (direction != 1 || sprite.side != 0)) {
                        continue;
                    }
                    switch (sprite.spriteKind) {
                        case 3: {
                            if (victim.spriteKind == 0) {
                                victim.phase = 1;
                            }
                            break;
                        }
                        // Beams and kind 5 stay active after a hit, so they can hit again on later
                        // updates.
                        case 4:
                        case 5:
                        case 18:
                        case 23: {
                            break;
                        }
                        case 8: {
                            sprite.active = false;
                            if (victim.spriteKind == 0) {
                                victim.phase = 1;
                            }
                            break;
                        }
                        // Other projectiles are used up by the hit, except with direction 3.
                        default: {
                            if (direction != 3) {
                                sprite.active = false;
                            }
                            break;
                        }
                    }
                    switch (sprite.spriteKind) {
                        case 2:
                        case 8:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                        case 25: {
                            spawnExplosion(0, sprite.getX(), sprite.getY(), true);
                            break;
                        }
                        case 9:
                        case 20:
                        case 22: {
                            spawnExplosion(0, sprite.getX(), sprite.getY(), true);
                            return i;
                        }
                        default: {
                            break;
                        }
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Whether the player can step 10 to the left (dir true) or right without
     * running into an active type-6 enemy.
     */
    private static boolean canShift(boolean dir) {
        boolean can = isPassable(player, dir);
        if (can) {
            int originalX = player.getX();
            int start = 9999;
            int end = 0;
            player.setX(originalX + (dir ? -10 : 10));
            int playerTop = 9999;
            int playerBottom = 0;
            for (int i = 0; i < player.frameOffsets.length; ++i) {
                int leftX = player.computeLeft(i, player.frame);
                if (leftX < start) {
                    start = leftX;
                }
                int rightX = player.computeRight(i, player.frame);
                if (rightX > end) {
                    end = rightX;
                }
                int topY = player.computeTop(i, player.frame);
                if (topY < playerTop) {
                    playerTop = topY;
                }
                int bottomY = player.computeBottom(i, player.frame);
                if (bottomY > playerBottom) {
                    playerBottom = bottomY;
                }
            }
            int i = 8;
            while (i != 0) {
                Sprite sprite = enemies[--i];
                if (sprite != null && sprite.visible && sprite.spriteKind == 6) {
                    int tankStart = 9999;
                    int tankEnd = 0;
                    int top = 9999;
                    int bottom = 0;
                    for (int space = 0; space < sprite.frameOffsets.length; ++space) {
                        int tankLeft = sprite.computeLeft(space, sprite.frame);
                        if (tankLeft < tankStart) {
                            tankStart = tankLeft;
                        }
                        int tankRight = sprite.computeRight(space, sprite.frame);
                        if (tankRight > tankEnd) {
                            tankEnd = tankRight;
                        }
                        int tankTop = sprite.computeTop(space, sprite.frame);
                        if (tankTop < top) {
                            top = tankTop;
                        }
                        int tankBottom = sprite.computeBottom(space, sprite.frame);
                        if (tankBottom > bottom) {
                            bottom = tankBottom;
                        }
                    }
                    if (start <= tankEnd && end >= tankStart && playerTop <= bottom && playerBottom >= top) {
                        // Already overlapping before the step: the step is not blocked by it
                        int diff = player.getX() - originalX;
                        if (start - diff <= tankEnd && end - diff >= tankStart && playerTop <= bottom && playerBottom >= top) {
                            continue;
                        }
                        player.setX(originalX);
                        return false;
                    }
                }
            }
            player.setX(originalX);
            return true;
        }
        return can;
    }

    /**
     * Returns the index of the first box of s2 that overlaps a box of s1, or -1.
     */
    private static int overlapIndex(Sprite s1, Sprite s2) {
        int segmentCount1 = 1;
        int segmentCount2 = 1;
        if (s1.frameOffsets != null) {
            segmentCount1 = s1.frameOffsets.length;
        }
        if (s2.frameOffsets != null) {
            segmentCount2 = s2.frameOffsets.length;
        }
        int frame1 = s1.frame;
        int frame2 = s2.frame;
        for (int i = 0; i < segmentCount1; ++i) {
            int i1Left = s1.computeLeft(i, frame1);
            int i1Right = s1.computeRight(i, frame1);
            int i1Top = s1.computeTop(i, frame1);
            int i1Bottom = s1.computeBottom(i, frame1);
            for (int j = segmentCount2 - 1; j >= 0; --j) {
                int i2Left = s2.computeLeft(j, frame2);
                int i2Right = s2.computeRight(j, frame2);
                int i2Top = s2.computeTop(j, frame2);
                int i2Bottom = s2.computeBottom(j, frame2);
                if (i1Left <= i2Right && i1Right >= i2Left && i1Top <= i2Bottom && i1Bottom >= i2Top) {
                    return j;
                }
            }
        }
        return -1;
    }

   private static void updateUnits() {
      try {
         // drop enemies that fell too far behind on the left
         int slot = 8;
         while(slot != 0) {
            slot--;
            Sprite enemy = enemies[slot];
            if(enemy != null && enemy.visible && enemy.spriteKind != 26 && enemy.spriteKind != 25 && enemy.spriteKind != 23) {
               int margin = 30;
               int enemyX = enemy.posX;
               if(enemy.flipped) {
                  margin = 0;
               }

               // An enemy is culled once its x falls more than its widest frame plus the margin
               // behind GameCanvas.cameraX, which serves as the left edge here. Enemies facing
               // left get a margin of 0, so they go as soon as their whole width is past that
               // edge.
               if(enemyX < GameCanvas.cameraX - (margin + enemy.getMaxWidth())) {
                  hideEnemy(slot);
               }
            }
         }

         for(int index = 0; index < 8; index++) {
            Sprite unit = enemies[index];
            if(unit != null && unit.visible) {
               if(unit.usesGravity) {
                  // getFloorOffset gives -1 when the unit has no support. Otherwise its absolute
                  // value is how far the unit is lifted back out of the ground. Without support
                  // the unit falls by frameDelta.
                  int ground = getFloorOffset(unit);
                  boolean landed;
                  if(ground != -1) {
                     unit.setY(unit.getY() - Math.abs(ground));
                     landed = true;
                  } else {
                     landed = false;
                     unit.setY(unit.getY() + GameCanvas.frameDelta);
                  }

                  unit.grounded = landed;
                  // groundY is a hard floor. A unit reaching it always counts as landed,
                  // whatever getFloorOffset said.
                  if(unit.posY >= groundY) {
                     unit.posY = groundY;
                     unit.grounded = true;
                  }
               }

               if(unit.spriteKind != 26 && unit.spriteKind != 25 && unit.spriteKind != 23) {
                  unit.mode++;
                  if(unit.mode > 80) {
                     hideEnemy(index);
                     return;
                  }
               }

               switch(unit.spriteKind) {
               case 0: {
                  Sprite walker = enemies[index];
                  if(walker.scriptId != 2) {
                     int hit = findCollision(walker, 1);
                     if(hit != -1) {
                        Sprite attacker = activeSprites[hit];
                        damageEnemy(index, SHOT_DAMAGE[attacker.spriteKind]);
                     }
                  }

                  if(walker.scriptId != 2 && walker.phase != 1) {
                     // behaviour bits from movementFlags
                     boolean usesSpecials = (walker.behaviorFlags & 1) == 1;
                     boolean chases = (walker.behaviorFlags & 2) == 2;
                     boolean throwsItems = (walker.behaviorFlags & 4) == 4;
                     boolean altAttack = (walker.behaviorFlags & 8) == 8;
                     boolean aimsShots = (walker.behaviorFlags & 16) == 16;
                     boolean throwsAlt = (walker.behaviorFlags & 32) == 32;
                     if(throwsAlt) {
                        throwsItems = true;
                     }

                     if(usesSpecials) {
                        altAttack = true;
                     }

                     int step = flagToIndex(walker.behaviorFlags);
                     int x = walker.getX();
                     // Near either screen edge the enemy is forced to walk, and its next decision
                     // is pushed 2 ticks ahead. aiState holds the current action code from here
                     // on.
                     if(x > GameCanvas.screenWidth - walker.getMaxWidth()) {
                        walker.aiState = 1;
                        walker.nextActionTick = GameCanvas.stateTicks + 2;
                     }

                     if(x < walker.getMaxWidth()) {
                        walker.aiState = 2;
                        walker.nextActionTick = GameCanvas.stateTicks + 2;
                     }

                     if(x > 10 && x < GameCanvas.screenWidth - 10) {
                        walker.mode = 0;
                     }

                     if(GameCanvas.stateTicks > walker.nextActionTick) {
                        if(aimsShots) {
                           walker.scriptId = -1;
                           walker.setScript(9, soldierIdleFrames, -step, true);
                           walker.aiState = 0;
                           scheduleNextDecision(index);
                           if(nextRandomInt(100) < 25) {
                              walker.aiState = 10;
                              int[] direction = directionResult;
                              computeDirection(direction, 0, 0, player.posX - walker.posX, player.posY - walker.posY);
                              int heading = direction[2];
                              if(heading > 1) {
                                 walker.setScript(15, soldierAimFrames, -heading, false);
                                 walker.nextActionTick = GameCanvas.stateTicks + 3;
                                 int shotX = walker.getX() - aimShotOffsetX[heading];
                                 int shotY = walker.getY() - aimShotOffsetY[heading];
                                 int shotDx = -AIM_SHOT_SPEED_X[heading];
                                 int shotDy = AIM_SHOT_SPEED_Y[heading];
                                 // The tables hold left-facing values. Facing right negates dx and
                                 // moves the spawn point across the enemy's x. For example, with
                                 // aimShotOffsetX[heading] = 6 the shot starts at x - 6 facing
                                 // left and at x + 6 facing right.
                                 if(!walker.flipped) {
                                    shotDx = -shotDx;
                                    shotX += aimShotOffsetX[heading] << 1;
                                 }

                                 spawnProjectile(12, shotX, shotY, shotDx, shotDy, false);
                              } else {
                                 walker.nextActionTick = GameCanvas.stateTicks + 1;
                              }
                           }
                        } else if(!throwsItems) {
                           if(!usesSpecials) {
                              if(chases) {
                                 int distanceX = Math.abs(player.posX - walker.posX);
                                 int distanceY = Math.abs(player.posY - walker.posY);
                                 if(distanceX < 32 && distanceY < 20) {
                                    walker.aiState = 3;
                                    walker.nextActionTick = GameCanvas.stateTicks + 5;
                                 } else if(distanceX < 80 && distanceY < 20 && !altAttack) {
                                    if(nextRandomInt(100) >= 30) {
                                       walker.aiState = 4;
                                       walker.setScript(3, soldierChargeStartFrames, soldierChargeStartFrames.length, false);
                                       walker.nextActionTick = GameCanvas.stateTicks + 999;
                                    } else {
                                       walker.aiState = 5;
                                       walker.nextActionTick = GameCanvas.stateTicks + 999;
                                    }
                                 } else {
                                    int roll = nextRandomInt(3);
                                    int action;
                                    if(roll == 0) {
                                       action = 1;
                                    } else if(roll == 1) {
                                       action = 2;
                                    } else {
                                       walker.scriptId = -1;
                                       walker.setScript(9, soldierIdleFrames, -step, true);
                                       action = 0;
                                    }

                                    walker.aiState = action;
                                    updateFacing(index);
                                 }
                              }
                           } else {
                              int action;
                              // Each action has a 50% chance. The scripts only start when isOnScreen
                              // allows it, but the action code is kept either way.
                              if(nextRandomInt(100) < 50) {
                                 action = 7;
                              } else {
                                 action = 8;
                              }

                              walker.aiState = action;
                              if(walker.aiState == 7) {
                                 if(isOnScreen(index)) {
                                    walker.setScript(6, soldierFireFrames, soldierFireFrames.length, false);
                                 }
                              } else if(isOnScreen(index)) {
                                 walker.setScript(7, attackFrames, attackFrames.length, false);
                              }

                              walker.nextActionTick = GameCanvas.stateTicks + nextRandomInt(20);
                           }
                        } else {
                           walker.scriptId = -1;
                           walker.frame = 4;
                           walker.aiState = 0;
                           scheduleNextDecision(index);
                           int roll = nextRandomInt(100);
                           int nextTick;
                           if(roll >= 35) {
                              if(roll < 55) {
                                 walker.aiState = 6;
                                 walker.setScript(5, soldierThrowFrames, soldierThrowFrames.length, false);
                                 nextTick = GameCanvas.stateTicks + nextRandomInt(10) + 15;
                              } else {
                                 walker.aiState = 0;
                                 walker.scriptId = -1;
                                 walker.setScript(9, soldierIdleFrames, -step, true);
                                 nextTick = 5;
                              }
                           } else if(nextRandomInt(100) < 50) {
                              walker.aiState = 1;
                              nextTick = GameCanvas.stateTicks + nextRandomInt(10) + 2;
                           } else {
                              walker.aiState = 2;
                              nextTick = GameCanvas.stateTicks + nextRandomInt(10) + 2;
                           }

                           walker.nextActionTick = nextTick;
                        }
                     }

                     if(walker.scriptId != 3) {
                        switch(walker.aiState) {
                        case 0:
                           walker.scriptId = -1;
                           walker.setScript(9, soldierIdleFrames, -step, true);
                           walker.aiState = 0;
                           break;
                        case 1:
                           if(moveSprite(index, true, false, 3)) {
                              walker.setScript(0, soldierWalkFrames, -step, true);
                           } else {
                              walker.aiState = 2;
                              updateFacing(index);
                           }
                           break;
                        case 2:
                           if(moveSprite(index, false, false, 3)) {
                              walker.setScript(0, soldierWalkFrames, -step, true);
                           } else if(x < -(walker.getMaxWidth() >> 1)) {
                              // lift the enemy until it reaches a passable spot
                              boolean passable;
                              for(passable = false; !passable; passable = isPassable(walker, false)) {
                                 walker.posY -= 10;
                              }

                              if(!passable) {
                                 walker.setScript(2, soldierDeathFrames, -step, false);
                              } else {
                                 moveSprite(index, false, false, 3);
                              }
                           } else {
                              walker.aiState = 1;
                              updateFacing(index);
                           }
                           break;
                        case 3:
                        case 5: {
                           int gap = Math.abs(walker.posX + walker.getMaxWidth() / 2 - (player.posX + player.getMaxWidth() / 2));
                           if(gap < 32) {
                              if(nextRandomInt(100) < 20) {
                                 walker.aiState = 3;
                                 walker.nextActionTick = GameCanvas.stateTicks + soldierMeleeFrames.length + 2;
                                 byte[] script;
                                 if(altAttack) {
                                    script = soldierAltMeleeFrames;
                                 } else {
                                    script = soldierMeleeFrames;
                                 }

                                 walker.setScript(1, script, script.length, false);
                                 if(walker.posX > player.posX) {
                                    walker.flipped = true;
                                 } else if(walker.posX < player.posX) {
                                    walker.flipped = false;
                                 }
                              }

                              if(walker.scriptId == 1 && walker.scriptPos == 5 && overlapIndex(walker, player) != -1) {
                                 decreaseBar(10);
                              }
                           } else if(walker.posX + walker.getMaxWidth() / 2 >= player.posX + player.getMaxWidth() / 2) {
                              if(moveSprite(index, true, false, 3)) {
                                 walker.setScript(0, soldierWalkFrames, -step, true);
                              } else {
                                 walker.aiState = 2;
                                 updateFacing(index);
                              }
                           } else if(moveSprite(index, false, false, 3)) {
                              walker.setScript(0, soldierWalkFrames, -step, true);
                           } else {
                              walker.aiState = 1;
                              updateFacing(index);
                           }

                           if(gap > 80) {
                              walker.nextActionTick = GameCanvas.stateTicks;
                           }
                           break;
                        }
                        case 4:
                           if(walker.posX < player.posX) {
                              if(moveSprite(index, true, false, 4)) {
                                 walker.setScript(4, soldierChargeFrames, soldierChargeFrames.length, true);
                              } else {
                                 walker.aiState = 2;
                                 updateFacing(index);
                              }
                           } else if(moveSprite(index, false, false, 4)) {
                              walker.setScript(4, soldierChargeFrames, soldierChargeFrames.length, true);
                           } else {
                              walker.aiState = 2;
                              updateFacing(index);
                           }
                           break;
                        case 6:
                           if(walker.scriptId == 5 && walker.scriptPos == 4) {
                              int shotY = walker.getY() - walker.getFrameHeight() / 2;
                              int throwSpeed;
                              if(Math.abs(walker.posX + walker.getFrameWidth() / 2 - (player.posX + player.getFrameWidth() / 2)) > 50) {
                                 throwSpeed = THROW_SPEED * 2;
                              } else {
                                 throwSpeed = THROW_SPEED;
                              }

                              int shotDx = throwSpeed / 3;
                              int shotDy = -(THROW_LIFT * 7) / 4;
                              int shotX;
                              if(walker.flipped) {
                                 shotDx = -shotDx;
                                 shotX = walker.getX() + walker.getFrameWidth() / 3;
                              } else {
                                 shotX = walker.getX() + walker.getFrameWidth() * 2 / 3;
                              }

                              if(throwsAlt) {
                                 spawnProjectile(20, shotX, shotY, shotDx, shotDy, false);
                              } else {
                                 spawnProjectile(9, shotX, shotY, shotDx, shotDy, false);
                              }
                           }
                           break;
                        case 7:
                           if(walker.scriptId != -1) {
                              if(walker.scriptId == 6 && walker.scriptPos == 1) {
                                 int shotX = walker.getX() - 10;
                                 int shotY = walker.getY() - 14;
                                 int shotDx = -SHOT_SPEED;
                                 if(!walker.flipped) {
                                    shotX += 20;
                                    shotDx = SHOT_SPEED;
                                 }

                                 spawnProjectile(10, shotX, shotY, shotDx, 0, false);
                              }
                           } else {
                              scheduleNextDecision(index);
                              walker.frame = 18;
                           }
                           break;
                        case 8:
                           if(walker.scriptId == -1) {
                              scheduleNextDecision(index);
                              walker.frame = 14;
                           }
                           break;
                        default:
                           break;
                        }
                     } else {
                        walker.advanceScript();
                     }

                     walker.advanceScript();
                  }

                  if(walker.scriptId == 2) {
                     walker.mode = 0;
                     walker.advanceScript();
                     if(walker.scriptId != -1) {
                        break;
                     }
                  } else if(walker.scriptId == 8) {
                     walker.advanceScript();
                     if(walker.scriptId != -1) {
                        break;
                     }
                  } else {
                     break;
                  }

                  hideEnemy(index);
                  break;
               }
               case 5:
               case 7:
               case 10:
               case 14:
               case 15:
                  break;
               case 6: {
                  Sprite walker = enemies[index];
                  if(walker.bounds[0] != -1) {
                     walker.bounds[0]++;
                     int width = walker.getFrameWidth();
                     spawnExplosion(0, walker.getX() + nextRandomInt(width) - (width >> 1), walker.getY() - nextRandomInt(walker.getFrameHeight()), false);
                     if(walker.bounds[0] >= 10) {
                        hideEnemy(index);
                        break;
                     }
                  } else {
                     int hit = findCollision(walker, 1);
                     if(hit != -1) {
                        Sprite attacker = activeSprites[hit];
                        damageEnemy(index, SHOT_DAMAGE[attacker.spriteKind]);
                     }
                  }

                  if(GameCanvas.stateTicks > walker.nextActionTick) {
                     if(walker.getX() > GameCanvas.screenWidth - 10) {
                        walker.aiState = 1;
                        walker.nextActionTick = GameCanvas.stateTicks + nextRandomInt(10) + 2;
                     } else if(walker.getX() < 10) {
                        walker.aiState = 2;
                        walker.nextActionTick = GameCanvas.stateTicks + nextRandomInt(10) + 2;
                     } else if(nextRandomInt(100) < 15) {
                        walker.aiState = 7;
                        walker.nextActionTick = GameCanvas.stateTicks + nextRandomInt(10) + 2;
                     }
                  }

                  int nextTick;
                  switch(walker.aiState) {
                  case 1:
                     if(moveSprite(index, true, false, 1)) {
                        walker.advanceScript();
                        walker.mode = 0;
                        if(walker.spriteKind == 6) {
                           walker.frameOffsets[1] += 3;
                           walker.frameOffsets[1] %= 9;
                           walker.frameOffsets[2] += 3;
                           walker.frameOffsets[2] %= 9;
                        }
                        continue;
                     }

                     walker.aiState = 0;
                     nextTick = GameCanvas.stateTicks;
                     break;
                  case 2:
                     if(moveSprite(index, false, false, 1)) {
                        walker.advanceScript();
                        walker.mode = 0;
                        if(walker.spriteKind == 6) {
                           walker.frameOffsets[1] += 3;
                           walker.frameOffsets[1] %= 9;
                           walker.frameOffsets[2] += 3;
                           walker.frameOffsets[2] %= 9;
                        }
                        continue;
                     }

                     walker.aiState = 0;
                     nextTick = GameCanvas.stateTicks;
                     break;
                  case 7:
                     walker.mode = 0;
                     if(walker.spriteKind == 6) {
                        byte frameOffset = walker.frameOffsets[0];
                        if(frameOffset == 8) {
                           int shotX = walker.getX() - 14;
                           int shotY = walker.getY() - 22;
                           int shotDx = -SHOT_SPEED;
                           if(!walker.flipped) {
                              shotDx = SHOT_SPEED;
                              shotX += 28;
                           }

                           spawnProjectile(11, shotX, shotY, shotDx, 0, false);
                           walker.aiState = 0;
                           nextTick = GameCanvas.stateTicks + nextRandomInt(5) + 2;
                           break;
                        }

                        walker.frameOffsets[0] = (byte)((frameOffset + 3) % 9);
                     }
                     continue;
                  default:
                     continue;
                  }

                  walker.nextActionTick = nextTick;
                  break;
               }
               case 16: {
                  Sprite walker = enemies[index];
                  walker.mode = 0;
                  if(walker.aiState != 2 && walker.aiState != 3) {
                     int hit = findCollision(walker, 1);
                     if(hit != -1) {
                        damageEnemy(index, SHOT_DAMAGE[activeSprites[hit].spriteKind]);
                     }
                  }

                  walker.advanceScript();
                  // aiState is this unit's phase. 0 is dropping in, for up to 10 ticks or until it
                  // finds ground. 1 is hovering near the player and firing. 2 is falling while
                  // spawning debris. 3 is spawning debris for 5 ticks before removal.
                  if(walker.aiState == 1) {
                     if(GameCanvas.stateTicks >= walker.nextActionTick) {
                        computeDirection(directionResult, walker.posX, walker.posY, player.posX, player.posY);
                        spawnProjectile(13, walker.getX(), walker.getY(), directionResult[0] * PROJECTILE_SPEED_X, directionResult[1] * PROJECTILE_SPEED_Y, false);
                        int[] offset = walker.pending;
                        int spreadX = nextRandomInt(30);
                        int signX;
                        if(GameCanvas.stateTicks % 2 == 0) {
                           signX = 1;
                        } else {
                           signX = -1;
                        }

                        offset[0] = spreadX * signX;
                        offset = walker.pending;
                        int spreadY = nextRandomInt(10);
                        int signY;
                        if(GameCanvas.stateTicks % 2 != 0) {
                           signY = -1;
                        } else {
                           signY = 1;
                        }

                        offset[1] = -(50 + spreadY * signY);
                        walker.nextActionTick = GameCanvas.stateTicks + 40 + nextRandomInt(1);
                     } else {
                        moveToward(walker, player.posX + walker.pending[0], player.posY + walker.pending[1], true, true, false);
                     }
                  } else if(walker.aiState == 2) {
                     int width = walker.getFrameWidth();
                     spawnExplosion(0, walker.getX() + nextRandomInt(width) - (width >> 1), walker.getY() - nextRandomInt(walker.getFrameHeight()), false);
                     int ground = getFloorOffset(walker);
                     if(ground > -1) {
                        walker.grounded = true;
                        walker.setY(walker.getY() + ground);
                        walker.aiState = 3;
                        walker.phase = 0;
                     }
                  } else if(walker.aiState == 3) {
                     walker.phase++;
                     int width = walker.getFrameWidth();
                     spawnExplosion(0, walker.getX() + nextRandomInt(width) - (width >> 1), walker.getY() - nextRandomInt(walker.getFrameHeight()), false);
                     if(walker.phase >= 5) {
                        hideEnemy(index);
                     }
                  } else if(walker.aiState == 0) {
                     walker.phase++;
                     int ground = getFloorOffset(walker);
                     if(walker.phase >= 10 || ground > -1) {
                        walker.setY(walker.getY() + ground);
                        walker.aiState = 1;
                        int[] offset = walker.pending;
                        int spreadX = nextRandomInt(40);
                        int signX;
                        if(GameCanvas.stateTicks % 2 == 0) {
                           signX = 1;
                        } else {
                           signX = -1;
                        }

                        offset[0] = spreadX * signX;
                        offset = walker.pending;
                        int spreadY = nextRandomInt(20);
                        int signY;
                        if(GameCanvas.stateTicks % 2 != 0) {
                           signY = -1;
                        } else {
                           signY = 1;
                        }

                        offset[1] = -(50 + spreadY * signY);
                     }
                  }
                  break;
               }
               case 23:
               case 25:
               case 26: {
                  Sprite walker = enemies[index];
                  // aiState is 0 while the boss, the sub or the bomber fights. defeatEnemy sets
                  // the dying phase, 3, 13 or 33: the unit takes no more hits, falls and spawns
                  // debris, and is removed 10 ticks after it lands.
                  if(walker.aiState == 0) {
                     int hit = findCollision(walker, 1);
                     if(hit != -1) {
                        damageEnemy(index, SHOT_DAMAGE[activeSprites[hit].spriteKind]);
                     }
                  }

                  if(walker.aiState != 0) {
                     walker.usesGravity = true;
                     int width = walker.getFrameWidth();
                     spawnExplosion(0, walker.getX() + nextRandomInt(width) - (width >> 1), walker.getY() - nextRandomInt(walker.getFrameHeight()), false);
                     if(walker.grounded && ++walker.phase >= 10) {
                        hideEnemy(index);
                     }
                     break;
                  }

                  updateFacing(index);
                  // The boss hovers 70 px above the player, the sub keeps 80 px ahead of the player
                  // on the ground, and the bomber keeps over the player 120 px above the ground.
                  if(walker.spriteKind == 23) {
                     moveToward(walker, player.posX, player.posY - 70, true, true, false);
                  } else if(walker.spriteKind == 25) {
                     moveToward(walker, player.posX + 80, groundY - walker.getFrameHeight(), true, true, false);
                  } else {
                     moveToward(walker, player.posX, groundY - 120, true, true, false);
                  }

                  if(GameCanvas.stateTicks >= walker.nextActionTick) {
                     int shotX = walker.getCenterX(walker.frame, 0);
                     int shotY = walker.getCenterY(walker.frame, 0);
                     int roll = nextRandomInt(3);
                     int shot;
                     walker.nextActionTick = GameCanvas.stateTicks + 30;
                     if(walker.spriteKind == 23) {
                        // The boss fires an aimed shot as the flyer does, a pair falling to both
                        // sides, a curtain down to the ground when over the player, or else a
                        // beam at the player.
                        computeDirection(directionResult, walker.posX, walker.posY, player.posX, player.posY);
                        if(roll == 0) {
                           spawnProjectile(14, shotX, shotY, directionResult[0] * PROJECTILE_SPEED_X, directionResult[1] * PROJECTILE_SPEED_Y, false);
                        } else if(roll == 1) {
                           spawnProjectile(16, shotX, shotY, -SHOT_SPEED, SHOT_SPEED, false);
                           spawnProjectile(17, shotX, shotY, SHOT_SPEED, SHOT_SPEED, false);
                        } else if(directionResult[0] == 0) {
                           spawnProjectile(18, shotX, shotY, 0, 1, false);
                        } else {
                           spawnProjectile(23, shotX, shotY, FixedMath.toFixed(player.getX() - shotX), FixedMath.toFixed(player.getY() - shotY), false);
                        }
                     } else if(walker.spriteKind == 25) {
                        // The sub fires a torpedo that runs left at the player's height, a
                        // straight shot or a lobbed shell, the last two to the side it faces.
                        shot = spawnProjectile(roll == 0 ? 15 : roll == 1 ? 24 : 25, walker.getFrontEdge(walker.frame, 0), shotY, -SHOT_SPEED, 0, false);
                        if(shot != -1 && !walker.flipped) {
                           activeSprites[shot].bounds[0] = -activeSprites[shot].bounds[0];
                        }
                     } else {
                        // The bomber drops a bomb, a bouncing bomb or a mine of its own sheet.
                        shot = spawnProjectile(roll == 0 ? 19 : roll == 1 ? 21 : 22, shotX, walker.getBottom(walker.frame, 0), 0, 0, false);
                        if(shot != -1) {
                           activeSprites[shot].bounds[1] = PROJECTILE_SPEED_X;
                        }
                     }
                  }
                  break;
               }
               case 17: {
                  Sprite walker = enemies[index];
                  walker.advanceScript();
                  walker.mode = 0;
                  // aiState is the phase here too. 1 waits for the current script to end. 2 waits
                  // for contact with the player. 3 drifts left 4 px per tick under gravity.
                  if(walker.aiState == 1) {
                     if(walker.scriptId == -1) {
                        walker.setScript(2, prisonerWaitFrames, prisonerWaitFrames.length, true);
                        walker.aiState = 2;
                     }
                  } else if(walker.aiState == 2) {
                     if(overlapIndex(walker, player) != -1) {
                        // On contact the unit spawns something of type dropType at its own position.
                        spawnBonus(walker.dropType, 0, walker.getX(), walker.getY());
                        walker.setScript(3, prisonerLeaveFrames, prisonerLeaveFrames.length, true);
                        walker.aiState = 3;
                     }
                  } else if(walker.aiState == 3) {
                     walker.posX -= 4;
                     int ground = getFloorOffset(walker);
                     int newY;
                     if(ground != -1) {
                        newY = walker.getY() - Math.abs(ground);
                     } else {
                        newY = walker.getY() + GameCanvas.frameDelta;
                     }

                     walker.setY(newY);
                     if(walker.posY >= groundY) {
                        walker.posY = groundY;
                     }
                  }
                  break;
               }
               default:
                  unit.mode = 0;
                  break;
               }
            }
         }
      } catch (Throwable error) {
         return;
      }
   }

	private static int nextRandomInt(int n) {
		if (n > 0) {
			if ((n & -n) == n) {
				return (int) ((long) n * (long) (random.nextInt() >>> 1) >> 31);
			} else {
				int bits;
				int val;
				do {
					bits = random.nextInt() >>> 1;
					val = bits % n;
				} while (bits - val + (n - 1) < 0);


				return val;
			}
		} else {
			throw new IllegalArgumentException("n must be positive");
		}
	}
}
