/*
 * Keeps one file-backed store of game progress: experience and badge definitions, the records
 * earned against them, an experience point total, a pending-reward flag and two sync dates.
 * getInstance(Context) must run first; it loads the saved archive or starts an empty one, and the
 * static helpers later reach the same object through getInstance(), which throws otherwise. Public
 * methods take gameManagerLock and call an underscore-prefixed private method, which reads or
 * changes the archive and, when it changes it, writes the whole archive back through FileUtil.
 * Recording calls go to an app-supplied AppGameManager when one is set; otherwise, and always for
 * the "directly" variants, they look up the definition by path, append a record, add points and
 * save.
 */
package com.elvalio.kit.rewards;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance per process, held in the static instance field; instance methods and the static
 * helpers all act on that object's archive.
 */
public class GameManager {
    private static final String TAG = "GameManager";

    private static final String kGameManagerPlayerDidEarnExperiencePoints = "playerDidEarnExperiencePoints";
    private static final String kGameManagerPlayerDidAcknowledgeNewExperiencePoints = "playerDidAcknowledgeNewExperiencePoints";
    private static final String kGameManagerPlayerDidEarnBadge = "playerDidEarnBadge";

    /**
     * Null until getInstance(Context) or setAppGameManager runs; loadFromArchive also assigns it
     * while it builds the template instance.
     */
    private static GameManager instance = null;

    /**
     * The single file name every save and load uses, reported through
     * GameManagerArchive.getArchiveFileName.
     */
    private static final String archiveFileName = "itmp_gameManagerArchive.json";
    /**
     * Gson type token for GameManagerArchive, reported through getType so the JSON can be read
     * back into that class.
     */
    private static final Type archiveType = new TypeToken<GameManagerArchive>() {}.getType();

    /**
     * Shared by all code in the class: each constructor call overwrites it, and _saveArchive
     * passes it to every write.
     */
    private static Context context;

    /**
     * When non-null, the plain record methods forward to this delegate and leave the archive
     * untouched; the "directly" methods never consult it.
     */
    private AppGameManager appGameManager;

    // The archive holds the state of the game manager that is persisted. It must implement
    // GsonArchiveObject so that it can be written to and read from file.

    private Lock gameManagerLock;
    /**
     * Assigned only by the constructor and by loadFromArchive; every other change mutates this
     * object in place.
     */
    private GameManagerArchive archive;

    /**
     * Builds a fresh instance first so its empty archive can be handed to FileUtil as the
     * GsonArchiveObject to read. On success the loaded archive replaces the empty one.
     */
    private static GameManager loadFromArchive(Context context) {
        instance = new GameManager(context);

        GameManagerArchive ret = (GameManagerArchive) FileUtil.unarchiveObjectFromFile(context, instance.archive);
        // With no archive read, null goes back to getInstance(Context), which then builds a second
        // empty instance.
        if (ret == null) {
            return null;
        }

        instance.archive  = ret;
        return instance;
    }

    /**
     * Writes the entire archive, not only the field that changed, so each mutator calls it after
     * its change; every caller in this class holds gameManagerLock at that point.
     */
    private void _saveArchive()	{
        FileUtil.archiveObjectToFile(context, this.archive);
    }

    /**
     * Everything that survives a restart. Gson writes and reads these fields, and GameManager
     * changes them while holding gameManagerLock.
     */
    class GameManagerArchive implements FileUtil.GsonArchiveObject {
        GameLevelDefinition.GameLevelId   level;
        float  pctCompleted;
        int  gameEventPointsTotal;
        int  gameExperiencePointsTotal;
        /**
         * Set to true by every recorded experience and cleared by
         * userAcknowledgedPendingExperiencePoints.
         */
        boolean hasPendingReward;
        ArrayList<GameExperienceDefinition> gameExperienceDefinitions;
        ArrayList<GameBadgeDefinition> gameBadgeDefinitions;
        ArrayList<GameEventDefinition> gameEventHistory;
        /**
         * Appended in recording order, so the lookups by client id, server id or definition, which
         * keep the last match, return the most recently added record.
         */
        ArrayList<GameExperienceRecord> gameExperienceHistory;
        ArrayList<GameExperienceRecord> gameExperiencePointsHistory;
        /**
         * Same ordering rule as gameExperienceHistory: badge lookups return the latest matching
         * entry.
         */
        ArrayList<GameBadgeRecord> badgesEarned;
        /**
         * Both sync dates stay null until their setter runs; the getters return null before then.
         */
        Date experiencesLastSyncDate;
        Date badgesLastSyncDate;

