/*
 * Collects a workout entered by hand (type, start date and time, duration, distance, calories,
 * heart rates and notes) and saves it. onCreate either fixes the type from the ViewType extra or
 * offers a spinner, and setUpWidgets wires each row to focus its field or open a picker that
 * writes currentDate or workoutDuration. Saving runs verifyData, copies the inputs into the one
 * Workout object, adds it to local history, then streams it to a file or uploads it. Both routes
 * end in onSaveComplete, which opens the viewer and finishes. Back and home ask before discarding
 * entered data.
 */
package com.elvalio.app.activity.workout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.widgets.NotesIntensitySelector;
import com.elvalio.app.widgets.NotesMoodSelector;
import com.elvalio.app.widgets.NotesRatingSelector;
import com.elvalio.app.widgets.NotesWeatherSelector;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the spinner's selection listener and as the JsonStreamer listener, so file saves report
 * back through onStreamComplete and onStreamFailed here.
 */
public class ManualEntryActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, JsonStreamerListener {

	private final static String TAG = "ManualEntryActivity";
	
	private ImageView workoutTypeImage;	
	private EditText workoutTitle, 
					 workoutDistance, 
					 workoutCalories, 
					 workoutAvgHr, 
					 workoutMaxHr, 
					 workoutComments;
	private AppCompatSpinner spinnerManualEntryWorkoutType;
	private TextView workoutDateTextView, workoutTimeTextView, workoutDurationTextView;
	private NotesRatingSelector workoutRating;
	private NotesIntensitySelector workoutIntensity;
	private NotesMoodSelector workoutMood;
	private NotesWeatherSelector workoutWeather;	
	
	/**
	 * Holds both the start date and the time of day; the date picker replaces only year, month and
	 * day, and the time picker only hour and minute, so each keeps the other's part.
	 */
	private Date currentDate;
	/**
	 * Duration in seconds, zero until the duration picker is used; verifyData rejects zero or
	 * less.
	 */
	private int workoutDuration;
	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	private Profile profile;	

	/**
	 * Single workout filled in on save; it is created once in onCreate and marked as a manual
	 * entry.
	 */
	private Workout workout;
	/**
	 * Both pickers are built lazily on first use and then reused, so their listeners and theme are
	 * set only once.
	 */
	private CalendarDatePickerDialogFragment datePicker;
	private RadialTimePickerDialogFragment 	timePicker;

	InputMethodManager imm;

