package com.elvalio.app.activity.partners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.partners.AuthenticatePartnerRequest;
import com.elvalio.kit.partners.SharePartner;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Google Fit partner screen. It is the partner screen of "googlefit", except that linking
 * signs in to Google Fit and registers this device with the cloud instead of opening the browser,
 * and unlinking also drops the local Google Fit link.
 */
public class GoogleFitPartnerActivity extends HealthPartnerLinkActivity
{
	private static final String TAG = "GoogleFitPartnerActivity";

	private final ActivityResultLauncher<Intent> googleFitSignInLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		result -> {
			if ( result.getResultCode() == Activity.RESULT_OK )
			{
				authenticateGoogleFit();
			} else {
				Toast.makeText( this, R.string.authentication_required_to_pair_with_google_fit, Toast.LENGTH_LONG ).show();
			}
		} );

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		getIntent().putExtra( "partner_id_bundle_key", SharePartner.kGoogleFitPartnerId );
		super.onCreate( savedInstanceState );
	}

	/**
	 * Signs in first when Google Fit's permissions are not granted yet.
	 */
	@Override
	void linkUser()
	{
		if ( GoogleSignIn.hasPermissions( GoogleSignIn.getLastSignedInAccount( this ), GoogleFitClient.getFitnessOptions() ) )
		{
			authenticateGoogleFit();
		} else {
			GoogleFitClient.getInstance().connect( googleFitSignInLauncher );
		}
	}

	@Override
	void unlinkUser()
	{
		GoogleFitClient.getInstance().setGoogleFitPartnerLinked( false );
		GoogleFitClient.getInstance().disconnect();
		super.unlinkUser();
	}

	/**
	 * On success the cached entries are dropped, the link is kept locally, a full Google Fit sync
	 * starts and the screen checks the link again.
	 */
	private void authenticateGoogleFit()
	{
		String uniqueId = String.format( "GFD|%s", ElvalioAccount.getInstance( this ).getHardwareUUID() );
		String scope = String.format( "SCOPE|%s", GoogleFitClient.getInstance().getScope() );
		AuthenticatePartnerRequest req = new AuthenticatePartnerRequest( partner.getApiName(), uniqueId, scope, shouldSetPreferred ? "true" : "false" );
		Weblocker.api().postPartnerAuthenticate( req ).enqueue( new Callback<WeblockerResponse<Boolean>>()
		{
			@Override
			public void onResponse( Call<WeblockerResponse<Boolean>> call, Response<WeblockerResponse<Boolean>> response )
			{
				if ( response.isSuccessful() && response.body() != null && Boolean.TRUE.equals( response.body().extract() ) )
				{
					HealthEntryList.getInstance().clear();
					GoogleFitClient.getInstance().setGoogleFitPartnerLinked( true );
					ElvalioHealthClient.fullSync();
					isAccountLinked();
				} else {
					Toast.makeText( GoogleFitPartnerActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG ).show();
				}
			}

			@Override
			public void onFailure( Call<WeblockerResponse<Boolean>> call, Throwable t )
			{
				DebugLog.e( TAG, "postPartnerAuthenticate: onFailure: " + t.getMessage() );
				Toast.makeText( GoogleFitPartnerActivity.this, R.string.connection_error_please_try_again_later, Toast.LENGTH_LONG ).show();
			}
		} );
	}
}
