package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable {
    private static final Integer boxedKey;
    private static final Integer boxedCount;
    private static final Integer boxedIndex;
    private static final Integer boxedValue;
    public static final int[] bonusTable;
    public static final byte[] LABEL_DATA;
    public static final byte[] fireDelays;
    public static final byte[] shakeRange;
    public static final int[][] tileTable;
    public static final byte[][] frameTable;
    public static final int[] ammoCounts;
    public static final int[][] offsetTable;
    public static final int[] scoreTable;
    public static final byte[] widthData;
    public static final byte[] heightData;
    public static final int[] playerFrameTable;
    public static final byte[] speedData;
    public static final byte[] healthData;
    public static final byte[] dropData;
    public static final byte[] delayData;
    public static final byte[] soundData;
    public static final int[] deathFrames;
    public static final int shotSpeedX;
    public static final int shotSpeedY;
    private static int scrollTopY;
    private static int initialCheckpoint;
    /**
     * 1/256 pixel units, wrapped to the layer width.
     */
    private static int backScrollX;
    private static int frontScrollX;
    private static int backScrollSpeed;
    private static int frontScrollSpeed;
    private static int jumpSpeed;
    private static int scrollRangeX;
    private static int bottomImageWidth;
    private static int bottomBarHeight;
    private static int invincibleUntil;
    private static Image backgroundImage;
    private static Sprite[] activeSprites;
    private static boolean scrollStopped;
    private static int groundY;
    private static int scrollAnchorX;
    private static int floorScreenY;
    private static int maxCameraX;
    private static int levelEndX;
    private static int checkpoint;
    private static int specialAmmo;
    private static int nextWaveTick;
    /**
     * -1 while the player is alive; otherwise it counts the ticks since death.
     */
    private static int deathTimer;
    private static int shakeUntil;
    private static int shakeY;
    private static int lastShotTick;
    private static int shakeX;
    private static int moveSpeed;
    public static boolean[] waveSpawned;
    public static Sprite player;
    public static Sprite[] enemies;
    public static byte leftSoftKey;
    public static byte rightSoftKey;
    public static boolean invincible;
    public static int requiredCount;
    public static int itemCount;
    public static int gameState;
    public static int rescueCount;
    public static int score;
    public static boolean frameUpdated;
    public static int actionDuration;
    public static int actionFrame;
    public static int lockTarget;
    public static int actionMidpoint;
    public static int waveIndex;
    public static int bonusCounter;
    public static int animationRow;
    /**
     * -1 lets the camera scroll, -2 marks the one frame after a lock is released, and other values
     * hold the camera.
     */
    public static int lockState;
    public static int maxCameraY;
    public static int actionType;
    public static int animationCounter;
    public static int weapon;
    public static int animationLength;
    public static int savedScore;
    public static int comboCounter;

    /**
     * Handles input for one tick by gameState: 2 waits for the result key, 5 is the continue
     * prompt and 9 ignores input. Every other state is normal play, where key 6 leaves the level.
     */
    private static void updateState() {
        leftSoftKey = -1;
        rightSoftKey = -1;
        switch (gameState) {
            case 2:
                if (GameCanvas.timers[6] > 3000 && GameCanvas.wasPressed(16)) {
                    // Score is rebuilt from savedScore, not added to the running score. For
                    // example, 1000 + 200 * 3 rescues + 500 * 2 items gives 2600.
                    score = savedScore + bonusTable[GameCanvas.difficulty] * rescueCount + 500 * itemCount;
                    GameCanvas.nextStage();
                    return;
                }
                break;
            case 5:
                leftSoftKey = 8;
                rightSoftKey = 5;
                if (GameCanvas.wasPressed(6)) {
                    deathTimer = -1;
                    bonusCounter = 0;
                    // Continuing restores special ammo, weapon 0 and the first checkpoint, and
                    // grants 30 ticks of invincibility. updateGameFrame clears the flag once
                    // tickCount reaches invincibleUntil.
                    specialAmmo = ammoCounts[5];
                    weapon = 0;
                    gameState = 0;
                    invincible = true;
                    player.active = true;
                    player.crouching = false;
                    checkpoint = initialCheckpoint;
                    rescueCount = 0;
                    if (0 == 0) {
                        invincibleUntil = GameCanvas.tickCount + 30;
                        return;
                    }
                    break;
                }
                // Declining the continue starts the same 3000 countdown on timer 3 that state 4
                // waits on.
                if (GameCanvas.wasPressed(7)) {
                    GameCanvas.timers[3] = 3000;
                    gameState = 4;
                    return;
                }
                break;
            case 9:
                break;
            default:
                leftSoftKey = 0;
                if (!GameCanvas.wasPressed(6)) {
                    if (0 == 0) {
                        // Any Throwable drops the rest of this frame's input. Control then breaks
                        // out of the switch, so the leave-level steps below run only when key 6
                        // was pressed.
                        try {
                            boolean movingRight = false;
                            boolean movingLeft = false;
                            animationCounter++;
                            if (actionDuration != 0) {
                                actionFrame++;
                                if (actionFrame >= actionDuration) {
                                    // While dying, the action holds on its last frame instead of
                                    // ending.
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
                            if (deathTimer == -1) {
                                if (GameCanvas.isHeld(3) || GameCanvas.isHeld(15)) {
                                    player.flipped = true;
                                    boolean free = canMove(true);
                                    movingLeft = true;
                                    if (free) {
                                        int newX = player.getX() - moveSpeed;
                                        // The player is kept at least 20 pixels from each screen
                                        // edge.
                                        if (newX >= 20) {
                                            player.setX(newX);
                                        }
                                    }
                                    // When the move is blocked and getCollisionIndex finds
                                    // something, that index goes to enterState and the idle row
                                    // (0, 4 frames) is restored.
                                    if (!free) {
                                        int platform = getCollisionIndex();
                                        if (platform != -1) {
                                            enterState(platform);
                                            animationRow = 0;
                                            animationLength = 4;
                                        }
                                    }
                                }
                                if (GameCanvas.isHeld(4) || GameCanvas.isHeld(17)) {
                                    player.flipped = false;
                                    movingRight = true;
                                    boolean free = canMove(false);
                                    if (free) {
                                        int newX = player.getX() + moveSpeed;
                                        if (newX <= GameCanvas.screenWidth - 20) {
                                            player.setX(newX);
                                        }
                                    }
                                    if (!free) {
                                        movingRight = false;
                                        int platform = getCollisionIndex();
                                        if (platform != -1) {
                                            enterState(platform);
                                            animationRow = 0;
                                            animationLength = 4;
                                        }
                                    }
                                }
                                // A jump starts only from standing with no jump already running.
                                if ((GameCanvas.wasPressed(1) || GameCanvas.wasPressed(13)) && isStanding() && player.jumpState == 0) {
                                    player.jumpState = 1;
                                    player.jumpTick = 0;
                                }
                                if ((GameCanvas.wasPressed(2) || GameCanvas.wasPressed(19)) && 0 == 0) {
                                    // In the air the fire key shoots downward (type 4), limited by
                                    // the weapon's fire delay. On the ground the first press
                                    // crouches.
                                    if (player.jumpState != 0 && canShoot()) {
                                        // Shooting downwards while in the air
                                        if (GameCanvas.tickCount >= lastShotTick + fireDelays[weapon]) {
                                            lastShotTick = GameCanvas.tickCount;
                                            // Starting a fresh 4-frame action puts the midpoint at
                                            // 2. If this shot family (4 or 9) is already running,
                                            // the frame only rewinds to the midpoint so held fire
                                            // keeps the rhythm.
                                            if (actionType != 4 && actionType != 9) {
                                                actionDuration = 4;
                                                actionMidpoint = actionDuration >> 1;
                                                actionFrame = 0;
                                            } else if (actionFrame > actionMidpoint) {
                                                actionFrame = actionMidpoint;
                                            }
                                            actionType = 4;
                                        }
                                    } else if (!player.crouching) {
                                        player.crouching = true;
                                    } else {
                                        isStanding();
                                    }
                                }
                                int viewHeight = GameCanvas.screenHeight;
                                // Moving down, the player is pinned at scrollTopY plus half the
                                // screen and the camera takes the rest. With scrollTopY 40 and
                                // height 200 the pin is 140, so player Y 150 moves the camera and
                                // floor by 10.
                                if (player.getY() >= scrollTopY) {
                                    if (player.getY() > scrollTopY + (viewHeight >> 1) && GameCanvas.cameraY < maxCameraY && 0 == 0) {
                                        int shift = player.getY() - (scrollTopY + (viewHeight >> 1));
                                        player.setY(scrollTopY + (viewHeight >> 1));
                                        GameCanvas.cameraY += shift;
                                        floorScreenY -= shift;
                                        if (GameCanvas.cameraY > maxCameraY) {
                                            GameCanvas.cameraY = maxCameraY;
                                            // At the lowest camera position the floor sits 16
                                            // pixels above the bottom bar.
                                            floorScreenY = GameCanvas.screenHeight - bottomBarHeight - 20 + 4;
                                        }
                                    }
                                } else {
                                    // Above scrollTopY the camera moves up by the gap and the
                                    // player is pinned at scrollTopY.
                                    int shift = -(scrollTopY - player.getY());
                                    GameCanvas.cameraY = shift + GameCanvas.cameraY;
                                    player.setY(scrollTopY);
                                    floorScreenY = floorScreenY - shift;
                                }
                                if (GameCanvas.cameraY > maxCameraY) {
                                    GameCanvas.cameraY = maxCameraY;
                                }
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
                                            // Once the camera is at its limit, the player is held
                                            // 30 pixels from the right edge.
                                            if (player.getX() > rightLimit) {
                                                player.setX(rightLimit);
                                            }
                                        }
                                    } else if (player.getX() > rightLimit) {
                                        player.setX(rightLimit);
                                    }
                                } else if (lockState == -1 && playerX < scrollAnchorX) {
                                    // Scrolling back is capped at cameraMinX. With cameraX 100,
                                    // cameraMinX 80, anchor 60 and playerX 30, the distance 30 is
                                    // cut to 20.
                                    int scroll = GameCanvas.cameraX - GameCanvas.cameraMinX;
                                    int distance = scrollAnchorX - playerX;
                                    if (distance <= scroll) {
                                        scroll = distance;
                                    }
                                    GameCanvas.cameraX -= scroll;
                                }
                                if (0 == 0 && player.crouching && !movingLeft && !movingRight) {
                                    animationRow = 2;
                                    animationLength = 2;
                                    animationCounter = 0;
                                } else {
                                    if (!movingLeft) {
                                        if (movingRight) {
                                            if (!player.crouching) {
                                                if (0 == 0) {
                                                    animationRow = 1;
                                                    animationLength = 5;
                                                    // The modulo keeps the counter inside the new row:
                                                    // row 0 idle has 4 frames, row 1 run has 5 and row 2
                                                    // crouch has 2.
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
                                        if (!player.crouching) {
                                            animationRow = 1;
                                            animationLength = 5;
                                        } else {
                                            animationLength = 2;
                                            animationRow = 2;
                                        }
                                        animationCounter = animationCounter % animationLength;
                                    }
                                }
                                if ((GameCanvas.isHeld(5) || GameCanvas.isHeld(8) || GameCanvas.isHeld(12) || GameCanvas.isHeld(14)) && 0 == 0) {
                                    boolean attacked = false;
                                    if (canShoot()) {
                                        int lastHit = -1;
                                        for (int index = 0; index < 8; index++) {
                                            Sprite enemy = enemies[index];
                                            if (enemy.alive) {
                                                boolean meleeable = false;
                                                // Type 14 can be hit unless in state 3. Type 17 only
                                                // in mode 0. Type 0 only outside states 2 and 8 and
                                                // with a linked index. No other type can be hit.
                                                if (enemy.type != 14
                                                        ? enemy.type != 17
                                                        ? enemy.type == 0 && enemy.state != 2 && enemy.state != 8 && enemy.linkedIndex != -1
                                                        : enemy.mode == 0 : enemy.state != 3) {
                                                    meleeable = true;
                                                }
                                                if (meleeable && checkContact(enemy, player) != -1) {
                                                    // Every touching enemy is hit in the same swing, not
                                                    // just the first.
                                                    hitEnemy(index, -15);
                                                    lastHit = index;
                                                }
                                            }
                                        }
                                        // The melee keys are cleared so holding them gives a
                                        // single swing.
                                        if (lastHit != -1) {
                                            GameCanvas.clearKey(5);
                                            GameCanvas.clearKey(8);
                                            attacked = true;
                                            GameCanvas.clearKey(12);
                                            GameCanvas.clearKey(14);
                                        }
                                        if (attacked) {
                                            actionType = 1;
                                            actionDuration = 5;
                                            actionFrame = 0;
                                            // A swing ends input for this tick, so no shot,
                                            // special shot or idle reset follows.
                                            return;
                                        }
                                    }
                                }
                                // Side fire (type 5) wins if key 5 is held, or key 8 is held and
                                // shooting is allowed; otherwise keys 12 and 14 fire upward (type
                                // 2), which needs the player standing and ends any crouch.
                                if (!GameCanvas.isHeld(5) && (!GameCanvas.isHeld(8) || !canShoot())) {
                                    if (0 == 0 && (GameCanvas.isHeld(12) || GameCanvas.isHeld(14)) && canShoot()) {
                                        // While a weapon 1 burst is running, only the action type
                                        // is switched and the burst timing is left alone.
                                        if (comboCounter == 0) {
                                            if (isStanding() && GameCanvas.tickCount >= lastShotTick + fireDelays[weapon]) {
                                                lastShotTick = GameCanvas.tickCount;
                                                comboCounter = 0;
                                                player.crouching = false;
                                                // Types 2 and 8 count as one family here; anything
                                                // else starts a new 4-frame action.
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
                                        if (GameCanvas.tickCount >= lastShotTick + fireDelays[weapon]) {
                                            lastShotTick = GameCanvas.tickCount;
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
                                if (GameCanvas.isHeld(18) || GameCanvas.isHeld(20)) {
                                    // Special shots need no running action and strictly more than
                                    // fireDelays[8] ticks since the last shot.
                                    if (0 == 0 && actionType == 0 && GameCanvas.tickCount > lastShotTick + fireDelays[8]) {
                                        lastShotTick = GameCanvas.tickCount;
                                        comboCounter = 0;
                                        int startX = player.getX();
                                        int startY = player.getY() - (player.getHeight() >> 1);
                                        int speedX;
                                        if (!player.flipped) {
                                            speedX = shotSpeedX;
                                        } else {
                                            speedX = -shotSpeedX;
                                        }
                                        // The vertical speed is 2.5 times shotSpeedY upward,
                                        // truncated: shotSpeedY 4 gives -10 and 3 gives -7.
                                        int speedY = -(shotSpeedY * 5) / 2;
                                        if (specialAmmo > 0) {
                                            allocateTypedSprite(8, startX, startY, speedX, speedY, true);
                                            specialAmmo--;
                                            actionType = 3;
                                            actionDuration = 3;
                                            actionFrame = 0;
                                        }
                                    }
                                    // The keys are cleared even when no ammo was spent, so each
                                    // press gets one attempt.
                                    GameCanvas.clearKey(18);
                                    GameCanvas.clearKey(20);
                                }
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
                // Leaving mid-level discards points earned in it by going back to savedScore.
                GameCanvas.releaseKeys();
                score = savedScore;
                leaveLevel();
                openMenu(1);
                GameCanvas.phase = 3;
                GameCanvas.stopMusic();
                GameCanvas.savedTick = GameCanvas.tickCount;
                return;
        }
    }

    /**
     * Runs one game tick for the current gameState. Input is read through updateState, followed by
     * physics, shots, units, parallax and the level-end checks.
     */
    public static void updateGameFrame() {
        try {
            switch (gameState) {
                case 0:
                    {
                        spawnEnemies();
                        boolean blocked = false;
                        // With scrolling stopped and a required count set, any living enemy other
                        // than type 17 keeps the lock. A zero required count never blocks.
                        if (scrollStopped) {
                            if (requiredCount != 0) {
                                for (int index = 0; index < 8; index++) {
                                    Sprite enemy = enemies[index];
                                    if (enemy.alive && enemy.type != 17) {
                                        nextWaveTick = -1;
                                        blocked = true;
                                    }
                                }
                            }
                        } else {
                            blocked = true;
                            nextWaveTick = -1;
                        }
                        // Once nothing blocks the lock, the next wave is due in 20 ticks unless
                        // every wave has spawned. lockState -2 holds the camera still for the rest
                        // of this frame and becomes -1 at its end.
                        if (!blocked && lockState != -1) {
                            if (waveIndex != waveSpawned.length) {
                                nextWaveTick = GameCanvas.tickCount + 20;
                            } else {
                                nextWaveTick = -1;
                            }
                            lockState = -2;
                            lockTarget = -1;
                        }
                        updateState();
                        if (GameCanvas.tickCount >= invincibleUntil) {
                            invincible = false;
                        }
                        playerUpdate: {
                            if (0 == 0) {
                                // moveSpeed is set after updateState has already moved the player,
                                // so input uses the previous frame's crouch speed.
                                if (player.crouching) {
                                    moveSpeed = 3;
                                } else {
                                    moveSpeed = 6;
                                }
                                // deathTimer -1 means alive. After deathFrames.length + 20 ticks
                                // the game goes to game over (state 4) with no lives left,
                                // otherwise a life is spent and the continue prompt (state 5) is
                                // shown.
                                if (deathTimer != -1) {
                                    deathTimer++;
                                    if (deathTimer > deathFrames.length + 20) {
                                        if (gameState != 4) {
                                            if (GameCanvas.lives == 0) {
                                                GameCanvas.timers[3] = 3000;
                                                gameState = 4;
                                            } else {
                                                GameCanvas.lives--;
                                                gameState = 5;
                                            }
                                        }
                                        // Leaving the block also skips the contact checks below
                                        // while the death animation is over.
                                        break playerUpdate;
                                    }
                                }
                                // Ticks 0 to 5 rise by jumpSpeed each, so jumpSpeed 8 gives at
                                // most 48 pixels. Tick 6 is the apex (state 2) and later ticks
                                // fall (state 3). A tile with bit 0x2000 at a quarter frame height
                                // above the feet cuts the rise short.
                                if (player.jumpState != 0) {
                                    int jumpTick = player.jumpTick;
                                    if (jumpTick <= 6) {
                                        if (jumpTick <= 5) {
                                            player.jumpState = 1;
                                            int headY = player.getY() - player.getFrameHeight() / 4;
                                            boolean clear = (tileAt(player.getX(), headY) & 0x2000) == 0;
                                            if (clear) {
                                                player.setY(player.getY() - jumpSpeed);
                                            } else {
                                                player.jumpTick = 5;
                                                player.jumpState = 2;
                                            }
                                        } else {
                                            player.jumpState = 2;
                                        }
                                    } else {
                                        player.jumpState = 3;
                                    }
                                    player.jumpTick++;
                                } else if (!player.grounded) {
                                    // The selector is the constant 3, so walking off an edge
                                    // always sets jumpTick 6 and starts a fall.
                                    switch (3) {
                                        case 1:
                                            player.jumpTick = 4;
                                            break;
                                        case 2:
                                            player.jumpTick = 5;
                                            break;
                                        case 3:
                                            player.jumpTick = 6;
                                            break;
                                        default:
                                            break;
                                    }
                                    player.jumpState = 3;
                                }
                                int platform = getCollisionIndex();
                                // Row 7 ignores platforms so the player drops through them.
                                if (0 == 0 && animationRow == 7) {
                                    platform = -1;
                                }
                                // Above groundY with no platform, a player not jumping starts
                                // falling at tick 8, and one not rising moves down by fallSpeed.
                                // At or below groundY the player is snapped to it and any jump
                                // ends.
                                if (player.posY < groundY) {
                                    if (platform == -1 && player.jumpState == 0) {
                                        player.jumpState = 3;
                                        player.jumpTick = 8;
                                    } else if (platform == -1 && player.jumpState != 1 && player.posY < groundY) {
                                        player.setY(player.getY() + GameCanvas.fallSpeed);
                                    }
                                } else {
                                    player.posY = groundY;
                                    if (player.jumpState > 0) {
                                        enterState(0);
                                        if (deathTimer == -1) {
                                            player.state = -1;
                                            player.frame = playerFrameTable[0];
                                        }
                                    }
                                    player.grounded = true;
                                }
                                // Platforms are checked again after the move. A rising player
                                // (state 1) is never caught, so jumps pass up through them.
                                int below = getCollisionIndex();
                                if (below != -1 && player.jumpState != 1) {
                                    enterState(below);
                                }
                            }
                            int hit = findCollision(player, 0);
                            if (hit != -1) {
                                Sprite other = activeSprites[hit];
                                if (other.type == 23) {
                                    // Walk along the beam in 16 steps and test each piece against the player's hitboxes
                                    int boxCount = 1;
                                    if (player.hitboxes != null) {
                                        boxCount = player.hitboxes.length;
                                    }
                                    int otherFrame = other.frame;
                                    int playerFrame = player.frame;
                                    boolean touched = false;
                                    // Top minus bottom is used as the height, so the Y steps run
                                    // from the bottom edge.
                                    int beamLeft = other.computeLeft(0, otherFrame);
                                    int beamWidth = other.computeRight(0, otherFrame) - beamLeft;
                                    int beamBottom = other.computeBottom(0, otherFrame);
                                    int beamHeight = other.computeTop(0, otherFrame) - beamBottom;
                                    // The beam is tested as 14 overlapping pieces, each 2/16 of
                                    // its width and height and starting 1/16 further along; with
                                    // beamWidth 160, piece 0 spans x 0..20 and piece 13 spans x
                                    // 130..150 from beamLeft.
                                    for (int step = 0; step < 14; step++) {
                                        int endX = beamLeft + ((step + 2) * beamWidth >> 4);
                                        int endY = beamBottom + ((step + 2) * beamHeight >> 4);
                                        int minX = beamLeft + (step * beamWidth >> 4);
                                        int startY = beamBottom + (step * beamHeight >> 4);
                                        int maxX;
                                        // The X ends are swapped when the beam runs leftwards so
                                        // that minX <= maxX holds for the overlap test below.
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
                                        // The effect played is chosen by the touching sprite's
                                        // type through LABEL_DATA.
                                        playEffect(LABEL_DATA[activeSprites[hit].type]);
                                    }
                                } else {
                                    playEffect(LABEL_DATA[activeSprites[hit].type]);
                                }
                            }
                        }
                        player.frame = nextFrame();
                        // Shots spawn only on the tick when actionFrame reaches actionMidpoint, so
                        // an action that is restarted or rewound to its midpoint fires again.
                        if (actionFrame == actionMidpoint && actionDuration != 0) {
                            // Only every third combo tick fires. The spread cycles 0, -2, +2
                            // pixels: comboCounter 3 gives 3/3%3 = 1 and (1*2-3)*2 = -2; 6 gives 2
                            // and +2; 9 gives 0 and no offset.
                            if (comboCounter % 3 == 0) {
                                int spread = 0;
                                if (comboCounter != 0) {
                                    spread = comboCounter / 3 % 3;
                                    if (spread != 0) {
                                        spread = (spread * 2 - 3) * 2;
                                    }
                                }
                                switch (actionType) {
                                    case 2:
                                        {
                                            int frame = nextFrame();
                                            int x = player.muzzleCenterX(frame, 0) + spread;
                                            int y = player.muzzleTopY(frame, 0);
                                            int speedY = -shotSpeedY;
                                            allocateTypedSprite(weapon, x, y, 0, speedY, true);
                                            break;
                                        }
                                    case 4:
                                        {
                                            int frame = nextFrame();
                                            int x = player.muzzleCenterX(frame, 0) + spread;
                                            int y = player.muzzleBottomY(frame, 0);
                                            int speedY = shotSpeedY;
                                            allocateTypedSprite(weapon, x, y, 0, speedY, true);
                                            break;
                                        }
                                    case 5:
                                        {
                                            int frame = nextFrame();
                                            int x = player.muzzleSideX(frame, 0);
                                            int y = player.muzzleSideY(frame, 0) + spread;
                                            int speedX = shotSpeedX;
                                            if (player.flipped) {
                                                speedX = -speedX;
                                            }
                                            allocateTypedSprite(weapon, x, y, speedX, 0, true);
                                            break;
                                        }
                                    case 8:
                                        {
                                            int frame = nextFrame();
                                            int x = player.muzzleSideX(frame, 0) + spread;
                                            int y = player.muzzleTopY(frame, 0);
                                            int speedX;
                                            if (!player.flipped) {
                                                speedX = shotSpeedX;
                                            } else {
                                                speedX = -shotSpeedX;
                                            }
                                            int speedY = -shotSpeedY;
                                            allocateTypedSprite(weapon, x, y, speedX, speedY, true);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            // Weapon 1 holds actionFrame one short of the midpoint, so updateState
                            // steps it back onto the midpoint next tick. The shots fall at
                            // comboCounter 0, 3, 6, 9 and 12, five in all, before the counter
                            // resets at 15 and the action runs on.
                            if (weapon == 1 && actionType != 1 && actionType != 6 && actionType != 7 && (!player.crouching || actionType == 5)) {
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
                        updateUnits();
                        updateSprites();
                        updateEffects();
                        updateEnemies();
                        // Offsets are in 1/256 pixel. cameraX << 7 moves the layer at half the
                        // camera speed and wraps every layer width: cameraX 100 with scrollRangeX
                        // 240 gives -(12800 % 61440) = -12800, which is -50 pixels.
                        if (scrollRangeX > 0) {
                            // A non-zero speed makes the layer drift by itself, whatever the
                            // camera does.
                            if (backScrollSpeed == 0) {
                                backScrollX = -((GameCanvas.cameraX << 7) % (scrollRangeX << 8));
                            } else {
                                backScrollX += backScrollSpeed;
                                backScrollX = backScrollX % (scrollRangeX << 8);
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
                        // The shake stays on while tickCount has not passed shakeUntil.
                        if (shakeUntil >= GameCanvas.tickCount) {
                            shakeX = -nextRandomInt(shakeRange[0]);
                            shakeY = -nextRandomInt(shakeRange[0]);
                        }
                        // The level ends within half a screen of levelEndX. With a required count
                        // set, exactly that many living type 17 enemies must be present.
                        if (player.worldX >= levelEndX - (GameCanvas.screenWidth >> 1)) {
                            if (requiredCount != 0) {
                                int count = 0;
                                for (int index = 0; index < 8; index++) {
                                    if (enemies[index].alive && enemies[index].type == 17) {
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
                        frameUpdated = true;
                        // flashTimer counts down by one per frame and stops at 0.
                        if (0 != GameCanvas.flashTimer) {
                            GameCanvas.flashTimer--;
                        }
                        // Ending the -2 state here releases the camera for horizontal scrolling
                        // from the next frame on.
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
                // States 4 and 9 keep the world moving while timer 3 runs down. At 0, state 9 goes
                // to the result screen and state 4 to game over or a retry.
                case 4:
                case 9:
                    updateUnits();
                    updateSprites();
                    updateEffects();
                    updateEnemies();
                    player.advanceScript();
                    if (GameCanvas.timers[3] == 0) {
                        if (gameState != 9) {
                            if (gameState == 4) {
                                // Failing a level reverts score to its value at the level start.
                                score = savedScore;
                                if (GameCanvas.lives == 0) {
                                    GameCanvas.showGameOver();
                                    break;
                                }
                                GameCanvas.prepareRetry();
                                restartLevel();
                                return;
                            }
                            break;
                        }
                        // Timer 6 is reset because state 2 waits for it to pass 3000 before
                        // accepting key 16.
                        GameCanvas.timers[6] = 0;
                        scrollRangeX = 0;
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
}
