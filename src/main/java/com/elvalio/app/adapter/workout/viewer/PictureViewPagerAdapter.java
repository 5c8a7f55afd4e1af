/*
 * Pages through a workout's pictures in a ViewPager. Each page inflates one item layout and either
 * loads the picture URL with Picasso or, when the URL is empty, shows a deleted notice instead. A
 * tap on a page's delete icon goes to the WorkoutViewListener with that page's position. After the
 * images list changes, notifyAdapter rebuilds every page because getItemPosition returns
 * POSITION_NONE for all pages.
 */
package com.elvalio.app.adapter.workout.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.elvalio.app.R;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.workout.WorkoutImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class PictureViewPagerAdapter extends PagerAdapter {

    private final Context context;
    private final LayoutInflater mLayoutInflater;
    /**
     * The constructor stores this list by reference and getCount edits it in place, so the
     * caller's list loses its null entries too.
     */
    public ArrayList<WorkoutImage> images;
    private WorkoutView.WorkoutViewListener listener;

    public PictureViewPagerAdapter(Context context, ArrayList<WorkoutImage> images, WorkoutView.WorkoutViewListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
        notifyDataSetChanged();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Nulls are stripped on every count so that instantiateItem's position only indexes real
        // images; for example [a, null, b] becomes [a, b] and the pager shows two pages.
        images.removeAll(Collections.singleton(null));
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated view itself as the page key, so comparing identity
        // is enough.
        return view == (LinearLayout)object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.workout_historical_picture_item, container, false);
        WorkoutImage innerImage = images.get(position);

        ImageView picture = itemView.findViewById(R.id.workout_image_view);
        ImageView deleteIcon = itemView.findViewById(R.id.workout_delete_view);
        TextView deletedText = itemView.findViewById(R.id.workout_text_deleted);
        // A null entry keeps the layout's default visibility. An empty URL marks a deleted
        // picture, so the picture and delete icon are swapped for the deleted text.
        if (innerImage != null) {
            if (!images.get(position).getUrl().equals("")) {
                picture.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.VISIBLE);
                deletedText.setVisibility(View.GONE);
                Picasso.get().load(images.get(position).getUrl()).
                        into(picture);
            } else {
                picture.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);
                deletedText.setVisibility(View.VISIBLE);
            }
        }

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured when the page is built. It stays correct only because every
                // data change rebuilds all pages (see getItemPosition).
                listener.onDeletePicture(position);
            }
        });
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((LinearLayout) object);
    }

    public void notifyAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // This makes the pager destroy and reinstantiate every page on notifyDataSetChanged, so
        // removed pictures vanish and delete listeners get fresh positions.
        return POSITION_NONE;
    }
}
