/*
 * Shows the notes saved for a past workout: title, routine link, comments, star rating, mood,
 * weather, intensity, tags, achievements and the comment thread held on the server. A presenter
 * must be supplied through setDataModel before onCreateView fills the views, and refresh repeats
 * the same three fill steps later. Tapping any notes widget opens a NotesEditor, and the delete
 * button confirms before calling the listener. The upload button checks registration, then sync
 * state, then permissions before opening an upload page. Comments load asynchronously, and a like
 * or unlike changes the local count only after the server reports success.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.activity.workout.conversation.WorkoutConversationActivity;
import com.elvalio.app.adapter.workout.conversation.WorkoutCommentsAdapter;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.workout.WorkoutComment;
import com.elvalio.app.model.workout.WorkoutSuccessResponse;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.view.AchievementNotes;
import com.elvalio.app.view.ExpandableLayout;
import com.elvalio.app.view.NotesEditor;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutNotes;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoricalNotesView extends Fragment implements WorkoutFragment, View.OnClickListener {
    private static final String TAG = "HistoricalNotesView";
    ImageView editButton;
    TextView notes_comments;
    ImageView notes_mood;
    /**
     * Five star views filled in onCreateView in display order, so index i is star i + 1;
     * setUpNotes relies on this order when lighting stars.
     */
    ImageView[] notes_rating;
    TextView notes_title;
    AchievementNotes notes_achievements;
    TextView notes_weather_temperature;
    ImageView notes_weather;
    TextView notes_intensity;
    TextView workout_tags;
    ImageView ivDeleteButton;
    NestedScrollView scrollView;
    LinearLayout workoutTagsView;
    TextView notesRoutineName;
    ImageView ivNotesRoutineIcon;
    LinearLayout llNotesRoutineTitle;
    private View view;
    /**
     * Receives the delete request and is handed to NotesEditor; it stays null until setListener is
     * called.
     */
    private WorkoutView.WorkoutViewListener listener;
    /**
     * Presenter for the workout being shown; every setup and network method dereferences it, so it
     * must be set before any of them runs.
     */
    private WorkoutPresenter workout;
    /**
     * Bound only inside setUpWorkoutDetails, which runs only after a fetch returns at least one
     * message; before that it is null.
     */
    private RecyclerView rvWorkoutComments;
    private TextView workoutCommentCount;
    private ImageView ivUploadImage;
    /**
     * Recreated on each successful non-empty fetch; the like callback notifies whichever adapter
     * is current.
     */
    private WorkoutCommentsAdapter workoutCommentsAdapter;

    /**
     * Matched in onRequestPermissionsResult to tell the upload permission request apart from any
     * other request.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1211;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.workout_notes, container, false);
        scrollView = (NestedScrollView) view.findViewById(R.id.workout_notes_scrollview);
        scrollView.setVerticalScrollBarEnabled(false);
        editButton = view.findViewById(R.id.workout_notes_edit_button);
        notes_title = view.findViewById(R.id.workout_notes_title);
        notesRoutineName = view.findViewById(R.id.workout_routine_name);
        ivNotesRoutineIcon = view.findViewById(R.id.iv_workout_routine_type);
        llNotesRoutineTitle = view.findViewById(R.id.ll_notes_workout_routine_title);
        // This row is visible only when setUpNotes finds an active routine, so the click handler
        // can read the active routine without a null check.
        notesRoutineName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWorkOutActivity(workout.getActiveRoutine().getWorkoutRoutine());
            }
        });
        notes_rating = new ImageView[5];
        notes_rating[0] = view.findViewById(R.id.workout_notes_rating_1);
        notes_rating[1] = view.findViewById(R.id.workout_notes_rating_2);
        notes_rating[2] = view.findViewById(R.id.workout_notes_rating_3);
        notes_rating[3] = view.findViewById(R.id.workout_notes_rating_4);
        notes_rating[4] = view.findViewById(R.id.workout_notes_rating_5);
        notes_mood = view.findViewById(R.id.workout_notes_mood);
        notes_weather_temperature = view.findViewById(R.id.workout_notes_weather_temperature);
        notes_weather = view.findViewById(R.id.workout_notes_weather);
        notes_intensity = view.findViewById(R.id.workout_notes_intensity);
        notes_comments = view.findViewById(R.id.workout_notes_comments);
        workout_tags = view.findViewById(R.id.workout_notes_tags);
        workoutTagsView = view.findViewById(R.id.ll_notes_tags);

        notes_achievements = view.findViewById(R.id.workout_notes_achievements);
        ivUploadImage = view.findViewById(R.id.workout_notes_upload_image);
        ivUploadImage.setOnClickListener(v -> onUploadImageButton());
        ivDeleteButton = view.findViewById(R.id.workout_notes_delete_button);
        ivDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteWorkoutButton();
            }
        });

        // Without a presenter the widgets keep their layout defaults; refresh fills them once
        // setDataModel has been called.
        if (workout != null) {
            setUpNotes();
            setUpAchievements(view);
            // Runs asynchronously; the comment section appears later, if at all, from the response
            // callback.
            getWorkoutMessages();
        }

        return view;
    }

    /**
     * Open Workout Open class RoutesAndRoutinesDetailActivity for type Video or Routes or Custom.
     */
    public void startWorkOutActivity(final Routine routine) {
        // The checks run in order: a YouTube video gives 4, both ghost fields present gives 2,
        // anything else gives 1. A video routine whose type is not YouTube falls through to the
        // ghost check. The type is read from the presenter's active routine; only the key comes
        // from the routine argument.
        int viewType;

        // When isHasVideo is true the video definition is dereferenced directly, so a routine with
        // that flag set needs a video entry with a type.
        if (workout.getActiveRoutine().getWorkoutRoutine().isHasVideo() &&
                workout.getActiveRoutine().getWorkoutRoutine().getRoutineDef().video.videoType.equalsIgnoreCase("youtube")) {
            viewType = 4;
        } else if (workout.getActiveRoutine().getWorkoutRoutine().getGhost() != null &&
                workout.getActiveRoutine().getWorkoutRoutine().getGhost_workout() != null) {
            viewType = 2;
        } else {
            viewType = 1;
        }

        Intent intent = new Intent(getActivity(), RoutesAndRoutinesDetailActivity.class);
        intent.putExtra("viewType", viewType);
        intent.putExtra("workoutTypeInt", workout.getWorkoutType());
        intent.putExtra("routineKey", routine.getKey());
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: {
                // Seeding all three keys keeps the unboxing comparisons below from hitting a null
                // Integer. The seed value 0 equals PackageManager.PERMISSION_GRANTED, so a
                // permission missing from the result counts as granted.
                HashMap<String, Integer> permissionResults = new HashMap<>();
                permissionResults.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                permissionResults.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                permissionResults.put(android.Manifest.permission.CAMERA, 0);
                // Android returns empty arrays when the permission request is interrupted; in that
                // case nothing is retried or shown.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }

                    // When all three permissions are granted, the upload is retried, and this time
                    // it passes the permission branch in onUploadImageButton.
                    if (permissionResults.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && permissionResults.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && permissionResults.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        onUploadImageButton();
                    } else if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || !shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                        showExternalStoragePermissionDialog();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Reveals the comment header, the expandable container and the list. It is called only from
     * the fetch callback when messages remain after filtering, and it must run before the list
     * field is used.
     */
    private void setUpWorkoutDetails() {
        Profile.getInstance(getActivity());
        RelativeLayout rlWorkoutTitle = (RelativeLayout) view.findViewById(R.id.view_workout_title);
        rlWorkoutTitle.setVisibility(View.VISIBLE);
        view.findViewById(R.id.workout_comment_view_title).setVisibility(View.VISIBLE);
        final ExpandableLayout expandableCommentView = view.findViewById(R.id.expandable_view_rv_workout_comments);
        expandableCommentView.setVisibility(View.VISIBLE);
        rvWorkoutComments = view.findViewById(R.id.rv_workout_comments);
        rvWorkoutComments.setVisibility(View.VISIBLE);
        rvWorkoutComments.setNestedScrollingEnabled(true);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout of
        // the list itself when items change.
        rvWorkoutComments.setHasFixedSize(true);
        workoutCommentCount = view.findViewById(R.id.tv_workout_comment_count);
        // The count text opens the full conversation screen.
        workoutCommentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWorkoutConversationActivity();
            }
        });
        // Tapping the header collapses or expands the comment list by flipping its current state.
        rlWorkoutTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandableCommentView.setExpanded(!expandableCommentView.isExpanded());
            }
        });
        Profile.getProfileImageUrl();
    }

    /**
     * Passes the workout id, the name from getWorkoutName and the raw UTC date string to the
     * conversation screen.
     */
    private void openWorkoutConversationActivity() {
        Intent intent = new Intent(getActivity(), WorkoutConversationActivity.class);
        intent.putExtra("workoutId", workout.getWorkoutId());
        intent.putExtra("workoutName", getWorkoutName());
        intent.putExtra("workoutDate", workout.getDateUTC());
        startActivity(intent);
    }

    /**
     * A non-empty notes title wins. Otherwise the name is the workout type's title, a comma and
     * space, then the date as two-digit month, two-digit day and four-digit year, joined by
     * dashes. SimpleDateFormat without a time zone formats in the device's default zone.
     */
    private String getWorkoutName() {
        String workoutName;
        if (workout.getNotes().title != null && !workout.getNotes().title.isEmpty()) {
            workoutName = workout.getNotes().title;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
            String formattedDate = sdf.format(DateUtil.dateFromUTCDateTimeString(workout.getDateUTC()));
            workoutName = workout.getWorkoutTypeDef().getTitle() + ", " + formattedDate;
        }
        return workoutName;
    }

    /**
     * Asks the server for the messages of this workout id; the request is enqueued and returns
     * immediately.
     */
    private void getWorkoutMessages() {
        WorkoutComment.WorkoutCommentRequest workoutCommentRequest = new WorkoutComment.WorkoutCommentRequest(workout.getWorkoutId());
        Call<WeblockerResponse<WorkoutComment>> workoutCommentCall = Weblocker.api().getWorkoutMessages(workoutCommentRequest);
        workoutCommentCall.enqueue(new Callback<WeblockerResponse<WorkoutComment>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<WorkoutComment>> call, Response<WeblockerResponse<WorkoutComment>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                // The user may have left the workout before the answer came.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");
                    if (response.body() != null) {
                        List<WorkoutComment.Messages> messagesList = response.body().extract().getMessages();
                        if (messagesList != null) {
                            // Drops every message flagged isDetails before counting or display.
                            // Removing through the iterator avoids the
                            // ConcurrentModificationException that list.remove would cause inside
                            // this loop.
                            for (Iterator<WorkoutComment.Messages> iterator = messagesList.iterator(); iterator.hasNext(); ) {
                                WorkoutComment.Messages workoutDetails = iterator.next();
                                if (workoutDetails.isDetails == true) {
                                    // Remove the current element from the iterator and the list.
                                    iterator.remove();
                                }

                            }
                            // An empty list after filtering leaves the comment section in whatever
                            // state it already had.
                            if(messagesList.size() > 0) {
                                setUpWorkoutDetails();
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                rvWorkoutComments.setLayoutManager(linearLayoutManager);
                                // The adapter holds the filtered list directly, so the like
                                // callback's edits to a message object show up after
                                // notifyItemChanged.
                                workoutCommentsAdapter = new WorkoutCommentsAdapter(messagesList, getActivity(), true);
                                rvWorkoutComments.setAdapter(workoutCommentsAdapter);
                                workoutCommentsAdapter.setExpandListener(new WorkoutCommentsAdapter.ExpandListener() {
                                    @Override
                                    public void onExpand(int groupPosition, int childPosition) {
                                        // toggleGroup can throw when the tapped group has no
                                        // children; catching it lets the conversation screen still
                                        // open.
                                        try {
                                            workoutCommentsAdapter.toggleGroup(groupPosition);
                                        } catch (RuntimeException e) {
                                            DebugLog.e(TAG, "No Child item found.");
                                        }
                                        openWorkoutConversationActivity();
                                    }
                                });
                                // The count reflects the filtered list, so detail entries are not
                                // counted.
                                workoutCommentCount.setText(getString(R.string.workout_comments_count, String.valueOf(messagesList.size())));
                                workoutCommentsAdapter.setLikeUnlikeClickListener(new WorkoutCommentsAdapter.LikeUnlikeClickListener() {
                                    @Override
                                    public void likeUnlikeClickListener(WorkoutComment.Messages messages, int position) {
                                        likeUnlikeAPICall(messages, position);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // Server and network failures are only logged; nothing changes on screen.
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<WorkoutComment>> call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    /**
     * The endpoint follows the message's current hasLiked: like when false, unlike when true. The
     * local message changes only when the server answers with success set.
     */
    private void likeUnlikeAPICall(final WorkoutComment.Messages messages, final int position) {
        WorkoutSuccessResponse.WorkoutLikeUnLikeRequest likeUnLikeRequest = new WorkoutSuccessResponse.WorkoutLikeUnLikeRequest(messages.getKey());
        Call<WeblockerResponse<WorkoutSuccessResponse>> likeUnlikeCall;
        if(!messages.hasLiked) {
            likeUnlikeCall = Weblocker.api().setMessageLike(likeUnLikeRequest);
        } else {
            likeUnlikeCall = Weblocker.api().setMessageUnLike(likeUnLikeRequest);
        }
        likeUnlikeCall.enqueue(new Callback<WeblockerResponse<WorkoutSuccessResponse>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Response<WeblockerResponse<WorkoutSuccessResponse>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");
                    if (response.body() != null) {
                        WorkoutSuccessResponse workoutSuccessResponse = response.body().extract();
                        if(workoutSuccessResponse.success) {
                            if(!messages.hasLiked) {
                                // A null count is treated as 0, so null becomes 1 and 4 becomes 5.
                                int count = messages.likes == null ? 0 : messages.likes;
                                count = count + 1;
                                messages.likes = count;
                            } else if(messages.likes != null && messages.likes > 0) {
                                messages.likes = messages.likes - 1;
                            }
                            // The flag flips after the count update, because the branch above must
                            // see the state from before the tap.
                            messages.hasLiked = !messages.hasLiked;
                            // Passing the message as payload rebinds only that row instead of the
                            // whole list.
                            workoutCommentsAdapter.notifyItemChanged(position, messages);
                        }
                    }
                } else {
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    /**
     * The order of checks matters. An unregistered user is sent to LaunchActivity. A workout with
     * a temporary id gets the sync dialog. Only then are the three permissions checked, and a
     * missing one leads to a permission request.
     */
    private void onUploadImageButton() {
        Context context = getActivity();
        if (!ElvalioAccount.getInstance(context).hasRegistered()) {
            Intent intent = new Intent(context, LaunchActivity.class);
            startActivity(intent);
        } else if (workout.isWorkoutIdTemporary()) {
            // Show an alert that we cannot upload an image because the workout has not been synced to the web.
            showSyncDialog();
        } else if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The URL is built as the upload path, then "?device_id=" and the device id, then the
            // embed parameters string, then "&workout_id=" and the workout id, and it opens in
            // WebViewActivity under the add-photos title.
            DeviceConfig deviceConfig = DeviceConfig.getInstance(context);
            String endPoint = DeviceConfig.getInstance(context).getURLStringWithPath("workout_image_upload");
            if (ElvalioAccount.getInstance(context).hasRegistered()) {
                endPoint = "" + endPoint + "?device_id=" + ElvalioAccount.getInstance(context).getDeviceId();
            }
            endPoint += deviceConfig.getEmbedParamsAsString();
            endPoint += "&workout_id=" + workout.getWorkoutId();
            WebViewActivity.launch(getActivity(),getString(R.string.add_photos_to_workout),endPoint);
        } else {
            // Runtime permission requests exist only from API 23; the answer comes back through
            // onRequestPermissionsResult with the request code above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA
                        },
                        EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    private void showExternalStoragePermissionDialog() {
        // Not cancelable, so only the OK button closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());
        // set title
        alertDialogBuilder.setTitle(R.string.photos_permission_denied_title);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.photos_permission_denied_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Not cancelable, so back and outside taps do not close it. Yes opens MyDataSync and finishes
     * the hosting activity, so the user leaves the workout screen; No only closes the dialog.
     */
    private void showSyncDialog() {
        Context context = getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        // set title
        alertDialogBuilder.setTitle(R.string.sync_required);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.you_must_sync_your_workout_before_upload_sync_now)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(getActivity(), MyDataSync.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Orientation, series type, daylight, selection, snapshot and pause callbacks from
     * WorkoutFragment have no effect on this view of a finished workout.
     */
    @Override
    public void setOrientation(int orientation) {

    }

    @Override
    public void setSeriesType(int seriesType) {

    }

    /**
     * These lifecycle overrides only forward to the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills every notes widget from the presenter. It runs from onCreateView and from refresh, so
     * it resets the values that a later call might otherwise leave stale.
     */
    void setUpNotes() {
        DebugLog.i(TAG, "setUpNotes()");

        WorkoutNotes notes = workout.getNotes();
        float temperature = workout.getWeatherTemperature();

        // Every notes widget uses this fragment's onClick, which opens the editor for any of these
        // ids.
        editButton.setOnClickListener(this);
        notes_title.setOnClickListener(this);
        notes_comments.setOnClickListener(this);
        // These lookups return the same star views stored in notes_rating.
        view.findViewById(R.id.workout_notes_rating_1).setOnClickListener(this);
        view.findViewById(R.id.workout_notes_rating_2).setOnClickListener(this);
        view.findViewById(R.id.workout_notes_rating_3).setOnClickListener(this);
        view.findViewById(R.id.workout_notes_rating_4).setOnClickListener(this);
        view.findViewById(R.id.workout_notes_rating_5).setOnClickListener(this);
        notes_mood.setOnClickListener(this);
        notes_weather_temperature.setOnClickListener(this);
        notes_weather.setOnClickListener(this);
        notes_intensity.setOnClickListener(this);
        workoutTagsView.setOnClickListener(this);

        String noteTitle = (notes.title != null && !notes.title.equals("")) ? notes.title : "";
        String displayString = noteTitle;

        // The routine row is shown only when an active routine and a routine definition exist and
        // the definition's ds value is not 4; otherwise the row is hidden.
        if(workout.getActiveRoutine() != null && workout.getRoutineDef() != null && workout.getActiveRoutine().getRoutineDef().getDs() != 4) {
            displayString = noteTitle.isEmpty() ? workout.getActiveRoutine().getRoutineDef().getName() : noteTitle;
            int resourceId = 0;
            // The icon follows the same precedence used for the detail screen: a YouTube video
            // first, then a non-empty ghost workout, then the custom routine icon.
            if (workout.getActiveRoutine().getRoutineDef().getVideo() != null &&
                    workout.getActiveRoutine().getRoutineDef().getVideo().getVideoType().equalsIgnoreCase("youtube")) {
                resourceId = R.drawable.youtube_icon;
            } else if (workout.getActiveRoutine().getWorkoutRoutine().getGhost_workout() != null &&
                    !workout.getActiveRoutine().getWorkoutRoutine().getGhost_workout().isEmpty()) {
                resourceId = R.drawable.routes_icon;
            } else {
                resourceId = R.drawable.custom_routines;
            }
            ivNotesRoutineIcon.setImageResource(resourceId);
            notesRoutineName.setText(workout.getActiveRoutine().getRoutineDef().getName());
            llNotesRoutineTitle.setVisibility(View.VISIBLE);
        } else {
            llNotesRoutineTitle.setVisibility(View.GONE);
        }
        // notes.title may be null here; TextView shows null as empty text.
        notes_title.setText(notes.title);

        // Empty or null comments hide the view, so no blank gap remains.
        if (notes.comments != null && !notes.comments.equals("")) {
            notes_comments.setText(notes.comments);
            notes_comments.setVisibility(View.VISIBLE);
        } else {
            notes_comments.setText("");
            notes_comments.setVisibility(View.GONE);
        }

        // Every star is turned off first, so refreshing after the rating drops from 4 to 2 does
        // not leave stars 3 and 4 lit.
        for (ImageView star : notes_rating) {
            star.setImageResource(R.drawable.notes_star_off);
        }
        // A rating of 3 lights indices 0 to 2. Any value outside 1 to 5 leaves all stars off.
        if (notes.rating > 0 && notes.rating <= 5) {
            for (int i = 0; i < notes.rating; i++) {
                notes_rating[i].setImageResource(R.drawable.notes_star_on);
            }
        }

        // Mood values 1 to 5 map to index mood minus 1; for example, mood 4 selects the smile
        // image. Other values leave the image as it was.
        if (notes.mood > 0 && notes.mood <= 5) {
            final int notes_images_on[] = new int[]{
                    R.drawable.notes_smiley_bad_on,
                    R.drawable.notes_smiley_frown_on,
                    R.drawable.notes_smiley_medium_on,
                    R.drawable.notes_smiley_smile_on,
                    R.drawable.notes_smiley_bigsmile_on,
            };
            notes_mood.setImageResource(notes_images_on[notes.mood - 1]);
        }
        // A temperature of exactly 0 is treated as no reading, and the view keeps its current
        // visibility.
        if(temperature != 0) {
            notes_weather_temperature.setText(String.format(StringUtil.formatTemperature(temperature)));
            notes_weather_temperature.setVisibility(View.VISIBLE);
        }
        // Weather values 1 to 7 map to index weather minus 1; for example, 6 selects the indoor
        // image.
        if (notes.weather > 0 && notes.weather <= 7) {
            final int notes_images_on[] = new int[]{
                    R.drawable.notes_weather_snow_on,
                    R.drawable.notes_weather_rain_on,
                    R.drawable.notes_weather_cloudy_on,
                    R.drawable.notes_weather_partly_sunny_on,
                    R.drawable.notes_weather_sunny_on,
                    R.drawable.notes_weather_indoor_on,
                    R.drawable.notes_weather_night_on,
            };
            notes_weather.setImageResource(notes_images_on[notes.weather - 1]);
        }
        // Intensity values 1 to 5 pick the label and the color from the same index; for example, 4
        // gives the hard label in orange. Any other value hides the view.
        if (notes.intensity > 0 && notes.intensity <= 5) {
            final int styles[] = new int[]{
                    R.string.notes_intensity_easy,
                    R.string.notes_intensity_moderate,
                    R.string.notes_intensity_medium,
                    R.string.notes_intensity_hard,
                    R.string.notes_intensity_intense
            };
            notes_intensity.setText(styles[notes.intensity - 1]);
            notes_intensity.setAllCaps(true);
            final int colors[] = new int[]{
                    R.color.elvalio_blue,
                    R.color.elvalio_green,
                    R.color.elvalio_yellow,
                    R.color.elvalio_orange,
                    R.color.elvalio_red
            };
            notes_intensity.setTextColor(ContextCompat.getColor(getContext(), colors[notes.intensity - 1]));

            notes_intensity.setVisibility(View.VISIBLE);
        } else {
            notes_intensity.setVisibility(View.GONE);
        }

        if(workout.hasTags()) {
            // Copying keeps the removals below from changing the presenter's tag list.
            List<String> tagsList = new ArrayList<>();
            tagsList.addAll(workout.getTags());
            for(int i = 0; i < tagsList.size(); i++) {
                String tag = tagsList.get(i);
                // Quickstart and manual tags are dropped regardless of case. Stepping i back after
                // a removal rechecks the element that slid into slot i. For example, [manual,
                // quickstart, hill] removes manual, then checks quickstart at 0 and removes it,
                // and keeps hill.
                if (tag.equalsIgnoreCase("quickstart") || tag.equalsIgnoreCase("manual")) {
                    tagsList.remove(tag);
                    i--;
                }
            }
            if(tagsList.size() > 0) {
                workoutTagsView.setVisibility(View.VISIBLE);
                // List.toString shows the tags in brackets separated by comma and space, such as
                // "[hill, tempo]".
                workout_tags.setText(tagsList.toString());
            } else {
                workoutTagsView.setVisibility(View.GONE);
                workout_tags.setText("");
            }
        } else {
            workoutTagsView.setVisibility(View.GONE);
            workout_tags.setText("");
        }
    }

    /**
     * Evaluates the all-time bests set by this workout. The divider and the achievement view are
     * shown only for a non-empty result; an empty result leaves their visibility unchanged. It
     * takes the root view as a parameter because refresh passes getView().
     */
    public void setUpAchievements(View view) {
        List list = ActivityBestsList.getInstance(getActivity()).evaluateAchievementsForWorkout(workout.getWorkoutId(), ActivityBestsList.ActivityBestsType.ALL_TIME);
        DebugLog.i(TAG, "workout achievements size: " + list.size());
        if (list.size() > 0) {
            view.findViewById(R.id.workout_notes_achievements_divider).setVisibility(View.VISIBLE);
            notes_achievements.setVisibility(View.VISIBLE);
            notes_achievements.setAchievements(list);
            notes_achievements.setWorkoutType(workout.getWorkoutTypeDef());
        }
    }

    /**
     * Only the OK button calls listener.onDeleteWorkout, so setListener must have been called
     * before the user can confirm.
     */
    void onDeleteWorkoutButton() {
        DebugLog.i(TAG, "onDeleteWorkoutButton()");
        AlertUtil.showWithCancel(
                getActivity(),
                getString(R.string.workout_delete),
                getString(R.string.you_are_about_to_delete_the_entire_workout_),
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DebugLog.i(TAG, "Delete Workout Confirmed");
                        listener.onDeleteWorkout();
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DebugLog.i(TAG, "Delete Workout Cancelled");
                    }
                });
    }

    /**
     * Repeats the three fill steps from onCreateView. It needs the view to exist, because
     * setUpNotes uses the stored widgets and setUpAchievements uses getView().
     */
    @Override
    public void refresh() {
        DebugLog.i(TAG, "refreshWidgets()");
        setUpNotes();
        setUpAchievements(getView());
        getWorkoutMessages();
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the presenter; the screen does not redraw until onCreateView or refresh runs.
     */
    @Override
    public void setDataModel(WorkoutPresenter data) {
        this.workout = data;
    }

    @Override
    public void setDaylightMode(boolean daylight) {

    }

    @Override
    public void onClick(View v) {
        // Ids not listed return without action. Every listed notes widget falls through to open
        // the editor.
        switch (v.getId()) {
            default:
                return;
            case R.id.workout_notes_edit_button:
            case R.id.workout_notes_title:
            case R.id.workout_notes_comments:
            case R.id.workout_notes_mood:
            case R.id.workout_notes_weather:
            case R.id.workout_notes_weather_temperature:
            case R.id.workout_notes_intensity:
            case R.id.ll_notes_tags:
            case R.id.workout_notes_rating_1:
            case R.id.workout_notes_rating_2:
            case R.id.workout_notes_rating_3:
            case R.id.workout_notes_rating_4:
            case R.id.workout_notes_rating_5:
                break;
        }
        // The presenter is cast to Workout, so it must be a Workout instance or this throws
        // ClassCastException.
        NotesEditor editor = new NotesEditor(getActivity(), (Workout) workout, listener);
        editor.show();
    }

    @Override
    public void onSelected(boolean selected, boolean isRestore) {

    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snap, boolean isSnapshotFinished, boolean paintGlance) {

    }

    @Override
    public void onPaused(boolean paused) {

    }
}
