/*
 * Binds each ActivityGoal of one goal group to a row showing its target or description, a progress
 * bar, a unit icon, and confetti once progress reaches 100. The group type given at construction
 * picks between two layouts. FAV rows show imgFav, a percentage and evaluation details; other rows
 * show the activity type, a unit and period line, and either the percentage or an appreciation
 * text. In both layouts the goal types WEIGHT_COMPARE_SIMPLE_TARGET and WORKOUT_FITNESS_PLAN show
 * the description instead of the numeric target and trim the unit details. getUnitIcon and getUnit
 * turn unit and period strings into an icon and a label, and taps go to the header adapter's
 * listener.
 */
package com.elvalio.app.adapter.goal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.konfetti.KonfettiView;
import com.elvalio.app.konfetti.ParticleSystem;
import com.elvalio.app.konfetti.emitters.StreamEmitter;
import com.elvalio.app.konfetti.models.Shape;
import com.elvalio.app.konfetti.models.Size;
import com.elvalio.app.model.goal.ActivityGoal;
import com.elvalio.app.model.goal.MyGoal;
import com.elvalio.app.view.DailyStepsProgressSeekBar;
import com.elvalio.kit.development.DeviceConfig;

import java.text.DecimalFormat;
import java.util.List;

public class MyGoalItemAdapter extends RecyclerView.Adapter<MyGoalItemAdapter.CreateGoalViewHolder> {
    private final Context context;
    /**
     * Fixed for the adapter's life. MyGoalHeaderAdapter builds a new instance on every header
     * bind, so a different group arrives as a new adapter.
     */
    private MyGoal.VIEWTYPE goalId;
    private final List<ActivityGoal> goalItemList;
    /**
     * Typed as the header adapter's listener, so taps from every nested list reach the one
     * listener the header adapter was given.
     */
    private MyGoalHeaderAdapter.OnItemClickListener onItemClickListener;

