/*
 * Keeps a device-local store of routines and routine phases as JSON files, with one index archive
 * listing the stored ids plus a map of default routines kept whole inside that archive. One shared
 * instance, created and loaded from storage on the first getInstance call, serves every caller.
 * Apart from that first load, which runs under the class monitor, the public methods that touch
 * the archive, the files or the timing mode do so while holding one reentrant lock. Adding a
 * routine or phase records its id in the index and saves the archive before writing the id's own
 * file. Loading reads an id's file and rebuilds a Routine or RoutinePhase from the parsed object,
 * and deleting drops the id and its file, then saves.
 */
package com.elvalio.kit.routines;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class RoutineManager {

    private static final String TAG = "RoutineManager";
    
    // TODO: Maybe move the default routines to a separate routine repository..
	private static final String archiveFileName = "itmp_RoutineManager.json";
    /**
     * Reflection Type of the archive class, built once with a Gson TypeToken and returned by every
     * archive's getType.
     */
    private static final Type archiveType = new TypeToken<RoutineManagerArchive>() {}.getType();
    /**
     * Index saved as a single file. It holds the ids of stored routines and phases, whose contents
     * live in separate files named from those ids by the getFileNameFor helpers, and it holds the
     * default routines in full.
     */
    private class RoutineManagerArchive implements FileUtil.GsonArchiveObject {
        public ArrayList<String> routineIds;
        public ArrayList<String> routinePhaseIds;
        public HashMap<String, Routine> defaultRoutines;
        /**
         * All three collections start non-null and empty, because the manager iterates them
         * directly after a reset or an empty load.
         */
        public RoutineManagerArchive() {
        	routineIds = new ArrayList<String>();
            routinePhaseIds = new ArrayList<String>();
            defaultRoutines = new HashMap<String, Routine>();
        }
        @Override
        public Type getType() {
            return archiveType;
        }
        @Override
        public String getArchiveFileName() {
            return archiveFileName;
        }
    }
    
	/**
	 * Only getInstance assigns this, under the class monitor.
	 */
	private static RoutineManager _instance = null;
    /**
     * Replaced wholesale by loadArchive and _resetArchive, so code must read it through this field
     * each time rather than keep an older reference.
     */
    private RoutineManagerArchive _archive;
    
	/**
	 * Application context, so the singleton does not hold on to whichever Activity or other
	 * context first called getInstance.
	 */
	private Context _context;
    /**
     * Guards _archive, the per-id files and _timingMode. Because it is reentrant, a thread already
     * holding it could call another locking method without deadlock.
     */
    private Lock _routineLock;
    /**
     * Not part of the archive, so a value set through setRoutineTimingMode lasts only for this
     * process; the next construction reads the device configuration again.
     */
    private RoutineTimingMode _timingMode;
    
    /**
     * Creates the instance on the first call only; the context passed on later calls is ignored.
     */
    public static synchronized RoutineManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new RoutineManager(context);
            // Loading happens inside the synchronized method, so no caller of getInstance can
            // receive the instance while it still holds the constructor's empty placeholder
            // archive.
            _instance.loadArchive();
        }
        return _instance;
    }
    
    /**
     * Private, so getInstance is the only way to obtain a manager. The device configuration's
     * auto-loop flag selects AUTOMATIC timing, otherwise MANUAL.
     */
    private RoutineManager(Context context) {
        _context = context.getApplicationContext();
        _archive = new RoutineManagerArchive();

        if (DeviceConfig.getInstance(context).isAutoLoopMode()) {
            _timingMode = RoutineTimingMode.AUTOMATIC;
        } else {
            _timingMode = RoutineTimingMode.MANUAL;
        }
        _routineLock = new ReentrantLock();
    }
    
    /**
     * Logs every phase id, then every routine id, then every default-routine key; the keys come
     * out in HashMap order, not insertion order.
     */
    public void dumpRoutines() {
        _routineLock.lock();
        for (String id : _archive.routinePhaseIds) {
            DebugLog.i(TAG, "Routine phase: " + id);
        }
        for (String id : _archive.routineIds) {
            DebugLog.i(TAG, "Routine: " + id);
        }
        for (Map.Entry<String, Routine> entry : _archive.defaultRoutines.entrySet()) {
            DebugLog.i(TAG, "Default routine: " + entry.getKey());
        }
        _routineLock.unlock();
	}
    
    /**
     * Wipes all stored data: the index file first, then every routine and phase file still listed
     * in memory, then the default routines. Because _resetArchive saves afterwards, the archive
     * file ends up rewritten as an empty index rather than absent.
     */
    public void clear() {
        _routineLock.lock();
        FileUtil.deleteFile(_context, archiveFileName);
        _resetArchive();
        _routineLock.unlock();
    }
    
    /**
     * Caller must hold the lock. The files are deleted before the archive is replaced, since the
     * old ids are the only record of which files exist; saving at the end makes the empty index
     * durable.
     */
    private void _resetArchive() {
        for (String id : _archive.routineIds) {
            FileUtil.deleteFile(_context, getFileNameForRoutineId(id));
        }
        for (String id : _archive.routinePhaseIds) {
            FileUtil.deleteFile(_context, getFileNameForRoutinePhaseId(id));
        }
        _archive = new RoutineManagerArchive();
        _saveArchive();
    }
    
    /**
     * Runs once, from getInstance. The fresh archive passed in supplies the file name and type for
     * the read, and a null result falls back to an empty index, so _archive is not left null.
     */
    private void loadArchive() {
        _archive = (RoutineManagerArchive)
        FileUtil.unarchiveObjectFromFile(_context, new RoutineManagerArchive());
        if (_archive == null) {
            _archive = new RoutineManagerArchive();
        }
    }
    
    /**
     * Writes the whole index, default routines included. Every caller holds the lock, so the saved
     * file matches the in-memory state at that moment.
     */
    private void _saveArchive() {
        FileUtil.archiveObjectToFile(_context, _archive);
    }

    /**
     * Static shortcut through getInstance, so it may create and load the manager. The mode only
     * changes in memory; nothing is saved.
     */
    public static void setRoutineTimingMode(Context context, RoutineTimingMode timingMode) {
    	RoutineManager routineManager = RoutineManager.getInstance(context);
    	routineManager._routineLock.lock();
        routineManager._timingMode = timingMode;
        routineManager._routineLock.unlock();
    }

    /**
     * Reads under the lock, so a concurrent setRoutineTimingMode is seen either wholly before or
     * wholly after.
     */
    public static RoutineTimingMode getRoutineTimingMode(Context context) {
    	RoutineManager routineManager = RoutineManager.getInstance(context);
    	routineManager._routineLock.lock();
        RoutineTimingMode timingMode = routineManager._timingMode;
        routineManager._routineLock.unlock();
        return timingMode;
    }

    /**
     * Null arguments return without locking. The routine replaces any earlier one under the same
     * routineRef, and then the whole archive is saved.
     */
    public void addDefaultRoutine(Routine routine, String routineRef) {
       if (routine == null || routineRef == null) {
            return;
        }
        _routineLock.lock();
        _archive.defaultRoutines.put(routineRef, routine);
        _saveArchive();
        _routineLock.unlock();
    }

    /**
     * Scans the map for a key equal to routineRef, which gives the same result as a direct lookup:
     * null when the key is absent or routineRef is null.
     */
    public Routine getDefaultRoutine(String routineRef) {
        if (routineRef == null) {
            return null;
        }
        Routine routine = null;
        _routineLock.lock();
        for (Map.Entry<String, Routine> entry : _archive.defaultRoutines.entrySet()) {
            if (entry.getKey().equals(routineRef)) {
                routine = entry.getValue();
                break;
            }
        }
        _routineLock.unlock();
        return routine;
    }
    
    /**
     * Counts ids in the index, not files on disk, so an id whose file is missing still counts.
     */
    public int getNumRoutinePhases() {
    	_routineLock.lock();
    	int count = _archive.routinePhaseIds.size();
        _routineLock.unlock();
        return count;
    }
    
    /**
     * Takes the lock around _loadRoutinePhaseById; a null id returns null without locking.
     */
    public RoutinePhase loadRoutinePhaseById(String routinePhaseId) {
        if (routinePhaseId == null) {
            return null;
        }
        _routineLock.lock();
        RoutinePhase routinePhase = _loadRoutinePhaseById(routinePhaseId);
        _routineLock.unlock();
        return routinePhase;
    }
    
    /**
     * Caller must hold the lock. Reads the text of the id's file and parses it. When parsing
     * yields null the result is null; otherwise a new RoutinePhase is filled by fromJson. The
     * index is not consulted, so a file for an unlisted id still loads.
     */
    private RoutinePhase _loadRoutinePhaseById(String routinePhaseId) {
        String fileName = getFileNameForRoutinePhaseId(routinePhaseId);
        JSONObject phaseJson = JSONUtils.getJSONObjectFromString(FileUtil.readFromFile(_context, fileName));
        if (phaseJson == null) {
            return  null;
        }
        RoutinePhase phase = new RoutinePhase();
        phase.fromJson(phaseJson);
        return phase;
    }
    
    /**
     * Removes the matching id from the index, deletes its file and saves. The break right after
     * remove is needed, because continuing a for-each over a list it just modified can throw
     * ConcurrentModificationException. An id absent from the index leaves any file untouched and
     * saves nothing.
     */
    public void deleteRoutinePhaseById(String routinePhaseId) {
        if (routinePhaseId == null) {
            return;
        }
        _routineLock.lock();
        for (String id : _archive.routinePhaseIds) {
            if (id.equals(routinePhaseId)) {
                _archive.routinePhaseIds.remove(id);
                FileUtil.deleteFile(_context, getFileNameForRoutinePhaseId(routinePhaseId));
                _saveArchive();
                break;
            }
        }
        _routineLock.unlock();
    }
    
    /**
     * Loads each indexed phase in index order while holding the lock for the whole pass, so the
     * list reflects one snapshot of the index. A slot is null where the file does not parse, so
     * the result has exactly one entry per id.
     */
    public ArrayList<RoutinePhase> getRoutinePhases() {
        ArrayList<RoutinePhase> routines = new ArrayList<RoutinePhase>();
        _routineLock.lock();
        for (int ii=0, count = _archive.routinePhaseIds.size(); ii < count; ii++) {
            String routineId = _archive.routinePhaseIds.get(ii);
            RoutinePhase routine = _loadRoutinePhaseById(routineId);
            routines.add(routine);
        }
        _routineLock.unlock();
        return routines;
    }
    
    /**
     * Same steps as deleteRoutinePhaseById, but over the routine index and routine files; the
     * break after remove is needed for the same reason.
     */
    public void deleteRoutineById(String routineId) {
        if (routineId == null) {
            return;
        }
        _routineLock.lock();
        for (String id : _archive.routineIds) {
            if (id.equals(routineId)) {
                _archive.routineIds.remove(id);
                FileUtil.deleteFile(_context, getFileNameForRoutineId(routineId));
                _saveArchive();
                break;
            }
        }
        _routineLock.unlock();
    }
    
    /**
     * Takes the lock around _loadRoutineById; a null id returns null without locking.
     */
    public Routine loadRoutineById(String routineId) {
        if (routineId == null) {
            return null;
        }
        _routineLock.lock();
        Routine routine = _loadRoutineById(routineId);
        _routineLock.unlock();
        return routine;
    }
    
    /**
     * Caller must hold the lock. Same steps as _loadRoutinePhaseById, but it reads the routine
     * file name and builds a Routine.
     */
    private Routine _loadRoutineById(String routineId) {
        String fileName = getFileNameForRoutineId(routineId);
        JSONObject phaseJson = JSONUtils.getJSONObjectFromString(FileUtil.readFromFile(_context, fileName));
        if (phaseJson == null) {
            return  null;
        }
        Routine phase = new Routine();
        phase.fromJson(phaseJson);
        return phase;
    }
    
    // Array of Routine objects
    public ArrayList<Routine> getRoutines() {
        // Same shape as getRoutinePhases: one slot per routine id in index order, null where a
        // file does not parse, all read under one hold of the lock.
        ArrayList<Routine> routines = new ArrayList<Routine>();
        _routineLock.lock();
        for (int ii=0, count = _archive.routineIds.size(); ii < count; ii++) {
            String routineId = _archive.routineIds.get(ii);
            Routine routine = _loadRoutineById(routineId);
            routines.add(routine);
        }
        _routineLock.unlock();
        return routines;
    }

    /**
     * getLevelsForRoutinePhase returns the level parts of the stored phase ids for the given base
     * @param baseString base part of the phase ids
     */
    public ArrayList<String> getLevelsForRoutinePhase(String baseString) {
        _routineLock.lock();
        ArrayList<String> levels = new ArrayList<String>();
        for (String fullId : _archive.routinePhaseIds) {
            // Matches any id containing the base followed by an underscore, anywhere in the id,
            // not only at its start. For base "warmUp", the id "warmUp_2" matches and "warmUp"
            // does not.
            if (fullId.contains(String.format("%s_", baseString))) {
                // The level is the second underscore-separated part. "warmUp_2" splits into
                // "warmUp" and "2", so "2" is added; for "a_b_c" only "b" is taken.
                String[] components = fullId.split("_");
                // An id such as "warmUp_" matches but splits into one part, since split drops
                // trailing empty strings, so nothing is added for it.
                if (components != null && components.length > 1) {
                    String level = components[1];
                    if (level != null) {
                        levels.add(level);
                    }
                }
            }
        }
        _routineLock.unlock();
        return levels;
    }

    /**
     * Returns the part before the first underscore when split gives at least two parts.
     * "mainSet_3" and "mainSet_3_x" both give "mainSet", and "_3" gives an empty string. "mainSet"
     * and "mainSet_" give null, because split drops trailing empty strings.
     */
    public static String getBaseStringForFullId(String fullId) {
        String[] components = fullId.split("_");
        if (components != null && components.length >= 2) {
            return components[0];
        }
        return null;
    }

    /**
     * Returns the second part under the same rule: "mainSet_3" gives "3", "a_b_c" gives "b", and
     * ids that split into fewer than two parts give null.
     */
    public static String getLevelStringForFullId(String fullId) {
        String[] components = fullId.split("_");
        if (components != null && components.length >= 2) {
            return components[1];
        }
        return null;
    }

    /**
     * Null arguments return before locking. The id is appended and the archive saved only when the
     * id is not already indexed, so repeated calls never duplicate it. The file is written on
     * every call, so a second call replaces the stored phase.
     */
    public void addRoutinePhaseFromDictionary(JSONObject routinePhase, String routinePhaseId) {
        if (routinePhase == null) {
            return;
        }
        if (routinePhaseId == null) {
            return;
        }

        _routineLock.lock();
        boolean found = false;
        for (String id : _archive.routinePhaseIds) {
            if (id.equals(routinePhaseId)) {
                found = true;
            }
        }
        if (!found) {
            _archive.routinePhaseIds.add(routinePhaseId);
            _saveArchive();
        }
        // Stored as the compact JSON text from toString, which _loadRoutinePhaseById parses back.
        String jsonString = routinePhase.toString();
        FileUtil.writeToFile(_context, getFileNameForRoutinePhaseId(routinePhaseId), jsonString);
        _routineLock.unlock();
    }

    /**
     * A null routine or id is ignored. A new id is appended to the index, which is saved before the
     * routine's JSON text is written to its file.
     */
    public void addRoutineFromDictionary(JSONObject routine, String routineId) {
        if (routine == null) {
            return;
        }
        if (routineId == null) {
            return;
        }
        
        _routineLock.lock();
        
        // contains compares with equals, the same test as the explicit scan in
        // addRoutinePhaseFromDictionary.
        if (!_archive.routineIds.contains(routineId)) {
            _archive.routineIds.add(routineId);
            _saveArchive();
        }
        
        String jsonString = routine.toString();
        // Written even when the id was already indexed, replacing that routine file's earlier
        // content.
        FileUtil.writeToFile(_context, getFileNameForRoutineId(routineId), jsonString);
        _routineLock.unlock();
    }

    /**
     * Strips every '|' and '/' from the id, so a '/' cannot turn the name into a path; "a/b|c"
     * becomes "itmp_routinePhaseabc.json". Ids that differ only in those characters map to one
     * file.
     */
    private static String getFileNameForRoutinePhaseId(String id) {
        return "itmp_routinePhase" + id.replace("|","").replace("/","") + ".json";
    }

    /**
     * Same stripping with the routine prefix: the id "x" gives "itmp_routinex.json".
     */
    private static String getFileNameForRoutineId(String id) {
        return "itmp_routine" + id.replace("|","").replace("/","") + ".json";
    }
    
    /**
     * Seeds five phase documents, parsed from the constant strings below, under fixed ids through
     * addRoutinePhaseFromDictionary, which takes the lock for each one. Running it again adds no
     * duplicate ids but rewrites each file. If getJSONObjectFromString returns null for a string,
     * that id is skipped by the null check. The ids contain no underscore, so the level helpers
     * find no level in them.
     */
    private void loadDefaultRoutines() {

    	DebugLog.i(TAG, "loadDefaultRoutines");
        
        // TODO: JSons are best moved into a separate file
        final String strCoreWorkout = "{\"description\":\"Sample MIM Routine\",\"routine_unique_id\":\"Account_5629499534213120_routineID_4855443348258816\",\"id\":\"4855443348258816\",\"name\":\"Core Workout Pushups and Situps\",\"phaseList\":[{\"name\":\"Warmup\",\"setList\":[{\"name\":\"Stretch 1\",\"description\":\"Stretch your legs\",\"repeats\":1,\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]},{\"name\":\"Stretch 2\",\"description\":\"Stretch your arms\",\"repeats\":1,\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]}],\"triggerList\":[{\"action\":\"visualAlert\",\"content\":\"Workout Started\",\"event\":\"start\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"timeElapsed\",\"threshold\":\"30\"},{\"action\":\"visualAlert\",\"content\":\"10 seconds has elapsed\",\"event\":\"timeElapsed\",\"threshold\":\"10\"},{\"action\":\"showImage\",\"content\":\"http://images/\",\"event\":\"timeElapsed\",\"target\":\"region1\",\"threshold\":\"20\"},{\"action\":\"visualAlert\",\"content\":\"trigger upon 0.03 miles\",\"event\":\"distanceElapsed\",\"threshold\":\"0.03\"}]},{\"name\":\"Main Set\",\"setList\":[{\"name\":\"Push ups\",\"description\":\"Do 10 Push Ups\",\"repeats\":1,\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60},{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]},{\"name\":\"Sit Ups\",\"description\":\"Do 10 Situps\",\"repeats\":1,\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60},{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]}],\"triggerList\":[{\"action\":\"visualAlert\",\"content\":\"Workout Started\",\"event\":\"start\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"timeElapsed\",\"threshold\":\"30\"},{\"threshold\":\"10\",\"action\":\"visualAlert\",\"content\":\"10 seconds has elapsed\",\"event\":\"timeElapsed\"},{\"threshold\":\"20\",\"action\":\"showImage\",\"content\":\"http://images/\",\"event\":\"timeElapsed\",\"target\":\"region1\"},{\"threshold\":\"0.03\",\"action\":\"visualAlert\",\"content\":\"trigger upon 0.03 miles\",\"event\":\"distanceElapsed\"}]},{\"name\":\"Cool Down\",\"setList\":[{\"name\":\"Stretch 1\",\"description\":\"Stretch your legs\",\"repeats\":1,\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]},{\"name\":\"Stretch 2\",\"description\":\"Stretch your arms\",\"repeats\":1,\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]}],\"triggerList\":[{\"action\":\"visualAlert\",\"content\":\"Workout Started\",\"event\":\"start\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"timeElapsed\",\"threshold\":\"30\"},{\"threshold\":\"10\",\"action\":\"visualAlert\",\"content\":\"10 seconds has elapsed\",\"event\":\"timeElapsed\"},{\"threshold\":\"20\",\"action\":\"showImage\",\"content\":\"http://images/\",\"event\":\"timeElapsed\",\"target\":\"region1\"},{\"threshold\":\"0.03\",\"action\":\"visualAlert\",\"content\":\"trigger upon 0.03 miles\",\"event\":\"distanceElapsed\"}]}]}";
        final String strRoutineTest1 = "{\"description\":\"description\",\"routine_unique_id\":\"Account_5629499534213120_routineID_4855443348258816\",\"id\":\"485544334234134\",\"name\":\"TEST SERVER JSON\",\"activityType\":\"Run-Walk\",\"setList\":[{\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60,\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"intervalStartedVoiceAlert\",\"event\":\"start\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"start\"},{\"threshold\":\"50\",\"action\":\"visualAlert\",\"content\":{},\"event\":\"timeElapsed\"},{\"threshold\":\"50\",\"action\":\"showImage\",\"content\":\"http://images/\",\"event\":\"timeElapsed\",\"target\":\"region1\"}]}],\"repeats\":1}]}";
        final String strWarmUp = "{\"description\":\"description\",\"routine_unique_id\":\"Account_5629499534213120_routineID_4855443348258816\",\"id\":\"48554453512334\",\"name\":\"Warm Up Phase\",\"setList\":[{\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"repeats\":1,\"name\":\"Stretch 1\",\"description\":\"Stretch your legs\",\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]},{\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"repeats\":1,\"name\":\"Stretch 2\",\"description\":\"Stretch your arms\",\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]}],\"triggerList\":[{\"action\":\"visualAlert\",\"content\":\"Workout Started\",\"event\":\"start\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"timeElapsed\",\"threshold\":\"30\"},{\"threshold\":\"10\",\"action\":\"visualAlert\",\"content\":\"10 seconds has elapsed\",\"event\":\"timeElapsed\"},{\"threshold\":\"20\",\"action\":\"showImage\",\"content\":\"http://images/\",\"event\":\"timeElapsed\",\"target\":\"region1\"},{\"threshold\":\"0.03\",\"action\":\"visualAlert\",\"content\":\"trigger upon 0.03 miles\",\"event\":\"distanceElapsed\"}]}";
        final String strMainSet = "{\"description\":\"description\",\"routine_unique_id\":\"Account_5629499534213120_routineID_4855443348258816\",\"id\":\"4855443341343123\",\"name\":\"Main Set Phase\",\"setList\":[{\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60},{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"repeats\":1,\"name\":\"Push ups\",\"description\":\"Do 10 Push Ups\",\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]},{\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60},{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"repeats\":1,\"name\":\"Sit Ups\",\"description\":\"Do 10 Situps\",\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]}],\"triggerList\":[{\"action\":\"visualAlert\",\"content\":\"Workout Started\",\"event\":\"start\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"timeElapsed\",\"threshold\":\"30\"},{\"threshold\":\"10\",\"action\":\"visualAlert\",\"content\":\"10 seconds has elapsed\",\"event\":\"timeElapsed\"},{\"threshold\":\"20\",\"action\":\"showImage\",\"content\":\"http://images/\",\"event\":\"timeElapsed\",\"target\":\"region1\"},{\"threshold\":\"0.03\",\"action\":\"visualAlert\",\"content\":\"trigger upon 0.03 miles\",\"event\":\"distanceElapsed\"}]}";
        final String strCoolDown = "{\"description\":\"description\",\"routine_unique_id\":\"Account_5629499534213120_routineID_4855443348258816\",\"id\":\"4855454545234\",\"name\":\"Cool Down Phase\",\"setList\":[{\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"repeats\":1,\"name\":\"Stretch 1\",\"description\":\"Stretch your legs\",\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]},{\"intervalList\":[{\"durationUnits\":\"timeElapsed\",\"duration\":60}],\"repeats\":1,\"name\":\"Stretch 2\",\"description\":\"Stretch your arms\",\"triggerList\":[{\"action\":\"voiceAlert\",\"content\":\"segmentStartedVoiceAlert\",\"event\":\"segmentStarted\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"segmentStarted\"},{\"action\":\"voiceAlert\",\"content\":\"segmentCompleteVoiceAlert\",\"event\":\"segmentComplete\"}]}],\"triggerList\":[{\"action\":\"visualAlert\",\"content\":\"Workout Started\",\"event\":\"start\"},{\"action\":\"video\",\"content\":\"corePlankingVideo\",\"event\":\"timeElapsed\",\"threshold\":\"30\"},{\"threshold\":\"10\",\"action\":\"visualAlert\",\"content\":\"10 seconds has elapsed\",\"event\":\"timeElapsed\"},{\"threshold\":\"20\",\"action\":\"showImage\",\"content\":\"http://images/\",\"event\":\"timeElapsed\",\"target\":\"region1\"},{\"threshold\":\"0.03\",\"action\":\"visualAlert\",\"content\":\"trigger upon 0.03 miles\",\"event\":\"distanceElapsed\"}]}";
        
        JSONObject routinePhase;
        
        // Each pair parses one constant and stores it under the given id. The order decides where
        // each new id lands in the index, and getRoutinePhases follows that order.
        routinePhase = JSONUtils.getJSONObjectFromString(strCoreWorkout);
     	addRoutinePhaseFromDictionary(routinePhase, "coreWorkout");
        
        routinePhase = JSONUtils.getJSONObjectFromString(strRoutineTest1);
        addRoutinePhaseFromDictionary(routinePhase, "routineTest");

        routinePhase = JSONUtils.getJSONObjectFromString(strWarmUp);
        addRoutinePhaseFromDictionary(routinePhase, "warmUp");
        
        routinePhase = JSONUtils.getJSONObjectFromString(strMainSet);
        addRoutinePhaseFromDictionary(routinePhase, "mainSet");
        
        routinePhase = JSONUtils.getJSONObjectFromString(strCoolDown);
        addRoutinePhaseFromDictionary(routinePhase, "coolDown");
    }

    /**
     * Held only in memory by the manager; the archive neither saves nor reads it.
     */
    public enum RoutineTimingMode {
        MANUAL,
        AUTOMATIC
    }
}
