/*
 * Shows the comment thread of one workout. onCreate reads the workout id, name and date from the
 * intent extras, fills a header with the profile's picture and name plus a relative date, and
 * requests the messages. Each successful fetch drops entries flagged isDetails and installs a
 * fresh adapter, with every group expanded and listeners for expanding and liking. A like tap
 * sends a like or unlike call chosen by hasLiked; on success it adjusts the count and flag locally
 * and refreshes only that row. Both requests share the swipe-refresh spinner, which is switched on
 * before each call and off in both callbacks.
 */
package com.elvalio.app.activity.workout.conversation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.adapter.workout.conversation.WorkoutCommentsAdapter;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.workout.WorkoutComment;
import com.elvalio.app.model.workout.WorkoutSuccessResponse;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkoutConversationActivity extends BaseActivity implements WorkoutCommentsAdapter.ExpandListener {
	// base
	private static final String TAG = WorkoutConversationActivity.class.getSimpleName();

		// activity extras
	private String workoutId, workoutName, workoutDate;

		// UI
	private SwipeRefreshLayout commentsSwipeToRefresh;
	private RecyclerView rvWorkoutComments;
	/**
	 * Replaced by a new instance on every successful fetch and null until the first one succeeds,
	 * so like callbacks notify whichever adapter is current.
	 */
	private WorkoutCommentsAdapter workoutCommentsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_conversation);

		// activity extras
		workoutId = getIntent().getExtras().getString("workoutId", "");
		workoutName = getIntent().getExtras().getString("workoutName", "");
		workoutDate = getIntent().getExtras().getString("workoutDate", "");
		// finish() only schedules the teardown, so the rest of onCreate still runs, including the
		// request with the empty id.
		if (workoutId.isEmpty()) finish();

		// getSupportActionBar
		getSupportActionBar().setTitle(getString(R.string.conversation));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//UI
		commentsSwipeToRefresh = findViewById(R.id.comments_swipe_to_refresh);
		rvWorkoutComments = findViewById(R.id.rv_workout_comments);

		// get workout comments from API
		getWorkoutMessages();
		// Pull-to-refresh repeats the whole fetch, which rebuilds the adapter rather than updating
		// it.
		commentsSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getWorkoutMessages();
			}
		});

		// The response is delivered later on the main thread, so filling the header after
		// enqueueing cannot race with it.
		setUpWorkoutDetails();
	}

	private void setUpWorkoutDetails() {
		Profile profile = Profile.getInstance(this);
		ImageView iv_user_profile_pic = findViewById(R.id.iv_user_profile_pic);
		TextView tv_user_name = findViewById(R.id.tv_user_name);
		TextView tv_workout_name = findViewById(R.id.tv_workout_name);
		TextView tv_workout_date = findViewById(R.id.tv_workout_date);

		String imageUrl = Profile.getProfileImageUrl();
		Picasso.get().load(imageUrl).into(iv_user_profile_pic);
		tv_user_name.setText(profile.getName());
		tv_workout_name.setText(workoutName);
		// The UTC date string from the extras becomes the relative label, for example "just now"
		// or a count of days, via calculateLastDataReportedDate.
		Date myDate = DateUtil.dateFromUTCDateTimeString(workoutDate);
		tv_workout_date.setText(calculateLastDataReportedDate(myDate, this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like back, and the item is still passed to super afterwards.
		if (item.getItemId() == android.R.id.home) { //back button
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	// get workout comments from API
	private void getWorkoutMessages() {
		// Set here as well as by the swipe gesture, so the first load also shows the spinner.
		commentsSwipeToRefresh.setRefreshing(true);
		WorkoutComment.WorkoutCommentRequest requestData = new WorkoutComment.WorkoutCommentRequest(workoutId);
		Weblocker.api().getWorkoutMessages(requestData).enqueue(new Callback<WeblockerResponse<WorkoutComment>>() {

			@Override
			public void onResponse(Call<WeblockerResponse<WorkoutComment>> call, Response<WeblockerResponse<WorkoutComment>> response) {
				DebugLog.e(TAG, "onResponse: " + String.valueOf(response));
				commentsSwipeToRefresh.setRefreshing(false);

				if (response.isSuccessful()) {
					DebugLog.e(TAG, "sendAppPreferences: successful");
					if (response.body() != null) {

						WorkoutComment workoutComment = response.body().extract();
						// A new layout manager is attached on each response, replacing the one
						// from a previous refresh.
						LinearLayoutManager mLayoutManager = new LinearLayoutManager(WorkoutConversationActivity.this);
						rvWorkoutComments.setLayoutManager(mLayoutManager);

						// remove details from list
						List<WorkoutComment.Messages> messages = workoutComment.getMessages();
						// Removing through the iterator avoids ConcurrentModificationException;
						// the list returned by getMessages is edited in place and then handed to
						// the adapter.
						Iterator<WorkoutComment.Messages> iter = messages.iterator();
						while (iter.hasNext()) {
							if (iter.next().isDetails) {
								iter.remove();
							}
						}
						workoutCommentsAdapter = new WorkoutCommentsAdapter(messages, WorkoutConversationActivity.this, false);
						workoutCommentsAdapter.expandAll();
						workoutCommentsAdapter.setExpandListener(WorkoutConversationActivity.this);
						rvWorkoutComments.setAdapter(workoutCommentsAdapter);
						// flatPosition is the row's index in the adapter's flattened list and is
						// passed back so only that row is redrawn later.
						workoutCommentsAdapter.setLikeUnlikeClickListener(new WorkoutCommentsAdapter.LikeUnlikeClickListener() {
							@Override
							public void likeUnlikeClickListener(WorkoutComment.Messages messages, int flatPosition) {
								likeUnlikeAPICall( messages, flatPosition );
							}
						});

					}
				} else {
					// On an HTTP error the current list stays on screen unchanged.
					DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<WorkoutComment>> call, Throwable t) {
				commentsSwipeToRefresh.setRefreshing(false);
				DebugLog.e(TAG, "onFailure: " + String.valueOf(call));
			}
		});
	}

	private void likeUnlikeAPICall(WorkoutComment.Messages messages, int flatPosition) {
		commentsSwipeToRefresh.setRefreshing(true);
		WorkoutSuccessResponse.WorkoutLikeUnLikeRequest requestData = new WorkoutSuccessResponse.WorkoutLikeUnLikeRequest(messages.getKey());
		//check if has liked
		Call<WeblockerResponse<WorkoutSuccessResponse>> setMessageLikeUnlike = !messages.hasLiked ?
				Weblocker.api().setMessageLike(requestData) :
				Weblocker.api().setMessageUnLike(requestData);

		setMessageLikeUnlike.enqueue(new Callback<WeblockerResponse<WorkoutSuccessResponse>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Response<WeblockerResponse<WorkoutSuccessResponse>> response) {
				DebugLog.e(TAG, "onResponse: " + String.valueOf(response));
				commentsSwipeToRefresh.setRefreshing(false);

				if (response.isSuccessful()) {
					DebugLog.e(TAG, "sendAppPreferences: successful");
					if (response.body() != null) {
						WorkoutSuccessResponse workoutSuccessResponse = response.body().extract();

						if (workoutSuccessResponse.success) {
							if (!messages.hasLiked) {
								// A null count counts as zero: null becomes 1, 3 becomes 4.
								messages.likes = (messages.likes != null) ? messages.likes + 1 : 1;
							} else {
								// An unlike never goes below zero: 0 stays 0 and null stays null.
								if (messages.likes != null && messages.likes > 0) {
									messages.likes = messages.likes - 1;
								}
							}
							// The flag flips only after the server reports success, so a failed or
							// rejected call leaves the row as it was.
							messages.hasLiked = !messages.hasLiked;
							// Passing the message as payload lets the adapter rebind just that row
							// instead of the whole list.
							workoutCommentsAdapter.notifyItemChanged(flatPosition, messages);
						}
					}
				} else {
					DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Throwable t) {
				commentsSwipeToRefresh.setRefreshing(false);
				DebugLog.e(TAG, "onFailure: " + String.valueOf(call));
			}
		});
	}

	/**
	 * Turns the seconds between notificationDate and now into a localized label by fixed
	 * thresholds. For example, 90 s gives minute_ago, 5400 s gives an_hour_ago, 10800 s gives
	 * hours_ago with 3, 45 days gives month_ago with 1, and 400 days (13 months) gives years_ago
	 * with 1. A date in the future gives a negative interval and so "just now".
	 */
	public static String calculateLastDataReportedDate(Date notificationDate, Context context) {

		int secondsSinceNotificationDate = DateUtil.timeIntervalSinceDate(DateUtil.dateUTC(), notificationDate);
		long hours = TimeUnit.SECONDS.toHours(secondsSinceNotificationDate);
		long days = TimeUnit.SECONDS.toDays(secondsSinceNotificationDate);
		// Months are counted as 30 days and years as 12 of those months, 360 days in all.
		int months = (int) (days / 30);
		int years = months / 12;

		if (secondsSinceNotificationDate < 60) {
			return context.getString(R.string.just_now);
		} else if (secondsSinceNotificationDate < 120) {
			return context.getString(R.string.minute_ago);
		} else if (secondsSinceNotificationDate < 3600) {
			return context.getString(R.string.minutes_ago, TimeUnit.SECONDS.toMinutes(secondsSinceNotificationDate));
		} else if (secondsSinceNotificationDate < 7200) {
			return context.getString(R.string.an_hour_ago);
		} else if (secondsSinceNotificationDate < 86400) {
			return context.getString(R.string.hours_ago, hours);
		} else if (hours < 24 && DateUtil.isSameDay(DateUtil.dateUTC(), notificationDate)) {
			return context.getString(R.string.today);
		} else if (days < 30) {
			return context.getString(R.string.days_ago, (days == 0) ? 1 : days);
		} else if (months < 12) {
			return context.getString(R.string.month_ago, months);
		} else if (years < 12) {
			return context.getString(R.string.years_ago, years);
		} else {
			return "";
		}
	}

	@Override
	public void onExpand(final int positionStart, final int itemCount) {
		// Deferred 200 ms on the main thread, so the positions below are read after the expand
		// call has returned.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				LinearLayoutManager layoutManager = (LinearLayoutManager) rvWorkoutComments.getLayoutManager();

				if (layoutManager != null) {
					int totalItemCount = layoutManager.getItemCount();
					int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
					// Treats the list as scrolled to the end when the last visible row is within 5
					// of the item count. For example, with 20 items and row 15 visible the check
					// is 20 >= 20, so the scroll is animated; otherwise it jumps.
					boolean isLastVisible = lastVisibleItem + 5 >= totalItemCount;

					if (totalItemCount > 0 && isLastVisible) {
						// The target is the row just after the expanded block: a start of 3 with 4
						// items scrolls to position 7.
						rvWorkoutComments.smoothScrollToPosition(positionStart + itemCount);
					} else {
						rvWorkoutComments.scrollToPosition(positionStart + itemCount);
					}
				}
			}
		}, 200);
	}
}