    public MyGoalItemAdapter(final Context context, final MyGoal.VIEWTYPE goalId, final List<ActivityGoal> goalItemList,
                             final MyGoalHeaderAdapter.OnItemClickListener onItemClickListener) {
        this.context = context;
        this.goalId = goalId;
        this.goalItemList = goalItemList;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public CreateGoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_my_goal, parent, false);
        return new CreateGoalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreateGoalViewHolder holder, int position) {
        final ActivityGoal myGoalItem = goalItemList.get(position);
        // The score is scaled by 100 and truncated toward zero; for example, 0.756 gives 75 and
        // 1.0 gives 100. The 100 threshold below decides both the confetti and which progress text
        // appears.
        final int progress = (int) (myGoalItem.evalResults.score*100);
        final String unit;
        // Missing units, goal types and progress descriptions become "", so the equals checks,
        // switch and string joins below never receive null.
        if (myGoalItem.instructions.evalInstruction.units!=null)
            unit = myGoalItem.instructions.evalInstruction.units;
        else
            unit = "";

        final String goalType;
        if (myGoalItem.goalType!=null)
            goalType = myGoalItem.goalType;
        else
            goalType = "";

        final String title = myGoalItem.description;
        final String subtitle;
        if (myGoalItem.evalResults.goalProgressDescription!=null)
            subtitle = myGoalItem.evalResults.goalProgressDescription;
        else
            subtitle = "";

        final String goalPeriod = myGoalItem.evalResults.goalPeriod;
        final String activityType = myGoalItem.instructions.evalInstruction.activityType;
        // Groups thousands and drops the fraction; for example, a target of 12500 formats as
        // "12,500".
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        final String goalTarget = decimalFormat.format(myGoalItem.evalResults.goalTarget);
        final String evaluation = decimalFormat.format(myGoalItem.evalResults.evaluation);;

        // These two goal types show the goal's description where other goals show the formatted
        // target.
        if (goalType.equals("WEIGHT_COMPARE_SIMPLE_TARGET") || goalType.equals("WORKOUT_FITNESS_PLAN")) {
            holder.txtGoalTarget.setVisibility(View.GONE);
            holder.txtGoalDescription.setVisibility(View.VISIBLE);
            holder.txtGoalDescription.setText(title);
            // Only FAV rows force the description colour, choosing white for the dark theme and
            // black otherwise.
            if (goalId == MyGoal.VIEWTYPE.FAV) {
                if (DeviceConfig.getInstance(context).isDarkTheme()) {
                    holder.txtGoalDescription.setTextColor(ContextCompat.getColor(context, R.color.elvalio_white));
                } else {
                    holder.txtGoalDescription.setTextColor(ContextCompat.getColor(context, R.color.elvalio_black));
                }
            }
        } else {
            holder.txtGoalDescription.setVisibility(View.GONE);
            holder.txtGoalTarget.setVisibility(View.VISIBLE);
            holder.txtGoalTarget.setText(goalTarget);
        }

        // The bar gets the same truncated percent that the text views show.
        holder.goalProgress.setProgress(progress);

        // A rebound row first drops the confetti of the goal it showed before.
        holder.goalKonfetti.reset();
        // Completed goals get a confetti stream
        if (progress >= 100) {
            // The confetti keeps streaming until the row is bound again, and the time to live
            // given is 60 * 60 * 1000 ms, one hour.
            final ParticleSystem particleSystem = holder.goalKonfetti.build();
            particleSystem.addColors(
                    ContextCompat.getColor(context, R.color.elvalio_blue),
                    ContextCompat.getColor(context, R.color.elvalio_teal),
                    ContextCompat.getColor(context, R.color.elvalio_green),
                    ContextCompat.getColor(context, R.color.elvalio_yellow),
                    ContextCompat.getColor(context, R.color.elvalio_orange),
                    ContextCompat.getColor(context, R.color.elvalio_red))
                    .setDirection(0.0, 359.0)
                    .setSpeed(2f, 5f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(60 * 60 * 1000L)
                    .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                    .addSizes(new Size(12, 5f))
                    .setPosition(-50f, Float.valueOf(2000), -50f, Float.valueOf(-50))
                    .streamFor(100, StreamEmitter.INDEFINITE);
        }
        // FAV rows hide the general type icon, type text and info line. The branches below decide
        // what replaces them.
        if (goalId == MyGoal.VIEWTYPE.FAV) {
            holder.imgFav.setVisibility(View.VISIBLE);
            holder.imgGoalType.setVisibility(View.GONE);
            holder.txtGoalType.setVisibility(View.GONE);
            holder.txtGoalInfo.setVisibility(View.GONE);

            // Fitness plans in FAV rows show only the progress description under the title.
            if (goalType.equals("WORKOUT_FITNESS_PLAN") ) {
                holder.clFavGoalInfo.setVisibility(View.GONE);
                holder.txtEvaluation.setVisibility(View.VISIBLE);
                holder.txtEvaluation.setText(subtitle);
            } else if (goalType.equals("WEIGHT_COMPARE_SIMPLE_TARGET")) {
                // Weight goals put the unit icon back and show the raw evaluation value, not the
                // grouped string, followed by a space and the unit.
                holder.imgGoalType.setVisibility(View.VISIBLE);
                holder.imgGoalType.setImageDrawable(getUnitIcon(unit));
                holder.clFavGoalInfo.setVisibility(View.GONE);
                holder.txtEvaluation.setVisibility(View.VISIBLE);
                holder.txtEvaluation.setText(myGoalItem.evalResults.evaluation + " " +  unit);
            } else {
                // Other goal types show the unit label, its icon and the lower-cased period, e.g.
                // WEEKLY shown as weekly.
                holder.clFavGoalInfo.setVisibility(View.VISIBLE);
                holder.txtFavGoalType.setText(unit);
                holder.imgFavGoalType.setImageDrawable(getUnitIcon(unit));
                holder.txtFavGoalPeriod.setText(goalPeriod.toLowerCase());
                // The evaluation line appears only once the goal is complete; for example, an
                // evaluation of 10500 against a target of 10000 steps reads "10,500 of 10,000
                // steps".
                if (progress >= 100) {
                    holder.txtEvaluation.setVisibility(View.VISIBLE);
                    holder.txtEvaluation.setText(evaluation + " of " + goalTarget + " " + unit);
                } else {
                    holder.txtEvaluation.setVisibility(View.GONE);
                }
            }
            // FAV rows show the percent in txtGoalProgress, while the list-style percent and the
            // appreciation text stay hidden.
            holder.txtGoalProgressList.setVisibility(View.GONE);
            holder.txtGoalProgress.setVisibility(View.VISIBLE);
            holder.txtGoalProgress.setText(progress + "%");
            holder.txtAppreciation.setVisibility(View.GONE);
        } else {
            // Visibilities are set again here because a recycled holder keeps whatever an earlier
            // bind left on it.
            holder.imgFav.setVisibility(View.GONE);
            holder.imgGoalType.setVisibility(View.VISIBLE);
            holder.imgGoalType.setImageDrawable(getUnitIcon(unit));
            holder.txtGoalType.setVisibility(View.VISIBLE);
            // A null activity type hides the label, "ALL" reads as Exercise, and any other value
            // is shown lower-cased, e.g. RUNNING as running.
            if (activityType == null)
                holder.txtGoalType.setVisibility(View.GONE);
            else if (activityType.equals("ALL"))
                holder.txtGoalType.setText("Exercise");
            else {
                String lowerCaseText = activityType.toLowerCase();
                holder.txtGoalType.setText(lowerCaseText);
            }
            holder.clFavGoalInfo.setVisibility(View.GONE);
            if (goalType.equals("WORKOUT_FITNESS_PLAN") ) {
                // Fitness plans hide the icon, type and info line, leaving the description and
                // progress.
                holder.imgGoalType.setVisibility(View.GONE);
                holder.txtGoalInfo.setVisibility(View.GONE);
                holder.txtGoalType.setVisibility(View.GONE);
            } else if (goalType.equals("WEIGHT_COMPARE_SIMPLE_TARGET")) {
                // Weight goals keep the icon and type but hide the unit and period line.
                holder.txtGoalInfo.setVisibility(View.GONE);
            } else {
                holder.txtGoalInfo.setVisibility(View.VISIBLE);
                // Shows the unit and period label built by getUnit, e.g. "steps daily".
                holder.txtGoalInfo.setText(getUnit(myGoalItem));
            }

            holder.txtGoalProgress.setVisibility(View.GONE);
            // Below 100 the row shows the percent. At or above 100, the progress description
            // replaces it as the appreciation text.
            if (progress < 100) {
                holder.txtAppreciation.setVisibility(View.GONE);
                holder.txtGoalProgressList.setVisibility(View.VISIBLE);
                holder.txtGoalProgressList.setText(progress + "%");
            } else {
                holder.txtGoalProgressList.setVisibility(View.GONE);
                holder.txtAppreciation.setVisibility(View.VISIBLE);
                holder.txtAppreciation.setText(subtitle);
            }
        }

        // Reattached on each bind, so a recycled row reports the goal it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClickListener(myGoalItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return goalItemList == null ? 0 : goalItemList.size();
    }

    /**
     * Units are matched exactly and case-sensitively, so "KM" gets the distance icon but "km" does
     * not. Unknown units, including "", return null, which leaves the ImageView empty.
     */
    private Drawable getUnitIcon(final String unit) {
        switch (unit) {
            case "KM":
            case "miles":
                return ContextCompat.getDrawable(context, R.drawable.widget_location_icon_orange);
            case "minutes":
                return ContextCompat.getDrawable(context, R.drawable.ic_square_duration);
            case "steps":
                return ContextCompat.getDrawable(context, R.drawable.health_vitals_steps_icon);
            case "kg":
            case "lbs":
                return ContextCompat.getDrawable(context, R.drawable.health_vitals_weight_icon);
            case "calories":
                // Only the calories icon is tinted, orange, after loading. The null check guards
                // the case where ContextCompat returns no drawable.
                final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.white_icons_calorie);
                if (drawable != null) {
                    drawable.setTint(ContextCompat.getColor(context, R.color.elvalio_orange));
                }
                return drawable;
            default:
                return null;
        }
    }

    /**
     * For example, units "steps" with period DAILY give "steps daily", and ANNUAL becomes "yearly"
     * rather than "annual". With no units, the label starts with a space.
     */
    private String getUnit(final ActivityGoal activityGoal) {
        final String units = activityGoal.instructions.evalInstruction.units != null
                ? activityGoal.instructions.evalInstruction.units : "";
        final String period = activityGoal.evalResults.goalPeriod;
        if (period.equals(MyGoal.VIEWTYPE.ANNUAL.name()))
            return  units + " yearly";
        else
            return  units + " " + period.toLowerCase();
    }

    /**
     * Looks up each child view once per inflated row, so binds only set data.
     */
    static class CreateGoalViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgFav;
        private final ImageView imgGoalType;
        private final TextView txtGoalType;
        private final TextView txtGoalTarget;
        private final TextView txtGoalDescription;
        private final TextView txtGoalProgressList;
        private final TextView txtGoalInfo;
        private final ConstraintLayout clFavGoalInfo;
        private final TextView txtFavGoalType;
        private final ImageView imgFavGoalType;
        private final TextView txtFavGoalPeriod;
        private final TextView txtGoalProgress;
        private final DailyStepsProgressSeekBar goalProgress;
        private final TextView txtAppreciation;
        private final TextView txtEvaluation;
        private final KonfettiView goalKonfetti;

        public CreateGoalViewHolder(View itemView) {
            super(itemView);
            imgFav = itemView.findViewById(R.id.img_fav);
            imgGoalType = itemView.findViewById(R.id.img_goal_type);
            txtGoalType = itemView.findViewById(R.id.txt_goal_type);
            txtGoalTarget = itemView.findViewById(R.id.txt_goal_target);
            txtGoalDescription = itemView.findViewById(R.id.txt_goal_description);
            txtGoalProgressList = itemView.findViewById(R.id.txt_goal_progress_list);
            txtGoalInfo = itemView.findViewById(R.id.txt_goal_info);
            clFavGoalInfo = itemView.findViewById(R.id.cl_fav_goal_info);
            txtFavGoalType = itemView.findViewById(R.id.txt_fav_goal_type);
            imgFavGoalType = itemView.findViewById(R.id.img_fav_goal_type);
            txtFavGoalPeriod = itemView.findViewById(R.id.txt_fav_goal_period);
            txtGoalProgress = itemView.findViewById(R.id.txt_goal_progress);
            goalProgress = itemView.findViewById(R.id.goal_progress);
            txtAppreciation = itemView.findViewById(R.id.txt_appreciation);
            txtEvaluation = itemView.findViewById(R.id.txt_evaluation);
            goalKonfetti = itemView.findViewById(R.id.goal_konfetti);
        }
    }
}
