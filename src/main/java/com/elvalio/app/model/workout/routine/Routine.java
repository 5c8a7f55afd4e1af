/*
 * Holds a routine as read from JSON by Gson: an error slot, routine metadata, its definition, an
 * optional ghost and video fields. Most String getters turn a null field into "", while
 * description, the video fields and the object-typed fields can return null, so callers must check
 * those. Only the saved and favorite flags have setters; everything else is set by deserialization
 * or, for the name, by the constructor.
 */
package com.elvalio.app.model.workout.routine;

import com.elvalio.app.api.WeblockerError;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Routine implements Serializable {
    @Expose
    @SerializedName("error")
    private WeblockerError weblockerError;

    public WeblockerError getWeblockerError() {
        return weblockerError;
    }

    /**
     * Declared as Object, so Gson fills it with a map, list, Double or String depending on the
     * JSON, and callers must inspect the runtime type before casting.
     */
    @Expose
    @SerializedName("model")
    private Object model;

    public Object getModel() {
        return model;
    }

    @Expose
    @SerializedName("is_saved")
    private boolean isSaved;

    public boolean isSaved() {
        return isSaved;
    }

    /**
     * Changes only this in-memory object; nothing in this class sends the new state anywhere.
     */
    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    @Expose
    @SerializedName("is_favorite")
    private boolean is_favorite;

    public boolean isIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    @SerializedName("ghost_workout")
    @Expose
    private String ghost_workout;

    public String getGhost_workout() {
        return ghost_workout==null?"":ghost_workout;
    }

    @SerializedName("ghost")
    @Expose
    private Ghost ghost;

    public Ghost getGhost() {
        return ghost;
    }

    @SerializedName("author_account")
    @Expose
    private String authorAccount;

    public String getAuthorAccount() {
        return authorAccount==null?"":authorAccount;
    }

    @SerializedName("brand")
    @Expose
    private String brand;

    public String getBrand() {
        return brand==null?"":brand;
    }

    @SerializedName("categories")
    @Expose
    private List<String> categories=null;

    /**
     * When the key was absent this returns a fresh empty list that is not stored, so items added
     * to it are lost; when present, the returned list is the field itself and changes to it affect
     * this routine.
     */
    public List<String> getCategories() {
        return categories==null?new ArrayList<>():categories;
    }

    @SerializedName("class_type")
    @Expose
    private String classType;

    public String getClassType() {
        return classType==null?"":classType;
    }

    @SerializedName("creation_date")
    @Expose
    private String creationDate;

    public String getCreationDate() {
        return creationDate==null?"":creationDate;
    }

    @SerializedName("creator")
    @Expose
    private String creator;

    public String getCreator() {
        return creator==null?"":creator;
    }

    @SerializedName("description")
    @Expose
    private String description;

    public String getDescription() {
        return description;
    }

    @SerializedName("downloaded")
    @Expose
    private boolean downloaded;

    public boolean getDownloaded() {
        return downloaded;
    }

    /**
     * Returns the same value as getDownloaded; either accessor may be used.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    @SerializedName("has_video")
    @Expose
    private boolean hasVideo;

    public boolean getHasVideo() {
        return hasVideo;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    @SerializedName("hhc")
    @Expose
    private String hhc;

    public String getHhc() {
        return hhc==null?"":hhc;
    }

    @SerializedName("id")
    @Expose
    private String id;

    public String getId() {
        return id==null?"":id;
    }

    @SerializedName("key")
    @Expose
    private String key;

    public String getKey() {
        return key==null?"":key;
    }

    @SerializedName("language")
    @Expose
    private String language;

    public String getLanguage() {
        return language==null?"":language;
    }

    @SerializedName("length")
    @Expose
    private String length;

    public String getLength() {
        return length==null?"":length;
    }

    /**
     * The only constructor: with no no-arg constructor, Gson creates instances without calling any
     * constructor, so field initializers such as categories=null do not run and fields absent from
     * the JSON keep Java defaults (null, false).
     */
    public Routine(String name) {
        this.name=name;
    }

    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name==null?"":name;
    }

    @SerializedName("routineDef")
    @Expose
    private RoutineDef routineDef;

    /**
     * Returns null when the JSON had no routineDef.
     */
    public RoutineDef getRoutineDef() {
        return routineDef;
    }

    @SerializedName("unitOfMeasure")
    @Expose
    private String unitOfMeasure;

    public String getUnitOfMeasure() {
        return unitOfMeasure==null?"":unitOfMeasure;
    }

    @SerializedName("video_author")
    @Expose
    private String videoAuthor;

    public String getVideoAuthor() {
        return videoAuthor;
    }

    @SerializedName("video_id")
    @Expose
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}
