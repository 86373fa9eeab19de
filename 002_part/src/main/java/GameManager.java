/*
 * Drives the game's top-level container in one of two roles chosen by kind. A nonzero kind only
 * registers and then acts as a plain Container. Kind 0 builds the resource table, root node,
 * preferences and options, then steps a startup sequence on each apply call. The second tick
 * creates the screen set, checks the save record store, loads saved settings and sets state 4.
 * Later ticks attach the text resources once resource 36 is ready. For kind 0, event -109 is
 * handled as an exit request.
 */
import javax.microedition.rms.RecordStore;

public final class GameManager extends Container {

    public GameManager(int kind) {
        super(3);
        mode = (byte) kind;
        // Any nonzero kind returns right after registering, leaving every field below at its
        // default.
        if (kind != 0) {
            GameUtil.registerGame(this);
            return;
        }
        GameUtil.registerGame(this);
        resources = new ResourceNode[37];
        slotFlags = new byte[37];
        maxSlot = 33;
        loadStep = 0;
        stage = 0;
        options = new GameUtil(0);
        ByteString name = new ByteString();
        // The root node is named by the bytes of "Tetris" appended to an empty ByteString.
        // ResourceNode copies that string and registers itself.
        rootNode = new ResourceNode(name.append(Globals.toByteString("Tetris").bytes));
        records = new Preferences();
        GameUtil.add(this);
        GameUtil.setFlag(20, 0, this);
        GameUtil.setFlag(26, 0, this);
        GameUtil.enable(true, this);
    }

    public final void apply(int time, int delta) {
        if (mode != 0) {
            super.apply(time, delta);
            return;
        } else {
            updateLoading(time, delta);
            return;
        }
    }

    public final boolean onEvent(Widget source, int event, int arg) {
        if (mode != 0) {
            return super.onEvent(source, event, arg);
        } else {
            return handleEvent(source, event, arg);
        }
    }

    private boolean handleEvent(Widget source, int event, int arg) {
        // The exiting flag lives on the context's manager, which need not be this object. The
        // listener gets event -115 only on the first request, while the exit screen is shown on
        // every request.
        if (event == -109) {
            GameManager manager = GameUtil.context.game;
            if (!manager.exiting) {
                EventTarget target = manager.listener;
                if (target != null) {
                    GameUtil.send(target, -115, -1, target);
                }
                manager.exiting = true;
            }
            GameUtil.showScreen(GameUtil.exitScreen);
            return true;
        } else {
            return super.onEvent(source, event, arg);
        }
    }

