/*
 * Shows the terms-and-conditions screen. It sets the logo resource for the current build and
 * chooses one of three raw text resources from build checks. It then loads the chosen text with
 * StringUtil.loadHtmlText into a text view. Analytics tracking starts in onCreate, logs a page
 * view in onResume and ends in onDestroy.
 */
package com.elvalio.app.activity.registration;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.util.StringUtil;

public class EulaActivity extends BaseActivity
{
	private TextView eula;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registration_eula);
		//register page with analytics
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		
		getSupportActionBar().setTitle(R.string.term_and_conditions);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		View v = findViewById(R.id.eula_logo);
		// The logo is set as the view's background, using whichever resource ElvalioAppBuild
		// returns.
		v.setBackgroundResource(ElvalioAppBuild.getLogoResource());
		
    	eula = (TextView)findViewById(R.id.eula_text);
    	
    	int termsTextId;
    	// The checks run in order and the first match wins. A build for which neither check is
    	// true gets the default terms.
    	if(AppBuild.isBeColoradoBuild())
    	{
    		termsTextId = R.raw.terms_and_conditions_be_colorado;
    	}
    	else if(AppBuild.isISpinBuild())
		{
			termsTextId = R.raw.terms_and_conditions_spinning;
		}
    	else
    	{
    		termsTextId = R.raw.terms_and_conditions;
    	}
    	
    	// The text is loaded once in onCreate.
    	String text = StringUtil.loadHtmlText(getApplicationContext(), termsTextId);
		eula.setText(text);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		//track this page view with analytics
		AppAnalyticsManager.getInstance().trackPageView("/registrationEula");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // checks to see if the home button was pressed.
	    if (item.getItemId() == android.R.id.home) {
	        finish();
			// The home button closes the screen.
			return false;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}
}
