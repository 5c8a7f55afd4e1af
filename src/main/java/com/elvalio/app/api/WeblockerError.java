/*
 * Holds the code, message and payload strings of a WebLocker error. Gson fills the three fields by
 * their JSON names, and the constructor lets code build one directly. There are no setters, so the
 * values stay as they were given.
 */
package com.elvalio.app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "error" object of a WebLocker payload.
 */
public class WeblockerError {

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("payload")
    private String payload;

    public WeblockerError(String code, String message, String payload) {
        this.code = code;
        this.message = message;
        this.payload = payload;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getPayload() {
        return payload;
    }
}
