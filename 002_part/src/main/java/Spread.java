// A piece set's sprite sheet; the art is a blank placeholder
public final class Spread {
}
