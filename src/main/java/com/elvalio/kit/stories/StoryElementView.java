/*
 * Base wrapper pairing an Android View with the StoryFormElement that created it, passing element
 * actions up to a delegate. It also registers as a media cache listener: success and failure hand
 * back the same receiver. That receiver detaches this object from the cache manager and sends a
 * "reload" command addressed to the story host, so the story rebuilds whatever the cached media
 * affects. Subclasses fill in the view, element and media URL, and the page view installs the
 * delegate after building.
 */
package com.elvalio.kit.stories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.kit.mediacache.MediaCacheManager;

public class StoryElementView implements MediaCacheManager.MediaCacheManagerInterface
{

    protected StoryElementViewDelegate delegate;
    protected String mediaURLString;

    // Once the media cache has answered, stop listening and ask the story to reload
    private BroadcastReceiver cacheManagerDidRetrieveMediaReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The view's context locates the cache manager, so the wrapped view must be non-null
            // by the time media arrives.
            MediaCacheManager.getInstance(getView().getContext()).removeDelegate(StoryElementView.this);

            StoryFormAction action = new StoryFormAction();
            action.setActionCommand("reload");
            action.setActionHost(StoryFormAction.StoryActionHost.ACTION_HOST_STORY);
            // Goes through handleAction, so the reload is silently dropped when no delegate is set
            // at that moment.
            handleAction(action);
        }

    };

    protected View view;
    protected StoryFormElement element;

    public StoryElementView(View view, StoryFormElement element)
    {
        this.view = view;
        this.element = element;
    }

    /**
     * Actions are dropped rather than queued while no delegate is set, e.g. before
     * StoryFormPageView.setDelegate runs or after it is cleared.
     */
    protected void handleAction(StoryFormAction action)
    {
        if (delegate != null)
            delegate.handleActionForStoryElementView(action, this);
    }

    /**
     * The element measures itself, receiving this view so it can base the height on the rendered
     * content.
     */
    public float getNaturalHeight()
    {
        return element.getNaturalHeightForView(this);
    }

    public View getView() { return view; }

    public StoryElementViewDelegate getDelegate() { return delegate; }
    public void setDelegate(StoryElementViewDelegate del) { delegate = del; }

    public String getMediaURLString() { return mediaURLString; }
    public void setMediaURLString(String urlString) { mediaURLString = urlString; }



    public interface StoryElementViewDelegate
    {
        public void handleActionForStoryElementView(StoryFormAction action, StoryElementView view);
    }

    /**
     * A failed retrieval returns the success receiver too, so a failure also unregisters and
     * triggers a story reload.
     */
    @Override
    public BroadcastReceiver cacheManagerFailedRetrieval()
    {
        return cacheManagerDidRetrieveMediaReceiver;
    }

    @Override
    public BroadcastReceiver cacheManagerDidRetrieveMedia()
    {
        return cacheManagerDidRetrieveMediaReceiver;
    }

}
