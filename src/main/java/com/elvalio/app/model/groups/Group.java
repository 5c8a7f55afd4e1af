/*
 * Group record as read from the server, with package-private fields and read-only accessors.
 * member_count is held as Object because the code handles both a String and a Number there.
 */
package com.elvalio.app.model.groups;

import java.util.Date;

public class Group {

    String id;
    String name;
    String description;
    Object member_count;
    boolean is_auditor;
    boolean is_owner;
    boolean is_admin;
    String group_path;
    String creator_accountId;
    String invitation_code;
    Date creationDate;

    // ---- Accessors ---- //

    public String getId() { return id; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public boolean isMemberCountRestricted() { return (member_count instanceof String); }

    /**
     * Yields 0 when the count is a String or absent, and otherwise the number truncated to int, so
     * a parsed 12.0 gives 12. A value of any other type would throw ClassCastException.
     */
    public int getMemberCount() {
        if (member_count instanceof String) {
            return 0;
        } else {
            Number count = ((Number) member_count);
            if (count != null) {
                return count.intValue();
            } else {
                return 0;
            }
        }
    }

    public boolean isAdmin() {
        return is_admin;
    }

    public boolean isAuditor() {
        return is_auditor;
    }

    public boolean isOwner() {
        return is_owner;
    }
}
