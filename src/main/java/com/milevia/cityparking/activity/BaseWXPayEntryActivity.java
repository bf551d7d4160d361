package com.milevia.cityparking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import utils.PermissionGroups;

/**
 * WeChat hands the pay answer to this screen; it goes on to WebActivity as a broadcast
 * inside the app.
 */
public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {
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
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String description = resp.errStr;
            if (TextUtils.isEmpty(description)) {
                description = resp.errCode == 0 ? "支付成功" : resp.errCode == -2 ? "用户取消" : "支付失败";
            }
            Intent intent = new Intent("ACTION_WX_PAY_RESULT");
            intent.putExtra("errCode", String.valueOf(resp.errCode));
            intent.putExtra("description", description);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
