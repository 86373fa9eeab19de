// The licence wrapper as the phone starts it, keeping hold of the instance for the tests
public class ALWStart extends ALW {
  static ALW started;

  public ALWStart() {
    // Set when the emulator builds the MIDlet, so launch() can find it.
    started = this;
  }
}
