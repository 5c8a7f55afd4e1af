package com.elvalio.app.util;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchResult;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Searches YouTube videos through the YouTube Data API with the app's Google API key. The API's
 * address can be replaced with the system property "elvalio.youtube.rootUrl". Calls block, so
 * they belong on a background thread.
 */
public class Search {

    private static final String TAG = "Search";
    private static final long MAX_RESULTS = 25;

    private final YouTube youtube;

    public Search() {
        youtube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setApplicationName(AppBuild.getAppName())
                .setRootUrl(System.getProperty("elvalio.youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Returns up to 25 videos matching the query, or null when the search fails.
     */
    public List<SearchResult> searchYouTubeVideo(String query) {
        try {
            YouTube.Search.List search = youtube.search().list(Collections.singletonList("id,snippet"));
            search.setKey(ElvalioApplication.get().getString(R.string.google_api_key));
            search.setQ(query);
            search.setType(Collections.singletonList("video"));
            search.setMaxResults(MAX_RESULTS);
            return search.execute().getItems();
        } catch (IOException e) {
            DebugLog.e(TAG, "searchYouTubeVideo failed: " + e);
            return null;
        }
    }
}
