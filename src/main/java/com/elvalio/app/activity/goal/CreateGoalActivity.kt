/*
 * Shows five goal types in a RecyclerView list and, when one is tapped, opens a web page in
 * WebViewActivity for setting that kind of goal. onCreate calls initViews, which sets up the
 * toolbar, binds the RecyclerView and then attaches an adapter that reports taps back to this
 * activity. The tap handler builds the page URL from the "set-goal" base path, a goal-type
 * segment, the device id when the account is registered, embed parameters and the app version.
 */
package com.elvalio.app.activity.goal

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.app.activity.WebViewActivity
import com.elvalio.app.adapter.goal.CreateGoalItemAdapter
import com.elvalio.app.model.goal.CreateGoalItem
import com.elvalio.kit.account.ElvalioAccount
import com.elvalio.kit.app.AppBuild
import com.elvalio.kit.development.DeviceConfig

class CreateGoalActivity : BaseActivity(), CreateGoalItemAdapter.OnItemClickListener {
    private var TAG = "CreateGoalActivity"

    private var adapter: CreateGoalItemAdapter? = null

    // UI
    private lateinit var rvGoalItem: RecyclerView

    /**
     * The toolbar's up arrow closes this screen. It returns false after finish(), while other
     * items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()

                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_goal)

        initViews()
    }

    private fun initViews() {
        setToolbar()
        // This must run before setupAdapter, because that step reads the lateinit rvGoalItem and
        // would throw if it were unset.
        findViewById()
        setupAdapter()
    }

    private fun setToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.new_goal)
    }

    private fun findViewById() {
        rvGoalItem = findViewById(R.id.rv_goal_item)
    }

    private fun setupAdapter() {
        // Each item's id is its GoalType ordinal. OnItemClickListener compares against the same
        // ordinals, so the ids and the URL segments stay matched.
        val dataList = ArrayList<CreateGoalItem>().apply {
            add(CreateGoalItem(CreateGoalItem.GoalType.DISTANCE.ordinal, R.drawable.ic_square_distance, getString(R.string.go_the_distance)))

            add(CreateGoalItem(CreateGoalItem.GoalType.TIME.ordinal, R.drawable.ic_square_duration, getString(R.string.do_the_time)))

            add(CreateGoalItem(CreateGoalItem.GoalType.WALK.ordinal, R.drawable.health_vitals_steps_icon, getString(R.string.walk_the_walk)))

            add(CreateGoalItem(CreateGoalItem.GoalType.BURN.ordinal, R.drawable.ic_square_calories, getString(R.string.feel_the_burn)))

            add(CreateGoalItem(CreateGoalItem.GoalType.SIZE.ordinal, R.drawable.ic_square_weight, getString(R.string.seize_the_size)))
        }

        adapter = CreateGoalItemAdapter(this, dataList, this)
        with(rvGoalItem) {
            layoutManager = LinearLayoutManager(this@CreateGoalActivity)
            // The qualified this@ is needed because, inside with(rvGoalItem), a plain adapter
            // would refer to the RecyclerView's own property.
            adapter = this@CreateGoalActivity.adapter
        }
    }

    override fun OnItemClickListener(goal: CreateGoalItem?) {
        var goalUrl = DeviceConfig.getInstance(this).getURLStringWithPath("set-goal")

        // A null goal or an unmatched id adds no segment, leaving the bare set-goal path. For
        // example, a DISTANCE item yields ".../set-goal/distance".
        when (goal?.id) {
            CreateGoalItem.GoalType.DISTANCE.ordinal -> {
                goalUrl += "/distance"
            }

            CreateGoalItem.GoalType.TIME.ordinal -> {
                goalUrl += "/duration"
            }

            CreateGoalItem.GoalType.WALK.ordinal -> {
                goalUrl += "/steps"
            }

            CreateGoalItem.GoalType.BURN.ordinal -> {
                goalUrl += "/calories"
            }

            CreateGoalItem.GoalType.SIZE.ordinal -> {
                goalUrl += "/weight"
            }
        }

        // Either branch ends with the query string opened, so the embed parameters and appversion
        // can follow.
        goalUrl = if (ElvalioAccount.getInstance(this).hasRegistered()) {
            goalUrl + "?device_id=" + ElvalioAccount.getInstance(this).getDeviceId()
        } else {
            "$goalUrl?"
        }

        goalUrl += DeviceConfig.getInstance(this).getEmbedParamsAsString()

        // The app version is added with a leading "&", after whatever the embed parameters left at
        // the end.
        goalUrl = "%s&appversion=%s".format(goalUrl, AppBuild.getAppVersion())

        WebViewActivity.launch(this, getString(R.string.new_goal), goalUrl)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Reports RESULT_OK to a caller that started this screen for a result.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
