/*
 * Holds the ordered elements of one story page, each built by the element factory from its JSON
 * object according to its "type" value, and serialises them back under an "elements" key.
 * StoryForm creates one page per entry in its "pages" array.
 */
package com.elvalio.kit.stories;

import com.elvalio.kit.json.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryFormPage
{

    private static String WLelements = "elements";

    private List<StoryFormElement> elements;

    public StoryFormPage(JSONArray jsonArray) {

        // A null array leaves elements null, so getElements returns null and callers have to check
        // for it (buildPage does).
        if (jsonArray == null)
            return;

        elements = new ArrayList<StoryFormElement>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject elementObj = JSONUtils.getJSONObjectFromArray(jsonArray, i);
            String type = JSONUtils.getString(elementObj, StoryFormElement.WLtype);

            // Types the factory cannot build come back null and are dropped, so the list can be
            // shorter than the array.
            StoryFormElement element = StoryFormElementFactory.getInstance().createElementFromDictionary(type, elementObj);
            if (element != null)
                elements.add(element);
        }
    }

    public String toJSON() {
        return JSONUtils.toString(toJSONObject(), 0);
    }

    /**
     * Null element lists serialise as an empty array, and elements returning null JSON are
     * omitted.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();

        JSONArray elementsArray = new JSONArray();
        if (elements != null) {
            for (int i=0; i<elements.size(); i++) {
                JSONObject elementObj = elements.get(i).toJSONObject();
                if (elementObj != null)
                    elementsArray.put(elementObj);
            }
        }
        JSONUtils.put(jsonObj, WLelements, elementsArray);

        return jsonObj;
    }

    public List<StoryFormElement> getElements() { return elements; }
}
