package jp.ralrerel.mgolf;

/** The lock that the UI thread and the game thread take around drawing on the shared screen buffer. */
final class DrawLock {
    /**
     * Both threads must synchronize on this one object.
     */
    static final Object lock = new Object();

    /**
     * Never instantiated: only the static lock is used.
     */
    private DrawLock() {
    }
}
