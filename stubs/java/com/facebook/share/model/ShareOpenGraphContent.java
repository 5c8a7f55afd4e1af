/*
 * Stand-in for the Facebook SDK's ShareOpenGraphContent (see com/facebook/FacebookSdk).
 */
package com.facebook.share.model;

import org.json.JSONObject;

public final class ShareOpenGraphContent extends ShareContent {

    private ShareOpenGraphContent() {
    }

    public static class Builder {
        private final ShareOpenGraphContent content = new ShareOpenGraphContent();

        public Builder setPreviewPropertyName(String previewPropertyName) {
            content.fields.put("preview_property_name", previewPropertyName);
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            content.fields.put("action", new JSONObject(action.properties));
            return this;
        }

        /**
         * Returns the one object this builder fills, so later setter calls change it; the SDK's
         * build makes a new content.
         */
        public ShareOpenGraphContent build() {
            return content;
        }
    }
}
