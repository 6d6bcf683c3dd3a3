package app.mdm.core;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.velvivel.mdm.ui.WebViewActivity;

/**
 * Chrome client of the kiosk browser: shows the page load progress on its progress bar. The
 * browser passes the home URL's domain too; nothing here depends on it.
 */
public class BrowserChromeClient extends WebChromeClient {
    public final ProgressBar progressBar;

    public BrowserChromeClient(WebViewActivity activity, String domain, ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
    }
}
