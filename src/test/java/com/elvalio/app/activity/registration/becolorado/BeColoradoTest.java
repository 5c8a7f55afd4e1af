/*
 * Runs the registration and login flows of the BeColorado build by switching AppBuild to that
 * package name before launching, so the app opens LaunchBeColoradoActivity and its screens. join
 * fills the new-user form without an employee id and accepts the no-membership notice, enrol adds
 * the onboarding skips, and logIn wipes the account and preferences before signing in with an
 * employee id. Button handlers are called directly with a null view and followed by settle.
 * Employees and clinic members are seeded on the CloudServer stub before the flows that look them
 * up, and the @After method switches back to the application's own package name.
 */
package com.elvalio.app.activity.registration.becolorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.onboarding.LocationPermissionActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BeColorado build: the same code under its own package name. */
@RunWith(RobolectricTestRunner.class)
public class BeColoradoTest {

    /**
     * A new Host per test, as JUnit builds a fresh instance for each test method.
     */
    private final Host host = new Host();

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @After
    public void genericBuild() {
        // @After runs whether the test passed or failed, so later tests always start in the
        // application's own build.
        AppBuild.setAppBuild(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Enrols in the BeColorado build without an employee id and skips the onboarding. */
    private void enrol(String email) {
        join(email);
        skipOnboarding();
    }

    /** Fills the BeColorado enrolment without an employee id and continues with a standard account. */
    private void join(String email) {
        // The build must be set before launch, because the launch decides which launch activity
        // comes up, as the assertion below checks.
        AppBuild.setAppBuild("com.elvalio.becolorado");
        host.launch();
        assertEquals(LaunchBeColoradoActivity.class, host.front().getClass());
        ((LaunchBeColoradoActivity) host.front()).registerClicked(null);
        host.settle();
        host.type("becolorado_registration_new_user_email_text", email);
        host.type("becolorado_registration_new_user_first_name_text", "Ann");
        host.type("becolorado_registration_new_user_last_name_text", "Lee");
        host.type("becolorado_registration_new_user_password_text", "secret12");
        host.type("becolorado_registration_new_user_confirm_password_text", "secret12");
        ((BeColoradoNewUserActivity) host.front()).joinClicked(null);
        // Without an employee id the notice about having no membership appears, and Continue goes
        // on with a standard account.
        assertTrue(host.texts().contains(text(R.string.no_be_colorado_move_membership)));
        host.tap(text(R.string.continue2));
    }

    /** Skips the onboarding of a new enrolment, to the home hub. */
    private void skipOnboarding() {
        for (int i = 0; i < 5; i++) {
            host.tap("onboarding_skip_button");
        }
        host.menu("thank_you_next");
        host.tap("Skip");
        // Unlike the generic sign-up, no onboarding skip follows "Skip" here.
        host.waitMs(3000);
    }

    @Test
    public void enrolWithoutEmployeeIdThenLogIn() {
        enrol("colo@b.c");
        assertEquals(MainActivity.class, host.front().getClass());

        // Wiping the account and preferences makes the relaunch show the launch screen again,
        // where the login is chosen.
        ElvalioAccount.getInstance(host.front()).clear();
        PrefUtil.clearData(host.front());
        host.launch();
        ((LaunchBeColoradoActivity) host.front()).userLoginClicked(null);
        host.settle();
        host.type("becolorado_registration_login_email_username_text", "colo@b.c");
        host.type("becolorado_registration_login_password_text", "secret12");
        ((BeColoradoLoginActivity) host.front()).nextClicked(null);
        host.settle();
        // Five skips pass the onboarding shown after a login before MainActivity is expected.
        for (int i = 0; i < 5; i++) {
            host.tap("onboarding_skip_button");
        }
        assertEquals(MainActivity.class, host.waitMs(3000).getClass());
        assertEquals("colo@b.c", ElvalioAccount.getInstance(host.front()).getEmail());
    }

    /** Logs in on the BeColorado login screen with this employee id. */
    private void logIn(String email, String employeeId) {
        ElvalioAccount.getInstance(host.front()).clear();
        PrefUtil.clearData(host.front());
        host.launch();
        ((LaunchBeColoradoActivity) host.front()).userLoginClicked(null);
        host.settle();
        host.type("becolorado_registration_login_email_username_text", email);
        host.type("becolorado_registration_login_password_text", "secret12");
        host.type("becolorado_registration_login_employee_id_text", employeeId);
        ((BeColoradoLoginActivity) host.front()).nextClicked(null);
        host.settle();
    }

    /** A log-in with the program's employee id asks the account to enrol; once enrolled, it asks no more. */
    @Test
    public void employeeIdLogInLeadsToEnrolmentInTheProgram() {
        // Seeds employee E77 with the last name Lee, which the enrolment form below repeats along
        // with the id.
        CloudServer.addEmployee("E77", "Lee");
        enrol("employee@b.c");
        logIn("employee@b.c", "E77");
        // An enrolled standard account that logs in with a program employee id is asked to
        // complete enrolment, and "Yes" opens the new-user form.
        assertTrue(host.texts().contains("Please Complete Enrollment"));
        host.tap("Yes");
        host.type("becolorado_registration_new_user_first_name_text", "Ann");
        host.type("becolorado_registration_new_user_last_name_text", "Lee");
        host.type("becolorado_registration_new_user_password_text", "secret12");
        host.type("becolorado_registration_new_user_confirm_password_text", "secret12");
        host.type("becolorado_registration_new_user_employee_id_text", "E77");
        ((BeColoradoNewUserActivity) host.front()).joinClicked(null);
        host.settle();
        // Joining with the employee id leads to LocationPermissionActivity, where onboarding
        // starts.
        assertEquals(LocationPermissionActivity.class, host.front().getClass());
        skipOnboarding();
        assertEquals(MainActivity.class, host.front().getClass());
        logIn("employee@b.c", "E77");
        // The second login with the same id goes straight to onboarding without the enrolment
        // prompt.
        assertEquals(LocationPermissionActivity.class, host.front().getClass());
    }

    @Test
    public void enrolmentWithAnEmailInUseShowsTheReason() {
        enrol("taken@b.c");
        ElvalioAccount.getInstance(host.front()).clear();
        PrefUtil.clearData(host.front());
        // The notice and Continue in join still pass; the address already in use then keeps the
        // new-user form in front with its reason.
        join("taken@b.c");
        assertEquals(BeColoradoNewUserActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("This email already exists"));
    }

    @Test
    public void clinicMemberIsToldOnceThatTheProgrammeEnded() {
        // Seeding the address as a clinic member makes the enrolment end on the notice that the
        // program ended.
        CloudServer.addClinicMember("clinic@b.c");
        enrol("clinic@b.c");
        assertTrue(host.texts().toString().contains("no longer participates in the Move. program"));
        host.tap("Learn more");
        // "Learn more" leaves the app, so its link is read from the first intent the Host
        // recorded.
        assertTrue(host.outside.get(0).getDataString().startsWith("https://my.vendor.example/"));
        host.tap("I understand");
        host.launch();
        assertFalse(host.texts().toString().contains("no longer participates in the Move. program"));
    }
}
