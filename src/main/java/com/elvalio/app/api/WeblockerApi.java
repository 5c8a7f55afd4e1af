/*
 * Declares each server call as a Retrofit POST that takes a request object as its body and returns
 * a reply wrapped in WeblockerResponse. The reply is typed where a model exists and otherwise left
 * as JsonObject or raw. Paths fall under two prefixes, rpc/json and api/ping, and are resolved
 * against the Retrofit base URL. Each method only builds a Call: nothing is sent until the caller
 * executes or enqueues it. Several paths are declared more than once with different body types.
 */
package com.elvalio.app.api;

import com.elvalio.app.activity.groups.GroupMembershipActivity;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitysummary.ActivitySummary;
import com.elvalio.app.model.best.BestActivityRecords;
import com.elvalio.app.model.dashboard.DashboardListSync;
import com.elvalio.app.model.goal.ActivityGoalList;
import com.elvalio.app.model.groups.AccountByInvite;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.app.model.groups.JoinGroup;
import com.elvalio.app.model.health.BloodPressureListEntry;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.health.SleepListEntry;
import com.elvalio.app.model.health.WeightListEntry;
import com.elvalio.app.model.livetracking.LiveActivity;
import com.elvalio.app.model.livetracking.LiveTrackingCount;
import com.elvalio.app.model.preferences.AppPreferencesSync;
import com.elvalio.app.model.workout.WorkoutComment;
import com.elvalio.app.model.workout.WorkoutPrepare;
import com.elvalio.app.model.workout.WorkoutSuccessResponse;
import com.elvalio.app.model.workout.WorkoutSummaryList;
import com.elvalio.app.model.workout.WorkoutUnreadCount;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.WorkoutRoutine;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.kit.account.AccountRegistrationRequest;
import com.elvalio.kit.account.DisableAccountRequest;
import com.elvalio.kit.account.ExportWorkoutWithDataRequest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.GetUCHMembershipRequest;
import com.elvalio.kit.account.ParamRequest;
import com.elvalio.kit.account.RecoverWithEmailRequest;
import com.elvalio.kit.account.UploadWorkoutWithIdRequest;
import com.elvalio.kit.activityfeed.ActivityFeedManager;
import com.elvalio.kit.ads.AdSettingsSync;
import com.elvalio.kit.commerce.PurchasingRequest;
import com.elvalio.kit.commerce.RemoveSubscription;
import com.elvalio.kit.partners.PartnerAccountLinked;
import com.elvalio.kit.plan.PlanManager;
import com.elvalio.kit.schedule.Schedule;
import com.elvalio.kit.schedule.ScheduleData;
import com.elvalio.kit.schedule.ScheduleResponse;
import com.elvalio.kit.targetzones.CustomDefaultZoneSetListSync;
import com.elvalio.kit.targetzones.TargetZoneSetDefault;
import com.elvalio.kit.workout.WorkoutHistory;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Retrofit interface declaring the WebLocker API end points
 */
public interface WeblockerApi {

    /**
     * Social sign-in, account creation and the email update take AccountRegistrationRequest. The
     * reply is left as JsonObject, so callers read the account fields themselves.
     */
    @POST("rpc/json/account/social_login")
    Call<WeblockerResponse<JsonObject>> socialLogin(@Body AccountRegistrationRequest parameter);

    @POST("rpc/json/account/social_update_email")
    Call<WeblockerResponse<JsonObject>> socialUpdateEmail(@Body WeblockerRequest parameter);

    @POST("rpc/json/account/create")
    Call<WeblockerResponse<JsonObject>> createAccount(@Body AccountRegistrationRequest parameter );

    /**
     * Two declarations post to the same update path: this one sends the registration request and
     * the next sends an AccountRequest. The caller picks which body shape the converter
     * serializes.
     */
    @POST("rpc/json/account/update")
    Call<WeblockerResponse<JsonObject>> updateAccountWithEmail(@Body AccountRegistrationRequest parameter );

