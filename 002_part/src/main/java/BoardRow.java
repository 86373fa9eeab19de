// One row of a Board: bit c of mask is set when column c holds a block,
// cells[c] is that block's colour (0-6 the piece shapes, 7 grey garbage); 1023 = full row
public final class BoardRow {

    public BoardRow() {
        // Clearing a row only zeroes mask; old colours stay in cells, and only the mask tells
        // which ones count.
        cells = new byte[10];
    }

    public int    mask;
    public byte[] cells;
}
