public final class ScreenSet {

    public ScreenSet() {
        screens = new Screen[15];
        defaultScreen = GameUtil.registry().screens[0];
        GameUtil.init(this);
        if (currentScreen == null) {
            currentScreen = (Screen) GameUtil.select(0, GameUtil.pick((byte) 2, false, GameUtil.playfield.game));
        }
    }

    public Screen defaultScreen;
    public Screen currentScreen;
    public Screen screens[];
}
