package jp.ralrerel.mgolf;

/** A tune to play: the id of its raw resource. */
final class MusicResource {
    /**
     * A raw resource id; SoundPlayer builds an android.resource URI from it.
     */
    int resourceId;
}
