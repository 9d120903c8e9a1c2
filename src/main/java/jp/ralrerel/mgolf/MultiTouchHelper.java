package jp.ralrerel.mgolf;

import android.view.MotionEvent;

/** Reads a touch event's pointers: at most four, a second pointer's down and up taken as down and up. */
final class MultiTouchHelper {
    private static final int MAX_POINTERS = 4;
    private MotionEvent event;

    /**
     * Call this first for each event: it stores the event that the other methods read.
     */
    int getAction(MotionEvent event) {
        this.event = event;
        int action = event.getActionMasked();
        switch (action) {
            // A further finger going down or up reads as a plain down or up; getActionIndex says
            // which pointer it was.
            case MotionEvent.ACTION_POINTER_DOWN:
                return MotionEvent.ACTION_DOWN;
            case MotionEvent.ACTION_POINTER_UP:
                return MotionEvent.ACTION_UP;
            default:
                return action;
        }
    }

    int getPointerCount() {
        // Capped at four, so the arrays passed to getCoordinates need room for four entries.
        return Math.min(event.getPointerCount(), MAX_POINTERS);
    }

    int getActionIndex() {
        return event.getActionIndex();
    }

    void getCoordinates(float[] xs, float[] ys) {
        for (int i = 0; i < getPointerCount(); i++) {
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
    }
}
