/*
 * Shows favourite workout types as a horizontal, virtually endless carousel. The list of
 * definitions comes from WorkoutTypeDefManager, and the adapter reports Integer.MAX_VALUE items,
 * mapping every position back into that list with modulo. One cached view per entry is reused
 * wherever that entry repeats. Selection changes and taps on the selected item are wrapped in
 * DigifitActivityDefinition and passed to the delegate. The list and the adapter's view cache
 * share a size, so refresh reloads the list before clearing the cache, and every position-to-entry
 * mapping divides by the list size, so the list must not be empty.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;

public class ActivitySelector extends Gallery implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	final private static String TAG = "DigifitActivitySelector";
	private ArrayList<WorkoutTypeDef> workoutTypeDefs;
	/**
	 * Defaults to true for the three standard constructors. Field initializers run after super()
	 * returns, so the boolean constructor's assignment is not overwritten and is in place before
	 * setupAdapter reads it.
	 */
	private boolean includeAddOption = true;
	
	/**
	 * May stay null; both listener callbacks check it before notifying.
	 */
	private DigifitActivitySelectorDelegate delegate;

	/**
	 * Created once in setupAdapter and kept for the view's lifetime; refresh reuses it instead of
	 * setting a new adapter.
	 */
	private WorkoutTypeSelectorAdapter theAdapter;
	
	/**
	 * Wraps the chosen WorkoutTypeDef for delegate callbacks; each callback builds a new instance,
	 * even for the same entry.
	 */
	public class DigifitActivityDefinition {
		private WorkoutTypeDef workoutTypeDef;

		public DigifitActivityDefinition(WorkoutTypeDef workoutTypeDef) {
			this.workoutTypeDef = workoutTypeDef;
		}

		public WorkoutTypeDef getWorkoutTypeDef() {
			return workoutTypeDef;
		}

		public String getTitle() {
			return workoutTypeDef.getTitle();
		}
	}
	
	/**
	 * selectorDidChange fires whenever the gallery selection changes; selectorDidSelect fires only
	 * when the already selected item is tapped.
	 */
	public interface DigifitActivitySelectorDelegate {
		public abstract void selectorDidSelect(DigifitActivityDefinition def);
		public abstract void selectorDidChange(DigifitActivityDefinition def);
	}

	public ActivitySelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupAdapter();
	}

	public ActivitySelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAdapter();
	}

	public ActivitySelector(Context context) {
		super(context);
		setupAdapter();
	}
	
	public ActivitySelector(Context context, boolean includeAddOption) {
		super(context);
		
		this.includeAddOption = includeAddOption;
		
		setupAdapter();
	}
	
	/**
	 * Order matters: the list must be assigned before the adapter is constructed, because the
	 * adapter's field initializer sizes its view cache from workoutTypeDefs.
	 */
	private void setupAdapter() {
		WorkoutTypeDefManager.getInstance();
		
		if(includeAddOption)
			workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitionsWithAddOption();
		else
			workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitions();
		
		DebugLog.i(TAG, "*********  workout type defs size: " + workoutTypeDefs.size());
		
		theAdapter = new WorkoutTypeSelectorAdapter();
		
		this.setAdapter(theAdapter);
		this.setOnItemClickListener(this);
		this.setOnItemSelectedListener(this);
	}
	
	/**
	 * Reloads the favourites, then drops every cached view so the cache array matches the new list
	 * size and no view shows a removed or moved entry; notifyDataSetChanged makes the gallery call
	 * getView again.
	 */
	public void refresh() {
		
		if(includeAddOption)
			workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitionsWithAddOption();
		else
			workoutTypeDefs = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinitions();
		
		theAdapter.clearCachedViews();
		theAdapter.notifyDataSetChanged();
	}

	// --------------------------------------
	// : Getter/Setters
	// --------------------------------------

	public void setDelegate(DigifitActivitySelectorDelegate delegate) {
		this.delegate = delegate;
	}

	// Starts from the middle of the virtually endless list so the user can scroll both ways
	@Override
	public void setSelection(int position) {
		// Example with 5 entries: Integer.MAX_VALUE / 2 is 1073741823, whose remainder by 5 is 3,
		// so the base is 1073741820, a multiple of 5; adding position 2 gives 1073741822, which
		// maps back to entry 2. With an empty list the modulo throws ArithmeticException.
		int newPosition = (Integer.MAX_VALUE / 2) - ((Integer.MAX_VALUE / 2) % workoutTypeDefs.size());
		newPosition += position;
		super.setSelection(newPosition);
	}

	/**
	 * Linear search by getWorkoutType. If nothing matches, selectPosition ends equal to the list
	 * size; because the base is a multiple of the size, that position wraps to entry 0.
	 */
	public void setSelectionByWorkoutType(WorkoutTypeDef wt) {
		int selectPosition = 0;
		for (WorkoutTypeDef aWt : workoutTypeDefs) {
			if (aWt.getWorkoutType() == wt.getWorkoutType())
				break;
			selectPosition++;
		}
		this.setSelection(selectPosition);
	}

	// --------------------------------------
	// : Gallery
	// --------------------------------------

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float adjustVelocityX = velocityX;

		// Only the horizontal speed is reshaped: values above 1200 are capped at 1200, positive
		// values below 1200 become 300, zero or negative values become -1200, and exactly 1200
		// passes through unchanged. Example: 5000 becomes 1200, 800 becomes 300, -50 becomes
		// -1200.
		if (velocityX > 1200) 
		{
			adjustVelocityX = 1200f;
		} 
		else if (velocityX < 1200 && velocityX > 0) 
		{ // velocityX positive
			adjustVelocityX = 300f;
		} 
		else if (velocityX < 1200) 
		{ // velocityX zero or negative
			adjustVelocityX = -1200f;
		}

		return super.onFling(e1, e2, adjustVelocityX, velocityY);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Equivalent to position % size for non-negative positions; for example, 1073741822 with 5
		// entries gives 2.
		int listPos = position >= workoutTypeDefs.size() ? position % workoutTypeDefs.size() : position;

		WorkoutTypeDef wt = workoutTypeDefs.get(listPos);
		DigifitActivityDefinition adef = new DigifitActivityDefinition(wt);
		if (delegate != null)
			delegate.selectorDidChange(adef);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Acts only when the tapped item is the one already selected; a tap on any other item does
		// not notify the delegate here.
		if(getSelectedItemPosition() == position) {
			int listPos = position >= workoutTypeDefs.size() ? position % workoutTypeDefs.size() : position;

			WorkoutTypeDef wt = workoutTypeDefs.get(listPos);
			DigifitActivityDefinition adef = new DigifitActivityDefinition(wt);
			if (delegate != null)
				delegate.selectorDidSelect(adef);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * View adapter for the repeating gallery views!
	 * 
	 */
	public class WorkoutTypeSelectorAdapter extends BaseAdapter {
		/**
		 * One slot per list entry, sized when the adapter is created. Each entry is inflated once,
		 * and the same instance is returned for every repeated position of that entry.
		 */
		View[] v = new View[workoutTypeDefs.size()];
		
		public void clearCachedViews(){
			v = new View[workoutTypeDefs.size()];
		}

		@Override
		public int getCount() {
			// Reports an effectively endless count so the user can keep scrolling; real entries
			// repeat every workoutTypeDefs.size() positions.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed entry index, not the WorkoutTypeDef.
			if (position >= workoutTypeDefs.size())
				return position % workoutTypeDefs.size();
			return position;
		}

		@Override
		public long getItemId(int position) {
			if (position >= workoutTypeDefs.size())
				return position % workoutTypeDefs.size();
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			int listPos = pos;

			if (listPos >= workoutTypeDefs.size())
				listPos = listPos % workoutTypeDefs.size();

			// A null slot means the entry has not been inflated since creation or since the last
			// clearCachedViews; the recycled view argument is ignored.
			View treeView = v[listPos];
			
			if(treeView == null) {
				treeView = loadView(listPos,parent);
				v[listPos] = treeView;
			}
			
			return treeView;
		}
		
		private View loadView(int listPos, ViewGroup parent){
			
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			View treeView = inflater.inflate(R.layout.gallery_item, parent, false);
			WorkoutTypeDef wt = workoutTypeDefs.get(listPos);

			ImageView galleryImage = (ImageView) treeView.findViewById(R.id.gallery_image);
			Resources res = getResources();
			// Resolves the drawable by name at runtime from the definition's carousel image name;
			// getIdentifier returns 0 when no such drawable exists.
			int imageId = res.getIdentifier(wt.getCarouselImageName(), "drawable", getContext().getPackageName());

			galleryImage.setImageResource(imageId);
			galleryImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			galleryImage.setSelected(false);
			
			return treeView;
		}
	}
}
