import javax.microedition.rms.RecordStore;

public final class GameManager extends Container {

    public GameManager(int i) {
        super(3);
        mode = (byte) i;
        if (i != 0) {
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
        ByteString lc = new ByteString();
        rootNode = new ResourceNode(lc.append(Globals.stringToFile("Tetris").bytes));
        records = new Preferences();
        GameUtil.add(this);
        GameUtil.setFlag(20, 0, this);
        GameUtil.setFlag(26, 0, this);
        GameUtil.enable(true, this);
    }

    public final void apply(int i, int j) {
        if (mode != 0) {
            super.apply(i, j);
            return;
        } else {
            updateLoading(i, j);
            return;
        }
    }

    public final boolean checkOverlap(Widget lad, int i, int j) {
        if (mode != 0) {
            return super.checkOverlap(lad, i, j);
        } else {
            return handleEvent(lad, i, j);
        }
    }

    private boolean handleEvent(Widget lad, int i, int j) {
        if (i == -109) {
            GameManager lammanager = GameUtil.context.game;
            if (!lammanager.exiting) {
                EventTarget target = lammanager.listener;
                if (target != null) {
                    GameUtil.send(target, -115, -1, target);
                }
                lammanager.exiting = true;
            }
            GameUtil.showScreen(GameUtil.exitScreen);
            return true;
        } else {
            return super.checkOverlap(lad, i, j);
        }
    }

    private void updateLoading(int i, int j) {
        if (loadStep == 0) {
            loadStep = 1;
        } else if (loadStep == 1) {
            screenSet = new ScreenSet();
            GameUtil.pick((byte) 36, true, this);

            // Restore defaults when a save record store cannot be opened
            boolean allFound = true;
            for (int k = 0; k < 1; k++) {
                boolean flag = true;
                ByteString lc = GameUtil.slot((byte) k);
                RecordStore recordstore = null;
                try {
                    String s = Globals.bytesToString(lc, 0, Utils.nullTermLength(lc.bytes));
                    recordstore = RecordStore.openRecordStore(s, false);
                } catch (Exception _ex) {
                    flag = false;
                }
                try {
                    if (recordstore != null) {
                        recordstore.closeRecordStore();
                    }
                } catch (Exception _ex) {
                    flag = false;
                }
                if (!flag) {
                    allFound = false;
                    break;
                }
            }
            if (!allFound) {
                GameUtil.reset(this);
            }
            int l = (int) System.currentTimeMillis();
            GameUtil.context.startTime = l;
            BaseScreen lx = GameUtil.currentScreen();
            if (lx.shown == false) {
                lx.shown = true;
            }

            {
                // Saved data: name length, name bytes, then the settings
                Buffer b = new Buffer(GameUtil.slot((byte) 0), (byte) 0, 0);
                if (b.valid && GameUtil.nextInt(b) == GameUtil.saveVersion) {
                    short word0 = (short) (((b.data[b.position] & 0xff) << 8) + (b.data[b.position + 1] & 0xff));
                    b.position += 2;
                    byte abyte0[] = new byte[word0 + 1];
                    if (word0 != 0) {
                        byte abyte4[] = b.data;
                        int j1 = b.position;
                        byte abyte6[] = abyte0;
                        int i2 = word0 * 1;
                        System.arraycopy(abyte4, j1, abyte6, 0, i2);
                        b.position += i2;
                    }
                    abyte0[word0] = 0;
                    ByteString lc = new ByteString(abyte0);
                    if (GameUtil.currentName().contentEquals(lc)) {
                        GameUtil gameutil = options;
                        gameutil.soundEnabled = GameUtil.nextInt(b) != 1 ? false : true;
                        gameutil.vibrationEnabled = GameUtil.nextInt(b) != 1 ? false : true;
                        gameutil.speed = GameUtil.nextInt(b);
                        gameutil.ghostEnabled = GameUtil.nextInt(b) != 1 ? false : true;
                        gameutil.gameMode = GameUtil.nextInt(b);
                        gameutil.startLevel = GameUtil.nextInt(b);
                        gameutil.skin = GameUtil.nextInt(b);
                        for (int j2 = 0; j2 < 11; j2++) {
                            gameutil.bestScores[j2] = GameUtil.nextShort(b);
                        }

                        for (int k2 = 0; k2 < 20; k2++) {
                            gameutil.scores[k2] = GameUtil.nextInt(b);
                        }

                        for (int l2 = 0; l2 < 6; l2++) {
                            gameutil.unlocked[l2] = GameUtil.nextInt(b) != 1 ? false : true;
                        }

                    }
                }
                GameUtil.close(b);
            }
            GameUtil.setState(4, this);
            loadStep = 2;
        }
        if (textContainer == null && GameUtil.isReady((byte) 36, this)) {
            ResourceNode lamnode = GameUtil.pick((byte) 36, false, this);
            textContainer = (Container) GameUtil.select(0, lamnode);
            GameUtil.setParent((Container) this, (Widget) textContainer);
            Widget lad = textContainer;
            Container u = lad.owner;
            if (u.lastChild != u.firstChild) {
                GameUtil.setFocus(lad, u);
                lad.parentWidget = u.firstChild;
                u.firstChild = lad;
            }
            lad.invalidate();
            gameOverLabel = (Container) GameUtil.select(2, lamnode);
            headerGauge = (Container) GameUtil.select(1, lamnode);
            GameUtil.setParent((Container) this, (Widget) headerGauge);
            pauseMenu = (Gauge) GameUtil.select(5, lamnode);
            GameUtil.add((Component) pauseMenu);
        }
        if (needsReset) {
            GameUtil.reset(this);
            needsReset = false;
        }
        super.apply(i, j);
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
