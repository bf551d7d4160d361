/*
 * Sends the share request held by a ShareThumbCallback through that callback's API handle.
 */
package com.milevia.cityparking.fragment;

class ShareSendRunnable implements Runnable {
    final ShareThumbCallback callback;

    ShareSendRunnable(ShareThumbCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.iwxapi.sendReq(this.callback.req);
    }
}
