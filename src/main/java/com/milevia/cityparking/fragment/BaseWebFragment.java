/*
 * Hosts one or more WebViews in a container and gives their pages a JavaScript bridge named
 * NativeAPI, unless the city-specific native service attaches its own bridge instead. Native
 * results go back to the page by evaluating named JavaScript callbacks on currentWebView, which
 * configureWebView, container messages and back handling switch between. Bridge methods run on a
 * WebView background thread, so most of them either post a numbered message to uiHandler or hop
 * onto the UI thread with runOnUiThread before they touch views or WebViews. Multi-step requests
 * (photo, location) are tracked in pendingAction and finished by the Activity Result launchers
 * registered in onAttach. Tagged WebViews live in webViewsByTag, while untagged ones stacked in
 * native-back mode are popped by handleBack.
 */
package com.milevia.cityparking.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.navi.model.NaviLatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hjq.permissions.XXPermissions;
import com.milevia.cityparking.App;
import com.milevia.cityparking.activity.NaviActivity;
import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.activity.PhotoActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.huainan.R;
import com.milevia.cityparking.widget.MyWebView;
import com.milevia.lib.scannner.CaptureActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.dialog.TipsDialog;
import app.dialog.WebDialog;

import permission.PermissionCallback;

import utils.AppUtils;
import utils.PermissionGroups;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import base.BaseFragment;

import bridge.NativeService;
import bridge.PageCallback;

