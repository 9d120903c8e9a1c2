package jp.ralrerel.mgolf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * The game's Graphics: draws in game units on an image. The screen painter draws on the screen buffer through
 * the viewport and shows the buffer on the surface when a frame or a partial update ends. A frame draws on the
 * 240 by 240 field alone; partial updates and nested drawing reach the keys around it too.
 */
final class ScreenPainter {
    /**
     * Static and shared by every painter, and volatile because other threads read them.
     */
    private static volatile boolean frameOpen;
    private static volatile boolean partialOpen;
    private static final int FIELD_SIZE = 240;
    private final PixelImage target;
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final SurfaceHolder holder;
    private int fontSize;

    ScreenPainter(PixelImage target) {
        this(target, null, null);
    }

    ScreenPainter(PixelImage buffer, SurfaceHolder holder, MGolf activity) {
        target = buffer;
        canvas = new Canvas(buffer.bitmap);
        this.holder = holder;
        // Gives the paint and getFontSize() their starting size.
        setFontSize(12);
    }

    static boolean isFrameOpen() {
        return frameOpen;
    }

    static boolean isPartialOpen() {
        return partialOpen;
    }

    /** Game point (x, y) lands at (offsetX + (x + shiftX) * scale, offsetY + y * scale). */
    void setViewport(int offsetX, int offsetY, int shiftX, float scale) {
        // The shift is in game units, so it is scaled, while the offsets stay in pixels. For
        // example, offset 0, shift 10 and scale 2 put game x 5 at pixel 30. This stacks on the
        // canvas's current matrix, so call it once per painter.
        canvas.translate(offsetX + shiftX * scale, offsetY);
        canvas.scale(scale, scale);
    }

    void beginFrame() {
        // Opening twice saves and clips only once, so the single restore in endFrame balances it.
        if (!frameOpen) {
            frameOpen = true;
            clipToField();
        }
    }

    void endFrame() {
        if (frameOpen) {
            frameOpen = false;
            canvas.restore();
        }
        // The buffer is shown even when no frame was open.
        show();
    }

    void beginPartial() {
        partialOpen = true;
    }

    void endPartial() {
        partialOpen = false;
        show();
    }

    void beginNested() {
        // Drops the field clip so drawing can reach the keys; endNested puts it back. This needs
        // an open frame, since a restore without a matching save fails. save() also holds the
        // matrix, so a viewport set after beginFrame is undone here.
        canvas.restore();
    }

    void endNested() {
        clipToField();
    }

    private void clipToField() {
        canvas.save();
        // In game units, so after the viewport scale the clip covers 240 by 240 units.
        canvas.clipRect(0, 0, FIELD_SIZE, FIELD_SIZE);
    }

    void refresh(int times) {
        for (int i = 0; i < times; i++) {
            show();
        }
    }

    private void show() {
        if (holder == null) {
            return;
        }
        // lockCanvas returns null while there is no surface, and the update is then skipped.
        Canvas screen = holder.lockCanvas();
        if (screen != null) {
            // The buffer is copied pixel for pixel; the viewport scaling is already drawn into it.
            screen.drawBitmap(target.bitmap, 0, 0, null);
            holder.unlockCanvasAndPost(screen);
        }
    }

    void setColor(int argb) {
        paint.setColor(argb);
    }

    void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /** The outline covers width + 1 by height + 1 points, as the game's layout expects. */
    void drawRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // The half-unit offset centres the one-unit stroke on pixel centres, so the lines cover x
        // to x + width inclusive.
        canvas.drawRect(x + 0.5F, y + 0.5F, x + width + 0.5F, y + height + 0.5F, paint);
    }

    void drawString(String text, int x, int baselineY) {
        paint.setStyle(Paint.Style.FILL);
        // Anti-aliasing is for text only; rectangles stay hard-edged.
        paint.setAntiAlias(true);
        canvas.drawText(text, x, baselineY, paint);
        paint.setAntiAlias(false);
    }

    void drawImage(PixelImage image, int x, int y) {
        canvas.drawBitmap(image.bitmap, x, y, null);
    }

    void drawImageRegion(PixelImage image, int dx, int dy, int sx, int sy, int width, int height) {
        canvas.drawBitmap(image.bitmap, new Rect(sx, sy, sx + width, sy + height),
                new Rect(dx, dy, dx + width, dy + height), null);
    }

    void setFontSize(int size) {
        fontSize = size;
        paint.setTextSize(size);
    }

    int getFontSize() {
        return fontSize;
    }

    int getFontDescent() {
        return (int) Math.ceil(paint.descent());
    }

    int stringWidth(String text) {
        // Rounded up so the layout never gives a string less room than it takes.
        return (int) Math.ceil(paint.measureText(text));
    }
}
