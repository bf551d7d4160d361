package com.milevia.cityparking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands each message and notification of the push service on to the page inside the app.
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent it = new Intent("com.milevia.cityparking.action.jpush");
        it.setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            it.putExtras(intent.getExtras());
        }
        context.sendBroadcast(it);
    }
}
