/*
 * Lays out one story page as a vertical stack of element views, optionally inside a ScrollView.
 * buildPage asks each element to create its view and adds the views in page order. setDelegate
 * then wires those views to this page, and element actions are passed upward with the page as
 * sender. Because delegates are attached only to views that already exist, buildPage must run
 * before setDelegate.
 */
package com.elvalio.kit.stories;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class StoryFormPageView extends LinearLayout implements StoryElementView.StoryElementViewDelegate
{

    private StoryFormPage page;
    private Boolean canScroll;
    private ScrollView scrollView;
    private LinearLayout layoutView;

    private List<StoryElementView> elementViews;

    /**
     * Receives every action from this page's elements; a null value means element actions are
     * ignored.
     */
    StoryFormPageViewActionDelegate delegate;
    private Boolean shouldAlert;

    public interface StoryFormPageViewActionDelegate
    {
        public void handleAction(StoryFormAction action, StoryFormPageView sender);
    }

    public StoryFormPageView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public StoryFormPageView(Context context){
        super(context);
    }

    public StoryFormPageView(Context context, StoryFormPage page){
        super(context);

        this.page = page;
        canScroll = false;
    }

    /**
     * With scroll enabled, elements go into an inner vertical LinearLayout inside a ScrollView;
     * otherwise they are added to this layout directly.
     */
    public StoryFormPageView(Context context, StoryFormPage p, Boolean scroll, Drawable background)
    {
        super(context);

        page = p;
        this.setBackgroundDrawable(background);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        canScroll = scroll;

        // Scrollable pages place their elements in a vertical layout inside a ScrollView
        if (canScroll) {
            scrollView = new ScrollView(context);
            scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            layoutView = new LinearLayout(context);
            layoutView.setPadding(0, 0, 0, 0);
            layoutView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            layoutView.setOrientation(LinearLayout.VERTICAL);
            layoutView.setPadding(0, 0, 0, 0);

            scrollView.addView(layoutView);
            this.addView(scrollView);

        }

    }

    /**
     * Also attaches this page to, or detaches it from, each element view built so far; views
     * created by a later buildPage do not get the delegate until it is set again.
     */
    public void setDelegate(StoryFormPageViewActionDelegate del)
    {
        delegate = del;

        if (del == null)
            removeElementDelegates();
        else
            setElementDelegates();
    }

    /**
     * Passed unchanged to each element's createView, so it must be set before buildPage to take
     * effect.
     */
    public void setShouldAlert(Boolean alert){ shouldAlert = alert;}

    public void buildPage(StoryForm form){

        if(page == null){
            return;
        }

        // Chooses the inner layout for scrollable pages, since the ScrollView itself holds only
        // one child.
        LinearLayout layout = canScroll ? layoutView : this;

        // The element view list is recreated on each build, so delegates set earlier apply only to
        // the previous views.
        elementViews = new ArrayList<StoryElementView>();

        List<StoryFormElement> elements = page.getElements();
        if (elements == null)
            return;

        for(int i = 0; i<elements.size(); i++){
            StoryFormElement storyFormElement = elements.get(i);

            StoryElementView view = storyFormElement.createView(this.getContext(), form, shouldAlert);

            // Elements that produce no view are skipped, so the view list and the element list can
            // differ in length.
            if (view != null) {
                elementViews.add(view);
                layout.addView(view.getView());
            }
        }


    }

    private void removeElementDelegates()
    {

        if (elementViews == null)
            return;

        for (int i=0; i<elementViews.size(); i++)
        {
            StoryElementView view = elementViews.get(i);
            view.setDelegate(null);
        }

    }

    private void setElementDelegates()
    {
        if (elementViews == null)
            return;

        for (int i=0; i<elementViews.size(); i++)
        {
            StoryElementView view = elementViews.get(i);
            view.setDelegate(this);
        }

    }

    /**
     * The originating element view is not forwarded; the owning delegate sees only the action and
     * this page.
     */
    @Override
    public void handleActionForStoryElementView(StoryFormAction action, StoryElementView view)
    {
        if (delegate != null)
            delegate.handleAction(action, this);
    }

}
