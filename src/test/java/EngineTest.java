/*
 * Exercises the engine's parts one at a time against a running MicroEmulator instance: text layout
 * and word wrap, dirty-region painting, block sprites, oscillator timelines and their targets, the
 * playfield, the ticker, the text-reveal animation, sound channels and a set of library helpers.
 * The class setup launches the game once through GameStart and pauses the MIDlet before any test
 * runs. After that, each test builds and drives engine objects itself. Two helpers supply shared
 * fixtures: a fixed-width font component and an oscillator keyframe table.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The engine's painting, animation and library calls, with MicroEmulator as the phone
public class EngineTest {

  /**
   * Runs once before every test in the class. launch returns null if no first screen appears
   * within its polling window, and the assertion then fails the whole class rather than letting
   * each test run against empty globals.
   */
  @BeforeClass
  public static void start() throws Exception {
    assertNotNull(GameStart.launch());
    Globals.midlet.pause();
  }

  // A font of six pixels a letter and ten a line
  static Component font() {
    return new Component(36) {
      // The first and last flags are ignored, so widths add up linearly: four letters always take
      // 24 pixels, wherever they stand in a word.
      public int charWidth(byte c, boolean first, boolean last) {
        return 6;
      }

      public int getChildWidth() {
        return 10;
      }
    };
  }

  /**
   * Fills an Oscillator table: newSizedArray is given the keyframe count and the channel count,
   * and the first seven shorts are left as it fills them. The keyframe times follow from index 7,
   * then the values, grouped keyframe by keyframe with one value per channel.
   */
  static short[] table(int channels, int[] times, int[] values) {
    short[] data = Utils.newSizedArray((short) times.length, (byte) 2, (byte) 0, (byte) channels);
    for (int i = 0; i < times.length; i++) {
      data[7 + i] = (short) times[i];
    }
    // Values begin right after the last time. With three channels and two keyframes,
    // {0,0,0,200,100,50} puts keyframe 0 at 0/0/0 and keyframe 1 at 200/100/50.
    for (int i = 0; i < values.length; i++) {
      data[7 + times.length + i] = (short) values[i];
    }
    return data;
  }

  @Test
  public void wrappedTextBreaksAtWordsAndAligns() {
    // At 60 pixels and 6 per letter, a line holds ten characters. "ONE TWO" (7) fits, but adding "
    // THREE" would need 13, so the break falls after TWO. "THREE FOUR" is exactly 10 characters
    // and fills the second line.
    TextLayout text = new TextLayout();
    text.wordWrap = true;
    text.resize((short) 60, (short) 10);
    text.setChild(font());
    text.setText(Globals.toByteString("ONE TWO THREE FOUR"));
    assertEquals(2, text.lineCount);
    // Each lineRanges entry packs two offsets. For "ONE TWO" the low 16 bits hold 0, and the high
    // bits hold 6, the index of its last letter. The second line starts at 8, past the space.
    assertEquals(0, text.lineRanges[0] & 0xFFFF);
    assertEquals(6, text.lineRanges[0] >> 16);
    assertEquals(8, text.lineRanges[1] & 0xFFFF);
    assertEquals(20, text.height);
    // Mode 1 here yields half the difference of the two extents: (60 - 30) / 2 = 15.
    assertEquals(15, Globals.computeDelta((byte) 1, (short) 60, (short) 30));
    // a letter wider than the block stands on a line of its own
    text.resize((short) 4, (short) 10);
    // Each 6-pixel letter overflows the 4-pixel block, yet each line still takes one letter, so
    // 'B' starts the second line at offset 1.
    text.setText(Globals.toByteString("AB"));
    assertEquals(2, text.lineCount);
    assertEquals(1, text.lineRanges[1] & 0xFFFF);
  }

  @Test
  public void overlappingDirtyRegionsArePaintedOnce() {
    // A one-element array lets the anonymous widget raise the count from inside paint.
    final int[] paints = new int[1];
    Widget root = new Widget() {
      public void paint(Component g) {
        paints[0]++;
      }
    };
    // Slot 1 of Globals.game holds the root widget the handler paints. The old root is saved, and
    // it is put back before the lock is released, so other code that synchronises on Globals.lock
    // never sees the substitute.
    Object saved = Globals.game.slots[1];
    Image image = Image.createImage(Globals.paintContext.width, Globals.paintContext.height);
    synchronized (Globals.lock) {
      Globals.game.slots[1] = root;
      Component context = Globals.paintContext;
      context.counts[1] = 0;
      // The second rectangle (15..25) lies inside the first (10..30), and the third is far from
      // both. Only two distinct areas remain, so paint runs twice.
      context.addRegion((short) 10, (short) 10, (short) 20, (short) 20);
      context.addRegion((short) 15, (short) 15, (short) 10, (short) 10);
      context.addRegion((short) 100, (short) 150, (short) 10, (short) 10);
      Globals.handler.paint(image.getGraphics());
      Globals.game.slots[1] = saved;
    }
    assertEquals(2, paints[0]);
  }

  @Test
  public void blocksDrawTheirFaceAndOpenSides() {
    ResourceNode model = GameUtil.pick((byte) 28, false, GameUtil.context.game);
    BlockSprite block = new BlockSprite(model);
    block.sprite = GameUtil.createEffect(model, (byte) 1);
    block.edges = 8;
    Image image = Image.createImage(20, 20);
    Component g = new Component(1);
    // Slot 7 of the component takes the Graphics of the 20x20 image, and the block's paint draws
    // into it there, which is what the pixel probes below read.
    g.slots[7] = image.getGraphics();
    g.setBounds((short) 0, (short) 0, (short) 20, (short) 20);
    block.paint(g);
    // With edges = 8, the probes expect the face colour at y = 4 and y = 8 but white on the top
    // edge at y = 0.
    assertEquals(0xE62828, GameStart.pixel(image, 4, 4));
    assertEquals(0xFFFFFF, GameStart.pixel(image, 4, 0));
    assertEquals(0xE62828, GameStart.pixel(image, 4, 8));
  }

  @Test
  public void tracksSetColourAndFrameThroughTimelines() {
    ColoredItem item = new ColoredItem();
    Oscillator colour = new Oscillator();
    // The colour table ramps channels 0 to 2 from 0/0/0 to 200/100/50 over 100 units. Halfway, at
    // t = 50, this gives 100 and 50, and at t = 100 it gives 200.
    colour.table = table(3, new int[] { 0, 100 }, new int[] { 0, 0, 0, 200, 100, 50 });
    // In these tests, target id 8 on a ColoredItem drives its color array, and id 7 on an
    // IndexedSelector drives its index.
    colour.setTarget(item, 8);
    Component frames = new Component(37);
    // Two frame records of eight shorts each. Offsets 6 and 7 of a record show up as the
    // selector's bounds: frame 0 gives minBound 1, and frame 1 gives 5 and 9.
    frames.slots[1] = new short[] { 0, 0, 0, 0, 0, 0, 1, 4, 0, 0, 0, 0, 0, 0, 5, 9 };
    IndexedSelector selector = new IndexedSelector();
    selector.owner = frames;
    Oscillator frame = new Oscillator();
    frame.table = table(1, new int[] { 0, 100 }, new int[] { 0, 1 });
    // Header slot 4 of this table is zeroed. At t = 50 the selector still reports frame 0's
    // minBound, and only at t = 100 does it reach index 1.
    frame.table[4] = 0;
    frame.setTarget(selector, 7);
    // Both oscillators go into the gauge's slots[0] Vector. Each apply advances them by the second
    // argument, so two calls of 50 reach t = 100.
    Gauge gauge = new Gauge();
    ((Vector) gauge.slots[0]).addElement(colour);
    ((Vector) gauge.slots[0]).addElement(frame);
    gauge.apply(0, 50);
    assertEquals(100, item.color[0]);
    assertEquals(50, item.color[1]);
    assertEquals(1, selector.minBound);
    gauge.apply(0, 50);
    assertEquals(200, item.color[0]);
    assertEquals(1, selector.index);
    assertEquals(5, selector.minBound);
    assertEquals(9, selector.maxBound);

    RangeMux window = new RangeMux(2);
    Oscillator late = new Oscillator();
    late.table = table(3, new int[] { 0, 100 }, new int[] { 0, 0, 0, 100, 100, 100 });
    late.setTarget(item, 8);
    // late is added at offset 100. distribute(50, 50) stays before it, so the 200 set above
    // remains. distribute(150, 50) lands 50 units into late's 0-to-100 ramp and sets 50.
    window.addChild(late, 100, 100);
    window.distribute(50, 50);
    assertEquals(200, item.color[0]);
    window.distribute(150, 50);
    assertEquals(50, item.color[0]);
  }

  @Test
  public void theBoardFillsAndItsRowsShowTheirBlocks() {
    Playfield board = new Playfield(new Board(), GameUtil.pick((byte) 31, false, GameUtil.context.game), false, 1);
    Oscillator track = new Oscillator();
    // The same oscillator serves as the state source for both syncState calls. Its stats[0]
    // becomes the board's filledCount (200), and for the row it is set to 5.
    track.stats[0] = 200;
    board.syncState(101, true, track);
    assertEquals(200, board.filledCount);
    assertTrue(board.rows[0].isVisible());
    track.stats[0] = 5;
    board.rows[0].syncState(102, true, track);
    assertTrue(board.rows[0].pieceSprites[0].isVisible());
    assertTrue(board.rows[0].pieceSprites[9].isVisible());
  }

  @Test
  public void tickerScrollsAndWrapsAround() {
    Container strip = new Container(22);
    strip.resize((short) 100, (short) 10);
    ColoredItem first = new ColoredItem();
    first.resize((short) 40, (short) 10);
    GameUtil.setParent(strip, first);
    TickTimer ticker = new TickTimer(100);
    ticker.owner = strip;
    // After 400 units in total, the 40-wide item sits at x = -10, partly past the strip's left
    // edge. After 1300 it is back at x = 105, just past the right edge of the 100-wide strip, so
    // the scroll wraps instead of stopping.
    ticker.apply(0, 100);
    ticker.apply(0, 300);
    assertEquals(-10, first.x);
    ticker.apply(0, 900);
    assertEquals(105, first.x);
  }

  @Test
  public void animationScramblesThenShowsTheText() {
    TextLayout block = new TextLayout();
    block.resize((short) 100, (short) 10);
    Component font = font();
    block.setChild(font);
    block.setText(Globals.toByteString("READY"));
    // The reveal runs for 300 units. After 200 it is not done; after 400 (100 + 100 + 200) it is.
    // By then the block's own font is its child again, and the text reads READY.
    Animation reveal = new Animation(block, font(), 300);
    reveal.apply(0, 100);
    reveal.apply(0, 100);
    assertFalse(reveal.done);
    reveal.apply(0, 200);
    assertTrue(reveal.done);
    assertSame(font, block.child);
    // The text bytes are zero-terminated, so the string is cut at the first zero byte.
    assertEquals("READY", Globals.bytesToString(block.text, 0, Utils.nullTermLength(block.text.bytes)));
  }

  @Test
  public void channelTakesOnlyAHigherStateAndReleasesItsTones() {
    Channel channel = new Channel(0, 1);
    channel.track = new IndexedSelector();
    channel.primaryTone = new Oscillator();
    channel.secondaryTone = new Oscillator();
    ColoredItem item = new ColoredItem();
    channel.primaryTone.setTarget(item, 8);
    short[] tone = table(3, new int[] { 0 }, new int[] { 9, 9, 9 });
    // The tone table has a single keyframe of 9/9/9, so begin applies it to the primary tone's
    // target at once. A later begin with state 3, lower than the 4 held, is refused.
    assertTrue(channel.begin(4, tone, null));
    assertEquals(9, item.color[0]);
    assertFalse(channel.begin(3, tone, null));
    RangeMux mix = new RangeMux(2);
    channel.attach(mix);
    assertTrue(mix.hasChild(channel.primaryTone));
    // release takes the primary tone out of the mix it was attached to and resets state to -1.
    channel.release();
    assertFalse(mix.hasChild(channel.primaryTone));
    assertEquals(-1, channel.state);
  }

  @Test
  public void libraryCalls() {
    // 0xCBF43926 is the well-known CRC-32 check value for "123456789".
    assertEquals(0xCBF43926L, Globals.crc32("123456789".getBytes(), 0, 9));
    byte[] digits = new byte[16];
    // formatInt writes the digits right-aligned so that they end before index 15, and it returns
    // where they start. "-407" therefore occupies digits[at..14].
    int at = Globals.formatInt(digits, -407);
    assertEquals("-407", new String(digits, at, 15 - at));
    assertEquals(-407, new ByteString(-407).toInt());
    // A ByteString built from an int must hash the same as one built from its text.
    assertEquals(new ByteString(-407).hashCode(), Globals.toByteString("-407").hashCode());
    assertTrue(Globals.isReachable((byte) 22, (byte) 74));
    assertFalse(Globals.isReachable((byte) 16, (byte) 28));
    assertTrue(Utils.rectsOverlap((short) 0, (short) 0, (short) 10, (short) 10, (short) 5, (short) 5, (short) 10, (short) 10));
    assertFalse(Utils.rectsOverlap((short) 0, (short) 0, (short) 10, (short) 10, (short) 10, (short) 0, (short) 10, (short) 10));
    ByteString name = Globals.toByteString("engine-test");
    // Writing with -1 and true stores the bytes; reading with 0 and false returns them. The
    // emulator was started with an in-memory record store, so the record lasts only for this run.
    Utils.readWriteRecord(name, new byte[] { 1, 2, 3 }, -1, true);
    assertArrayEquals(new byte[] { 1, 2, 3 }, Utils.readWriteRecord(name, null, 0, false));
    ByteString text = Globals.toByteString("tetris 2");
    // Letters are raised in place, while the digit and the space are left as they are.
    Loader.toUpperCase(text);
    assertTrue(text.contentEquals(Globals.toByteString("TETRIS 2")));
    short value = Utils.nextRandom((short) 3, (short) 5);
    // Both bounds are inclusive, so 3 and 5 are valid results.
    assertTrue(value >= 3 && value <= 5);
  }
}
