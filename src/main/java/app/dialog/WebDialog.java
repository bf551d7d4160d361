/*
 * Shows a web page inside a centered dialog sized as a percentage of the screen, and lets that
 * page talk to the app. onCreate sizes the window, configures the WebView, installs a client that
 * shows a retry layout when the main page fails and intercepts upgradeapp links, registers a
 * JavaScript bridge, then loads the URL. Bridge calls arrive off the main thread, so most of them
 * post a numbered message to handler, which answers the page through a named global JavaScript
 * callback. Permission requests go through the permission library, except the file group before
 * Android 10, which goes through the optional fragment.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.XXPermissions;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.huainan.R;
import com.milevia.cityparking.widget.MyWebView;

import org.json.JSONObject;

import permission.PermissionCallback;

import utils.AppUtils;

import utils.PermissionGroups;

import helper.CommonUtils;

import helper.PolicyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description: 网页弹窗
 */
public class WebDialog extends Dialog {

    private MyWebView webView;
    //自定义错误页面
    private LinearLayout errorLayout;
    /**
     * Loaded once at the end of onCreate; later changes to the page come only from navigation
     * inside the WebView.
     */
    private String url;
    private int widthPercent;//弹窗宽度百分比
    private int heightPercent;//弹窗高度百分比
    /**
     * Optional; used only for the file permission request on releases before Android 10. If it is
     * null, that request is skipped, though the page callback still fires.
     */
    private Fragment fragment;

    public WebDialog(@NonNull Context context, String url, int widthPercent, int heightPercent) {
        super(context, R.style.centerDialogStyle);
        this.url = url;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        int w = getContext().getResources().getDisplayMetrics().widthPixels;
        int h = getContext().getResources().getDisplayMetrics().heightPixels;
        // Multiplying before dividing keeps the percentage from truncating to zero. For example,
        // 1080 px at 80 percent gives 1080 * 80 / 100 = 864 px.
        params.width = w * widthPercent / 100;
        params.height = h * heightPercent / 100;
        window.setAttributes(params);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Together with the two calls above, this stops the back key, outside taps and cancel
        // requests from closing the dialog. Inside this class, cancel is called only when the page
        // calls cancelDialog through the bridge.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, both on its down and its up event. Every
                // other key returns false and gets normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.ll_error_webpage);

        WebSettings webSettings = webView.getSettings();
        //开启JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        // 允许地理位置
        webSettings.setGeolocationEnabled(true);
        //使用localStorage则必须打开
        webSettings.setDatabaseEnabled(true);
        //开启DOM storage API功能
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        //支持通过JS打开新窗口
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true); //将图片调整到适合webView的大小

        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //设置页面字体不随系统发生变化
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccessFromFileURLs(true);

        // Keeps the WebView's default user agent and appends a fixed token, so pages and servers
        // can match on it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " Platform/SampleClient");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                //当系统版本小于6.0时，显示自定义错误页面。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    return;
                errorLayout.setVisibility(View.VISIBLE);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the error layout. A failed image or script inside
                // a page that did load leaves the page visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.isForMainFrame()) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            //webview在加载的时候出现了无法验证的https证书时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                handler.cancel();
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning true stops the WebView from loading an upgradeapp URI itself. Any
                // other URI gets the default handling, which lets the WebView navigate to it. The
                // string overload below applies the same rule on releases before N.
                if (handleUpgradeUri(uri)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
                Uri uri = Uri.parse(urlStr);
                if (handleUpgradeUri(uri)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, urlStr);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        //Js交互接口
        webView.addJavascriptInterface(new JsBridge(), "NativeAPI");

        //点击错误页面重新加载
        errorLayout.setOnClickListener(this::reloadPage);

        // Loading comes last, so the client, the chrome client and the bridge are already in place
        // when the first page starts. A page can reach the bridge only on loads that begin after
        // addJavascriptInterface.
        webView.loadUrl(url);
    }

    private void reloadPage(View view) {
        // The layout is hidden before reloading. If the reload fails again, the error callbacks
        // make it visible again.
        errorLayout.setVisibility(View.GONE);
        webView.reload();
    }

