package com.elvalio.stubs.cloud;

import java.time.LocalDateTime;

/** Test code only: lists an account as paid (Pro Plus) or on a free trial in the cloud stand-in, or none again. */
public final class PaidAccounts {

    private PaidAccounts() {
    }

    public static void add(String email) {
        CloudServer.paidEmails.add(email);
    }

    /** A 14-day Star free trial that began this many days ago. */
    public static void trial(String email, int daysAgo) {
        CloudServer.trialStarts.put(email, LocalDateTime.now().minusDays(daysAgo));
    }

    public static void clear() {
        CloudServer.paidEmails.clear();
        CloudServer.trialStarts.clear();
    }
}
