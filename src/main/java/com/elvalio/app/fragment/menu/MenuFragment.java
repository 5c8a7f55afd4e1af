/*
 * Builds the app's side menu screen. onViewCreated wires each menu row to a click handler, and
 * keeps the root view plus the health label and icon in fields. The shared handleMenuItemClick
 * maps the clicked row's id either to a native activity Intent or to a web page URL opened in
 * WebViewActivity. onResume reads the stored root view to refresh the profile header (name and a
 * circular picture loaded by Picasso) and the membership area (trial text and upgrade icon), so it
 * depends on onViewCreated having run first. The profile row, picture and name use their own
 * listener, which opens the profile screen.
 */
package com.elvalio.app.fragment.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.daily_activities.DailyActivity;
import com.elvalio.app.activity.goal.MyGoalsActivity;
import com.elvalio.app.activity.groups.GroupsListActivity;
import com.elvalio.app.activity.health.HealthVitalsActivity;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.profile.MyProfileActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.settings.GettingStartedInfoHelpActivity;
import com.elvalio.app.activity.settings.SettingsPrefsActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.summary.ResultsActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.util.CircleTransform;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.partners.SharePartners;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.StringUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * Serves as the click listener for most menu rows, so one onClick entry point routes every row
 * through handleMenuItemClick.
 */
