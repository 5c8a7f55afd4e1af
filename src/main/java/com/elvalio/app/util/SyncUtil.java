/*
 * Builds identifiers from the current time in milliseconds followed by a random number below
 * 1,000,000; the temporary form adds a "TID" prefix.
 */
package com.elvalio.app.util;

import java.util.Locale;
import java.util.Random;

public class SyncUtil {


    public static String constructUniqueId() {

        long nowTime = System.currentTimeMillis();
        Random rand = new Random();
        int r = rand.nextInt(1000000);
        // The random part is not zero-padded, so time 1000 with random 42 gives "100042".
        return String.format(Locale.US, "%s" + "%d", Long.toString(nowTime), r);
    }

    public static String constructUniqueTempId(){

        return String.format("TID" + "%s", constructUniqueId());
    }
}
