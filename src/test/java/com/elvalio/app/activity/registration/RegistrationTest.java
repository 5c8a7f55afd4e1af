/*
 * Drives the registration screens end to end through a Host, which launches the app, taps and
 * types by view name or shown text, presses menu items, advances time and reports the front
 * activity and the texts on screen. Tests that need an existing account first call signUp. They
 * then clear the account singleton and the stored preferences, so the next launch shows the
 * welcome screen again while the account still exists on the CloudServer stub. Results are checked
 * through the front activity's class, the screen texts (some prefixed with a view name or "toast:
 * ") and state read back from ElvalioAccount, DeviceConfig, PrefUtil, Profile and CloudServer.
 * signUp and skipOnboarding are static so that other test classes can call them with their own
 * Host.
 */
package com.elvalio.app.activity.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.host.Host;
import com.facebook.TestUser;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * A new Host for every test, because JUnit 4 builds a fresh instance of the class for each
     * test method.
     */
    private final Host host = new Host();

    /**
     * Resolves a string resource against the running application, so assertions compare with the
     * same text the screens display.
     */
    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Signs up from the welcome screen and skips every onboarding step; used by the other groups. */
    public static Activity signUp(Host host, String email) {
        host.launch();
        host.tap("Sign up");
        host.type("registration_new_user_email_text", email);
        // The eight-character "secret12" clears the seven-character minimum that
        // signUpChecksItsFields trips with "abc"; the later login and reauthentication tests type
        // this same password.
        host.type("registration_new_user_password_text", "secret12");
        host.type("registration_new_user_confirm_password_text", "secret12");
        // menu presses the action-bar item with this id, which submits the form.
        host.menu("login_register_next");
        return skipOnboarding(host);
    }

    /** Skips every onboarding step after a sign-up, to the home hub. */
    private static Activity skipOnboarding(Host host) {
        // Five skips pass the skippable onboarding screens before the thank-you screen; the taps
        // after the loop assume that screen is in front.
        for (int i = 0; i < 5; i++) {
            host.tap("onboarding_skip_button");
        }
        host.menu("thank_you_next");
        host.tap("Skip");
        host.tap("onboarding_skip_button");
        // waitMs advances time by 3000 ms and returns the activity then in front, which callers
        // compare with MainActivity.
        return host.waitMs(3000);
    }

    @Test
    public void newAccountSignsUpAndLandsOnMain() {
        assertEquals(MainActivity.class, signUp(host, "signup@b.c").getClass());
        assertTrue(ElvalioAccount.getInstance(host.front()).hasRegistered());
        assertEquals("signup@b.c", ElvalioAccount.getInstance(host.front()).getEmail());
    }

    @Test
    public void signUpChecksItsFields() {
        host.launch();
        host.tap("Sign up");
        // Submitting with every field empty reports the missing e-mail first, and its dialog must
        // be closed with OK before the fields can be typed into.
        host.menu("login_register_next");
        assertTrue(host.texts().contains("Email is required."));
        host.tap(text(R.string.ok));
        host.type("registration_new_user_email_text", "short@b.c");
        host.type("registration_new_user_password_text", "abc");
        host.type("registration_new_user_confirm_password_text", "abc");
        host.menu("login_register_next");
        assertTrue(host.texts().contains(text(R.string.password_must_be_at_least_7_characters)));
    }

    @Test
    public void loginChecksEmptyFieldsAndWrongPassword() {
        signUp(host, "login@b.c");
        // Wiping both the account singleton and the preferences makes this launch behave like a
        // fresh install, while the cloud stub still holds the account that the login below must
        // find.
        ElvalioAccount.getInstance(host.front()).clear();
        PrefUtil.clearData(host.front());
        host.launch();
        host.tap("Login");
        host.menu("login_register_next");
        assertTrue(host.texts().contains(text(R.string.all_fields_must_be_populated)));
        host.tap(text(R.string.ok));
        host.type("registration_existing_user_username_text", "login@b.c");
        host.type("registration_existing_user_password_text", "wrong12");
        host.menu("login_register_next");
        assertTrue(host.texts().contains(text(R.string.login_or_password_is_not_correct)));
        host.tap(text(R.string.ok));
        host.type("registration_existing_user_password_text", "secret12");
        host.menu("login_register_next");
        // After a login only the five onboarding skips are needed, unlike skipOnboarding, which
        // also passes the thank-you screen and the extra steps.
        for (int i = 0; i < 5; i++) {
            host.tap("onboarding_skip_button");
        }
        assertEquals(MainActivity.class, host.waitMs(3000).getClass());
    }

    @Test
    public void themeChoiceIsKept() {
        host.launch();
        host.tap("btn_theme_dark");
        // 500 ms lets the theme change settle before the front activity is read; the launch screen
        // is expected to stay in front.
        assertEquals(LaunchActivity.class, host.waitMs(500).getClass());
        assertTrue(DeviceConfig.getInstance(host.front()).isDarkTheme());
    }

    @Test
    public void inviteCodeFindsItsTeam() {
        // Seeds the cloud stub with team "Runners" under code RUN42 before the app looks the code
        // up.
        CloudServer.addTeam("Runners", "RUN42");
        host.launch();
        host.tap("tvGotInviteCode");
        // Continuing with an empty code shows the error inside the named view, which texts reports
        // as "view name: text".
        host.tap(text(R.string.continue2));
        assertTrue(host.texts().contains("tvEnterInviteCodeError: Please enter an invite code."));
        host.type("etEnterInviteCode", "RUN42");
        host.tap(text(R.string.continue2));
        // The team name is looked for anywhere in the joined list, because it may sit inside a
        // longer text.
        assertTrue(host.texts().toString().contains("Runners"));
    }

    @Test
    public void recoveryMailIsSent() {
        signUp(host, "recover@b.c");
        ElvalioAccount.getInstance(host.front()).clear();
        PrefUtil.clearData(host.front());
        host.launch();
        host.tap("Login");
        host.tap(text(R.string.help));
        host.type("registration_account_recover_username_text", "recover@b.c");
        ((AccountRecoverActivity) host.front()).sendClicked(null);
        host.settle();
        assertTrue(host.texts().contains(text(R.string.check_your_email_for_your_recovery_information)));
        // The cloud stub keeps the addresses it received recovery requests for.
        assertTrue(CloudServer.recoveryMails().contains("recover@b.c"));
    }

    /** With the cloud out of reach, the recovery request ends in the connection error. */
    @Test
    public void recoveryShowsAConnectionError() throws Exception {
        host.launch();
        host.tap("Login");
        host.tap(text(R.string.help));
        host.type("registration_account_recover_username_text", "recover@b.c");
        int closedPort;
        // Port 0 makes the OS pick a free port, and the try-with-resources closes it again, so the
        // URL below points at a port with no listener and connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DeviceConfig.getInstance(host.front()).setBaseAPIUrl("127.0.0.1:" + closedPort);
        // Reset comes after the URL change; the connection error asserted below relies on the
        // request going to the closed port.
        Weblocker.reset();
        ((AccountRecoverActivity) host.front()).sendClicked(null);
        host.settle();
        // Toasts appear among the screen texts with a "toast: " prefix.
        assertTrue(host.texts().contains("toast: " + text(R.string.connection_error)));
    }

    @Test
    public void termsAreShown() {
        host.launch();
        host.tap(text(R.string.terms_and_conditions));
        assertEquals(EulaActivity.class, host.front().getClass());
        // More than 100 characters shows the terms text was loaded into the view, not just that
        // the view exists.
        assertTrue(((android.widget.TextView) host.find("eula_text")).getText().length() > 100);
    }

    @Test
    public void newUserAgreementIsAskedOnceAndAccepted() {
        signUp(host, "eula@b.c");
        // Storing null under this key marks the new agreement as not yet accepted, so the next
        // launch opens NewEulaAgreementActivity; accepting stores a value again, as the last
        // assertion checks.
        PrefUtil.putString(host.front(), "should_show_new_user_agreement", null);
        host.launch();
        assertEquals(NewEulaAgreementActivity.class, host.front().getClass());
        host.tap("eula_accept_button");
        assertEquals(MainActivity.class, host.front().getClass());
        assertTrue(PrefUtil.getString(host.front(), "should_show_new_user_agreement") != null);
    }

    @Test
    public void reauthenticationChecksThePassword() {
        signUp(host, "reauth@b.c");
        // The activity is started directly from the current front one; the first OK tap closes the
        // prompt it opens with, before the password is typed.
        host.front().startActivity(new Intent(host.front(), UserReauthenticationActivity.class));
        host.settle();
        host.tap(text(R.string.ok));
        host.type("registration_existing_user_password_text", "wrong12");
        ((UserReauthenticationActivity) host.front()).goClicked(null);
        host.settle();
        assertTrue(host.texts().contains(text(R.string.password_is_not_correct)));
        host.tap(text(R.string.ok));
        host.type("registration_existing_user_password_text", "secret12");
        ((UserReauthenticationActivity) host.front()).goClicked(null);
        host.settle();
        assertTrue(host.texts().contains(text(R.string.thank_you)));
    }

    /**
     * The Facebook button signs in through the TestUser stub with no form to fill, followed by the
     * same onboarding skips as a sign-up.
     */
    private Activity facebookSignUp() {
        host.launch();
        host.tap("Login");
        host.tap("registration_launch_facebook_login_button");
        return skipOnboarding(host);
    }

    /** The account of the device signed in now, as the cloud has it. */
    private static JsonObject cloudAccount() throws Exception {
        // The request needs a dateFrom; only the "account" object of the reply is used.
        ElvalioAccount.AccountRequest request = new ElvalioAccount.AccountRequest();
        request.setAccountData("dateFrom", "1970-01-01T00:00:00");
        // execute() runs the call synchronously on the test thread, and the account is taken from
        // the extracted body.
        return Weblocker.api().getAccount(request).execute().body().extract().getAsJsonObject("account");
    }

    /**
     * The first Facebook sign-in makes the account with the Facebook user's name and e-mail, an
     * e-mail given to Facebook later is filled in, and the next sign-in finds that account.
     */
    @Test
    public void facebookSignUpMakesTheAccountThatTheNextSignInFinds() throws Exception {
        assertEquals(MainActivity.class, facebookSignUp().getClass());
        assertEquals("Test User", Profile.getInstance(host.front()).getName());
        assertEquals("test.user@example.com", ElvalioAccount.getInstance(host.front()).getEmail());

        // as an install from before the check left it, with no e-mail known; the user has since given Facebook one
        PrefUtil.putBoolean(host.front(), "4.19_check_and_update_facebook_email", false);
        Profile.getInstance(host.front()).setEmailAddress("");
        ElvalioAccount.getInstance(host.front()).setEmail("");
        TestUser.setProfile("Test User", "new.address@example.com");
        host.launch();
        // Polls up to 50 times at 100 ms, about five seconds, until the launch-time check sets the
        // flag; if it never does, the loop ends anyway and the e-mail assertion fails.
        for (int i = 0; i < 50 && !PrefUtil.getBoolean(host.front(), "4.19_check_and_update_facebook_email"); i++) {
            host.waitMs(100);
        }
        JsonObject cloud = cloudAccount();
        // The profile is restored before asserting, so a failed assertion does not leave the
        // changed profile in the static TestUser for the sign-in below.
        TestUser.setProfile("Test User", "test.user@example.com");
        assertEquals("new.address@example.com", cloud.get("email").getAsString());

        ElvalioAccount.getInstance(host.front()).clear();
        PrefUtil.clearData(host.front());
        host.launch();
        host.tap("Login");
        host.tap("registration_launch_facebook_login_button");
        assertEquals("Facebook Login: You have successfully logged in.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Equal cloud ids show the second Facebook sign-in found the account made by the first
        // instead of making a new one.
        assertEquals(cloud.get("id"), cloudAccount().get("id"));
    }

    @Test
    public void slideAnimationRuns() {
        host.launch();
        host.front().startActivity(new Intent(host.front(), com.elvalio.app.activity.AnimationActivity.class));
        host.settle();
        host.tap("btnStart");
        // Three seconds of time let the animation run until it stops and shows its toast.
        host.waitMs(3000);
        assertEquals("Animation Stopped", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacyAppHandsOverItsAccount() {
        signUp(host, "legacy@b.c");
        String deviceId = ElvalioAccount.getInstance(host.front()).getDeviceId();
        ElvalioAccount.getInstance(host.front()).clear();
        PrefUtil.clearData(host.front());
        LaunchActivity launch = (LaunchActivity) host.launch();
        // onMigrate sends an intent to the legacy app, which the Host records in outside; the last
        // recorded intent is that request.
        launch.onMigrate(null);
        host.settle();
        Intent legacy = host.outside.get(host.outside.size() - 1);
        // The legacy app's answer is fed back with RESULT_CANCELED and the old device id; the test
        // expects the hand-over to use the id even with this result code.
        org.robolectric.Shadows.shadowOf(launch).receiveResult(legacy, Activity.RESULT_CANCELED,
                new Intent().putExtra(LaunchActivity.DEVICE_ID_MIGRATION_KEY, deviceId));
        assertEquals(MainActivity.class, host.waitMs(3000).getClass());
        // The device id from before the wipe is back, so the old account was taken over rather
        // than a new one made.
        assertEquals(deviceId, ElvalioAccount.getInstance(host.front()).getDeviceId());
    }
}