import helper.CommonUtils;
import helper.LocationHelper;
import helper.PolicyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseWebFragment extends BaseFragment {
    /**
     * Target of every native-to-page callback; replaced when a container is shown, when
     * configureWebView builds a new WebView, or when handleBack pops the top one.
     */
    protected MyWebView currentWebView;
    /**
     * Host activity, cast in onResume; titles are pushed to it, and handleBack drops a back
     * request that has nowhere to go while it is still null.
     */
    private PageCallback pageCallback;
    /**
     * Created once and reused; promptLocationService replaces its listener each time it is shown.
     */
    private TipsDialog locationDialog;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set only once Glide has decoded the loading GIF, so every use checks for null.
     */
    private GifDrawable loadingDrawable;
    private ImageView loadingImage;
    private LinearLayout errorLayout;
    private FrameLayout webContainer;
    private WebDialog webDialog;
    private FrameLayout loadingLayout;
    private AMapLocationClient locationClient;
    /**
     * Pending file chooser callback from the page; handleFileChooserResult answers it and clears
     * it, and a new chooser request overwrites one that was never answered.
     */
    private ValueCallback<Uri[]> fileCallback;
    private ActivityResultLauncher<Intent> photoLauncher;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private ActivityResultLauncher<Intent> scanLauncher;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<Intent> locationSettingsLauncher;
    /**
     * Latest progress from whichever WebView reported last; message 9 reads it to tell whether the
     * load has already finished.
     */
    private int progress;
    /**
     * Display density read in initView, used to turn the dp height passed to createOrShowContainer
     * into pixels.
     */
    private float density;
    /**
     * Set by the page; while false, the scroll listener leaves the refresh layout alone.
     */
    private boolean refreshEnabled;
    /**
     * When false, back presses go to the page's onNativeBack function instead of native
     * navigation.
     */
    private boolean nativeBackEnabled = true;
    /**
     * pendingAction names the waiting multi-step request (getAvatar, getPicture or
     * requestLocation); currentTag is the tag that message 8 reports; pushContainerTag names an
     * extra WebView that also gets push callbacks.
     */
    private String pendingAction, currentTag, pushContainerTag;
    /**
     * From the nativeback argument; when true, every navigation opens in a fresh stacked WebView
     * so that a native back can pop it.
     */
    private boolean nativeBackMode;
    /**
     * Maps a tag chosen by the page to the back-forward index recorded by message 3; message 4
     * reads it to jump back.
     */
    private Map<String, Integer> tagHistoryIndex = new HashMap<>();
    /**
     * Tagged WebViews by tag; the untagged WebViews stacked in native-back mode are never stored
     * here.
     */
    private Map<String, MyWebView> webViewsByTag = new HashMap<>();
    /**
     * In one city build this service replaces the NativeAPI bridge; otherwise it still backs the
     * map and card-scanning bridge calls.
     */
    private NativeService nativeService;
    /**
     * Registered in initData for the push and WeChat auth actions, and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push broadcast notifies the default WebView, and also the push container WebView
            // when a tag is set and that WebView still exists.
            if (intent != null && intent.getAction().equals("com.milevia.cityparking.action.jpush")) {
                MyWebView defaultWebView = webViewsByTag.get("default");
                defaultWebView.evaluateJavascript("javascript:" + "onReceiveMessageCallback()", value -> {
                });
                if (pushContainerTag != null && webViewsByTag.get(pushContainerTag) != null) {
                    MyWebView webView = webViewsByTag.get(pushContainerTag);
                    webView.evaluateJavascript("javascript:" + "onReceiveMessageCallback()", value -> {
                    });
                }
            } else if (intent.getAction().equals("com.milevia.cityparking.action.wx_auth")) {
                try {
                    // errCode defaults to -2 when the extra is absent; both values go to
                    // getOpenIdCallBack as one JSON object.
                    int errCode = intent.getIntExtra("errCode", -2);
                    String code = intent.getStringExtra("code");
                    JSONObject jsParams = new JSONObject();
                    jsParams.put("errCode", errCode);
                    jsParams.put("code", code);
                    currentWebView.evaluateJavascript("javascript:" + "getOpenIdCallBack(" + jsParams + ")", value -> {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Bound to the thread that creates the fragment; bridge calls post numbered messages here so
     * that view and WebView work runs on that thread rather than on the bridge thread.
     */
    private Handler uiHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Pay result, posted by sendPayResult or by the Alipay thread; errCode and
                // description are spliced into single-quoted JS string arguments.
                case 1:
                    Bundle payResultBundle = msg.getData();
                    String errCode = payResultBundle.getString("errCode");
                    String message = payResultBundle.getString("description");
                    currentWebView.evaluateJavascript("javascript:payResult('" + errCode + "','" + message + "')", value -> {
                    });
                    break;
                // The page toggles pull-to-refresh; parseBoolean reads anything except a
                // case-insensitive "true" as false.
                case 2:
                    if (refreshLayout != null) {
                        try {
                            String res = (String) msg.obj;
                            refreshEnabled = Boolean.parseBoolean(res);
                            refreshLayout.setEnabled(refreshEnabled);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Records where in the back-forward list the page stood when it named this tag.
                case 3:
                    tagHistoryIndex.put((String) msg.obj, currentWebView.copyBackForwardList().getCurrentIndex());
                    break;
                case 4:
                    // jump to the history entry recorded for the tag, or one step back without a tag
                    int step = -1;
                    try {
                        String target = (String) msg.obj;
                        if (!TextUtils.isEmpty(target)) {
                            // Example: a tag recorded at index 2 while the current index is 5
                            // gives step -3, three entries back. A tag that was never recorded
                            // unboxes null and throws, which lands in the catch and falls back to
                            // handleBack.
                            step = tagHistoryIndex.get(target) - currentWebView.copyBackForwardList().getCurrentIndex();
                        }
                        // A jump outside the history falls back to ordinary back handling.
                        if (currentWebView.canGoBackOrForward(step)) {
                            currentWebView.goBackOrForward(step);
                        } else {
                            handleBack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleBack();
                    }
                    break;
                case 5:
                    currentWebView.clearHistory();
                    break;
                case 6:
                    // Push registration is skipped entirely while the policy version is "0".
                    if (PolicyManager.getInstance().getVersion().equals("0")) {
                        return;
                    }
                    String alias = (String) msg.obj;
                    if (TextUtils.isEmpty(alias)) {
                        // Minutes since the epoch, truncated to int, serve as the sequence number
                        // for the alias call.
                        long nowMin = System.currentTimeMillis() / (1000 * 60);
                        JPushInterface.deleteAlias(requireActivity(), (int) nowMin);
                    } else {
                        // A non-empty alias initialises the push SDK, sets the channel and binds
                        // the alias, then creates the location client if initData did not.
                        JPushInterface.init(requireContext());
                        JPushInterface.setChannel(requireContext(), AppUtils.getChannel(requireContext()));
                        long nowMin = System.currentTimeMillis() / (1000 * 60);
                        JPushInterface.setAlias(requireContext(), (int) nowMin, alias);

                        if (locationClient == null) {
                            // Privacy flags are set before construction; if the constructor
                            // throws, the client stays null and WebViews get no assistant
                            // location.
                            AMapLocationClient.updatePrivacyShow(requireContext(), true, true);
                            AMapLocationClient.updatePrivacyAgree(requireContext(), true);
                            try {
                                locationClient = new AMapLocationClient(App.getInstance().getApplicationContext());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 7:
                    // Messages that arrive after detach are dropped, because requireContext would
                    // throw.
                    if (!isAdded()) return;
                    Bundle containerBundle = msg.getData();
                    String tagName = containerBundle.getString("tag");
                    String url = containerBundle.getString("url");
                    int height = containerBundle.getInt("height");
                    // Example: height 56 dp at density 3.0 gives 168 px, used as the bottom margin
                    // for both overlays and for a new WebView.
                    int pxHeight = (int) (density * height);
                    if (tagName == null || url == null) {
                        return;
                    }
                    // The error and loading overlays get the same bottom margin as the container,
                    // so they leave the area below it uncovered.
                    FrameLayout.MarginLayoutParams errorParams = (FrameLayout.MarginLayoutParams) errorLayout.getLayoutParams();
                    errorParams.bottomMargin = pxHeight;
                    errorLayout.setLayoutParams(errorParams);
                    FrameLayout.MarginLayoutParams loadingParams = (FrameLayout.MarginLayoutParams) loadingLayout.getLayoutParams();
                    loadingParams.bottomMargin = pxHeight;
                    loadingLayout.setLayoutParams(loadingParams);
                    currentTag = tagName;
                    MyWebView targetWebView;
                    // New tag: configureWebView adds the WebView to the container, loads url and
                    // makes it current.
                    if (webViewsByTag.get(tagName) == null) {
                        targetWebView = new MyWebView(requireContext());
                        targetWebView.setWebTag(tagName);
                        webViewsByTag.put(tagName, targetWebView);
                        configureWebView(url, targetWebView, pxHeight);
                    } else {
                        targetWebView = webViewsByTag.get(tagName);
                        currentWebView = targetWebView;
                        // If the same URL is already showing, or url is empty, the page is only
                        // told it is shown again and is not reloaded.
                        if (targetWebView.getUrl() != null && targetWebView.getUrl().equals(url) || TextUtils.isEmpty(url)) {
                            targetWebView.evaluateJavascript("javascript:" + "onNativePageShowCallback()", value -> {
                            });
                        } else {
                            targetWebView.loadUrl(url);
                        }
                    }
                    // Moves the target to the last child position, which handleBack treats as the
                    // top.
                    webContainer.bringChildToFront(targetWebView);
                    break;
                case 8:
                    // currentTag is passed as a single-quoted JS string.
                    currentWebView.evaluateJavascript("javascript:" + "getCurrentContainerTagCallback('" + currentTag + "')", value -> {
                    });
                    break;
                case 9:
                    // shows the loading indicator while the page is still loading
                    if (progress == 100) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        if (loadingDrawable != null) {
                            loadingDrawable.stop();
                        }
                    } else {
                        // Starts the GIF only on the change to visible.
                        if (loadingLayout.getVisibility() != View.VISIBLE) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            if (loadingDrawable != null) {
                                if (!loadingDrawable.isRunning()) {
                                    loadingDrawable.start();
                                }
                            }
                        }
                    }
                    break;
                case 98:
                    // Messages 98 to 100 set the system UI flags again, 100 ms after setPageStyle
                    // first set them.
                    if (!isAdded()) return;
                    requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    break;
                case 99:
                    if (!isAdded()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                    break;
                case 100:
                    if (!isAdded()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // setSystemUiVisibility replaces the whole mask, so this leaves only the
                        // light status bar flag, without the stable and hide-navigation flags set
                        // just before.
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    break;
            }
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_web;
    }

    @Override
    public void initListeners() {
        // Swipe refresh reloads the current WebView; onProgressChanged stops the spinner when
        // progress reaches 100.
        refreshLayout.setOnRefreshListener(() -> reloadPage());
        // Tapping the error panel retries the current page.
        errorLayout.setOnClickListener(v -> retryLoad(v));
    }

    @Override
    public void initData() {
        // Without arguments nothing is set up: no receiver, no location client and no WebView.
        Bundle arg = getArguments();
        if (arg == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.milevia.cityparking.action.jpush");
        filter.addAction("com.milevia.cityparking.action.wx_auth");
        // Registered on the activity, so onDestroyView unregisters it from the activity.
        requireActivity().registerReceiver(pushReceiver, filter);
        // When no url argument is given, a fixed start page is used.
        String url = arg.getString("url", "https://app.example/carowner/app/index.html");
        nativeBackMode = arg.getBoolean("nativeback", false);
        // Created before loadInDefaultTab, because configureWebView chooses the bridge according
        // to whether this service exists.
        nativeService = new citysdk.CitySdkService(requireActivity());
        // The location client is created only when the policy version isn't "0"; configureWebView
        // starts assistant location only if the client exists.
        if (!PolicyManager.getInstance().getVersion().equals("0")) {
            AMapLocationClient.updatePrivacyShow(requireContext(), true, true);
            AMapLocationClient.updatePrivacyAgree(requireContext(), true);
            try {
                locationClient = new AMapLocationClient(App.getInstance().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The default WebView is built first, so it becomes child 0 of the container.
        loadInDefaultTab(url);
        // Loads the loading GIF at full size and keeps the decoded drawable so the loader can
        // start and stop it; returning false lets Glide still put it into loadingImage.
        Glide.with(requireContext()).asGif().load(R.drawable.ic_loading).override(Target.SIZE_ORIGINAL).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                loadingDrawable = resource;
                return false;
            }
        }).into(loadingImage);
    }

    @Override
    public void initView() {
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        webContainer = rootView.findViewById(R.id.webContainer);
        errorLayout = rootView.findViewById(R.id.ll_error_webpage);
        loadingImage = rootView.findViewById(R.id.iv_loading);
        loadingLayout = rootView.findViewById(R.id.fl_loading);
        // Refresh stays off until a page turns it on through setNativeRefreshEnable.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(Color.parseColor("#99cc00"), Color.WHITE);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Launchers have to be registered before the fragment is created, which onAttach
        // satisfies; each one routes its result to the matching handler method.
        photoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPhotoResult(result));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> onPermissionsResult(result));
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onScanResult(result));
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleFileChooserResult(result));
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLocationSettingsResult(result));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued handler messages so that none of them runs against a destroyed fragment.
        uiHandler.removeCallbacksAndMessages(null);
        if (locationClient != null) {
            // Detaches assistant location from the WebViews before releasing the client.
            locationClient.stopAssistantLocation();
            locationClient.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webDialog != null) {
            webDialog.cancel();
        }
        // Pairs with the registration in initData.
        requireActivity().unregisterReceiver(pushReceiver);
        uiHandler.removeCallbacksAndMessages(null);
        // Every child is added as a MyWebView, and each is destroyed before the container is
        // emptied; the tag map is then cleared so no destroyed WebView is looked up again.
        for (int i = 0; i < webContainer.getChildCount(); i++) {
            ((MyWebView) webContainer.getChildAt(i)).destroy();
        }
        webContainer.removeAllViews();
        webViewsByTag.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageCallback == null) {
            // The host activity must implement PageCallback, or this cast throws.
            pageCallback = (PageCallback) requireActivity();
        }
    }

    /**
     * Builds a new WebView on every call. Only the first one gets the "default" tag and a map
     * entry; later ones stay untagged and are stacked on top as the current WebView, which is how
     * native-back mode builds a stack that handleBack can pop.
     */
    private void loadInDefaultTab(String url) {
        MyWebView myWebView = new MyWebView(requireContext());
        if (webViewsByTag.get("default") == null) {
            myWebView.setWebTag("default");
            webViewsByTag.put("default", myWebView);
        }
        currentTag = "default";
        configureWebView(url, myWebView, 0);
    }

    /**
     * Answers the pending chooser: a returned URI is delivered as a one-element array, and a
     * cancel or an empty result as null. The field is cleared in every case so WebView can ask
     * again.
     */
    private void handleFileChooserResult(ActivityResult res) {
        if (res.getResultCode() == Activity.RESULT_OK && res.getData() != null) {
            Uri result = res.getData().getData();
            if (this.fileCallback != null) {
                if (result != null) {
                    this.fileCallback.onReceiveValue(new Uri[]{result});
                }
            }
        } else {
            if (this.fileCallback != null) {
                this.fileCallback.onReceiveValue(null);
            }
        }
        this.fileCallback = null;
    }

    /**
     * PNG ignores the quality argument; recycling right after compress is fine because the bytes
     * are already in the stream.
     */
    private static byte[] bitmapToPngBytes(Bitmap bitmap, boolean shouldRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (shouldRecycle) {
            bitmap.recycle();
        }
        byte[] result = out.toByteArray();
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Example: type "webpage" at 1234 ms gives "webpage1234"; a null type gives the millis alone.
     */
    private String generateTransactionId(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Adds the WebView to the container with the given bottom margin, applies settings, attaches a
     * bridge and the scroll, page and chrome clients, then loads url and makes the WebView
     * current. loadUrl comes last so that the clients are in place for the first page events.
     */
    private void configureWebView(String url, MyWebView myWebView, int marginValue) {
        if (locationClient != null) {
            // Lets the location SDK serve location to pages in this WebView.
            locationClient.startAssistantLocation(myWebView);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = marginValue;
        webContainer.addView(myWebView, layoutParams);
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setTextZoom(100);
        // An https page never loads http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccessFromFileURLs(true);
        String ua = settings.getUserAgentString();
        // Appends a marker to the user agent so pages can tell they run inside this client.
        settings.setUserAgentString(ua + " " + "Platform/MileviaClient");
        // City code "guiyang" together with a native service uses that service's bridge; otherwise
        // JSInterface is exposed to JavaScript as NativeAPI.
        if (AppUtils.getCityCode(requireContext()).equals("guiyang") && nativeService != null) {
            nativeService.attachWebView(myWebView);
        } else {
            myWebView.addJavascriptInterface(new JSInterface(), "NativeAPI");
        }
        myWebView.setOnScrollChangeListener(new MyWebView.ScrollListener() {
            @Override
            public void onSlideToLeft() {
                if (myWebView != null) {
                    myWebView.evaluateJavascript("javascript:" + "onSlideToLeft()", value -> {
                    });
                }
            }

            @Override
            public void onBackGesture() {
                onNativeBackPressed();
            }

            @Override
            public void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Refresh is managed here only after the page has enabled it.
                if (!refreshEnabled) {
                    return;
                }
                // Refresh is allowed only near the top. With a touch slop of 24 px, scrollY 10
                // enables it and scrollY 30 disables it, so pulling down mid-page scrolls rather
                // than refreshes.
                if (ViewConfiguration.get(requireContext()) != null && scrollY > ViewConfiguration.get(requireContext()).getScaledTouchSlop()) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(true);
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                super.doUpdateVisitedHistory(webView, url, isReload);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A prefix match on the scheme hands phone, SMS and similar links, and Alipay
                // links, to an external app; if none can handle them a toast is shown, and the
                // WebView still does not load them.
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // Native-back mode opens every navigation in a new stacked WebView instead of
                // navigating in place.
                if (nativeBackMode) {
                    loadInDefaultTab(url);
                    return true;
                }
                // PDF links open in the native reader rather than in the WebView.
                if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (nativeBackMode) {
                    loadInDefaultTab(url);
                    return true;
                }
                if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cancels the pending loader and hides it, then tells the page it is showing.
                uiHandler.removeMessages(9);
                loadingLayout.setVisibility(View.INVISIBLE);
                if (loadingDrawable != null) {
                    loadingDrawable.stop();
                }
                view.evaluateJavascript("javascript:" + "onNativePageShowCallback()", value -> {
                });
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                uiHandler.removeMessages(9);
                // Restarts the 2-second loader timer for each new page.
                uiHandler.sendEmptyMessageDelayed(9, 2000);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only main-frame failures show the error panel; a failing image or script
                    // does not.
                    if (webResourceRequest.isForMainFrame()) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // From M on, the request-based overload reports errors, so this legacy one returns
                // there and acts only on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load on any SSL error.
                super.onReceivedSslError(view, handler, error);
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Stores the page's callback, offers images only, and relies on
                // handleFileChooserResult to answer.
                fileCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Intent c = new Intent(Intent.ACTION_CHOOSER);
                c.putExtra(Intent.EXTRA_INTENT, i);
                c.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                fileChooserLauncher.launch(c);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to the requesting origin for this request only, without
                // retaining the grant.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Shared across WebViews; message 9 reads it.
                progress = newProgress;
                if (newProgress == 100) {
                    uiHandler.removeMessages(9);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    if (loadingDrawable != null) {
                        loadingDrawable.stop();
                    }
                    // Full progress also ends a pull-to-refresh.
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // A received title is taken as loaded enough to hide the loader.
                uiHandler.removeMessages(9);
                loadingLayout.setVisibility(View.INVISIBLE);
                if (loadingDrawable != null) {
                    loadingDrawable.stop();
                }
                if (pageCallback != null) {
                    if (!TextUtils.isEmpty(title)) {
                        pageCallback.setTitle(title);
                    }
                }
            }
        });

        myWebView.loadUrl(url);
        currentWebView = myWebView;
    }

    /**
     * isNew switches back to the default WebView and brings it to the front before loading; in
     * native-back mode the url still opens in a new stacked WebView.
     */
    public void openUrlInWebView(String url, boolean isNew) {
        if (isNew) {
            try {
                currentWebView = webViewsByTag.get("default");
                currentTag = currentWebView.getWebTag();
                webContainer.bringChildToFront(currentWebView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (currentWebView != null) {
            if (nativeBackMode) {
                loadInDefaultTab(url);
            } else {
                currentWebView.loadUrl(url);
            }
        }
    }

    /**
     * Returns whether location services are on. When they are off, the settings dialog is shown
     * only if isPermission is true, so onLocationSettingsResult can call this with false without
     * opening the dialog again.
     */
    private boolean checkLocationEnabled(boolean isPermission) {
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // API 28 and later ask LocationManager directly; older versions accept either the GPS or
        // the network provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (locationManager != null && locationManager.isLocationEnabled()) {
                return true;
            }
            promptLocationService(isPermission);
            return false;
        }
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean wifi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || wifi) {
            return true;
        }
        promptLocationService(isPermission);
        return false;
    }

    private void promptLocationService(boolean isPermission) {
        if (isPermission) {
            if (locationDialog == null) {
                locationDialog = new TipsDialog(requireContext());
            }
            // The listener is replaced on every show, so it always acts on the current
            // pendingAction and WebView.
            locationDialog.setListener(new TipsDialog.TipsListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Returns through onLocationSettingsResult, which checks the services again.
                    locationSettingsLauncher.launch(intent);
                }

                @Override
                public void onCancel() {
                    // A declined dialog still answers a waiting location request with '0','0' so
                    // the page is not left waiting.
                    if (pendingAction != null && pendingAction.equals("requestLocation")) {
                        currentWebView.evaluateJavascript("javascript:" + "requestLocationCallback('0','0')", value -> {
                        });
                        pendingAction = null;
                    }
                    Toast.makeText(requireContext(), "位置信息未打开,不能使用定位服务", Toast.LENGTH_SHORT).show();
                }
            });
            locationDialog.show();
        }
    }

    private void reloadPage() {
        currentWebView.reload();
    }

    private void retryLoad(View v) {
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        if (loadingDrawable != null) {
            if (!loadingDrawable.isRunning()) {
                loadingDrawable.start();
            }
        }
        currentWebView.reload();
    }

    /**
     * Coordinates are sent to requestLocationCallback as quoted strings.
     */
    private void sendLocationToJs(double lat, double lng) {
        currentWebView.evaluateJavascript("javascript:" + "requestLocationCallback('" + lat + "','" + lng + "')", value -> {
        });
    }

    /**
     * Also called by the back-gesture listener; when the page has disabled native back, the page's
     * onNativeBack decides what happens.
     */
    public void onNativeBackPressed() {
        if (nativeBackEnabled) {
            handleBack();
        } else {
            if (currentWebView != null) {
                currentWebView.evaluateJavascript("javascript:" + "onNativeBack()", value -> {
                });
            }
        }
    }

    public void reloadCurrentPage() {
        if (currentWebView != null) {
            currentWebView.reload();
        }
    }

    /**
     * Goes back in the current WebView's history first. At the start of that history, it pops an
     * untagged top WebView if more than one is stacked, and otherwise asks the host to go back.
     * Example: default plus two untagged pages with empty histories; the first back removes the
     * top one and makes the middle one current.
     */
    private void handleBack() {
        if (currentWebView.canGoBack()) {
            currentWebView.goBack();
        } else {
            int count = webContainer.getChildCount();
            if (count > 1) {
                MyWebView topWebView = (MyWebView) webContainer.getChildAt(count - 1);
                // Tagged WebViews (default or containers) are never removed here; the host handles
                // the back instead.
                if (topWebView.getWebTag() == null) {
                    webContainer.removeViewAt(count - 1);
                    currentWebView = (MyWebView) webContainer.getChildAt(webContainer.getChildCount() - 1);
                } else {
                    if (pageCallback == null) {
                        return;
                    }
                    pageCallback.onBack();
                }
            } else {
                if (pageCallback == null) {
                    return;
                }
                pageCallback.onBack();
            }
        }
    }

    /**
     * Decodes the file path returned by PhotoActivity, Base64-encodes the bitmap and picks the
     * page callback according to pendingAction.
     */
    private void onPhotoResult(ActivityResult act) {
        if (act != null) {
            if (act.getData() == null) {
                return;
            }
            Intent intent = act.getData();
            if (intent.hasExtra("filePath")) {
                String path = intent.getStringExtra("filePath");
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                String imageData = AppUtils.bitmapToBase64(bitmap);
                try {
                    JSONObject jsParams = new JSONObject();
                    jsParams.put("imageData", imageData);
                    // getPicture and getAvatar go to different page callbacks; any other
                    // pendingAction value sends nothing.
                    if (pendingAction.equalsIgnoreCase("getPicture")) {
                        currentWebView.evaluateJavascript("javascript:" + "getPictureCallback(" + jsParams.toString() + ")", value -> {
                        });
                    } else if (pendingAction.equalsIgnoreCase("getAvatar")) {
                        currentWebView.evaluateJavascript("javascript:" + "onGetAvatarData(" + jsParams.toString() + ")", value -> {
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used only for the file permission group. If everything is granted, or the result is empty,
     * true is sent; any denial reports 'file'.
     */
    private void onPermissionsResult(Map<String, Boolean> permissions) {
        boolean result = true;
        for (String key : permissions.keySet()) {
            if (!permissions.get(key)) {
                result = false;
                break;
            }
        }
        if (result) {
            currentWebView.evaluateJavascript("javascript:" + "requestPermissionCallback(true,'')", value -> {
            });
        } else {
            currentWebView.evaluateJavascript("javascript:" + "requestPermissionCallback(false,'file')", value -> {
            });
        }
    }

    private void sendAppVersionCallback() {
        currentWebView.evaluateJavascript("javascript:" + "getAppVersionCallback('" + AppUtils.getVersionName(requireContext()) + "')", value -> {
        });
    }

    /**
     * Posts message 1 so that payResult runs on the handler's thread whichever thread calls this;
     * code passes through String.valueOf.
     */
    public void sendPayResult(String code, String message) {
        Message msg = uiHandler.obtainMessage(1);
        Bundle temp = new Bundle();
        temp.putString("errCode", String.valueOf(code));
        temp.putString("description", message);
        msg.setData(temp);
        msg.sendToTarget();
    }

    /**
     * Adds an actor parameter to scanned text before handing it to resolveScanner.
     */
    private void onScanResult(ActivityResult act) {
        if (act != null) {
            if (act.getData() == null) {
                return;
            }
            if (act.getData().hasExtra("resultText")) {
                String result = act.getData().getStringExtra("resultText");
                try {
                    Uri uri = Uri.parse(result);
                    // Example: "p?id=1" becomes "p?id=1&actor=carowner-app" and "p" becomes
                    // "p?actor=carowner-app". An opaque URI makes getQueryParameterNames throw,
                    // which leaves the text unchanged.
                    if (uri.getQueryParameterNames() != null && uri.getQueryParameterNames().size() > 0) {
                        result = result + "&actor=carowner-app";
                    } else {
                        result = result + "?actor=carowner-app";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // scanned text is passed as a quoted JS string literal
                currentWebView.evaluateJavascript("javascript:" + "resolveScanner(" + JSONObject.quote(result) + ")", value -> {
                });
            }
        }
    }

    /**
     * After the user returns from location settings, resumes a waiting location request if
     * location is now on; the dialog is not reopened.
     */
    private void onLocationSettingsResult(ActivityResult act) {
        if (checkLocationEnabled(false)) {
            if (pendingAction != null && pendingAction.equals("requestLocation")) {
                LocationHelper.getInstance().setOnLocationListener((latitude, longitude) -> {
                    sendLocationToJs(latitude, longitude);
                });
                LocationHelper.getInstance().startLocation();
                pendingAction = null;
            }
        } else {
            Toast.makeText(requireContext(), "位置信息未打开,不能使用定位服务", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exposed as NativeAPI. WebView calls these methods on its own background thread, so anything
     * that touches views goes through uiHandler or runOnUiThread.
     */
    public class JSInterface {
        @JavascriptInterface
        public void setNativeRefreshEnable(String enable) {
            Message msg = uiHandler.obtainMessage(2);
            msg.obj = enable;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void setNativeBackBtnEnable(String enable) {
            try {
                // Read by onNativeBackPressed; written directly from the bridge thread.
                nativeBackEnabled = Boolean.parseBoolean(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setWebTag(String tag) {
            Message msg = uiHandler.obtainMessage(3);
            msg.obj = tag;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void backToWebTag(String tag) {
            Message msg = uiHandler.obtainMessage(4);
            msg.obj = tag;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void clearWebHistory() {
            uiHandler.sendEmptyMessage(5);
        }

        @JavascriptInterface
        public void exitApp() {
            // Ends the whole process at once, without running any lifecycle callbacks.
            Process.killProcess(Process.myPid());
            System.exit(0);
        }

        @JavascriptInterface
        public void getOpenId(String wxAppId) {
            // The app id is stored in the shared PermissionGroups.appId and registered before each
            // request.
            PermissionGroups.appId = wxAppId;
            IWXAPI api = WXAPIFactory.createWXAPI(requireActivity(), PermissionGroups.appId, true);
            api.registerApp(PermissionGroups.appId);
            // pushReceiver passes the errCode and code of any wx_auth broadcast on to
            // getOpenIdCallBack.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "cityparking_wx_login";
            api.sendReq(req);
        }

        @JavascriptInterface
        public void share(String type, String title, String desc, String imgUrl, String webpageUrl, String wxAppId) {
            PermissionGroups.appId = wxAppId;
            IWXAPI api = WXAPIFactory.createWXAPI(requireActivity(), PermissionGroups.appId, true);
            api.registerApp(PermissionGroups.appId);
            WXWebpageObject object = new WXWebpageObject();
            object.webpageUrl = webpageUrl;
            WXMediaMessage msg = new WXMediaMessage(object);
            msg.title = title;
            msg.description = desc;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = generateTransactionId("webpage");
            req.message = msg;
            // type "0" shares to a chat session; any other value, unknown ones included, shares to
            // the timeline.
            if (type.equals("0")) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            // With no image URL, the app logo is scaled to 150 x 150 px, both bitmaps are recycled
            // and the request is sent right here. Otherwise a new thread enqueues a download, and
            // ShareThumbCallback sends the request later.
            if (TextUtils.isEmpty(imgUrl)) {
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
                Bitmap thumb = Bitmap.createScaledBitmap(logo, 150, 150, true);
                logo.recycle();
                msg.thumbData = bitmapToPngBytes(thumb, true);
                api.sendReq(req);
            } else {
                new Thread(() -> shareWithThumbnail(imgUrl, msg, api, req)).start();
            }
        }

        @JavascriptInterface
        public void launchWXMiniProgram(String wxAppId, String userName, String path, int miniprogramType) {
            PermissionGroups.appId = wxAppId;
            IWXAPI api = WXAPIFactory.createWXAPI(requireActivity(), PermissionGroups.appId, true);
            api.registerApp(PermissionGroups.appId);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            // Types 0 and 1 pass through unchanged; any other value becomes 2.
            if (miniprogramType == 0) {
                req.miniprogramType = 0;
            } else if (miniprogramType == 1) {
                req.miniprogramType = 1;
            } else {
                req.miniprogramType = 2;
            }
            api.sendReq(req);
        }

        @JavascriptInterface
        public void payByWx(String wxAppId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
            PermissionGroups.appId = wxAppId;
            IWXAPI api = WXAPIFactory.createWXAPI(requireActivity(), PermissionGroups.appId, true);
            api.registerApp(PermissionGroups.appId);
            PayReq req = new PayReq();
            req.appId = wxAppId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            // The package value is fixed; every other field is passed on exactly as the page gave
            // it.
            req.packageValue = "Sign=WXPay";
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.sign = sign;
            api.sendReq(req);
        }

        @JavascriptInterface
        public void showDialog(String url, int width, int height) {
            // The dialog is given this fragment after it is shown.
            requireActivity().runOnUiThread(() -> {
                webDialog = new WebDialog(requireContext(), url, width, height);
                webDialog.show();
                webDialog.setFragment(BaseWebFragment.this);
            });
        }

        @JavascriptInterface
        public void closeWindow() {
            requireActivity().runOnUiThread(() -> requireActivity().finish());
        }

        @JavascriptInterface
        public void cancelDialog() {
            // Checked on the bridge thread before hopping to the UI thread.
            if (webDialog == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                cancelNativeDialog();
            });
        }

        @JavascriptInterface
        public void getPolicyVersion() {
            requireActivity().runOnUiThread(() -> {
                currentWebView.evaluateJavascript("javascript:" + "getPolicyVersionCallback('" + PolicyManager.getInstance().getVersion() + "')", value -> {
                });
            });
        }

        @JavascriptInterface
        public void setPolicyVersion(String version) {
            // Changes the value that initData and message 6 compare with "0".
            PolicyManager.getInstance().setVersion(version);
        }

        @JavascriptInterface
        public void setPushContainerTag(String tag) {
            // Read by pushReceiver on the next push broadcast.
            pushContainerTag = tag;
        }

        @JavascriptInterface
        public void getAvatar() {
            // Set before launch so onPhotoResult knows which callback to use; the avatar flow asks
            // PhotoActivity to crop.
            pendingAction = "getAvatar";
            requireActivity().runOnUiThread(() -> {
                Intent it = new Intent(getContext(), PhotoActivity.class);
                it.putExtra("crop", true);
                photoLauncher.launch(it);
            });
        }

        @JavascriptInterface
        public void getPicture() {
            pendingAction = "getPicture";
            requireActivity().runOnUiThread(() -> {
                Intent it = new Intent(getContext(), PhotoActivity.class);
                it.putExtra("crop", false);
                photoLauncher.launch(it);
            });
        }

        @JavascriptInterface
        public void getStatusBarHeight() {
            requireActivity().runOnUiThread(() -> {
                // The height is sent as a bare number, not a string.
                int height = AppUtils.getStatusBarHeight(requireContext());
                currentWebView.evaluateJavascript("javascript:" + "getStatusBarHeightCallback(" + height + ")", value -> {
                });
            });
        }

        @JavascriptInterface
        public void setJPushAlias(String alias) {
            Message msg = uiHandler.obtainMessage(6);
            msg.obj = alias;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void getUniqueId() {
            requireActivity().runOnUiThread(() -> {
                String uniqueId = CommonUtils.getUniqueId(requireContext());
                currentWebView.evaluateJavascript("javascript:" + "getUniqueIdCallback('" + uniqueId + "')", value -> {
                });
            });
        }

        @JavascriptInterface
        public void createOrShowContainer(String tag, String url, int height) {
            // Packed into a Bundle so message 7 can create or show the tagged WebView on the
            // handler thread.
            Message msg = uiHandler.obtainMessage(7);
            Bundle target = new Bundle();
            target.putString("tag", tag);
            target.putString("url", url);
            target.putInt("height", height);
            msg.setData(target);
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void getDeviceInfo() {
            requireActivity().runOnUiThread(() -> {
                // The device info JSON is spliced in as an object literal.
                JSONObject jsParams = CommonUtils.getDeviceInfo(requireContext());
                currentWebView.evaluateJavascript("javascript:" + "getDeviceInfoCallback(" + jsParams + ")", value -> {
                });
            });
        }

        @JavascriptInterface
        public void getAppVersion() {
            requireActivity().runOnUiThread(() -> sendAppVersionCallback());
        }

        @JavascriptInterface
        public void payByAli(String orderInfo) {
            if (TextUtils.isEmpty(orderInfo)) {
                return;
            }
            // payV2 runs on a new thread, never on the UI thread; the result is posted as message
            // 1, with the raw resultStatus as errCode and a mapped description.
            Runnable runnable = () -> {
                PayTask alipay = new PayTask(requireActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("map", result.toString());
                String code = result.get("resultStatus");
                Message msg = uiHandler.obtainMessage(1);
                Bundle temp = new Bundle();
                temp.putString("errCode", code);
                String returnCode = "parse_error";
                // Example: "6001" maps to cancel and its message; any status not listed keeps
                // parse_error and the generic message.
                switch (code) {
                    case "9000":
                        returnCode = "success";
                        break;
                    case "8000":
                    case "6004":
                        returnCode = "processing";
                        break;
                    case "6001":
                        returnCode = "cancel";
                        break;
                    case "6002":
                        returnCode = "network_error";
                        break;
                    case "4000":
                        returnCode = "fail";
                        break;
                    case "5000":
                        returnCode = "repeat";
                        break;
                }
                String message = "其他支付错误";
                switch (returnCode) {
                    case "success":
                        message = "支付成功";
                        break;
                    case "repeat":
                        message = "重复请求";
                        break;
                    case "cancel":
                        message = "用户取消";
                        break;
                    case "network_error":
                        message = "网络连接出错";
                        break;
                    case "processing":
                        message = "正在处理中";
                        break;
                    case "fail":
                        message = "支付失败";
                        break;
                }
                temp.putString("description", message);
                msg.setData(temp);
                msg.sendToTarget();
            };
            Thread payThread = new Thread(runnable);
            payThread.start();
        }

        @JavascriptInterface
        public void getAppChannel() {
            requireActivity().runOnUiThread(() -> {
                String channel = AppUtils.getChannel(requireContext());
                currentWebView.evaluateJavascript("javascript:" + "getAppChannelCallback(" + "'" + channel + "'" + ")", value -> {
                });
            });
        }

        @JavascriptInterface
        public void requestPermission(String args) {
            if (TextUtils.isEmpty(args)) {
                return;
            }
            // Example: "camera,file" below Android Q marks the file group for permissionLauncher
            // and queues camera for XXPermissions; empty or unknown group names are skipped.
            String[] permissionGroups = args.split(",");
            List<String> permissions = new ArrayList<>();
            boolean isFile = false;
            for (String permissionGroup : permissionGroups) {
                if (!TextUtils.isEmpty(permissionGroup) && PermissionGroups.groups.get(permissionGroup) != null) {
                    // Below Q the file group goes through permissionLauncher, whose handler
                    // reports only 'file' on denial.
                    if (permissionGroup.equals("file") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        isFile = true;
                    } else {
                        permissions.addAll(Arrays.asList(PermissionGroups.groups.get(permissionGroup)));
                    }
                }
            }
            boolean finalIsFile = isFile;
            requireActivity().runOnUiThread(() -> {
                // If no group was recognised, false is returned together with the original args
                // string, quoted.
                if (permissions.size() == 0) {
                    if (finalIsFile) {
                        permissionLauncher.launch(PermissionGroups.groups.get("file"));
                    } else {
                        currentWebView.evaluateJavascript("javascript:" + "requestPermissionCallback(false," + JSONObject.quote(args) + ")", value -> {
                        });
                    }
                } else {
                    // Both flows can run at once: the file launcher, and the XXPermissions request
                    // for the other groups.
                    if (finalIsFile) {
                        permissionLauncher.launch(PermissionGroups.groups.get("file"));
                    }
                    XXPermissions.with(BaseWebFragment.this).permission(permissions).request(new PermissionCallback() {
                        @Override
                        public void onGranted(List<String> list, boolean allGranted) {
                            // Only a full grant sends true from here.
                            if (allGranted) {
                                currentWebView.evaluateJavascript("javascript:" + "requestPermissionCallback(true,'')", value -> {
                                });
                                // A granted coarse location also checks that location services are
                                // on, and prompts if they are not.
                                if (list.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                    checkLocationEnabled(true);
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> list, boolean neverAskAgain) {
                            // Example: denied CAMERA and ACCESS_FINE_LOCATION give
                            // "camera,location"; a permission matching none of the three words
                            // adds only the separator.
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < list.size(); i++) {
                                String permission = list.get(i).toLowerCase();
                                if (permission.contains("camera")) {
                                    buffer.append("camera");
                                } else if (permission.contains("location")) {
                                    buffer.append("location");
                                } else if (permission.contains("storage")) {
                                    buffer.append("file");
                                }
                                if (i < list.size() - 1) {
                                    buffer.append(",");
                                }
                            }
                            currentWebView.evaluateJavascript("javascript:" + "requestPermissionCallback(false,'" + buffer.toString() + "')", value -> {
                            });
                        }

                    });
                }
            });
        }

        @JavascriptInterface
        public void getCurrentContainerTag() {
            uiHandler.sendEmptyMessage(8);
        }

        @JavascriptInterface
        public void setPageStyle(int style) {
            // Style 1 lays the page out behind a transparent status bar; 2 does the same with dark
            // status bar icons on M and later; any other value gives a white status bar with
            // content below it. Each style queues message 98, 99 or 100 to set the flags again 100
            // ms later.
            requireActivity().runOnUiThread(() -> {
                Window window = requireActivity().getWindow();
                if (style == 1) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    uiHandler.sendEmptyMessageDelayed(98, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (window.getStatusBarColor() != Color.TRANSPARENT) {
                            window.setStatusBarColor(Color.TRANSPARENT);
                        }
                    }
                    // On Lollipop MR1 and earlier, the refresh layout's top margin is cleared for
                    // the full-screen styles and set to the status bar height for the default
                    // style.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
                        lp.topMargin = 0;
                        refreshLayout.setLayoutParams(lp);
                    }
                } else if (style == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
                        lp.topMargin = 0;
                        refreshLayout.setLayoutParams(lp);
                    }
                    uiHandler.sendEmptyMessageDelayed(99, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(Color.TRANSPARENT);
                    }
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
                        lp.topMargin = AppUtils.getStatusBarHeight(requireContext());
                        refreshLayout.setLayoutParams(lp);
                    }
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    uiHandler.sendEmptyMessageDelayed(100, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(Color.WHITE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openInNewWindow(String url, String nativeBack) {
            // Opens url in a new WebActivity; a nativeBack of "true" (any case) turns on
            // native-back mode there, and any other value turns it off.
            if (!TextUtils.isEmpty(url)) {
                Intent it = new Intent(requireActivity(), WebActivity.class);
                it.putExtra("url", url);
                try {
                    it.putExtra("nativeback", Boolean.parseBoolean(nativeBack));
                } catch (Exception e) {
                    it.putExtra("nativeback", true);
                }
                startActivity(it);
            }
        }

        @JavascriptInterface
        public void openInNewWindow(String url) {
            // The one-argument form always turns on native-back mode.
            if (!TextUtils.isEmpty(url)) {
                Intent it = new Intent(requireActivity(), WebActivity.class);
                it.putExtra("url", url);
                it.putExtra("nativeback", true);
                startActivity(it);
            }
        }

        @JavascriptInterface
        public void storeCookie(String key, String value) {
            // The cookie is set for the scheme and host of the fixed start page, not of the
            // current page; flush persists it on Lollipop and later, and CookieSyncManager does so
            // below.
            Uri webUrl = Uri.parse("https://app.example/carowner/app/index.html");
            String url = webUrl.getScheme() + "://" + webUrl.getAuthority();
            CookieManager manager = CookieManager.getInstance();
            manager.setCookie(url, key + "=" + value);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }

        @JavascriptInterface
        public void openScanner() {
            // Asks for camera permission first; the scanner opens only once it is granted and
            // returns through onScanResult.
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            requireActivity().runOnUiThread(() -> {
                requestCameraPermission(permissions);
            });
        }

        @JavascriptInterface
        public void openWebviewMap(String title, String url) {
            // This call and the other native-service calls do nothing when no service exists.
            if (nativeService != null) {
                nativeService.openMap(title, url);
            }
        }

        @JavascriptInterface
        public void scanIDCard(String direction) {
            if (nativeService != null) {
                nativeService.scanIDCard(direction);
            }
        }

        @JavascriptInterface
        public void scanBankCard() {
            if (nativeService != null) {
                nativeService.scanBankCard();
            }
        }

        @JavascriptInterface
        public void releaseSDK() {
            if (nativeService != null) {
                nativeService.release();
            }
        }

        @JavascriptInterface
        public void startNavi(String fromLng, String fromLat, String toLng, String toLat) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(BaseWebFragment.this).permission(permissions).request(new PermissionCallback() {
                    @Override
                    public void onGranted(List<String> list, boolean allGranted) {
                        // Navigation opens only when permission is granted and location services
                        // are on; if the services are off, the settings dialog is shown.
                        boolean enableLocation = checkLocationEnabled(true);
                        if (enableLocation) {
                            try {
                                Intent it = new Intent(requireActivity(), NaviActivity.class);
                                // Arguments arrive longitude first, but NaviLatLng takes latitude
                                // first. A non-numeric string throws and is caught, so nothing
                                // opens.
                                NaviLatLng fromLatLng = new NaviLatLng(Double.parseDouble(fromLat), Double.parseDouble(fromLng));
                                NaviLatLng toLatLng = new NaviLatLng(Double.parseDouble(toLat), Double.parseDouble(toLng));
                                it.putExtra("startNaviLatLng", fromLatLng);
                                it.putExtra("endNaviLatLng", toLatLng);
                                startActivity(it);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> list, boolean neverAskAgain) {
                        Toast.makeText(requireContext(), "位置权限被禁用，无法开启导航", Toast.LENGTH_SHORT).show();
                    }

                });
            });
        }

        @JavascriptInterface
        public void requestLocation() {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            requireActivity().runOnUiThread(() -> {
                requestLocationPermission(permissions);
            });
        }

        private void requestCameraPermission(String[] permissions) {
            XXPermissions.with(BaseWebFragment.this).permission(permissions).request(new PermissionCallback() {
                @Override
                public void onGranted(List<String> list, boolean allGranted) {
                    scanLauncher.launch(new Intent(requireActivity(), CaptureActivity.class));
                }

                @Override
                public void onDenied(List<String> list, boolean neverAskAgain) {
                    Toast.makeText(requireContext(), "相机权限被禁用", Toast.LENGTH_SHORT).show();
                }

            });
        }

        private void requestLocationPermission(String[] permissions) {
            XXPermissions.with(BaseWebFragment.this).permission(permissions).request(new PermissionCallback() {
                @Override
                public void onGranted(List<String> list, boolean allGranted) {
                    // If services are off, pendingAction is set after the dialog has been shown;
                    // the dialog's cancel or the settings result reads it later, once the user
                    // acts.
                    if (allGranted) {
                        boolean enableLocation = checkLocationEnabled(true);
                        if (enableLocation) {
                            // Each location fix is passed to the page through sendLocationToJs.
                            LocationHelper.getInstance().setOnLocationListener((latitude, longitude) -> {
                                sendLocationToJs(latitude, longitude);
                            });
                            LocationHelper.getInstance().startLocation();
                        } else {
                            pendingAction = "requestLocation";
                        }
                    }
                }

                @Override
                public void onDenied(List<String> list, boolean neverAskAgain) {
                    // A denied permission is answered with '0','0' coordinates.
                    currentWebView.evaluateJavascript("javascript:" + "requestLocationCallback('0','0')", value -> {
                    });
                    Toast.makeText(requireContext(), "位置权限被禁用", Toast.LENGTH_SHORT).show();
                }

            });
        }

        private void cancelNativeDialog() {
            webDialog.cancel();
        }

        /**
         * Runs on a new thread but only enqueues the OkHttp call; ShareThumbCallback sets the
         * thumbnail and sends the request.
         */
        private void shareWithThumbnail(String mediaUrl, WXMediaMessage msg, IWXAPI api, SendMessageToWX.Req req) {
            Request request = new Request.Builder().url(mediaUrl).get().build();
            new OkHttpClient().newCall(request).enqueue(new ShareThumbCallback(BaseWebFragment.this, msg, api, req));
        }
    }
}
