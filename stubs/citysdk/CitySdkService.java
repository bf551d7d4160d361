package citysdk;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import com.milevia.cityparking.activity.WebActivity;

import bridge.NativeService;

// Stand-in for the city's own native SDK (a map page, ID-card and bank-card reading), which can't be
// had: the map page opens in the app's WebActivity; there is no card reader, so no card is read.
public class CitySdkService implements NativeService {
    private final Activity activity;

    public CitySdkService(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void openMap(String title, String url) {
        Intent it = new Intent(activity, WebActivity.class);
        it.putExtra("url", url);
        it.putExtra("nativeback", true);
        activity.startActivity(it);
    }

    @Override
    public void scanIDCard(String direction) {
        noReader();
    }

    @Override
    public void scanBankCard() {
        noReader();
    }

    private void noReader() {
        activity.runOnUiThread(() -> Toast.makeText(activity, "此设备没有读卡功能", Toast.LENGTH_SHORT).show());
    }

    // the stand-in holds nothing: no page is attached and nothing is released
    @Override
    public void release() {
    }

    @Override
    public void attachWebView(WebView webView) {
    }
}
