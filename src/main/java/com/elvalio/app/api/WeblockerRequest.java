/*
 * Base for request bodies: each construction records the device id from the ElvalioAccount
 * singleton and starts an empty params map for subclasses to fill.
 */
package com.elvalio.app.api;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;

import java.util.HashMap;
import java.util.Map;

public abstract class WeblockerRequest {

    protected Map<String, Object> params;
    private final String deviceId;

    protected WeblockerRequest(){
        this.deviceId = ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();
        params = new HashMap<>();
    }
}
