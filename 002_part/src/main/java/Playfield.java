/**
 * A Container whose role is fixed by mode at construction. The constructors either hand building
 * to GameUtil.buildPieceView or buildBoard, build a hidden row of ten block sprites, or create
 * offset patterns. syncState routes state ids by mode: 0 to bounds, 1 to fill, 2 to piece colour
 * and style, and 3 to reveal, and each handler passes unknown ids to the Container. paint repeats
 * the line effect in mode 4, and apply hides a mode 2 field once its gauge reaches 800. dispose
 * detaches the HUD widgets when ready is set and frees twenty rows on every call.
 */
public final class Playfield extends Container {

    /**
     * Variant and gauge go straight to buildPieceView. The shorter overloads pass a null gauge,
     * and the two-argument form also passes variant 3.
     */
    public Playfield(ResourceNode node, int variant, Gauge gauge, int mode) {
        super(3);
        this.mode = (byte) mode;
        GameUtil.buildPieceView(node, variant, gauge, this);
    }

    public Playfield(ResourceNode node, int variant, int mode) {
        super(3);
        this.mode = (byte) mode;
        GameUtil.buildPieceView(node, variant, null, this);
    }

    /**
     * Board-based fields go to buildBoard, and the three-argument form passes main as false.
     */
    public Playfield(Board board, ResourceNode node, boolean main, int mode) {
        super(3);
        this.mode = (byte) mode;
        GameUtil.buildBoard(board, node, main, this);
    }

    public Playfield(ResourceNode node, int mode) {
        super(3);
        this.mode = (byte) mode;
        GameUtil.buildPieceView(node, 3, null, this);
    }

    public Playfield(Board board, ResourceNode node, int mode) {
        super(3);
        this.mode = (byte) mode;
        GameUtil.buildBoard(board, node, false, this);
    }

    /**
     * unit is the block size read from the node's first entry. For example, unit 8 places sprites
     * at x 0, 8, up to 72 in an 80 by 8 field.
     */
    public Playfield(Renderer renderer, ResourceNode node, int i) {
        super(3);
        mode = (byte) i;
        pieceSprites = new BlockSprite[10];
        this.renderer = renderer;
        unit = (Integer) GameUtil.select(0, node);
        // A hidden row of ten sprites, one unit apart
        for (int k = 0; k < 10; k++) {
            pieceSprites[k] = new BlockSprite(node);
            GameUtil.setParent(this, pieceSprites[k]);
            GameUtil.moveTo((short) (k * unit), (short) 0, pieceSprites[k]);
            GameUtil.setVisible(false, pieceSprites[k]);
        }
        GameUtil.setSize((short) (unit * 10), (short) unit, this);
        autoLayout = true;
    }

    /**
     * patterns is built for the given unit, and mode comes from the second argument here.
     */
    public Playfield(int i, int j) {
        super(3);
        mode = (byte) j;
        patterns = null;
        unit = i;
        patterns = GameUtil.newPatterns(unit);
    }

    /**
     * Only mode 4 builds patterns, with unit 4. Every other mode starts from zero base bounds,
     * which dispatchBounds later grows by margins.
     */
    public Playfield(int i) {
        super(3);
        mode = (byte) i;
        if (i != 4) {
            baseHeight = 0;
            baseWidth = 0;
            baseY = 0;
            baseX = 0;
            autoLayout = true;
            return;
        }
        patterns = null;
        unit = 4;
        patterns = GameUtil.newPatterns(unit);
    }

    public final void paint(Component h) {
        if (mode != 4) {
            super.paint(h);
            return;
        } else {
            // Paint the line effect once at every pattern offset
            for (int j = 0; j < shownCount; j++) {
                short dx = (short) (x + patterns[j][0]);
                // Each offset is added to the paint context and taken back after the call, so the
                // context ends unchanged. Only the first shownCount patterns are drawn.
                h.offsetX += dx;
                short dy = (short) (y + patterns[j][1]);
                h.offsetY += dy;
                lineEffect.paint(h);
                h.offsetX -= dx;
                h.offsetY -= dy;
            }

            return;
        }
    }

    /**
     * Id 102 shows sprites in pairs spreading out from the middle of the ten-sprite row, with step
     * n showing indices 4 - n and 5 + n. Going from 0 to 2 shows 4 and 5, then 3 and 6. A smaller
     * count only lowers the counter and hides nothing, and saving reports shownCount.
     */
    private void dispatchReveal(int i, boolean flag, Behavior h) {
        if (i == 102) {
            if (flag) {
                int count = GameUtil.readInt(h);
                while (shownCount < count) {
                    int k = 5 + shownCount;
                    GameUtil.setVisible(true, pieceSprites[5 - shownCount - 1]);
                    GameUtil.setVisible(true, pieceSprites[k]);
                    shownCount++;
                }
                shownCount = count;
                return;
            }
            h.stats[4] = shownCount;
            return;
        }
        super.syncState(i, flag, h);
    }

