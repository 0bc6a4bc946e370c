package unnamed;

import com.ixtatec.ms3.MetalSlug3;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * All level state here is static, so only one stage is loaded at a time, and each load overwrites
 * the previous stage's arrays and images.
 */
public final class GameScreen implements Runnable {

    private static final Integer SELECTED_MARK;
    private static final Integer ACTIVE_COLOR;
    public static final int[][] transitionTable;
    public static final byte[] stepTable;
    public static final int FIRST_SETTING;
    public static final int SECOND_SETTING;
    public static final int THIRD_SETTING;
    public static final int FOURTH_SETTING;
    public static final int FIFTH_SETTING;
    public static final int SIXTH_SETTING;
    private static int playerStartY;
    private static int mapColumns;
    private static int mapRows;
    private static int layerCount;
    private static int initialLayerCount;
    private static int backgroundColor;
    private static int secondaryColor;
    private static int baseHeight;
    private static int bgScrollX;
    private static int cameraY;
    private static int originX;
    private static int originY;
    private static int baseStep;
    private static int bgImage2Width;
    private static int bottomImageWidth;
    private static int bgTileHeight;
    private static int bottomOffsetY;
    private static int activeCount;
    private static int eventCount;
    private static int activeIndex;
    private static short[] tileMap;
    private static byte[] entityTypes;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static boolean[] entityFlags;
    private static byte[] entityKinds;
    private static short[] entityTileX;
    private static Sprite[] activeSprites;
    private static byte[] buffer;
    private static short[] entityTileY;
    private static Image bottomImage;
    private static Sprite[] bulletSprites;
    private static byte[] entityRangeEnds;
    private static Sprite[] bonusSprites;
    private static byte[] entitySubtypes;
    private static boolean flipBottomImage;
    private static boolean levelFlag;
    private static int groundLevel2;
    private static int ceilingY;
    private static int bottomY;
    private static int maxScrollX;
    private static int deathY;
    private static int alertTimer;
    private static int cursorIndex;
    private static int pendingIndex;
    private static int coinCount;
    private static int currentStage;
    private static int countdown;
    public static short[][] stageResources;
    public static boolean[] activeFlags;
    public static Sprite player;
    public static Sprite[] enemies;
    public static String[] imageNames;
    public static boolean levelFinished;
    public static int enemyCount;
    public static int startCount;
    public static int extraCount;
    public static int gameState;
    public static int bonusLevel;
    public static boolean triggered;
    public static int actionDuration;
    public static int actionFrame;
    public static int currentGroup;
    public static int activeCount2;
    public static int animFrame;
    public static int hitTimer;
    public static int comboCount;
    public static int checkpointStart;
    public static int actionType;
    public static int frameCounter;
    public static int animationCycle;
    public static int baseY;
    public static int enemyIndex;
    public static int comboCounter;

