/*
 * Shows workout comments as an expandable list in which each Messages object is both a group row
 * and the holder of its reply rows, which are bound from the group's items. Group rows and reply
 * rows share one layout and the same binding steps: a Picasso avatar load, the escaped sender name
 * and content formatted and parsed as HTML, a time text taken from the message, a blue or grey
 * thumb, and a like count. Like taps and group expansions go out through two optional listeners
 * that are set after construction. When the adapter is built for the notes view, the row count is
 * capped, and expandAll opens every collapsed group.
 */
package com.elvalio.app.adapter.workout.conversation;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.WorkoutComment.Messages;
import com.elvalio.app.view.expandableRecyclerView.ExpandableRecyclerViewAdapter;
import com.elvalio.app.view.expandableRecyclerView.models.ExpandableGroup;
import com.elvalio.app.view.expandableRecyclerView.viewholder.ChildViewHolder;
import com.elvalio.app.view.expandableRecyclerView.viewholder.GroupViewHolder;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.util.DensityTool;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class WorkoutCommentsAdapter extends ExpandableRecyclerViewAdapter<WorkoutCommentsAdapter.ViewHolder, WorkoutCommentsAdapter.CommentsChildViewHolder>{
    private final Context context;
    /**
     * Picasso's shared instance, reused for every avatar load in both bind methods.
     */
    private Picasso picasso;
    /**
     * Fixed at construction; when true, getItemCount caps the number of rows.
     */
    private boolean fromNotesView = false;
    /**
     * Optional; while it is null, taps on the thumb do nothing.
     */
    private LikeUnlikeClickListener  likeUnlikeClickListener;
    /**
     * Optional and package-private, also settable through setExpandListener; it is told about each
     * expanded range after the base adapter has handled it.
     */
    ExpandListener expandListener;

    public WorkoutCommentsAdapter(List<Messages> commentsList, Context context, boolean fromNotesView) {
        super(commentsList);
        // Reverses the caller's list in place after it has been handed to super, so the caller's
        // own list is reordered too; for example, comments [A, B, C] become [C, B, A].
        Collections.reverse(commentsList);
        this.context = context;
        picasso =  Picasso.get();
        this.fromNotesView = fromNotesView;
    }
    public void setExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    /**
     * Escapes HTML special characters so user text shows literally once the formatted string goes
     * through Html.fromHtml; for example, a<b becomes a&lt;b, and null stays null.
     */
    private static String htmlText(Object value) {
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    @Override
    public ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.workout_comments_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public CommentsChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        // Reply rows use the same layout as top-level comments; CommentsChildViewHolder indents
        // them.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.workout_comments_item, parent, false);
        return new CommentsChildViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(CommentsChildViewHolder holder, final int flatPosition, ExpandableGroup group, int childIndex) {
        // Replies are the group's items, so the row's Messages comes from the group at childIndex
        // rather than from the group itself.
        Messages messages = (Messages) group.getItems().get(childIndex);
        // A sender with an uploaded image has it loaded from a storage path built from the sender
        // id and image filename; otherwise the URL carries the device id of this device's account
        // and uses no sender data.
        if (messages.getSenderHasImage()){
            String url = String.format("https://storage.googleapis.com/image_manager/profile_image/%s/%s",messages.getSenderId(),messages.getSenderImageFilename());
            picasso.load(url).into(holder.userProfileImage);
        }else {
            String url = String.format("https://tracker.example/rpc/profileimage?deviceId=%s", ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId());
            picasso.load(url).into(holder.userProfileImage);
        }
        // The comment_message format receives the escaped name and content; parsing the result as
        // HTML renders markup in the format string while the user text stays literal.
        holder.commentMessage.setText(Html.fromHtml(context.getString(R.string.comment_message, htmlText(messages.senderName), htmlText(messages.content))));
        holder.workoutTime.setText(messages.convertDateIntoLastReportedDate(context));

        // Both branches set a drawable because a recycled row would otherwise keep the previous
        // comment's thumb.
        if(messages.hasLiked){
            holder.workoutCommentLike.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.thumbs_up_blue));
        }else {
            holder.workoutCommentLike.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.thumbs_up_grey));
        }

        // The listener is replaced on every bind so a recycled row reports the message it now
        // shows; flatPosition is the value it had at bind time.
        holder.workoutCommentLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if (likeUnlikeClickListener != null){
                   likeUnlikeClickListener.likeUnlikeClickListener(messages, flatPosition);
               }
            }
        });
        // Null or zero likes make the count INVISIBLE, which keeps its space so the row layout
        // does not shift; for example, 3 likes shows "3".
        if (messages.getLikes() != null && messages.getLikes() > 0){
            holder.workoutLikeCount.setVisibility(View.VISIBLE);
            if(messages.getLikes()>1){
                holder.workoutLikeCount.setText(String.valueOf(messages.getLikes()));
            }else {
                holder.workoutLikeCount.setText(String.valueOf(messages.getLikes()));
            }

        }else {
            holder.workoutLikeCount.setVisibility(View.INVISIBLE);
        }
    }
    public interface LikeUnlikeClickListener{
        void likeUnlikeClickListener(Messages messages, int flatPosition );
    }

    @Override
    public void onBindGroupViewHolder(ViewHolder holder, final int flatPosition, ExpandableGroup group) {
        // Here the group itself is the comment, so top-level rows bind from the group object; the
        // steps below mirror onBindChildViewHolder.
        Messages messages = (Messages) group;
        if (messages.getSenderHasImage()){
            String url = String.format("https://storage.googleapis.com/image_manager/profile_image/%s/%s",messages.getSenderId(),messages.getSenderImageFilename());
            picasso.load(url).into(holder.userProfileImage);
        }else {
            String url = String.format("https://tracker.example/rpc/profileimage?deviceId=%s", ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId());
            picasso.load(url).into(holder.userProfileImage);
        }
        holder.commentMessage.setText(Html.fromHtml(context.getString(R.string.comment_message, htmlText(messages.senderName), htmlText(messages.content))));
        holder.workoutTime.setText(messages.convertDateIntoLastReportedDate(context));

        if(messages.hasLiked){
            holder.workoutCommentLike.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.thumbs_up_blue));
        }else {
            holder.workoutCommentLike.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.thumbs_up_grey));
        }

        holder.workoutCommentLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if (likeUnlikeClickListener != null){
                   likeUnlikeClickListener.likeUnlikeClickListener(messages, flatPosition);
               }
            }
        });
        if (messages.getLikes() != null && messages.getLikes() > 0){
            holder.workoutLikeCount.setVisibility(View.VISIBLE);
            if(messages.getLikes()>1){
                holder.workoutLikeCount.setText(String.valueOf(messages.getLikes()));
            }else {
                holder.workoutLikeCount.setText(String.valueOf(messages.getLikes()));
            }

        }else {
            holder.workoutLikeCount.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Holds the five views of a top-level comment row; they are looked up once and refilled on
     * each bind.
     */
    class ViewHolder extends GroupViewHolder<Messages> {
        public TextView commentMessage;
        public TextView workoutTime;
        public TextView workoutLikeCount;
        public ImageView userProfileImage;
        public ImageView workoutCommentLike;

        public ViewHolder(View v) {
            super(v);
            userProfileImage = (ImageView) v.findViewById(R.id.iv_comment_user_pic);
            commentMessage = (TextView) v.findViewById(R.id.tv_workout_comment);
            workoutTime = (TextView) v.findViewById(R.id.tv_workout_comment_time);
            workoutLikeCount = (TextView) v.findViewById(R.id.tv_workout_like_count);
            workoutCommentLike = (ImageView) v.findViewById(R.id.tv_workout_comment_like);
        }
    }

    /**
     * Has the same views as ViewHolder but is used for reply rows; as an inner class it reads the
     * adapter's context to size the indent.
     */
    class CommentsChildViewHolder extends ChildViewHolder {
        public TextView commentMessage;
        public TextView workoutTime;
        public TextView workoutLikeCount;
        public ImageView userProfileImage;
        public ImageView workoutCommentLike;

        public CommentsChildViewHolder(View v) {
            super(v);
            userProfileImage = (ImageView) v.findViewById(R.id.iv_comment_user_pic);
            commentMessage = (TextView) v.findViewById(R.id.tv_workout_comment);
            workoutTime = (TextView) v.findViewById(R.id.tv_workout_comment_time);
            workoutLikeCount = (TextView) v.findViewById(R.id.tv_workout_like_count);
            workoutCommentLike = (ImageView) v.findViewById(R.id.tv_workout_comment_like);
            // Indent child comments under their parent comment
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) userProfileImage.getLayoutParams();
            // The margin of 46 goes through DensityTool with the adapter's context; the cast
            // assumes the avatar's parent is a ConstraintLayout and throws ClassCastException
            // otherwise.
            params.leftMargin = DensityTool.dipToPixels(context,46);
            userProfileImage.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        // The notes view shows at most five entries
        if (fromNotesView){
            // For example, a base count of 8 gives 5 and a base count of 3 gives 3; outside the
            // notes view the base count is returned unchanged.
            if (super.getItemCount() > 5){
                return 5;
            }else {
                return super.getItemCount();
            }
        }else {
            return super.getItemCount();
        }

    }
    public void setLikeUnlikeClickListener(LikeUnlikeClickListener likeUnlikeClickListener){
        this.likeUnlikeClickListener = likeUnlikeClickListener;
    }

    @Override
    public void onGroupExpanded(int positionStart, int itemCount) {
        // Base handling runs first, then the listener gets the same start and count; a null
        // listener skips only the callback.
        super.onGroupExpanded(positionStart, itemCount);
        if (expandListener != null) {
            expandListener.onExpand(positionStart, itemCount);
        }
    }
    public interface ExpandListener {
        void onExpand(int positionStart, int itemCount);
    }

    /**
     * Only collapsed groups are toggled, so groups that are already open stay open. It works from
     * the last group back, so that flat position i is still group i's own row when it is reached.
     */
    public void expandAll() {
        for (int i = getGroups().size() - 1; i >= 0; i--) {
            if (!isGroupExpanded(i)){
                toggleGroup(i);
            }
        }
    }
}
