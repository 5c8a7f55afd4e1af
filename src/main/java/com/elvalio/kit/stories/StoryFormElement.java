/*
 * Abstract base for every item on a story page. Its constructor reads only the "type" key, leaving
 * subclasses to parse their own fields and to supply serialisation, view creation and height
 * measurement. StoryFormPage picks the subclass through the element factory by that same type, and
 * StoryForm collects the optional summaries for sharing.
 */
package com.elvalio.kit.stories;

import android.content.Context;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

public abstract class StoryFormElement {

    protected String type;
    protected String name;
    protected String text;
    protected String backgroundImage;
    protected String backgroundColor;
    protected String layoutPanelName;
    protected String layoutStyleName;
    protected String fontName;
    protected String fontSize;
    protected String textColor;
    protected String textAlignment;
    protected Boolean useable = true;
    protected Boolean shouldAlert = false;

    protected StoryFormAction action;

    /**
     * Also read directly by StoryFormPage to choose the subclass before construction.
     */
    protected final static String WLtype = "type";

    public StoryFormElement(JSONObject jsonObj){
        type = JSONUtils.getString(jsonObj, WLtype);
    }

    /**
     * Default null makes StoryForm.getSummaryForShare skip this element; subclasses override to
     * contribute text.
     */
    public String getSummary()
    {
        return null;
    }
    public StoryFormAction getAction() {return action; }

    public abstract JSONObject toJSONObject();
    /**
     * May return null; StoryFormPageView then omits that element from the page.
     */
    public abstract StoryElementView createView(Context context, StoryForm form, Boolean shouldAlert);

    public abstract float getNaturalHeightForView(StoryElementView view);

}
