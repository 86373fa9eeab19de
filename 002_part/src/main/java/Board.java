// The player's board: 40 rows of 10 cells, rows 0-19 hidden above, 20-39 visible
public final class Board {

    public Board() {
        rows = new BoardRow[40];
        for (int i = 0; i < 40; i++) {
            rows[i] = new BoardRow();
        }
        // Rows fill from the bottom, so an empty board has no row above 40 holding a block.
        top = 40;
        bonusRow = -1;
        bonusColumn = -1;
        comboIndex = -1;
    }

    public BoardRow[] rows;      // rows[0] is the highest
    public int        top;       // highest row holding a block, 40 when empty
    public int        bonusRow;  // centre of the T of a T-spin at the last lock, -1 for none
    public int        bonusColumn;
    public int        comboIndex; // 0, 1, ... from the second line-clearing lock in a row, -1 for none
}
