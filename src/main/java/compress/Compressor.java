package compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a smaller JPEG of an image into a folder. Images whose long side is over MAX_SIDE are
 * decoded at a power-of-two sample size that brings it within the limit.
 */
public class Compressor {
    static final int MAX_SIDE = 1280;
    static final int QUALITY = 80;

    private final Context context;
    private Uri uri;
    private String targetDir;
    private OnCompressListener listener;

    private Compressor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Compressor with(Context context) {
        return new Compressor(context);
    }

    public Compressor load(Uri uri) {
        this.uri = uri;
        return this;
    }

    public Compressor setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Compressor setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Calls onStart at once, compresses on a worker thread and reports back on the main thread.
     */
    public void launch() {
        Handler main = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(() -> {
            try {
                File file = compress();
                main.post(() -> listener.onSuccess(file));
            } catch (Throwable e) {
                main.post(() -> listener.onError(e));
            }
        }).start();
    }

    private File compress() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = UriUtils.openInputStream(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = UriUtils.openInputStream(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        File file = File.createTempFile("IMG_", ".jpg", new File(targetDir));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            bitmap.recycle();
        }
        return file;
    }

    /**
     * Smallest power of two by which the long side fits MAX_SIDE, e.g. 4000x3000 gives 4.
     */
    static int sampleSize(int width, int height) {
        int side = Math.max(width, height);
        int size = 1;
        while (side / size > MAX_SIDE) {
            size *= 2;
        }
        return size;
    }
}
