/*
 * Turns incoming push messages into local notifications that open MainActivity with a "link" extra
 * when tapped, and keeps the latest push token. onMessageReceived takes each of title and body
 * from the notification part first and falls back to the data map. It then forces the channel id
 * into the known set and passes everything to show. show registers the channels again, then uses
 * one value from a process-wide counter as both the PendingIntent request code and the
 * notification id.
 */
package space.ixdadex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FCM plumbing: maps incoming messages onto local notification channels.
 * Data payload: { channel, title, body, link }
 */
public class IxdaDexMessagingService extends FirebaseMessagingService {
    /**
     * Preference file and key that hold the latest token; they are package-visible, so any class
     * in this package can read the same entry.
     */
    static final String KEY_TOKEN = "fcm_token";
    static final String PREFS = "ixdadex";
    /**
     * Seeded from the current time cast to int, so ids are unlikely to repeat those from an
     * earlier process. The cast can give a negative start, which the mask in show removes.
     */
    private static final AtomicInteger nextId =
            new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Returns without doing anything below Android 8 or when no NotificationManager is available.
     * Registering an existing id again does not reset the importance the user chose for it, so
     * this can run on every show call.
     */
    static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        nm.createNotificationChannel(channel("homework", "Homework",
                "New homework, due tomorrow, sent back for redo, teacher's replies",
                NotificationManager.IMPORTANCE_DEFAULT, false));
        nm.createNotificationChannel(channel("conduct", "Conduct",
                "Warnings, cards and merits", NotificationManager.IMPORTANCE_HIGH, true));
        nm.createNotificationChannel(channel("results_fees", "Fees & results",
                "Fees due, results, report cards, exams", NotificationManager.IMPORTANCE_HIGH, false));
        nm.createNotificationChannel(channel("messages", "Messages",
                "Messages from the school", NotificationManager.IMPORTANCE_HIGH, false));
        nm.createNotificationChannel(channel("school", "School notices",
                "Notices and other school updates", NotificationManager.IMPORTANCE_DEFAULT, false));
    }

    /**
     * Lockscreen visibility is set only when privateOnLockscreen is true; otherwise the platform
     * default stays. It is reached only after the SDK check in createChannels, because
     * NotificationChannel needs API 26.
     */
    private static NotificationChannel channel(String id, String name, String description,
            int importance, boolean privateOnLockscreen) {
        NotificationChannel c = new NotificationChannel(id, name, importance);
        c.setDescription(description);
        if (privateOnLockscreen) {
            c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        }
        return c;
    }

    @Override
    public void onNewToken(String token) {
        // apply() writes asynchronously, and the token is handed to MainActivity without waiting
        // for the write.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
        MainActivity.onFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // Each field is chosen on its own. For example, a notification with a title but no body,
        // plus data body "x", gives that title and body "x".
        String title = notification != null && notification.getTitle() != null
                ? notification.getTitle()
                : data.getOrDefault("title", "IxdaDex");
        String body = notification != null && notification.getBody() != null
                ? notification.getBody()
                : data.getOrDefault("body", "");
        // An id not created in createChannels has no channel on Android 8+: it goes to "school".
        String channelId = data.getOrDefault("channel", "school");
        if (!Arrays.asList("homework", "conduct", "results_fees", "messages", "school")
                .contains(channelId)) {
            channelId = "school";
        }
        // A missing link becomes "/", so the tap intent always carries a link extra.
        String link = data.getOrDefault("link", "/");
        show(this, channelId, title, body, link);
    }

    static void show(Context context, String channelId, String title, String body, String link) {
        // Channels are registered here as well, because show is package-visible and may be called
        // without going through onMessageReceived.
        createChannels(context);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity and delivers this
        // intent to it, instead of stacking a new instance.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("link", link);
        // Masking off the sign bit keeps the code non-negative. It is both the PendingIntent
        // request code and the notification id, so each notification gets its own intent and is
        // not replaced; FLAG_UPDATE_CURRENT could otherwise overwrite an earlier link.
        int requestCode = nextId.getAndIncrement() & 0x7fffffff;
        // FLAG_IMMUTABLE satisfies the rule that Android 12+ targets must declare mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, flags);

        // Priority only takes effect below Android 8, where channels do not exist. It matches the
        // channel importance: homework and school get the default priority, and the other three
        // get high.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF4F46E5)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setPriority("homework".equals(channelId) || "school".equals(channelId)
                        ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);
        // On a secure lockscreen, conduct notifications show only this generic public version,
        // which matches their channel's private visibility.
        if ("conduct".equals(channelId)) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("IxdaDex")
                            .setContentText("New message from school")
                            .build());
        }
        try {
            // The masked counter value is the notification id, so a new notification never
            // replaces an earlier one.
            NotificationManagerCompat.from(context).notify(requestCode, builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted on Android 13+; nothing to show.
        }
    }
}
