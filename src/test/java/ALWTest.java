/*
 * Runs the licence wrapper end to end in a headless MicroEmulator against a local LicenceServer,
 * with the steps run in name order because each one continues from the screen the last one left.
 * The setup writes a resource blob and a JAD whose URLs point at the server, wipes saved emulator
 * data, then launches. The helpers read private fields by reflection and press keys through
 * keyPressed. The last step reads the saved record and relaunches to check that it is loaded back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The licence wrapper run by MicroEmulator against the stand-in, one job after the other
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ALWTest {
  /**
   * Shared by every step, which check the requests it logged in order.
   */
  static LicenceServer server;
  static File jad;
  static Object main;

  @BeforeClass
  public static void start() throws Exception {
    server = new LicenceServer(0);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Each entry is a byte 1, a UTF key and its value, and a 0 byte ends the list; step 5 checks
    // that startStr and textColor come back as the start message and the text colour.
    out.write(1);
    out.writeUTF("startStr");
    out.writeUTF("Licence check ahead.");
    out.write(1);
    out.writeUTF("textColor");
    out.writeInt(0x123456);
    out.write(0);
    server.resources = bytes.toByteArray();
    server.resourcesMd5 = "test-resources";
    // Removing record stores left by earlier runs makes step 1 see a first start.
    deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
    jad = File.createTempFile("alw", ".jad");
    PrintWriter w = new PrintWriter(jad);
    w.println("MIDlet-1: ALW,,ALW");
    w.println("MIDlet-Name: ALW");
    w.println("MIDlet-Vendor: Tetris");
    w.println("MIDlet-Version: 1.0");
    w.println("apiUrl: http://localhost:" + server.port() + "/api");
    w.println("cidUrl: http://localhost:" + server.port() + "/cid");
    w.close();
    launch();
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  static void deleteAll(File file) {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      deleteAll(files[i]);
    }
    file.delete();
  }

  static void launch() throws Exception {
    // Cleared so that, on the relaunch in step 5, the poll below cannot pick up the previous
    // instance.
    ALWStart.started = null;
    new Thread(new Runnable() {
      public void run() {
        // Started on its own thread so this method can poll while the emulator runs.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", jad.getPath(), "ALWStart" });
      }
    }).start();
    // Allows up to 300 × 100 ms, about 30 s, for the constructor to publish the instance and for
    // its mainCanvas to be set.
    for (int i = 0; i < 300; i++) {
      Thread.sleep(100);
      ALW midlet = ALWStart.started;
      if (midlet != null && midlet.mainCanvas != null) {
        main = midlet.mainCanvas;
        return;
      }
    }
    fail("ALW did not start");
  }

  static Object field(Object owner, String name) throws Exception {
    Class c = owner instanceof Class ? (Class) owner : owner.getClass();
    // ALWStart declares none of the wrapper's fields and getDeclaredField sees only the class's
    // own, so the lookup moves up to the superclass.
    while (c == ALWStart.class) {
      c = c.getSuperclass();
    }
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    // A Class owner means a static field, which is read with a null instance.
    return f.get(owner instanceof Class ? null : owner);
  }

  static Object of(String name) throws Exception {
    return field(main, name);
  }

  static void key(int code) throws Exception {
    Method m = main.getClass().getDeclaredMethod("keyPressed", int.class);
    m.setAccessible(true);
    m.invoke(main, code);
  }

  // Waits until no request runs and a screen shows
  static int screen() throws Exception {
    for (int i = 0; i < 100; i++) {
      int state = ((Integer) of("state")).intValue();
      // A state of 100 or more, as step 1 sees right after its key press, or a loading text means
      // work is still in progress.
      if (state < 100 && of("loadingText") == null) {
        return state;
      }
      Thread.sleep(100);
    }
    // After 100 × 100 ms, -1 matches no expected screen, so the caller's assert fails.
    return -1;
  }

  static boolean gameStarted() throws Exception {
    return ((Boolean) field(ALW.class, "realAppStarted")).booleanValue();
  }

  @Test
  public void step1StartNoticeThenLoading() throws Exception {
    assertEquals(8, screen());
    assertTrue(((String) of("message")).startsWith("We're about to check your license."));
    assertEquals("Ok", of("messageChoice1"));
    key(-6);
    assertTrue(((Integer) of("state")).intValue() >= 100);
  }

  @Test
  public void step2RefusedCheckShowsTheOffers() throws Exception {
    assertEquals(4, screen());
    assertEquals("Choose", of("messageChoice1"));
    assertEquals("Cancel", of("messageChoice2"));
    // Index 2 of the shown list must be the third offer the server sent.
    assertEquals(LicenceServer.OFFER_NAMES[2], ((java.util.Vector) of("strList")).elementAt(2));
    assertEquals("GET_CID", server.requests.get(0));
    assertTrue(server.requests.contains("CHECK_SUBSCRIPTION"));
    assertFalse(gameStarted());
  }

  @Test
  public void step3ChosenOfferIsConfirmedThenRefused() throws Exception {
    key(-2);
    key(-5);
    assertEquals(9, screen());
    assertEquals(LicenceServer.OFFER_CONFIRMS[1], of("message"));
    key(-6);
    assertEquals(4, screen());
    assertEquals(server.refusalMessage, of("message"));
    assertTrue(server.requests.contains("SUBSCRIBE 1002"));
    assertFalse(gameStarted());
  }

  @Test
  public void step4CancelAsksForMoreGamesThenExits() throws Exception {
    key(-7);
    assertEquals(10, screen());
    assertTrue(((String) of("message")).startsWith("Want to try another game?"));
    Object midlet = of("midlet");
    key(-6);
    // Once the wrapper has exited, the emulator no longer holds a context for it.
    assertNull(org.microemu.MIDletBridge.getMIDletContext((MIDlet) midlet));
    assertFalse(gameStarted());
  }

  @Test
  public void step5StateIsSavedAndReadAtTheNextStart() throws Exception {
    // Record 1 holds three ints, the more-games URL, a flag, the resources' MD5 and their length.
    RecordStore store = RecordStore.openRecordStore("ALW-931", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    assertEquals(0, in.readInt());
    assertEquals(0, in.readInt());
    assertEquals(0, in.readInt());
    assertEquals(server.moreUrl, in.readUTF());
    assertFalse(in.readBoolean());
    assertEquals("test-resources", in.readUTF());
    assertEquals(server.resources.length, in.readInt());
    store.closeRecordStore();

    // This relaunch happens in the same JVM and keeps the record store, so the new instance starts
    // from the saved values.
    launch();
    assertEquals(8, screen());
    assertEquals("Licence check ahead.", of("message"));
    Object midlet = of("midlet");
    assertEquals(-1, field(midlet, "triesLeft"));
    assertEquals(0x123456, field(midlet, "textColor"));
    assertEquals(server.moreUrl, field(midlet, "moreUrl"));
  }
}
