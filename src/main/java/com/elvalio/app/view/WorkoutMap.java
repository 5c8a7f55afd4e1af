/*
 * Draws a workout's GPS snapshots onto a GoogleMap as a route line with a start marker, a finish
 * flag, distance or split markers, a maximum-heart-rate marker and a profile avatar, and moves the
 * camera to fit the route or follow the latest point. Live workouts enter through showLiveWorkout
 * and then addSnapshot, which redraws after each accepted point; historical workouts enter through
 * showHistoricalWorkout, which filters and redraws at once. All paths share snapshotArray, the
 * running lat/lon bounds and the dataMode, routeViewMode and distanceOn flags that redraw reads.
 * redraw also reads the workout, so one must be set before it runs; addSnapshot and
 * handleSingleClick only redraw once it is.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.RoutineSnapshots;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WSplit;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Creates a map displaying points and routes found in the snapshotArray. The
 * map can be used in a live or historical workout, and its view can default to
 * the current location or full route depending on the workout type.
 */
public class WorkoutMap {
    private static final String TAG = "WorkoutMap";

    private static final boolean ENABLE_MULTICOLOR_POLYLINE = false;
    /**
     * Both sizes are in dp and go through DensityTool.adjustToDensity before use in getMarker.
     */
    private static final int MAP_MARK_TEXT_SIZE = 16;
    private static final int MAP_MARKER_SIZE = 26;
    /**
     * Marker kinds passed to getMarker: distance and start/split kinds draw a colored circle,
     * while the resource kind draws a drawable from resources instead.
     */
    private static final int TYPE_MILE_MARKER = 0;
    private static final int TYPE_SPLIT_MARKER = 1;
    private static final int TYPE_START_MARKER = 2;
    private static final int TYPE_RESOURCE_MARKER = 3;
    public static final int MAP_DATAMODE_LIVE = 0;
    public static final int MAP_DATAMODE_HISTORICAL = 1;
    /**
     * Applied once in the constructor; later centering uses newLatLng, which keeps whatever zoom
     * the map already has.
     */
    public static final int STREET_LEVEL_ZOOM = 18;
    /**
     * Used by redraw to turn the mile spacing into a kilometre spacing and to turn mile readings
     * into kilometre labels when the profile is metric.
     */
    public static final float KM_PER_MILE = 1.609344f;

    private Context context;
    private WorkoutPresenter workout;
    private GoogleMap googleMap;
    private boolean singleClick;
    /**
     * Running bounding box of every accepted point; adjustRegionForMap fits the camera to it in
     * route view mode.
     */
    private double minLat, maxLat, minLon, maxLon;
    /**
     * Holds only snapshots that passed isValidSnapshot, in arrival order; redraw indexes it in
     * parallel with the route points.
     */
    private ArrayList<WSnapshot> snapshotArray;
    /**
     * Both paints are reused by every getMarker call: circlePaint gets its color per marker and
     * textPaint is fully reconfigured each time.
     */
    private Paint circlePaint = new Paint();
    private Paint textPaint = new Paint();
    private boolean distanceOn;
    /**
     * Last position the camera was centered on, written only by centerMapAtSnapshot.
     */
    public float lat = 0;
    public float lon = 0;
    /**
     * Set through updateLiveWorkoutMapState; in follow mode adjustRegionForMap recenters only
     * while this is 0 or 2.
     */
    private int currentLocationViewState = 0;
    private int lastLocationViewState = 0;
    private int dataMode;
    /**
     * Read once at construction; addBorderToBitmap uses it to skip the avatar border in historical
     * mode.
     */
    private final boolean isUserStar;
    /**
     * True fits the whole route in view, false follows the last snapshot; handleSingleClick
     * toggles it.
     */
    private boolean routeViewMode;

    public WorkoutMap(Context context, GoogleMap googleMap) {
        // The application context is kept so the map does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.googleMap = googleMap;
        this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(STREET_LEVEL_ZOOM));
        isUserStar = MembershipAccess.isLegacyOrPremiumMember(ElvalioApplication.get());
        
