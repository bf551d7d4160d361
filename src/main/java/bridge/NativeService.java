package bridge;

import android.webkit.WebView;

// The city's native SDK as the page's bridge calls it.
public interface NativeService {
    void openMap(String title, String url);

    void scanIDCard(String direction);

    void scanBankCard();

    void release();

    void attachWebView(WebView webView);
}
