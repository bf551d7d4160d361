package com.milevia.cityparking.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat hands the pay answer to this screen; it goes on to WebActivity as a broadcast
 * inside the app.
 */
public class BaseWXPayEntryActivity extends BaseWXEntryActivity {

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