	/**
	 * Null until the ViewType extra or a spinner selection supplies it; verifyData refuses to save
	 * while it is null.
	 */
	private WorkoutTypeDef workoutTypeDef = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_entry_activity);

		currentDate   = new Date();

		// The calculator self-checks run only when the device configuration reports testing mode.
		if(DeviceConfig.getInstance(this).isTestingMode()){
			CalculatorUtil.doUnitTests();
		}

		// With a ViewType extra the type is fixed and the spinner is left unconfigured; without it
		// the user picks from the spinner.
		if((getIntent().hasExtra("ViewType"))){			
			this.workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"));
		}

		getSupportActionBar().setTitle(R.string.manual_entry);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		profile = Profile.getInstance(this.getApplicationContext());

		imm = (InputMethodManager) getApplicationContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		workout = new Workout(this.getApplicationContext());
		workout.setIsManualEntry(true);

		// The employee program warning stays visible only in the build that isBeColoradoBuild
		// reports.
		if(!AppBuild.isBeColoradoBuild()){
			findViewById(R.id.manual_entry_activity_employee_program_warning).setVisibility(View.GONE);
		}
		spinnerManualEntryWorkoutType = (AppCompatSpinner) findViewById(R.id.spinnerManualEntryWorkoutType);

		workoutTypeImage = (ImageView)findViewById(R.id.manual_entry_workout_type_image);

		workoutTitle = (EditText)findViewById(R.id.manual_entry_workout_title);

		workoutDateTextView = (TextView)findViewById(R.id.manual_entry_workout_date);
		workoutTimeTextView = (TextView)findViewById(R.id.manual_entry_workout_time);
		workoutDurationTextView = (TextView)findViewById(R.id.manual_entry_workout_duration);
		workoutDistance = (EditText)findViewById(R.id.manual_entry_workout_distance);
		workoutCalories = (EditText)findViewById(R.id.manual_entry_workout_calories);
		workoutAvgHr = (EditText)findViewById(R.id.manual_entry_workout_avg_hr);
		workoutMaxHr = (EditText)findViewById(R.id.manual_entry_workout_max_hr);
		workoutComments = (EditText)findViewById(R.id.manual_entry_workout_comments);

		workoutRating = (NotesRatingSelector)findViewById(R.id.manual_entry_workout_overall_rating);
		workoutIntensity = (NotesIntensitySelector)findViewById(R.id.manual_entry_workout_intensity);
		workoutMood = (NotesMoodSelector)findViewById(R.id.manual_entry_workout_mood);
		workoutWeather = (NotesWeatherSelector)findViewById(R.id.manual_entry_workout_weather);

		if(workoutTypeDef!=null){
			workout.setWorkoutType(workoutTypeDef);

		}else {

			// The spinner background is inverted against the theme: the dark theme gets the light
			// drawable and the light theme gets the dark one.
			if(FDTheme.isDarkTheme()){
				spinnerManualEntryWorkoutType.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_spinner_bg_light));
			}else{
				spinnerManualEntryWorkoutType.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_spinner_bg_dark));
			}
			spinnerManualEntryWorkoutType.setOnItemSelectedListener(this);
			spinnerManualEntryWorkoutType.setVisibility(View.VISIBLE);

			// The adapter gets the list from queryAllWorkoutTypeDefinitions, and onItemSelected
			// queries it again and indexes by position, so both calls must return types in the
			// same order.
			CustomWorkoutAdapter customAdapter=new CustomWorkoutAdapter(ManualEntryActivity.this, WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions());

			spinnerManualEntryWorkoutType.setAdapter(customAdapter);
		}

		setUpWidgets();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DebugLog.i(TAG, "onBackPressed()");
		// Finishes at once when nothing was entered; otherwise the yes button finishes and the no
		// button only closes the dialog, keeping the input.
		if(isDataPresent()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.manual_workout_entry);
			builder.setMessage(R.string.discard_any_data_that_has_been_input).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the save action matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Home goes through the same discard check as the back key and returns false without
			// calling super; save falls through to super after starting.
			case android.R.id.home: 
				onBackPressed(); 
				return false;
			case 0:
				onSaveButton();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A visible picker is dismissed and shown again after the configuration changes; since the
		// same fragment instance is reused, its listener and theme carry over.
		if(datePicker != null && datePicker.isVisible()){
			datePicker.dismiss();
			showDatePickerDialog();
		}
		if(timePicker != null && timePicker.isVisible()){
			timePicker.dismiss();
			showTimePickerDialog();
		}
		
	}

	
	/**
	 * Sets the initial texts and hooks each row's container so a tap anywhere on the row focuses
	 * its field or opens its picker.
	 */
	private void setUpWidgets(){

		if(workout.getWorkoutTypeDef()!= null )
			workoutTypeImage.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workout.getWorkoutTypeDef()));
		
		workoutTitle.setSingleLine(true);
		workoutTitle.setSelectAllOnFocus(true);
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_title_area)).setOnClickListener(new View.OnClickListener() {
			// toggleSoftInput flips the keyboard state, so tapping the row again while the
			// keyboard is up hides it.
			public void onClick(View arg0) {
				workoutTitle.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_date_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDatePickerDialog();
			}
		});
		
		// The date and time rows start from currentDate, which is the moment the activity was
		// created until a picker changes it.
		workoutDateTextView.setText(dateFormat.format(currentDate));
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_time_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showTimePickerDialog();
			}
		});
		
		workoutTimeTextView.setText(timeFormat.format(currentDate));
		
		workoutComments.setSingleLine(false);
		workoutComments.setSelectAllOnFocus(true);
		((LinearLayout)findViewById(R.id.manual_entry_workout_comments_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				workoutComments.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_duration_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showWorkoutDurationDialog();
			}
		});
		
		// Distance is typed in the profile's unit; onSaveButton converts kilometers to miles
		// before storing it.
		if (profile.isUnitOfMeasureStandard()) {
			workoutDistance.setHint("miles");
		} else {
			workoutDistance.setHint("kilometers");
		}
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_distance_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				workoutDistance.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_calories_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				workoutCalories.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_avg_hr_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				workoutAvgHr.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});
		
		((LinearLayout)findViewById(R.id.manual_entry_workout_max_hr_area)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				workoutMaxHr.requestFocus();
				imm.toggleSoftInput(0, 0);
			}
		});
		
	}
	
	private void onSaveComplete(){
		DebugLog.i(TAG, "onSaveComplete()");
		// Opens the viewer for the saved workout id before finishing this screen.
		WorkoutViewer.launch(this, workout.getWorkoutId() , false, false);
		setResult(254); // so the caller knows what happened
		finish();		
	}
	
	private void onSaveButton(){
		DebugLog.i(TAG, "onSaveButton()");
		// Nothing is copied into the workout unless every check in verifyData passes.
		if(verifyData()) {
			workout.setStartTime(currentDate);
			// The UTC date string is derived from the start time just set, so it must follow
			// setStartTime.
			workout.setDateUTC(DateUtil.formatDateUTC(workout.getStartTime()));
			DebugLog.i(TAG, "Duration inputted: " + workoutDuration);
			workout.setElapsedSeconds(workoutDuration);

			DebugLog.i(TAG, workoutDistance.getText().toString());
			// Empty fields are skipped and leave the workout's value untouched; a metric entry
			// such as 10 kilometers is passed through kilometersToMiles, so the stored distance is
			// in miles.
			if(workoutDistance.getText().length() != 0){
				float distance = StringUtil.stringToFloat(workoutDistance.getText().toString());
				if(!profile.isUnitOfMeasureStandard()) {
					distance = UnitsUtil.kilometersToMiles(distance);
				}
				workout.setTotalDistanceValue(distance);				
			}
			
			DebugLog.i(TAG, workoutCalories.getText().toString());
			if(workoutCalories.getText().length() != 0){
				float calories = StringUtil.stringToFloat(workoutCalories.getText().toString());
				workout.setCalories(calories);				
			}
			
			DebugLog.i(TAG, workoutAvgHr.getText().toString());
			if(workoutAvgHr.getText().length() != 0){
				// verifyData has already parsed this text as an int, so parseInt cannot fail here;
				// the entered average is stored as the beat total with a read count of one.
				workout.setTotalBeats(Integer.parseInt(workoutAvgHr.getText().toString()));	
				workout.setBpmReadCount(1);				
			}
			
			DebugLog.i(TAG, workoutMaxHr.getText().toString());
			if(workoutMaxHr.getText().length() != 0){
				workout.setMaxBPM(Integer.parseInt(workoutMaxHr.getText().toString()));		
			}
			
			workout.addTag("Manual");
			workout.getNotes().title = workoutTitle.getText().toString();
			workout.getNotes().comments = workoutComments.getText().toString();
			workout.getNotes().rating = workoutRating.getRating();
			workout.getNotes().intensity = workoutIntensity.getRating();
			workout.getNotes().mood = workoutMood.getRating();
			workout.getNotes().weather = workoutWeather.getRating();
			// The temporary id is generated here so the history entry and saveWorkoutTask both see
			// it.
			workout.generateTempId();
			
			// Calories are estimated only when none were entered or the value is zero or negative;
			// this runs after elapsed seconds, distance and intensity are set because calcCalories
			// reads them from the workout.
			if(workout.getCaloriesValue() <= 0) {
				calcCalories();
			}
			
			// add this workout to local history.
			WorkoutHistory.getInstance(this.getApplicationContext()).addWorkout(workout);

			saveWorkoutTask(workout);
		}
	}
	
	private void saveWorkoutTask(Workout workoutData){
			// show a progress spinner while saving
			AlertUtil.showProgress(this,null, getString(R.string.saving_workout));
			
			// A missing start time is rebuilt as now minus the elapsed time; for 1800 elapsed
			// seconds that is 1,800,000 ms, thirty minutes before now.
			if(workoutData.getStartTime()==null){
				DebugLog.e(TAG, "Workout with id: " + workoutData.getWorkoutId() + " has a null startTime! Resolving error");
				workoutData.setStartTime(DateUtil.addTimeInterval(new Date(), -(workoutData.getElapsedSeconds() * 1000)));
			}
			// A temporary id is written to a local file and finishes through onStreamComplete.
			// Otherwise the workout is uploaded; a type that is not an original type goes as 1024
			// with its title.
			if(workoutData.isWorkoutIdTemporary()){
				(new JsonStreamer(getApplicationContext(), this)).writeJsonObjectToFile(workoutData);
			}else {
				// ecomodule carries the numeric workout type, replaced by 1024 for a non-original
				// type whose title then goes in otherWorkoutTypeName.
				String ecomodule=String.valueOf(workoutData.getWorkoutType());
				String otherWorkoutTypeName=null;
				if(!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workoutData.getWorkoutTypeDef())){
					ecomodule=String.valueOf(1024);
					otherWorkoutTypeName= workoutData.getWorkoutTypeDef().getTitle();
				}
				// upload workout.
				saveWorkoutAPICall(workoutData.getWorkoutId() , "", ecomodule, otherWorkoutTypeName);
			}
	}

	/**
	 * Builds the upload JSON by string formatting, enqueues it, and on a reply with workout code
	 * "0" calls onSaveComplete; any other outcome only logs or shows a toast, and the progress
	 * dialog is closed in every path.
	 */
	private void saveWorkoutAPICall(String workoutId , String jsonBodySub, String ecomodule,String otherWorkoutTypeName){
		String deviceId= ElvalioAccount.getInstance(this.getApplicationContext()).getDeviceId();
		String action="U";
		String jsonBody=null;
		// An empty jsonBodySub adds nothing after the id, otherwise it is inserted with a leading
		// comma; for id w1 and ecomodule 5 the workout part reads
		// {"action":"U","id":"w1","summary":{"className":"ActiveWorkout","ecomodule":"5"}}.
		jsonBody = String.format("{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\"%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\"}}}", deviceId, action, workoutId,jsonBodySub.isEmpty() ? "" : "," + jsonBodySub, ecomodule);

		// When a type name is given, the whole body is rebuilt with the same fields plus
		// otherWorkoutTypeName inside summary.
		if(otherWorkoutTypeName!=null){
			jsonBody = String.format("{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\"%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\",\"otherWorkoutTypeName\":\"%s\"}}}", deviceId, action, workoutId,jsonBodySub.isEmpty() ? "" : "," + jsonBodySub, ecomodule,otherWorkoutTypeName);
		}
		RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/octet-stream"));

		Call<WeblockerResponse<JsonObject>>  call =  Weblocker.api().uploadWorkouts(body);
		call.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {

				if (response.isSuccessful()) {
					DebugLog.d(TAG, "saveWorkoutAPICall onSuccess: "+response);

					// A successful HTTP reply with no body or no extracted payload ends without a
					// save or a message, leaving the user on this screen.
					if (response.body() != null) {
						if (response.body().extract() != null) {
							JSONObject jsonObject = JSONUtils.getJSONObjectFromString(response.body().extract().toString());
							// An error key is only logged; the outcome is still decided by the
							// workout code below.
							if (jsonObject.has("error")) {
								DebugLog.e(TAG, "Error on notes edit post");
							}
							JSONObject workoutJsonObject = JSONUtils.getJSONObject(jsonObject, "workout");
							if (JSONUtils.getString(workoutJsonObject, "code").equals("0")) {
								DebugLog.i(TAG, "Notes edit successful");
								onSaveComplete();
							} else {
								DebugLog.e(TAG, "Error: message = " + JSONUtils.getString(workoutJsonObject, "message"));
							}
						}
					}
				} else {
					DebugLog.e(TAG, "saveWorkoutAPICall response: null ");
					Toast.makeText(ManualEntryActivity.this,R.string.error_deleting_please_try_again,Toast.LENGTH_LONG).show();
				}
				// The progress dialog is closed after onSaveComplete may have finished the
				// activity, in both the success and the error branch.
				if(AlertUtil.isShowing()){
					AlertUtil.dismissProgress();
				}
			}
			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "saveWorkoutAPICall onFailure: "+call);
				Toast.makeText(ManualEntryActivity.this,R.string.error_deleting_please_try_again,Toast.LENGTH_LONG).show();
				if(AlertUtil.isShowing()){
					AlertUtil.dismissProgress();
				}
			}
		});

	}

	@Override
	public void onProgress(int pos) {
		
	}

	@Override
	public void onStreamComplete() {
		if(AlertUtil.isShowing()){
			AlertUtil.dismissProgress();
		}
		onSaveComplete();
	}

	@Override
	public void onStreamFailed(String message) {
		if(AlertUtil.isShowing()){
			AlertUtil.dismissProgress();
		}
	}
	
	/**
	 * Estimates calories from elapsed time, profile weight and fitness level, average speed and
	 * the notes intensity, and stores the result on the workout.
	 */
	private void calcCalories(){
		// activeHours holds elapsed seconds divided by 60; dividing it by 60 again below gives
		// hours, so 1800 seconds gives 30 and then 0.5.
		float activeHours    		= (float)workout.getElapsedSeconds() / 60.0f;
		Profile p            	 	= Profile.getInstance(getApplicationContext());
		// weightLbs receives the profile weight passed through poundsToKilograms, and it is that
		// value the calculator receives.
		float  weightLbs     		= UnitsUtil.poundsToKilograms(Float.parseFloat(p.getWeight()));
		int    fitness		      	= p.getFitnessLevelInt();
		float speedMPH				= 0;
		// Speed stays zero with no distance; otherwise, for example, 3 miles over 0.5 hours gives
		// 6.
		if(workout.getTotalDistanceValue() > 0){
			float activeHoursperDistance = activeHours / 60f;
			speedMPH = workout.getTotalDistanceValue() / activeHoursperDistance;   // miles per hour	
		}
		
		int intensity = workout.getNotes().intensity;

		// workoutTypeDef is not null here because verifyData refuses to save without a type.
		float calories = CalculatorUtil.getCalories(workoutTypeDef.getWorkoutType(), activeHours, weightLbs, fitness, speedMPH, intensity);
		DebugLog.i(TAG, String.format("Manual Entry Estimated Calories: %f ",calories));
		workout.setCalories(calories);
	}
	
	private void showDatePickerDialog() {
		if(datePicker == null){
			datePicker = new CalendarDatePickerDialogFragment().setFirstDayOfWeek(Calendar.SUNDAY)
			.setDoneText("OK")
			.setCancelText("Cancel")
			.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
				public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
					// The calendar starts from currentDate so the chosen date keeps the time of
					// day already set.
					Calendar calIn = Calendar.getInstance(); calIn.setTime(currentDate);
					calIn.set(Calendar.YEAR, year);
					calIn.set(Calendar.MONTH, monthOfYear);
					calIn.set(Calendar.DATE, dayOfMonth);
					currentDate = calIn.getTime();
					workoutDateTextView.setText(dateFormat.format(currentDate));
				}
			});

			if(FDTheme.isDarkTheme()){
				datePicker.setThemeDark();
			}else{
				datePicker.setThemeLight();
			}
		}
		
		datePicker.show(getSupportFragmentManager(), "manualEntryDatePicker");
	}
			
	private void showTimePickerDialog() {
		if(timePicker == null){
			timePicker = new RadialTimePickerDialogFragment();
			timePicker.setDoneText("OK");
			timePicker.setCancelText("Cancel");
			// The 24-hour layout is forced only when the device settings use 24-hour time.
			if(android.text.format.DateFormat.is24HourFormat(this)){
				timePicker.setForced24hFormat();
			}
			timePicker.setOnTimeSetListener(new RadialTimePickerDialogFragment.OnTimeSetListener() {
				public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {				
					// Only hour and minute are replaced, so the date chosen earlier is kept.
					Calendar calIn = Calendar.getInstance(); calIn.setTime(currentDate);
					calIn.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calIn.set(Calendar.MINUTE, minute);
					currentDate = calIn.getTime();
					workoutTimeTextView.setText(timeFormat.format(currentDate));
				}
			});
		

			if(FDTheme.isDarkTheme()){
				timePicker.setThemeDark();
			}else{
				timePicker.setThemeLight();
			}
		}
		
		timePicker.show(getSupportFragmentManager(), "manualEntryTimePicker");
	}
	
	private void showWorkoutDurationDialog(){
		// A new duration picker is built on every tap, unlike the date and time pickers.
		final HmsPickerBuilder hpb = new HmsPickerBuilder()
				.setFragmentManager(getSupportFragmentManager())
				.setStyleResId(FDTheme.isDarkTheme() ?R.style.NumberPicker_Dark : R.style.NumberPicker)
				.addHmsPickerDialogHandler(new HmsPickerDialogFragment.HmsPickerDialogHandlerV2() {
					@Override
					public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
						// Converts the picked time to seconds, for example 1 h 5 min 30 s gives
						// 3600 + 300 + 30 = 3930.
						workoutDuration = (hours*3600) + (minutes*60) + seconds;;
						workoutDurationTextView.setText(StringUtil.formatSeconds(workoutDuration, false, false));
					}
				});
		hpb.show();
	}
	
	/**
	 * True when any text field has text, a duration was picked, or any selector rating is above
	 * zero; the back handling uses it to decide whether to ask before leaving.
	 */
	private boolean isDataPresent(){
		DebugLog.i(TAG, "isDataPresent()");
		return workoutTitle.getText().length() > 0 ||
			   workoutDuration > 0 		    	  ||
			   workoutDistance.getText().length() > 0 ||
			   workoutCalories.getText().length() > 0 ||
			   workoutAvgHr.getText().length() > 0 	  ||
			   workoutMaxHr.getText().length() > 0 ||
			   workoutComments.getText().length() > 0 ||
			   workoutRating.getRating() > 0 ||
			   workoutIntensity.getRating() > 0 ||
		   	   workoutMood.getRating() > 0 ||
		   	   workoutWeather.getRating() > 0;
	}
	
	/**
	 * Runs every check rather than stopping at the first, showing one error dialog per failure,
	 * and returns false if any fails.
	 */
	private boolean verifyData(){
		DebugLog.i(TAG, "verifyData()");
		boolean dataVerified = true;
		
		if(workoutDuration <= 0){
			dataVerified = false;
			showError("Error", "You must enter a duration.");
		}
		
		if(workoutAvgHr.getText().length() > 0){
			try {
				int avgHr = Integer.parseInt(workoutAvgHr.getText().toString());
				// Bounds are inclusive: 20 and 300 pass, 19 and 301 fail; text that is not a whole
				// number, such as 72.5, takes the catch branch.
				if(avgHr < 20 || avgHr > 300){
					dataVerified = false;
					showError("Formatting Error: " + workoutAvgHr.getText().toString(), "Avg HR must be within valid range of 20 - 300.");
				}
			} catch (NumberFormatException nfe) { 
				dataVerified = false;
				showError("Formatting Error: " + workoutAvgHr.getText().toString(), "Avg HR must be whole number." );
			}
		}
		
		if(workoutMaxHr.getText().length() > 0){
			try {
				int maxHr = Integer.parseInt(workoutMaxHr.getText().toString());
				if(maxHr < 20 || maxHr > 300){
					dataVerified = false;
					showError("Formatting Error: " + workoutMaxHr.getText().toString(), "Max HR must be within valid range of 20 - 300.");
				}
			} catch (NumberFormatException nfe) { 
				dataVerified = false;
				showError("Formatting Error: " + workoutMaxHr.getText().toString(), "Max HR must be whole number." );
			}
		}
		
		// This log is written before the type check below, so it can report true while the method
		// still returns false.
		DebugLog.i(TAG, "Data Verified: " + dataVerified);

		// The type comes from the intent extra or the spinner, and saving is refused until one of
		// them has set it.
		if(workoutTypeDef == null){
			dataVerified = false;
			showError("Workout not selected", "You must select the workout.");
		}
		
		return dataVerified;
	}
	
	private void showError(String errorCode, String errorMessage){
		AlertUtil.show(this, errorCode, errorMessage, null);
	}
	/**
	 * Spinner adapter that shows the title of each workout type by position; getItem returns null
	 * and getItemId returns 0, so selection is resolved by index in onItemSelected.
	 */
	class CustomWorkoutAdapter extends BaseAdapter{
		Context context;
		private final ArrayList<WorkoutTypeDef> workoutTypeDefArrayList;

		LayoutInflater inflter;
		public CustomWorkoutAdapter(Context applicationContext, ArrayList<WorkoutTypeDef> workoutTypeDefArrayList)

		{
			this.context = applicationContext;

			this.workoutTypeDefArrayList = workoutTypeDefArrayList;
			inflter = (LayoutInflater.from(applicationContext));
		}
		@Override
		public int getCount() {
			return workoutTypeDefArrayList.size();

		}
		@Override
		public Object getItem(int i)
		{
			return null;
		}
		@Override
		public long getItemId(int i)
		{
			return 0;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A fresh row is inflated on each call and the view passed in is not reused.
			view = inflter.inflate(R.layout.spinner_dropdown_item, null);
			TextView textView = (TextView) view.findViewById(R.id.tv_spinner_dropdown_item);

			textView.setText(workoutTypeDefArrayList.get(i).getTitle());
			return view;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// Maps the selected position back to a type through a second query, and updates both the
		// field checked by verifyData and the workout along with its image.
		WorkoutTypeDef workoutTypeDef=WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions().get(i);
		this.workoutTypeDef=workoutTypeDef;
		workout.setWorkoutType(workoutTypeDef);

		if(workout.getWorkoutTypeDef()!= null )
			workoutTypeImage.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workout.getWorkoutTypeDef()));


	}
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

}
