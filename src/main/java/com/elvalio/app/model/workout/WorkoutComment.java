/*
 * Gson models for a workout's message listing: the reply holds a list of messages, each an
 * expandable group, and the request names the workout by id. Each annotated field is read from the
 * JSON key given in its SerializedName.
 */
package com.elvalio.app.model.workout;

import android.content.Context;

import com.elvalio.app.activity.workout.conversation.WorkoutConversationActivity;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.view.expandableRecyclerView.models.ExpandableGroup;
import com.elvalio.kit.util.DateUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the message listing of one workout: its comments, each with its replies as items.
 */
public class WorkoutComment {

    @Expose
    @SerializedName("messages")
    private List<Messages> messages;

    public List<Messages> getMessages() {
        return messages;
    }

    public static class Messages extends ExpandableGroup<Messages> {
        @Expose
        @SerializedName("key")
        private String key;
        @Expose
        @SerializedName("content")
        public String content;
        @Expose
        @SerializedName("sender_name")
        public String senderName;
        @Expose
        @SerializedName("sender_id")
        private String senderId;
        @Expose
        @SerializedName("sender_has_image")
        private boolean senderHasImage;
        @Expose
        @SerializedName("sender_image_filename")
        private String senderImageFilename;
        @Expose
        @SerializedName("date")
        private String date;
        /**
         * likes is a boxed Integer, so it stays null when the reply omits it, while the boolean
         * fields fall back to false.
         */
        @Expose
        @SerializedName("likes")
        public Integer likes;
        @Expose
        @SerializedName("has_liked")
        public boolean hasLiked;
        @Expose
        @SerializedName("is_details")
        public boolean isDetails;

        /**
         * Gson builds messages through this and fills the replies from the reply's "items".
         */
        Messages() {
            super(null);
        }

        public String getKey() {
            return key;
        }

        public String getSenderId() {
            return senderId;
        }

        public boolean getSenderHasImage() {
            return senderHasImage;
        }

        public String getSenderImageFilename() {
            return senderImageFilename;
        }

        /**
         * Can return null when the reply had no likes.
         */
        public Integer getLikes() {
            return likes;
        }

        /**
         * The age of the message as the conversation screen words it, e.g. "5 minutes ago".
         */
        public String convertDateIntoLastReportedDate(Context context) {
            // The UTC date string is first parsed into a date, then worded by the conversation
            // screen's formatter using the given context.
            return WorkoutConversationActivity.calculateLastDataReportedDate(DateUtil.dateFromUTCDateTimeString(date), context);
        }
    }

    public static class WorkoutCommentRequest extends WeblockerRequest {
        public WorkoutCommentRequest(String workoutId) {
            // The workout id is sent as the workoutId parameter.
            params.put("workoutId", workoutId);
        }
    }
}
