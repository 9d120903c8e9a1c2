/*
 * Plays the game under Robolectric through the Launcher helper. Launcher starts the app, waits for
 * a screen state, sends keys and taps, and reads or writes the game's fields by name. Most tests
 * reach PLAYING, then put a face-up card in heldCard so that a chosen tableau card can be taken.
 * They then check the tableau, score and stock fields that the game changes in reply. Records are
 * checked by reading record "0" back at fixed byte offsets. Cards are ints whose low four bits
 * hold the rank, as the rank checks below read them, with 1 as A and 0xd as K.
 */
package jp.ralrerel.mgolf;

import static jp.ralrerel.mgolf.Launcher.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing, as a user does it: keys through onKeyDown/onKeyUp, touches through onTouchEvent. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private Launcher app;

    @After
    public void stopGame() {
        app.stop();
    }

    /**
     * The title cursor starts on entry 0, so the center key starts a game. Waiting for PLAYING
     * makes sure the first key a test sends reaches the game and not the title.
     */
    private void startGame() throws Exception {
        app = Launcher.start();
        app.waitForState(TITLE);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(PLAYING);
    }

    /**
     * The tests write into this array and expect the game to act on the change, so it is used as
     * the game's own tableau. It has rows 0 to 4, and row 4 holds the bottom cards.
     */
    private int[][] tableau() {
        return (int[][]) app.field("tableau");
    }

    @Test
    public void titleMenuAndVolumeKey() throws Exception {
        app = Launcher.start();
        app.waitForState(TITLE);
        // menuIndex starts at 0. Down gives 1, and two presses up pass 0 and wrap to the last
        // entry, 3, so the title menu has four entries.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, app.intField("menuIndex"));
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("wraps to サイト", 3, app.intField("menuIndex"));

        MediaPlayer player = (MediaPlayer) Launcher.read(SoundPlayer.getInstance(), "player");
        assertTrue("the tune plays from the start", player.isPlaying());
        // SOFT_LEFT on the title steps the volume. From the start value these presses give 4 and
        // 5, then wrap to 0, which stops the tune, and then 1. Each level above zero sets the
        // player to level × 0.2, so 4 gives 0.8.
        byte[] expected = {4, 5, 0, 1};
        for (byte volume : expected) {
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(volume, ((Byte) app.field("volume")).byteValue());
            assertEquals(volume > 0, player.isPlaying());
            if (volume > 0) {
                assertEquals(volume * 0.2F, org.robolectric.Shadows.shadowOf(player).getLeftVolume(), 0.001F);
            }
            // The volume sits at byte 3 of record "0" and is written on every change, not only
            // when the app ends.
            DataInputStream saved = SaveStore.openInput("0");
            saved.skipBytes(3);
            assertEquals("saved", volume, saved.readByte());
        }
    }

    @Test
    public void dealTakeAndTurn() throws Exception {
        startGame();
        int[][] tableau = tableau();
        int[] stock = (int[]) app.field("stockCards");
        Set<Integer> cards = new HashSet<Integer>();
        for (int[] row : tableau) {
            for (int card : row) {
                cards.add(card);
            }
        }
        // A set counts distinct cards, so 35 means the five rows of seven hold no duplicate.
        // Adding the 16 stock cards and the face-up card must then give 52.
        assertEquals("35 cards on the field", 35, cards.size());
        for (int card : stock) {
            cards.add(card);
        }
        cards.add(app.intField("heldCard"));
        assertEquals("field, stock and face-up card are 52 different cards", 52, cards.size());
        assertEquals(16, app.intField("stackSize"));

        // Emptying column 2 in every row leaves a gap. The cursor starts at column 0, and two
        // presses right land on 3 because column 2 is skipped.
        for (int row = 0; row < 5; row++) {
            tableau[row][2] = EMPTY;
        }
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("the empty column is passed over", 3, app.intField("cursorColumn"));

        // The target is the bottom card of column 3. A card two ranks off is refused. With
        // rankBelow(bottom) the take succeeds: the taken card becomes the face-up card and its
        // place becomes EMPTY.
        int bottom = tableau[4][3];
        app.setField("heldCard", rankBelow(rankBelow(bottom)));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("two ranks apart: nothing taken", bottom, tableau[4][3]);
        app.setField("heldCard", rankBelow(bottom));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(EMPTY, tableau[4][3]);
        assertEquals(bottom, app.intField("heldCard"));
        // With row 4 emptied, the card above it in row 3 is next. A second take in a row scores 2
        // on top of the first take's 1, giving 3.
        int next = tableau[3][3];
        app.setField("heldCard", rankBelow(next));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(next, app.intField("heldCard"));
        assertEquals("combo 1 + 2", 3, app.intField("score"));

        // The stock is copied first because the turn may swap cards inside the live array.
        // stackSize drops from 16 to 15 and the combo resets. The new face-up card is the old top,
        // index 15, or the one under it, index 14, by the stock rules checked in stockRules.
        int[] before = stock.clone();
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(15, app.intField("stackSize"));
        assertEquals(0, app.intField("comboCount"));
        assertTrue(before[15] == app.intField("heldCard") || before[14] == app.intField("heldCard"));
        // elapsedTime counts milliseconds, so after 1.1 s of play it is at least 1000.
        Thread.sleep(1100);
        assertTrue("the time runs", app.intField("elapsedTime") >= 1000);
    }

    @Test
    public void tapTakesACardAndTurnsTheStock() throws Exception {
        startGame();
        int[][] tableau = tableau();
        int bottom = tableau[4][5];
        app.setField("heldCard", rankBelow(bottom));
        // The tap point is column 5 × 30 + 18 + 13 = 181 and row 4 × 22 + 32 + 15 = 135. It must
        // land on the bottom card of column 5 for the take to happen.
        app.tap(5 * 30 + 18 + 13, 4 * 22 + 32 + 15);
        assertEquals(EMPTY, tableau[4][5]);
        assertEquals(bottom, app.intField("heldCard"));
        assertEquals(1, app.intField("score"));

        // A tap at (84, 195) turns the stock as SOFT_LEFT does, so 16 becomes 15.
        app.tap(84, 195);
        assertEquals(15, app.intField("stackSize"));
    }

    @Test
    public void takingTheLastCardClears() throws Exception {
        startGame();
        app.leaveOneCard();
        // With one card left on the field and four in the stock, taking that card clears the game.
        // The one take scores 1, and the four stock cards score 5, 10, 15 and 20, giving 51.
        app.setField("stackSize", 4);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(CLEARED);
        assertEquals("one take + (5 + 10 + 15 + 20) for the stock", 51, app.intField("score"));
        assertEquals("congratulations", Color.rgb(255, 220, 0) & 0xffffff, app.pixel(120, 120));
        // Row 1 of scoreTable gets 51 on top, above the 50 already there. The win count is saved
        // as an int at byte 100 of record "0".
        int[][] scores = (int[][]) app.field("scoreTable");
        assertEquals(51, scores[1][0]);
        assertEquals(50, scores[1][1]);
        assertTrue(scores[0][0] > 9400);
        assertEquals(1, app.intField("wins"));
        DataInputStream saved = SaveStore.openInput("0");
        saved.skipBytes(100);
        assertEquals("the win is saved", 1, saved.readInt());

        // Clearing leads to RANKING with the new score at rank 1. The yellow text blinks, so the
        // area is polled up to 20 times, 60 ms apart, to catch it while lit.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(RANKING);
        assertEquals(1, app.intField("highlightRank"));
        boolean rankingIn = false;
        for (int i = 0; i < 20 && !rankingIn; i++) {
            rankingIn = app.shows(Color.rgb(255, 255, 0), 80, 128, 160, 140);
            Thread.sleep(60);
        }
        assertTrue("ランキングIN! blinks on the new rank", rankingIn);
    }

    @Test
    public void gameMenu() throws Exception {
        startGame();
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(GAME_MENU);
        int firstCard = tableau()[0][0];
        // Center on the first game menu entry returns to play. A game left with nothing taken does
        // not count as a loss.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(PLAYING);
        assertEquals("nothing taken: no loss", 0, app.intField("losses"));

        int bottom = tableau()[4][0];
        app.setField("heldCard", rankBelow(bottom));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(EMPTY, tableau()[4][0]);
        // POUND deals a new game. Because a card was taken, the game given up counts as a loss,
        // and remainingCards is back to 35.
        app.key(KeyEvent.KEYCODE_POUND);
        Thread.sleep(200);
        assertEquals("a card was taken: a loss", 1, app.intField("losses"));
        assertEquals("dealt anew", 35, app.intField("remainingCards"));

        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(GAME_MENU);
        // The second game menu entry returns to the title.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(TITLE);

        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.waitForState(PLAYING);
        app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        app.waitForState(GAME_MENU);
        // Up from the first entry wraps to 終了する, which opens the quit menu over the game menu.
        // Right and then center close it again and leave the state at GAME_MENU.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Thread.sleep(300);
        assertTrue("終了する opens the quit menu", (Boolean) app.field("inQuitMenu"));
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Thread.sleep(300);
        assertFalse((Boolean) app.field("inQuitMenu"));
        assertEquals(GAME_MENU, app.state());
    }

    @Test
    public void numberKeysAndTrackball() throws Exception {
        startGame();
        app.key(KeyEvent.KEYCODE_6);
        assertEquals("6 moves right", 1, app.intField("cursorColumn"));
        app.key(KeyEvent.KEYCODE_4);
        assertEquals("4 moves left", 0, app.intField("cursorColumn"));
        long now = SystemClock.uptimeMillis();
        app.view.onTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1.5F, 0.2F, 0));
        Thread.sleep(250);
        assertEquals("trackball right", 1, app.intField("cursorColumn"));
        int bottom = tableau()[4][1];
        app.setField("heldCard", rankBelow(bottom));
        app.key(KeyEvent.KEYCODE_5);
        assertEquals("5 selects", EMPTY, tableau()[4][1]);
        // MENU turns the stock as SOFT_LEFT does, and BACK during play opens the game menu as
        // SOFT_RIGHT does.
        app.key(KeyEvent.KEYCODE_MENU);
        assertEquals("menu key turns the stock", 15, app.intField("stackSize"));
        app.key(KeyEvent.KEYCODE_BACK);
        app.waitForState(GAME_MENU);
    }

    @Test
    public void stockRules() throws Exception {
        startGame();
        // Five seeded deals are made with POUND. Each must give a stock where no rank appears more
        // than twice and no two neighbours share a rank. The rank is the low four bits, so perRank
        // has room for 0 to 13.
        for (int deal = 0; deal < 5; deal++) {
            // seeded: a stock card that misses its rank 100 times may take any rank
            app.setField("random", new java.util.Random(deal));
            app.key(KeyEvent.KEYCODE_POUND);
            int[] stock = ((int[]) app.field("stockCards")).clone();
            int[] perRank = new int[14];
            for (int i = 0; i < stock.length; i++) {
                perRank[stock[i] & 0xf]++;
                assertTrue("a rank at most twice", perRank[stock[i] & 0xf] <= 2);
                assertTrue("never a rank twice in a row", i == 0 || (stock[i] & 0xf) != (stock[i - 1] & 0xf));
            }
        }
        int[][] tableau = tableau();
        int[] stock = (int[]) app.field("stockCards");
        // Every bottom card becomes rank 5 and the face-up card rank 11, so only a 4 or a 6 from
        // the stock can play on the field.
        java.util.Arrays.fill(tableau[4], 0x15);
        app.setField("heldCard", 0x2b);
        // Index 15 is the top. 0x34 is a 4, which plays on a 5, so it is turned as it is.
        stock[15] = 0x34;
        stock[14] = 0x49;
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals("the top card plays on a 5: it is turned", 0x34, app.intField("heldCard"));
        // After that turn index 14 is the top. 0x18 is an 8, which plays nowhere, so 0x27 under it
        // is turned and the 8 is moved into index 13.
        stock[14] = 0x18;
        stock[13] = 0x27;
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals("the top card plays nowhere: the one under it is turned", 0x27, app.intField("heldCard"));
        assertEquals("swapped under", 0x18, stock[13]);
        // Now index 13 is the top and the face-up card 0x24 is a 4. The top card 0x14 is also a 4,
        // so 0x3c under it is turned instead.
        stock[13] = 0x14;
        stock[12] = 0x3c;
        app.setField("heldCard", 0x24);
        app.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals("the top card has the face-up card's rank: the one under it is turned", 0x3c,
                app.intField("heldCard"));
    }

    @Test
    public void rules() throws Exception {
        app = Launcher.start();
        app.waitForState(TITLE);
        // isSequential compares ranks only. Ranks one apart are sequential in either order, K and
        // A wrap, equal ranks are not, and EMPTY never matches.
        Class<?>[] twoInts = {int.class, int.class};
        assertEquals(true, Launcher.call(null, "isSequential", twoInts, 0x13, 0x24));
        assertEquals(true, Launcher.call(null, "isSequential", twoInts, 0x24, 0x13));
        assertEquals("K and A wrap", true, Launcher.call(null, "isSequential", twoInts, 0x1d, 0x31));
        assertEquals("A and K wrap", true, Launcher.call(null, "isSequential", twoInts, 0x21, 0x4d));
        assertEquals("same rank", false, Launcher.call(null, "isSequential", twoInts, 0x15, 0x25));
        assertEquals(false, Launcher.call(null, "isSequential", twoInts, 0x12, 0x1c));
        assertEquals("taken place", false, Launcher.call(null, "isSequential", twoInts, 0x13, EMPTY));

        // formatTime turns seconds into h:mm:ss, so 3723 s is 1 h, 2 min and 3 s.
        assertEquals("0:00:59", Launcher.call(null, "formatTime", new Class<?>[] {int.class}, 59));
        assertEquals("1:02:03", Launcher.call(null, "formatTime", new Class<?>[] {int.class}, 3723));

        int[][] scores = (int[][]) app.field("scoreTable");
        scores[1] = new int[] {90, 80, 70, 60, 50, 50, 50, 50, 50, 40};
        // insertScore(score, 1) works on row 1. It returns the 1-based rank the score gets, or 0
        // when the score is below the last entry. Here 80 ties the second entry and gets rank 2.
        assertEquals("a tie ranks above", 2, Launcher.call(app.view, "insertScore", twoInts, 80, 1));
        assertEquals("below the table", 0, Launcher.call(app.view, "insertScore", twoInts, 10, 1));
        assertEquals(3, Launcher.call(app.view, "insertScore", twoInts, 75, 1));
        // The table is read back from record "0" as ten ints, after its first 52 bytes.
        DataInputStream saved = SaveStore.openInput("0");
        saved.skipBytes(48 + 4);
        int[] table = new int[10];
        for (int i = 0; i < 10; i++) {
            table[i] = saved.readInt();
        }
        assertArrayEquals("inserted, the last one dropped", new int[] {90, 80, 75, 70, 60, 50, 50, 50, 50, 50},
                table);
    }
}
