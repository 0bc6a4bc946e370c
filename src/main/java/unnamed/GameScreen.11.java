package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Runnable {

    private static final Integer ZERO_TILE;
    private static final Integer NO_VALUE;
    private static final Integer ACTIVE_COLOR;

    /**
     * Frame lists per sprite type; the first entry is the starting frame.
     */
    public static final byte[][] animationData;

    public static final int[] collisionMasks;

    public static final int[] indexTable;

    public static final byte[] KEY_MAP;

    public static final byte[] LABEL_DATA;

    private static GameScreen instance;

    private static Sprite[] activeSprites;

    private static byte[] buffer;

    private static Sprite[] bonusSprites;

    /**
     * Lines of text drawn by drawLines.
     */
    private static String[] textLines;

    /**
     * Horizontal centre of the text lines.
     */
    private static int centerX;

    /**
     * Top of the first text line.
     */
    private static int linesTop;

    public static MIDlet midlet;

    public static byte softKeyWidth;

    public static Sprite player;

    public static long repeatDeadline;

    public static String sessionToken;

    public static Sprite[] enemies;

    public static byte softKeyHeight;

    /**
     * Community name, shortened for display.
     */
    public static String displayName;

    public static byte leftLabelId;

    public static String communityName;

    public static Image buttonImage;

    public static byte rightLabelId;

    /**
     * Whether the tiles one step to the side of the sprite (left when dir is
     * true) carry no 0x1000 flag.
     */
    private static boolean isPassable(Sprite sprite, boolean dir) {
        // Two points 10 to the side are probed: one 10 above the sprite's y and one just above it.
        // At (50, 100) moving left they are (40, 90) and (40, 99).
        int predictY = sprite.getY() - 10;
        int predictY2 = sprite.getY() - 1;
        int predictX = sprite.getX() + (dir ? -10 : 10);
        return (getTileFlags(predictX, predictY) & 4096) == 0 && (getTileFlags(predictX, predictY2) & 4096) == 0;
    }

    /**
     * While the player's flag is set, keeps it set and returns false if the
     * tiles above the player are blocked; otherwise clears it.
     */
    private static boolean checkFloor() {
        if (player.finished) {
            // This probes 10 above y, 5 to each side of x. A 0x2000 or 0x1000 flag at either point
            // blocks.
            int leftX = player.getY() - 10;
            int value1 = player.getX() - 5;
            int value2 = getTileFlags(value1, leftX);
            int gapIndex = getTileFlags(value1 + 10, leftX);
            if ((value2 & 8192) != 0 || (value2 & 4096) != 0) {
                player.finished = true;
                return false;
            } else if ((gapIndex & 8192) != 0 || (gapIndex & 4096) != 0) {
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
    private static int getCollisionIndex() {
        // This probes under both edges, 5 to either side of the sprite's x.
        int newX = player.getX() - 5;
        int newY = player.getY();
        int flag1 = getTileFlags(newX, newY) & 32768;
        int flag2 = getTileFlags(newX + 10, newY);
        if (flag1 != 0 || (flag2 & 32768) != 0) {
            int result = GameCanvas.checkpoint;
            // The checkpoint offset aligns y with 10-pixel rows: y 123 with checkpoint 4 gives 7.
            // The sum must not be negative, since % would then give 0 to -9 and -1 already means
            // no hit.
            return (newY + result) % 10;
        }
        return -1;
    }

    /**
     * Returns the sprite's offset within its tile row if it stands on a tile
     * flagged 0x8000, otherwise -1.
     */
    private static int getTriggerIndex(Sprite sprite) {
        // This follows the same rule as getCollisionIndex, but for any sprite.
        int newX = sprite.getX() - 5;
        int newY = sprite.getY();
        int flag1 = getTileFlags(newX, newY);
        int flag2 = getTileFlags(newX + 10, newY);
        if ((flag1 != 0 && (flag1 & 32768) != 0) || (flag2 != 0 && (flag2 & 32768) != 0)) {
            int result = GameCanvas.checkpoint;
            return (newY + result) % 10;
        }
        return -1;
    }

    /**
     * Adds step times the frame-scaled code to field[index] and clamps the
     * result to max * step (or to 0 when it crosses zero against the code).
     */
    private static void applyDelta(int[] field, int max, int code, byte step, int index) {
        // The change is step times the code scaled by the frame time, so a step of 0 adds nothing
        // and the early return leaves the field unchanged.
        field[index] += step * GameCanvas.mulFixed(code, GameCanvas.frameDelta);
        // With step 1 and max 20, a field of 18 plus a scaled change of 5 gives 23, which is
        // clamped to 20. With step -1 the cap is -20.
        int threshold = max * step;
        if (step >= 0) {
            if (step <= 0) {
                return;
            }
            // A negative code slows the value down. Once the value passes zero it is held at 0 and
            // does not reverse.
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
        int dx;
        // Differences of up to 15 count as aligned: x 100 gives 0 with target 110 and 1 with
        // target 120.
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
        // The codes are 0 for dy -1 alone, 1 for dy -1 with horizontal motion, 2 for dy 0, 3 for
        // dy 1 with horizontal motion and 4 for dy 1 alone.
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
    private static int spawnSprite(int spriteType, int spriteCode, int posX, int posY) {
        // Only slots 1 and 0 are tried, in that order. -1 means both are visible.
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
            sprite.cycle = player.getY() - 32;
            sprite.tick = spriteType;
            sprite.step = spriteCode;
            sprite.paused = false;
            sprite.setScript(spriteType, animationData[spriteType], animationData[spriteType].length, true);
            sprite.frame = animationData[spriteType][0];
            sprite.setX(posX);
            sprite.setY(posY);
            sprite.hasFrame = false;
        }
        return index;
    }

    /**
     * Draws the text lines centred and underlines them.
     */
    private static void drawLines(Graphics g) {
        // newX holds the widest line so far, and the underline spans that width.
        int newY = linesTop;
        int newX = 0;
        for (int i = 0; i < textLines.length; ++i) {
            GameCanvas.drawString(g, textLines[i], centerX, newY);
            int newWidth = GameCanvas.stringWidth(textLines[i]);
            if (newWidth > newX) {
                newX = newWidth;
            }
            // Lines are spaced by the font height plus 2, so after the loop newY is just below the
            // last line, where the underline goes.
            newY += GameCanvas.fontHeight + 2;
        }
        if (textLines.length > 0) {
            int newLeft = centerX - (newX >> 1) - 1;
            GameCanvas.setClipRect(g, 0, newY, GameCanvas.screenWidth, newY + 3);
            g.setColor(16759586);
            g.drawLine(newLeft, newY, newLeft + newX, newY);
            g.setColor(0);
            g.drawLine(newLeft, newY + 1, newLeft + newX, newY + 1);
        }
    }

    /**
     * Draws the soft key image at the bottom of the screen, clipped to the
     * part selected by the two flags.
     */
    private static void drawSoftKey(Graphics g, boolean buttonCode, boolean state) {
        // The subtraction binds before the shift, so this is (screenWidth - softKeyWidth) / 2. A
        // 40-wide key on a 176-wide screen starts at 68.
        int leftX = GameCanvas.screenWidth - softKeyWidth >> 1;
        int y = GameCanvas.screenHeight - (softKeyHeight + 2);
        // With both flags set the whole image is drawn. With only buttonCode set its right half is
        // drawn, with only state set its left half, and with neither nothing is drawn.
        if (state && buttonCode) {
            GameCanvas.setClipRect(g, leftX, y, softKeyWidth, softKeyHeight);
        } else if (!state) {
            if (buttonCode) {
                // The clip is half the key wide and centred. With 176 and 40 it starts at 78 and
                // is 20 wide, and the image is drawn from 58 so that its right half falls inside.
                int clipX = (GameCanvas.screenWidth >> 1) - (softKeyWidth >> 2);
                GameCanvas.setClipRect(g, clipX, y, softKeyWidth >> 1, softKeyHeight);
                leftX = clipX - (softKeyWidth >> 1);
            }
        } else {
            leftX = (GameCanvas.screenWidth >> 1) - (softKeyWidth >> 2);
            GameCanvas.setClipRect(g, leftX, y, softKeyWidth >> 1, softKeyHeight);
        }
        if (state || buttonCode) {
            // 20 is Graphics.TOP | Graphics.LEFT, so (leftX, y) is the image's top-left corner.
            g.drawImage(buttonImage, leftX, y, 20);
        }
    }

    /**
     * Draws the left soft key label if left is true, otherwise the right one.
     */
    public static void drawLabel(Graphics g, boolean left) {
        int x;
        int y;
        String str;
        if (0 != 0) {
            if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
                byte code;
                if (left) {
                    code = leftLabelId;
                } else {
                    code = rightLabelId;
                }
                int newWidth = GameCanvas.stringWidth(GameCanvas.getString(code));
                x = GameCanvas.screenWidth - 2 - g.getTranslateX() - newWidth;
                y = GameCanvas.getFooterY() - g.getTranslateY();
                if (!left) {
                    y = g.getTranslateY() + 2;
                }
                y -= 2;
                str = GameCanvas.getString(code);
            } else {
                y = GameCanvas.getFooterY() - g.getTranslateY();
                x = 2 - g.getTranslateX();
                byte newText;
                if (!left) {
                    newText = rightLabelId;
                } else {
                    newText = leftLabelId;
                }
                if (!left) {
                    x = GameCanvas.screenWidth - 0 - GameCanvas.stringWidth(GameCanvas.getString(newText)) - g.getTranslateX();
                }
                y -= 2;
                str = GameCanvas.getString(newText);
            }
        } else {
            y = GameCanvas.getFooterY() - g.getTranslateY() - 0;
            // The current translation is subtracted so the label lands at the same screen position
            // however g is translated. The left label sits 2 in from the left edge and the right
            // one is flush with the right edge.
            x = 2 - g.getTranslateX();
            byte code;
            if (!left) {
                code = rightLabelId;
            } else {
                code = leftLabelId;
            }
            if (!left) {
                x = GameCanvas.screenWidth - GameCanvas.stringWidth(GameCanvas.getString(code)) - g.getTranslateX() - 0;
            }
            str = GameCanvas.getString(code);
        }
        GameCanvas.drawStringLeft(g, str, x, y);
    }

    /**
     * Moves the enemy at index by distance to the left or right if the way is
     * passable (and, when multiplier is set, the target spot is free).
     */
    private static boolean moveSprite(int index, boolean left, boolean multiplier, int distance) {
        Sprite sprite = enemies[index];
        boolean valid = isPassable(sprite, left);
        // The distance is negated for left. flipped follows the direction only when the move
        // happens.
        int newDistance = distance * (left ? -1 : 1);
        if (valid && multiplier && !isFreeAt(sprite.getX() + newDistance, sprite.getY())) {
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
    private static void resolveCollision(Sprite sprite, int newX, int newY, boolean isOutside, boolean fromCenter, boolean applyRepulsion) {
        int originalX;
        // With applyRepulsion the position is fixed point, so it is converted for the comparison
        // and the fixed-point velocity is added to it as is. Otherwise the velocity is converted
        // to whole units before it is added.
        if (!applyRepulsion) {
            originalX = sprite.posX;
        } else {
            originalX = GameCanvas.fromFixed(sprite.posX);
        }
        int originalY;
        if (!applyRepulsion) {
            originalY = sprite.posY;
        } else {
            originalY = GameCanvas.fromFixed(sprite.posY);
        }
        if (isOutside) {
            // A direction of 0 makes every applyDelta call below a no-op, so the velocity from
            // earlier frames keeps moving the sprite.
            sprite.tagTimes[0] = 0;
            if (originalX < newX) {
                sprite.tagTimes[0] = 1;
                // The tags acceleration is applied only while the velocity is not already at least
                // 1 towards the target.
                if (sprite.bounds[0] < 1) {
                    applyDelta(sprite.bounds, sprite.hitBoxes[0], sprite.tags[0], sprite.tagTimes[0], 0);
                }
            } else if (originalX > newX) {
                sprite.tagTimes[0] = -1;
                if (sprite.bounds[0] > -1) {
                    applyDelta(sprite.bounds, sprite.hitBoxes[0], sprite.tags[0], sprite.tagTimes[0], 0);
                }
            }
            applyDelta(sprite.bounds, sprite.hitBoxes[0], sprite.attachments[0], sprite.tagTimes[0], 0);
            sprite.posX += applyRepulsion ? sprite.bounds[0] : GameCanvas.fromFixed(sprite.bounds[0]);
        }
        if (fromCenter) {
            sprite.tagTimes[1] = 0;
            if (originalY < newY) {
                sprite.tagTimes[1] = 1;
                if (sprite.bounds[1] > 1) {
                    applyDelta(sprite.bounds, sprite.hitBoxes[1], sprite.tags[1], sprite.tagTimes[1], 1);
                }
            } else if (originalY > newY) {
                sprite.tagTimes[1] = -1;
                if (sprite.bounds[1] < -1) {
                    applyDelta(sprite.bounds, sprite.hitBoxes[1], sprite.tags[1], sprite.tagTimes[1], 1);
                }
            }
            applyDelta(sprite.bounds, sprite.hitBoxes[1], sprite.attachments[1], sprite.tagTimes[1], 1);
            sprite.posY += applyRepulsion ? sprite.bounds[1] : GameCanvas.fromFixed(sprite.bounds[1]);
        }
    }

    /**
     * Finds an active sprite of the opposing side that overlaps the given one,
     * applies the hit and returns its index, or -1.
     */
    private static int findCollision(Sprite activeSprite, int direction) {
        // The scan runs from index 5 down to 0 and stops at the first overlapping sprite that
        // passes the side check, so at most one hit is applied per call.
        for (int i = 6; i != 0; ) {
            --i;
            Sprite sprite = activeSprites[i];
            if (sprite != activeSprite && sprite.visible && sprite.active) {
                int result = overlapIndex(sprite, activeSprite);
                if (result != -1) {
                    // originX keeps the index of activeSprite's box that was touched.
                    sprite.originX = result;
                    // Direction 0 hits only sprites whose step is 1, and direction 1 only those
                    // whose step is 0. Any other pairing is skipped and the scan goes on.
                    if ((direction != 0 || sprite.step != 1)
                            && (direction != 1 || sprite.step != 0)) {
                        continue;
                    }
                    // Types 4, 5, 18 and 23 stay active after a hit. Types 3 and 8 set phase 1 on
                    // a type-0 hitter, and type 8 is also deactivated.
                    switch (sprite.tick) {
                        case 3: {
                            if (activeSprite.tick == 0) {
                                activeSprite.phase = 1;
                            }
                            break;
                        }
                        case 4:
                        case 5:
                        case 18:
                        case 23: {
                            break;
                        }
                        case 8: {
                            sprite.active = false;
                            if (activeSprite.tick == 0) {
                                activeSprite.phase = 1;
                            }
                            break;
                        }
                        default: {
                            if (direction != 3) {
                                sprite.active = false;
                            }
                            break;
                        }
                    }
                    // These types leave a type-0 sprite at their position when hit.
                    switch (sprite.tick) {
                        case 2:
                        case 8:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                        case 25: {
                            allocateSprite(0, sprite.getX(), sprite.getY(), true);
                            break;
                        }
                        case 9:
                        case 20:
                        case 22: {
                            allocateSprite(0, sprite.getX(), sprite.getY(), true);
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
            // This takes the union of all boxes of the current frame after the trial step. The
            // compute methods read the current X, which is why the player is moved first.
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
            // Only visible type-6 enemies in the first eight slots can block the step.
            int i = 8;
            while (i != 0) {
                Sprite sprite = enemies[--i];
                if (sprite != null && sprite.visible && sprite.tick == 6) {
                    int trapStart = 9999;
                    int trapEnd = 0;
                    int top = 9999;
                    int bottom = 0;
                    for (int space = 0; space < sprite.frameOffsets.length; ++space) {
                        int trapLeft = sprite.computeLeft(space, sprite.frame);
                        if (trapLeft < trapStart) {
                            trapStart = trapLeft;
                        }
                        int trapRight = sprite.computeRight(space, sprite.frame);
                        if (trapRight > trapEnd) {
                            trapEnd = trapRight;
                        }
                        int trapTop = sprite.computeTop(space, sprite.frame);
                        if (trapTop < top) {
                            top = trapTop;
                        }
                        int trapBottom = sprite.computeBottom(space, sprite.frame);
                        if (trapBottom > bottom) {
                            bottom = trapBottom;
                        }
                    }
                    if (start <= trapEnd && end >= trapStart && playerTop <= bottom && playerBottom >= top) {
                        // Already overlapping before the step: the step is not blocked by it
                        int diff = player.getX() - originalX;
                        if (start - diff <= trapEnd && end - diff >= trapStart && playerTop <= bottom && playerBottom >= top) {
                            continue;
                        }
                        // X must be restored on every return path, because the shift is only a
                        // trial.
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
        // A sprite without frameOffsets is treated as having a single box.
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
            // s2's boxes are tried from the last down, so for a given s1 box the highest matching
            // index is returned.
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

    public static void closeStreams(DataInputStream input, DataOutputStream output, HttpConnection connection) {
        // Each close is tried on its own and its IOException is ignored, so one failing close
        // never stops the others. Any argument may be null.
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Prepares a POST request and writes the request header built from the
     * application properties; returns the open output stream.
     */
    public static DataOutputStream openPostStream(HttpConnection conn, int code) {
        try {
            String contentType;
            conn.setRequestMethod("POST");
            contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if (contentType != null) {
                contentType = contentType.trim();
                if ("NONE".equals(contentType)) {
                    contentType = null;
                }
            } else {
                contentType = "*/*";
            }
            if (contentType != null) {
                conn.setRequestProperty("content-type", contentType);
            }
            conn.setRequestProperty("accept", "*/*");
            DataOutputStream output = new DataOutputStream(conn.openOutputStream());
            String id;
            // UNITYUSERTAG names the property that holds the user id. Without it, the property
            // UNITYUSERID is read.
            if (midlet.getAppProperty("UNITYUSERTAG") != null) {
                id = midlet.getAppProperty("UNITYUSERTAG").trim();
            } else {
                id = "UNITYUSERID";
            }
            // The order and types of these writes form the request header: int, UTF user id, int
            // device id, int game id, UTF token, int 0, int code. A reader must take them in the
            // same order.
            output.writeInt(90001);
            // A missing user id or device id property, or a device id that is not a number, throws
            // and is passed to rethrow. Only the game id falls back to -1.
            output.writeUTF(midlet.getAppProperty(id).trim());
            output.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            int newGameCode;
            try {
                String newGameID = midlet.getAppProperty("UNITYGAMEID");
                if (newGameID != null) {
                    newGameCode = Integer.parseInt(newGameID.trim());
                } else {
                    newGameCode = -1;
                }
            } catch (Exception e) {
                newGameCode = -1;
            }
            output.writeInt(newGameCode);
            // writeUTF throws NullPointerException when sessionToken is null, so the token must be
            // set before any request.
            output.writeUTF(sessionToken);
            output.writeInt(0);
            output.writeInt(code);
            // The caller owns the returned stream and the connection and should close them, for
            // example with closeStreams.
            return output;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Recreates the instance, loads the current user's community from the
     * RecordStore and then moves to the next state.
     */
    public static void loadCommunity() {
        if (instance != null) {
            // The old instance is released and collection is requested before the new one is
            // built.
            instance = null;
            System.gc();
        }
        if (instance == null) {
            instance = new GameScreen(GameCanvas.midlet, GameCanvas.languageCode);
        }
        RecordStore record = null;
        DataInputStream stream = null;
        String community = null;
        try {
            // The store is not created here. If it is missing, the exception is swallowed and no
            // community is loaded.
            record = RecordStore.openRecordStore("communityData", false);
            if (record != null) {
                // Record 1 holds a boolean saying whether a name follows, then the name in UTF.
                ByteArrayInputStream bytestream = new ByteArrayInputStream(record.getRecord(1));
                stream = new DataInputStream(bytestream);
                if (stream.readBoolean()) {
                    community = stream.readUTF();
                }
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                record.closeRecordStore();
            } catch (Exception e) {
            }
        }
        int nextState;
        // No stored name, or the name "-1", leads to state 500, and a name leads to 504.
        if (community == null || community.equals("-1")) {
            nextState = 500;
        } else {
            communityName = community;
            displayName = communityName;
            // Names over 10 characters keep the first 10 and gain "...", so a 12-character name
            // shows as 13.
            if (displayName.length() > 10) {
                displayName = displayName.substring(0, 10) + "...";
            }
            nextState = 504;
        }
        enterState(nextState);
    }
}
