/**
 * Runs one in-game screen of a falling-block game over a GameUtil session, for modes selected by
 * game.gameMode. The constructor sizes the arrays, then setup looks up gauges, text blocks and
 * holders in `sheet` by numeric id and builds the playfields each mode needs. handleEvent runs
 * every frame: it ends finished gauge-driven effects, advances the `state` machine with the
 * millisecond `stateTimer`, ticks the session and reacts to the per-player one-shot flags in
 * `keys` that the session raises. handleKey passes input to handlePress or handleRelease only
 * while `state` is 3. release detaches the gauges and unparents the playfields that setup created,
 * and it must run after setup.
 */
public final class Shop extends GameObject
{
   /**
    * Set to 5 in the constructor. While it is 5, handleEvent stops effect 22 once `goal` falls to
    * 0 or below; any other value makes setup place `goal` at 980, and handleEvent then waits for
    * it to reach 980.
    */
   public int mode2;
   /**
    * Watched by handleEvent: at 500 it stops effect 35 and, if `pendingResume` is set, resumes
    * play once.
    */
   public Gauge timerBar;
   public Behavior background;
   public TextLayout sideBlock;
   public Gauge blinkGauge;
   public Gauge fuelGauge;
   /**
    * Slot 0 is player 0's board. In mode 4 slot 1 holds the same object as slot 0; in other
    * two-player modes except 5 it holds a separate board built from player 1's data.
    */
   public Playfield[] boards = new Playfield[2];
   public Playfield hudBlock;
   public GameUtil game;
   public Gauge returnGauge;
   /**
    * Selects the effect started after the level-up gauge passes 125: 0 picks effect 4 and any
    * other value picks effect 5.
    */
   public byte side;
   /**
    * Auto-repeat countdown in milliseconds for a held horizontal key. A press sets it to 300, and
    * each repeat adds 30 once it has run out.
    */
   public int repeatTimer;
   public Gauge scrollGauge;
   public boolean ready;
   public Playfield[] buttons;
   public Widget hintWidget;
   /**
    * Elapsed time, in milliseconds, of the last whole second shown on the timer. It starts at
    * -1000, so the first frame with elapsed above 0 updates the time and moves it to 0.
    */
   public int lastSecond;
   public TextLayout scoreBlock;
   public Gauge introGauge;
   public boolean pendingResume;
   /**
    * Line count at which the next step is reached, computed in setup in steps of 10. The
    * constructor default is 10; mode 2 starts from -40 instead.
    */
   public int spawnPeriod;
   public Gauge limitGauge;
   public Playfield shadowField;
   /**
    * Eight texts read from sheet ids 11 to 18. Index 0 is the game-over caption, and index 1 +
    * slot starts the result line built in state 4.
    */
   public ByteString[] resultTexts;
   public Gauge goal;
   public Gauge target;
   public TextLayout timeBlock;
   public Gauge[] rings;
   /**
    * Countdown budget for timed modes 1 and 3, rounded in setup to a 30000 step below the
    * remaining time plus 999.
    */
   public int tickBudget;
   /**
    * Two rows of four preview cells each. Setup fills only the first fieldRows rows.
    */
   public Playfield[][] grid = new Playfield[2][4];
   public Gauge[] lanes;
   public Playfield pieceField;
   public Container statusPanel;
   public Gauge exitGauge;
   public TextLayout flagNode;
   public TextLayout goalBlock;
   public TextLayout resultBlock;
   /**
    * Current alert effect id, or 0 for none. handleEvent pairs 6 and 8 with lanes[0] and 7 and 9
    * with lanes[1].
    */
   public byte alertState;
   public Playfield[] frames;
   public Gauge tipGauge;
   public Playfield rivalField;
   public Playfield[] badges;
   public TextLayout timeLeftBlock;
   public Gauge[] bars;
   public Gauge panGauge;
   /**
    * Milliseconds left before the state machine may act. It is only decremented while it is not
    * negative, so once it has run out it stays at or below 0.
    */
   public int stateTimer;
   /**
    * Id of the running screen transition (2, 12, 13, 32 or 33), or 0 for none. Each id has its own
    * gauge and end test in handleEvent.
    */
   public byte transition;
   public Playfield ghostField;
   public Gauge coinGauge;
   public Gauge endHandle;
   public Gauge flashGauge;
   /**
    * When set, the blink effect replays once from 0 instead of stopping.
    */
   public boolean blinkPending;
   public boolean flipped;
   public Playfield holdField;
   public boolean dead;
   public Gauge stripGauge;
   public TextLayout levelBlock;
   public boolean[] flags;
   public TextLayout countBlock;
   public int stockCount;
   public Gauge levelUpGauge;
   /**
    * When true, the scroll transition ends at the midpoint 825 rather than at either end.
    */
   public boolean scrollCentered;
   /**
    * Next score milestone in mode 0, chosen in setup.
    */
   public int scoreGoal;
   public TextLayout rightNode;
   public TextLayout rivalTimeBlock;
   public Gauge[] dials;
   public boolean paused;
   /**
    * Last horizontal key pressed (3, 4, 11 or 13). It is repeated by the auto-repeat step and
    * cleared to 0 when that key is released.
    */
   public int pendingKey;
   public Gauge luckGauge;
   public TextLayout bonusBlock;
   /**
    * Set when keys[11] fires so that the next line-clear announcement is skipped once.
    */
   public boolean skipLineMessage;
   public boolean timed;
   public Gauge backdropGauge;
   public Container alarm;
   public Playfield stopBlock;
   /**
    * Screen state: 0 waits for the intro, 3 is live play, 4 builds the result text, 5 waits after
    * a stage ends, 6 closes the screen, and 7 shows a result until action 2.
    */
   public byte state;
   public Container[] pickers;
   public Playfield plate;
   public Gauge markerShape;

   /**
    * Handles a key release while live. Releasing the remembered repeat key clears it, so the
    * auto-repeat step then finds no matching case. Only player 0 in mode 1 reacts, and the key is
    * mirrored with the `loaded` flag stored by the last press. Release does not check the game
    * status, so a soft drop is turned off whatever the status is. Unmatched keys fall through to
    * the parent handler.
    */
   private boolean handleRelease(int key)
   {
      // A release of some other key leaves the pending repeat key in place.
      if(key == pendingKey)
      {
         pendingKey = 0;
      }

      GameConfig config = game.players[0];
      int handled;
      if(config.mode != 1)
      {
         handled = 0;
      }
      else
      {
         int mapped = key;
         int result = 1;
         if(config.loaded)
         {
            // `loaded` is recomputed only on press, so a press and its release are mapped the same
            // way.
            mapped = GameUtil.mirrorKey(key);
         }

         switch(mapped)
         {
         case 2:
         case 15:
            GameUtil.setSoftDrop(false, config.game);
            break;
         default:
            result = 0;
            break;
         }

         handled = result;
      }

      if(handled != 0)
      {
         return true;
      }

      // The key is forwarded with released set to true.
      return super.handleKey(key, true);
   }

   /**
    * Handles a key press while live. The four horizontal keys arm auto-repeat before any other
    * check, so they arm it even when the press is not acted on. Game keys act only for player 0 in
    * mode 1 while the game status is 2 or 4. The key is mirrored when `ticks` is 2. Each matched
    * case returns true; anything else goes to the parent handler with released set to false.
    */
   private boolean handlePress(int key)
   {
      if(key == 3 || key == 11 || key == 4 || key == 13)
      {
         // The repeat starts after 300 ms; handleEvent then repeats the move about every 30 ms of
         // frame time, at most once per frame.
         this.pendingKey = key;
         repeatTimer = 300;
      }

      GameConfig config = game.players[0];
      int handled;
      if(config.mode != 1)
      {
         handled = 0;
      }
      else
      {
         int mapped = key;
         int status = config.game.status;
         if(status != 2 && status != 4)
         {
            handled = 0;
         }
         else
         {
            int result = 1;
            boolean mirrored;
            if(config.ticks == 2)
            {
               mirrored = true;
            }
            else
            {
               mirrored = false;
            }

            // Stored so that handleRelease and the auto-repeat step use the same mapping until the
            // next press.
            config.loaded = mirrored;
            if(config.loaded)
            {
               mapped = GameUtil.mirrorKey(key);
            }

            switch(mapped)
            {
            case 1:
            case 9:
               GameUtil.rotatePiece(config.game);
               break;
            case 2:
            case 15:
               GameUtil.setSoftDrop(true, config.game);
               break;
            case 3:
            case 11:
               GameUtil.movePiece(0, config.game);
               GameUtil.startRepeat(config);
               break;
            case 4:
            case 13:
               GameUtil.movePiece(1, config.game);
               GameUtil.startRepeat(config);
               break;
            case 7:
               // Key 7 is ignored when `ticks` is 3 or when the controller type is 4.
               if(config.ticks != 3)
               {
                  int blocked;
                  if(config.controller.type == 4)
                  {
                     blocked = 1;
                  }
                  else
                  {
                     blocked = 0;
                  }

                  if(blocked == 0)
                  {
                     GameUtil player = config.game;
                     // canHold is cleared below, so a second hold press does nothing until other
                     // code sets it again.
                     if(player.canHold)
                     {
                        // swap the current piece with the held one
                        if(player.held == null)
                        {
                           // The first hold takes the current piece and draws a new one through
                           // nextPiece. Later holds swap the two pieces without drawing.
                           player.held = player.current;
                           player.current = GameUtil.nextPiece(player);
                        }
                        else
                        {
                           Tetromino swap = player.held;
                           player.held = player.current;
                           player.current = swap;
                        }

                        // The piece that went into hold is reset to column 4, row 19 and rotation
                        // 0 with its drop and lock flags cleared, ready to re-enter play at the
                        // spawn position.
                        Tetromino held = player.held;
                        held.column = 4;
                        held.row = 19;
                        held.dropped = false;
                        held.locked = false;
                        player.held.rotation = 0;
                        // Two stats events, 6 and then 2, are logged at the session's elapsed
                        // time, followed by a 500 ms hold delay.
                        GameUtil.recordEvent(6, player.elapsed, player.stats);
                        GameUtil.recordEvent(2, player.elapsed, player.stats);
                        player.holdDelay = 500;
                        player.canHold = false;
                     }
                  }
               }
               break;
            case 8:
            case 16:
            case 17:
               GameUtil.movePiece(3, config.game);
               GameUtil.startDrop(config);
               // Flag 14 makes the next active frame of handleEvent flash the piece and ghost
               // fields.
               config.keys[14] = true;
               break;
            case 10:
            case 12:
            case 14:
            case 18:
            case 20:
               GameUtil.movePiece(2, config.game);
               GameUtil.startDrop(config);
               config.keys[14] = true;
               break;
            default:
               result = 0;
               break;
            }

            handled = result;
         }
      }

      if(handled != 0)
      {
         return true;
      }

      // Not handled here, so the parent handler receives the press.
      return super.handleKey(key, false);
   }

