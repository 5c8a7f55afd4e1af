/*
 * Hosts a ViewPager of activity pages built from the app config's favorites, plus a pop-up list,
 * buttons and badges that report to one delegate. The items list is shared: loadItems refills it,
 * the pager adapter and the favorites list read it, and getSelection indexes it with the pager's
 * current page, so it must hold at least one item before a selection is read. Most listeners call
 * the delegate without a null check, so setDelegate has to come before the user can tap. refresh
 * reloads keeping the selected type; reset keeps only the page index.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.model.livetracking.LiveTrackingCount;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.view.adapter.LiveTrackingUserRecyclerAdapter;
import com.elvalio.app.view.adapter.ManageFavoriteAdapter;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.util.DensityTool;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The home carousel: one ActivitySelectorView page per favorite activity type, with the "+" page
 * (type -1) last, and the title, gear, live-tracking, steps and trial controls around it. Every
 * tap is reported to the delegate.
 */
public class ActivitySelector extends FrameLayout {

	/**
	 * selectorEnableLiveTracking returns the new on or off state, which becomes the live-tracking
	 * icon's activated state.
	 */
	public interface ActivitySelectorDelegate {
		void selectorDidChange(ActivitySelectorItem selection);
		void selectorDidSelectQuickStart(ActivitySelectorItem selection, boolean destinationSelectedOnGps);
		void selectorDidSelectGearSettings(ActivitySelectorItem selection);
		void selectorDidSelectAddOption();
		void selectorDidTapStepsWidget(ActivitySelectorItem selection);
		void selectorViewLiveTracking();
		boolean selectorEnableLiveTracking();
		void selectorViewFavouriteRoutine(Routine routine, int selectedType);
		void selectorTrialView();
		void selectorViewLocationInfoSupport();
		void selectorViewLocationSettings();
	}

	/**
	 * One carousel entry. The "+" entry has workout type -1.
	 */
	public static class ActivitySelectorItem {
		/**
		 * Title and workout type are both read from this config, so the item changes whenever the
		 * config does.
		 */
		private final ActivityConfig activityConfig;

		public ActivitySelectorItem(ActivityConfig activityConfig) {
			this.activityConfig = activityConfig;
		}

		public String getTitle() {
			return activityConfig.getTitle();
		}

		public int getWorkoutType() {
			return activityConfig.getId();
		}

		public ActivityConfig getWorkoutTypeDef() {
			return activityConfig;
		}
	}

	// Anchors of the intro tour.
	public View viewActivitySelect;
	public View gearSettings;
	public View ivLiveTracking;
	public View ivStepsCount;

	private ViewPager pager;
	private final SelectorPagerAdapter pagerAdapter = new SelectorPagerAdapter();
	/**
	 * Its order is the page order, and the favorites list and getSelection use the same indexes.
	 */
	private final List<ActivitySelectorItem> items = new ArrayList<>();
	private ActivitySelectorDelegate delegate;
	private View controls;
	private TextView title;
	private ImageView activityIcon;
	private RecyclerView favorites;
	private View stepsWidget;
	private TextView stepsCount;
	private TextView trialBadge;
	private View locationDisabledView;
	private LiveTrackingUserRecyclerAdapter liveTrackingAdapter;

	public ActivitySelector(Context context) {
		super(context);
		setup();
	}

	public ActivitySelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		// The layout must be inflated before any findViewById below can find its views.
		inflate(getContext(), R.layout.activity_selector, this);
		pager = findViewById(R.id.activity_selector_pager);
		viewActivitySelect = pager;
		controls = findViewById(R.id.activity_selector_controls);
		title = findViewById(R.id.activity_selector_title);
		activityIcon = findViewById(R.id.activity_selector_icon);
		favorites = findViewById(R.id.activity_selector_favorites);
		gearSettings = findViewById(R.id.activity_selector_gear);
		ivLiveTracking = findViewById(R.id.activity_selector_live_tracking);
		stepsWidget = findViewById(R.id.activity_selector_steps_layout);
		ivStepsCount = findViewById(R.id.activity_selector_steps_icon);
		stepsCount = findViewById(R.id.activity_selector_steps_count);
		trialBadge = findViewById(R.id.activity_selector_trial);
		locationDisabledView = findViewById(R.id.activity_selector_location_disabled);

