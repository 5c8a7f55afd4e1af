package com.elvalio.app.model.workout;

/**
 * Reply type of the inbox listing (rpc/json/inbox/list_inbox), which nothing in the app calls today.
 */
public class WorkoutUnreadCount {
}
