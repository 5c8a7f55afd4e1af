package com.elvalio.kit.account;

import com.elvalio.app.api.WeblockerRequest;

public class GetUCHMembershipRequest extends WeblockerRequest {

    /**
     * The device id whose account is checked goes under "deviceId".
     */
    public GetUCHMembershipRequest(String deviceId) {
        params.put("deviceId", deviceId);
    }
}