        /**
         * Lists start empty so the lookups and loops work on a fresh archive without null checks.
         */
        public GameManagerArchive() {
            gameExperienceDefinitions = new ArrayList<GameExperienceDefinition>();
            gameBadgeDefinitions = new ArrayList<GameBadgeDefinition>();
            gameEventHistory = new ArrayList<GameEventDefinition>();
            gameExperienceHistory = new ArrayList<GameExperienceRecord>();
            gameExperiencePointsHistory = new ArrayList<GameExperienceRecord>();
            badgesEarned = new ArrayList<GameBadgeRecord>();

            experiencesLastSyncDate = null;
            badgesLastSyncDate = null;
        }

        /**
         * Both overrides return static values, so every archive instance reports the same Gson
         * type and the same file.
         */
        @Override
        public Type getType()	{
            return archiveType;
        }

        @Override
        public String getArchiveFileName() {
            return archiveFileName;
        }
    }


    /** Public interface through which the app can provide a delegate that records experiences and badges
     * in place of the GameManager.
     */
    public interface AppGameManager {
        /**
         * Receives the path, a count (1 for the overloads that take none), a context string or
         * null, and the date, which is the current time when the caller gives none.
         */
        void recordGameExperience(String path, int howMuch, String context, Date date);
        void recordEarnedBadge(String path, Date date);
        void recordExperienceRecord(GameExperienceRecord record);
        void recordBadgeRecord(GameBadgeRecord record);
        /**
         * GameManager itself calls only the two-argument record forms, passing the caller's
         * original record together with its boolean flag.
         */
        void recordExperienceRecord(GameExperienceRecord record, boolean insertAtFront);
        void recordBadgeRecord(GameBadgeRecord record, boolean insertAtFront);
    }

    /**
     * Initializes the singleton through getInstance(context) if needed. Passing null brings back
     * direct archive handling for the non-"directly" calls.
     */
    public static synchronized void setAppGameManager(Context context, AppGameManager manager) {
        GameManager gameManager = getInstance(context);
        gameManager.appGameManager = manager;
    }

    /**
     * Every static recording helper calls this, so each of them throws RuntimeException until
     * getInstance(Context) has run once.
     */
    public static synchronized GameManager getInstance() {
            if (instance == null) {
                throw new RuntimeException("Game Manager requires context to operate. Please call getInstance(context) first!!!");
            }
        return instance;
    }

    /**
     * Synchronized, so concurrent first calls still create just one instance. It tries the saved
     * archive first and falls back to an empty store.
     */
    public static synchronized GameManager getInstance(Context context) {
            if (instance == null) {
                instance = loadFromArchive(context);
                if (instance == null) {
                    instance = new GameManager(context);
                }
            }
        return instance;
    }

    /**
     * The application context keeps the singleton from holding a shorter-lived Context. The lock
     * must be reentrant because _recordEarnedBadge calls the locking getGameBadgeDefinitionByPath
     * while its caller already holds the lock.
     */
    private GameManager(Context context) {
        GameManager.context = context.getApplicationContext();
        this.archive  = new GameManagerArchive();
        gameManagerLock = new ReentrantLock();
    }

    /**
     * Same pattern as the other public accessors: lock, call the underscore version, unlock.
     * Underscore methods assume the lock is already held.
     */
    public Date getExperiencesLastSyncDate() {
        gameManagerLock.lock();
        Date retval = this._getExperiencesLastSyncDate();
        gameManagerLock.unlock();
        return retval;
    }

    private Date _getExperiencesLastSyncDate() {
        return archive.experiencesLastSyncDate;
    }

    /**
     * Saves immediately. Passing null puts the date back to its unset state.
     */
    public void setExperiencesLastSyncDate(Date date) {
        gameManagerLock.lock();
        _setExperiencesLastSyncDate(date);
        gameManagerLock.unlock();
    }

    private void _setExperiencesLastSyncDate(Date date) {
        archive.experiencesLastSyncDate = date;
        _saveArchive();
    }