   /**
    * Per-frame update, active only while loadPhase is 3, 4 or 5. Each step runs in order: finish
    * the current transition, end expired effects when state is not 0, run the state machine once
    * stateTimer has run out, tick the session, then (only on active frames) react to key flags,
    * run auto-repeat and refresh the timer. State 6 returns without calling the parent handler;
    * every other path calls it once.
    */
   public final void handleEvent(int now, int delta)
   {
      if(loadPhase >= 3 && loadPhase < 6)
      {
         // Each transition case waits until its gauge is still running and has crossed the case's
         // bound, then stops its effect and resets `transition` to 0.
         switch(transition)
         {
         case 2:
            if(!GameUtil.isStopped(this.introGauge) && this.introGauge.value >= 640)
            {
               GameUtil.stopEffect((byte)2, this);
               transition = 0;
               if(game.gameMode == 5)
               {
                  state = 4;
               }
            }
            break;
         case 12:
         case 13:
            // Centred scrolls end at 825. Otherwise transition 13 ends at or below 0 and
            // transition 12 at or above 1650, the same positions setup seeks to for slot 0, the
            // middle and the other slot.
            if(!GameUtil.isStopped(scrollGauge) && (scrollCentered && scrollGauge.value >= 825 || !scrollCentered && (transition == 13 ? scrollGauge.value <= 0 : scrollGauge.value >= 1650)))
            {
               GameUtil.stopEffect(transition, this);
               int slot;
               if(transition == 12)
               {
                  slot = 1;
               }
               else
               {
                  slot = 0;
               }

               // Transition 12 refreshes slot 1 and transition 13 refreshes slot 0. Effect 3
               // starts only when updateSlot returns true.
               if(GameUtil.updateSlot((byte)slot, this))
               {
                  GameUtil.startEffect((byte)3, this);
               }

               transition = 0;
            }
            break;
         case 32:
            if(!GameUtil.isStopped(exitGauge) && exitGauge.value >= 640)
            {
               GameUtil.stopEffect((byte)32, this);
               transition = 0;
            }
            break;
         case 33:
            if(!GameUtil.isStopped(this.returnGauge))
            {
               // Reaching past 640 at speed 65536 ends the return and moves to the result state 4.
               if(GameUtil.getSpeed(this.returnGauge) == 65536 && this.returnGauge.value > 640)
               {
                  GameUtil.stopEffect((byte)33, this);
                  state = 4;
                  break;
               }

               // At -300 or below the session restarts: player 0's board is refilled and redrawn,
               // the HUD, stage and stats are refreshed, and the gauge is reset to 0 at speed
               // 65536 so that it next runs toward the branch above.
               if(this.returnGauge.value <= -300)
               {
                  GameUtil.stopEffect((byte)1, this);
                  GameUtil.restart(game.elapsed, game.players[0].game);
                  GameUtil.showPlayer((byte)0, this);
                  boards[0].filledCount = 0;
                  GameUtil.refreshBoard(boards[0]);
                  GameUtil.updateHud(this);
                  GameUtil.updateStage(this);
                  GameUtil.updateStats(this);
                  GameUtil.setSpeed(65536, this.returnGauge);
                  Gauge gauge = this.returnGauge;
                  gauge.locked = false;
                  gauge.value = 0;
                  gauge.distribute(0, 0);
               }
            }
            break;
         default:
            break;
         }

         // Effect cleanup is skipped while the screen is still in state 0.
         if(state != 0)
         {
            // levelUpGauge may be null, so it is checked first. After 125 the level-up effect 3
            // hands over to effect 4 or 5 depending on `side`.
            if(levelUpGauge != null && !GameUtil.isStopped(levelUpGauge) && levelUpGauge.value >= 125)
            {
               GameUtil.stopEffect((byte)3, this);
               int effect;
               if(side == 0)
               {
                  effect = 4;
               }
               else
               {
                  effect = 5;
               }

               GameUtil.startEffect((byte)effect, this);
            }

            if(!GameUtil.isStopped(blinkGauge) && blinkGauge.value >= 401)
            {
               // The first time 401 is reached with blinkPending set, the gauge is rewound to 0
               // and the stats refreshed, so the blink runs twice before effect 24 is stopped.
               if(blinkPending)
               {
                  blinkPending = false;
                  blinkGauge.value = 0;
                  GameUtil.updateStats(this);
               }
               else
               {
                  GameUtil.stopEffect((byte)24, this);
               }
            }

            // Alerts 6 and 8 end when lanes[0] reaches 200, and alerts 7 and 9 when lanes[1] does;
            // any other alertState is left alone.
            if(alertState != 6 && alertState != 8)
            {
               if((alertState == 7 || alertState == 9) && !GameUtil.isStopped(lanes[1]) && lanes[1].value >= 200)
               {
                  GameUtil.stopEffect(alertState, this);
               }
            }
            else if(!GameUtil.isStopped(lanes[0]) && lanes[0].value >= 200)
            {
               GameUtil.stopEffect(alertState, this);
            }

            // Effects 10 and 11, started from keys[6] for players 0 and 1, end when their bars
            // reach 400.
            if(!GameUtil.isStopped(bars[0]) && bars[0].value >= 400)
            {
               GameUtil.stopEffect((byte)10, this);
            }

            if(!GameUtil.isStopped(bars[1]) && bars[1].value >= 400)
            {
               GameUtil.stopEffect((byte)11, this);
            }

            if(!GameUtil.isStopped(markerShape))
            {
               // The marker loops: past 2600 it jumps back to 502. It ends with effect 17 only
               // when it runs below 0.
               if(markerShape.value >= 2601)
               {
                  markerShape.value = 502;
               }
               else if(markerShape.value < 0)
               {
                  GameUtil.stopEffect((byte)17, this);
               }
            }

            if(goal != null && !GameUtil.isStopped(goal))
            {
               // In mode2 5 the goal gauge runs down to 0; otherwise it is locked and detached
               // from the root gauge once it reaches 980.
               if(mode2 == 5 && goal.value <= 0)
               {
                  GameUtil.stopEffect((byte)22, this);
               }
               else if(mode2 != 5 && goal.value >= 980)
               {
                  goal.locked = true;
                  GameUtil.detach(goal, GameUtil.context.game.rootGauge);
                  GameUtil.stopEffect((byte)23, this);
               }
            }

            // Rings are rewound to 0 and detached one by one as each passes 400, without stopping
            // any effect.
            for(int i = 0; i < 3; i++)
            {
               if(!GameUtil.isStopped(rings[i]) && rings[i].value >= 401)
               {
                  GameUtil.seek(rings[i], 0);
                  GameUtil.detach(rings[i], GameUtil.context.game.rootGauge);
               }
            }

            if(!GameUtil.isStopped(fuelGauge) && fuelGauge.value >= 100)
            {
               GameUtil.stopEffect((byte)31, this);
            }

            if(luckGauge != null && !GameUtil.isStopped(luckGauge) && luckGauge.value >= 400)
            {
               GameUtil.stopEffect((byte)14, this);
            }

            if(!GameUtil.isStopped(this.timerBar) && this.timerBar.value >= 500)
            {
               GameUtil.stopEffect((byte)35, this);
               // pendingResume makes the end of the timer bar resume play exactly once.
               if(pendingResume)
               {
                  GameUtil.setResumed(true, this);
                  pendingResume = false;
               }
            }

            if(!GameUtil.isStopped(tipGauge) && tipGauge.value >= 3000)
            {
               GameUtil.stopEffect((byte)1, this);
            }
         }

         // The timer is not decremented once negative. Example: 10 ms left with delta 16 gives -6,
         // and the value then stays at -6.
         if(stateTimer >= 0)
         {
            stateTimer -= delta;
         }

         boolean active = false;
         if(stateTimer <= 0)
         {
            // step records the outcome: 0 makes the frame active, 1 leaves it inactive, and 2 ends
            // handleEvent at once.
            int step = 1;
            switch(state)
            {
            case 0:
               // Until ready, effect 2 is started on every frame the timer is expired; transition
               // 2 later moves a mode 5 screen to state 4.
               if(!this.ready)
               {
                  GameUtil.startEffect((byte)2, this);
                  break;
               }

               if(game.gameMode == 5 && game.resumeState == 2)
               {
                  state = 4;
                  break;
               }

               // Play starts in the same frame the intro is finished.
               state = 3;
               step = 0;
               break;
            case 1:
               if(transition == 0)
               {
                  state = 3;
                  step = 0;
               }
               break;
            case 3:
               step = 0;
               break;
            // Builds the result screen once. It hides the hold, next-piece frame and first picker,
            // shows message 102, writes resultTexts[1 + slot] followed by text 13 and sheet string
            // 103 into resultBlock, reactivates and clears player 0's board when one exists, and
            // moves to state 7, where action 2 continues.
            case 4:
               {
                  GameUtil.showPiece(null, false, holdField);
                  GameUtil.setVisible(false, (Widget)grid[0][0].frame);
                  GameUtil.setVisible(false, (Widget)pickers[0]);
                  GameUtil.showMessage(0, (ByteString)GameUtil.find(102, sheet), 2, this);
                  ByteString text = new ByteString();
                  ByteString label = new ByteString(GameUtil.getText((byte)13));
                  ByteString suffix = (ByteString)GameUtil.find(103, sheet);
                  text.append(resultTexts[1 + game.slot].bytes);
                  text.append(label.bytes);
                  text.append(suffix.bytes);
                  resultBlock.setText(text);
                  GameUtil.setVisible(true, resultBlock);
                  stateTimer = 0;
                  if(GameUtil.hasBoard(game))
                  {
                     GameUtil.setActive(true, game.players[0].game);
                     GameUtil.refreshBoard(boards[0]);
                     GameUtil.resetBoard(boards[0]);
                     GameUtil.clearBoard(boards[0]);
                  }

                  state = 7;
                  break;
               }
            case 5:
               // State 5 stays in place, so effects 33 and 34 are started again on each frame
               // until the return transition sets state 4.
               GameUtil.startEffect((byte)33, this);
               GameUtil.startEffect((byte)34, this);
               break;
            case 6:
               {
                  // Closing goes through action 40 and returns before the parent handleEvent runs.
                  closing = true;
                  step = 2;
                  handleAction(40);
                  break;
               }
            default:
               break;
            }

            if(step == 2)
            {
               return;
            }

            if(step == 0)
            {
               active = true;
            }
            else
            {
               active = false;
            }
         }

         if(active)
         {
            // A non-zero paceMode selects tickFast instead of tick; both receive the same delta.
            GameUtil session = game;
            if(session.paceMode != 0)
            {
               GameUtil.tickFast(delta, session);
            }
            else
            {
               GameUtil.tick(delta, session);
            }
         }

         boolean running = active;
         // Mode 4 updates the player in the focused slot; other modes update player 0, and mode 3
         // also updates player 1.
         byte focus = 0;
         if(game.gameMode == 4)
         {
            focus = (byte)game.slot;
         }

         GameUtil.updatePlayer(focus, delta, running, this);
         if(game.gameMode == 3)
         {
            GameUtil.updatePlayer((byte)1, delta, running, this);
         }

         // Key flags are read and cleared only on active frames, so flags raised while inactive
         // wait for the first active frame.
         if(active)
         {
            GameConfig config = game.players[0];
            GameUtil player = config.game;
            if(config.keys[0])
            {
               if(GameUtil.hasBoard(game))
               {
                  GameUtil.refreshBoard(boards[0]);
               }

               if(game.gameMode == 4)
               {
                  GameUtil.updateSlot((byte)0, this);
                  GameUtil.updateSlot((byte)1, this);
               }
            }

            if(config.keys[1])
            {
               // A new piece was spawned. It is drawn and centred, and the ghost is rebuilt but
               // kept hidden until the end-of-frame check shows it.
               GameUtil.showPiece(player.current, false, pieceField);
               GameUtil.centerPiece(pieceField);
               if(game.ghostEnabled)
               {
                  Playfield ghost = ghostField;
                  GameUtil.showPiece(GameUtil.ghostPiece(config), true, ghost);
                  GameUtil.setVisible(false, ghostField);
               }

               if(game.gameMode == 5)
               {
                  GameUtil.updateStage(this);
               }
            }

            if(config.keys[12] && GameUtil.showsTimer(game))
            {
               GameUtil.updateHud(this);
            }

            if(config.keys[14])
            {
               GameUtil.flashField(pieceField);
               GameUtil.flashField(ghostField);
            }

            // Lock handling measures in pixels how far the piece fell: the bottom edge of
            // pieceField before centring is compared with the bottom edge after. Example: y 100
            // and height 44 before give a bottom of 143; y 200 after gives 243, so the drop is
            // 100. A drop of 100 starts the landing effect with a 62 ms fall delay.
            if(config.keys[13])
            {
               Tetromino piece = player.current;
               GameUtil.showPiece(null, false, ghostField);
               Widget before = pieceField;
               short beforeTop = before.y;
               short beforeBottom = (short)(before.height + beforeTop - 1);
               GameUtil.centerPiece(pieceField);
               Widget after = pieceField;
               short afterTop = after.y;
               // The height used is the one read after centring, so only a change in y or height
               // moves the bottom edge.
               int drop = (short)(after.height + afterTop - 1) - beforeBottom;
               GameUtil.showPiece(null, false, pieceField);
               GameUtil.showPiece(piece, false, shadowField);
               GameUtil.centerPiece(shadowField);
               // Small drops of 22 or less skip the landing effect; the locked piece is then shown
               // only through shadowField.
               if(drop > 22)
               {
                  GameUtil.startEffect((byte)31, this);
                  Playfield field = boards[0];
                  field.effect = 3;
                  GameUtil.placePiece(true, piece, field);
                  field.piece = piece;
                  Gauge effectGauge = field.effectGauge;
                  effectGauge.locked = false;
                  effectGauge.value = 0;
                  effectGauge.distribute(0, 0);
                  for(int cell = 0; cell < 4; cell++)
                  {
                     // Board row is the piece row plus the cell offset minus 20. Cells that land
                     // above the shown rows (negative row) or that carry flag bit 8 get no spark.
                     int row = piece.row + GameUtil.cellRow(cell, piece) - 20;
                     if((GameUtil.cellFlags(cell, piece.rotation, piece) & 8) == 0 && row >= 0)
                     {
                        int column = piece.column + GameUtil.cellColumn(cell, piece);
                        Widget target = field.rows[row].pieceSprites[column];
                        // Each spark is placed 66 pixels above its cell's sprite and coloured with
                        // the piece's style.
                        GameUtil.moveTo((short)(target.x + field.rows[row].x), (short)(target.y + field.rows[row].y - 66), field.sparks[cell]);
                        TextLayout spark = field.sparks[cell];
                        spark.setText(field.styles[GameUtil.pieceColor(piece)]);
                        GameUtil.setVisible(true, field.sparks[cell]);
                        GameUtil.setVisible(true, field.glows[cell]);
                        GameUtil.setVisible(false, field.glows[cell]);
                     }
                     else
                     {
                        GameUtil.setVisible(false, field.sparks[cell]);
                     }
                  }

                  int delay = 0;
                  // Fall delay by drop size: up to 88 gives 150, up to 154 gives 62, and larger
                  // drops give 0. The 250 branch cannot be reached here because this block needs a
                  // drop above 22.
                  if(drop <= 22)
                  {
                     delay = 250;
                  }
                  else if(drop <= 88)
                  {
                     delay = 150;
                  }
                  else if(drop <= 154)
                  {
                     delay = 62;
                  }

                  Gauge fall = field.fallGauge;
                  fall.locked = false;
                  fall.value = delay;
                  fall.distribute(0, 0);
                  field.landing.active = true;
               }

               GameUtil.announce((byte)1, GameUtil.context.game.announcer);
            }

            if(config.keys[3])
            {
               GameUtil.showPiece(null, false, pieceField);
               GameUtil.showPiece(null, false, ghostField);
               GameUtil.showPiece(null, false, shadowField);
               Board board = config.game.board;
               // Rows are scanned from board.top up to 39. A mask of 1023 (all ten low bits set)
               // counts as a filled row and stops the scan.
               int row = board.top;
               int full;
               // look for a completely filled row
               while(true)
               {
                  if(row >= 40)
                  {
                     full = 0;
                     break;
                  }

                  if(board.rows[row].mask == 1023)
                  {
                     full = 1;
                     break;
                  }

                  row++;
               }

               // With no filled row the stop block is shown at the piece's bounds: the plate takes
               // those bounds, the block sits at the plate's origin, and its gauge counter
               // restarts from 0.
               if(full == 0)
               {
                  Playfield stopBlock = this.stopBlock;
                  Tetromino piece = player.current;
                  Playfield plate = this.plate;
                  GameUtil.showPiece(piece, false, stopBlock);
                  GameUtil.centerPiece(stopBlock);
                  short[] bounds = stopBlock.getBounds();
                  GameUtil.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], plate);
                  GameUtil.moveTo((short)0, (short)0, stopBlock);
                  GameUtil.updateFrame(plate);
                  GameUtil.startCounter(stopBlock.gauge);
                  stopBlock.gauge.value = 0;
                  stopBlock.gauge.distribute(0, 0);
                  GameUtil.setVisible(true, (Widget)stopBlock);
               }

               // Announcement 0 is skipped for a silent player.
               if(!player.silent)
               {
                  GameUtil.announce((byte)0, GameUtil.context.game.announcer);
               }
            }

            if(config.keys[15])
            {
               GameUtil.setPhase(player.slot, this);
               // A suppressed line message is skipped only once, after which the flag is cleared.
               if(skipLineMessage)
               {
                  skipLineMessage = false;
               }
               else
               {
                  int lines = player.lineCount;
                  if(lines > 0)
                  {
                     // Mode 3 announces 13 for any multi-line clear. Otherwise the count picks the
                     // message: 1 gives 3 (7 with a bonus cell), 2 gives 4 (8 with a bonus), 3
                     // gives 5, 4 gives 6, and any other count gives 17.
                     if(game.gameMode == 3 && lines > 1)
                     {
                        GameUtil.announce((byte)13, GameUtil.context.game.announcer);
                     }
                     else
                     {
                        Announcer announcer = GameUtil.context.game.announcer;
                        Board board = player.board;
                        int bonus;
                        // There is a bonus unless both bonus coordinates are -1.
                        if(board.bonusRow == -1 && board.bonusColumn == -1)
                        {
                           bonus = 0;
                        }
                        else
                        {
                           bonus = 1;
                        }

                        int message = 17;
                        switch(lines)
                        {
                        case 1:
                           if(bonus != 0)
                           {
                              message = 7;
                              break;
                           }

                           message = 3;
                           break;
                        case 2:
                           if(bonus != 0)
                           {
                              message = 8;
                              break;
                           }

                           message = 4;
                           break;
                        case 3:
                           message = 5;
                           break;
                        case 4:
                           message = 6;
                           break;
                        default:
                           break;
                        }

                        GameUtil.announce((byte)message, announcer);
                     }
                  }
               }
            }

            if(config.keys[10])
            {
               // Flag 10 marks the screen dead, sets phase 7 and redraws both players.
               dead = true;
               GameUtil.setPhase(7, this);
               GameUtil.showPlayer((byte)0, this);
               GameUtil.showPlayer((byte)1, this);
            }

            if(config.keys[4])
            {
               GameUtil.showPiece(player.held, false, holdField);
               // The hold field and the second picker are shown only when a held piece is drawn.
               if(holdField.piece != null)
               {
                  GameUtil.startEffect((byte)5, this);
               }

               Container picker = pickers[1];
               boolean hasHeld;
               if(holdField.piece != null)
               {
                  hasHeld = true;
               }
               else
               {
                  hasHeld = false;
               }

               GameUtil.setVisible(hasHeld, (Widget)picker);
               GameUtil.announce((byte)2, GameUtil.context.game.announcer);
            }

            if(config.keys[11])
            {
               // Flag 11 highlights the board if the screen is highlighted, and the next
               // line-clear message is suppressed.
               if(GameUtil.isHighlighted(this))
               {
                  boards[0].highlight = true;
               }

               GameUtil.announce((byte)12, GameUtil.context.game.announcer);
               skipLineMessage = true;
               GameUtil.startEffect((byte)24, this);
            }

            // Every player's flags are handled here, player 0 included, and each player's 19 flags
            // are cleared at the end of its pass, so flags fire for one frame only.
            for(int index = 0; index < GameUtil.playerCount(game); index++)
            {
               GameConfig current = game.players[(byte)index];
               GameUtil currentState = current.game;
               if(current.keys[2])
               {
                  GameUtil.showPiece(currentState.rivalPiece, true, rivalField);
               }

               if(current.keys[1])
               {
                  // In mode 4 a new piece ends focus on this slot. The scroll starts when the slot
                  // is unfocused or the screen is not paused, toward the other side: slot 0 uses
                  // effect 13 and the other slot effect 12.
                  if(game.gameMode == 4)
                  {
                     GameUtil.setFocus((byte)index, false, this);
                     if(!GameUtil.isFocused((byte)index, this) || !paused)
                     {
                        int effect;
                        if(game.slot == 0)
                        {
                           effect = 13;
                        }
                        else
                        {
                           effect = 12;
                        }

                        GameUtil.startEffect((byte)effect, this);
                     }
                  }
                  else if(index == 0 && GameUtil.updateSlot((byte)index, this))
                  {
                     GameUtil.startEffect((byte)3, this);
                  }
               }

               if(game.gameMode == 4 && current.keys[3])
               {
                  GameUtil.showPiece(null, false, rivalField);
               }

               if(current.keys[17])
               {
                  // The labelled block lets a mode 5 stage with stages left skip the game-over
                  // setup while still running the hiding code after it.
                  finish:
                  {
                     if(game.gameMode == 5)
                     {
                        GameUtil session = game;
                        int done;
                        // Done once session.slot has reached lineCount. Before that the stage
                        // waits 1000 ms in state 5, announcing 10 and vibrating unless the result
                        // is 5.
                        if(session.slot >= session.lineCount)
                        {
                           done = 1;
                        }
                        else
                        {
                           done = 0;
                        }

                        if(done == 0)
                        {
                           stateTimer = 1000;
                           if(current.game.result != 5)
                           {
                              GameUtil.announce((byte)10, GameUtil.context.game.announcer);
                              GameUtil.vibrate(750);
                           }

                           state = 5;
                           break finish;
                        }
                     }

                     int winner;
                     // In mode 3 player 1 is the reported side when player 0's limit is 2;
                     // otherwise player 0 is used.
                     if(game.gameMode == 3)
                     {
                        if(game.players[0].game.limit == 2)
                        {
                           winner = 1;
                        }
                        else
                        {
                           winner = 0;
                        }
                     }
                     else
                     {
                        winner = 0;
                     }

                     int result = game.players[winner].game.result;
                     // Game over: state 6 closes the screen once the 3000 ms timer set below runs
                     // out.
                     state = 6;
                     TextLayout block = resultBlock;
                     block.setText(new ByteString(resultTexts[0]));
                     // Results 1, 2 and 3 start effect 1 and announce 10 for player 0 or 11 for
                     // player 1; only player 0's result vibrates.
                     if(result == 1 || result == 2 || result == 3)
                     {
                        GameUtil.startEffect((byte)1, this);
                        Announcer announcer = GameUtil.context.game.announcer;
                        int message;
                        if(winner != 0)
                        {
                           message = 11;
                        }
                        else
                        {
                           message = 10;
                        }

                        GameUtil.announce((byte)message, announcer);
                        if(winner == 0)
                        {
                           GameUtil.vibrate(750);
                        }
                     }

                     stateTimer = 3000;
                     GameUtil.setVisible(true, resultBlock);
                     GameUtil.stopEffect((byte)15, this);
                  }

                  GameUtil.setVisible(false, ghostField);
                  GameUtil.setVisible(false, (Widget)rivalField);
                  // Mode 4 scrolls the other way from keys[1]: slot 0 uses effect 12 here.
                  if(game.gameMode == 4)
                  {
                     scrollCentered = true;
                     int effect;
                     if(game.slot == 0)
                     {
                        effect = 12;
                     }
                     else
                     {
                        effect = 13;
                     }

                     GameUtil.startEffect((byte)effect, this);
                  }
               }

               if(current.keys[5])
               {
                  // Any running alert is stopped before the new one starts: effect 6 for player 0
                  // and 7 for player 1. Announcement 14 is added for player 1 when the alarm is
                  // visible.
                  GameUtil.setWarning(true, this);
                  if(alertState != 0)
                  {
                     GameUtil.stopEffect(alertState, this);
                  }

                  int effect;
                  if(index == 0)
                  {
                     effect = 6;
                  }
                  else
                  {
                     effect = 7;
                  }

                  GameUtil.startEffect((byte)effect, this);
                  if(index == 1 && alarm.visible)
                  {
                     GameUtil.announce((byte)14, GameUtil.context.game.announcer);
                  }
               }

               // Flag 6 turns the warning off and plays effect 10 or 11, which ends when the
               // matching bar reaches 400, then clears the stop block.
               if(current.keys[6])
               {
                  GameUtil.setWarning(false, this);
                  int effect;
                  if(index == 0)
                  {
                     effect = 10;
                  }
                  else
                  {
                     effect = 11;
                  }

                  GameUtil.startEffect((byte)effect, this);
                  GameUtil.showPiece(null, false, this.stopBlock);
               }

               // Flag 7 works like flag 5 but uses effects 8 and 9.
               if(current.keys[7])
               {
                  GameUtil.setWarning(true, this);
                  if(alertState != 0)
                  {
                     GameUtil.stopEffect(alertState, this);
                  }

                  int effect;
                  if(index == 0)
                  {
                     effect = 8;
                  }
                  else
                  {
                     effect = 9;
                  }

                  GameUtil.startEffect((byte)effect, this);
               }

               if(current.keys[8])
               {
                  GameUtil.setWarning(false, this);
               }

               if(current.keys[9])
               {
                  GameUtil.setReady((byte)index, false, this);
               }

               if(current.keys[15])
               {
                  GameUtil.updateScore(this);
                  // In mode 4, effect 14 starts when the player's board has a combo (comboIndex
                  // not -1) and its playfield is busy.
                  if(game.gameMode == 4 && currentState.board.comboIndex != -1 && GameUtil.isBusy(boards[(byte)index]))
                  {
                     GameUtil.startEffect((byte)14, this);
                  }

                  int versus;
                  if(game.gameMode == 4)
                  {
                     versus = 1;
                  }
                  else
                  {
                     versus = 0;
                  }

                  if(versus == 0)
                  {
                     GameUtil.showPlayer((byte)index, this);
                  }
               }

               for(int k = 0; k < 19; k++)
               {
                  current.keys[k] = false;
               }
            }

            // Auto-repeat: while time remains it counts down by delta; once it is at or below 0
            // each frame adds 30 and repeats the pending move. Example with 16 ms frames: -12
            // becomes 18 and one move is made, then 2, then -14, then 16 and another move. A
            // pendingKey of 0 matches no case, so the timer keeps cycling without moving anything.
            if(repeatTimer > 0)
            {
               repeatTimer -= delta;
            }
            else
            {
               int key = this.pendingKey;
               repeatTimer += 30;
               GameConfig local = game.players[0];
               if(local.mode == 1)
               {
                  int mapped = key;
                  // Repeats follow the same status, mirroring and key rules as handlePress, but
                  // only for the horizontal keys.
                  if(local.game.status == 2 || local.game.status == 4)
                  {
                     if(local.loaded)
                     {
                        mapped = GameUtil.mirrorKey(key);
                     }

                     switch(mapped)
                     {
                     case 3:
                     case 11:
                        GameUtil.movePiece(0, local.game);
                        GameUtil.startRepeat(local);
                        break;
                     case 4:
                     case 13:
                        GameUtil.movePiece(1, local.game);
                        GameUtil.startRepeat(local);
                        break;
                     default:
                        break;
                     }
                  }
               }
            }

            int status = game.players[0].game.status;
            // While player 0 is in status 2 or 4 the ghost is shown unless the board is busy, and
            // both fields are re-centred every frame.
            if(status == 2 || status == 4)
            {
               if(ghostField.piece != null && !GameUtil.isBusy(boards[0]))
               {
                  GameUtil.setVisible(true, ghostField);
               }

               GameUtil.centerPiece(ghostField);
               GameUtil.centerPiece(pieceField);
            }

            if(game.gameMode == 4 && game.players[1].game.status == 5)
            {
               GameUtil.centerPiece(rivalField);
            }

            // Advances at most one second per frame. Example: lastSecond 0 and elapsed 2500 update
            // the time to 1000 now and to 2000 on the next active frame.
            if(GameUtil.isTimed(game) && game.players[0].game.elapsed - lastSecond > 1000)
            {
               lastSecond += 1000;
               GameUtil.updateTime(this);
            }
         }

