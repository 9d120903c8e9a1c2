/*
 * Drives the title menu by keys and taps through Launcher and checks the game's private fields and
 * screen pixels. The records item opens either ranking from its course list, the help pages step
 * and wrap, and the site item starts another activity. Each test starts a fresh app, and the After
 * method lets its game thread run out.
 */
package jp.ralrerel.mgolf;

import static jp.ralrerel.mgolf.Launcher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title menu's records, help and site. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Launcher app;

    @After
    public void stopGame() {
        app.stop();
    }

    /**
     * Moves the cursor down item times from the first entry, then selects it; in these tests 1 is
     * records, 2 is help and 3 is the site.
     */
    private void startAtMenuItem(int item) throws Exception {
        app = Launcher.start();
        app.waitForState(TITLE);
        for (int i = 0; i < item; i++) {
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void recordsOfEitherTable() throws Exception {
        startAtMenuItem(1);
        app.waitForState(COURSES);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(RANKING);
        assertEquals("スコアランキング", 1, app.intField("courseIndex"));
        assertEquals("no rank to mark", -99, app.intField("highlightRank"));
        boolean totals = false;
        // The totals line blinks, so the row at y 226 across x 60..179 is sampled up to 20 times,
        // 50 ms apart, until white shows.
        for (int i = 0; i < 20 && !totals; i++) {
            totals = app.shows(Color.rgb(255, 255, 255), 60, 226, 180, 227);
            Thread.sleep(50);
        }
        assertTrue("通算成績 blinks at the bottom", totals);
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(COURSES);
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(RANKING);
        assertEquals("速さランキング", 0, app.intField("courseIndex"));
    }

    @Test
    public void helpPagesStepAndWrap() throws Exception {
        startAtMenuItem(2);
        app.waitForState(HELP);
        assertEquals(1, app.intField("pageIndex"));
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("1 wraps to 5", 5, app.intField("pageIndex"));
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("5 wraps to 1", 1, app.intField("pageIndex"));
        // Field points (206,16) and (26,16) hit the on-screen arrow buttons; the two left taps
        // from page 2 go to 1 and then wrap to 5.
        app.tap(206, 16);
        assertEquals("the → button", 2, app.intField("pageIndex"));
        app.tap(26, 16);
        app.tap(26, 16);
        assertEquals("the ← button", 5, app.intField("pageIndex"));
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(TITLE);
    }

    @Test
    public void siteOpensWithAppAndDevice() throws Exception {
        startAtMenuItem(3);
        Thread.sleep(300);
        String url = shadowOf(app.activity).getNextStartedActivity().getData().toString();
        assertTrue(url, url.startsWith("http://android.games.example/?app=MGolf&bmodel="));
        assertTrue(url, url.contains("&bdevice=") && url.contains("&bproduct="));
    }
}
