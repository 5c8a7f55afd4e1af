/*
 * Lists the user's power zone sets, hides those with status "PD", and lets the user act on them:
 * open one in PowerZoneEditorActivity, delete it with a long press, make it the profile default,
 * or start a sync. onResume calls refreshList, which reloads the sets from the
 * TargetPowerZoneSetList singleton into powerZoneSets. The adapter and both click listeners read
 * that same field by position, so each reload ends with notifyDataSetChanged. Deleting a set or
 * choosing a default writes to the zone set list or to Profile. Each then calls refreshList again,
 * so the rows, the empty view and the sync banner match the stored state.
 */
package com.elvalio.app.activity.targetzones;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;

import java.util.ArrayList;

/**
 * Shows your zoneset list of default and user created Power zone sets. Allows deleting and setting a zoneset to
 * default.
 */
public class PowerZoneListActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {
	private static final String TAG = "PowerZoneListActivity";

	/**
	 * Filtered list that the adapter and the click listeners index by list position. It is
	 * replaced with a new list, not edited in place, on each refresh.
	 */
	private ArrayList<TargetPowerZoneSet> powerZoneSets;
	private TargetPowerZoneSetList powerZoneSetList;
	private CustomZonesCustomAdapter adapter;
	private LinearLayout noZonesView;
	private LinearLayout syncZonesView;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.zone_list_activity);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.my_power_zones);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Starts empty so the adapter has a list to count before the first onResume fills it.
		powerZoneSets = new ArrayList<TargetPowerZoneSet>();
		noZonesView = (LinearLayout)findViewById(R.id.zone_list_activity_no_zones_view);
		findViewById(R.id.zone_list_activity_add_power_set_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAddNewZoneSet();
			}
		});
		
		syncZonesView = (LinearLayout)findViewById(R.id.zone_list_activity_sync_zones_view);
		findViewById(R.id.zone_list_activity_sync_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				syncNow();
			}
		});
		
		listView = (ListView) findViewById(R.id.zone_list_activity_list);
		listView.setHapticFeedbackEnabled(true);
		listView.setOnItemLongClickListener(this);
		adapter = new CustomZonesCustomAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.i(TAG, "List position " + position + " clicked");
				// The position maps straight into powerZoneSets because the adapter is built on
				// the same list.
				TargetPowerZoneSet powerZoneSet = powerZoneSets.get(position);

				// Data source 4 marks the default Digifit base zones
				if (powerZoneSet.getDataSource() == 4) {
					// Default Digifit base zones open the editor with the default power zone id
					DebugLog.i(TAG, "onListItemClick(): DigifitZones");
					final Bundle bundle = new Bundle();
					bundle.putString("power_zone_editor_activity_bundle_id", "default_power_zone");
					Intent intent = new Intent(PowerZoneListActivity.this, PowerZoneEditorActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					
				} else {
					// View the zone set In the Zone Set editor Activity
					final String id2 = powerZoneSet.getId();
					final Bundle bundle2 = new Bundle();
					// Passing the set id makes the editor open that set, while onAddNewZoneSet
					// starts the editor with no extras.
					bundle2.putString("power_zone_editor_activity_bundle_id", id2);
					Intent intent = new Intent(PowerZoneListActivity.this, PowerZoneEditorActivity.class);
					intent.putExtras(bundle2);					
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/targetPowerZonesListing");
		// Reloading here picks up sets added, edited or synced in the editor or sync screens when
		// the user comes back.
		refreshList();
	}

	/**
	 * Rebuilds the visible list from every stored set and leaves out those marked "PD". It shows
	 * the empty view when nothing is left, and shows the sync banner when any stored set is "PD"
	 * or "PUpload".
	 */
	private void refreshList() {
		powerZoneSets = new ArrayList<TargetPowerZoneSet>();
		powerZoneSetList = TargetPowerZoneSetList.getInstance(getApplicationContext());
		ArrayList<TargetPowerZoneSet> powerZoneSetsTmp = powerZoneSetList.getZoneSets();
		for (int i = 0; i < powerZoneSetsTmp.size(); i++) {
			DebugLog.i(TAG, powerZoneSetsTmp.get(i).getId() );
			// A delete of a synced set only marks it "PD", so the set stays in storage but is
			// hidden from the list.
			if (!"PD".equals(powerZoneSetsTmp.get(i).getStatus())){
				powerZoneSets.add(powerZoneSetsTmp.get(i));				
			}
		}
		if (powerZoneSets.size() == 0) {
			noZonesView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			noZonesView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		boolean hasPending = false;
		// Scans the unfiltered list, so hidden sets still count. With one "PD" set and one synced
		// set, one row shows and the sync banner is visible.
		for (int i = 0; i < powerZoneSetsTmp.size(); i++) {
			DebugLog.i(TAG, powerZoneSetsTmp.get(i).getId() );
			if ("PD".equals(powerZoneSetsTmp.get(i).getStatus()) || "PUpload".equals(powerZoneSetsTmp.get(i).getStatus())){
				hasPending = true;
				break;				
			}
		}
		
		if(hasPending){
			syncZonesView.setVisibility(View.VISIBLE);
			
		} else {
			syncZonesView.setVisibility(View.GONE);
		}
		// Needed because powerZoneSets now points at a new list that the adapter has not yet
		// drawn.
		adapter.notifyDataSetChanged();
	}

	private void onAddNewZoneSet() {
		DebugLog.i(TAG, "Add New Zone Set");
		startActivity(new Intent(PowerZoneListActivity.this, PowerZoneEditorActivity.class));
	}
	
	private void syncNow() {
		DebugLog.i(TAG, "on Sync Now");
		startActivity(new Intent(PowerZoneListActivity.this, MyDataSync.class));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is added with id Menu.NONE, and onOptionsItemSelected compares against that id
		// to start the add flow.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.add_zone_set))
			.setIcon(resizeImage(com.elvalio.app.R.drawable.manual_entry_button, 1000, 1000))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Scales a drawable resource to exactly newWidth by newHeight pixels using separate x and y
	 * factors, so the aspect ratio is not kept. A 100 by 50 bitmap gets factors 10.0 and 20.0 and
	 * ends up 1000 by 1000. The last argument, true, turns on filtering while scaling.
	 */
	private Drawable resizeImage(int id, int newWidth, int newHeight) {
		Bitmap BitmapOrg = BitmapFactory.decodeResource(getResources(), id);

		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow closes this activity rather than navigating to a parent screen.
		if (item.getItemId() == android.R.id.home){
			finish();
			return false;
		}
		
		// Matches the add item created in onCreateOptionsMenu, whose id is Menu.NONE.
		if (item.getItemId() == Menu.NONE) {
			onAddNewZoneSet();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent,View v, final int position, long id) {
		DebugLog.i(TAG, "onItemLongClick() " + position);
		final TargetPowerZoneSet zoneSet = powerZoneSets.get(position);
		// Default and spinning sets only get an information alert and never reach the delete
		// dialog.
		if (zoneSet.isDigifitZones() || zoneSet.isSpinning()) {
			AlertUtil.show(PowerZoneListActivity.this, getString(R.string.default_zones), getString(R.string.cannot_delete_default_zones), null);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog ld = builder.setMessage(R.string.delete_this_zone_set)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Looked up again by the captured position when the user confirms, not
							// when the dialog opened.
							TargetPowerZoneSet zoneSet = powerZoneSets.get(position);							
							// A set still marked "PUpload" exists only locally, so it is removed
							// outright. Any other set is marked "PD" and saved, which hides it on
							// refresh and leaves it for a later sync.
							if ("PUpload".equals(zoneSet.getStatus())){
								DebugLog.i(TAG,"Zone set with name : "+zoneSet.getName()+" has not been uploaded. Deleting...");
								// Delete, peasant, delete.
								TargetPowerZoneSetList.getInstance(getApplicationContext()).deleteZoneSet(zoneSet);								
							} else {
								DebugLog.i(TAG,"Zone set with name : "+zoneSet.getName()+" has been synced. Marking for delete...");
								zoneSet.setStatus("PD");
								TargetPowerZoneSetList.save(getApplicationContext());
							}

							Profile profile = Profile.getInstance(getApplicationContext());
							// Clears the profile default when it pointed at the set just deleted
							// or marked for deletion.
							if (profile.getDefaultPowerRateZoneSetId().equals(zoneSet.getId())) {
								Profile.getInstance().setDefaultPowerRateZoneSetId(null);
							}
							refreshList();
						}
					}).setNegativeButton(getString(R.string.cancel_negative_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			ld.show();
		}

		// Returning true consumes the long press, so onItemClick is not also triggered for the
		// same touch.
		return true;
	}
	

	/**
	 * Caches a row's child views. Each getter calls findViewById only on its first use and
	 * afterwards returns the stored view.
	 */
	private static class ViewHolder {
		private View row;
		private ImageView isDefaultImage = null;
		private Button setDefaultButton = null;
		private TextView name = null;
		private ImageView pendingUploadImage = null;
		ViewHolder(View row) { this.row = row; }
		
		ImageView getIsDefaultImage() {
			if (isDefaultImage == null) {
				isDefaultImage = (ImageView) row.findViewById(R.id.zone_list_item_default_image);
			}
			return isDefaultImage;
		}
		
		Button getSetDefaultButton() {
			if (setDefaultButton == null) {
				setDefaultButton = (Button) row.findViewById(R.id.zone_list_item_set_default_button);
			}
			return setDefaultButton;
		}

		TextView getName() {
			if (name == null) {
				name = (TextView) row.findViewById(R.id.zone_list_item_name);
			}
			return name;
		}
		
		ImageView getPendingUploadImage() {
			if (pendingUploadImage == null) {
				pendingUploadImage = (ImageView) row.findViewById(R.id.zone_list_item_pending_upload_image);
			}
			return pendingUploadImage;
		}
	}

	/**
	 * Adapter over the activity's powerZoneSets field, with each item id equal to its position. It
	 * has to be notified after every refreshList, because the field is reassigned there.
	 */
	private class CustomZonesCustomAdapter extends BaseAdapter {

		public int getCount() { return powerZoneSets.size(); }
		public Object getItem(int i) { return powerZoneSets.get(i); }
		public long getItemId(int position) { return position; }

		public View getView(int position, View convertView, ViewGroup parent) {
			TargetPowerZoneSet item = (TargetPowerZoneSet) getItem(position);

			// A row is inflated only when the list passes no recycled view. Its ViewHolder travels
			// with the view as the view's tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.zone_list_item, parent, false);
				convertView.setTag(new ViewHolder(convertView));
			}
			
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			
			// Set the button and the position
			Button setDefaultButton = viewHolder.getSetDefaultButton();
			// The tag stores this row's position so the listener can find its set from the clicked
			// view. Recycled rows get a new tag and a new listener on every bind.
			setDefaultButton.setTag(Integer.valueOf(position));
			setDefaultButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int rowClicked = ((Integer)v.getTag()).intValue();
					TargetPowerZoneSet powerZoneSet = (TargetPowerZoneSet) getItem(rowClicked);
					String selPowerZoneSetId = powerZoneSet.getId();
					// The profile is written only when the chosen set is not already the default.
					// refreshList then redraws every row so the checkmark moves to this one.
					if (!Profile.getInstance().getDefaultPowerRateZoneSetId().equals(selPowerZoneSetId)) {
						Profile.getInstance().setDefaultPowerRateZoneSetId(selPowerZoneSetId);
					}
					refreshList();
				}
			});
			
			// Load up the icons
			TextView name = viewHolder.getName();
			ImageView isDefaultImage = viewHolder.getIsDefaultImage();
			// The default row shows the checkmark, hides the set-default button and has no left
			// padding. Every other row hides the checkmark, shows the button and indents the name
			// by 60, adjusted for screen density.
			if (Profile.getInstance(getApplicationContext()).getDefaultPowerRateZoneSetId().equals(item.getId())) {
				// This is the currently selected default power zone set
				DebugLog.i(TAG, "Row with name: "+item.getName()+" is the default zone set.");
				isDefaultImage.setImageResource(R.drawable.checkmark_blue);
				isDefaultImage.setVisibility(View.VISIBLE);
				setDefaultButton.setVisibility(View.GONE);
				name.setPadding(0,0,0,0);
			} else {
				// Both branches reset the image, visibility and padding because a recycled view
				// keeps whatever the previous row set.
				isDefaultImage.setImageResource(0);
				isDefaultImage.setVisibility(View.GONE);
				setDefaultButton.setVisibility(View.VISIBLE);
				name.setPadding(DensityTool.adjustToDensity(PowerZoneListActivity.this, 60.0F), 0, 0, 0);
			}

			// Set the name
			name.setText(item.getName());

			ImageView pendingUploadImage = viewHolder.getPendingUploadImage();
			// The pending-upload icon is also set or cleared with resource 0 on every bind, for
			// the same recycling reason.
			if (item.isPendingUpload()) {
				DebugLog.i(TAG, "Row with name: "+item.getName()+" is pending upload.");
				pendingUploadImage.setImageResource(R.drawable.yellow_heart_sync);
			} else {
				pendingUploadImage.setImageResource(0);
			}
			
			DebugLog.i(TAG, "Loaded zone set with id: " + item.getId() );
			return convertView;
		}
	}
}
