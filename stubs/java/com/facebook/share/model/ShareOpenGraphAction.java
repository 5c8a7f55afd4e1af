/*
 * Stand-in for the Facebook SDK's ShareOpenGraphAction (see com/facebook/FacebookSdk).
 */
package com.facebook.share.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores properties in a map, objects as JSONObjects; the Facebook SDK uses a Bundle.
 */
public final class ShareOpenGraphAction {
    final Map<String, Object> properties;

    private ShareOpenGraphAction(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static class Builder {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setActionType(String actionType) {
            properties.put("og:type", actionType);
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            properties.put(key, new JSONObject(object.properties));
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(properties);
        }
    }
}
