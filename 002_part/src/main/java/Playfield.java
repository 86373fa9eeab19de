public final class Playfield extends Container {

    public Playfield(ResourceNode lamNode, int i, Gauge lw, int j) {
        super(3);
        mode = (byte) j;
        GameUtil.build(lamNode, i, lw, this);
    }

    public Playfield(ResourceNode lamNode, int j, int i) {
        super(3);
        mode = (byte) i;
        GameUtil.build(lamNode, j, null, this);
    }

    public Playfield(Board lj, ResourceNode node, boolean k, int i) {
        super(3);
        mode = (byte) i;
        GameUtil.buildFrom(lj, node, k, this);
    }

    public Playfield(ResourceNode lamNode, int k) {
        super(3);
        mode = (byte) k;
        GameUtil.build(lamNode, 3, null, this);
    }

    public Playfield(Board lj, ResourceNode node, int i) {
        super(3);
        mode = (byte) i;
        GameUtil.buildFrom(lj, node, false, this);
    }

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

    public Playfield(int i, int j) {
        super(3);
        mode = (byte) j;
        patterns = null;
        unit = i;
        patterns = GameUtil.newPatterns(unit);
    }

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
                short word0 = (short) (x + patterns[j][0]);
                h.offsetX += word0;
                short word1 = h.offsetY;
                short word2 = (short) (y + patterns[j][1]);
                h.offsetY = (short) (word1 + word2);
                lineEffect.paint(h);
                h.offsetX = (short) ((short) -word0 + h.offsetX);
                h.offsetY += (short) -word2;
            }

            return;
        }
    }

    private void dispatchReveal(int i, boolean flag, Behavior h) {
        if (i == 102) {
            if (flag) {
                int j1 = GameUtil.readInt(h);
                while (shownCount < j1) {
                    int k = 5 + shownCount;
                    GameUtil.setVisible(true, pieceSprites[5 - shownCount - 1]);
                    GameUtil.setVisible(true, pieceSprites[k]);
                    shownCount++;
                }
                shownCount = j1;
                return;
            }
            h.stats[4] = shownCount;
            return;
        }
        super.syncState(i, flag, h);
    }

    private void dispatchBounds(int i, boolean flag, Behavior h) {
        if (i == 103) {
            if (flag) {
                short ws[] = GameUtil.readShorts(h);
                short word0 = ws[0];
                short word1 = ws[1];
                short word2 = ws[2];
                short word3 = ws[3];
                GameUtil.moveTo((short) (baseX + word0), (short) (baseY + word1), (Widget) this);
                GameUtil.setSize((short) (word2 + (baseWidth - word0)), (short) (baseHeight - word1 + word3), this);
                GameUtil.setOrigin(word0, word1, this);
            } else {
                GameUtil.writeRect((short) 0, (short) 0, (short) 0, (short) 0, h);
                GameUtil.resetBounds(this);
            }
            return;
        }
        super.syncState(i, flag, h);
    }

    private void dispatchFill(int i, boolean flag, Behavior h) {
        if (i == 101) {
            if (flag) {
                int l = GameUtil.readInt(h);
                if (filledCount > l) {
                    filledCount = l;
                }
                while (filledCount < l) {
                    int k1 = filledCount % 10;
                    int row = 19 - filledCount / 10;
                    GameUtil.setCell(k1, (byte) 7, rows[row]);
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

    private void dispatchPiece(int i, boolean flag, Behavior h) {
        if (i == 200) {
            if (flag) {
                boolean flag2 = GameUtil.readBool(h);
                if (piece != null) {
                    byte byte0 = 7;
                    if (flag2) {
                        byte0 = GameUtil.pieceColor(piece);
                    }
                    for (int j = 0; j < 4; j++) {
                        if (style > -1 && style <= 2) {
                            GameUtil.setFrame(style * 8 + byte0, previewBlocks[j]);
                        } else {
                            BlockSprite lajholder = pieceSprites[j];
                            lajholder.sprite = GameUtil.createEffect(lajholder.model, byte0);
                        }
                    }

                    invalidate();
                }
            } else {
                GameUtil.writeBool(false, h);
            }
            return;
        }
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

    public final void apply(int i, int j) {
        if (mode != 2) {
            super.apply(i, j);
            return;
        } else {
            if (gauge.value >= 800) {
                GameUtil.detach(gauge, GameUtil.context.game.rootGauge);
                GameUtil.setVisible(false, (Widget) this);
                return;
            }
            return;
        }
    }

    public final void dispose() {
        if (ready) {
            GameUtil.clearAll(this);
            Container.settings = false;
            GameUtil.detach(effectGauge, GameUtil.context.game.rootGauge);
            for (int i = 0; i < 2; i++) {
                history[i] = null;
            }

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
                GameUtil.setParent((Container) null, sparks[j]);
            }

        }
        for (int k = 0; k < 20; k++) {
            GameUtil.setParent((Container) null, rows[k]);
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
    public short           baseWidth;
    public Behavior[]   shadowCells;
    public boolean         ready;
    public Effect[]        effects;
    public boolean         dirty;
    public TextLayout[]         previewBlocks;
    public int             filledCount;
    public short[][]       patterns;
    public Behavior[]   queuedCells;
    public boolean         animating;
    public short           baseHeight;
    public boolean         finished;
    public boolean         started;
    public Gauge           statusLabel;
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
