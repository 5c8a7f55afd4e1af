/*
 * Shows one activity selector entry: a background photo with a workout type icon, both decoded
 * from app assets named by the item's workout type definition. The constructor inflates the
 * layout, finds the two image views, stores the item and runs setup once. No setter exists, so the
 * picture is fixed for the life of the view.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.development.DebugLog;

import java.io.InputStream;

public class ActivitySelectorView extends RelativeLayout {
    private ActivitySelector.ActivitySelectorItem activitySelectorItem;
    private ImageView imageView;
    private ImageView workoutTypeIcon;

    private static final String TAG = "ActivitySelectorView";

    /**
     * Public so other code can use the same dimming; here it is applied only to the background
     * photo, never to the icon.
     */
    public static final float ACTIVITY_SELECTOR_DARK_THEME_ALPHA_SETTING = .6f;

    public ActivitySelectorView(Context context, ActivitySelector.ActivitySelectorItem activitySelectorItem) {
        super(context);

        View.inflate(context, R.layout.activity_selector_view, this);

        imageView = (ImageView) findViewById(R.id.activity_selector_view_image);
        workoutTypeIcon = (ImageView) findViewById(R.id.activity_selector_view_workout_type_icon);
        this.activitySelectorItem = activitySelectorItem;
        setup();

    }

    private void setup() {
        // If the item or its workout type definition is null, nothing loads and both image views
        // keep whatever the layout gives them.
        if((activitySelectorItem != null) && (activitySelectorItem.getWorkoutTypeDef() != null)) {
            // The carousel name is used as given, but the icon name has ".png" added, so an icon
            // name of "run" opens "ActivityIcons/run.png".
            String carouselFilePath = String.format("Carousel/%s", activitySelectorItem.getWorkoutTypeDef().getCarouselPhotoName());
            // try-with-resources closes the stream. A failure to open is logged and leaves the
            // image as it was, and the icon load below is still tried.
            try (InputStream carouselStream = getContext().getAssets().open(carouselFilePath)) {
                Bitmap bmp = BitmapFactory.decodeStream(carouselStream);

                imageView.setImageBitmap(bmp);
            } catch (Exception e) {
                DebugLog.e(TAG, "Exception: " + e);
            }

            // Workout type icon
            String filePath = String.format("ActivityIcons/%s.png", activitySelectorItem.getWorkoutTypeDef().getIconName());
            try (InputStream iconStream = getContext().getAssets().open(filePath)) {
                Bitmap bmp = BitmapFactory.decodeStream(iconStream);
                workoutTypeIcon.setImageBitmap(bmp);
            } catch (Exception e) {
                DebugLog.e(TAG, "Exception: " + e);
            }

            if (FDTheme.isDarkTheme()) {
                imageView.setAlpha(ACTIVITY_SELECTOR_DARK_THEME_ALPHA_SETTING);
            }
        }

    }

    /**
     * Returns the background photo view found in the constructor, not the icon.
     */
    public ImageView getImageView() {
        return imageView;
    }

}
