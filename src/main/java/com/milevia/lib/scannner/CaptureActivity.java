package com.milevia.lib.scannner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import com.google.zxing.common.HybridBinarizer;

import camera.CameraConfiguration;
import camera.CameraManager;
import camera.FlashMode;
import device.AmbientLightManager;
import device.BeepManager;
import result.ScanResultDispatcher;
import util.FinishListener;
import util.UriUtils;

/**
 * 功能：扫一扫界面
 */
public final class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;
    private CameraManager cameraManager;
    private CaptureHandler handler;
    private ViewfinderView viewfinderView;
    private SurfaceView previewView;
    private TextView statusView;
    private Collection<BarcodeFormat> decodeFormats;
    private String characterSet;
    private ActivityResultLauncher<String> photoPickerLauncher;

    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_title));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    /**
     * Locks the current orientation.
     */
    private int getDisplayRotation() {
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
    }

    /**
     * Pixels are copied before recycle(), so the bitmap is unusable afterwards. A null bitmap or
     * any decode failure ends in the toast.
     */
    private void decodeQrFromBitmap(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.recycle();
            RGBLuminanceSource luminanceSource = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));
            Result result = new MultiFormatReader().decode(binaryBitmap);
            ScanResultDispatcher.dispatch(CaptureActivity.this, result);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "未能识别图片中的二维码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The bounds-only pass reads the size without allocating pixels. With sample size 1, the
     * second pass decodes at full resolution.
     */
    private void decodeQrFromFile(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            decodeQrFromBitmap(BitmapFactory.decodeFile(path, options));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "未能识别图片中的二维码", Toast.LENGTH_SHORT).show();
        }
    }

    private void decodeQrFromUri(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A stream is consumed by a decode, so the second pass opens the URI again.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                decodeQrFromBitmap(BitmapFactory.decodeStream(in, null, options));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "未能识别图片中的二维码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns 0 if the system dimension cannot be resolved.
     */
    private int getStatusBarHeight(final Context context) {
        int height = 0;
        try {
            final Resources resources = context.getResources();
            height = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height",
                    "dimen", "android"));
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return height;
    }

    /**
     * If the camera is already open, this returns without changes. The handler is created only
     * when none exists. An open failure shows a dialog that finishes the activity.
     */
    private void initCamera(SurfaceHolder holder) {
        if (holder == null)
            throw new IllegalStateException("No SurfaceHolder provided");
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(holder);
            if (handler == null)
                handler = new CaptureHandler(this, decodeFormats, null, characterSet, cameraManager);
        } catch (IOException e) {
            Log.w(TAG, e);
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
        // Without both resolutions the preview keeps its layout size.
        if (cameraManager.getCameraResolution() == null)
            return;
        if (cameraManager.getScreenResolution() == null) {
            return;
        }
        Point screenPoint = cameraManager.getScreenResolution();
        Point previewPoint = cameraManager.getCameraResolution();
        // Ratios are long side over short side. Preview 1920x1080 gives 1.78 and screen 1080x2340
        // gives 2.17. The difference of 0.39 is above 0.1, so the view is resized.
        float previewRatio = Math.max(previewPoint.x, previewPoint.y) * 1.0f / Math.min(previewPoint.x, previewPoint.y);
        float screenRatio = Math.max(screenPoint.x, screenPoint.y) * 1.0f / Math.min(screenPoint.x, screenPoint.y);
        // stretch the preview view when the screen and camera aspect ratios differ noticeably
        if (Math.abs(screenRatio - previewRatio) > 0.1f) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
            if (screenPoint.y > previewPoint.x) {
                // Integer math. With screen (1080,2340) and preview (1920,1080), width =
                // 2340*1080/1920 = 1316.
                params.width = screenPoint.y * previewPoint.y / previewPoint.x;
            } else {
                params.height = previewPoint.x * screenPoint.x / previewPoint.y;
            }
            previewView.setLayoutParams(params);
        }
    }

    private void decodeFromPickedImage(Uri uri) {
        if (uri == null)
            return;
        decodeQrFromUri(uri);
    }

    private void resetStatusView() {
        statusView.setText(R.string.msg_default_status);
        statusView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public void returnResult(ParsedResult parsedResult, ParsedResultType resultType, Result rawResult) {
        Intent intent = new Intent();
        intent.putExtra("resultText", rawResult.getText());
        setResult(RESULT_OK, intent);
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public void onDecodeResult(Result result) {
        inactivityTimer.onActivity();
        ScanResultDispatcher.dispatch(this, result);
    }

    public void restartPreviewAfterDelay(long delayMillis) {
        // The handler is null while paused or before the camera opens, so only the status view
        // resets then.
        if (handler != null)
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMillis);
        resetStatusView();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 103 with RESULT_OK and non-null data.
        if (data != null && requestCode == 103 && resultCode == RESULT_OK)
            decodeQrFromFile(UriUtils.getPath(this, data.getData()));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Content draws behind the status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_capture);
        Toolbar toolbar = findViewById(R.id.toolBar);
        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // Pushes the toolbar below the status bar that the content now draws under.
        toolbarParams.topMargin = getStatusBarHeight(this);
        toolbar.setLayoutParams(toolbarParams);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        ambientLightManager = new AmbientLightManager(this);
        // registerForActivityResult must be called before the activity is started, so it is done
        // in onCreate.
        photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> decodeFromPickedImage(uri));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.capture, menu);
        return true;
    }

    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_flash) {
            int icon;
            // Each tap cycles AUTO, then ON, then OFF, then back to AUTO. The light sensor runs
            // only in AUTO.
            if (FlashMode.getCurrent() == FlashMode.AUTO) {
                CameraConfiguration.flashMode = FlashMode.ON;
                ambientLightManager.stop();
                cameraManager.setFlashMode("on");
                icon = R.drawable.ic_flash_on;
            } else if (FlashMode.getCurrent() == FlashMode.ON) {
                CameraConfiguration.flashMode = FlashMode.OFF;
                ambientLightManager.stop();
                cameraManager.setFlashMode("off");
                icon = R.drawable.ic_flash_off;
            } else {
                CameraConfiguration.flashMode = FlashMode.AUTO;
                cameraManager.setFlashMode("auto");
                ambientLightManager.start(cameraManager);
                icon = R.drawable.ic_flash_auto;
            }
            item.setIcon(icon);
        } else if (itemId == R.id.menu_photo) {
            photoPickerLauncher.launch("image/*");
        } else if (itemId == android.R.id.home)
            finish();
        return true;
    }

    protected void onPause() {
        // The handler is nulled so initCamera builds a fresh one on the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        ambientLightManager.stop();
        beepManager.close();
        cameraManager.closeDriver();
        // Without a surface, the callback added in onResume is still registered and is removed
        // here.
        if (!hasSurface) {
            previewView = findViewById(R.id.preview_view);
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // A new CameraManager is created on every resume, after closeDriver in onPause.
        cameraManager = new CameraManager(getApplication());
        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
        statusView = findViewById(R.id.status_view);
        handler = null;
        setRequestedOrientation(getDisplayRotation());
        resetStatusView();
        beepManager.updatePrefs();
        ambientLightManager.start(cameraManager);
        inactivityTimer.onResume();
        decodeFormats = null;
        characterSet = null;
        previewView = findViewById(R.id.preview_view);
        SurfaceHolder holder = previewView.getHolder();
        // A surviving surface lets the camera open at once. Otherwise the camera waits for
        // surfaceCreated.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged, and initCamera2 then throws IllegalStateException.
        if (holder == null)
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        // The flag stops a second surfaceCreated from reopening the camera.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Resetting the flag makes the next onResume wait for a new surface.
        hasSurface = false;
    }
}
