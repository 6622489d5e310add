package com.siemens.spclib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.PortalModel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portalstub.PortalStub;

/** Runs the app against the portal stand-in, started in-process on a free port of 127.0.0.1. */
public abstract class PortalTestCase extends AppTestCase {
    /** Time for a screen change to end, given after each tap: a screen that is left ends after its exit animation. */
    static final long TRANSITION = 400;

    protected PortalStub stub;

    @Before
    public void startPortal() throws Exception {
        stub = PortalStub.start(0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void stopPortal() {
        stub.stop();
    }

    /** An earlier run of the app accepted the agreements and stored the stand-in's address. */
    protected void setUpEarlierRun() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("portal.url", stub.url())
                .putBoolean("EULA2", true).putBoolean("EULA3", true).putBoolean("EULA4", true).commit();
        restart();
    }

    /** A new process: the app model starts again from the stored preferences. */
    protected static void restart() {
        idle(2500);
        CommonApplication.getInstance().wasInBackground = false;
        AppModel.instance = null;
        AppModel.getInstance(CommonApplication.getInstance());
    }

    /** start() that keeps the main activity's controller, for pausing and resuming it. */
    protected static ActivityController<MainActivity> startMain() throws Exception {
        Activity splash = launch();
        idle(1600);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(0);
        return controller;
    }

    /** Starts the app and logs in; the sites list then shows the account's panels. */
    protected ActivityController<MainActivity> startLoggedIn(String user, String password) throws Exception {
        setUpEarlierRun();
        ActivityController<MainActivity> controller = startMain();
        idle(600);
        login(controller.get(), user, password);
        waitForPortal();
        return controller;
    }

    protected static PortalModel portal() {
        return AppModel.getInstance().getPortalModel();
    }

    /** Idles the main looper until the condition holds (replies arrive from request threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
            idle(10);
        }
    }

    /** Waits until the portal model has finished its chain of requests. */
    protected static void waitForPortal() throws InterruptedException {
        for (int quiet = 0; quiet < 5; ) {
            waitFor(() -> !portal().isParsing() && portal().refreshKey == null);
            Thread.sleep(20);
            idle(10);
            quiet = !portal().isParsing() && portal().refreshKey == null ? quiet + 1 : 0;
        }
    }

    protected static void menu(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle(TRANSITION);
    }

    protected static AlertDialog dialog(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) ((DialogFragment) f).getDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    /** The message of the last dialog shown, e.g. the one the model shows with ModelErrorNotification. */
    protected static String lastMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /** Fills in the login dialog. */
    protected static AlertDialog enter(MainActivity main, String user, String password) {
        AlertDialog login = dialog(main, "Login");
        ((EditText) login.findViewById(R.id.userNameTextField)).setText(user);
        ((EditText) login.findViewById(R.id.passwordTextField)).setText(password);
        return login;
    }

    protected static void login(MainActivity main, String user, String password) {
        click(enter(main, user, password), DialogInterface.BUTTON_POSITIVE);
    }

    /** The titles of a list screen's rows, as resolved for display. */
    protected static List<String> rows(Fragment screen) {
        ListAdapter adapter = ((ListFragment) screen).getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String title = ((PropertyListAdapterItem) adapter.getItem(i)).getTitle();
            titles.add(com.siemens.spclib.utils.StringUtils.getStringResourceByName(title, screen.getActivity()));
        }
        return titles;
    }

    /** Taps the first row of a list screen whose title shows the text. */
    protected static void tap(Fragment screen, String text) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        int position = rows(screen).indexOf(text);
        assertTrue(text + " in " + rows(screen), position >= 0);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(TRANSITION);
    }
}