    @POST("rpc/json/account/update")
    Call<WeblockerResponse<JsonObject>> updateAccount(@Body ElvalioAccount.AccountRequest parameter );

    /**
     * getAccount goes through api/ping while the other account calls here use rpc/json. It takes
     * the same AccountRequest body as updateAccount.
     */
    @POST("api/ping/account/get_account")
    Call<WeblockerResponse<JsonObject>> getAccount(@Body ElvalioAccount.AccountRequest parameter );

    /**
     * authenticateAccount, authenticateWithLogin and the ParamRequest variant further down all
     * post to this path. They differ only in method name and body type, so the server tells them
     * apart by the fields sent.
     */
    @POST("rpc/json/account/authenticate")
    Call<WeblockerResponse<JsonObject>> authenticateAccount( @Body AccountRegistrationRequest parameter );

    @POST("rpc/json/account/authenticate")
    Call<WeblockerResponse<JsonObject>> authenticateWithLogin( @Body AccountRegistrationRequest parameter );

    @POST("rpc/json/account/is_exist")
    Call<WeblockerResponse<JsonObject>> isExistAccount( @Body AccountRegistrationRequest parameter );

    @POST("rpc/json/account/disable")
    Call<WeblockerResponse<JsonObject>> disableAccount( @Body DisableAccountRequest parameter );

    @POST("rpc/json/feed/list_feed_entries")
    Call<WeblockerResponse<JsonObject>> getActivityFeedEntries( @Body ActivityFeedManager.ActivityFeedRequest parameter );

    /**
     * The group endpoints reply with typed nested response classes, so the converter fills those
     * models directly instead of returning JsonObject.
     */
    @POST("rpc/json/group/membership")
    Call<WeblockerResponse<GroupMembershipActivity.GroupMembershipResponse>> listMembers(@Body WeblockerRequest parameter);

    @POST("rpc/json/account/get_by_invite")
    Call<WeblockerResponse<AccountByInvite.GetAccountByInviteResponse>> getAccountByInvite(@Body WeblockerRequest parameter);

    @POST("rpc/json/group/join_group_using_invitation_code")
    Call<WeblockerResponse<JoinGroup.JoinGroupUsingInviteCodeResponse>>joinGroupUsingInvitationCode(@Body WeblockerRequest parameter);

    @POST("rpc/json/group/list")
    Call<WeblockerResponse<GroupList.GroupListResponse>> listGroups(@Body WeblockerRequest parameter);

    @POST("rpc/json/workout/prepare")
    Call<WeblockerResponse<WorkoutPrepare.WorkoutPrepareResponse>> prepareWorkout(@Body WorkoutPrepare.WorkoutPrepareRequest parameter );

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment in the base URL, unlike the relative paths around it. Each map entry becomes a
     * multipart form part named by its key, and image carries the file part with its own headers.
     */
    @POST("/rpc/json/workout/upload_image")
    @Multipart
    Call<WeblockerResponse<JsonObject>> workoutUploadImage(@PartMap Map<String,  RequestBody> map,
                                                           @Part MultipartBody.Part image);

    /**
     * Same multipart shape as workoutUploadImage, but the relative path keeps any path prefix in
     * the base URL.
     */
    @POST("api/ping/account/upload_image")
    @Multipart
    Call<WeblockerResponse<JsonObject>> profileUploadImage(@PartMap Map<String,  RequestBody> map,
                                                           @Part MultipartBody.Part image);

    /**
     * Shares its path with uploadWorkouts. This overload lets the converter serialize a
     * WeblockerRequest, while uploadWorkouts sends a prebuilt RequestBody unchanged.
     */
    @POST("rpc/json/workout/upload")
    Call<WeblockerResponse<JsonObject>> updateWorkout( @Body WeblockerRequest parameter );

