/*
 * Lists every workout type definition sorted by title so the user can pick one, then hands the
 * chosen type back to the calling activity. onResume loads and sorts the list, builds the adapter
 * and wires up row taps. A tap either opens a dialog that creates a custom type, or goes straight
 * to handleSelection. handleSelection marks the type as a favorite, stamps its selection date,
 * saves through WorkoutTypeDefManager and finishes with RESULT_OK. Back and the up button leave
 * with RESULT_CANCELED. The adapter reads the shared data field on every call, so replacing that
 * list and notifying the adapter is enough to redraw.
 */
package com.elvalio.app.activity.workout.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class WorkoutTypeDefPickerActivity extends BaseActivity
{

	/// CONSTANTS

	private static final String TAG = "WorkoutTypeDefPickerActivity";



	/// DATA

	private ListView listView;
	private WorkoutTypeDefsCustomAdapter adapter;
	/**
	 * Rows are drawn from this list by position, so its order is the order that tapped positions
	 * resolve against; each reload replaces it rather than editing it.
	 */
	ArrayList<WorkoutTypeDef> data;



	/// INIT

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same layout is used by the favorites manager screen; its header text is hidden below
		// because this screen only picks a type.
		setContentView(R.layout.workout_type_list_activity);

		// Analytics tracking
		AppAnalyticsManager a = AppAnalyticsManager.getInstance(getApplication());
		// Paired with finishTrackingActivity in onDestroy under the same simple class name.
		a.startTrackingActivity(this.getClass().getSimpleName());

		// Title
		this.getSupportActionBar().setTitle(R.string.choose_an_activity_type);

		// Back button
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get list reference
		listView = (ListView) this.findViewById(R.id.workout_type_list_activity_list);

		// Hide header text
		View headerText = this.findViewById(R.id.workout_type_list_activity_header_text);
		headerText.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tracking
		AppAnalyticsManager.getInstance().trackPageView("/favoriteWorkoutTypesListing");

		// Grab data
		WorkoutTypeDefManager m = WorkoutTypeDefManager.getInstance();
		data = m.queryAllWorkoutTypeDefinitions();
		// String.compareTo orders by character code, so sorting is case-sensitive: "Yoga" sorts
		// before "cycling" because uppercase letters come first. Titles must be non-null or the
		// sort throws.
		Collections.sort(data, new Comparator<WorkoutTypeDef>() {
			@Override
			public int compare(WorkoutTypeDef one, WorkoutTypeDef two) {
				return one.getTitle().compareTo(two.getTitle());
			}
		});

		// Set the listview
		adapter = new WorkoutTypeDefsCustomAdapter();
		// A new adapter is built on every resume, and it must exist before refreshList runs, since
		// refreshList calls notifyDataSetChanged on it.
		listView.setAdapter(adapter);

		// Set up click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.i(TAG, "List position " + position + " clicked");

				// position indexes data directly because the adapter maps row i to data.get(i),
				// with no header rows.
				WorkoutTypeDef wtd = data.get(position);

				// 1024 is the 'Other' workout type
				if (wtd.getWorkoutType() == 1024) {
					handleOtherWorkoutTypeAddition();
				} else {
					handleSelection(wtd);
				}
			}
		});

		// Reloads and re-sorts the list so that changes made on the manager screen, which is
		// opened from the menu, show when this screen resumes.
		refreshList();
	}



	private void refreshList() {
		data = WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions();
		Collections.sort(data, new Comparator<WorkoutTypeDef>() {
			@Override
			public int compare(WorkoutTypeDef one, WorkoutTypeDef two) {
				return one.getTitle().compareTo(two.getTitle());
			}
		});
		// This works because the adapter reads the data field on each call, so it redraws from the
		// list just assigned.
		adapter.notifyDataSetChanged();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Analytics tracking
		AppAnalyticsManager a = AppAnalyticsManager.getInstance();
		a.finishTrackingActivity(this.getClass().getSimpleName());
	}



	///
	/// MENU
	///

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 0 is the id that onOptionsItemSelected matches to open the favorites manager.
		MenuItem edit = menu.add(0, 0, 0, getString(R.string.add_remove));
		edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case 0: {
				Intent i = new Intent(WorkoutTypeDefPickerActivity.this, WorkoutTypeListActivity.class);
				startActivity(i);
				break;
			}

			// If they click the up button, let's look at that logic
			case android.R.id.home: {
				setResult(RESULT_CANCELED);
				this.finish();
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Set before super so the caller sees a cancel rather than any earlier result.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}


	/**
	 * 'Other'
	 */
	private void handleOtherWorkoutTypeAddition() {

		// Dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		alert.setTitle(R.string.enter_workout_type);
		alert.setView(input);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed, so input made only of spaces takes the empty branch and a new type is
				// named without surrounding spaces.
				String value = input.getText().toString().trim();

				// If you enter a value
				if (value != null && !value.equals("")) {

					// Is there already an existing custom workout type with this name?
					WorkoutTypeDef exists = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(value);

					// If not
					if (exists == null) {
						// We create a new CUSTOM activity type with the text you typed in
						WorkoutTypeDef custom = WorkoutTypeDefManager.createNewCustomTypeNamed(value);
						// Run normal selection logic
						handleSelection(custom);
					}
					// Yes, already exists
					else {
						// A duplicate title is refused and the dialog still closes; to retry, the
						// user must tap the 'Other' row again.
						AlertUtil.show(WorkoutTypeDefPickerActivity.this, getString(R.string.error),
							value + " " + getString(R.string.already_exists), null);
					}
				} else {
					AlertUtil.show(WorkoutTypeDefPickerActivity.this, getString(R.string.error), value
						+ "Textfield Empty", null);
				}
				// Reached on every OK path, including after handleSelection has already started
				// finishing the activity.
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();

	}


	/**
	 * Selection
	 */
	private void handleSelection(WorkoutTypeDef def) {
		// Add to carousel
		Config.activityConfig(def.getWorkoutType()).setFavoriteActivity(true);
		// Both flags are set because the adapter draws the checkmark from the config entry, not
		// from the definition.
		def.setFavorite(true);

		// Last selected date
		def.setLastSelectedDate(new Date());
		// Saved before finishing, so the favorite flag and date are stored whatever the caller
		// does with the result.
		WorkoutTypeDefManager.save();

		// Pass back the workout type
		Intent intent = new Intent();
		// The caller reads the chosen type from the "workoutType" extra; a custom type created in
		// the dialog comes back the same way.
		intent.putExtra("workoutType", def.getWorkoutType());
		setResult(RESULT_OK, intent);
		finish();
	}


	///
	/// INNER CLASSES
	///

	/**
	 * ViewHolder
	 */
	private static class ViewHolder {
		/**
		 * Each child view is looked up on first use and then cached, so a recycled row skips
		 * findViewById; the holder is kept in the row's tag.
		 */
		private View row;
		private ImageView icon = null;
		private TextView name = null;
		private ImageView isFavorite = null;

		ViewHolder(View row) {
			this.row = row;
		}

		ImageView getIcon() {
			if (icon == null) {
				icon = (ImageView) row.findViewById(R.id.workout_type_list_item_icon);
			}
			return icon;
		}

		TextView getName() {
			if (name == null) {
				name = (TextView) row.findViewById(R.id.workout_type_list_item_name);
			}
			return name;
		}

		ImageView getIsFavoriteImage() {
			if (isFavorite == null) {
				isFavorite = (ImageView) row.findViewById(R.id.workout_type_list_item_is_favorite);
			}
			return isFavorite;
		}
	}

	/**
	 * Adapter
	 */
	private class WorkoutTypeDefsCustomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WorkoutTypeDef t = (WorkoutTypeDef) getItem(position);
			// The favorite state comes from the per-type config, so the checkmark follows
			// setFavoriteActivity.
			ActivityConfig config = Config.activityConfig(t.getWorkoutType());

			View row = convertView;
			ViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.workout_type_list_item, null);
				holder = new ViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			ImageView icon = holder.getIcon();
			String imageString = t.getCarouselImageName();
			// getIdentifier finds the drawable by name and returns 0 when none exists, and
			// setImageResource(0) then leaves the icon blank.
			int imageId = getResources()
				.getIdentifier(imageString, "drawable", getPackageName());
			icon.setImageResource(imageId);

			// Name
			String name = t.getTitle();

			// Set the name
			TextView nameTV = holder.getName();
			nameTV.setText(name);

			// Favorite
			ImageView isFavoriteImageView = holder.getIsFavoriteImage();

			if(config.isFavoriteActivity())
			{
				DebugLog.i(TAG, "Row with name: " + t.getTitle() + " is a favorite type def.");
				isFavoriteImageView.setImageResource(R.drawable.notes_checkmark);
			}
			else
			{
				// Clearing is needed because rows are recycled; without it, a reused row would
				// keep the checkmark of a favorite it showed earlier.
				isFavoriteImageView.setImageResource(0);
			}

			return row;
		}

	}

}
