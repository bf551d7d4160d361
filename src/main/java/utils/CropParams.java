package utils;

import android.net.Uri;

/**
 * What CropContract asks the crop screen for: the image, its aspect ratio and the output side.
 */
public class CropParams {
    public final Uri uri;
    public final int aspectX;
    public final int aspectY;
    public final int size;

    public CropParams(Uri uri, int aspectX, int aspectY, int size) {
        this.uri = uri;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.size = size;
    }
}
