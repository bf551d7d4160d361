package camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;
import java.util.Locale;

/**
 * Camera parameters for scanning: preview size, focus and the flash setting.
 */
public final class CameraConfiguration {

    public static FlashMode flashMode = FlashMode.AUTO;

    private CameraConfiguration() {
    }

    /**
     * The supported size (landscape, as the sensor gives it) whose aspect is closest to the
     * screen's, the larger one on a tie, no wider than the screen's long side. Null keeps the
     * camera's default.
     */
    static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
        int longSide = Math.max(screen.x, screen.y);
        float screenRatio = longSide * 1.0f / Math.min(screen.x, screen.y);
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width > longSide)
                continue;
            float diff = Math.abs(size.width * 1.0f / size.height - screenRatio);
            if (diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best == null ? null : new Point(best.width, best.height);
    }

    /** Preview size, continuous focus where the camera has it, and the current flash mode. */
    static void setDesiredParameters(Camera camera, Point previewSize) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.setParameters(parameters);
        setFlash(camera, flashMode.name().toLowerCase(Locale.ROOT));
    }

    /** Sets a Camera.Parameters flash mode ("on", "off", "auto", "torch") if the camera has it. */
    static void setFlash(Camera camera, String mode) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
