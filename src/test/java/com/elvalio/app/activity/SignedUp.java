package com.elvalio.app.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.Profile;
import com.elvalio.stubs.host.Host;

import org.robolectric.RuntimeEnvironment;

/** A user who signed up through the app's own screens, and the screens the menu opens. */
public final class SignedUp {

    private SignedUp() {
    }

    public static Host user(String email) {
        // The app's account and profile singletons outlive a test's application: make them anew
        // on this one, as a new process would.
        Application app = RuntimeEnvironment.getApplication();
        ElvalioAccount.getInstance(app).clear();
        ElvalioAccount.getInstance(app);
        Profile.getInstance(app).clear();
        Profile.getInstance(app);
        Host host = new Host();
        host.launch();
        host.tap("Sign up");
        host.type("registration_new_user_email_text", email);
        host.type("registration_new_user_password_text", "secret123");
        host.type("registration_new_user_confirm_password_text", "secret123");
        host.menu("login_register_next");
        return host;
    }

    /** Opens a screen as the app's menu does; the int extra "ViewType" is the activity type. */
    public static Activity open(Host host, Class<? extends Activity> screen, Integer viewType) {
        Intent intent = new Intent(host.front(), screen);
        if (viewType != null) {
            intent.putExtra("ViewType", viewType);
        }
        host.front().startActivity(intent);
        return host.settle();
    }
}
