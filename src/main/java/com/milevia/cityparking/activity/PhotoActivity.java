/*
 * Shows a bottom-anchored sheet where the user takes a photo or picks an image, optionally crops
 * it, compresses it and returns the compressed file's path to the caller. Gallery picks go
 * straight to crop or compression. Camera shots first have their EXIF orientation read, and a
 * turned photo is redrawn through Glide into a new JPEG before going on. Crop results go to
 * compression. A successful compression sets RESULT_OK with a "filePath" extra and finishes; a
 * failed one sets RESULT_CANCELED. One loading dialog, created on first need, covers the redraw
 * and compression steps and is cancelled when each ends or in onDestroy.
 */
package com.milevia.cityparking.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hjq.permissions.XXPermissions;
import com.milevia.cityparking.huainan.R;

import compress.Compressor;
import compress.OnCompressListener;
import compress.UriUtils;

import dialog.LoadingDialog;

import permission.PermissionCallback;

import utils.AppUtils;
import utils.CameraContract;
import utils.CropContract;
import utils.CropParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Size value handed to the crop screen in every CropParams built here.
     */
    private final int cropSize = 200;
    /**
     * Read from the "crop" intent extra in onCreate; every branch below uses it to choose between
     * the crop screen and direct compression.
     */
    private boolean needCrop = false;

    private ActivityResultLauncher<String> galleryLauncher;
    private ActivityResultLauncher<String> cameraLauncher;
    private ActivityResultLauncher<CropParams> cropLauncher;

    /**
     * Called from onCreate because registerForActivityResult must run before the activity reaches
     * the started state.
     */
    private void initLaunchers() {
        // Gallery picks go through dispatchPickedUri and skip the EXIF step that camera shots
        // take.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            dispatchPickedUri(uri);
        });

        cameraLauncher = registerForActivityResult(new CameraContract(), uri -> {
            processImage(uri);
        });

        cropLauncher = registerForActivityResult(new CropContract(), uri -> {
            compressImage(uri);
        });
    }

    private void dispatchPickedUri(Uri uri) {
        // A cancelled pick arrives as null and leaves the sheet open.
        if (uri == null) return;
        if (needCrop) {
            cropLauncher.launch(new CropParams(uri, 1, 1, cropSize));
        } else {
            compressImage(uri);
        }
    }

    // Straightens a captured photo according to its EXIF rotation before cropping or compressing it
    private void processImage(Uri uri) {
        // A capture whose output can't be opened stops here, and the sheet stays open.
        if (!canReadUri(uri)) return;
        // Only the 90, 180 and 270 degree EXIF turns give a non-zero value; every other
        // orientation, mirrored ones included, takes the no-rotation path.
        int rotation = readExifRotation(uri);
        if (rotation == 0) {
            if (needCrop) {
                cropLauncher.launch(new CropParams(uri, 1, 1, cropSize));
            } else {
                compressImage(uri);
            }
            return;
        }

        if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // Glide decodes the bitmap off the main thread and delivers it to this target on the main
        // thread, where the launchers are called.
        Glide.with(this).asBitmap().load(uri).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                try {
                    // Glide's decode already turns the bitmap by its EXIF orientation: a second turn would overshoot
                    File file = rotateBitmap(resource, 0);
                    loadingDialog.cancel();
                    Uri outUri;
                    // rotateBitmap returns null on out-of-memory or a failed save, and the
                    // original URI is used then.
                    if (file == null) {
                        outUri = uri;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            outUri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".fileprovider", file);
                        } else {
                            outUri = Uri.fromFile(file);
                        }
                    }
                    if (needCrop) {
                        cropLauncher.launch(new CropParams(outUri, 1, 1, cropSize));
                    } else {
                        compressImage(outUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.cancel();
                    if (needCrop) {
                        cropLauncher.launch(new CropParams(uri, 1, 1, cropSize));
                    } else {
                        compressImage(uri);
                    }
                }
            }
            // An undecodable photo goes on unrotated, as when the rotation fails above
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                loadingDialog.cancel();
                if (needCrop) {
                    cropLauncher.launch(new CropParams(uri, 1, 1, cropSize));
                } else {
                    compressImage(uri);
                }
            }
            @Override
            public void onLoadCleared(Drawable placeholder) {}
        });
    }

    /**
     * Maps the EXIF orientation tag to degrees; a read error or a missing tag yields 0. The two
     * SDK branches parse the same way and differ only in how the stream is opened.
     */
    private int readExifRotation(Uri uri) {
        int rotation = 0;
        InputStream in = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = getContentResolver().openInputStream(uri);
                ExifInterface exifInterface = new ExifInterface(in);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } else {
                in = UriUtils.openInputStream(this, uri);
                ExifInterface exifInterface = new ExifInterface(in);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return rotation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_capture);
        // Without the extra, cropping stays off.
        if (getIntent().hasExtra("crop")) {
            needCrop = getIntent().getBooleanExtra("crop", false);
        }
        // The window becomes a sheet: transparent background, pinned to the bottom, full width and
        // as tall as its content.
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // The launchers are registered before the buttons are bound, so no click can reach an
        // unregistered launcher.
        initLaunchers();
        bindButtons();
    }

    private void bindButtons() {
        Button capture = findViewById(R.id.btn_capture);
        Button gallery = findViewById(R.id.btn_gallery);
        Button cancel = findViewById(R.id.btn_cancel);
        capture.setOnClickListener(this);
        gallery.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, com.amap.api.navi.R.attr.dayModeBackGround);
    }

    /**
     * Only tests that the resolver can open the URI, closing the stream at once; any exception
     * gives false.
     */
    private boolean canReadUri(Uri uri) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default: break;
            case R.id.btn_gallery:
                galleryLauncher.launch("image/*");
                break;
            case R.id.btn_capture:
                String[] permission = {Manifest.permission.CAMERA};
                // Camera permission is requested on every capture press; once it is granted, the
                // camera contract gets a new name from generateFileName plus ".jpg".
                XXPermissions.with(this)
                        .permission(permission)
                        .request(new PermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                cameraLauncher.launch(AppUtils.generateFileName()+".jpg");
                            }
                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // Denial only shows a toast; the sheet stays open for the gallery
                                // or cancel buttons.
                                Toast.makeText(PhotoActivity.this, "相机权限禁用", Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    private void compressImage(Uri uri) {
        // Reached from the gallery, camera and crop paths; an unreadable URI ends the chain
        // without a result.
        if (!canReadUri(uri)) return;
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(PhotoActivity.this);
        }
        Compressor.with(PhotoActivity.this)
                .load(uri)
                .setTargetDir(AppUtils.getPhotoDir(PhotoActivity.this).getPath())
                .setCompressListener(new OnCompressListener(){
                    @Override
                    public void onStart() {
                        loadingDialog.show();
                    }

                    @Override
                    public void onSuccess(File file) {
                        loadingDialog.cancel();
                        Intent intent = new Intent();
                        // The caller reads the compressed file's path from the "filePath" extra.
                        intent.putExtra("filePath", file.getPath());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        loadingDialog.cancel();
                        Intent intent = new Intent();
                        // Failure returns RESULT_CANCELED with an empty intent and closes the
                        // sheet, so the caller gets no path.
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                }).launch();
    }

    /**
     * Returns a file holding the bitmap turned by rotate degrees, or null on out-of-memory or a
     * failed save. With rotate 0, as called above, the copy keeps the decoded orientation.
     */
    private File rotateBitmap(Bitmap bitmap, int rotate) {
        File result = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        Bitmap newBitmap = null;
        try {
            // OutOfMemoryError is an Error, not an Exception, so it has to be caught by name here.
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch(OutOfMemoryError error) {
            error.printStackTrace();
            return null;
        }
        if (newBitmap != null) {
            result = saveBitmapToFile(newBitmap);
        }
        return result;
    }

    private File saveBitmapToFile(Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            File photoFile = new File(AppUtils.getPhotoDir(PhotoActivity.this), AppUtils.generateFileName()+".jpg");
            fos = new FileOutputStream(photoFile);
            // JPEG quality 60 of 100 trades detail for size before compressImage compresses the
            // result again.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            return photoFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Recycled in finally whether or not saving succeeded, so callers must not touch the
            // bitmap after this call.
            bitmap.recycle();
        }
    }

    /**
     * Created on first need by processImage or compressImage and reused by both.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity goes away is cancelled here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }
}
