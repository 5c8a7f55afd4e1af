/*
 * Lists the favourites for one workout type as a single mixed list. The favourite routines that
 * WorkoutRoutineList returns for the selected item's workout type come first, followed by the
 * passed activity items. Because rows are stored as plain Objects, onBindViewHolder branches on
 * the runtime type. ActivitySelectorItem rows show their title and an asset icon. Routine rows
 * show the routine name, the selected item's icon and a badge drawable. Clicks go to onItemClick
 * or onRoutineItemClick to match the row type.
 */
package com.elvalio.app.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.app.view.ActivitySelector.ActivitySelectorItem;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ManageFavoriteAdapter extends RecyclerView.Adapter<ManageFavoriteAdapter.ViewHolder> {
    private static final String TAG = ManageFavoriteAdapter.class.getSimpleName();
    /**
     * Holds Routine and ActivitySelectorItem objects; onBindViewHolder casts any element that is
     * not an ActivitySelectorItem to Routine.
     */
    private List<Object> items = new ArrayList<>();
    private Context mContext;
    private final OnItemClickListner onItemClickListner;
    /**
     * The selected item whose workout type picks the favourite routines; it also supplies the icon
     * shown on every routine row.
     */
    private final ActivitySelectorItem activitySelectorItem;


    public interface OnItemClickListner {
        void onItemClick(ActivitySelectorItem routine);

        void onRoutineItemClick(Routine routine);
    }

    public ManageFavoriteAdapter(List<ActivitySelectorItem> items, ActivitySelectorItem activitySelectorItem, OnItemClickListner onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
        this.activitySelectorItem = activitySelectorItem;
        // Routines seed the list, so they come before the activity items; for example, 2 routines
        // plus 3 items, one of them of type -1, give 4 rows with the routines at positions 0 and
        // 1.
        this.items = new ArrayList<>(WorkoutRoutineList.getInstance().getFavouriteRoutineByWorkoutType(activitySelectorItem.getWorkoutType()));

        for (ActivitySelectorItem item : items) {
            // Items whose workout type is -1 are left out of the list.
            if (item.getWorkoutType() != -1) {
                this.items.add(item);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_option_activity_list_layout, null);
        // Kept so onBindViewHolder can open assets; binding therefore relies on a holder having
        // been created first.
        mContext = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ManageFavoriteAdapter.ViewHolder holder, final int i) {
        // The position is read from the holder instead of the i parameter.
        Object item = items.get(holder.getBindingAdapterPosition());
        if (item instanceof ActivitySelectorItem) {
            final ActivitySelectorItem activitySelectorItem = (ActivitySelectorItem) item;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListner.onItemClick(activitySelectorItem);
                }
            });
            holder.tvfavoriteActivityName.setText(activitySelectorItem.getTitle());
            String iconLocation = "";
            // SPIN, -2 and -3 share the fixed spin icon; any other type builds a path such as
            // ActivityIcons/<iconName>.png from its type definition.
            if (activitySelectorItem.getWorkoutType() == WorkoutType.SPIN || activitySelectorItem.getWorkoutType() == -2 || activitySelectorItem.getWorkoutType() == -3) {
                iconLocation = String.format("ActivityIcons/%s.png", "DFITSpinBlackIcon");
            } else {
                iconLocation = String.format("ActivityIcons/%s.png", activitySelectorItem.getWorkoutTypeDef().getIconName());
            }
            Bitmap b = null;
            try {
                // Hidden here because a recycled holder may have last shown a routine row, which
                // made the badge visible.
                holder.ivNotesRoutineIcon.setVisibility(View.GONE);
                // Try-with-resources closes the asset stream. If the asset can't be opened, the
                // error is logged and setImageBitmap is skipped, so the previous icon stays.
                try (InputStream is = mContext.getAssets().open(iconLocation)) {
                    b = BitmapFactory.decodeStream(is);
                }
                holder.ivActivityIcon.setImageBitmap(b);
            } catch (Exception e) {
                DebugLog.e(TAG, "onBindViewHolder: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            final Routine routine = (Routine) item;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListner.onRoutineItemClick(routine);
                }
            });
            holder.tvfavoriteActivityName.setText(routine.getRoutineDef().getName());
            String iconLocation = "";
            // Uses the adapter's selected item rather than the routine, so all routine rows show
            // the same workout-type icon.
            if (activitySelectorItem.getWorkoutType() == WorkoutType.SPIN || activitySelectorItem.getWorkoutType() == -2 || activitySelectorItem.getWorkoutType() == -3) {
                iconLocation = String.format("ActivityIcons/%s.png", "DFITSpinBlackIcon");
            } else {
                iconLocation = String.format("ActivityIcons/%s.png", activitySelectorItem.getWorkoutTypeDef().getIconName());
            }
            Bitmap b = null;
            try {
                try (InputStream is = mContext.getAssets().open(iconLocation)) {
                    b = BitmapFactory.decodeStream(is);
                }
                holder.ivActivityIcon.setImageBitmap(b);
            } catch (Exception e) {
                DebugLog.e(TAG, "onBindViewHolder: " + e.getMessage());
                e.printStackTrace();
            }
            int routeIcon=-1;
            // Badge priority: a video whose type equals "youtube" ignoring case, then a non-empty
            // ghost workout, then the custom routines drawable.
            if (routine.isHasVideo() && (routine.getRoutineDef().video.videoType.equalsIgnoreCase("youtube"))) {
                routeIcon = R.drawable.youtube_icon;
            } else if (routine.getGhost_workout() != null && !routine.getGhost_workout().isEmpty()) {
                routeIcon = R.drawable.routes_icon;
            } else {
                routeIcon = R.drawable.custom_routines;
            }

            // Made visible again because activity rows hide it and holders are shared between both
            // row kinds.
            holder.ivNotesRoutineIcon.setVisibility(View.VISIBLE);
            holder.ivNotesRoutineIcon.setImageResource(routeIcon);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvfavoriteActivityName;
        ImageView ivActivityIcon,ivNotesRoutineIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvfavoriteActivityName = itemView.findViewById(R.id.tv_manage_favorite_name);
            ivActivityIcon = itemView.findViewById(R.id.iv_activity_icon);
            ivNotesRoutineIcon = itemView.findViewById(R.id.iv_routine_icon);
        }
    }
}
