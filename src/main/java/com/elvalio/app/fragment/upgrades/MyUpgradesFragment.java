/*
 * Builds the membership upgrade screen: it shows the user's current membership, offers yearly and
 * monthly plan buttons with store prices, and shows promotional banners read from remote config.
 * onViewCreated sets up views and click handlers once, while each onResume creates the billing
 * manager if needed and refreshes membership status, whose completion redraws the membership
 * summary and plan cards. A purchase button records currentPrivilegeId, then either starts the
 * billing flow or, in testing mode or when subscriptions are not reported as supported, calls
 * onPurchaseComplete directly. onPurchaseComplete saves the subscription to the server for
 * registered accounts and refreshes again, so on success the screen redraws from MembershipAccess.
 * Billing callbacks fill in prices and the support flag that the purchase handlers read.
 */
package com.elvalio.app.fragment.upgrades;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.view.ExpandableLayout;
import com.elvalio.billing.BillingManager;
import com.elvalio.billing.BillingUpdatesListener;
import com.elvalio.billing.v3.Inventory;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.commerce.PurchasingRequest;
import com.elvalio.kit.commerce.PurchasingStatus;
import com.elvalio.kit.commerce.RemoveSubscription;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own billing listener, so inventory prices, setup results and purchase
 * outcomes arrive as methods on this class and act on its views directly.
 */
public class MyUpgradesFragment extends Fragment implements BillingUpdatesListener {

    /**
     * Root view handed to onViewCreated; every findViewById call in this class goes through it, so
     * it must be set before initViews runs and before any billing callback touches the layout.
     */
    private View view;
    private static final String TAG = "MyUpgradesActivity";
    /**
     * Created lazily in onResume and released in onDestroy; it stays null until the first
     * onResume, and the purchase handlers dereference it, so they rely on onResume having run
     * first.
     */
    private BillingManager billingManager;

    List<Purchase> purchaseList = new ArrayList<>();
    private LinearLayout rootLayout;
    private ProgressDialog progressDialog;

    /**
     * Privilege id of the last purchase button pressed; the go*Clicked methods set it before
     * starting a purchase, and onPurchaseComplete later sends it to the server with the token, so
     * an asynchronous purchase result is tied to whichever button was tapped most recently.
     */
    private int currentPrivilegeId;
    /**
     * Stays false until the billing manager reports support through subscriptionSupported; while
     * false, every purchase handler skips the billing flow and calls onPurchaseComplete directly.
     */
    private boolean areSubscriptionsSupportedOnThisDevice;
    /**
     * Set to true once billing setup completes.
     */
    private boolean areUpgradesSupportedOnThisDevice;

    /**
     * Collapsible feature table toggled by toggleFeatureTableContent; its expanded state decides
     * which arrow the toggle label shows.
     */
    private ExpandableLayout expandableUpgradeFeaturesTableView;

    //promotional banners
    LinearLayout headerPromoBanner;
    /**
     * The banner layouts start as laid out in XML; loadPromotionalBanners only makes them visible
     * and fills their text, it never hides them again.
     */
    TextView headerPromoText;
    LinearLayout starPromoBanner;
    TextView starPromoText;
    LinearLayout starDetailBanner;
    TextView starDetailText;
    LinearLayout starSpinningPromoBanner;
    TextView starSpinningPromoText;

    /**
     * Created in basicSetup, which runs from onViewCreated, so it exists before onResume calls
     * refreshPurchasingStatus.
     */
    PurchasingStatus purchasingStatus;


    // ------------------------------------------------------------------
    //     --------------------- lifecycle callbacks ------------------
    // ------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Starts activity tracking under the class's simple name; onDestroy finishes tracking
        // under the same name, so both calls must keep using the same key.
        super.onCreate(savedInstanceState);
        AppAnalyticsManager.getInstance(getActivity()).startTrackingActivity(getClass().getSimpleName());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would give the view a parent before the fragment manager
        // tries to add it.
        return inflater.inflate(R.layout.my_upgrades_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored before initViews because every setup helper looks up children through this field
        // rather than through a parameter.
        this.view = view;
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume but only builds a manager the first time; later resumes reuse it
        // until onDestroy.
        initPlayBilling();

        // page tagging
        AppAnalyticsManager.getInstance().trackPageView("/myUpgradesActivity");
        // Refreshing on each resume picks up membership changes made while the screen was hidden,
        // such as in the detail activity opened by the restore button; the views redraw when the
        // refresh completes.
        refreshPurchasingStatus(); //refresh every time upon load
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Null when the fragment is destroyed without ever reaching onResume.
        if (billingManager != null) {
            billingManager.destroy();
        }

        // Pairs with startTrackingActivity in onCreate under the same key.
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------
    //            ----------------   view handling  -------------------
    // ---------------------------------------------------------------------------

    void initViews() {

        // basicSetup must run first: it creates purchasingStatus and finds
        // expandableUpgradeFeaturesTableView, which the click handlers and later refreshes rely
        // on.
        basicSetup();
        handleClickEvents();
    }

    /**
     * Redraws the membership summary and the plan cards from the current MembershipAccess answers;
     * called after a status refresh completes.
     */
    void refreshSubscriptionViews() {
        setCurrentMembershipStatus();
        setupSubscriptionViews();
    }

    /**
     * Runs only from onViewCreated, so a recreated view repeats the whole setup, including banner
     * loading and image decoding.
     */
    void basicSetup() {

        purchasingStatus = new PurchasingStatus();
        // init needs a context, hence requireContext, which throws if the fragment is not
        // attached.
        purchasingStatus.init(requireContext());

        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the back button cannot dismiss it while it is shown.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.please_wait_));

        AppAnalyticsManager.getInstance(getContext()).startTrackingActivity(MyUpgradesFragment.this.getClass().getSimpleName());

        rootLayout = (LinearLayout) view.findViewById(R.id.my_upgrades_root_layout);

        //assign promotion banners
        headerPromoBanner = (LinearLayout) view.findViewById(R.id.my_upgrades_activity_header_promo_banner);
        headerPromoText = (TextView) view.findViewById(R.id.my_upgrades_activity_header_promo_text);
        starPromoBanner = (LinearLayout) view.findViewById(R.id.my_upgrades_activity_star_yearly_promo_banner);
        starPromoText = (TextView) view.findViewById(R.id.my_upgrades_activity_star_yearly_promo_text);
        starDetailBanner = (LinearLayout) view.findViewById(R.id.my_upgrades_activity_star_yearly_detail_banner);
        starDetailText = (TextView) view.findViewById(R.id.my_upgrades_activity_star_yearly_detail_text);
        starSpinningPromoBanner = (LinearLayout) view.findViewById(R.id.my_upgrades_activity_spinning_star_yearly_promo_banner);
        starSpinningPromoText = (TextView) view.findViewById(R.id.my_upgrades_activity_spinning_star_yearly_promo_text);

