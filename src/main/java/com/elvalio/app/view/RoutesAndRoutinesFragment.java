/*
 * Setters the routes-and-routines pager adapter calls to configure each page fragment it builds.
 */
package com.elvalio.app.view;

import com.elvalio.kit.workout.WorkoutTypeDef;

/**
 * Routes And Routines  Fragment
 */
public interface RoutesAndRoutinesFragment {

	void setViewType(int type);

	void setWorkoutType(WorkoutTypeDef workoutType);

	public void setWorkoutViewType(Integer viewType);

}
