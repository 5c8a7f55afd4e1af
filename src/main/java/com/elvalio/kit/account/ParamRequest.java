package com.elvalio.kit.account;

import com.elvalio.app.api.WeblockerRequest;

/**
 * Request whose values all go into the inherited params map.
 */
public class ParamRequest extends WeblockerRequest {

    public void setParamRequest(String key, Object value) {
        params.put(key, value);
    }
}