        //check brand and hide features table row
        TableRow trFeatureTable = (TableRow) view.findViewById(R.id.table_row_youtube);
        // The youtube feature row shows only when both the build check and the star trainer flag
        // pass; any other combination removes it from the layout with GONE.
        if ((AppBuild.isICardioBuild()) && MembershipAccess.isStarTrainerEnabled(requireContext())) {
            trFeatureTable.setVisibility(View.VISIBLE);
        } else {
            trFeatureTable.setVisibility(View.GONE);
        }

        // Runs before loadPromotionalBanners, so the spinning layouts are already visible when the
        // banner code fills the spinning promo views.
        if (AppBuild.isISpinBuild()) {
            setupViewsForSpinning();
        }

        // Banner visibility is decided from MembershipAccess at view creation and not redone on
        // resume, so banners reflect the membership state from when the view was built.
        loadPromotionalBanners();

        // The format only joins folder and file name, giving "Carousel/ActivityImage_Bike.jpg".
        String marketingBackgroundAssetPath = String.format("Carousel/%s", "ActivityImage_Bike.jpg");
        Bitmap marketingBackImageBitmap = null;
        InputStream inputStream = null;

        try {
            inputStream = ElvalioApplication.get().getAssets().open(marketingBackgroundAssetPath);
            // decodeStream returns null when the data cannot be decoded, in which case the image
            // views below receive a null bitmap and show nothing.
            marketingBackImageBitmap = BitmapFactory.decodeStream(inputStream); //actually open the file
            ImageView ivMarketingBackground = ((ImageView) view.findViewById(R.id.my_upgrades_activity_star_yearly_background));
            // One bitmap is decoded once and shared by all four background image views rather than
            // decoded per view.
            ivMarketingBackground.setImageBitmap(marketingBackImageBitmap);

            ImageView ivMarketingStarBackground =  ((ImageView) view.findViewById(R.id.my_upgrades_activity_star_background_header));
            ivMarketingStarBackground.setImageBitmap(marketingBackImageBitmap);

            ImageView ivMarketingMonthlyBackground =  ((ImageView) view.findViewById(R.id.my_upgrades_star_monthly_background));
            ivMarketingMonthlyBackground.setImageBitmap(marketingBackImageBitmap);

            ImageView ivProPlusBackground =  ((ImageView) view.findViewById(R.id.my_upgrades_pro_plus_background_header));
            ivProPlusBackground.setImageBitmap(marketingBackImageBitmap);

        } catch (IOException e) {
            // A missing asset lands here, leaving all four image views with their XML content; the
            // screen continues without the background.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether decoding succeeded or threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // In the dark theme the four backgrounds are drawn at 60 percent opacity; the alpha is set
        // on the views, so it applies to whatever bitmap they hold.
        if (FDTheme.isDarkTheme()) {
            view.findViewById(R.id.my_upgrades_activity_star_yearly_background).setAlpha(.6f);
            view.findViewById(R.id.my_upgrades_activity_star_background_header).setAlpha(.6f);
            view.findViewById(R.id.my_upgrades_star_monthly_background).setAlpha(.6f);
            view.findViewById(R.id.my_upgrades_pro_plus_background_header).setAlpha(.6f);
        }

        // Must be assigned before the toggle click handler can fire; handleClickEvents attaches
        // that handler right after this method returns.
        expandableUpgradeFeaturesTableView = view.findViewById(R.id.table_feature_toggle_expandable_view);

    }


