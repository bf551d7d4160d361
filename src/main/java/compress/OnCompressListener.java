package compress;

import java.io.File;

/**
 * Progress of a Compressor run; onSuccess and onError come on the main thread.
 */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
