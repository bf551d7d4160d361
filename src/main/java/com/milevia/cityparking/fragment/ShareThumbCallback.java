package com.milevia.cityparking.fragment;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import j4.d0_2;
import j4.e_2;
import j4.f_2;

import java.io.IOException;

class ShareThumbCallback implements f_2 {
    final BaseWebFragment fragment;
    final WXMediaMessage message;
    final IWXAPI iwxapi;
    final SendMessageToWX.Req req;

    ShareThumbCallback(BaseWebFragment fragment, WXMediaMessage message, IWXAPI iwxapi, SendMessageToWX.Req req) {
        this.fragment = fragment;
        this.message = message;
        this.iwxapi = iwxapi;
        this.req = req;
    }

    @Override
    public void a(e_2 call, IOException e) {
    }

    @Override
    public void b(e_2 call, d0_2 response) {
        try {
            message.thumbData = response.a().d();
            fragment.requireActivity().runOnUiThread(new ShareSendRunnable(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
