/*
 * Checks the goals screens. A suggested goal added with one tap shows its target, a suggested goal
 * is listed under More, Goals, and a custom goal leads through CreateGoalActivity to a web page
 * for setting it.
 */
package com.elvalio.app.activity.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoalsTest {

    @Test
    public void suggestedGoalAddedWithOneTapShowsInTheList() {
        Host host = MainHubTest.home("goal1@example.com");
        host.tap("nav_goals");
        host.tap("30 minutes of exercise per day");
        // The target field shows the number alone, without the unit given in the suggestion's
        // label.
        assertEquals("30", ((TextView) host.find("txt_goal_target")).getText().toString());
    }

    @Test
    public void goalsScreenShowsTheCloudsGoals() {
        Host host = MainHubTest.home("goal2@example.com");
        host.tap("nav_goals");
        host.tap("3 miles of exercise per day");
        host.tap("nav_more");
        host.tap("menu_goals");
        assertEquals(MyGoalsActivity.class, host.front().getClass());
        assertEquals("3", ((TextView) host.find("txt_goal_target")).getText().toString());
    }

    @Test
    public void customGoalOpensItsSetGoalPage() {
        Host host = MainHubTest.home("goal3@example.com");
        host.tap("nav_goals");
        host.tap("txt_set_goal");
        assertEquals(CreateGoalActivity.class, host.front().getClass());
        host.tap("Walk the walk!");
        assertEquals(WebViewActivity.class, host.front().getClass());
        // The web page comes from the intent's web_view_url extra, which must contain the steps
        // goal path.
        assertTrue(host.front().getIntent().getStringExtra("web_view_url").contains("set-goal/steps"));
    }
}