    /**
     * Live tracking uses three paths, start, update and end, all with the same LiveTrackingRequest
     * body. Nothing in this interface enforces that order.
     */
    @POST("api/ping/activity/live/start")
    Call<WeblockerResponse<JsonObject>> getLiveTrackingActivity( @Body LiveActivity.LiveTrackingRequest parameter );

    @POST("api/ping/activity/live/update")
    Call<WeblockerResponse<JsonObject>> updateLiveTrackingActivity( @Body LiveActivity.LiveTrackingRequest parameter );

    @POST("api/ping/activity/live/end")
    Call<WeblockerResponse<JsonObject>> endLiveTrackingActivity( @Body LiveActivity.LiveTrackingRequest parameter );

    /**
     * The inbox list call is typed as the unread count model and list_messages as the comment
     * model, both inside WeblockerResponse.
     */
    @POST("rpc/json/inbox/list_inbox")
    Call<WeblockerResponse<WorkoutUnreadCount>> getWorkoutUnreadCount( @Body WeblockerRequest parameter );

    @POST("rpc/json/inbox/list_messages")
    Call<WeblockerResponse<WorkoutComment>> getWorkoutMessages( @Body WeblockerRequest parameter );

    /**
     * The legacy and web exports take the same ExportWorkoutWithDataRequest and differ only in
     * path.
     */
    @POST("rpc/json/workout/legacy/export")
    Call<WeblockerResponse<JsonObject>> exportWorkoutWithData( @Body ExportWorkoutWithDataRequest parameter );

    @POST("rpc/json/workout/export_web")
    Call<WeblockerResponse<JsonObject>> exportWebWorkoutWithData( @Body ExportWorkoutWithDataRequest parameter );

    /**
     * A RequestBody parameter bypasses the object converter, so the caller controls the exact
     * bytes and media type sent.
     */
    @POST("rpc/json/workout/upload")
    Call<WeblockerResponse<JsonObject>> uploadWorkouts(@Body RequestBody parameter);

    /**
     * Schedule create and delete both reply with ScheduleResponse; listing returns ScheduleData
     * and a single lookup by id returns Schedule.
     */
    @POST("api/ping/scheduling/schedule")
    Call<WeblockerResponse<ScheduleResponse>>createSchedule(@Body WeblockerRequest parameter);

    @POST("api/ping/scheduling/delete")
    Call<WeblockerResponse<ScheduleResponse>>deleteSchedule(@Body WeblockerRequest parameter);

    @POST("api/ping/scheduling/get_scheduled")
    Call<WeblockerResponse<ScheduleData>>getSchedule(@Body WeblockerRequest parameter);

    @POST("api/ping/scheduling/get_by_id")
    Call<WeblockerResponse<Schedule>>getScheduleById(@Body WeblockerRequest parameter);

    /**
     * Another raw RequestBody: the caller serializes the snapshot request itself.
     */
    @POST("rpc/json/workout/snapshots")
    Call<WeblockerResponse<JsonObject>>getWorkoutSnapshots(@Body RequestBody parameter);

    @POST("rpc/json/workout/my_best")
    Call<WeblockerResponse<ActivityBests>>getActivityBests(@Body WeblockerRequest parameter);

    /**
     * These three calls take the generic ParamRequest; the authenticate one reuses the same path
     * as authenticateAccount.
     */
    @POST("rpc/json/account/account_creation_validation")
    Call<WeblockerResponse<JsonObject>>verifyBeColoradoUser(@Body ParamRequest parameter);

    @POST("rpc/json/account/authenticate")
    Call<WeblockerResponse<JsonObject>>authenticateBeColoradoUser(@Body ParamRequest parameter);

    @POST("rpc/json/company/employee/join")
    Call<WeblockerResponse<JsonObject>>joinNewEmployeeAccount(@Body ParamRequest parameter);

    @POST("rpc/json/account/recover")
    Call<WeblockerResponse<JsonObject>> recoverWithEmail( @Body RecoverWithEmailRequest parameter );

