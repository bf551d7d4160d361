/*
 * Robolectric tests for CaptureActivity. Each test opens the activity on a fake preview surface
 * and then feeds it input: a PNG picked through the photo menu item, raw preview frames pushed
 * through the shadow camera, or light-sensor events. The tests check what comes out: the result
 * handed back to a Page's scanner bridge, the contact screen opened for a MECARD, the preview
 * height, and the flash mode and icon. CameraConfiguration.flashMode is static and is shared by
 * all tests in the JVM, so setUp puts it back to AUTO before each one.
 */
package com.milevia.lib.scannner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.ContactsContract.Intents.Insert;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milevia.cityparking.fragment.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import camera.CameraConfiguration;
import camera.FlashMode;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Encoded into the QR images, and expected back either as is or with the actor query added.
     */
    static final String URL = "https://park.example/pay";
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // One test sets ON to mimic an earlier scan; without this reset, that value would leak
        // into whichever test runs next.
        CameraConfiguration.flashMode = FlashMode.AUTO;
    }

    /**
     * Robolectric gives the preview view only a fake surface holder and never reports its
     * creation, so the helper calls surfaceCreated itself with that holder after the create, start
     * and resume steps of setup().
     */
    CaptureActivity open(Intent intent) {
        CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        a.surfaceCreated(shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder());
        return a;
    }

    /**
     * Encodes text as a square QR matrix of side by side modules, as scaled by the zxing writer.
     */
    static BitMatrix qr(String text, int side) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
    }

    // picks a PNG with the code of text (blank when null) through the photo item
    static void pick(CaptureActivity a, String text) throws Exception {
        // A null text still encodes "x" so that m exists, but the text != null test below paints
        // every pixel white, which gives a blank 200x200 image.
        BitMatrix m = qr(text == null ? "x" : text, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                b.setPixel(x, y, text != null && m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // Written to the activity's cache directory under a fixed name, so each call overwrites
        // the previous image.
        File f = new File(a.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clicking the photo item must start a GET_CONTENT activity for result; the test then
        // answers it with the file's URI, as a gallery app would.
        shadowOf(a).clickMenuItem(R.id.menu_photo);
        Intent get = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static Camera camera(CaptureActivity a) throws Exception {
        // Reads the camera manager's private field named camera by reflection, so the shadow
        // camera can be driven; renaming that field breaks this helper.
        java.lang.reflect.Field f = a.getCameraManager().getClass().getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(a.getCameraManager());
    }

    @Test
    public void pickedImageCodeReachesPageWithActor() throws Exception {
        // Grants CAMERA to the application before the page asks its bridge to open the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Page page = Page.open(URL, false);
        page.bridge().openScanner();
        Intent scan = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        CaptureActivity a = open(scan);
        pick(a, URL);
        // A decoded code makes the activity finish; its result intent is then delivered to the
        // page's activity by hand.
        assertTrue(a.isFinishing());
        shadowOf(page.activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // The URL has no query, so the actor parameter is joined with '?'.
        assertEquals("javascript:resolveScanner(" + JSONObject.quote(URL + "?actor=carowner-app") + ")", page.lastJs());
        page.bridge().openScanner();
        scan = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // Skips CaptureActivity and returns a hand-made resultText; since URL?id=1 already has a
        // query, the next assertion expects actor joined with '&'.
        shadowOf(page.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("resultText", URL + "?id=1"));
        assertEquals("javascript:resolveScanner(" + JSONObject.quote(URL + "?id=1&actor=carowner-app") + ")", page.lastJs());
    }

    @Test
    public void imageWithoutCodeToasts() throws Exception {
        CaptureActivity a = open(new Intent());
        pick(a, null);
        // The blank image gives this toast, and the activity stays open for another try.
        assertEquals("未能识别图片中的二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void previewFrameDecodesAfterAMiss() throws Exception {
        CaptureActivity a = open(new Intent());
        // Each buffer holds a 320x240 YUV 4:2:0 frame: 76800 luma bytes plus 38400 chroma bytes,
        // 115200 in all. The clone is taken before the fill, so frame starts as all zeros; blank
        // then gets white luma only.
        byte[] blank = new byte[320 * 240 * 3 / 2], frame = blank.clone();
        Arrays.fill(blank, 0, 320 * 240, (byte) 255);
        BitMatrix m = qr(URL, 150);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                frame[y * 320 + x] = (byte) (x >= 85 && x < 235 && y >= 45 && y < 195 && m.get(x - 85, y - 45) ? 0 : 255);
        Camera cam = camera(a);
        // The first frame is blank, so the first try misses. Matching frames follow until the
        // activity finishes or after 100 rounds of about 50 ms each.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            shadowOf(cam).invokePreviewCallback(i == 0 ? blank : frame);
            cam.setOneShotPreviewCallback(null); // one shot: used up, as on a device
            Thread.sleep(50);
            Page.idle();
        }
        assertEquals(URL, shadowOf(a).getResultIntent().getStringExtra("resultText"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void previewOfA4by3CameraOnA16by9ScreenKeepsItsAspect() {
        CaptureActivity a = open(new Intent());
        // At mdpi the screen is 360x640 px. A width of 360 for the 4:3 camera's 480 side gives a
        // height of 640 * 360 / 480 = 480, which keeps the aspect.
        assertEquals(new android.graphics.Point(640, 480), a.getCameraManager().getCameraResolution());
        assertEquals(640 * 360 / 480, a.findViewById(R.id.preview_view).getLayoutParams().height);
    }

    @Test
    public void mecardOpensContactAndInsertScreen() throws Exception {
        CaptureActivity a = open(new Intent());
        // N "Lee,Ann" is expected as "Ann Lee " on screen (with a trailing space) and as "Ann Lee"
        // in the insert intent. The two TEL entries become PHONE and SECONDARY_PHONE.
        pick(a, "MECARD:N:Lee,Ann;TEL:123;TEL:456;EMAIL:ann@x.cn;;");
        Intent next = shadowOf(a).getNextStartedActivity();
        // A MECARD starts the contact screen rather than returning a result.
        assertNull(shadowOf(a).getResultIntent());
        assertEquals(AddContactActivity.class.getName(), next.getComponent().getClassName());
        // turned once: the recreated screen still shows the contact
        AddContactActivity c = Robolectric.buildActivity(AddContactActivity.class, next).setup().recreate().get();
        assertEquals("Ann Lee ", ((TextView) c.findViewById(R.id.tv_name)).getText().toString());
        LinearLayout tels = c.findViewById(R.id.ll_tels);
        assertEquals("456", ((TextView) tels.getChildAt(1)).getText().toString());
        assertEquals("ann@x.cn", ((TextView) ((LinearLayout) c.findViewById(R.id.ll_emails)).getChildAt(0)).getText().toString());
        c.findViewById(R.id.btn_addcontact).performClick();
        Intent insert = shadowOf(c).getNextStartedActivity();
        assertEquals(Insert.ACTION, insert.getAction());
        assertEquals("Ann Lee", insert.getStringExtra(Insert.NAME));
        assertEquals("123", insert.getStringExtra(Insert.PHONE));
        assertEquals("456", insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals("ann@x.cn", insert.getStringExtra(Insert.EMAIL));
    }

    @Test
    public void flashCyclesAndLightSwitchesTorchOnlyInAuto() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        SensorEvent dark = SensorEventBuilder.newBuilder(light, new float[]{10f}).build();
        SensorEvent bright = SensorEventBuilder.newBuilder(light, new float[]{1000f}).build();
        CameraConfiguration.flashMode = FlashMode.ON; // kept from an earlier scan
        CaptureActivity a = open(new Intent());
        Camera cam = camera(a);
        Camera.Parameters p = cam.getParameters();
        // The shadow parameters list the modes the camera supports, and setParameters applies
        // them.
        shadowOf(p).setSupportedFlashModes("auto", "on", "off", "torch");
        cam.setParameters(p);
        // While the mode is ON, a dark reading of 10 leaves the flash at "on".
        shadowOf(sm).sendSensorEventToListeners(dark);
        assertEquals("on", cam.getParameters().getFlashMode());
        MenuItem flash = ((Toolbar) a.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_flash);
        String[] modes = {"off", "auto", "on"};
        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_auto, R.drawable.ic_flash_on};
        // Each click cycles ON to OFF, then AUTO, then back to ON. With i = 0, 1, 2, the index (i
        // + 2) % 3 takes the values 2, 0, 1, so the enum order is taken to be AUTO, ON, OFF.
        for (int i = 0; i < 3; i++) {
            a.onOptionsItemSelected(flash);
            assertEquals(FlashMode.values()[(i + 2) % 3], FlashMode.getCurrent());
            assertEquals(modes[i], cam.getParameters().getFlashMode());
            assertEquals(icons[i], shadowOf(flash.getIcon()).getCreatedFromResId());
            shadowOf(sm).sendSensorEventToListeners(dark);
            // Only in AUTO (i == 1) does the dark reading turn on the torch, and the bright
            // reading of 1000 puts "auto" back. Every other mode keeps its flash value through
            // both readings.
            assertEquals(i == 1 ? "torch" : modes[i], cam.getParameters().getFlashMode());
            shadowOf(sm).sendSensorEventToListeners(bright);
            assertEquals(modes[i], cam.getParameters().getFlashMode());
        }
    }
}
