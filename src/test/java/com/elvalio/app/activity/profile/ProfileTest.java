/*
 * Exercises the profile screens after RegistrationTest.signUp: name and email edits that reach the
 * cloud, logout and account deletion, the upgrades, heart rate zones and privacy rows, and
 * picking, uploading and rotating a photo. open starts a screen from the activity in front and
 * lets Host settle. text resolves string resources so that taps match shown labels, and
 * cloudAccount reads the account back through Weblocker to compare it with what the app stored.
 */
package com.elvalio.app.activity.profile;

import static com.elvalio.app.activity.registration.RegistrationTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.ChangeEmailActivity;
import com.elvalio.app.activity.registration.LogoutActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.Profile;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * JUnit creates a new instance for each test, so each test signs up on a fresh Host.
     */
    private final Host host = new Host();

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Activity open(Class<? extends Activity> screen) {
        host.front().startActivity(new Intent(host.front(), screen));
        return host.settle();
    }

    /** The account as the cloud keeps it. */
    private JsonObject cloudAccount() throws Exception {
        ElvalioAccount.AccountRequest request = new ElvalioAccount.AccountRequest();
        request.setAccountData("dateFrom", "1970-01-01T00:00:00");
        // Returns the account object of the reply, which the tests read the email and the profile
        // fields from.
        return Weblocker.api().getAccount(request).execute().body().extract().getAsJsonObject("account");
    }

    @Test
    public void nameEditIsKeptAndReachesTheCloud() throws Exception {
        signUp(host, "profile@b.c");
        open(MyProfileActivity.class);
        host.tap(text(R.string.name_preference));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Ann Lee");
        host.tap(text(android.R.string.ok));
        assertEquals("Ann Lee", Profile.getInstance(host.front()).getName());
        host.back();
        // Reopening the profile and then waiting gives the edit time to reach the cloud before it
        // is read back.
        open(MyProfileActivity.class);
        host.waitMs(2000);
        assertEquals("Ann Lee", cloudAccount().getAsJsonObject("profile").get("name").getAsString());
        assertTrue(host.texts().contains("Ann Lee"));
    }

    @Test
    public void emailChangeUpdatesAccountAndCloud() throws Exception {
        signUp(host, "old@b.c");
        open(ChangeEmailActivity.class);
        host.type("registration_change_email_email_text", "not an email");
        ((ChangeEmailActivity) host.front()).updateClicked(null);
        assertTrue(host.texts().contains(text(R.string.an_email_is_required)));
        // OK dismisses the message so that the field can be typed again.
        host.tap(text(R.string.ok));
        host.type("registration_change_email_email_text", "new@b.c");
        ((ChangeEmailActivity) host.front()).updateClicked(null);
        // settle lets the update finish before the confirmation and the stored email are checked.
        host.settle();
        assertTrue(host.texts().contains(text(R.string.your_email_and_username_have_been_updated)));
        assertEquals("new@b.c", ElvalioAccount.getInstance(host.front()).getEmail());
        // The cloud holds the new email as well, not only the device account.
        assertEquals("new@b.c", cloudAccount().get("email").getAsString());
    }

    @Test
    public void logoutForgetsTheAccount() {
        signUp(host, "logout@b.c");
        open(LogoutActivity.class);
        host.tap(text(R.string.ok));
        assertTrue(host.texts().contains(text(R.string.you_have_been_logged_out)));
        assertFalse(ElvalioAccount.getInstance(host.front()).hasRegistered());
    }

    @Test
    public void deleteAccountClosesTheApp() throws Exception {
        signUp(host, "delete@b.c");
        open(MyProfileActivity.class);
        host.tap("Delete Account");
        host.tap("Delete");
        // Deleting brings up a notice that the app will close, and OK closes it.
        assertTrue(host.texts().contains("Close application."));
        host.tap(text(R.string.ok));
        // No activity is left to ask, so the account is read through the application context.
        assertFalse(ElvalioAccount.getInstance(RuntimeEnvironment.getApplication()).hasRegistered());
        // With the app closed, no activity is in front.
        assertEquals(null, host.front());
    }

    @Test
    public void upgradesZonesGateAndPoliciesAreReached() {
        signUp(host, "rows@b.c");
        open(MyProfileActivity.class);
        host.tap("My Upgrades");
        assertEquals(com.elvalio.app.activity.upgrades.MyUpgradesActivity.class, host.front().getClass());
        host.back();
        host.tap(text(R.string.my_heart_rate_zones));
        // The heart rate zones row opens an upgrade notice instead of a screen for this account.
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.elvalio.app.widgets.UpgradeInfoAlert);
        host.back();
        host.tap(text(R.string.privacy_policy));
        // The privacy row leaves the app, and its intent is the first one recorded in
        // host.outside.
        assertTrue(host.outside.get(0).getDataString().contains("elvalio.com/privacy-policy.html"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsUploadedAndRotated() throws Exception {
        signUp(host, "photo@b.c");
        open(MyProfileActivity.class);
        host.tap(text(R.string.picture));
        host.tap("my_add_photo");
        host.tap(text(R.string.choose_a_photo));
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 40 by 20 bitmap is encoded as PNG into the bytes that the picked URI will return.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver returns these bytes when the app opens the picked URI.
        shadowOf(host.front().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo.toByteArray()));
        // This result answers the picker intent recorded in host.outside, as if a photo had been
        // chosen.
        shadowOf(host.front()).receiveResult(host.outside.get(0), Activity.RESULT_OK, new Intent().setData(picked));
        host.waitMs(1000);
        String uploaded = Profile.getInstance(host.front()).getFirebaseImageFilename();
        // The uploaded file name kept in the profile must equal the image_filename the cloud
        // holds.
        assertEquals(cloudAccount().getAsJsonObject("profile").get("image_filename").getAsString(), uploaded);
        host.tap("my_rotate");
        host.waitMs(1000);
        String rotated = Profile.getInstance(host.front()).getFirebaseImageFilename();
        // Rotating uploads a new file, so the name changes and the cloud takes the new name.
        assertNotEquals(uploaded, rotated);
        assertEquals(cloudAccount().getAsJsonObject("profile").get("image_filename").getAsString(), rotated);
    }

    /** A picked file that is no image is not uploaded, and the photo screen stays. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedFileThatIsNoImageIsNotUploaded() {
        signUp(host, "notphoto@b.c");
        open(MyProfileActivity.class);
        host.tap(text(R.string.picture));
        host.tap("my_add_photo");
        host.tap(text(R.string.choose_a_photo));
        Uri picked = Uri.parse("content://media/external/file/8");
        // The bytes are plain text, so decoding them as an image cannot succeed.
        shadowOf(host.front().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("notes".getBytes()));
        shadowOf(host.front()).receiveResult(host.outside.get(0), Activity.RESULT_OK, new Intent().setData(picked));
        host.waitMs(1000);
        assertEquals(SelectPhotoActivity.class, host.front().getClass());
        assertEquals(null, Profile.getInstance(host.front()).getFirebaseImageFilename());
    }
}
