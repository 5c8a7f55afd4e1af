/*
 * Keeps the app's dashboards in a lazily created singleton whose Cache is loaded from and archived
 * to a JSON file through CacheHandler. Loading drops entries that lack an id or temp id, then
 * appends any missing prebuilt dashboards, so after loading the list holds each prebuilt entry.
 * Static helpers query, add and remove dashboards on that shared list, but changes stay in memory
 * until save() archives them. Lookups by a default id build the default through Dashboard instead
 * of searching the list.
 */
package com.elvalio.app.model.dashboard;

import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Storage of all available dashboards.
 *
 */

public class DashboardList {
    private static final String TAG = "DashboardList";
    /**
     * Returned by Cache.getName() and also deleted directly by clear().
     */
    private static final String cacheName = "fd_dashboardList.json";

    // Singleton instance
    private static DashboardList instance;

    private Cache cache;
    /**
     * Only clear() takes this lock; none of the static helpers use it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Synchronized so two threads cannot both see null and create two instances; loadArchive also
     * runs under this lock, so no caller receives an instance before its cache is filled.
     */
    public static synchronized DashboardList getInstance() {
        if (instance == null) {
            instance = new DashboardList();
            instance.loadArchive();
        }

        return instance;
    }

    private DashboardList() {

    }

    /**
     * Returns a copy of the list that still includes deleted dashboards, so a sync pass can
     * iterate while the stored list changes; the Dashboard objects themselves are shared.
     */
    static List<Dashboard> allDashboardsForSync() {
        DashboardList dashboardList = getInstance();
        return new ArrayList<>(dashboardList.cache.dashboardList);
    }

    /**
     * The result is a new list, so removing from it leaves the cache alone;
     * queryFilteredDashboards depends on this.
     */
    public static List<Dashboard> getDashboards() {
        DashboardList dashboardList = getInstance();
        List<Dashboard> resultList = new ArrayList<Dashboard>();

        for (Dashboard d : dashboardList.cache.dashboardList) {
            if (!d.isDeleted()) {
                resultList.add(d);
            }
        }

        return resultList;
    }

    public static List<Dashboard> getAllDashboards() {
        DashboardList dashboardList = getInstance();
        List<Dashboard> resultList = new ArrayList<Dashboard>();

        // Unlike getDashboards, this hands out the cache's own list with deleted entries included,
        // so adding to or removing from the result changes the stored dashboards.
        resultList = dashboardList.cache.dashboardList;

        return resultList;
    }


    // returns list of dashboards enabled for input workout type
    // adds the default dashboard if no other dashboard is enabled
    public static List<Dashboard> getEnabledDashboards(int activityType) {
        DashboardList dashboardList = getInstance();
        List<Dashboard> resultList = new ArrayList<Dashboard>();


        // When the config enables the default dashboard, it is placed first; in that case the
        // empty-list fallback below never runs.
        if (Config.activityConfig(activityType).isDefaultDashboardEnabled()) {
            resultList.add(Dashboard.getDefault(activityType));
        }

        for (Dashboard d : dashboardList.cache.dashboardList) {
            if (d.isEnabled(activityType) && !d.isDeleted()) {
                resultList.add(d);
            }
        }

        // The list can only be empty here when the default is disabled and no stored dashboard is
        // enabled for this type; the default is then added anyway, so callers always get at least
        // one entry.
        if (resultList.size() == 0) {
            resultList.add(Dashboard.getDefault(activityType));
        }

        return resultList;
    }

