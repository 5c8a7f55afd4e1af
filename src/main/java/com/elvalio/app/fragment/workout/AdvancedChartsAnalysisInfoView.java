/*
 * Fills one workout page with a centred column: an icon, the feature name in the theme's text
 * colour, and an upgrade button that starts MyUpgradesActivity. It meets the WorkoutFragment
 * contract with empty methods, so any listener, data model, snapshot, orientation or display
 * setting that the workout view passes in is ignored, and the page looks the same in every state.
 */
package com.elvalio.app.fragment.workout;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * The last workout page for members without the advanced charts: it names the feature and opens
 * the upgrades screen. It shows no workout data, so the workout calls do nothing.
 */
public class AdvancedChartsAnalysisInfoView extends Fragment implements WorkoutFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code each time the view is created, with no inflated resource and
        // no state kept between creations.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.heart_zones_settings);
        layout.addView(icon);

        TextView name = new TextView(getContext());
        name.setText(R.string.advanced_charts_zones_analysis);
        name.setTextColor(FDTheme.getTextColor());
        name.setGravity(Gravity.CENTER);
        layout.addView(name);

        Button upgrade = new Button(getContext());
        upgrade.setText(R.string.upgrade);
        // Started without asking for a result, so the RESULT_OK that MyUpgradesActivity sets is
        // not read here.
        upgrade.setOnClickListener(v -> startActivity(new Intent(getContext(), MyUpgradesActivity.class)));
        layout.addView(upgrade);
        return layout;
    }

    /**
     * Left empty because the page raises no workout events, so it keeps no listener.
     */
    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
    }

    @Override
    public void setDataModel(WorkoutPresenter dataModel) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onPaused(boolean isWorkoutPaused) {
    }

    /**
     * Live snapshots are dropped, so the page never needs a refresh.
     */
    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshotData, boolean isSnapshotFinished, boolean paintGlance) {
    }

    @Override
    public void setOrientation(int orientation) {
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
    }

    @Override
    public void setDaylightMode(boolean daylightGraphicsOn) {
    }

    @Override
    public void setSeriesType(int seriesType) {
    }
}
