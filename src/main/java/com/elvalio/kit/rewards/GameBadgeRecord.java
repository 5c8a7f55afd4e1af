package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Class that represents a badge that was earned on a specific date.  It has reference to the
 * badge definition which holds the name, description, and graphic icon name of the badge.
 */
public class GameBadgeRecord {

    private static final String kGameBadgeRecord_BadgeDefinitionKey = "badgeDefinition";
    private static final String kGameBadgeRecord_EventDateKey = "eventDate";
    private static final String kGameBadgeRecord_LastTransactionDateKey = "lastTransactionDate";
    private static final String kGameBadgeRecord_ServerIdKey = "serverId";
    private static final String kGameBadgeRecord_ClientIdKey = "clientId";
    private static final String kGameBadgeRecord_EvaluationPointsKey = "evaluationPoints";


    /**
     * Has no default. toJson and recordWithBadgeRecord dereference it, so it must be set before
     * either is called.
     */
    public GameBadgeDefinition badgeDefinition;


    /** The date of the event that created the badge. */
    public Date eventDate = new Date();

    /** The date of the last transaction of the badge record; defaults to the distant future. */
    public Date lastTransactionDate = DateUtil.distantFuture();

    /** The server-assigned id of the record. */
    public String serverId;


    /** The client id of the record, set upon creation of a GameBadgeRecord. */
    public         String clientId = "cid" + System.currentTimeMillis();


    /** The evaluation value of the badge. */
    public int badgePointsValue;

    /** Constructor */
    public GameBadgeRecord() {

    }

    /** Creates a copy of the given badge record. */
    public static GameBadgeRecord recordWithBadgeRecord(GameBadgeRecord sourceBadgeRecord){

        // The new record's generated clientId and default dates are all replaced below, so the
        // copy keeps the source's identity.
        GameBadgeRecord copyBadgeRecord = new GameBadgeRecord();

        // Copy BadgeDefinition object
        copyBadgeRecord.badgeDefinition = GameBadgeDefinition.definitionWithBadgeDefinition(sourceBadgeRecord.badgeDefinition);

        // Copy Date objects
        copyBadgeRecord.eventDate = new Date(sourceBadgeRecord.eventDate.getTime());
        // New Date instances mean changing a copy's date leaves the source unchanged.
        copyBadgeRecord.lastTransactionDate = new Date(sourceBadgeRecord.lastTransactionDate.getTime());

        // Copy strings
        copyBadgeRecord.serverId = sourceBadgeRecord.serverId;
        // The copy shares the source's client id, so both stand for the same record.
        copyBadgeRecord.clientId = sourceBadgeRecord.clientId;

        // Assign values
        copyBadgeRecord.badgePointsValue = sourceBadgeRecord.badgePointsValue;

        return copyBadgeRecord;
    }

    public JSONObject toJson() {

        JSONObject jsonBadgeRecord = new JSONObject();
        JSONUtils.put(jsonBadgeRecord, kGameBadgeRecord_BadgeDefinitionKey, badgeDefinition.toJson());
        // Dates are stored as epoch milliseconds; for example, 1000 means one second after the
        // epoch. fromJson rebuilds Date objects from these numbers.
        JSONUtils.put(jsonBadgeRecord, kGameBadgeRecord_EventDateKey, eventDate.getTime());
        JSONUtils.put(jsonBadgeRecord, kGameBadgeRecord_LastTransactionDateKey, lastTransactionDate.getTime());
        JSONUtils.put(jsonBadgeRecord, kGameBadgeRecord_ServerIdKey, serverId);
        JSONUtils.put(jsonBadgeRecord, kGameBadgeRecord_ClientIdKey, clientId);
        JSONUtils.put(jsonBadgeRecord, kGameBadgeRecord_EvaluationPointsKey, badgePointsValue);
        return jsonBadgeRecord;
    }

    public void fromJson(JSONObject jsonObject){

        // Each read builds a fresh definition, so records read from JSON never share one.
        badgeDefinition = new GameBadgeDefinition();
        badgeDefinition.fromJson(JSONUtils.getJSONObject(jsonObject, kGameBadgeRecord_BadgeDefinitionKey));
        // The defaults (now and the distant future) are replaced by the stored values, not kept.
        eventDate = new Date(JSONUtils.getLong(jsonObject, kGameBadgeRecord_EventDateKey));
        lastTransactionDate = new Date(JSONUtils.getLong(jsonObject, kGameBadgeRecord_LastTransactionDateKey));
        serverId = JSONUtils.getString(jsonObject, kGameBadgeRecord_ServerIdKey);
        clientId = JSONUtils.getString(jsonObject, kGameBadgeRecord_ClientIdKey);
        // The stored key "evaluationPoints" maps to badgePointsValue.
        badgePointsValue = JSONUtils.getInt(jsonObject, kGameBadgeRecord_EvaluationPointsKey);

    }

}