    /**
     * Id 103 reads left, top, right and bottom margins. Left and top move the near edges, and
     * right and bottom move the far ones. Base 10,20 at 100 by 50 with margins 2, 3, 4, 5 gives
     * position 12,23 and size 102 by 52. Saving writes an empty rectangle and resets the bounds
     * instead of reporting margins.
     */
    private void dispatchBounds(int i, boolean flag, Behavior h) {
        if (i == 103) {
            if (flag) {
                short ws[] = GameUtil.readShorts(h);
                short left = ws[0];
                short top = ws[1];
                short right = ws[2];
                short bottom = ws[3];
                GameUtil.moveTo((short) (baseX + left), (short) (baseY + top), this);
                GameUtil.setSize((short) (right + (baseWidth - left)), (short) (baseHeight - top + bottom), this);
                GameUtil.setOrigin(left, top, this);
            } else {
                GameUtil.writeRect((short) 0, (short) 0, (short) 0, (short) 0, h);
                GameUtil.resetBounds(this);
            }
            return;
        }
        super.syncState(i, flag, h);
    }

    /**
     * Id 101 fills cells with value 7 from the bottom row up: cell n goes to column n % 10 of row
     * 19 - n / 10. A count of 23 fills rows 19 and 18 and columns 0 to 2 of row 17. A smaller
     * count only lowers filledCount, and cells already set stay filled.
     */
    private void dispatchFill(int i, boolean flag, Behavior h) {
        if (i == 101) {
            if (flag) {
                int count = GameUtil.readInt(h);
                if (filledCount > count) {
                    filledCount = count;
                }
                while (filledCount < count) {
                    int column = filledCount % 10;
                    int row = 19 - filledCount / 10;
                    GameUtil.setCell(column, (byte) 7, rows[row]);
                    GameUtil.setVisible(true, rows[row]);
                    filledCount++;
                }
            } else {
                h.stats[4] = filledCount;
            }
            return;
        }
        super.syncState(i, flag, h);
    }

    /**
     * Id 200 recolours the four blocks with colour 7, or with the piece's own colour when the flag
     * read is true. Nothing changes without a piece, and saving always writes false.
     */
    private void dispatchPiece(int i, boolean flag, Behavior h) {
        if (i == 200) {
            if (flag) {
                boolean coloured = GameUtil.readBool(h);
                if (piece != null) {
                    byte color = 7;
                    if (coloured) {
                        color = GameUtil.pieceColor(piece);
                    }
                    for (int j = 0; j < 4; j++) {
                        // Styles 0 to 2 pick frame style * 8 + colour, so style 2 with colour 3
                        // gives frame 19. Other styles rebuild each sprite's effect with the
                        // colour instead.
                        if (style > -1 && style <= 2) {
                            GameUtil.setFrame(style * 8 + color, previewBlocks[j]);
                        } else {
                            BlockSprite block = pieceSprites[j];
                            block.sprite = GameUtil.createEffect(block.model, color);
                        }
                    }

                    invalidate();
                }
            } else {
                GameUtil.writeBool(false, h);
            }
            return;
        }
        // Id 203 hands the value read to applyStyle, and saving reports the current style.
        if (i == 203) {
            if (flag) {
                GameUtil.applyStyle(piece, false, GameUtil.readInt(h), this);
            } else {
                h.stats[4] = style;
            }
            return;
        }
        super.syncState(i, flag, h);
    }

    /**
     * Modes 4 and above have no handler of their own and go straight to the Container.
     */
    public final void syncState(int i, boolean flag, Behavior h) {
        switch (mode) {
            case 0: // '\0'
                dispatchBounds(i, flag, h);
                return;

            case 1: // '\001'
                dispatchFill(i, flag, h);
                return;

            case 2: // '\002'
                dispatchPiece(i, flag, h);
                return;

            case 3: // '\003'
                dispatchReveal(i, flag, h);
                return;

            default:
                super.syncState(i, flag, h);
                return;
        }
    }

