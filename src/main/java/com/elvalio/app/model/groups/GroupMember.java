/*
 * Member record for a group, with its flags kept as strings and turned into booleans by the
 * accessors.
 */
package com.elvalio.app.model.groups;

import java.util.Map;

public class GroupMember {

    String accountID;
    String groupID;
    String name;
    String email_address;
    Map<String, String>permissions;
    String is_auditor;
    String is_admin;
    String is_owner;
    String fitness_level;
    String status;
    String group_name;
    String pipe_path;
    String livetracking;

    public String getId() {
        return accountID;
    }
    public String getName() {
        return name;
    }
    public String getEmailAddress() { return email_address; }
    public String getFitnessLevel() {  return fitness_level; }

    /**
     * True for any non-null session id, even an empty one.
     */
    public boolean isLiveTracking() { return livetracking != null; }
    public String getLiveTrackingSessionId() {  return livetracking; }

    

    /**
     * Exact, case-sensitive match on "True", so "true" or null both give false.
     */
    public boolean isAdmin() {  return (is_admin != null && is_admin.equals("True"));  }
    public boolean isOwner() {  return (is_owner != null && is_owner.equals("True"));   }

}
