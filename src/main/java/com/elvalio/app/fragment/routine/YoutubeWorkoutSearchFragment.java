/*
 * Lets the user search YouTube for workout videos, lists the results and opens a workout-creation
 * screen for the tapped video. The host sets the workout type through the interface setters before
 * the view is built, because its title prefills the search box. Submitting a query of three or
 * more characters runs a background search. Its result replaces the shared data list, refreshes
 * the adapter and re-arms the loading flag. Scrolling to the end then reruns the same query. A
 * tapped row is mapped back to its search result, and the video's id, title, description and
 * channel are sent to the creation screen.
 */
package com.elvalio.app.fragment.routine;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.settings.GettingStartedInfoHelpActivity;
import com.elvalio.app.activity.video.CreateYoutubeWorkoutActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.util.Search;
import com.elvalio.app.view.RoutesAndRoutinesFragment;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.api.services.youtube.model.SearchResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class YoutubeWorkoutSearchFragment extends Fragment implements RoutesAndRoutinesFragment {
    private static final String TAG = "YoutubeWorkoutSearchFragment";

    private View view;
    private SwipeRefreshLayout swipeRefreshWorkoutRoutine;
    private RecyclerView rvSearchYoutubeVideo;
    private YoutubeVideoSearchAdapter adapter;
    private SearchView searchView;
    private Search youtubeSearch;
    /**
     * Shared between the search task and the adapter; it is only changed in onPostExecute, which
     * runs on the main thread, and the adapter is notified straight after.
     */
    private ArrayList<SearchResult> data = new ArrayList<>();
    /**
     * These three counters are refreshed only on downward scrolls and exist to test whether the
     * last row has come into view.
     */
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private int pastVisiblesItems = 0;
    /**
     * Remembers the last submitted query so the scroll listener can search again without reading
     * the search box.
     */
    private String queryText = "";
    private YouTubeSearchAsyncTask youTubeSearchAsyncTask;
    /**
     * Set true after every finished search, even a null one, and cleared by the scroll listener
     * before it starts a new task, so one trip to the bottom starts at most one task until that
     * task finishes.
     */
    private boolean loading = false;
    private NestedScrollView youtubeInfoView;
    private WorkoutTypeDef workoutType;
    private Integer workoutViewType;
    private int viewType;

    public static YoutubeWorkoutSearchFragment newInstance() {
        return new YoutubeWorkoutSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_youtube_search_filter, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshWorkoutRoutine = view.findViewById(R.id.workout_routine_refresh);
        // A very high trigger distance keeps pull-to-refresh from ever firing.
        swipeRefreshWorkoutRoutine.setDistanceToTriggerSync(9999);

        rvSearchYoutubeVideo = view.findViewById(R.id.rv_youtube_workout_search);
        rvSearchYoutubeVideo.setNestedScrollingEnabled(true);
        rvSearchYoutubeVideo.setLayoutManager(new LinearLayoutManager(getContext()));
        // Orientation 1 equals DividerItemDecoration.VERTICAL, so a divider is drawn between
        // stacked rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvSearchYoutubeVideo.getContext(), 1);
        rvSearchYoutubeVideo.addItemDecoration(dividerItemDecoration);

        youtubeInfoView = view.findViewById(R.id.youtube_info_view);
        ImageView channelImage = view.findViewById(R.id.iv_youtube_icon);
        int channelLogo = FDTheme.isDarkTheme() ? R.drawable.youtube_white : R.drawable.youtube_black;
        channelImage.setImageResource(channelLogo);

        TextView tvContactUs = view.findViewById(R.id.tv_contact_us);

        tvContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GettingStartedInfoHelpActivity.emailSupport(getActivity());
            }
        });

        LinearLayout searchYoutubeLayout = view.findViewById(R.id.search_youtube_ll_view);
        // The bar background and the text color below are opposite theme colors, so the query text
        // always contrasts with its bar.
        int searchLayoutColor = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
        searchYoutubeLayout.setBackgroundColor(searchLayoutColor);

        searchView = view.findViewById(R.id.search_youtube_view_video);
        // workoutType must already be set, or getTitle throws here; passing false only prefills
        // the box, so no search runs until the user submits.
        searchView.setQuery(workoutType.getTitle(), false);
        searchView.requestFocus();

        int textColor = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_black): FDTheme.getColor(R.color.elvalio_white);

        // These ids name the internal views of the appcompat SearchView; each lookup is
        // null-checked so a missing child just keeps its default look.
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        if (searchAutoComplete != null) {
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.elvalio_gray));
            searchAutoComplete.setTextColor(textColor);
        }

        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        if (searchIcon != null) {
            searchIcon.setImageTintList(ColorStateList.valueOf(textColor));
        }

        ImageView searchCloseBtn = searchView.findViewById(R.id.search_close_btn);
        if (searchCloseBtn != null) {
            searchCloseBtn.setImageTintList(ColorStateList.valueOf(textColor));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Input shorter than three characters is ignored, e.g. "ab" starts no search.
                if(query != null && !query.isEmpty() && query.length()>=3) {
                    // A running task is cancelled so its older result cannot overwrite the new
                    // one; a cancelled AsyncTask gets onCancelled instead of onPostExecute.
                    if (youTubeSearchAsyncTask != null && youTubeSearchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        youTubeSearchAsyncTask.cancel(true);
                    }
                    // Saved before the task starts so later scroll-triggered searches reuse this
                    // exact query.
                    queryText = query;
                    youTubeSearchAsyncTask = new YouTubeSearchAsyncTask();
                    youTubeSearchAsyncTask.execute(query);
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box only hides the list; data keeps the last results.
                if(newText.length()<=0) {
                    rvSearchYoutubeVideo.setVisibility(View.GONE);
                }
                return false;
            }
        });

        initSearchView();
        setAdapter();
    }

    private void initSearchView() {
        youtubeSearch = new Search();
    }

    public void startCreateYoutubeWorkout(SearchResult searchResult) {
        Intent CreateYoutubeWorkoutActivityIntent = new Intent(getActivity(), CreateYoutubeWorkoutActivity.class);
        // The creation screen reads these extras by these exact keys.
        CreateYoutubeWorkoutActivityIntent.putExtra("selectedVideoId", searchResult.getId().getVideoId());
        CreateYoutubeWorkoutActivityIntent.putExtra("videoTitle", searchResult.getSnippet().getTitle());
        CreateYoutubeWorkoutActivityIntent.putExtra("videoDescription", searchResult.getSnippet().getDescription());
        CreateYoutubeWorkoutActivityIntent.putExtra("videoChannelTitle", searchResult.getSnippet().getChannelTitle());
        CreateYoutubeWorkoutActivityIntent.putExtra("workoutViewType", workoutViewType);
        startActivity(CreateYoutubeWorkoutActivityIntent);
    }

    @Override
    public void setWorkoutType(WorkoutTypeDef workoutType) {
        this.workoutType = workoutType;
    }

    @Override
    public void setWorkoutViewType(Integer workoutViewType) {
        this.workoutViewType = workoutViewType;
    }

    @Override
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    void setAdapter() {
        adapter = new YoutubeVideoSearchAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Replaces the layout manager set in onViewCreated; the scroll listener reads counts from
        // this instance, so both must stay the same object.
        rvSearchYoutubeVideo.setLayoutManager(linearLayoutManager);
        rvSearchYoutubeVideo.setAdapter(adapter);
        rvSearchYoutubeVideo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                    // Example: 5 rows visible, first visible at 15, 20 in total gives 5 + 15 >=
                    // 20, so a new search for queryText starts; its result replaces the list
                    // rather than extending it.
                    if (loading && (visibleItemCount + pastVisiblesItems >= totalItemCount)) {
                        loading = false;
                        youTubeSearchAsyncTask = new YouTubeSearchAsyncTask();
                        youTubeSearchAsyncTask.execute(queryText);
                    }
                }
            }
        });
    }


    private class YoutubeVideoSearchAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * One listener serves every row; the row's position is looked up at click time, and
         * NO_POSITION (a row being removed or not bound) is ignored.
         */
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                int itemPosition = rvSearchYoutubeVideo.getChildAdapterPosition(view);
                if (itemPosition == RecyclerView.NO_POSITION) return;
                onItemClick(itemPosition);
            }
        };
        private Picasso picasso;

        public YoutubeVideoSearchAdapter() {
            // The Picasso singleton is fetched once and reused for every thumbnail load.
            picasso = Picasso.get();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_search_video_item, null);
            view.setOnClickListener(onClickListener);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TextView title = holder.getTitle();
            ImageView videoThumbnail = holder.getVideoThumbnail();

            // position indexes data directly, so data must not change without notifying the
            // adapter, or this can read a wrong or missing entry.
            SearchResult searchResult = data.get(position);
            title.setText(searchResult.getSnippet().getTitle());

            // The default-size thumbnail is used; Picasso loads it asynchronously into the row's
            // image view.
            String searchResultThumbnailPath = searchResult.getSnippet().getThumbnails().getDefault().getUrl();

            picasso.load(searchResultThumbnailPath)
                    .into(videoThumbnail);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    }

    /**
     * Each child view is looked up on first use and cached, so later binds of a recycled holder
     * skip findViewById.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView videoThumbnail = null;
        private TextView title = null;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        ImageView getVideoThumbnail() {
            if (videoThumbnail == null) {
                videoThumbnail = itemView.findViewById(R.id.iv_routine_image);
            }
            return videoThumbnail;
        }

        TextView getTitle() {
            if (title == null) {
                title = itemView.findViewById(R.id.tv_routine_title);
            }

            return title;
        }

    }

    /**
     * Converts a clicked adapter position into its search result before launching the creation
     * screen.
     */
    private void onItemClick(int whichItem) {
        SearchResult searchedVideoItem = data.get(whichItem);
        onItemClick(searchedVideoItem);
    }

    private void onItemClick(SearchResult searchResult) {
        startCreateYoutubeWorkout(searchResult);
    }

    private class YouTubeSearchAsyncTask extends AsyncTask<String, Void, List<SearchResult>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<SearchResult>  doInBackground(String... params) {
            // Runs off the main thread; params[0] is the single query passed to execute.
            return youtubeSearch.searchYouTubeVideo(params[0]);
        }

        @Override
        protected void onPostExecute(List<SearchResult> searchResults) {
            super.onPostExecute(searchResults);
            // A null result keeps the previous list, but loading is still re-armed and visibility
            // follows whatever data already holds.
            if (searchResults != null){
                data.clear();
                data.addAll(searchResults);
                adapter.notifyDataSetChanged();
            }
            loading = true;
            // The list shows only when there is at least one result, otherwise it is hidden.
            if (data.size()>0) rvSearchYoutubeVideo.setVisibility(View.VISIBLE);
            else rvSearchYoutubeVideo.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
