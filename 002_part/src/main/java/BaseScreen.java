public abstract class BaseScreen {
}