    /**
     * returns the non-deleted dashboards without the prebuilt charts
     * that do not apply to the given workout type
     *
     */
    public static List<Dashboard> queryFilteredDashboards(WorkoutTypeDef workoutTypeDef) {
        // Removals go to this first list while the loop iterates a second list from another call,
        // which avoids a ConcurrentModificationException; both lists hold the same Dashboard
        // references, so remove(d) finds the entry.
        List<Dashboard> filteredDashboards = getDashboards();

        // Example: for a run workout, the speed, cadence (not a spin bike) and steps-per-minute
        // charts are removed, and the pace chart stays.
        for (Dashboard d : getDashboards()) {

            // for case of run or walk or hike
            if (workoutTypeDef.isWorkoutTypeDefinitionRunWalkHike()) {
                // filter out speed charts
                if (Dashboard.Keys.SpeedChart.toString().equals(d.getTempID())) {
                    filteredDashboards.remove(d);
                }
            }
            else {
                // filter out pace charts
                if (Dashboard.Keys.PaceChart.toString().equals(d.getTempID())) {
                    filteredDashboards.remove(d);
                }
            }

            // cadence charts are kept only for spin bike
            if (!workoutTypeDef.isWorkoutTypeDefinitionBikeSpin()) {
                if (Dashboard.Keys.CadenceChart.toString().equals(d.getTempID())) {
                    filteredDashboards.remove(d);
                }
            }

            // for any section - filters out steps per minute chart
            if (Dashboard.Keys.StepsPerMinuteChart.toString().equals(d.getTempID())) {
                filteredDashboards.remove(d);
            }
        }

        return filteredDashboards;
    }

    /**
     * Same as getEnabledDashboards, except that prebuilt dashboards are skipped, so only
     * user-built ones are added alongside the default.
     */
    public static List<Dashboard> getEnabledCustomDashboards(int activityType) {
        DashboardList dashboardList = getInstance();
        List<Dashboard> resultList = new ArrayList<Dashboard>();


        if (Config.activityConfig(activityType).isDefaultDashboardEnabled()) {
            resultList.add(Dashboard.getDefault(activityType));
        }

        for (Dashboard d : dashboardList.cache.dashboardList) {
            if (d.isEnabled(activityType) && !d.isDeleted() && !d.isPrebuilt()) {
                resultList.add(d);
            }
        }

        if (resultList.size() == 0) {
            resultList.add(Dashboard.getDefault(activityType));
        }

        return resultList;
    }


    public static void deleteDashboard(String dashboardId) {
        DashboardList dashboardList = getInstance();
        // An unknown id yields null, and remove(null) leaves the list unchanged; only the first
        // matching element is removed.
        Dashboard dashboardToBeDeleted = getDashboard(dashboardId);

        dashboardList.cache.dashboardList.remove(dashboardToBeDeleted);
    }

    public static void addDashboard(Dashboard dashboard) {
        DashboardList dashboardList = getInstance();

        // check if a dashboard by ID exists
        if (getDashboard(dashboard.getId()) == null) {
            dashboardList.cache.dashboardList.add(dashboard);
        }
    }

    public static void addDashboards(List<Dashboard> dashboardsList) {
        for (Dashboard dashboard : dashboardsList) {
            DashboardList.addDashboard(dashboard);
        }
    }


    /**
     * Default ids are resolved first, without the singleton. Otherwise a linear scan returns the
     * first match or null; the scan calls id.equals, so id must not be null.
     */
    public static Dashboard getDashboard(String id) {
        if (Dashboard.isDefault(id)) {
            return Dashboard.getDefault(Dashboard.getActivityTypeForDefault(id));
        }

        DashboardList dashboardList = getInstance();

        Dashboard returnDashboard = null;

        for (Dashboard d : dashboardList.cache.dashboardList) {
            if (id.equals(d.getId())) {
                returnDashboard = d;
                break;
            }
        }

        return returnDashboard;
    }

    /**
     * Same lookup, keyed on temp id; the prebuilt dashboards are told apart by their Keys temp
     * ids.
     */
    public static Dashboard getDashboardByTempId(String tempId) {

        if (Dashboard.isDefault(tempId)) {
            return Dashboard.getDefault(Dashboard.getActivityTypeForDefault(tempId));
        }

        DashboardList dashboardList = getInstance();
        Dashboard returnDashboard = null;

        for (Dashboard d : dashboardList.cache.dashboardList) {
            if (tempId.equals(d.getTempID())) {
                returnDashboard = d;
                break;
            }
        }

        return returnDashboard;
    }


    /**
     * Writes the whole in-memory list; callers that add or delete must call this for the change to
     * reach the archive that a later load reads.
     */
    public static void save() {
        DashboardList dashboardList = getInstance();
        dashboardList._saveArchive();
    }


    // ----------------------------------------------------------

