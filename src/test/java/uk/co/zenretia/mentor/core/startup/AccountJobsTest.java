/*
 * Drives the start screen's sign-in, registration, password reset, account activation, app lock,
 * logout and inactive-user flows through real activities under Robolectric. Each test types into
 * dialogs found by their tag, then checks the next started intent or the stored preferences. The
 * helpers chain: launch builds HomeActivity and returns what it started, start builds
 * GetStartedActivity from that intent, and openLogin and openRegistration open dialogs on that
 * screen. readConfig runs before every test, and tests that change config or auth do so before the
 * first screen is built. The lock tests write straight into the app password preferences to fake
 * time spent away and an aged password.
 */
package uk.co.zenretia.mentor.core.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zenretia.mentor.core.startup.Ui.click;
import static uk.co.zenretia.mentor.core.startup.Ui.type;
import static uk.co.zenretia.mentor.core.startup.Ui.waitForDialogText;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.security.MessageDigest;

import reachserver.ReachServer;
import uk.co.zenretia.mentor.core.AppTestBase;
import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.Auth0LoginActivity;
import uk.co.zenretia.mentor.core.activities.CatalogueActivity;
import uk.co.zenretia.mentor.core.activities.GetStartedActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.activities.SettingsActivity;
import uk.co.zenretia.mentor.core.entities.auth.Auth0Config;
import uk.co.zenretia.mentor.core.entities.auth.AuthModelBase;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.MyPreferences;

/** Start, sign-in and account jobs, each from the launcher against the replacement server. */
public class AccountJobsTest extends AppTestBase
{
    /**
     * This password is used with the known users: sign-in as learner with it must succeed, while
     * "wrong" must be refused.
     */
    private static final String PASSWORD = "Passw0rd!";
    private AppConfiguration config;
    /**
     * This is the model read in readConfig; auth0SignInOpensHome puts a new object into
     * config.auth, and this field keeps the old one.
     */
    private AuthModelBase auth;

    @Before
    public void readConfig()
    {
        config = AppConfiguration.get(context().getAssets());
        auth = config.auth;
    }

    @Test
    public void signedOutStartOpensGetStarted()
    {
        // With nobody signed in, the launcher's HomeActivity must pass the user on to
        // GetStartedActivity.
        assertStarted(GetStartedActivity.class, launch());
    }

    @Test
    public void formsSignInOpensHome()
    {
        GetStartedActivity start = start();
        MaterialDialog login = openLogin(start);
        assertTextField(login, R.id.login_username_field);
        signInWith(login, "learner", PASSWORD);

        assertStarted(HomeActivity.class, nextStarted(start));
        assertEquals("learner", MyPreferences.getUserName(context()));
        // No hostname is typed in this test, yet the stored host must equal HOST.
        assertEquals(HOST, MyPreferences.getHostName(context()));
        assertTrue(MyPreferences.getLogin(context()));
    }

    @Test
    public void formsSignInRefusesWrongPasswordUnknownUserAndUnreachableServer()
    {
        GetStartedActivity start = start();
        signInWith(openLogin(start), "learner", "wrong");
        // The three failures below run on one start screen, each with a fresh login dialog: wrong
        // password, unknown user, then an unreachable host.
        waitForDialogText(R.string.unable_to_verify_credentials);

        signInWith(openLogin(start), "nobody", PASSWORD);
        waitForDialogText(R.string.unable_to_find_user);

        MaterialDialog login = openLogin(start);
        // Port 1 on localhost is not expected to have a listener, so this attempt must fail with
        // the authorisation error rather than a credential message.
        type(login, R.id.login_hostname_field, "localhost:1");
        signInWith(login, "learner", PASSWORD);
        waitForDialogText(R.string.error_attempting_authorisation);
        // Three refusals in a row must leave nothing stored.
        assertSignedOut();
    }

    @Test
    public void signInOpensCatalogueWhenHomeIsSkipped()
    {
        // The flag is set before signIn, so the screen after sign-in is the catalogue rather than
        // home.
        config.skipHomePage = true;
        assertStarted(CatalogueActivity.class, signIn("learner"));
    }

    @Test
    public void auth0SignInOpensHome()
    {
        // This Auth0 model replaces the forms model for this test only, with the same endpoint
        // HOST.
        Auth0Config auth0 = new Auth0Config();
        auth0.endpoint = HOST;
        auth0.clientID = "mentor-app";
        auth0.domain = "login.localhost";
        auth0.propertyName = "username";
        config.auth = auth0;

        GetStartedActivity start = start();
        // Under Auth0 the login dialog's positive button starts hosted login, and the started
        // intent is the request handled below.
        click(dialog(start, "LoginDialog"), DialogAction.POSITIVE);
        Intent request = nextStarted(start);
        Auth0LoginActivity hosted = Robolectric.buildActivity(Auth0LoginActivity.class, request).setup().get();
        type(hosted, R.id.auth0_username_field, "learner");
        hosted.findViewById(R.id.auth0_login_button).performClick();

        ShadowActivity result = shadowOf(hosted);
        // The hosted screen's result code and intent are fed back to the start screen as the reply
        // to its request, and the start screen must then open home.
        shadowOf(start).receiveResult(request, result.getResultCode(), result.getResultIntent());
        assertStarted(HomeActivity.class, nextStarted(start));
        assertEquals("learner", MyPreferences.getUserName(context()));
    }