    private void openIntentUrl(Uri uri) {
        try {
            // Everything after the first "url=" becomes the target, including any further "url=".
            // For example, upgradeapp:go?url=X&y=1 opens X&y=1. With no "url=", index 1 is out of
            // range; the catch block then shows the failure toast.
            String url = uri.toString().split("url=", 2)[1];
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "跳转失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true for any URI with the upgradeapp scheme and false for every other scheme. The
     * channel is read on every call, even when the scheme does not match.
     */
    private boolean handleUpgradeUri(Uri uri) {
        String channel = AppUtils.getChannel(getContext());
        // The five fixed channel values are checked in order. Each is paired with a store package
        // and is used only if that store is installed. A matching channel with no installed store
        // falls through to the later checks.
        if (uri.getScheme().equals("upgradeapp")) {
            if (channel.equals("oppo") && AppUtils.isAppInstalled(getContext(), "com.oppo.market")) {
                AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.oppo.market");
                return true;
            }
            if (channel.equals("huawei") && AppUtils.isAppInstalled(getContext(), "com.huawei.appmarket")) {
                AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.huawei.appmarket");
                return true;
            }
            if (channel.equals("xiaomi") && AppUtils.isAppInstalled(getContext(), "com.xiaomi.market")) {
                AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.xiaomi.market");
                return true;
            }
            if (channel.equals("360") && AppUtils.isAppInstalled(getContext(), "com.qihoo.appstore")) {
                AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.qihoo.appstore");
                return true;
            }
            if (channel.equals("tencent") && AppUtils.isAppInstalled(getContext(), "com.tencent.android.qqdownloader")) {
                AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.tencent.android.qqdownloader");
                return true;
            }
            // For this channel the device brand chooses the store instead. Build.BRAND is
            // lowercased so that a value such as "Xiaomi" still matches.
            if (channel.equals("guiyang")) {
                String manufacturer = Build.BRAND.toLowerCase();
                if (manufacturer.equals("oppo") && AppUtils.isAppInstalled(getContext(), "com.oppo.market")) {
                    AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.oppo.market");
                    return true;
                }
                if (manufacturer.equals("huawei") && AppUtils.isAppInstalled(getContext(), "com.huawei.appmarket")) {
                    AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.huawei.appmarket");
                    return true;
                }
                if (manufacturer.equals("xiaomi") && AppUtils.isAppInstalled(getContext(), "com.xiaomi.market")) {
                    AppUtils.launchMarket(getContext(), getContext().getPackageName(), "com.xiaomi.market");
                    return true;
                }
            }
            // The fallback when no store was launched. The scheme is still reported as handled, so
            // the WebView never tries to load the upgradeapp URI itself.
            openIntentUrl(uri);
            return true;
        }
        return false;
    }

    /**
     * 接收JS调用Android方法的接口
     * 1、取消对话框
     */
    public class JsBridge {

        /**
         * Bridge methods run on the WebView's background bridge thread. Calls that touch the
         * WebView or the dialog are posted as message codes to handler, which runs on the looper
         * of the thread that built the dialog.
         */
        @JavascriptInterface
        public void cancelDialog() {
            handler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void getUniqueId() {
            handler.sendEmptyMessage(2);
        }

        @JavascriptInterface
        public void getAppVersion() {
            handler.sendEmptyMessage(3);
        }

        @JavascriptInterface
        public void getAppChannel() {
            handler.sendEmptyMessage(4);
        }

        @JavascriptInterface
        public void getPolicyVersion() {
            handler.sendEmptyMessage(5);
        }

        @JavascriptInterface
        public void setPolicyVersion(String policyVersion) {
            // Runs directly on the bridge thread and stores the page's value without any WebView
            // call. getPolicyVersion later returns it to the page.
            PolicyManager.getInstance().setVersion(policyVersion);
        }

        @JavascriptInterface
        public void exitApp() {
            System.exit(0);
        }

        @JavascriptInterface
        public void requestPermission(String permissions) {
            // A null or empty string posts nothing, so the page gets no requestPermissionCallback
            // for it.
            if (TextUtils.isEmpty(permissions)) {
                return;
            }
            Message msg = handler.obtainMessage(6);
            msg.obj = permissions;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void openInNewWindow(String url, String refresh) {
            if(!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", url);
                try {
                    // Boolean.parseBoolean gives true only for "true" in any letter case. Null or
                    // any other text gives false.
                    intent.putExtra("nativeback", Boolean.parseBoolean(refresh));
                } catch (Exception e) {
                    intent.putExtra("nativeback",  true);
                }
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Message codes 1 to 6 match the bridge methods above. Codes 2 to 5 inject the value between
     * single quotes as the argument of a global function the page must define.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    cancel();
                    break;
                case 2:
                    webView.evaluateJavascript("javascript:getUniqueIdCallback('" + CommonUtils.getUniqueId(getContext()) + "')", value -> { });
                    break;
                case 3:
                    webView.evaluateJavascript("javascript:getAppVersionCallback('" + AppUtils.getVersionName(getContext()) + "')", value -> { });
                    break;
                case 4:
                    webView.evaluateJavascript("javascript:getAppChannelCallback('" + AppUtils.getChannel(getContext()) + "')", value -> { });
                    break;
                case 5:
                    webView.evaluateJavascript("javascript:getPolicyVersionCallback('" + PolicyManager.getInstance().getVersion() + "')", value -> { });
                    break;
                case 6:
                    // msg.obj holds the comma-separated keys that requestPermission checked as
                    // non-empty. For example, "a,,b" gives the keys "a", "" and "b".
                    String permissions = msg.obj.toString();
                    String[] permissionArray = permissions.split(",");
                    List<String> permissionList = new ArrayList<>();
                    boolean appSpecialPermission = false;
                    for (String per : permissionArray) {
                        // Empty keys and keys with no entry in PermissionGroups.groups are
                        // skipped. If every key is skipped, the request reaches the empty-list
                        // branch below and reports false.
                        if (TextUtils.isEmpty(per) || PermissionGroups.groups.get(per) == null) {
                            continue;
                        }
                        // Before Android 10, file access is requested through the fragment rather
                        // than the library, and its group is not added to permissionList. From
                        // Android 10 on, "file" is handled like any other key.
                        if (per.equals("file") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            appSpecialPermission = true;
                        } else {
                            permissionList.addAll(Arrays.asList(PermissionGroups.groups.get(per)));
                        }
                    }
                    // Nothing is left for the library. A file-only request reports true at once,
                    // without waiting for the fragment's result.
                    if (permissionList.size() == 0) {
                        if (appSpecialPermission) {
                            if (fragment != null) {
                                fragment.requestPermissions(PermissionGroups.groups.get("file"), 10);
                            }
                            webView.evaluateJavascript("javascript:requestPermissionCallback(true,'')", value -> { });
                        } else {
                            // Otherwise the page gets the original request string, escaped by
                            // JSONObject.quote, as the list that could not be granted.
                            webView.evaluateJavascript("javascript:requestPermissionCallback(false," + JSONObject.quote(permissions) + ")", value -> { });
                        }
                        return;
                    }
                    // The fragment request for files goes out alongside the library request. Its
                    // result is not tied to the callback the page receives.
                    if (appSpecialPermission) {
                        if (fragment != null) {
                            fragment.requestPermissions(PermissionGroups.groups.get("file"), 10);
                        }
                    }
                    XXPermissions.with(getContext())
                            .permission(permissionList)
                            .request(new PermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    // The page is told only when every permission in the list is
                                    // granted. A partial grant sends nothing from this method.
                                    if (allGranted) {
                                        webView.evaluateJavascript("javascript:requestPermissionCallback(true,'')", value -> { });
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean neverAskAgain) {
                                    // Each denied permission name is lowercased and mapped to a
                                    // page key by substring. For example, CAMERA and
                                    // ACCESS_FINE_LOCATION give "camera,location".
                                    StringBuffer sb = new StringBuffer();
                                    for (int i = 0; i < permissions.size(); i++) {
                                        String permission = permissions.get(i).toLowerCase();
                                        if (permission.contains("camera")) {
                                            sb.append("camera");
                                        } else if (permission.contains("location")) {
                                            sb.append("location");
                                        } else if (permission.contains("storage")) {
                                            sb.append("file");
                                        }
                                        // The separator is added even when a name matches no key.
                                        // For example, [CAMERA, X] gives "camera,".
                                        if (i < permissions.size() - 1) sb.append(",");
                                    }
                                    webView.evaluateJavascript("javascript:requestPermissionCallback(false,'" + sb.toString() + "')", value -> { });
                                }
                            });
                    break;
            }
        }
    };
}
