package jp.ralrerel.mgolf;

import android.graphics.BitmapFactory;

/** Loads the game's art, unscaled, from its resources or from the bytes of an image file. */
final class ImageLoader {
    final PixelImage image;

    private ImageLoader(PixelImage image) {
        this.image = image;
    }

    static ImageLoader load(String fileName) {
        return new ImageLoader(new PixelImage(BitmapFactory.decodeResource(TrampView.appContext.getResources(),
                ResourceLookup.getResourceId(fileName), unscaled())));
    }

    /**
     * A failed decode gives a PixelImage around a null bitmap.
     */
    static ImageLoader load(byte[] data) {
        return new ImageLoader(new PixelImage(BitmapFactory.decodeByteArray(data, 0, data.length, unscaled())));
    }

    private static BitmapFactory.Options unscaled() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Resources are otherwise scaled to the screen density, and the art's pixel sizes would no
        // longer match the game's coordinates.
        options.inScaled = false;
        return options;
    }
}