    @Test
    public void registersNewUserAfterAMistake()
    {
        // An email with no @ must be refused before anything is sent.
        MaterialDialog form = openRegistration(start(), "Pat", "pat.example.com", "Secret123", "Secret123");
        click(form, DialogAction.POSITIVE);
        waitForDialogText(R.string.invaild_email_warning);
        // Confirming dismisses only the warning; the form stays open, so its email field can be
        // retyped.
        confirm();

        type(form, R.id.email, "pat@example.com");
        click(form, DialogAction.POSITIVE);
        waitForDialogText(R.string.registration_processing);
        confirm();
        // After the success message is confirmed, the registration form must be closed too.
        assertFalse(form.isShowing());
    }

    @Test
    public void registrationRefusesMismatchedPasswordsAndTakenName()
    {
        // The passwords differ by one character and the email belongs to an existing account, so
        // two separate refusals are reached in turn.
        MaterialDialog form = openRegistration(start(), "Lee", "learner@example.com", "Secret123", "Secret124");
        click(form, DialogAction.POSITIVE);
        waitForDialogText(R.string.ensure_passwords_match);

        type(form, R.id.password_confirm, "Secret123");
        click(form, DialogAction.POSITIVE);
        // This refusal is matched as literal text rather than a string resource.
        waitForDialogText("This email address has already been registered.");
    }

    @Test
    public void passwordResetSendsInstructions()
    {
        GetStartedActivity start = start();
        // The reset-password button sits inside the login dialog, and it opens a separate dialog
        // tagged "PasswordReset".
        openLogin(start).findViewById(R.id.login_reset_password_button).performClick();
        MaterialDialog reset = dialog(start, "PasswordReset");
        assertTextField(reset, R.id.username_field);
        type(reset, R.id.username_field, "learner");
        click(reset, DialogAction.POSITIVE);
        waitForDialogText(R.string.password_reset_instructions_in_email);
    }

    @Test
    public void accountActivationSendsEmail()
    {
        GetStartedActivity start = start();
        openLogin(start).findViewById(R.id.login_activate_account_button).performClick();
        MaterialDialog activation = dialog(start, "AccountActivation");
        assertTextField(activation, R.id.username_field);
        type(activation, R.id.username_field, "newstarter");
        click(activation, DialogAction.POSITIVE);
        waitForDialogText(R.string.account_activation_message);
    }

    @Test
    public void pinSetAfterSignInIsAskedForOnReturn()
    {
        // The flag is set before sign-in, so the set-PIN dialog appears as part of finishing
        // login.
        auth.requireAppPin = true;
        Intent home = signInAndSetLock("SetAppPin", R.id.app_pin, R.id.app_pin_confirm, "1234");

        // Leaving the app for longer than the lock allows and then rebuilding home from the same
        // intent must bring up the PIN check.
        awayForTwentyMinutes();
        HomeActivity back = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        MaterialDialog check = dialog(back, "CheckPIN");
        type(check, R.id.app_pin, "9999");
        click(check, DialogAction.POSITIVE);
        waitForDialogText(R.string.re_enter_pin);
        // A wrong PIN keeps the check open.
        assertTrue(check.isShowing());

        type(check, R.id.app_pin, "1234");
        click(check, DialogAction.POSITIVE);
        // The correct PIN must close the check.
        waitFor(() -> !check.isShowing());
    }

    @Test
    public void appPasswordSetAfterSignInMustBeChangedAfter90Days() throws Exception
    {
        auth.requireAppPassword = true;
        Intent home = signInAndSetLock("SetAppPassword", R.id.app_password, R.id.app_password_confirm, "Secret123");

        // The password was made 91 days ago (it is salted with its creation time) and the app left.
        long made = System.currentTimeMillis() - 91L * 24 * 3600 * 1000;
        // The creation time and the hash are written in one edit because the stored hash is
        // SHA-256 of the password followed by the creation time in decimal. For made = 1000 it is
        // the hash of "Secret1231000", so changing only one of the two would break the match.
        passwordStore().edit().putLong("PASSWORD_CREATION_KEY", made)
                .putString("PASSWORD_KEY", sha256("Secret123" + made)).apply();
        awayForTwentyMinutes();
        HomeActivity back = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        MaterialDialog check = dialog(back, "CheckPassword");
        type(check, R.id.app_password, "Wrong123");
        click(check, DialogAction.POSITIVE);
        waitForDialogText(R.string.re_enter_password);
        assertTrue(check.isShowing());

        type(check, R.id.app_password, "Secret123");
        click(check, DialogAction.POSITIVE);
        // After the correct password, its 91-day age must lead to a forced update dialog.
        MaterialDialog update = dialog(back, "UpdatePassword");
        type(update, R.id.app_password, "Secret456");
        type(update, R.id.app_password_confirm, "Secret457");
        click(update, DialogAction.POSITIVE);
        waitForDialogText(R.string.ensure_passwords_match);
        // Mismatched new passwords leave the update dialog open.
        assertTrue(update.isShowing());
    }

