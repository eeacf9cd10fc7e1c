/*
 * Drives the account screens end to end through their views, against the ApiServer behind Host. It
 * covers registration, sign-in, password recovery, the terms and recharge pages, the profile's
 * credit, password change and sign-out. The private helpers fill text fields, tap a button and
 * wait on the screen's log view, so each test reads the message the user would see. Most tests
 * begin with startOnline while signed out, so the drawer header opens LoginActivity; once signIn
 * has run, it opens ProfileActivity instead.
 */
package ir.elnonor.pishkhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ir.elnonor.pishkhan.activity.LoginActivity;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.activity.ProfileActivity;
import ir.elnonor.pishkhan.activity.TermsActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.IServiceResponse;
import ir.elnonor.pishkhan.service.LoginResponse;
import ir.elnonor.pishkhan.service.ServiceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit.Callback;
import stubs.api.ApiServer;
import stubs.host.Host;

public class AccountsTest extends AppTest {

    private static String newEmail() {
        // nanoTime makes each address differ from the ones before it, so registration meets an
        // email it has not seen.
        return "u" + System.nanoTime() + "@mail.example";
    }

    /** An account registered at the stand-in, the app signed out. */
    private String account(String password) throws Exception {
        // signIn both registers the account and signs in. The logout afterwards leaves the account
        // at the server but the app signed out, ready for a login through the UI.
        String email = newEmail();
        signIn(email, password);
        Profile.logout(context);
        return email;
    }