    public Date getBadgesLastSyncDate() {
        gameManagerLock.lock();
        Date retval = _getBadgesLastSyncDate();
        gameManagerLock.unlock();
        return retval;
    }

    private Date _getBadgesLastSyncDate() {
        return archive.badgesLastSyncDate;
    }

    /**
     * Saves immediately, just like setExperiencesLastSyncDate.
     */
    public void setBadgesLastSyncDate(Date date) {
        gameManagerLock.lock();
        _setBadgesLastSyncDate(date);
        gameManagerLock.unlock();
    }

    private void _setBadgesLastSyncDate(Date date) {
        archive.badgesLastSyncDate = date;
        _saveArchive();
    }


    //===============================================================================
    //                       Public Interface
    //===============================================================================

    /**
     * Resets the point totals of the game data.
     */
    public void resetGameData() {
        gameManagerLock.lock();
        _resetGameData();
        gameManagerLock.unlock();
    }

    /**
     * Zeroes only the two totals. Histories, definitions and the pending flag remain, so
     * getExperiencePointsBalanceForPath, which sums history, still returns the old per-path sums
     * after a reset.
     */
    private void _resetGameData() {
        archive.gameEventPointsTotal = 0;
        archive.gameExperiencePointsTotal = 0;
        _saveArchive();
    }

    // Adding experience/badge definitions

    public void addGameExperienceDefinition(GameExperienceDefinition definition) {
        // Copies the definition field by field, so later changes to the caller's object do not
        // reach the stored one.
        gameManagerLock.lock();
        _addGameExperienceDefinition(new GameExperienceDefinition(definition.getName(),
                definition.getDescription(), definition.experiencePointsValue, definition.getIconName(),
                definition.getPath()));
        gameManagerLock.unlock();
    }

    /**
     * No duplicate check: adding two definitions with the same path keeps both, and lookups return
     * the first one added.
     */
    private void _addGameExperienceDefinition(GameExperienceDefinition definition) {
        archive.gameExperienceDefinitions.add(definition);
        _saveArchive();
    }

    // Retrieving
    public GameExperienceDefinition getGameExperienceDefinitionByPath(String path) {
        gameManagerLock.lock();
        GameExperienceDefinition retval = _getGameExperienceDefinitionByPath(path);
        gameManagerLock.unlock();
        return retval;
    }

    /**
     * Linear scan that stops at the first path match. Stored definitions with a null path are
     * skipped, and a null argument never matches because equals(null) is false.
     */
    private GameExperienceDefinition _getGameExperienceDefinitionByPath(String path) {
        GameExperienceDefinition dummyDef  = null;
        for (int i = 0; i < archive.gameExperienceDefinitions.size(); i++) {
            GameExperienceDefinition def = archive.gameExperienceDefinitions.get(i);
            if (def.getPath() != null && def.getPath().equals(path)) {
                dummyDef = def;
                break;
            }
        }

        // An unknown path yields null, which makes recordGameExperience record nothing.
        if (dummyDef == null) {
            return null;
        }

        // Return a clone
        return new GameExperienceDefinition(dummyDef.getName(), dummyDef.getDescription(),
                dummyDef.experiencePointsValue, dummyDef.getIconName(), dummyDef.getPath());
    }

    public void addGameBadgeDefinition(GameBadgeDefinition gameDefinition) {
        gameManagerLock.lock();
        // Stores a copy made by definitionWithBadgeDefinition rather than the caller's object.
        _addGameBadgeDefinition(GameBadgeDefinition.definitionWithBadgeDefinition(gameDefinition));
        gameManagerLock.unlock();
    }

    private void _addGameBadgeDefinition(GameBadgeDefinition gameDefinition) {
        archive.gameBadgeDefinitions.add(gameDefinition);
        _saveArchive();
    }

    public GameBadgeDefinition getGameBadgeDefinitionByPath(String path) {
        gameManagerLock.lock();
        GameBadgeDefinition retval = _getGameBadgeDefinitionByPath(path);
        gameManagerLock.unlock();
        return retval;
    }

    /**
     * Same first-match rule as the experience lookup; the result is a copy, so changing it leaves
     * the stored definition alone.
     */
    private GameBadgeDefinition _getGameBadgeDefinitionByPath(String path) {
        GameBadgeDefinition dummyDef  = null;
        for (int i = 0; i < archive.gameBadgeDefinitions.size(); i++) {
            GameBadgeDefinition def = archive.gameBadgeDefinitions.get(i);
            if (def.getPath() != null && def.getPath().equals(path)) {
                dummyDef = def;
                break;
            }
        }
        return (dummyDef != null) ? GameBadgeDefinition.definitionWithBadgeDefinition(dummyDef) : null;
    }

