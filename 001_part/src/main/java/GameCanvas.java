/*
 * Connects the MIDP canvas to the game loop. Visibility changes pause and resume the midlet, and
 * key presses and releases go to the midlet as event codes 1 and 2. paint redraws only dirty
 * regions of the paint context: under Globals.lock it merges the pending rectangles, renders once
 * per merged rectangle and then empties the list. After painting, a pending repaint request is
 * cleared and the game's slot-1 component is invalidated, and Globals.seeded records whether that
 * happened. mapKeyCode turns raw device key codes into game codes, trying fixed codes before
 * standard game actions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main canvas that receives key events and draws the UI
public final class GameCanvas extends Canvas {

    /**
     * Set by the first paint, which caches the root bounds in the four rect fields; later paints
     * reapply those cached values instead of reading the bounds again.
     */
    public boolean initialized;
    public short rectX, rectY, rectWidth, rectHeight;
    public Component context;
    public int pendingKey;

    public GameCanvas() {
        this.setFullScreenMode(true);
        this.context = Globals.paintContext;
    }

    // Called when the canvas goes off screen
    public final void hideNotify() {
        Globals.midlet.pause();
        // The paused flag is set only after pause() has returned.
        Globals.midlet.paused = true;
    }

    // Called when the canvas comes back on screen
    public final void showNotify() {
        Globals.midlet.resume();
        Globals.midlet.handleEvent((short)7, (short)0, (short)0, (short)0);
    }

    public final void sizeChanged(int width, int height) {
    }

    public final void keyPressed(int keyCode) {
        // The key code is split into two 16-bit halves, with >>> so the high half is filled
        // without sign extension. For -5 (0xFFFFFFFB) the high half is (short)0xFFFF = -1 and the
        // low half is (short)0xFFFB = -5.
        Globals.midlet.handleEvent((short)1, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0);
    }

    public final void keyReleased(int keyCode) {
        Globals.midlet.handleEvent((short)2, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0);
    }

    public final void paint(Graphics gfx) {
        // Painting and the region-list updates run under this lock, so they are serialized with
        // any other code synchronized on Globals.lock.
        synchronized (Globals.lock) {
            Component target;

            // First paint: cache bounds of the root component
            if (!this.initialized) {
                short[] bounds = Globals.paintContext.getBounds();
                this.rectX = bounds[0];
                this.rectY = bounds[1];
                this.rectWidth = bounds[2];
                this.rectHeight = bounds[3];
                this.initialized = true;
            }

            // The cached root bounds are reapplied on every paint, before the loop below narrows
            // x, y, width and height to each region in turn.
            this.context.setBounds(this.rectX, this.rectY, this.rectWidth, this.rectHeight);
            this.context.slots[7] = gfx;

            // No extent yet: reset the region list and cover the full size
            target = Globals.paintContext;
            if (target.extent == 0) {
                target.counts[2] = 0;
                target.addRegion((short)0, (short)0, (short)target.getSize()[0], (short)target.getSize()[1]);
            }

            // Merge overlapping regions into consolidated clip rectangles
            {
                // Regions are parallel short arrays: slots[3], [4], [5] and [2] hold x, y, width
                // and height, and slots[0] holds each region's area. counts[2] is the region
                // count, and counts[1] is the extra area a merge may add.
                int[] areas = (int[])target.slots[0];
                for (int i = 0; i < target.counts[2] - 1; i++) {
                    short ax = ((short[])target.slots[3])[i];
                    short ay = ((short[])target.slots[4])[i];
                    short aw = ((short[])target.slots[5])[i];
                    short ah = ((short[])target.slots[2])[i];
                    for (int j = i + 1; j < target.counts[2]; j++) {
                        short bx = ((short[])target.slots[3])[j];
                        short by = ((short[])target.slots[4])[j];
                        short bw = ((short[])target.slots[5])[j];
                        short bh = ((short[])target.slots[2])[j];
                        // Compute bounding box of A and B union
                        int l = ax < bx ? ax : bx;
                        int tt = ay < by ? ay : by;
                        // Right and bottom edges are cast to short, so they wrap the same way the
                        // stored coordinates do.
                        int r1 = (short)(ax + aw);
                        int r2 = (short)(bx + bw);
                        int r = r1 > r2 ? r1 : r2;
                        int hb1 = (short)(ay + ah);
                        int hb2 = (short)(by + bh);
                        int bb = hb1 > hb2 ? hb1 : hb2;
                        short bW = (short)(r - l);
                        short bH = (short)(bb - tt);
                        // Example: A=(0,0,10,10) and B=(10,0,10,10) each have area 100; their
                        // union is 20x10=200, so the added area is 0. B=(50,50,10,10) would give a
                        // 60x60 union with 3400 extra, which merges only if counts[1] is at least
                        // 3400.
                        int combinedArea = bW * bH;
                        // Only merge if the union isn't too much bigger than A+B separately
                        if (combinedArea - (areas[i] + areas[j]) <= target.counts[1]) {
                            ((short[])target.slots[3])[i] = (short)l;
                            ((short[])target.slots[4])[i] = (short)tt;
                            ((short[])target.slots[5])[i] = bW;
                            ((short[])target.slots[2])[i] = bH;
                            // The stored area becomes the union's area, so later candidates for
                            // slot i are compared against the merged rectangle.
                            areas[i] = combinedArea;
                            // Remove entry j by shifting subsequent entries down
                            for (int k = j + 1; k < target.counts[2]; k++) {
                                ((short[])target.slots[3])[k - 1] = ((short[])target.slots[3])[k];
                                ((short[])target.slots[4])[k - 1] = ((short[])target.slots[4])[k];
                                ((short[])target.slots[5])[k - 1] = ((short[])target.slots[5])[k];
                                ((short[])target.slots[2])[k - 1] = ((short[])target.slots[2])[k];
                                areas[k - 1] = areas[k];
                            }
                            // Reload A's merged data
                            ax = ((short[])target.slots[3])[i];
                            ay = ((short[])target.slots[4])[i];
                            aw = ((short[])target.slots[5])[i];
                            ah = ((short[])target.slots[2])[i];
                            // After the shift, index j holds the entry that followed, so j is
                            // decremented to test it against the enlarged A. The shrinking count
                            // also tightens both loop bounds.
                            target.counts[2]--;
                            j--; // re-check this position for more merges
                        }
                    }
                }
            }

            // Render once per merged rect, clipped to it, restoring the clip afterwards
            target.counts[0] = 0;
            // The context bounds are saved here; each pass narrows them to one region and
            // target.clip restores them afterwards.
            short savedX = target.x, savedY = target.y;
            short savedW = target.width, savedH = target.height;
            while (true) {
                boolean setClip;
                if (target.counts[0] >= target.counts[2]) {
                    setClip = false;
                } else {
                    // Intersects region i with the current bounds, keeping the larger left and top
                    // edges and the smaller right and bottom edges. For example, bounds
                    // (0,0,100,100) and region (90,10,30,20) give (90,10,10,20). A region outside
                    // the bounds yields a width or height of 0 or less.
                    int i = target.counts[0];
                    int ix = ((short[])target.slots[3])[i];
                    int iy = ((short[])target.slots[4])[i];
                    int ir = ix + ((short[])target.slots[5])[i];
                    int t2 = target.x + target.width;
                    int ib = iy + ((short[])target.slots[2])[i];
                    int b2 = target.y + target.height;
                    if (ix > target.x) target.x = (short)ix;
                    if (iy > target.y) target.y = (short)iy;
                    if (ir < t2) t2 = ir;
                    if (ib < b2) b2 = ib;
                    target.width = (short)(t2 - target.x);
                    target.height = (short)(b2 - target.y);
                    target.counts[0]++;
                    setClip = true;
                }
                if (!setClip) {
                    // When every region is done, counts[0] becomes -1 and the region count is
                    // zeroed, so the next paint starts from an empty list.
                    target.counts[0] = -1;
                    target.counts[2] = 0;
                    break;
                }
                // Rendering is skipped for empty intersections, but the bounds are still restored
                // before the next region.
                if (target.width > 0 && target.height > 0) {
                    Utils.getPoolHead().render(target);
                    target.clip(savedX, savedY, savedW, savedH);
                    continue;
                }
                target.clip(savedX, savedY, savedW, savedH);
            }
        }
        // seeded ends the paint false unless a pending repaint request is handled below.
        Globals.seeded = false;
        if (Globals.midlet.repaintPending) {
            Globals.seeded = true;
            ((Component)Globals.game.slots[1]).invalidate();
            Globals.midlet.repaintPending = false;
        }
    }

    public static void selectLevel(int idx) {
        // setIndex is called only when idx differs from counts[1], so selecting the current level
        // again does nothing.
        if (Globals.current.counts[1] != idx) {
            Globals.current.setIndex(idx, false);
        }
    }

    // Translates device key codes to game codes, then falls back to standard game actions
    public final int mapKeyCode(int keyCode) {
        // These fixed device codes are checked before getGameAction, so they keep their own
        // mapping; -9999 to -9996 map to 4 down to 1, the same codes the direction game actions
        // produce.
        if (keyCode == -9996) return 1;
        if (keyCode == -9997) return 2;
        if (keyCode == -9998) return 3;
        if (keyCode == -9999) return 4;
        if (keyCode == 99999) return 22;
        if (keyCode == -8) return 23;
        if (keyCode == '*') return 17;
        if (keyCode == '#') return 18;
        if (keyCode == -5) return 20;
        if (keyCode == -6) return 26;
        if (keyCode == -7) return 27;
        if (keyCode == '*') return 17;
        if (keyCode == '#') return 18;
        // Digit keys '0' to '9' map in order to game codes 7 to 16.
        if (keyCode == '0') return 7;
        if (keyCode == '1') return 8;
        if (keyCode == '2') return 9;
        if (keyCode == '3') return 10;
        if (keyCode == '4') return 11;
        if (keyCode == '5') return 12;
        if (keyCode == '6') return 13;
        if (keyCode == '7') return 14;
        if (keyCode == '8') return 15;
        if (keyCode == '9') return 16;
        if (keyCode == -10) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        // Key code 0 returns 0 without consulting getGameAction.
        if (keyCode == 0) return 0;
        try {
            // These are the standard Canvas game actions UP=1, DOWN=6, LEFT=2, RIGHT=5 and FIRE=8,
            // mapped to 1, 2, 3, 4 and 20. Any other action, or an exception from getGameAction,
            // gives 0.
            switch (this.getGameAction(keyCode)) {
                case 1: return 1;
                case 6: return 2;
                case 2: return 3;
                case 5: return 4;
                case 8: return 20;
            }
        } catch (Exception ex) {
            return 0;
        }
        return 0;
    }
}
