/*
 * Describes a video attached to a routine and is filled by Gson. Each getter returns "" in place
 * of null, which lets RoutineDef write every field it uses as a string without null checks.
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Video implements Serializable {

    @SerializedName("author")
    @Expose
    public String author;

    @SerializedName("authorId")
    @Expose
    public String authorId;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("thumbnailURL")
    @Expose
    public String thumbnailURL;

    /**
     * Has its own getter but is not among the fields RoutineDef writes into its video object.
     */
    @SerializedName("videoType")
    @Expose
    public String videoType;

    public String getAuthor() {
        return author != null ? author : "";
    }

    public String getAuthorId() {
        return authorId != null ? authorId : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public String getId() { return id != null ? id : ""; }

    public String getName() {
        return name != null ? name : "";
    }

    public String getThumbnailURL() {
        return thumbnailURL != null ? thumbnailURL : "";
    }

    public String getVideoType() {
         return videoType != null ? videoType : ""; }
}