    @POST("rpc/json/workout/summary_for_range")
    Call<WeblockerResponse<ActivitySummary>>getActivitySummary(@Body WeblockerRequest parameter);

    /**
     * Health reads are split by entry type, each with its own typed response. Uploads go through
     * the timestamp path with UploadHealthEntriesRequest.
     */
    @POST("api/ping/health/get_steps_entries")
    Call<WeblockerResponse<ElvalioHealthClient.HealthEntriesResponse>>getHealthEntries(@Body WeblockerRequest parameter);

    @POST("api/ping/health/get_last_steps_entry")
    Call<WeblockerResponse<ElvalioHealthClient.LastHealthEntryResponse>>getLastHealthEntry(@Body WeblockerRequest parameter);

    @POST("api/ping/health/upload_by_timestamp")
    Call<WeblockerResponse<ElvalioHealthClient.HealthEntryUploadResponse>>uploadHealthEntries(@Body ElvalioHealthClient.UploadHealthEntriesRequest parameter);

    /**
     * The workout list reply is typed as the summary cache class, so the converter fills that
     * cache model directly.
     */
    @POST("rpc/json/workout/list")
    Call<WeblockerResponse<WorkoutSummaryList.WorkoutSummaryListCache>> getWorkoutSummaryList( @Body WorkoutSummaryList.WorkoutSummaryRequest parameter );

    /**
     * Purchase reconcile, verify and grant share PurchaseSubscriptionRequest; status and the
     * subscription list take the narrower SubscriptionRequest.
     */
    @POST("api/ping/purchasing/reconcile")
    Call<WeblockerResponse<JsonObject>>reconcilePurchase(@Body PurchasingRequest.PurchaseSubscriptionRequest parameter );

    @POST("api/ping/purchasing/verify")
    Call<WeblockerResponse<JsonObject>>verifyPurchase(@Body PurchasingRequest.PurchaseSubscriptionRequest parameter );

    @POST("api/ping/purchasing/status")
    Call<WeblockerResponse<JsonObject>>getSubscriptionStatus(@Body PurchasingRequest.SubscriptionRequest parameter );

    @POST("api/ping/purchasing/grant")
    Call<WeblockerResponse<JsonObject>>postGrantAccess(@Body PurchasingRequest.PurchaseSubscriptionRequest parameter );

    /**
     * WeblockerResponse has no type argument here, so the payload is not converted into any model
     * and callers can rely only on the wrapper itself.
     */
    @POST("api/ping/account/set_preferred_source")
    Call<WeblockerResponse>postSetPreferredPartner( @Body WeblockerRequest parameter );

    /**
     * Unlink and partner authenticate reply with a Boolean payload rather than an object.
     */
    @POST("rpc/json/dataprovider/revoke")
    Call<WeblockerResponse<Boolean>>postPartnerUnlink( @Body WeblockerRequest parameter );

    @POST("api/ping/dataprovider/auto_share")
    Call<WeblockerResponse>postSetAutoShare( @Body WeblockerRequest parameter );

    @POST("rpc/json/dataprovider/upload")
    Call<WeblockerResponse<JsonObject>>uploadWorkoutWithId( @Body UploadWorkoutWithIdRequest parameter );

    @POST("rpc/json/account/get_default_prefs")
    Call<WeblockerResponse<AppPreferencesSync.DefaultPreferencesResponse>>getDefaultPrefs(@Body WeblockerRequest parameter );

    @POST("rpc/json/account/get_uch_membership")
    Call<WeblockerResponse<JsonObject>>getUCHMembership(@Body GetUCHMembershipRequest parameter );

    /**
     * Of the partner link checks, authentic returns a PartnerAccountLinked while is_authorized is
     * left as JsonObject.
     */
    @POST("api/ping/dataprovider/authentic")
    Call<WeblockerResponse<PartnerAccountLinked>>postIsPartnerAccountLinked(@Body WeblockerRequest parameter );

