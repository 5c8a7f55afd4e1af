/*
 * Lets the user edit a saved workout's notes, summary values, activity type and linked routine in
 * a dialog, then saves the edits. setUpWidgets fills every control from the Workout, and those
 * starting values become the baseline that haveNotesChanged compares against. onSave copies the
 * control values into the workout and builds a JSON fragment of notes, tags and routine.
 * saveWorkoutTask then either writes the whole workout to a file through JsonStreamer, for
 * temporary ids, or posts the fragment to the server through Retrofit. Both success paths end in
 * handleWorkoutSuccessResponse, which updates WorkoutHistory and asks the listener to refresh its
 * views.
 */
package com.elvalio.app.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.adapter.workout.routine.WorkoutRoutineSpinnerAdapter;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.app.view.WorkoutView.WorkoutViewListener;
import com.elvalio.app.widgets.ActivitySelector;
import com.elvalio.app.widgets.ActivitySelector.DigifitActivityDefinition;
import com.elvalio.app.widgets.ActivitySelector.DigifitActivitySelectorDelegate;
import com.elvalio.app.widgets.NotesIntensitySelector;
import com.elvalio.app.widgets.NotesMoodSelector;
import com.elvalio.app.widgets.NotesRatingSelector;
import com.elvalio.app.widgets.NotesWeatherSelector;
import com.elvalio.app.widgets.NumberPicker;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Suppresses the lint warning about the scroll view's touch listener not calling performClick. The
 * class acts as delegate for the activity selector (type choice), as listener for the routine
 * spinner, and as JsonStreamer listener for the file-save result.
 */
