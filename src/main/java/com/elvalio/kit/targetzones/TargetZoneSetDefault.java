/*
 * Defines a request that puts the given workout types, zone key and watch identifier into the
 * params it inherits, under the names workoutTypes, key and id.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.app.api.WeblockerRequest;

public class TargetZoneSetDefault {

        public static class TargetZoneSetDefaultRequest extends WeblockerRequest {

                public TargetZoneSetDefaultRequest(int[] workoutTypes, String zoneKey, String watch) {
                        super();
                        params.put("workoutTypes", workoutTypes);
                        params.put("key", zoneKey);
                        params.put("id", watch);
                }
        }
}
