package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

// Stand-in for the JPush SDK (cn.jpush.android.api.JPushInterface), which no registry serves.
// Its push server can't be had: the stand-in keeps what the app told it (SharedPreferences "jpush").
public class JPushInterface {

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        prefs(context).edit().putBoolean("init", true).apply();
    }

    public static void setChannel(Context context, String channel) {
        prefs(context).edit().putString("channel", channel).apply();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putInt("sequence", sequence).putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().putInt("sequence", sequence).remove("alias").apply();
    }
}
