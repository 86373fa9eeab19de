public final class BlockSprite extends Widget {

    public BlockSprite(ResourceNode lamNode) {
        model = lamNode;
        int i = (Integer) GameUtil.select(0, model);
        GameUtil.setSize((short) i, (short) i, this);
        sprite = GameUtil.createEffect(model, (byte) 0);
    }

    public final void paint(Component h) {
        short word0 = x;
        short word1 = y;
        short word2 = width;
        short word3 = height;
        short word4 = word0;
        short word5 = word1;
        short word6 = GameUtil.clipX(h);
        short word7 = GameUtil.clipY(h);
        int i1 = word6 + h.width;
        int j1 = word0 + word2;
        int k1 = word7 + h.height;
        int l1 = word1 + word3;
        if (word6 > word0) {
            word4 = word6;
        }
        if (word7 > word1) {
            word5 = word7;
        }
        if (i1 < j1) {
            j1 = i1;
        }
        if (k1 < l1) {
            l1 = k1;
        }
        boolean flag2 = (short) (j1 - word4) > 0 && (short) (l1 - word5) > 0;
        if (flag2) {
            Effect lconstraintlayout = sprite;
            byte byte0 = edges;
            short word8 = x;
            short word9 = y;
            short word10 = width;
            short word11 = height;
            // Pick the parts to draw from the open sides
            byte byte1 = 1;
            if ((byte0 & 1) == 0) {
                byte1 |= 0x10;
            }
            if ((byte0 & 2) == 0) {
                byte1 |= 8;
            }
            if ((byte0 & 4) == 0) {
                byte1 |= 4;
            }
            if ((byte0 & 8) == 0) {
                byte1 |= 2;
            }
            int j2 = byte0 & 9;
            int k2 = byte0 & 6;
            if (j2 != 0 && j2 != 9) {
                byte1 |= 0x20;
            }
            if (k2 != 0 && k2 != 6) {
                byte1 |= 0x40;
            }
            for (int l2 = 0; l2 < 7; l2++) {
                if ((byte1 & 1 << l2) != 0) {
                    GameUtil.drawBlock(l2, h, word8, word9, word10, word11, false, false, lconstraintlayout);
                }
            }
        }
    }

    public Effect sprite;
    public ResourceNode model;
    public byte    edges;
}
