/*
 * Shows whether the user's account is linked to one health-data partner, and lets the user link it
 * through a browser sign-in, unlink it, and set auto-share and preferred-provider options. launch
 * puts a partner id in the intent extras, and onCreate turns that id into a SharePartner. Each
 * onResume calls isAccountLinked, which shows a spinner, asks the server for the link state,
 * stores the returned flags on the partner and in Profile, and then calls setupLayout to build the
 * linked or unlinked screen. The unlink, auto-share and preferred-partner actions each post a
 * request through Weblocker.api() while an AlertUtil progress dialog is up. The isAccountLinked
 * field drives both the options menu and the layout choice, and shouldSetPreferred is set by
 * onLinkAccount just before linkUser reads it.
 */
package com.elvalio.app.activity.partners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerError;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.partners.AuthenticateRequest;
import com.elvalio.kit.partners.PartnerAccountLinked;
import com.elvalio.kit.partners.RevokePartnerRequest;
import com.elvalio.kit.partners.SetAutoShareRequest;
import com.elvalio.kit.partners.SetPreferredPartnerRequest;
import com.elvalio.kit.partners.SharePartner;
import com.elvalio.kit.partners.SharePartners;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HealthPartnerLinkActivity extends BaseActivity
{
	private static final String TAG = "HealthPartnerLinkActivity";
	/**
	 * Key that launch writes and onCreate reads back, so both sides must use this same constant.
	 */
	private static final String PARTNER_ID_BUNDLE_KEY = "partner_id_bundle_key";
	/**
	 * The "Unlink" text in the linked layout; its click listener acts only while the account is
	 * linked.
	 */
	private TextView tvAccountLink;

	/**
	 * Launch with a partner ID to check.
	 * 
	 * @param parentActivity base activity
	 * @param partnerId e.g. from @see com.elvalio.kit.partners.SharePartners
	 */
	static public void launch( AppCompatActivity parentActivity, String partnerId )
	{
		// pass the partner id along to the new activity
		Intent intent = new Intent( parentActivity.getApplicationContext(), com.elvalio.app.activity.partners.HealthPartnerLinkActivity.class );

		// The partner id travels as a String extra, and onCreate treats a missing or null value as
		// fatal for the screen.
		Bundle in = new Bundle();
		in.putString( PARTNER_ID_BUNDLE_KEY, partnerId );
		intent.putExtras( in );

		// go!
		parentActivity.startActivity( intent );
	}

	// Views
	LinearLayout accountLinkedDisplay;
	Button linkAccount;
	TextView left;
	ImageView right;
	SwitchCompat autoShareSwitch;
	SwitchCompat preferredPartnerSwitch;
	// Data
	SharePartner partner;
	/**
	 * Set from the server's authorized flag on each isAccountLinked reply; onCreateOptionsMenu and
	 * setupLayout both branch on it. It shares its name with the method that refreshes it.
	 */
	boolean isAccountLinked = false;
	/**
	 * Written only by the preferred-partner switch listener, just before it decides between the
	 * upgrade screen and setPreferredPartner.
	 */
	boolean userMustUpgrade = false;
	/**
	 * Set by onLinkAccount, or its dialog buttons, right before linkUser; linkUser reads it only
	 * for partners that can be preferred, to fill set_preferred.
	 */
	boolean shouldSetPreferred;

	/**
	 * Resolves the partner from the id in the extras and titles the action bar with its display
	 * name; without the extra it logs and calls finish().
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// important initialization
		super.onCreate( savedInstanceState );

		// analytics - begin
		AppAnalyticsManager.getInstance( getApplication() ).startTrackingActivity( getClass().getSimpleName() );

		// pull bundle, which must have a partner name
		if ( getIntent().getExtras() != null && getIntent().getExtras().getString( PARTNER_ID_BUNDLE_KEY ) != null )
		{
			String partnerId = getIntent().getExtras().getString( PARTNER_ID_BUNDLE_KEY );
			// Every later step dereferences partner, so this lookup is what the rest of the screen
			// depends on.
			partner = SharePartners.getInstance( this ).partnerWithPartnerId(partnerId );
			getSupportActionBar().setTitle( String.format( getString( R.string.persons_account ), partner.getDisplayName() ) );
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		} else {

			DebugLog.e( TAG, "HealthPartnerLinkActivity requires partner id to instantiate!" );
			finish();

		}

	}

	/**
	 * Re-checks the link state each time the screen comes to the front. No result is read back
	 * from the browser intent started by linkUser, so this check is what shows the state after the
	 * user returns.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// The page path embeds the display name, for example "/healthPartners_Fitbit".
		AppAnalyticsManager.getInstance().trackPageView( "/healthPartners_" + partner.getDisplayName() );

		isAccountLinked();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// analytics - end
		AppAnalyticsManager.getInstance().finishTrackingActivity( getClass().getSimpleName() );
	}

	/**
	 * Menu item id 0 is Unlink and is added only while linked. setupLayoutLinked and
	 * setupLayoutUnlinked call supportInvalidateOptionsMenu, so this runs again after every status
	 * check.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isAccountLinked) {
			menu.add(0, 0, 0, getString( R.string.unlink ) ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.clear();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up/home closes the screen; item 0 (Unlink) starts unlinkUser and then falls through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() )
		{
			case android.R.id.home:
				finish();
				return false;
			case 0:
				DebugLog.i( TAG, "unlink" );
				unlinkUser();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * preferred partner workflow
	 */
	private void onLinkAccount()
	{
			// Links straight away, with shouldSetPreferred true, when the partner cannot be
			// preferred or already is. For example, canBePreferred true and isPreferredPartner
			// false opens the Yes/No dialog instead.
			if ( !partner.canBePreferred() || partner.isPreferredPartner() )
			{
				shouldSetPreferred = true;
				linkUser();

			} else {

				// show a choice about preferred provider
				AlertUtil.showWithCancel( this, "Preferred Daily Activity Data Provider?",
					"You currently have another partner providing daily activity data. Setting " + partner.getDisplayName()
						+ " as the preferred provider for daily activity means Elvalio will show daily activity"
						+ " (steps, active calories, etc) only from " + partner.getDisplayName() + ".",
					"Yes", new DialogInterface.OnClickListener()
					{
						// "Yes" makes linkUser send set_preferred=true.
						public void onClick(DialogInterface dialog, int id)
						{
							shouldSetPreferred = true;
							linkUser();
						}
					}, "No", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// "No" still links, but sends set_preferred=false.
							dialog.dismiss();
							shouldSetPreferred = false;
							linkUser();
						}
					} );

			}
	}

	/**
	 * Builds the authenticate URL and hands it to an external app with ACTION_VIEW. Strava gets
	 * its own fixed base and uses the display name as providerName. Partners that can be preferred
	 * use the api name plus set_preferred. All others use the api name only.
	 */
	void linkUser()
	{
		// authenticate in the browser, keyed by the device ID
		ElvalioAccount account = ElvalioAccount.getInstance( this.getApplicationContext() );
		// The default base is the DeviceConfig API URL with "/rpc/" appended, and every query path
		// below is appended to it.
		String urlStringBase = DeviceConfig.getInstance( this ).getBaseAPIUrl() + "/rpc/";

		String urlString;

		// strava specific URL
		if ( partner.getApiName().equals( "Strava" ) )
		{
			// For this partner the base comes from a fixed string rather than DeviceConfig.
			urlStringBase = "https://my.partner-sync.example/rpc/";

			urlString = String.format( "%squery/dataprovider/authenticate?deviceId=%s&providerName=%s&mobile=true",
				urlStringBase,
				account.getDeviceId(),
				partner.getDisplayName() );

			// any other partner URL
		} else if ( partner.canBePreferred() ) {

			// For example, shouldSetPreferred true yields "...&mobile=true&set_preferred=true".
			urlString = String.format( "%squery/dataprovider/authenticate?deviceId=%s&providerName=%s&mobile=true&set_preferred=%s",
				urlStringBase,
				account.getDeviceId(),
				partner.getApiName(),
				shouldSetPreferred ? "true" : "false" );

		} else {

			urlString = String.format( "%squery/dataprovider/authenticate?deviceId=%s&providerName=%s&mobile=true",
				urlStringBase,
				account.getDeviceId(),
				partner.getApiName() );

		}

		DebugLog.i( TAG, "linkUser URL: " + urlString);

		// ACTION_VIEW lets the system choose the app that opens the URL, usually a browser.
		startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( urlString ) ) );
	}

	/**
	 * Posts a RevokePartnerRequest keyed by the partner's api name behind a progress dialog. A
	 * successful reply and a network failure both re-run isAccountLinked to rebuild the layout and
	 * menu. A non-2xx reply is only logged.
	 */
	void unlinkUser()
	{
		ElvalioAccount.getInstance( this.getApplicationContext() );

		// UI
		AlertUtil.showProgress( this, getString( R.string.unlinking_account ), getString( R.string.please_wait_ ) );

		// send the network request
		RevokePartnerRequest req = new RevokePartnerRequest(partner.getApiName());
		// enqueue runs the call asynchronously, and Retrofit on Android delivers the callbacks on
		// the main thread, so they may touch views.
		Call<WeblockerResponse<Boolean>> resp = Weblocker.api().postPartnerUnlink(req);
		DebugLog.i( TAG, "unlinkUser Endpoint: " + resp.request().url() );
		DebugLog.i( TAG, "unlinkUser Payload: " + new Gson().toJson( req ) );
		resp.enqueue( new Callback<WeblockerResponse<Boolean>>()
		{
			@Override
			public void onResponse( Call<WeblockerResponse<Boolean>> call, Response<WeblockerResponse<Boolean>> response )
			{
				// isSuccessful means an HTTP 2xx status; the body is not inspected beyond logging.
				if ( response.isSuccessful() )
				{
					DebugLog.i( TAG, "unlinkUser Response: " + new Gson().toJson( response.body() ) );
					isAccountLinked();
				} else {
					DebugLog.e( TAG, "unlinkUser: failed: " + response.errorBody() );
				}

				if ( AlertUtil.isShowing() )
				{
					AlertUtil.dismissProgress();
				}
			}

			@Override
			public void onFailure( Call<WeblockerResponse<Boolean>> call, Throwable t )
			{
				DebugLog.e( TAG, "unlinkUser error: " + t.getMessage() );

				if ( AlertUtil.isShowing() )
				{
					AlertUtil.dismissProgress();
				}
				isAccountLinked();
			}
		} );
	}

	/**
	 * Replaces the content with a centred spinner, shows a progress dialog, and posts an
	 * AuthenticateRequest for the partner's api name. A server error object with code "1113" sends
	 * the user to LaunchActivity, and any other server error goes to onConnectionError. Without an
	 * error, the three flags are stored and the screen is rebuilt. A null body only shows a toast,
	 * and an HTTP or network failure goes to onConnectionError.
	 */
	void isAccountLinked()
	{
		// UI - start
		LinearLayout layout = new LinearLayout( this );
		layout.setGravity( Gravity.CENTER );
		addContentView( layout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		ProgressBar pb = new ProgressBar( this );
		layout.addView( pb );
		// The spinner stays as the whole content until setupLayout inflates the real layout.
		setContentView( layout );

		ElvalioAccount.getInstance( this.getApplicationContext() ).getDeviceId();

		AlertUtil.showProgress( this, getString( R.string.checking_account ), getString( R.string.please_wait_ ) );

		// send the network request
		AuthenticateRequest req = new AuthenticateRequest( partner.getApiName(), null );
		Call<WeblockerResponse<PartnerAccountLinked>> resp = Weblocker.api().postIsPartnerAccountLinked(req);
		DebugLog.i( TAG, "isAccountLinked Endpoint: " + resp.request().url() );
		DebugLog.i( TAG, "isAccountLinked Payload: " + new Gson().toJson( req ) );
		resp.enqueue( new Callback<WeblockerResponse<PartnerAccountLinked>>()
		{
			@Override
			public void onResponse( Call<WeblockerResponse<PartnerAccountLinked>> call, Response<WeblockerResponse<PartnerAccountLinked>> response )
			{
				if ( response.isSuccessful() )
				{
					if ( response.body() != null )
					{
						DebugLog.i( TAG, "isAccountLinked Response: " + new Gson().toJson( response.body() ) );

						// decode the API...
						PartnerAccountLinked partnerAccountLinked = response.body().extract();

						// A 2xx reply can still carry an application error inside the payload, so
						// the error object is checked before any flags are read.
						if (partnerAccountLinked.getWeblockerError() != null)
						{
							WeblockerError error = partnerAccountLinked.getWeblockerError();
							String errorCode = error.getCode();
							String errorMsg = error.getMessage();
							DebugLog.e(TAG, String.format("Error Response: code = %s and message = %s", errorCode, errorMsg));
							// Server error code 1113 shows the register message, opens
							// LaunchActivity and closes this screen; any other error code goes
							// to onConnectionError.
							if ("1113".equals(errorCode))
							{
								Toast.makeText(getApplicationContext(), R.string.register_for_free_to_link_with_partners, Toast.LENGTH_LONG).show();
								Intent launchIntent = new Intent(HealthPartnerLinkActivity.this, LaunchActivity.class);
								startActivity( launchIntent );
								if ( AlertUtil.isShowing() )
								{
									AlertUtil.dismissProgress();
								}
								finish();
								// Returning here skips the shared dismiss below, because the
								// dialog is already closed and the activity is finishing.
								return;
							}
							// onConnectionError closes the screen; the progress dialog is still
							// dismissed at the end of onResponse.
							onConnectionError( errorMsg );
						} else {
							// Each flag is copied onto partner, because showAutoShareSwitch and
							// showPreferredPartnerSwitch read them from there rather than from
							// this reply.
							boolean autoShareEnabled = Boolean.TRUE.equals(partnerAccountLinked.getAuto_share());
							boolean preferredEnabled = Boolean.TRUE.equals(partnerAccountLinked.getPreferred());
							// the Boolean values may be null, so compare against Boolean.TRUE
							isAccountLinked = Boolean.TRUE.equals(partnerAccountLinked.getAuthorized());

							partner.setAccountAutoShareEnabled( autoShareEnabled );
							partner.setAccountPreferredEnabled( preferredEnabled );
							partner.setLinked( isAccountLinked );

							// Linked: the Profile activity monitor becomes this partner's display
							// name. Not linked, with the profile naming this partner: it is
							// cleared to "". Not linked, with another partner named: the profile
							// is left alone.
							if ( isAccountLinked ) {
								// this can be noted as the actual provider of the association
								Profile.getInstance().setActivityMonitor(partner.getDisplayName());
							} else if ( partner.getDisplayName().equals( Profile.getInstance().getActivityMonitor() ) ){
								// no longer authorized, so clear it from the profile
								Profile.getInstance().setActivityMonitor( "" );
							}

							// Must run after the partner flags above are set, since the switch
							// setup reads them.
							setupLayout();
						}

					} else {
						Toast.makeText( HealthPartnerLinkActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG ).show();
					}

				} else {
					DebugLog.e( TAG, "postAuthenticatePartner: failed: " + response.errorBody() );
					// Any non-2xx status ends the screen through onConnectionError.
					onConnectionError( response.message() );
				}

				if ( AlertUtil.isShowing() )
				{
					AlertUtil.dismissProgress();
				}
			}

			@Override
			public void onFailure( Call<WeblockerResponse<PartnerAccountLinked>> call, Throwable t )
			{
				DebugLog.e( TAG, "postAuthenticatePartner: onFailure: " + t.getMessage() );

				if ( AlertUtil.isShowing() )
				{
					AlertUtil.dismissProgress();
				}
				onConnectionError( t.getMessage() );
			}
		} );

	}

	/**
	 * Opens the partner's signup page inside WebViewActivity; the title and URL go in the extras
	 * "web_view_title" and "web_view_url".
	 */
	void onSetupPartner()
	{
		Intent i = new Intent( getApplicationContext(), WebViewActivity.class );

		Bundle in = new Bundle();
		in.putString( "web_view_title", String.format( getString( R.string.setup_s_account ), partner.getDisplayName() ) );
		in.putString( "web_view_url", partner.getSignupURL() );
		i.putExtras( in );

		startActivity( i );
	}

	/**
	 * Uses the partner's own info URL when it has one. Otherwise it builds DeviceConfig's URL for
	 * an empty path + "partners/" + partner id + the DeviceConfig web params; for an id "abc",
	 * that gives base + "partners/abc" + params.
	 */
	void onMoreInfo()
	{
		String urlstring = partner.getInfoURL();

		if ( partner.getInfoURL() == null )
		{
			urlstring = DeviceConfig.getInstance( this ).getURLStringWithPath( "" ) + "partners/";
			// add the partnerID
			urlstring += partner.getPartnerId();
			urlstring += DeviceConfig.getInstance( this ).getWebParamsAsString();
		}

		Intent i = new Intent( getApplicationContext(), WebViewActivity.class );

		Bundle in = new Bundle();
		in.putString( "web_view_title", String.format( getString( R.string.s_more_info ), partner.getDisplayName() ) );
		in.putString( "web_view_url", urlstring );
		i.putExtras( in );

		startActivity( i );
	}

	/**
	 * Inflates the partner layout, wires the Unlink text, and picks the linked or unlinked variant
	 * from isAccountLinked. findViewById only finds these views after this setContentView, so the
	 * variant methods must not run before it.
	 */
	void setupLayout()
	{
		setContentView( R.layout.health_partner_link_activity );

		// move to the GUI elements that have been setup
		accountLinkedDisplay = (LinearLayout) findViewById( R.id.health_partner_link_activity_account_already_linked_display );
		tvAccountLink = (TextView) findViewById( R.id.tv_account_link );
		tvAccountLink.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The unlinked layout hides this view anyway, so clicks normally arrive only in
				// the linked state.
				if ( isAccountLinked )
				{
					unlinkUser();
				}
			}
		} );


		if ( isAccountLinked )
		{
			setupLayoutLinked();

		} else {

			setupLayoutUnlinked();

		}
	}

	/**
	 * Refreshes the menu so Unlink appears, shows the linked display, and hides the link button
	 * and the login row. The right-hand image opens onMoreInfo. The auto-share switch appears only
	 * for the listed display names, and the preferred switch only for ids in
	 * SharePartner.DAILY_ACTIVITY_PARTNERS.
	 */
	void setupLayoutLinked()
	{
		supportInvalidateOptionsMenu();
		accountLinkedDisplay.setVisibility( View.VISIBLE );
		tvAccountLink.setVisibility( View.VISIBLE );
		tvAccountLink.setText( getString( R.string.unlink ) );

		// image to the center, or almost
		findViewById( R.id.health_partner_link_activity_image ).setBackgroundResource( partner.getImageResource() );

		// hide the login/password row
		findViewById( R.id.health_partner_link_activity_login_controls ).setVisibility( View.GONE );

		// hide the link account button
		linkAccount = (Button) findViewById( R.id.health_partner_link_activity_link_button );
		linkAccount.setVisibility( View.GONE );

		left = (TextView) findViewById( R.id.health_partner_link_activity_left_textfield );
		// INVISIBLE keeps the view's space in the row, whereas GONE would collapse it.
		left.setVisibility( View.INVISIBLE );

		right = (ImageView) findViewById( R.id.health_partner_link_activity_right_textfield );
		right.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				DebugLog.i( TAG, "onMoreInfo()" );
				onMoreInfo();
			}
		} );

		// if these partners, then they are auth capable
		String[] AUTH_ENABLED_PARTNERS = { "Fitbit","dailymile","MyFitnessPal","RunKeeper","Strava","Training Peaks" };

		// The match is exact and case-sensitive on the display name: "Fitbit" shows the switch,
		// "fitbit" would not.
		String partnerName = partner.getDisplayName();
		for ( String authEnabledPartnerName : AUTH_ENABLED_PARTNERS ) {
			if ( authEnabledPartnerName.equals(partnerName) ) {
				showAutoShareSwitch();
				break;
			}
		}

		// daily activity partners can be set as preferred
		for ( String dailyActivityPartnerId : SharePartner.DAILY_ACTIVITY_PARTNERS ) {
			// Unlike the auto-share check above, this one compares partner ids, not display names.
			if ( partner.getPartnerId().equals( dailyActivityPartnerId )  ) {
				showPreferredPartnerSwitch();
				break;
			}
		}
	}

	/**
	 * Refreshes the menu so Unlink is removed, hides the linked display and the Unlink text, and
	 * sets up the link button, the optional signup text and the more-info image.
	 */
	void setupLayoutUnlinked()
	{
		supportInvalidateOptionsMenu();
	    // hide the linked-account display
		accountLinkedDisplay.setVisibility( View.GONE );
		tvAccountLink.setVisibility( View.GONE );

	    // image to the center, or almost
	    findViewById( R.id.health_partner_link_activity_image ).setBackgroundResource( partner.getImageResource() );

	    // hide the login/password row
	    findViewById( R.id.health_partner_link_activity_login_controls ).setVisibility( View.GONE );

	    // setup link account button
	    linkAccount = (Button) findViewById( R.id.health_partner_link_activity_link_button );
	    // The button leads to onLinkAccount, which may ask about preferred status before opening
	    // the browser.
	    linkAccount.setText( R.string.link_account );
	    linkAccount.setOnClickListener( new View.OnClickListener()
	    {
	        @Override
	        public void onClick( View view )
	        {
	            DebugLog.i( TAG, "onLinkAccount" );
	            onLinkAccount();
	        }
	    } );

	    left = (TextView) findViewById( R.id.health_partner_link_activity_left_textfield );
	    // The left text offers account signup only when the partner has a signup URL; otherwise it
	    // stays invisible but keeps its space.
	    if ( partner.hasSignupURL() )
	    {
	        left.setText( String.format( getString( R.string.setup_a_s_account ), partner.getDisplayName() ) );
	        left.setOnClickListener( new View.OnClickListener()
	        {
	            @Override
	            public void onClick( View view )
	            {
	                DebugLog.i( TAG, "onSetupPartner()" );
	                onSetupPartner();
	            }
	        } );
	    } else {
	        left.setVisibility( View.INVISIBLE );
	    }

	    right = (ImageView) findViewById( R.id.health_partner_link_activity_right_textfield );
	    right.setOnClickListener( new View.OnClickListener()
	    {
	        @Override
	        public void onClick( View view )
	        {
	            DebugLog.i( TAG, "onMoreInfo()" );
	            onMoreInfo();
	        }
	    } );
	}

	/**
	 * Records an error page view, shows a fixed connection-error toast and closes the screen.
	 * Every failed status check therefore ends this screen.
	 */
	void onConnectionError( String userMessage )
	{
		AppAnalyticsManager.getInstance().trackPageView( "/partner_link_error" );
		Toast.makeText( getApplicationContext(), R.string.connection_error_please_try_again_later, Toast.LENGTH_LONG ).show();

		finish();
	}

    /**
     * The switch becomes visible only when the partner is linked. setChecked runs before the
     * listener is attached, so setting the stored state does not fire a setAutoShare request.
     */
    public void showAutoShareSwitch() {

        autoShareSwitch = (SwitchCompat) findViewById(R.id.health_partner_link_activity_auto_share_switch);

        if ( partner.isLinked() )
        {
            autoShareSwitch.setVisibility( View.VISIBLE );
        }

        autoShareSwitch.setChecked( partner.isAccountAutoShareEnabled() );
        autoShareSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked )
            {
                // Each user toggle sends the new state to the server at once.
                setAutoShare(isChecked);
            }
        } );

    }

	/**
	 * A partner that is already preferred shows the switch checked and disabled. As with
	 * auto-share, the checked state is applied before the listener is attached, so it sends no
	 * request.
	 */
	private void showPreferredPartnerSwitch()
	{
		preferredPartnerSwitch = (SwitchCompat)findViewById( R.id.health_partner_link_activity_preferred_partner_switch );

		if ( partner.isLinked() )
		{
			preferredPartnerSwitch.setVisibility( View.VISIBLE );
		}

		if ( partner.isAccountPreferredEnabled() )
		{
			preferredPartnerSwitch.setChecked( true );
			preferredPartnerSwitch.setEnabled( false );
		}

		preferredPartnerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked )
			{
				// Only switching on is acted on; turning the switch off sends nothing.
				if ( !isChecked )
				{
					return;
				}
				String name = partner.getDisplayName();
				// Premium members never need an upgrade. For other users, the upgrade depends on
				// an exact, case-sensitive match of the display name against the list below; for
				// example, "Strava" opens MyUpgradesActivity instead of calling
				// setPreferredPartner.
				if ( MembershipAccess.isPremiumMember( getApplicationContext() ) )
				{
					userMustUpgrade = false;
				} else {
					userMustUpgrade = name.equals("Dailymile") ||
						name.equals("Runkeeper") ||
						name.equals("Strava") ||
						name.equals("Training peaks") ||
						name.equals("Withings") ||
						name.equals("Garmin") ||
						name.equals("Misfit");
				}

				if ( userMustUpgrade ) {
					// Go to the upgrade activity
					Intent premiumIntent = new Intent( getApplicationContext(), MyUpgradesActivity.class );
					startActivity( premiumIntent );

				} else {
					setPreferredPartner();
				}
			}
		});
	}

    /**
     * Posts the partner's api name with the new state as the string "true" or "false". The
     * progress dialog is dismissed before the reply is handled. A successful body is only logged,
     * a null body shows a toast, and failures are only logged.
     */
    public void setAutoShare(boolean isChecked) {
        ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();

        // UI
        AlertUtil.showProgress( this, getString( R.string.checking_account ), getString( R.string.please_wait_ ) );

        // send the network request
		SetAutoShareRequest aReq = new SetAutoShareRequest(partner.getApiName(), isChecked ? "true" : "false");

        // The raw WeblockerResponse type is used because the body is only logged, never read.
        Call< WeblockerResponse > resp = Weblocker.api().postSetAutoShare(aReq);
        DebugLog.i( TAG, "setAutoShare Endpoint: " + resp.request().url() );
		DebugLog.i( TAG, "setAutoShare Payload: " + new Gson().toJson( aReq ) );
        resp.enqueue( new Callback< WeblockerResponse>() {
            @Override
            public void onResponse( Call< WeblockerResponse > call, Response< WeblockerResponse > response) {

                if ( AlertUtil.isShowing() )
                {
                    AlertUtil.dismissProgress();
                }

                if ( response.isSuccessful() )
                {
                    if ( response.body() != null)
                    {
                        DebugLog.i( TAG, "setAutoShare Response: " + new Gson().toJson(response.body()));
                    } else {

                        Toast.makeText(HealthPartnerLinkActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG).show();
                    }

                } else {
					DebugLog.i( "error setting auto share with: %s ", partner.getDisplayName() );
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse> call, Throwable e) {
				DebugLog.i( "error setting auto share with: %s ", partner.getDisplayName() );
                if ( AlertUtil.isShowing() )
                {
                    AlertUtil.dismissProgress();
                }
            }
        });
    }

	 /**
	  * Posts a SetPreferredPartnerRequest for the partner's api name behind a progress dialog. On
	  * a successful reply with a body, the switch is disabled while checked. Other outcomes only
	  * log or show a toast.
	  */
	 public void setPreferredPartner()
	 {
		 ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();

			AlertUtil.showProgress( this, getString( R.string.checking_account ), getString( R.string.please_wait_ ) );

			// send the network request
			SetPreferredPartnerRequest aReq = new SetPreferredPartnerRequest(partner.getApiName());

			Call< WeblockerResponse > resp = Weblocker.api().postSetPreferredPartner(aReq);
			DebugLog.i( TAG, "setPreferredPartner Endpoint: " + resp.request().url() );
			DebugLog.i( TAG, "setPreferredPartner Payload: " + new Gson().toJson( aReq ) );
			resp.enqueue( new Callback< WeblockerResponse>() {
				@Override
				public void onResponse( Call< WeblockerResponse > call, Response< WeblockerResponse > response) {
					// The listener calls this method only after the switch is turned on, so on
					// success isChecked is true and the switch ends up disabled.
					if ( response.isSuccessful() )
					{
						if ( response.body() != null)
						{
							DebugLog.i( TAG, "setPreferredPartner Response: " + new Gson().toJson(response.body()));

							// once preferred, the switch can no longer be turned off here
							preferredPartnerSwitch.setEnabled( !preferredPartnerSwitch.isChecked() );

						} else {

							Toast.makeText(HealthPartnerLinkActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG).show();
						}

					} else {
						DebugLog.i( "error setting auto share with: %s ", partner.getDisplayName() );
					}

					if ( AlertUtil.isShowing() )
					{
						AlertUtil.dismissProgress();
					}
				}

				@Override
				public void onFailure( Call< WeblockerResponse > call, Throwable e) {
					DebugLog.i( "error setting auto share with: %s ", partner.getDisplayName() );
					if ( AlertUtil.isShowing() )
					{
						AlertUtil.dismissProgress();
					}
				}
			});
    }
}