    @POST("rpc/json/dataprovider/authenticate")
    Call<WeblockerResponse<Boolean>>postPartnerAuthenticate(@Body WeblockerRequest parameter );

    @POST("api/ping/dataprovider/is_authorized")
    Call<WeblockerResponse<JsonObject>>getAuthorisedPartners(@Body WeblockerRequest parameter );

    @POST("api/ping/health/get_last_health_entry")
    Call<WeblockerResponse<BloodPressureListEntry>>getLastHealthEntryBloodPressure(@Body WeblockerRequest parameter );

    @POST("api/ping/health/get_last_sleep_entry")
    Call<WeblockerResponse<SleepListEntry>>getLastSleepEntry(@Body WeblockerRequest parameter );

    @POST("api/ping/health/get_last_weight_entry")
    Call<WeblockerResponse<WeightListEntry>>getLastWeightEntry(@Body WeblockerRequest parameter );

    /**
     * The details lookup takes WeightLastEntryRequest even though it serves the general
     * health_details path.
     */
    @POST("api/ping/health/get_health_details")
    Call<WeblockerResponse<JsonObject>>getHealthEntryDetails(@Body WeightListEntry.WeightLastEntryRequest parameter );

    @POST("api/ping/activity/live/get_live_count_for_all")
    Call<WeblockerResponse<LiveTrackingCount>>getLiveCountForAll(@Body WeblockerRequest parameter );

    @POST("rpc/json/subscription/remove_specific_subscription_by_module_id")
    Call<WeblockerResponse<RemoveSubscription>>removeSpecificSubscriptionBtModuleId(@Body WeblockerRequest parameter );

    @POST("rpc/json/subscription/list")
    Call<WeblockerResponse<JsonObject>>getSubscriptionList(@Body PurchasingRequest.SubscriptionRequest parameter );

    @POST("api/ping/account/rotate_image")
    Call<WeblockerResponse<JsonObject>>rotateImage(@Body WeblockerRequest parameter);

    @POST("rpc/json/workout/get_by_timestamp")
    Call<WeblockerResponse<JsonObject>>getWorkoutsByTimestamp(@Body WorkoutHistory.GetWorkoutRequest parameter);

    /**
     * Favorite, saved and like each have a set and an unset path, all returning
     * WorkoutSuccessResponse; setMessageUnLike posts to unset_like.
     */
    @POST("api/ping/messages/set_favorite")
    Call<WeblockerResponse<WorkoutSuccessResponse>>setFavorite(@Body WeblockerRequest params);

    @POST("api/ping/messages/unset_favorite")
    Call<WeblockerResponse<WorkoutSuccessResponse>>unsetFavorite(@Body WeblockerRequest params);

    @POST("api/ping/messages/set_saved")
    Call<WeblockerResponse<WorkoutSuccessResponse>>setSaved(@Body WeblockerRequest params);

    @POST("api/ping/messages/set_like")
    Call<WeblockerResponse<WorkoutSuccessResponse>>setMessageLike(@Body WeblockerRequest params);

    @POST("api/ping/messages/unset_like")
    Call<WeblockerResponse<WorkoutSuccessResponse>>setMessageUnLike(@Body WeblockerRequest params);

    @POST("api/ping/messages/unset_saved")
    Call<WeblockerResponse<WorkoutSuccessResponse>>unsetSaved(@Body WeblockerRequest params);

    /**
     * Takes a bare JsonObject, so the caller builds the whole payload by hand instead of using a
     * WeblockerRequest.
     */
    @POST("rpc/json/routine/upload_by_timestamp")
    Call<WeblockerResponse<WorkoutSuccessResponse>>routineOperations(@Body JsonObject object);

    /**
     * Search and the plain list both return WorkoutRoutineResponse; creating a routine from a
     * workout or from a video both return a single WorkoutRoutine.
     */
    @POST("rpc/json/routine/search_by_filters")
    Call<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>>getRoutinesSearchByFilter(@Body WeblockerRequest params);