    /**
     * Runs one loading step per call, chosen by GameEngine.phaseStep (3 to 15). Every call,
     * whatever the step, adds 6 to GameEngine.progress and waits for a repaint, so steps 3 through
     * 15 add 78 in total. Step 15 must run before resetLevel, which uses the player and the sprite
     * pools built there.
     */
    public static void loadStage() {
        switch (GameEngine.phaseStep) {
            case 3: {
                currentStage = GameEngine.level - 1;
                short nameIndex = stageResources[currentStage][2];
                int height;
                if (nameIndex != -1) {
                    backgroundImage2 = GameEngine.loadImage(new StringBuffer().append(imageNames[nameIndex]).append(".png").toString(), (String) null);
                    bgImage2Width = backgroundImage2.getWidth();
                    height = backgroundImage2.getHeight();
                } else {
                    height = 0;
                    bgImage2Width = 0;
                }
                bgTileHeight = height;
                int secondIndex = stageResources[currentStage][3];
                flipBottomImage = false;
                if (secondIndex != -1) {
                    // A negative index means the bottom image is drawn flipped, and its magnitude
                    // is the name index. Because -1 already means "no image", name index 1 cannot
                    // be requested flipped.
                    if (secondIndex < 0) {
                        flipBottomImage = true;
                        secondIndex = -secondIndex;
                    }
                    bottomImage = GameEngine.loadImage(new StringBuffer().append(imageNames[secondIndex]).append(".png").toString(), (String) null);
                    bottomImageWidth = bottomImage.getWidth();
                    bottomImage.getHeight();
                } else {
                    bottomImageWidth = 0;
                }
                // Example: with screenHeight 208 and bgTileHeight 40, bottomY is 208 - 40 - 20 + 4
                // = 152. With no second background image, bgTileHeight is 0.
                bottomY = GameEngine.screenHeight - bgTileHeight - 20 + 4;
                computeLayoutBounds();
                break;
            }
            case 4:
                backgroundImage = GameEngine.loadImage(new StringBuffer().append(imageNames[stageResources[currentStage][0]]).append(".png").toString(), (String) null);
                break;
            case 5: {
                int cellIndex = 0;
                DataInputStream dataInputStream = null;
                int stage = currentStage;
                try {
                    try {
                        dataInputStream = GameEngine.openResource(new StringBuffer().append(imageNames[stageResources[stage][1]]).append(".lvl").toString());
                        layerCount = dataInputStream.readByte();
                        initialLayerCount = layerCount;
                        mapColumns = dataInputStream.readShort();
                        mapRows = dataInputStream.readShort();
                        // One short per cell per layer. Example: 100 columns by 20 rows by 2
                        // layers gives 4000 entries. The layers are stored one after another, row
                        // by row.
                        int cellCount = mapColumns * mapRows * layerCount;
                        tileMap = new short[cellCount];
                        int stageHeight = mapRows;
                        int layers = layerCount;
                        int layer = 0;
                        while (layer < layers) {
                            // Every layer after the first starts with two shorts that are read and
                            // discarded to keep the stream aligned.
                            if (layer != 0) {
                                dataInputStream.readShort();
                                dataInputStream.readShort();
                            }
                            int row = 0;
                            while (row < stageHeight - 1) {
                                int col = 0;
                                while (col < mapColumns) {
                                    tileMap[cellIndex++] = dataInputStream.readShort();
                                    col++;
                                }
                                ++row;
                            }
                            // the last row of each layer is marked with the high bit
                            int tileLimit = 0;
                            while (tileLimit < mapColumns) {
                                // Setting bit 15 makes every tile in a layer's last row a negative
                                // short.
                                int tileValue = (short) (dataInputStream.readShort() | 0x8000);
                                tileMap[cellIndex++] = (short) tileValue;
                                tileLimit++;
                            }
                            layer++;
                        }
                        // Both colour ints must still be read so the fields after them stay
                        // aligned. The stored background colour is then replaced by a fixed value.
                        backgroundColor = dataInputStream.readInt();
                        secondaryColor = dataInputStream.readInt();
                        backgroundColor = 0x426373;
                        // The start offsets are stored in 10-pixel tiles and negated. Example: a
                        // stored 3 gives -30.
                        int startX = -(dataInputStream.readShort() * 10);
                        int startY = -(dataInputStream.readShort() * 10);
                        originX = startX;
                        originY = startY;
                        int flagsA = dataInputStream.readByte() & 0x80;
                        byte flagsB = dataInputStream.readByte();
                        if (flagsA != 0 && backgroundImage2 != null) {
                            int bgHeight = backgroundImage2.getHeight();
                            bgHeight = mapRows;
                        }
                        // When bit 7 of flagsB is set, the low 7 bits are a gap measured up from
                        // the map bottom. Example: 20 rows, a 50-pixel image and a gap of 5 give
                        // 200 - 50 - 5 = 145. Otherwise the low 7 bits are used directly as the
                        // offset.
                        if (((flagsB & 0x80) != 0) && bottomImage != null) {
                            int bottomHeight = bottomImage.getHeight();
                            bottomOffsetY = mapRows * 10 - bottomHeight - (flagsB & 0x7F);
                        } else {
                            bottomOffsetY = flagsB & 0x7F;
                        }
                        // Example: 100 columns on a 176-pixel screen gives 980 - 176 = 804. A map
                        // narrower than the screen gives a negative limit.
                        maxScrollX = (mapColumns - 2) * 10 - GameEngine.screenWidth;
                        deathY = mapColumns * 10;
                        // The count is read as an unsigned byte, so it is 0 to 255, and all the
                        // per-entity arrays below share this length.
                        activeCount = dataInputStream.readByte() & 0xFF;
                        entityTypes = new byte[activeCount];
                        entityTileX = new short[activeCount];
                        entityTileY = new short[activeCount];
                        entityKinds = new byte[activeCount];
                        buffer = new byte[activeCount];
                        entityRangeEnds = new byte[activeCount];
                        activeFlags = new boolean[activeCount];
                        entityFlags = new boolean[activeCount];
                        entitySubtypes = new byte[activeCount];
                        GameEngine.reservedByte = 0;
                        int itemIndex = 0;
                        while (itemIndex < activeCount) {
                            // each entity is packed into one int
                            int packed = dataInputStream.readInt();
                            int kind = (packed >> 10) & 7;
                            int subtype = packed & 31;
                            int flagBit = (packed >> 13) & 1;
                            int tileX = (packed >> 19) & 0xFF;
                            int tileY = (packed >> 14) & 31;
                            int typeCode = (packed >> 27) & 31;
                            int raw = (packed >> 5) & 31;
                            int rangeStart;
                            int rangeEnd;
                            // If bit 4 of the range field is set, the low 4 bits give the end and
                            // the range starts at 0. Otherwise they give the start and the range
                            // ends at 127.
                            if ((raw & 0x10) != 0) {
                                rangeEnd = raw & 15;
                                rangeStart = 0;
                            } else {
                                rangeStart = raw & 15;
                                rangeEnd = 127;
                            }
                            // GameEngine.reservedByte ends up as the highest kind in the level (0
                            // to 7), or 0 when there are no entities.
                            if (kind > GameEngine.reservedByte) {
                                GameEngine.reservedByte = (byte) kind;
                            }
                            // These remappings run before the filter below. As a result, types 5,
                            // 7, 10 and 15 never reach it, and their checks there never match.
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
                            // Any type above 3 that is not in this list is stored as 0.
                            if (typeCode > 3 && typeCode != 17 && typeCode != 23 && typeCode != 25
                                    && typeCode != 26 && typeCode != 6 && typeCode != 7 && typeCode != 15
                                    && typeCode != 10 && typeCode != 5 && typeCode != 14 && typeCode != 16) {
                                entityTypes[itemIndex] = 0;
                            }
                            entityTileX[itemIndex] = (short) tileX;
                            entityTileY[itemIndex] = (short) tileY;
                            entityKinds[itemIndex] = (byte) kind;
                            activeFlags[itemIndex] = false;
                            buffer[itemIndex] = (byte) rangeStart;
                            entityRangeEnds[itemIndex] = (byte) rangeEnd;
                            entityFlags[itemIndex] = flagBit == 1;
                            entitySubtypes[itemIndex] = (byte) subtype;
                            itemIndex++;
                        }
                        int eventIndex = 0;
                        // Event records are counted and then skipped at 4 bytes each. Only
                        // eventCount is kept.
                        eventCount = dataInputStream.readByte() & 0xFF;
                        while (eventIndex < eventCount) {
                            dataInputStream.readInt();
                            eventIndex++;
                        }
                        // The player starts higher (y 50 instead of 110) when hasFlag(25) holds,
                        // the same flag that loads the "sub" sprite.
                        playerStartY = hasFlag(25) ? 50 : 110;
                        ceilingY = 40;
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
                    // Sprite loading is spread over steps 6 to 13 so the progress display can
                    // repaint between the loads. The first loadSprite argument matches the ids
                    // given to new Sprite in step 15 (2 for the player, 8 for enemies, 15 for
                    // bullets).
                    if (GameEngine.phaseStep == 6 && 0 == 0) {
                        GameEngine.loadSprite(2, "allen", true, 54, 49);
                    }
                    if (GameEngine.phaseStep == 7) {
                        if (!(hasFlag(0)) && !(hasFlag(1)) && !(hasFlag(2)) && !(hasFlag(3)) && !(hasFlag(26))) {
                            GameEngine.requestRepaint(MetalSlug3.canvas);
                            GameEngine.waitForRepaint(MetalSlug3.canvas);
                        } else {
                            GameEngine.loadSprite(8, "soldier", true, 42, 42);
                            GameEngine.requestRepaint(MetalSlug3.canvas);
                            GameEngine.waitForRepaint(MetalSlug3.canvas);
                        }
                    } else if (GameEngine.phaseStep == 8) {
                        GameEngine.requestRepaint(MetalSlug3.canvas);
                        GameEngine.waitForRepaint(MetalSlug3.canvas);
                    } else if (GameEngine.phaseStep == 9) {
                        if (hasFlag(6)) {
                            GameEngine.loadSprite(4, "tank", true, 68, 72);
                        }
                        if (hasFlag(16) || hasFlag(23)) {
                            GameEngine.loadSprite(27, "ufo", false, 33, 40);
                        }
                        if (hasFlag(23)) {
                            GameEngine.loadSprite(28, "alienboss", false, 82, 58);
                            GameEngine.loadSprite(29, "boss_bay", false, 62, 46);
                        }
                        if (hasFlag(25)) {
                            GameEngine.loadSprite(25, "sub", false, 0, 0);
                        }
                        if (hasFlag(26)) {
                            GameEngine.loadSprite(36, "bomber", false, 0, 0);
                        }
                        GameEngine.requestRepaint(MetalSlug3.canvas);
                        GameEngine.waitForRepaint(MetalSlug3.canvas);
                    } else if (GameEngine.phaseStep == 10) {
                        GameEngine.requestRepaint(MetalSlug3.canvas);
                        GameEngine.waitForRepaint(MetalSlug3.canvas);
                    } else if (GameEngine.phaseStep == 11) {
                        GameEngine.requestRepaint(MetalSlug3.canvas);
                        GameEngine.waitForRepaint(MetalSlug3.canvas);
                    } else if (GameEngine.phaseStep == 12) {
                        GameEngine.loadSprite(15, "bullet", false, 30, 30);
                        if (hasFlag(17)) {
                            GameEngine.loadSprite(10, "prisoner", false, 44, 44);
                        }
                        GameEngine.requestRepaint(MetalSlug3.canvas);
                        GameEngine.waitForRepaint(MetalSlug3.canvas);
                    } else if (GameEngine.phaseStep == 13) {
                        GameEngine.requestRepaint(MetalSlug3.canvas);
                        GameEngine.waitForRepaint(MetalSlug3.canvas);
                    }
                } catch (IOException ioException) {
                    // a sprite that fails to load does not stop the loading sequence
                }
                break;
            case 14:
                gameState = 0;
                // Integer arithmetic: 500 * 80 / 100 = 400, then / 100 = 4.
                baseStep = (500 * 80) / 100;
                baseStep /= 100;
                GameEngine.debugToggles[1] = false;
                break;
            case 15:
                if (0 == 0) {
                    player = new Sprite(2);
                    player.mirrored = true;
                    player.subFrames = 3;
                    player.frameOffsets = new byte[3];
                    player.frameOffsets[0] = 0;
                    player.frameOffsets[1] = 1;
                    player.frameOffsets[2] = 2;
                }
                int itemIndex = 0;
                while (itemIndex < activeCount) {
                    activeFlags[itemIndex++] = false;
                }
                // Pool sizes are fixed here: 8 enemies, 6 active sprites, 10 bullets and 2 bonus
                // sprites. The loops in resetLevel use the same literal bounds, so the two places
                // must change together.
                enemies = new Sprite[8];
                enemyCount = 0;
                itemIndex = 0;
                while (itemIndex < 8) {
                    enemies[itemIndex] = new Sprite(8);
                    enemies[itemIndex].resetState();
                    enemies[itemIndex].visible = false;
                    itemIndex++;
                }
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
                bonusSprites = new Sprite[2];
                itemIndex = 0;
                while (itemIndex < 2) {
                    bonusSprites[itemIndex] = new Sprite(14);
                    bonusSprites[itemIndex].visible = false;
                    itemIndex++;
                }
                break;
        }
        GameEngine.progress += 6;
        GameEngine.requestRepaint(MetalSlug3.canvas);
        GameEngine.waitForRepaint(MetalSlug3.canvas);
    }

    /**
     * Requires loadStage to have completed steps 5 and 15, because it uses mapRows, activeCount,
     * the player and all four sprite pools.
     */
    public static void resetLevel() {
        triggered = false;
        animFrame = 0;
        actionType = 0;
        frameCounter = 0;
        animationCycle = 0;
        actionFrame = 0;
        actionDuration = 0;
        comboCounter = 0;
        enemyCount = 0;
        activeCount2 = 0;
        currentGroup = -1;
        levelFlag = false;
        // Example: 20 rows gives a baseHeight of 200 and a groundLevel2 of 190. baseHeight must be
        // set before computeHeightOffset runs.
        baseHeight = mapRows * 10;
        computeHeightOffset();
        GameEngine.idleTicks = 0;
        groundLevel2 = baseHeight - 10;
        resetCamera();
        bgScrollX = 0;
        cameraY = 0;
        GameEngine.bonusTimer = 0;
        GameEngine.checkpoint = checkpointStart;
        computePageSize();
        player.hasFrame = true;
        activeIndex = -1;
        levelFinished = false;
        player.flipped = false;
        player.finished = false;
        countdown = 6;
        cursorIndex = -1;
        player.active = true;
        player.frame = 0;
        player.scriptId = -1;
        // The player's x is set from ceilingY (40 after the level read) and its y from
        // playerStartY (50 or 110).
        player.posX = ceilingY;
        player.posY = playerStartY;
        int index = 0;
        coinCount = 0;
        gameState = 0;
        GameEngine.mode = 2;
        startCount = computeStartCount();
        bonusLevel = 0;
        extraCount = 0;
        baseY = GameEngine.subLevel;
        hitTimer = -1;
        enemyIndex = -1;
        GameEngine.tickCount = 0;
        GameEngine.clearFlags();
        pendingIndex = -1;
        GameEngine.timers[1] = 0;
        alertTimer = 20;
        comboCount = -1;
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
            // A lastFrame of -1 marks each enemy as having no frame drawn yet.
            enemies[index++].lastFrame = -1;
        }
        index = 0;
        while (index < 2) {
            bonusSprites[index++].visible = false;
        }
        index = 0;
        while (index < activeCount) {
            activeFlags[index++] = false;
        }
        // Runs last, after every pool and activeFlags entry has been cleared.
        processPendingSlots();
    }

}