    /**
     * Reads the total without taking the lock. For example, records of 2 occurrences at 5 points
     * and 1 at 10 give 20, until resetGameData zeroes it.
     */
    public int getExperiencePointsBalance(){
        return this.archive.gameExperiencePointsTotal;
    };

    /**
     * Sums getPoints over a snapshot taken under the lock by getExperienceHistory, counting only
     * records whose definition path equals path. If no record matches, including when path is
     * null, the result is 0.
     */
    public int getExperiencePointsBalanceForPath(String path)  {
        int total_exp = 0;
        ArrayList<GameExperienceRecord> exps = this.getExperienceHistory();
        Iterator<GameExperienceRecord> it = exps.iterator();
        while(it.hasNext()){
            GameExperienceRecord   exp  = it.next();
            String p = exp.experienceDefinition.getPath();

            if(p != null && p.equals(path)){
                total_exp +=  exp.getPoints();
            }
        }
        return total_exp;
    };

    /**
     * Each record is copied while the lock is held, so later changes to the returned list or its
     * records do not touch the archive.
     */
    public ArrayList<GameExperienceRecord> getExperienceHistory() {
        ArrayList<GameExperienceRecord> clonedList = new ArrayList<GameExperienceRecord>();
        gameManagerLock.lock();
        for (int i = 0; i < archive.gameExperienceHistory.size(); i++) {
            clonedList.add(GameExperienceRecord.recordWithExperienceRecord(archive.gameExperienceHistory.get(i)));
        }
        gameManagerLock.unlock();
        return clonedList;
    };

    public GameLevelDefinition getCurrentGameLevel(){
        return null;
    };

    /**
     * Returns a copy of the list of experience definitions.
     */
    public ArrayList<GameExperienceDefinition> getExperienceDefinitions() {
        ArrayList<GameExperienceDefinition> clonedList = new ArrayList<GameExperienceDefinition>();

        gameManagerLock.lock();
        // The list is new, but its elements are the stored definitions themselves, unlike
        // getGameExperienceDefinitionByPath, which returns a copy.
        clonedList.addAll(archive.gameExperienceDefinitions);
        gameManagerLock.unlock();

        return clonedList;

    };

    /**
     * Returns the last completed experience matching the def passed in. The GameExperienceRecord returned will be
     * cloned for use so that our archived records are preserved.
     *
     */
    public GameExperienceRecord getCompletedExperienceWithDefinition(GameExperienceDefinition def) {
        gameManagerLock.lock();
        GameExperienceRecord retval = _getCompletedExperienceWithDefinition(def);
        gameManagerLock.unlock();
        return retval;
    }
    
    /**
     * Compares expDefinitionPath directly and keeps overwriting the result, so the last matching
     * record wins. def is dereferenced for every stored record whose path is non-null.
     */
    private GameExperienceRecord _getCompletedExperienceWithDefinition(GameExperienceDefinition def) {
    	
        GameExperienceRecord dummyDef = null;
        for (int i = 0; i < archive.gameExperienceHistory.size(); i++) {
            GameExperienceRecord exprec = archive.gameExperienceHistory.get(i);
            
            if (exprec.experienceDefinition.expDefinitionPath != null && exprec.experienceDefinition.expDefinitionPath.equals(def.expDefinitionPath)) {
                dummyDef = GameExperienceRecord.recordWithExperienceRecord(exprec);
            }
        }
        return dummyDef;
    }

    public GameExperienceRecord getCompletedExperienceWithClientId(String clientId) {
        gameManagerLock.lock();
        GameExperienceRecord retval = _getCompleteExperienceWithClientId(clientId);
        gameManagerLock.unlock();
        return retval;
    }

    /**
     * Last match wins. Records with a null clientId are skipped, and a null argument never
     * matches.
     */
    private GameExperienceRecord _getCompleteExperienceWithClientId(String clientId) {
        GameExperienceRecord dummyDef = null;
        for (int i = 0; i < archive.gameExperienceHistory.size(); i++) {
            GameExperienceRecord exprec = archive.gameExperienceHistory.get(i);
            if (exprec.clientId != null && exprec.clientId.equals(clientId)) {
                dummyDef = GameExperienceRecord.recordWithExperienceRecord(exprec);
            }
        }
        return dummyDef;
    }

