/*
 * Shows the routes, routines and assessments of one workout type as pager tabs or, in saved-video
 * mode, a single video-list fragment in place of the tabs. onCreate reads the intent extras into
 * fields, may forward straight to SearchFilterRoutinesActivity, loads a background image from
 * assets and sets the title. setUpView then binds the views, and setupTabs builds whichever of the
 * two layouts youTubeVideo selects. workoutTypeDef, looked up from the view-type extra, drives the
 * title, the tab set and the settings of every fragment.
 */
package com.elvalio.app.activity.routine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.fragment.routine.RoutesAndRoutinesBaseFragment;
import com.elvalio.app.fragment.routine.YouTubeWorkoutFragment;
import com.elvalio.app.view.RoutesAndRoutinesViewAdapter;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class RoutesAndRoutinesActivity extends BaseActivity {
    private static final String TAG = RoutesAndRoutinesActivity.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private boolean fromYoutubeLibraryView;
    private boolean youTubeVideo;
    private Integer workoutViewType;
    private ImageView backgroundView;
    private WorkoutTypeDef workoutTypeDef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes_and_routine);

        // getExtras() is used without a null check, so the launching intent must carry extras.
        // Missing keys fall back to false, and to 0 for ViewType.
        fromYoutubeLibraryView = getIntent().getExtras().getBoolean("fromYoutubeLibraryView", false);
        youTubeVideo = getIntent().getExtras().getBoolean("youTubeVideo",false);
        workoutViewType = getIntent().getExtras().getInt("ViewType");
        // Title and tab setup call into this definition, so ViewType must name a workout type the
        // manager knows.
        workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutViewType);

        // When opened from the video library, the search screen is started on top at once with
        // view type 4 and the type's carousel image. This activity still completes its own setup
        // and stays beneath it.
        if (fromYoutubeLibraryView) {
            // Example: a carousel photo name of run.jpg gives the asset path Carousel/run.jpg.
            String imageFile = String.format("Carousel/%s", workoutTypeDef.getCarouselPhotoName());

            Intent intent = new Intent(RoutesAndRoutinesActivity.this,SearchFilterRoutinesActivity.class);
            intent.putExtra("workoutViewType",workoutViewType);
            // View Types
            // 1: My Routines
            // 2: Routes
            // 3: Assessment
            // 4: My Youtube Videos
            intent.putExtra("viewType",4);
            intent.putExtra("background_image_path", imageFile);
            startActivity(intent);
        }

        if (getIntent().hasExtra("background_image_path")) {
            String imgPath = getIntent().getExtras().getString("background_image_path");
            backgroundView = (ImageView) findViewById(R.id.activity_selector_view_image);
            // try-with-resources closes the asset stream. A missing or unreadable asset is only
            // logged, and the image view keeps its default content.
            try (InputStream imageStream = getAssets().open(imgPath)) {
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                backgroundView.setImageBitmap(bitmap);

                if (FDTheme.isDarkTheme()) {
                    // In the dark theme the image is drawn at 60% opacity.
                    float ALPHA = 0.6f;
                    backgroundView.setAlpha(ALPHA);
                }
            } catch (Exception e) {
                DebugLog.e(TAG, "Exception: " + e);
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Video mode uses the fixed classes title on the build that isISpinBuild checks, and the
        // saved-videos string formatted with the type title otherwise. Non-video mode leaves
        // routes out of the title for indoors-only types, matching the missing routes tab.
        if (youTubeVideo) {
            if (AppBuild.isISpinBuild()) {
                getSupportActionBar().setTitle(getString(R.string.classes));
            } else {
                getSupportActionBar().setTitle(String.format(Locale.US,getString(R.string.saved_workout_videos),workoutTypeDef.getTitle()));
            }
        } else {
            if (workoutTypeDef.isWorkoutTypeDefinitionIndoorsOnly()) {
                getSupportActionBar().setTitle(getString(R.string.routines));
            } else {
                getSupportActionBar().setTitle(getString(R.string.routes_and_routines));
            }
        }
        setUpView();
    }

    private void setUpView() {

        tabLayout = (TabLayout) findViewById(R.id.routine_view_tabs);
        viewPager = (ViewPager) findViewById(R.id.routine_view_pager);
        setupTabs();
    }

    private void setupTabs() {
        // The two branches exclude each other: either the tabs and pager are shown, or only the
        // video fragment container is.
        if (!youTubeVideo) {
            ArrayList<Integer> viewTypes = new ArrayList<>();
            // The routes tab is added first and only for types that are not indoors-only, so there
            // are either three tabs or two.
            if (!workoutTypeDef.isWorkoutTypeDefinitionIndoorsOnly()) {
                TabLayout.Tab routes_tab = tabLayout.newTab().setText(R.string.routes).setIcon(R.drawable.routes_icon);

                tabLayout.addTab(routes_tab);
                viewTypes.add(RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTES);
            }
            TabLayout.Tab routines_tab = tabLayout.newTab().setText(R.string.routines).setIcon(R.drawable.custom_routines);
            TabLayout.Tab assessment_tab = tabLayout.newTab().setText(R.string.assessments).setIcon(R.drawable.upgrade_icon_assessment);

            tabLayout.addTab(routines_tab);
            tabLayout.addTab(assessment_tab);
            // viewTypes is filled in the same order as the tabs, so entry i of the list pairs with
            // tab i when the list is handed to the adapter.
            viewTypes.add(RoutesAndRoutinesBaseFragment.VIEWTYPE_ROUTINES);
            viewTypes.add(RoutesAndRoutinesBaseFragment.VIEWTYPE_ASSESSMENTS);
            tabLayout.setSelectedTabIndicatorColor(FDTheme.getThemeAccentColor());

            // Example: an indoors-only type gives routines and assessments, size 2, so the tabs
            // become fixed. With three tabs the mode is left unchanged.
            if (viewTypes.size() <= 2) {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }

            // These two listeners keep tab selection and pager position in step in both
            // directions.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

            RoutesAndRoutinesViewAdapter adapter;

            adapter = new RoutesAndRoutinesViewAdapter(getSupportFragmentManager(), viewPager, viewTypes);
            adapter.setWorkoutType(workoutTypeDef);
            adapter.setWorkoutViewType(workoutViewType);

            // A limit of 3 keeps every page alive when there are at most three tabs, so swiping
            // does not recreate the fragments.
            viewPager.setOffscreenPageLimit(3);
            // Adds a one-pixel, density-adjusted gap between pages, filled with the divider
            // drawable.
            viewPager.setPageMargin(DensityTool.adjustToDensity(this, 1.0f));
            viewPager.setPageMarginDrawable(R.drawable.ui_pager_divider);
            viewPager.setCurrentItem(0, false);
            viewPager.setAdapter(adapter);
        } else {
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);

            findViewById(R.id.youtube_video_list_container).setVisibility(View.VISIBLE);
            // The fragment gets the same type definition and view type the pager adapter would
            // get, plus the fixed video view type.
            YouTubeWorkoutFragment yTFragment = YouTubeWorkoutFragment.newInstance();
            yTFragment.setViewType(RoutesAndRoutinesBaseFragment.VIEWTYPE_YOUTUBE_WORKOUT);
            yTFragment.setWorkoutType(workoutTypeDef);
            yTFragment.setWorkoutViewType(workoutViewType);
            // replace leaves this fragment as the only one in the container.
            getSupportFragmentManager().beginTransaction().replace(R.id.youtube_video_list_container, yTFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button is routed through onBackPressed, and the result of super is
        // still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
