/*
 * Reads a story's category from its JSON object; the favourite field here is never set by this
 * code.
 */
package com.elvalio.kit.stories;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

public class StoryInfo
{

    String category;
    Boolean isFavorite;

    private final static String WLcategory = "category";

    public StoryInfo(JSONObject jsonObj){

        category = JSONUtils.getString(jsonObj, WLcategory);
    }

    public String getCategory() { return category; }

}