		// Items are loaded before the adapter is set, so the pager sees the full count from the
		// start.
		loadItems();
		pager.setAdapter(pagerAdapter);
		// Fires when the current page changes, whether by a swipe or through setCurrentItem, and
		// reports the item at that position.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Without a delegate the change is simply not reported.
				if (delegate != null) {
					delegate.selectorDidChange(items.get(position));
				}
			}
		});

		// The title opens the list of favorite types and of the selected type's favorite routines.
		favorites.setLayoutManager(new LinearLayoutManager(getContext()));
		// A second tap on the title closes the list instead of rebuilding it.
		title.setOnClickListener(v -> {
			if (favorites.getVisibility() == VISIBLE) {
				favorites.setVisibility(GONE);
				return;
			}
			// A new adapter is built on each opening, so the list shows the current items and the
			// selection at this moment.
			favorites.setAdapter(new ManageFavoriteAdapter(items, getSelection(), new ManageFavoriteAdapter.OnItemClickListner() {
				@Override
				public void onItemClick(ActivitySelectorItem item) {
					favorites.setVisibility(GONE);
					// Moving the pager here fires onPageSelected when the page differs, so the
					// delegate hears of the change.
					setSelectionByWorkoutType(item.getWorkoutType());
				}

				@Override
				public void onRoutineItemClick(Routine routine) {
					favorites.setVisibility(GONE);
					// The type is read at click time, from the page still selected behind the
					// list.
					delegate.selectorViewFavouriteRoutine(routine, getSelection().getWorkoutType());
				}
			}));
			favorites.setVisibility(VISIBLE);
		});

		gearSettings.setOnClickListener(v -> delegate.selectorDidSelectGearSettings(getSelection()));
		// The icon shows whatever state the delegate reports, not a local toggle.
		ivLiveTracking.setOnClickListener(v -> ivLiveTracking.setActivated(delegate.selectorEnableLiveTracking()));
		stepsWidget.setOnClickListener(v -> delegate.selectorDidTapStepsWidget(getSelection()));
		trialBadge.setOnClickListener(v -> delegate.selectorTrialView());
		findViewById(R.id.activity_selector_location_help).setOnClickListener(v -> delegate.selectorViewLocationInfoSupport());
		findViewById(R.id.activity_selector_location_settings).setOnClickListener(v -> delegate.selectorViewLocationSettings());

		// The faces of the people live tracking now overlap one another; a tap opens their page.
		RecyclerView liveTrackingUsers = findViewById(R.id.activity_selector_live_tracking_users);
		liveTrackingUsers.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		// The overlap distance is 12 dp converted to pixels for the screen's density.
		liveTrackingUsers.addItemDecoration(new RecyclerViewOverlapDecoration(0, DensityTool.dipToPixels(getContext(), 12)));
		liveTrackingAdapter = new LiveTrackingUserRecyclerAdapter(() -> delegate.selectorViewLiveTracking());
		liveTrackingUsers.setAdapter(liveTrackingAdapter);
	}

	/**
	 * The favorite types as the app config lists them for the main screen, "+" included.
	 */
	private void loadItems() {
		// Clearing first keeps a reload from appending duplicates.
		items.clear();
		for (ActivityConfig activityConfig : Config.appConfig().favoriteActivities(true)) {
			items.add(new ActivitySelectorItem(activityConfig));
		}
		// With getItemPosition returning POSITION_NONE, this makes the pager rebuild every page.
		pagerAdapter.notifyDataSetChanged();
	}

	public void setDelegate(ActivitySelectorDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Throws if items is empty, since index 0 would not exist.
	 */
	public ActivitySelectorItem getSelection() {
		return items.get(pager.getCurrentItem());
	}

	/**
	 * A type that is not in the carousel selects the first page.
	 */
	public void setSelectionByWorkoutType(int workoutType) {
		// Starts at 0 and the loop stops at the first match, so duplicate types select the
		// earliest page.
		int position = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getWorkoutType() == workoutType) {
				position = i;
				break;
			}
		}
		// false jumps straight to the page without the scroll animation.
		pager.setCurrentItem(position, false);
	}

	/**
	 * Reloads the favorites, for instance after a type was added to them.
	 */
	public void reset() {
		// The pager keeps its page index, not its type, so after a reload the page shown may hold
		// another type.
		loadItems();
	}

	/**
	 * Reloads the favorites keeping the selected type, and redraws the live-tracking and trial
	 * state.
	 */
	public void refresh() {
		// The type is read before reloading, because afterwards the same index may hold a
		// different type.
		int selectedType = getSelection().getWorkoutType();
		loadItems();
		setSelectionByWorkoutType(selectedType);
		// Here the live-tracking state comes from the app config rather than from the delegate.
		ivLiveTracking.setActivated(Config.appConfig().liveTrackingEnabled());
		if (MembershipAccess.isFreeTrialActive(getContext())) {
			int daysLeft = MembershipAccess.getFreeTrialRemainingDays(getContext());
			// daysLeft is passed twice: once to pick the plural form and once as the number
			// formatted into it.
			trialBadge.setText(getResources().getQuantityString(R.plurals.free_trial_days_left, daysLeft, daysLeft));
			trialBadge.setVisibility(VISIBLE);
		} else {
			trialBadge.setVisibility(GONE);
		}
	}

	/**
	 * The play button: the "+" page asks for a new type, any other page starts its workout.
	 */
	public void onQuickStart(boolean destinationSelectedOnGps) {
		// -1 marks the "+" page, so the play button there asks for a new type instead of starting
		// a workout.
		if (getSelection().getWorkoutType() == -1) {
			delegate.selectorDidSelectAddOption();
		} else {
			delegate.selectorDidSelectQuickStart(getSelection(), destinationSelectedOnGps);
		}
	}

	/**
	 * While another tab covers the carousel, its photo is dimmed and its controls hidden.
	 */
	public void setAsBackground(boolean background) {
		// At 0.3 alpha the pages stay visible but faded behind the other tab.
		pager.setAlpha(background ? 0.3f : 1f);
		// INVISIBLE keeps the controls' space, so the layout does not shift when they come back.
		controls.setVisibility(background ? INVISIBLE : VISIBLE);
	}

	public View getLocationDisabledView() {
		return locationDisabledView;
	}

	public void showSensorsWidget(boolean show) {
		stepsWidget.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * A null count shows as "--".
	 */
	public void updateStepsCount(Integer steps) {
		// The integer format groups digits by the default locale, so 12345 becomes "12,345" in US
		// English.
		stepsCount.setText(steps == null ? "--" : NumberFormat.getIntegerInstance().format(steps));
	}

	public void setLiveTrackingSessions(ArrayList<LiveTrackingCount.Sessions> sessions) {
		liveTrackingAdapter.addSessionData(sessions);
	}

	public void updateActivityTypeTitle(String activityTypeTitle) {
		title.setText(activityTypeTitle);
	}

	public void updateActivityIcon(Bitmap icon) {
		activityIcon.setImageBitmap(icon);
	}

	/**
	 * Rebuilds the pages so their photos fit the new orientation.
	 */
	public void setOrientation(int orientation) {
		// notifyDataSetChanged together with POSITION_NONE makes every page be destroyed and
		// created anew.
		pagerAdapter.notifyDataSetChanged();
	}

	private class SelectorPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// Each page view is its own key object, as instantiateItem returns the view itself.
			return view == object;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			final ActivitySelectorItem item = items.get(position);
			ActivitySelectorView page = new ActivitySelectorView(getContext(), item);
			// A tap on the "+" page itself asks for a new type, just as the play button does
			// there.
			if (item.getWorkoutType() == -1) {
				page.setOnClickListener(v -> delegate.selectorDidSelectAddOption());
			}
			// The page must be added to the container before it is returned, or the pager would
			// have nothing to show.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			// Pages are rebuilt on every change, so a reloaded list never shows a stale type.
			return POSITION_NONE;
		}
	}
}
