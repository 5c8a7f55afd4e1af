/*
 * Supplies a Spinner with one text row per routine, showing the routine's own name or, when that
 * is null or empty, its RoutineDef name. The row count follows the list size, and each row is
 * built in getView.
 */
package com.elvalio.app.adapter.workout.routine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.model.workout.routine.Routine;

import java.util.ArrayList;

public class WorkoutRoutineSpinnerAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflter;
    private final ArrayList<Routine> routineArrayList;

    public WorkoutRoutineSpinnerAdapter(Context context, ArrayList<Routine> routineArrayList) {
        this.context = context;
        this.routineArrayList = routineArrayList;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return routineArrayList.size(); // size of routine list
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The passed-in view is never reused, so every call inflates a new row, and inflating with
        // a null parent means the row's root layout parameters are not applied.
        view = inflter.inflate(R.layout.spinner_dropdown_item, null); // inflate the layout
        TextView label = (TextView) view.findViewById(R.id.tv_spinner_dropdown_item); // get the reference of TextView
        if (routineArrayList.get(i).getName() != null && !routineArrayList.get(i).getName().isEmpty()) {
            label.setText((routineArrayList.get(i).getName()));
        } else {
            label.setText((routineArrayList.get(i).getRoutineDef().getName()));
        }
        return view;
    }
}
