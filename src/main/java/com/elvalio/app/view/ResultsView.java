/*
 * Results screen view that inflates a tab strip above a view pager and fills the pager with
 * results pages. setup() builds three pages (workout list, summary, best) with tabs kept in step
 * with the pager, while setupWorkoutsListingOnly() builds just the list page and hides the tabs.
 * One of them must run first, since setOrientation, refreshAllViews, stopScroll and setCurrentPage
 * all go through the adapter they create. The view's context must be an AppCompatActivity, because
 * its support fragment manager hosts the pages.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.fragment.results.ResultsWorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/*
 * Class for custom view composed of a a TabLayout and a ViewPager
 */
public class ResultsView extends LinearLayout {
	
	private static final String TAG = "ResultsView";
	
	public interface ResultsViewDelegate {
		public void resultsViewInvalidated();
	}

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private WorkoutViewAdapter viewAdapter;
	private ArrayList<Integer> layouts;
	
	public ResultsView(Context context) {
		super(context);
		
		inflate(context, R.layout.workout_view, this);
		tabLayout = findViewById(R.id.workout_view_tabs);
		viewPager = findViewById(R.id.workout_view_pager);
	}
	
	public ResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.workout_view, this);
		
		tabLayout = findViewById(R.id.workout_view_tabs);
		viewPager = findViewById(R.id.workout_view_pager);
	}
	
	@Override
	public void setOrientation(int orientation) {
		// Takes a Configuration orientation value, not a LinearLayout one, and doesn't call super,
		// so the layout direction is unchanged; landscape hides the tabs and the value is passed
		// on to the pager adapter.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			tabLayout.setVisibility(View.GONE);
		else
			tabLayout.setVisibility(View.VISIBLE);
		
		viewAdapter.setOrientation(orientation);
	}
	
	public void setup() {
		
		DebugLog.i(TAG, "setup()");
		
		setupTabs();
		
		// Order must match the tabs made in setupTabs: position 0 list, 1 summary, 2 best.
		layouts = new ArrayList<>();
		layouts.add(WorkoutFragment.VIEWTYPE_RESULTS_WORKOUT);
		layouts.add(WorkoutFragment.VIEWTYPE_RESULTS_SUMMARY);
		layouts.add(WorkoutFragment.VIEWTYPE_RESULTS_BEST);
		
		FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();
		
		viewAdapter = new WorkoutViewAdapter(fm, viewPager, layouts, WorkoutView.DATAMODE_RESULTS);
		// With three pages, a limit of 3 keeps every page alive once created instead of releasing
		// off-screen ones.
		viewPager.setOffscreenPageLimit(3);

		// One density-adjusted pixel between pages, filled with the divider drawable.
		viewPager.setPageMargin(DensityTool.adjustToDensity(getContext(), 1));
		viewPager.setPageMarginDrawable(R.drawable.ui_pager_divider);
		
		viewPager.setCurrentItem(0, false);
		viewPager.setAdapter(viewAdapter);
	}
	
	public void setupWorkoutsListingOnly() {

		tabLayout.setVisibility(View.GONE);

		layouts = new ArrayList<>();
		layouts.add(WorkoutFragment.VIEWTYPE_RESULTS_WORKOUT);

		FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();

		viewAdapter = new WorkoutViewAdapter(fm, viewPager, layouts, WorkoutView.DATAMODE_RESULTS);

		viewPager.setAdapter(viewAdapter);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setPageMargin(DensityTool.adjustToDensity(getContext(), 1));
		viewPager.setPageMarginDrawable(R.drawable.ui_pager_divider);

		viewPager.setCurrentItem(0, false);
	}
	
	private void setupTabs() {
		TabLayout.Tab tab0 = tabLayout.newTab().setText(R.string.list);
		TabLayout.Tab tab1 = tabLayout.newTab().setText(R.string.summary);
		TabLayout.Tab tab2 = tabLayout.newTab().setText(R.string.my_best);
		
		tabLayout.addTab(tab0, 0);
		tabLayout.addTab(tab1, 1);
		tabLayout.addTab(tab2, 2);

		tabLayout.setSelectedTabIndicatorColor(FDTheme.getThemeAccentColor());
		
		// The two listeners link both ways: swiping selects the matching tab and tapping a tab
		// moves the pager.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
	}
	
	public void refreshAllViews() {
		WorkoutViewAdapter adapter = (WorkoutViewAdapter)viewPager.getAdapter();
		adapter.refreshAllViews();
	}
	
	public void stopScroll() {
		// Entries may be null for pages not built yet; only workout-list pages are told to stop
		// scrolling.
		for(WorkoutFragment v : viewAdapter.getViews()) {
			if(v != null && v instanceof ResultsWorkoutView)
				((ResultsWorkoutView)v).stopScroll();
		}
	}

	/**
	 * The page switch is animated. The time range is applied only to best pages that already
	 * exist, and null leaves their range as it was; after setup(), page 2 is the best page.
	 */
	public void setCurrentPage(int page, String resultsTimeRangeStr) {
		viewPager.setCurrentItem(page);
		if (resultsTimeRangeStr != null) {
			for (WorkoutFragment v : viewAdapter.getViews()) {
				if (v != null && v instanceof ResultsBestView)
					((ResultsBestView) v).setCurrentTimeFrame(resultsTimeRangeStr);
			}
		}
	}
}