    public void clear() {
        // Deletes the file, then writes a fresh empty Cache, so the archive exists again but holds
        // no dashboards; prebuilt ones are not re-added here.
        lock.lock();

        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();

        lock.unlock();
    }

    private void loadArchive() {
        // A null result, and a Cache whose list was missing from the JSON, are both replaced
        // below, so the code after this can assume a non-null list.
        cache = (Cache)CacheHandler.unarchive(ElvalioApplication.get(), new Cache());

        if (cache == null) {
            cache = new Cache();
        }


        if (cache.dashboardList == null) {
            cache.dashboardList = new ArrayList<>();
        }

        // remove invalid custom dashboards
        removeInvalid();
        // Runs after cleanup; missing prebuilt dashboards are appended after the stored ones, in
        // the fixed order below.
        addPrebuiltDashboards();
    }

    private void removeInvalid() {
        for (int i = 0; i < cache.dashboardList.size(); i++) {
            Dashboard dashboard = cache.dashboardList.get(i);
            if (dashboard.getId() == null || dashboard.getTempID() == null) {
                cache.dashboardList.remove(dashboard);
                // Stepping i back re-checks the slot the next element moved into. Example: with
                // invalid entries at 0 and 1, removing index 0 shifts the second entry to 0, and
                // i-- makes the loop test it.
                i--;
            }
        }
    }

    // add prebuilt dashboard if it does not exist
    private void  addPrebuiltDashboards() {
        // Each prebuilt dashboard is matched by its Keys temp id, so an archived one is kept and
        // not duplicated.
        if (!isPrebuiltExists(Dashboard.Keys.HeartChart.toString())) {
            cache.dashboardList.add(Dashboard.heartChart());
        }
        if (!isPrebuiltExists(Dashboard.Keys.Map.toString())) {
            cache.dashboardList.add(Dashboard.map());
        }
        if (!isPrebuiltExists(Dashboard.Keys.SpeedChart.toString())) {
            cache.dashboardList.add(Dashboard.speedChart());
        }
        if (!isPrebuiltExists(Dashboard.Keys.PaceChart.toString())) {
            cache.dashboardList.add(Dashboard.paceChart());
        }
        if (!isPrebuiltExists(Dashboard.Keys.CadenceChart.toString())) {
            cache.dashboardList.add(Dashboard.cadenceChart());
        }
        if (!isPrebuiltExists(Dashboard.Keys.StepsPerMinuteChart.toString())) {
            cache.dashboardList.add(Dashboard.spmChart());
        }
        if (!isPrebuiltExists(Dashboard.Keys.PowerChart.toString())) {
            cache.dashboardList.add(Dashboard.powerChart());
        }
        if (!isPrebuiltExists(Dashboard.Keys.LiveTracking.toString())) {
            cache.dashboardList.add(Dashboard.liveTracking());
        }
    }

    private boolean isPrebuiltExists(String prebuiltTempId) {
        for (Dashboard dashboard : cache.dashboardList) {

            // log dashboards with empty TempId
            if (dashboard.getTempID() == null) {
                // A null temp id is only logged here; it never matches, because equals is called
                // on the key and not on the entry.
                DebugLog.d(TAG, "dashboard found with empty temp id: ID = " + dashboard.getId() + " name = : " + dashboard.getName());
            }

            if (prebuiltTempId.equals(dashboard.getTempID())) {
                return true;
            }

        }

        return false;
    }

    private void _saveArchive() {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    private void _resetArchive() {
        cache = new Cache();
        // The empty cache is archived at once, so the file on disk matches memory.
        _saveArchive();
    }

    // ----------------------------------------------------------

    public class Cache implements CacheHandler.GsonCache {
        /**
         * Serialized by Gson. The query methods return dashboards in this list's order, after any
         * default they put first.
         */
        private List<Dashboard> dashboardList = new ArrayList<>();

        Cache() {}

        @Override
        public Type getType() {
            // The TypeToken captures DashboardList.Cache together with its List<Dashboard> field,
            // so the archived JSON can be rebuilt into Dashboard objects.
            return new TypeToken<DashboardList.Cache>() {}.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }
    }
}
