package com.elvalio.stubs.host;

/*
 * Stand-in for the system's record of an activity's task: Robolectric's finishAffinity only
 * finishes the one screen, so this one notes that the rest of the task goes too, and Host closes
 * every screen below it in the task, as Android does. Named in
 * src/test/resources/robolectric.properties.
 */

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ActivityTask extends ShadowActivity {

    /** finishAffinity was called: the screens below this one in its task finish with it. */
    boolean affinityFinished;

    @Override
    @Implementation
    protected void finishAffinity() {
        affinityFinished = true;
        super.finishAffinity();
    }
}
