/*
 * Receives the OkHttp response for a share thumbnail, stores the downloaded bytes as the message's
 * thumbData, and posts a ShareSendRunnable to the fragment's UI thread to send the request. Both
 * failure paths post the same runnable, so the share is sent whether or not the image arrives.
 */
package com.milevia.cityparking.fragment;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class ShareThumbCallback implements Callback {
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
    public void onFailure(Call call, IOException e) {
        // no thumbnail: the share still goes out, without one
        fragment.requireActivity().runOnUiThread(new ShareSendRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // The whole body is read into memory; message is the same object that req carries, so
            // setting it here changes what gets sent.
            message.thumbData = response.body().bytes();
            fragment.requireActivity().runOnUiThread(new ShareSendRunnable(this));
        } catch (IOException e) {
            e.printStackTrace();
            fragment.requireActivity().runOnUiThread(new ShareSendRunnable(this));
        }
    }

}
