/*
 * Supplies the pager's pages for a list of view types. It creates a DailyActivityFragment for the
 * daily, weekly and monthly types and a BestActivityFragment for the best type, and tells each one
 * its type through setViewType. getItem stores every fragment it creates in views at its position,
 * so setDailyRecords and setBestActivityRecords can push new data to the pages created so far.
 * Page titles come from string resources chosen by type.
 */
package com.elvalio.app.view;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.fragment.daily_activities.BestActivityFragment;
import com.elvalio.app.fragment.daily_activities.DailyActivityFragment;
import com.elvalio.app.model.best.BestActivityRecords;
import com.elvalio.app.model.goal.ActivityGoal;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides Fragment(s) for the viewPager to display, one for each VIEWTYPE in the layouts list
 */
public class DailyActivityViewAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "RoutesAndRoutineViewAdapter";
    /**
     * The order of this list fixes the page order, and views is sized from it once in the
     * constructor.
     */
    private final ArrayList<DailyActivityViewFragment.VIEWTYPE> layouts;
    private final DailyActivityViewFragment[] views;


    public DailyActivityViewAdapter(FragmentManager fm, ArrayList<DailyActivityViewFragment.VIEWTYPE> layouts) {
        // With this behaviour only the page on screen is moved to the resumed state, and the
        // others stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.layouts = layouts;
        views = new DailyActivityViewFragment[layouts.size()];
    }


    public String getPageTitleByLayoutType(DailyActivityViewFragment.VIEWTYPE vt) {
        // Fallback title for any type without a case, such as ANNUAL.
        String tabName = "VIEW";
        switch (vt) {
            case DAILY:
                tabName = ElvalioApplication.get().getString(R.string.daily);
                break;
            case WEEKLY:
                tabName = ElvalioApplication.get().getString(R.string.weekly);
                break;
            case MONTHLY:
                tabName = ElvalioApplication.get().getString(R.string.monthly);
                break;
            case BEST:
                tabName = ElvalioApplication.get().getString(R.string.best);
                break;
        }
        return tabName;
    }


    @Override
    public int getCount() {
        return layouts.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        DailyActivityViewFragment workoutFragment = getWorkoutFragment(position);
        // Remembered so later data updates reach this page; a page that is created again
        // overwrites its slot.
        views[position] = workoutFragment;
        // The cast relies on every DailyActivityViewFragment returned here being a Fragment
        // subclass.
        return (Fragment)workoutFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getPageTitleByLayoutType(layouts.get(position));
    }

    private DailyActivityViewFragment getWorkoutFragment(int position) {
        DailyActivityFragment activityFragment;
        DailyActivityViewFragment viewFragment = null;
        switch (layouts.get(position)) {
            case DAILY:
                activityFragment = DailyActivityFragment.newInstance();
                activityFragment.setViewType(DailyActivityViewFragment.VIEWTYPE.DAILY);
                viewFragment = activityFragment;
                break;
            case WEEKLY:
                activityFragment = DailyActivityFragment.newInstance();
                activityFragment.setViewType(DailyActivityViewFragment.VIEWTYPE.WEEKLY);
                viewFragment = activityFragment;
                break;
            case MONTHLY:
                activityFragment = DailyActivityFragment.newInstance();
                activityFragment.setViewType(DailyActivityViewFragment.VIEWTYPE.MONTHLY);
                viewFragment = activityFragment;
                break;
            case BEST:
                BestActivityFragment fragment = BestActivityFragment.newInstance();
                fragment.setViewType(DailyActivityViewFragment.VIEWTYPE.BEST);
                viewFragment = fragment;
                break;
        }
        return viewFragment;
    }

    public void setDailyRecords(List<ActivityGoal> records) {
        // A slot stays null until getItem has created that page, and null slots are skipped. Data
        // set before a page exists is not handed to it later.
        for (DailyActivityViewFragment vf: views) {
            if (vf != null) {
                vf.setDailyActivityGoal(records);
            }
        }
    }

    public void setBestActivityRecords(BestActivityRecords bestActivityRecord) {
        for (DailyActivityViewFragment vf: views) {
            if (vf != null) {
                vf.setBestActivityRecord(bestActivityRecord);
            }
        }
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        // Returning null drops the base adapter's saved fragment states, so restoreState gets
        // nothing to rebuild pages from.
        return null;   // fragment state is not saved
    }
}
