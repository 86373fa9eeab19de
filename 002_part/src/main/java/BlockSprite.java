/**
 * Draws a square block from a resource node. Its size is the node's first entry, and its effect
 * comes from GameUtil.createEffect with index 0. paint first intersects the block with the clip
 * rectangle of the paint component and draws nothing if that area is empty. Otherwise it turns the
 * edges bits into a mask of up to seven parts and passes each selected part to GameUtil.drawBlock.
 */
public final class BlockSprite extends Widget {

    public BlockSprite(ResourceNode node) {
        model = node;
        int size = (Integer) GameUtil.select(0, model);
        GameUtil.setSize((short) size, (short) size, this);
        sprite = GameUtil.createEffect(model, (byte) 0);
    }

    public final void paint(Component g) {
        short left = x;
        short top = y;
        short clipX = GameUtil.clipX(g);
        short clipY = GameUtil.clipY(g);
        int clipRight = clipX + g.width;
        int right = x + width;
        int clipBottom = clipY + g.height;
        int bottom = y + height;
        // The clamped sides only decide whether anything is visible. drawBlock still gets the full
        // x, y, width and height.
        if (clipX > x) {
            left = clipX;
        }
        if (clipY > y) {
            top = clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        if ((short) (right - left) > 0 && (short) (bottom - top) > 0) {
            // Pick the parts to draw from the open sides
            byte parts = 1;
            // Part 0 is always drawn, and each clear edge bit adds one part: bit 1 adds 0x10, bit
            // 2 adds 8, bit 4 adds 4 and bit 8 adds 2.
            if ((edges & 1) == 0) {
                parts |= 0x10;
            }
            if ((edges & 2) == 0) {
                parts |= 8;
            }
            if ((edges & 4) == 0) {
                parts |= 4;
            }
            if ((edges & 8) == 0) {
                parts |= 2;
            }
            int topBottom = edges & 9;
            int leftRight = edges & 6;
            // Bits 1 and 8 form one pair and bits 2 and 4 the other. A pair with exactly one bit
            // set adds 0x20 or 0x40, so edges 1 gives 1|8|4|2|0x20 = 0x2F.
            if (topBottom != 0 && topBottom != 9) {
                parts |= 0x20;
            }
            if (leftRight != 0 && leftRight != 6) {
                parts |= 0x40;
            }
            for (int part = 0; part < 7; part++) {
                if ((parts & 1 << part) != 0) {
                    GameUtil.drawBlock(part, g, x, y, width, height, false, false, sprite);
                }
            }
        }
    }

    public Effect sprite;
    public ResourceNode model;
    /**
     * A set bit closes that side and drops its part from the drawing.
     */
    public byte    edges;
}
