package com.elvalio.app.activity.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.util.SyncUtil;
import com.elvalio.app.view.dashboard.DashboardView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;

import java.util.List;

/**
 * This is the activity that allows a user to create and edit dashboards.
 * 
 */
public class DashboardEditorActivity extends BaseActivity {

	private static final String TAG = "DashboardEditorActivity";
	private static final String BUNDLE_DASHBOARD_ID_KEY = "dashboard_id_key";
	private static final String BUNDLE_WORKOUT_TYPE_KEY = "workout_type_key";
	
	private DashboardView dashboardView;
	private Dashboard dashboard;
	private int workoutType;
	private List<String> dashboardBeforeEditing;
	private boolean createMode = false;
	private boolean wasModified = false;
	private ActivityConfig activityConfig;
	private AppConfig appConfig;
	
	/**
	 * Launches the DashboardEditorActivity.
	 * 
	 * @param activity
	 *            The current activity.
	 * 
	 * @param dashboardId
	 *            The id of Dashboard model object that is to be edited.
	 *            
	 * @param workoutType
	 * 			  The workout type that the dashboard model was created for.
	 * 			  
	 */
	public static void launch(Activity activity, String dashboardId, int workoutType){
		Intent intent = new Intent(activity, DashboardEditorActivity.class);
		intent.putExtra(BUNDLE_DASHBOARD_ID_KEY, dashboardId);
		intent.putExtra(BUNDLE_WORKOUT_TYPE_KEY, workoutType);
		activity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_editor_activity);
		AppAnalyticsManager.getInstance(getApplication())
			.startTrackingActivity(this.getClass().getSimpleName());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Get the bundles from the intent that lanuched this activity.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			
			workoutType = extras.getInt(BUNDLE_WORKOUT_TYPE_KEY);
			
