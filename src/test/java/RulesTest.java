/*
 * Checks the game rules without the emulator. Before each test, a fresh session starts mode 0 and
 * ticks once; tests then place pieces and fill rows directly on the first player's board and
 * advance time with GameUtil.tick. Rows are ten-bit masks, with 1023 a full row.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The rules that a game rests on, played through GameUtil as Shop plays them
public class RulesTest {
  GameUtil session;
  GameUtil player;

  @Before
  public void newGame() {
    // A bare Component stands in for the game slot holder, so no launched game is needed.
    Globals.game = new Component(1);
    session = new GameUtil(0);
    GameUtil.newGame(0, session);
    player = session.players[0].game;
    GameUtil.tick(1, session);
  }

  // A piece of the given shape in play at the given place
  Tetromino piece(int shape, int column, int row) {
    Tetromino t = new Tetromino(player.board, shape);
    t.column = column;
    t.row = row;
    player.current = t;
    // Status 2 marks a piece in play.
    player.status = 2;
    return t;
  }

  void fillRow(int row, int hole) {
    // fillRow(39, 4) gives 1023 & ~16 = 1007: every column but column 4.
    player.board.rows[row].mask = 1023 & ~(1 << hole);
  }

  @Test
  public void piecesStopAtWallsAndBlocks() {
    Tetromino t = piece(5, 1, 30);
    assertEquals(0, GameUtil.check(t));
    // From column 1, two moves left end at column 0. check returns 1 past the wall and 2 when a
    // block is in the way.
    GameUtil.movePiece(0, player);
    GameUtil.movePiece(0, player);
    assertEquals(0, t.column);
    t.column = -1;
    assertEquals(1, GameUtil.check(t));
    t.column = 0;
    player.board.rows[30].mask = 1;
    assertEquals(2, GameUtil.check(t));
  }

  @Test
  public void aTurnAtTheWallKicksThePieceIn() {
    Tetromino t = piece(4, 4, 30);
    GameUtil.rotatePiece(player);
    assertEquals(1, t.rotation);
    t.column = 0;
    // At column 0 the turned piece would stick out, so rotatePiece shifts it right until check
    // gives 0.
    GameUtil.rotatePiece(player);
    assertEquals(2, t.rotation);
    assertEquals(0, GameUtil.check(t));
    assertTrue(t.column > 0);
  }

  @Test
  public void aFullRowClearsAndScoresByLevel() {
    fillRow(39, 4);
    fillRow(38, 4);
    Tetromino t = piece(4, 4, 20);
    GameUtil.rotatePiece(player);
    GameUtil.movePiece(2, player);
    int dropScore = player.score;
    // Ticks until keys[15] is set, at most 20 times. The two lines at level 1 add 300 on top of
    // the drop's points.
    for (int i = 0; i < 20 && !session.players[0].keys[15]; i++) {
      GameUtil.tick(100, session);
    }
    assertEquals(2, player.lineCount);
    assertEquals(dropScore + 300, player.score);
    // The upright piece filled column 4 of rows 36 to 39. Once rows 38 and 39 clear, its two upper
    // cells fall into them.
    assertEquals(1 << 4, player.board.rows[39].mask);
    assertEquals(1 << 4, player.board.rows[38].mask);
    assertEquals(0, player.board.rows[37].mask);
  }

  @Test
  public void aPauseKeepsTheClearToComeAndTheTurn() {
    fillRow(39, 4);
    piece(4, 4, 20);
    GameUtil.rotatePiece(player);
    GameUtil.movePiece(2, player);
    GameUtil.tick(1, session);
    GameUtil.tick(1, session);
    // Status 3 is the clear in progress, which a pause and resume must not lose.
    assertEquals(3, player.status);
    GameUtil.setActive(false, player);
    GameUtil.setActive(true, player);
    for (int i = 0; i < 20 && !session.players[0].keys[15]; i++) {
      GameUtil.tick(100, session);
    }
    assertEquals(1, player.lineCount);
    GameUtil.newGame(4, session);
    GameUtil waiting = session.players[1].game;
    GameUtil.setActive(false, waiting);
    GameUtil.setActive(true, waiting);
    // In mode 4, the second player's status 6 also survives a pause.
    assertEquals(6, waiting.status);
  }

  @Test
  public void theLevelRisesWithLinesAndGravityWithIt() {
    player.totalLines = 9;
    fillRow(39, 0);
    piece(4, 0, 20);
    GameUtil.rotatePiece(player);
    player.current.column = 0;
    GameUtil.movePiece(2, player);
    for (int i = 0; i < 20 && !session.players[0].keys[15]; i++) {
      GameUtil.tick(100, session);
    }
    assertEquals(2, player.level);
    assertTrue(GameUtil.gravityFor(player) < 1000);
    session.speed = 4;
    assertTrue(GameUtil.gravityFor(player) < 800);
  }

  @Test
  public void aPieceThatCannotEnterTopsOut() {
    for (int r = 20; r < 40; r++) {
      fillRow(r, r % 10);
    }
    player.board.rows[19].mask = 1023;
    player.board.rows[18].mask = 1023;
    GameUtil.updateTop(player.board);
    // Status 1 asks for the next piece. With rows 18 and 19 full it cannot enter, so the tick sets
    // status 7 and result 4.
    player.status = 1;
    GameUtil.tick(1, session);
    assertEquals(7, player.status);
    assertEquals(4, player.result);
    assertTrue(session.players[0].keys[10]);
    assertTrue(session.players[0].keys[17]);
  }
}
