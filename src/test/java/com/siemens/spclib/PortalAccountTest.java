/*
 * Runs the licence agreements, login and logout, logout in the background and account registration
 * against a PortalStub, using PortalTestCase helpers such as dialog, login and waitForPortal. The
 * stub's state exposes accounts and open sessions, so each test checks the server side as well as
 * the dialogs, lastMessage and the screen rows. restart() followed by start() or startMain() opens
 * the app again over the same preferences, which is how remembered agreements, user name and
 * password are checked.
 */
package com.siemens.spclib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.fragments.PropertyModalFragment;
import com.siemens.spclib.fragments.WebFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** J13 licence agreements, J14 login and logout, J15 account registration, against the stand-in. */
public class PortalAccountTest extends PortalTestCase {

    @Test
    public void agreementsLeadToLogin() throws Exception {
        MainActivity main = start();
        idle(600);
        menu(main, R.id.menu_login);
        click(dialog(main, "Acceptance"), DialogInterface.BUTTON_POSITIVE);
        for (String page : new String[] {"showAcceptance2", "showAcceptance3", "showAcceptance4"}) {
            WebFragment web = (WebFragment) screen(main);
            assertEquals(page, web.identifier);
            assertNull(dialog(main, "Login"));
            // The page-finished callback is called by hand before Apply is pressed for each page.
            shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, "");
            idle(0);
            menu(main, R.id.menu_apply);
        }
        assertNotNull(dialog(main, "Login"));

