/*
 * Hosts the web app in a WebView, loading the path from an intent's "link" extra both at creation
 * and for every later intent, and hands the messaging token to the page. The token reaches the
 * page two ways: after each finished load it is read from the service's shared preferences, and
 * while an activity exists the static onFcmToken forwards a new one on the UI thread. That static
 * path works through running, which is set at the end of onCreate and cleared in onDestroy only if
 * it still points to the same instance.
 */
package space.ixdadex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity {
    /**
     * Most recently created instance, so the static token hook can reach a live page.
     */
    private static MainActivity running;
    private WebView webView;

    static void onFcmToken(String token) {
        // Copied to a local so a concurrent onDestroy clearing running cannot null it between the
        // check and the call.
        MainActivity activity = running;
        if (activity != null) {
            // With no activity the token is dropped here; it still arrives later from preferences
            // in onPageFinished.
            activity.runOnUiThread(() -> activity.sendToken(token));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IxdaDexMessagingService.createChannels(this);
        webView = findViewById(R.id.webView);
        View progressBar = findViewById(R.id.progressBar);
        View offlineScreen = findViewById(R.id.offlineScreen);
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
        // JavaScript is needed for the evaluateJavascript token call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // Sent after every finished load because a reload or navigation replaces the page
                // that received the earlier call.
                String token = getSharedPreferences(IxdaDexMessagingService.PREFS, MODE_PRIVATE)
                        .getString(IxdaDexMessagingService.KEY_TOKEN, null);
                if (token != null) {
                    sendToken(token);
                }
            }

            @Override
            public void onReceivedError(WebView view, int code, String description, String url) {
                // The offline screen stays up until the retry button hides it; a later successful
                // load does not.
                offlineScreen.setVisibility(View.VISIBLE);
            }
        });
        swipeRefresh.setOnRefreshListener(webView::reload);
        findViewById(R.id.retryButton).setOnClickListener(v -> {
            offlineScreen.setVisibility(View.GONE);
            webView.reload();
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 0; the result is never handled.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        running = this;
        // Routes the launch intent through the same link handling as later intents.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String link = intent.getStringExtra("link");
        // The extra is a path appended to the fixed origin, so "/notices/5" opens that page and a
        // missing extra opens the root.
        webView.loadUrl("https://ixdadex.space" + (link != null ? link : "/"));
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already own running; clearing it here would cut off its token
        // updates.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    private void sendToken(String token) {
        // The && guard makes this a no-op when the page has not defined window.onFcmToken.
        webView.evaluateJavascript("window.onFcmToken && window.onFcmToken('" + token + "')", null);
    }
}
