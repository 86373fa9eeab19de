/*
 * Holds a sound's name, raw data and its MIDP media Player.
 */
import javax.microedition.media.Player;

public final class SoundClip {

    public SoundClip() {
        name = new String();
        data = null;
    }

    public byte[]  data;
    public String  name;
    public Player  player;
}
