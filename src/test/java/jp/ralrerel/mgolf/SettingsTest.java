/*
 * Drives the quit menu by tapping fixed points, then checks the settings through fields, window
 * flags and the config record, which config() reads as twelve ints. Calibration taps the nine grid
 * centers shifted by a chosen offset and reads back the saved offsets. Several tests end with
 * restart to check what a fresh start loads from the saved records.
 */
package jp.ralrerel.mgolf;

import static jp.ralrerel.mgolf.Launcher.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quit menu and its settings, touch calibration, restart, pause and resume, landscape. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Tap points of the quit menu items, each row 22 px below the one before, starting at y 111.
     * NO is the button that closes the menu.
     */
    static final int[] ORIENTATION = {160, 111};
    static final int[] CLOCK = {160, 133};
    static final int[] SLEEP = {160, 155};
    static final int[] CALIBRATE = {160, 177};
    static final int[] NO = {140, 72};
    private Launcher app;

    @After
    public void stopGame() {
        app.stop();
    }

    private void startApp() throws Exception {
        app = Launcher.start();
        app.waitForState(TITLE);
    }

    private void openQuitMenu() throws Exception {
        app.key(KeyEvent.KEYCODE_BACK);
        Thread.sleep(200);
        assertTrue((Boolean) app.field("inQuitMenu"));
    }

    private void tap(int[] point) throws Exception {
        app.tap(point[0], point[1]);
    }

    /** controlMode, clockSetting, sleepMode, launchCount, lastDay, dailyIndex, then the three x/y offsets. */
    private static int[] config() throws Exception {
        DataInputStream saved = SaveStore.openInput("config");
        int[] config = new int[12];
        for (int i = 0; i < config.length; i++) {
            config[i] = saved.readInt();
        }
        return config;
    }

    @Test
    public void quitMenuSettingsAreSavedAndNoRestoresTheScreen() throws Exception {
        startApp();
        // Three title pixels are kept so the test can check that closing the menu redraws the
        // title exactly.
        int[] before = {app.pixel(4, 200), app.pixel(120, 60), app.pixel(60, 180)};
        openQuitMenu();
        assertEquals(2, app.intField("controlMode"));
        // One tap on each item sets orientation from 2 to 3, clock to 1 and sleep to 1. All three
        // values are in the config record after NO.
        tap(ORIENTATION);
        tap(CLOCK);
        tap(SLEEP);
        assertEquals(3, app.intField("controlMode"));
        tap(NO);
        Thread.sleep(200);
        assertFalse((Boolean) app.field("inQuitMenu"));
        assertArrayEquals("the title as it was", before,
                new int[] {app.pixel(4, 200), app.pixel(120, 60), app.pixel(60, 180)});
        int[] config = config();
        assertEquals("縦反転", 3, config[0]);
        assertEquals("時計 有り", 1, config[1]);
        assertEquals("スリープ しない", 1, config[2]);
        openQuitMenu();
        // The orientation cycle runs 2, 3, 1, so two more taps from 3 pass landscape and come back
        // to 2.
        tap(ORIENTATION);
        tap(ORIENTATION);
        assertEquals("cycles back through 横向き to 縦向き", 2, app.intField("controlMode"));
    }

    private void calibrate(int dx, int dy) throws Exception {
        openQuitMenu();
        tap(CALIBRATE);
        app.waitForState(CALIBRATION);
        // Each of the nine grid centers is tapped shifted by dx and dy, so every measured offset
        // equals that shift. After the ninth tap calibrationStep is 9, and SOFT_LEFT saves and
        // goes back to the title.
        for (int[] center : app.view.gridCenters) {
            app.tap(center[0] + dx, center[1] + dy);
        }
        assertEquals(9, app.intField("calibrationStep"));
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        app.waitForState(TITLE);
    }

    @Test
    public void touchCalibration() throws Exception {
        startApp();
        calibrate(4, 2);
        int[] config = config();
        // The offsets are stored as three x/y pairs in ints 6 to 11 of the config record, here 4
        // and 2 each time.
        assertArrayEquals(new int[] {4, 2, 4, 2, 4, 2}, java.util.Arrays.copyOfRange(config, 6, 12));
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Moving the title cursor down and tapping near (154, 175) reaches screen state 12.
        // SOFT_RIGHT then goes back to the title.
        app.tap(154, 175);
        app.waitForState(12);

        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(TITLE);
        openQuitMenu();
        tap(CALIBRATE);
        app.waitForState(CALIBRATION);
        // Pressing SOFT_LEFT before any tap resets calibration. It sets calibrationReset and
        // zeroes the six saved ints.
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertTrue("初期化しました", (Boolean) app.field("calibrationReset"));
        assertArrayEquals(new int[6], java.util.Arrays.copyOfRange(config(), 6, 12));
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(TITLE);
    }

    @Test
    public void calibrationOffsetsAreClampedAndInterpolated() throws Exception {
        startApp();
        // Shifts of 24 and -20 are clamped to 16 and -16.
        calibrate(24, -20);
        assertArrayEquals("each within ±16", new int[] {16, -16, 16, -16, 16, -16},
                java.util.Arrays.copyOfRange(config(), 6, 12));
        int[] xs = (int[]) app.field("calibrationXs");
        int[] ys = (int[]) app.field("calibrationYs");
        // These entries are overwritten to test how a tap is corrected. Each expected point is the
        // tap minus an offset taken from these entries. For x the offsets are 0, 4, 12 and 16; tap
        // 160 gets 12, midway between 8 and 16, so 160 - 12 = 148. For y the offsets are 4, 4, 0
        // and -4.
        xs[0] = 0;
        xs[1] = 8;
        xs[2] = 16;
        ys[0] = 4;
        ys[1] = 4;
        ys[2] = -4;
        int[][] taps = {{20, 20}, {80, 80}, {160, 160}, {220, 220}};
        int[][] expected = {{20, 16}, {76, 76}, {148, 160}, {204, 224}};
        for (int i = 0; i < taps.length; i++) {
            app.tap(taps[i][0], taps[i][1]);
            assertEquals("x of tap " + i, expected[i][0], ((int[]) app.field("pointerX"))[0]);
            assertEquals("y of tap " + i, expected[i][1], ((int[]) app.field("pointerY"))[0]);
        }
    }

    @Test
    public void restartKeepsRecordsAndAppliesSettings() throws Exception {
        startApp();
        // SOFT_LEFT on the title raises the volume to 4, which the restarted app must still hold.
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        openQuitMenu();
        tap(ORIENTATION);
        tap(SLEEP);
        tap(NO);
        Thread.sleep(200);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(PLAYING);
        int[][] tableau = (int[][]) app.field("tableau");
        int bottom = tableau[4][0];
        app.setField("heldCard", rankBelow(bottom));
        // One card is taken before POUND, so the dropped game counts as a loss. The next game is
        // then cleared for a win, giving one of each.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_POUND);
        Thread.sleep(200);
        app.leaveOneCard();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(CLEARED);
        int score = app.intField("score");

        app = app.restart();
        assertEquals(1, app.intField("wins"));
        assertEquals(1, app.intField("losses"));
        assertEquals(score, ((int[][]) app.field("scoreTable"))[1][0]);
        assertEquals(4, ((Byte) app.field("volume")).intValue());
        // Orientation 3 is applied as reverse portrait and the sleep setting as
        // FLAG_KEEP_SCREEN_ON on the window. launchCount counts both starts.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, app.activity.getRequestedOrientation());
        assertTrue("画面スリープ しない", (app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(2, app.intField("launchCount"));
    }

    @Test
    public void pauseStopsTheMusicAndResumeGoesOn() throws Exception {
        startApp();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(PLAYING);
        MediaPlayer player = (MediaPlayer) Launcher.read(SoundPlayer.getInstance(), "player");
        assertTrue(player.isPlaying());
        // pause stops the music. resume starts it again and is expected to add at least 5000 ms to
        // elapsedTime, after which the clock keeps counting.
        app.controller.pause();
        assertFalse(player.isPlaying());
        int elapsed = app.intField("elapsedTime");
        app.controller.resume();
        assertTrue(player.isPlaying());
        assertTrue("5 s added", app.intField("elapsedTime") >= elapsed + 5000);
        Thread.sleep(1200);
        assertTrue("the time runs again", app.intField("elapsedTime") >= elapsed + 6000);
    }

    @Test
    public void landscapeWithTheClock() throws Exception {
        startApp();
        openQuitMenu();
        // From 2, two taps give 1, landscape, which takes effect after the restart.
        tap(ORIENTATION);
        tap(ORIENTATION);
        tap(CLOCK);
        tap(NO);
        Thread.sleep(200);
        app = app.restart();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
        assertTrue((Boolean) app.field("landscapeLayout"));
        assertEquals("panel left of the field", Color.rgb(44, 44, 54) & 0xffffff, app.pixel(-50, 20));
        assertEquals("landscape up key", Color.rgb(60, 90, 170) & 0xffffff, app.pixel(-80, 138));
        assertTrue("the time at the top right", app.shows(Color.rgb(255, 255, 255), 255, 2, 290, 13));
    }
}