public class MenuFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "MenuFragment";

    /**
     * Root view saved in onViewCreated; setupMenuProfile and updateMenuUpgrades look up their
     * child views from it on each resume.
     */
    private View view;
    private TextView tvHealthVitals;
    private ImageView ivHealthVitals;

    /**
     * Shared by the profile row, the profile picture and the profile name, so tapping any of the
     * three opens MyProfileActivity.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.i(TAG, "profile area tapped");
            Intent intent = new Intent(getContext(), MyProfileActivity.class);
            startActivity(intent);
        }
    };

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for onResume, which has no view parameter of its own.
        this.view = view;

        // Cached because updateMenuUpgrades resets this label and icon on every resume.
        tvHealthVitals = (TextView) view.findViewById(R.id.tv_menu_health_vitals);
        ivHealthVitals = (ImageView) view.findViewById(R.id.iv_health_vitals);

        view.findViewById(R.id.menu_inbox).setOnClickListener(this);
        view.findViewById(R.id.menu_upgrade).setOnClickListener(this);
        // The profile row gets the dedicated listener because handleMenuItemClick has no case for
        // menu_profile and would do nothing for it.
        view.findViewById(R.id.menu_profile).setOnClickListener(profileClickListener);
        view.findViewById(R.id.menu_daily_activity).setOnClickListener(this);
        view.findViewById(R.id.menu_calendar).setOnClickListener(this);

        view.findViewById(R.id.menu_goals).setOnClickListener(this);
        view.findViewById(R.id.menu_health).setOnClickListener(this);
        view.findViewById(R.id.menu_teams).setOnClickListener(this);
        view.findViewById(R.id.menu_partners).setOnClickListener(this);
        view.findViewById(R.id.menu_sync).setOnClickListener(this);
        view.findViewById(R.id.menu_support).setOnClickListener(this);
        view.findViewById(R.id.menu_friends).setOnClickListener(this);
        view.findViewById(R.id.menu_sensors).setOnClickListener(this);
        view.findViewById(R.id.menu_activity_list).setOnClickListener(this);

        view.findViewById(R.id.menu_settings).setOnClickListener(this);

        // In this build the teams row shows a "groups" label, but a tap still opens
        // GroupsListActivity through the menu_teams case.
        if (AppBuild.isBeColoradoBuild()) {
            TextView teamText = (TextView) view.findViewById(R.id.tv_menu_teams);
            teamText.setText(R.string.groups);
        }

    }

    /**
     * Runs on every resume, so the header picks up profile changes made in other screens. In the
     * iSpin build it also picks a white or black brand logo to match the theme and hides the teams
     * row.
     */
    private void setupMenuProfile(View view){
        ImageView brandImageView = (ImageView) view.findViewById(R.id.main_activity_menu_brand_image);
        if (AppBuild.isISpinBuild()) {
            if (FDTheme.isDarkTheme()) {
                brandImageView.setImageResource(R.drawable.spinning_logo_white);
            } else {
                brandImageView.setImageResource(R.drawable.spinning_logo_black);
            }
            brandImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((LinearLayout) view.findViewById(R.id.menu_teams)).setVisibility(View.GONE);
        }
        final ImageView profileImageView = (ImageView) view.findViewById(R.id.main_activity_menu_profile_picture);
        profileImageView.setOnClickListener(profileClickListener);
        final TextView profileNameView = (TextView) view.findViewById(R.id.main_activity_menu_profile_name);
        profileNameView.setOnClickListener(profileClickListener);

        // Name and picture are filled in only for a registered account; otherwise the layout's own
        // defaults stay.
        if (ElvalioAccount.getInstance(getActivity()).hasRegistered()){
            // An empty or missing name leaves the current text in place instead of blanking it.
            if (!StringUtil.isStringEmpty(Profile.getInstance(getActivity()).getName())){
                profileNameView.setText(Profile.getInstance().getName());
            }
            final String profileImageUrl = Profile.getProfileImageUrl();

            CircleTransform transform = new CircleTransform();
            // Picasso loads and crops the image asynchronously, so the header can show briefly
            // without the picture. On failure the image is cleared with resource 0, which sets no
            // drawable.
            Picasso.get()
                    .load(profileImageUrl)
                    .transform(transform)
                    .into(profileImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            // Set image resource to empty
                            profileImageView.setImageResource(0);
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both refreshes run here rather than once at creation so that returning from the profile
        // or upgrade screens shows current data.
        setupMenuProfile(view);
        updateMenuUpgrades();
    }

    /**
     *
     * @param view clicked view
     */
    void handleMenuItemClick(View view){

        // Stays null for the web page rows and for any unmatched id; the check after the switch
        // then skips startActivity.
        Intent intent = null;
        switch (view.getId()){
            case R.id.menu_activity_list:{
                intent = new Intent(getContext(), ResultsActivity.class);
                break;
            }
            case R.id.menu_calendar:{
                // The web rows build their URL the same way: the configured base with the path,
                // then "?", then "device_id=<id>" only when registered, then the embed parameters.
                // An unregistered user gets the path plus "?" followed directly by the embed
                // parameters.
                String path = "calendar";
                String url = DeviceConfig.getInstance(getContext()).getURLStringWithPath(path) + "?";
                if (ElvalioAccount.getInstance(getContext()).hasRegistered()){
                    url += "device_id=" +
                            ElvalioAccount.getInstance(getContext()).getDeviceId();
                }
                url += DeviceConfig.getInstance(getContext()).getEmbedParamsAsString();

                // Calendar uses launchCalendar, while the other web rows use launch.
                WebViewActivity.launchCalendar(getActivity(), getString(R.string.calendar), url);
                // Returning here ends the method, which has the same effect as leaving intent
                // null.
                return;
            }
            case R.id.menu_friends:{
                String path = "member";
                String url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath(path) + "?";
                if (ElvalioAccount.getInstance(getActivity()).hasRegistered()){
                    url += "device_id=" +
                            ElvalioAccount.getInstance(getActivity()).getDeviceId();
                }
                url += DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();

                // break leaves intent null, so only the web view is started.
                WebViewActivity.launch(getActivity(), "Friends", url);
                break;
            }
            case R.id.menu_goals:{
                intent = new Intent(getActivity(), MyGoalsActivity.class);
                break;
            }
            case R.id.menu_daily_activity:{
                // only partner daily activity if Google Fit is not linked and at least one partner is connected
                if (!GoogleFitClient.getInstance().isGoogleFitPartnerLinked()
                        && SharePartners.getInstance(getContext()).linkedPartners().size() > 0){
                    // The web daily activity page is used only when all three conditions hold:
                    // Google Fit is not linked, at least one partner is linked, and simulation
                    // mode is off. The break below then skips the native screen. In every other
                    // case control falls through to DailyActivity.
                    if (!DeviceConfig.getInstance(getActivity()).isSimulationMode()){
                        String path = "dailyactivity";
                        String url = DeviceConfig.getInstance(getContext()).getURLStringWithPath(path) + "?";
                        if (ElvalioAccount.getInstance(getContext()).hasRegistered()) {
                            url += "device_id=" +
                                    ElvalioAccount.getInstance(getContext()).getDeviceId();
                        }
                        url += DeviceConfig.getInstance(getContext()).getEmbedParamsAsString();

                        WebViewActivity.launch(getActivity(), getString(R.string.daily_activity), url);
                        break;
                    }
                }

                intent = new Intent(getActivity(), DailyActivity.class);

                // The carousel background is passed only when the host is MainActivity and it has
                // an activity selector. Otherwise DailyActivity gets no image extra. For example,
                // a carousel photo name of "run.jpg" gives "Carousel/run.jpg".
                if (getActivity() instanceof MainActivity){
                    if (((MainActivity)getActivity()).getActivitySelector() != null) {
                        final String WORKOUT_CAROUSEL_PATH = "Carousel/%s";
                        String defaultCarouselFileName = String.format(
                                WORKOUT_CAROUSEL_PATH,
                                ((MainActivity) getActivity()).getActivitySelector().getSelection().getWorkoutTypeDef().getCarouselPhotoName());

                        intent.putExtra("background_image_path", defaultCarouselFileName);
                    }
                }
                break;
            }
            case R.id.menu_health:{
                intent = new Intent(getContext(), HealthVitalsActivity.class);
                break;
            }
            case R.id.menu_inbox:{
                String path = "inbox";
                String url = DeviceConfig.getInstance(getContext()).getURLStringWithPath(path) + "?";
                if (ElvalioAccount.getInstance(getContext()).hasRegistered()){
                    url += "device_id=" +
                            ElvalioAccount.getInstance(getContext()).getDeviceId();
                }
                url += DeviceConfig.getInstance(getContext()).getEmbedParamsAsString();

                WebViewActivity.launch(getActivity(), getString(R.string.messages), url);
                return;
            }
            case R.id.menu_partners:{
                intent = new Intent(getContext(), HealthPartnersActivity.class);
                break;
            }
            case R.id.menu_sensors:{
                intent = new Intent(getContext(), MySensorsActivity.class);
                break;
            }
            case R.id.menu_settings:{
                intent = new Intent(getContext(), SettingsPrefsActivity.class);
                break;
            }
            case R.id.menu_support:{
                intent = new Intent(getContext(), GettingStartedInfoHelpActivity.class);
                break;
            }
            case R.id.menu_sync:{
                intent = new Intent(getContext(), MyDataSync.class);
                break;
            }
            case R.id.menu_teams:{
                intent = new Intent(getContext(), GroupsListActivity.class);
                break;
            }
            case R.id.menu_upgrade:{
                intent = new Intent(getContext(), MyUpgradesActivity.class);
                break;
            }
        }
        // Each row that set an intent starts its activity here.
        if (intent != null){
            startActivity(intent);
        }
    }

    /**
     * Resets the health label, the health icon and the membership text to their defaults on each
     * call, then replaces the text only if a free trial is active. This way stale trial text does
     * not remain after a trial ends.
     */
    private void updateMenuUpgrades() {

        tvHealthVitals.setText(getString(R.string.health));
        ivHealthVitals.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.health_icon));

        final ImageView upgradeImageView = (ImageView) this.view.findViewById(R.id.main_activity_menu_upgrade_image);
        final TextView freeTrialTextView = (TextView) this.view.findViewById(R.id.main_activity_menu_free_trial_text);
        freeTrialTextView.setText(getString(R.string.memberships));

        // update trial text, if trial active
        if (MembershipAccess.isFreeTrialActive(getActivity())){
            int daysTillExpired = MembershipAccess.getFreeTrialRemainingDays(getActivity());
            // Picks singular or plural from the count. For example, 1 gives "Trial: 1 day left"
            // and 3 gives "Trial: 3 days left". Locale.US keeps the digits in ASCII whatever the
            // device locale.
            freeTrialTextView.setText(String.format(Locale.US, "Trial: %d %s left", daysTillExpired, daysTillExpired == 1 ? "day" : "days"));
        }

        // update upgrade image
        int upgradeImgResId = MembershipAccess.getUpgradeImageResource(getActivity());
        // A return value of 0 is treated as no image, so the star drawable is shown as a fallback.
        if (upgradeImgResId == 0)
            upgradeImgResId = R.drawable.upgrade_star_member;

        upgradeImageView.setImageResource(upgradeImgResId);
    }

    /**
     * Handles every row registered with this fragment as its listener; the profile taps use
     * profileClickListener instead.
     */
    @Override
    public void onClick(View view) {
        handleMenuItemClick(view);
    }

}
