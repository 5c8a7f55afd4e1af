/*
 * Part of the stand-in for Google Fit (see Fitness in this folder): the one in-memory store of data
 * points and sessions that its clients read and write, and the listeners waiting for new points.
 */
package com.google.android.gms.fitness;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds every data point, session and listener in static memory on the device, shared by all
 * clients and gone when the process ends, whereas Google Fit keeps fitness data for the signed-in
 * Google account.
 */
final class FitStore {
    private static final List<DataPoint> dataPoints = new ArrayList<>();
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    private static final Map<OnDataPointListener, List<DataSource>> listeners = new LinkedHashMap<>();

    private FitStore() {
    }

    /**
     * Each inserted point that a registered data source holds is posted to that source's listener
     * on the main thread, whereas Google Fit's sensor listeners receive live sensor readings
     * rather than inserted history.
     */
    static synchronized void insert(List<DataPoint> points) {
        dataPoints.addAll(points);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (Map.Entry<OnDataPointListener, List<DataSource>> entry : listeners.entrySet()) {
            for (DataSource dataSource : entry.getValue()) {
                for (DataPoint point : points) {
                    if (dataSource.holds(point)) {
                        mainHandler.post(() -> entry.getKey().onDataPoint(point));
                    }
                }
            }
        }
    }

    static synchronized void insertSession(SessionInsertRequest request) {
        sessions.put(request.getSession().getIdentifier(), request.getSession());
        for (DataSet dataSet : request.getDataSets()) {
            insert(dataSet.getDataPoints());
        }
    }

    /** Removes what lies wholly inside the interval. */
    static synchronized void delete(DataDeleteRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        if (request.deleteAllData()) {
            dataPoints.removeIf(point -> point.getStartTime(TimeUnit.MILLISECONDS) >= start && point.getEndTime(TimeUnit.MILLISECONDS) <= end);
        }
        if (request.deleteAllSessions()) {
            sessions.values().removeIf(session -> session.getStartTime(TimeUnit.MILLISECONDS) >= start && session.getEndTime(TimeUnit.MILLISECONDS) <= end);
        }
    }

    /**
     * Builds its answer only from the sources of points already stored, keeping one per stream
     * identifier, whereas Google Fit's findDataSources lists the sources available for live sensor
     * data.
     */
    static synchronized List<DataSource> findDataSources(DataSourcesRequest request) {
        Map<String, DataSource> found = new LinkedHashMap<>();
        for (DataPoint point : dataPoints) {
            DataSource dataSource = point.getDataSource();
            if (request.getDataTypes().contains(point.getDataType()) && request.asksForSourceType(dataSource.getType())) {
                found.put(dataSource.getStreamIdentifier(), dataSource);
            }
        }
        return new ArrayList<>(found.values());
    }

    static synchronized void addListener(DataSource dataSource, OnDataPointListener listener) {
        listeners.computeIfAbsent(listener, key -> new ArrayList<>()).add(dataSource);
    }

    static synchronized boolean removeListener(OnDataPointListener listener) {
        return listeners.remove(listener) != null;
    }

