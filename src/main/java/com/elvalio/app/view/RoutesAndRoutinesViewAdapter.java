/*
 * Pager adapter that turns a list of page type codes into routines, routes or assessments
 * fragments. Page count and titles come straight from the list, and getItem builds a new fragment
 * for a position, configured with whatever workout type and view type the adapter holds at that
 * moment. Those values should therefore be set through setWorkoutType and setWorkoutViewType
 * before pages are created; pages built earlier keep the old values. The constructor also
 * registers a page change listener on the pager whose callbacks all do nothing.
 */
package com.elvalio.app.view;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.fragment.routine.AssessmentListFragment;
import com.elvalio.app.fragment.routine.RoutesAndRoutinesBaseFragment;
import com.elvalio.app.fragment.routine.RoutesFragment;
import com.elvalio.app.fragment.routine.RoutinesFragment;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.ArrayList;

/*
 * RoutesAndRoutinesViewAdapter Class
 * This class is used to bind a fragment to a pager container.
 */
public class RoutesAndRoutinesViewAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "RoutesAndRoutineViewAdapter";

    private final ViewPager parent;
    private final ArrayList<Integer> layouts;
    private ActivityConfig activityConfig;
    private WorkoutTypeDef workoutType;
    private WorkoutPresenter workout;
    private Integer workoutViewType;

    public RoutesAndRoutinesViewAdapter(FragmentManager fragmentManager, ViewPager parent, ArrayList<Integer> layouts) {
        // Only the page on screen is resumed; the other pages the pager keeps stay at most
        // started.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.layouts = layouts;
        this.parent = parent;
        parent.addOnPageChangeListener(pageChangeListener);
    }


    @Override
    public Parcelable saveState() {
        // Returning null gives the pager no saved adapter state, so this adapter carries no page
        // fragment states across a save and restore.
        return null;
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing.  Not needed for displaying these views
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing.  Not needed for displaying these views
        }


    };

    public String getPageTitleByLayoutType(int type) {
        // Any type outside the three known codes gets the fixed title "VIEW".
        String title = "VIEW";
        switch (type) {
            case RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTINES:
                title = ElvalioApplication.get().getString(R.string.routines);
                break;
            case RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTES:
                title = ElvalioApplication.get().getString(R.string.routes);
                break;
            case RoutesAndRoutinesBaseFragment.VIEWTYPE_ASSESSMENTS:
                title = ElvalioApplication.get().getString(R.string.assessments);
                break;
        }

        return title;
    }

    @Override
    public int getCount() {
        return layouts.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The cast relies on each class built in getWorkoutFragment being a Fragment; an unknown
        // type yields null.
        return (Fragment) getWorkoutFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getPageTitleByLayoutType(layouts.get(position));
    }


    /**
     * Creates a new instance on every call with nothing cached; FragmentStatePagerAdapter calls
     * getItem only when it holds no fragment for the position. For layouts [VIEWTYPE_ROUTINES,
     * VIEWTYPE_ROUTES], position 0 gives a routines page and position 1 a routes page.
     */
    private RoutesAndRoutinesFragment getWorkoutFragment(int position) {

        RoutesAndRoutinesFragment workoutFragment = null;
        // return the fragment associated with the layout type
        switch (layouts.get(position)) {
            case RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTINES:
                workoutFragment = RoutinesFragment.newInstance();
                workoutFragment.setWorkoutType(workoutType);
                workoutFragment.setViewType(RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTINES);
                workoutFragment.setWorkoutViewType(workoutViewType);
                break;
            case RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTES:
                workoutFragment = RoutesFragment.newInstance();
                workoutFragment.setViewType(RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTES);
                workoutFragment.setWorkoutType(workoutType);
                workoutFragment.setWorkoutViewType(workoutViewType);
                break;
            case RoutesAndRoutinesBaseFragment.VIEWTYPE_ASSESSMENTS:
                workoutFragment = AssessmentListFragment.newInstance();
                workoutFragment.setWorkoutType(workoutType);
                workoutFragment.setWorkoutViewType(workoutViewType);
                break;
        }
        return workoutFragment;
    }

    /**
     * Read when the next page fragment is built; pages that already exist are not updated.
     */
    public void setWorkoutType(WorkoutTypeDef workoutType) {
        this.workoutType = workoutType;

    }

    /**
     * Like setWorkoutType, this affects only fragments created after the call.
     */
    public void setWorkoutViewType(Integer workoutViewType) {
        this.workoutViewType = workoutViewType;

    }

}
