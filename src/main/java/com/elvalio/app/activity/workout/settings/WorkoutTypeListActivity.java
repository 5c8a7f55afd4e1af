/*
 * Lets the user toggle which workout types are favorites, while keeping at least three selected.
 * onResume counts the favorites in the app config, loads and sorts all definitions, and installs a
 * new adapter and tap handler. A tap on an ordinary row goes to handleSelection. It flips the
 * type's favorite flag in its config entry and its definition, adjusts the counter, saves and
 * redraws. The 'Other' row opens a dialog that creates a custom type, reloads the list and marks
 * the new type the same way. The screen stays open after each change.
 */
package com.elvalio.app.activity.workout.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class WorkoutTypeListActivity extends BaseActivity
{

	/// CONSTANTS

	private static final String TAG = "WorkoutTypeListActivity";



	/// DATA
	private ListView listView;
	private WorkoutTypeDefsCustomAdapter adapter;
	private ArrayList<WorkoutTypeDef> data;
	/**
	 * Local favorite count: read once per resume, then kept in step by handleSelection rather than
	 * re-read, so it enforces the minimum between taps.
	 */
	private int numberOfFavoriteActivities;



	/// INIT

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.workout_type_list_activity);

		// Analytics tracking
		AppAnalyticsManager a = AppAnalyticsManager.getInstance(getApplication());
		a.startTrackingActivity(this.getClass().getSimpleName());

		// Title
		this.getSupportActionBar().setTitle(R.string.manage_favorite);

		// Back button
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get list reference
		listView = (ListView) this.findViewById(R.id.workout_type_list_activity_list);


	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tracking
		AppAnalyticsManager.getInstance().trackPageView("/favoriteWorkoutTypesListing");

		// Grab data
		WorkoutTypeDefManager.getInstance();
		// Seeded before any tap can run, since handleSelection compares against it.
		numberOfFavoriteActivities = Config.appConfig().favoriteActivities(false).size();
		// Loaded before the adapter is set, so the adapter's first getCount sees a list rather
		// than null.
		refreshData();


		// Set the listview
		adapter = new WorkoutTypeDefsCustomAdapter();
		listView.setAdapter(adapter);

		// Set up click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.i(TAG, "List position " + position + " clicked");

				// position maps straight into data because getItem and getItemId use the same
				// index.
				WorkoutTypeDef wtd = data.get(position);

				// 1024 is the 'Other' workout type
				if (wtd.getWorkoutType() == 1024) {
					handleOtherWorkoutTypeAddition();
				} else {
					handleSelection(wtd);
				}
			}
		});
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
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// If they click the up button, let's look at that logic
			case android.R.id.home: {
				// No result is set before finishing, so the caller gets the default canceled
				// result.
				this.finish();
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces data with a fresh, title-sorted query but does not notify the adapter; refreshList
	 * does that, so changing which rows are listed needs both calls.
	 */
	private void refreshData()
	{
		data = WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions();
		Collections.sort(data, new Comparator<WorkoutTypeDef>() {
			@Override
			public int compare(WorkoutTypeDef one, WorkoutTypeDef two) {
				// Case-sensitive ordering by character code, for example "Yoga" before "cycling".
				return one.getTitle().compareTo(two.getTitle());
			}
		});
	}
	private void refreshList()
	{
		// Redraws from the current data field, which is how checkmarks update after a toggle
		// without a reload.
		adapter.notifyDataSetChanged();
	}


	/**
	 * 'Other'
	 */
	private void handleOtherWorkoutTypeAddition() {

		// Dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		alert.setTitle("Enter Workout Type");
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed, so input made only of whitespace takes the error branch.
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
						refreshData();
						// The list was reloaded just above, so the new type is in data;
						// handleSelection then marks it as a favorite, and its refreshList shows
						// the new row.
						handleSelection(custom);
					}
					// Yes, already exists
					else {
						// A duplicate title is refused and nothing is created; the dialog closes
						// in both cases.
						AlertUtil.show(WorkoutTypeListActivity.this, getString(R.string.error),
							value + " " + getString(R.string.already_exists), null);
					}
				} else {
					AlertUtil.show(WorkoutTypeListActivity.this, "Error", value
						+ "Textfield Empty", null);
				}
				dialog.dismiss();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
		// Add or remove from carousel
		ActivityConfig config = Config.activityConfig(def.getWorkoutType());
		// A favorite can be removed only while the counter is above 3. With the counter at 4, a
		// removal brings it to 3, and the next removal is refused with a toast.
		if (config.isFavoriteActivity()) {
			if (numberOfFavoriteActivities > 3) {
				config.setFavoriteActivity(false);
				def.setFavorite(false);
				numberOfFavoriteActivities--;
			} else if (numberOfFavoriteActivities >= 0) {
				// Counts from 0 through 3 land here: the favorite stays and only a toast is shown.
				Toast.makeText(this, R.string.carousel_requires_at_least_3_favorite_activity_types, Toast.LENGTH_LONG).show();
			} else {
				// Reached only when the counter is negative, and the screen then ends with an
				// exception.
				throw new RuntimeException("come on man.. double check and make sure the workout type defmanager isn't being instantiated with less than 3 favorites from the get go....");
			}
		} else {
			// Adding has no upper limit; with the counter at 3, tapping a non-favorite makes it 4,
			// which allows a removal again.
			config.setFavoriteActivity(true);
			def.setFavorite(true);
			numberOfFavoriteActivities++;
		}


		// Saved and redrawn after every tap, including a refused removal where nothing changed.
		WorkoutTypeDefManager.save();
		refreshList();
	}


	///
	/// INNER CLASSES
	///

	/**
	 * ViewHolder
	 */
	private static class ViewHolder {
		/**
		 * Each child view is found on the first getter call and cached for the row's lifetime.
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
			ActivityConfig config = Config.activityConfig(t.getWorkoutType());

			View row = convertView;
			ViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.workout_type_list_item, null);
				holder = new ViewHolder(row);
				// The tag lets a recycled row give back its holder in the else branch.
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			ImageView icon = holder.getIcon();
			String imageString = t.getCarouselImageName();
			int imageId = getResources()
				.getIdentifier(imageString, "drawable", getPackageName());
			// getIdentifier returns 0 for an unknown drawable name, which leaves the icon blank.
			icon.setImageResource(imageId);

			// Name
			String name = t.getTitle();

			// Set the name
			TextView nameTV = holder.getName();
			nameTV.setText(name);

			// Favorite
			ImageView isFavoriteImageView = holder.getIsFavoriteImage();

			// The checkmark follows the config entry that handleSelection toggles, so it flips as
			// soon as refreshList runs.
			if(config.isFavoriteActivity())
			{
				DebugLog.i(TAG, "Row with name: " + t.getTitle() + " is a favorite type def.");
				isFavoriteImageView.setImageResource(R.drawable.notes_checkmark);
			}
			else
			{
				// Needed because rows are recycled; otherwise a reused row would keep the
				// checkmark of a previous favorite.
				isFavoriteImageView.setImageResource(0);
			}

			return row;
		}

	}

}
