/*
 * Parses one story from JSON into its identity, layout, text fields, category info and an ordered
 * list of pages. Each page in turn builds its elements through the element factory. The model can
 * be written back to JSON and can produce a plain-text share summary from the first page. The
 * favourite flag is held only in memory: it is neither read from nor written to JSON.
 */
package com.elvalio.kit.stories;

import com.elvalio.kit.json.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryForm
{

    private String storyId;
    private String layoutName;
    private String styleSheetName;
    private String title;
    private String teaser;
    private StoryInfo storyInfo;
    private Boolean isFavorite = false;
    private List<StoryFormPage> pages;

    /**
     * JSON keys; the title field is read from and written to "headline".
     */
    private final static String WLstoryId = "id";
    private final static String WLlayoutName = "layout_name";
    private final static String WLstyleSheetName = "style_sheet";
    private final static String WLtitle = "headline";
    private final static String WLteaser = "teaser";
    private final static String WLcategory= "category";

    private final static String WLpages = "pages";

    private final static String WLelements = "elements";



    /**
     * Without an "id" the constructor leaves every field except the favourite flag null, including
     * pages, so getPages then returns null.
     */
    public StoryForm(JSONObject jsonObj)
    {
        String fullStoryId = JSONUtils.getString(jsonObj, WLstoryId);

        if (fullStoryId != null)
        {
            // The id may be a "|"-separated path; the last component is the story id
            String[] idComponents = fullStoryId.split("\\|");

            // For "section|sub|story42" only "story42" is kept; an id without "|" is stored whole.
            // Only this last part is written back by toJSONObject.
            if (idComponents.length > 1)
                storyId = idComponents[idComponents.length - 1];
            else
                storyId = fullStoryId;

            layoutName = JSONUtils.getString(jsonObj, WLlayoutName);
            styleSheetName = JSONUtils.getString(jsonObj, WLstyleSheetName);
            title = JSONUtils.getString(jsonObj, WLtitle);

            teaser = JSONUtils.getString(jsonObj, WLteaser);
            // StoryInfo reads its category from the same top-level object, not from a nested one.
            storyInfo = new StoryInfo(jsonObj);

            pages = new ArrayList<StoryFormPage>();

            JSONArray pagesArray = JSONUtils.getJSONArray(jsonObj, WLpages);
            if (pagesArray != null)
            {
                for (int i = 0; i < pagesArray.length(); i++)
                {
                    JSONObject pageObj = JSONUtils.getJSONObjectFromArray(pagesArray, i);

                    // A page object without an "elements" array still yields a page, but its
                    // element list stays null.
                    JSONArray elementArray = JSONUtils.getJSONArray(pageObj, WLelements);
                    StoryFormPage page = new StoryFormPage(elementArray);

                    pages.add(page);
                }
            }
        }
    }

    public String toJSON() {
        return toJSONObject().toString();
    }

    /**
     * The id is put unconditionally, while the optional text fields are written only when
     * non-null. The category comes from storyInfo under "category", and null pages produce an
     * empty "pages" array. Pages or elements whose toJSONObject returns null are skipped.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();

        JSONUtils.put(jsonObj, WLstoryId, storyId);
        if (layoutName != null)
            JSONUtils.put(jsonObj, WLlayoutName, layoutName);
        if (styleSheetName != null)
            JSONUtils.put(jsonObj, WLstyleSheetName, styleSheetName);
        if (title != null)
            JSONUtils.put(jsonObj, WLtitle, title);
        if (teaser != null)
            JSONUtils.put(jsonObj, WLteaser, teaser);

        if (storyInfo != null)
            JSONUtils.put(jsonObj, WLcategory, storyInfo.getCategory());

        JSONArray pagesArray = new JSONArray();
        for (int i=0; pages != null && i<pages.size(); i++) {
            JSONObject pageObj = pages.get(i).toJSONObject();
            if (pageObj != null)
                pagesArray.put(pageObj);
        }
        JSONUtils.put(jsonObj, WLpages, pagesArray);

        return jsonObj;
    }

    public String getStoryId() { return storyId; }
    public void setStoryId(String id) { storyId = id; }

    public String getLayoutName() { return layoutName; }
    public void setLayoutName(String name) { layoutName = name; }

    public String getStyleSheetName() { return styleSheetName; }
    public void setStyleSheetName(String name) { styleSheetName = name; }

    public String getTitle() { return title; }
    public void setTitle(String s) { title = s; }

    public String getTeaser() { return teaser; }
    public void setTeaser(String s) { teaser = s; }

    public List<StoryFormPage> getPages() { return pages; }
    public void setPages(List<StoryFormPage> p) { pages = p; }

    public StoryInfo getStoryInfo(){ return storyInfo; }
    public void setStoryInfo(StoryInfo si) { storyInfo = si; }

    /**
     * Null-safe shortcut; returns null when the story has no info object.
     */
    public String getCategory()
    {
        if (storyInfo == null)
            return null;

        return storyInfo.getCategory();
    }

    public Boolean getIsFavorite() { return isFavorite; }
    public void setIsFavorite(Boolean b) { isFavorite = b; }

    /**
     * Concatenates the summaries of the first page's elements with no separator; elements that
     * return null (the base class default) are skipped, so a page of summary-less elements gives
     * "".
     */
    public String getSummaryForShare()
    {
        String result = "";

        if (pages != null && pages.size() > 0) {

            List<StoryFormElement> elements = pages.get(0).getElements();
            if (elements != null) {
                for (StoryFormElement element : elements) {
                    String elementSummary = element.getSummary();
                    if (elementSummary != null)
                        result += String.format(Locale.US, "%s", elementSummary);
                }
            }
        }

        return result;
    }
}
