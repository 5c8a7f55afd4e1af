/*
 * Stand-in for the Facebook SDK's Sharer (see com/facebook/FacebookSdk).
 */
package com.facebook.share;

public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "post " + postId;
        }
    }
}
