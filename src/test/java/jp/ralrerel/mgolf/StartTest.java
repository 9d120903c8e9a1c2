/*
 * Checks that a fresh start reaches the title and draws it. It samples single pixels of the art,
 * an on-screen up key, a soft key and the blue menu cursor. Masking with 0xffffff compares RGB
 * only.
 */
package jp.ralrerel.mgolf;

import static jp.ralrerel.mgolf.Launcher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Launcher app;

    @After
    public void stopGame() {
        app.stop();
    }

    @Test
    public void startReachesTheTitleScreen() throws Exception {
        app = Launcher.start();
        app.waitForState(TITLE);
        assertEquals("title art", Color.rgb(150, 200, 240) & 0xffffff, app.pixel(4, 200));
        assertEquals("up key", Color.rgb(60, 90, 170) & 0xffffff, app.pixel(60, 252));
        assertEquals("soft key", Color.rgb(110, 70, 40) & 0xffffff, app.pixel(176, 262));
        assertTrue("menu cursor at ゲーム開始", app.shows(Color.rgb(0, 0, 255), 120, 132, 138, 133));
    }
}
