/*
 * Stand-in for the Facebook SDK's ShareContent (see com/facebook/FacebookSdk): what a share posts,
 * as the fields of a feed post.
 */
package com.facebook.share.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ShareContent {
    final Map<String, Object> fields = new LinkedHashMap<>();

    public JSONObject toPost() {
        return new JSONObject(fields);
    }
}
