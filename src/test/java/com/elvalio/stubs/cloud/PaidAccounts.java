package com.elvalio.stubs.cloud;

/** Test code only: lists an account as paid (Pro Plus) in the cloud stand-in, or none again. */
public final class PaidAccounts {

    private PaidAccounts() {
    }

    public static void add(String email) {
        CloudServer.paidEmails.add(email);
    }

    public static void clear() {
        CloudServer.paidEmails.clear();
    }
}
