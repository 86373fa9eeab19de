// Text element: draws a string on one line or word-wrapped to the component width
public final class TextLayout extends Widget {

    /**
     * Byte text ended by a 0 byte; paint treats a first byte of 0 as empty text.
     */
    public ByteString text;
    public boolean wordWrap;
    public byte alignment;
    /**
     * Supplies measurement and drawing: charWidth and measureText for layout, drawLine for output,
     * and getChildWidth as the vertical pitch between lines.
     */
    public Component child;
    // Word-wrap line data
    public int[] lineRanges;
    /**
     * Pixel width of each wrapped line, which alignment uses. In single-line mode it is a
     * one-element array holding the measured width.
     */
    public short[] lineOffsets;
    /**
     * Width the wrapped lines were built for; checkWidth rebuilds them when the component width no
     * longer matches.
     */
    public short cachedWidth;
    /**
     * Index of the first line paint draws in wrapped mode.
     */
    public short startIndex;
    public short lineCount;
    /**
     * When true, updateLines keeps trailing blanks instead of trimming them from textLength.
     */
    public boolean wrapped;
    public int textLength;

    public TextLayout() {
        super(28);
        this.alignment = 0;
        this.text = new ByteString();
        // With one line, paint takes the single-line path until rebuildLines produces more.
        this.lineCount = 1;
    }

    // Draws text lines, optionally word-wrapped
    public final void paint(Component gfx) {
        ByteString line = this.text;
        Component child = this.child;
        boolean empty = line.bytes[0] == 0;

        if (empty || child == null) {
            return;
        }

        // Text that wraps to a single line also takes the single-line path, which reads
        // lineOffsets[0].
        if (this.wordWrap && this.lineCount > 1) {
            // Multi-line wrapped text
            int[] ranges = this.lineRanges;
            short totalLines = this.lineCount;
            short left = this.x;
            short top = this.y;
            short totalWidth = this.width;
            short totalHeight = this.height;
            short startLine = this.startIndex;
            byte align = this.alignment;
            short[] offsets = this.lineOffsets;
            if (child == null) {
                return;
            }

            int lineHeight = child.getChildWidth();
            // The drawn part of a line is the pitch minus getChildHeight. charHeight starts as
            // that height for the first line and becomes the full pitch once lines are skipped.
            int charHeight = lineHeight - child.getChildHeight();

            short screenLeft = (short)(left + gfx.offsetX);
            short originY = gfx.offsetY;
            short screenTop = (short)(top + originY);
            short screenRight = (short)(screenLeft + totalWidth - 1);
            // fitsAcross is true when the whole width lies inside the clip horizontally, which
            // lets lines draw with gfx.clip set to 1.
            boolean fitsAcross = screenLeft >= gfx.x && screenRight <= (short)(gfx.x + gfx.width - 1);
            short gfxY = gfx.y;
            short gfxBot = (short)(gfx.y + gfx.height - 1);
            short screenBottom = (short)(screenTop + totalHeight - 1);
            int overshoot = gfxY - screenTop;
            int startLineIdx = startLine;
            int visibleTop = screenTop;

            if (overshoot > 0) {
                visibleTop = screenTop + overshoot;
                if (overshoot > charHeight) {
                    // Skips lines hidden above the clip. With pitch 12, charHeight 10 and
                    // overshoot 25, (25-10)/12 = 1, so drawing starts at startLine+2. That line's
                    // rows 24..33 straddle the clip top at row 25.
                    int extraLines = (overshoot - charHeight) / lineHeight;
                    startLineIdx = startLine + 1 + extraLines;
                    charHeight = lineHeight;
                }
            }
            // Nothing is drawn if every line lies above the clip.
            if (startLineIdx > totalLines - 1) {
                return;
            }
            if (screenBottom > gfxBot) {
                screenBottom = gfxBot;
            }

            int li = startLineIdx - startLine;
            // drawY and the lineTop/lineBot band are in the component's own coordinates, because
            // offsetY has been removed from the visible range they are compared with.
            short drawY = (short)(screenTop - originY + li * lineHeight);
            int visibStart = visibleTop - originY;
            int visibEnd = screenBottom - originY;
            int i = startLineIdx;
            int lineTop = top + li * lineHeight;
            int lineBot = lineTop + charHeight;

            do {
                boolean partlyOutside = !fitsAcross || lineTop < visibStart || lineBot - 1 > visibEnd;
                gfx.clip = (short)(partlyOutside ? 0 : 1);
                // Line i's last character index is in the high 16 bits and its first in the low 16
                // bits, so the length is inclusive: end 20 and start 12 give 9 characters.
                int lineEnd = ranges[i] >> 16;
                int startChar = ranges[i] & 0xFFFF;
                int len = lineEnd - startChar + 1;
                int xOffset = left + Globals.computeDelta(align, totalWidth, offsets[i]);
                child.drawLine(gfx, line, (short)xOffset, drawY, startChar, len);
                drawY = (short)(drawY + lineHeight);
                i++;
                lineTop = lineBot;
                lineBot = lineTop + lineHeight;
            } while (i < totalLines && lineTop <= visibEnd);
            gfx.clip = 0;

        } else {
            // Single-line text
            short left = this.x;
            short top = this.y;
            short totalWidth = this.width;
            short totalHeight = this.height;
            byte align = this.alignment;
            int textLen = this.textLength;
            short renderWidth = this.lineOffsets[0];
            boolean isEmpty = line.bytes[0] == 0;
            if (!isEmpty) {
                short screenLeft = (short)(left + gfx.offsetX);
                short screenTop = (short)(top + gfx.offsetY);
                short clipX = gfx.x;
                short clipY = gfx.y;
                short gfxW = gfx.width;
                short gfxH = gfx.height;
                // Text that lies wholly inside the clip draws with clip set to 1, text that misses
                // it is skipped, and partly visible text draws with clip 0.
                if (screenLeft >= clipX && screenTop >= clipY
                        && (short)(screenLeft + totalWidth - 1) <= (short)(clipX + gfxW - 1)
                        && (short)(screenTop + totalHeight - 1) <= (short)(clipY + gfxH - 1)) {
                    gfx.clip = 1;
                } else if (!Utils.rectsOverlap(clipX, clipY, gfxW, gfxH, screenLeft, screenTop, totalWidth, totalHeight)) {
                    return;
                }
                int xOffs = left + Globals.computeDelta(align, totalWidth, renderWidth);
                child.drawLine(gfx, line, (short)xOffs, top, 0, textLen);
                gfx.clip = 0;
            }
        }
    }

