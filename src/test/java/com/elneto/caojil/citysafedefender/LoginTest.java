/*
 * Drives the login form of LoginActivity: open builds the activity, submit fills phone and
 * password and clicks sign-in, and error reads a field's error text. The tests cover a successful
 * login, a password the server refuses, input refused locally, falling back to the next host, the
 * page links, and email suggestions that depend on the contacts permission.
 */
package com.elneto.caojil.citysafedefender;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.elneto.caojil.citysafedefender.activity.LoginActivity;
import com.elneto.caojil.citysafedefender.activity.MainActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.tools.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    /**
     * Set by open; submit and error read views from it, so open must run first.
     */
    private LoginActivity login;

    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String phone, String password) {
        ((EditText) login.findViewById(R.id.user_name)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * Returns null when the field has no error, so a cleared error can be asserted.
     */
    private String error(int id) {
        CharSequence error = ((EditText) login.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void validLoginStoresTheTokenAndOpensMain() {
        open();
        submit("13800000001", "abc12345");
        waitFor("main screen", () -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(AuthorityState.getInstant(app).authorized());
        assertEquals("13800000001", app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("account", null));
        // Compares the first occurrences in the request log: the /s/not/loginaction call comes
        // before /s/owner/login.
        assertTrue(server.requests().indexOf("/s/owner/login") > server.requests().indexOf("/s/not/loginaction"));
    }

    @Test
    public void wrongPasswordMarksThePasswordField() {
        open();
        submit("13800000001", "wrong1234");
        waitFor("password error", () -> login.getString(R.string.error_incorrect_password).equals(error(R.id.password)));
        assertFalse(AuthorityState.getInstant(app).authorized());
        assertFalse(login.isFinishing());
    }

    @Test
    public void badFieldsAreMarkedAndNothingIsSent() {
        open();
        // Empty phone is checked first, then phone format, then password characters, then password
        // length.
        submit("", "abc12345");
        assertEquals(login.getString(R.string.please_input_phone_number), error(R.id.user_name));
        submit("12345", "abc12345");
        assertEquals(login.getString(R.string.error_invalid_phone_nubmer), error(R.id.user_name));
        submit("13800000001", "abc!1234");
        assertEquals(login.getString(R.string.error_invalid_password), error(R.id.password));
        // Once the phone is valid, its earlier error is cleared while the password is marked.
        assertNull(error(R.id.user_name));
        submit("13800000001", "abc");
        assertEquals(login.getString(R.string.error_invalid_password), error(R.id.password));
        idleFor(500);
        // After idling, the test checks that the mapper path was never requested for any of these
        // inputs.
        assertFalse(server.requests().contains("/s/bike/owner/mapper"));
    }

    @Test
    public void aRefusedFirstHostMovesLoginToTheNextHost() {
        // The first host is port 1 on loopback, so its connection is refused, and login must still
        // succeed through the stub host.
        setHosts("127.0.0.1:1/scps", server.getHost());
        open();
        submit("13800000001", "abc12345");
        waitFor("main screen", () -> login.isFinishing());
        assertTrue(AuthorityState.getInstant(app).authorized());
    }

    @Test
    public void linksOpenTheServerPages() {
        open();
        // The links and pages arrays run in parallel: link i must open page i in WebActivity on
        // the server host.
        int[] links = {R.id.to_register, R.id.forget_password, R.id.visitor_login};
        String[] pages = {"/templates/Login/register.html", "/templates/Login/forgetTwo.html", "/templates/Login/tourLogin.html"};
        for (int i = 0; i < links.length; i++) {
            login.findViewById(links[i]).performClick();
            Intent intent = nextStarted(login);
            assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://" + server.getHost() + pages[i], intent.getStringExtra("url"));
        }
    }

    @Test
    public void profileEmailsBecomeAccountSuggestionsOnlyWithTheContactsPermission() {
        // The test supplies two profile emails. Without the contacts permission, no adapter is set
        // after 100 ms; with it, the adapter lists both emails in order.
        profileEmails = new String[]{"owner@example.com", "second@example.com"};
        setInstalledPermission(Manifest.permission.READ_CONTACTS, false);
        open();
        idleFor(100);
        assertNull(((AutoCompleteTextView) login.findViewById(R.id.user_name)).getAdapter());

        setInstalledPermission(Manifest.permission.READ_CONTACTS, true);
        open();
        waitFor("suggestions", () -> ((AutoCompleteTextView) login.findViewById(R.id.user_name)).getAdapter() != null);
        ListAdapter adapter = ((AutoCompleteTextView) login.findViewById(R.id.user_name)).getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("owner@example.com", adapter.getItem(0));
    }
}
