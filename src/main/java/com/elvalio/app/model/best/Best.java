/*
 * Holds one record entry that Gson reads from JSON: a category, a record date, a type and a
 * numeric value, each mapped from a snake_case key. If the value key is absent, value keeps its
 * Java default of 0.
 */
package com.elvalio.app.model.best;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Best {

    @Expose
    @SerializedName("category")
    private String category;
    @Expose
    @SerializedName("date_of_record")
    private String dateOfRecord;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("value")
    private float value;

    public String getCategory () {
        // Callers never get null from the string getters, so they can concatenate or compare
        // without checks; setting null through a setter also reads back as an empty string.
        return (category == null) ? "" : category;
    }

    public void setCategory (String category) {
        this.category = category;
    }

    public String getDateOfRecord () {
        return (dateOfRecord == null) ? "" : dateOfRecord;
    }

    public void setDateOfRecord (String dateOfRecord) {
        this.dateOfRecord = dateOfRecord;
    }

    public String getType () {
        return (type == null) ? "" : type;
    }

    public void setType (String type) {
        this.type = type;
    }

    public float getValue () {
        return value;
    }

    public void setValue (float value) {
        this.value = value;
    }
}
