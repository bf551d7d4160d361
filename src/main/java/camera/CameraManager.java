package camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera (android.hardware.Camera), runs its preview on the scanner's surface and
 * hands single preview frames to the decoder. The framing rectangle is a square in the middle of
 * the screen.
 */
public final class CameraManager {

    private final Context context;
    private Camera camera;
    private Point screenResolution;
    private Point cameraResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // The first back-facing camera; without camera info (e.g. none reported) camera 0 and the
        // usual sensor orientation of 90 degrees.
        int id = 0;
        int orientation = 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                orientation = info.orientation;
                break;
            }
        }
        Camera theCamera = Camera.open(id);
        if (theCamera == null)
            throw new IOException("Camera " + id + " could not be opened");
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenResolution = new Point();
        display.getRealSize(screenResolution);
        cameraResolution = CameraConfiguration.findBestPreviewSize(theCamera.getParameters(), screenResolution);
        if (cameraResolution == null) {
            Camera.Size size = theCamera.getParameters().getPreviewSize();
            cameraResolution = new Point(size.width, size.height);
        }
        CameraConfiguration.setDesiredParameters(theCamera, cameraResolution);
        theCamera.setDisplayOrientation((orientation - display.getRotation() * 90 + 360) % 360);
        theCamera.setPreviewDisplay(holder);
        theCamera.startPreview();
        camera = theCamera;
        framingRect = null;
        framingRectInPreview = null;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** mode is a Camera.Parameters flash mode: "on", "off" or "auto". */
    public synchronized void setFlashMode(String mode) {
        if (camera != null)
            CameraConfiguration.setFlash(camera, mode);
    }

    /** Torch for the light sensor in AUTO mode: lit, or back to the camera's "auto". */
    public synchronized void setTorch(boolean on) {
        setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_AUTO);
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * The next preview frame goes to handler as message what, with the frame bytes as obj and its
     * width and height as arg1 and arg2.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null)
            camera.setOneShotPreviewCallback((data, cam) ->
                    handler.obtainMessage(what, cameraResolution.x, cameraResolution.y, data).sendToTarget());
    }

    /** A square of 5/8 of the screen's short side in the middle of the screen; null before open. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null && screenResolution != null) {
            int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
            int left = (screenResolution.x - side) / 2;
            int top = (screenResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The framing square in preview coordinates. Both squares are centred, so the preview's
     * rotation does not matter: only the side is scaled by short side over short side.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect rect = getFramingRect();
            if (rect == null || cameraResolution == null)
                return null;
            int previewShort = Math.min(cameraResolution.x, cameraResolution.y);
            int side = Math.min(rect.width() * previewShort / Math.min(screenResolution.x, screenResolution.y), previewShort);
            int left = (cameraResolution.x - side) / 2;
            int top = (cameraResolution.y - side) / 2;
            framingRectInPreview = new Rect(left, top, left + side, top + side);
        }
        return framingRectInPreview;
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
