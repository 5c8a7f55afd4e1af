/*
 * Stand-in for the Facebook SDK's CallbackManager (see FacebookSdk in this folder). The stand-in's
 * log-in and share answer at once, without opening a screen, so no result of theirs comes back
 * through an activity result: onActivityResult finds none and returns false.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
