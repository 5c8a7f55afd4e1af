/*
 * Joins teams by invite code, then checks the teams list, the members page and the hub's live
 * tracking link. joined registers a team in CloudServer under a code built from the email, signs
 * up through that code, skips onboarding and opens More, Teams. The other tests start from the
 * screen it leaves in front.
 */
package com.elvalio.app.activity.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    static Host inviteCode(String code) {
        Host host = new Host();
        host.launch();
        host.tap("tvGotInviteCode");
        host.type("etEnterInviteCode", code);
        host.tap("Continue");
        return host;
    }

    /** Joins through sign-up with the invite code and its onboarding, then opens More, Teams. */
    static Host joined(String email) {
        // Building the code from the email gives each test its own team, so tests that share
        // CloudServer never join each other's team.
        CloudServer.addTeam("Hill Runners", "HILL-" + email);
        Host host = inviteCode("HILL-" + email);
        host.tap("Sign up");
        host.type("registration_new_user_email_text", email);
        host.type("registration_new_user_password_text", "secret123");
        host.type("registration_new_user_confirm_password_text", "secret123");
        host.menu("login_register_next");
        // Exactly five skips reach the name screen, so a change in the number of onboarding
        // screens breaks this setup.
        for (int i = 0; i < 5; i++) {
            host.tap("onboarding_skip_button");
        }
        host.tap("switch_your_name");
        host.tap("onboarding_continue_button");
        host.launch();
        host.tap("nav_more");
        host.tap("menu_teams");
        return host;
    }

    @Test
    public void teamJoinedWithInviteCodeIsListed() {
        Host host = joined("team1@example.com");
        assertEquals(GroupsListActivity.class, host.front().getClass());
        assertNotNull(host.find("Hill Runners"));
    }

    @Test
    public void teamMembersAreShown() {
        Host host = joined("team2@example.com");
        host.tap("group_member_count");
        assertEquals(GroupMembershipActivity.class, host.front().getClass());
        assertNotNull(host.find("group_member_pic"));
    }

    /** The password changed on the web site: the members call gets an error reply, and the screen stays. */
    @Test
    public void teamMembersScreenStaysWhenSignedOutElsewhere() {
        Host host = joined("team4@example.com");
        // The device's credentials no longer match the cloud's, so the members request gets an
        // error reply.
        CloudServer.changePassword(ElvalioAccount.getInstance(host.front()).getDeviceId(), "other456");
        host.tap("group_member_count");
        assertEquals(GroupMembershipActivity.class, host.front().getClass());
    }

    @Test
    public void liveTeammateIsShownOnTheHubAndWatched() {
        Host host = joined("team3@example.com");
        // The code repeats the one joined built from this email, so the teammate lands in the team
        // already joined.
        CloudServer.addTeammate("HILL-team3@example.com", "Ann Walker", true);
        // Back from the teams list lands on the hub, where tapping the teammate's image opens live
        // tracking.
        host.back();
        host.tap("imageView");
        assertEquals(WebViewActivity.class, host.front().getClass());
        assertTrue(host.front().getIntent().getStringExtra("web_view_url").contains("/livetracking?device_id="));
    }

    @Test
    public void wrongInviteCodeIsRefused() {
        // No team was added under this code, so the cloud refuses it.
        Host host = inviteCode("NO-SUCH-CODE");
        assertNotNull(host.find("Invalid code"));
    }
}