         super.handleEvent(now, delta);
         return;
      }

      super.handleEvent(now, delta);
   }

   /**
    * With no dialog open (dialogState 0), relayout is replaced by action 24, which handleAction
    * turns into 40 in state 6. Only an open dialog gets the parent relayout.
    */
   public final void relayout()
   {
      int open;
      if(GameUtil.context.game.dialogState != 0)
      {
         open = 1;
      }
      else
      {
         open = 0;
      }

      if(open == 0)
      {
         handleAction(24);
         return;
      }

      super.relayout();
   }

   public final boolean isIdle()
   {
      // Always reports busy.
      return false;
   }

   /**
    * Builds the screen for the current mode. The menu is set before the parent setup, then input
    * is reset and the title text is locked, detached from the root gauge and hidden with the
    * current screen. The rest reads ids from `sheet`, wraps placeholder holders in new playfields
    * through copyPlacement and takePlace (which release reverses from child 0), decides `ready`,
    * and sets the counters used by handleEvent. The order matters where later steps read earlier
    * results, such as holdField before the second picker, and ready before the grid commands and
    * intro gauge.
    */
   public final void setup()
   {
      GameManager manager = GameUtil.context.game;
      GameUtil.setMenu((byte)4, manager);
      super.setup();
      GameUtil.resetInput(this);
      manager.titleText.locked = true;
      GameUtil.detach(manager.titleText, GameUtil.context.game.rootGauge);
      GameUtil.setVisible(false, (Widget)manager.currentScreen);

      // Six frames replace holders 137 to 142, each getting command 131 + i with code 103.
      for(int i = 0; i < 6; i++)
      {
         Behavior command = (Behavior)GameUtil.find(131 + i, sheet);
         Widget holder = (Widget)GameUtil.find(137 + i, sheet);
         frames[i] = new Playfield(0);
         GameUtil.setSize(holder.width, holder.height, frames[i]);
         GameUtil.copyPlacement(holder, (Widget)frames[i]);
         GameUtil.takePlace(frames[i], holder);
         GameUtil.addCommand(frames[i], 103, command);
      }

      for(int i = 0; i < 2; i++)
      {
         stripGauge = (Gauge)GameUtil.find(129 + i, sheet);
         // Gauges 129 and 130 are set to 1167 and 2334 before the field is pointed at gauge 128.
         stripGauge.value = (i + 1) * 1167;
      }

      stripGauge = GameUtil.findGauge(sheet, 128);
      stripGauge.locked = false;

      for(int i = 0; i < 4; i++)
      {
         Widget holder = (Widget)GameUtil.find(158 + i, sheet);
         Behavior command = (Behavior)GameUtil.find(154 + i, sheet);
         buttons[i] = new Playfield(0);
         GameUtil.setSize(holder.width, holder.height, buttons[i]);
         GameUtil.copyPlacement(holder, (Widget)buttons[i]);
         GameUtil.takePlace(buttons[i], holder);
         GameUtil.addCommand(buttons[i], 103, command);
      }

      for(int i = 0; i < 2; i++)
      {
         bars[i] = (Gauge)GameUtil.find(152 + i, sheet);
         bars[i].distribute(0, 0);
      }

      if(game.gameMode == 5)
      {
         boolean fresh;
         // In mode 5 the screen starts ready unless resumeState is 1. A non-ready start sets
         // resumeState to 2, which later skips slot refreshes and hides the ghost.
         if(game.resumeState != 1)
         {
            fresh = true;
         }
         else
         {
            fresh = false;
         }

         ready = fresh;
         if(!ready)
         {
            game.resumeState = 2;
         }
      }
      else
      {
         boolean started;
         // Other modes count as ready when player 0 has already played time, so a fresh game runs
         // the intro.
         if(game.players[0].game.elapsed != 0)
         {
            started = true;
         }
         else
         {
            started = false;
         }

         ready = started;
      }

      Container board = (Container)GameUtil.find(1, sheet);
      Container rivalBoard = (Container)GameUtil.find(6, sheet);
      markerShape = GameUtil.findGauge(sheet, 98);
      int survival;
      if(game.gameMode == 3)
      {
         survival = 1;
      }
      else
      {
         survival = 0;
      }

      if(survival == 0)
      {
         // Container 5 is only kept visible in mode 3.
         GameUtil.setVisible(false, (Widget)(Container)GameUtil.find(5, sheet));
      }

      levelBlock = (TextLayout)GameUtil.find(54, sheet);
      resultBlock = (TextLayout)GameUtil.find(100, sheet);
      flashGauge = GameUtil.findGauge(sheet, 101);
      GameUtil.setVisible(false, resultBlock);
      countBlock = (TextLayout)GameUtil.find(61, sheet);

      for(int i = 0; i < 8; i++)
      {
         resultTexts[i] = (ByteString)GameUtil.find(11 + i, sheet);
      }

      this.timerBar = GameUtil.findGauge(sheet, 185);
      coinGauge = (Gauge)GameUtil.find(201, sheet);
      Widget hudHolder = (Container)GameUtil.find(186, sheet);
      this.hudBlock = new Playfield(0);
      GameUtil.setSize(hudHolder.width, hudHolder.height, this.hudBlock);
      GameUtil.copyPlacement(hudHolder, (Widget)this.hudBlock);
      GameUtil.takePlace(this.hudBlock, hudHolder);

      for(int i = 0; i < 2; i++)
      {
         Behavior command = (Behavior)GameUtil.find(199 + i, sheet);
         GameUtil.addCommand(this.hudBlock, 103, command);
      }

      // Counts the HUD text blocks created, which decides how many holders from id 55 are shown
      // below.
      int blocks = 0;
      if(game.gameMode == 4)
      {
         timeBlock = GameUtil.createBlock(0, 66, this);
         TextLayout first = timeBlock;
         // Alignment is changed and invalidated only when it differs. Player 0's time uses
         // alignment 2 and player 1's uses 0, with the matching labels 58 and 60.
         if(first.alignment != 2)
         {
            first.alignment = 2;
            first.invalidate();
         }

         TextLayout firstLabel = (TextLayout)GameUtil.find(58, sheet);
         if(firstLabel.alignment != 2)
         {
            firstLabel.alignment = 2;
            firstLabel.invalidate();
         }

         this.rivalTimeBlock = GameUtil.createBlock(1, 66, this);
         TextLayout second = this.rivalTimeBlock;
         if(second.alignment != 0)
         {
            second.alignment = 0;
            second.invalidate();
         }

         TextLayout secondLabel = (TextLayout)GameUtil.find(60, sheet);
         if(secondLabel.alignment != 0)
         {
            secondLabel.alignment = 0;
            secondLabel.invalidate();
         }

         blocks = 2;
         TextLayout versusBlock = (TextLayout)GameUtil.find(71, sheet);
         versusBlock.setText(new ByteString((ByteString)GameUtil.find(68, sheet)));
         rightNode = (TextLayout)GameUtil.find(88, sheet);
         flagNode = (TextLayout)GameUtil.find(86, sheet);

         for(int p = 0; p < GameUtil.playerCount(game); p++)
         {
            for(int k = 0; k < 3; k++)
            {
               // p * 6 / 2 is 3p, so player 0 shows containers 89 to 91 and player 1 shows 92 to
               // 94.
               GameUtil.setVisible(true, (Widget)(Container)GameUtil.find(89 + p * 6 / 2 + k, sheet));
            }
         }

         for(int k = 0; k < 6; k++)
         {
            GameUtil.setVisible(true, (Widget)GameUtil.find(204 + k, sheet));
         }

         luckGauge = GameUtil.findGauge(sheet, 85);
      }
      else
      {
         if(GameUtil.showsTimer(game))
         {
            // Mode 3 reuses existing block 73 and does not count it toward the holders.
            if(game.gameMode == 3)
            {
               timeBlock = (TextLayout)GameUtil.find(73, sheet);
            }
            else
            {
               timeBlock = GameUtil.createBlock(0, 66, this);
               blocks = 1;
            }
         }

         if(GameUtil.isTimed(game))
         {
            // Each created block takes the next index. Example: mode 0 with a timer shown but not
            // timed creates time (0), count (1) and goal (2), so holders 55 to 57 are shown.
            timeLeftBlock = GameUtil.createBlock(blocks, 67, this);
            GameUtil.updateTime(this);
            blocks++;
         }

         if(game.gameMode == 5)
         {
            countBlock = GameUtil.createBlock(blocks, 65, this);
            blocks++;
         }

         GameUtil session = game;
         if(session.gameMode == 2 || session.gameMode == 0)
         {
            countBlock = GameUtil.createBlock(blocks, 64, this);
            blocks++;
            if(game.gameMode == 0)
            {
               goalBlock = GameUtil.createBlock(blocks, 69, this);
               blocks++;
            }
         }
      }

      for(int i = 0; i < blocks; i++)
      {
         Container holder = (Container)GameUtil.find(55 + i, sheet);
         GameUtil.setVisible(true, (Widget)holder);
         GameUtil session = game;
         // In modes 3 and 4 every holder is moved to y 235, and the first is shifted 179 to the
         // right and shows its second child instead of its first.
         if(session.gameMode == 4 || session.gameMode == 3)
         {
            short x = holder.x;
            int offset;
            if(i == 0)
            {
               offset = 179;
            }
            else
            {
               offset = 0;
            }

            GameUtil.moveTo((short)(x + offset), (short)235, holder);
            if(i == 0)
            {
               GameUtil.setVisible(false, GameUtil.childAt(0, holder));
               GameUtil.setVisible(true, GameUtil.childAt(1, holder));
            }
         }
      }

      this.sideBlock = (TextLayout)GameUtil.find(10, sheet);
      if(GameUtil.isTwoPlayer(game))
      {
         GameUtil.setVisible(true, this.sideBlock);
         // In mode 4 the side block is moved to x 3 and then hidden, together with block 87.
         if(game.gameMode == 4)
         {
            GameUtil.moveTo((short)3, GameUtil.getY(sideBlock), sideBlock);
            GameUtil.setVisible(false, (TextLayout)GameUtil.find(87, sheet));
            GameUtil.setVisible(false, this.sideBlock);
         }
      }
      else
      {
         GameUtil.setVisible(false, this.sideBlock);
      }

      backdropGauge = GameUtil.findGauge(sheet, 45);
      if(game.gameMode == 3)
      {
         backdropGauge.locked = false;
      }

      hintWidget = (Widget)GameUtil.find(51, sheet);
      GameUtil.setVisible(false, hintWidget);
      alarm = null;
      alarm = (Container)GameUtil.find(50, sheet);

      for(int i = 0; i < 2; i++)
      {
         Widget holder = (Container)GameUtil.find(52 + i, sheet);
         badges[i] = new Playfield(0);
         GameUtil.setSize(holder.width, holder.height, badges[i]);
         GameUtil.copyPlacement(holder, (Widget)badges[i]);
         GameUtil.takePlace(badges[i], holder);
         GameUtil.setVisible(false, (Widget)badges[i]);
         lanes[i] = GameUtil.findGauge(sheet, 43 + i);
         Behavior command = (Behavior)GameUtil.find(46 + i, sheet);
         GameUtil.addCommand(badges[i], 103, command);
      }

      // When either player is already in warning, player 0 taking priority, its alert effect
      // restarts and its lane gauge is set to 200, the value at which handleEvent stops alerts.
      boolean firstWarning = GameUtil.isWarning((byte)0, game);
      if(firstWarning || GameUtil.isWarning((byte)1, game))
      {
         GameUtil.setWarning(true, this);
         int effect;
         if(firstWarning)
         {
            effect = 6;
         }
         else
         {
            effect = 7;
         }

         GameUtil.startEffect((byte)effect, this);
         Gauge[] gauges = lanes;
         int lane;
         if(firstWarning)
         {
            lane = 0;
         }
         else
         {
            lane = 1;
         }

         gauges[lane].value = 200;
      }

      ResourceNode mainCanvas = GameUtil.pick((byte)31, true, manager);
      // Player 0's board gets canvas 31; the piece-sized fields below share canvas 28.
      boards[0] = new Playfield(game.players[0].game.board, mainCanvas, true, 1);
      GameUtil.setParent(board, boards[0]);
      tipGauge = (Gauge)GameUtil.find(30, sheet);
      ResourceNode pieceCanvas = GameUtil.pick((byte)28, true, manager);
      fuelGauge = (Gauge)GameUtil.find(165, sheet);
      background = (Behavior)GameUtil.find(166, sheet);
      shadowField = new Playfield(pieceCanvas, 6, 2);
      GameUtil.setParent(board, (Widget)shadowField);
      GameUtil.addCommand(shadowField, 1, background);
      if(game.gameMode == 3)
      {
         endHandle = (Gauge)GameUtil.find(203, sheet);
         GameUtil.startCounter(endHandle);
      }

      if(game.gameMode == 4)
      {
         target = (Gauge)GameUtil.find(95, sheet);
         GameUtil.startCounter(target);
         TextLayout themeBlock = (TextLayout)GameUtil.find(96, sheet);
         themeBlock.setText(new ByteString(game.theme));
      }

      if(GameUtil.isTwoPlayer(game))
      {
         int single;
         if(game.gameMode == 5)
         {
            single = 1;
         }
         else
         {
            single = 0;
         }

         // Mode 5 has no second board. Mode 4 reuses player 0's board, and other two-player modes
         // build player 1's on canvas 29 under container 6.
         if(single == 0)
         {
            if(game.gameMode == 4)
            {
               boards[1] = boards[0];
            }
            else
            {
               ResourceNode rivalCanvas = GameUtil.pick((byte)29, true, manager);
               boards[1] = new Playfield(game.players[1].game.board, rivalCanvas, 1);
               GameUtil.setParent(rivalBoard, boards[1]);
            }
         }
      }

      rivalField = new Playfield(pieceCanvas, 7, 2);
      GameUtil.setParent(board, (Widget)rivalField);
      // The rival piece is shown only in mode 4 while player 1 is in status 5.
      if(game.gameMode == 4 && game.players[1].game.status == 5)
      {
         GameUtil.showPiece(game.players[1].game.rivalPiece, true, rivalField);
         GameUtil.centerPiece(rivalField);
      }
      else
      {
         GameUtil.setVisible(false, (Widget)rivalField);
      }

      ghostField = new Playfield(pieceCanvas, 7, 2);
      GameUtil.setParent(board, ghostField);
      pieceField = new Playfield(pieceCanvas, 4, 2);
      GameUtil.setParent(board, (Widget)pieceField);
      Tetromino current = game.players[0].game.current;
      int hasPiece;
      // A current piece is drawn only if it exists and is not locked. The ghost also needs
      // ghostEnabled and no pending resume.
      if(current != null && !current.locked)
      {
         hasPiece = 1;
      }
      else
      {
         hasPiece = 0;
      }

      int showGhost = hasPiece;
      if(hasPiece != 0)
      {
         GameUtil.showPiece(current, false, pieceField);
         GameUtil.centerPiece(pieceField);
      }

      if(game.ghostEnabled)
      {
         int resuming;
         if(game.resumeState == 2)
         {
            resuming = 1;
         }
         else
         {
            resuming = 0;
         }

         if(resuming == 0 && showGhost != 0)
         {
            Playfield ghost = ghostField;
            GameUtil.showPiece(GameUtil.ghostPiece(game.players[0]), true, ghost);
            GameUtil.centerPiece(ghostField);
         }
         else
         {
            GameUtil.setVisible(false, ghostField);
         }
      }
      else
      {
         GameUtil.setVisible(false, ghostField);
      }

      Container holdHolder = (Container)GameUtil.find(9, sheet);
      holdField = new Playfield(pieceCanvas, 2);
      GameUtil.setParent(holdHolder, holdField);
      Tetromino held = game.players[0].game.held;
      if(held == null)
      {
         GameUtil.setVisible(false, holdField);
      }
      else
      {
         GameUtil.showPiece(held, false, holdField);
      }

      Gauge stopGauge = (Gauge)GameUtil.find(48, sheet);
      // The stop block lives inside `plate`, which handleEvent resizes to the piece bounds when a
      // lock leaves no filled row.
      stopBlock = new Playfield(GameUtil.pick((byte)30, true, manager), 5, stopGauge, 2);
      plate = new Playfield(0);
      GameUtil.setParent(board, (Widget)plate);
      GameUtil.setParent((Container)plate, (Widget)stopBlock);
      Behavior plateCommand = (Behavior)GameUtil.find(49, sheet);
      GameUtil.addCommand(plate, 103, plateCommand);
      levelUpGauge = GameUtil.findGauge(sheet, 32);
      int rows = GameUtil.fieldRows(this);

      for(int i = 0; i < 2; i++)
      {
         dials[i] = GameUtil.findGauge(sheet, 41 + i);
         pickers[i] = (Container)GameUtil.find(39 + i, sheet);
      }

      for(int p = 0; p < rows; p++)
      {
         Container holder = (Container)GameUtil.find(7 + p, sheet);
         for(int c = 0; c < 4; c++)
         {
            grid[p][c] = new Playfield(pieceCanvas, -1 + c, 2);
            GameUtil.setParent(holder, (Widget)grid[p][c]);
            Playfield cell = grid[p][c];
            // Cell offsets are 0, 55, 93 and 131: the first two cells are spaced 55 apart, and the
            // rest 38 apart.
            short offset;
            if(c <= 1)
            {
               offset = (short)(c * 55);
            }
            else
            {
               offset = (short)(55 + (c - 1) * 38);
            }

            GameUtil.moveTo((short)0, offset, cell);
            // Command sets depend on mode: mode 3 uses 107 + c, mode 4 uses 74 + 4p + c, and a
            // non-ready start or mode 5 adds intro commands 26 + c.
            if(game.gameMode == 3)
            {
               Behavior command = (Behavior)GameUtil.find(107 + c, sheet);
               GameUtil.addCommand(grid[p][c], 5, command);
            }

            if(game.gameMode == 4)
            {
               Behavior command = (Behavior)GameUtil.find(74 + p * 4 + c, sheet);
               GameUtil.addCommand(grid[p][c], 200, command);
            }

            if(!ready || game.gameMode == 5)
            {
               Behavior command = (Behavior)GameUtil.find(26 + c, sheet);
               GameUtil.addCommand(grid[p][c], 5, command);
            }
         }

         int resuming;
         if(game.resumeState == 2)
         {
            resuming = 1;
         }
         else
         {
            resuming = 0;
         }

         // Slots are refreshed unless a resume is pending, and the row holder is hidden while
         // resuming or during a mode 4 intro.
         if(resuming == 0)
         {
            GameUtil.updateSlot((byte)p, this);
         }

         int stillResuming;
         if(game.resumeState == 2)
         {
            stillResuming = 1;
         }
         else
         {
            stillResuming = 0;
         }

         if(stillResuming != 0 || game.gameMode == 4 && !ready)
         {
            GameUtil.setVisible(false, (Widget)holder);
         }
      }

      Container firstPicker = pickers[0];
      boolean hasNext;
      if(grid[0][0].piece != null)
      {
         hasNext = true;
      }
      else
      {
         hasNext = false;
      }

      GameUtil.setVisible(hasNext, (Widget)firstPicker);
      Container secondPicker = pickers[1];
      boolean showHold;
      // The second picker is always shown in mode 4, and otherwise only when a piece is held.
      if(holdField.piece == null && game.gameMode != 4)
      {
         showHold = false;
      }
      else
      {
         showHold = true;
      }

      GameUtil.setVisible(showHold, (Widget)secondPicker);
      limitGauge = (Gauge)GameUtil.find(151, sheet);
      GameUtil.find(7, sheet);
      bonusBlock = (TextLayout)GameUtil.find(112, sheet);
      statusPanel = (Container)GameUtil.find(111, sheet);
      scoreBlock = (TextLayout)GameUtil.find(97, sheet);
      if(game.gameMode == 3)
      {
         GameUtil.setReady((byte)0, true, this);
         GameUtil.setReady((byte)1, true, this);
      }

      if(mode2 != 5)
      {
         goal.value = 980;
         goal.distribute(0, 0);
      }

      if(!ready)
      {
         // Intro gauge 25 serves modes 4 and 5 and gauge 24 the rest. It is rewound to 0 and
         // locked until transition 2 watches it reach 640.
         int variant = 0;
         int single;
         if(game.gameMode == 5)
         {
            single = 1;
         }
         else
         {
            single = 0;
         }

         if(single != 0 || game.gameMode == 4)
         {
            variant = 1;
         }

         this.introGauge = (Gauge)GameUtil.find(24 + variant, sheet);
         this.introGauge.value = 0;
         this.introGauge.distribute(0, 0);
         Gauge intro = this.introGauge;
         intro.value = 0;
         intro.locked = true;
      }

      if(game.gameMode == 5)
      {
         // A pending mode 5 resume restarts player 0 at the session's elapsed time and redraws the
         // board before play.
         if(game.resumeState == 2)
         {
            GameUtil.showPiece(null, false, pieceField);
            GameUtil.restart(game.elapsed, game.players[0].game);
            GameUtil.showPlayer((byte)0, this);
            GameUtil.refreshBoard(boards[0]);
         }

         exitGauge = (Gauge)GameUtil.find(167, sheet);
         returnGauge = (Gauge)GameUtil.find(168, sheet);
      }

      if(game.gameMode == 4)
      {
         int start;
         if(game.players[0].game.elapsed == 0)
         {
            start = 0;
         }
         else
         {
            start = GameUtil.scrollStart(game);
         }

         stockCount = start;
         scrollGauge = (Gauge)GameUtil.find(82, sheet);
         panGauge = (Gauge)GameUtil.find(84, sheet);
         byte slot = (byte)game.slot;
         boolean firstSlot;
         if(slot == 0)
         {
            firstSlot = true;
         }
         else
         {
            firstSlot = false;
         }

         flipped = firstSlot;
         GameUtil.setFocus((byte)game.slot, true, this);
         paused = ready;
         int position;
         // Scroll and pan start in the middle (825) during the intro, and otherwise at 0 for slot
         // 0 or 1650 for the other slot, matching the end points checked by transitions 12 and 13.
         if(!paused)
         {
            position = 825;
         }
         else if(slot == 0)
         {
            position = 0;
         }
         else
         {
            position = 1650;
         }

         GameUtil.seek(panGauge, position);
         GameUtil.seek(scrollGauge, position);
      }

      blinkGauge = (Gauge)GameUtil.find(113, sheet);

      for(int i = 0; i < 3; i++)
      {
         rings[i] = (Gauge)GameUtil.find(162 + i, sheet);
      }

      if(game.gameMode == 0)
      {
         int score = game.players[0].game.score;
         // Milestones are 500, 1000, then multiples of 5000 no lower than the score. Example:
         // 12000 gives 15000, and exactly 5000 stays at 5000.
         if(score < 500)
         {
            scoreGoal = 500;
         }
         else if(score < 1000)
         {
            scoreGoal = 1000;
         }
         else
         {
            scoreGoal = 5000;
            while(scoreGoal < score)
            {
               scoreGoal += 5000;
            }
         }
      }

      GameUtil lineSession = game;
      if(lineSession.gameMode == 2 || lineSession.gameMode == 0)
      {
         int lines = game.players[0].game.totalLines;
         if(game.gameMode == 2)
         {
            spawnPeriod = -40;
         }

         // Steps by 10 until above the line total. Example: 23 lines from 10 gives 30; mode 2 with
         // 0 lines goes -40, -30 and so on up to 10.
         while(spawnPeriod <= lines)
         {
            spawnPeriod += 10;
         }
      }

      GameUtil timeSession = game;
      if(timeSession.gameMode == 1 || timeSession.gameMode == 3)
      {
         timed = true;
         tickBudget = 90000;
         if(game.gameMode == 3)
         {
            tickBudget = 120000;
         }

         // The budget drops by 30000 until it is below the remaining time, then 999 is added.
         // Example: 70000 left in mode 1 gives 60999. With 20000 left it reaches 0 and, since more
         // than 10999 remain, becomes 10999; with 5000 left it becomes 999.
         int remaining = game.limit - game.players[0].game.elapsed;
         while(tickBudget >= remaining)
         {
            tickBudget -= 30000;
         }

         if(tickBudget == 0 && remaining > 10999)
         {
            tickBudget = 10999;
         }
         else
         {
            tickBudget += 999;
         }
      }

      if(game.gameMode == 5)
      {
         GameUtil.updateStage(this);
      }

      GameUtil.updateScore(this);
      GameUtil.updateStats(this);
      // During the intro, four text blocks get 500 ms animations on `ticker` with the scramble
      // font, and the fade lasts 500 ms.
      if(!ready)
      {
         Component clock = GameUtil.getScrambleFont();
         Gauge ticker = this.ticker;
         GameUtil.addAnimation(new Animation(levelBlock, clock, 500), ticker);
         TextLayout logoBlock = (TextLayout)GameUtil.find(4, sheet);
         Gauge logoTicker = this.ticker;
         GameUtil.addAnimation(new Animation(logoBlock, clock, 500), logoTicker);
         TextLayout infoBlock = (TextLayout)GameUtil.find(70, sheet);
         Gauge infoTicker = this.ticker;
         GameUtil.addAnimation(new Animation(infoBlock, clock, 500), infoTicker);
         TextLayout versusBlock = (TextLayout)GameUtil.find(71, sheet);
         Gauge versusTicker = this.ticker;
         GameUtil.addAnimation(new Animation(versusBlock, clock, 500), versusTicker);
         fadeTime = 500;
      }

      int versus;
      if(game.gameMode == 4)
      {
         versus = 1;
      }
      else
      {
         versus = 0;
      }

      if(versus == 0)
      {
         GameUtil.showPlayer((byte)0, this);
      }

      if(game.gameMode == 3)
      {
         GameUtil.showPlayer((byte)1, this);
      }
   }

   /**
    * Undoes setup in roughly reverse order, guarded by boards[0] so that it runs only after setup
    * and only once before the parent release. Holders are put back by copying placement from each
    * wrapper's first child, gauges are detached from the root gauge, fields are unparented and
    * cleared, and the title text is unlocked and shown again with the current screen.
    */
   public final void release()
   {
      if(boards[0] != null)
      {
         GameUtil.detach(tipGauge, GameUtil.context.game.rootGauge);
         GameUtil.dispose(stopBlock);

         for(int i = 0; i < 2; i++)
         {
            GameUtil.copyPlacement((Widget)badges[i], GameUtil.childAt(0, badges[i]));
            badges[i] = null;
            GameUtil.detach(lanes[i], GameUtil.context.game.rootGauge);
            GameUtil.detach(bars[i], GameUtil.context.game.rootGauge);
         }

         GameUtil.detach(backdropGauge, GameUtil.context.game.rootGauge);

         for(int i = 0; i < 4; i++)
         {
            GameUtil.copyPlacement((Widget)buttons[i], GameUtil.childAt(0, buttons[i]));
            buttons[i] = null;
         }

         GameUtil.setParent(null, boards[0]);
         GameUtil.dispose(boards[0]);
         boards[0] = null;
         // Only mode 3 disposes boards[1]. In mode 4 it is the same object as boards[0], which was
         // disposed just above, so it is only cleared.
         if(game.gameMode == 3)
         {
            GameUtil.setParent(null, boards[1]);
            GameUtil.dispose(boards[1]);
            boards[1] = null;
         }

         boards[1] = null;
         GameUtil.setParent((Container)null, (Widget)pieceField);
         pieceField = null;
         GameUtil.setParent(null, holdField);
         holdField = null;
         GameUtil.setParent(null, ghostField);
         ghostField = null;
         GameUtil.setParent((Container)null, (Widget)plate);
         plate = null;
         GameUtil.setParent((Container)null, (Widget)rivalField);
         rivalField = null;
         int rows = GameUtil.fieldRows(this);

         for(int p = 0; p < rows; p++)
         {
            for(int c = 0; c < 4; c++)
            {
               GameUtil.setParent((Container)null, (Widget)grid[p][c]);
               grid[p][c] = null;
            }
         }

         GameUtil.detach(flashGauge, GameUtil.context.game.rootGauge);
         if(endHandle != null)
         {
            GameUtil.detach(endHandle, GameUtil.context.game.rootGauge);
         }

         if(target != null)
         {
            GameUtil.detach(target, GameUtil.context.game.rootGauge);
         }

         if(game.gameMode == 4)
         {
            GameUtil.detach(luckGauge, GameUtil.context.game.rootGauge);
            GameUtil.detach(panGauge, GameUtil.context.game.rootGauge);
            GameUtil.detach(scrollGauge, GameUtil.context.game.rootGauge);
         }

         if(introGauge != null)
         {
            GameUtil.detach(introGauge, GameUtil.context.game.rootGauge);
         }

         GameUtil.detach(blinkGauge, GameUtil.context.game.rootGauge);
         GameUtil.detach(timerBar, GameUtil.context.game.rootGauge);
         GameUtil.detach(coinGauge, GameUtil.context.game.rootGauge);
         GameUtil.copyPlacement((Widget)this.hudBlock, GameUtil.childAt(0, this.hudBlock));
         this.hudBlock = null;

         for(int i = 0; i < 3; i++)
         {
            GameUtil.detach(rings[i], GameUtil.context.game.rootGauge);
         }

         GameUtil.detach(levelUpGauge, GameUtil.context.game.rootGauge);

         for(int i = 0; i < 2; i++)
         {
            GameUtil.detach(dials[i], GameUtil.context.game.rootGauge);
         }

         GameUtil.detach(markerShape, GameUtil.context.game.rootGauge);
         if(goal != null)
         {
            GameUtil.detach(goal, GameUtil.context.game.rootGauge);
         }

         GameUtil.detach(limitGauge, GameUtil.context.game.rootGauge);

         for(int i = 0; i < 6; i++)
         {
            GameUtil.copyPlacement((Widget)frames[i], GameUtil.childAt(0, frames[i]));
            frames[i] = null;
         }

         GameUtil.detach(stripGauge, GameUtil.context.game.rootGauge);
         GameManager manager = GameUtil.context.game;
         // Restores the title text and current screen that setup locked and hid.
         GameUtil.startCounter(manager.titleText);
         manager.titleText.locked = false;
         GameUtil.setVisible(true, (Widget)manager.currentScreen);
         GameUtil.detach(fuelGauge, GameUtil.context.game.rootGauge);
         GameUtil.setParent((Container)null, (Widget)shadowField);
         shadowField = null;
         if(game.gameMode == 5)
         {
            GameUtil.detach(exitGauge, GameUtil.context.game.rootGauge);
            GameUtil.detach(returnGauge, GameUtil.context.game.rootGauge);
         }
      }

      super.release();
   }

   /**
    * After the parent layout the message is cleared. In mode 3 the screen is marked dead once
    * player 0's elapsed time has reached the limit, and the time and both players are then
    * redrawn. The board highlight is recomputed on every layout.
    */
   public final void buildLayout()
   {
      super.buildLayout();
      GameUtil.showMessage(0, null, 0, this);
      if(GameUtil.context.game.game.gameMode == 3)
      {
         boolean over;
         if(game.players[0].game.elapsed >= game.limit)
         {
            over = true;
         }
         else
         {
            over = false;
         }

         dead = over;
         if(dead)
         {
            GameUtil.updateTime(this);
         }

         if(dead)
         {
            GameUtil.showPlayer((byte)0, this);
            GameUtil.showPlayer((byte)1, this);
         }
      }

      boards[0].highlight = GameUtil.isHighlighted(this);
   }

   public final boolean handleKey(int key, boolean released)
   {
      // Only live play (state 3) reaches the game key handlers. In every other state input is
      // reset before the parent handles the key.
      if(state == 3)
      {
         if(released)
         {
            return handleRelease(key);
         }

         return handlePress(key);
      }

      GameUtil.resetInput(this);
      return super.handleKey(key, released);
   }

   public final boolean handleAction(int action)
   {
      boolean handled = true;
      switch(action)
      {
      case 2:
         // Action 2 dismisses the result only in state 7 with the result visible. It clears
         // resumeState, refreshes slot 0 and starts effect 32, whose exit gauge transition 32
         // watches. The action reports handled even when nothing changes.
         if(state == 7 && resultBlock.visible)
         {
            GameUtil.setVisible(false, resultBlock);
            GameUtil.setVisible(true, (Widget)grid[0][0].frame);
            GameUtil.resetBoard(boards[0]);
            game.resumeState = 0;
            GameUtil.updateSlot((byte)0, this);
            GameUtil.startEffect((byte)32, this);
            GameUtil.showMessage(0, null, 0, this);
         }
         break;
      case 24:
         // In state 6 action 24 is replaced by 40, the same action state 6 issues when closing.
         if(state == 6)
         {
            action = 40;
         }

         handled = super.handleAction(action);
         break;
      default:
         handled = super.handleAction(action);
         break;
      }

      return handled;
   }

   /**
    * Sizes the fixed arrays and sets the counter defaults that setup later adjusts. resumeState is
    * reset to 0 in every mode except 5, so only mode 5 carries resume progress into setup.
    */
   public Shop(byte id, GameUtil session)
   {
      super(id, 8);
      resultTexts = new ByteString[8];
      lanes = new Gauge[2];
      badges = new Playfield[2];
      bars = new Gauge[2];
      buttons = new Playfield[4];
      rings = new Gauge[3];
      frames = new Playfield[6];
      dials = new Gauge[2];
      pickers = new Container[2];
      flags = new boolean[2];
      game = session;
      alertState = 0;
      mode2 = 5;
      // The repeat delay starts at 300 ms, the same value a horizontal press sets.
      repeatTimer = 300;
      lastSecond = -1000;
      pendingKey = 0;
      scoreGoal = 500;
      spawnPeriod = 10;
      tickBudget = 90000;
      side = 0;
      flipped = true;
      transition = 0;
      state = 0;

      for(int i = 0; i < 2; i++)
      {
         flags[i] = false;
      }

      int single;
      if(game.gameMode == 5)
      {
         single = 1;
      }
      else
      {
         single = 0;
      }

      if(single == 0)
      {
         game.resumeState = 0;
      }
   }
}
