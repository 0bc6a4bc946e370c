package unnamed;

public final class GameScreen implements Runnable {

    private static final Integer ZERO_TILE;

    private static final Integer boxB;

    private static final Integer boxD;

    private static final Integer ACTIVE_COLOR;

    public static final byte[] byteArrayA;

    public static final byte[] byteArrayB;

    public static final byte[] byteArrayC;

    public static final byte[] byteArrayD;

    public static final int[] intArrayF;

    public static final byte[] byteArrayF;

    public static final byte[] byteArrayG;

    public static final byte[] byteArrayH;

    public static final byte[] byteArrayI;

    public static final byte[] byteArrayJ;

    public static final byte[] byteArrayK;

    public static final byte[] byteArrayN;

    public static final byte[] byteArrayP;

    public static final byte[][] animationFrames;

    public static final int[] intArrayE2;

    public static final byte[] RESOURCE_DATA;

    public static final byte[] byteArrayS;

    public static final byte[] byteArrayT;

    public static final byte[] byteArrayU;

    public static final byte[] byteArrayV;

    public static final byte[] byteArrayX;

    public static final byte[] byteArrayY;

    public static final byte[] byteArrayZ;

    public static final byte[] byteArrayAb;

    public static final byte[] byteArrayAc;

    public static final byte[] byteArrayAe;

    public static final int defaultPaletteIndex;

    public static final int ATTRIBUTE_BC;

    public static final int defaultHeight;

    private static int activeCount;

    private static byte[] byteArrayStateA;

    private static boolean[] booleanArrayB;

    private static byte[] byteArrayStateB;

    private static short[] entityParamA;

    private static Sprite[] activeSprites;

    private static byte[] byteArrayStateC;

    private static short[] entityParamB;

    private static Sprite[] bulletSprites;

    private static byte[] byteArrayStateD;

    private static byte[] byteArrayStateE;

    private static boolean flagX;

    private static int groundLevel2;

    public static boolean[] activeFlags;

    public static Sprite[] enemies;

    public static int enemyCount;

    public static int currentGroup;

    public static int activeCount2;

    public static int hitCounter;

    public static int comboCount;

    public static int intStateBo;

