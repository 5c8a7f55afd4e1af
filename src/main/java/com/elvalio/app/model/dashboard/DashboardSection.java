package com.elvalio.app.model.dashboard;

import java.util.ArrayList;
import java.util.List;

/**
 * DashboardSection is a class encapsulating a section on a real dashboard.
 * Since section exists only on a real dashboard, we allow it to be saved as
 * a part of Dashboard relationship. Thus, it mustn't have an Id and any
 * other service fields.
 *
 */

public class DashboardSection {
    /**
     * Only metrics is stored. position and the copy are transient and are not saved.
     */
    private List<DashboardMetric> metrics;
    private transient int position;
    private transient List<DashboardMetric> copyOfMetrics;



    /**
     * Null types are skipped, so (t, null) gives one metric and no arguments give an empty
     * section.
     */
    public DashboardSection(DashboardMetric.Type ... metricsTypes) {
        metrics = new ArrayList<>();
        copyOfMetrics = new ArrayList<>();

        // add metrics for the non-null types
        for (DashboardMetric.Type type : metricsTypes) {
            if (type != null) {
                metrics.add(new DashboardMetric(type));
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    // drops metrics that are missing or have no type
    public List<DashboardMetric> getMetrics() {
        // The cleanup runs while the copy is empty, or null when the constructor did not run. For
        // example, [a, null, b] becomes [a, b]. If every entry is dropped, the copy stays empty
        // and the filter runs again on each call.
        if (copyOfMetrics == null || copyOfMetrics.isEmpty()) {
            copyOfMetrics = new ArrayList<>(metrics);
            for(int i = 0; i < copyOfMetrics.size(); i++) {
                DashboardMetric m = copyOfMetrics.get(i);
                if (m == null || (m.getType() == null)) {
                    copyOfMetrics.remove(m);
                    // Stepping back keeps the next element from being skipped.
                    i--;
                }
            }
            metrics = new ArrayList<>(copyOfMetrics);
        }
        // Returns the live list, not a copy.
        return metrics;
    }
}
