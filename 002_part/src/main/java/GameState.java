// A state of the game's flow
public final class GameState {
}
