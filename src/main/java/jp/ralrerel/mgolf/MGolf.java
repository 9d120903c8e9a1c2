package jp.ralrerel.mgolf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** The app's activity: shows the game's view and hands it the activity's events. */
public class MGolf extends Activity {
    /**
     * Set in onCreate; the most recently created activity is the one kept.
     */
    static MGolf instance;
    // The ad service is not part of this build: a plain stand-in that shows no ads and takes no room.
    static boolean adEnabled;
    static int adWidth;
    static int adHeight;
    private TrampView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        view = new TrampView(this);
        view.setActivity(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        view.computeDiagonalCm(metrics.xdpi, metrics.ydpi, metrics.widthPixels, metrics.heightPixels);
        // The loaded control mode picks the orientation here and the screen layout below.
        int controlMode = view.loadSettings();
        // Mode 1 is landscape, 3 is upside-down portrait, and any other value is portrait.
        switch (controlMode) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
        view.setScreenMode(controlMode, metrics.widthPixels, metrics.heightPixels);
        // Only sleepMode 1 keeps the screen on; nothing here clears the flag again.
        if (view.sleepMode == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(view);
        view.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the sound pauses here; onResume hands control back through resumeGame.
        view.pauseSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.resumeGame();
    }

    /** Ends the app once the game has shown its exit screen. */
    void quit() {
        // finish() is posted to the UI thread, so quit() may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    // Ad service stand-in: there are no ads to show, hide or count.
    void setAdVisible(boolean visible) {
    }

    void onLeaveRanking() {
    }

    void onTick() {
    }
}
