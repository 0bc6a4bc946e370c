package unnamed;

public final class GameScreen implements Runnable {

    private static final Integer BLACK;

    private static final Integer ACTIVE_COLOR;

    public static final byte[] ANGLE_TABLE;

    public static final int MAX_FALL_SPEED;

    public static final int blockWidth;

    public static final int VERTICAL_ACCEL;

    public static final int MAX_BOUNCE_SPEED;

    public static final int BOUNCE_SPEED_X;

    public static final int MAX_FLOAT_SPEED;

    private static Sprite[] activeSprites;

    private static Sprite[] bulletSprites;

    private static int groundLevel2;

    public static Sprite player;

    // Moves every visible effect sprite, handles terrain hits and drops sprites that leave the screen.
    private static void updateSprites()
    {
        // Walks the six effect slots from last to first, so activeSprites must hold at least six
        // entries.
        for (int index = 6; index != 0;)
        {
            index--;
            int addDelta = 1;
            Sprite sprite = activeSprites[index];
            if (!sprite.visible)
                continue;
            sprite.advanceScript();
            int x = sprite.getX();
            int y = sprite.getY();
            int centerX = x + sprite.getFrameWidth() / 2;
            int centerY = y + sprite.getFrameHeight() / 2;
            int checkTerrain = 1;
            switch (sprite.script)
            {
            case 3: // '\003'
            case 4: // '\004'
            case 8: // '\b'
            case 18: // '\022'
            case 23: // '\027'
                checkTerrain = 0;
                break;
            }
            if (checkTerrain != 0)
            {
                // A centre just above the top edge, from -1 to -9, is read as row 0 so the tile
                // lookup stays in range.
                if (centerY < 0 && centerY > -10)
                    centerY = 0;
                int tileFlags = getTileFlags(centerX, centerY);
                // A tile with flag 0x4000, or a centre below groundLevel2 once the checkpoint
                // offset is added, ends the sprite. Its movement and spawning below still run this
                // tick.
                if (tileFlags != 0 && (tileFlags & 0x4000) != 0 || centerY + GameCanvas.checkpoint > groundLevel2)
                {
                    sprite.active = false;
                    switch (sprite.script)
                    {
                    default:
                        break;

                    case 2: // '\002'
                    case 25: // '\031'
                    case 13: // '\r'
                    case 14: // '\016'
                    case 15: // '\017'
                    case 19: // '\023'
                        // Only these scripts leave a slot-0 effect where they hit.
                        allocateSprite(0, x, y, true);
                        break;
                    }
                }
            }
            switch (sprite.script)
            {
            case 2: // '\002'
                sprite.advanceScript();
                sprite.stepCount++;
                // Speeds up along its current direction for two ticks
                if (sprite.stepCount > 3 && sprite.stepCount < 6)
                {
                    if (sprite.velocity[0] == 0)
                    {
                        if (sprite.velocity[1] > 0)
                            sprite.velocity[1] += VERTICAL_ACCEL / 2;
                        else
                            sprite.velocity[1] -= VERTICAL_ACCEL / 2;
                    } else
                    if (sprite.flipped)
                        sprite.velocity[0] -= blockWidth / 2;
                    else
                        sprite.velocity[0] += blockWidth / 2;
                }
                break;

            case 3: // '\003'
                sprite.setSlot(15);
                sprite.advanceScript();
                if (sprite.scriptId == -1)
                    sprite.active = false;
                break;

            case 4: // '\004'
            case 18: // '\022'
            case 23: // '\027'
                sprite.elapsed++;
                // Timed scripts do not move. Clearing addDelta skips the shared velocity step.
                addDelta = 0;
                sprite.lifetime--;
                if (sprite.lifetime <= 0)
                    sprite.active = false;
                break;

            case 8: // '\b'
                sprite.advanceScript();
                int currentY = sprite.getY();
                int flagsAbove = getTileFlags(x, currentY - 10);
                // Bounces once on the ground and bursts on the next landing
                if (currentY + GameCanvas.checkpoint >= groundLevel2)
                    if (sprite.velocity[1] > 0 && sprite.stepCount > 0)
                    {
                        allocateSprite(0, sprite.getX(), sprite.getY(), true);
                        sprite.active = false;
                    } else
                    {
                        // The first landing sends it up at twice deltaMs in fixed point. It is
                        // also lifted deltaMs above groundLevel2 so the next tick does not land
                        // again at once.
                        sprite.velocity[1] = -(GameCanvas.toFixed(GameCanvas.deltaMs) << 1);
                        sprite.posY = GameCanvas.toFixed(groundLevel2 - GameCanvas.deltaMs);
                        sprite.stepCount++;
                        if (sprite.flipped)
                            sprite.velocity[0] = (-BOUNCE_SPEED_X * 2) / 3;
                        else
                            sprite.velocity[0] = (BOUNCE_SPEED_X * 2) / 3;
                    }
                else
                if ((flagsAbove & 0x1000) != 0 && sprite.velocity[0] != 0)
                {
                    allocateSprite(0, sprite.getX(), sprite.getY(), true);
                    sprite.active = false;
                }
                // Gravity adds 7680 per tick, capped at MAX_BOUNCE_SPEED.
                sprite.velocity[1] += 7680;
                if (sprite.velocity[1] > MAX_BOUNCE_SPEED)
                    sprite.velocity[1] = MAX_BOUNCE_SPEED;
                // Friction pulls horizontal speed toward zero by BOUNCE_SPEED_X >> 4 per tick and
                // clamps at zero so the direction never reverses.
                if (sprite.velocity[0] > 0)
                {
                    sprite.velocity[0] -= BOUNCE_SPEED_X >> 4;
                    if (sprite.velocity[0] < 0)
                        sprite.velocity[0] = 0;
                } else
                if (sprite.velocity[0] < 0)
                {
                    sprite.velocity[0] += BOUNCE_SPEED_X >> 4;
                    if (sprite.velocity[0] > 0)
                        sprite.velocity[0] = 0;
                }
                break;

            case 9: // '\t'
                sprite.advanceScript();
                sprite.velocity[1] += 7680;
                if (sprite.velocity[1] > MAX_FALL_SPEED)
                    sprite.velocity[1] = MAX_FALL_SPEED;
                // Bursts within 20 pixels of the bottom edge, but only while falling.
                if (y >= GameCanvas.screenHeight - 20 && sprite.velocity[1] > 0)
                {
                    allocateSprite(0, x, y, false);
                    sprite.active = false;
                }
                break;

            case 15: // '\017'
                if (findCollision(sprite, 1) != -1)
                {
                    allocateSprite(0, x, y, true);
                    sprite.active = false;
                }
                // Steers toward the player's current height; flipped then follows the resulting
                // horizontal direction.
                resolveCollision(sprite, sprite.acc[0], player.posY - player.getFrameHeight(), true, true, true);
                sprite.flipped = sprite.velocity[0] > 0 ? true : false;
                addDelta = 0;
                break;

            case 20: // '\024'
                sprite.advanceScript();
                sprite.velocity[1] += 5120;
                if (sprite.velocity[1] > MAX_FALL_SPEED)
                    sprite.velocity[1] = MAX_FALL_SPEED;
                int hit = getTriggerIndex(sprite);
                if (hit != -1)
                {
                    // The burst is centred on x and raised by the full height of bulletSprites[0].
                    allocateSprite(0, x - bulletSprites[0].getMaxWidth() / 2, y - bulletSprites[0].getMaxHeight(), false);
                    sprite.active = false;
                }
                break;

            case 21: // '\025'
                // Vertical speed grows along the stored direction and flips it when it drops below zero
                sprite.velocity[1] += (GameCanvas.smoothedDelta / 3) * sprite.direction[1];
                if (sprite.velocity[1] >= 0)
                {
                    if (sprite.velocity[1] > MAX_FLOAT_SPEED)
                        sprite.velocity[1] = MAX_FLOAT_SPEED;
                } else
                {
                    sprite.velocity[1] = 0;
                    sprite.direction[1] = (byte) -sprite.direction[1];
                }
                // Script 21 moves itself. velocity[1] is a magnitude and direction[1] gives its
                // sign, so the shared step is turned off to avoid moving twice.
                sprite.posX += sprite.velocity[0];
                sprite.posY += sprite.velocity[1] * sprite.direction[1];
                addDelta = 0;
                int overlap = getTriggerIndex(sprite);
                if (overlap != -1)
                {
                    sprite.direction[1] = (byte) -sprite.direction[1];
                    // On contact the direction reverses and posY is pulled back by the value
                    // getTriggerIndex returned.
                    sprite.posY -= overlap;
                }
                break;

            case 25: // '\031'
                sprite.velocity[1] += GameCanvas.smoothedDelta / 3;
                if (sprite.velocity[1] > MAX_FLOAT_SPEED)
                    sprite.velocity[1] = MAX_FLOAT_SPEED;
                addDelta = 0;
                sprite.posX += sprite.velocity[0];
                sprite.posY += sprite.velocity[1];
                if (getTriggerIndex(sprite) != -1)
                    sprite.active = false;
                break;
            }
            if (addDelta != 0)
            {
                sprite.posX += sprite.velocity[0];
                sprite.posY += sprite.velocity[1];
                // Sprites with hasFrame also drift down by deltaMs in fixed point each tick.
                if (sprite.hasFrame)
                    sprite.posY += GameCanvas.toFixed(GameCanvas.deltaMs);
            }
            // Script 23 is never culled at the screen edge and ends only when its lifetime runs
            // out.
            if (sprite.script == 23)
                continue;
            x = sprite.getX();
            y = sprite.getY();
            // A sprite is dropped only once it lies a full frame size beyond an edge, so partly
            // visible sprites keep drawing.
            if (x < -sprite.getFrameWidth() || x > GameCanvas.screenWidth + sprite.getFrameWidth() || y < -sprite.getFrameHeight() || y > GameCanvas.screenHeight + sprite.getFrameHeight())
                sprite.active = false;
        }

    }
}
