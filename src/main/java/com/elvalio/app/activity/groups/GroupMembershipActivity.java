/*
 * Shows the members of one team in a pull-to-refresh list. The team is looked up by an id passed
 * through launch, and its member records are fetched from the web API every time the screen
 * resumes and on each allowed pull. A successful reply replaces groupMemberList and
 * liveTrackCount, and refresh then redraws the live-tracking banner and the list. The adapter and
 * onItemClick both read groupMemberList by position. A tap on a member opens either their live
 * session or their profile page in a WebViewActivity.
 */
package com.elvalio.app.activity.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.groups.Group;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.app.model.groups.GroupMember;
import com.elvalio.app.model.livetracking.LiveActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupMembershipActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final static String TAG = "GroupMembershipActivity";

    /**
     * Minimum number of seconds between two pulls that actually hit the server; a pull sooner than
     * this only stops the spinner.
     */
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;
    private static final String GROUP_MEMBERSHIP_ID_BUNDLE_KEY = "group_membership_bundle_key";
    /**
     * The %s is filled with a member's id in getView to build that row's photo address.
     */
    public static final String GROUP_MEMBER_PROFILE_PIC_URL = "https://my.service.example/rpc/group_member_photo/%s";

    /**
     * Resolved once in onCreate from the GroupList cache. query and both URL builders read its id,
     * so every path after onCreate assumes it is non-null.
     */
    private Group group;
    /**
     * Taken from the last successful reply. refresh shows the banner only when this is above zero.
     */
    private int liveTrackCount;
    private SwipeRefreshLayout refreshLayout;
    private ListView groupMemberListView;
    private GroupMemberListAdapter groupMemberListAdapter;
    /**
     * Starts as an empty list in onCreate and is only replaced by a reply's non-null records, so
     * the adapter's size and position lookups never see null.
     */
    private List<GroupMember> groupMemberList;
    /**
     * Starts at 0, so the first pull always passes the guard in onRefresh.
     */
    private long lastRefreshEpoch;

    private LinearLayout liveTrackingLayout;
    private TextView liveTrackingCountText;


    /**
     * Carries the group id as a string extra. onCreate finishes at once if that extra is missing.
     */
    public static void launch(AppCompatActivity activity, String groupId) {
        Intent i = new Intent(activity.getApplicationContext(), GroupMembershipActivity.class);
        Bundle extras = new Bundle();
        extras.putString(GROUP_MEMBERSHIP_ID_BUNDLE_KEY, groupId);
        i.putExtras(extras);
        activity.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_list);

        // finish() does not stop onCreate, so the return is needed to keep the view setup below
        // from running without a group.
        if (getIntent().getExtras() == null || getIntent().getExtras().getString(GROUP_MEMBERSHIP_ID_BUNDLE_KEY) == null) {
            DebugLog.e(TAG, "GroupMembershipActivity requires group id to instantiate!");
            finish();
            return;
        }
        String groupId = getIntent().getExtras().getString(GROUP_MEMBERSHIP_ID_BUNDLE_KEY);
        // Only teams already held in the GroupList cache can be shown; an id it does not know ends
        // the screen.
        group = GroupList.getInstance().groupWithId(groupId);
        if (group == null) {
            DebugLog.e(TAG, "GroupMembershipActivity requires a group to instantiate!");
            finish();
            return;
        }
        getSupportActionBar().setTitle(group.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.group_membership_list_swipe_refresh_layout);
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);

        // The list must exist before setAdapter, because the ListView asks getCount right away.
        groupMemberList = new ArrayList<>();
        groupMemberListAdapter = new GroupMemberListAdapter(this);
        groupMemberListView = (ListView) findViewById(R.id.group_membership_list);
        groupMemberListView.setOnItemClickListener(this);
        groupMemberListView.setAdapter(groupMemberListAdapter);

        liveTrackingLayout = (LinearLayout) findViewById(R.id.group_membership_list_live_tracking_layout);
        liveTrackingCountText = (TextView) findViewById(R.id.group_membership_list_live_tracking_count);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from a WebViewActivity, so live-tracking
        // state stays current.
        query(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches a row's child views on the row itself (via setTag), so a recycled row skips
     * findViewById.
     */
    private static class ViewHolder {
        RelativeLayout rootLayout;  // To change the Row Color for Live Tracking
        ImageView memberPic;
        TextView memberName;
        TextView memberEmail;
        TextView memberFitnessLevel;
        TextView isAdmin;
        TextView isOwner;
        TextView isLiveTracking;
    }

    @Override
    public void onRefresh() {
        long now = System.currentTimeMillis();
        // Despite the name, this is the seconds elapsed since the last accepted pull. For example,
        // a pull 12 s after the last one gives 12 < 30, so only the spinner is stopped; a pull at
        // 45 s runs a new query and restarts the clock.
        long refreshLockSecondsLeft = (now - this.lastRefreshEpoch)/1000;
        if (refreshLockSecondsLeft >= PULL_TO_REFRESH_GUARD_SECONDS) {
            this.lastRefreshEpoch = System.currentTimeMillis();
            query(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void query(boolean force) {
        DebugLog.i(TAG, "refresh()");
        // Shown for the whole request. Every reply or failure path below turns it off again.
        refreshLayout.setRefreshing(true);

        // The request names the group both by id and by a two-part path; see
        // GroupMembershipRequest.
        GroupMembershipRequest request = new GroupMembershipRequest(group.getId());
        Call<WeblockerResponse<GroupMembershipResponse>> call = Weblocker.api().listMembers(request);
        call.enqueue(new Callback<WeblockerResponse<GroupMembershipResponse>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<GroupMembershipResponse>> call, Response<WeblockerResponse<GroupMembershipResponse>> response) {
                DebugLog.i(TAG, "onResponse: " + response);
                // An error reply carries no records (errors travel inside the payload), so it
                // keeps the list shown, as a failed call does.
                if (!response.isSuccessful() || response.body() == null
                        || response.body().extract() == null || response.body().extract().records == null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // Both values come from the same reply, so the banner count and the rows stay
                // consistent.
                liveTrackCount = response.body().extract().livetrack_count;
                groupMemberList = response.body().extract().records;
                refresh();
            }

            @Override
            public void onFailure(Call call, Throwable e) {
                DebugLog.i(TAG, "onError: " + call);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Called only from the success path of query. It stops the spinner, then shows or hides the
     * banner before the list redraws from groupMemberList.
     */
    public void refresh() {
        refreshLayout.setRefreshing(false);
        // check number of live tracking on the list
        if (liveTrackCount > 0) {
            liveTrackingLayout.setVisibility(View.VISIBLE);
            // For example, a count of 3 shows "3" followed by the _active string.
            liveTrackingCountText.setText(liveTrackCount + " " + getString(R.string._active));
        } else {
            liveTrackingLayout.setVisibility(View.GONE);
        }
        groupMemberListAdapter.notifyDataSetChanged();
    }

    /**
     * Produces one row per entry of the activity's groupMemberList. It keeps no list of its own,
     * so notifyDataSetChanged after a list swap is enough to redraw.
     */
    public class GroupMemberListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public GroupMemberListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return groupMemberList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // position comes from the ListView and is always below getCount, which is the current
            // list size.
            GroupMember groupMember = groupMemberList.get(position);
            ViewHolder holder;

            // A fresh row is inflated and its holder attached only when the ListView has no
            // recycled row to offer.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.group_member_item, null);
                holder = new ViewHolder();
                holder.rootLayout = (RelativeLayout) convertView;
                holder.memberPic = (ImageView) convertView.findViewById(R.id.group_member_pic);
                holder.memberName = (TextView) convertView.findViewById(R.id.group_member_name);
                holder.memberEmail = (TextView) convertView.findViewById(R.id.group_member_email);
                holder.memberFitnessLevel = (TextView) convertView.findViewById(R.id.group_member_fitness_level);
                holder.isAdmin = (TextView) convertView.findViewById(R.id.group_member_is_admin);
                holder.isOwner = (TextView) convertView.findViewById(R.id.group_member_is_owner);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String profileUrl;
            // Built from the member id, for example member id 42 fills the pattern's %s with 42.
            // Picasso then loads it into the row's image view.
            profileUrl = String.format(GROUP_MEMBER_PROFILE_PIC_URL, groupMember.getId());
            DebugLog.i(TAG, "member profile picture: "+profileUrl);
            Picasso.get().load(profileUrl).into(holder.memberPic);
            holder.memberName.setText(groupMember.getName());
            holder.memberEmail.setText(groupMember.getEmailAddress());
            // Cleared when there is no level, because a recycled row may still show the previous
            // member's text.
            if (groupMember.getFitnessLevel() != null) {
                holder.memberFitnessLevel.setText(getString(R.string.fitness_level_) + groupMember.getFitnessLevel());
            } else {
                holder.memberFitnessLevel.setText("");
            }
            if (groupMember.isAdmin()) {
                holder.isAdmin.setVisibility(View.VISIBLE);
            } else {
                holder.isAdmin.setVisibility(View.GONE);
            }
            // Both branches set the background, because the row may be recycled from a
            // live-tracking member. The name was just reset above, so the suffix never stacks.
            if(groupMember.isLiveTracking()) {
                holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.elvalio_light_green));
                holder.memberName.setText(groupMember.getName() + " " + getString(R.string._is_active));
            } else {
                holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    /**
     * Opens the team's live-tracking page. The URL is the livetracking path plus "?group=<id>",
     * then "&device_id=..." only for a registered account, then the embed parameters.
     */
    public void onLiveTracking(View v) {
        DebugLog.i(TAG, "onLiveTracking:");
        String url;
        String urlString = DeviceConfig.getInstance(this).getURLStringWithPath("livetracking");
        url = urlString + String.format("?group=%s", this.group.getId());
        if (ElvalioAccount.getInstance(this).hasRegistered()) {
            url = url + "&device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
        }
        url = url + DeviceConfig.getInstance(this).getEmbedParamsAsString();
        WebViewActivity.launch(this, this.group.getName(), url);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Same position-to-list mapping as getView, so the tapped row and the opened member match.
        GroupMember member = this.groupMemberList.get(position);
        String url;
        // A live member opens their session's embeddable tracking page; anyone else opens their
        // team profile page.
        if (member.isLiveTracking()) {
            String urlString = LiveActivity.getEmbeddableLiveTrackingUrlForSessionId(member.getLiveTrackingSessionId());
            WebViewActivity.launch(this, member.getName() + "'s Session", urlString);

        } else {
            String urlString = DeviceConfig.getInstance(this).getURLStringWithPath(String.format("mobile/group-member-profile/%s/%s", this.group.getId(), member.getId()));
            url = urlString;
            String embedParams = DeviceConfig.getInstance(this).getEmbedParamsAsString();
            // The device id, when present, starts the query string with "?", and the embed
            // parameters are then appended after it as they are.
            if (ElvalioAccount.getInstance(this).hasRegistered()) {
                url = url + "?device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
            } else if (embedParams.startsWith("&")) {
                embedParams = "?" + embedParams.substring(1);
            }
            url = url + embedParams;
            WebViewActivity.launch(this, member.getName() + "'s " + getString(R.string.profile), url);
        }
    }

    /**
     * Reply payload read by query. livetrack_count feeds the banner and records replaces the
     * member list. A reply without records leaves the current list on screen.
     */
    public static class GroupMembershipResponse {
        int livetrack_count;
        List<GroupMember> records;
    }

    /**
     * Builds the listMembers request body. It puts the group id under "groupID" and a path list of
     * "Group" followed by that id.
     */
    private static class GroupMembershipRequest extends WeblockerRequest {
        private static final String GROUP_ID = "groupID";
        private static final String PATH = "path";

        GroupMembershipRequest(String groupId) {
            params.put(GROUP_ID, groupId);
            params.put(PATH, Arrays.asList(new String[]{"Group", groupId}));
        }
    }
}