    // Spawns the pending entries that have scrolled into view or belong to the current group.
    private static void processPendingSlots() {
        if (activeCount != 0) {
            boolean flagA = true;
            int i = activeCount2;
            boolean flagB = true;
            // All entries have been consumed. flagX is raised unless comboCount is -1 or -2.
            if (i >= activeFlags.length) {
                if (comboCount != -1 && comboCount != -2) {
                    flagX = true;
                }
            } else {
                while (flagA) {
                    if (!activeFlags[i]) {
                        // Entry coordinates are stored divided by ten. A stored 32 becomes 320
                        // here.
                        int scaledX = entityParamA[i] * 10;
                        boolean descriptor = false;
                        int scaledY = entityParamB[i] * 10;
                        flagB = false;
                        // With no current group, an entry qualifies once its scaled X is left of
                        // bonusTimer + screenWidth. While a group is current, every entry
                        // qualifies here, and the group checks below decide.
                        if (currentGroup != -1 || scaledX < GameCanvas.bonusTimer + GameCanvas.screenWidth) {
                            descriptor = true;
                        }
                        if (descriptor && currentGroup != -1) {
                            // Stored group numbers are offset by one. A stored 0 gives m == -1,
                            // which is treated as no group.
                            if ((byteArrayStateB[i] - 1) == currentGroup) {
                                // Within the current group an entry waits while timers[5] is below
                                // byteArrayStateC[i] * 1000, or while enemyCount is below
                                // byteArrayStateD[i]. For example, a stored 3 holds it until
                                // timers[5] reaches 3000. Each spawn resets timers[5] and bumps
                                // enemyCount, so these waits are measured from the previous spawn.
                                if (byteArrayStateC[i] * 1000 > GameCanvas.timers[5] || byteArrayStateD[i] < enemyCount) {
                                    descriptor = false;
                                }
                            } else {
                                // An entry from a different group ends the scan and sets flagX
                                // while a group is current.
                                flagA = false;
                                flagX = true;
                                descriptor = false;
                            }
                        }
                        if (descriptor) {
                            int m = byteArrayStateB[i] - 1;
                            // The first grouped entry spawned while comboCount is -1 or -2 opens
                            // its group. comboCount takes the entry's scaled X, and idleTicks
                            // takes the current bonusTimer.
                            if ((comboCount == -1 || comboCount == -2) && m != -1) {
                                comboCount = scaledX;
                                currentGroup = m;
                                flagX = false;
                                GameCanvas.idleTicks = GameCanvas.bonusTimer;
                            }
                            // A result of -1 means all eight enemy slots are busy or the type is
                            // unknown. The entry stays pending and is retried on a later call.
                            int s = createTypedSprite(i, byteArrayStateA[i], scaledX, scaledY);
                            if (s != -1) {
                                Sprite sprite = enemies[s];
                                int height = sprite.getMaxWidth();
                                boolean flip;
                                if (booleanArrayB[i]) {
                                    flip = true;
                                    // This overrides the X set during creation. The flag puts the
                                    // sprite just past bonusTimer + screenWidth by its max width
                                    // and flipped. Otherwise it sits that width left of
                                    // bonusTimer.
                                    sprite.posX = GameCanvas.bonusTimer + GameCanvas.screenWidth + height;
                                } else {
                                    flip = false;
                                    sprite.posX = GameCanvas.bonusTimer - height;
                                }
                                sprite.flipped = flip;
                                // Move the sprite up until the tiles above it are no longer solid
                                while (((tileAt(sprite.getX(), sprite.getY() - 10)
                                        | tileAt(sprite.getX() - 10, sprite.getY() - 10)
                                        | tileAt(sprite.getX() + 10, sprite.getY() - 10))
                                        & 0x1000) != 0) {
                                    // Each step lifts the sprite 10 units. The test samples its
                                    // own column and the columns 10 units to either side.
                                    sprite.posY -= 10;
                                }
                                activeFlags[i] = true;
                                sprite.cycle = m;
                                // activeCount2 advances only past a contiguous run of spawned
                                // entries. An entry spawned beyond an unspawned gap leaves
                                // activeCount2 in place, so the gap is scanned again on the next
                                // call.
                                if (i == activeCount2) {
                                    activeCount2++;
                                }
                            }
                        } else if (byteArrayStateB[i] - 1 != currentGroup) {
                            // A pending entry that does not qualify ends the scan unless it
                            // belongs to the current group. Later entries wait for the next call.
                            flagA = false;
                        }
                    } else if (flagB) {
                        // flagB stays true only until the first unspawned entry is met.
                        // Already-spawned entries at the front of the range therefore push
                        // activeCount2 forward, and those after a gap do not.
                        activeCount2++;
                    }
                    i++;
                    if (i == activeCount) {
                        flagA = false;
                    }
                }
            }
        }
    }