    /**
     * Mode 2 skips the Container update. Once the gauge value reaches 800 it detaches the gauge
     * and hides the field, and it repeats this on every later tick.
     */
    public final void apply(int i, int j) {
        if (mode != 2) {
            super.apply(i, j);
            return;
        } else {
            if (gauge.value >= 800) {
                GameUtil.detach(gauge, GameUtil.context.game.rootGauge);
                GameUtil.setVisible(false, this);
                return;
            }
            return;
        }
    }

    /**
     * The twenty rows are released on every call, even when ready is false, so rows needs at least
     * twenty entries whenever dispose runs.
     */
    public final void dispose() {
        if (ready) {
            GameUtil.clearAll(this);
            // settings is static, so clearing it affects every Container.
            Container.settings = false;
            GameUtil.detach(effectGauge, GameUtil.context.game.rootGauge);
            // Only the first two history entries are cleared.
            for (int i = 0; i < 2; i++) {
                history[i] = null;
            }

            // Of the widgets detached here, only fallGauge, opponent, background and hudPanel are
            // set to null; the others keep their references.
            GameUtil.detach(fallGauge, GameUtil.context.game.rootGauge);
            fallGauge = null;
            GameUtil.setFocus((Widget) null, opponent);
            opponent = null;
            GameUtil.detach(nextBoard, GameUtil.context.game.rootGauge);
            GameUtil.detach(nextText, GameUtil.context.game.rootGauge);
            GameUtil.setFocus((Widget) null, background);
            background = null;
            GameUtil.detach(gauge, GameUtil.context.game.rootGauge);
            GameUtil.setFocus((Widget) null, hudPanel);
            hudPanel = null;
            GameUtil.detach(statusLabel, GameUtil.context.game.rootGauge);
            GameUtil.detach(linesLabel, GameUtil.context.game.rootGauge);
            GameUtil.detach(activeWidget, GameUtil.context.game.rootGauge);
            GameUtil.detach(speedLabel, GameUtil.context.game.rootGauge);
            GameUtil.detach(scoreLabel, GameUtil.context.game.rootGauge);
            for (int j = 0; j < 4; j++) {
                GameUtil.setParent(null, sparks[j]);
            }

        }
        for (int k = 0; k < 20; k++) {
            GameUtil.setParent(null, rows[k]);
            GameUtil.free(rows[k]);
            rows[k] = null;
        }

    }

    public Gauge           linesLabel;
    public Container       header;
    public Behavior[]   pendingCells;
    public Behavior[]   activeCells;
    public int             counter;
    public Renderer        renderer;
    public Gauge           scoreLabel;
    public TextLayout[]         blocks;
    public Tetromino       piece;
    public Gauge           gauge;
    public Playfield       background;
    public Playfield[]     rows;
    public TextLayout[]         sparks;
    public byte            mode;
    public BlockSprite[]   pieceSprites;
    public Playfield       opponent;
    public Spread          logo;
    public Board           board;
    public int             timer;
    public Container[]     panels;
    public Gauge           effectGauge;
    public Playfield       hudPanel;
    /**
     * The base rectangle that dispatchBounds grows by the margins it reads.
     */
    public short           baseWidth;
    public Behavior[]   shadowCells;
    public boolean         ready;
    public Effect[]        effects;
    public boolean         dirty;
    public TextLayout[]         previewBlocks;
    /**
     * Number of cells already filled by id 101, counted from the bottom-left.
     */
    public int             filledCount;
    public short[][]       patterns;
    public Behavior[]   queuedCells;
    public boolean         animating;
    public short           baseHeight;
    public boolean         finished;
    public boolean         started;
    public Gauge           statusLabel;
    /**
     * Number of sprite pairs revealed, and also how many patterns paint uses.
     */
    public int             shownCount;
    public short           baseY;
    public Behavior[]   clearedCells;
    public Behavior[]   savedCells;
    public Container       footer;
    public int[][]         grid;
    public Gauge           speedLabel;
    public Spread          frameSprite;
    public int             unit;
    public Gauge           nextBoard;
    public short           baseX;
    public int             style;
    public Behavior[]   bonusCells;
    public int             delay;
    public Effect[]        overlays;
    public Gauge           activeWidget;
    public Container       sidebar;
    public Widget          lineEffect;
    public Gauge           nextText;
    public Behavior[]   lockedCells;
    public Behavior[]   ghostCells;
    public Behavior[]   history;
    public Gauge           fallGauge;
    public Spread          titleSprite;
    public Widget          frame;
    public int             effect;
    public ByteString[]    styles;
    public Widget[]        glows;
    public Landing         landing;
    public boolean         highlight;
} // class Playfield
