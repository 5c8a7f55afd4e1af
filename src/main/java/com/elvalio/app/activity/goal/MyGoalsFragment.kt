/*
 * Shows the user's activity goals grouped by period, offers one-tap suggested goals, and opens a
 * goal's web page when it is tapped. onViewCreated binds the views and builds both adapters.
 * onResume and the swipe gesture then fetch the goal list. The response either shows the empty
 * "set goal" panel or is split into period sections that are handed to the goal adapter. Tapping a
 * suggestion posts a create request and, on success, fetches the list again. All calls share the
 * refresh spinner and the visibility of the add icon, the goal list and the set-goal panel.
 */
package com.elvalio.app.activity.goal

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elvalio.app.R
import com.elvalio.app.activity.WebViewActivity
import com.elvalio.app.adapter.goal.MyGoalHeaderAdapter
import com.elvalio.app.adapter.goal.SuggestedGoalItemAdapter
import com.elvalio.app.api.Weblocker
import com.elvalio.app.api.WeblockerResponse
import com.elvalio.app.fragment.daily_activities.DailyActivityBaseFragment
import com.elvalio.app.model.goal.ActivityGoal
import com.elvalio.app.model.goal.ActivityGoalList
import com.elvalio.app.model.goal.CreateGoal
import com.elvalio.app.model.goal.CreateGoal.CreateGoalRequest
import com.elvalio.app.model.goal.MyGoal
import com.elvalio.app.model.goal.SuggestedGoalItem
import com.elvalio.app.model.googlefit.GoogleFitClient
import com.elvalio.kit.account.ElvalioAccount
import com.elvalio.kit.app.AppBuild
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.development.DeviceConfig
import com.elvalio.kit.partners.SharePartners
import com.elvalio.kit.util.AlertUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Serves as the listener for both adapters and for the refresh layout. The two onItemClickListener
 * overloads are told apart only by parameter type: ActivityGoal comes from the goal list and
 * SuggestedGoalItem from the suggestions.
 */
