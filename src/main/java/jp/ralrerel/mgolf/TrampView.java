/*
 * Runs a single-player patience card game on an Android SurfaceView. A game thread started from
 * surfaceCreated loops in run(), turning key, trackball and touch input into small action codes
 * held as bits in keyState; it dispatches them, together with timer ticks, through dispatchEvent
 * and handleGameEvent into handleAction, which moves an integer state machine that render() then
 * draws onto an off-screen PixelImage through ScreenPainter. Touch points are mapped from surface
 * pixels to a 240-pixel-wide logical field, corrected by a user-taught calibration, and hit-tested
 * against a table of on-screen pad slots and of transient buttons and menus. Scores, news snippets
 * and settings persist through SaveStore in two records, and rankings and news come over HTTP as
 * pipe-separated text. UI-thread callbacks and the game thread share the key, pointer and drawing
 * state, with DrawLock.lock guarding partial redraws.
 */
package jp.ralrerel.mgolf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * The fields hold the game position, menus, pad geometry and input together. UI-thread callbacks
 * (onKeyDown, onTouchEvent, onTrackballEvent and the dialog listeners) write the key, pointer and
 * dialog fields, and run() reads them on the game thread, so changing who writes one of these
 * fields means checking both threads.
 */
final class TrampView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Set from the constructor's context and used to build the EditText of the comment dialog.
     */
    static Context appContext;
    /**
     * Flips on every fifth tick of timer 1 outside play and the in-game menu; the ranking screens
     * draw their flashing lines only while it is true.
     */
    private boolean blinking;
    /**
     * Set when a cleared game's time score or point score beats first place in the matching local
     * table.
     */
    private boolean newRecord;
    /**
     * True when the local first place beats the score last registered online for the chosen
     * course; handleAction recomputes it on every call, and it picks between register and view
     * wording and requests.
     */
    private boolean canRegister;
    /**
     * Local rank to flash on the ranking screen: 1 to 5 are drawn, 0 draws nothing, and -99 marks
     * a ranking opened from the menu rather than after a cleared game.
     */
    private int highlightRank;
    /**
     * Rank the cleared game's score reached in the score table, highlighted once the player moves
     * from the time table to it.
     */
    private int scoreRank;
    /**
     * Music volume step from 0 (off) to 5; setMusic hands the player volume * 20, so 0 to 100.
     */
    private byte volume;
    /**
     * Version byte read from the progress record; run() wipes and rebuilds the record whenever it
     * is not 3.
     */
    private byte saveVersion;
    /**
     * Filled from one ranking server reply in requestRanking, together with the fields below: own
     * rank, latest-100 rank, whether the rank is only a lower bound, player count and the top
     * three scores.
     */
    private int myRank;
    private int recentRank;
    private boolean rankBelow;
    private int playerCount;
    private int firstScore;
    private int secondScore;
    private int thirdScore;
    /**
     * Outcome of the last ranking request: -1 failed, 0 the table was only fetched, 1 the score
     * was registered.
     */
    private int rankingStatus;
    /**
     * Play time in milliseconds, advanced by timer 2 and turned into the time score when the field
     * is cleared.
     */
    private int elapsedTime;
    /**
     * While true, handleAction swallows input for every state handled in its default branch; timer
     * 3 and resumeGame clear it.
     */
    private boolean busy;
    /**
     * Counts timer-1 ticks outside play; render() resets it on loading, and the title menu ignores
     * input until it reaches 2.
     */
    private int frameCount;
    /**
     * Set by handleGameEvent and cleared by handleAction where an input changes nothing; it
     * decides whether render() runs after the event.
     */
    private boolean needsRedraw;
    /**
     * Added to each Random draw before scaling in nextRandomIndex.
     */
    private int randomOffset;
    Random random;
    /**
     * painter and graphics end up as the same ScreenPainter, built in surfaceCreated over
     * bufferImage; both names are used for drawing, so font or colour set through one affects the
     * other.
     */
    private ScreenPainter painter;
    /**
     * Off-screen image the size of the surface; every frame draws into it, and the quit menu
     * copies it to restore the screen afterwards.
     */
    private PixelImage bufferImage;
    /**
     * Host activity, used for quitting, ad visibility, starting browser intents and building
     * dialogs.
     */
    private MGolf activity;
    /**
     * Surface placement of the logical canvas: touches map back with (x - offsetX - shiftX *
     * scale) / scale and (y - offsetY) / scale. shiftX is 100 in landscape and 0 in portrait.
     */
    private int offsetX;
    private int offsetY;
    private int shiftX;
    /**
     * Surface size in pixels after surfaceCreated; before that it holds the size passed to
     * setScreenMode.
     */
    private float screenWidth;
    private float screenHeight;
    private float scale;
    /**
     * Physical diagonal from computeDiagonalCm; above 17 cm loadSettings forces landscape and
     * isRotationLocked never locks.
     */
    private float screenDiagonalCm;
    /**
     * Orientation flags from setScreenMode: mode 1 is landscape, 3 mirrored portrait and 4
     * portrait with the ten-key layout.
     */
    private boolean portrait;
    private boolean portraitFlipped;
    private boolean tenKeyMode;
    /**
     * Set once run() builds the landscape pad; it switches sprites, draw positions and extra hit
     * zones to the landscape set.
     */
    private boolean landscapeLayout;
    /**
     * Origin and size of the landscape direction pad, used by redrawSlot and findTouchedSlot.
     */
    private int padX;
    private int padY;
    private int padWidth;
    private int padHeight;
    /**
     * Trackball moves become taps at most once per 100 ms, measured from lastTrackballMoveTime.
     */
    private long lastTrackballMoveTime;
    private long lastTrackballEventTime;
    /**
     * Bit n is set while action n is held; pressKey and releaseKey keep it and pollKeys reads it,
     * so for example mask 2 is action 1 (select).
     */
    private int keyState;
    /**
     * Card on the discard pile that the next field card must sit one rank away from; 255 means
     * none.
     */
    private int heldCard;
    /**
     * Cards still in the 5x7 field; reaching 0 ends the deal as a clear.
     */
    private int remainingCards;
    /**
     * Cards taken since the last stock turn; each take adds the new count to the score.
     */
    private int comboCount;
    /**
     * Cursor position: column 0 to 6, with row 1 standing for the stock instead of a column.
     */
    private int cursorColumn;
    private int cursorRow;
    /**
     * Cursor cell drawn last time, so drawField can erase its highlight when the cursor moves.
     */
    private int prevColumn;
    private int prevRow;
    /**
     * Cards left in stockCards, 16 at the deal; the top card is stockCards[stackSize - 1].
     */
    private int stackSize;
    /**
     * True right after a clear, so the first select on the ranking screen moves from the time
     * table to the score table instead of leaving.
     */
    private boolean resultPending;
    /**
     * Lifetime totals saved in the progress record; a loss is only counted for a deal where
     * hasMoved is true.
     */
    private int wins;
    private int losses;
    /**
     * True once a card was taken or the stock turned in the current deal, so redealing or leaving
     * an untouched deal costs no loss.
     */
    private boolean hasMoved;
    /**
     * Partial-redraw requests for drawField: only the clock, or only the old and new cursor
     * highlights; with both false it repaints the whole field.
     */
    private boolean timeChanged;
    private boolean cursorMoved;
    /**
     * Chooses the second card-face frame row in drawCardSymbol.
     */
    private boolean cardFrameAlt;
    /**
     * Saved flag; when set, run() starts the title menu on its second entry.
     */
    private boolean hasSavedGame;
    /**
     * Selected row of the in-game menu (state 160).
     */
    private int endMenuIndex;
    /**
     * Wall-clock time of the last timer-2 tick, used to add lateness to elapsedTime.
     */
    private long lastTickTime;
    private ScreenPainter graphics;
    SoundPlayer musicPlayer;
    /**
     * Soft-key labels changed since the last flushLabels, so their slots 5 and 6 need repainting.
     */
    private boolean leftLabelDirty;
    private boolean rightLabelDirty;
    /**
     * Ask the label-update block in run() to repaint setting slots 7 to 10.
     */
    private boolean dirtyButton7;
    private boolean dirtyButton8;
    private boolean dirtyButton9;
    private boolean dirtyButton10;
    /**
     * Decide which hidden slots redrawSlot may cover with the background: the enter slot 4, the
     * digit slots 14 to 23 and the side slots 11 and 12.
     */
    private boolean enterButtonVisible;
    private boolean numberButtonsVisible;
    private boolean sideButtonsVisible;
    /**
     * Widens the left and right pad targets in findTouchedSlot into tall strips beside the pad.
     */
    private boolean wideDpadHitArea;
    /**
     * While true, selectAtPoint ignores touches; ACTION_UP clears it.
     */
    private boolean touchLocked;
    private boolean buttonHeld;
    /**
     * Key codes that, when positive, act as the left and right soft keys ahead of every other
     * mapping in mapKeyCode.
     */
    private int customKeyA;
    private int customKeyB;
    /**
     * Time the ten-key hint was drawn; run() erases it 5 s later.
     */
    private long hintShownAt;
    private boolean hintShown;
    /**
     * Minutes since midnight at the last clock drawing, so the landscape clock redraws once a
     * minute.
     */
    private int lastClockMinute;
    /**
     * Key code of the last key-down; a repeated down of the same code presses nothing until a
     * key-up resets it to -1.
     */
    private int lastKeyCode;
    /**
     * Live state of the back, menu and volume keys; pressing the enter slot while both keys of a
     * pair are held swaps that pair.
     */
    private boolean backKeyDown;
    private boolean menuKeyDown;
    private boolean volumeUpDown;
    private boolean volumeDownDown;
    /**
     * Raw trackball deltas and button state from the latest trackball event.
     */
    private float trackballX;
    private float trackballY;
    private boolean trackballDown;
    /**
     * Passes left during which key presses are dropped; set to 3 when the quit menu or calibration
     * closes so the key that closed them does not act again.
     */
    private int inputCooldown;
    /**
     * Orientation setting: 0 auto, 1 landscape, 2 portrait, 3 mirrored portrait, 4 ten-key; saved
     * in the config record.
     */
    private int controlMode;
    /**
     * Settings cycled from the quit dialog: clockSetting 1 shows the landscape clock, sleepMode 0
     * follows the device setting.
     */
    private int clockSetting;
    /**
     * Launches counted by loadSettings; the news overlay and idle ads start from the third launch.
     */
    private int launchCount;
    /**
     * Day number since the epoch at the previous launch.
     */
    private int lastDay;
    /**
     * Chooses which news pair is shown; it counts up each launch after the third and resets when
     * five or more days passed since lastDay.
     */
    private int dailyIndex;
    /**
     * Highest controlMode the quit dialog cycles to: 4 only when a 12-key keyboard is detected,
     * otherwise 3.
     */
    private int maxControlMode;
    /**
     * State seen on the previous loop pass; a change triggers a painter refresh.
     */
    private int lastState;
    /**
     * Forces fetchNews to ask the server even when the cached month matches.
     */
    private boolean infoRefreshDue;
    /**
     * Set once a hardware direction or gamepad key is seen, or from the keyboard configuration in
     * loadSettings.
     */
    private boolean hasHardKeys;
    /**
     * True while showQuitMenu's blocking loop runs; the setting buttons 7 to 10 only act then.
     */
    private boolean inQuitMenu;
    /**
     * Set by the back key on the title screen; run() opens the quit menu on its next pass.
     */
    private boolean backRequested;
    /**
     * Either one makes run() send a redraw event (type 3) at the end of the pass.
     */
    private boolean redrawRequested;
    private boolean refreshRequested;
    /**
     * Label repaint deferred because a full frame was open on another thread; run() retries it.
     */
    private boolean labelUpdatePending;
    /**
     * Makes run() repaint the enter and soft-key slots; set on resume.
     */
    private boolean buttonRefreshPending;
    /**
     * Raised around the dispatch calls of the key and timer paths in run().
     */
    private boolean inKeyEvent;
    private boolean inTimerEvent;
    /**
     * Swap back with menu, and volume up with volume down; toggled from selectAtPoint.
     */
    private boolean keysSwapped;
    private boolean volumeKeysSwapped;
    /**
     * Sprites loaded in render() and run(); images with a pressed look stack the normal look in
     * the top half and the pressed look in the bottom half.
     */
    PixelImage titleImage;
    private PixelImage label4Image;
    private PixelImage enterImage;
    private PixelImage landBase1Image;
    private PixelImage landBase2Image;
    private PixelImage landUpImage;
    private PixelImage landDownImage;
    private PixelImage landLeftImage;
    private PixelImage landRightImage;
    private PixelImage landLabel2Image;
    private PixelImage landEnterImage;
    /**
     * Number of used entries in the slot arrays.
     */
    private int slotCount;
    /**
     * Menu row under the primary pointer, -1 when none; releasing over it fires a select.
     */
    private int hoveredMenuItem;
    /**
     * Pointer and flag recorded when a direction slot (0 to 3 or diagonal 24 to 27) is pressed;
     * any release clears the flag.
     */
    private int armedPointer;
    private boolean armed;
    /**
     * Once a wide-area hit is found, later hit tests skip the normal slot pass until the pointer
     * lifts.
     */
    private boolean stickyHit;
    /**
     * menuState and buttonState record which state the current menu or button geometry was laid
     * out for, so hit tests ignore geometry left from another screen.
     */
    private int menuState;
    private int menuCount;
    private int menuX;
    /**
     * Whether the primary touch began inside the 240x240 field.
     */
    private boolean touchInField;
    /**
     * Set when a touch-down was already turned into a select tap, so the matching release does
     * nothing more in the field.
     */
    private boolean touchConsumed;
    /**
     * Last primary pointer sample and the velocity estimate that updateVelocity builds from it.
     */
    private int lastTouchX;
    private int lastTouchY;
    private int velocityX;
    private int velocityY;
    /**
     * dragLocked turns off field drags and the tap-anywhere select; scrollLocked turns off field
     * drags but makes any in-field touch a select tap.
     */
    private boolean scrollLocked;
    private boolean dragLocked;
    private long lastTouchTime;
    private PixelImage baseImage;
    private PixelImage upImage;
    private PixelImage downImage;
    private PixelImage leftImage;
    private PixelImage rightImage;
    private PixelImage label2Image;
    PixelImage markImage;
    /**
     * Set from the UI thread by the calibration button of the quit dialog; volatile because
     * showQuitMenu's loop on the game thread polls it.
     */
    private volatile boolean exitRequested;
    /**
     * Calibration progress: calibrationStep counts targets tapped (0 to 9), calibrationReset shows
     * that the offsets were just cleared.
     */
    private boolean calibrationReset;
    private int calibrationStep;
    /**
     * Rectangle of the news box on the title or exit screen; findTouchedSlot reports taps inside
     * it as slot 7.
     */
    private int infoBoxX;
    private int infoBoxY;
    private int infoBoxWidth;
    private int infoBoxHeight;
    private boolean infoBoxActive;
    private boolean hideExitLabel;
    /**
     * Text field of the comment dialog, read by its OK listener.
     */
    EditText commentInput;
    private String commentText;
    /**
     * Set once the keyboard prompt is drawn; the next touch opens the comment dialog.
     */
    private boolean commentRequested;
    /**
     * True while the comment dialog is up; a touch then cancels it as an empty comment.
     */
    boolean commentDialogOpen;
    /**
     * When set, a failed news fetch at start-up shows the offline notice and stops at state -3.
     */
    private boolean showOfflineNotice;
    /**
     * Month of the last successful news fetch as year * 100 + month, and the latest-date value the
     * server reported.
     */
    private int lastInfoDate;
    private int latestInfoDate;
    /**
     * Index of the news text in newsTexts; the following entry holds the link opened on tap.
     */
    private int newsIndex;
    /**
     * Whether drawCardHighlight draws the cursor frame; cleared after a card tap so the highlight
     * disappears.
     */
    private boolean highlightEnabled;
    /**
     * Column and row found by selectCardAt for the current touch, -1 when none.
     */
    private int touchedColumn;
    private int touchedRow;
    /**
     * Menu geometry recorded by setupMenu for findMenuItemAt.
     */
    private int menuY;
    private int menuWidth;
    private int menuItemHeight;
    /**
     * Button id drawn pressed under the primary pointer, -1 when none.
     */
    private int hoveredButton;
    private int buttonCount;
    private int buttonState;
    /**
     * Selects the gray gradient instead of the blue one in drawButton.
     */
    private boolean buttonGrayStyle;
    /**
     * Start of the current idle period on a menu, or of the news overlay display.
     */
    private long idleSince;
    private boolean adVisible;
    private boolean idleOnMenu;
    /**
     * News overlay life cycle: initialised once, visible while drawn, then dismissed after 8 s or
     * a tap and not shown again in this run.
     */
    private boolean infoInitialized;
    private boolean infoVisible;
    private boolean infoDismissed;
    /**
     * State to return to when calibration ends.
     */
    private int restoreState;
    /**
     * Soft-key labels and screen copy saved when the quit menu opens, restored when it closes
     * without quitting.
     */
    private String savedLeftLabel;
    private String savedRightLabel;
    private PixelImage backdropImage;
    PixelImage numberImage;
    PixelImage numberAltImage;
    PixelImage frameImage;
    PixelImage congratsImage;
    PixelImage timeDigitsImage;
    PixelImage scoreLabelImage;
    public int sleepMode;
    /**
     * Selected title menu entry.
     */
    private int menuIndex;
    /**
     * Course shown or requested: 0 is the speed (time) ranking, 1 the score ranking.
     */
    private int courseIndex;
    /**
     * Current answer of the yes/no dialogs and of the quit dialog.
     */
    private boolean yesSelected;
    /**
     * Help page from 1 to 5.
     */
    private int pageIndex;
    /**
     * Last action handled and how many 100 ms ticks it has been held, for auto-repeat.
     */
    private int lastAction;
    private int repeatCount;
    /**
     * Outcome shown in state 10: -1 failed, 0 not sent, 1 registered.
     */
    private int registerResult;
    /**
     * 0 asks to register or view the online ranking, 1 asks whether to leave a comment.
     */
    private int submenuMode;
    /**
     * Set when the comment question is answered yes; the next key release draws the keyboard
     * prompt.
     */
    private boolean commentPending;
    private String commentToPost;
    private int score;
    /**
     * State code: -10340 calibration, -4 exit screen, -3 offline notice, -2 loading, 0 title, 2
     * ranking choice, 5 local ranking, 6 and 7 online ranking, 8 and 10 comment posting, 12 help,
     * 14 yes/no, 110 play, 150 cleared, 160 in-game menu. The initial value matches none of them
     * until run() sets -2.
     */
    private int state = -10341;
    /**
     * Local top ten per course, best first: row 0 stores 10000 minus seconds, row 1 raw scores, so
     * higher is better in both rows.
     */
    private int[][] scoreTable;
    /**
     * Best score already registered online per course.
     */
    private int[] bestScores;
    /**
     * Server-issued player id per course; 0 until set, non-positive when made up locally.
     */
    private int[] playerIds;
    /**
     * How many times each of the 52 cards was dealt in this game; drawRandomCard only deals cards
     * still at 0.
     */
    private int[] cardUsed;
    /**
     * Field as tableau[row][column], 5 rows by 7 columns; 255 marks an empty cell, and the deepest
     * filled row of a column holds its playable card.
     */
    private int[][] tableau;
    /**
     * Stock of 16 card codes; entries at stackSize and above hold 255.
     */
    private int[] stockCards;
    /**
     * In-game menu labels; the menus wrap their index across the array length.
     */
    private String[] endMenuLabels;
    private final String[] mainMenuLabels;
    private final String[] rankingLabels;
    private int sdkVersion;
    /**
     * Game thread; run() loops while it is non-null, so stopGameThread ends the loop by clearing
     * it.
     */
    private Thread gameThread;
    /**
     * Seven countdown timers as active flag, repeat flag, period and remaining milliseconds; slot
     * 1 drives blinking and auto-repeat, slot 2 the game clock and slot 3 the busy period.
     */
    private boolean[] timerActive;
    private boolean[] timerRepeat;
    private int[] timerPeriod;
    private int[] timerRemaining;
    private int lastTrackballDirection;
    /**
     * Edge flags for actions 1 to 25, set by pressKey or releaseKey and consumed at most one of
     * each kind per run() pass.
     */
    private boolean[] keyPressedFlags;
    private boolean[] keyReleasedFlags;
    /**
     * When non-zero, time at which a tapKey press gets released.
     */
    private long[] keyReleaseTimes;
    /**
     * Saved touch corrections for the three grid columns (x) and rows (y), each kept within -16 to
     * 16.
     */
    private int[] calibrationXs;
    private int[] calibrationYs;
    /**
     * Current soft-key labels, compared by setKeyLabel to skip repaints when unchanged.
     */
    private String leftLabel;
    private String rightLabel;
    /**
     * Per-pointer touch state for up to four pointers, indexed by the pointer index of the event.
     */
    private boolean[] pointerDown;
    private boolean[] pointerMoved;
    private boolean[] pointerDragged;
    private boolean[] pointerActive;
    private int[] pressedSlot;
    private int[] pressedKey;
    private int[] pointerX;
    private int[] pointerY;
    private int[] pointerStartX;
    private int[] pointerStartY;
    /**
     * Touch slot table: canvas position, size, id, visibility, pressed look and label for each
     * on-screen pad button.
     */
    private int[] slotX;
    private int[] slotY;
    private int[] slotWidth;
    private int[] slotHeight;
    private int[] slotIds;
    private boolean[] slotVisible;
    private boolean[] slotPressed;
    private String[] slotLabels;
    /**
     * Per-row enable flags of the current menu; setupMenu sets them all.
     */
    private boolean[] menuItemEnabled;
    /**
     * Transient buttons of dialogs and pages, rebuilt by resetButtons and the add methods each
     * time the screen is drawn.
     */
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonIds;
    private int[] buttonFontSize;
    private String[] buttonLabels;
    private String[] buttonSubLabels;
    /**
     * Offsets measured at each of the nine calibration targets.
     */
    private int[] calibrationDx;
    private int[] calibrationDy;
    /**
     * Nine calibration target centres on the 240x240 field, row by row at 40, 120 and 200.
     */
    final int[][] gridCenters;
    /**
     * Twenty strings from the news server, used in pairs: text at an even index, its link at the
     * next.
     */
    private String[] newsTexts;
    private SurfaceHolder surfaceHolder;
    /**
     * Multi-touch adapter, created only on API level 5 and later.
     */
    private MultiTouchHelper touchHelper;

    /**
     * Allocates every fixed table and registers for surface callbacks; images, the painter and the
     * game thread come later, in surfaceCreated and run().
     */
    public TrampView(Context context) {
        super(context);
        scoreTable = new int[2][10];
        bestScores = new int[2];
        playerIds = new int[2];
        cardUsed = new int[52];
        tableau = new int[5][7];
        stockCards = new int[16];
        endMenuLabels = new String[]{"別の問題(#)", "タイトルに戻る", "終了する"};
        mainMenuLabels = new String[]{"ゲーム開始", "成績表示", "遊び方", "サイト"};
        rankingLabels = new String[]{"速さランキング", "スコアランキング"};
        sdkVersion = Build.VERSION.SDK_INT;
        gameThread = null;
        timerActive = new boolean[7];
        timerRepeat = new boolean[7];
        timerPeriod = new int[7];
        timerRemaining = new int[7];
        lastTrackballDirection = 0;
        keyPressedFlags = new boolean[26];
        keyReleasedFlags = new boolean[26];
        keyReleaseTimes = new long[26];
        calibrationXs = new int[3];
        calibrationYs = new int[3];
        leftLabel = "";
        rightLabel = "";
        pointerDown = new boolean[4];
        pointerMoved = new boolean[4];
        pointerDragged = new boolean[4];
        pointerActive = new boolean[4];
        pressedSlot = new int[4];
        pressedKey = new int[4];
        pointerX = new int[4];
        pointerY = new int[4];
        pointerStartX = new int[4];
        pointerStartY = new int[4];
        slotX = new int[28];
        slotY = new int[28];
        slotWidth = new int[28];
        slotHeight = new int[28];
        slotIds = new int[28];
        slotVisible = new boolean[28];
        slotPressed = new boolean[28];
        slotLabels = new String[28];
        menuItemEnabled = new boolean[16];
        buttonX = new int[16];
        buttonY = new int[16];
        buttonWidth = new int[16];
        buttonHeight = new int[16];
        buttonIds = new int[16];
        buttonFontSize = new int[16];
        buttonLabels = new String[16];
        buttonSubLabels = new String[16];
        calibrationDx = new int[9];
        calibrationDy = new int[9];
        gridCenters = new int[][]{{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200},
                {120, 200}, {200, 200}};
        newsTexts = new String[20];
        appContext = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Without the helper, onTouchEvent reads a single pointer straight from the event.
        if (sdkVersion >= 5) {
            touchHelper = new MultiTouchHelper();
        }
    }

    /**
     * Draws the calibration screen into the frame the caller opened. The left soft key reads as
     * reset before any tap and as set after all nine, matching what dispatchEvent does with action
     * 6 at those steps; tapped targets turn solid orange and the rest stay outlined.
     */
    private void drawCalibrationScreen() {
        graphics.setFontSize(12);
        setKeyLabel(1, calibrationStep >= 9 ? "設定" : calibrationStep == 0 ? "初期化" : "");
        setKeyLabel(2, "戻る");
        flushLabels();
        fillRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
        drawCenteredPainter("9つの□の中心を左上から順にタップ。", 12, Color.rgb(255, 255, 255));
        // The reset note takes precedence over the completion hint.
        if (calibrationReset) {
            fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
            drawCenteredPainter("初期化しました。", 160, Color.rgb(255, 255, 255));
        } else if (calibrationStep >= 9) {
            fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
            drawCenteredPainter("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。",
                    152, Color.rgb(255, 255, 255));
        }
        for (int i = 0; i < 9; i++) {
            int x = gridCenters[i][0];
            int y = gridCenters[i][1];
            if (i >= calibrationStep) {
                drawRect(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
            } else {
                fillRect(x - 5, y - 5, 10, 10, Color.rgb(255, 128, 0));
            }
            drawTextColorAt("" + (i + 1), x - 3, y + 8, Color.rgb(255, 255, 255));
        }
    }

    /**
     * Writes the config record as twelve ints (48 bytes) in the order loadSettings reads them; any
     * exception is swallowed, so the previous record may remain.
     */
    private void saveConfig() {
        int i = 0;
        try {
            DataOutputStream stream = SaveStore.openOutput("config", 0);
            stream.writeInt(controlMode);
            stream.writeInt(clockSetting);
            stream.writeInt(sleepMode);
            stream.writeInt(launchCount);
            stream.writeInt(lastDay);
            stream.writeInt(dailyIndex);
            for (; i < 3; i++) {
                stream.writeInt(calibrationXs[i]);
                stream.writeInt(calibrationYs[i]);
            }
            stream.close();
            SaveStore.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the activity to quit and clears gameThread so run() leaves its loop after the current
     * pass.
     */
    private void stopGameThread() {
        activity.quit();
        gameThread = null;
    }

    /**
     * Reads the progress record in the order saveProgress writes it. A failure part-way leaves
     * earlier fields updated and later ones as they were; run() relies on saveVersion to recognise
     * a record that was never written.
     */
    private void loadProgress() {
        DataInputStream stream = null;
        try {
            stream = SaveStore.openInput("0");
            saveVersion = stream.readByte();
            hasSavedGame = stream.readBoolean();
            // Second flag is read and discarded; saveProgress writes false there.
            stream.readBoolean();
            volume = stream.readByte();
            for (int course = 0; course < 2; course++) {
                for (int rank = 0; rank < 10; rank++) {
                    scoreTable[course][rank] = stream.readInt();
                }
                bestScores[course] = stream.readInt();
                playerIds[course] = stream.readInt();
            }
            wins = stream.readInt();
            losses = stream.readInt();
            lastInfoDate = stream.readInt();
            latestInfoDate = stream.readInt();
            for (int i = 0; i < 20; i++) {
                newsTexts[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rewrites the whole progress record from memory, so any field changed only in storage, as
     * insertScore does, must be reloaded first or it is overwritten.
     */
    private void saveProgress() {
        DataOutputStream stream = null;
        try {
            stream = SaveStore.openOutput("0", 0);
            // Version byte 3; run() wipes and rebuilds the record whenever it reads another value,
            // so a layout change has to change this byte as well.
            stream.writeByte(3);
            stream.writeBoolean(hasSavedGame);
            stream.writeBoolean(false);
            stream.writeByte(volume);
            for (int course = 0; course < 2; course++) {
                for (int rank = 0; rank < 10; rank++) {
                    stream.writeInt(scoreTable[course][rank]);
                }
                stream.writeInt(bestScores[course]);
                stream.writeInt(playerIds[course]);
            }
            stream.writeInt(wins);
            stream.writeInt(losses);
            stream.writeInt(lastInfoDate);
            stream.writeInt(latestInfoDate);
            for (int i = 0; i < 20; i++) {
                stream.writeUTF(newsTexts[i]);
            }
            stream.close();
            SaveStore.commit();
        } catch (Exception e) {
            try {
                stream.close();
                SaveStore.commit();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Width of the widest newline-separated line in the current graphics font; e.g. "ab\ncdef"
     * gives the width of "cdef". The font size must be set before calling.
     */
    private int measureMultilineWidth(String text) {
        int start = 0;
        int maxWidth = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            if (newline == -1) {
                break;
            }
            int lineWidth = graphics.stringWidth(text.substring(start, newline));
            if (lineWidth >= maxWidth) {
                maxWidth = lineWidth;
            }
            start = newline + 1;
        }
        int lastWidth = graphics.stringWidth(text.substring(start));
        return lastWidth >= maxWidth ? lastWidth : maxWidth;
    }

    /**
     * Width of the widest label, used to size menu touch areas and hover highlights.
     */
    private int measureLabelWidth(String[] labels) {
        int maxWidth = 0;
        for (int i = 0; i < labels.length; i++) {
            if (maxWidth <= graphics.stringWidth(labels[i])) {
                maxWidth = graphics.stringWidth(labels[i]);
            }
        }
        return maxWidth;
    }

    /**
     * Formats column column of table row as a time or a score through formatScoreValue.
     */
    private String formatScore(int row, int column) {
        return formatScoreValue(row, scoreTable[row][column]);
    }

    /**
     * Replaces every occurrence by recursing on the text after the first match; e.g. ("a-b-c",
     * "-", "+") gives "a+b+c". When the match ends the text no recursion happens.
     */
    private String replaceAll(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index != -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, index) + replacement);
            if (target.length() + index < text.length()) {
                buffer.append(replaceAll(text.substring(index + target.length(), text.length()), target, replacement));
            }
            text = buffer.toString();
        }
        return text;
    }

    /**
     * Applies one action code to the current state. Digit keys are first folded onto direction and
     * soft-key codes; the outer switch handles screens that react even while busy, and its default
     * branch handles title, menus, play and exit. It only changes state and fields;
     * handleGameEvent renders afterwards while needsRedraw stays true.
     */
    private void handleAction(int action) {
        canRegister = bestScores[courseIndex] < scoreTable[courseIndex][0];
        // Digit aliases: 1 is left soft (6), 2 up, 3 right soft (7), 4 left, 5 select, 6 right, 8
        // down, so a phone keypad can play.
        switch (action) {
            case 9:
                action = 6;
                break;
            case 10:
                action = 2;
                break;
            case 11:
                action = 7;
                break;
            case 12:
                action = 4;
                break;
            case 13:
                action = 1;
                break;
            case 14:
                action = 5;
                break;
            case 16:
                action = 3;
                break;
            default:
                break;
        }
        switch (state) {
            // Local ranking screen.
            case 5:
                switch (action) {
                    case 1:
                        // After a clear the speed table shows first; select switches to the score
                        // table with its new rank highlighted instead of leaving.
                        if (resultPending) {
                            resultPending = false;
                            courseIndex = 1;
                            highlightRank = scoreRank;
                            break;
                        }
                        // -99 marks entry from the menu; only a ranking shown after play notifies
                        // the activity on leaving.
                        if (highlightRank != -99) {
                            activity.onLeaveRanking();
                        }
                        highlightRank = 0;
                        state = 0;
                        break;
                    case 6:
                        state = 14;
                        submenuMode = 0;
                        break;
                    case 7:
                        if (highlightRank != -99) {
                            activity.onLeaveRanking();
                        }
                        highlightRank = 0;
                        state = 2;
                        break;
                    default:
                        break;
                }
                break;
            // Online ranking: a registered rank within the top 100 and below playerCount / 100 + 3
            // may add a comment; e.g. 500 players give a limit of 8, so ranks 1 to 7 qualify.
            case 7:
                switch (action) {
                    case 1:
                    case 7:
                        if (rankingStatus == 1 && myRank > 0 && myRank <= 100 && myRank < playerCount / 100 + 3) {
                            state = 14;
                            submenuMode = 1;
                            break;
                        }
                        state = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (action) {
                    case 1:
                    case 7:
                        state = 5;
                        break;
                    default:
                        break;
                }
                break;
            // Help pages wrap between 1 and 5 in both directions.
            case 12:
                switch (action) {
                    case 1:
                    case 5:
                        pageIndex = pageIndex < 5 ? pageIndex + 1 : 1;
                        break;
                    case 4:
                        pageIndex = pageIndex > 1 ? pageIndex - 1 : 5;
                        break;
                    case 7:
                        state = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Yes/no dialog: left and right flip the answer, select acts on it and back returns to
            // the local ranking.
            case 14:
                switch (action) {
                    case 1:
                        switch (submenuMode) {
                            case 0:
                                // Yes on the register/view question starts the network request
                                // that render() runs in state 6.
                                if (yesSelected) {
                                    state = 6;
                                    break;
                                }
                                state = 5;
                                break;
                            case 1:
                                // Yes to commenting moves to state 9 and arms commentPending; the
                                // next key release shows the keyboard prompt.
                                if (yesSelected) {
                                    state = 9;
                                    commentPending = true;
                                    break;
                                }
                                state = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                    case 5:
                        yesSelected = !yesSelected;
                        break;
                    case 7:
                        switch (submenuMode) {
                            case 0:
                                state = 5;
                                break;
                            case 1:
                                state = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                // While busy, input is swallowed and no redraw is made.
                if (busy) {
                    needsRedraw = false;
                    break;
                }
                switch (state) {
                    // Exit screen: select ends the app, left soft opens the link paired with the
                    // news text on screen.
                    case -4:
                        switch (action) {
                            case 1:
                                stopGameThread();
                                break;
                            case 6:
                                openUrl(newsTexts[newsIndex + 1]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -3:
                        stopGameThread();
                        break;
                    case 0:
                        // Title input is ignored until two blink ticks have passed since loading.
                        if (frameCount >= 2) {
                            switch (action) {
                                case 1:
                                    switch (menuIndex) {
                                        case 0: {
                                            setKeyLabel(1, "");
                                            setKeyLabel(2, "");
                                            flushLabels();
                                            // Fade-out: twenty 20-pixel bands grow 4 px per 40 ms
                                            // frame; fade runs 0, 4, ..., 36, ten frames, and
                                            // heights cap at 20, so the last frames are fully
                                            // black.
                                            int fade = 0;
                                            do {
                                                graphics.beginFrame();
                                                for (int y = 0; y < 20; y++) {
                                                    fillRect(0, y * 20, 240, fade < 20 ? fade : 20, Color.rgb(0, 0, 0));
                                                }
                                                graphics.endFrame();
                                                try {
                                                    Thread.sleep(40L);
                                                } catch (Exception ignored) {
                                                }
                                                fade += 4;
                                            } while (fade < 38);
                                            startNewGame();
                                            break;
                                        }
                                        case 1:
                                            state = 2;
                                            break;
                                        case 2:
                                            state = 12;
                                            pageIndex = 1;
                                            break;
                                        case 3:
                                            openUrl("http://games.example/");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    // Up and down wrap through the title entries.
                                    menuIndex = menuIndex <= 0 ? mainMenuLabels.length - 1 : menuIndex - 1;
                                    break;
                                case 3:
                                    menuIndex = menuIndex < mainMenuLabels.length - 1 ? menuIndex + 1 : 0;
                                    break;
                                case 6:
                                    // Volume cycles 0 to 5 and back to 0, and the new value is
                                    // saved at once.
                                    volume = (byte) (volume >= 5 ? 0 : volume + 1);
                                    setMusic(volume > 0);
                                    saveProgress();
                                    break;
                                case 7:
                                    showQuitMenu();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        switch (action) {
                            case 1:
                                // -99 marks that this ranking view came from the menu, not from a
                                // clear.
                                highlightRank = -99;
                                state = 5;
                                resultPending = false;
                                break;
                            case 2:
                                courseIndex = courseIndex <= 0 ? rankingLabels.length - 1 : courseIndex - 1;
                                break;
                            case 3:
                                courseIndex = courseIndex < rankingLabels.length - 1 ? courseIndex + 1 : 0;
                                break;
                            case 7:
                                state = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Play state.
                    case 110:
                        switch (action) {
                            case 1: {
                                // The row just above the first empty cell holds the column's
                                // playable card; an empty column yields row 0, which holds 255, so
                                // isSequential rejects it.
                                int row = findEmptyRow(cursorColumn);
                                if (row > 0) {
                                    row--;
                                }
                                // A card one rank from the held card, with K and A counting as
                                // neighbours, moves onto the pile and scores the grown combo
                                // count, e.g. the third take in a row adds 3.
                                if (isSequential(heldCard, tableau[row][cursorColumn])) {
                                    hasMoved = true;
                                    comboCount++;
                                    score += comboCount;
                                    heldCard = tableau[row][cursorColumn];
                                    tableau[row][cursorColumn] = 255;
                                    remainingCards--;
                                }
                                // Clearing the field ends the deal: bonus for unused stock, both
                                // tables updated and the win saved.
                                if (remainingCards == 0) {
                                    setKeyLabel(1, "");
                                    setKeyLabel(2, "");
                                    flushLabels();
                                    // remaining stock cards add a bonus of 5, 10, 15, ...
                                    for (int i = 0; i < stackSize; i++) {
                                        score += (i + 1) * 5;
                                    }
                                    state = 150;
                                    graphics.beginFrame();
                                    drawField();
                                    graphics.drawImage(congratsImage, 38, 100);
                                    graphics.endFrame();
                                    // Time score is 10000 minus whole seconds, so faster is
                                    // higher; e.g. 125 s gives 9875, shown later as 0:02:05.
                                    int timeScore = 10000 - elapsedTime / 1000;
                                    newRecord = false;
                                    // The record check reads first place before insertScore
                                    // changes anything.
                                    if (timeScore > scoreTable[0][0]) {
                                        newRecord = true;
                                    }
                                    // insertScore writes only to storage; a returned rank of 0
                                    // means the value did not enter the top ten.
                                    highlightRank = insertScore(timeScore, 0);
                                    if (score > scoreTable[1][0]) {
                                        newRecord = true;
                                    }
                                    scoreRank = insertScore(score, 1);
                                    // Reload pulls both updated tables into memory; saveProgress
                                    // rewrites the whole record from memory, so skipping this
                                    // would overwrite the scores just inserted.
                                    loadProgress();
                                    wins++;
                                    hasSavedGame = false;
                                    saveProgress();
                                    // Stops the game clock.
                                    timerActive[2] = false;
                                }
                                break;
                            }
                            case 4:
                            case 5:
                                // The stock cursor row does not move sideways, and nothing is
                                // redrawn.
                                if (cursorRow == 1) {
                                    needsRedraw = false;
                                    break;
                                }
                                // Steps in the chosen direction with wrap until a column that
                                // still has cards is found.
                                do {
                                    switch (action) {
                                        case 4:
                                            cursorColumn = cursorColumn <= 0 ? 6 : cursorColumn - 1;
                                            break;
                                        case 5:
                                            cursorColumn = cursorColumn >= 6 ? 0 : cursorColumn + 1;
                                            break;
                                        default:
                                            break;
                                    }
                                } while (findEmptyRow(cursorColumn) == 0);
                                cursorMoved = true;
                                break;
                            case 6:
                                // Turning the stock resets the combo and replaces the held card;
                                // with an empty stock the action does nothing.
                                if (stackSize > 0) {
                                    hasMoved = true;
                                    int heldRank = heldCard & 0xf;
                                    if (stackSize >= 2) {
                                        // keep the top stock card only if it can be played on the field
                                        boolean playable = false;
                                        // The scan only runs when the top card's rank differs from
                                        // the held one; a same-rank top card counts as unplayable
                                        // and always gets swapped.
                                        if (heldRank != (stockCards[stackSize - 1] & 0xf)) {
                                            int topCard = stockCards[stackSize - 1];
                                            for (int col = 0; col < 7; col++) {
                                                int row = findEmptyRow(col);
                                                if (row <= 0) {
                                                    continue;
                                                }
                                                row--;
                                                if (isSequential(topCard, tableau[row][col])) {
                                                    playable = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // An unplayable top card is swapped with the card below
                                        // it, so the second card is turned instead.
                                        if (!playable) {
                                            int swapCard = stockCards[stackSize - 1];
                                            stockCards[stackSize - 1] = stockCards[stackSize - 2];
                                            stockCards[stackSize - 2] = swapCard;
                                        }
                                    }
                                    heldCard = stockCards[stackSize - 1];
                                    stockCards[stackSize - 1] = 255;
                                    stackSize--;
                                    comboCount = 0;
                                }
                                break;
                            case 7:
                                endMenuIndex = 0;
                                state = 160;
                                break;
                            // Pound or start redeals; a loss is counted only if this deal was
                            // played.
                            case 19:
                                if (hasMoved) {
                                    losses++;
                                    saveProgress();
                                }
                                startNewGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Cleared screen: select opens the local ranking on the speed table with the
                    // new result pending.
                    case 150:
                        switch (action) {
                            case 1:
                                resultPending = true;
                                courseIndex = 0;
                                state = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    // In-game menu: redeal, return to title, or open the quit dialog; the first
                    // two count a loss for a played deal.
                    case 160:
                        switch (action) {
                            case 1:
                                switch (endMenuIndex) {
                                    case 0:
                                        if (hasMoved) {
                                            losses++;
                                            saveProgress();
                                        }
                                        startNewGame();
                                        break;
                                    case 1:
                                        if (hasMoved) {
                                            losses++;
                                            saveProgress();
                                        }
                                        menuIndex = 0;
                                        timerActive[2] = false;
                                        state = 0;
                                        break;
                                    case 2:
                                        showQuitMenu();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                endMenuIndex = endMenuIndex <= 0 ? endMenuLabels.length - 1 : endMenuIndex - 1;
                                break;
                            case 3:
                                endMenuIndex = endMenuIndex < endMenuLabels.length - 1 ? endMenuIndex + 1 : 0;
                                break;
                            // Back resumes play with the play labels; clearing both partial flags
                            // makes the next drawField repaint the whole field over the menu.
                            case 7:
                                setKeyLabel(1, "ﾒｸﾙ");
                                setKeyLabel(2, "ﾒﾆｭｰ");
                                flushLabels();
                                timeChanged = false;
                                cursorMoved = false;
                                state = 110;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * White panel with a black one-pixel border.
     */
    private void drawPanel(int x, int y, int width, int height) {
        fillRect(x, y, width, height, Color.rgb(255, 255, 255));
        drawRect(x, y, width, height, Color.rgb(0, 0, 0));
    }

    private void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Registers or updates a touch slot. In mirrored portrait the x position flips about the
     * 240-wide field and each left/right pair of ids, and the digit labels of the keypad's outer
     * columns, swap so the pad reads correctly; e.g. a 48-wide sprite at x 4 moves to 240 - 52 =
     * 188.
     */
    private void addSlot(int slot, int left, int top, int width, int height, boolean visible, String label) {
        boolean isNew = true;
        // With ads in landscape, setting slots at x 4 or 52 are pushed down.
        int[] offset = slotOffset(slot, left);
        int x = offset[0] + left;
        int y = top + offset[1];
        if (portrait && portraitFlipped) {
            int imageWidth = imageForSlot(slot).getWidth();
            switch (slot) {
                case 2:
                    slot = 3;
                    break;
                case 3:
                    slot = 2;
                    break;
                case 7:
                    slot = 8;
                    break;
                case 8:
                    slot = 7;
                    break;
                case 9:
                    slot = 10;
                    break;
                case 10:
                    slot = 9;
                    break;
                case 11:
                    slot = 12;
                    break;
                case 12:
                    slot = 11;
                    break;
                case 15:
                    slot = 17;
                    label = "3";
                    break;
                case 17:
                    slot = 15;
                    label = "1";
                    break;
                case 18:
                    slot = 20;
                    label = "6";
                    break;
                case 20:
                    slot = 18;
                    label = "4";
                    break;
                case 21:
                    slot = 23;
                    label = "9";
                    break;
                case 23:
                    slot = 21;
                    label = "7";
                    break;
                default:
                    break;
            }
            x = 240 - (x + imageWidth);
            if (landscapeLayout) {
                switch (slot) {
                    case 0:
                    case 1:
                        x += 12;
                        break;
                    default:
                        break;
                }
            }
        }
        // An entry for the final id is overwritten; otherwise the slot is appended and slotCount
        // grows.
        int index = findSlotIndex(slot);
        if (index == -1) {
            index = slotCount;
        } else {
            isNew = false;
        }
        slotX[index] = x;
        slotY[index] = y;
        slotWidth[index] = width;
        slotHeight[index] = height;
        slotIds[index] = slot;
        slotVisible[index] = visible;
        slotLabels[index] = label;
        if (isNew) {
            slotCount++;
        }
    }

    /**
     * Adds an 80x18 setting button at x 120 with id index + 7 and draws it, pressed if the primary
     * pointer is already on it.
     */
    private void addSettingButton(int y, int index, String text) {
        int id = index + 7;
        buttonX[buttonCount] = 120;
        buttonY[buttonCount] = y;
        buttonLabels[buttonCount] = text;
        buttonSubLabels[buttonCount] = null;
        buttonWidth[buttonCount] = 80;
        buttonFontSize[buttonCount] = painter.getFontSize();
        buttonHeight[buttonCount] = 18;
        buttonIds[buttonCount] = id;
        buttonCount++;
        drawButtonById(id, findButtonAt(pointerX[0], pointerY[0], false) == id);
    }

    /**
     * Draws or erases the cursor frame around a card: three nested rectangles starting at 27x31
     * and growing 2 px each, yellow for the cursor and field green to erase. When erasing, the
     * cards underneath are redrawn because the frame overlaps them.
     */
    private void drawCardHighlight(int column, int row, boolean isSelected) {
        int x = cardX(column, row);
        int y = cardY(column, row);
        if (highlightEnabled) {
            int rectX = x - 1;
            int rectY = y - 1;
            int width = 27;
            int height = 31;
            int color = isSelected ? Color.rgb(255, 255, 0) : Color.rgb(0, 187, 59);
            graphics.setColor(color);
            for (int i = 0; i < 3; i++) {
                graphics.drawRect(rectX, rectY, width, height);
                rectX--;
                rectY--;
                width += 2;
                height += 2;
            }
        }
        if (!isSelected) {
            // Row 1 is the stock position, so the stock is redrawn instead of a column.
            if (row == 1) {
                drawStock();
            } else {
                for (int r = 0; r < 5; r++) {
                    drawCard(column, r);
                }
            }
        }
    }

    /**
     * Silently ignores ids with no slot.
     */
    private void setSlotVisible(int slot, boolean visible) {
        int index = findSlotIndex(slot);
        if (index >= 0) {
            slotVisible[index] = visible;
        }
    }

    /**
     * Releases tapKey presses whose time has come; only the lowest expired action is released per
     * call, the others wait for the next poll.
     */
    private void updateKeyTimers(long time) {
        for (int i = 1; i < 26; i++) {
            if (keyReleaseTimes[i] != 0L && keyReleaseTimes[i] <= time) {
                keyReleasedFlags[i] = true;
                keyReleaseTimes[i] = 0L;
                keyState &= ~(1 << i);
                break;
            }
        }
    }

    /**
     * Right-aligns text at x 172.
     */
    private void drawRightAligned(String text, int y) {
        drawMultiline(text, 172 - graphics.stringWidth(text), y);
    }

    /**
     * Draws newline-separated lines with the first baseline at y + size - descent and size + 2 px
     * between lines.
     */
    private void drawMultiline(String text, int x, int y) {
        int drawY = y + (graphics.getFontSize() - graphics.getFontDescent());
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                graphics.drawString(text.substring(start), x, drawY);
                return;
            }
            graphics.drawString(text.substring(start, end), x, drawY);
            start = end + 1;
            drawY += graphics.getFontSize() + 2;
        }
    }

    /**
     * Right-aligns at x 172 using the widest line, then draws with a drop shadow.
     */
    private void drawRightAlignedShadow(String text, int y, int color, int shadowColor) {
        drawShadowText(text, 172 - measureMultilineWidth(text), y, color, shadowColor);
    }

    /**
     * Fills a box as wide as the widest line and one font size tall behind the text.
     */
    private void drawHighlightedText(String text, int x, int y, int textColor, int bgColor) {
        graphics.setColor(bgColor);
        graphics.fillRect(x, y, measureMultilineWidth(text), graphics.getFontSize());
        graphics.setColor(textColor);
        drawMultiline(text, x, y);
    }

    /**
     * Draws a white panel with the wrapped question and yes/no choices, shading the selected one
     * light blue, then rebuilds the button table with ids 0 (yes) and 1 (no) at the same spots.
     * Panel height is (line breaks + 1) * 14 plus 24.
     */
    private void drawYesNoDialog(String text, int y, int width, boolean selectYes) {
        int boxX = (240 - width) / 2;
        int textHeight = (countLines(wrapText(text, width)) + 1) * 14;
        drawPanel(boxX - 8, y - 4, width + 16, textHeight + 24);
        drawWrapped(text, y, Color.rgb(0, 0, 0), width);
        drawHighlightedText("はい", boxX + 50, y + 4 + textHeight, Color.rgb(0, 0, 0),
                selectYes ? Color.rgb(192, 208, 255) : Color.rgb(255, 255, 255));
        drawHighlightedText("いいえ", boxX + width - 100, y + 4 + textHeight, Color.rgb(0, 0, 0),
                selectYes ? Color.rgb(255, 255, 255) : Color.rgb(192, 208, 255));
        resetButtons(false);
        addDialogButton(boxX + 50, y + 4 + textHeight, 0);
        addDialogButton(boxX + width - 100, y + 4 + textHeight, 1);
    }

    /**
     * Draws one button in its own font size, restoring the painter's size afterwards. Selected
     * buttons are solid orange; others get a vertical gradient inside a black border.
     */
    private void drawButton(String label, String subLabel, int x, int y, int width, int height, int fontSize,
            boolean selected) {
        int savedFontSize = painter.getFontSize();
        painter.setFontSize(fontSize);
        int labelWidth = measurePainterWidth(label);
        if (buttonGrayStyle) {
            if (selected) {
                fillRect(x, y, width, height, Color.rgb(255, 128, 0));
            } else {
                fillRect(x, y, width, height, Color.rgb(0, 0, 0));
                int innerW = width - 1;
                int innerH = height - 1;
                // Gray gradient: the divisor runs from 50 to 65, so rows go from 11900 / 50 = 238
                // at the top to 11900 / 65 = 183 at the bottom.
                for (int i = 0; i < innerH; i++) {
                    fillRect(x, y + i, innerW, 1,
                            Color.rgb(11900 / (i * 15 / (innerH - 1) + 50), 11900 / (i * 15 / (innerH - 1) + 50),
                            11900 / (i * 15 / (innerH - 1) + 50)));
                }
            }
        } else if (selected) {
            fillRect(x, y, width, height, Color.rgb(255, 128, 0));
        } else {
            fillRect(x, y, width, height, Color.rgb(0, 0, 0));
            int innerW = width - 1;
            int innerH = height - 1;
            // Blue gradient: the divisor runs from 50 to 85, so rows go from (80, 160, 255) at the
            // top to about (47, 94, 150) at the bottom.
            for (int i = 0; i < innerH; i++) {
                fillRect(x, y + i, innerW, 1,
                        Color.rgb(4000 / (i * 35 / (innerH - 1) + 50), 8000 / (i * 35 / (innerH - 1) + 50),
                        12750 / (i * 35 / (innerH - 1) + 50)));
            }
        }
        // A sub-label puts the main label 8 px from the left edge and the sub-label 8 px from the
        // right; without one the label is centred.
        if (subLabel == null) {
            if (selected) {
                drawColoredText(label, (width - labelWidth) / 2 + x, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedPainterText(label, x + (width - labelWidth) / 2, y + (height - fontSize) / 2,
                        Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            int subWidth = measurePainterWidth(subLabel);
            if (selected) {
                drawColoredText(label, x + 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
                drawColoredText(subLabel, x + width - subWidth - 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedPainterText(label, x + 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255),
                        Color.rgb(0, 0, 0));
                drawOutlinedPainterText(subLabel, x + width - subWidth - 8, y + (height - fontSize) / 2,
                        Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }
        painter.setFontSize(savedFontSize);
    }

    /**
     * Centres a yes/no dialog at y 100, as wide as the widest line.
     */
    private void showConfirm(String text, boolean selectYes) {
        drawYesNoDialog(text, 100, measureMultilineWidth(text), selectYes);
    }

    /**
     * true draws the ten-key hint below the field and stamps the time; false covers it by copying
     * the matching strip of the pad background, base image y 90 going to screen y 330.
     */
    private void showTenKeyHint(boolean hintVisible) {
        if (hintVisible) {
            drawCenteredOutlined("10キー操作してください\n(終了画面で設定変更可能)", 334,
                    Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            hintShownAt = System.currentTimeMillis();
            hintShown = true;
        } else {
            synchronized (DrawLock.lock) {
                painter.beginPartial();
                painter.drawImageRegion(baseImage, -shiftX, 330, 0, 90, 240, 38);
                painter.endPartial();
            }
        }
    }

    /**
     * Draws a popup list at a fixed spot with a blue arrow on the selected row and registers the
     * rows as a 14-px menu for touch; the hovered row is redrawn on orange.
     */
    private void drawPopupMenu(String[] labels, int selectedIndex) {
        int count = labels.length;
        drawPanel(60, 78, 120, count * 14 + 1 + 8);
        setupMenu(80, 85, measureLabelWidth(labels), 14, count);
        for (int i = 0; i < count; i++) {
            if (selectedIndex == i) {
                drawCursorArrow(66, i * 14 + 82 + 8, Color.rgb(0, 0, 255));
            }
            drawColoredText(labels[i], 80, i * 14 + 82 + 3, Color.rgb(0, 0, 0));
            if (hoveredMenuIndex() == i) {
                fillRect(78, i * 14 + 82 + 3 - 1, measureLabelWidth(labels) + 4, graphics.getFontSize() + 2,
                        Color.rgb(255, 128, 0));
                drawColoredText(labels[i], 80, i * 14 + 82 + 3, Color.rgb(0, 0, 0));
            }
        }
    }

    /**
     * Draws an outlined list with the selected item in yellow, registering 16-px rows starting 28
     * px right of startX for touch.
     */
    private void drawMenu(String[] labels, int startX, int startY, int selectedIndex) {
        int count = labels.length;
        setupMenu(startX + 28, startY + 3, measureLabelWidth(labels), 16, count);
        for (int i = 0; i < count; i++) {
            if (selectedIndex == i) {
                drawCursorArrow(startX + 12, i * 16 + startY + 8, Color.rgb(0, 0, 255));
                drawOutlinedText(labels[i], startX + 28, i * 16 + startY + 3, Color.rgb(255, 255, 0),
                        Color.rgb(0, 0, 0));
            } else {
                drawOutlinedText(labels[i], startX + 28, i * 16 + startY + 3, Color.rgb(255, 255, 255),
                        Color.rgb(0, 0, 0));
            }
            if (hoveredMenuIndex() == i) {
                fillRect(startX + 28 - 2, i * 16 + startY + 3 - 1, measureLabelWidth(labels) + 4,
                        graphics.getFontSize() + 2, Color.rgb(255, 128, 0));
                drawColoredText(labels[i], startX + 28, i * 16 + startY + 3, Color.rgb(0, 0, 0));
            }
        }
    }

    /**
     * Inclusive on all four edges; the argument order is left, right, top, bottom.
     */
    private static boolean isPointInRect(int left, int right, int top, int bottom, int x, int y) {
        return left <= x && x <= right && top <= y && y <= bottom;
    }

    /**
     * Clears the dialog flag on the given view and returns false.
     */
    static boolean closeCommentDialog(TrampView view) {
        view.commentDialogOpen = false;
        return false;
    }

    /**
     * Reads until end of stream or until the 20480-byte buffer is full, where a zero-length read
     * ends the loop, and returns a copy trimmed to the bytes read.
     */
    private static byte[] readStreamBytes(InputStream stream) throws IOException {
        byte[] buffer = new byte[20480];
        int total = 0;
        while (true) {
            int read = stream.read(buffer, total, buffer.length - total);
            if (read <= 0) {
                break;
            }
            total += read;
        }
        byte[] result = new byte[total];
        System.arraycopy(buffer, 0, result, 0, total);
        return result;
    }

    /**
     * Returns 0 to bound - 1; dividing by 100 drops the low digits of the Random value before the
     * modulus.
     */
    private int nextRandomIndex(int bound) {
        return Math.abs((random.nextInt() + randomOffset) / 100) % bound;
    }

    /**
     * Right-pointing arrow: five 2-px columns whose heights shrink 10, 8, 6, 4, 2 around y.
     */
    private void drawCursorArrow(int x, int y, int color) {
        fillRect(x, y - 5, 2, 10, color);
        fillRect(x + 2, y - 4, 2, 8, color);
        fillRect(x + 4, y - 3, 2, 6, color);
        fillRect(x + 6, y - 2, 2, 4, color);
        fillRect(x + 8, y - 1, 2, 2, color);
    }

    /**
     * Dark gray gradient panel drawn through painter, from 3200 / 50 = 64 at the top to 3200 / 85
     * = 37 at the bottom.
     */
    private void drawDarkPanel(int x, int y, int width, int height) {
        fillRectOnPainter(x, y, width, height, Color.rgb(0, 0, 0));
        int innerW = width - 1;
        int innerH = height - 1;
        for (int step = 0; step < innerH; step++) {
            fillRectOnPainter(x, y + step, innerW, 1,
                    Color.rgb(3200 / (step * 35 / (innerH - 1) + 50), 3200 / (step * 35 / (innerH - 1) + 50),
                    3200 / (step * 35 / (innerH - 1) + 50)));
        }
    }

    private void drawRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Only direction slots (0 to 3 and diagonals 24 to 27) arm; any release disarms.
     */
    private void armPendingAction(int slot, int pointer, boolean selected) {
        if (selected) {
            switch (slot) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 24:
                case 25:
                case 26:
                case 27:
                    armed = true;
                    armedPointer = pointer;
                    break;
                default:
                    break;
            }
        } else {
            armed = false;
        }
    }

    /**
     * Changes soft-key label 1 or 2 only when the text differs, marking it dirty for flushLabels;
     * a non-empty label shows and relabels its slot (5 or 6), an empty one hides it.
     */
    private void setKeyLabel(int index, String newLabel) {
        switch (index) {
            case 1:
                if (!leftLabel.equals(newLabel)) {
                    leftLabel = newLabel;
                    leftLabelDirty = true;
                    if (findSlotIndex(5) >= 0) {
                        if (!newLabel.equals("")) {
                            setSlotVisible(5, true);
                            setSlotLabel(5, newLabel);
                            break;
                        }
                        setSlotVisible(5, false);
                    }
                }
                break;
            case 2:
                if (!rightLabel.equals(newLabel)) {
                    rightLabel = newLabel;
                    rightLabelDirty = true;
                    if (findSlotIndex(6) >= 0) {
                        if (!newLabel.equals("")) {
                            setSlotVisible(6, true);
                            setSlotLabel(6, newLabel);
                            break;
                        }
                        setSlotVisible(6, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Repaints one slot. A visible slot draws the top (normal) or bottom (pressed) half of its
     * sprite and centres its label, on two lines when the label holds a newline; landscape
     * direction sprites use fixed offsets from the pad origin. A hidden slot is covered with the
     * background image, unless its group's visibility flag is off.
     */
    private void redrawSlot(int slot, boolean selected) {
        int index = findSlotIndex(slot);
        if (index >= 0) {
            if (slotVisible[index]) {
                String text = slotLabels[index];
                // Slot positions are canvas coordinates; subtracting shiftX gives the painter's
                // field coordinates.
                int x = slotX[index] - shiftX;
                int y = slotY[index];
                int w = slotWidth[index];
                int h = slotHeight[index];
                int textW = measurePainterWidth(text);
                PixelImage img = imageForSlot(slot);
                if (landscapeLayout) {
                    switch (slot) {
                        case 0:
                            y = padY + 4;
                            x = padX + 14 - shiftX;
                            break;
                        case 1:
                            y = padY + 51;
                            x = padX + 14 - shiftX;
                            break;
                        case 2:
                            y = padY + 13;
                            x = padX + 4 - shiftX;
                            break;
                        case 3:
                            y = padY + 13;
                            x = padX + 51 - shiftX;
                            break;
                        default:
                            break;
                    }
                }
                painter.drawImageRegion(img, x, y, 0, selected ? img.getHeight() / 2 : 0, img.getWidth(),
                        img.getHeight() / 2);
                int textY = y + 1;
                if (text.indexOf("\n") >= 0) {
                    int lineBreak = text.indexOf("\n");
                    String line1 = text.substring(0, lineBreak);
                    String line2 = text.substring(lineBreak + 1);
                    drawOutlinedPainterText(line1, x + (w - textW) / 2, (h - 25) / 2 + textY - 1,
                            Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                    drawOutlinedPainterText(line2, x + (w - textW) / 2, textY + (h - 25) / 2 + 12,
                            Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                } else {
                    drawOutlinedPainterText(text, x + (w - textW) / 2, textY + (h - 12) / 2 - 2,
                            Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                }
                slotPressed[index] = selected;
            } else if ((slot != 4 || enterButtonVisible) && (14 > slot || slot > 23 || numberButtonsVisible)
                    && (11 > slot || slot > 12 || sideButtonsVisible)) {
                int x = slotX[index] - 1;
                int y = slotY[index] - 1;
                int w = slotWidth[index] + 2;
                int h = slotHeight[index] + 2;
                // The portrait pad background starts at screen y 240, hence the source y - 240;
                // landscape backgrounds are split at canvas x 240 between two images.
                if (portrait) {
                    painter.drawImageRegion(baseImage, x - shiftX, y, x, y - 240, w, h);
                } else if (x >= 240) {
                    painter.drawImageRegion(landBase2Image, x - shiftX, y, x - shiftX - 240, y, w, h);
                } else {
                    painter.drawImageRegion(landBase1Image, x - shiftX, y, x, y, w, h);
                }
                slotPressed[index] = false;
            }
        }
    }

    /**
     * Centres a panel with the wrapped message at y 100 and one OK button (id 2) below it, which a
     * release turns into a select.
     */
    private void showMessageDialog(String text) {
        int textW = measureMultilineWidth(text);
        int x = (240 - textW) / 2;
        int textH = (countLines(wrapText(text, textW)) + 1) * 14;
        drawPanel(x - 8, 96, textW + 16, textH + 24);
        drawWrapped(text, 100, Color.rgb(0, 0, 0), textW);
        int btnY = textH + 104;
        int textColor = Color.rgb(0, 0, 0);
        int bgColor = Color.rgb(192, 208, 255);
        drawHighlightedText("了解", (240 - measureMultilineWidth("了解")) / 2, btnY, textColor, bgColor);
        resetButtons(false);
        buttonY[buttonCount] = btnY - 4;
        buttonLabels[buttonCount] = "了解";
        buttonSubLabels[buttonCount] = null;
        buttonWidth[buttonCount] = painter.stringWidth("了解") + 8;
        buttonFontSize[buttonCount] = painter.getFontSize();
        buttonHeight[buttonCount] = buttonFontSize[buttonCount] + 4;
        buttonX[buttonCount] = (240 - buttonWidth[buttonCount]) / 2;
        buttonIds[buttonCount] = 2;
        buttonCount++;
        drawButtonById(2, findButtonAt(pointerX[0], pointerY[0], false) == 2);
    }

    /**
     * Centres text horizontally on the 240-pixel field.
     */
    private void drawCentered(String text, int y) {
        drawMultiline(text, (240 - measureMultilineWidth(text)) / 2, y);
    }

    private void drawCenteredColor(String text, int y, int color) {
        drawColoredText(text, (240 - measureMultilineWidth(text)) / 2, y, color);
    }

    private void drawColoredText(String text, int x, int y, int color) {
        graphics.setColor(color);
        drawMultiline(text, x, y);
    }

    /**
     * Four one-pixel offset copies in bgColor form an outline around the text.
     */
    private void drawOutlinedText(String text, int x, int y, int color, int bgColor) {
        drawColoredText(text, x, y + 1, bgColor);
        drawColoredText(text, x + 1, y, bgColor);
        drawColoredText(text, x, y - 1, bgColor);
        drawColoredText(text, x - 1, y, bgColor);
        drawColoredText(text, x, y, color);
    }

    /**
     * Landscape only: covers the 60x14 clock area at the top right with the background and, when
     * refresh is set, draws the time as H:MM with a space-padded hour, e.g. " 9:05".
     */
    private void drawClock(boolean refresh) {
        if (!portrait) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String timeStr = (hour < 10 ? " " + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute);
            synchronized (DrawLock.lock) {
                painter.beginPartial();
                painter.drawImageRegion(landBase2Image, 240, 0, 0, 0, 60, 14);
                if (refresh) {
                    drawOutlinedPainterText(timeStr, 255, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                }
                painter.endPartial();
            }
        }
    }

    /**
     * Registers value for course index + 1, or with value -1 only fetches the table. Fields 1 to 8
     * of the pipe-separated reply fill the rank fields; the id in field 7 is kept only on OK, and
     * a missing id becomes a random non-positive one. The news check runs first, without a
     * progress screen.
     */
    private boolean requestRanking(int value, int index) {
        int course = index + 1;
        String url = "http://games.example/app/MGolf/rankingreg.php?app=MGolf_" + course + "&score="
                + generateRankingToken(value) + "&id=" + playerIds[course - 1];
        String versioned = url + "&ver=1";
        // -1 adds the get-only flag so nothing is registered.
        String request = value == -1 ? versioned + "&getonly=on" : versioned;
        fetchNews(false);
        // splitPipes pads the reply, so indexes up to 8 exist even for a short answer.
        String[] parts = splitPipes(fetchText(request));
        myRank = parseLeadingInt(parts[1]);
        rankBelow = parseLeadingInt(parts[2]) == 1;
        playerCount = parseLeadingInt(parts[3]);
        firstScore = parseLeadingInt(parts[4]);
        secondScore = parseLeadingInt(parts[5]);
        thirdScore = parseLeadingInt(parts[6]);
        if (parts[0].equals("OK")) {
            playerIds[course - 1] = parseLeadingInt(parts[7]);
        }
        recentRank = parseLeadingInt(parts[8]);
        if (playerIds[course - 1] == 0) {
            playerIds[course - 1] = -nextRandomIndex(1073741823);
        }
        return parts[0].equals("OK");
    }

    /**
     * Finds the button under a point, only while the button table belongs to the current state and
     * the primary pointer is down. The exact test pads 4 px sideways and 2 px below; loose then
     * also tries 12 px sideways, 4 above and 6 below.
     */
    private int findButtonAt(int x, int y, boolean loose) {
        if (state == buttonState && pointerDown[0]) {
            for (int i = 0; i < buttonCount; i++) {
                if (buttonX[i] - 4 <= x && x <= buttonX[i] + buttonWidth[i] + 4 && buttonY[i] <= y
                        && y <= buttonY[i] + buttonHeight[i] + 2) {
                    return buttonIds[i];
                }
            }
            if (loose) {
                for (int i = 0; i < buttonCount; i++) {
                    if (buttonX[i] - 12 <= x && x <= buttonX[i] + buttonWidth[i] + 12 && buttonY[i] - 4 <= y
                            && y <= buttonY[i] + buttonHeight[i] + 6) {
                        return buttonIds[i];
                    }
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Counts newline characters, one less than the line count; callers add 1.
     */
    private static int countLines(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Formats seconds as H:MM:SS, e.g. 3725 gives "1:02:05".
     */
    private static String formatTime(int seconds) {
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return seconds / 3600 + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (secs < 10 ? "0" : "") + secs;
    }

    /**
     * Breaks text into lines no wider than maxWidth in the graphics font, keeping explicit
     * newlines that fit, and returns the joined lines. Japanese punctuation is kept from starting
     * a line and short digit runs are not split.
     */
    private String wrapText(String text, int maxWidth) {
        int lineStart = 0;
        String result = "";
        int pos = 0;
        while (pos < text.length()) {
            // A space at the start of a line is dropped.
            if (text.charAt(lineStart) == ' ') {
                lineStart++;
                pos++;
            }
            int newlineIdx = text.indexOf('\n', lineStart);
            // If the text up to the next explicit newline fits, that segment becomes one line;
            // otherwise the line grows one character at a time while it fits.
            if (newlineIdx != -1 && graphics.stringWidth(text.substring(lineStart, newlineIdx)) <= maxWidth) {
                pos = newlineIdx;
            } else {
                for (; pos < text.length() && graphics.stringWidth(text.substring(lineStart, pos + 1)) <= maxWidth;
                        pos++) {
                }
                newlineIdx = -1;
            }
            if (pos < text.length()) {
                char ch = text.charAt(pos);
                switch (ch) {
                    // Ideographic comma, full stop and halfwidth sound marks stay on the current
                    // line even past the limit.
                    case '\u3001':
                    case '\u3002':
                    case '\uff9e':
                    case '\uff9f':
                        pos++;
                        break;
                    default:
                        // do not split a number across lines
                        if (Character.isDigit(ch)) {
                            // Backs up over at most five digits; e.g. with the break at the '3' of
                            // "abc 1234", pos ends at the '1', so "1234" moves to the next line.
                            int maxDigits = 5;
                            while (true) {
                                pos--;
                                char prev = text.charAt(pos);
                                if (maxDigits == 0 || !Character.isDigit(prev)) {
                                    break;
                                }
                                maxDigits--;
                            }
                            pos++;
                        }
                        break;
                }
            }
            result = result + text.substring(lineStart, pos);
            // An explicit newline ended this line, so it is skipped.
            if (newlineIdx != -1) {
                lineStart = pos + 1;
                pos++;
            } else {
                lineStart = pos;
            }
            // Lines are joined with one newline while text remains, except when the character
            // after pos is already a newline.
            if (pos < text.length() && (pos + 1 == text.length() || text.charAt(pos + 1) != '\n')) {
                result = result + "\n";
            }
        }
        return result;
    }

    /**
     * Handles one event: type 0 key press, type 1 key release, type 2 timer tick whose data is the
     * timer slot, type 3 redraw request; render() runs when the path leaves needsRedraw true.
     */
    private void handleGameEvent(int type, int data) {
        needsRedraw = false;
        switch (type) {
            case 0:
                needsRedraw = true;
                repeatCount = 0;
                lastAction = data;
                handleAction(data);
                break;
            case 1:
                // A release after answering yes to commenting draws the keyboard prompt; the touch
                // that follows opens the dialog in onTouchEvent.
                if (commentPending) {
                    commentPending = false;
                    painter.beginFrame();
                    painter.setFontSize(12);
                    drawDarkPanel(60, 100, 120, 40);
                    drawOutlinedPainterText("スクリーンタッチで\nキーボード表示", 66, 108,
                            Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                    painter.endFrame();
                    commentText = "";
                    commentRequested = true;
                }
                break;
            case 2:
                switch (data) {
                    // Timer 1, every 100 ms: auto-repeat during play and the in-game menu,
                    // blinking elsewhere.
                    case 1: {
                        boolean allowRepeat;
                        switch (state) {
                            case 110:
                            case 160:
                                allowRepeat = true;
                                break;
                            default:
                                allowRepeat = false;
                                break;
                        }
                        if (allowRepeat) {
                            switch (lastAction) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 10:
                                case 12:
                                case 13:
                                case 14:
                                case 16:
                                    // The held action repeats on the 3rd tick and on every tick
                                    // from the 5th, about 300 ms and then from 500 ms every 100
                                    // ms; releasing it resets the count.
                                    if ((pollKeys() & 1 << lastAction) != 0) {
                                        repeatCount++;
                                        if (repeatCount != 3 && repeatCount < 5) {
                                            break;
                                        }
                                        handleAction(lastAction);
                                        needsRedraw = true;
                                        break;
                                    }
                                    repeatCount = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Blink toggles every fifth tick, half a second.
                        if (frameCount++ % 5 == 0) {
                            blinking = !blinking;
                            switch (state) {
                                case 5:
                                case 7:
                                    needsRedraw = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Timer 2, every second: adds 1000 ms, or the full gap when the tick came
                        // late; e.g. a tick 1150 ms after the last adds 1150.
                        elapsedTime += 1000;
                        long now = System.currentTimeMillis();
                        long diff = now - lastTickTime - 1000L;
                        if (diff > 0L) {
                            elapsedTime = (int) (diff + elapsedTime);
                        }
                        lastTickTime = now;
                        timeChanged = true;
                        needsRedraw = true;
                        break;
                    }
                    // Timer 3's tick stops it and ends the busy period.
                    case 3:
                        timerActive[3] = false;
                        busy = false;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                needsRedraw = true;
                break;
            default:
                break;
        }
        if (needsRedraw) {
            render();
            redrawRequested = false;
        }
    }

    /**
     * Draws a 26x30 card at (x, y). Codes with bit 8 set, like the 256 used for stock piles, draw
     * frame row 60; 255 draws nothing; other faces draw a frame, the rank digit from row (rank -
     * 1) * 15 of a digit strip (suits 1 and 2 use numberImage, others numberAltImage) and the suit
     * mark from row (suit - 1) * 15.
     */
    private void drawCardSymbol(int x, int y, int card) {
        int rank = card & 0xf;
        int suit = (card & 0xf0) >> 4;
        if ((card & 0x100) != 0) {
            graphics.drawImageRegion(frameImage, x, y, 0, 60, 26, 30);
        } else {
            switch (card) {
                case 80:
                    graphics.drawImageRegion(frameImage, x, y, 0, 120, 26, 30);
                    break;
                case 112:
                    graphics.drawImageRegion(frameImage, x, y, 0, 90, 26, 30);
                    break;
                case 255:
                case 256:
                    break;
                default:
                    graphics.drawImageRegion(frameImage, x, y, 0, (cardFrameAlt ? 1 : 0) * 30, 26, 30);
                    switch (card & 0xf0) {
                        case 16:
                        case 32:
                            graphics.drawImageRegion(numberImage, x + 2, y + 2, 0, (rank - 1) * 15, 10, 15);
                            break;
                        default:
                            graphics.drawImageRegion(numberAltImage, x + 2, y + 2, 0, (rank - 1) * 15, 10, 15);
                            break;
                    }
                    graphics.drawImageRegion(markImage, x + 13, y + 2, 0, (suit - 1) * 15, 11, 15);
                    break;
            }
        }
    }

    /**
     * Records menu geometry for the current state and enables all rows; findMenuItemAt maps a
     * touch to row (y - menuY) / itemHeight.
     */
    private void setupMenu(int x, int y, int width, int itemHeight, int count) {
        menuState = state;
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuItemHeight = itemHeight;
        menuCount = count;
        for (int i = 0; i < count; i++) {
            menuItemEnabled[i] = true;
        }
    }

    private void setKeyLabelNow(int slot, String newLabel) {
        setKeyLabel(slot, newLabel);
        flushLabels();
    }

    /**
     * Diagonal slots light two direction slots: 24 up and left, 25 up and right, 26 down and left,
     * 27 down and right.
     */
    private void redrawSlotGroup(int slot, boolean selected) {
        switch (slot) {
            case 24:
                redrawSlot(0, selected);
                redrawSlot(2, selected);
                break;
            case 25:
                redrawSlot(0, selected);
                redrawSlot(3, selected);
                break;
            case 26:
                redrawSlot(1, selected);
                redrawSlot(2, selected);
                break;
            case 27:
                redrawSlot(1, selected);
                redrawSlot(3, selected);
                break;
            default:
                redrawSlot(slot, selected);
                break;
        }
    }

    /**
     * Like drawMultiline but on painter with a fixed 16-px line pitch.
     */
    private void drawTextLines(String text, int x, int y) {
        int drawY = y + (painter.getFontSize() - painter.getFontDescent());
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                painter.drawString(text.substring(start), x, drawY);
                return;
            }
            painter.drawString(text.substring(start, end), x, drawY);
            start = end + 1;
            drawY += 16;
        }
    }

    private void drawCenteredShadow(String text, int y, int color, int shadowColor) {
        drawShadowText(text, (240 - measureMultilineWidth(text)) / 2, y, color, shadowColor);
    }

    /**
     * Draws a copy one pixel down and right in shadowColor under the text.
     */
    private void drawShadowText(String text, int x, int y, int color, int shadowColor) {
        drawColoredText(text, x + 1, y + 1, shadowColor);
        drawColoredText(text, x, y, color);
    }

    /**
     * Clears the menu and button tables and ties the new button table to the current state;
     * screens call it before adding buttons.
     */
    private void resetButtons(boolean grayStyle) {
        menuCount = 0;
        menuState = -1;
        buttonCount = 0;
        buttonState = state;
        buttonGrayStyle = grayStyle;
    }

    /**
     * Same as measureMultilineWidth but measured with painter's font.
     */
    private int measurePainterWidth(String text) {
        int start = 0;
        int maxWidth = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            if (newline == -1) {
                break;
            }
            int lineWidth = painter.stringWidth(text.substring(start, newline));
            if (lineWidth >= maxWidth) {
                maxWidth = lineWidth;
            }
            start = newline + 1;
        }
        int lastWidth = painter.stringWidth(text.substring(start));
        return lastWidth >= maxWidth ? lastWidth : maxWidth;
    }

    /**
     * Encodes a score for the ranking request: random factor 1 to 9, offset 10 to 99 and two
     * filler digits; product (2 * score + offset) * factor; the digit sum mod 10 goes in front and
     * the sum / 10 at the end. E.g. score 50, factor 3, offset 20, head 4, tail 7: product 360,
     * token "43360207", digit sum 25, result "5DY43360207XU2".
     */
    private static String generateRankingToken(int score) {
        int sum = 0;
        Random rand = new Random();
        int factor = Math.abs(rand.nextInt() / 10 % 9);
        int offset = Math.abs(rand.nextInt() / 10 % 90);
        int head = Math.abs(rand.nextInt() / 10 % 10);
        int tail = Math.abs(rand.nextInt() / 10 % 10);
        factor++;
        offset += 10;
        int product = (score * 2 + offset) * factor;
        String token = "" + head + factor + product + offset + tail;
        for (int i = 0; i < token.length(); i++) {
            sum += token.charAt(i) - '0';
        }
        return sum % 10 + "DY" + token + "XU" + sum / 10;
    }

    /**
     * Pads with leading spaces to width; e.g. (7, 3) gives "  7". Longer values are returned as
     * they are.
     */
    private static String padLeft(int value, int width) {
        String result = "" + value;
        for (int padding = width - result.length(); padding > 0; padding--) {
            result = " " + result;
        }
        return result;
    }

    /**
     * Handles a pointer move. In portrait x is clamped to 0 to 239. During play a drag from inside
     * the field moves the cursor; otherwise pressed slots, hovered menu rows and buttons follow
     * the finger, releasing what it leaves.
     */
    private void setPointerPosition(int px, int py, int source) {
        int clampedX = 239;
        if (portrait) {
            if (px < 239) {
                clampedX = px;
            }
            if (clampedX <= 0) {
                clampedX = 0;
            }
        } else {
            clampedX = px;
        }
        pointerX[source] = clampedX;
        pointerY[source] = py;
        // 12 px in either axis from the touch-down point counts as a drag.
        if (Math.abs(pointerStartX[source] - pointerX[source]) > 12
                || Math.abs(pointerStartY[source] - pointerY[source]) > 12) {
            pointerDragged[source] = true;
        }
        if (source == 0) {
            updateVelocity();
        }
        // A field drag in play selects cards under the finger and returns, unless this pointer
        // holds a pad slot.
        if (!scrollLocked && !dragLocked && source == 0) {
            int x = pointerX[source];
            int y = pointerY[source];
            boolean inField = touchInField;
            boolean intercepted;
            if (inField) {
                switch (state) {
                    case 110:
                        if (pointerDragged[0]) {
                            selectCardAt(x, y, inField);
                            highlightEnabled = true;
                        }
                        intercepted = true;
                        break;
                    default:
                        intercepted = false;
                        break;
                }
            } else {
                intercepted = false;
            }
            if (intercepted && pressedSlot[source] == -1) {
                return;
            }
        }
        pointerMoved[source] = true;
        int x = pointerX[source];
        int y = pointerY[source];
        if (pointerDown[source]) {
            int slot = pickSlot(x, y, source);
            if (slot != -1) {
                // Sliding onto a different slot releases the old slot's actions before pressing
                // the new one.
                if (slot != pressedSlot[source]) {
                    if (pressedSlot[source] != -1) {
                        painter.beginPartial();
                        redrawSlotGroup(pressedSlot[source], false);
                        painter.endPartial();
                        releaseComboKey(pressedSlot[source]);
                        releaseKey(pressedKey[source]);
                    }
                    selectAtPoint(x, y, source);
                }
            } else if (pressedSlot[source] != -1) {
                painter.beginPartial();
                redrawSlotGroup(pressedSlot[source], false);
                painter.endPartial();
                releaseComboKey(pressedSlot[source]);
                releaseKey(pressedKey[source]);
                pressedSlot[source] = -1;
            }
            if (source == 0) {
                int menuItem = findMenuItemAt(x, y);
                if (menuItem != -1) {
                    if (menuItem != hoveredMenuItem) {
                        selectAtPoint(x, y, 0);
                    }
                } else if (hoveredMenuItem != -1) {
                    redrawRequested = true;
                    hoveredMenuItem = -1;
                }
                int buttonHit = findButtonAt(x, y, true);
                if (buttonHit != -1) {
                    if (buttonHit != hoveredButton) {
                        if (hoveredButton != -1) {
                            painter.beginPartial();
                            drawButtonById(hoveredButton, false);
                            painter.endPartial();
                        }
                        selectAtPoint(x, y, 0);
                    }
                } else if (hoveredButton != -1) {
                    painter.beginPartial();
                    drawButtonById(hoveredButton, false);
                    painter.endPartial();
                    hoveredButton = -1;
                }
            }
        }
    }

    private void fillRectOnPainter(int x, int y, int width, int height, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, width, height);
    }

    private void setSlotLabel(int slot, String newLabel) {
        int index = findSlotIndex(slot);
        if (index >= 0) {
            slotLabels[index] = newLabel;
        }
    }

    /**
     * Linear search for the button id; an unknown id is only logged.
     */
    private void drawButtonById(int id, boolean selected) {
        int entry = 0;
        while (true) {
            if (entry >= buttonCount) {
                entry = -1;
                break;
            }
            if (buttonIds[entry] == id) {
                break;
            }
            entry++;
        }
        if (entry == -1) {
            Log.i("MyTrace", "id = " + id + " buttonCount = " + buttonCount);
        } else {
            drawButton(buttonLabels[entry], buttonSubLabels[entry], buttonX[entry], buttonY[entry],
                    buttonWidth[entry], buttonHeight[entry], buttonFontSize[entry], selected);
        }
    }

    /**
     * Draws time or score with the digit sprite, 13 px per glyph at y 2: digit d from source x d *
     * 13, '-' from 130 and ':' from 143.
     */
    private void drawDigits(String text, int x) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ':') {
                graphics.drawImageRegion(timeDigitsImage, x, 2, 143, 0, 12, 13);
                x += 13;
            } else if (text.charAt(i) == '-') {
                graphics.drawImageRegion(timeDigitsImage, x, 2, 130, 0, 12, 13);
                x += 13;
            } else {
                graphics.drawImageRegion(timeDigitsImage, x, 2, (text.charAt(i) - '0') * 13, 0, 12, 13);
                x += 13;
            }
        }
    }

    private void drawCenteredPainter(String text, int y, int color) {
        painter.setColor(color);
        drawTextLines(text, (240 - measurePainterWidth(text)) / 2, y);
    }

    /**
     * Centres a width-wide column and draws text wrapped to it.
     */
    private void drawWrapped(String text, int y, int color, int width) {
        int x = (240 - width) / 2;
        graphics.setColor(color);
        drawMultiline(wrapText(text, width), x, y);
    }

    /**
     * Four one-pixel offset copies in bgColor outline the text drawn through painter.
     */
    private void drawOutlinedPainterText(String text, int x, int y, int color, int bgColor) {
        drawTextColorAt(text, x, y + 1, bgColor);
        drawTextColorAt(text, x + 1, y, bgColor);
        drawTextColorAt(text, x, y - 1, bgColor);
        drawTextColorAt(text, x - 1, y, bgColor);
        drawTextColorAt(text, x, y, color);
    }

    /**
     * Plays at volume * 20 when enabled and volume is above 0; otherwise stops.
     */
    private void setMusic(boolean enable) {
        if (volume > 0) {
            if (enable) {
                musicPlayer.setVolume(volume * 20);
                musicPlayer.play();
            } else {
                musicPlayer.stop();
            }
        } else {
            musicPlayer.stop();
        }
    }

    /**
     * Hit-tests the field during play. A first pass uses each column's playable card box (26x34);
     * if none hits, a second pass widens it 6 px sideways and accepts y from 12 to 50 below the
     * card top. A hit moves the cursor. In play it returns true even without a hit, so the touch
     * is claimed by the field.
     */
    private boolean selectCardAt(int x, int y, boolean start) {
        boolean selected = false;
        if (start) {
            touchedColumn = -1;
            touchedRow = -1;
            switch (state) {
                case 110: {
                    for (int i = 0; i < 7; i++) {
                        int cx = cardX(i, 0);
                        int cy = cardY(i, 0);
                        if (cx <= x && x <= cx + 26 && cy <= y && y <= cy + 30 + 4 && tableau[0][i] != 255) {
                            touchedColumn = i;
                            touchedRow = 0;
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        for (int i = 0; i < 7; i++) {
                            int cx = cardX(i, 0);
                            int cy = cardY(i, 0);
                            if (cx - 6 <= x && x <= cx + 26 + 6 && cy <= y - 12 && y <= cy + 30 + 20
                                    && tableau[0][i] != 255) {
                                touchedColumn = i;
                                touchedRow = 0;
                                selected = true;
                                break;
                            }
                        }
                    }
                    if (selected) {
                        cursorColumn = touchedColumn;
                        cursorRow = touchedRow;
                        cursorMoved = true;
                        redrawRequested = true;
                    }
                    selected = true;
                    break;
                }
                default:
                    break;
            }
        }
        return selected;
    }

    /**
     * First empty row of a column, or 5 when full; the playable card is at the returned row minus
     * one.
     */
    private int findEmptyRow(int column) {
        for (int row = 0; row < 5; row++) {
            if (tableau[row][column] == 255) {
                return row;
            }
        }
        return 5;
    }

    /**
     * Row 1 is the stock, whose top pile shifts 1 px left per five cards; e.g. 16 cards are 4
     * piles and give x 69. Columns are 30 px apart from x 18.
     */
    private int cardX(int column, int row) {
        return row == 1 ? 72 - ((stackSize + 4) / 5 - 1) : column * 30 + 18;
    }

    /**
     * Starts a press at a point: picks a slot, shows it pressed and presses its action (diagonals
     * press two), then, for the primary pointer, selects the menu row or button under it.
     */
    private void selectAtPoint(int x, int y, int source) {
        if (!touchLocked) {
            pressedSlot[source] = -1;
            hoveredMenuItem = -1;
            hoveredButton = -1;
            // Slot ids map to actions: 0 to 3 are up, down, left, right (2 to 5), 4 select (1), 5
            // and 6 soft keys (6 and 7), 7 to 12 extras (20 to 25), 14 to 23 digits (8 to 17).
            if ((pressedSlot[source] = pickSlot(x, y, source)) != -1) {
                armPendingAction(pressedSlot[source], source, true);
                buttonHeld = true;
                painter.beginPartial();
                redrawSlotGroup(pressedSlot[source], true);
                painter.endPartial();
                switch (pressedSlot[source]) {
                    case 0:
                        pressedKey[source] = 2;
                        break;
                    case 1:
                        pressedKey[source] = 3;
                        break;
                    case 2:
                        pressedKey[source] = 4;
                        break;
                    case 3:
                        pressedKey[source] = 5;
                        break;
                    case 4:
                        pressedKey[source] = 1;
                        // Holding back and menu while pressing the enter slot swaps those keys;
                        // the same goes for the two volume keys.
                        if (backKeyDown && menuKeyDown) {
                            keysSwapped = !keysSwapped;
                        }
                        if (volumeUpDown && volumeDownDown) {
                            volumeKeysSwapped = !volumeKeysSwapped;
                        }
                        break;
                    case 5:
                        pressedKey[source] = 6;
                        break;
                    case 6:
                        pressedKey[source] = 7;
                        break;
                    case 7:
                        pressedKey[source] = 20;
                        break;
                    case 8:
                        pressedKey[source] = 21;
                        break;
                    case 9:
                        pressedKey[source] = 22;
                        break;
                    case 10:
                        pressedKey[source] = 23;
                        break;
                    case 11:
                        pressedKey[source] = 24;
                        break;
                    case 12:
                        pressedKey[source] = 25;
                        break;
                    case 14:
                        pressedKey[source] = 8;
                        break;
                    case 15:
                        pressedKey[source] = 9;
                        break;
                    case 16:
                        pressedKey[source] = 10;
                        break;
                    case 17:
                        pressedKey[source] = 11;
                        break;
                    case 18:
                        pressedKey[source] = 12;
                        break;
                    case 19:
                        pressedKey[source] = 13;
                        break;
                    case 20:
                        pressedKey[source] = 14;
                        break;
                    case 21:
                        pressedKey[source] = 15;
                        break;
                    case 22:
                        pressedKey[source] = 16;
                        break;
                    case 23:
                        pressedKey[source] = 17;
                        break;
                    case 24:
                        pressKey(4);
                        pressedKey[source] = 2;
                        break;
                    case 25:
                        pressKey(5);
                        pressedKey[source] = 2;
                        break;
                    case 26:
                        pressKey(4);
                        pressedKey[source] = 3;
                        break;
                    case 27:
                        pressKey(5);
                        pressedKey[source] = 3;
                        break;
                    default:
                        break;
                }
                pressKey(pressedKey[source]);
            }
            if (source == 0) {
                // Touching a menu row also moves that menu's selection at once.
                if ((hoveredMenuItem = findMenuItemAt(x, y)) != -1) {
                    int item = hoveredMenuItem;
                    switch (state) {
                        case 0:
                            menuIndex = item;
                            break;
                        case 2:
                            courseIndex = item;
                            break;
                        case 160:
                            endMenuIndex = item;
                            break;
                        default:
                            break;
                    }
                    redrawRequested = true;
                }
                if ((hoveredButton = findButtonAt(x, y, true)) != -1) {
                    painter.beginPartial();
                    drawButtonById(hoveredButton, true);
                    painter.endPartial();
                }
            }
        }
    }

    /**
     * Opens a link in the browser after rewriting host prefixes, where URLs naming either netbest
     * script skip the first rewrite; the bare site root also gets the device model, device and
     * product appended. Empty strings are ignored.
     */
    private void openUrl(String url) {
        if (url.length() > 0) {
            String target = replaceAll(url.indexOf("netbest.php") < 0 && url.indexOf("netbest2.php") < 0
                    ? replaceAll(url, "//games.example/", "//android.games.example/") : url,
                    "//pt.games.example/", "//android.games.example/app/");
            if (target.equals("http://android.games.example/")) {
                target += "?app=MGolf&bmodel=" + Build.MODEL + "&bdevice=" + Build.DEVICE + "&bproduct="
                        + Build.PRODUCT;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
        }
    }

    private void drawTextColorAt(String text, int x, int y, int color) {
        painter.setColor(color);
        drawTextLines(text, x, y);
    }

    /**
     * Refreshes newsTexts from the server when needed and reports whether current news is
     * available. It skips the request when the month matches the last fetch, or, for the call that
     * shows progress, when the month is before the server's latest date, unless a refresh is due.
     * On OK it stores twenty strings, the month and the latest date, and saves.
     */
    private boolean fetchNews(boolean showProgress) {
        boolean fetched = false;
        Calendar calendar = Calendar.getInstance();
        // Month key is year * 100 + month, with month 1 to 12.
        int year = calendar.get(Calendar.YEAR) * 100;
        int date = calendar.get(Calendar.MONTH) + year + 1;
        if (date == lastInfoDate && !infoRefreshDue) {
            fetched = true;
        } else if (date < latestInfoDate && latestInfoDate != 0 && showProgress && !infoRefreshDue) {
            fetched = true;
        } else {
            if (showProgress) {
                graphics.setFontSize(12);
                fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                drawCenteredColor("サイト更新情報取得(通信)中...", 110, Color.rgb(255, 255, 255));
                graphics.endFrame();
            }
            String[] parts = splitPipes(fetchText(
                    "http://android.games.example/common/getinfo.php?last=" + lastInfoDate + "&app=MGolf&type=2"));
            if (parts[0].equals("OK")) {
                for (int i = 0; i < 20; i++) {
                    newsTexts[i] = parts[i + 2];
                }
                lastInfoDate = date;
                latestInfoDate = parseLeadingInt(parts[1]);
                saveProgress();
                fetched = true;
            }
        }
        return fetched;
    }

    /**
     * Card code from deck index: suit index / 13 + 1 in bits 4 to 7 and rank index % 13 + 1 in the
     * low nibble; e.g. 0 gives 0x11 and 51 gives 0x4D.
     */
    private static int cardCodeOf(int index) {
        return index / 13 + 1 << 4 | index % 13 + 1;
    }

    /**
     * Row 1 is the stock top, 2 px higher per five cards; otherwise the y of the column's playable
     * card, 22 px per row from 32, e.g. a full column gives 4 * 22 + 32 = 120.
     */
    private int cardY(int column, int row) {
        return row == 1 ? 180 - ((stackSize + 4) / 5 - 1) * 2
                : (findEmptyRow(column) - 1 > 0 ? findEmptyRow(column) - 1 : 0) * 22 + 32;
    }

    /**
     * Slots are only hit while this pointer is down.
     */
    private int pickSlot(int x, int y, int source) {
        return pointerDown[source] ? findTouchedSlot(x, y, source) : -1;
    }

    /**
     * Percent-encodes every byte of the default-charset bytes in lowercase hex, letters included;
     * e.g. "A" becomes "%41".
     */
    private static String urlEncode(String text) {
        byte[] bytes = text.getBytes();
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i];
            if (value < 0) {
                value += 256;
            }
            if (value >= 16) {
                result = result + "%" + Integer.toHexString(value);
            } else {
                result = result + "%0" + Integer.toHexString(value);
            }
        }
        return result;
    }

    /**
     * Draws the current state into one frame. Several cases change state and fall through: -2
     * loads resources then falls into the title (0), 6 makes the online request then falls into
     * its display (7), and 8 posts the comment then falls into the result dialog (10).
     */
    private void render() {
        graphics.beginFrame();
        graphics.setFontSize(12);
        switch (state) {
            case -2:
                fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                // A failed news fetch at start shows the offline notice and parks at state -3,
                // where any key quits.
                if (!fetchNews(true) && showOfflineNotice) {
                    fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                    drawColoredText("通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。",
                            15, 76, Color.rgb(255, 255, 255));
                    state = -3;
                    break;
                }
                fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                drawCenteredColor(portrait ? "縦向き起動中..." : "横向き起動中...", 110, Color.rgb(255, 255, 255));
                frameCount = 0;
                graphics.endFrame();
                graphics.beginFrame();
                try {
                    titleImage = ImageLoader.load("Title.gif").image;
                    markImage = ImageLoader.load("TrampMark.gif").image;
                    numberImage = ImageLoader.load("TrampNumber.gif").image;
                    frameImage = ImageLoader.load("TrampFrame.gif").image;
                    congratsImage = ImageLoader.load("Congra.gif").image;
                    timeDigitsImage = ImageLoader.load("Time.gif").image;
                    scoreLabelImage = ImageLoader.load("Score.gif").image;
                    // Reads the raw digit image file into a 2512-byte buffer to build a recoloured
                    // copy from it.
                    InputStream stream = SaveStore.openResource("TrampNumber.gif");
                    byte[] bytes = new byte[2512];
                    stream.read(bytes);
                    stream.close();
                    // recolor the first palette entry for the second number set
                    bytes[13] = -1;
                    bytes[14] = 0;
                    bytes[15] = 0;
                    numberAltImage = ImageLoader.load(bytes).image;
                    MusicResource musicResource = new MusicResource();
                    musicResource.resourceId = ResourceLookup.getResourceId("Main.mld");
                    musicPlayer = SoundPlayer.getInstance();
                    musicPlayer.load(musicResource);
                    musicPlayer.prepare();
                    setMusic(true);
                } catch (Exception ignored) {
                }
                // Starts the 100 ms tick that drives blinking, auto-repeat and the title input
                // guard.
                startTimer(1);
                state = 0;
            // Also reached by fall-through from the loading case.
            case 0:
                setKeyLabel(1, "♪" + volume);
                setKeyLabel(2, "終了");
                flushLabels();
                graphics.setFontSize(12);
                graphics.drawImage(titleImage, 0, 0);
                drawMenu(mainMenuLabels, 110, 124, menuIndex);
                drawCenteredColor("(c)Example Soft Ver.1.2", 224, Color.rgb(0, 0, 0));
                drawInfoOverlay();
                break;
            case 2:
                setKeyLabel(1, "");
                setKeyLabel(2, "戻る");
                flushLabels();
                graphics.drawImage(titleImage, 0, 0);
                drawMenu(rankingLabels, 90, 138, courseIndex);
                break;
            case 5:
                if (canRegister) {
                    setKeyLabelNow(1, "登録");
                } else {
                    setKeyLabelNow(1, "表示");
                }
                setKeyLabelNow(2, "戻る");
                drawRankingScreen();
                break;
            case 6:
                showConnecting();
                // Assumes failure until a request succeeds; the blink timer stays off during the
                // blocking request.
                rankingStatus = -1;
                timerActive[1] = false;
                // Registering also stores the local best as the registered one; otherwise only the
                // table is fetched.
                if (canRegister) {
                    if (requestRanking(scoreTable[courseIndex][0], courseIndex)) {
                        bestScores[courseIndex] = scoreTable[courseIndex][0];
                        saveProgress();
                        rankingStatus = 1;
                    }
                } else if (requestRanking(-1, courseIndex)) {
                    rankingStatus = 0;
                }
                startTimer(1);
                state = 7;
            case 7:
                setKeyLabel(1, "");
                setKeyLabel(2, "戻る");
                flushLabels();
                drawRankingScreen();
                break;
            case 8: {
                setKeyLabel(1, "");
                setKeyLabel(2, "");
                flushLabels();
                showConnecting();
                int value = scoreTable[courseIndex][0];
                // The comment is cut to 20 characters before encoding.
                String trimmed = commentToPost.length() > 20 ? commentToPost.substring(0, 20) : commentToPost;
                int course = courseIndex + 1;
                String submitUrl = "http://games.example/app/MGolf/rankingreg.php?app=MGolf_" + course + "&score="
                        + generateRankingToken(value) + "&id=" + playerIds[course - 1] + "&comment="
                        + urlEncode(trimmed);
                // Result is 1 when the first reply field is OK, else -1.
                registerResult = splitPipes(fetchText(submitUrl + "&ver=1"))[0].equals("OK") ? 1 : -1;
                state = 10;
            }
            // Reached by fall-through after posting, or directly when the comment was empty.
            case 10:
                setKeyLabel(1, "");
                setKeyLabel(2, "");
                flushLabels();
                switch (registerResult) {
                    case -1:
                        showMessageDialog("登録できませんでした");
                        break;
                    case 0:
                        showMessageDialog("登録しませんでした");
                        break;
                    case 1:
                        showMessageDialog("登録しました");
                        break;
                    default:
                        break;
                }
                break;
            case 12: {
                setKeyLabel(1, "");
                setKeyLabel(2, "戻る");
                flushLabels();
                clearBackground();
                graphics.setFontSize(12);
                // Gray page-arrow buttons: left arrow (id 3) at x 20 and right arrow (id 4) at x
                // 200, released as left and right actions.
                resetButtons(true);
                addPageArrow(40, 0);
                addPageArrow(200, 1);
                drawCenteredShadow("遊び方" + pageIndex + "/5", 12, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                String help = "";
                switch (pageIndex) {
                    case 1:
                        help = "■ゲームの目的\n"
                                + "最初に35枚並べられた場札を札を全てなくすことが目的です。\n\n"
                                + "■取り去り条件\n"
                                + "手前側に1枚めくられたカード(台札)の数字に連続数字(K ⇔ A も連続と見なす)となるカード(マークは関係なし)は、場札から取り去ることが可能です。\n\n"
                                + "取り去ると、台札の1番上に重ねられ、次はそのカードの数字に対して、つなげていきます。\n\n";
                        break;
                    case 2:
                        help = "■山札をめくる\n"
                                + "取り去ることが出来なくなった場合、山札をタッチまたはメクルキーで、山札(最初16枚)から1枚めくって、新しい台札にすることが可能です。\n\n";
                        break;
                    case 3:
                        help = "■成績について\n"
                                + "このゲームでは、同時に2つの記録がつきます。スコアランキングを狙って、時間を気にせずゆっくり遊ぶと言うことも可能です。\n\n"
                                + "●速さランキング\n"
                                + "クリアするまでにかかった時間の成績です。\n\n"
                                + "●スコアランキング\n"
                                + "クリアするまでのスコアの成績です。スコアは次ページにあるように計算されます。\n\n";
                        break;
                    case 4:
                        help = "●場札取り去り点数\n"
                                + "場札を山札から台札に補充することなく連続で取り去った場合、それぞれの取り去り回数分。\n\n"
                                + "例) 6回連続で取り去った場合\n\u3000\u30001+2+3+4+5+6 = 21点\n\n"
                                + "●山札残り点数\n"
                                + "クリア時に余った山札の枚数までの、自然数の合計×5の値。\n\n"
                                + "例) 4枚山札が余った場合\n\u3000\u3000(1+2+3+4)x5 = 50点\n\n";
                        break;
                    case 5:
                        help = "■勝率について\n"
                                + "クリアのコツをつかみ初期配布を上手く選べば、著しく不利なカード配置は出ないようにしているため、成功率2割以上は可能です。\n\n"
                                + "カードを配布後、何もカードを取り去らずに、再度カードを配布しなおした場合、その回は負けにカウントされません(初期配布が悪いのでやり直しはOK)。\n\n";
                        break;
                    default:
                        break;
                }
                // Help text wraps to 216 px.
                drawWrapped(help, 36, Color.rgb(255, 255, 255), 216);
                break;
            }
            case 14:
                setKeyLabel(1, "");
                setKeyLabel(2, "戻る");
                flushLabels();
                switch (submenuMode) {
                    case 0:
                        if (canRegister) {
                            showConfirm("ランキングに登録(通信)しますか？", yesSelected);
                            break;
                        }
                        showConfirm("ランキングを表示(通信)しますか？", yesSelected);
                        break;
                    case 1:
                        drawYesNoDialog("上位なのでコメント残せます。コメント残しますか？\n(20文字以内 絵文字不可)",
                                86, 220, yesSelected);
                        break;
                    default:
                        break;
                }
                break;
            default:
                switch (state) {
                    case 110:
                        drawField();
                        break;
                    case 160:
                        setKeyLabel(1, "ﾒｸﾙ");
                        setKeyLabel(2, "戻る");
                        flushLabels();
                        drawPopupMenu(endMenuLabels, endMenuIndex);
                        break;
                    default:
                        break;
                }
                break;
        }
        graphics.endFrame();
    }

    private void drawCenteredOutlined(String text, int y, int color, int bgColor) {
        drawOutlinedPainterText(text, (240 - measurePainterWidth(text)) / 2, y, color, bgColor);
    }

    /**
     * Deals an unused card, preferring the given rank: up to 100 draws of another rank are
     * rejected before any unused card is accepted; -1 accepts any rank.
     */
    private int drawRandomCard(int rank) {
        int tries = 0;
        int cardIdx;
        boolean retry;
        do {
            cardIdx = nextRandomIndex(52);
            int card = cardCodeOf(cardIdx);
            if (rank != -1 && (card & 0xf) != rank) {
                retry = tries < 100;
                tries++;
            } else {
                retry = false;
            }
        } while (cardUsed[cardIdx] > 0 || retry);
        cardUsed[cardIdx]++;
        return cardCodeOf(cardIdx);
    }

    /**
     * Finds the slot under a touch, in priority order: news box, wide direction strips, normal
     * boxes with small margins, enlarged areas for a few slots, then landscape pad extras; -1 on a
     * miss.
     */
    private int findTouchedSlot(int px, int py, int source) {
        int result;
        if (infoBoxActive && isPointInRect(infoBoxX, infoBoxX + infoBoxWidth, infoBoxY, infoBoxY + infoBoxHeight, px,
                py)) {
            // The news box reports slot 7, which presses action 20; on the exit screen remapKey
            // turns that into left soft, opening the news link.
            result = 7;
        } else {
            // Touch x is in field coordinates; slots are stored in canvas coordinates offset by
            // shiftX.
            int x = px + shiftX;
            if (wideDpadHitArea) {
                if (isPointInRect(padX, padX + 47, padY - 20, padY - 20 + 134, x, py) && slotVisible[2]) {
                    return 2;
                }
                if (isPointInRect(padX + 47, padX + 96, padY - 20, padY - 20 + 134, x, py) && slotVisible[3]) {
                    return 3;
                }
            }
            // The normal pass is skipped after a wide-area hit, so a held enlarged slot keeps
            // precedence.
            if (!stickyHit) {
                for (int i = 0; i < slotCount; i++) {
                    int bottomMargin = 8;
                    int id = slotIds[i];
                    if (id == 0) {
                        bottomMargin = -2;
                    }
                    int topMargin = id == 1 ? -2 : 0;
                    int bottomExtra = !portrait && 14 <= id && id <= 23 ? 2 : bottomMargin;
                    // Landscape extends boxes 24 px to the right when x is past 200, and slot 11
                    // by 8 px.
                    int rightExtra = !portrait ? 200 < x ? 24 : id == 11 ? 8 : 0 : 0;
                    if (isPointInRect(slotX[i], rightExtra + (slotX[i] + slotWidth[i]), topMargin + slotY[i],
                            bottomExtra + (slotY[i] + slotHeight[i]), x, py) && slotVisible[i]) {
                        return slotIds[i];
                    }
                }
            }
            for (int i = 0; i < slotCount; i++) {
                int id = slotIds[i];
                boolean wideArea = false;
                switch (id) {
                    case 4:
                        wideArea = !portrait;
                        break;
                    case 5:
                    case 6:
                        wideArea = false;
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        wideArea = !portrait && slotY[i] >= 88;
                        break;
                    case 11:
                    case 12:
                        wideArea = true;
                        break;
                    default:
                        break;
                }
                // Enlarged areas only count for a fresh touch or for the slot this pointer already
                // holds.
                if (wideArea && (!pointerMoved[source] || pointerDown[source] && id == pressedSlot[source])) {
                    int left = slotX[i];
                    int right = slotX[i] + slotWidth[i];
                    int top = slotY[i];
                    int bottom = slotY[i] + slotHeight[i];
                    // Portrait grows the box 32 px on every side; landscape uses fixed strips at
                    // the left or right edge of the canvas.
                    if (portrait) {
                        left -= 32;
                        right += 32;
                        top -= 32;
                        bottom += 32;
                    } else if (left < 200) {
                        left = -32;
                        right = 100;
                        top -= 16;
                        bottom += 32;
                    } else {
                        top -= 16;
                        bottom += 32;
                        left = 340;
                        right = 432;
                    }
                    if (isPointInRect(left, right, top, bottom, x, py) && slotVisible[i]) {
                        stickyHit = true;
                        return slotIds[i];
                    }
                }
            }
            // Landscape pad: thin edge zones first, then wider zones around up and down, then the
            // right part of the pad as right.
            if (landscapeLayout) {
                if (isPointInRect(slotX[2] - 4, slotX[2] + 20, slotY[2] - 8, slotY[2] + slotHeight[2] + 8, x, py)
                        && slotVisible[2]) {
                    return 2;
                }
                if (isPointInRect(slotX[3] + slotWidth[3] - 20, slotX[3] + slotWidth[3] + 4, slotY[3] - 8,
                        slotY[3] + slotHeight[3] + 8, x, py) && slotVisible[3]) {
                    return 3;
                }
                if (isPointInRect(slotX[0] - 8, slotX[0] + slotWidth[0] + 8, slotY[0], slotY[0] + 20, x, py)
                        && slotVisible[0]) {
                    return 0;
                }
                if (isPointInRect(slotX[1] - 8, slotX[1] + slotWidth[1] + 8, slotY[1] + slotHeight[1] - 20,
                        slotY[1] + slotHeight[1], x, py) && slotVisible[1]) {
                    return 1;
                }
                int upTop = portrait ? 240 : slotY[0] - 26;
                if (isPointInRect(slotX[0] - 24, slotX[0] + slotWidth[0] + 24, upTop, slotY[0] + 26, x, py)
                        && slotVisible[0]) {
                    return 0;
                }
                if (isPointInRect(slotX[1] - 24, slotX[1] + slotWidth[1] + 24, slotY[1] + slotHeight[1] - 26,
                        slotY[1] + slotHeight[1] + 32, x, py) && slotVisible[1]) {
                    return 1;
                }
                if (isPointInRect(padX + 40, padX + 96, padY - 20, padY - 20 + 134, x, py) && slotVisible[3]) {
                    return 3;
                }
            }
            result = -1;
        }
        return result;
    }

    /**
     * Draws the local top five for courseIndex and, in state 7, the online top three with own
     * position; highlights appear only while blinking is true.
     */
    private void drawRankingScreen() {
        clearBackground();
        drawCenteredShadow("ベスト５(" + rankingLabels[courseIndex] + ")", 16, Color.rgb(255, 255, 255),
                Color.rgb(0, 0, 0));
        drawMultiline("1位", 68, 40);
        drawRightAligned(formatScore(courseIndex, 0), 40);
        drawMultiline("2位", 68, 56);
        drawRightAligned(formatScore(courseIndex, 1), 56);
        drawMultiline("3位", 68, 72);
        drawRightAligned(formatScore(courseIndex, 2), 72);
        drawMultiline("4位", 68, 88);
        drawRightAligned(formatScore(courseIndex, 3), 88);
        drawMultiline("5位", 68, 104);
        drawRightAligned(formatScore(courseIndex, 4), 104);
        switch (state) {
            case 5:
                if (blinking) {
                    if (canRegister) {
                        drawCenteredShadow("ネットランキング登録可能", 146, Color.rgb(255, 255, 255),
                                Color.rgb(170, 170, 170));
                    } else {
                        drawCenteredShadow("ネットランキング見れます", 146, Color.rgb(255, 255, 255),
                                Color.rgb(170, 170, 170));
                    }
                    // Only local ranks 1 to 5 are on screen, 16 px apart from y 40.
                    int row = highlightRank - 1;
                    if (highlightRank > 0 && highlightRank <= 5) {
                        drawShadowText(highlightRank + "位", 68, row * 16 + 40, Color.rgb(255, 255, 0),
                                Color.rgb(0, 0, 0));
                        drawRightAlignedShadow(formatScore(courseIndex, row), row * 16 + 40, Color.rgb(255, 255, 0),
                                Color.rgb(0, 0, 0));
                        drawCenteredColor("ランキングIN!", 128, Color.rgb(255, 255, 0));
                    }
                    drawCenteredShadow("通算成績：" + wins + "勝" + losses + "敗", 218, Color.rgb(255, 255, 255),
                            Color.rgb(0, 0, 0));
                }
                break;
            case 7:
                if (rankingStatus == -1) {
                    drawCenteredColor("エラー", 136, Color.rgb(255, 0, 0));
                    drawWrapped("通信に失敗しました。電波・通信設定を確認して下さい。ﾊﾞｰｼﾞｮﾝｱｯﾌﾟが必要な可能性があります。\n",
                            156, Color.rgb(255, 255, 255), 196);
                    break;
                }
                drawCenteredColor("ネットランキング", 128, Color.rgb(255, 255, 255));
                if (rankingStatus == 1) {
                    drawCentered(playerCount + "人中 " + myRank + "位" + (rankBelow ? "以下" : "") + "です", 200);
                    drawCentered("最新100人中" + recentRank + "位", 218);
                } else {
                    drawCentered("登録者数 " + playerCount + "人", 200);
                }
                drawMultiline("1位", 68, 146);
                drawRightAligned(formatScoreValue(courseIndex, firstScore), 146);
                drawMultiline("2位", 68, 162);
                drawRightAligned(formatScoreValue(courseIndex, secondScore), 162);
                drawMultiline("3位", 68, 178);
                drawRightAligned(formatScoreValue(courseIndex, thirdScore), 178);
                if (rankingStatus == 1 && blinking && myRank > 0 && myRank <= 3) {
                    switch (myRank) {
                        case 1:
                            drawShadowText("1位", 68, 146, Color.rgb(255, 255, 0), Color.rgb(170, 170, 170));
                            drawRightAlignedShadow(formatScoreValue(courseIndex, firstScore), 146,
                                    Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        case 2:
                            drawShadowText("2位", 68, 162, Color.rgb(255, 255, 0), Color.rgb(170, 170, 170));
                            drawRightAlignedShadow(formatScoreValue(courseIndex, secondScore), 162,
                                    Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        case 3:
                            drawShadowText("3位", 68, 178, Color.rgb(255, 255, 0), Color.rgb(170, 170, 170));
                            drawRightAlignedShadow(formatScoreValue(courseIndex, thirdScore), 178,
                                    Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a field cell at column * 30 + 18, row * 22 + 32.
     */
    private void drawCard(int column, int row) {
        drawCardSymbol(column * 30 + 18, row * 22 + 32, tableau[row][column]);
    }

    /**
     * GETs a URL and returns its body, or null on any failure; a query string gets "&android=on"
     * added, and the connection is disconnected in finally when it was opened.
     */
    private static byte[] fetchBytes(String url) {
        String target = url.indexOf("?") >= 0 ? url + "&android=on" : url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream stream = connection.getInputStream();
            byte[] bytes = readStreamBytes(stream);
            stream.close();
            return bytes;
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Fetches a URL and decodes its body as Shift_JIS; on failure returns null.
     */
    private static String fetchText(String url) {
        byte[] result = fetchBytes(url.indexOf("?") >= 0 ? url + "&android=on" : url);
        String text = null;
        try {
            text = new String(result, 0, result.length, "SJIS");
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * Shows a connecting panel and flushes it before the caller's blocking request, then opens a
     * new frame.
     */
    private void showConnecting() {
        drawPanel(40, 104, 160, 24);
        drawCenteredColor("通信中…", 110, Color.rgb(0, 0, 0));
        graphics.endFrame();
        graphics.beginFrame();
    }

    /**
     * Restarts a timer from its full period.
     */
    private void startTimer(int slot) {
        timerActive[slot] = true;
        timerRemaining[slot] = timerPeriod[slot];
    }

    /**
     * Adds a yes (0) or no (1) button at a text spot, sized to the label plus 8 px; the current
     * answer gets a double orange frame.
     */
    private void addDialogButton(int x, int y, int buttonId) {
        String label;
        if (buttonId == 0) {
            label = "はい";
        } else {
            label = "いいえ";
        }
        buttonX[buttonCount] = x - 4;
        buttonY[buttonCount] = y - 4;
        buttonLabels[buttonCount] = label;
        buttonSubLabels[buttonCount] = null;
        buttonWidth[buttonCount] = painter.stringWidth(label) + 8;
        buttonFontSize[buttonCount] = painter.getFontSize();
        buttonHeight[buttonCount] = buttonFontSize[buttonCount] + 4;
        buttonIds[buttonCount] = buttonId;
        if (yesSelected && buttonId == 0 || !yesSelected && buttonId == 1) {
            drawRect(x - 5, y - 5, buttonWidth[buttonCount] + 1, buttonHeight[buttonCount] + 1,
                    Color.rgb(255, 128, 0));
            drawRect(x - 6, y - 6, buttonWidth[buttonCount] + 3, buttonHeight[buttonCount] + 3,
                    Color.rgb(255, 128, 0));
        }
        buttonCount++;
        drawButtonById(buttonId, findButtonAt(pointerX[0], pointerY[0], false) == buttonId);
    }

    /**
     * True when ranks differ by one, with A and K also adjacent, e.g. 13 and 1; 255 on either side
     * never matches.
     */
    private static boolean isSequential(int first, int second) {
        boolean result = true;
        if (first != 255 && second != 255) {
            int rank1 = first & 0xf;
            int rank2 = second & 0xf;
            if (rank1 + 1 != rank2 && rank2 + 1 != rank1 && (rank1 != 1 || rank2 != 13)
                    && (rank2 != 1 || rank1 != 13)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Maps a key code to an action code, default 1 (select) and -1 for ignored keys. Custom keys
     * win; on devices with a gamepad start button, back stays select; otherwise soft keys,
     * letters, digits and gamepad buttons map to their actions.
     */
    private int mapKeyCode(int keyCode) {
        int action = 1;
        if (keysSwapped) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                keyCode = KeyEvent.KEYCODE_MENU;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                keyCode = KeyEvent.KEYCODE_BACK;
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Direction and gamepad keys mark hard keys and then fall through to the normal
            // mapping.
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                hasHardKeys = true;
            default:
                if (customKeyA > 0 && keyCode == customKeyA) {
                    action = 6;
                } else if (customKeyB > 0 && keyCode == customKeyB) {
                    action = 7;
                } else if (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)
                        || keyCode != KeyEvent.KEYCODE_BACK) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SOFT_LEFT:
                        case KeyEvent.KEYCODE_A:
                        case KeyEvent.KEYCODE_ENVELOPE:
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_PICTSYMBOLS:
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            action = 6;
                            break;
                        case KeyEvent.KEYCODE_SOFT_RIGHT:
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_S:
                        case KeyEvent.KEYCODE_SWITCH_CHARSET:
                        case KeyEvent.KEYCODE_BUTTON_X:
                            action = 7;
                            break;
                        case KeyEvent.KEYCODE_0:
                            action = 8;
                            break;
                        case KeyEvent.KEYCODE_1:
                            action = 9;
                            break;
                        case KeyEvent.KEYCODE_2:
                            action = 10;
                            break;
                        case KeyEvent.KEYCODE_3:
                            action = 11;
                            break;
                        case KeyEvent.KEYCODE_4:
                            action = 12;
                            break;
                        case KeyEvent.KEYCODE_5:
                            action = 13;
                            break;
                        case KeyEvent.KEYCODE_6:
                            action = 14;
                            break;
                        case KeyEvent.KEYCODE_7:
                            action = 15;
                            break;
                        case KeyEvent.KEYCODE_8:
                            action = 16;
                            break;
                        case KeyEvent.KEYCODE_9:
                            action = 17;
                            break;
                        case KeyEvent.KEYCODE_STAR:
                        case KeyEvent.KEYCODE_V:
                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                            action = 18;
                            break;
                        case KeyEvent.KEYCODE_POUND:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_BUTTON_START:
                            action = 19;
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_I:
                            action = 2;
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_M:
                            action = 3;
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_J:
                        case KeyEvent.KEYCODE_Q:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            action = 4;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_K:
                        case KeyEvent.KEYCODE_L:
                        case KeyEvent.KEYCODE_P:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            action = 5;
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_SPACE:
                        case KeyEvent.KEYCODE_ENTER:
                            break;
                        case KeyEvent.KEYCODE_D:
                        case KeyEvent.KEYCODE_BUTTON_A:
                            action = 20;
                            break;
                        case KeyEvent.KEYCODE_F:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            action = 21;
                            break;
                        case KeyEvent.KEYCODE_X:
                        case KeyEvent.KEYCODE_BUTTON_Z:
                            action = 23;
                            break;
                        case KeyEvent.KEYCODE_Z:
                        case KeyEvent.KEYCODE_BUTTON_C:
                            action = 22;
                            break;
                        default:
                            action = -1;
                            break;
                    }
                }
                break;
            // Volume keys never press an action.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                action = -1;
                break;
        }
        return action;
    }

    /**
     * Parses the leading run of digits and sign characters, e.g. "12abc" gives 12; empty or
     * non-numeric text gives 0.
     */
    private static int parseLeadingInt(String text) {
        int result = 0;
        if (text.length() != 0) {
            int index;
            for (index = 0; index < text.length() && ('0' <= text.charAt(index) && text.charAt(index) <= '9'
                    || text.charAt(index) == '-' || text.charAt(index) == '+'); index++) {
            }
            if (index > 0) {
                result = Integer.parseInt(text.substring(0, index));
            }
        }
        return result;
    }

    /**
     * Opens the quit dialog and blocks the game thread until it is answered. Touch and key
     * handlers on the UI thread change keyState and exitRequested, which this loop polls every 15
     * ms. The screen is copied before and restored after unless calibration was chosen; then the
     * result resumes, enters calibration or shows the exit screen.
     */
    private void showQuitMenu() {
        activity.setAdVisible(true);
        inQuitMenu = true;
        yesSelected = true;
        exitRequested = false;
        savedLeftLabel = leftLabel;
        savedRightLabel = rightLabel;
        backdropImage = PixelImage.create(getWidth(), getHeight());
        new ScreenPainter(backdropImage).drawImage(bufferImage, 0, 0);
        setKeyLabel(1, "");
        setKeyLabel(2, "");
        flushLabels();
        painter.setFontSize(12);
        showQuitDialog();
        // Waits until all actions are released, so the key that opened the dialog does not answer
        // it.
        while (pollKeys() != 0) {
            try {
                Thread.sleep(15L);
            } catch (Exception ignored) {
            }
        }
        // Loops until select (mask 2) or the calibration request; left (0x10) or right (0x20)
        // flips the answer.
        while (!exitRequested && (pollKeys() & 2) == 0) {
            if ((pollKeys() & 0x10) != 0 || (pollKeys() & 0x20) != 0) {
                yesSelected = !yesSelected;
                showQuitDialog();
                while (pollKeys() != 0) {
                    try {
                        Thread.sleep(15L);
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                Thread.sleep(15L);
            } catch (Exception ignored) {
            }
        }
        menuCount = 0;
        menuState = -1;
        buttonCount = 0;
        buttonState = -1;
        hoveredButton = -1;
        clearKeyFlags();
        inputCooldown = 3;
        // Restoring happens only when not calibrating, since calibration draws its own screen.
        if (!exitRequested) {
            new ScreenPainter(bufferImage).drawImage(backdropImage, 0, 0);
            painter.refresh(3);
            setKeyLabel(1, savedLeftLabel);
            setKeyLabel(2, savedRightLabel);
            flushLabels();
        }
        inQuitMenu = false;
        saveConfig();
        // The ad is hidden again when the answer is no.
        if (!yesSelected) {
            activity.setAdVisible(false);
        }
        boolean quit;
        // Calibration keeps the current state so dispatchEvent can return to it.
        if (exitRequested) {
            activity.setAdVisible(false);
            calibrationStep = 0;
            restoreState = state;
            calibrationReset = false;
            state = -10340;
            refreshRequested = true;
            quit = false;
        } else {
            quit = yesSelected;
        }
        if (quit) {
            musicPlayer.stop();
            graphics.beginFrame();
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            drawCenteredColor("終了処理中...", 60, Color.rgb(255, 255, 255));
            graphics.endFrame();
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
            saveProgress();
            graphics.beginFrame();
            graphics.setFontSize(12);
            // For non-negative dailyIndex this picks the news pair five on from the title's
            // choice.
            newsIndex = (dailyIndex + 5) % 10 * 2;
            setKeyLabel(1, "ｱｸｾｽ");
            setKeyLabel(2, "");
            flushLabels();
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            drawCenteredColor("アプリを終了しました", 60, Color.rgb(255, 255, 255));
            drawCenteredColor("ミニお知らせ", 120, Color.rgb(255, 255, 255));
            String text = newsTexts[newsIndex];
            infoBoxActive = true;
            if (!hideExitLabel) {
                setKeyLabel(2, "終了");
                flushLabels();
            }
            int lines = countLines(text);
            // The box is the news text width plus 12 px on each side, centred, with one font line
            // plus 2 px per line plus 14 px of height.
            infoBoxX = (240 - measureMultilineWidth(text)) / 2 - 12;
            infoBoxY = 142;
            infoBoxWidth = 240 - infoBoxX * 2;
            infoBoxHeight = (lines + 1) * (graphics.getFontSize() + 2) + 14;
            for (int i = 0; i < infoBoxHeight; i++) {
                fillRect(infoBoxX, infoBoxY + i, infoBoxWidth, 1, Color.rgb(48, 48, 48));
            }
            drawCenteredColor(text, 150, Color.rgb(255, 255, 255));
            graphics.endFrame();
            // Exit screen: only select (quit) and left soft (open news) act here.
            state = -4;
        }
    }

    /**
     * Routes events: while calibrating (state -10340) key presses and redraws are handled here;
     * everything else goes to handleGameEvent.
     */
    private void dispatchEvent(int type, int code) {
        boolean handled = true;
        boolean calibrationHandled = false;
        switch (type) {
            case 0:
                if (state == -10340) {
                    calibrationReset = false;
                    boolean finish;
                    switch (code) {
                        case 6:
                            // At step 0 the left soft key clears every offset and saves.
                            if (calibrationStep == 0) {
                                calibrationReset = true;
                                for (int i = 0; i < 3; i++) {
                                    calibrationXs[i] = 0;
                                    calibrationYs[i] = 0;
                                }
                                saveConfig();
                                finish = false;
                                break;
                            }
                            // After nine taps: x offsets average per grid column (targets 0/3/6,
                            // 1/4/7, 2/5/8), y offsets per row (0-2, 3-5, 6-8), each clamped to
                            // -16..16; e.g. dx 4, 5 and 9 give 6.
                            if (calibrationStep >= 9) {
                                calibrationXs[0] = (calibrationDx[0] + calibrationDx[3] + calibrationDx[6]) / 3;
                                calibrationYs[0] = (calibrationDy[0] + calibrationDy[1] + calibrationDy[2]) / 3;
                                calibrationXs[1] = (calibrationDx[1] + calibrationDx[4] + calibrationDx[7]) / 3;
                                calibrationYs[1] = (calibrationDy[3] + calibrationDy[4] + calibrationDy[5]) / 3;
                                calibrationXs[2] = (calibrationDx[2] + calibrationDx[5] + calibrationDx[8]) / 3;
                                calibrationYs[2] = (calibrationDy[6] + calibrationDy[7] + calibrationDy[8]) / 3;
                                for (int i = 0; i < 3; i++) {
                                    calibrationXs[i] = calibrationXs[i] < 16 ? calibrationXs[i] : 16;
                                    calibrationYs[i] = calibrationYs[i] < 16 ? calibrationYs[i] : 16;
                                    calibrationXs[i] = calibrationXs[i] > -16 ? calibrationXs[i] : -16;
                                    calibrationYs[i] = calibrationYs[i] > -16 ? calibrationYs[i] : -16;
                                    Log.i("MyTrace", "i = " + i + " calibrationXs[i] = " + calibrationXs[i]
                                            + " calibrationYs[i] = " + calibrationYs[i]);
                                }
                                saveConfig();
                                finish = true;
                                break;
                            }
                            finish = false;
                            break;
                        case 7:
                            finish = true;
                            break;
                        default:
                            finish = false;
                            break;
                    }
                    // Leaving calibration restores the saved screen and labels and blocks input
                    // for three passes.
                    if (finish) {
                        state = restoreState;
                        clearKeyFlags();
                        inputCooldown = 3;
                        new ScreenPainter(bufferImage).drawImage(backdropImage, 0, 0);
                        painter.refresh(3);
                        setKeyLabel(1, savedLeftLabel);
                        setKeyLabel(2, savedRightLabel);
                        flushLabels();
                    }
                    calibrationHandled = true;
                } else {
                    calibrationHandled = false;
                }
                // The calibration screen is redrawn after every key event while it stays open.
                if (state == -10340) {
                    graphics.beginFrame();
                    drawCalibrationScreen();
                    graphics.endFrame();
                    calibrationHandled = true;
                }
                handled = calibrationHandled;
                break;
            case 3:
                if (state == -10340) {
                    graphics.beginFrame();
                    drawCalibrationScreen();
                    graphics.endFrame();
                    break;
                }
                handled = calibrationHandled;
                break;
            default:
                handled = calibrationHandled;
                break;
        }
        if (!handled) {
            handleGameEvent(type, code);
        }
    }

    /**
     * On the exit screen, right soft (7) acts as select and extra action 20 as left soft.
     */
    private int remapKey(int id) {
        if (state == -4) {
            if (id == 7) {
                id = 1;
            } else if (id == 20) {
                id = 6;
            }
        }
        return id;
    }

    private void clearBackground() {
        fillRect(0, 0, 240, 240, Color.rgb(0, 187, 59));
    }

    private void setRepeatTimer(int slot, int period) {
        timerPeriod[slot] = period;
        timerRepeat[slot] = true;
    }

    /**
     * Splits on '|' after appending 22 pipes, so at least 22 fields exist; text after the last
     * real pipe becomes a field and the padding fields are empty. E.g. "OK|5" gives "OK", "5" and
     * 21 empty strings.
     */
    private static String[] splitPipes(String text) {
        int lineStart = 0;
        for (int i = 0; i < 22; i++) {
            text = text + "|";
        }
        int separator = text.indexOf('|');
        int count = 0;
        // Counts pipes; the array gets one field per pipe.
        for (; separator >= 0; separator++, separator = text.indexOf('|', separator)) {
            count++;
        }
        String[] result = new String[count];
        int cursor = text.indexOf('|');
        int i = 0;
        while (cursor >= 0) {
            result[i] = text.substring(lineStart, cursor);
            lineStart = cursor + 1;
            cursor = text.indexOf('|', lineStart);
            i++;
        }
        return result;
    }

    /**
     * Clears the 100x13 clock area and draws elapsed whole seconds as H:MM:SS.
     */
    private void drawElapsedTime() {
        fillRect(0, 2, 100, 13, Color.rgb(0, 187, 59));
        drawDigits(formatTime(elapsedTime / 1000), 4);
    }

    /**
     * Sets the action's bit and press flag after remapping; -1 is ignored.
     */
    private void pressKey(int id) {
        int key = remapKey(id);
        if (key != -1) {
            keyState |= 1 << key;
            keyPressedFlags[key] = true;
        }
    }

    /**
     * Returns {x, y} shifts for a slot: with ads in landscape, setting slots 7 to 10 at x 4 or 52
     * move down 6 px; everything else gets 0.
     */
    private int[] slotOffset(int slot, int left) {
        int[] result = new int[2];
        if (slot != -1 && MGolf.adEnabled && !portrait) {
            switch (slot) {
                case 7:
                case 8:
                case 9:
                case 10:
                    if (left != 4 && left != 52) {
                        break;
                    }
                    result[1] = 6;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Menu row under a point, or -1 outside the menu, for another state's menu, without a pressed
     * pointer, or on a disabled row.
     */
    private int findMenuItemAt(int x, int y) {
        int result;
        if (state == menuState && pointerDown[0]) {
            if (menuX <= x && x <= menuX + menuWidth && menuY <= y && y < menuY + menuCount * menuItemHeight) {
                result = (y - menuY) / menuItemHeight;
                if (menuItemEnabled[result]) {
                    return result;
                }
            }
            result = -1;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Draws the stock as one back per five cards, each 1 px left and 2 px up, then the count label
     * and the held card at (140, 180).
     */
    private void drawStock() {
        int piles = (stackSize + 4) / 5;
        for (int i = 0; i < piles; i++) {
            drawCardSymbol(72 - i, 180 - i * 2, 256);
        }
        if (stackSize > 0) {
            drawShadowText("残" + padLeft(stackSize, 2) + "枚", 68, 217, Color.rgb(255, 255, 255),
                    Color.rgb(0, 0, 0));
        }
        drawCardSymbol(140, 180, heldCard);
    }

    /**
     * Clears the action's bit and raises its release flag after remapping; -1 is ignored.
     */
    private void releaseKey(int id) {
        int key = remapKey(id);
        if (key != -1) {
            keyState &= ~(1 << key);
            keyReleasedFlags[key] = true;
        }
    }

    /**
     * Repaints the play screen, doing only the cheapest needed part: the clock when time changed,
     * the two cursor highlights when the cursor moved, otherwise everything. Callers set the flags
     * before render().
     */
    private void drawField() {
        if (timeChanged) {
            timeChanged = false;
            drawElapsedTime();
        } else if (cursorMoved) {
            cursorMoved = false;
            drawCardHighlight(prevColumn, prevRow, false);
            drawCardHighlight(cursorColumn, cursorRow, true);
            prevColumn = cursorColumn;
            prevRow = cursorRow;
        } else {
            fillRect(0, 0, 240, 240, Color.rgb(0, 187, 59));
            drawElapsedTime();
            fillRect(200, 2, 40, 13, Color.rgb(0, 187, 59));
            graphics.drawImage(scoreLabelImage, 136, 2);
            // Score is padded to 3 characters at x 200.
            drawDigits(padLeft(score, 3), 200);
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 7; x++) {
                    drawCard(x, y);
                }
            }
            drawStock();
            if (state != 150) {
                drawCardHighlight(cursorColumn, cursorRow, true);
            }
        }
    }

    /**
     * Simulated press that updateKeyTimers releases 100 ms later.
     */
    private void tapKey(int id) {
        pressKey(id);
        int key = remapKey(id);
        keyReleaseTimes[key] = System.currentTimeMillis() + 100L;
    }

    /**
     * Adds a one-arrow button at (x, 10): direction 3 left, 4 right, 5 up, 6 down; the button id
     * is the direction.
     */
    private void addArrowButton(int x, int direction) {
        String arrow = "";
        switch (direction) {
            case 3:
                arrow = "←";
                break;
            case 4:
                arrow = "→";
                break;
            case 5:
                arrow = "↑";
                break;
            case 6:
                arrow = "↓";
                break;
            default:
                break;
        }
        buttonX[buttonCount] = x;
        buttonY[buttonCount] = 10;
        buttonLabels[buttonCount] = arrow;
        buttonSubLabels[buttonCount] = null;
        buttonWidth[buttonCount] = painter.stringWidth(arrow) + 8;
        buttonFontSize[buttonCount] = painter.getFontSize();
        buttonHeight[buttonCount] = buttonFontSize[buttonCount] + 4;
        buttonIds[buttonCount] = direction;
        buttonCount++;
        drawButtonById(direction, findButtonAt(pointerX[0], pointerY[0], false) == direction);
    }

    /**
     * Deals a new game: 16 stock cards under the rank rule, 35 field cards filled from the bottom
     * row up, one held card; then resets cursor, score and clock and enters play.
     */
    private void startNewGame() {
        for (int i = 0; i < 52; i++) {
            cardUsed[i] = 0;
        }
        remainingCards = 0;
        int prevRank = -1;
        int usedTwice = 0;
        int usedOnce = 0;
        int i = 0;
        // each rank appears at most twice in the stock, never twice in a row
        while (i < 16) {
            int rank;
            do {
                rank = nextRandomIndex(13) + 1;
            } while ((1 << rank & usedOnce) != 0 && (1 << rank & usedTwice) != 0 || rank == prevRank);
            if ((1 << rank & usedOnce) == 0) {
                usedOnce |= 1 << rank;
            } else if ((1 << rank & usedTwice) == 0) {
                usedTwice |= 1 << rank;
            }
            // drawRandomCard looks for an unused card of that rank, falling back to any unused
            // card after 100 misses.
            stockCards[i] = drawRandomCard(rank);
            i++;
            prevRank = rank;
        }
        // Field cards take any unused card.
        for (int row = 4; row >= 0; row--) {
            for (int col = 0; col < 7; col++) {
                tableau[row][col] = drawRandomCard(-1);
                remainingCards++;
            }
        }
        heldCard = drawRandomCard(-1);
        cursorColumn = 0;
        prevColumn = 0;
        cursorRow = 0;
        prevRow = 0;
        stackSize = 16;
        hasMoved = false;
        timeChanged = false;
        cursorMoved = false;
        state = 110;
        setKeyLabel(1, "ﾒｸﾙ");
        setKeyLabel(2, "ﾒﾆｭｰ");
        flushLabels();
        timerActive[2] = false;
        // The clock restarts from a full second.
        startTimer(2);
        elapsedTime = 0;
        score = 0;
        comboCount = 0;
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Releases the second action a diagonal slot pressed: 24 and 26 left, 25 and 27 right.
     */
    private void releaseComboKey(int slot) {
        switch (slot) {
            case 24:
                releaseKey(4);
                break;
            case 25:
                releaseKey(5);
                break;
            case 26:
                releaseKey(4);
                break;
            case 27:
                releaseKey(5);
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 places the left arrow 20 px left of x, mode 1 the right arrow at x.
     */
    private void addPageArrow(int x, int mode) {
        switch (mode) {
            case 0:
                addArrowButton(x - 20, 3);
                break;
            case 1:
                addArrowButton(x, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Lowest action with a pending press, or -1.
     */
    private int findPressedKey() {
        for (int i = 1; i < 26; i++) {
            if (keyPressedFlags[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Table index of a slot id, or -1.
     */
    private int findSlotIndex(int slot) {
        for (int i = 0; i < slotCount; i++) {
            if (slotIds[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts value into the stored top ten of a row and returns its 1-based rank, or 0 if it did
     * not enter. It writes straight to storage at offset row * 48 + 4, after the 4 header bytes
     * with 48 bytes per course block of 12 ints, and leaves scoreTable unchanged, so callers
     * reload afterwards.
     */
    private int insertScore(int value, int row) {
        int rank = 0;
        int offset = row * 48 + 4;
        try {
            DataOutputStream stream = SaveStore.openOutput("0", offset);
            boolean inserted = false;
            int source = 0;
            for (int i = 0; i < 10; i++) {
                // The first place where value is at least the stored one takes it, so ties go in
                // front; the rest shift down one and the tenth drops out.
                if (value >= scoreTable[row][i] && !inserted) {
                    stream.writeInt(value);
                    inserted = true;
                    rank = i + 1;
                } else {
                    stream.writeInt(scoreTable[row][source]);
                    source++;
                }
            }
            stream.close();
            SaveStore.commit();
        } catch (Exception ignored) {
        }
        return rank;
    }

    private int findReleasedKey() {
        for (int i = 1; i < 26; i++) {
            if (keyReleasedFlags[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The score course shows the raw value; the speed course converts back to time, e.g. 9400
     * shows as 0:10:00.
     */
    private static String formatScoreValue(int course, int score) {
        return course == 1 ? "" + score : formatTime(10000 - score);
    }

    /**
     * Chooses the sprite for a slot by orientation; the landscape pad sprites override the
     * portrait ones for slots 0 to 4 whenever landscapeLayout is set. Unmapped ids return null.
     */
    private PixelImage imageForSlot(int slot) {
        PixelImage img = null;
        if (portrait) {
            switch (slot) {
                case 0:
                    img = upImage;
                    break;
                case 1:
                    img = downImage;
                    break;
                case 2:
                    img = leftImage;
                    break;
                case 3:
                    img = rightImage;
                    break;
                case 4:
                    img = enterImage;
                    break;
                case 5:
                case 6:
                    img = label2Image;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    img = label4Image;
                    break;
                case 11:
                case 12:
                    img = landEnterImage;
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    img = label4Image;
                    break;
                default:
                    break;
            }
        } else {
            switch (slot) {
                case 0:
                    img = landUpImage;
                    break;
                case 1:
                    img = landDownImage;
                    break;
                case 2:
                    img = landLeftImage;
                    break;
                case 3:
                    img = landRightImage;
                    break;
                case 4:
                case 11:
                case 12:
                    img = landEnterImage;
                    break;
                case 5:
                case 6:
                    img = landLabel2Image;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    img = label4Image;
                    break;
                default:
                    break;
            }
        }
        if (landscapeLayout) {
            switch (slot) {
                case 0:
                    img = landUpImage;
                    break;
                case 1:
                    img = landDownImage;
                    break;
                case 2:
                    img = landLeftImage;
                    break;
                case 3:
                    img = landRightImage;
                    break;
                case 4:
                    img = landEnterImage;
                    break;
                default:
                    break;
            }
        }
        return img;
    }

    /**
     * Drops pending press and release edges for all actions without touching keyState.
     */
    private void clearKeyFlags() {
        for (int i = 1; i < 26; i++) {
            keyPressedFlags[i] = false;
            keyReleasedFlags[i] = false;
        }
    }

    /**
     * Redraws a slot in its current pressed look.
     */
    private void refreshSlot(int slot) {
        int index = findSlotIndex(slot);
        redrawSlot(slot, slotPressed[index]);
    }

    /**
     * Velocity is the last step scaled by (100 - ms since the previous sample) when that is under
     * 100 ms and the move exceeds 2 px; a pause of 100 ms or more zeroes it.
     */
    private void updateVelocity() {
        long elapsed;
        if (1L > System.currentTimeMillis() - lastTouchTime) {
            elapsed = 1L;
        } else {
            elapsed = System.currentTimeMillis() - lastTouchTime;
        }
        if (elapsed < 100L) {
            if (Math.abs(pointerX[0] - lastTouchX) > 2 || Math.abs(pointerY[0] - lastTouchY) > 2) {
                velocityX = (pointerX[0] - lastTouchX) * (100 - (int) elapsed);
                velocityY = (pointerY[0] - lastTouchY) * (100 - (int) elapsed);
            }
        } else {
            velocityX = 0;
            velocityY = 0;
        }
        lastTouchX = pointerX[0];
        lastTouchY = pointerY[0];
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Applies due tap releases first, so the returned mask is current.
     */
    private int pollKeys() {
        updateKeyTimers(System.currentTimeMillis());
        return keyState;
    }

    /**
     * Repaints soft-key slots whose labels changed, choosing how by what drawing is open: an open
     * partial update is reused, a full frame gets a nested section only from the game thread
     * (other threads defer through labelUpdatePending), otherwise a new partial update wraps the
     * repaint.
     */
    private void flushLabels() {
        if (leftLabelDirty || rightLabelDirty) {
            synchronized (DrawLock.lock) {
                if (ScreenPainter.isPartialOpen()) {
                    if (rightLabelDirty) {
                        refreshSlot(6);
                    }
                    if (leftLabelDirty) {
                        refreshSlot(5);
                    }
                } else if (ScreenPainter.isFrameOpen()) {
                    if (Thread.currentThread().getId() != gameThread.getId()) {
                        labelUpdatePending = true;
                        return;
                    }
                    painter.beginNested();
                    if (rightLabelDirty) {
                        refreshSlot(6);
                    }
                    if (leftLabelDirty) {
                        refreshSlot(5);
                    }
                    painter.endNested();
                } else {
                    painter.beginPartial();
                    if (rightLabelDirty) {
                        refreshSlot(6);
                    }
                    if (leftLabelDirty) {
                        refreshSlot(5);
                    }
                    painter.endPartial();
                }
                leftLabelDirty = false;
                rightLabelDirty = false;
            }
        }
    }

    /**
     * Hover only counts while the primary pointer is down.
     */
    private int hoveredMenuIndex() {
        return pointerDown[0] ? hoveredMenuItem : -1;
    }

    /**
     * From the third launch, draws a translucent news box at the top left of the title until
     * dismissed, picking the news pair from dailyIndex on first show and keeping the box rectangle
     * for touches.
     */
    private void drawInfoOverlay() {
        if (!infoDismissed && launchCount >= 3) {
            if (!infoInitialized) {
                infoInitialized = true;
                newsIndex = Math.abs(dailyIndex % 10) * 2;
                idleSince = System.currentTimeMillis();
            }
            int savedFontSize = painter.getFontSize();
            painter.setFontSize(12);
            String newsText = newsTexts[newsIndex];
            int newsLines = countLines(newsText);
            int boxW = measureMultilineWidth(newsText) + 24;
            int boxH = (newsLines + 1) * (graphics.getFontSize() + 2) + 32;
            fillRect(4, 4, boxW, boxH, Color.argb(176, 0, 0, 0));
            infoBoxX = 4;
            infoBoxY = 4;
            infoBoxWidth = boxW;
            infoBoxHeight = boxH;
            drawTextColorAt("ミニお知らせ", 12, 10, Color.rgb(255, 255, 0));
            drawTextColorAt(newsTexts[newsIndex], 16, 28, Color.rgb(255, 255, 255));
            painter.setFontSize(savedFontSize);
            infoVisible = true;
        }
    }

    /**
     * Labels for the quit dialog's setting buttons.
     */
    private String controlModeName() {
        String name;
        switch (controlMode) {
            case 1:
                name = "横向き";
                break;
            case 2:
                name = "縦向き";
                break;
            case 3:
                name = "縦反転";
                break;
            case 4:
                name = "10キー用";
                break;
            default:
                name = "自動";
                break;
        }
        return name;
    }

    private String clockSettingName() {
        return clockSetting == 1 ? "有り" : "無し";
    }

    private String sleepModeName() {
        return sleepMode == 0 ? "端末設定" : "しない";
    }

    /**
     * Draws the quit dialog with yes/no buttons and four setting buttons (ids 7 to 10); the
     * setting buttons sit at table entries 2 to 5, which the release handler relabels directly.
     */
    private void showQuitDialog() {
        painter.beginFrame();
        drawDarkPanel(10, 40, 220, 188);
        drawCenteredOutlined("本当にアプリを終了しますか？", 48, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        resetButtons(false);
        addDialogButton(80, 70, 0);
        addDialogButton(132, 70, 1);
        drawOutlinedPainterText("画面の向き", 34, 106, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        addSettingButton(102, 0, controlModeName());
        drawOutlinedPainterText("時計(横画面)", 34, 128, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        addSettingButton(124, 1, clockSettingName());
        drawOutlinedPainterText("画面スリープ", 34, 150, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        addSettingButton(146, 2, sleepModeName());
        drawOutlinedPainterText("タッチ位置", 34, 172, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        addSettingButton(168, 3, "調整する");
        drawOutlinedPainterText("※設定変更は項目タップ", 32, 196, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawOutlinedPainterText("\u3000向き/スリープは再起動後有効", 32, 209, Color.rgb(255, 255, 255),
                Color.rgb(0, 0, 0));
        painter.endFrame();
    }

    /**
     * Physical diagonal in cm; e.g. 480x800 px at 240 dpi is 2 by 3.33 in, about 3.89 in or 9.9
     * cm.
     */
    public final float computeDiagonalCm(float xdpi, float ydpi, int widthPixels, int heightPixels) {
        float widthInches = widthPixels / xdpi;
        float heightInches = heightPixels / ydpi;
        screenDiagonalCm = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches) * 2.54F;
        return screenDiagonalCm;
    }

    /**
     * On resume: restarts the tick timer if it was running, adds 5000 ms to the clock and restarts
     * it during play or the in-game menu, resumes music and clears busy. Held actions are dropped
     * and the pad buttons are queued for repaint.
     */
    public final void resumeGame() {
        if (timerActive[1]) {
            painter.refresh(3);
            startTimer(1);
            switch (state) {
                case 110:
                case 160:
                    elapsedTime += 5000;
                    timerActive[2] = false;
                    startTimer(2);
                    break;
                default:
                    break;
            }
            setMusic(true);
            busy = false;
        }
        keyState = 0;
        buttonRefreshPending = enterButtonVisible;
    }

    /**
     * Orientation flags from the chosen mode; mode 4 keeps portrait true as well.
     */
    public final void setScreenMode(int mode, int width, int height) {
        portrait = mode != 1;
        portraitFlipped = mode == 3;
        tenKeyMode = mode == 4;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Result of the comment dialog: a non-empty comment goes to posting (state 8), an empty one to
     * the not-sent result; render() is called directly.
     */
    public final void onCommentSubmitted(int requestCode, String result) {
        if (requestCode == 2 || requestCode == 1) {
            commentToPost = result;
            if (!"".equals(commentToPost)) {
                state = 8;
            } else {
                state = 10;
                registerResult = 0;
            }
            render();
        }
    }

    public final void setActivity(MGolf activity) {
        this.activity = activity;
    }

    public final void pauseSound() {
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
    }

    public final boolean isTitleActive() {
        boolean result;
        switch (state) {
            case -4:
            case 0:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Loads the config record, counts the launch, rotates the news index and picks an orientation
     * mode from screen size and keyboard, then saves and returns controlMode. A missing config
     * leaves the defaults.
     */
    public final int loadSettings() {
        try {
            DataInputStream stream = SaveStore.openInput("config");
            controlMode = stream.readInt();
            clockSetting = stream.readInt();
            sleepMode = stream.readInt();
            launchCount = stream.readInt();
            lastDay = stream.readInt();
            dailyIndex = stream.readInt();
            for (int i = 0; i < 3; i++) {
                calibrationXs[i] = stream.readInt();
                calibrationYs[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception ignored) {
        }
        for (int i = 0; i < 3; i++) {
            Log.i("MyTrace", "calibrationXs[i] = " + calibrationXs[i] + " calibrationYs[i] = " + calibrationYs[i]);
            // Offsets beyond 16 in size are reset to 0.
            if (Math.abs(calibrationXs[i]) > 16) {
                calibrationXs[i] = 0;
            }
            if (Math.abs(calibrationYs[i]) > 16) {
                calibrationYs[i] = 0;
            }
        }
        // Days since the epoch.
        int currentDay = (int) (System.currentTimeMillis() / 86400000L);
        launchCount++;
        // During the first three launches dailyIndex is -2, -1, 0; afterwards it counts up,
        // resetting with a news refresh after five or more days away.
        if (launchCount > 3) {
            dailyIndex++;
            if (currentDay - lastDay >= 5) {
                dailyIndex = 0;
                infoRefreshDue = true;
            }
        } else {
            dailyIndex = launchCount - 3;
        }
        if (lastDay == 0) {
            infoRefreshDue = true;
        }
        lastDay = currentDay;
        saveConfig();
        maxControlMode = 3;
        Configuration config = getResources().getConfiguration();
        // Screens over 17 cm default to landscape.
        if (screenDiagonalCm > 17.0F && MGolf.instance != null && (controlMode == 0 || controlMode == 4)) {
            controlMode = 1;
        }
        // Two listed models are treated as having hard keys and default to landscape.
        if (!Build.MODEL.equals("L-04C") && !Build.MODEL.equals("Ally")) {
            // Devices with a QWERTY keyboard or a gamepad start button take the last branch: hard
            // keys, landscape by default.
            if (config.keyboard != Configuration.KEYBOARD_QWERTY
                    && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {
                // A 12-key keyboard enables the ten-key mode, defaulting to it only with d-pad
                // navigation and otherwise to portrait.
                if (config.keyboard == Configuration.KEYBOARD_12KEY) {
                    hasHardKeys = true;
                    maxControlMode = 4;
                    if (controlMode == 0) {
                        controlMode = config.navigation != Configuration.NAVIGATION_DPAD ? 2 : 4;
                    }
                } else if (controlMode == 0 || controlMode == 4) {
                    controlMode = 2;
                }
            } else {
                hasHardKeys = true;
                if (controlMode == 0 || controlMode == 4) {
                    controlMode = 1;
                }
            }
        } else {
            hasHardKeys = true;
            if (controlMode == 0 || controlMode == 4) {
                controlMode = 1;
            }
        }
        return controlMode;
    }

    /**
     * Rotation is locked during play on screens up to 17 cm.
     */
    public final boolean isRotationLocked() {
        boolean locked = false;
        if (!(screenDiagonalCm > 17.0F)) {
            switch (state) {
                case 110:
                    locked = true;
                    break;
                default:
                    break;
            }
        }
        return locked;
    }

    /**
     * Records key states, turns back on the title into a quit request, and presses the mapped
     * action once per key until its key-up; back and menu are consumed, other keys go to the
     * superclass.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyDown = true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuKeyDown = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpDown = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownDown = true;
        }
        switch (state) {
            case 0:
                if (keyCode == KeyEvent.KEYCODE_BACK && !inQuitMenu) {
                    backRequested = true;
                }
                break;
            default:
                break;
        }
        // Back on the title presses nothing; lastKeyCode blocks repeated downs of a held key.
        if (!backRequested && lastKeyCode != keyCode) {
            lastKeyCode = keyCode;
            pressKey(mapKeyCode(keyCode));
        }
        return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyDown(keyCode, event)
                : true;
    }

    /**
     * Releases the mapped action and clears hover, so key use does not leave a touch highlight.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyDown = false;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuKeyDown = false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpDown = false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownDown = false;
        }
        lastKeyCode = -1;
        releaseKey(mapKeyCode(keyCode));
        hoveredMenuItem = -1;
        hoveredButton = -1;
        return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyUp(keyCode, event)
                : true;
    }

    /**
     * Handles touches on the UI thread. A pending comment prompt or open dialog takes the touch
     * first. Otherwise points are mapped to the logical canvas and calibrated, the method waits
     * for the game thread's frame to close, and then handles down, up and move under
     * DrawLock.lock. Every path returns true.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        // A touch while the dialog is open cancels it as an empty comment.
        if (commentDialogOpen) {
            commentDialogOpen = false;
            onCommentSubmitted(1, "");
            handled = true;
        } else if (commentRequested) {
            commentRequested = false;
            String text = commentText;
            if (!commentDialogOpen) {
                commentDialogOpen = true;
                commentInput = new EditText(appContext);
                commentInput.setText(text);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("内容を入力してください");
                builder.setPositiveButton("OK", new CommentOkListener(this));
                builder.setNegativeButton("Cancel", new CommentCancelListener(this));
                builder.setView(commentInput);
                builder.create();
                builder.show();
            }
            handled = true;
        } else {
            handled = false;
        }
        if (!handled && painter != null) {
            float[] xs = new float[4];
            float[] ys = new float[4];
            int action = event.getAction();
            int pointer = 0;
            int pointerCount = 1;
            xs[0] = event.getX();
            ys[0] = event.getY();
            if (sdkVersion >= 5) {
                action = touchHelper.getAction(event);
                if (action == MotionEvent.ACTION_CANCEL) {
                    return true;
                }
                pointerCount = touchHelper.getPointerCount();
                pointer = touchHelper.getActionIndex();
                touchHelper.getCoordinates(xs, ys);
            }
            for (int i = 0; i < pointerCount; i++) {
                xs[i] = (xs[i] - offsetX - shiftX * scale) / scale;
                ys[i] = (ys[i] - offsetY) / scale - 2.0F;
                if (state != -10340) {
                    // apply the calibration offsets, interpolated between the three grid columns/rows
                    int xInt = (int) xs[i];
                    xs[i] = xInt < 40 ? xInt - calibrationXs[0]
                            : xInt < 120 ? xInt - (calibrationXs[1] * (xInt - 40) + calibrationXs[0] * (120 - xInt)) / 80
                            : xInt < 200 ? xInt - (calibrationXs[1] * (200 - xInt) + calibrationXs[2] * (xInt - 120)) / 80
                            : xInt - calibrationXs[2];
                    int yInt = (int) ys[i];
                    ys[i] = yInt < 40 ? yInt - calibrationYs[0]
                            : yInt < 120 ? yInt - (calibrationYs[1] * (yInt - 40) + calibrationYs[0] * (120 - yInt)) / 80
                            : yInt < 200 ? yInt - (calibrationYs[1] * (200 - yInt) + calibrationYs[2] * (yInt - 120)) / 80
                            : yInt - calibrationYs[2];
                }
            }
            int waitCount = 0;
            // Waits in 5 ms steps for a full frame to close; after about 180 waits it calls
            // endFrame on each further pass.
            while (ScreenPainter.isFrameOpen()) {
                try {
                    Thread.sleep(5L);
                } catch (Exception ignored) {
                }
                if (waitCount > 180) {
                    painter.endFrame();
                }
                waitCount++;
            }
            synchronized (DrawLock.lock) {
                if (ScreenPainter.isFrameOpen()) {
                    return true;
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        int x = (int) xs[pointer];
                        int y = (int) ys[pointer];
                        if (portrait) {
                            if (x >= 239) {
                                x = 239;
                            }
                            x = x <= 0 ? 0 : x;
                        }
                        pointerX[pointer] = x;
                        pointerY[pointer] = y;
                        // In portrait only the 240x240 field counts; in landscape any y does.
                        boolean inField = x >= 0 && x <= 240 && (!portrait || y >= 0 && y <= 240);
                        // Only the first down of a pointer starts a touch.
                        if (!pointerActive[pointer]) {
                            pointerActive[pointer] = true;
                            pointerStartX[pointer] = pointerX[pointer];
                            pointerStartY[pointer] = pointerY[pointer];
                            pointerDragged[pointer] = false;
                            touchInField = false;
                            touchConsumed = false;
                            if (pointer == 0) {
                                lastTouchX = pointerX[pointer];
                                lastTouchY = pointerY[pointer];
                                lastTouchTime = System.currentTimeMillis();
                                velocityX = 0;
                                velocityY = 0;
                                touchInField = inField;
                            }
                            int px = pointerX[pointer];
                            int py = pointerY[pointer];
                            boolean calibrated;
                            if (inField) {
                                switch (state) {
                                    // Calibration accepts a tap within 32 px of the current target
                                    // and records its offset.
                                    case -10340:
                                        calibrationReset = false;
                                        if (calibrationStep < 9) {
                                            int dx = px - gridCenters[calibrationStep][0];
                                            int dy = py - gridCenters[calibrationStep][1];
                                            Log.i("MyTrace", "calibrationStep = " + calibrationStep + " dx = " + dx
                                                    + " dy = " + dy);
                                            if (Math.abs(dx) <= 32 && Math.abs(dy) <= 32) {
                                                calibrationDx[calibrationStep] = dx;
                                                calibrationDy[calibrationStep] = dy;
                                                calibrationStep++;
                                                refreshRequested = true;
                                                calibrated = true;
                                                break;
                                            }
                                        }
                                        calibrated = false;
                                        break;
                                    default:
                                        calibrated = false;
                                        break;
                                }
                            } else {
                                calibrated = false;
                            }
                            // In play a primary touch inside the field is claimed by selectCardAt.
                            // Other touches become a select tap when no menu, button or news box
                            // is under them, or else press slots, menu rows and buttons.
                            if (!calibrated && (scrollLocked || dragLocked || pointer != 0
                                    || !selectCardAt(pointerX[pointer], pointerY[pointer], inField))) {
                                boolean tapToEnter;
                                if (dragLocked) {
                                    tapToEnter = false;
                                } else if (!scrollLocked) {
                                    if (menuCount > 0 && menuState == state) {
                                        tapToEnter = false;
                                    } else if (buttonCount > 0 && buttonState == state) {
                                        tapToEnter = false;
                                    } else if (infoBoxActive && isPointInRect(infoBoxX, infoBoxX + infoBoxWidth,
                                            infoBoxY, infoBoxY + infoBoxHeight, x, y)) {
                                        tapToEnter = false;
                                    } else {
                                        tapToEnter = true;
                                    }
                                } else {
                                    tapToEnter = true;
                                }
                                if (tapToEnter && inField) {
                                    tapKey(1);
                                    touchConsumed = true;
                                    break;
                                }
                                pointerMoved[pointer] = false;
                                pointerDown[pointer] = true;
                                selectAtPoint(pointerX[pointer], pointerY[pointer], pointer);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        int x = (int) xs[pointer];
                        int y = (int) ys[pointer];
                        if (portrait) {
                            if (x >= 239) {
                                x = 239;
                            }
                            if (x <= 0) {
                                x = 0;
                            }
                        }
                        pointerX[pointer] = x;
                        pointerY[pointer] = y;
                        pointerActive[pointer] = false;
                        touchLocked = false;
                        if (pointer == 0) {
                            updateVelocity();
                        }
                        // In play, a release selects the touched card or, on the stock area (x 66
                        // to 102, y 168 to 218), turns the stock.
                        if (!scrollLocked && !dragLocked && !touchConsumed && pointer == 0) {
                            int px = pointerX[pointer];
                            int py = pointerY[pointer];
                            boolean fieldTap;
                            if (touchInField) {
                                switch (state) {
                                    case 110:
                                        if (touchedColumn != -1) {
                                            tapKey(1);
                                            cursorMoved = false;
                                            highlightEnabled = false;
                                        } else if (66 <= px && px <= 102 && 168 <= py && py <= 218) {
                                            tapKey(6);
                                        }
                                        fieldTap = true;
                                        break;
                                    default:
                                        fieldTap = false;
                                        break;
                                }
                            } else {
                                fieldTap = false;
                            }
                            // A field tap without a held slot ends here.
                            if (fieldTap && pressedSlot[pointer] == -1) {
                                break;
                            }
                        }
                        if (pointerDown[pointer]) {
                            if (pressedSlot[pointer] != -1) {
                                armPendingAction(pressedSlot[pointer], pointer, false);
                                painter.beginPartial();
                                redrawSlotGroup(pressedSlot[pointer], false);
                                painter.endPartial();
                                releaseComboKey(pressedSlot[pointer]);
                                pressedSlot[pointer] = -1;
                                releaseKey(pressedKey[pointer]);
                                if (keyState == 0) {
                                    buttonHeld = false;
                                }
                            }
                            if (pointer == 0) {
                                // Releasing over a menu row selects it; menuCount -1 stops further
                                // hits until the menu is drawn again.
                                if (hoveredMenuItem != -1) {
                                    hoveredMenuItem = -1;
                                    menuCount = -1;
                                    tapKey(1);
                                }
                                // Releasing over a button: in the quit menu setting buttons 7 to 9
                                // cycle their values and relabel table entries 2 to 4, and 10 asks
                                // for calibration; then the button maps to a tap of select,
                                // left/right for the arrows, or up/down, with yes/no setting the
                                // answer first.
                                if (hoveredButton != -1) {
                                    switch (hoveredButton) {
                                        case 7:
                                            if (inQuitMenu) {
                                                // Orientation cycles 1 to maxControlMode; auto (0)
                                                // is not offered.
                                                controlMode = controlMode >= maxControlMode ? 1 : controlMode + 1;
                                                buttonLabels[2] = controlModeName();
                                            }
                                            break;
                                        case 8:
                                            if (inQuitMenu) {
                                                clockSetting ^= 1;
                                                buttonLabels[3] = clockSettingName();
                                                drawClock(clockSetting == 1);
                                            }
                                            break;
                                        case 9:
                                            if (inQuitMenu) {
                                                sleepMode ^= 1;
                                                buttonLabels[4] = sleepModeName();
                                            }
                                            break;
                                        case 10:
                                            if (inQuitMenu) {
                                                exitRequested = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    painter.beginPartial();
                                    drawButtonById(hoveredButton, false);
                                    painter.endPartial();
                                    int key = 1;
                                    switch (hoveredButton) {
                                        case 0:
                                            yesSelected = true;
                                            break;
                                        case 1:
                                            yesSelected = false;
                                            break;
                                        case 3:
                                            key = 4;
                                            break;
                                        case 4:
                                            key = 5;
                                            break;
                                        case 5:
                                            key = 2;
                                            break;
                                        case 6:
                                            key = 3;
                                            break;
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                            // Inside the quit menu setting buttons send no action;
                                            // elsewhere they fall through to select.
                                            if (inQuitMenu) {
                                                key = 0;
                                                break;
                                            }
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 15:
                                            key = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    hoveredButton = -1;
                                    if (key != 0) {
                                        tapKey(key);
                                    }
                                }
                            }
                        }
                        pointerMoved[pointer] = false;
                        pointerDown[pointer] = false;
                        // Lifting ends any sticky wide-area hit.
                        stickyHit = false;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        for (int i = 0; i < pointerCount; i++) {
                            setPointerPosition((int) xs[i], (int) ys[i], i);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Turns trackball motion into direction taps on the dominant axis, at most one per 100 ms, and
     * the trackball button into select.
     */
    @Override
    public final boolean onTrackballEvent(MotionEvent event) {
        trackballX = event.getX();
        trackballY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                trackballDown = true;
                pressKey(1);
                break;
            case MotionEvent.ACTION_UP:
                trackballDown = false;
                releaseKey(1);
                break;
            case MotionEvent.ACTION_MOVE: {
                int direction;
                if (Math.abs(trackballX) > Math.abs(trackballY)) {
                    if (trackballX > 0.0F) {
                        direction = 5;
                    } else if (trackballX < 0.0F) {
                        direction = 4;
                    } else {
                        direction = 0;
                    }
                } else if (trackballY > 0.0F) {
                    direction = 3;
                } else if (trackballY < 0.0F) {
                    direction = 2;
                } else {
                    direction = 0;
                }
                long now = System.currentTimeMillis();
                lastTrackballEventTime = now;
                if (now - lastTrackballMoveTime > 100L) {
                    tapKey(direction);
                    lastTrackballDirection = direction;
                    lastTrackballMoveTime = now;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Game thread: loads or initialises progress, sets timers, loads pad images, builds the slot
     * table for ten-key, portrait or landscape, draws the first screen, then loops. Each pass
     * sleeps until the nearest timer, handles ads, news and the clock, dispatches at most one
     * press and one release, opens a requested quit menu, redraws, repaints pending labels and
     * runs due timers.
     */
    @Override
    public final void run() {
        while (gameThread == null) {
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
        }
        // Reserves the progress record before the first read.
        SaveStore.allocate("0", 2100);
        loadProgress();
        // Any other version wipes the first 1000 bytes and seeds both tables: time score 9400 (600
        // s, 0:10:00), point score 50, and volume 3.
        if (saveVersion != 3) {
            try {
                DataOutputStream stream = SaveStore.openOutput("0", 0);
                for (int i = 0; i < 1000; i++) {
                    stream.writeByte(0);
                }
                stream.close();
                SaveStore.commit();
            } catch (Exception ignored) {
            }
            loadProgress();
            bestScores[0] = 9400;
            bestScores[1] = 50;
            for (int i = 0; i < 10; i++) {
                scoreTable[0][i] = 9400;
                scoreTable[1][i] = 50;
            }
            volume = 3;
            saveProgress();
        }
        if (hasSavedGame) {
            menuIndex = 1;
        }
        // Timer periods in ms; slots 1 to 3 drive blink and repeat, the game clock and the busy
        // period.
        setRepeatTimer(0, 300);
        setRepeatTimer(1, 100);
        setRepeatTimer(2, 1000);
        setRepeatTimer(3, 100);
        random = new Random();
        state = -2;
        baseImage = ImageLoader.load("AndBase.png").image;
        upImage = ImageLoader.load("AndUp.png").image;
        downImage = ImageLoader.load("AndDown.png").image;
        leftImage = ImageLoader.load("AndLeft.png").image;
        rightImage = ImageLoader.load("AndRight.png").image;
        label2Image = ImageLoader.load("AndLabel2.png").image;
        label4Image = ImageLoader.load("AndLabel4.png").image;
        enterImage = ImageLoader.load("AndEnter.png").image;
        landBase1Image = ImageLoader.load("AndYBase1.png").image;
        landBase2Image = ImageLoader.load("AndYBase2.png").image;
        landUpImage = ImageLoader.load("AndYUp.png").image;
        landDownImage = ImageLoader.load("AndYDown.png").image;
        landLeftImage = ImageLoader.load("AndYLeft.png").image;
        landRightImage = ImageLoader.load("AndYRight.png").image;
        landLabel2Image = ImageLoader.load("AndYLabel2.png").image;
        landEnterImage = ImageLoader.load("AndYEnter.png").image;
        painter.beginPartial();
        // Ten-key mode shows only soft-key and setting slots; the hint appears during the first
        // three launches.
        if (tenKeyMode) {
            addSlot(5, 8, 248, 64, 40, false, "");
            addSlot(6, 168, 248, 64, 40, false, "");
            addSlot(7, 74, 251, 46, 34, false, "");
            addSlot(8, 120, 251, 46, 34, false, "");
            addSlot(9, 74, 292, 46, 34, false, "");
            addSlot(10, 120, 292, 46, 34, false, "");
            painter.drawImage(baseImage, -shiftX, 240);
            if (launchCount <= 3) {
                showTenKeyHint(true);
            }
        } else if (portrait) {
            addSlot(0, 56, 248, 48, 33, true, "");
            addSlot(1, 56, 328, 48, 33, true, "");
            addSlot(2, 4, 288, 48, 33, true, "");
            addSlot(3, 108, 288, 48, 33, true, "");
            addSlot(4, 56, 288, 48, 33, true, "");
            addSlot(7, 4, 248, 46, 34, false, "");
            addSlot(8, 108, 248, 46, 34, false, "");
            addSlot(9, 4, 328, 46, 34, false, "");
            addSlot(10, 108, 328, 46, 34, false, "");
            addSlot(11, 26, 284, 44, 54, false, "");
            addSlot(12, 108, 284, 44, 54, false, "");
            addSlot(6, 172, 258, 64, 40, false, "");
            addSlot(5, 172, 316, 64, 40, false, "");
            painter.drawImage(baseImage, -shiftX, 240);
        } else {
            // Landscape pad origin is (4, 132) plus any ad shift.
            int[] offset = slotOffset(-1, 4);
            landscapeLayout = true;
            padX = offset[0] + 4;
            padY = offset[1] + 132;
            padWidth = 88;
            padHeight = 88;
            if (portrait && portraitFlipped) {
                padX = 240 - (padX + 94);
            }
            addSlot(0, 38, 132, 20, 38, true, "");
            addSlot(1, 38, 182, 20, 38, true, "");
            addSlot(2, 4, 166, 38, 26, true, "");
            addSlot(3, 54, 166, 38, 26, true, "");
            addSlot(7, 4, 28, 46, 34, false, "");
            addSlot(8, 52, 28, 46, 34, false, "");
            addSlot(9, 4, 66, 46, 34, false, "");
            addSlot(10, 52, 66, 46, 34, false, "");
            addSlot(5, 348, 54, 44, 40, false, "");
            addSlot(6, 348, 104, 44, 40, false, "");
            addSlot(4, 348, 164, 44, 54, true, "");
            addSlot(11, 9, 164, 44, 54, false, "");
            addSlot(12, 348, 164, 44, 54, false, "");
            painter.drawImage(landBase1Image, -shiftX, 0);
            painter.drawImage(landBase2Image, 240, 0);
        }
        enterButtonVisible = true;
        numberButtonsVisible = false;
        sideButtonsVisible = false;
        redrawSlotGroup(0, false);
        redrawSlotGroup(1, false);
        redrawSlotGroup(2, false);
        redrawSlotGroup(3, false);
        redrawSlotGroup(4, false);
        findTouchedSlot(-1, -1, 0);
        painter.refresh(3);
        painter.endPartial();
        render();
        int sleepMs = 35;
        while (gameThread != null) {
            long frameStart = System.currentTimeMillis();
            try {
                Thread.sleep(sleepMs);
            } catch (Exception ignored) {
            }
            // The activity is ticked every pass.
            activity.onTick();
            if (lastState != state) {
                lastState = state;
                painter.refresh(1);
            }
            if (!portrait && clockSetting == 1) {
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE) + hour * 60;
                if (lastClockMinute != minutes) {
                    lastClockMinute = minutes;
                    drawClock(true);
                }
            }
            // The ten-key hint is removed 5 s after showing.
            if (hintShown && System.currentTimeMillis() - hintShownAt > 5000L) {
                showTenKeyHint(false);
            }
            // On the title and local ranking an ad shows after 1 s without touching; elsewhere or
            // while touching it is hidden.
            if (state != -4 && !infoVisible && launchCount >= 3) {
                boolean onMenu;
                switch (state) {
                    case 0:
                    case 5:
                        onMenu = true;
                        break;
                    default:
                        onMenu = false;
                        break;
                }
                if (onMenu) {
                    if (!idleOnMenu) {
                        idleOnMenu = true;
                        idleSince = System.currentTimeMillis();
                    }
                } else {
                    idleOnMenu = false;
                    adVisible = false;
                }
                if (pointerDown[0]) {
                    idleOnMenu = false;
                    adVisible = false;
                }
                if (idleOnMenu && System.currentTimeMillis() - idleSince >= 1000L) {
                    adVisible = true;
                } else {
                    adVisible = false;
                }
                activity.setAdVisible(adVisible);
            }
            // The news overlay closes 8 s after first shown; tapping it on the title opens its
            // link and closes it.
            if (!infoDismissed) {
                if (infoVisible && System.currentTimeMillis() - idleSince >= 8000L) {
                    infoVisible = false;
                    infoDismissed = true;
                    redrawRequested = true;
                }
                switch (state) {
                    case 0:
                        if (pointerDown[0] && infoVisible) {
                            int x = pointerX[0];
                            int y = pointerY[0];
                            if (isPointInRect(infoBoxX, infoBoxX + infoBoxWidth, infoBoxY, infoBoxY + infoBoxHeight, x,
                                    y)) {
                                openUrl(newsTexts[newsIndex + 1]);
                                infoVisible = false;
                                infoDismissed = true;
                                redrawRequested = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            if (inputCooldown > 0) {
                inputCooldown--;
            }
            // One press per pass, lowest action first; presses are dropped while inputCooldown
            // runs.
            int pressed = findPressedKey();
            if (pressed != -1) {
                switch (state) {
                    case 110:
                        switch (pressed) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                highlightEnabled = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                keyPressedFlags[pressed] = false;
                if (inputCooldown == 0) {
                    inKeyEvent = true;
                    dispatchEvent(0, pressed);
                    inKeyEvent = false;
                }
            }
            int released = findReleasedKey();
            if (released != -1) {
                keyReleasedFlags[released] = false;
                inKeyEvent = true;
                dispatchEvent(1, released);
                inKeyEvent = false;
            }
            // Back on the title opens the blocking quit menu here, on the game thread.
            if (backRequested) {
                backRequested = false;
                showQuitMenu();
                redrawRequested = true;
            }
            if (redrawRequested || refreshRequested) {
                redrawRequested = false;
                refreshRequested = false;
                dispatchEvent(3, 0);
            }
            labelUpdate:
            {
                // Deferred label and setting-slot repaints, using the same three drawing cases as
                // flushLabels.
                if (labelUpdatePending) {
                    labelUpdatePending = false;
                    flushLabels();
                    if (dirtyButton7 || dirtyButton8 || dirtyButton9 || dirtyButton10) {
                        synchronized (DrawLock.lock) {
                            if (ScreenPainter.isPartialOpen()) {
                                if (dirtyButton7) {
                                    refreshSlot(7);
                                }
                                if (dirtyButton8) {
                                    refreshSlot(8);
                                }
                                if (dirtyButton9) {
                                    refreshSlot(9);
                                }
                                if (dirtyButton10) {
                                    refreshSlot(10);
                                }
                            } else if (ScreenPainter.isFrameOpen()) {
                                if (Thread.currentThread().getId() != gameThread.getId()) {
                                    labelUpdatePending = true;
                                    break labelUpdate;
                                }
                                painter.beginNested();
                                if (dirtyButton7) {
                                    refreshSlot(7);
                                }
                                if (dirtyButton8) {
                                    refreshSlot(8);
                                }
                                if (dirtyButton9) {
                                    refreshSlot(9);
                                }
                                if (dirtyButton10) {
                                    refreshSlot(10);
                                }
                                painter.endNested();
                            } else {
                                painter.beginPartial();
                                if (dirtyButton7) {
                                    refreshSlot(7);
                                }
                                if (dirtyButton8) {
                                    refreshSlot(8);
                                }
                                if (dirtyButton9) {
                                    refreshSlot(9);
                                }
                                if (dirtyButton10) {
                                    refreshSlot(10);
                                }
                                painter.endPartial();
                            }
                            dirtyButton7 = false;
                            dirtyButton8 = false;
                            dirtyButton9 = false;
                            dirtyButton10 = false;
                        }
                    }
                }
            }
            synchronized (DrawLock.lock) {
                if (buttonRefreshPending) {
                    buttonRefreshPending = false;
                    painter.beginPartial();
                    redrawSlotGroup(4, false);
                    redrawSlotGroup(5, false);
                    redrawSlotGroup(6, false);
                    painter.endPartial();
                }
            }
            long afterEvents = System.currentTimeMillis();
            long elapsed = afterEvents - frameStart;
            sleepMs = 35;
            // Timers: subtract time since the pass began; one within 15 ms of zero fires,
            // repeating ones reload their period after clamping overdue time to -100, one-shot
            // ones stop. The next sleep is the smallest remaining time, at least 15 ms.
            for (int i = 0; i < 7; i++) {
                if (timerActive[i]) {
                    timerRemaining[i] = (int) (timerRemaining[i] - elapsed);
                    if (timerRemaining[i] < 15) {
                        if (timerRepeat[i]) {
                            // E.g. period 100 and remaining -250: clamped to -100 and reloaded to
                            // 0, so it fires again next pass instead of catching up several
                            // periods.
                            if (timerRemaining[i] < -100) {
                                timerRemaining[i] = -100;
                            }
                            timerRemaining[i] += timerPeriod[i];
                        } else {
                            timerActive[i] = false;
                        }
                        inTimerEvent = true;
                        dispatchEvent(2, i);
                        inTimerEvent = false;
                    }
                    if (sleepMs > timerRemaining[i]) {
                        sleepMs = timerRemaining[i];
                    }
                }
            }
            if (sleepMs < 15) {
                sleepMs = 15;
            }
            long afterTimers = System.currentTimeMillis();
            // Time spent in timer handlers is charged as well, so slow handlers do not stretch
            // periods.
            long spent = afterTimers - afterEvents;
            for (int i = 0; i < 7; i++) {
                if (timerActive[i]) {
                    timerRemaining[i] = (int) (timerRemaining[i] - spent);
                }
            }
            updateKeyTimers(afterTimers);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * On the first call sizes the drawing buffer and starts the game thread; later calls only
     * close an idle partial update. The 240-wide logical field is scaled to fit: portrait needs at
     * least 3:2 height, landscape a 5:3 canvas (400x240 logical, shiftX 100), with ad space
     * reserved when ads are on.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (gameThread == null) {
            int length = getWidth();
            int height = getHeight();
            // For one model family the size given to setScreenMode replaces the view size.
            if (Build.MODEL.indexOf("Kindle Fire") >= 0) {
                length = (int) screenWidth;
                height = (int) screenHeight;
            }
            int surfaceWidth;
            // surfaceWidth becomes the dimension along the intended width and length the other,
            // swapping when the surface disagrees with the mode.
            if (portrait && length > height || !portrait && length < height) {
                surfaceWidth = height;
            } else {
                surfaceWidth = length;
                length = height;
            }
            int y;
            float drawScale;
            int x;
            int bufferHeight;
            if (surfaceWidth < length) {
                int adSpace;
                if (MGolf.adEnabled) {
                    adSpace = MGolf.adHeight + length / 50;
                    length -= adSpace;
                    y = surfaceWidth * 50 / 320;
                } else {
                    adSpace = 0;
                    y = 0;
                }
                // E.g. portrait 480x800 without ads: 720 <= 800, so scale 2 and x 0.
                if (surfaceWidth * 3 / 2 <= length) {
                    drawScale = surfaceWidth / 240.0F;
                    x = 0;
                } else {
                    int scaledWidth = length * 2 / 3;
                    x = (surfaceWidth - scaledWidth) / 2;
                    drawScale = scaledWidth / 240.0F;
                }
                bufferHeight = adSpace + length;
                shiftX = 0;
            } else {
                if (Build.MODEL.indexOf("Kindle Fire") >= 0) {
                    length -= 20;
                }
                int adSpace;
                if (MGolf.adEnabled) {
                    if (MGolf.adHeight <= 50) {
                        adSpace = MGolf.adHeight - 18;
                    } else {
                        adSpace = MGolf.adHeight - 2;
                    }
                    length -= adSpace;
                } else {
                    adSpace = 0;
                }
                int top;
                // E.g. landscape 800x480 without ads: 480 * 5 / 3 = 800 fits, so x 0 and scale 2.
                if (length * 5 / 3 <= surfaceWidth) {
                    x = (surfaceWidth - length * 5 / 3) / 2;
                    top = 0;
                    drawScale = length / 240.0F;
                } else {
                    int scaledHeight = surfaceWidth * 3 / 5;
                    top = (length - scaledHeight) / 2;
                    x = 0;
                    drawScale = scaledHeight / 240.0F;
                }
                y = top + adSpace;
                bufferHeight = adSpace + length;
                shiftX = 100;
            }
            Log.i("MyTrace", "MGolf.adWidth = " + MGolf.adWidth + " MGolf.adHeight = " + MGolf.adHeight);
            Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + surfaceWidth + " height = " + bufferHeight);
            Log.i("MyTrace", "scale = " + drawScale);
            offsetX = x;
            offsetY = y;
            scale = drawScale;
            screenWidth = surfaceWidth;
            screenHeight = bufferHeight;
            bufferImage = PixelImage.create(surfaceWidth, bufferHeight);
            graphics = painter = new ScreenPainter(bufferImage, surfaceHolder, activity);
            painter.setViewport(offsetX, offsetY, shiftX, scale);
            // The game thread gets a 1 MiB stack.
            gameThread = new Thread(new ThreadGroup("main"), this, "name", 1048576L);
            gameThread.start();
        } else if (!ScreenPainter.isFrameOpen() && !ScreenPainter.isPartialOpen()) {
            painter.endPartial();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
