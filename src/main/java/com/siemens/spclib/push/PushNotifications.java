/*
 * Holds the app's Firebase push registration state in a process-wide singleton.
 * registerForNotifications asks Firebase for the current token asynchronously; on success the
 * token goes into deviceToken through didReceiveRegisterToken and the current model is refreshed,
 * the same steps the messaging service takes when a token changes. isPushEnabled reports whether
 * notifications are allowed for the app.
 */
package com.siemens.spclib.push;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.model.AppModel;

public class PushNotifications {

	public static PushNotifications instance;
	
	/**
	 * Latest FCM registration token; null until the first token arrives.
	 */
	public String deviceToken = null; 
	
	/**
	 * Returns the singleton without creating it, so the result is null until
	 * sharedInstance(Context) has run once.
	 */
	public static PushNotifications sharedInstance() {
        return instance;
    }
	
	public static PushNotifications sharedInstance(Context context) {
        if (instance == null) {
            instance = new PushNotifications();
        }
        return instance;
	}
	
	public void didRegisterUserNotificationSettings() {}
	
	public void didReceiveNotification(Object userInfo) {}

    public void didReceiveRegisterToken(String token) {
        Log.d("SPC","Push notifications token received");
        deviceToken = token;
    }
	
	public void registerUserNotificationSettings() {}
	
	public boolean isPushEnabled() {
		return NotificationManagerCompat.from(CommonApplication.getInstance().getApplicationContext()).areNotificationsEnabled();
	}

	public void registerForNotifications() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						// On failure the stored token stays unchanged and no refresh is made.
						if (!task.isSuccessful()) {
							Log.w("SPC", "Fetching FCM registration token failed", task.getException());
							return;
						}

						String token = task.getResult();
						Log.d("SPC", "Token received");
                        didReceiveRegisterToken(token);
                        AppModel.getInstance().getCurrentModel().refresh("editNotificationSettingsForDeviceSilent");
					}
				});
	}
}
