/*
 * Lists the pages returned by the Graph API's /me/likes edge and, when a row is tapped, posts the
 * workout to that page's feed. The post uses the starting intent's link, name, caption and
 * description extras. It reuses the friends-list layouts. onCreate starts with an empty pagesList,
 * attaches the adapter and then begins the asynchronous fetch. The fetch callback stores the
 * response's "data" array and notifies the adapter. The adapter and onItemClick both index into
 * pagesList by row position.
 */
package com.elvalio.app.share;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.AlertUtil;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPagesList extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "FacebookPagesList";
    /**
     * %s is replaced with each page's "id" to form its picture address.
     */
    private static final String FRIEND_FACEBOOK_PROFILE_PIC_URL = "https://graph.facebook.com/%s/picture?type=large";

    private ListView pagesListView;
    /**
     * Replaced as a whole by the fetch callback and read by position in both the adapter and
     * onItemClick.
     */
    private JSONArray pagesList;
    private PageListAdapter pagesListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the friends-list screen layout, which is why the list is found under the
        // friends_list id below.
        setContentView(R.layout.workout_share_facebook_friends_list);
        getActionBar().setTitle(R.string.share_with_pages);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        LayerDrawable actionBarBgLd = (LayerDrawable) getResources().getDrawable(R.drawable.ui_actionbar_bg);
        getActionBar().setBackgroundDrawable(actionBarBgLd);

        // Set before the adapter is attached, because getCount calls pagesList.length() as soon as
        // rows are requested.
        pagesList = new JSONArray();
        pagesListAdapter = new PageListAdapter(this);

        pagesListView = (ListView) findViewById(R.id.friends_list);
        pagesListView.setOnItemClickListener(this);
        pagesListView.setAdapter(pagesListAdapter);

        fetchFriendList();
    }

    /**
     * Shows a progress dialog, then issues a GET on /me/likes with no parameters. The callback
     * dismisses the dialog before anything else.
     */
    private void fetchFriendList() {
        AlertUtil.showProgress(this, getString(R.string.fetching_pages_list), getString(R.string.please_wait_));

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(), // AccessToken
                "/me/likes",  // Graph Path
                null, // Parameters
                HttpMethod.GET, // Http Method
                new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
                        AlertUtil.dismissProgress();
                        JSONObject graphJSONObject = response.getJSONObject();
                        // pagesList takes whatever JSONUtils.getJSONArray returns for the "data"
                        // key of the response body. There is no empty-array fallback here, unlike
                        // the friends fetch.
                        pagesList = JSONUtils.getJSONArray(graphJSONObject, "data");
                        // Makes the ListView call getCount again against the new array.
                        pagesListAdapter.notifyDataSetChanged();
                    }

                });
        request.executeAsync();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up finishes the activity and returns false.
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // The row position is used directly as the index into pagesList, matching how getView
        // picks each row's entry.
        JSONObject friendInfo = JSONUtils.getJSONObjectFromArray(pagesList, position);
        String facebookId = JSONUtils.getString(friendInfo, "id");

        postToPagesWall(facebookId);
    }

    // Posts a workout to a page's wall
    private void postToPagesWall(String facebookId) {
        JSONObject postJSON = new JSONObject();
        JSONUtils.put(postJSON, "link", getIntent().getStringExtra("link"));
        JSONUtils.put(postJSON, "name", getIntent().getStringExtra("name"));
        JSONUtils.put(postJSON, "caption", getIntent().getStringExtra("caption"));
        JSONUtils.put(postJSON, "description", getIntent().getStringExtra("description"));

        // A page id of "7" gives the graph path "7/feed".
        String graphPath = facebookId + "/feed";
        GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), // AccessToken
                graphPath,  // Graph Path
                postJSON, // JSON object representing the post
                new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Success or failure is judged only by whether the response carries an
                        // error, and is reported as a short toast.
                        if (response.getError() == null) {
                            Toast.makeText(getApplicationContext(), R.string.wall_post_made, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), R.string.no_wall_post_made, Toast.LENGTH_SHORT).show();
                        }
                    }

                });
        request.executeAsync();
    }

    /**
     * Holds the views of one page row.
     */
    private static class ViewHolder {
        ImageView profilePic;
        TextView profileName;
    }

    /**
     * Adapter listing the pages the user likes.
     */
    public class PageListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public PageListAdapter(FacebookPagesList pagesListActivity) {
            // The inflater is taken from the activity's base context, not from the activity
            // itself.
            mInflater = LayoutInflater.from(pagesListActivity.getBaseContext());
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return pagesList.length();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows map one to one onto pagesList entries, so position n shows entry n.
            JSONObject friendInfo = JSONUtils.getJSONObjectFromArray(pagesList, position);

            ViewHolder holder;
            // Inflates and tags a new row only when no recycled view is offered. Otherwise the
            // holder stored in the tag is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.workout_share_facebook_friends_list_item, null);

                holder = new ViewHolder();
                holder.profilePic = (ImageView) convertView.findViewById(R.id.profile_pic);
                holder.profileName = (TextView) convertView.findViewById(R.id.profile_name);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            String pageName = JSONUtils.getString(friendInfo, "name");
            String profilePicUrl = String.format(FRIEND_FACEBOOK_PROFILE_PIC_URL, JSONUtils.getString(friendInfo, "id"));

            DebugLog.i(TAG, "Page Pic: " + profilePicUrl);

            holder.profileName.setText(pageName);
            // Unlike friend rows, page names are drawn at size 18 with marquee ellipsizing.
            holder.profileName.setTextSize(18);
            holder.profileName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // Picasso loads the page picture asynchronously into the row's ImageView.
            Picasso.get().load(profilePicUrl).into(holder.profilePic);

            return convertView;
        }

    }
}