@SuppressLint("ClickableViewAccessibility")
public class NotesEditor extends Dialog implements DigifitActivitySelectorDelegate, OnItemSelectedListener,
        JsonStreamerListener {
    private static final String TAG = "NotesEditor";
    /**
     * Created in saveWorkoutTask and dismissed by every result callback;
     * handleWorkoutSuccessResponse dismisses it without a null check, so it may only run after
     * saveWorkoutTask.
     */
    private ProgressDialog progDialog;
    private InputMethodManager imm;
    private Workout workout;
    private WorkoutViewListener listener;
    private ScrollView scroll;
    private EditText edit_title;
    private EditText edit_comments;
    private NotesRatingSelector rating_selector;
    private NotesIntensitySelector intensity_selector;
    private NotesMoodSelector mood_selector;
    private NotesWeatherSelector weather_selector;
    private EditText edit_tags;
    /**
     * Becomes true on any edit of the tags field, even one that restores the original text; onSave
     * rebuilds the tag list only when it is set.
     */
    private boolean tagsChanged = false;
    /**
     * Set by onItemSelected whenever the spinner position differs from the routine the workout
     * started with.
     */
    private boolean routineChanged = false;
    private Profile profile;
    private AppCompatSpinner spinnerNotesEditorRoutine;
    private EditText workoutDistance;
    private EditText workoutCalories;
    private AlertDialog workoutDurationDialog;
    private LinearLayout workoutDurationDialogLayout;
    private NumberPicker workoutDurationHours;
    private NumberPicker workoutDurationMinutes;
    private NumberPicker workoutDurationSeconds;
    private TextView workoutDurationTextView;
    private AlertDialog workoutTypeSelectorDialog;
    private LinearLayout workoutTypeSelectorDialogLayout;
    private ActivitySelector workoutTypeSelector;
    private ArrayList<Routine> routineArrayList;
    private ImageView workoutTypeSelectorImageView;
    private TextView workoutTypeSelectorTextView;
    /**
     * Starts as the workout's own type, follows the selector through selectorDidChange, and is
     * written to the workout on every save.
     */
    private WorkoutTypeDef currentActivityDefinition;
    /**
     * Spinner position of the workout's existing routine, or -1 when none matched; onItemSelected
     * treats -1 as position 0.
     */
    private int selectedRoutineIndex = -1;
    /**
     * Set when writing to file fails, so that haveNotesChanged reports a change and a later save
     * is not skipped.
     */
    private boolean connectionError = false;
    private Handler handler = new Handler();

    /**
     * Keeps the workout's type before any UI exists, so the change check has a baseline; the
     * Profile supplies the unit preference used for distance.
     */
    public NotesEditor(Context context, Workout wkt, WorkoutViewListener listener) {
        super(context);
        this.workout = wkt;
        this.currentActivityDefinition = wkt.getWorkoutTypeDef();
        this.listener = listener;
        this.profile = Profile.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppAnalyticsManager.getInstance().trackPageView("/workoutResultsNotesEditor");

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getContext().setTheme(FDTheme.getCurrentNoActionbarTheme());
        setContentView(R.layout.notes_editor);

        // Resizes the window when the keyboard opens, so the scroll view can still reach the lower
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs after setContentView because every findViewById lookup needs the inflated layout,
        // and after imm is set because click handlers use it.
        setUpWidgets();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Loads each control from the workout and wires its listeners. The text, picker and spinner
     * values set here are what haveNotesChanged later compares the controls against.
     */
    private void setUpWidgets() {
        final ImageView workoutImageView = (ImageView) findViewById(R.id.notes_editor_workout_type_image);
        workoutImageView.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(getContext(),
                workout.getWorkoutTypeDef()));
        findViewById(R.id.notes_editor_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        scroll = (ScrollView) findViewById(R.id.notes_editor_scrollview);
        // Returns false so the scroll view still handles the gesture after focus is cleared.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lose focus from text fields when touch outside of them occurs
                if (edit_title.hasFocus())
                    edit_title.clearFocus();
                if (edit_comments.hasFocus())
                    edit_comments.clearFocus();
                return false;
            }
        });

        edit_title = (EditText) findViewById(R.id.notes_editor_workout_title);
        edit_title.setText(workout.getNotes().title);
        edit_title.setSingleLine(true);
        edit_title.setSelectAllOnFocus(true);

        edit_comments = (EditText) findViewById(R.id.notes_editor_workout_comments);
        edit_comments.setText(workout.getNotes().comments);
        edit_comments.setSingleLine(false);
        findViewById(R.id.notes_editor_workout_comments_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggleSoftInput flips the keyboard rather than forcing it open, so the toggle is
                // skipped when the title field has focus.
                if (!edit_title.hasFocus())
                    imm.toggleSoftInput(0, 0);
                edit_comments.requestFocus();
            }
        });

        rating_selector = (NotesRatingSelector) findViewById(R.id.notes_editor_overall_rating);
        rating_selector.setRating(workout.getNotes().rating);

        intensity_selector = (NotesIntensitySelector) findViewById(R.id.notes_editor_intensity);
        intensity_selector.setRating(workout.getNotes().intensity);

        mood_selector = (NotesMoodSelector) findViewById(R.id.notes_editor_mood);
        mood_selector.setRating(workout.getNotes().mood);

        weather_selector = (NotesWeatherSelector) findViewById(R.id.notes_editor_weather);
        weather_selector.setRating(workout.getNotes().weather);

        edit_tags = (EditText) findViewById(R.id.notes_editor_workout_tags);
        edit_tags.setSingleLine(true);
        // A standard Java list prints as "[run, park]"; dropping the first and last characters
        // leaves "run, park", the comma form that onSave splits again.
        if (workout.hasTags()) {
            String tagString1 = workout.getTags().toString();
            String tagString2 = tagString1.substring(1, tagString1.length() - 1);
            edit_tags.setText(tagString2);
        }

        // Added after setText so that filling the field at start does not mark the tags as
        // changed.
        edit_tags.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DebugLog.i(TAG, "onTextChanged(): " + s);
                tagsChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * Setup distance
         */
        workoutDistance = (EditText) findViewById(R.id.notes_editor_workout_summary_edit_distance);
        // The hint names the unit that the user types in; onSave converts metric input before
        // storing it.
        workoutDistance.setHint(profile.isUnitOfMeasureStandard() ? "miles" : "kilometers");
        String distString = workout.getTotalDistance();
        // The placeholder "-.--" is shown as "0.0"; getInitialDistanceText applies the same
        // mapping, so an untouched field does not count as an edit.
        if ("-.--".equals(distString)) {
            distString = "0.0";
        }
        workoutDistance.setText(distString);
        LinearLayout workoutDistanceLayout = (LinearLayout) findViewById(R.id.notes_editor_workout_summary_edit_distance_layout);
        workoutDistanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workoutDistance.requestFocus();
                imm.toggleSoftInput(0, 0);
            }
        });

        /**
         * Setup calories
         */
        workoutCalories = (EditText) findViewById(R.id.notes_editor_workout_summary_edit_calories);
        workoutCalories.setText(workout.getCalories());
        LinearLayout workoutCaloriesLayout = (LinearLayout) findViewById(R.id.notes_editor_workout_summary_edit_calories_layout);
        workoutCaloriesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workoutCalories.requestFocus();
                imm.toggleSoftInput(0, 0);
            }
        });

        /**
         * Setup duration
         */
        workoutDurationTextView = (TextView) findViewById(R.id.notes_editor_workout_summary_edit_duration);
        LinearLayout workoutDurationLayout = (LinearLayout) findViewById(R.id.notes_editor_workout_summary_edit_duration_layout);
        workoutDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWorkoutDurationDialog();
            }
        });
        workoutDurationHours = new NumberPicker(getContext(), false);
        workoutDurationMinutes = new NumberPicker(getContext(), true);
        workoutDurationSeconds = new NumberPicker(getContext(), true);
        // Limits the duration the pickers can show to 12 hours, 59 minutes and 59 seconds.
        workoutDurationHours.setRange(0, 12);
        workoutDurationMinutes.setRange(0, 59);
        workoutDurationSeconds.setRange(0, 59);
        workoutDurationHours.setUnitsText("Hours");
        workoutDurationMinutes.setUnitsText("Minutes");
        workoutDurationSeconds.setUnitsText("Seconds");

        // Splits elapsed seconds into the three pickers; for 3725 s the result is 1 hour, (62 %
        // 60) = 2 minutes and 5 seconds.
        int durSeconds = workout.getElapsedTimeValue();
        workoutDurationHours.setValue(durSeconds / 3600);
        workoutDurationMinutes.setValue((durSeconds / 60) % 60);
        workoutDurationSeconds.setValue(durSeconds % 60);
        // The label starts with the workout's own formatted time and is only replaced when the
        // duration dialog's Set button is pressed.
        workoutDurationTextView.setText(workout.getElapsedTime());

        /**
         * Setup workout type selector
         */
        workoutTypeSelectorImageView = (ImageView) findViewById(R.id.notes_editor_workout_summary_edit_workout_type_image);
        workoutTypeSelectorImageView.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType
                (getContext(), workout.getWorkoutTypeDef()));
        workoutTypeSelectorTextView = (TextView) findViewById(R.id.notes_editor_workout_summary_edit_workout_type_text);
        workoutTypeSelectorTextView.setText(workout.getWorkoutTypeDef().getDisplayTitle());
        LinearLayout workoutTypeSelectorWidget = findViewById(R.id.notes_editor_workout_summary_edit_workout_type_layout);
        workoutTypeSelectorWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWorkoutTypeSelectorDialog();
            }
        });
        // Built here but added to a layout only when the type dialog first opens; setting the
        // delegate makes every selection change reach selectorDidChange.
        workoutTypeSelector = new ActivitySelector(getContext(), false);
        workoutTypeSelector.setSelectionByWorkoutType(workout.getWorkoutTypeDef());
        workoutTypeSelector.setDelegate(this);


        spinnerNotesEditorRoutine = findViewById(R.id.notes_editor_workout_routine);
        // Dark themes get the light spinner background and light themes the dark one.
        if (FDTheme.isDarkTheme()) {
            spinnerNotesEditorRoutine.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.custom_spinner_bg_light));
        } else {
            spinnerNotesEditorRoutine.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.custom_spinner_bg_dark));
        }

        // The routines for this workout type are copied into a new list, so inserting the "None"
        // entry changes only this copy and not the list held by WorkoutRoutineList.
        routineArrayList = new ArrayList<Routine>(WorkoutRoutineList.getInstance().getRoutinesByWorkoutType(workout.getWorkoutType()));
        // Position 0 stands for no routine, which shifts every real routine one place down; onSave
        // treats a selected entry whose id is null or empty as removing the routine.
        routineArrayList.add(0, new Routine("None"));
        spinnerNotesEditorRoutine.setVisibility(View.VISIBLE);
        // The listener is attached before the initial setSelection, so the selection callback sees
        // a position equal to selectedRoutineIndex and leaves routineChanged false.
        spinnerNotesEditorRoutine.setOnItemSelectedListener(this);
        WorkoutRoutineSpinnerAdapter workoutRoutineSpinnerAdapter = new WorkoutRoutineSpinnerAdapter(getContext(), routineArrayList);
        spinnerNotesEditorRoutine.setAdapter(workoutRoutineSpinnerAdapter);

        // Finds the workout's current routine by id; with no match the spinner stays on "None" and
        // selectedRoutineIndex stays -1.
        if (workout.getActiveRoutine() != null && workout.getRoutineDef() != null) {
            // Set spinner default selection
            for (int i = 0; i < routineArrayList.size(); i++) {
                if (routineArrayList.get(i).getId() != null
                        && routineArrayList.get(i).getId().equals(workout.getActiveRoutine().getWorkoutRoutine().getId())) {
                    selectedRoutineIndex = i;
                    spinnerNotesEditorRoutine.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When there are changes the save prompt is shown, but super.onBackPressed still runs
        // straight after show() in both cases and does not wait for the answer.
        if (haveNotesChanged()) {
            AlertDialog.Builder saveDialogBuilder = new AlertDialog.Builder(getContext());
            saveDialogBuilder.setCancelable(false);
            saveDialogBuilder.setTitle(R.string.notes);
            saveDialogBuilder.setMessage(R.string.save_changes)
                    .setPositiveButton(R.string.yes, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onSave();
                        }
                    })
                    .setNegativeButton(R.string.no, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        super.onBackPressed();
    }

    private void onSave() {
        // Records every save tap, tagged by whether anything changed, before the early return
        // below.
        AppAnalyticsManager.getInstance().trackPageView(String.format(
                "/workoutResultsNotesEditorSave_%s", (haveNotesChanged()) ? "changesmade" : "nochangesmade"));
        // Nothing is written or sent when the controls still match the workout; verifyData itself
        // accepts every input.
        if (!haveNotesChanged() || !verifyData()) return;

        workout.getNotes().title = edit_title.getText().toString();
        workout.getNotes().comments = edit_comments.getText().toString();
        workout.getNotes().rating = rating_selector.getRating();
        workout.getNotes().intensity = intensity_selector.getRating();
        workout.getNotes().mood = mood_selector.getRating();
        workout.getNotes().weather = weather_selector.getRating();

        // Tags are rebuilt only after the field was touched; for " run, ,park " the result is the
        // two tags "run" and "park".
        if (tagsChanged) {
            workout.clearTags();
            // Tags are comma separated; each piece is trimmed and empty ones are skipped.
            String[] tags = edit_tags.getText().toString().split(",");
            for (String tag : tags) {
                tag = tag.trim();
                if (tag.length() > 0) {
                    workout.addTag(tag);
                }
            }
        }

        DebugLog.i(TAG, "Duration inputted: " + getCurrentDuration());
        // A zero duration, such as the one left by Reset, is never saved, and neither is a value
        // equal to the current elapsed time. Locale.US keeps the digits ASCII whatever the device
        // locale.
        if (getCurrentDuration() > 0 && getCurrentDuration() != workout.getElapsedTimeValue()) {
            workout.getNotes().elapsedSeconds = String.format(Locale.US, "%d", getCurrentDuration());
        }

        DebugLog.i(TAG, workoutDistance.getText().toString());
        // The raw text is compared with the starting text, so retyping the same value saves
        // nothing. Metric input goes through kilometersToMiles before it is formatted with two
        // decimals; a converted 3.106855 is stored as "3.11".
        if (workoutDistance.getText().length() != 0 && !workoutDistance.getText().toString().equals(getInitialDistanceText())) {
            float distance = StringUtil.stringToFloat(workoutDistance.getText().toString());

            if (!profile.isUnitOfMeasureStandard()) {
                distance = UnitsUtil.kilometersToMiles(distance);
            }

            workout.getNotes().distance = String.format(Locale.US, "%1.2f", distance);
        }

        DebugLog.i(TAG, workoutCalories.getText().toString());
        // Calories are compared as raw text with the workout's value; a changed entry of "250" is
        // stored as "250.00".
        if (workoutCalories.getText().length() != 0 && !workoutCalories.getText().toString().equals(workout.getCalories())) {
            float calories = StringUtil.stringToFloat(workoutCalories.getText().toString());
            workout.getNotes().calories = String.format(Locale.US, "%1.2f", calories);
        }

        // Applied on every save; when the selector was never moved this is the workout's original
        // type.
        workout.setWorkoutType(currentActivityDefinition);

        DebugLog.i(TAG, "TAGS: " + workout.getTags().toString());

        // Holds the fields sent to the server: "description" carries the notes as JSON and "tags"
        // carries the encoded tag strings.
        JSONObject notes = new JSONObject();
        JSONUtils.put(notes, "description", workout.getNotes().toJson());
        JSONArray tags = new JSONArray();
        for (int i = 0; i < workout.getTags().size(); i++) {
            tags.put(StringUtil.encodeStringForJSON(workout.getTags().get(i)));
        }
        JSONUtils.put(notes, "tags", tags);

        // Spinner positions index routineArrayList directly, because the adapter was built from
        // that list in the same order.
        int selectedItemPosition = spinnerNotesEditorRoutine.getSelectedItemPosition();
        Routine currentRoutine = routineArrayList.get(selectedItemPosition);

        // Routine data is sent only after the spinner moved. Choosing "None" clears the routine
        // and its ghost snapshots and sends deleteRoutine=true; any other choice attaches the
        // routine and its ghost and sends it serialized by Gson. If the Gson output cannot be
        // parsed, the "routine" key is left out but the workout still holds the new routine.
        if (routineChanged) {
            if (currentRoutine.getId() == null || currentRoutine.getId().equals("")) {
                workout.setWorkoutRoutine(null);
                workout.setGhostSnapShots(null);
                JSONUtils.put(notes, "deleteRoutine", true);
            } else {
                workout.setWorkoutRoutine(currentRoutine);
                workout.setGhostSnapShots(currentRoutine.getGhost());
                String routine  = new Gson().toJson(workout.getActiveRoutine().getWorkoutRoutine());
                DebugLog.i(TAG, "routine String: " + routine);
                try {
                    JSONUtils.put(notes, "routine", new JSONObject(routine));
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.i(TAG, "routine Exception: " + e.getMessage());
                }
            }
        }

        // Removes the outer braces so the members can be spliced into the request template between
        // "id" and "summary"; {"description":…,"tags":[…]} becomes "description":…,"tags":[…].
        String mNotes = notes.toString();
        mNotes = mNotes.substring(1, mNotes.length() - 1);

        saveWorkoutTask(workout, mNotes);

        // The editor closes at once; the progress dialog and the save callbacks keep running and
        // still use this object's fields.
        dismiss();
    }

    /**
     * Shows a spinner that cannot be dismissed by tapping outside it; its Cancel button only hides
     * the spinner and does not stop the save.
     */
    private void saveWorkoutTask(Workout wkt, String notes) {
        progDialog = new ProgressDialog(getContext());
        progDialog.setCancelable(false);
        progDialog.setTitle(R.string.notes);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getContext().getString(R.string.saving_));
        progDialog.setButton(getContext().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progDialog.dismiss();
            }
        });
        progDialog.show();

        // Failsafe
        if (wkt.getStartTime() == null) {
            // A missing start time is rebuilt as now minus the elapsed time; 1800 elapsed seconds
            // put the start 1,800,000 ms before now.
            DebugLog.e(TAG, "Workout with id: " + wkt.getWorkoutId() + " has a null startTime! Resolving error");
            wkt.setStartTime(DateUtil.addTimeInterval(new Date(),
                    -(wkt.getElapsedSeconds() * 1000)));
        }

        // Workouts with a temporary id are written whole to a file, with the result arriving in
        // onStreamComplete or onStreamFailed; the notes string is used only by the server branch.
        if (wkt.isWorkoutIdTemporary()) {
            new JsonStreamer(getContext(), this).writeJsonObjectToFile(wkt);
        } else {
            // The server receives the numeric workout type as a string. A type that is not one of
            // the original types is sent as OTHER, with its title as the custom name.
            String ecoModule = String.valueOf(wkt.getWorkoutType());
            String workoutTypeOtherName = null;
            if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(wkt.getWorkoutTypeDef())) {
                ecoModule = String.valueOf(WorkoutType.OTHER);
                workoutTypeOtherName = wkt.getWorkoutTypeDef().getTitle();
            }
            saveWorkoutAPICall(wkt.getWorkoutId(), notes, ecoModule, workoutTypeOtherName);
        }
    }

    /**
     * Builds the upload request by string formatting: device id, action "U", workout id, the notes
     * fragment and the type, plus the custom type name when there is one. Only the custom name is
     * escaped here; the other values go in as they are.
     */
    private void saveWorkoutAPICall(String workoutId, String notes, String ecoModule, String workoutTypeOtherName) {
        String deviceId = ElvalioAccount.getInstance(getContext()).getDeviceId();

        String paramsFormat = "{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\",%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\"}}}";
        String actionU = "U";
        if (workoutTypeOtherName != null) {
            paramsFormat = "{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\",%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\",\"otherWorkoutTypeName\":\"%s\"}}}";
        }

        String saveParams;
        if (workoutTypeOtherName != null) {
            // Escape the custom type name so it stays a valid JSON string value
            String quotedName = JSONObject.quote(workoutTypeOtherName);
            saveParams = String.format(paramsFormat, deviceId, actionU, workoutId, notes, ecoModule,
                    quotedName.substring(1, quotedName.length() - 1));
        } else {
            saveParams = String.format(paramsFormat, deviceId, actionU, workoutId, notes, ecoModule);
        }

        RequestBody body = RequestBody.create(saveParams, MediaType.parse("application/octet-stream"));

        Call<WeblockerResponse<JsonObject>> uploadWorkoutsCall = Weblocker.api().uploadWorkouts(body);
        // The call runs asynchronously; Retrofit on Android delivers callbacks on the main thread,
        // which the toasts and dialog calls rely on.
        uploadWorkoutsCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "saveWorkoutAPICall onSuccess: " + response);

                    // Only a workout "code" of "0" counts as success; an "error" key is just
                    // logged, and the code check still decides the outcome.
                    if (response.body() != null && response.body().extract() != null) {
                        JSONObject resp = JSONUtils.getJSONObjectFromString(response.body().extract().toString());
                        if (resp.has("error")) {
                            DebugLog.e(TAG, "Error on notes edit post");
                        }

                        JSONObject workoutResponse = JSONUtils.getJSONObject(resp, "workout");
                        String code = JSONUtils.getString(workoutResponse, "code");
                        if (code.equals("0")) {
                            DebugLog.i(TAG, "Notes edit successful");

                            handleWorkoutSuccessResponse();
                        } else {
                            DebugLog.e(TAG, "Error: message = " + JSONUtils.getString(workoutResponse, "message"));
                            progDialog.dismiss();
                        }
                    }
                } else {
                    // Any non-2xx HTTP status ends here and only hides the spinner, without a
                    // toast.
                    DebugLog.e(TAG, "saveWorkoutAPICall response: null ");
                    progDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                DebugLog.e(TAG, "saveWorkoutAPICall onFailure: " + call);

                // Network-level failures show a retry message; the edits already written into the
                // workout object stay in place.
                Toast.makeText(getContext(), R.string.connection_error_please_try_again, Toast.LENGTH_LONG).show();
                progDialog.dismiss();
            }
        });
    }

    /**
     * Shared by the server and the file-save success paths. Ids containing "TID" are stored as
     * local workouts and all others as cloud workouts, and the listener then redraws from the
     * updated workout.
     */
    public void handleWorkoutSuccessResponse() {
        progDialog.dismiss();
        Toast.makeText(getContext(), R.string.notes_edited, Toast.LENGTH_SHORT).show();

        if (!workout.getWorkoutId().contains("TID")) {
            WorkoutHistory.getInstance(getContext()).updateCloudWorkout(workout);
        } else {
            WorkoutHistory.getInstance(getContext()).updateLocalWorkout(workout);
        }

        listener.onRefreshViews();
    }

    @Override
    public void onStreamComplete() {
        handleWorkoutSuccessResponse();
    }

    @Override
    public void onStreamFailed(String err) {
        // Marks the failure so that haveNotesChanged returns true and a later onSave is not
        // skipped as unchanged.
        connectionError = true;
        progDialog.dismiss();
        Toast.makeText(getContext(), R.string.connection_error_please_try_again, Toast.LENGTH_LONG).show();
        dismiss();
    }

    /**
     * Compares each control with the value it was filled from. onSave writes the notes into the
     * workout before saving, so the note fields compare equal again afterwards, while the tag,
     * routine and error flags stay set.
     */
    private boolean haveNotesChanged() {
        return !edit_title.getText().toString().equals(workout.getNotes().title) ||
                !edit_comments.getText().toString().equals(workout.getNotes().comments) ||
                workout.getNotes().rating != rating_selector.getRating() ||
                workout.getNotes().intensity != intensity_selector.getRating() ||
                workout.getNotes().mood != mood_selector.getRating() ||
                workout.getNotes().weather != weather_selector.getRating() ||
                tagsChanged ||
                getCurrentDuration() != workout.getElapsedTimeValue() ||
                !workoutDistance.getText().toString().equals(getInitialDistanceText()) ||
                !workoutCalories.getText().toString().equals(workout.getCalories()) ||
                currentActivityDefinition.getWorkoutType() != workout.getWorkoutType() ||
                connectionError ||
                routineChanged;
    }

    /**
     * Returns true for any input, so whether onSave proceeds depends only on haveNotesChanged.
     */
    private boolean verifyData() {
        DebugLog.i(TAG, "verifyData()");
        DebugLog.i(TAG, "Data Verified: true");
        return true;
    }

    private void showError(String title, String msg) {
        AlertUtil.show(getContext(), title, msg, null);
    }

    private void showWorkoutDurationDialog() {
        // The dialog and its layout are built once and reused. The pickers live in fields, so
        // their values survive between openings and getCurrentDuration can read them even if the
        // dialog never opened.
        if (workoutDurationDialog == null) {
            workoutDurationDialogLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            workoutDurationDialogLayout.setOrientation(LinearLayout.HORIZONTAL);
            workoutDurationDialogLayout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams numberPickerLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            workoutDurationHours.setLayoutParams(numberPickerLayout);
            workoutDurationMinutes.setLayoutParams(numberPickerLayout);
            workoutDurationSeconds.setLayoutParams(numberPickerLayout);

            workoutDurationDialogLayout.setGravity(Gravity.CENTER);
            workoutDurationDialogLayout.addView(workoutDurationHours);
            workoutDurationDialogLayout.addView(workoutDurationMinutes);
            workoutDurationDialogLayout.addView(workoutDurationSeconds);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(workoutDurationDialogLayout);
            builder.setTitle(R.string.set_workout_duration);
            // Only Set refreshes the label; Cancel closes the dialog but keeps any picker moves,
            // and those values are still what onSave reads.
            builder.setPositiveButton(R.string.set, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String durTimeStr = StringUtil.formatSeconds(getCurrentDuration(), false, false);
                    workoutDurationTextView.setText(durTimeStr);
                }
            });
            builder.setNeutralButton(R.string.reset, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Clearing to zero counts as a change in haveNotesChanged, but onSave does not
                    // write a zero duration.
                    resetDurationPickers();
                }
            });
            builder.setNegativeButton(R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            workoutDurationDialog = builder.create();
            workoutDurationDialog.show();
        } else {
            workoutDurationDialog.show();
        }
    }

    private int getCurrentDuration() {
        // Total seconds shown by the pickers; 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
        return workoutDurationHours.getValue() * 3600 +
                workoutDurationMinutes.getValue() * 60 +
                workoutDurationSeconds.getValue();
    }

    private String getInitialDistanceText() {
        // Must map the placeholder the same way setUpWidgets does, or an untouched distance field
        // would always look edited.
        String distString = workout.getTotalDistance();
        return "-.--".equals(distString) ? "0.0" : distString;
    }

    private void resetDurationPickers() {
        workoutDurationHours.setValue(0);
        workoutDurationMinutes.setValue(0);
        workoutDurationSeconds.setValue(0);
        workoutDurationTextView.setText("0:00:00");
    }

    private void showWorkoutTypeSelectorDialog() {
        // Built once and reused; it cannot be cancelled, so OK is the only way out.
        if (workoutTypeSelectorDialog == null) {
            workoutTypeSelectorDialogLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            workoutTypeSelectorDialogLayout.setOrientation(LinearLayout.VERTICAL);
            workoutTypeSelectorDialogLayout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams typeSelectorParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityTool.adjustToDensity(getContext(), 140));
            typeSelectorParams.gravity = Gravity.CENTER_VERTICAL;
            workoutTypeSelector.setLayoutParams(typeSelectorParams);

            workoutTypeSelector.setFadingEdgeLength(0);
            workoutTypeSelector.setSpacing(0);
            workoutTypeSelector.setPadding(0, 10, 0, 10);

            workoutTypeSelectorDialogLayout.setGravity(Gravity.CENTER);
            workoutTypeSelectorDialogLayout.addView(workoutTypeSelector);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(workoutTypeSelectorDialogLayout);
            builder.setTitle(R.string.set_workout_type);
            builder.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DebugLog.i(TAG, "Set workout type selection");
                    int resID = ElvalioWorkoutTypes.getImageResourceByWorkoutType(getContext(), currentActivityDefinition);
                    workoutTypeSelectorImageView.setImageResource(resID);
                    workoutTypeSelectorTextView.setText(currentActivityDefinition.getDisplayTitle());
                }
            });
            builder.setCancelable(false);
            workoutTypeSelectorDialog = builder.create();
            workoutTypeSelectorDialog.show();
        } else {
            workoutTypeSelectorDialog.show();
        }
    }

    @Override
    public void selectorDidChange(DigifitActivityDefinition ada) {
        if (ada != null) {
            DebugLog.i(TAG, "selectorDidChange: " + ada.getTitle());
            currentActivityDefinition = ada.getWorkoutTypeDef();
        }
    }

    @Override
    public void selectorDidSelect(DigifitActivityDefinition ada) {
        DebugLog.i(TAG, "homescreen: selectorDidSelect: " + ada);
    }

    @Override
    public void onProgress(int i) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int i, long l) {
        if (Math.max(selectedRoutineIndex, 0) != i) {
            routineChanged = true;
        } else {
            routineChanged = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
