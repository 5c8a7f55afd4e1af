/*
 * Builds a looping frame animation from 28 numbered PNG assets, decodes each at half resolution
 * and installs the result as this view's background. Call instantiate() before start(), because
 * start() does nothing while no animation exists. Frame durations are taken from fps when the
 * frames are built, so setFPS only affects frames added by a later instantiate().
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elvalio.kit.development.DebugLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class GoProAnimation extends AppCompatImageView {
    private static final java.lang.String    TAG                     = "GoProAnimation";
    private static final String             DIGIFIT_XML_NAMESPACE   = "https://www.elvalio.com";
    private int                             fps                     = 15;
    private AnimationDrawable               animation;

    public GoProAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads an "fps" integer from the custom attribute namespace and uses 15 when the layout
        // omits it; the context-only constructor keeps the field default of 15.
        this.fps              = attrs.getAttributeIntValue(DIGIFIT_XML_NAMESPACE, "fps", 15);
    }

    public GoProAnimation(Context context) {
        super(context);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void instantiate() {
        String animationAssetPath = "goproanimation/";
        initWithFramesFromAssetDirectory(animationAssetPath);
    }

    @SuppressWarnings("ConstantConditions")
    private void initWithFramesFromAssetDirectory(String animationAssetPath) {

        AssetManager am = this.getContext().getAssets();
        animation = new AnimationDrawable();
        BitmapFactory.Options options = null;

        for (int i = 1; i <= 28; i++) {
            // Single digits get a leading zero, so i = 7 gives
            // "goproanimation/upgrade_gopro_07.png" and i = 12 gives
            // "goproanimation/upgrade_gopro_12.png".
            java.lang.String pngImageAssetPath = String.format("%supgrade_gopro_%s%d.png", animationAssetPath, i < 10 ? "0" : "", i);
            try {
                InputStream assetInputStream = am.open(pngImageAssetPath);
                BufferedInputStream bis = new BufferedInputStream(assetInputStream, 8000);

                options = new BitmapFactory.Options();
                // A sample size of 2 decodes each frame at half width and half height, which is a
                // quarter of the pixels.
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeStream(bis, null, options);

                animation.addFrame(new BitmapDrawable(this.getContext().getResources(), bitmap), millisForFps());
                bis.close();
            } catch (IOException e) {
                // A frame that cannot be opened is logged and skipped, and the animation runs with
                // the remaining frames.
                DebugLog.e(TAG, "IOException: " + e);
            }
        }

        // Sizes the view from the decoded (halved) dimensions of the last frame that opened,
        // because options is replaced only after a stream opens.
        this.setMinimumWidth(options.outWidth);
        this.setMinimumHeight(options.outHeight);

        animation.setOneShot(false);
        this.setBackgroundDrawable(animation);
    }

    private int millisForFps() {
        // Turns frames per second into a per-frame duration with integer division, so 15 fps gives
        // 66 ms; zero or negative fps falls back to 50 ms.
        return (fps > 0) ? 1000 / fps : 50;
    }

    public int getFPS()             { return this.fps;          }
    public void setFPS(int fps)     { this.fps = fps;           }

    public void start() { if (animation != null) animation.start(); }
}
