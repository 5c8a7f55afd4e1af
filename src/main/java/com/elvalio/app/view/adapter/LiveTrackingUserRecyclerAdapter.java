/*
 * Displays one profile picture per live-tracking session by loading each session's profileImage
 * through Picasso into an inflated stack item. The list starts empty and is replaced as a whole by
 * addSessionData, which triggers a full rebind. Every item click goes to one callback that
 * receives no position or session.
 */
package com.elvalio.app.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.model.livetracking.LiveTrackingCount;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LiveTrackingUserRecyclerAdapter extends RecyclerView.Adapter<LiveTrackingUserRecyclerAdapter.ViewHolder> {
    /**
     * Starts empty so getItemCount returns 0 before data arrives; addSessionData then stores the
     * caller's list itself rather than a copy.
     */
    private List<LiveTrackingCount.Sessions> items = new ArrayList<>();
    private Context mContext;
    private OnItemClickListner onItemClickListner;

    public interface OnItemClickListner {
        void onItemClick();
    }

    /**
     * The listener may be null; the click handler checks for this, so clicks then do nothing.
     */
    public LiveTrackingUserRecyclerAdapter(OnItemClickListner onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View sessionView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.live_tracking_stack_view, null);
        mContext = sessionView.getContext();
        return new ViewHolder(sessionView);
    }

    @Override
    public void onBindViewHolder(@NonNull LiveTrackingUserRecyclerAdapter.ViewHolder holder, int position) {
        // The click listener is set again on every bind because holders are recycled across
        // positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListner != null){
                    onItemClickListner.onItemClick();
                }
            }
        });
        LiveTrackingCount.Sessions session = items.get(position);
        String profilePic = session.profileImage;
        // Picasso loads the image into the holder's ImageView; the recycled view keeps its
        // previous image until the new one arrives.
        Picasso.get().load(profilePic).into(holder.ivUserProfilePic);
    }

    @Override
    public int getItemCount() {
        // The null check keeps the count at 0 if addSessionData was given null.
        return items != null ? items.size() : 0;
    }

    public void addSessionData(ArrayList<LiveTrackingCount.Sessions> sessions) {
        this.items = sessions;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivUserProfilePic;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivUserProfilePic = itemView.findViewById(R.id.imageView);
        }
    }
}
