/*
 * Shows a bottom-sheet dialog for one workout type. onCreate reads the type from the "ViewType"
 * argument, and onCreateView fills the header with that type's title and icon. onActivityCreated
 * embeds a WorkoutPreferenceFragment with the same arguments into R.id.content and sets the
 * sheet's height. Tapping the icon or the title starts a workout of that type through
 * startWorkOutActivity, while the close icon only dismisses the sheet.
 */
package com.elvalio.app.activity.workout.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class WorkoutPrefsBottomSheetFragment extends AppCompatDialogFragment
{

	/**
	 * Kept after onCreateView so that onActivityCreated can set its height.
	 */
	private View rootView;
	private BottomSheetDialog bottomSheetDialog;
	private WorkoutTypeDef workoutType;
	private final static int MY_SENSORS_ACTIVITY_REQUEST_CODE= 254;

	/**
	 * Runs before onCreateView, so workoutType is resolved before the header reads its title and
	 * icon.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );


		if(getArguments() != null)
		{
			Bundle args = getArguments();
			if(args.containsKey("ViewType"))
			{
				int type = args.getInt("ViewType");
				workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(type);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
	{
		rootView = inflater.inflate( R.layout.workout_prefs_bottom_sheet, container, false );
		TextView tvWorkoutType = rootView.findViewById( R.id.tv_workout_option );

		tvWorkoutType.setText( workoutType.getDisplayTitle() );
		ImageView workoutTypeIcon = rootView.findViewById( R.id.iv_workout_option );
		workoutTypeIcon.setImageResource( ElvalioWorkoutTypes.getImageResourceByWorkoutType( getContext(), workoutType ) );

		workoutTypeIcon.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				startWorkOutActivity();
			}
		} );

		tvWorkoutType.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				startWorkOutActivity();
			}
		} );

		ImageView closeBottomSheet = rootView.findViewById( R.id.iv_workout_option_close );

		closeBottomSheet.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				dismiss();
			}
		} );

		return rootView;
	}

	/**
	 * The steps run in a fixed order. The type's id is stored as the last selection and marked as
	 * favorite, and the type definitions are saved. Any selected routine is cleared, the type is
	 * resolved again from the config id and logged as "/<page>_Quickstart", and the workout is set
	 * up. WorkoutActivity is then started and the sheet dismissed.
	 */
	private void startWorkOutActivity()
	{
		ActivityConfig config = Config.activityConfig(workoutType.getWorkoutType());
		storeLastWorkoutSelection(config);
		config.setFavoriteActivity(true);
		WorkoutTypeDefManager.save();

		// Clears the selected routine, so the quick-started workout runs without one.
		RoutineDefinitions.getInstance().setSelectedRoutine(null);

		WorkoutTypeDef workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition( config.getId() );

		AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_Quickstart", workoutType.getAnalyticsPageName()));

		WorkoutManager.getInstance(getActivity()).setupWorkout(workoutType, true, null);

		// With CLEAR_TOP, if WorkoutActivity is already in the task, the activities above it are
		// finished.
		Intent intent = new Intent( getActivity(), WorkoutActivity.class ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( intent );

		dismiss();
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		bottomSheetDialog = new BottomSheetDialog( getActivity(), getTheme() );
		// The sheet opens fully expanded rather than in its collapsed peek state.
		bottomSheetDialog.getBehavior().setState( BottomSheetBehavior.STATE_EXPANDED );
		return bottomSheetDialog;
	}

	@Override
	public void onActivityCreated( @Nullable Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		// On recreation the child fragment manager restores the embedded fragment itself, so
		// adding it again here would create a second copy. The height is set only on first
		// creation.
		if ( savedInstanceState == null )
		{
			// Gets the same arguments, so its "ViewType" matches the header's workout type.
			WorkoutPreferenceFragment fragment = new WorkoutPreferenceFragment();
			fragment.setArguments(getArguments());

			getChildFragmentManager().beginTransaction().add( R.id.content, fragment ).commit();
			ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
			layoutParams.height = DensityTool.pixelsForPercentHeightOfScreen( getContext(), .65f );
			rootView.setLayoutParams( layoutParams );
		}

	}

	private void storeLastWorkoutSelection(ActivityConfig config)
	{
		// Saved under "lastWorkoutSelection" as the config's int id.
		PrefUtil.putInt(getContext(), "lastWorkoutSelection", config.getId());
	}
}
