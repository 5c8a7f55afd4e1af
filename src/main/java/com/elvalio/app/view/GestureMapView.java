/*
 * Detects single and double taps on a map without consuming them. Each touch first goes to a
 * GestureDetector, whose callbacks pass the tap position to the listener, and then goes to the map
 * unchanged. The listener can be replaced at any time, and while none is set, taps are ignored.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * A MapView that reports single and double taps, at the tap's view coordinates, to its listener.
 * The map still receives every touch.
 */
public class GestureMapView extends MapView {

    /**
     * Positions are in this view's pixel coordinates, taken from the MotionEvent.
     */
    public interface OnGestureMapViewListener {
        void onSingleTap(float x, float y);
        void onDoubleTap(float x, float y);
    }

    private OnGestureMapViewListener listener;
    private GestureDetector gestureDetector;

    public GestureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureMapView(Context context, GoogleMapOptions options) {
        super(context, options);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTap(e.getX(), e.getY());
                }
                // This return value does not affect delivery, because dispatchTouchEvent ignores
                // the detector's result.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTap(e.getX(), e.getY());
                }
                return false;
            }
        });
    }

    public void setListener(OnGestureMapViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The map receives every event whatever the detector does, so panning and zooming keep
        // working. A confirmed single tap waits until no second tap follows, so a double tap does
        // not also report a single tap.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
