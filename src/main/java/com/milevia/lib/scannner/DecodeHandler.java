/*
 * Each decode message carries one preview frame, laid out as CameraManager.requestPreviewFrame
 * sends it. Only the framing rectangle that buildLuminanceSource crops out is decoded. A frame
 * that is handled without an unexpected exception gets exactly one reply, which keeps the
 * CaptureHandler's one-frame-at-a-time loop going.
 */
package com.milevia.lib.scannner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

import camera.CameraManager;

/**
 * Lives on the decode thread: decodes the framing rectangle of one preview frame and answers
 * the CaptureHandler with decode_succeeded (the Result) or decode_failed.
 */
final class DecodeHandler extends Handler {

    private final Handler captureHandler;
    private final CameraManager cameraManager;
    /**
     * One reader is reused for every frame; it is touched only on the decode thread.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    DecodeHandler(Looper looper, Handler captureHandler, CameraManager cameraManager, Map<DecodeHintType, Object> hints) {
        super(looper);
        this.captureHandler = captureHandler;
        this.cameraManager = cameraManager;
        // The hints (formats, character set) are set once, so decodeWithState reuses them for
        // every frame.
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        // Any other message type is ignored and gets no reply.
        if (message.what != R.id.decode)
            return;
        Result result = null;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    cameraManager.buildLuminanceSource((byte[]) message.obj, message.arg1, message.arg2)));
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Runs in finally, so state that decodeWithState keeps is cleared even after a frame
            // with no code.
            reader.reset();
        }
        if (result != null)
            Message.obtain(captureHandler, R.id.decode_succeeded, result).sendToTarget();
        else
            Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
    }
}
