/*
 * MIDlet that builds the shared engine objects in Globals at initApp, shows the canvas at startApp
 * and starts one worker thread that advances the game manager's root timeline about every 40 ms by
 * the real time since the last tick. Canvas events come in through handleEvent, which takes the
 * same Globals.lock as the tick, so a key never lands in the middle of a rules step. Pausing only
 * stops the timeline: run still moves lastTime each pass, and resume resets it, so a resumed game
 * gets no huge delta.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet: sets up the engine, ticks the game tree and hands it the keys
public class Tetris extends MIDlet implements Runnable {
  public boolean paused;
  public boolean repaintPending;
  public boolean running;
  public long lastTime;

  public void initApp() {
    Globals.midlet = this;
    Globals.app = this;
    Globals.game = new Component(1);
    Globals.game.slots[0] = this;
    // The game node's params[0] takes the start time in milliseconds, truncated to an int.
    Globals.game.params[0] = (int) System.currentTimeMillis();
    Globals.paintContext = new Component(1);
    Globals.handler = new GameCanvas();
    // The paint context takes the canvas size, so its regions and clips are in screen pixels; the
    // root manager below is given the same size.
    Globals.paintContext.setBounds((short) 0, (short) 0, (short) Globals.handler.getWidth(),
        (short) Globals.handler.getHeight());
    GameManager root = new GameManager(0);
    root.setBounds((short) 0, (short) 0, Globals.paintContext.width, Globals.paintContext.height);
    Globals.game.slots[1] = root;
  }

  public void startApp() {
    Display.getDisplay(this).setCurrent(Globals.handler);
    resume();
    // The running guard keeps a second startApp, after a pause, from starting a second tick
    // thread.
    if (!running) {
      running = true;
      new Thread(this).start();
    }
  }

  public void pauseApp() {
    pause();
  }

  public void destroyApp(boolean unconditional) {
    running = false;
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
    lastTime = System.currentTimeMillis();
    repaintPending = true;
    Globals.handler.repaint();
  }

  // type 1: key pressed, 2: key released, 7: shown again; the current screen takes them
  public void handleEvent(short type, short hi, short lo, short unused) {
    GameManager manager = GameUtil.context.game;
    synchronized (Globals.lock) {
      if (type == 7) {
        repaintPending = true;
        if (GameUtil.context.screen != null) {
          GameUtil.context.screen.relayout();
        }
      } else {
        // Rebuilds the key code from two 16-bit halves; lo is masked so a negative low half cannot
        // spread sign bits into hi (hi 0, lo -1 gives 65535).
        int code = Globals.handler.mapKeyCode(hi << 16 | lo & 0xFFFF);
        boolean released = type == 2;
        // A release is passed on only when keyFlags shows that key as down, so a release without
        // its press is dropped.
        if (manager.started && GameUtil.context.screen != null && (!released || manager.keyFlags[code] != 0)) {
          GameUtil.setFlag(code, released ? 0 : 1, manager);
          manager.lastKey = (byte) code;
          GameUtil.context.screen.handleKey(code, released);
        }
      }
    }
    Globals.handler.repaint();
  }

  public void run() {
    while (running) {
      long now = System.currentTimeMillis();
      synchronized (Globals.lock) {
        if (!paused) {
          // The delta is computed in long before the cast, so truncating the absolute time does
          // not spoil it.
          GameUtil.context.game.rootGauge.apply((int) now, (int) (now - lastTime));
        }
        lastTime = now;
      }
      // extent 0 means the region list overflowed at 16 entries (or none was recorded yet), so the
      // whole canvas is repainted; otherwise only when regions are pending.
      if (Globals.paintContext.extent == 0 || Globals.paintContext.counts[2] > 0) {
        Globals.handler.repaint();
      }
      try {
        // The rules use the measured delta, so a slow pass just yields a larger step rather than
        // slowing the game.
        Thread.sleep(40);
      } catch (InterruptedException e) {
      }
    }
  }
}