class MyGoalsFragment : Fragment(), MyGoalHeaderAdapter.OnItemClickListener,
    SuggestedGoalItemAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private val TAG = "MyGoalsFragment"
    /**
     * Replaced on every fetch, because a Retrofit Call can be executed only once. Only the most
     * recent call is kept here.
     */
    private lateinit var callGetActivityGoalList: Call<WeblockerResponse<ActivityGoalList>>

    private lateinit var rvSuggestedGoalHeader: RecyclerView
    private lateinit var goalRefresh: SwipeRefreshLayout
    private lateinit var clSetGoal: ScrollView
    /**
     * Created empty in setAdapter. refreshGoalList reaches it through a safe call, so a null
     * adapter simply skips the update.
     */
    private var goalListAdapter: MyGoalHeaderAdapter? = null
    private lateinit var suggestedGoalAdapter: SuggestedGoalItemAdapter
    private lateinit var rvMyGoalHeader: RecyclerView
    private lateinit var imgAddGoal: ImageView
    private lateinit var txtSetGoal: TextView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the Fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_my_goals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the first onResume, so the lateinit views and adapters exist by the time the
        // first fetch callback touches them.
        initViews(view)
    }

    private fun initViews(view: View) {
        // Must come before setAdapter, which reads the RecyclerView fields this step assigns.
        findViewById(view)
        setAdapter()

    }

    private fun findViewById(view: View) {
        rvMyGoalHeader = view.findViewById(R.id.rv_goal_header)
        goalRefresh = view.findViewById(R.id.goal_refresh)
        // A pull gesture calls onRefresh below, which refetches the goal list.
        goalRefresh.setOnRefreshListener(this)
        imgAddGoal = view.findViewById(R.id.img_add_goal)
        // When the user comes back from CreateGoalActivity, onResume fetches the list again, so a
        // goal created there shows up without extra code.
        imgAddGoal.setOnClickListener {
            startActivity(Intent(requireContext(), CreateGoalActivity::class.java))
        }
        // Panel shown in place of the goal list when the server returns neither a favorite goal
        // nor any records.
        clSetGoal = view.findViewById(R.id.cl_set_goal)
        rvSuggestedGoalHeader = view.findViewById(R.id.rv_suggested_goals)
        txtSetGoal = view.findViewById(R.id.txt_set_goal)
        txtSetGoal.setOnClickListener {
            // Opens the same screen as the add-goal icon.
            startActivity(Intent(context, CreateGoalActivity::class.java))
        }
    }

    private fun setAdapter() {

            // Starts with an empty list; the sections arrive later through setData in
            // refreshGoalList.
            goalListAdapter = MyGoalHeaderAdapter(
                context, ArrayList<MyGoal>(), this)
            rvMyGoalHeader.setLayoutManager(LinearLayoutManager(context))
            rvMyGoalHeader.adapter = goalListAdapter
            val suggestedGoalList = ArrayList<SuggestedGoalItem>()
            // A linked Google Fit partner or at least one shared partner selects five step,
            // calorie, duration and distance suggestions. Otherwise four exercise-based ones are
            // used. Each item's id is its GoalType ordinal, which
            // onItemClickListener(SuggestedGoalItem) matches to pick the request to send.
            if (GoogleFitClient.getInstance().isGoogleFitPartnerLinked || SharePartners.getInstance(
                    context
                ).linkedPartners().size > 0
            ) {
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType._6_000_steps.ordinal,
                        getString(R.string._6_000_steps_per_day)
                    )
                )
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType._70_000_steps.ordinal,
                        getString(R.string._70_000_steps_per_week)
                    )
                )
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType.burn_2_000_calories_day.ordinal,
                        getString(R.string.burn_2_000_calories_per_day)
                    )
                )
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType._30_minutes_of_exercise.ordinal,
                        getString(R.string._30_minutes_of_exercise_per_day)
                    )
                )
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType._3_miles_of_exercise.ordinal,
                        getString(R.string._3_miles_of_exercise_per_day)
                    )
                )
            } else {
                // Without a linked partner, suggestions are built around weekly exercise minutes
                // and calories, plus the shared daily duration and distance goals.
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType._180_minutes.ordinal,
                        getString(R.string._180_minutes_of_exercise_each_week)
                    )
                )
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType.burn_2000_calories_week.ordinal,
                        getString(R.string.burn_2000_calories_in_exercise_per_week)
                    )
                )
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType._30_minutes_of_exercise.ordinal,
                        getString(R.string._30_minutes_of_exercise_per_day)
                    )
                )
                suggestedGoalList.add(
                    SuggestedGoalItem(
                        SuggestedGoalItem.GoalType._3_miles_of_exercise.ordinal,
                        getString(R.string._3_miles_of_exercise_per_day)
                    )
                )
            }
            // Receives this fragment as listener, so taps land in the SuggestedGoalItem overload.
            suggestedGoalAdapter =
                SuggestedGoalItemAdapter(context, suggestedGoalList, this)
            rvSuggestedGoalHeader.setLayoutManager(LinearLayoutManager(context))
            rvSuggestedGoalHeader.setAdapter(suggestedGoalAdapter)
        }

    private fun getActivityGoalListApiCall() {
        // The spinner is switched on here and switched off in both callbacks, whether the call
        // succeeds, returns an error status or fails.
        goalRefresh.isRefreshing = true
        callGetActivityGoalList = ActivityGoalList.WeblockerGetActivityGoalList()
        DebugLog.i(
            DailyActivityBaseFragment.TAG,
            "getActivityGoalListAPI Endpoint: " + callGetActivityGoalList.request().url
        )
        callGetActivityGoalList.enqueue(object : Callback<WeblockerResponse<ActivityGoalList>> {
            override fun onResponse(
                call: Call<WeblockerResponse<ActivityGoalList>>,
                response: Response<WeblockerResponse<ActivityGoalList>>
            ) {
                // A non-2xx status leaves every view as it was; only the spinner is stopped below.
                if (response.isSuccessful) {
                    DebugLog.i(
                        DailyActivityBaseFragment.TAG,
                        "getActivityGoalListAPI Response: " + Gson().toJson(
                            response.body()
                        )
                    )
                    // A null body, or a null result from extract, skips every visibility change.
                    val activityGoalListResponse = response.body()?.extract()

                    if (activityGoalListResponse != null) {

                        // Empty state: the add icon and the list are hidden and the set-goal panel
                        // is shown. The else branch does not touch imgAddGoal; it can only become
                        // visible again through setupAddGoalView.
                        if (activityGoalListResponse.favoriteGoal == null && activityGoalListResponse.records.isEmpty()) {
                            imgAddGoal.visibility = View.GONE
                            rvMyGoalHeader.visibility = View.GONE
                            clSetGoal.visibility = View.VISIBLE
                        } else {
                            clSetGoal.visibility = View.GONE
                            rvMyGoalHeader.visibility = View.VISIBLE
                            refreshGoalList(activityGoalListResponse)
                        }

                    }
                }
                // Reached for both successful and error responses.
                goalRefresh.isRefreshing = false
            }

            override fun onFailure(
                call: Call<WeblockerResponse<ActivityGoalList>>,
                t: Throwable
            ) {
                goalRefresh.isRefreshing = false
                DebugLog.e(DailyActivityBaseFragment.TAG, "on Failure $call")
            }
        })
    }

    /**
     * Sorts records into buckets by matching evalResults.goalPeriod against the DAILY, WEEKLY,
     * MONTHLY and ANNUAL names, so a record with any other period is dropped. Sections are emitted
     * in the fixed order FAV, DAILY, WEEKLY, MONTHLY, ANNUAL, and empty ones are left out. For
     * example, a favorite plus records with periods DAILY, DAILY and WEEKLY gives three sections:
     * FAV(1), DAILY(2), WEEKLY(1).
     */
    private fun refreshGoalList(goalListResponse: ActivityGoalList) {
        val myGoalArrayList = ArrayList<MyGoal>()
        val favouriteGoals = ArrayList<ActivityGoal>()
        val dailyGoals = ArrayList<ActivityGoal>()
        val weeklyGoals = ArrayList<ActivityGoal>()
        val monthlyGoals = ArrayList<ActivityGoal>()
        val annualGoals = ArrayList<ActivityGoal>()
        if (goalListResponse.favoriteGoal != null) favouriteGoals.add(goalListResponse.favoriteGoal)
        if (goalListResponse.records != null) {
            for (i in 0 until goalListResponse.records.size) {
                // Each record is compared with all four names. Since a period string equals at
                // most one of them, a record lands in at most one bucket.
                if (goalListResponse.records[i].evalResults.goalPeriod == MyGoal.VIEWTYPE.DAILY.name) dailyGoals.add(
                    goalListResponse.records[i]
                )
                if (goalListResponse.records[i].evalResults.goalPeriod == MyGoal.VIEWTYPE.WEEKLY.name) weeklyGoals.add(
                    goalListResponse.records[i]
                )
                if (goalListResponse.records[i].evalResults.goalPeriod == MyGoal.VIEWTYPE.MONTHLY.name) monthlyGoals.add(
                    goalListResponse.records[i]
                )
                if (goalListResponse.records[i].evalResults.goalPeriod == MyGoal.VIEWTYPE.ANNUAL.name) annualGoals.add(
                    goalListResponse.records[i]
                )
            }
        }
        // Adding only non-empty buckets keeps the adapter from drawing header rows with no goals
        // under them.
        if (!favouriteGoals.isEmpty()) myGoalArrayList.add(
            MyGoal(MyGoal.VIEWTYPE.FAV,
                favouriteGoals)
        )
        if (!dailyGoals.isEmpty()) myGoalArrayList.add(
            MyGoal(MyGoal.VIEWTYPE.DAILY,
                dailyGoals)
        )
        if (!weeklyGoals.isEmpty()) myGoalArrayList.add(
            MyGoal(MyGoal.VIEWTYPE.WEEKLY,
                weeklyGoals)
        )
        if (!monthlyGoals.isEmpty()) myGoalArrayList.add(
            MyGoal(MyGoal.VIEWTYPE.MONTHLY,
                monthlyGoals)
        )
        if (!annualGoals.isEmpty()) myGoalArrayList.add(
            MyGoal(MyGoal.VIEWTYPE.ANNUAL,
                annualGoals)
        )
        // The whole section list is replaced on each refresh rather than merged with the previous
        // data.
        goalListAdapter?.setData(myGoalArrayList)

        // Runs after the data is set, so the add icon can reappear once goals exist.
        setupAddGoalView()
    }

    private fun setupAddGoalView() {
        // A missing arguments bundle or missing key reads as false. This method only ever makes
        // the icon visible; hiding it happens solely in the empty-state branch.
        if (arguments?.getBoolean("from_main_screen",false) == true)
            imgAddGoal.visibility = View.VISIBLE
    }

    private fun createGoalApiCall(createGoalRequest: CreateGoalRequest) {
        // Blocking progress dialog. Both callbacks dismiss it, so it cannot stay up after a
        // response or a failure.
        AlertUtil.showProgress(activity, "", resources.getString(R.string.please_wait_))
        Weblocker.api().createGoal(createGoalRequest)
            .enqueue(object : Callback<WeblockerResponse<JsonObject?>> {
                override fun onResponse(
                    call: Call<WeblockerResponse<JsonObject?>?>?,
                    response: Response<WeblockerResponse<JsonObject?>?>
                ) {
                    DebugLog.e(TAG, "onResponse: $response")
                    AlertUtil.dismissProgress()
                    // Only a successful response with a non-null body triggers a refetch of the
                    // list. An error status just logs the error body, and a failure only dismisses
                    // the dialog, with no message to the user.
                    if (response.isSuccessful) {
                        DebugLog.e(TAG, "createGoalApiCall: successful")
                        if (response.body() != null) {
                            getActivityGoalListApiCall()
                        }
                    } else {
                        DebugLog.e(TAG, "createGoalApiCall: failed: " + response.errorBody())
                    }
                }

                override fun onFailure(
                    call: Call<WeblockerResponse<JsonObject?>?>,
                    throwable: Throwable
                ) {
                    DebugLog.e(TAG, "createGoalApiCall: onFailure: $call")
                    AlertUtil.dismissProgress()
                }
            })
    }

    override fun onRefresh() {
        getActivityGoalListApiCall()
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume also refreshes the list after returning from the goal web page
        // or the create screen.
        getActivityGoalListApiCall()
    }

    /**
     * Builds the goal page URL as base "goals/" path + goalID + "?" + optional device_id + embed
     * params + "&appversion=" + version. For example, goalID 42 on an unregistered account yields
     * ".../goals/42?" followed by the embed params and "&appversion=<version>".
     */
    override fun onItemClickListener(activityGoal: ActivityGoal?) {
        val action = DeviceConfig.getInstance(context).getURLStringWithPath("goals/")
        var urlString: StringBuilder = StringBuilder(action)
        // append returns the same builder, so assigning the result back leaves urlString pointing
        // at that same builder.
        urlString = urlString.append(activityGoal?.goalID).append("?")
        // The device_id parameter is added only for registered accounts.
        if (ElvalioAccount.getInstance(context)
                .hasRegistered()
        ) urlString.append("device_id=")
            .append(ElvalioAccount.getInstance(context).deviceId)
        // Appended directly after either the "?" or the device id value, with no separator added
        // here.
        urlString.append(DeviceConfig.getInstance(context).embedParamsAsString)
        // %s calls toString on the StringBuilder, so the format yields the built URL followed by
        // the version parameter.
        val url = String.format("%s&appversion=%s", urlString, AppBuild.getAppVersion())
        WebViewActivity.launchGoals(
            activity,
            getString(R.string.goals),
            url, activityGoal?.goalID
        )
    }


    /**
     * Maps the tapped suggestion's ordinal to a fixed create request sent in the background. A
     * null item or an unmatched id falls through the when without an else, so nothing is sent.
     * Every request uses language "en". The constructor is called with three different argument
     * lists: the step and weekly-minute goals pass no evaluator or unit, the daily-minute goal
     * passes an evaluator only, and the calorie and distance goals pass both.
     */
    override fun onItemClickListener(goal: SuggestedGoalItem?) {
        when (goal?.goalId) {
            SuggestedGoalItem.GoalType._6_000_steps.ordinal -> {
                //Creates goal in background, without displaying goal creation page.
                val goalType = CreateGoal.goalType.SIMPLE_STEPS_GOAL.name
                val period = CreateGoal.period.DAILY.name
                val name = CreateGoal.goalName.STEPS.value
                // Locale.ROOT keeps the lowercasing independent of the device locale, so the
                // metric string stays the same on every device.
                val metric = CreateGoal.goalName.STEPS.name.lowercase(Locale.ROOT)
                val createGoalRequest =
                    CreateGoalRequest(goalType, "en", period, name, metric, 6000)
                createGoalApiCall(createGoalRequest)
            }
            SuggestedGoalItem.GoalType._70_000_steps.ordinal -> {
                val goalType = CreateGoal.goalType.SIMPLE_STEPS_GOAL.name
                val period = CreateGoal.period.WEEKLY.name
                val name = CreateGoal.goalName.STEPS.value
                val metric = CreateGoal.goalName.STEPS.name.lowercase(Locale.ROOT)
                val createGoalRequest =
                    CreateGoalRequest(goalType, "en", period, name, metric, 70000)
                createGoalApiCall(createGoalRequest)
            }
            SuggestedGoalItem.GoalType.burn_2_000_calories_day.ordinal -> {
                val goalType = CreateGoal.goalType.SIMPLE_CALORIES_GOAL.name
                val evaluator = CreateGoal.activityType.ALL.name
                val period = CreateGoal.period.DAILY.name
                // The daily calorie goal uses the ACTIVITY_MONITOR source, while the weekly
                // calorie goal below uses WORKOUT.
                val unit = CreateGoal.source.ACTIVITY_MONITOR.name

                val name = CreateGoal.goalName.CALORIES.value
                val metric = CreateGoal.goalName.CALORIES.name.lowercase(Locale.ROOT)
                val createGoalRequest = CreateGoalRequest(
                    goalType,
                    "en",
                    evaluator,
                    period,
                    unit,
                    name, metric, 2000
                )
                createGoalApiCall(createGoalRequest)
            }
            // Weekly duration goal with target 180.
            SuggestedGoalItem.GoalType._180_minutes.ordinal -> {
                val goalType = CreateGoal.goalType.SIMPLE_DURATION_GOAL.name
                val period = CreateGoal.period.WEEKLY.name
                val name = CreateGoal.goalName.DURATION.value
                val metric = CreateGoal.goalName.DURATION.name.lowercase(Locale.ROOT)
                val createGoalRequest =
                    CreateGoalRequest(goalType, "en", period, name, metric, 180)
                createGoalApiCall(createGoalRequest)
            }
            SuggestedGoalItem.GoalType.burn_2000_calories_week.ordinal -> {
                val goalType = CreateGoal.goalType.SIMPLE_CALORIES_GOAL.name
                val evaluator = CreateGoal.activityType.ALL.name
                val period = CreateGoal.period.WEEKLY.name
                // WORKOUT source, matching the "in exercise" wording of this suggestion's label.
                val unit = CreateGoal.source.WORKOUT.name
                val name = CreateGoal.goalName.CALORIES.value
                val metric = CreateGoal.goalName.CALORIES.name.lowercase(Locale.ROOT)
                val createGoalRequest = CreateGoalRequest(
                    goalType,
                    "en",
                    evaluator,
                    period,
                    unit,
                    name, metric, 2000
                )
                createGoalApiCall(createGoalRequest)
            }
            // Daily duration goal with target 30. It appears in both suggestion lists, so it is
            // reachable whether or not a partner is linked.
            SuggestedGoalItem.GoalType._30_minutes_of_exercise.ordinal -> {
                val goalType = CreateGoal.goalType.SIMPLE_DURATION_GOAL.name
                val evaluator = CreateGoal.activityType.ALL.name
                val period = CreateGoal.period.DAILY.name
                val name = CreateGoal.goalName.DURATION.value
                val metric = CreateGoal.goalName.DURATION.name.lowercase(Locale.ROOT)
                val createGoalRequest =
                    CreateGoalRequest(goalType, "en", evaluator, period, name, metric, 30)
                createGoalApiCall(createGoalRequest)
            }
            // Daily distance goal with target 3 and the WORKOUT source. Like the 30-minute goal,
            // it is offered in both suggestion lists.
            SuggestedGoalItem.GoalType._3_miles_of_exercise.ordinal -> {
                val goalType = CreateGoal.goalType.SIMPLE_DISTANCE_GOAL.name
                val evaluator = CreateGoal.activityType.ALL.name
                val period = CreateGoal.period.DAILY.name
                val unit = CreateGoal.source.WORKOUT.name
                val name = CreateGoal.goalName.DISTANCE.value
                val metric = CreateGoal.goalName.DISTANCE.name.lowercase(Locale.ROOT)
                val createGoalRequest = CreateGoalRequest(
                    goalType,
                    "en",
                    evaluator,
                    period,
                    unit,
                    name,
                    metric,
                    3
                )
                createGoalApiCall(createGoalRequest)
            }
        }
    }
}