    public final void load(Component buffer) {
        super.load(buffer);
        // The fields are read in a fixed order: text, child, alignment, a pad, then the wrap flag.
        // rebuildLines runs last because it needs both the child and the wrap flag.
        this.text = null;
        this.text = (ByteString)buffer.readObject((byte)35, false, false);
        this.textLength = Utils.nullTermLength(this.text.bytes);
        this.child = (Component)buffer.readObject((byte)36, false, false);
        this.alignment = buffer.readByte();
        buffer.readPad();
        this.wordWrap = buffer.readBoolean();
        this.rebuildLines();
    }

    public final void setChild(Component child) {
        if (this.child != child) {
            this.child = child;
            // A null child is stored, but lines are not rebuilt and nothing is invalidated.
            if (child == null) {
                return;
            }
            this.rebuildLines();
            this.invalidate();
        }
    }

    public final void onShow() {
        // Wrapped text is invalidated when shown while visible.
        if (this.isVisible() && this.wordWrap) {
            this.invalidate();
        }
        super.onShow();
    }

    public final void checkWidth() {
        if (this.wordWrap && (this.cachedWidth != this.width)) {
            this.rebuildLines();
        }
    }

    public final void setText(ByteString text) {
        this.text = text;
        this.textLength = Utils.nullTermLength(this.text.bytes);
        this.rebuildLines();
        this.startIndex = 0 >= this.lineCount && this.lineCount > 0 ? (short)(this.lineCount - 1) : 0;
        this.invalidate();
    }

    // Measures the single-line text width, trimming trailing blanks unless the wrapped flag is set
    public final void updateLines(boolean measureMode) {
        ByteString buf = this.text;
        int len = this.textLength;
        if (buf != null && this.child != null) {
            if (!this.wrapped) {
                // Trailing byte values 32 and 29 are trimmed, and the shortened length is written
                // back to textLength.
                while (len > 0 && (buf.bytes[len - 1] == 32 || buf.bytes[len - 1] == 29)) {
                    len--;
                }
                this.textLength = len;
            }
            int totalWidth = this.child.measureText(buf, 0, len, measureMode);
            // A fresh one-element array replaces any wrapped line widths, matching lineCount 1.
            this.lineOffsets = new short[1];
            this.lineOffsets[0] = (short)totalWidth;
            return;
        }
        // With a child but no text, nothing changes; with no text, textLength becomes 0.
        if (buf == null) {
            this.textLength = 0;
        }
    }

