/*
 * Shows one of several character animations, loaded from the app's assets according to a type
 * string given in code or read from XML attributes. instantiate dispatches on the type: three
 * types build a looping AnimationDrawable frame by frame from numbered image files, and the
 * hands-at-side type shows a single still image chosen by theme. The fps value divides each
 * frame's duration, so it must be set before instantiate. start runs only an animation that
 * instantiate has built, and an unknown or null type makes instantiate set nothing.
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

import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.development.DebugLog;

import java.io.BufferedInputStream;
import java.io.IOException;

public class AndyAnimation extends AppCompatImageView{

    
    private static final String TAG = "AndiAnimation";
    
    /**
     * Namespace URI used only to look up the custom type and fps attributes in layout XML.
     */
    private static final String DIGIFIT_XML_NAMESPACE="https://my.elvalio.com/support";
    
    public static final String ANDY_ANIMATION_WHITE_BACKGROUND = "white_bg";
    public static final String ANDY_ANIMATION_BLACK_BACKGROUND = "black_bg";
    public static final String ANDY_ANIMATION_TRANSPARENT_BACKGROUND = "transparent";
    public static final String ANDY_HANDS_AT_SIDE = "hands_at_side";
    
    /**
     * Frames per second: 20 unless overridden by the fps attribute or setFPS; zero or negative
     * values fall back to a fixed 50 ms per frame.
     */
    private int fps=20;
    
    private String type;

    private AnimationDrawable animation;
    
    /**
     * Leaves fps at its default of 20; nothing is loaded until instantiate is called.
     */
    public AndyAnimation(Context context, String type) {
        super(context);
        this.type = type;
    }
    
    public AndyAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getAttributeValue returns null when the attribute is absent, and a null type matches no
        // branch in instantiate.
        type = attrs.getAttributeValue(DIGIFIT_XML_NAMESPACE, "type");
        fps = attrs.getAttributeIntValue(DIGIFIT_XML_NAMESPACE, "fps", 20);  
    }
    
    public void instantiate(){
        DebugLog.i(TAG, "instantiate()");
        
        if(ANDY_ANIMATION_BLACK_BACKGROUND.equals(type)){
            
            initWithFramesFromAssetDirectory("andyanimation/blackbg/");
        }
        else if(ANDY_ANIMATION_WHITE_BACKGROUND.equals(type)){
            initWithFramesFromAssetDirectory("andyanimation/whitebg/");
        }
        else if(ANDY_ANIMATION_TRANSPARENT_BACKGROUND.equals(type)){
            initWithTransparentFramesFromAssetDirectory("andyanimation/andy/");
        }
        else if(ANDY_HANDS_AT_SIDE.equals(type)){
            initAndyHandsAtSide();
        }
    }

    private void initWithTransparentFramesFromAssetDirectory(String directory){
        
        AssetManager assets = getContext().getAssets();
        this.animation = new AnimationDrawable();
        final String imagename = "andy_celebrating00";

        BitmapFactory.Options options = null;
        
        // Frames 1 to 50 are tried in order, and the format inserts a leading "0" below 10. Frame
        // 5 is read from directory + "andy_celebrating0005.png" and frame 12 from
        // "andy_celebrating0012.png".
        for (int i = 1; i <= 50; i++) {
            String pathAndName = String.format("%s"+imagename+"%s%d.png", directory, (i<10) ? "0" : "", i);

            try (BufferedInputStream buf = new BufferedInputStream(assets.open(pathAndName), 8000)) {

                options = new BitmapFactory.Options();
                // Sample size 1 decodes each frame at its stored resolution.
                options.inSampleSize=1;
                
                BitmapDrawable bitmap = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeStream(buf, null, options));

                // With the default 20 fps each frame lasts 7000 / 20 = 350 ms.
                animation.addFrame(bitmap, millisForFps(7000));
            } catch (IOException e) {
                // A missing or unreadable frame is skipped, and loading continues with the next
                // number.
                DebugLog.e(TAG, imagename+" IOException: " + e );
            } catch(OutOfMemoryError ee){
                // Running out of memory stops the loop; frames already added are kept, and the
                // animation plays with fewer frames.
                DebugLog.e(TAG, imagename+" OUTOFMEMORYERROR: " + ee );
                break;
            }
        }
        
      // using outWidth and outHeight because there could be a difference from the image on disk, and can also be affected by options.inSampleSize
        this.setMinimumWidth(options.outWidth);
        this.setMinimumHeight(options.outHeight);
        
        // Loops the frames until stopped instead of ending after the last one.
        this.animation.setOneShot(false);
        this.setImageDrawable(animation);
    }

    private void initAndyHandsAtSide(){
        
        AssetManager assets = getContext().getAssets();
        BitmapDrawable bitmap = null;
        
        String imageName = "andyanimation/andy-hands-at-side_light.png";
        // The dark theme gets a separate image file. The image is shown directly without an
        // AnimationDrawable, and this path leaves the animation field untouched.
        if(FDTheme.isDarkTheme()){
            imageName = "andyanimation/andy-hands-at-side_black.png";
        }

        try (BufferedInputStream buf = new BufferedInputStream(assets.open(imageName), 8000)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap decodedBytes = BitmapFactory.decodeStream(buf, null, options);
            bitmap = new BitmapDrawable(getContext().getResources(), decodedBytes);

        }catch (IOException e){
            // On a read failure bitmap stays null, and setImageDrawable(null) clears the image.
            DebugLog.e(TAG, "IOException: " + e );
        }
        setImageDrawable(bitmap);
    }

    private void initWithFramesFromAssetDirectory(String directory){
        
        AssetManager assets = getContext().getAssets();
        this.animation = new AnimationDrawable();
        final String imagename = "andisaltando00";
        
        BitmapFactory.Options options = null;
        
        for(int i=1; i<=50; i++){
            // Same numbering as the transparent frames, but JPEG files named with
            // "andisaltando00"; for example, frame 7 is directory + "andisaltando0007.jpg".
            String pathAndName = String.format("%s"+imagename+"%s%d.jpg", directory, (i<10) ? "0" : "", i);
            
            try (BufferedInputStream buf = new BufferedInputStream(assets.open(pathAndName), 8000)) {
                
                options = new BitmapFactory.Options();
                // A sample size of 2 decodes every frame at half width and half height, a quarter
                // of the pixels, which lowers memory use across 50 frames.
                options.inSampleSize=2;
                BitmapDrawable bitmap = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeStream(buf, null, options));

                // With the default 20 fps each frame lasts 1000 / 20 = 50 ms, so 50 frames loop in
                // 2.5 s.
                animation.addFrame(bitmap, millisForFps(1000));
            } catch (IOException e) {
                DebugLog.e(TAG, "IOException: " + e );
            } catch(OutOfMemoryError ee){
                DebugLog.e(TAG, "OUTOFMEMORYERROR: " + ee );
                break;
            }
        }
        
      // using outWidth and outHeight because there could be a difference from the image on disk, and can also be affected by options.inSampleSize
        this.setMinimumWidth(options.outWidth);
        this.setMinimumHeight(options.outHeight);
        
        this.animation.setOneShot(false);
        this.setImageDrawable(animation);
    }
    
    /**
     * Divides the given total by fps using integer division; for example, 1000 at 30 fps gives 33
     * ms. Any fps of zero or less returns 50 ms, so there is no division by zero.
     */
    private int millisForFps(int millisForOneFrame){
        
        int millisForFrame=50;
        
        if(fps > 0){
            millisForFrame = millisForOneFrame / fps;
        }
        
        return millisForFrame;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFPS() {
        return fps;
    }
    
    /**
     * Affects only frames loaded by a later instantiate call; an animation already built keeps its
     * durations.
     */
    public void setFPS(int fps) {
        this.fps = fps;
    }
    
    public void start(){
        // Null until a frame-based type has been instantiated, so calling start earlier does
        // nothing.
        if(animation!=null){
            DebugLog.i(TAG, "starting animation");
            animation.start();
        }
    }
    
}
