package com.elvalio.app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every WebLocker reply: {"response": payload}. Errors travel inside the payload.
 */
public class WeblockerResponse<T> {

    @Expose
    @SerializedName("response")
    private T response;

    public T extract() {
        return response;
    }
}
