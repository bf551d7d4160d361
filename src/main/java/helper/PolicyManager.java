package helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.milevia.cityparking.App;

/**
 * The privacy policy version the user agreed to: "0" until the page sets one. Kept in
 * SharedPreferences, so it survives a restart.
 */
public class PolicyManager {
    private static PolicyManager instance;

    public static synchronized PolicyManager getInstance() {
        if (instance == null) {
            instance = new PolicyManager();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return App.getInstance().getSharedPreferences("policy", Context.MODE_PRIVATE);
    }

    public String getVersion() {
        return preferences().getString("version", "0");
    }

    public void setVersion(String version) {
        preferences().edit().putString("version", version).apply();
    }
}
