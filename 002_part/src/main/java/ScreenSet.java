/**
 * Holds up to fifteen screens and a default screen taken from the registry. If GameUtil.init
 * leaves no current screen, entry 0 of resource 2 is used instead.
 */
public final class ScreenSet {

    public ScreenSet() {
        screens = new BaseScreen[15];
        defaultScreen = GameUtil.registry().screens[0];
        GameUtil.init(this);
        if (currentScreen == null) {
            currentScreen = (BaseScreen) GameUtil.select(0, GameUtil.pick((byte) 2, false, GameUtil.context.game));
        }
    }

    public BaseScreen defaultScreen;
    public BaseScreen currentScreen;
    public BaseScreen screens[];
}
