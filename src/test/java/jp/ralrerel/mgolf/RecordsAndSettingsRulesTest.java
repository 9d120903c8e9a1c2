/*
 * Checks SaveStore's byte records directly and the text wrapping helper through the view. It also
 * checks how the starting control mode follows screen size, keyboard and a saved choice. Records
 * are read whole with record(), and the mode tests start the app under different Robolectric
 * device qualifiers.
 */
package jp.ralrerel.mgolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ActivityInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules that records, settings and text layout rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordsAndSettingsRulesTest {
    private Launcher app;

    @After
    public void stopGame() {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Reads a whole record in one go, taking in.available() as its full length.
     */
    private static byte[] record(String name) throws IOException {
        DataInputStream in = SaveStore.openInput(name);
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    @Test
    public void saveStoreWritesAtAnOffsetAndGrows() throws Exception {
        // No Launcher runs in this test, so the application context is set by hand before
        // SaveStore is used.
        TrampView.appContext = RuntimeEnvironment.getApplication();
        try {
            SaveStore.openInput("never");
            fail("a record never written throws");
        } catch (IOException expected) {
        }
        SaveStore.allocate("r", 6);
        assertArrayEquals("allocated with zeros", new byte[6], record("r"));
        DataOutputStream out = SaveStore.openOutput("r", 0);
        out.write(new byte[] {1, 2, 3, 4, 5, 6});
        out.close();
        out = SaveStore.openOutput("r", 2);
        out.writeByte(9);
        out.close();
        assertArrayEquals("the rest kept", new byte[] {1, 2, 9, 4, 5, 6}, record("r"));
        // Writing a short at offset 8 of a 6-byte record grows it to 10 bytes, with bytes 6 and 7
        // zero. DataOutputStream writes 0x0708 high byte first, as 7 then 8.
        out = SaveStore.openOutput("r", 8);
        out.writeShort(0x0708);
        out.close();
        SaveStore.commit();
        assertArrayEquals("grown past its end, zeros between", new byte[] {1, 2, 9, 4, 5, 6, 0, 0, 7, 8},
                record("r"));
        SaveStore.allocate("r", 4);
        assertEquals("allocate never shrinks", 10, record("r").length);
    }

    @Test
    public void wrapTextKeepsPunctuationAndNumbersWhole() throws Exception {
        app = Launcher.start();
        app.waitForState(Launcher.TITLE);
        ScreenPainter graphics = (ScreenPainter) app.field("graphics");
        Class<?>[] types = {String.class, int.class};
        // The width fits exactly five characters, yet the comma after them stays on the first
        // line. In the second case the digits move down together rather than splitting after 123.
        // A newline already in the text is kept.
        assertEquals("あいうえお、\nかきくけこ", Launcher.call(app.view, "wrapText", types, "あいうえお、かきくけこ",
                graphics.stringWidth("あいうえお")));
        assertEquals("あいう\n12345", Launcher.call(app.view, "wrapText", types, "あいう12345",
                graphics.stringWidth("あいう123")));
        assertEquals("あい\nうえ", Launcher.call(app.view, "wrapText", types, "あい\nうえ", 200));
    }

    @Test
    public void aLargeScreenStartsLandscapeUnlessAnOrientationWasChosen() throws Exception {
        app = Launcher.start();
        app.waitForState(Launcher.TITLE);
        assertEquals("portrait on a small screen", 2, (int) (Integer) app.field("controlMode"));
        // controlMode 2 is portrait and 1 is landscape. A screen diagonal of 18 cm makes
        // loadSettings pick 1 while no orientation is saved.
        app.setField("screenDiagonalCm", 18.0F);
        assertEquals(1, app.view.loadSettings());
        // The first int of the config record holds the chosen mode. Once 3 is saved, loadSettings
        // returns it even on the large screen.
        DataOutputStream out = SaveStore.openOutput("config", 0);
        out.writeInt(3);
        out.close();
        SaveStore.commit();
        assertEquals("a chosen orientation stays", 3, app.view.loadSettings());
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void aHardKeyboardStartsLandscape() throws Exception {
        app = Launcher.start();
        app.waitForState(Launcher.TITLE);
        assertEquals(1, (int) (Integer) app.field("controlMode"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "12key-dpad")
    public void aTenKeyPhoneGetsTheTenKeyHintForItsFirstThreeStarts() throws Exception {
        app = Launcher.start();
        app.waitForState(Launcher.TITLE);
        // Mode 4 is the ten-key mode. Its hint shows on the first three starts, counted across
        // restarts, and not on the fourth.
        assertEquals("10キー用", 4, (int) (Integer) app.field("controlMode"));
        assertTrue((Boolean) app.field("hintShown"));
        app = app.restart();
        app = app.restart();
        assertTrue("third start", (Boolean) app.field("hintShown"));
        app = app.restart();
        assertFalse("fourth start", (Boolean) app.field("hintShown"));
    }
}
