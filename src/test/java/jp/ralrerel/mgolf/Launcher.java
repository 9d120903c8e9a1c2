package jp.ralrerel.mgolf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stubs.GameServer;

/**
 * Starts the app with Robolectric as its host and does the host's part that Robolectric leaves out: registers
 * the tune with the media player (the device's decoder) and creates the view's surface once it is laid out.
 * The app's HTTP requests go to the stand-in for the game's server (stubs/GameServer), started on first use.
 * Run alone, it starts the app, waits for the title screen and writes the screen buffer to target/title.png.
 * The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    // the game's states that the tests wait for
    static final int TITLE = 0;
    static final int COURSES = 2;
    static final int RANKING = 5;
    static final int NET_RANKING = 7;
    static final int REGISTERED = 10;
    static final int HELP = 12;
    static final int PLAYING = 110;
    static final int CLEARED = 150;
    static final int GAME_MENU = 160;
    static final int EXIT_SCREEN = -4;
    static final int CALIBRATION = -10340;
    static final int EMPTY = 255;
    static GameServer server;
    ActivityController<MGolf> controller;
    MGolf activity;
    TrampView view;

    @Test
    public void launch() throws Exception {
        Launcher app = start();
        app.waitForState(TITLE);
        // Gives the title screen time to finish drawing before the buffer is saved.
        Thread.sleep(300);
        app.saveScreen(new File("target/title.png"));
        app.stop();
    }

    /** Builds MGolf as the host does and creates its surface; the game thread then runs by itself. */
    static Launcher start() throws Exception {
        // One server serves every start in this JVM unless a test sets or clears Launcher.server
        // itself.
        if (server == null) {
            server = new GameServer();
            server.proxyThroughThis();
        }
        Launcher app = new Launcher();
        app.controller = Robolectric.buildActivity(MGolf.class);
        app.activity = app.controller.get();
        // Built the same way as SoundPlayer's URI so that Robolectric's media player matches the
        // data source.
        Uri tune = Uri.parse("android.resource://" + app.activity.getPackageName() + "/" + R.raw.main);
        // Without this entry, loading the tune fails. The media is 60000 ms long with no prepare
        // delay, and it is registered before setup() runs onCreate.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.activity, tune),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.controller.setup();
        // Runs the posted main-thread work so the view is attached and focused.
        shadowOf(Looper.getMainLooper()).idle();
        // onCreate makes the game's view the content and gives it focus, so the focused view is
        // that view.
        app.view = (TrampView) app.activity.findViewById(android.R.id.content).getRootView().findFocus();
        // Robolectric creates no surface by itself, and the view's callbacks only see a surface
        // once this runs.
        app.createSurface();
        return app;
    }

    /** Lets the game thread run out, as the app's quit does. */
    void stop() {
        // The thread is not joined, so it may still run briefly after this returns.
        setField("gameThread", null);
    }

    /** Ends this start as the device does and starts the app again; the app's files stay. */
    Launcher restart() throws Exception {
        stop();
        controller.pause().stop().destroy();
        Launcher app = start();
        app.waitForState(TITLE);
        return app;
    }

    void createSurface() {
        // Calls each SurfaceHolder callback's surfaceCreated, as the system does when a surface
        // appears.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((View) view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** A private field of the game's view, read as the game thread left it. */
    Object field(String name) {
        return read(view, name);
    }

    void setField(String name, Object value) {
        try {
            // Looks in TrampView's own fields only, not in its superclasses.
            Field field = TrampView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(view, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object read(Object target, String name) {
        try {
            // Looks at the runtime class's own fields, so inherited fields are not found.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the game's own private methods (static ones with a null target). */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Always looks in TrampView, whatever the target is.
        Method method = TrampView.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    int intField(String name) {
        // Throws if the field is null or is not an int.
        return (Integer) field(name);
    }

    /** A card one rank below the given one (K below A), so that it takes the given card. */
    static int rankBelow(int card) {
        // The rank is the low four bits and the suit the bits above. For example, 0x21 gives 0x2d
        // and 0x35 gives 0x34.
        int rank = card & 0xf;
        return card & 0xf0 | (rank == 1 ? 13 : rank - 1);
    }

    /** Leaves one card on the field, and a face-up card that takes it. */
    void leaveOneCard() {
        int[][] tableau = (int[][]) field("tableau");
        // Keeps the first card of the first row and empties everything else.
        int last = tableau[0][0];
        for (int[] row : tableau) {
            java.util.Arrays.fill(row, EMPTY);
        }
        tableau[0][0] = last;
        setField("remainingCards", 1);
        setField("heldCard", rankBelow(last));
    }

    int state() {
        return (Integer) field("state");
    }

    void waitForState(int expected) throws InterruptedException {
        // Fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (state() != expected) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", waited for " + expected);
            }
            Thread.sleep(20);
        }
        // A further 300 ms so the new state's screen has been drawn.
        Thread.sleep(300);
    }

    /** Presses and releases a key, giving the game thread time to take each. */
    void key(int keyCode) throws InterruptedException {
        view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Thread.sleep(50);
        view.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Thread.sleep(150);
    }

    /** Taps the screen at a point of the game's 240-unit field. */
    void tap(int x, int y) throws InterruptedException {
        press(x, y, 60);
    }

    /** Touches a point of the field, holds the finger there for the given time and lifts it. */
    void press(int x, int y, int holdMillis) throws InterruptedException {
        // Aims half a unit right of and two and a half units below (x, y).
        float[] point = toScreen(x + 0.5F, y + 2.5F);
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time, with no meta state.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        Thread.sleep(holdMillis);
        view.onTouchEvent(MotionEvent.obtain(now, now + holdMillis, MotionEvent.ACTION_UP, point[0], point[1], 0));
        Thread.sleep(150);
    }

    float[] toScreen(float x, float y) {
        float scale = (Float) field("scale");
        // The same mapping as ScreenPainter.setViewport.
        return new float[] {(Integer) field("offsetX") + (x + (Integer) field("shiftX")) * scale,
                (Integer) field("offsetY") + y * scale};
    }

    Bitmap screen() {
        return ((PixelImage) field("bufferImage")).bitmap;
    }

    /** The colour the screen buffer shows at a point of the game's field. */
    int pixel(int x, int y) {
        float[] point = toScreen(x, y);
        // Alpha is dropped so colours compare as RGB, and the cast truncates the point to the
        // pixel it falls in.
        return screen().getPixel((int) point[0], (int) point[1]) & 0xffffff;
    }

    /** Whether the screen buffer shows the colour anywhere in [left, right) x [top, bottom) of the field. */
    boolean shows(int color, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // The expected colour's alpha is dropped too, so Color.rgb values match.
                if (pixel(x, y) == (color & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }

    void saveScreen(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
