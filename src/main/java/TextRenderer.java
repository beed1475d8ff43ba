/*
 * Draws text from a bitmap font sheet, measures it and wraps it into lines. The constructor loads
 * the sheet through SpriteLoader with palette entry 0 replaced by the colour packed into the font
 * id, so each id is a differently coloured copy of the same sheet. charIndex maps a character to a
 * cell on the sheet, which has 28 cells per row. charWidth, measureWidth, drawText and splitLines
 * all use that mapping together with the per-glyph width table and the spacing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    protected Image sheet;

    protected int cellWidth;
    protected int cellHeight;
    protected int spacing;
    protected byte[] glyphWidths;
    protected int id;

    public TextRenderer(String resourcePath, int cellW, int cellH, int letterSpacing, byte[] widths, int fontId) {
        id = fontId;
        System.gc();

        // One SpriteLoader entry of four bytes: palette index 0, then red, green and blue taken
        // from id, so an id of 0xff8000 gives the bytes 0, 0xff, 0x80, 0x00.
        byte[] paletteOverride = new byte[8];
        paletteOverride[0] = 0;
        paletteOverride[1] = (byte) ((id >> 16) & 0xff);
        paletteOverride[2] = (byte) ((id >> 8) & 0xff);
        paletteOverride[3] = (byte) (id & 0xff);

        sheet = new SpriteLoader(resourcePath, paletteOverride, 1).toImage();

        cellWidth = cellW;
        cellHeight = cellH;
        spacing = letterSpacing;
        glyphWidths = widths;
    }

    /**
     * '!' to 'Z' map to 0 to 57 and 'a' to 'z' continue at 58 to 83; space, tilde and every other
     * character give -1.
     */
    private int charIndex(int ch) {
        if (ch >= 0x21 && ch <= 0x5a) {
            return ch - 0x21;   // uppercase starts on second row
        }
        if (ch >= 0x61 && ch <= 0x7a) {
            return ch - 0x61 + (0x5a - 0x21 + 1);
        }
        return -1;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * Advance in pixels including spacing; characters without a glyph, apart from space, add
     * nothing, so tildes take no width.
     */
    public int charWidth(int ch) {
        if (0x20 == ch) {
            // space is drawn without picture so give it width
            return spacing + (cellWidth >> 1);
        } else {
            int index = charIndex(ch);
            if (-1 == index) {
                return 0;
            }
            return spacing + glyphWidths[index];
        }
    }

    public int measureWidth(String text, int charCount) {
        int totalWidth = 0;
        // A charCount of -1 measures the whole string.
        if (-1 == charCount) {
            charCount = text.length();
        }
        for (int i = 0; i < charCount; ++i) {
            totalWidth += charWidth(text.charAt(i));
        }
        return totalWidth;
    }

    // anchor bits: 0x01 charCount is the width to align by, 0x02 centre and 0x04 right-align
    // horizontally, 0x08 centre and 0x10 bottom-align vertically
    public int drawText(Graphics g, int startX, int startY, String text, int charCount, int anchor) {
        if (null == sheet) {
            return 0;
        }
        int cursorX = startX;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int textWidth = 0;
        int drawCount = charCount;
        int textLength = text.length();
        // Anchor bit 0x01 always draws the whole text, and a charCount beyond the string is cut to
        // its length.
        if (-1 == charCount || 0 != (anchor & 0x01) || drawCount > textLength) {
            drawCount = textLength;
        }
        if (0 != (anchor & 0x01)) {
            textWidth = charCount;
        } else if (0 != (anchor & (0x02 | 0x04))) {
            textWidth = measureWidth(text, drawCount);
        }
        // With anchor 2, a 30-pixel text at startX 64 starts drawing at 49.
        if (0 != (anchor & 0x02)) {
            cursorX -= textWidth / 2;
        } else if (0 != (anchor & 0x04)) {
            cursorX -= textWidth;
        }
        int drawH = cellHeight;
        if (0 != (anchor & 0x08)) {
            startY -= drawH / 2;
        } else if (0 != (anchor & 0x10)) {
            startY -= drawH;
        }
        int originX = cursorX;
        for (int i = 0; i < drawCount; ++i) {
            char ch = text.charAt(i);
            int index = charIndex(ch);
            if (-1 == index) {
                if (' ' == ch) {
                    cursorX += spacing + (cellWidth >> 1);
                }
            } else {
                // Each glyph is clipped to the caller's clip intersected with its own cell, and
                // the sheet is drawn shifted so that cell lands at the cursor; index 30 is column
                // 2, row 1.
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(cursorX, startY, glyphWidths[index], cellHeight);
                g.drawImage(sheet, cursorX - cellWidth * (index % 28), startY - cellHeight * (index / 28), Graphics.TOP | Graphics.LEFT);
                cursorX += spacing + glyphWidths[index];
            }
        }
        // Restores the caller's clip; the return value is the total advance drawn.
        g.setClip(clipX, clipY, clipW, clipH);
        return cursorX - originX;
    }

    public boolean matchesId(int fontId) {
        return id == fontId;
    }

    /**
     * Wraps text to maxWidth, writes a start and end offset pair per line into lineOffsets, then
     * one pair holding the widest line's width and 0, and returns the number of lines. lineOffsets
     * needs 2 * maxLines + 2 slots, and reaching maxLines returns at once without the trailing
     * pair. With every character 5 pixels wide and maxWidth 20, "ab cd ef" gives 0-3, 3-6 and 6-8,
     * then 15 and 0, and returns 3.
     */
    public int splitLines(String text, int[] lineOffsets, int maxWidth, int maxLines, boolean preserveSpaces) {
        int segmentStart = 0;
        int segmentEnd = 0;
        int lastSpace = -1;
        int tildeCount = 0;
        int lineIndex = 0;
        int lineWidth = 0;
        int widthAtSpace = 0;
        int tildeAtSpace = 0;
        int maxWidthSeen = 0;
        while (segmentEnd < text.length()) {
            char ch = text.charAt(segmentEnd);
            int glyphWidth = charWidth(ch);
            int nextWidth = lineWidth + glyphWidth;
            // An overflow wraps at the last space and restores the width measured there. If the
            // overflowing character is itself a space and spaces are not preserved, the line
            // breaks right at it. A line's first character stays on it, however wide.
            if ('\r' == ch || '\n' == ch || (nextWidth > maxWidth && segmentEnd != segmentStart)) {
                if ('\r' != ch && '\n' != ch && (' ' != ch || preserveSpaces) && lastSpace >= 0) {
                    segmentEnd = lastSpace;
                    lineWidth = widthAtSpace;
                    tildeCount = tildeAtSpace;
                }
                lineOffsets[2 * lineIndex] = segmentStart;
                lineOffsets[2 * lineIndex + 1] = segmentEnd;
                if (lineWidth > maxWidthSeen) {
                    maxWidthSeen = lineWidth;
                }

                int flags = 0;
                // Consumes the break itself: at most one '\r' and one '\n', so "\r\n" counts as a
                // single break, plus, when the line broke on a space that is not preserved, the
                // run of spaces that follows it.
                do {
                    char breakChar = text.charAt(segmentEnd);
                    if ('\r' == breakChar) {
                        if (0 != (0b01 & flags)) {
                            break;
                        }
                        flags |= 0b01;
                    } else if ('\n' == breakChar) {
                        if (0 != (0b10 & flags)) {
                            break;
                        }
                        flags |= 0b10;
                    } else if (' ' != breakChar || preserveSpaces || ch != breakChar) {
                        break;
                    }
                    ++segmentEnd;
                } while (segmentEnd < text.length());

                if (++lineIndex == maxLines) {
                    return lineIndex;
                }

                segmentStart = segmentEnd;
                lastSpace = -1;
                lineWidth = 0;
                widthAtSpace = 0;
                tildeCount = 0;
                tildeAtSpace = 0;
            } else {
                // Tildes add no width and are only counted.
                if ('~' == ch) {
                    ++tildeCount;
                } else {
                    lineWidth = nextWidth;
                    if (' ' == ch) {
                        // lastSpace points just past the space, so a wrapped line keeps its
                        // trailing space and the next line starts after it.
                        lastSpace = segmentEnd + 1;
                        widthAtSpace = lineWidth;
                        tildeAtSpace = tildeCount;
                    }
                }
                ++segmentEnd;
            }
        }
        // Stores the last line if any text remains on it.
        if (segmentEnd != segmentStart) {
            lineOffsets[2 * lineIndex] = segmentStart;
            lineOffsets[2 * lineIndex + 1] = segmentEnd;
            if (lineWidth > maxWidthSeen) {
                maxWidthSeen = lineWidth;
            }

            ++lineIndex;
        }
        lineOffsets[2 * lineIndex] = maxWidthSeen;
        lineOffsets[2 * lineIndex + 1] = 0;
        return lineIndex;
    }
}