    @Test
    public void logoutFromSettingsClearsTheUser()
    {
        HomeActivity home = home("learner");
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = openNext(home, SettingsActivity.class);
        settings.findViewById(R.id.setting_btnLogout).performClick();
        // Logout asks for confirmation in a dialog tagged "LogoutDialog".
        click(dialog(settings, "LogoutDialog"), DialogAction.POSITIVE);

        assertStarted(GetStartedActivity.class, nextStarted(settings));
        assertSignedOut();
    }

    @Test
    public void inactiveUserIsSignedOutOnResume()
    {
        Intent homeIntent = signIn("learner");
        // The user is marked inactive on the server after sign-in, so the home screen built next
        // must send them back to the start screen and clear the account.
        ReachServer.setUserStatus("learner", "Inactive");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        nextStarted(home, GetStartedActivity.class);
        assertSignedOut();
    }

    // ---- helpers ----

    /** Launches the app and returns what the launcher started. */
    private static Intent launch()
    {
        // HomeActivity is built as the launcher screen, and only the intent it starts is kept.
        return shadowOf(Robolectric.buildActivity(HomeActivity.class).setup().get()).getNextStartedActivity();
    }

    private static GetStartedActivity start()
    {
        return Robolectric.buildActivity(GetStartedActivity.class, launch()).setup().get();
    }

    private static MaterialDialog openLogin(GetStartedActivity start)
    {
        // Tapping the login row opens the dialog tagged "LoginDialog".
        start.findViewById(R.id.login_relative_layout).performClick();
        return dialog(start, "LoginDialog");
    }

    /** The keyboard is told the field takes text. */
    private static void assertTextField(MaterialDialog dialog, int id)
    {
        // Masking with TYPE_MASK_CLASS drops variation flags, so a password field still passes:
        // 0x81 (text plus password variation) & 0x0f = 0x01.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) dialog.findViewById(id)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    private static void signInWith(MaterialDialog login, String user, String password)
    {
        type(login, R.id.login_username_field, user);
        type(login, R.id.login_password_field, password);
        click(login, DialogAction.POSITIVE);
    }

    private static MaterialDialog openRegistration(GetStartedActivity start, String name, String email, String password, String confirm)
    {
        start.findViewById(R.id.get_started_button).performClick();
        MaterialDialog form = dialog(start, "UserRegistration");
        type(form, R.id.firstname, name);
        type(form, R.id.surname, "Smith");
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        type(form, R.id.password_confirm, confirm);
        return form;
    }

    /** Signs in and sets the lock in the dialog shown under the tag; the intent of the home screen that follows. */
    private static Intent signInAndSetLock(String tag, int field, int confirmField, String secret)
    {
        GetStartedActivity start = start();
        // finishLogin is called directly, skipping the login dialog and the server, so the
        // lock-setting dialog is expected next.
        start.finishLogin(HOST, "learner");
        MaterialDialog set = dialog(start, tag);
        type(set, field, secret);
        type(set, confirmField, secret);
        click(set, DialogAction.POSITIVE);
        Intent home = nextStarted(start);
        assertStarted(HomeActivity.class, home);
        return home;
    }

    private android.content.SharedPreferences passwordStore()
    {
        // This preference file holds the lock's suspend time, password hash and password creation
        // time under the keys these tests write.
        return context().getSharedPreferences("APP_PASSWORD_KEY", Context.MODE_PRIVATE);
    }

    /** The app was last left more than 15 minutes ago. */
    private void awayForTwentyMinutes()
    {
        // 20 × 60 × 1000 = 1,200,000 ms before now, past the 15 minutes given in the comment
        // above.
        passwordStore().edit().putLong("SUSPEND_TIME_KEY", System.currentTimeMillis() - 20 * 60 * 1000).apply();
    }

    private static String sha256(String text) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, and Formatter prints a negative byte
        // unsigned (-1 as ff), so the result is always 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void assertSignedOut()
    {
        // Signed out means an empty user name, no LRS configuration and the login flag cleared.
        assertEquals("", MyPreferences.getUserName(context()));
        assertNull(MyPreferences.getLrsConfig(context()));
        assertFalse(MyPreferences.getLogin(context()));
    }
}
