/*
 * Stand-in for the Facebook SDK's ShareOpenGraphObject (see com/facebook/FacebookSdk).
 */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores values in a map; the Facebook SDK's object keeps a Bundle.
 */
public final class ShareOpenGraphObject {
    final Map<String, Object> properties;

    private ShareOpenGraphObject(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static class Builder {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(properties);
        }
    }
}
