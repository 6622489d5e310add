/*
 * Checks how the app handles push messages through CommonFirebaseMessagingService, against a
 * portal stub started before each test and stopped after it. A push that arrives while the app is
 * open raises a dialog, and its View button opens either the portal message or the panel it names,
 * asking for login first when needed. Splash intents carrying the same extras lead to the same
 * screens after login. A push that arrives while the app is in the background is posted as a
 * notification, and a new device token is sent to the portal. The helpers build the splash-to-main
 * start, assemble remote messages carrying notification keys, and tap the dialog buttons.
 */
package com.siemens.spclib;

import static com.siemens.spclib.MessagesTest.login;
import static com.siemens.spclib.MessagesTest.portal;
import static com.siemens.spclib.MessagesTest.waitPortal;
import static com.siemens.spclib.SettingsTest.list;
import static com.siemens.spclib.SettingsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.activities.SplashActivity;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.push.CommonFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import portalstub.PortalStub;

/** J19: pushes received with the app open or from the tray, and the device token. */
public class PushTest extends AppTestCase {

    PortalStub stub;

    @Before
    public void startPortal() throws Exception {
        // Each test gets a fresh stub from MessagesTest, so accounts and devices start over.
        stub = portal();
    }

    @After
    public void stopPortal() {
        stub.stop();
    }

    @Test
    public void type1PushWhileOpenShowsDialogAndViewOpensMessage() throws Exception {
        MainActivity main = startMain(null).get();
        login("anna", "anna1234");
        // Type 1 carries the id of a portal message, which View opens after fetching it.
        receive("type", "1", "system_user_notification_id", "2");
        // The push's content goes to the app's own receivers only.
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream().anyMatch(sent ->
                sent.getAction().equals("NotificationReceived") && main.getPackageName().equals(sent.getPackage())));
        view(main);
        waitPortal();
        // Title and body come from the message the portal holds under id 2, not from the push's
        // own text.
        assertEquals("Service offer", main.getTitle().toString());
        assertEquals("Book a yearly check of your alarm system with your installer.", body(main));
    }

    @Test
    public void type0PushAsksForLoginAndSelectsPanel() throws Exception {
        ActivityController<MainActivity> main = startMain(null);
        idle(600);
        ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("Login")).dismiss();
        receive("type", "0", "panel_registration_id", "100002");
        view(main.get());
        // The activity started by View is handed to the running main activity as a new intent, the
        // way the platform delivers it.
        main.pause().newIntent(shadowOf(main.get()).getNextStartedActivity()).resume();
        loginAsked(main.get());
        assertEquals("showSite", screen(main.get()).getTag());
        // After login the model selects the panel named in the push, and the site screen is open.
        assertEquals("100002", AppModel.getInstance().getPortalModel().getCurrentPanel().get("REGISTRATION_ID"));
    }

    @Test
    public void splashWithType1ExtrasOpensMessageAfterLogin() throws Exception {
        // The splash intent carries the push's extras, as when a tray notification is tapped; they
        // take effect only after login.
        MainActivity main = startMain(extras("type", "1", "system_user_notification_id", "3", "title", "Maintenance")).get();
        loginAsked(main);
        assertEquals("Maintenance", main.getTitle().toString());
        assertEquals("The portal is down for maintenance on Sunday from 01:00 to 03:00.", body(main));
    }

    @Test
    public void splashWithType0ExtrasSelectsPanelAfterLogin() throws Exception {
        MainActivity main = startMain(extras("type", "0", "panel_registration_id", "100002")).get();
        loginAsked(main);
        assertEquals("showSite", screen(main).getTag());
        // The title is the panel's site name, which shows the panel named by the extras was
        // opened.
        assertEquals("Warehouse", main.getTitle().toString());
    }

    @Test
    public void backgroundPushIsPostedOnTheAppsDefaultChannel() throws Exception {
        startMain(null).pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        // Listing the app's process as cached reports it as not in the foreground when the push
        // comes in.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // A raw intent in the form the messaging library reads; the gcm.n keys make it a
        // notification message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Service offer").putExtra("gcm.n.body", "Text").putExtra("type", "1");
        Robolectric.setupService(CommonFirebaseMessagingService.class).handleIntent(push);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted for the background push goes out on the channel named "default".
        assertEquals("default", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void newTokenReachesPortal() throws Exception {
        startMain(null);
        login("anna", "anna1234");
        Robolectric.setupService(CommonFirebaseMessagingService.class).onNewToken("token-1");
        waitPortal();
        // The token is stored in the stub under the device's entry for the account.
        assertEquals("token-1", stub.state().accounts.get("anna").devices.get("a1b2c3d4").get("DEVICE_NOTIFICATION_ID"));
    }

    static ActivityController<MainActivity> startMain(Intent splashIntent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The splash waits before it starts the main activity, so after the idle its started
        // intent can be taken to build main.
        idle(1600);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    static Intent extras(String... pairs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // Keys and values alternate; an odd count makes the last key read past the end of the
        // array.
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /** Delivers a push with a notification and these data, as the platform does. */
    static void receive(String... data) {
        // Every push carries notification keys plus a default title and body; pairs from the
        // caller are added afterwards and replace any key they repeat.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("0@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Push").addData("gcm.n.body", "Text")
                .addData("title", "Service offer").addData("body", "Text");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        // onMessageReceived is called directly, as the service would call it for a message that
        // arrives while the app is running.
        Robolectric.setupService(CommonFirebaseMessagingService.class).onMessageReceived(builder.build());
        idle(0);
    }

    /** Taps "View" on the push dialog. */
    static void view(MainActivity main) {
        // The push dialog is found by its fragment tag; a missing tag makes the cast and button
        // lookup fail.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Waits for the login dialog, then logs in. */
    static void loginAsked(MainActivity main) throws Exception {
        idle(600);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Login"));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Login")).dismiss();
        login("anna", "anna1234");
        waitPortal();
    }

    static String body(MainActivity main) {
        // The message body is read from the label of the "detail" row on the message screen.
        return ((TextView) row(list(main), "detail").findViewById(R.id.bodyLabel)).getText().toString();
    }
}
