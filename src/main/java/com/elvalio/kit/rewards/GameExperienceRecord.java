package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Class for accumulating "experiences".  These experiences can either be one time, or
 * earned multiple times.
 */
public class GameExperienceRecord {



    // JSON keys for the experience record
    private static final String kGameExperienceRecord_ExperienceDefinitionKey = "experienceDefinition";
    /**
     * These key names are the stored format, including "occurences", "unique_id" and "content".
     * Renaming any of them stops existing JSON from being read back.
     */
    private static final String kGameExperienceRecord_DateCompletedKey = "dateCompleted";
    private static final String kGameExperienceRecord_LastTransactionDateKey = "lastTransactionDate";
    private static final String kGameExperienceRecord_ServerIdKey = "unique_id";
    private static final String kGameExperienceRecord_ClientIdKey = "client_id";
    private static final String kGameExperienceRecord_OccurenceKey = "occurences";
    private static final String kGameExperienceRecord_ContentKey = "content";


    /** A reference to the experienceDefinition object. */
    public GameExperienceDefinition experienceDefinition;


    /** The date and time when the experience was earned. */
    public Date eventDate = new Date();

    /** The date of the last transaction of the record; defaults to the distant future. */
    public Date lastTransactionDate = DateUtil.distantFuture();


    /** The server-assigned id of the record. */
    public String serverId;


    /** The client id of the record, set upon creation of a GameExperienceRecord. */
    public         String clientId = "cid" + System.currentTimeMillis();


    /** This is a counter value that can be used to denote how many times an experience has
     * occurred.  The total number of points earned is a product of the value in the experience */
    public int occurrences = 1;

    /** An optional string that can be used when an experience can occur more than once - in
     * order to differentiate it from prior experiences of the same type - a unique value */
    public String uniqueContext;




    /** Constructor */
    public GameExperienceRecord() {

    }


    /** Creates a copy of the given experience record. */
    public static GameExperienceRecord recordWithExperienceRecord(GameExperienceRecord sourceRecord){

        // The new record already has a fresh "cid"-plus-milliseconds client id. If the source
        // clientId is null, the copy keeps that fresh id instead of taking null.
        GameExperienceRecord copyRecord = new GameExperienceRecord();

        // Copy ExperienceDefinition object
        copyRecord.experienceDefinition = GameExperienceDefinition.definitionWithExperienceDefinition(sourceRecord.experienceDefinition);

        // Copy Date objects
        copyRecord.eventDate = new Date(sourceRecord.eventDate.getTime());
        copyRecord.lastTransactionDate = new Date(sourceRecord.lastTransactionDate.getTime());


        // Copy strings
        if (sourceRecord.serverId != null) copyRecord.serverId = new String(sourceRecord.serverId);
        // If the source serverId is null, the copy's serverId also stays null.
        if (sourceRecord.clientId != null) copyRecord.clientId = new String(sourceRecord.clientId);
        copyRecord.occurrences = sourceRecord.occurrences;
        if (sourceRecord.uniqueContext != null){
            copyRecord.uniqueContext = new String(sourceRecord.uniqueContext);
        }
        return copyRecord;
    }


    public JSONObject toJson() {

        JSONObject jsonExperienceRecord = new JSONObject();
        // experienceDefinition must be non-null here and in getPoints.
        JSONUtils.put(jsonExperienceRecord, kGameExperienceRecord_ExperienceDefinitionKey, experienceDefinition.toJson());
        // eventDate is written under "dateCompleted" as epoch milliseconds.
        JSONUtils.put(jsonExperienceRecord, kGameExperienceRecord_DateCompletedKey, eventDate.getTime());
        JSONUtils.put(jsonExperienceRecord, kGameExperienceRecord_LastTransactionDateKey, lastTransactionDate.getTime());
        JSONUtils.put(jsonExperienceRecord, kGameExperienceRecord_OccurenceKey, occurrences);
        JSONUtils.put(jsonExperienceRecord, kGameExperienceRecord_ServerIdKey, serverId);
        JSONUtils.put(jsonExperienceRecord, kGameExperienceRecord_ClientIdKey, clientId);
        JSONUtils.put(jsonExperienceRecord, kGameExperienceRecord_ContentKey, uniqueContext);
        return jsonExperienceRecord;
    }

    public void fromJson(JSONObject jsonObject){

        experienceDefinition = new GameExperienceDefinition();
        experienceDefinition.fromJson(JSONUtils.getJSONObject(jsonObject, kGameExperienceRecord_ExperienceDefinitionKey));
        eventDate = new Date(JSONUtils.getLong(jsonObject, kGameExperienceRecord_DateCompletedKey));
        lastTransactionDate  = new Date(JSONUtils.getLong(jsonObject, kGameExperienceRecord_LastTransactionDateKey));
        // The stored count replaces the default of 1.
        occurrences  = JSONUtils.getInt(jsonObject, kGameExperienceRecord_OccurenceKey);
        serverId = JSONUtils.getString(jsonObject, kGameExperienceRecord_ServerIdKey);
        clientId = JSONUtils.getString(jsonObject, kGameExperienceRecord_ClientIdKey);
        uniqueContext = JSONUtils.getString(jsonObject, kGameExperienceRecord_ContentKey);
    }



    /**
     * Returns the points associated with this experience
     */
    public int getPoints(){
        // Points are occurrences times the definition's per-experience value; for example, 3 × 50
        // = 150. The int product wraps to negative past Integer.MAX_VALUE.
        int points = occurrences * experienceDefinition.experiencePointsValue;
        return points;
    }

}
