/*
 * Robolectric tests of PhotoActivity's ways out, using native graphics so the bitmaps really
 * encode and decode. They cover a gallery pick sent to the web page, a cropped avatar, a camera
 * shot turned by its EXIF tag, and the paths that leave no file. The helpers write two-colour
 * JPEGs, click a button and return what it started, and poll until the activity finishes. pageGets
 * drives the whole trip: from the page bridge through PhotoActivity and back into the page's
 * JavaScript callback.
 */
package com.milevia.cityparking.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.milevia.cityparking.fragment.Page;
import com.milevia.cityparking.huainan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    PhotoActivity photo;

    @Before
    public void setUp() {
        // FileProvider keeps its roots statically, while each test gets new folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    // w x h JPEG, top half red, bottom half blue
    static void jpeg(OutputStream out, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // The red rows are 0 to h/2 - 1, so a 40 by 20 image is red in rows 0-9 and blue in rows
        // 10-19. After a quarter turn the red lands on one side, which a single pixel can reveal.
        for (int y = 0; y < h / 2; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, Color.RED);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    Uri galleryImage() throws Exception {
        File f = new File(photo.getCacheDir(), "pick.jpg");
        // At 2560 by 16, the image is wide enough that the size limit must shrink it while staying
        // tiny in memory.
        jpeg(new FileOutputStream(f), 2560, 16);
        // A content uri rather than a path, so PhotoActivity must read the image through the
        // content resolver.
        return FileProvider.getUriForFile(photo, photo.getPackageName() + ".fileprovider", f);
    }

    PhotoActivity open(Intent intent) {
        return photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    Intent click(int id) {
        photo.findViewById(id).performClick();
        Page.idle();
        ShadowActivity.IntentForResult r = shadowOf(photo).getNextStartedActivityForResult();
        // Returns null when the click started nothing, as for cancel or a refused permission.
        return r == null ? null : r.intent;
    }

    int finish() throws Exception {
        // Polls up to 500 times with 20 ms sleeps, about 10 s, so work finishing off the test
        // thread can land. It returns whatever result code is set by then, finished or not.
        for (int i = 0; i < 500 && !photo.isFinishing(); i++) {
            Thread.sleep(20);
            Page.idle();
        }
        return shadowOf(photo).getResultCode();
    }

    Bitmap result() throws Exception {
        assertEquals(Activity.RESULT_OK, finish());
        // The saved image's path comes back in the filePath extra, and the file must exist for the
        // decode below.
        File f = new File(shadowOf(photo).getResultIntent().getStringExtra("filePath"));
        assertTrue(f.exists());
        return BitmapFactory.decodeFile(f.getPath());
    }

    Bitmap pageGets(boolean avatar, String callback) throws Exception {
        Page p = Page.open("https://app.example/carowner/app/index.html", false);
        if (avatar) p.bridge().getAvatar(); else p.bridge().getPicture();
        Page.idle();
        Intent toPhoto = shadowOf(p.activity).getNextStartedActivityForResult().intent;
        // The default is the opposite of the expected value, so a missing crop extra fails both
        // cases.
        assertEquals(avatar, toPhoto.getBooleanExtra("crop", !avatar));
        open(toPhoto);
        Intent pick = click(R.id.btn_gallery);
        assertEquals("image/*", pick.getType());
        // Answers the gallery request as if the picker had returned the generated content uri.
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage()));
        if (avatar) {
            // Only the avatar path crops. Its request must target the picked file at 1:1, scaled
            // to 200 by 200.
            Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            assertEquals("pick.jpg", crop.getData().getLastPathSegment());
            assertArrayEquals(new int[]{1, 1, 200, 200}, new int[]{crop.getIntExtra("aspectX", 0),
                    crop.getIntExtra("aspectY", 0), crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0)});
            // Plays the crop app by writing a 200 by 200 JPEG to the uri the crop intent asked it
            // to fill. It then reports success with no data, since the result is read from that
            // uri.
            jpeg(photo.getContentResolver().openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 200, 200);
            shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, null);
        }
        Bitmap b = result();
        // Returns PhotoActivity's result to the page's activity as the answer to its request,
        // which is what sends the image into the page.
        shadowOf(p.activity).receiveResult(toPhoto, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        String js = p.lastJs();
        assertTrue(js, js.startsWith("javascript:" + callback + "({\"imageData\":\""));
        // Splitting on double quotes puts the Base64 at index 3: "javascript:cb({", "imageData",
        // ":", then the data.
        byte[] sent = Base64.decode(js.split("\"")[3], 0);
        // Comparing the width checks that the page received the same scaled picture that was
        // saved.
        assertEquals(b.getWidth(), BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
        return b;
    }

    @Test
    public void galleryPickIsScaledDownAndSentToPage() throws Exception {
        Bitmap b = pageGets(false, "getPictureCallback");
        // 2560 wide halves to exactly the 1280 limit, no further
        assertEquals(1280, b.getWidth());
        // The height halves along with the width, 16 to 8, keeping the aspect ratio.
        assertEquals(8, b.getHeight());
    }

    @Test
    public void avatarIsCroppedSquare() throws Exception {
        Bitmap b = pageGets(true, "onGetAvatarData");
        // The crop output is returned at the crop size, unscaled.
        assertEquals(200, b.getWidth());
        assertEquals(200, b.getHeight());
    }

    @Test
    public void cameraPhotoIsTurnedByExif() throws Exception {
        // Granting CAMERA up front makes the capture click start the camera rather than ask for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // {EXIF orientation, x where the red top lands}: 90 turns it right, 270 left
        for (int[] c : new int[][]{{ExifInterface.ORIENTATION_ROTATE_90, 15}, {ExifInterface.ORIENTATION_ROTATE_270, 5}}) {
            open(new Intent());
            Intent shot = click(R.id.btn_capture);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
            Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The capture uri's last segment names the file inside external-files/photo, and the
            // test writes the 40 by 20 JPEG there in the camera's place.
            File f = new File(photo.getExternalFilesDir(null), "photo/" + out.getLastPathSegment());
            jpeg(new FileOutputStream(f), 40, 20);
            ExifInterface exif = new ExifInterface(f);
            // The orientation is stored as the decimal string of the ExifInterface constant.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + c[0]);
            exif.saveAttributes();
            shadowOf(photo).receiveResult(shot, Activity.RESULT_OK, null);
            Bitmap b = result();
            // A quarter turn swaps 40 by 20 to 20 by 40.
            assertEquals(20, b.getWidth());
            assertEquals(40, b.getHeight());
            // In the middle row, x = 15 lies in the right half (10-19) and x = 5 in the left. So
            // red there shows which way the top was turned.
            int px = b.getPixel(c[1], 20);
            assertTrue(Color.red(px) > Color.blue(px));
        }
    }

    @Test
    public void cancelRefusedCameraAndUnreadableImageLeaveNoResult() throws Exception {
        open(new Intent());
        // Cancel starts nothing and finishes without any result intent.
        assertNull(click(R.id.btn_cancel));
        assertTrue(photo.isFinishing());
        assertNull(shadowOf(photo).getResultIntent());
        open(new Intent());
        click(R.id.btn_capture);
        ShadowActivity.PermissionsRequest req = shadowOf(photo).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0]);
        // Answers the camera request as denied. The activity must toast and stay open without
        // starting the camera.
        photo.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Page.idle();
        assertEquals("相机权限禁用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(photo).getNextStartedActivityForResult());
        assertFalse(photo.isFinishing());
        File bad = new File(photo.getCacheDir(), "bad.jpg");
        // 99 zero bytes are not a decodable image, so the activity must end with RESULT_CANCELED
        // and no filePath extra.
        Files.write(bad.toPath(), new byte[99]);
        // This time the pick arrives as a file uri rather than a content uri.
        shadowOf(photo).receiveResult(click(R.id.btn_gallery), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        assertEquals(Activity.RESULT_CANCELED, finish());
        assertFalse(shadowOf(photo).getResultIntent().hasExtra("filePath"));
    }
}
