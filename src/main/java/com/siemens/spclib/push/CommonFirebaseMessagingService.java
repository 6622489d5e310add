/*
 * Handles Firebase Cloud Messaging callbacks for the app. A message with a notification part
 * becomes an app-internal "NotificationReceived" broadcast built from the message's data map. A
 * new registration token is handed to the PushNotifications singleton on the main thread and
 * triggers a silent refresh of the current model. The static createNotificationChannels sets up
 * the "alarm" and "default" channels, and playNotificationSound plays a raw resource by name.
 */
package com.siemens.spclib.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;

import java.util.Map;

public class CommonFirebaseMessagingService extends FirebaseMessagingService {
    public static void createNotificationChannels(Context context) {
        // Notification channels exist only from API 26, so older devices skip this method
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel("alarm", context.getString(R.string.str_alarms), NotificationManager.IMPORTANCE_HIGH);
            // The alarm channel's sound is the raw resource named alarm, addressed by an
            // android.resource URI and tagged with alarm usage.
            notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/alarm"), attributes);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationChannel defaultNotificationChannel = new NotificationChannel("default", context.getString(R.string.str_notifications), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(defaultNotificationChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getData().size();

        // Only messages with a notification part are handled, yet every field is read from the
        // data map, so both parts must be sent together.
        if (remoteMessage.getNotification() != null) {
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String message = data.get("body");
            String registrationId = data.get("panel_registration_id");
            String systemUserNotificationId = data.get("system_user_notification_id");
            // The type entry must be present and numeric; otherwise this line throws before any
            // broadcast is sent.
            int type = Integer.valueOf(data.get("type").toString());

            // True for type 0 with a panel registration id, or type 1 with a system-user
            // notification id; for example, type 1 carrying only a registration id gives false, so
            // no View button title is added.
            boolean registrationPush = ((type == 0 && registrationId != null) || (type == 1 && systemUserNotificationId != null));
            // A message without both a title and a body is dropped.
            if (title == null || message == null) {
                return;
            }
            Intent intent = new Intent("NotificationReceived");
            // The alarm's content goes only to this app's own receivers.
            intent.setPackage(getPackageName());
            intent.putExtra("registrationId", registrationId);
            intent.putExtra("systemUserNotificationId", systemUserNotificationId);
            intent.putExtra("type", type);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            if (registrationPush) {
                intent.putExtra("ModelPositiveButtonTitle", getString(R.string.str_view));
            }
            intent.putExtra("ModelNegativeButtonTitle", getString(R.string.str_ok));
            getApplicationContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(@NonNull final String token) {
        super.onNewToken(token);
        Log.d("SPC", "Refreshed Firebase token");

        // Posting to the main looper keeps the singleton and model updates on the main thread; it
        // assumes sharedInstance(Context) has already created the singleton.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PushNotifications.sharedInstance().didReceiveRegisterToken(token);
                AppModel.getInstance().getCurrentModel().refresh("editNotificationSettingsForDeviceSilent");

            }
        });
    }


    public void playNotificationSound(String notificationSound) {
        try {
            Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/" + notificationSound));
            r.play();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