        // The accepted agreements outlast a restart: the Acceptance dialog is gone and Login shows
        // at once.
        restart();
        main = start();
        idle(600);
        assertNull(dialog(main, "Acceptance"));
        assertNotNull(dialog(main, "Login"));
    }

    /** On a tablet, an agreement page left through the navigation pane shows again on Back. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void agreementPageShowsAgainAfterBack() throws Exception {
        MainActivity main = start();
        idle(600);
        menu(main, R.id.menu_login);
        click(dialog(main, "Acceptance"), DialogInterface.BUTTON_POSITIVE);
        WebFragment web = (WebFragment) screen(main);
        // The tablet layout has a side menu; picking the demo site there replaces the agreement
        // page.
        tap(main.getSupportFragmentManager().findFragmentById(R.id.sidemenu), main.getString(R.string.str_demo_site_name));
        assertNotSame(web, screen(main));
        main.onBackPressed();
        idle(TRANSITION);
        // Back brings back the same WebFragment instance, still showing the second agreement.
        assertSame(web, screen(main));
        assertTrue(shadowOf(web.webView).getLastLoadedUrl().endsWith("/eula2.html"));
    }

    @Test
    public void loginLogoutAndBackground() throws Exception {
        setUpEarlierRun();
        // Removing the saved address makes the login dialog show the default one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("portal.url").commit();
        restart();
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        idle(600);
        click(enter(main, "url", "on"), DialogInterface.BUTTON_NEGATIVE);
        menu(main, R.id.menu_login);
        EditText url = dialog(main, "Login").findViewById(R.id.portalAddressTextField);
        assertEquals(main.getString(R.string.portal_address), url.getText().toString());
        url.setText(stub.url());
        // An empty password is rejected with the illegal-value message, checked before any wait on
        // the portal.
        login(main, "anna", "");
        assertEquals(main.getString(R.string.str_illegal_value_password), lastMessage());

        menu(main, R.id.menu_login);
        ((EditText) dialog(main, "Login").findViewById(R.id.portalAddressTextField)).setText(stub.url());
        login(main, "anna", "wrong");
        waitForPortal();
        // A wrong password shows text that contains the portal's error message.
        assertTrue(lastMessage(), lastMessage().contains(main.getString(R.string.str_ret_error_54)));

        menu(main, R.id.menu_login);
        ((CheckBox) dialog(main, "Login").findViewById(R.id.rememberPasswordCheckBox)).setChecked(true);
        login(main, "ben", "ben1234");
        waitForPortal();
        // A good login opens exactly one session on the stub.
        assertEquals(1, stub.state().sessions.size());

        // The account's only panel opens at once; it has no camera. Logout ends the session.
        assertEquals("showSite", screen(main).getTag());
        // The title is that of the account's only panel.
        assertEquals("Shop", main.getTitle().toString());
        menu(main, R.id.menu_logout);
        click(dialog(main, "Logout"), DialogInterface.BUTTON_POSITIVE);
        // Logout waits until the stub has no session; after the transition the login item is
        // visible again.
        waitFor(() -> stub.state().sessions.isEmpty());
        idle(TRANSITION);
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_login).isVisible());

        menu(main, R.id.menu_login);
        login(main, "anna", "anna1234");
        waitForPortal();
        // Pausing and stopping for 2.5 s ends the session on the stub; on resume the Login dialog
        // is back.
        controller.pause().stop();
        idle(2500);
        waitFor(() -> stub.state().sessions.isEmpty());
        controller.restart().resume();
        idle(600);
        AlertDialog login = dialog(main, "Login");
        assertNotNull(login);
        // The box unticked: only the user name is remembered.
        assertEquals("anna", ((EditText) login.findViewById(R.id.userNameTextField)).getText().toString());
        // The password field is empty and the remember box unticked after that background logout.
        assertEquals("", ((EditText) login.findViewById(R.id.passwordTextField)).getText().toString());
        CheckBox remember = login.findViewById(R.id.rememberPasswordCheckBox);
        assertFalse(remember.isChecked());

        // The box ticked: the restarted app logs in again without asking.
        remember.performClick();
        // With the box ticked, the app opened again after restart logs in with no dialog and lists
        // the panels first.
        login(main, "anna", "anna1234");
        waitForPortal();
        restart();
        main = startMain().get();
        idle(600);
        waitForPortal();
        assertNull(dialog(main, "Login"));
        assertEquals(Arrays.asList("Panels", "Head office", "Warehouse"), rows(screen(main)).subList(0, 3));
    }

    @Test
    public void registerAccount() throws Exception {
        // The confirmation is one character short, so the first Apply shows the mismatch message;
        // after fixing it the account is registered.
        setUpEarlierRun();
        MainActivity main = start();
        idle(600);
        click(dialog(main, "Login"), DialogInterface.BUTTON_NEGATIVE);
        menu(main, R.id.menu_register);
        PropertyModalFragment form = (PropertyModalFragment) screen(main);
        String[] values = {"userName", "carl", "password", "carl5678", "confirmPassword", "carl567",
                "firstName", "Carl", "lastName", "Dunn", "email", "carl@example.com",
                "firstSecurityAnswer", "Rex", "secondSecurityAnswer", "Leeds"};
        // values holds key and value pairs, read two at a time.
        for (int i = 0; i < values.length; i += 2) {
            ((EditText) row(form, values[i]).findViewById(R.id.stringTextField)).setText(values[i + 1]);
        }
        ((Spinner) row(form, "firstSecurityQuestion").findViewById(R.id.spinner)).setSelection(1);
        ((Spinner) row(form, "secondSecurityQuestion").findViewById(R.id.spinner)).setSelection(2);
        row(form, "registerTermsAccepted").findViewById(R.id.checkbox).performClick();
        idle(0);
        menu(main, R.id.menu_apply);
        assertEquals(main.getString(R.string.str_password_confirm_password_unmatched), lastMessage());

        ((EditText) row(form, "confirmPassword").findViewById(R.id.stringTextField)).setText("carl5678");
        // The stub records the account, and its stored password is checked.
        menu(main, R.id.menu_apply);
        waitForPortal();
        assertEquals(main.getString(R.string.str_register_now_successful), lastMessage());
        assertEquals("carl5678", stub.state().accounts.get("carl").password);

        menu(main, R.id.menu_login);
        login(main, "carl", "carl5678");
        waitForPortal();
        assertEquals(1, stub.state().sessions.size());
        // The new account's screen has no Panels row.
        assertFalse(rows(screen(main)).contains(main.getString(R.string.str_panels)));
    }

    /** The view of a form row, by its key. */
    static View row(PropertyModalFragment form, String key) {
        // Form rows are children of scroll_container in the adapter's item order, so the index of
        // the key's item is its child index.
        ViewGroup rows = form.getView().findViewById(R.id.scroll_container);
        return rows.getChildAt(form.propertyListAdapter.listItems.indexOf(form.propertyListAdapter.listItemForRowWithKey(key)));
    }
}
