package jp.ralrerel.mgolf;

import android.graphics.Bitmap;

/** An image the game draws or draws on, kept at its pixel size. */
final class PixelImage {
    final Bitmap bitmap;

    PixelImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    static PixelImage create(int width, int height) {
        // A created bitmap is mutable, so a Canvas can draw on it.
        return new PixelImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    int getWidth() {
        return bitmap.getWidth();
    }

    int getHeight() {
        return bitmap.getHeight();
    }
}
