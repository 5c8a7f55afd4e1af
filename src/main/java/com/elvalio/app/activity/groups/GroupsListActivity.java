/*
 * Lists the user's teams with pull-to-refresh, with a footer offering upgrades and a join-team
 * page. query asks the shared GroupList for teams. It shows a list handed back at once, and also
 * takes updates from its listener on the UI thread. Each refresh points groupList at the newest
 * list and redraws the adapter. A row tap opens the team's web page, or a notice for restricted
 * teams, while tapping a row's member count opens GroupMembershipActivity for that team.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.groups.Group;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GroupsListActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final static String TAG = "GroupList";

    /**
     * Minimum number of seconds between two pulls that really reload; a sooner pull only stops the
     * spinner.
     */
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;
    private static final String GROUP_PROFILE_PIC_URL = "https://my.service.example/rpc/group_photo?path=%s&photo_type=profile";
    private static final String GROUP_BANNER_PIC_URL = "https://my.service.example/rpc/group_photo?path=%s&photo_type=cover";

    private SwipeRefreshLayout refreshLayout;
    private ListView groupListView;
    private Button starLearnMoreButton; // Inside footer_layout
    private Button joinGroupButton;     // Inside footer_layout
    private LinearLayout starLayout;    // Inside footer_layout
    private GroupListAdapter groupListAdapter;
    /**
     * Starts empty in onCreate and is replaced by whole lists from GroupList. The adapter and
     * onItemClick both index into it.
     */
    private List<Group> groupList;
    /**
     * Starts at 0, and onError resets it to 0, so the first pull and the pull after a failure both
     * pass the guard.
     */
    private long lastRefreshEpoch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_groups_list);

        getSupportActionBar().setTitle(R.string.teams);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.groups_list_swipe_refresh_layout);
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);
        groupListView = (ListView) findViewById(R.id.groups_list);
        groupListView.setOnItemClickListener(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated without a parent because the ListView takes it as a footer. It is added before
        // setAdapter, which older ListView versions require. It is not selectable, so a tap beside
        // its buttons is no group row.
        LinearLayout footerLayout = (LinearLayout) layoutInflater.inflate(R.layout.my_groups_list_footer, null);

        groupListView.addFooterView(footerLayout, null, false);
        starLayout = (LinearLayout) footerLayout.findViewById(R.id.my_groups_list_footer_become_star_layout);
        // The become-a-star section is hidden for accounts that already have the star membership.
        if(MembershipAccess.isStarEnabled(this) == true) {
            starLayout.setVisibility(View.GONE);
        }
        starLearnMoreButton = (Button) footerLayout.findViewById(R.id.my_groups_list_footer_learn_more_button);
        starLearnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the upgrades screen from the footer's learn-more button.
                Intent i = new Intent(getApplicationContext(), MyUpgradesActivity.class);
                GroupsListActivity.this.startActivity(i);
            }
        });

        joinGroupButton = (Button) footerLayout.findViewById(R.id.my_groups_list_footer_join_group_button);
        joinGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // device_id is added only for registered accounts, after the "?" that starts the
                // query string; the embed parameters always follow.
                String urlString = DeviceConfig.getInstance(GroupsListActivity.this).getURLStringWithPath("join-team");
                url = urlString + "?";
                if (ElvalioAccount.getInstance(GroupsListActivity.this).hasRegistered()) {
                    url = url + "device_id=" + ElvalioAccount.getInstance(GroupsListActivity.this).getDeviceId();
                }
                url = url + DeviceConfig.getInstance(GroupsListActivity.this).getEmbedParamsAsString();
                // For example, an unregistered account gets the join-team path, then "?", then the
                // embed parameters directly.
                WebViewActivity.launch(GroupsListActivity.this, "Join Team", url);
            }
        });

        // Set before setAdapter, because the adapter reads groupList for its count as soon as it
        // is attached.
        groupList = new ArrayList<>();
        groupListAdapter = new GroupListAdapter(this);
        groupListView.setAdapter(groupListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. query(false) passes force=false through to GroupList, whereas a
        // pull passes true.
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
     * Caches each row's child views on the row via setTag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView groupPic;
        TextView groupName;
        TextView groupDescription;
        TextView memberCount;
        TextView isAdmin;
        TextView isOwner;
        TextView isAuditor;
    }

    @Override
    public void onRefresh() {
        long now = System.currentTimeMillis();
        // Seconds elapsed since the last accepted pull. For example, 10 s gives 10 < 30, so the
        // pull is dropped; 31 s reloads and restarts the clock.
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
        refreshLayout.setRefreshing(true);

        // GroupList may hand back a list right away, and it may also report through the listener
        // later. Both paths end in refresh.
        List<Group> maybeNotNullList = GroupList.getInstance().getGroupList(new GroupList.GroupListListener() {
            @Override
            public void onComplete(final List<Group> groupList) {
                DebugLog.i(TAG, "onComplete()");
                // Results that arrive after the screen starts finishing are dropped instead of
                // touching its views.
                if (GroupsListActivity.this == null || GroupsListActivity.this.isFinishing()) {
                    return;
                }
                // The views are touched only on the main thread, whatever thread the listener runs
                // on.
                GroupsListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GroupsListActivity.this.groupList = groupList;
                        refresh();
                    }
                });
            }

            @Override
            public void onError() {
                DebugLog.i(TAG, "onError()");
                if (GroupsListActivity.this == null || GroupsListActivity.this.isFinishing()) {
                    return;
                }
                GroupsListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        // Clearing the clock lets the user retry at once with a pull, instead of
                        // waiting out the 30-second guard.
                        lastRefreshEpoch = 0L;
                        Toast.makeText(GroupsListActivity.this, R.string.connection_error_please_try_again_later, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, force);

        // With no immediate list, the spinner keeps running until the listener reports.
        if(maybeNotNullList == null) {
            return;
        }

        groupList = maybeNotNullList;
        refresh();
    }

    /**
     * Stops the spinner and redraws every row from the current groupList.
     */
    public void refresh() {
        refreshLayout.setRefreshing(false);
        groupListAdapter.notifyDataSetChanged();
    }

    /**
     * Produces one row per entry of groupList. It holds no copy of its own, so the list swaps in
     * query only need notifyDataSetChanged.
     */
    private class GroupListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private GroupListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return groupList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // position is below getCount and the footer is not one of the adapter's rows, so this
            // lookup stays inside groupList.
            Group group = groupList.get(position);
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.my_groups_list_item, null);
                holder = new ViewHolder();
                holder.groupPic = (ImageView) convertView.findViewById(R.id.group_pic);
                holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                holder.groupDescription = (TextView) convertView.findViewById(R.id.group_description);
                holder.memberCount = (TextView) convertView.findViewById(R.id.group_member_count);
                holder.isAdmin = (TextView) convertView.findViewById(R.id.group_is_admin);
                holder.isOwner = (TextView) convertView.findViewById(R.id.group_is_owner);
                holder.isAuditor = (TextView) convertView.findViewById(R.id.group_is_auditor);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String profileUrl;
            profileUrl = String.format(GROUP_PROFILE_PIC_URL, group.getId());
            DebugLog.i(TAG, "Profile Pic: "+profileUrl);
            // The team id fills the %s of the profile-photo pattern, and Picasso loads the image
            // into the row.
            Picasso.get().load(profileUrl).into(holder.groupPic);
            holder.groupName.setText(group.getName());
            holder.groupDescription.setText(group.getDescription());
            // Picks the singular wording only for exactly one member. For example, 1 gives "1"
            // plus the _member string, and 0 or 5 use _members.
            holder.memberCount.setText(String.format("%d %s", group.getMemberCount(), group.getMemberCount() == 1 ? getString(R.string._member) : getString(R.string._members)));
            // The member count opens the team's member list; the rest of the row opens its page.
            holder.memberCount.setOnClickListener(v -> GroupMembershipActivity.launch(GroupsListActivity.this, group.getId()));
            // Restricted teams hide their member count, which also removes the way into their
            // member list.
            if (group.isMemberCountRestricted()) {
                holder.memberCount.setVisibility(View.GONE);
            } else {
                holder.memberCount.setVisibility(View.VISIBLE);
            }

            // Both branches are set because a recycled row may come from an admin team.
            if (group.isAdmin()) {
                holder.isAdmin.setVisibility(View.VISIBLE);
            } else {
                holder.isAdmin.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Restricted teams only show a notice and open nothing.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Group group = groupList.get(position);
        if (group.isMemberCountRestricted()) {
            Toast.makeText(this, String.format("%s: This secure group does not share data.", group.getName()), Toast.LENGTH_SHORT).show();
        } else {
            String groupId = group.getId();
            // The URL is built as the groups path, then "/<id>" when the team has an id, then "?",
            // then "device_id=..." for registered accounts, then the embed parameters. For
            // example, an unregistered tap on team 7 gives the groups path + "/7?" followed by the
            // embed parameters.
            String urlString = DeviceConfig.getInstance(this).getURLStringWithPath("/groups");
            if (groupId != null) {
                urlString = urlString + "/" + groupId;
            }
            urlString = urlString + "?";
            if (ElvalioAccount.getInstance(this).hasRegistered()) {
                urlString = urlString + "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
            }
            urlString = urlString + DeviceConfig.getInstance(ElvalioApplication.get()).getEmbedParamsAsString();
            // Falls back to the title "Groups" when the team has no name.
            WebViewActivity.launch(this, group.getName() != null ? group.getName() : "Groups", urlString);
        }
    }
}
