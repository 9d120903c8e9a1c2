/*
 * Runs the app against a fresh GameServer for each test and checks the features that use the
 * network. News is fetched, saved and later shown in the title box. A best score is registered and
 * the net ranking viewed. An error is shown when the server is down. A top rank leaves a comment.
 * The exit screen opens a news link. Helpers walk the menus by keys and answer dialogs by reading
 * yesSelected.
 */
package jp.ralrerel.mgolf;

import static jp.ralrerel.mgolf.Launcher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;

/** The jobs that talk to the game's server, here its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * The server's key for the score ranking these tests open; bests and comments are read back
     * under it.
     */
    static final String SCORE_COURSE = "MGolf_2";
    private GameServer server;
    private Launcher app;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        server.proxyThroughThis();
        // Set before start(), which makes its own server only when this field is null.
        Launcher.server = server;
        // Four news entries, 0 to 3; the title box opens entry 0 and the exit screen opens entry
        // 3.
        for (int i = 0; i < 4; i++) {
            server.addNews("お知らせ" + i, "http://games.example/news" + i + ".html");
        }
    }

    @After
    public void stop() {
        app.stop();
        server.stop();
        Launcher.server = null;
    }

    private void startApp() throws Exception {
        app = Launcher.start();
        app.waitForState(TITLE);
    }

    private String openedUrl() {
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    /** 成績表示, スコアランキング, then the left soft key (登録 or 表示) and はい. */
    private void openNetRanking() throws Exception {
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(COURSES);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(RANKING);
        askNetRanking();
    }

    private void askNetRanking() throws Exception {
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        chooseYes();
        app.waitForState(NET_RANKING);
    }

    /** はい in the dialog shown, moving to it first where いいえ is chosen. */
    private void chooseYes() throws Exception {
        Thread.sleep(100);
        if (!(Boolean) app.field("yesSelected")) {
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /**
     * Writes the score into the best slot of table 1, the table the score ranking shows, so the
     * next register sends it.
     */
    private void setLocalBest(int score) {
        ((int[][]) app.field("scoreTable"))[1][0] = score;
    }

    @Test
    public void newsIsFetchedAndShownFromTheThirdStart() throws Exception {
        startApp();
        // Record "0" holds the fetched news; the first title is a UTF string at byte 116.
        DataInputStream saved = SaveStore.openInput("0");
        saved.skipBytes(116);
        assertEquals("fetched and saved", "お知らせ0", saved.readUTF());
        // The box stays hidden on the second start and shows from the third, so the app is
        // restarted twice; its files persist between starts.
        app = app.restart();
        assertEquals(false, app.field("infoVisible"));
        app = app.restart();
        assertEquals(true, app.field("infoVisible"));
        assertTrue("the ミニお知らせ box darkens the title", (app.pixel(8, 40) & 0xff) < 150);
        app.press(20, 30, 600);
        assertEquals("http://android.games.example/news0.html", openedUrl());
        assertNull("opened once for one press", shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void registerThenView() throws Exception {
        // Two players, 200 and 100, are already on the server, so a local best of 150 should
        // register as rank 2 of 3.
        server.addPlayer(SCORE_COURSE, 200);
        server.addPlayer(SCORE_COURSE, 100);
        startApp();
        setLocalBest(150);
        openNetRanking();
        assertEquals("registered", 1, app.intField("rankingStatus"));
        assertEquals(3, app.intField("playerCount"));
        assertEquals(2, app.intField("myRank"));
        assertEquals(200, app.intField("firstScore"));
        assertEquals(150, app.intField("secondScore"));
        assertEquals(100, app.intField("thirdScore"));
        assertEquals(2, app.intField("recentRank"));
        int id = ((int[]) app.field("playerIds"))[1];
        assertEquals(Integer.valueOf(150), server.best(SCORE_COURSE, id));

        // Two right soft keys go back to the ranking; asking again with the same best only shows
        // the ranking, status 0, and keeps the same id.
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(RANKING);
        askNetRanking();
        assertEquals("not above the last registered: shown only", 0, app.intField("rankingStatus"));
        assertEquals(3, app.intField("playerCount"));
        assertEquals(id, ((int[]) app.field("playerIds"))[1]);
    }

    @Test
    public void withoutTheServerAnErrorShowsAndTheAppGoesOn() throws Exception {
        startApp();
        setLocalBest(150);
        openNetRanking();
        int id = ((int[]) app.field("playerIds"))[1];
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(RANKING);
        // With the server stopped after one good register, the next request fails, giving status
        // -1 while the id stays.
        server.stop();
        askNetRanking();
        assertEquals(-1, app.intField("rankingStatus"));
        assertEquals("the player's id is kept", id, ((int[]) app.field("playerIds"))[1]);
        assertTrue("エラー", app.shows(Color.rgb(255, 0, 0), 100, 136, 140, 150));
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(RANKING);
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(COURSES);
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(TITLE);
    }

    /**
     * Confirms registration with centre and はい, taps mid-field to open the comment dialog, then
     * idles the main looper so the dialog exists before it is fetched.
     */
    private AlertDialog openCommentDialog() throws Exception {
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        chooseYes();
        Thread.sleep(200);
        app.tap(120, 120);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aTopRankLeavesAComment() throws Exception {
        startApp();
        setLocalBest(150);
        openNetRanking();
        // As the only player on the server, 150 ranks first, and the comment dialog is then
        // opened.
        assertEquals(1, app.intField("myRank"));
        AlertDialog dialog = openCommentDialog();
        app.view.commentInput.setText("よろしく");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.waitForState(REGISTERED);
        assertEquals("登録しました", 1, app.intField("registerResult"));
        assertEquals("よろしく", server.comment(SCORE_COURSE, ((int[]) app.field("playerIds"))[1]));

        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(RANKING);
        // A higher best, 300, allows a second register; cancelling its dialog gives result 0 and
        // keeps the first comment on the server.
        setLocalBest(300);
        askNetRanking();
        dialog = openCommentDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.waitForState(REGISTERED);
        assertEquals("登録しませんでした", 0, app.intField("registerResult"));
        assertEquals("よろしく", server.comment(SCORE_COURSE, ((int[]) app.field("playerIds"))[1]));
    }

    @Test
    public void exitScreenOpensItsNews() throws Exception {
        startApp();
        // The right soft key on the title asks to quit, and centre then confirms, reaching the
        // exit screen.
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        Thread.sleep(200);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(EXIT_SCREEN);
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals("the entry of the first start's daily index", "http://android.games.example/news3.html",
                openedUrl());
        // The right soft key on the exit screen ends the app through quit(), which posts finish()
        // to the main looper; the looper is idled so the call runs.
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.activity.isFinishing());
    }
}
