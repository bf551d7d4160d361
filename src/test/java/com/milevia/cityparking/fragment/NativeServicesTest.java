/*
 * Drives the web screen's NativeAPI bridge under Robolectric and checks the JavaScript callbacks,
 * dialogs, toasts, preferences and started activities that each native service produces. Each test
 * opens a WebActivity through Page, calls bridge methods as the page's script would, then drains
 * the main looper with Page.idle so posted work runs before anything is asserted. Permission
 * prompts are answered by answer(), which reads the request intent the activity started and feeds
 * a result back. It also grants in the shadow application whatever it does not deny, so later
 * checks see the new state. setUp turns location services on for every test, and tests that need
 * them off switch them off themselves.
 */
package com.milevia.cityparking.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.amap.api.navi.model.NaviLatLng;
import com.milevia.cityparking.activity.NaviActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.huainan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.dialog.TipsDialog;
import app.dialog.WebDialog;
import helper.PolicyManager;

@RunWith(RobolectricTestRunner.class)
public class NativeServicesTest {
    /**
     * Application whose shadow holds the granted permissions and the started activities the tests
     * inspect.
     */
    private Application app;
    /**
     * Shadow of the system location manager; tests switch services on or off, set last known
     * positions and push simulated updates through it.
     */
    private ShadowLocationManager lm;
    /**
     * Set by open() and read by answer(), so answer() needs open() to have run first in the same
     * test.
     */
    private Page page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Each test starts with location services on, so only the tests that switch them off see
        // the settings dialog.
        lm.setLocationEnabled(true);
    }

    private Page open() {
        // Opens without native back and keeps the page, so the helpers can reach its activity.
        return page = Page.open("https://app.example/p.html", false);
    }

    private void grant(String... p) {
        // Grants in the shadow application, so later permission checks made by the app agree with
        // what the test set up.
        shadowOf(app).grantPermissions(p);
    }

    private static Location fix(double lat, double lng) {
        // A GPS-provider location carrying only latitude, longitude and the current time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    // answers the activity's permission request (the system's popup): the named ones denied, the rest granted
    private String[] answer(String... denied) {
        // The permission request shows up as the next activity started for result; if the app
        // asked for nothing this is null and reading intent throws a NullPointerException.
        Intent ask = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] res = new int[names.length];
        for (int i = 0; i < res.length; i++) {
            // A name counts as denied only if it is listed, so answer() with no arguments grants
            // every requested name.
            boolean no = Arrays.asList(denied).contains(names[i]);
            res[i] = no ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            // Granting in the shadow as well keeps later permission checks in agreement with the
            // result reported here.
            if (!no) grant(names[i]);
        }
        // Returns the result the way the request activity would, with the names and one grant code
        // per name in the extras, then idles so the app's callback runs.
        shadowOf(page.activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
        Page.idle();
        // Returns the requested names so tests can check which permissions the app asked for and
        // in what order.
        return names;
    }

    private void click(int id) {
        // Clicks a view inside the most recently shown dialog and lets the work the click posts
        // finish.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Page.idle();
    }

    @Test
    public void permissionsGrantedAnswerTrueWithoutAsking() {
        grant(CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // Every permission behind both groups is already held, so the app answers true with an
        // empty list and starts no request activity.
        open().bridge().requestPermission("camera,location");
        assertEquals("javascript:requestPermissionCallback(true,'')", page.lastJs());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void groupsMapToAndroidPermissionsAndUnknownNamesAreSkipped() {
        // nfc and the empty name match no group; camera maps to CAMERA and location maps to the
        // coarse and fine pair, requested in that order.
        open().bridge().requestPermission("camera,nfc,,location");
        Page.idle();
        assertEquals(Arrays.asList(CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), Arrays.asList(answer()));
        assertEquals("javascript:requestPermissionCallback(true,'')", page.lastJs());
        // With no known group left there is nothing to ask, so the answer is false and the raw
        // input comes back; because it holds a single quote, it is sent inside double quotes.
        page.bridge().requestPermission("nfc,o'clock");
        assertEquals("javascript:requestPermissionCallback(false,\"nfc,o'clock\")", page.lastJs());
    }

    @Test
    public void deniedListNamesOnlyTheDeniedGroups() {
        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // Location is already held, so only CAMERA is requested, and denying it reports the group
        // name camera.
        open().bridge().requestPermission("location,camera");
        Page.idle();
        assertArrayEquals(new String[]{CAMERA}, answer(CAMERA));
        assertEquals("javascript:requestPermissionCallback(false,'camera')", page.lastJs());
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        page.bridge().requestPermission("camera,location");
        Page.idle();
        // Denying only fine location while coarse is granted still names the whole location group,
        // because one denied member is enough to list it.
        answer(ACCESS_FINE_LOCATION);
        assertEquals("javascript:requestPermissionCallback(false,'location')", page.lastJs());
    }

    @Test
    public void webDialogPermissionRequestAnswersItsOwnPage() {
        // Opens a web dialog at 80 percent of the screen width and 60 percent of its height; its
        // WebView carries its own NativeAPI object.
        open().bridge().showDialog("https://app.example/d.html", 80, 60);
        Page.idle();
        WebView dialogView = ((WebDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.webView);
        WebDialog.JsBridge api = (WebDialog.JsBridge) shadowOf(dialogView).getJavascriptInterface("NativeAPI");
        api.requestPermission("camera");
        Page.idle();
        answer(CAMERA);
        // The callback goes to the dialog's WebView rather than the page underneath, so it is read
        // through the static lastJs overload.
        assertEquals("javascript:requestPermissionCallback(false,'camera')", Page.lastJs(dialogView));
        api.requestPermission("camera");
        Page.idle();
        // A second request for the same group asks again instead of reusing the earlier denial.
        answer();
        assertEquals("javascript:requestPermissionCallback(true,'')", Page.lastJs(dialogView));
    }

    @Test
    public void requestLocationAnswersThePhonesPosition() {
        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // Only the GPS last known location is supplied; the callback carries it as two quoted
        // decimal strings, latitude first.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(32.625, 116.875));
        open().bridge().requestLocation();
        assertEquals("javascript:requestLocationCallback('32.625','116.875')", page.lastJs());
    }

    @Test
    public void locationServicesOffOffersSettingsAndSendsPositionOnReturn() {
        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // Services are off while permission is held, so the app shows a tips dialog instead of
        // answering.
        lm.setLocationEnabled(false);
        open().bridge().requestLocation();
        Page.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
        // Cancelling the dialog answers with zeros and shows a toast.
        click(R.id.tv_cancel);
        assertEquals("javascript:requestLocationCallback('0','0')", page.lastJs());
        assertEquals("位置信息未打开,不能使用定位服务", ShadowToast.getTextOfLatestToast());
        page.bridge().requestLocation();
        Page.idle();
        // Confirming opens the location source settings screen for a result.
        click(R.id.tv_confirm);
        Intent settings = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        lm.setLocationEnabled(true);
        // The settings screen comes back cancelled; services are now on, so the simulated update
        // that follows reaches the page as the answer.
        shadowOf(page.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        lm.simulateLocation(fix(32.5, 117.25));
        assertEquals("javascript:requestLocationCallback('32.5','117.25')", page.lastJs());
    }

    @Test
    public void locationDeniedAnswersZerosAndNaviStaysClosed() {
        open().bridge().requestLocation();
        Page.idle();
        // Denying both location permissions answers with zeros and shows the permission-disabled
        // toast.
        answer(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        assertEquals("javascript:requestLocationCallback('0','0')", page.lastJs());
        assertEquals("位置权限被禁用", ShadowToast.getTextOfLatestToast());
        page.bridge().startNavi("116.9", "32.6", "117.0", "32.7");
        Page.idle();
        answer(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        assertEquals("位置权限被禁用，无法开启导航", ShadowToast.getTextOfLatestToast());
        // Every activity started must be a permission request, which shows that NaviActivity never
        // opened.
        for (Intent i; (i = shadowOf(page.activity).getNextStartedActivity()) != null; )
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());
    }

    @Test
    public void startNaviOpensNaviActivityWithBothPoints() {
        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        open().bridge().startNavi("116.9", "32.6", "117.0", "32.7");
        Page.idle();
        Intent it = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(NaviActivity.class.getName(), it.getComponent().getClassName());
        NaviLatLng from = it.getParcelableExtra("startNaviLatLng"), to = it.getParcelableExtra("endNaviLatLng");
        // NaviLatLng holds latitude then longitude, so startNavi's arguments 116.9, 32.6, 117.0,
        // 32.7 are longitude and latitude pairs for the start point and then the end point.
        assertEquals(Arrays.asList(32.6, 116.9, 32.7, 117.0),
                Arrays.asList(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude()));
    }

    private SharedPreferences jpush() {
        // Preferences file in which the app's push alias code writes alias and channel, read
        // directly by the tests.
        return app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    @Test
    public void amapAndPushWaitForThePolicyVersion() {
        // Before any policy version is set, a newly opened page gets no AMapAndroidLoc interface
        // and alias requests leave the push preferences empty.
        assertNull(shadowOf(open().webView()).getJavascriptInterface("AMapAndroidLoc"));
        page.bridge().setJPushAlias("u1");
        Page.idle();
        assertTrue(jpush().getAll().isEmpty());
        // Setting a version lifts both holds: the next alias is stored and the next page opened
        // carries the interface.
        page.bridge().setPolicyVersion("2");
        page.bridge().setJPushAlias("u1");
        Page.idle();
        assertEquals("u1", jpush().getString("alias", null));
        assertNotNull(shadowOf(open().webView()).getJavascriptInterface("AMapAndroidLoc"));
    }

    @Test
    public void jpushAliasIsSetWithChannelAndDeletedWhenEmpty() {
        // Sets the policy version through the manager directly, so the alias call is not held
        // back.
        PolicyManager.getInstance().setVersion("1");
        open().bridge().setJPushAlias("user-7");
        Page.idle();
        assertEquals("user-7", jpush().getString("alias", null));
        assertEquals("huainan", jpush().getString("channel", null));
        // An empty alias removes the key rather than storing an empty string.
        page.bridge().setJPushAlias("");
        Page.idle();
        assertFalse(jpush().contains("alias"));
    }

    @Test
    public void pushBroadcastReachesDefaultAndPushContainerPages() {
        WebView main = open().webView();
        // Creates a second container tagged msg, which becomes the current WebView while main
        // stays the default one.
        page.bridge().createOrShowContainer("msg", "https://app.example/msg.html", 50);
        Page.idle();
        WebView msg = page.webView();
        page.bridge().setPushContainerTag("msg");
        // Sent as the push library's message-received action with the app's package as category;
        // both the default page and the push container must get the callback.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(app.getPackageName()));
        Page.idle();
        assertEquals("javascript:onReceiveMessageCallback()", Page.lastJs(main));
        assertEquals("javascript:onReceiveMessageCallback()", Page.lastJs(msg));
    }

    @Test
    public void citySdkCallsReachTheStandIn() {
        // openWebviewMap starts another WebActivity with the given url; the title argument is not
        // checked here.
        open().bridge().openWebviewMap("地图", "https://app.example/map.html");
        Intent it = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("https://app.example/map.html", it.getStringExtra("url"));
        page.bridge().scanIDCard("front");
        page.bridge().scanBankCard();
        Page.idle();
        // Each card scan call shows one toast, which makes two in total.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
