package galtetia.mypowermanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.alerts.PrefsActivity;

/**
 * Shows a web page inside the app; the extra ACTION "LICENSE" opens the CC BY 4.0 licence page of
 * the bundled sounds.
 */
public class WebviewActivity extends PrefsActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.webView);
        // With a WebViewClient set, links open inside this view rather than in a separate browser
        // app.
        webView.setWebViewClient(new WebViewClient());

        Intent intent = getIntent();
        // Any other or missing ACTION leaves the page blank.
        if (intent != null && "LICENSE".equals(intent.getStringExtra("ACTION"))) {
            webView.loadUrl("https://creativecommons.org/licenses/by/4.0/");
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the screen only when none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    public void onBtnBackClicked(View view) {
        finish();
    }
}