    // Word-wrap text: breaks lines at word boundaries to fit within component width
    private void rebuildLines() {
        if (!this.wordWrap) {
            this.lineCount = 1;
            this.updateLines(true);
            return;
        }
        short layoutWidth = this.width;
        Component child = this.child;
        // Zero width or no child leaves the previous line data untouched.
        if (layoutWidth == 0 || child == null) {
            return;
        }

        // Scratch records, one per line: a start index set with setField0, an end index set with
        // setNodeValue, and a pixel width written at slots[0][3*i+2].
        Component lineBuffer = new Component(192, 192, 26);
        ByteString textData = this.text;
        short lineIndex = 1;
        // Rank of the current break candidate; 4 means none found yet
        int breakRank = 4;
        // Index of the last character kept on the line at the chosen break, or -1 when there is
        // none.
        short pendingBreak = -1;
        int lineWidth = 0;
        int breakWidth = 0;
        boolean afterCarriageReturn = false;
        // Number of break characters at the end of the line that are dropped from its width.
        short skipCount = 0;

        Globals.resizeIntBuffer(lineBuffer, 2);
        Globals.setField0(lineBuffer, 0, 0);
        short cp = 0;
        byte firstChar = textData.bytes[0];
        byte currChar = firstChar;
        int classification = Globals.charType(firstChar);

        // Empty text still yields one line record, so lines becomes 1.
        if (firstChar == 0) {
            Utils.setNodeValue(lineBuffer, 0, 0);
            Globals.setField0(lineBuffer, 1, 1);
            lineIndex = 2;
        }

        while (currChar != 0) {
            byte prevCp = currChar;
            int prevClass = classification;
            byte nextChar = textData.bytes[cp + 1];
            currChar = nextChar;
            classification = Globals.charType(nextChar);

            boolean charFitsInLine = true;
            // Fit is tested with the width charWidth gives for true, while the running width
            // advances by the width it gives for false.
            int widthWithChar = lineWidth + child.charWidth(prevCp, lineWidth == 0, true);
            // An over-wide character stays on an empty line. An exact fit counts only when the
            // next character is class 8.
            if (widthWithChar > layoutWidth && lineWidth != 0) {
                charFitsInLine = false;
            } else if (widthWithChar == layoutWidth) {
                charFitsInLine = (classification & 8) != 0;
            }
            lineWidth += child.charWidth(prevCp, lineWidth == 0, false);

            boolean newBreak = false;
            // A CR directly before an LF only sets a flag, so the LF's forced break also skips the
            // CR.
            if (prevCp == 0x0D && nextChar == 0x0A) {
                afterCarriageReturn = true;
            } else {
                if ((prevClass & 0x10) != 0) {
                    short skip = (short)(1 + (afterCarriageReturn ? 1 : 0));
                    // Adjacent break characters add to skipCount. For example, spaces at 5 and 6
                    // first set pendingBreak to 5 with skip 1, and the second finds pendingBreak
                    // equal to 6-1, giving skipCount 2.
                    if (breakRank == 1 && pendingBreak == cp - skip) {
                        skipCount += skip;
                    } else {
                        skipCount = skip;
                    }
                    breakRank = 0;
                    newBreak = true;
                } else if (breakRank >= 1 && (prevClass & 8) != 0) {
                    // Byte 0xAD counts as a break only if it fits, and it skips 0, so it stays
                    // drawn at the end of the line.
                    if (prevCp != (byte)0xAD || charFitsInLine) {
                        int skip = 1;
                        if (prevCp == (byte)0xAD) {
                            skip = 0;
                        }
                        if (breakRank == 1 && pendingBreak == cp - 1) {
                            skipCount += skip;
                        } else {
                            skipCount = (short)skip;
                        }
                        breakRank = 1;
                        newBreak = true;
                    }
                } else if (breakRank >= 3 && (prevClass & 0x20) != 0) {
                    breakRank = 3;
                    skipCount = 1;
                    newBreak = true;
                }

                if (charFitsInLine) {
                    if (breakRank >= 2 && (prevClass & 4) != 0 && (classification & 2) != 0) {
                        breakRank = 2;
                        skipCount = 0;
                        newBreak = true;
                    }
                    // The end of the text forces a final break at rank 0, keeping any skip already
                    // set by this character.
                    if (breakRank != 0 && nextChar == 0) {
                        breakRank = 0;
                        if (!newBreak) {
                            skipCount = 0;
                        }
                        newBreak = true;
                    }
                } else if (breakRank == 4) {
                    // With no candidate and no room, the line breaks before the current character,
                    // whose width is removed again.
                    pendingBreak = (short)(cp - 1);
                    breakWidth = lineWidth - child.charWidth(prevCp, lineWidth == 0, false);
                }

                if (newBreak) {
                    pendingBreak = cp;
                    breakWidth = lineWidth;
                }

                if (breakRank == 0 || !charFitsInLine) {
                    // Emitting a line moves cp back to the break. The cp++ at the end of the loop
                    // then resumes scanning right after it.
                    cp = pendingBreak;
                    byte breakChar = textData.bytes[pendingBreak];
                    // Drop the skipped break characters from the end of the line
                    while (cp - skipCount < pendingBreak) {
                        breakWidth = breakWidth - child.charWidth(breakChar, breakWidth == 0, false);
                        pendingBreak--;
                        if (pendingBreak >= 0) {
                            breakChar = textData.bytes[pendingBreak];
                        }
                    }
                    // If the line still has characters past its start, the last one's advance
                    // width is swapped for the width charWidth gives with true.
                    if (pendingBreak > Globals.getField0(lineBuffer, lineIndex - 1)) {
                        int trimmed = breakWidth - child.charWidth(breakChar, breakWidth == 0, false);
                        breakWidth = trimmed + child.charWidth(breakChar, trimmed == 0, true);
                    }
                    Globals.resizeIntBuffer(lineBuffer, lineIndex + 1);
                    ((int[])lineBuffer.slots[0])[(lineIndex - 1) * 3 + 2] = breakWidth;
                    Utils.setNodeValue(lineBuffer, lineIndex - 1, pendingBreak);
                    Globals.setField0(lineBuffer, lineIndex, cp + 1);
                    lineIndex++;
                    currChar = textData.bytes[cp + 1];
                    classification = Globals.charType(currChar);
                    pendingBreak = -1;
                    lineWidth = 0;
                    afterCarriageReturn = false;
                    breakRank = 4;
                    skipCount = 0;
                }
            }
            cp++;
        }

        // A closing record stores the end position cp as its start and -1 as its end.
        Globals.resizeIntBuffer(lineBuffer, lineIndex + 1);
        Globals.setField0(lineBuffer, lineIndex, cp);
        Utils.setNodeValue(lineBuffer, lineIndex, -1);

        int lines = lineIndex - 1;
        int[] lineRngs = new int[lines + 1];
        for (int i = 0; i <= lines; i++) {
            // Packs start into the low 16 bits and end into the high 16: start 12 and end 20 give
            // (20 << 16) | 12.
            lineRngs[i] = lineRngs[i] & ~0xFFFF | (short)Globals.getField0(lineBuffer, i);
            int packed = lineRngs[i] & 0xFFFF | ((int[])lineBuffer.slots[0])[3 * i + 1] << 16;
            lineRngs[i] = packed;
        }

        short[] lineOffs = new short[lines];
        for (int i = 0; i < lines; i++) {
            lineOffs[i] = (short)((int[])lineBuffer.slots[0])[3 * i + 2];
        }
        this.lineRanges = lineRngs;
        this.lineOffsets = lineOffs;
        this.cachedWidth = layoutWidth;
        this.lineCount = (short)lines;
        // Height is lines times pitch minus getChildHeight: 3 lines at pitch 12 with 2 gives 34.
        this.resize(layoutWidth, (short)(lines * (short)this.child.getChildWidth() - this.getChildHeight()));
    }

    public final byte getChildHeight() {
        // Requires a non-null child, or a NullPointerException is thrown.
        return this.child.getChildHeight();
    }
}
