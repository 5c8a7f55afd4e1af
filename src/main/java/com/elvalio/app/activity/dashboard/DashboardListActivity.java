package com.elvalio.app.activity.dashboard;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the dashboards shown for one workout type (extra "ViewType"), the default one included.
 * A tap opens DashboardEditorActivity on it, where it can be changed, renamed or deleted; the "+"
 * item creates a new one.
 */
public class DashboardListActivity extends BaseActivity {

	private static final int MENU_ADD_DASHBOARD = 1;

	private int workoutType;
	private ListView listView;
	private List<Dashboard> dashboards = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workoutType = getIntent().getIntExtra("ViewType", 0);
		getSupportActionBar().setTitle(R.string.custom_dashboard);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener((parent, view, position, id) ->
				DashboardEditorActivity.launch(this, dashboards.get(position).getId(), workoutType));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every return, so edits, new dashboards and deletions show at once.
		dashboards = DashboardList.getEnabledCustomDashboards(workoutType);
		List<String> names = new ArrayList<>();
		for (Dashboard dashboard : dashboards) {
			names.add(dashboard.getName());
		}
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The gear sheet sets up a workout only for the previews here: one that never started is
		// not left registered as the active workout.
		ActiveWorkout preview = WorkoutManager.getInstance(this).getActiveWorkout();
		if (isFinishing() && preview != null && !preview.isActive()) {
			WorkoutManager.getInstance(this).clearActiveWorkout();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD_DASHBOARD, 0, R.string.custom_dashboard).setIcon(R.drawable.ic_health_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == MENU_ADD_DASHBOARD) {
			// A null id opens the editor in create mode.
			DashboardEditorActivity.launch(this, null, workoutType);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