    public GameExperienceRecord getCompletedExperienceWithServerId(String serverId) {
        gameManagerLock.lock();
        GameExperienceRecord retval = _getCompleteExperienceWithServerId(serverId);
        gameManagerLock.unlock();
        return retval;
    }

    /**
     * Same last-match and null rules as the client-id lookup, applied to serverId.
     */
    private GameExperienceRecord _getCompleteExperienceWithServerId(String serverId) {
        GameExperienceRecord dummyDef = null;
        for (int i = 0; i < archive.gameExperienceHistory.size(); i++) {
            GameExperienceRecord exprec = archive.gameExperienceHistory.get(i);

            if (exprec.serverId != null && exprec.serverId.equals(serverId)) {
                dummyDef = GameExperienceRecord.recordWithExperienceRecord(exprec);
            }
        }
        return dummyDef;
    }

    /**
     * Returns an ArrayList of BadgeRecords that were earned. The records will be cloned so that they are not
     * accidentally modified.
     */
    public ArrayList<GameBadgeRecord> getEarnedBadges() {
        gameManagerLock.lock();
        ArrayList<GameBadgeRecord> retval = _getEarnedBadges();
        gameManagerLock.unlock();
        return retval;
    }

    /**
     * Every record is copied, so the returned list can be changed freely.
     */
    private ArrayList<GameBadgeRecord> _getEarnedBadges() {
        ArrayList<GameBadgeRecord> clonedList = new ArrayList<GameBadgeRecord>();
        for (int i = 0; i < archive.badgesEarned.size(); i++) {
            clonedList.add(GameBadgeRecord.recordWithBadgeRecord(archive.badgesEarned.get(i)));
        }
        return clonedList;
    };

    /**
     * Returns the last earned badge matching the passed in client id. The GameBadgeRecord will be cloned
     * so that our records are not modified.
     *
     */
    public GameBadgeRecord getEarnedBadgeWithClientId(String clientId) {
        gameManagerLock.lock();
        GameBadgeRecord retval = _getEarnedBadgeWithClientId(clientId);
        gameManagerLock.unlock();
        return retval;
    };

    /**
     * Keeps the last badge whose clientId equals the argument and returns a copy of it.
     */
    private GameBadgeRecord _getEarnedBadgeWithClientId(String clientId) {
        GameBadgeRecord dummyDef = null;
        for (int i = 0; i < archive.badgesEarned.size(); i++) {
            GameBadgeRecord badgeRecord = archive.badgesEarned.get(i);
            if (badgeRecord.clientId != null && badgeRecord.clientId.equals(clientId)) {
                dummyDef = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
            }
        }
        return dummyDef;
    };

    public GameBadgeRecord getEarnedBadgeWithServerId(String serverId) {
        gameManagerLock.lock();
        GameBadgeRecord retval = _getEarnedBadgeWithServerId(serverId);
        gameManagerLock.unlock();
        return retval;
    };

    /**
     * Keeps the last badge whose serverId equals the argument; a null argument never matches.
     */
    private GameBadgeRecord _getEarnedBadgeWithServerId(String serverId) {
        GameBadgeRecord dummyDef = null;
        for (int i = 0; i < archive.badgesEarned.size(); i++) {
            GameBadgeRecord badgeRecord = archive.badgesEarned.get(i);
            if (badgeRecord.serverId != null && badgeRecord.serverId.equals(serverId)) {
                dummyDef = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
            }
        }
        return dummyDef;
    };

    public GameBadgeRecord getEarnedBadgeWithDefinition(GameBadgeDefinition def) {
        gameManagerLock.lock();
        GameBadgeRecord retval = _getEarnedBadgeWithDefinition(def);
        gameManagerLock.unlock();
        return retval;
    };

