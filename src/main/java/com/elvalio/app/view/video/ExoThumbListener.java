/*
 * Callback that receives the thumbnail ImageView once it is ready for use.
 */
package com.elvalio.app.view.video;

import android.widget.ImageView;

public interface ExoThumbListener {
    void onThumbImageViewReady(ImageView imageView);
}
