/*
 * Stand-in for the Facebook SDK's ShareLinkContent (see com/facebook/FacebookSdk).
 */
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent {
    private ShareLinkContent() {
    }
}