        snapshotArray = new ArrayList<WSnapshot>();
        // Defaults suit a historical workout: whole-route view, split markers instead of distance
        // markers, and no scrolling.
        setDataMode(MAP_DATAMODE_HISTORICAL);
        setRouteViewMode(true);
        setDistanceOn(false);
        setScrollingEnabled(false);
        
        //initialize min / max lat / lon values
        maxLat = -90;
        maxLon = -180;
        minLat = 90;
        minLon = 180;
    }

    /**
     * Switches to live mode and loads the workout's existing valid points without drawing; later
     * addSnapshot calls redraw. A null workout leaves every setting unchanged.
     */
    public void showLiveWorkout(WorkoutPresenter liveWorkout) {
        if (liveWorkout == null)
            return;
        
        workout = liveWorkout;

        // Live mode follows the latest point and always shows distance markers.
        setRouteViewMode(false);
        setDataMode(MAP_DATAMODE_LIVE);
        setDistanceOn(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        
        // The snapshot list is emptied, but the bounds keep any points seen before.
        snapshotArray.clear();
        
        ArrayList<WSnapshot> liveSnapshotArr = liveWorkout.getSnapshotArray();
        if(liveSnapshotArr != null && liveSnapshotArr.size() > 0){
            for(int i = 0; i < liveSnapshotArr.size(); i++){
                WSnapshot snapshot = liveSnapshotArr.get(i);
                if(isValidSnapshot(snapshot)){
                    snapshotArray.add(snapshot);
                    adjustMapBoundaries(snapshot);
                }
            }
        }
    }

    /**
     * Loads a finished workout, keeps only valid points, widens the bounds with them and draws the
     * map straight away; a null workout changes nothing.
     */
    public void showHistoricalWorkout(WorkoutPresenter wk) {
        if (wk == null)
            return;

        workout = wk;
        snapshotArray.clear();
        
        //display the workout distance if there are no splits OR there is just one split
        if(workout.getSplitsArray() != null && workout.getSplitsArray().size() > 1){
            // With more than one split, redraw draws numbered split markers and no distance
            // markers.
            setDistanceOn(false);
        } else {
            setDistanceOn(true);
        }
        
        googleMap.getUiSettings().setZoomControlsEnabled(true);        
        
        ArrayList<WSnapshot> tempSnapshotArr = wk.getSnapshotArray();
        //remove any invalid coordinates
        DebugLog.d(TAG, "Snapshots size before removal of invalid coordinates: " + tempSnapshotArr.size());
        for(int i = 0; i < tempSnapshotArr.size(); i++){
             WSnapshot snapshot = tempSnapshotArr.get(i);
             if(isValidSnapshot(snapshot)){
                 snapshotArray.add(snapshot);
                 adjustMapBoundaries(snapshot);
             }
        }
        DebugLog.d(TAG, "Snapshots size after removal of invalid coordinates: " + snapshotArray.size());
        
        // Draws with whatever view mode is current, which is whole-route view unless a click or
        // showLiveWorkout changed it.
        redraw();
    }

    // Redraw the map point by point 
    public void redraw() {
    	
    	// Start time for the draw-duration log line at the end.
    	long startTime = System.currentTimeMillis();

        // With no snapshots nothing is cleared or added and the camera stays where it is.
        if (snapshotArray.size() > 0) {

            // clear all overlays and annotations
            clearOverlays();

            int snapShotArraysize = snapshotArray.size();

            // set marks at every mile boundary
            WSnapshot currSnap = snapshotArray.get(snapShotArraysize - 1);

            // Marker spacing depends on the total distance at the last snapshot; a 15-mile workout
            // gets a marker every 2 miles.
            float standardMileBoundary = getMileMarkerSeparationDistance(currSnap.getMiles());

            float unitFactor;
            if (!Profile.getInstance(context).isUnitOfMeasureStandard()) {
                unitFactor = KM_PER_MILE;
            } else {
                unitFactor = 1.0f;
            }
            // In metric the spacing becomes kilometres expressed in miles: a 1.0 spacing becomes
            // 1/1.609344, about 0.621 miles, so markers fall every kilometre. The distance bands
            // are still judged in miles.
            standardMileBoundary /= unitFactor;

            RoundCap roundcap = new RoundCap();

            // One LatLng per snapshot, filled in the loop below and later fed to the route
            // polyline in the same order.
            LatLng latlogarray[] = new LatLng[snapShotArraysize];
            ArrayList<Double> bpmBufferArray = new ArrayList<>();

            // Starts at the first snapshot and is replaced only by a strictly higher positive BPM,
            // so ties keep the earliest point.
            WSnapshot hrMaxSnapshot = snapshotArray.get(0); // stores the snapshot where max heart rate occurred in workout
            // Distance in miles at the last distance marker; starting at 0 makes the first marker
            // appear once the spacing is first passed.
            float lastAlert = 0.0f;

            for (int i = 0; i < snapshotArray.size(); i++) {

                currSnap = snapshotArray.get(i);
                float miles = currSnap.getMiles();

                if (currSnap.getCurrBPM() > 0.0 && currSnap.getCurrBPM() > hrMaxSnapshot.getCurrBPM()) {
                    hrMaxSnapshot = currSnap;
                }

                // These locals hide the public lat and lon fields, which redraw does not change.
                double lat = currSnap.getLatitude();
                double longi = currSnap.getLongitude();

                // Latlog array prepared which take current lat and Lon and draw the map route from it.
                latlogarray[i] = new LatLng(lat, longi);

                // start marker at the first snapshot
                if (i == 0) {
                    // The start marker is always labelled "0".
                    String bmpv = String.format(Locale.US, "%d", 0);
                    Bitmap bitmap = getMarker(TYPE_START_MARKER, bmpv, 0);

                    try {
                        BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, longi))
                                .anchor(0.5f, 0.5f)
                                .icon(startIcon));
                    } catch (Exception e) {
                        DebugLog.e(TAG, "exception loading marker: "+e);
                    }
                }

                // finish flag and avatar at the last snapshot, except in live mode
                else if (i == (snapshotArray.size() - 1)) {

                    // The finish flag is anchored at its bottom-right corner, so the flag sits up
                    // and left of the last point.
                    if (dataMode != MAP_DATAMODE_LIVE) {
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, longi))
                                .anchor(1f, 1f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_checkered_flag)));

                        // The average BPM picks the border color through its heart-rate zone.
                        final int avgBpm = Math.round(workout.getAvgBPM());
                        String avatarUrl = Profile.getProfileImageUrl();

                        // Picasso loads the avatar in the background; the marker is added later in
                        // onBitmapLoaded, and a failed load leaves no avatar.
                        Picasso.get().load(avatarUrl).resize(80,80).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                int zoneNumber = workout.getZoneNumberForBPM(avgBpm);
                                // Only zone numbers below 6 get a marker; other zones leave no
                                // avatar.
                                if(zoneNumber < 6) {
                                    int color = ColorUtil.getChartZoneFillColor(zoneNumber);
                                    // dataMode is checked again when the image arrives, because
                                    // the mode may have changed since the load started.
                                    if(dataMode == MAP_DATAMODE_LIVE) {
                                        return;
                                    }
                                    try {
                                        Bitmap imgWithBorder = addBorderToBitmap(bitmap, 6, color);
                                        BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(imgWithBorder);
                                        googleMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(lat, longi))
                                                .snippet(String.format(Locale.US, "Maximum HR (%d) was reached here!", avgBpm))
                                                .anchor(0f, 1f)
                                                .icon(startIcon));
                                    } catch (Exception e) {
                                        DebugLog.e(TAG, "exception loading marker: "+e);
                                    }
                                }
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                //fail silently
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
                    }
                }

                // distance markers each time the separation distance has been covered since the last one
                else if ((distanceOn || (workout.getSplitsArray() != null && workout.getSplitsArray().size() == 0))
                        && miles > lastAlert + standardMileBoundary) {
                    // The label truncates the distance in display units: 1.03 miles shows "1"; in
                    // metric 0.63 miles times 1.609344 is about 1.01 and also shows "1".
                    String bmpv = String.format(Locale.US, "%d", (int) (miles * unitFactor));
                    Bitmap bitmap = getMarker(TYPE_MILE_MARKER, bmpv, 0);
                    try {
                        BitmapDescriptor mileIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, longi))
                                .anchor(0.5f, 0.5f)
                                .icon(mileIcon));
                    } catch (Exception e) {
                        DebugLog.e(TAG, "exception loading marker: "+e);
                    }
                    lastAlert = miles;
                }
            } // end of for loop

            // if distance is off and there are splits then split markers are added to the map
            if (!distanceOn && workout.getSplitsArray() != null && workout.getSplitsArray().size() != 0) {

                ArrayList<WSplit> splitsArray = workout.getSplitsArray();
                for (int t = 0; t < splitsArray.size(); t++){
                    final WSplit split = splitsArray.get(t);
                    // End-type splits get no marker, but the numbering below still counts them
                    // because it uses the position in the full list.
                    if (split.getType() == WSplit.SPLIT_TYPE_END) { 
                        // skip splits of type 4
                    } else {
                        double distanceMilesLat = split.getLatitude();
                        double distanceMilesLon = split.getLongitude();
                        // Labels are 1-based positions in the splits list.
                        String mileMarkerText1 = String.format("%d", t + 1);
                        Bitmap bitmap = getMarker(TYPE_SPLIT_MARKER, mileMarkerText1, 0);
                        try {
                            BitmapDescriptor splitIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
                            googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(distanceMilesLat, distanceMilesLon))
                                    .anchor(0.5f, 0.5f)
                                    .icon(splitIcon));
                        } catch (Exception e) {
                            DebugLog.e(TAG, "exception loading marker: "+e);
                        }
                    }
                }
            }

            // The route is one polyline through every snapshot in array order, drawn on top of the
            // ghost route added by clearOverlays.
            PolylineOptions mutableLine = new PolylineOptions();
            for (int i =0;i<snapShotArraysize;i++){
                mutableLine.add(latlogarray[i]);
            }
            mutableLine.color(ColorUtil.getMapRouteColor());
            mutableLine.width(DensityTool.adjustToDensity(context, 7));

            // add line to a map
            googleMap.addPolyline(mutableLine);

            // Stays 0 when no snapshot had a positive BPM; the live avatar below then looks up the
            // zone for 0.
            int maxHeartBeat = 0;
            if (hrMaxSnapshot != null && hrMaxSnapshot.getCurrBPM() > 0f) {
                maxHeartBeat = (int) hrMaxSnapshot.getCurrBPM();

                final String maxHrMessage = "Maximum HR (" + maxHeartBeat + ") was reached here!";

                // A resource marker: the red heart drawable with the BPM value written over it.
                Bitmap bitmap = getMarker(TYPE_RESOURCE_MARKER,
                        String.format(Locale.US, "%d", maxHeartBeat),
                        R.drawable.widget_heart_icon_red);

                try {
                    BitmapDescriptor heartIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(hrMaxSnapshot.getLatitude(), hrMaxSnapshot.getLongitude()))
                            .snippet(maxHrMessage)
                            .anchor(0.5f, 0.75f)
                            .icon(heartIcon));
                } catch (Exception e) {
                    DebugLog.e(TAG, "exception loading marker: "+e);
                }
            }

            // currSnap holds the last snapshot after the loop, so the live avatar is placed at the
            // newest point.
            final WSnapshot finalSnapshot = currSnap;
            final int finalBpm = maxHeartBeat;
            String avatarUrl = Profile.getProfileImageUrl();

            Picasso.get().load(avatarUrl).resize(80,80).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    int zoneNumber = workout.getZoneNumberForBPM(finalBpm);
                    // Unlike the historical avatar, this one uses the zone of the maximum heart
                    // rate and is added only in live mode.
                    if(zoneNumber < 6) {
                        int color = ColorUtil.getChartZoneFillColor(zoneNumber);

                        if(dataMode == MAP_DATAMODE_LIVE) {
                            try {
                                Bitmap imgWithBorder = addBorderToBitmap(bitmap, 6, color);
                                BitmapDescriptor finishIcon = BitmapDescriptorFactory.fromBitmap(imgWithBorder);
                                googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(finalSnapshot.getLatitude(), finalSnapshot.getLongitude()))
                                        .anchor(0.5f, 1f)
                                        .icon(finishIcon));
                            } catch (Exception e) {
                                DebugLog.e(TAG, "exception loading marker: "+e);
                            }
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    //fail silently
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });

            // The camera moves after every redraw, so each new live point recenters the map in
            // follow mode.
            adjustRegionForMap();
        }
        
        long finishTime = System.currentTimeMillis();
        DebugLog.i(TAG, "TOTAL TIME TO DRAW MAP: "+(finishTime - startTime)+" ms");
    }

    /**
     * Builds a square ARGB marker bitmap MAP_MARKER_SIZE dp wide with the text yvalue centered in
     * white bold; resourceImage is used only for TYPE_RESOURCE_MARKER.
     */
    private Bitmap getMarker(int type, String yvalue, int resourceImage) {
        int rectWidth = DensityTool.adjustToDensity(context, MAP_MARKER_SIZE);
        int textSize = DensityTool.adjustToDensity(context, MAP_MARK_TEXT_SIZE);
        Bitmap bmp = Bitmap.createBitmap(rectWidth,rectWidth , Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp); //get a canvas to paint over the bitmap
        
        // The drawable is centered; if it is larger than the marker the offsets turn negative and
        // its edges are cut off.
        if(type == TYPE_RESOURCE_MARKER) {
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), resourceImage);
            canvas.drawBitmap(b,
                    (canvas.getWidth()-b.getWidth())/2,
                    (canvas.getHeight()-b.getHeight())/2,
                    null);
        } else {
            //paint a circle using the marker color
            if(type == TYPE_MILE_MARKER) {
                //miles marker
                circlePaint.setColor(ColorUtil.getMapMileMarkerColor());
            } else {
                //lap marker
                circlePaint.setColor(ColorUtil.getMapStartLapMarkerColor());
            }
            
            // The circle's radius is half the width, so it fills the square bitmap edge to edge.
            canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, circlePaint);
        }

        //set the color of the text
        textPaint.setColor(Color.WHITE);
        //set the typeface
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        //set the font size
        textPaint.setTextSize(textSize);
        //set the paint to work in the center of the canvas
        textPaint.setTextAlign(Paint.Align.CENTER);
        //set the paint to smooth drawing
        textPaint.setAntiAlias(true);
        //put the text in the canvas' center adjusted with
        //the font's baseline

        canvas.drawText(yvalue, canvas.getWidth()/2,
                (int) ((canvas.getHeight()/2) -((textPaint.descent()
                        + textPaint.ascent()) / 2) ), textPaint);

        return bmp;
    }

    /**
     * Removes every marker and polyline, then adds the ghost route first so it lies beneath the
     * workout route drawn afterwards.
     */
    private void clearOverlays() {
        DebugLog.d(TAG, "clearOverlays()");
        googleMap.clear();
        
        //add the ghost run route onto the map here
        if(workout.isStructuredWorkout() && workout.getGhostSnapShots() != null) {
            PolylineOptions lineOpts = new PolylineOptions();
            
            final ArrayList<RoutineSnapshots> snapshots = workout.getGhostSnapShots().getSnapshots();
            //sort snapshots by seq
            Collections.sort(snapshots, new Comparator<RoutineSnapshots>() {
                @Override
                public int compare(RoutineSnapshots snapshot1, RoutineSnapshots snapshot2) {
                    return Integer.compare(snapshot1.getSeq(), snapshot2.getSeq());
                }
            });

            for (RoutineSnapshots snapshot : snapshots) {
                // Each entry adds all of its points, so segments join end to end in seq order into
                // one line.
                lineOpts.add(snapshot.getPointArray());
            }
            
            lineOpts.color(ContextCompat.getColor(context, R.color.elvalio_light_blue)); //sky blue color            
            lineOpts.width(DensityTool.adjustToDensity(context, 7));
            Polyline line = googleMap.addPolyline(lineOpts);

            line.setPattern(Arrays.asList(
                    new Dot(), new Gap(20))); //one dot followed by a gap of 20 px
        }
    }

    /**
     * This method will set the boundaries for the segment passed in. They will be used when the
     * full route is shown to fit the map around it.
     *
     * @param snapshot The WSnapshot that should be used the reference the map compared to.
     */
    private void adjustMapBoundaries(WSnapshot snapshot){
    	// Bounds are only widened, never reset, so they cover every valid point recorded since
    	// construction. In live mode the points loaded by showLiveWorkout and those passed to
    	// addSnapshot count.
    	if (!isValidSnapshot(snapshot)){
    		return;
    	}
        if (snapshot.getLatitude() > maxLat) {
            maxLat = snapshot.getLatitude();
        }
        if (snapshot.getLatitude() < minLat) {
            minLat = snapshot.getLatitude();
        }
        if (snapshot.getLongitude() > maxLon) {
            maxLon = snapshot.getLongitude();
        }
        if (snapshot.getLongitude() < minLon) {
            minLon = snapshot.getLongitude();
        }
    }

    /**
     * Route view fits the bounding box with padding of 25% of the shorter screen side, e.g. 270 px
     * on a 1080x1920 display. The screen size, not the map view size, is passed, and a failed
     * camera move is only logged.
     */
    public void adjustRegionForMap() {
        if (routeViewMode) {
            DebugLog.d(TAG, "Full route view");
            
            final LatLngBounds bounds = new LatLngBounds(
                    new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)
            );
            final int width = context.getResources().getDisplayMetrics().widthPixels;
            final int height = context.getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (Math.min(width, height) * 0.25); //25%
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            try{
                googleMap.moveCamera(cu);
            } catch(Exception e) {
                DebugLog.e(TAG, "google maps: error animating camera. skipping for now.");
            }
            
            
        } else {
            // Follow mode recenters on the newest snapshot only while the view state is 0 or 2;
            // other states leave the camera alone.
            if (currentLocationViewState == 0 || currentLocationViewState == 2) {
                DebugLog.d(TAG, "Last snapshot route view");

                int lastItem = snapshotArray.size();
                if (lastItem > 0)
                    centerMapAtSnapshot(snapshotArray.get(lastItem - 1));
            }
        }
    }

    /**
     * Centers the map on the snapshot passed in and stores its position in lat / lon.
     *
     * @param snapshot The WSnapshot that the map should be centered on.
     */
    private void centerMapAtSnapshot(WSnapshot snapshot) {
    	if(!isValidSnapshot(snapshot)){
    		return;
    	}

        final LatLng point = new LatLng(snapshot.getLatitude(), snapshot.getLongitude());

        // Coordinates are narrowed to float when stored in the public fields.
        lat = (float)point.latitude;
        lon = (float)point.longitude;
        
        try {
            // newLatLng moves the center but keeps the current zoom.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
        } catch (Exception e) {
            DebugLog.e(TAG, "google maps: error animating camera. skipping for now.");
        }
    }
    
    public void handleDoubleClick(float x, float y){
    }
    
    /**
     * Swaps between whole-route and follow-last-point views and redraws so the camera change
     * applies; with no workout nothing happens.
     */
    public void handleSingleClick(){
        if (workout == null)
            return;

        setRouteViewMode(routeViewMode ? false: true);
        redraw();
    }

    /**
     * Adds a valid snapshot to the route, widens the map boundaries and redraws the map
     * when a workout is set.
     */
    public void addSnapshot(WSnapshot currentSegment) {
    	DebugLog.i(TAG, "addSnapshot()");
        if (!isValidSnapshot(currentSegment))
            return;

        // Points are appended without a duplicate check; without a workout they collect but are
        // not drawn until one is set and redraw runs.
        snapshotArray.add(currentSegment);

        adjustMapBoundaries(currentSegment);

        if (workout != null) {
            redraw();
        }
    }

    /**
     * Rejects latitude -91 and longitude -181, both outside the valid coordinate ranges, and any
     * coordinate exactly 0.0, so points on the equator or the prime meridian are dropped too.
     */
    private boolean isValidSnapshot(WSnapshot snapshot) {
        return ((snapshot.getLatitude() != -91) && (snapshot.getLongitude() != -181) && (snapshot.getLatitude()!=0.0) && (snapshot.getLongitude() != 0.0));
    }

    // Accessor methods
    /* Mode to be used when plotting live workouts instead of historical workouts*/
    public void setDataMode(int dmode) {
        this.dataMode = dmode;
    }

    /* Route mode fits the entire route into the map view instead of following the last point. */
    public void setRouteViewMode(boolean routeMode) {
        this.routeViewMode = routeMode;
    }

    /* Whether to show distance markers instead of split markers. */
    public void setDistanceOn(boolean onoff) {
        this.distanceOn = onoff;
    }

    public boolean isScrollingEnabled() {
        return googleMap.getUiSettings().isScrollGesturesEnabled();
    }

    public void setScrollingEnabled(boolean scrollingEnabled){
        googleMap.getUiSettings().setScrollGesturesEnabled(scrollingEnabled);
    }

    public void setSatelliteModeOn(boolean satellite) {
        if (satellite)
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
    
    /**
     * Returns a new bitmap larger by 2*thickness each way with a colored frame, e.g. 80x80 with
     * thickness 6 becomes 92x92. Historical maps for non-star users get the original image back
     * unchanged.
     */
    protected Bitmap addBorderToBitmap(Bitmap original, int thickness, int color) {
        //disable adding border to picture for non-star members here
        if(!isUserStar && dataMode == MAP_DATAMODE_HISTORICAL) {
            return original;
        }
        
        Bitmap bmrOut = Bitmap.createBitmap(original.getWidth() + (thickness*2), 
                                            original.getHeight() + (thickness*2), 
                                            Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmrOut);
        final Paint paint = new Paint();

        paint.setColor(color);   
        paint.setStyle(Paint.Style.STROKE);  
        paint.setStrokeWidth(thickness);  
        paint.setAntiAlias(true);  
        // The stroke is centered on a rectangle inset by thickness/2, so it spans the outer
        // thickness pixels, exactly the margin left around the image drawn next.
        canvas.drawRect(new Rect(thickness/2, thickness/2, 
                                 canvas.getWidth()-(thickness/2), 
                                 canvas.getHeight()-(thickness/2)), 
                        paint);

        canvas.drawBitmap(original, thickness, thickness, null);

        return bmrOut; 
   }

    /**
     * Moves the current view state into lastLocationViewState before storing the new one, keeping
     * one step of history.
     */
    public void updateLiveWorkoutMapState(int lastSeenMapState) {
        lastLocationViewState = currentLocationViewState;
        currentLocationViewState = lastSeenMapState;
    }

    /**
     * Returns the internal list itself, so caller changes affect what redraw draws.
     */
    public ArrayList<WSnapshot> getSnapshotArray() {
        return snapshotArray;
    }

    public int getCurrentLocationViewState() {
        return currentLocationViewState;
    }

    public int getLastLocationViewState() {
        return lastLocationViewState; 
    }

    /**
     * Picks marker spacing from the total distance so the count stays near a dozen up to 48: 30
     * gives 3, 80 gives 10, 600 gives 50.
     */
    private float getMileMarkerSeparationDistance(float currMileMark) {

        if (currMileMark < 12.0f) {
            return 1.0f;
        } else if (currMileMark < 24.0f) {
            return 2.0f;
        } else if (currMileMark < 36.0f) {
            return 3.0f;
        } else if (currMileMark < 48.0f) {
            return 4.0f;
        } else if (currMileMark < 64.0f) {
            return 5.0f;
        } else if (currMileMark < 100.0f) {
            return 10.0f;
        } else if (currMileMark < 500.0f) {
            return 20.0f;
        } else {
            return 50.0f;
        }
    }
}
