// Draws a row of blocks; its art is a blank placeholder
public final class Renderer {
}