    private void handleClickEvents() {

        // Tapping the label expands or collapses the table below it; toggleFeatureTableContent
        // also swaps the arrow drawable on this label.
        view.findViewById(R.id.table_feature_toggle_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFeatureTableContent();
            }
        });

        // Opens the memberships page in an external browser; registered accounts get the embed
        // parameters appended to the URL, unregistered users get the bare URL.
        view.findViewById(R.id.my_upgrade_more).setOnClickListener(v -> {
            String featuresUrl = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("promos?link=memberships");
            if (ElvalioAccount.getInstance(getActivity()).hasRegistered()) {
                featuresUrl = featuresUrl + DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(featuresUrl));
            startActivity(browserIntent);
        });

        // Opens MyUpgradeDetailActivity; when the user comes back, onResume refreshes status and
        // redraws the cards.
        view.findViewById(R.id.my_upgrade_restore_purchases).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), MyUpgradeDetailActivity.class));
        });

        // Asks for confirmation before ending a free trial; the removal only happens from the
        // dialog's confirm button.
        view.findViewById(R.id.my_upgrades_end_trial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTrialAlert();
            }
        });

        // The yearly and monthly buttons of the standard layout and of the spinning layout share
        // handlers, so both layouts set the same privilege ids and buy the same products.
        view.findViewById(R.id.my_upgrades_activity_join_star_yearly_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goStarClicked(view);
            }
        });

        view.findViewById(R.id.my_upgrades_activity_join_star_monthly_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goStarMonthlyClicked(view);
            }
        });

        view.findViewById(R.id.my_upgrades_activity_join_spinning_star_yearly_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goStarClicked(view);
            }
        });

        view.findViewById(R.id.my_upgrades_activity_join_spinning_star_monthly_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goStarMonthlyClicked(view);
            }
        });

    }

    // ------------------------------------------------------------------------------------
    //            --------------   plus / plus+ handling  ---------------------
    // ------------------------------------------------------------------------------------

    // Pro Plus purchase
    public void goProPlusClicked(View view) {
        // With an active free trial this first shows a notice dialog whose button ends the trial
        // while it is still active and only buys if the trial has already ended by the time the
        // button is pressed; without a trial it goes straight to the purchase path.
        DebugLog.i(TAG, "goProPlusClicked()");

        // track the product selection
        currentPrivilegeId = 10010;
        // Resolved here for the direct path; the dialog branch looks the sku up again from
        // currentPrivilegeId when its button is pressed, so a different purchase button pressed
        // meanwhile changes which product that branch buys.
        String sku = BillingManager.getPrivilegeProductId(currentPrivilegeId);

        // Page names embed the app name, e.g. an app name "X" gives
        // "/Upgrade_X_Pro_Plus_Start.html".
        String pageString = String.format("/Upgrade_%s_Pro_Plus_Start.html", AppBuild.getAppName());
        AppAnalyticsManager.getInstance().trackPageView(pageString);

        if (MembershipAccess.isFreeTrialActive(requireContext())) {
            // Title and body pick membership names by build; %d receives the remaining trial days,
            // so 5 days left reads "There are still 5 days remaining".
            AlertUtil.show(
                    getContext(),
                    String.format(Locale.US, "%s Membership Notice", (AppBuild.isISpinBuild()) ? "SpinPower Connect" : "Star"),
                    String.format(Locale.US, "Thank you for choosing our %s membership. There are still %d days remaining on your free trial for Star support as well. Welcome! Enjoy!", (AppBuild.isISpinBuild()) ? "Spinning Connect" : "Pro Plus", MembershipAccess.getFreeTrialRemainingDays(requireContext())),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            //end trial
                            if (MembershipAccess.isFreeTrialActive(requireContext())) {
                                // The trial is checked again at tap time, since the dialog may
                                // stay open while status changes; the current membership level
                                // string is sent as the module id to remove.
                                String freeTrialModuleId = MembershipAccess.getCurrentUserMembershipLevel(requireContext());
                                if (freeTrialModuleId != null) {
                                    // true marks this removal as coming from the purchase dialog;
                                    // on success the status refresh redraws the screen.
                                    removeSpecificSubscriptionByModuleId(freeTrialModuleId, true);
                                }
                            } else {//normal buy
                                String sku = BillingManager.getPrivilegeProductId(currentPrivilegeId);

                                // Testing mode, or a device not yet reported to support
                                // subscriptions, completes the purchase locally with a fixed token
                                // and order id "-1", going straight to analytics and the server
                                // save.
                                if (DeviceConfig.getInstance(getActivity()).isTestingMode() || !areSubscriptionsSupportedOnThisDevice) {
                                    onPurchaseComplete(sku, "plushr-fakegoogleplaytoken", "-1");
                                } else {
                                    // A premium member outside a trial fails this test, and the
                                    // click ends here without starting a flow.
                                    if ((!MembershipAccess.isPremiumMember(requireContext())) || (MembershipAccess.isFreeTrialActive(requireContext()))) {
                                        // Sku details come from the shared Inventory filled by the
                                        // billing query and are handed to the billing manager as
                                        // returned.
                                        SkuDetails skuDetail = Inventory.getInstance().getSkuDetail(sku);
                                        billingManager.initiatePurchaseFlow(getActivity(), skuDetail);
                                    }
                                }
                            }
                        }
                    }
            );


        } else {
            // Same purchase path as the dialog branch, run immediately when no trial is active.
            if (DeviceConfig.getInstance(getActivity()).isTestingMode() || !areSubscriptionsSupportedOnThisDevice) {
                onPurchaseComplete(sku, "plushr-fakegoogleplaytoken", "-1");
            } else {
                if ((!MembershipAccess.isPremiumMember(requireContext())) || (MembershipAccess.isFreeTrialActive(requireContext()))) {
                    SkuDetails skuDetail = Inventory.getInstance().getSkuDetail(sku);
                    billingManager.initiatePurchaseFlow(getActivity(), skuDetail);
                }
            }
        }
    }


    // ------------------------------------------------------------------------------------
    //            --------------   star handling  ---------------------
    // ------------------------------------------------------------------------------------

    public void goStarClicked(View view) {
        // Starts the yearly star purchase; the same handler serves the spinning yearly button.
        DebugLog.i(TAG, "goStarClicked()");

        // track the product selection
        currentPrivilegeId = 10011;
        // Looked up from the privilege id set just above.
        String sku = BillingManager.getPrivilegeProductId(currentPrivilegeId);

        // analytics
        String pageString = String.format("/Upgrade_%s_Star_Upgrade_Start.html", AppBuild.getAppName());
        AppAnalyticsManager.getInstance().trackPageView(pageString);

        // Same local-completion shortcut as in goProPlusClicked when testing or when subscription
        // support has not been reported.
        if (DeviceConfig.getInstance(getActivity()).isTestingMode() || !areSubscriptionsSupportedOnThisDevice) {
            onPurchaseComplete(sku, "plushr-fakegoogleplaytoken", "-1");
        } else {
            // Members who already have star access outside a trial start no flow; trial users pass
            // the test and can buy.
            if ((!MembershipAccess.isStarEnabled(requireContext())) || (MembershipAccess.isFreeTrialActive(requireContext()))) {
                SkuDetails skuDetail = Inventory.getInstance().getSkuDetail(sku);
                billingManager.initiatePurchaseFlow(getActivity(), skuDetail);
            }
        }
    }


    public void goStarMonthlyClicked(View view) {
        // Monthly counterpart of goStarClicked, differing only in privilege id and page name.
        DebugLog.i(TAG, "goStarMonthlyClicked()");

        // track the product selection
        currentPrivilegeId = 10013;
        String sku = BillingManager.getPrivilegeProductId(currentPrivilegeId);

        // analytics
        String pageString = String.format("/Upgrade_%s_Star_Monthly_Upgrade_Start.html", AppBuild.getAppName());
        AppAnalyticsManager.getInstance().trackPageView(pageString);

        if (DeviceConfig.getInstance(getActivity()).isTestingMode() || !areSubscriptionsSupportedOnThisDevice) {
            onPurchaseComplete(sku, "plushr-fakegoogleplaytoken","-1");
        } else {
            if ((!MembershipAccess.isStarEnabled(requireContext())) || (MembershipAccess.isFreeTrialActive(requireContext()))) {
                SkuDetails skuDetail = Inventory.getInstance().getSkuDetail(sku);
                billingManager.initiatePurchaseFlow(requireActivity(), skuDetail);
            }
        }
    }


    /**
     * Confirm removes the trial subscription on the server; cancel only dismisses the dialog.
     */
    private void showEndTrialAlert() {
        AlertUtil.showWithCancel(
                getContext(),
                getString(R.string.thank_you),
                getString(R.string.end_trial_message),
                getString(R.string.end_trial),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //end trial
                        if (MembershipAccess.isFreeTrialActive(requireContext())) {
                            // Checked again at tap time, so if the trial has ended meanwhile the
                            // confirm button does nothing; the membership level string doubles as
                            // the module id sent to the server.
                            String freeTrialModuleId = MembershipAccess.getCurrentUserMembershipLevel(requireContext());
                            if (freeTrialModuleId != null) {
                                // false: this removal comes from the end-trial button, not from
                                // the purchase dialog.
                                removeSpecificSubscriptionByModuleId(freeTrialModuleId, false);
                            }
                        }
                    }
                },
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }


    /**
     * Asks the server to drop the subscription for one module id through an asynchronous call; a
     * successful HTTP response triggers a status refresh so the screen redraws, while HTTP errors
     * and network failures are only logged and leave the screen as it was.
     */
    private void removeSpecificSubscriptionByModuleId(String moduleId, boolean fromPurchaseFlow) {

        RemoveSubscription.RemoveSubscriptionByModuleRequest request = new RemoveSubscription.RemoveSubscriptionByModuleRequest(moduleId);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they can touch views.
        Weblocker.api().removeSpecificSubscriptionBtModuleId(request).enqueue(new Callback<WeblockerResponse<RemoveSubscription>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<RemoveSubscription>> call, Response<WeblockerResponse<RemoveSubscription>> response) {
                // isSuccessful means an HTTP 2xx status; the body is not examined, so the
                // following refresh is what shows whether the removal took effect.
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "remove subscription succeeded: response " + response);
                    refreshPurchasingStatus();

                } else {
                    DebugLog.e(TAG, "removeSpecificSubscriptionByModuleId: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<RemoveSubscription>> call, Throwable t) {
                // Reached for transport failures such as no connection, not for HTTP error codes.
                DebugLog.e(TAG, "removeSpecificSubscriptionByModuleId: onFailure: " + call);
            }
        });
    }

    // ------------------------------------------------------------------------------------
    //             ----------------  membership/Purchasstatus handling  -----------
    // ------------------------------------------------------------------------------------


    void refreshPurchasingStatus() {
        // The progress indicator is dismissed in both the error and completion callbacks, so each
        // refresh that returns clears it.
        AlertUtil.showProgress(requireActivity(), "", getString(R.string.please_wait_));
        // The handler receives the response but redraws from MembershipAccess instead of reading
        // it.
        purchasingStatus.refresh(new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
            @Override
            public void onError(@Nullable String message) {
                AlertUtil.dismissProgress();
                // The toast uses the application context, so it can show even if the fragment has
                // detached meanwhile.
                Toast.makeText(ElvalioApplication.get(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompletion(@Nullable PurchasingRequest.Response response) {
                AlertUtil.dismissProgress();
                // Views are redrawn only on success; on error they keep their previous state.
                refreshSubscriptionViews();
            }
        });

    }

    //iSpin build only:
    private void setupViewsForSpinning() {

        // The value 40 is converted from density-independent units to pixels by DensityTool before
        // becoming the top and bottom margins of the spinning monthly card.
        LinearLayout.LayoutParams lpSiLayout = (LinearLayout.LayoutParams) view.findViewById(R.id.my_upgrades_spinning_star_monthly_layout).getLayoutParams();
        lpSiLayout.topMargin = DensityTool.adjustToDensity(requireActivity(), 40f);
        lpSiLayout.bottomMargin = DensityTool.adjustToDensity(getActivity(), 40f);
        // The spinning connect label is hidden; the monthly description is given text but stays
        // hidden, and the yearly description gets two lines through the line break embedded in its
        // string.
        view.findViewById(R.id.my_upgrades_activity_spinning_connect_label).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.my_upgrades_activity_spinning_start_monthly_description_text)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.my_upgrades_activity_spinning_start_monthly_description_text)).setText("Heart rate, cadence, and much more");
        view.findViewById(R.id.my_upgrades_activity_spinning_start_monthly_description_text).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        view.findViewById(R.id.my_upgrades_activity_spinpower_connect_label).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.my_upgrades_activity_spinning_star_yearly_description_text)).setText("Add Power to your Spinning Connect \nHeart rate, cadence, and much more");
        view.findViewById(R.id.my_upgrades_activity_spinning_star_yearly_description_text).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        //make visible
        view.findViewById(R.id.my_upgrades_spinning_star_monthly_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.my_upgrades_go_spinning_star_yearly_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llExistingPurchase).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llUpgradeHeader).setVisibility(View.VISIBLE);

        //hide
        view.findViewById(R.id.upgrade_table_header).setVisibility(View.GONE);
        view.findViewById(R.id.table_feature_toggle_view).setVisibility(View.GONE);
        view.findViewById(R.id.tlUpgradeFeatures).setVisibility(View.GONE);
        view.findViewById(R.id.my_upgrades_go_star_yearly_layout).setVisibility(View.GONE);
        view.findViewById(R.id.my_upgrades_go_star_layout_header).setVisibility(View.GONE);
        view.findViewById(R.id.my_upgrades_star_monthly_layout).setVisibility(View.GONE);
        view.findViewById(R.id.my_upgrade_footer).setVisibility(View.GONE);
        // The more and restore links are hidden as well, so these builds reach neither the browser
        // page nor the detail activity from this screen.
        view.findViewById(R.id.my_upgrade_more).setVisibility(View.GONE);
        view.findViewById(R.id.my_upgrade_restore_purchases).setVisibility(View.GONE);

    }


    /**
     * Picks one of four states for the existing-purchase section: hidden when all privileges are
     * enabled, a detailed card when a membership level is known, a complimentary card for one
     * build, or hidden otherwise. A known level that matches none of the trial, star or premium
     * checks changes nothing, leaving the section as it was.
     */
    private void setCurrentMembershipStatus(){
        TextView tvCurrentMembership = (TextView) view.findViewById(R.id.tv_current_membership);
        TextView tvPurchaseDate = (TextView) view.findViewById(R.id.my_upgrades_pro_legacy_purchase_date);
        ImageView ivCurrentMembership = (ImageView) view.findViewById(R.id.iv_current_membership);
        TextView tvEndTrial = (TextView) view.findViewById(R.id.my_upgrades_end_trial);

        // live membership data
        Date membershipPurchaseDate = MembershipAccess.getCurrentMembershipPurchaseDate(requireContext());
        // Either date may be null; the formatting below then passes null as the string argument.
        Date membershipExpirationDate = MembershipAccess.getCurrentMembershipExpirationDate(requireContext());

        // override: all privileges are enabled in DeviceConfig
        if (DeviceConfig.getInstance().isEnableAllPrivileges()) {
            // The enable-all-privileges switch takes precedence over any real membership, so the
            // section is hidden even for paying members.
            view.findViewById(R.id.llExistingPurchase).setVisibility(View.GONE); // and hide this dialog
        }
        // happy case:  we know the user's current membership level
        else if (!MembershipAccess.getCurrentUserMembershipLevel(requireContext()).isEmpty()) {

            //Trial Handling
            if (MembershipAccess.isFreeTrialActive(requireContext())) {
                // The trial branch is tested first, so a trial user sees the trial card even if
                // the star or premium checks below would also pass.
                view.findViewById(R.id.llExistingPurchase).setVisibility(View.VISIBLE);

                //display remaining trial days
                int trialDaysLeft = MembershipAccess.getFreeTrialRemainingDays(requireContext());
                // The count is passed twice: once to pick the plural form and once as the format
                // argument, so 1 day selects the singular text and 3 days the plural, each showing
                // the number.
                tvPurchaseDate.setText(getResources().getQuantityString(R.plurals.free_trial_days_left,
                        trialDaysLeft,
                        trialDaysLeft)
                );

                tvPurchaseDate.setVisibility(View.VISIBLE);
                ivCurrentMembership.setImageResource(R.drawable.upgrade_free_trial);
                ivCurrentMembership.setVisibility(View.VISIBLE);
                tvEndTrial.setVisibility(View.VISIBLE);

                // The trial label names the plan being tried, chosen by build.
                if (AppBuild.isISpinBuild()) {
                    tvCurrentMembership.setText(getString(R.string.spinpower_connect));
                } else {
                    tvCurrentMembership.setText(getString(R.string.star));
                }
            }
            //Star member Handling
            else if (MembershipAccess.isStarEnabled(requireContext())) {
                // The star card maps the two known tier names to localized labels and shows any
                // other level string as it is.
                view.findViewById(R.id.llExistingPurchase).setVisibility(View.VISIBLE);
                ivCurrentMembership.setImageResource(R.drawable.upgrade_star_member);
                ivCurrentMembership.setVisibility(View.VISIBLE);

                String membershipLevel = MembershipAccess.getCurrentUserMembershipLevel(requireActivity());
                // Compares against the enum constant names, so the level string must match them
                // exactly, including case.
                if (membershipLevel.equals(PurchasingStatus.PurchaseTier.star_trainer.name())) {
                    tvCurrentMembership.setText(getString(R.string.star_trainer));
                } else if (membershipLevel.equals(PurchasingStatus.PurchaseTier.star.name())) {
                    tvCurrentMembership.setText(getString(R.string.star));
                } else {
                    tvCurrentMembership.setText(MembershipAccess.getCurrentUserMembershipLevel(requireActivity()));
                }


                //display purchase/expiration date
                if (MembershipAccess.getCurrentMembershipRemainingDays(requireContext()) <= 0) {

                    // A remaining day count of zero or below counts as expired and shows the
                    // expiration date; any positive count shows the purchase date instead. Dates
                    // use abbreviated month, two-digit day and four-digit year in the default
                    // locale.
                    tvPurchaseDate.setText(getString(R.string.expired_on, membershipExpirationDate != null ? new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(membershipExpirationDate) : null));
                    tvPurchaseDate.setVisibility(View.VISIBLE);
                } else {
                    tvPurchaseDate.setText(getString(R.string.since_date, membershipPurchaseDate != null ? new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(membershipPurchaseDate) : null));
                    tvPurchaseDate.setVisibility(View.VISIBLE);
                }
            }
            //Pro Plus Member
            else if (MembershipAccess.isPremiumMember(requireContext())) {
                // Same date logic as the star card, with the pro plus ribbon and label.
                view.findViewById(R.id.llExistingPurchase).setVisibility(View.VISIBLE);
                ivCurrentMembership.setImageResource(R.drawable.upgrade_pro_plus_ribbon);
                ivCurrentMembership.setVisibility(View.VISIBLE);
                tvCurrentMembership.setText(getString(R.string.pro_plus));

                //display purchase/expiration date
                if (MembershipAccess.getCurrentMembershipRemainingDays(requireContext()) <= 0) {
                    tvPurchaseDate.setText(getString(R.string.expired_on, membershipExpirationDate != null ? new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(membershipExpirationDate) : null));
                    tvPurchaseDate.setVisibility(View.VISIBLE);
                } else {
                    tvPurchaseDate.setText(getString(R.string.since_date, membershipPurchaseDate != null ? new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(membershipPurchaseDate) : null));
                    tvPurchaseDate.setVisibility(View.VISIBLE);
                }
            }

        }
        // edge case:  this is BeColorado and the user has no membership level
        else if (AppBuild.isBeColoradoBuild()) {
            // With no membership level this build still shows a pro label with complimentary text;
            // the ribbon is drawn beside the text as a compound drawable and the separate image
            // view is removed.
            view.findViewById(R.id.llExistingPurchase).setVisibility(View.VISIBLE);
            tvCurrentMembership.setText(getString(R.string.pro));
            tvCurrentMembership.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.upgrade_pro_plus_ribbon, 0);
            ivCurrentMembership.setVisibility(View.GONE);
            tvPurchaseDate.setText(getString(R.string.complimentary_for_move_participant));
            tvPurchaseDate.setVisibility(View.VISIBLE);

        }
        // edge case:  the user has no valid membership info
        else {
            // Without membership data the section is hidden.
            view.findViewById(R.id.llExistingPurchase).setVisibility(View.GONE); // and hide this dialog
        }
    }

    /**
     * Reads the "marketing_promotions" remote config value as JSON and shows the header, star and
     * star detail banners in the device language. Each banner's text is looked up with the
     * language code as key, so a language with no entry shows no banner.
     */
    private void loadPromotionalBanners() {

        // getLanguage gives a code such as "en", used directly as a JSON key, so the config needs
        // entries keyed by those codes.
        String currentLanguageTwoDigit = Locale.getDefault().getLanguage();
        DebugLog.i(TAG, String.format(Locale.US, "Current language: %s", currentLanguageTwoDigit));

        //load marketing content
        String marketingPromoPlusJson = FirebaseRemoteConfig.getInstance().getString("marketing_promotions");
        // A null result is handled below by logging and returning before any banner is shown.
        JSONObject marketingPromoPlusJsonObject = JSONUtils.getJSONObjectFromString(marketingPromoPlusJson);

        // These locals start null, and null means there is no text or rule for the current
        // language.
        String hideWhenUserPurchased = null;
        String promotionTextHeader = null;
        String promotionTextStar = null;
        String promotionTextStarDetail = null;

        // On an unparseable value every banner keeps its XML visibility.
        if (marketingPromoPlusJsonObject == null) {
            DebugLog.e(TAG, String.format("error parsing marketing promotional data: %s", marketingPromoPlusJson));
            return;

        } else {

            JSONObject headerObject = JSONUtils.getJSONObject(marketingPromoPlusJsonObject, "header");
            if (headerObject != null) {
                // hideWhenPurchased names the purchase that hides this banner; the header text is
                // the entry for the current language.
                hideWhenUserPurchased = JSONUtils.getString(headerObject, "hideWhenPurchased");
                promotionTextHeader = JSONUtils.getString(headerObject,currentLanguageTwoDigit);

                DebugLog.i(TAG, String.format("header promo available: %s", promotionTextHeader));

                boolean shouldAppearBasedOnPurchase = false;
                // Both values are needed; without either, the header banner is never shown, even
                // for trial users.
                if ((hideWhenUserPurchased != null) && (promotionTextHeader != null)) {

                    // "star" shows the banner only to users without star access and "pro_plus"
                    // only to non-premium users; any other value gives false, e.g. an unknown
                    // value "gold" hides it from everyone except trial users.
                    if (hideWhenUserPurchased.equals("star")) {
                        if(!MembershipAccess.isStarEnabled(requireContext())){
                            shouldAppearBasedOnPurchase = true;
                        }
                    }else if (hideWhenUserPurchased.equals("pro_plus")) {
                        if(!MembershipAccess.isPremiumMember(requireContext())){
                            shouldAppearBasedOnPurchase = true;
                        }
                    } else {
                        shouldAppearBasedOnPurchase = false;
                    }

                    //Exception: let free trial members see
                    if (shouldAppearBasedOnPurchase || (MembershipAccess.isFreeTrialActive(requireContext()))) {
                        // Free trial users see the banner whatever the purchase rule says; the
                        // text is drawn in opaque white (ARGB 0xFFFFFFFF).
                        headerPromoBanner.setVisibility(View.VISIBLE);
                        headerPromoText.setText(promotionTextHeader);
                        headerPromoText.setTextColor(0xFFFFFFFF);
                    }
                }
            } else {
                DebugLog.i(TAG, "no header promotional data available");
            }

            // star yearly banner
            JSONObject starObject = JSONUtils.getJSONObject(marketingPromoPlusJsonObject, "star");
            if (starObject != null) {
                // The star banner shows to users without star access or in a trial; in spinning
                // builds the same text also fills the spinning star banner.
                promotionTextStar = JSONUtils.getString(starObject, currentLanguageTwoDigit);
                DebugLog.i(TAG, String.format("star promo available: %s", promotionTextStar));

                if (promotionTextStar != null) {
                    //show only if user doesn't have star level access //or is free trial
                    if ((!MembershipAccess.isStarEnabled(requireContext())) || (MembershipAccess.isFreeTrialActive(requireContext()))) {
                        starPromoBanner.setVisibility(View.VISIBLE);
                        starPromoText.setText(promotionTextStar);
                        starPromoText.setTextColor(0xFFFFFFFF);

                        if (AppBuild.isISpinBuild()) {
                            starSpinningPromoBanner.setVisibility(View.VISIBLE);
                            starSpinningPromoText.setText(promotionTextStar);
                            starSpinningPromoText.setTextColor(0xFFFFFFFF);
                        }
                    }
                }
                // The detail text lives under the star object's "detail" entry, looked up by the
                // same language key and independently of whether the star text existed.
                JSONObject starDetailObject = JSONUtils.getJSONObject(starObject, "detail");
                promotionTextStarDetail = JSONUtils.getString(starDetailObject, currentLanguageTwoDigit);
                if (promotionTextStarDetail != null) {

                    //show only if user doesn't have star level access or is free trail
                    if ((!MembershipAccess.isStarEnabled(requireContext())) || (MembershipAccess.isFreeTrialActive(requireContext()))) {
                        // Same visibility rule as the star banner.
                        starDetailBanner.setVisibility(View.VISIBLE);
                        starDetailText.setText(promotionTextStarDetail);
                        starDetailText.setTextColor(0xFFFFFFFF);

                        //iSpin-only component:
                        if (AppBuild.isISpinBuild()) {
                            // The spinning detail banner is found by id here rather than through a
                            // field.
                            view.findViewById(R.id.my_upgrades_activity_spinning_star_yearly_detail_banner).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.my_upgrades_activity_spinning_star_yearly_detail_text)).setText(promotionTextStarDetail);
                            ((TextView) view.findViewById(R.id.my_upgrades_activity_spinning_star_yearly_detail_text)).setTextColor(0xFFFFFFFF);
                        }
                    }

                }
            } else {
                DebugLog.i(TAG, "no star promotional data available");
            }
        }
    }

    /**
     * Marks the star plan cards as active or inactive. The first block handles the yearly card and
     * its header, the second the monthly card; both test for star access outside a free trial.
     */
    private void setupSubscriptionViews() {

        // Trial users fall to the else branch, so their cards show the inactive markers and keep
        // their join buttons.
        if (MembershipAccess.isStarEnabled(requireContext()) && (!MembershipAccess.isFreeTrialActive(requireContext()))) {

            //show only the layout of the active star plan
            if (MembershipAccess.getCurrentUserMembershipLevel(requireContext()).equals(PurchasingStatus.PurchaseTier.star.name()) && !DeviceConfig.getInstance().isEnableAllPrivileges()) {
                // Only the plain star tier, without the enable-all override, narrows the screen to
                // the active plan: a duration of 365 shows the yearly card and hides the monthly
                // one, 30 does the reverse, and any other duration or tier leaves both cards as
                // they were.
                if (MembershipAccess.getCurrentUserMembershipLevelDuration(requireContext()) == 365) {
                    ((ImageView) view.findViewById(R.id.my_upgrades_activity_star_yearly)).setImageResource(R.drawable.upgrade_star_header_active);
                    if (!AppBuild.isISpinBuild()) {
                        view.findViewById(R.id.my_upgrades_go_star_yearly_layout).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.my_upgrades_star_monthly_layout).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.my_upgrades_go_spinning_star_yearly_layout).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.my_upgrades_spinning_star_monthly_layout).setVisibility(View.GONE);
                    }
                } else if (MembershipAccess.getCurrentUserMembershipLevelDuration(requireContext()) == 30) {
                    if (!AppBuild.isISpinBuild()) {
                        view.findViewById(R.id.my_upgrades_go_star_yearly_layout).setVisibility(View.GONE);
                        view.findViewById(R.id.my_upgrades_star_monthly_layout).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.my_upgrades_go_spinning_star_yearly_layout).setVisibility(View.GONE);
                        view.findViewById(R.id.my_upgrades_spinning_star_monthly_layout).setVisibility(View.VISIBLE);
                    }
                }
            }

            ((ImageView) view.findViewById(R.id.my_upgrades_activity_star_header)).setImageResource(R.drawable.upgrade_star_member);
            // Active cards stop responding to taps on their containers.
            view.findViewById(R.id.my_upgrades_go_star_yearly_layout).setClickable(false);
            view.findViewById(R.id.my_upgrades_go_star_layout_header).setClickable(false);

            // Spinning builds keep the yearly button but relabel it as active on a green
            // background and disable clicks; standard builds hide the inactive markers and remove
            // the join buttons.
            if (AppBuild.isISpinBuild()) {
                Button btnStarYearlyManage = (Button)(view.findViewById(R.id.my_upgrades_activity_join_spinning_star_yearly_button));
                btnStarYearlyManage.setClickable(false);
                btnStarYearlyManage.setText(R.string._active);
                btnStarYearlyManage.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_rounded_green));

            } else {
                Button btnStarYearlyManage = (Button)(view.findViewById(R.id.my_upgrades_activity_join_star_yearly_button));
                view.findViewById(R.id.my_upgrades_star_yearly_inactive).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.my_upgrades_star_inactive_header).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.my_upgrades_activity_join_star_button_header).setVisibility(View.GONE);
                btnStarYearlyManage.setVisibility(View.GONE);
            }

        } else {
            // Without paid star access both layouts show their inactive markers, the spinning one
            // included, whichever build is running.
            view.findViewById(R.id.my_upgrades_star_yearly_inactive).setVisibility(View.VISIBLE);
            view.findViewById(R.id.my_upgrades_star_inactive_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.my_upgrades_spinning_star_yearly_inactive).setVisibility(View.VISIBLE);
        }

        // Same test as the block above, repeated for the monthly card.
        if (MembershipAccess.isStarEnabled(requireContext()) && (!MembershipAccess.isFreeTrialActive(requireContext()))) {
            ((ImageView) view.findViewById(R.id.my_upgrades_activity_star_monthly_header)).setImageResource(R.drawable.upgrade_star_member);
            view.findViewById(R.id.my_upgrades_star_monthly_layout).setClickable(false);

            // The spinning monthly button keeps its place, gets the active label and stops taking
            // clicks.
            if (AppBuild.isISpinBuild()) {
                Button btnStarYearlyManage = (Button)(view.findViewById(R.id.my_upgrades_activity_join_spinning_star_monthly_button));
                btnStarYearlyManage.setClickable(false);
                btnStarYearlyManage.setText("");
                btnStarYearlyManage.setText(R.string._active);
            } else {

                Button btnStarMonthlyManage = (Button)(view.findViewById(R.id.my_upgrades_activity_join_star_monthly_button));
                view.findViewById(R.id.my_upgrades_star_monthly_inactive).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.my_upgrades_star_month_inactive_header).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.my_upgrades_activity_join_star_monthly_button_header).setVisibility((MembershipAccess.isStarEnabled(requireContext())) ? View.GONE : View.INVISIBLE);
                btnStarMonthlyManage.setVisibility(View.GONE);
            }
        } else {
            // Without paid star access the monthly inactive markers show in both layouts.
            view.findViewById(R.id.my_upgrades_star_monthly_inactive).setVisibility(View.VISIBLE);
            view.findViewById(R.id.my_upgrades_star_month_inactive_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.my_upgrades_spinning_start_monthly_inactive).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Replaces the upgrade scroll view with the billing-not-supported panel.
     */
    private void setupViewForNoSupport() {
        view.findViewById(R.id.llNoSupportBilling).setVisibility(View.VISIBLE);
        view.findViewById(R.id.scrollUpgradeView).setVisibility(View.GONE);
    }

    // --------------------------------------------------------------------------------------------
    //                          ------------ google play billing callabcks  ------------
    // --------------------------------------------------------------------------------------------

    private void initPlayBilling() {
        // The manager gets the application context rather than the fragment and this fragment as
        // its listener; the null check keeps one instance across resumes.
        if (billingManager == null) {
            billingManager = new BillingManager(ElvalioApplication.get(), this);
        }
    }

    /**
     * Called when the store inventory query finishes; writes prices into the plan cards, using
     * store prices when a sku is found and literal fallback prices otherwise, and makes the root
     * layout visible when an inventory arrived.
     */
    @Override
    public void onQueryInventoryComplete(Inventory inventory) {
        DebugLog.i(TAG, "onQueryInventoryComplete");

        // With no inventory, literal prices are shown and the root layout visibility is left
        // unchanged.
        if (inventory == null) {

            if (AppBuild.isISpinBuild()) {
                ((TextView) view.findViewById(R.id.my_upgrades_spinning_star_monthly_price)).setText("$19.99");
                ((TextView) view.findViewById(R.id.my_upgrades_spinning_star_yearly_price)).setText("$29.99");
            } else {
                ((TextView) view.findViewById(R.id.my_upgrades_star_yearly_price)).setText("$29.99");
                ((TextView) view.findViewById(R.id.my_upgrades_star_price_per_year_header)).setText("$29.99");
                ((TextView) view.findViewById(R.id.my_upgrades_plus_price)).setText("$6.99");
            }

        } else {

            //update prices for star
            SkuDetails skuDetailStarMonthly = inventory.getSkuDetail(BillingManager.getPrivilegeProductId(10013));
            // Each product is resolved through getPrivilegeProductId with the same ids the
            // purchase buttons use, so the prices shown belong to the products bought; 10013 is
            // the id goStarMonthlyClicked buys.
            if (null != skuDetailStarMonthly) {
                String priceStarMonthly = skuDetailStarMonthly.getPrice();
                // The price is the store's formatted string and the currency code is an ISO 4217
                // code, so the label reads like "$4.99 /month USD".
                String priceSymbolStarMonthly = skuDetailStarMonthly.getPriceCurrencyCode();
                if (AppBuild.isISpinBuild()) {
                    ((TextView) view.findViewById(R.id.my_upgrades_spinning_star_monthly_price)).setText(String.format("%s /month %s", priceStarMonthly, priceSymbolStarMonthly));
                } else {
                    ((TextView) view.findViewById(R.id.my_upgrades_star_monthly_price)).setText(String.format("%s /month %s", priceStarMonthly, priceSymbolStarMonthly));
                    ((TextView) view.findViewById(R.id.my_upgrades_star_price_per_month_header)).setText(String.format("%s /month %s", priceStarMonthly, priceSymbolStarMonthly));
                }
            } else {
                if (AppBuild.isISpinBuild()) {
                    ((TextView) view.findViewById(R.id.my_upgrades_spinning_star_monthly_price)).setText("$4.99 /month USD");
                }else{
                    ((TextView) view.findViewById(R.id.my_upgrades_star_monthly_price)).setText("$4.99 /month USD");
                    ((TextView) view.findViewById(R.id.my_upgrades_star_price_per_month_header)).setText("$4.99 /month USD");
                }
            }

            // 10011 is the id goStarClicked buys; the yearly label uses "/yr" in place of
            // "/month".
            SkuDetails skuDetailStarYearly = inventory.getSkuDetail(BillingManager.getPrivilegeProductId(10011));
            if (null != skuDetailStarYearly) {
                String priceStarYearly = skuDetailStarYearly.getPrice();
                String priceSymbolStarYearly = skuDetailStarYearly.getPriceCurrencyCode();
                if (AppBuild.isISpinBuild()) {
                    ((TextView) view.findViewById(R.id.my_upgrades_spinning_star_yearly_price)).setText(String.format("%s /yr %s", priceStarYearly, priceSymbolStarYearly));
                } else {
                    ((TextView) view.findViewById(R.id.my_upgrades_star_yearly_price)).setText(String.format("%s /yr %s", priceStarYearly, priceSymbolStarYearly));
                    ((TextView) view.findViewById(R.id.my_upgrades_star_price_per_year_header)).setText(String.format("%s /yr %s", priceStarYearly, priceSymbolStarYearly));
                }
            } else {
                if (AppBuild.isISpinBuild()) {
                    ((TextView) view.findViewById(R.id.my_upgrades_spinning_star_yearly_price)).setText("$29.99 /yr USD");
                    } else{
                        ((TextView) view.findViewById(R.id.my_upgrades_star_yearly_price)).setText("$29.99 /yr USD");
                        ((TextView) view.findViewById(R.id.my_upgrades_star_price_per_year_header)).setText("$29.99 /yr USD");
                    }
                }

                //update price for plus
                SkuDetails skuDetailPlus = inventory.getSkuDetail(BillingManager.getPrivilegeProductId(10009));
                // The plus card shows only the formatted store price, without a period or currency
                // code.
                if (null != skuDetailPlus) {
                    ((TextView) view.findViewById(R.id.my_upgrades_plus_price)).setText(skuDetailPlus.getPrice());
                } else {
                    ((TextView) view.findViewById(R.id.my_upgrades_plus_price)).setText("$6.99");
                }

                // upgrades are supported
                rootLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBillingError (String message,int errorCode){
            // The billing message is inserted into the localized failure text; errorCode is not
            // shown to the user.
            AlertUtil.show(getContext(), getString(R.string.purchase_failed), String.format(getString(R.string.purchase_failed_reason), message), null);
        }

        /**
         * Reached from the billing manager after a store purchase, and directly from the purchase
         * handlers in testing mode or without subscription support, in which case token and order
         * id are the fixed literals.
         */
        @Override
        public void onPurchaseComplete (String productId, String purchaseToken, String orderId){
            DebugLog.i(TAG, "onPurchaseComplete()");

            // Analytics are tagged before the server save, so a purchase is counted even if
            // syncing fails.
            handlePurchaseCompleteAnalyticsTag(productId);

            // Only registered accounts are synced to the server; others get a thank-you dialog and
            // no status refresh.
            if (ElvalioAccount.getInstance(ElvalioApplication.get()).hasRegistered()) {

                // Dismissed in both callbacks of saveSubscription; the save sends
                // currentPrivilegeId, the id set by the last purchase button, not one derived from
                // productId.
                AlertUtil.showProgress(requireActivity(), getString(R.string.thank_you_your_purchase_are_being_synced_with_server), getString(R.string.please_wait_));

                //save the track data with server
                PurchasingStatus.Companion.current(requireContext()).saveSubscription(currentPrivilegeId, purchaseToken, orderId, new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
                    // On success the status refresh redraws the cards, showing the new plan as
                    // active.
                    @Override
                    public void onCompletion(@Nullable PurchasingRequest.Response response) {
                        AlertUtil.dismissProgress();
                        refreshPurchasingStatus();
                    }
                    @Override
                    public void onError(@Nullable String message) {
                        AlertUtil.dismissProgress();
                        Toast.makeText(ElvalioApplication.get(), message, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                AlertUtil.show(getContext(), getString(R.string.purchase_complete), getString(R.string.thank_you_for_your_purchase), null);
            }
        }

        @Override
        public void onRestoreCompleted (List < Purchase > purchases) {
        }

        @Override
        public void onRestoreError (String message,int errorCode){
        }

        /**
         * Cancelling the store flow only shows a toast; currentPrivilegeId keeps its value until
         * the next button press.
         */
        @Override
        public void onPurchaseCancelled () {
            DebugLog.i(TAG, "onPurchaseCancelled()");
            Toast.makeText(ElvalioApplication.get(), R.string.purchase_cancelled, Toast.LENGTH_LONG).show();
        }

        /**
         * Billing setup finished: asks asynchronously whether subscriptions are supported, with
         * the answer arriving in subscriptionSupported, and shows the root layout meanwhile.
         */
        @Override
        public void onSetupBillingComplete () {
            billingManager.checkSubscriptionsSupportedAsync();
            rootLayout.setVisibility(View.VISIBLE);
            areUpgradesSupportedOnThisDevice = true;
        }

        @Override
        public void subscriptionSupported ( boolean areSubscriptionsSupportedOnThisDevice){
            // Read by every purchase handler to choose between the billing flow and local
            // completion.
            this.areSubscriptionsSupportedOnThisDevice = areSubscriptionsSupportedOnThisDevice;

            // Only a positive answer re-runs setupSubscriptionViews; a negative one leaves the
            // flag false and the layout as it is.
            if (areSubscriptionsSupportedOnThisDevice) {
                rootLayout.setVisibility(View.VISIBLE);
                setupSubscriptionViews();
            }}


        /**
         * Maps the purchased product id back to one of five privilege ids and records a finish
         * page view; the pro plus and yearly star purchases also log an analytics event carrying
         * the account id.
         */
        private void handlePurchaseCompleteAnalyticsTag (String productId){

            String plusBasicSku = BillingManager.getPrivilegeProductId(10009);
            String plusProSku = BillingManager.getPrivilegeProductId(10010);
            String plusProMonthlySku = BillingManager.getPrivilegeProductId(10012);
            String starSku = BillingManager.getPrivilegeProductId(10011);
            String starMonthlySku = BillingManager.getPrivilegeProductId(10013);

            // A product matching none of the five skus records nothing.
            if (productId.equals(plusBasicSku)) {
                String pageString = String.format("/Upgrade_%s_Plus_Hr_Finish.html", AppBuild.getAppName());
                AppAnalyticsManager.getInstance().trackPageView(pageString);

            } else if (plusProSku.equals(productId)) {
                String pageString = String.format("/Upgrade_%s_Pro_Plus_Finish.html", AppBuild.getAppName());
                AppAnalyticsManager.getInstance().trackPageView(pageString);

                // The event name and the parameter key are the same string, with the account id as
                // the value.
                Bundle bundle = new Bundle();
                bundle.putString("pro_plus_membership", ElvalioAccount.getInstance(getContext()).getAccountId());
                FirebaseAnalytics.getInstance(getContext()).logEvent("pro_plus_membership", bundle);

            } else if (starSku.equals(productId)) {
                String pageString = String.format("/Upgrade_%s_Star_Upgrade_Finish.html", AppBuild.getAppName());
                AppAnalyticsManager.getInstance().trackPageView(pageString);

                Bundle bundle = new Bundle();
                bundle.putString("star_membership", ElvalioAccount.getInstance(getContext()).getAccountId());
                FirebaseAnalytics.getInstance(getContext()).logEvent("star_membership", bundle);

            } else if (plusProMonthlySku.equals(productId)) {
                String pageString = String.format("/Upgrade_%s_Pro_Plus_Monthly_Finish.html", AppBuild.getAppName());
                AppAnalyticsManager.getInstance().trackPageView(pageString);

            } else if (starMonthlySku.equals(productId)) {
                String pageString = String.format("/Upgrade_%s_Star_Monthly_Upgrade_Finish.html", AppBuild.getAppName());
                AppAnalyticsManager.getInstance().trackPageView(pageString);
            }
        }

        /**
         * Expands or collapses the feature table with animation and keeps the arrow on the toggle
         * label in step with it.
         */
        private void toggleFeatureTableContent () {
            // The arrow is chosen from the state before the toggle: collapsing sets the down
            // arrow, expanding sets the up arrow.
            if (expandableUpgradeFeaturesTableView.isExpanded()) {
                expandableUpgradeFeaturesTableView.collapse(true);
                ((TextView) view.findViewById(R.id.table_feature_toggle_view)).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.fit_digits_down_arrow), null);
            } else {
                expandableUpgradeFeaturesTableView.expand(true);
                ((TextView) view.findViewById(R.id.table_feature_toggle_view)).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.fit_digits_up_arrow), null);
            }
        }
    }