    /** Taps the drawer's profile header and returns the screen it starts. */
    private static <T extends Activity> T header(MainActivity main, Class<T> type) {
        main.findViewById(R.id.drawer_profileLayout).performClick();
        // startNext fails the test if the header started some other screen.
        return startNext(main, type);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the button and returns the message once the answer has come. */
    private String submit(final Activity a, int button, final int log) throws Exception {
        a.findViewById(button).performClick();
        final String busy = context.getString(R.string.app_onProgress);
        // This relies on the click setting the log to the busy text before it returns. If the log
        // kept an older message, the wait would end at once and that older message would be
        // returned.
        Host.waitUntil(() -> !busy.equals(text(a, log)));
        return text(a, log);
    }

    private static void clickLink(Activity a, int id) {
        // The link is taken as the ClickableSpan covering the first character; a text with no such
        // span makes the [0] index throw.
        TextView view = a.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(view);
    }

    private String register(LoginActivity login, String email, String password, String confirm) throws Exception {
        type(login, R.id.loginFragment_email, email);
        type(login, R.id.loginFragment_password, password);
        type(login, R.id.loginFragment_confirmPassword, confirm);
        return submit(login, R.id.loginFragment_loginButton, R.id.loginFragment_log);
    }

    private LoginActivity registerForm() throws Exception {
        // The app is signed out at start, so the header opens LoginActivity. The create-user
        // button then switches it to the register form, which uses the confirm field.
        LoginActivity login = header(startOnline(), LoginActivity.class);
        login.findViewById(R.id.loginFragment_createUserButton).performClick();
        return login;
    }

    @Test
    public void registerNewAccount() throws Exception {
        LoginActivity login = registerForm();
        assertEquals(context.getString(R.string.app_register_Ok), register(login, newEmail(), "secret", "secret"));
    }

    @Test
    public void registerRejectsTakenEmailDifferentAndShortPasswords() throws Exception {
        LoginActivity login = registerForm();
        // account(...) runs before register, signing in and out at the service while the form
        // stays open, so the email is already taken when submitted. The three cases reuse one
        // form: a taken email, passwords that differ only in letter case, and a five-character
        // password. Six characters pass in changePasswordToSixCharacters.
        assertEquals(context.getString(R.string.app_register_emailExist), register(login, account("secret"), "secret", "secret"));
        assertEquals(context.getString(R.string.app_register_notEqaulPass), register(login, newEmail(), "secret", "secreT"));
        assertEquals(context.getString(R.string.app_register_passLenghtWrong), register(login, newEmail(), "short", "short"));
    }

    @Test
    public void loginSignsInAndDrawerShowsAccount() throws Exception {
        MainActivity main = startOnline();
        // The account is made after the main screen has started, so the drawer still shows the
        // signed-out state and the header leads to login.
        String email = account("secret");
        LoginActivity login = header(main, LoginActivity.class);
        type(login, R.id.loginFragment_email, email);
        type(login, R.id.loginFragment_password, "secret");
        login.findViewById(R.id.loginFragment_loginButton).performClick();
        // A successful login finishes the screen itself, and the wait ends when it does.
        Host.waitUntil(login::isFinishing);
        assertEquals(MainActivity.RESULT_NEED_REFRESH, shadowOf(login).getResultCode());
        assertTrue(Profile.isLogin(context));
        // No stored preference value equals the password.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getAll().containsValue("secret"));
        // The result is handed to MainActivity by hand through receiveResult, and the drawer
        // refreshes on it.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        Host.waitUntil(() -> email.equals(text(main, R.id.drawer_userEmail)));
        // The account was created with no name, so the name line shows noNameUser.
        assertEquals(context.getString(R.string.noNameUser), text(main, R.id.drawer_userName));
    }

    @Test
    public void loginRejectsEmptyFieldAndWrongPassword() throws Exception {
        MainActivity main = startOnline();
        String email = account("secret");
        // A stored download is added so the test shows that a failed login leaves the downloads
        // table untouched, unlike sign-out.
        DataBaseAccess.getInstance().addDownloadItem(new DownloadItem(1, "1_2026-12-15", "t", "d", "p", "i"));
        LoginActivity login = header(main, LoginActivity.class);
        type(login, R.id.loginFragment_email, email);
        // Only the email is filled at this point, so the first submit stops at the empty password.
        assertEquals(context.getString(R.string.app_pleaseFillAllFields), submit(login, R.id.loginFragment_loginButton, R.id.loginFragment_log));
        type(login, R.id.loginFragment_password, "wrong!");
        assertEquals(context.getString(R.string.app_login_wrongEmailOrPass), submit(login, R.id.loginFragment_loginButton, R.id.loginFragment_log));
        assertFalse(login.isFinishing());
        assertFalse(Profile.isLogin(context));
        assertEquals(1, DataBaseAccess.getInstance().getDownloadItems().size());
    }

    @Test
    public void passwordRecoveryForKnownAndUnknownEmail() throws Exception {
        MainActivity main = startOnline();
        String email = account("secret");
        LoginActivity login = header(main, LoginActivity.class);
        // The getPassword link turns the form into recovery mode, and the same login button then
        // sends the email.
        login.findViewById(R.id.loginFragment_getPassword).performClick();
        type(login, R.id.loginFragment_email, email);
        assertEquals(context.getString(R.string.app_passSended), submit(login, R.id.loginFragment_loginButton, R.id.loginFragment_log));
        type(login, R.id.loginFragment_email, newEmail());
        assertEquals(context.getString(R.string.app_getPassword_userNotFound), submit(login, R.id.loginFragment_loginButton, R.id.loginFragment_log));
    }

    @Test
    public void registerAndRecoveryWithNoAnswerSayServerError() throws Exception {
        LoginActivity login = registerForm();
        ApiServer server = Host.server();
        // While calls are dropped the server gives no answer, and both forms must end with
        // app_serverError. The finally block turns answering back on even when an assertion fails.
        server.dropCalls(true);
        try {
            assertEquals(context.getString(R.string.app_serverError), register(login, newEmail(), "secret", "secret"));
            login.findViewById(R.id.loginFragment_getPassword).performClick();
            type(login, R.id.loginFragment_email, newEmail());
            assertEquals(context.getString(R.string.app_serverError), submit(login, R.id.loginFragment_loginButton, R.id.loginFragment_log));
        } finally {
            server.dropCalls(false);
        }
    }

    @Test
    public void termsAndRechargePagesOpenAndClose() throws Exception {
        LoginActivity login = registerForm();
        clickLink(login, R.id.loginFragment_terms);
        TermsActivity terms = startNext(login, TermsActivity.class);
        assertEquals(context.getString(R.string.app_terms), text(terms, R.id.termsActivity_title));
        // Robolectric's WebView shadow records the last loaded URL, which shows which asset page
        // the screen chose.
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.termsActivity_webView)).getLastLoadedUrl());
        terms.findViewById(R.id.termsActivity_close).performClick();
        assertTrue(terms.isFinishing());

        // ProfileActivity is built directly, without signing in, only to reach its recharge link.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        clickLink(profile, R.id.profileActivity_recharge);
        TermsActivity charge = startNext(profile, TermsActivity.class);
        assertEquals(context.getString(R.string.app_rechargeTitle), text(charge, R.id.termsActivity_title));
        assertEquals("file:///android_asset/charge.html", shadowOf((WebView) charge.findViewById(R.id.termsActivity_webView)).getLastLoadedUrl());
    }

    @Test
    public void profileShowsEmailAndCreditFromServer() throws Exception {
        MainActivity main = startOnline();
        String email = newEmail();
        signIn(email, "secret");
        Host.server().setCredit(email, 3000);
        main.findViewById(R.id.drawer_profileLayout).performClick();
        // Only create runs at first, so the progress view can be checked while the credit request
        // is still outstanding.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).create();
        ProfileActivity profile = c.get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profileActivity_progress).getVisibility());
        c.start().resume().visible();
        String credit = context.getString(R.string.app_remainedMoney, "3000");
        // The credit is shown through app_remainedMoney with the amount as text, matching the
        // value given to setCredit.
        Host.waitUntil(() -> credit.equals(text(profile, R.id.profileActivity_credit)));
        assertEquals(View.GONE, profile.findViewById(R.id.profileActivity_progress).getVisibility());
        assertEquals(email, text(profile, R.id.profileActivity_email));
    }

    private String changePassword(ProfileActivity profile, String old, String password) throws Exception {
        // In the change-password state, the username, email and credit views take the old
        // password, the new one and its repeat.
        type(profile, R.id.profileActivity_username, old);
        type(profile, R.id.profileActivity_email, password);
        type(profile, R.id.profileActivity_credit, password);
        return submit(profile, R.id.profileActivity_action, R.id.profileActivity_log);
    }

    @Test
    public void changePasswordToSixCharacters() throws Exception {
        MainActivity main = startOnline();
        String email = newEmail();
        signIn(email, "secret");
        ProfileActivity profile = header(main, ProfileActivity.class);
        profile.findViewById(R.id.profileActivity_changeState).performClick();
        assertEquals(context.getString(R.string.app_changePasswordSuccessful), changePassword(profile, "secret", "newpw6"));
        // answer throws on a failed call, so this passes only if the server accepts the new
        // password for the account.
        assertNotNull(answer((Callback<LoginResponse> callback) -> ServiceHelper.getInstance().login(Profile.getApiKey(context),
                email, "newpw6", callback)));
    }

    @Test
    public void changePasswordRejectsWrongOldPassword() throws Exception {
        MainActivity main = startOnline();
        signIn(newEmail(), "secret");
        ProfileActivity profile = header(main, ProfileActivity.class);
        profile.findViewById(R.id.profileActivity_changeState).performClick();
        // With a wrong old password, the server refuses the change and the screen shows the error
        // message.
        assertEquals(context.getString(R.string.app_changePassword_erorEmailOrPass), changePassword(profile, "wrong!", "newpw6"));
    }

    @Test
    public void logoutSignsOutAndDrawerShowsGuest() throws Exception {
        MainActivity main = startOnline();
        signIn(newEmail(), "secret");
        // The token is saved before sign-out so the test can later check that the server no longer
        // accepts it.
        String token = Profile.getToken(context);
        DataBaseAccess.getInstance().addDownloadItem(new DownloadItem(1, "1_2026-12-15", "t", "d", "p", "i"));
        ProfileActivity profile = header(main, ProfileActivity.class);
        // When signed in, the action button signs out; the screen then finishes with
        // RESULT_NEED_REFRESH.
        profile.findViewById(R.id.profileActivity_action).performClick();
        Host.waitUntil(profile::isFinishing);
        assertEquals(MainActivity.RESULT_NEED_REFRESH, shadowOf(profile).getResultCode());
        assertFalse(Profile.isLogin(context));
        assertEquals("", Profile.getEmail(context));
        // Sign-out also empties the downloads table, and the email preference reads as empty text.
        assertTrue(DataBaseAccess.getInstance().getDownloadItems().isEmpty());
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        Host.waitUntil(() -> context.getString(R.string.app_guestUser).equals(text(main, R.id.drawer_userName)));
        assertEquals(context.getString(R.string.app_doLogin), text(main, R.id.drawer_userEmail));
        final String[] answer = new String[1];
        // getUserData with the old token must now fail, and its fail message must contain 401, the
        // HTTP status for a refused credential.
        ServiceHelper.getInstance().getUserData(context, Profile.getApiKey(context), token, new IServiceResponse() {
            @Override
            public void success(String s) {
                answer[0] = "signed in";
            }

            @Override
            public void fail(String s) {
                answer[0] = s;
            }
        });
        Host.waitUntil(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("401"));
    }
}
