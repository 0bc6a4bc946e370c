/*
 * Draws four kinds of menu screen (a one- or two-field text entry form, a highlighted item list, a
 * scrolling text page and a numbered name-and-score table) and turns multi-tap key presses into
 * characters for the text fields. Each draw method first draws the header lines, footer lines and
 * the two soft-key labels when they are set, then lays out its content from shared static state
 * such as contentTop, contentBottom, contentX, contentWidth and the first visible index.
 * handleTextInput edits the buffer it is given and keeps textLength, caretPos, charCycleIndex and
 * repeatDeadline in step, and drawInputFields reads caretPos and blinkOn to place the cursor.
 * textAtEnd, lastShownItem and finished are written while drawing, so they reflect the frame drawn
 * last.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable {
    private static final Integer SET_NICKNAME_TYPE;
    private static final Integer USER_STATS_TYPE;
    private static final Integer ADD_SCORE_TYPE;
    public static final char[] charTable;
    public static final byte[] soldierFireFrames;
    public static final byte[] soldierChargeStartFrames;
    public static final byte[] soldierChargeFrames;
    public static final byte[] prisonerWaitFrames;
    public static final byte[] aimShotOffsetY;
    public static final byte[] altThrownShotFrames;
    /**
     * Index of the first entry of pageLines that drawTextList considers; lines before it are never
     * drawn.
     */
    private static short firstVisibleItem;
    private static String[] inputLabels;
    private static String[] itemTextLines;
    private static String[] headerLines;
    private static String[] pageLines;
    private static String[] footerLines;
    private static boolean textAtEnd;
    private static boolean finished;
    private static boolean centerText;
    private static boolean altCharSet;
    private static int[] indexMap;
    private static int menuItemCount;
    private static int scoreRowCount;
    private static int contentWidth;
    private static int contentX;
    private static int lastShownItem;
    private static int countdown;
    private static int centerX;
    private static int visibleLineCount;
    private static int contentTop;
    private static int contentBottom;
    /**
     * Written by handleTextInput: one second ahead after a character from a key with several
     * characters, 0 when the key has only one character or the second field is active, and -1
     * after a delete.
     */
    public static long repeatDeadline;
    public static StringBuffer editBuffer;
    public static StringBuffer inputBuffer;
    public static byte leftKeyLabel;
    public static byte rightKeyLabel;
    public static int[] itemScores;
    public static String[] itemTexts;
    /**
     * Changes both which field shows the cursor in drawInputFields and how handleTextInput picks a
     * character: false cycles through a key's characters, true takes the key's last character
     * directly.
     */
    public static boolean secondFieldActive;
    public static boolean newCharPending;
    public static boolean blinkOn;
    /**
     * Position inside the current key's character list, or -1 when no character is being cycled so
     * the next key press starts a fresh character.
     */
    public static int charCycleIndex;
    public static int firstItem;
    public static int firstRow;
    public static int lastCharKey;
    public static int maxTextLength;
    public static int textLength;
    public static int cursorPos;
    /**
     * Index of the character the cursor sits under; handleTextInput keeps it at most one less than
     * the buffer length and at least 0 after a delete.
     */
    public static int caretPos;
    public static int screenState;

    // charTable holds entries of a key code followed by its characters and a terminating zero;
    // a 0xFF entry ends the table.
    private static void handleTextInput(StringBuffer stringBuffer) {
        // i walks the table entry by entry: i2 is set to the first character of the entry, the
        // inner loop moves i onto its terminating zero, and the i++ at the end moves to the next
        // key code.
        int i = 0;
        if (altCharSet) {
            // With altCharSet set, the scan starts at index 60 instead of the start of the table. Key 9
            // toggles altCharSet.
            i = 0 + 60;
        }
        char c;
        int i2;
        while (true) {
            // Reached only when no entry's key is pressed, so only key 9 (toggle) and key 21
            // (delete) remain; a delete removes the last character and resets the cycle so the
            // next key press appends instead of overwriting.
            if (charTable[i] == '\u00ff') {
                if (GameCanvas.isKeyPressed(9)) {
                    altCharSet = !altCharSet;
                    return;
                }
                if (GameCanvas.isKeyPressed(21) && stringBuffer.length() > 0) {
                    stringBuffer.setLength(stringBuffer.length() - 1);
                    newCharPending = true;
                    repeatDeadline = -1;
                    charCycleIndex = -1;
                    textLength--;
                    if (textLength < 0) {
                        textLength = 0;
                    }
                    caretPos--;
                    if (caretPos < 0) {
                        caretPos = 0;
                    }
                    blinkOn = true;
                }
                return;
            }
            c = charTable[i];
            i2 = i + 1;
            // After this loop i - i2 is the number of characters in the entry; for key, 'a', 'b',
            // 'c', 0 starting at index 0, i2 is 1 and i ends at 4, giving 3.
            while (charTable[i] != 0) {
                i++;
            }
            if (GameCanvas.isKeyPressed(c)) {
                break;
            }
            i++;
        }
        // Pressing a different key while a character is being cycled commits that character: the
        // next one is appended and the caret moves right.
        if (charCycleIndex != -1 && lastCharKey != c) {
            newCharPending = true;
            charCycleIndex = -1;
            caretPos++;
        }
        charCycleIndex++;
        // charCycleIndex walks the characters of the matched entry and wraps to the first one on
        // reaching the terminating zero. For an entry of key, 'a', 'b', 'c', 0, repeated presses
        // give indexes 0, 1, 2, 0.
        if (charTable[i2 + charCycleIndex] == 0) {
            charCycleIndex = 0;
        }
        if (!secondFieldActive) {
            // A new character is appended only at the start of a character and while under the
            // maxTextLength capacity. Otherwise the last character is overwritten, either by the next
            // character in the cycle or because the buffer is full.
            if (newCharPending && stringBuffer.length() < maxTextLength) {
                stringBuffer.append(charTable[i2 + charCycleIndex]);
                textLength++;
            } else {
                stringBuffer.setCharAt(stringBuffer.length() - 1, charTable[i2 + charCycleIndex]);
            }
            // For a key with one character (i - i2 == 1) there is nothing to cycle, so
            // repeatDeadline is 0 instead of one second ahead.
            repeatDeadline = System.currentTimeMillis() + 1000;
            if (i - i2 == 1) {
                repeatDeadline = 0;
            }
            newCharPending = false;
        } else {
            // In the second field every press appends, or overwrites when full, the entry's last
            // character; for key, 'a', 'b', 'c', 0 that is 'c', with no cycling.
            if (stringBuffer.length() < maxTextLength) {
                stringBuffer.append(charTable[i - 1]);
                textLength++;
            } else {
                stringBuffer.setCharAt(stringBuffer.length() - 1, charTable[i - 1]);
            }
            charCycleIndex = -1;
            repeatDeadline = 0;
        }
        lastCharKey = c;
        if (caretPos >= stringBuffer.length()) {
            caretPos = stringBuffer.length() - 1;
        }
    }

    public static void drawInputFields(Graphics graphics) {
        int i;
        if (headerLines != null) {
            drawLines(graphics);
        }
        if (footerLines != null) {
            drawFooter(graphics);
        }
        if (leftKeyLabel >= 0) {
            drawLabel(graphics, true);
        }
        if (rightKeyLabel >= 0) {
            drawLabel(graphics, false);
        }
        // The box is contentWidth - 10 wide, centred, and one and a half font heights tall; for
        // contentWidth 170 and screenWidth 176 it is 160 wide at x 8.
        int i2 = GameCanvas.screenHeight >> 1;
        int i3 = contentWidth - 10;
        int i4 = GameCanvas.fontHeight + (GameCanvas.fontHeight >> 1);
        int i5 = (GameCanvas.screenWidth - i3) >> 1;
        // With one field its label sits one line plus 2 pixels above the middle, so the box starts
        // at mid-screen; with two fields under the same condition as below it sits a quarter of
        // the way down; otherwise at the top.
        switch (menuItemCount) {
            case 1:
                i = (i2 - (GameCanvas.fontHeight + 2)) - 0;
                break;
            case 2:
                i = (GameCanvas.isUnityActive() && GameCanvas.operatorCode != 2) ? ((i2 >> 1) - (GameCanvas.fontHeight + 2)) - 0 : 0;
                break;
            default:
                i = 0;
                break;
        }
        GameCanvas.drawStringLeft(graphics, inputLabels[0], i5, i);
        GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int i6 = i + (GameCanvas.fontHeight + 2);
        graphics.setColor(0);
        graphics.fillRect(i5, i6, i3, i4);
        // The white border marks the field being edited: the first one when secondFieldActive is false, the
        // second when it is true.
        graphics.setColor(secondFieldActive ? 526344 : 16777215);
        graphics.drawRect(i5, i6, i3, i4);
        // The text starts a quarter font height below the box top, and the "_" cursor is drawn 2
        // pixels lower at the width of the text before caretPos, so it lies under the character at
        // caretPos.
        int fontHeight = i6 + (GameCanvas.fontHeight >> 2);
        GameCanvas.drawStringLeft(graphics, inputBuffer.toString(), i5 + 5, fontHeight);
        if (!secondFieldActive && blinkOn) {
            GameCanvas.drawStringLeft(graphics, "_", i5 + 5 + GameCanvas.stringWidth(inputBuffer.toString().substring(0, caretPos)), fontHeight + 2);
        }
        // The second field appears only under the same condition as case 2 above, placed three
        // quarters of the way down; for screenHeight 208, i2 is 104 and i7 is 156.
        if (menuItemCount == 2 && GameCanvas.isUnityActive() && GameCanvas.operatorCode != 2) {
            int i7 = i2 + (i2 >> 1);
            int i8 = (i7 - (GameCanvas.fontHeight + 2)) - 0;
            GameCanvas.drawStringLeft(graphics, inputLabels[1], i5, i8);
            GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int i9 = i8 + (GameCanvas.fontHeight + 2);
            graphics.setColor(0);
            graphics.fillRect(i5, i9, i3, i4);
            graphics.setColor(!secondFieldActive ? 526344 : 16777215);
            graphics.drawRect(i5, i9, i3, i4);
            int secondTextY = i9 + (GameCanvas.fontHeight >> 2);
            GameCanvas.drawStringLeft(graphics, editBuffer.toString(), i5 + 5, secondTextY);
            if (secondFieldActive && blinkOn) {
                // The second field uses the same caretPos as the first, so the caret is only
                // meaningful for whichever field is active.
                GameCanvas.drawStringLeft(graphics, "_", i5 + 5 + GameCanvas.stringWidth(editBuffer.toString().substring(0, caretPos)), secondTextY + 2);
            }
        }
    }

    public static void drawItemList(Graphics graphics) {
        if (headerLines != null) {
            drawLines(graphics);
        }
        if (footerLines != null) {
            drawFooter(graphics);
        }
        if (leftKeyLabel >= 0) {
            drawLabel(graphics, true);
        }
        if (rightKeyLabel >= 0) {
            drawLabel(graphics, false);
        }
        // i counts the lines used so far against visibleLineCount, and i2 is the y position of the
        // next line.
        int i = 0;
        int i2 = contentTop;
        // With no item lines nothing is listed and no scroll arrows are drawn.
        if (itemTextLines == null || itemTextLines.length <= 0) {
            return;
        }
        for (int i3 = firstItem; i3 < menuItemCount; i3++) {
            int i4 = indexMap[i3];
            // Item i3 spans lines indexMap[i3] up to indexMap[i3 + 1], so indexMap needs
            // menuItemCount + 1 entries.
            int i5 = indexMap[i3 + 1];
            // Stops before an item whose lines would push the total past visibleLineCount. lastShownItem
            // then holds the last item drawn in full.
            if (i + (i5 - i4) > visibleLineCount) {
                lastShownItem = i3 - 1;
                break;
            }
            i += i5 - i4;
            if (i3 == cursorPos) {
                // The highlight covers all lines of the selected item plus 3 pixels above; for a
                // two-line item with font height 12 it is 1 * 14 + 12 + 3 = 29 pixels tall.
                int fontHeight = (((i5 - i4) - 1) * (GameCanvas.fontHeight + 2)) + GameCanvas.fontHeight + 3 + 0;
                GameCanvas.setClipRect(graphics, contentX, i2 - 3, contentWidth, fontHeight + 0);
                graphics.setColor(2250035);
                graphics.fillRect(contentX, i2 - 3, contentWidth, fontHeight + 0);
            }
            int i6 = i4;
            while (i6 < i5) {
                if (i3 == cursorPos) {
                    GameCanvas.stringWidth(itemTextLines[i6]);
                }
                GameCanvas.drawString(graphics, itemTextLines[i6], centerX, i2);
                i2 += GameCanvas.fontHeight + 2;
                i6++;
            }
            if (i3 == cursorPos) {
                GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            // Items are separated by 2 pixels beyond the normal line step.
            i2 += 2;
            // Set after each fully drawn item so that, if the loop ends without the break,
            // lastShownItem is the last item; when firstItem is not below menuItemCount it is left
            // unchanged.
            lastShownItem = menuItemCount - 1;
        }
        // The first flag is true when items remain below the last one drawn, the second when items
        // were skipped above.
        drawScrollArrows(graphics, lastShownItem < menuItemCount + -1, firstItem > 0);
    }

    public static void drawTextList(Graphics graphics) {
        int i;
        int i2;
        if (headerLines != null) {
            drawLines(graphics);
        }
        if (footerLines != null) {
            drawFooter(graphics);
        }
        if (leftKeyLabel >= 0) {
            drawLabel(graphics, true);
        }
        if (rightKeyLabel >= 0) {
            drawLabel(graphics, false);
        }
        int i3 = contentTop;
        // States 16 and 17 scroll the text by countdown, and they draw down to near the screen
        // bottom instead of contentBottom.
        if (screenState != 16 && screenState != 17) {
            i = i3;
        } else {
            i = i3 + countdown;
        }
        int i4 = firstVisibleItem;
        textAtEnd = false;
        boolean z = i4 > 0;
        // A line is drawn only while its y plus one font height stays above i5, the lower limit.
        int i5 = contentBottom - GameCanvas.fontHeight;
        if (screenState == 16 || screenState == 17) {
            i5 = (GameCanvas.screenHeight - (GameCanvas.fontHeight + 2)) - 5;
        }
        int i6 = i4;
        while (i6 < pageLines.length && i + GameCanvas.fontHeight < i5) {
            // In states 16 and 17, lines whose y is still above contentTop are skipped but still
            // advance y, so the page scrolls by pixels; with countdown -30 and font height 12
            // three lines are skipped and the fourth is drawn at contentTop + 12.
            if ((screenState != 16 && screenState != 17) || i >= i3) {
                if (!centerText) {
                    i2 = i6 + 1;
                    GameCanvas.drawStringLeft(graphics, pageLines[i6], contentX, i);
                } else {
                    i2 = i6 + 1;
                    GameCanvas.drawString(graphics, pageLines[i6], centerX, i);
                }
                i += GameCanvas.fontHeight + 2;
                i6 = i2;
            } else {
                i6++;
                i += GameCanvas.fontHeight + 2;
            }
        }
        // finished is set once every remaining line has scrolled above contentTop; it is never
        // cleared here.
        if (i < i3) {
            finished = true;
        }
        // textAtEnd is true when the last entry of pageLines was reached, whether drawn or
        // skipped.
        boolean z2 = i6 == pageLines.length;
        if (z2) {
            textAtEnd = true;
        }
        if (screenState != 16 && screenState != 17) {
            drawScrollArrows(graphics, !z2, z);
        }
    }

    public static void drawNumberedList(Graphics graphics) {
        if (headerLines != null) {
            drawLines(graphics);
        }
        if (footerLines != null) {
            drawFooter(graphics);
        }
        if (leftKeyLabel >= 0) {
            drawLabel(graphics, true);
        }
        if (rightKeyLabel >= 0) {
            drawLabel(graphics, false);
        }
        int i2 = contentTop;
        int i3 = firstRow;
        textAtEnd = false;
        boolean z = i3 > 0;
        boolean z2 = true;
        String[] rowNames = null;
        int[] rowScores = null;
        // State 11 lists the high-score tables; state 517 lists itemTexts and itemScores, and when
        // itemTexts is null it draws wrapped string 109 instead and returns with scoreRowCount 0.
        switch (screenState) {
            case 11:
                rowNames = GameCanvas.highScoreNames;
                rowScores = GameCanvas.highScores;
                scoreRowCount = rowScores.length;
                break;
            case 517:
                if (GameCanvas.isUnityActive()) {
                    rowNames = itemTexts;
                    rowScores = itemScores;
                    if (rowNames == null) {
                        pageLines = GameCanvas.wrapText(new StringBuffer().append(GameCanvas.getString(109)).append("\n").toString(), getWrapWidth(), null);
                        int i4 = 0;
                        while (i4 < pageLines.length) {
                            GameCanvas.drawStringLeft(graphics, pageLines[i4], contentX, i2);
                            i4++;
                            i2 += GameCanvas.fontHeight + 4;
                        }
                        scoreRowCount = 0;
                        return;
                    }
                    scoreRowCount = rowScores.length;
                    break;
                }
                break;
        }
        // Each row is "n) " plus as many name characters as fit before the row and its score reach
        // contentWidth; rows are numbered from firstRow + 1.
        StringBuffer stringBuffer = new StringBuffer();
        while (true) {
            stringBuffer.setLength(0);
            stringBuffer.append(new StringBuffer().append("").append(i3 + 1).append(") ").toString());
            String str = rowNames[i3];
            String scoreText = new StringBuffer().append("   ").append(rowScores[i3]).toString();
            int i5 = i3 + 1;
            int i6 = 0;
            // An empty name adds nothing, and the width is checked once.
            do {
                if (str.length() > 0) {
                    stringBuffer.append(str.charAt(i6));
                    i6++;
                }
                if (GameCanvas.stringWidth(new StringBuffer().append(stringBuffer.toString()).append(scoreText).toString()) >= contentWidth) {
                    break;
                }
            } while (i6 < str.length());
            // A name cut short loses its last two buffered characters for "..."; "1) Alexa"
            // stopping early becomes "1) Ale...".
            if (i6 < str.length()) {
                stringBuffer.delete(stringBuffer.length() - 2, stringBuffer.length());
                stringBuffer.append("...");
            }
            GameCanvas.drawStringLeft(graphics, stringBuffer.toString(), contentX, i2);
            // The score is right-aligned 5 pixels inside the right edge of the content area.
            GameCanvas.drawStringLeft(graphics, scoreText, (contentX + contentWidth) - 5 - GameCanvas.stringWidth(scoreText), i2);
            int i7 = i2 + GameCanvas.fontHeight + 4;
            // Drawing stops at the last entry, or when the next row plus two more font heights
            // would reach contentBottom. Only reaching the last entry turns off the down indicator.
            if (i5 >= scoreRowCount || i7 + (GameCanvas.fontHeight << 1) + 2 >= contentBottom) {
                if (i5 == scoreRowCount) {
                    textAtEnd = true;
                    z2 = false;
                }
                drawScrollArrows(graphics, z2, z);
                return;
            }
            // Rows are fontHeight + 4 pixels apart.
            i3 = i5;
            i2 = i7;
        }
    }

}