    /**
     * Matches on the path of each record's badgeDefinition; the last match is returned as a copy.
     */
    private GameBadgeRecord _getEarnedBadgeWithDefinition(GameBadgeDefinition def) {
        GameBadgeRecord dummyDef = null;
        for (int i = 0; i < archive.badgesEarned.size(); i++) {
            GameBadgeRecord badgeRecord = archive.badgesEarned.get(i);
            String path = badgeRecord.badgeDefinition.getPath();
            if (path != null && path.equals(def.getPath())) {
                dummyDef = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);
            }
        }
        return dummyDef;
    };

    public ArrayList<GameBadgeDefinition> getBadgeDefinitions() {
        gameManagerLock.lock();
        // Shallow copy: the list is new, but its elements are the stored badge definitions.
        ArrayList<GameBadgeDefinition> retval = new ArrayList<GameBadgeDefinition>(archive.gameBadgeDefinitions);
        gameManagerLock.unlock();
        return retval;
    };

    /**
     * Reads the flag without the lock. It is true from the first experience recorded after the
     * last acknowledgement.
     */
    public boolean hasPendingExperiencePoints() {
        return this.archive.hasPendingReward;
    };

    public void recordGameEvent(String whichGameEvent){
    };

    /**
     * Records one occurrence at the current time with no context, through the delegate when one is
     * set and otherwise into the archive.
     */
    public static void recordGameExperience(String path) {
        GameManager gameManager = getInstance();
        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordGameExperience(path, 1, null, new Date());
        } else {
            gameManager.recordGameExperience(path, 1, null, new Date());
        }
    }

    /**
     * Bypasses appGameManager, so the record always goes into this archive.
     */
    public static void directlyRecordGameExperience(String path) {
        GameManager gameManager = getInstance();
        gameManager.recordGameExperience(path, 1, null, new Date());
    }

    public static void recordGameExperience(String path, Date date) {
        GameManager gameManager = getInstance();
        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordGameExperience(path, 1, null, date);
        } else {
            gameManager.recordGameExperience(path, 1, null, date);
        }
    }

    public static void directlyRecordGameExperience(String path, Date date) {
        GameManager gameManager = getInstance();
        gameManager.recordGameExperience(path, 1, null, date);
    }

    /**
     * uniqueContext is stored on the record, or handed to the delegate, unchanged.
     */
    public static void recordGameExperience(String path, String uniqueContext) {
        GameManager gameManager = getInstance();
        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordGameExperience(path, 1, uniqueContext, new Date());
        } else {
            gameManager.recordGameExperience(path, 1, uniqueContext, new Date());
        }
    }

    public static void directlyRecordGameExperience(String path, String uniqueContext) {
        GameManager gameManager = getInstance();
        gameManager.recordGameExperience(path, 1, uniqueContext, new Date());
    }

    /**
     * howMuch becomes the record's occurrences, which multiplies the points added. For example,
     * howMuch 4 on a 5-point definition adds 20.
     */
    public static void recordGameExperience(String path, int howMuch) {
        GameManager gameManager = getInstance();
        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordGameExperience(path, howMuch, null, new Date());
        } else {
            gameManager.recordGameExperience(path, howMuch, null, new Date());
        }
    }

    public static void directlyRecordGameExperience(String path, int howMuch) {
        GameManager gameManager = getInstance();
        gameManager.recordGameExperience(path, howMuch, null, new Date());
    }

    public static void recordGameExperience(String path, int howMuch, Date date) {
        GameManager gameManager = getInstance();
        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordGameExperience(path, howMuch, null, date);
        } else {
            gameManager.recordGameExperience(path, howMuch, null, date);
        }
    }

    public static void directlyRecordGameExperience(String path, int howMuch, Date date) {
        GameManager gameManager = getInstance();
        gameManager.recordGameExperience(path, howMuch, null, date);
    }

    /**
     * The definition lookup takes and releases the lock by itself before the lock below. An
     * unknown path records nothing, saves nothing and raises no error. The record holds a copy of
     * the definition.
     */
    private void recordGameExperience(String path, int howMuch, String uniqueContext, Date recordedDate) {
        // Retrieve the experience definition using the identifier needed, then give it to the record methods
        DebugLog.i(TAG, "recordGameExperience(): " + path);
        GameExperienceDefinition definition = this.getGameExperienceDefinitionByPath(path);
        if(definition != null) {
            GameExperienceRecord record = new GameExperienceRecord();
            record.experienceDefinition = definition;
            record.eventDate  = recordedDate;
            record.occurrences = howMuch;
            record.uniqueContext = uniqueContext;

            gameManagerLock.lock();
            _recordGamePointsForExperienceRecord(record);
            gameManagerLock.unlock();
        }
    }

    public void recordExperienceRecord(GameExperienceRecord record) {
        recordExperienceRecord(record, false);
    }

    /**
     * The archive stores a copy, while a delegate receives the caller's original record and the
     * flag.
     */
    public void recordExperienceRecord(GameExperienceRecord record, boolean local) {
        GameExperienceRecord tempRecord = GameExperienceRecord.recordWithExperienceRecord(record);
        if (appGameManager != null) {
            appGameManager.recordExperienceRecord(record, local);
        } else {
            gameManagerLock.lock();
            _recordExperienceRecord(tempRecord);
            gameManagerLock.unlock();
        }
    }

    /**
     * Always stores a copy in this archive, whether or not a delegate is set.
     */
    public void directlyRecordExperienceRecord(GameExperienceRecord record) {
        GameExperienceRecord tempRecord = GameExperienceRecord.recordWithExperienceRecord(record);

        gameManagerLock.lock();
        _recordExperienceRecord(tempRecord);
        gameManagerLock.unlock();
    }

    private void _recordExperienceRecord(GameExperienceRecord record) {
        _recordGamePointsForExperienceRecord(record);
    }

    /**
     * Example: occurrences 3 at value 10 with a total of 50 leaves 80. The save runs last, so one
     * write covers the appended record, the new total and the pending flag.
     */
    private void _recordGamePointsForExperienceRecord(GameExperienceRecord experienceRecord) {
        archive.gameExperienceHistory.add(experienceRecord);

        archive.gameExperiencePointsTotal += experienceRecord.occurrences *
                experienceRecord.experienceDefinition.experiencePointsValue;
        archive.hasPendingReward = true;

        notifyNewExperiencePointsAwarded(archive.gameExperiencePointsTotal);

        //Check for new achievements and or levels
        checkForNewAchievements();
        checkForNewLevel();

        _saveArchive();
    }

    /**
     * Forwards to the delegate when one is set; otherwise it records through
     * directlyRecordEarnedBadge with the current time.
     */
    public static void recordEarnedBadge(String path) {
        GameManager gameManager = getInstance();
        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordEarnedBadge(path, new Date());
        } else {
            directlyRecordEarnedBadge(path);
        }
    }

    /**
     * Takes the lock around _recordEarnedBadge, which expects it to be held.
     */
    public static void directlyRecordEarnedBadge(String path) {
        GameManager gameManager = getInstance();
        gameManager.gameManagerLock.lock();
		gameManager._recordEarnedBadge(path, new Date());
        gameManager.gameManagerLock.unlock();
    }

    public static void recordEarnedBadge(String path, Date date) {
        GameManager gameManager = getInstance();
        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordEarnedBadge(path, date);
        } else {
            directlyRecordEarnedBadge(path, date);
        }
    }

    public static void directlyRecordEarnedBadge(String path, Date date) {
        GameManager gameManager = getInstance();
        gameManager.gameManagerLock.lock();
        gameManager._recordEarnedBadge(path, date);
        gameManager.gameManagerLock.unlock();
    }

    /**
     * Runs with the lock held and calls the public, locking definition lookup; this works only
     * because the lock is reentrant. An unknown path records nothing. The archive is saved before
     * notification.
     */
    private void _recordEarnedBadge(String path, Date recordedDate) {
        DebugLog.i(TAG, "_recordEarnedBadge(): " + path);
        // Retrieve the badge definition using the identifier needed
        GameBadgeDefinition definition = this.getGameBadgeDefinitionByPath(path);
        if (definition != null) {
            GameBadgeRecord record = new GameBadgeRecord();
            record.badgeDefinition = definition;
            record.eventDate = recordedDate;

            // Store locally
            archive.badgesEarned.add(record);
            _saveArchive();

            notifyNewBadgeAwarded(definition);
        }
    }

    public static void recordBadgeRecord(GameBadgeRecord badgeRecord) {
        recordBadgeRecord(badgeRecord, false);
    }

    /**
     * The archive keeps a copy, while a delegate receives the caller's original record and the
     * flag.
     */
    public static void recordBadgeRecord(GameBadgeRecord badgeRecord, boolean local) {
        GameManager gameManager = getInstance();

        GameBadgeRecord tempRecord = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);

        if (gameManager.appGameManager != null) {
            gameManager.appGameManager.recordBadgeRecord(badgeRecord, local);
        } else {
            gameManager.gameManagerLock.lock();
            gameManager._recordBadgeRecord(tempRecord);
            gameManager.gameManagerLock.unlock();
        }
    }

    /**
     * Always stores a copy in this archive, ignoring any delegate.
     */
    public static void directlyRecordBadgeRecord(GameBadgeRecord badgeRecord) {
        GameManager gameManager = getInstance();

        GameBadgeRecord tempRecord = GameBadgeRecord.recordWithBadgeRecord(badgeRecord);

        gameManager.gameManagerLock.lock();
        gameManager._recordBadgeRecord(tempRecord);
        gameManager.gameManagerLock.unlock();
    }

    /**
     * Unlike _recordEarnedBadge, this looks up no definition: the record is stored as given,
     * including whatever badgeDefinition it carries.
     */
    private void _recordBadgeRecord(GameBadgeRecord record) {
        archive.badgesEarned.add(record);
        _saveArchive();
        notifyNewBadgeAwarded(record.badgeDefinition);
    }

    /**
     * Updates the last badge with that clientId in place, setting serverId and
     * lastTransactionDate, and saves only when one is found. Returns whether a match existed; a
     * null clientId always gives false.
     */
    public boolean updateBadgeRecordWithClientId(String clientId, String serverId, Date lastTransactionDate) {
        gameManagerLock.lock();
        GameBadgeRecord record = null;
        for (GameBadgeRecord badgeRecord : archive.badgesEarned) {
            if (badgeRecord.clientId != null && badgeRecord.clientId.equals(clientId)) {
                record = badgeRecord;
            }
        }
        if (record != null) {
            record.serverId = serverId;
            record.lastTransactionDate = lastTransactionDate;
            _saveArchive();
        }
        gameManagerLock.unlock();
        return record != null;
    }

    /**
     * Same rule for experience records: the last clientId match is updated in place and saved, and
     * the return value says whether one was found.
     */
    public boolean updateExperienceRecordWithClientId(String clientId, String serverId, Date lastTransactionDate) {
        gameManagerLock.lock();
        GameExperienceRecord record = null;
        for (GameExperienceRecord exprec : archive.gameExperienceHistory) {
            if (exprec.clientId != null && exprec.clientId.equals(clientId)) {
                record = exprec;
            }
        }
        if (record != null) {
            record.serverId = serverId;
            record.lastTransactionDate = lastTransactionDate;
            _saveArchive();
        }
        gameManagerLock.unlock();
        return record != null;
    }

    public static void userAcknowledgedPendingExperiencePoints() {
        GameManager gameManager = getInstance();
        gameManager._userAcknowledgedPendingExperiencePoints();
    }

    /**
     * The flag change and the save happen under the lock; notification runs after the unlock.
     */
    private void _userAcknowledgedPendingExperiencePoints() {
        gameManagerLock.lock();
        archive.hasPendingReward = false;
        _saveArchive();
        gameManagerLock.unlock();

        notifyNewExperiencePointsAcknowledgement();
    }

    public static void addDelegate(GameManagerDelegate delegate) {
    }

    public static void removeDelegate(GameManagerDelegate delegate) {
    }

    //------------------------------------------------------------------------------
    // Delegate notifications
    //------------------------------------------------------------------------------

    private static void notifyNewExperiencePointsAwarded(int total) {

    };

    private static void notifyNewExperiencePointsAcknowledgement() {
    };

    private static void notifyNewBadgeAwarded(GameBadgeDefinition badgeRecord) {
    };


    private void checkForNewAchievements(){
    };
    private void checkForNewLevel(){
    };

    private void loadGameLevels() {
    }

    public interface GameManagerDelegate {

        public void playerDidEarnNewExperiencePoints();
        public void playerDidAcknowledgeNewExperiencePoints();
        public void playerDidEarnBadge();
    }

    //------------------------------------------------------------------------------
    // Sync server to local
    //------------------------------------------------------------------------------

    public static void syncExperiences() {

    }

    public static void syncExperiencesFromDate(Date fromDate, Date toDate) {
    }

    public static void syncBadges() {

    }

    public static void syncBadgesFromDate(Date fromDate, Date toDate) {
    }

}
