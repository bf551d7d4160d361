/*
 * Every path ends the screen: handleIntent passes WeChat's message to onReq or onResp, and both of
 * them finish, while an intent the SDK rejects finishes it at once.
 */
package com.milevia.cityparking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import utils.PermissionGroups;

/**
 * WeChat hands its answers (login, mini program) to this screen; they are passed on to the
 * page's receivers inside the app as broadcasts.
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate and used again in onNewIntent, which relies on onCreate having run
     * first.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, PermissionGroups.appId, false);
        // not WeChat's message (the SDK rejects it): close this see-through screen
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this newest intent, not the one that first started the
        // screen.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only login and mini program answers become broadcasts; any other answer type leaves
        // intent null and just closes the screen.
        Intent intent = null;
        if (resp instanceof SendAuth.Resp) {
            intent = new Intent("com.milevia.cityparking.action.wx_auth");
            intent.putExtra("errCode", resp.errCode);
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            intent = new Intent("ACTION_WX_MINIPROGRAM");
            intent.putExtra("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        }
        if (intent != null) {
            // With a package set, the broadcast reaches only receivers inside this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
