/*
 * Adapts the stored app options and activity favorites to the AppConfig interface. Reads use the
 * options object loaded once in the constructor, and each setter writes the value and persists it
 * immediately.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class AppConfigImpl implements AppConfig
{
    private AppDefinition.AppOptionsDefinition def;

    public AppConfigImpl()
    {
        def = AppDefinition.getDefinition();
    }

    private void savePreferences()
    {
        AppDefinition.saveCustomizedDefinition(def);
    }

    @Override
    public boolean isValid() {
        return def != null;
    }

    @Override
    public List<ActivityConfig> favoriteActivities(boolean forMainActivities) {
        // The flag is passed through as addConfigurable, and only each definition's id is carried
        // into its ActivityConfigImpl.
        List<ActivityTypeDefinition> defs = ActivityTypeDefinitions.getFavoriteActivities(forMainActivities);

        List<ActivityConfig> list = new ArrayList<ActivityConfig>();
        for(ActivityTypeDefinition def: defs) {
            list.add(new ActivityConfigImpl(def.id));
        }
        return list;
    }

    @Override
    public boolean liveTrackingEnabled() {
        return def.liveTracking;
    }

    @Override
    public void setLiveTrackingEnabled(boolean b) {
        def.liveTracking=b;
        savePreferences();
    }
}