    static synchronized DataSet dailyTotal(DataType dataType) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long[] today = {midnight.getTimeInMillis(), System.currentTimeMillis()};
        DataSource merged = new DataSource.Builder().setDataType(dataType).setType(DataSource.TYPE_DERIVED)
                .setAppPackageName("com.google.android.gms").setStreamName("merged").build();
        return aggregate(merged, dataType, Collections.singletonList(today), today[0], today[1]);
    }

    /** Groups the request's time range into buckets, then aggregates each asked-for stream in each bucket. */
    static synchronized DataReadResponse read(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long bucketDuration = request.getBucketDuration(TimeUnit.MILLISECONDS);
        // Each bucket: its activity and the time intervals it covers.
        Map<String, List<long[]>> groups = new LinkedHashMap<>();
        if (request.getBucketType() == Bucket.TYPE_TIME) {
            for (long from = start; from < end; from += bucketDuration) {
                groups.put(String.valueOf(from), Collections.singletonList(new long[]{from, Math.min(from + bucketDuration, end)}));
            }
        } else if (request.getBucketType() == Bucket.TYPE_ACTIVITY_TYPE) {
            for (DataPoint segment : dataPoints) {
                long[] interval = clip(segment, start, end);
                if (segment.getDataType() == DataType.TYPE_ACTIVITY_SEGMENT && interval[1] > interval[0]) {
                    groups.computeIfAbsent(segment.getValue(Field.FIELD_ACTIVITY).asActivity(), key -> new ArrayList<>()).add(interval);
                }
            }
        } else if (request.getBucketType() == Bucket.TYPE_SESSION) {
            for (Session session : sessions.values()) {
                long from = Math.max(start, session.getStartTime(TimeUnit.MILLISECONDS));
                long to = Math.min(end, session.getEndTime(TimeUnit.MILLISECONDS));
                if (to > from) {
                    groups.put(session.getIdentifier(), Collections.singletonList(new long[]{from, to}));
                }
            }
        }
        List<Bucket> buckets = new ArrayList<>();
        for (Map.Entry<String, List<long[]>> group : groups.entrySet()) {
            long from = Long.MAX_VALUE;
            long to = Long.MIN_VALUE;
            long covered = 0;
            for (long[] interval : group.getValue()) {
                from = Math.min(from, interval[0]);
                to = Math.max(to, interval[1]);
                covered += interval[1] - interval[0];
            }
            if (request.getBucketType() != Bucket.TYPE_TIME && covered < bucketDuration) {
                continue;
            }
            String activity = request.getBucketType() == Bucket.TYPE_ACTIVITY_TYPE ? group.getKey()
                    : request.getBucketType() == Bucket.TYPE_SESSION ? sessions.get(group.getKey()).getActivity() : "unknown";
            List<DataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < request.getAggregatedDataSources().size(); i++) {
                dataSets.add(aggregate(request.getAggregatedDataSources().get(i), request.getAggregatedOutputTypes().get(i), group.getValue(), from, to));
            }
            buckets.add(new Bucket(from, to, activity, dataSets));
        }
        return new DataReadResponse(new DataReadResult(buckets, Collections.emptyList()));
    }

    private static long[] clip(DataPoint point, long start, long end) {
        return new long[]{Math.max(start, point.getStartTime(TimeUnit.MILLISECONDS)), Math.min(end, point.getEndTime(TimeUnit.MILLISECONDS))};
    }

    /**
     * One data set of the output type over the intervals: an activity summary totals the time of
     * each activity, a summary type gives the average, maximum and minimum of the samples, and a
     * delta type sums its values, each point counted by the share of its time inside.
     */
    private static DataSet aggregate(DataSource input, DataType output, List<long[]> intervals, long from, long to) {
        DataSource outputSource = new DataSource.Builder().setDataType(output).setType(DataSource.TYPE_DERIVED)
                .setAppPackageName("com.google.android.gms").setStreamName("aggregated").build();
        Field inputField = input.getDataType().getFields().get(0);
        Map<String, Long> activityTimes = new LinkedHashMap<>();
        List<Float> samples = new ArrayList<>();
        float total = 0;
        for (DataPoint point : dataPoints) {
            if (!input.holds(point)) {
                continue;
            }
            long duration = point.getEndTime(TimeUnit.MILLISECONDS) - point.getStartTime(TimeUnit.MILLISECONDS);
            long inside = 0;
            boolean instantInside = false;
            for (long[] interval : intervals) {
                long[] clipped = clip(point, interval[0], interval[1]);
                inside += Math.max(0, clipped[1] - clipped[0]);
                instantInside |= duration == 0 && clipped[0] >= interval[0] && clipped[0] < interval[1];
            }
            if (inside == 0 && !instantInside) {
                continue;
            }
            if (output == DataType.AGGREGATE_ACTIVITY_SUMMARY) {
                activityTimes.merge(point.getValue(Field.FIELD_ACTIVITY).asActivity(), inside, Long::sum);
            } else {
                samples.add(point.getValue(inputField).asFloat());
                total += duration == 0 ? point.getValue(inputField).asFloat() : point.getValue(inputField).asFloat() * inside / duration;
            }
        }
        DataSet.Builder dataSet = DataSet.builder(outputSource);
        if (output == DataType.AGGREGATE_ACTIVITY_SUMMARY) {
            for (Map.Entry<String, Long> activityTime : activityTimes.entrySet()) {
                dataSet.add(DataPoint.builder(outputSource).setTimeInterval(from, to, TimeUnit.MILLISECONDS)
                        .setActivityField(Field.FIELD_ACTIVITY, activityTime.getKey())
                        .setField(Field.FIELD_DURATION, (int) (long) activityTime.getValue()).build());
            }
        } else if (!samples.isEmpty() && output.getFields().contains(Field.FIELD_AVERAGE)) {
            float sum = 0;
            for (float sample : samples) {
                sum += sample;
            }
            dataSet.add(DataPoint.builder(outputSource).setTimeInterval(from, to, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_AVERAGE, sum / samples.size())
                    .setField(Field.FIELD_MAX, Collections.max(samples))
                    .setField(Field.FIELD_MIN, Collections.min(samples)).build());
        } else if (!samples.isEmpty()) {
            dataSet.add(DataPoint.builder(outputSource).setTimeInterval(from, to, TimeUnit.MILLISECONDS)
                    .setField(output.getFields().get(0), total).build());
        }
        return dataSet.build();
    }
}
