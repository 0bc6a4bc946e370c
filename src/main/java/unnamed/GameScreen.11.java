/*
 * Holds screen-wide static state for the community and scores feature. It draws a centred text
 * block, the soft key labels and the soft key image, and builds the binary POST header for HTTP
 * requests. openPostStream reads application properties through midlet and writes serviceLanguage,
 * so both must be set before a request. The caller owns the returned stream and can release it,
 * with its input stream and connection, through closeStreams. loadCommunity rebuilds the single
 * instance, reads the saved community into communityName and displayName, and then picks the next
 * state from whether a community was found.
 */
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

    private static final Integer HIGH_SCORES_TYPE;
    private static final Integer RECOMMEND_TYPE;
    private static final Integer ADD_SCORE_TYPE;

    public static final int[] collisionMasks;

    public static final int[] runDiagonalShotFrames;

    public static final byte[] soldierFireFrames;

    public static final byte[] soldierChargeStartFrames;

    private static GameScreen instance;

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

    /**
     * Source of the application properties read by openPostStream.
     */
    public static MIDlet midlet;

    /**
     * Width of buttonImage in pixels as drawScrollArrows uses it for centring and clipping; it
     * takes its half and quarter with shifts.
     */
    public static byte softKeyWidth;

    public static long repeatDeadline;

    /**
     * Language token written into each request header by openPostStream.
     */
    public static String serviceLanguage;

    public static byte softKeyHeight;

    /**
     * Community name, shortened for display.
     */
    public static String displayName;

    /**
     * String id that drawLabel passes to GameCanvas.getString for the left label; rightLabelId
     * does the same for the right label.
     */
    public static byte leftLabelId;

    /**
     * Full community name read by loadCommunity; displayName holds its shortened form.
     */
    public static String communityName;

    public static Image buttonImage;

    public static byte rightLabelId;

    /**
     * Draws the text lines centred and underlines them.
     */
    private static void drawLines(Graphics g) {
        // newY moves down one font height plus two pixels per line and newX tracks the widest
        // line, so after the loop newY sits just below the last line and newX is the underline
        // length.
        int newY = linesTop;
        int newX = 0;
        for (int i = 0; i < textLines.length; ++i) {
            GameCanvas.drawString(g, textLines[i], centerX, newY);
            int newWidth = GameCanvas.stringWidth(textLines[i]);
            if (newWidth > newX) {
                newX = newWidth;
            }
            newY += GameCanvas.fontHeight + 2;
        }
        if (textLines.length > 0) {
            // Centres the underline on centerX: with centerX 88 and a widest line of 60 pixels,
            // newLeft is 88 - 30 - 1 = 57 and the lines run from 57 to 117. An empty array draws
            // nothing and gets no underline.
            int newLeft = centerX - (newX >> 1) - 1;
            GameCanvas.setClipRect(g, 0, newY, GameCanvas.screenWidth, newY + 3);
            // Draws a coloured line with a black line one pixel below it.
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
    private static void drawScrollArrows(Graphics g, boolean buttonCode, boolean state) {
        // (screenWidth - softKeyWidth) >> 1 centres the whole image, and y leaves a two-pixel gap
        // above the bottom edge.
        int leftX = GameCanvas.screenWidth - softKeyWidth >> 1;
        int y = GameCanvas.screenHeight - (softKeyHeight + 2);
        // With both flags set, the whole image is clipped and drawn centred.
        if (state && buttonCode) {
            GameCanvas.setClipRect(g, leftX, y, softKeyWidth, softKeyHeight);
        } else if (!state) {
            // With only buttonCode set, the clip is a centred window half the image wide, and the
            // image is shifted left by half its width so only its right half shows. With
            // screenWidth 176 and softKeyWidth 40, the clip starts at 78 with width 20 and the
            // image starts at 58.
            if (buttonCode) {
                int clipX = (GameCanvas.screenWidth >> 1) - (softKeyWidth >> 2);
                GameCanvas.setClipRect(g, clipX, y, softKeyWidth >> 1, softKeyHeight);
                leftX = clipX - (softKeyWidth >> 1);
            }
        } else {
            // With only state set, the same window is clipped and the image starts at its left
            // edge, so only the left half shows.
            leftX = (GameCanvas.screenWidth >> 1) - (softKeyWidth >> 2);
            GameCanvas.setClipRect(g, leftX, y, softKeyWidth >> 1, softKeyHeight);
        }
        // With both flags false nothing is drawn and the clip is left unchanged.
        if (state || buttonCode) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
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
            // The coordinates subtract the current translation, so the label lands at fixed screen
            // positions whatever translate the caller has applied.
            y = GameCanvas.getFooterY() - g.getTranslateY() - 0;
            x = 2 - g.getTranslateX();
            byte code;
            if (!left) {
                code = rightLabelId;
            } else {
                code = leftLabelId;
            }
            // The right label is right-aligned to the screen edge by its string width; the left
            // label starts two pixels in.
            if (!left) {
                x = GameCanvas.screenWidth - GameCanvas.stringWidth(GameCanvas.getString(code)) - g.getTranslateX() - 0;
            }
            str = GameCanvas.getString(code);
        }
        GameCanvas.drawStringLeft(g, str, x, y);
    }

    /**
     * Closes output, then input, then the connection, skipping nulls and swallowing each
     * IOException so that a failure on one does not stop the others from closing.
     */
    public static void closeStreams(DataInputStream input, DataOutputStream output, HttpConnection connection) {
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
            // When UNITYUSERTAG is set, its value names the property that holds the user id;
            // otherwise UNITYUSERID is used.
            if (midlet.getAppProperty("UNITYUSERTAG") != null) {
                id = midlet.getAppProperty("UNITYUSERTAG").trim();
            } else {
                id = "UNITYUSERID";
            }
            // The header is written in this order: 90001, user id, device id, game id, language,
            // 0, then the request code. A missing user id or a non-numeric device id throws and
            // reaches rethrow.
            output.writeInt(90001);
            output.writeUTF(midlet.getAppProperty(id).trim());
            output.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            int newGameCode;
            // Unlike the device id, a missing or unparsable game id is sent as -1.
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
            // writeUTF throws NullPointerException when serviceLanguage is null, so the token must be
            // set before any request.
            output.writeUTF(serviceLanguage);
            output.writeInt(0);
            output.writeInt(code);
            return output;
        } catch (Throwable thrown) {
            // Any failure, including runtime exceptions from missing properties, is passed to
            // rethrow and whatever it returns is thrown, so no stream is returned on error.
            throw rethrow(thrown);
        }
    }

    /**
     * Recreates the instance, loads the current user's community from the
     * RecordStore and then moves to the next state.
     */
    public static void loadCommunity() {
        // Drops any existing instance and requests garbage collection before building a new one
        // from GameCanvas.midlet and GameCanvas.languageCode, so each call starts with a fresh
        // instance.
        if (instance != null) {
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
            // false means the store is not created when absent; that failure is swallowed below
            // and community stays null.
            record = RecordStore.openRecordStore("communityData", false);
            if (record != null) {
                stream = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));

                // Record 1 begins with a flag telling whether a UTF community name follows.
                if (stream.readBoolean()) {
                    community = stream.readUTF();
                }
            }
        } catch (Throwable e) {
        } finally {
            // Errors while closing are ignored, so they cannot change the state chosen below.
            try {
                if (stream != null) {
                    stream.close();
                }
                record.closeRecordStore();
            } catch (Exception e) {
            }
        }
        int nextState;
        // No saved name, a read failure or the value "-1" all lead to state 500; a saved name
        // leads to 504.
        if (community == null || community.equals("-1")) {
            nextState = 500;
        } else {
            communityName = community;
            displayName = communityName;
            // A name over ten characters keeps its first ten plus "...", so a 17-character name
            // becomes 13 characters long.
            if (displayName.length() > 10) {
                displayName = displayName.substring(0, 10) + "...";
            }
            nextState = 504;
        }
        enterState(nextState);
    }
}
