/*
 * Robolectric tests that drive MainActivity and IxdaDexMessagingService together through their
 * shadows. push turns key/value pairs into a RemoteMessage, delivers it to a freshly set-up
 * service and returns the first notification posted. tap pulls out the intent saved in a
 * notification's content PendingIntent, which is what a user's tap would deliver. launch starts
 * the activity the way the launcher does and caches its WebView for later assertions. The tests
 * cover how a push maps to notification fields and defaults, channel creation, token delivery
 * before and after launch, the offline and retry flow, and routing a tapped notification into the
 * running activity.
 */
package space.ixdadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IxdaDexTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private WebView webView;

    private ActivityController<MainActivity> launch() {
        // The launcher intent carries no "link" extra, so startup loads the root path.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        webView = activity.get().findViewById(R.id.webView);
        return activity;
    }

    private Notification push(String... pairs) {
        Bundle bundle = new Bundle();
        // Pairs are read as key then value; an odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        Robolectric.setupService(IxdaDexMessagingService.class)
                .onMessageReceived(new RemoteMessage(bundle));
        // Only the first notification is returned, which suits tests that post one.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushBecomesNotificationThatOpensItsLink() {
        // The "gcm.n." keys form the notification part of the message; the assertions show its
        // title "Card" wins over the data "title" "Lost", while the body comes from data.
        Notification n = push("gcm.n.e", "1", "gcm.n.title", "Card", "title", "Lost",
                "body", "Late", "channel", "conduct", "link", "/conduct/7");
        assertEquals("conduct", n.getChannelId());
        assertEquals("Card", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Late", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        // The lock-screen public version shows the app name, not the content.
        assertEquals("IxdaDex", n.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("/conduct/7", tap(n).getStringExtra("link"));
    }

    @Test
    public void unknownChannelAndMissingFieldsFallBackToDefaults() {
        // "sports" is not a known channel, so it falls back to "school"; with no title or link the
        // app name and "/" are used.
        Notification n = push("channel", "sports");
        assertEquals("school", n.getChannelId());
        assertEquals("IxdaDex", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/", tap(n).getStringExtra("link"));
    }

    @Test
    public void quickPushesEachKeepTheirOwnLink() {
        for (int i = 0; i < 50; i++) {
            push("link", "/" + i);
        }
        // Fifty distinct links prove no later notification's PendingIntent overwrote an earlier
        // one's extras.
        assertEquals(50, shadowOf(nm).getAllNotifications().stream()
                .map(n -> tap(n).getStringExtra("link")).distinct().count());
    }

    @Test
    public void startCreatesTheFiveChannels() {
        launch();
        assertEquals(5, nm.getNotificationChannels().size());
        assertEquals(Notification.VISIBILITY_PRIVATE,
                nm.getNotificationChannel("conduct").getLockscreenVisibility());
    }

    @Test
    public void tokenReachesThePage() {
        IxdaDexMessagingService service = Robolectric.setupService(IxdaDexMessagingService.class);
        // Called before launch, while running is null, so the token is only stored and reaches the
        // page at the first finished load.
        service.onNewToken("old");
        launch();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "/");
        assertEquals("window.onFcmToken && window.onFcmToken('old')",
                shadowOf(webView).getLastEvaluatedJavascript());
        // The activity is now running, so the token arrives without a page load; runOnUiThread
        // runs at once when already on the main thread.
        service.onNewToken("new");
        assertEquals("window.onFcmToken && window.onFcmToken('new')",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void launcherStartsTheWebApp() {
        MainActivity activity = launch().get();
        assertEquals("https://ixdadex.space/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "/");
        View offlineScreen = activity.findViewById(R.id.offlineScreen);
        assertEquals(View.VISIBLE, offlineScreen.getVisibility());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, offlineScreen.getVisibility());
        // Exactly one reload, from retry; the initial load uses loadUrl and is not counted.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "/");
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void tappedNotificationOpensItsLinkInRunningApp() {
        // newIntent delivers to the existing instance, exercising onNewIntent rather than
        // onCreate.
        launch().newIntent(tap(push("link", "/notices/5")));
        assertEquals("https://ixdadex.space/notices/5", shadowOf(webView).getLastLoadedUrl());
    }
}
