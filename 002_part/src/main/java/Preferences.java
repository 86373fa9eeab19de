// The saved settings' record stores
public final class Preferences {
}