    private void updateLoading(int time, int delta) {
        // Step 0 only advances the step, so the heavy setup below runs on the following tick
        // rather than the first.
        if (loadStep == 0) {
            loadStep = 1;
        } else if (loadStep == 1) {
            screenSet = new ScreenSet();
            GameUtil.pick((byte) 36, true, this);

            // Restore defaults when a save record store cannot be opened
            boolean allFound = true;
            // The loop runs once, for slot 0. Opening with createIfNecessary false throws when the
            // store does not exist, and a failed close also marks the store missing.
            for (int k = 0; k < 1; k++) {
                boolean found = true;
                ByteString name = GameUtil.slot((byte) k);
                RecordStore recordstore = null;
                try {
                    String s = Globals.bytesToString(name, 0, Utils.nullTermLength(name.bytes));
                    recordstore = RecordStore.openRecordStore(s, false);
                } catch (Exception _ex) {
                    found = false;
                }
                try {
                    if (recordstore != null) {
                        recordstore.closeRecordStore();
                    }
                } catch (Exception _ex) {
                    found = false;
                }
                if (!found) {
                    allFound = false;
                    break;
                }
            }
            if (!allFound) {
                GameUtil.reset(this);
            }
            // The cast keeps only the low 32 bits of the millisecond clock.
            GameUtil.context.startTime = (int) System.currentTimeMillis();
            BaseScreen screen = GameUtil.currentScreen();
            if (screen.shown == false) {
                screen.shown = true;
            }

            {
                // Saved data: name length, name bytes, then the settings
                Buffer b = new Buffer(GameUtil.slot((byte) 0), (byte) 0, 0);
                // Settings are read only if the buffer is valid and its first int equals
                // saveVersion; otherwise options keeps its defaults.
                if (b.valid && GameUtil.nextInt(b) == GameUtil.saveVersion) {
                    // The name length is a big-endian 16-bit value, so bytes 0x00 0x05 give 5.
                    short length = (short) (((b.data[b.position] & 0xff) << 8) + (b.data[b.position + 1] & 0xff));
                    b.position += 2;
                    // One extra byte holds a zero terminator, so a zero length still yields a
                    // one-byte array.
                    byte name[] = new byte[length + 1];
                    if (length != 0) {
                        System.arraycopy(b.data, b.position, name, 0, length);
                        b.position += length;
                    }
                    name[length] = 0;
                    // A stored name that differs from the current one leaves options unchanged.
                    if (GameUtil.currentName().contentEquals(new ByteString(name))) {
                        // Values must be read in exactly this order: seven ints, then 11 shorts of
                        // best lines, 20 ints of best scores and 6 unlock ints. For the flags, 1
                        // means true.
                        options.soundEnabled = GameUtil.nextInt(b) == 1;
                        options.vibrationEnabled = GameUtil.nextInt(b) == 1;
                        options.speed = GameUtil.nextInt(b);
                        options.ghostEnabled = GameUtil.nextInt(b) == 1;
                        options.gameMode = GameUtil.nextInt(b);
                        options.startLevel = GameUtil.nextInt(b);
                        options.skin = GameUtil.nextInt(b);
                        for (int i = 0; i < 11; i++) {
                            options.bestLines[i] = GameUtil.nextShort(b);
                        }

                        for (int i = 0; i < 20; i++) {
                            options.bestScores[i] = GameUtil.nextInt(b);
                        }

                        for (int i = 0; i < 6; i++) {
                            options.unlocked[i] = GameUtil.nextInt(b) == 1;
                        }

                    }
                }
                // The buffer is closed whether or not the settings were read.
                GameUtil.close(b);
            }
            // loadStep 2 makes later ticks skip both setup steps.
            GameUtil.setState(4, this);
            loadStep = 2;
        }
        // This block runs only once, because textContainer is non-null afterwards. It waits until
        // resource 36, picked with true in step 1, reports ready.
        if (textContainer == null && GameUtil.isReady((byte) 36, this)) {
            ResourceNode node = GameUtil.pick((byte) 36, false, this);
            textContainer = (Container) GameUtil.select(0, node);
            GameUtil.setParent(this, textContainer);
            Container owner = textContainer.owner;
            // When the owner's first and last children differ, textContainer is linked in ahead of
            // the owner's current first child.
            if (owner.lastChild != owner.firstChild) {
                GameUtil.setFocus(textContainer, owner);
                textContainer.nextSibling = owner.firstChild;
                owner.firstChild = textContainer;
            }
            textContainer.invalidate();
            gameOverLabel = (Container) GameUtil.select(2, node);
            headerGauge = (Container) GameUtil.select(1, node);
            GameUtil.setParent(this, headerGauge);
            pauseMenu = (Gauge) GameUtil.select(5, node);
            GameUtil.add(pauseMenu);
        }
        // A pending reset runs once per request, before the Container's own update.
        if (needsReset) {
            GameUtil.reset(this);
            needsReset = false;
        }
        // The Container update runs on every tick, whatever the load step.
        super.apply(time, delta);
    }

    public byte[]         slotFlags;
    public ResourceNode[] resources;
    public boolean        loaded;
    public short[]        bounds;
    public Gauge          rootGauge;
    public EventTarget    listener;
    public byte           stage;
    public int            ticks;
    public Container      headerGauge;
    public boolean        started;
    public boolean        paused;
    public boolean        needsReset;
    public short[]        margins;
    /**
     * 0 selects the startup sequence and the exit handling; any other value behaves as a plain
     * Container.
     */
    public byte           mode;
    public int            loadStep;
    public ResourceNode   rootNode;
    public Container      gameOverLabel;
    public GameUtil       options;
    public byte           maxSlot;
    public int            elapsedTime;
    public Widget         currentScreen;
    public Container      textContainer;
    public boolean        dirty;
    public Preferences    records;
    public ScreenSet      screenSet;
    public byte           lastKey;
    public boolean        exiting;
    public Gauge          pauseMenu;
    public Announcer      announcer;
    public int            dialogState;
    public Gauge          titleText;
    public GameUtil       game;
    public byte[]         keyFlags;
}
