// How a block is drawn: its colour (the block art is a blank placeholder drawn in plain colours)
public final class Effect {

    public int color;
}