			// A missing id means create mode. launch() always puts both extras, so a null id here
			// comes from a caller passing null, not from a missing key.
			if(extras.getString(BUNDLE_DASHBOARD_ID_KEY) == null){
				createMode = true;
				
				DebugLog.i(TAG, "Bundle is empty, Creating dashboard.");
				
				//Instantiate a new dashboard and populate it with default items.
				dashboard = new Dashboard(workoutType);
				dashboard.restoreCustomizedDefaults(workoutType);
			}else{
				DebugLog.i(TAG, "load dashboard from cache.");
				
				String dashboardId = extras.getString(BUNDLE_DASHBOARD_ID_KEY);
				
				DebugLog.i(TAG, "dashboard id passed in: " + dashboardId);
				
				// Default dashboards are resolved by workout type, not looked up in DashboardList
				// by id.
				if(Dashboard.isDefault(dashboardId)){
					dashboard = Dashboard.getDefault(workoutType);
				}else{
					dashboard = DashboardList.getDashboard(dashboardId);
				}
				
				// Snapshot of the metrics before editing. onBackPressed compares against it to
				// decide whether an existing dashboard was modified. In create mode it stays null.
				dashboardBeforeEditing = dashboard.listOfMetrics();
			}
		}else{
			
			// Unsupported behavior for this view. Please launch DashboardEditorActivity using
			// DashboardEditorActivity.launch
			throw new RuntimeException("DashboardEditorActivity error instantiating bundle was null.");
		}
		
		// A new dashboard has no name until the save dialog sets one, so the title starts empty.
		getSupportActionBar().setTitle(createMode ? "" : dashboard.getName());
		
		activityConfig = Config.activityConfig(workoutType);
		appConfig = Config.appConfig();
		
		dashboardView = (DashboardView) findViewById(R.id.dashboard_editor_activity_dashboard_view);
		dashboardView.setDashboard(dashboard);
		dashboardView.reload();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/customDashboardEditor");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
	}
	
	@Override
	public void onBackPressed() {
		//If no name for the dashboard has been set, then a user wants to save the dashboard, so
		//present the name switcher.
		if(dashboard.getName() == null){
			
			//alert the user that a name is required.
			presentSetDashboardNameAlert();
		}else{
			
			//Save dashboard and go back to dashboard list.
			wasModified = !dashboard
					.listOfMetrics()
					.equals(
							dashboardBeforeEditing);
			save();
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 must match the branches in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.restore_defaults).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		// A dashboard without a name gets its name from the save dialog on back, so no rename item
		// is offered.
		if(dashboard.getName() != null){
			
			//Allow a user to change the name of a dashboard if the dashboard already has an name.
			menu.add(0, 1, 0, R.string.change_name).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		
		menu.add(0, 2, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        } else if(item.getItemId() == 0){
			onRestoreDefaults();
		} else if(item.getItemId() == 1){
			presentSetDashboardNameAlert();
		}else if(item.getItemId() == 2){
			presentDeleteAlert();
		}
        
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//Resize metrics that have been placed in the editor to align with 
		//new orientation.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			DebugLog.i(TAG, "configuration changed to landscape");
		}else{
			DebugLog.i(TAG, "configuration changed to portrait");
		}
		
		dashboardView.reload();
	}
	
	/*
	 * Resets the dashboard to the default list of metrics. Removing any customization made by
	 * the user.
	 */
	private void onRestoreDefaults(){
		// The view is not refreshed by the model change, so it is reloaded after each edit.
		dashboard.restoreCustomizedDefaults(workoutType);
		dashboardView.reload();
	}
	
	/*
	 * Presents a dialog that allows the user to name the dashboard,
	 * optionally activate it; or discard the changes made to the dashboard.
	 */
	private void presentSetDashboardNameAlert(){
		
		//Instantiate the Builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.save);
		
		//Create layout to use in builder initiate vertical linear layout parameters.
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		//Create and setup the EditText that will contain input from the name text field
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		LinearLayout.LayoutParams editTextLayoutParams = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(editTextLayoutParams);
		editText.setHint(R.string.dashboard_name);
		editText.setSingleLine(true);
		
		//---------------------------------------------------------------------------//
		
		//--------- Create layout to place switch.
		
		//Add EditText to layout.
		layout.addView(editText);
		
		//Create layout to use in builder initiate horisontal linear layout parameters.
		LinearLayout switchLayout = new LinearLayout(this);
		LinearLayout.LayoutParams switchLayoutParams = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		switchLayout.setLayoutParams(switchLayoutParams);
		switchLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		switchLayout.setPadding(0, 0, 0, 30);
		switchLayout.setGravity(Gravity.CENTER_VERTICAL);
		

		//Create Textview for activate switch title.
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams textViewParams = 
				new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.weight = 1.0f;
		textViewParams.leftMargin = DensityTool.adjustToDensity(this, 10.0f);
		textView.setLayoutParams(textViewParams);
		textView.setText(R.string.activate_for_all_favorites);
		
		//Add Name Textview to layout.
		switchLayout.addView(textView);
		
		//---------------------------------------------------------------------------//
		
		//--------- Create switch & listener & add it to layout.
		Switch activateSwitch = new Switch(this);
		activateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Off again leaves the dashboard on for this workout type only.
				dashboard.setEnabled(-1, checked);
				if (!checked) dashboard.setEnabled(workoutType, true);
			}
		});
		activateSwitch.setPadding(0, 0, 5, 0);
		
		switchLayout.addView(activateSwitch);
		
		//Add linear layout to view heirarchy.
		layout.addView(switchLayout);
		
		//---------------------------------------------------------------------------//

		//Set the dialog view.
		builder.setView(layout);
		
		//Set icon.
		builder.setIcon(R.drawable.elvalio_heart_icon);
		
		//Set & Handle positive button clicked.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// A blank or whitespace-only name, such as "   ", reopens a fresh dialog with an
				// empty field rather than saving.
				dialog.cancel();
				
				String name = editText.getText().toString();
				
				if(name.isEmpty() || name.trim().equals("")){
					
					//alert the user
					presentSetDashboardNameAlert();
				}else{
					
					//Save dashboard with a valid name.
					dashboard.setName(name);
					// Renaming is always treated as a modification, so an already-synced dashboard
					// gets its status updated in save().
					wasModified = true;
					save();
					finish();
				}
			}
		});
		
		//Set & handle neutral button clicked.
		builder.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Leaves without calling save(), so edits to the in-memory dashboard are not
				// written by this path.
				dialog.cancel();
				
				//Close without saving.
				finish();
			}
		});
		
		builder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				return;
			}
		});
		
		//Show dialog.
		builder.show();
	}
	
	/**
	 * Presents a confirmation alert dialog to the user. And if user confirms, removes the current
	 * dashboard or marks it for deletion on the next sync.
	 */
	private void presentDeleteAlert(){
		
		//Instantiate the Builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.delete);
		
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		
		//Set icon.
		builder.setIcon(R.drawable.elvalio_heart_icon);
		
		
		//Set & Handle positve button clicked.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The dashboard is removed or marked first, and the enabled-dashboard check below
				// runs afterwards. That way the query sees the list as it is after the delete.
				deleteDashboard(dashboard);
				
				// When no enabled custom dashboard remains for this workout type, the default
				// dashboard is switched on.
				if(shouldActivateDefault()){
					activityConfig.setDefaultDashboardEnabled(true);
				}
				
				finish();
			}
		});
		
		//Set & handle negative button clicked.
		builder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				return;
			}
		});
		
		//Show dialog.
		builder.show();
	}

	
	/*
	 * Removes the dashboard, or marks it for deletion if it has already been synced.
	 */
	private void deleteDashboard(Dashboard dashboard){
		// Only a dashboard still pending upload is removed from the list. A synced one stays in
		// the list with a changed status.
		if(dashboard.isPendingUpload()){
			
			DebugLog.i(TAG, "dashboard with name : " + dashboard.getName() + " has not been uploaded. deleting...");
			
			//This dashboard has not been uploaded so it can be safely deleted.
			DashboardList.deleteDashboard(dashboard.getId());
		}else{
			
			DebugLog.i(TAG, "dashboard with name : " + dashboard.getName() + " has been synced. marking for delete...");
			
			//This dashboard has been synced, so it must be live on the server. Mark the status change 
			//so the next sync can process it changes.
			dashboard.setStatus("D");
		}
		
		//Save
		DashboardList.save();
	}
	
	/*
	 * Returns true if this was the last dashboard to be deleted
	 * for the specific workout type; otherwise, false.
	 */
	private boolean shouldActivateDefault(){
		if(DashboardList.getEnabledCustomDashboards(workoutType).isEmpty()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Saves the dashboard in the app cache and dashboard list.
	 */
	private void save(){
		AppAnalyticsManager.getInstance()
			.trackPageView(
					String.format(
							"/Customized_Dashboard_Saved_<%s>",
							dashboard.getName()));
		// Only a new dashboard is added to the list. An existing one is already in it and is
		// changed in place.
		if(createMode){
			DashboardList.addDashboard(dashboard);
		}else if(wasModified && Dashboard.isDefault(dashboard.getId())){
			// The default dashboard is rebuilt on every use, so the edited one is kept as a custom
			// dashboard that takes its place for this workout type.
			dashboard.setId(SyncUtil.constructUniqueTempId());
			DashboardList.addDashboard(dashboard);
			activityConfig.setDefaultDashboardEnabled(false);
		}else if(wasModified && !dashboard.isDashboardNewSinceLastSync()){
			dashboard.setStatus("U");
		}
		
		//save dashboard.
		DashboardList.save();
	}
}