    /**
     * Claims a free enemy slot, searching from index 7 down to 0, and configures it for type.
     * Returns the slot, or -1 when none is free or the type is unknown.
     */
    private static int createTypedSprite(int index, int type, int scaledX, int scaledY) {
        int slot = -1;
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
            // Types 0–3, 12 and 13 share one setup. They differ only in the last configure
            // argument and the frameOffsets table, and all store tick 0 afterwards.
            switch (type) {
                case 1:
                    sprite.configure(8, 0, GameCanvas.tickCount + 1, intArrayF[type], 4, 16);
                    sprite.mirrored = true;
                    sprite.subFrames = (byte) 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = (byte) 0;
                    sprite.frameOffsets[1] = (byte) 2;
                    type = 0;
                    break;
                case 2:
                    sprite.configure(8, 0, GameCanvas.tickCount + 1, intArrayF[type], 4, 10);
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = (byte) (0);
                    sprite.frameOffsets[1] = (byte) 1;
                    type = 0;
                    break;
                case 3:
                    sprite.configure(8, 0, GameCanvas.tickCount + 1, intArrayF[type], 4, 9);
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = (byte) 0;
                    sprite.frameOffsets[1] = (byte) (1);
                    type = 0;
                    break;
                case 0:
                    sprite.configure(8, 0, GameCanvas.tickCount + 1, intArrayF[type], 4, 4);
                    sprite.mirrored = true;
                    type = (byte) (0);
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[1];
                    sprite.frameOffsets[0] = (byte) 0;
                    break;
                case 12:
                    sprite.configure(8, 0, GameCanvas.tickCount + 1, intArrayF[type], 4, 32);
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[2];
                    sprite.frameOffsets[0] = (byte) 0;
                    sprite.frameOffsets[1] = (byte) 2;
                    type = 0;
                    break;
                case 13:
                    sprite.configure(8, 0, GameCanvas.tickCount + 1, intArrayF[type], 4, 2);
                    type = (byte) 0;
                    sprite.mirrored = true;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[1];
                    sprite.frameOffsets[0] = (byte) 0;
                    break;
                case 6:
                    sprite.configure(4, 0, GameCanvas.tickCount + 1, intArrayF[type], 0, 4);
                    sprite.mirrored = true;
                    type = 6;
                    sprite.subFrames = 3;
                    sprite.frameOffsets = new byte[3];
                    sprite.frameOffsets[0] = (byte) 2;
                    sprite.frameOffsets[1] = (byte) 1;
                    sprite.frameOffsets[2] = (byte) 0;
                    // Types 6 and 17 read byteArrayStateE[index] unconditionally and need a real
                    // index. Only type 16 tolerates an index of -1.
                    sprite.rate = byteArrayStateE[index];
                    break;
                case 16:
                    sprite.configure(27, 0, GameCanvas.tickCount + 1, intArrayF[type], 0, 0);
                    sprite.loadTables(1);
                    sprite.setScript(
                            (byte) 0, byteArrayN, byteArrayN.length, true
                    );
                    if (index > -1) {
                        sprite.rate = byteArrayStateE[index];
                    }
                    break;
                case 24:
                    sprite.configure(29, 0, GameCanvas.tickCount + 1, 0, 0, 0);
                    sprite.setScript(
                            0, animationFrames[0], animationFrames[0].length, false
                    );
                    break;
                case 17:
                    sprite.configure(10, 0, GameCanvas.tickCount + 1, intArrayF[type], 0, 0);
                    sprite.setScript(
                            0, byteArrayAe, byteArrayAe.length, true
                    );
                    sprite.rate = byteArrayStateE[index];
                    sprite.mirrored = true;
                    sprite.flipped = true;
                    break;
                // These types get no extra setup and keep their own number as tick.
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
                case 23:
                case 25:
                case 26:
                    break;
                default:
                    // The slot has been reset but not marked visible, so it stays free.
                    return -1;
            }
            // The reset of timers[5] and the increment of enemyCount feed the wait conditions in
            // processPendingSlots.
            GameCanvas.timers[5] = 0;
            enemyCount++;
            sprite.tick = type;
            sprite.visible = true;
            sprite.posX = scaledX;
            sprite.posY = scaledY;
        }
        return slot;
    }

    /**
     * Claims a free bullet slot from the ten, highest index first. Returns -1 when all are
     * visible.
     */
    private static int allocateSprite(int type, int x, int y, boolean bulletFlag) {
        int index = -1;
        for (int i = 10; i != 0; ) {
            i--;
            if (!bulletSprites[i].visible) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            // m stays 0 throughout. It clears bounds and restricts the hit test to enemies whose
            // tick is 0.
            int m = 0;
            Sprite sprite = bulletSprites[index];
            sprite.frame = 0;
            sprite.visible = true;
            sprite.setX(x);
            sprite.setY(y);
            sprite.bounds[0] = m;
            sprite.bounds[1] = m;
            sprite.tick = type;
            sprite.nextFrame = -1;
            sprite.setSlot(15);
            if (type == 0) {
                sprite.setScript(
                        type, byteArrayI, byteArrayI.length, false
                );
            }
            if (bulletFlag && type == 0) {
                Sprite bullet = bulletSprites[index];
                // Hit every idle enemy close enough to the bullet's centre
                for (int i = 0; i < 8; i++) {
                    Sprite candidate = enemies[i];
                    if (candidate.visible) {
                        if (m == 0) {
                            // Only tick-0 enemies with lastFrame -1 can be hit. Setting lastFrame
                            // to tickCount + 4 excludes that enemy from later bullet hits while it
                            // is not -1.
                            if (candidate.tick == m && candidate.lastFrame == -1) {
                                int cdx = Math.abs(
                                        candidate.getX() + (candidate.getFrameWidth() / 2)
                                                - (bullet.getX() + (bullet.getMaxWidth() / 2))
                                );
                                int cdy = Math.abs(
                                        candidate.getY() + (candidate.getFrameHeight() / 2)
                                                - (bullet.getY() + (bullet.getMaxHeight() / 2))
                                );
                                // A hit needs centre-to-centre distance under 20 on both axes.
                                // Offsets of 15 and 19 hit; 20 on either axis misses.
                                if (cdx < 20 && cdy < 20) {
                                    candidate.lastFrame = GameCanvas.tickCount + 4;
                                    applyEffect(i, 4);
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
     * Claims one of six slots, highest index first, and returns -1 when none is free. The per-type
     * setup runs before the position is fixed, so it can adjust baseX and baseY.
     */
    private static int allocateTypedSprite(
            int type, int baseX, int baseY, int dirX, int dirY, boolean fromEffect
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
            sprite.enabled = true;
            sprite.tick = type;
            sprite.visible = true;
            sprite.frame = 0;
            sprite.flipped = false;
            sprite.hasFrame = false;
            sprite.phase = 0;
            sprite.scriptId = -1;
            sprite.delayTicks = 0;
            sprite.active = true;
            sprite.setSlot(15);
            sprite.bounds[0] = dirX;
            sprite.bounds[1] = dirY;
            sprite.attachments = null;
            // computeDirection writes into intArrayE2. Index 3 decides facing, and index 2 is the
            // interval that some scripts receive negated as their length argument.
            computeDirection(intArrayE2, 0, 0, sprite.bounds[0], sprite.bounds[1]);
            sprite.flipped = (intArrayE2[3] != 0);
            int sampleInterval = intArrayE2[2];
            // Lowers the interval by one, then by one more if it is still above 1. So 0→0, 1→0,
            // 2→1, 3→1, 4→2, and the result never goes negative.
            int reducedInterval = sampleInterval;
            if (reducedInterval > 0) {
                reducedInterval--;
            }
            if (reducedInterval > 1) {
                reducedInterval--;
            }
            switch (sprite.tick) {
                case 2:
                    sprite.setScript(
                            (byte) 4,
                            byteArrayH, -reducedInterval, true
                    );
                    // Arithmetic shifts divide both bounds by 16, rounding toward negative
                    // infinity.
                    sprite.bounds[0] >>= 4;
                    sprite.bounds[1] >>= 4;
                    break;
                case 1:
                    sprite.setScript(
                            (byte) 2,
                            byteArrayF, -sampleInterval
                            , true
                    );
                    if (dirX != 0) {
                        sprite.posY += GameCanvas.toFixed(
                                byteArrayP[GameCanvas.tickCount % byteArrayP.length]
                        );
                    } else {
                        sprite.posX += GameCanvas.toFixed(
                                byteArrayP[GameCanvas.tickCount % byteArrayP.length]
                        );
                    }
                    break;
                case 0:
                    sprite.setScript(
                            (byte) 0, byteArrayS, byteArrayS.length, true
                    );
                    break;
                case 3:
                    sprite.phase = GameCanvas.tickCount;
                    sprite.timer = 0;
                    sprite.bounds[0] *= 2;
                    sprite.bounds[1] *= 2;
                    sprite.setScript(
                            (byte) 9, byteArrayT, byteArrayT.length, false
                    );
                    break;
                case 9:
                    sprite.flipped = !sprite.flipped;
                    sprite.hasFrame = true;
                    sprite.setScript(
                            (byte) 6, byteArrayU, byteArrayU.length, true
                    );
                    break;
                case 8:
                    sprite.hasFrame = true;
                    sprite.setScript(
                            (byte) 7, byteArrayV, byteArrayV.length, true
                    );
                    break;
                // Type 4 picks mode 0 for horizontal dirX and mode 1 otherwise. The moving axis
                // gets the fixed-point distance from the base to the screen edge on the dirX/dirY
                // side. For example, screenWidth 240 and baseX 100 moving right give toFixed(140).
                // The other axis gets toFixed(5).
                case 4:
                    sprite.frame = -1;
                    sprite.attachments = new int[2];
                    if (dirX != 0) {
                        sprite.mode = 0;
                        sprite.bounds[1] = GameCanvas.toFixed(5);
                        if (dirX < 0) {
                            sprite.bounds[0] = -GameCanvas.toFixed(baseX);
                        } else {
                            sprite.bounds[0] = GameCanvas.toFixed(GameCanvas.screenWidth - baseX);
                        }
                    } else {
                        sprite.mode = 1;
                        sprite.bounds[0] = GameCanvas.toFixed(5);
                        if (dirY < 0) {
                            sprite.bounds[1] = -GameCanvas.toFixed(baseY);
                        } else {
                            sprite.bounds[1] = GameCanvas.toFixed(GameCanvas.screenHeight - baseY);
                        }
                    }
                    sprite.attachments[1] = 5;
                    sprite.delayTicks = 1;
                    sprite.nextFrame = GameCanvas.tickCount;
                    break;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    break;
                case 23:
                    sprite.frame = -1;
                    sprite.attachments = new int[2];
                    sprite.mode = 2;
                    // The shift is applied to baseX before the final fixed-point position below,
                    // so it moves the spawn point by half of bounds[0].
                    baseX += GameCanvas.fromFixed(sprite.bounds[0]) >> 1;
                    sprite.attachments[1] = 30;
                    sprite.delayTicks = 30;
                    sprite.nextFrame = 0;
                    break;
                case 10:
                    sprite.setScript(
                            (byte) 11, byteArrayY, byteArrayY.length, true
                    );
                    break;
                case 11:
                    sprite.setScript(
                            (byte) 8, byteArrayAc, byteArrayAc.length, true
                    );
                    break;
                case 19:
                    sprite.setScript(
                            (byte) 19, byteArrayD, byteArrayD.length, true
                    );
                    sprite.hasFrame = true;
                    break;
                case 20:
                    sprite.flipped = !sprite.flipped;
                    sprite.hasFrame = true;
                    sprite.setScript(
                            (byte) 20,
                            RESOURCE_DATA, RESOURCE_DATA.length, true
                    );
                    break;
                case 22:
                    sprite.setSlot(36);
                    sprite.loadTables(2);
                    break;
                case 24:
                    sprite.setScript(
                            (byte) 22, byteArrayJ, byteArrayJ.length, true
                    );
                    break;
                case 12:
                    sprite.setScript(
                            (byte) 15, byteArrayA, byteArrayA.length, true
                    );
                    break;
                case 13:
                    sprite.setScript(
                            (byte) 12,
                            byteArrayG, -sampleInterval, true
                    );
                    break;
                case 15:
                    sprite.setScript(
                            (byte) 14, byteArrayAb, byteArrayAb.length, true
                    );
                    sprite.loadTables(2);
                    break;
                case 16:
                    sprite.setScript(
                            (byte) 16, byteArrayB, byteArrayB.length, true
                    );
                    break;
                case 17:
                    sprite.setScript(
                            (byte) 17, byteArrayC, byteArrayC.length, true
                    );
                    break;
                case 21:
                    sprite.setScript(
                            (byte) 21, byteArrayK, byteArrayK.length, true
                    );
                    sprite.loadTables(-1);
                    sprite.tagTimes[1] = 1;
                    sprite.bounds[0] = defaultPaletteIndex;
                    sprite.hasFrame = false;
                    break;
                case 25:
                    sprite.setScript(
                            (byte) 8, byteArrayAc, byteArrayAc.length, true
                    );
                    sprite.loadTables(-1);
                    sprite.bounds[1] = defaultHeight;
                    sprite.bounds[0] = ATTRIBUTE_BC;
                    sprite.hasFrame = false;
                    break;
                case 14:
                    sprite.setScript(
                            (byte) 13,
                            byteArrayX, byteArrayX.length, true
                    );
                    break;
                case 18:
                    sprite.frame = -1;
                    sprite.attachments = new int[2];
                    sprite.mode = 1;
                    sprite.bounds[0] = GameCanvas.toFixed(GameCanvas.screenWidth / 5);
                    if (dirY < 0) {
                        sprite.bounds[1] = -GameCanvas.toFixed(baseY);
                    } else {
                        // Downward travel spans from baseY to groundLevel2 minus checkpoint.
                        sprite.bounds[1] = GameCanvas.toFixed(
                                groundLevel2 - GameCanvas.checkpoint - baseY
                        );
                    }
                    sprite.attachments[1] = 9;
                    sprite.delayTicks = 25;
                    sprite.nextFrame = 0;
                    break;
                default:
                    break;
            }
            // Screen-relative coordinates become world fixed point by adding bonusTimer and
            // checkpoint.
            sprite.posX = GameCanvas.toFixed(baseX + GameCanvas.bonusTimer);
            sprite.posY = GameCanvas.toFixed(baseY + GameCanvas.checkpoint);
            // Effect-triggered sprites start at step 0. Every type except 8 consumes one
            // hitCounter, and reaching zero clamps the counter and clears intStateBo.
            if (fromEffect) {
                sprite.step = 0;
                boolean hitCheck = false;
                if (!hitCheck) {
                    if (sprite.tick != 8) {
                        hitCounter--;
                        if (hitCounter <= 0) {
                            hitCounter = 0;
                            intStateBo = 0;
                        }
                    }
                }
            } else {
                sprite.step = 1;
            }
        }
        return slot;
    }

}
