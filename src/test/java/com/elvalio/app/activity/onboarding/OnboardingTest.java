/*
 * Takes new sign-ups through onboarding and checks what each choice stores: the voice coach
 * switch, a checked birthday, and a skipped free trial that leaves the user without premium.
 * signUpTo registers with an email and taps skip until the wanted screen is in front.
 */
package com.elvalio.app.activity.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.R;
import com.elvalio.app.activity.BirthDayPickerActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * JUnit creates a new test instance for each method, so each test gets a fresh Host.
     */
    private final Host host = new Host();

    private void signUpTo(String email, Class<?> screen) {
        host.launch();
        host.tap("Sign up");
        host.type("registration_new_user_email_text", email);
        host.type("registration_new_user_password_text", "secret12");
        host.type("registration_new_user_confirm_password_text", "secret12");
        host.menu("login_register_next");
        // The target screen must lie on the skip path, or skipping never stops on it.
        while (host.front().getClass() != screen) {
            host.tap("onboarding_skip_button");
        }
    }

    @Test
    public void voiceCoachChoiceIsStored() {
        signUpTo("voice@b.c", VoiceCoachOnboardingActivity.class);
        host.tap("onboarding_yes_button");
        assertTrue(DeviceConfig.getInstance(host.front()).isVoiceMasterSwitchOn());
    }

    @Test
    public void birthdayIsCheckedAndStored() {
        signUpTo("birthday@b.c", com.elvalio.app.activity.registration.ThankYouActivity.class);
        host.tap("registration_thank_you_birthday_text");
        assertEquals(BirthDayPickerActivity.class, host.front().getClass());
        // Day 32 is out of range, so the picker shows the valid date error instead of closing.
        host.type("et_birthday_picker_day", "32");
        host.type("et_birthday_picker_year", "1990");
        host.tap("birth_day_picker_positive");
        assertTrue(host.texts().contains("tv_error_string: " + RuntimeEnvironment.getApplication().getString(R.string.error_valid_date)));
        // Only the day is typed again. The year stays 1990 and, with no month typed, the stored
        // date falls in January.
        host.type("et_birthday_picker_day", "31");
        host.tap("birth_day_picker_positive");
        assertTrue(Profile.getInstance(host.front()).getBirthDate().startsWith("1990-01-31"));
    }

    @Test
    public void freeTrialOfferLeavesTheUserUnpaid() {
        signUpTo("trial@b.c", com.elvalio.app.activity.registration.ThankYouActivity.class);
        host.menu("thank_you_next");
        host.tap("Skip");
        assertEquals(FreeTrialPermissionActivity.class, host.front().getClass());
        host.tap("onboarding_yes_button");
        // waitMs returns the activity in front after the wait, and that must be the main hub.
        assertEquals(MainActivity.class, host.waitMs(3000).getClass());
        assertFalse(MembershipAccess.isPremiumMember(host.front()));
    }
}
