/*
 * Robolectric tests of the app lock. The first test enters the PIN on the splash screen and checks
 * that returning from the background locks the app. The second checks that the PIN hash is
 * deterministic and that a short PIN turns the lock off. The third checks that the countdown
 * started by the third wrong PIN carries over to a new splash screen. Each idle call advances the
 * main looper's clock, so timers and delays run without waiting in real time.
 */
package com.siemens.spclib;

import static com.siemens.spclib.SettingsTest.list;
import static com.siemens.spclib.SettingsTest.menu;
import static com.siemens.spclib.SettingsTest.tap;
import static com.siemens.spclib.SettingsTest.toggle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.activities.SplashActivity;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.model.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2: the PIN on the splash screen, and the lock on return from the background. */
public class AppLockTest extends AppTestCase {

    @Test
    public void pinOpensAppAndReturnFromBackgroundLocks() throws Exception {
        // The PIN hash is stored before the splash screen starts, so the splash asks for the PIN
        // instead of moving on to the main screen.
        setPin("1234");
        PortalTestCase.restart();
        Activity splash = launch();
        idle(300);
        // After three digits the third dot shows the filled circle and the fourth is still empty;
        // the fourth digit completes the entry and submits it.
        type(splash, "111");
        assertEquals("\u25CF", ((TextView) splash.findViewById(R.id.pin3)).getText().toString());
        assertEquals("", ((TextView) splash.findViewById(R.id.pin4)).getText().toString());
        // The entry "1111" does not match, so an alert with the incorrect-password text appears;
        // its OK button is clicked to close it before the right PIN is typed.
        type(splash, "1");
        assertEquals(splash.getString(R.string.str_incorrect_password), message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        type(splash, "1234");
        // Robolectric only records started activities, so the test builds MainActivity itself from
        // the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(0);
        // The main screen is paused and stopped, the clock moves on by 2500 ms, and then the
        // screen comes back; on resume it starts SplashActivity as the lock screen.
        main.pause().stop();
        idle(2500);
        main.restart().start().resume();
        idle(0);
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), lock.getComponent().getClassName());
        Activity lockScreen = Robolectric.buildActivity(SplashActivity.class, lock).setup().get();
        idle(300);
        // On the lock screen the right PIN finishes the splash, returning to the main screen
        // underneath, and the model's lock flag is cleared.
        type(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
        assertFalse(AppModel.getInstance().isAppIsLocked());
    }

    @Test
    public void pinHashIsFixedAndOnlyFourDigitsAreStored() throws Exception {
        PortalModel portal = AppModel.getInstance().getPortalModel();
        // The hash is 32 bytes long, the same PIN always gives the same bytes, and a PIN differing
        // in one digit gives different bytes.
        byte[] hash = portal.calculatePinHash("1234");
        assertEquals(32, hash.length);
        assertArrayEquals(hash, portal.calculatePinHash("1234"));
        assertFalse(java.util.Arrays.equals(hash, portal.calculatePinHash("1235")));

        // The PIN dialog of the security settings turns the lock off again for a short PIN.
        MainActivity main = start();
        // The menu, tap and toggle helpers come from SettingsTest; switching appLockEnabled on
        // opens the PIN dialog, which is found by its fragment tag.
        menu(main, R.id.menu_settings);
        tap(list(main), "STR_APP_LOCK");
        toggle(list(main), "appLockEnabled");
        AlertDialog dialog = (AlertDialog) ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("showSecurityPassword")).getDialog();
        ((EditText) dialog.findViewById(R.id.stringTextField)).setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(portal.getPinHash());
        assertFalse(SettingsManager.getInstance().isAppLockEnabled());
    }

    @Test
    public void thirdWrongPinStartsCountdownThatOutlivesTheScreen() throws Exception {
        setPin("1234");
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(300);
        // The first two wrong PINs only show the incorrect-password alert, which is dismissed each
        // time; no countdown appears until the third.
        for (int i = 0; i < 2; i++) {
            type(first.get(), "1111");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertNull(countdown(first.get()));
        type(first.get(), "1111");
        assertNotNull(countdown(first.get()));
        // After 30 s of simulated time the screen is destroyed; the remaining time it saved in the
        // default preferences must lie in the range 56 to 60.
        idle(30000);
        first.pause().stop().destroy();
        int left = PreferenceManager.getDefaultSharedPreferences(first.get()).getInt("remainingTime", 0);
        assertTrue(String.valueOf(left), left > 55 && left <= 60);

        ActivityController<SplashActivity> secondController = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity second = secondController.get();
        idle(1000);
        DialogFragment dialog = countdown(second);
        // The countdown on the new screen is read by dropping every non-digit from its message;
        // one second later it must be below the saved value but by less than 5.
        int shown = Integer.parseInt(message((AlertDialog) dialog.getDialog()).replaceAll("\\D", ""));
        assertTrue(shown + " after " + left, shown < left && shown > left - 5);
        // The saved value is in seconds, so it is multiplied by 1000 to idle through the whole
        // countdown; afterwards the dialog is gone, the failed-attempt count is reset and the
        // input is empty.
        idle(left * 1000L);
        assertNull(countdown(second));
        assertEquals(0, second.failedAttempts);
        assertEquals("", second.pinInput.getText().toString());

        // Paused and resumed once, the screen opens the app once for the right PIN.
        secondController.pause().resume();
        idle(300);
        type(second, "1234");
        assertNotNull(shadowOf(second).getNextStartedActivity());
        // The second call returns null, which proves that only one activity was started for the
        // right PIN.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    static void setPin(String pin) {
        PortalModel portal = AppModel.getInstance().getPortalModel();
        portal.setPinHash(portal.calculatePinHash(pin));
    }

    /**
     * The digits go into the hidden R.id.dummy field one append at a time, so the splash screen
     * handles each digit as a separate keystroke.
     */
    static void type(Activity splash, String digits) {
        EditText input = splash.findViewById(R.id.dummy);
        for (char c : digits.toCharArray()) {
            input.append(String.valueOf(c));
        }
        idle(0);
    }

    /**
     * The countdown is a framework DialogFragment, so it is looked up through getFragmentManager
     * and not the support manager.
     */
    static DialogFragment countdown(Activity splash) {
        return (DialogFragment) splash.getFragmentManager().findFragmentByTag("CountDown");
    }

    /**
     * The text is read from the standard android.R.id.message view of the alert.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