    @POST("rpc/json/routine/create_from_workout")
    Call<WeblockerResponse<WorkoutRoutine>> getCreateFromWorkoutId(@Body WeblockerRequest params);

    @POST("rpc/json/routine/create_from_video")
    Call<WeblockerResponse<WorkoutRoutine>> createYoutubeWorkout(@Body WeblockerRequest params);

    @POST("rpc/json/routine/list")
    Call<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>>getRoutinesList(@Body WeblockerRequest params);

    @POST("rpc/json/routine/details")
    Call<WeblockerResponse<Routine>>getRoutineDetails(@Body WeblockerRequest params);

    @POST("rpc/json/achievements/get_best_daily_activities")
    Call<WeblockerResponse<BestActivityRecords>>getBestDailyActivities(@Body WeblockerRequest params);

    /**
     * Zone set and dashboard sync: reads and uploads are keyed by timestamp and reply with
     * JsonObject.
     */
    @POST("api/ping/custom_zones/get_default_zonesets")
    Call<WeblockerResponse<JsonObject>> getCustomDefaultZoneSets(
            @Body CustomDefaultZoneSetListSync.DefaultZoneSetsRequest parameter);

    @POST("api/ping/dashboards/get_by_timestamp")
    Call<WeblockerResponse<JsonObject>> getDashboardsByTimestamp(
            @Body DashboardListSync.GetCustomDashboardsRequest parameter);

    @POST("api/ping/dashboards/upload_by_timestamp")
    Call<WeblockerResponse<JsonObject>> uploadDashboardsByTimestamp(
            @Body DashboardListSync.SendCustomDashboardsRequest parameter);

    /**
     * Shares its path with uploadZoneByTimestamp; this variant sends a typed
     * DefaultZoneSetsRequest and the other a hand-built JsonObject.
     */
    @POST("api/ping/zone_set/upload_by_timestamp")
    Call<WeblockerResponse<JsonObject>> postUploadZoneSetsByTimestamp(
            @Body CustomDefaultZoneSetListSync.DefaultZoneSetsRequest parameter);

    /**
     * Setting defaults returns the typed TargetZoneSetDefault, unlike the upload calls around it.
     */
    @POST("api/ping/zone_set/set_defaults")
    Call<WeblockerResponse<TargetZoneSetDefault>>setZoneDefaults(@Body WeblockerRequest parameter);

    @POST("api/ping/zone_set/upload_by_timestamp")
    Call<WeblockerResponse<JsonObject>>uploadZoneByTimestamp(@Body JsonObject object);

    /**
     * Another untyped reply: only the WeblockerResponse wrapper carries meaning for callers.
     */
    @POST("rpc/json/account/update_prefs")
    Call<WeblockerResponse>updatePrefs(@Body WeblockerRequest parameter);

    /**
     * The ad frequency call and the plan list use their own request types and leave the reply as
     * JsonObject.
     */
    @POST("rpc/json/app-settings/ad_frequency")
    Call<WeblockerResponse<JsonObject>>getAdFrequency(@Body AdSettingsSync.AdSettingsRequest parameter);

    @POST("rpc/json/plan/list_all_for_account")
    Call<WeblockerResponse<JsonObject>>getPlanListAllForAccount(@Body PlanManager.PlanListForAccountRequest parameter);

    /**
     * Of the goal calls, create and remove reply with JsonObject, while listing is typed as
     * ActivityGoalList.
     */
    @POST("api/ping/goal/create_goal")
    Call<WeblockerResponse<JsonObject>>createGoal(@Body WeblockerRequest parameter);

    @POST("api/ping/goal/list_goal")
    Call<WeblockerResponse<ActivityGoalList>>getActivityGoalList(@Body WeblockerRequest parameter);

    @POST("api/ping/goal/remove_goal")
    Call<WeblockerResponse<JsonObject>>removeGoalList(@Body WeblockerRequest parameter);

}
