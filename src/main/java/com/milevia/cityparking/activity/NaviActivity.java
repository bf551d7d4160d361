/*
 * Route planning and navigation are driven by listener callbacks. When the navigator reports that
 * it is ready, a default driving route is calculated between the intent's two points. Success
 * starts GPS navigation, while failure shows a toast and closes the screen. The map view follows
 * the activity's lifecycle, and onDestroy stops navigation and releases the navigator.
 */
package com.milevia.cityparking.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.SimpleNaviListener;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.enums.PathPlanningStrategy;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.NaviLatLng;

import java.util.Collections;

// Plans a drive route from startNaviLatLng to endNaviLatLng and runs GPS navigation in AMap's view.
public class NaviActivity extends AppCompatActivity {
    private AMapNaviView naviView;
    private AMapNavi aMapNavi;
    /**
     * Both are read in onCreate, before the listener is registered, so they are set when
     * onInitNaviSuccess plans the route.
     */
    private NaviLatLng start, end;

    private final AMapNaviListener naviListener = new SimpleNaviListener() {
        @Override
        public void onInitNaviSuccess() {
            aMapNavi.calculateDriveRoute(Collections.singletonList(start), Collections.singletonList(end), null, PathPlanningStrategy.DRIVING_DEFAULT);
        }

        @Override
        public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
            aMapNavi.startNavi(NaviType.GPS);
        }

        @Override
        public void onCalculateRouteFailure(AMapCalcRouteResult result) {
            Toast.makeText(NaviActivity.this, "路线规划失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start = getIntent().getParcelableExtra("startNaviLatLng");
        end = getIntent().getParcelableExtra("endNaviLatLng");
        // AMap's SDK needs the privacy notice and consent recorded before its view and navigator
        // are created, so these calls come first.
        NaviSetting.updatePrivacyShow(this, true, true);
        NaviSetting.updatePrivacyAgree(this, true);
        naviView = new AMapNaviView(this);
        setContentView(naviView);
        // The view gets the saved state here and is kept in step with onResume, onPause,
        // onSaveInstanceState and onDestroy below.
        naviView.onCreate(savedInstanceState);
        // If getInstance throws, the screen closes and returns before the listener is added,
        // leaving aMapNavi null.
        try {
            aMapNavi = AMapNavi.getInstance(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        aMapNavi.addAMapNaviListener(naviListener);
        // Spoken guidance comes from the SDK's built-in voice.
        aMapNavi.setUseInnerVoice(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        naviView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        naviView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        naviView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        naviView.onDestroy();
        // aMapNavi is null when getInstance failed in onCreate; then only the view is destroyed.
        if (aMapNavi != null) {
            aMapNavi.stopNavi();
            aMapNavi.removeAMapNaviListener(naviListener);
            // Releases the shared navigator that getInstance handed out.
            AMapNavi.destroy();
        }
    }
}
