/*
 * Shows a dialog that cannot be cancelled, with one spinner row per workout sensor, polls the
 * sensors once a second and tells the workout when all are connected. setWorkout stores the
 * workout and builds the views, then starts a Timer whose background task posts each tick to
 * mHandler, so view updates run on the thread that created the dialog. Each tick refreshes the
 * rows and the weather until every row shows connected; after a short pause the workout is then
 * told that configuration is done. forceStop cancels the timer and closes the dialog.
 */
package com.elvalio.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.model.workout.WorkoutPrepare;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorTroubleshooter;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.ActiveWorkout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SensorAcquisitionDialog extends Dialog
{
    private static final String TAG = "SensorAcquisitionDialog";

    private LinearLayout rootLayout;
    /**
     * One inflated row per entry of sensorsForLayout, in the same order; updateSensorStatus pairs
     * the two lists by index, so they must stay the same length.
     */
    private ArrayList<LinearLayout> childLayouts = new ArrayList();
    private ArrayList<ActiveSensor> sensorsForLayout;

    private Timer sensorSearchTimer = new Timer();
    private TimerTask timerTask;
    /**
     * A Handler made without a looper is bound to the constructing thread's looper; timer ticks
     * post here so views are never touched from the Timer thread.
     */
    private Handler mHandler = new Handler();
    private Date sensorSearchStart;
    /**
     * Set once every row shows connected; the timer keeps firing until forceStop, but later ticks
     * do nothing.
     */
    private boolean isAcquisitionFinished;

    private ActiveWorkout workout;
    private WorkoutPrepare.Weather weather;

    private TextView temperature;
    private ImageView weatherIcon;
    private TextView info;
    
    private LayoutInflater inflater;
    
    /**
     * The back key and outside touches cannot cancel the dialog, so it closes only through
     * forceStop.
     */
    public SensorAcquisitionDialog(Context context, int themeId)
    {
    	super( context, themeId );
    	this.inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	setCancelable( false );
    	setCanceledOnTouchOutside( false );
    }

    @Override
    public void onBackPressed()
    {
        // Because the dialog is not cancelable, the base call does not close it; forceStop stops
        // the timer and dismisses.
        super.onBackPressed();
        forceStop();
    }

    /**
     * Reads the workout's active sensors, so the workout must be set first; setWorkout calls this.
     */
    private void initDialog()
    {
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.sensor_acquisition_dialog );
        
        rootLayout = (LinearLayout)findViewById( R.id.sensor_acquisition_root_layout );
        temperature = (TextView)findViewById( R.id.sensor_acquisition_temperature );
        weatherIcon = (ImageView)findViewById( R.id.sensor_acquisition_weather_icon );
        // A new list, so removing entries below leaves the workout's own sensor list unchanged.
        sensorsForLayout = new ArrayList();
        sensorsForLayout.addAll( workout.getActiveSensors() );

        /** Leave out the location sensor (type 7) for indoor workouts */
        for( int i = 0; i < sensorsForLayout.size(); i++ ){
            ActiveSensor sensor = sensorsForLayout.get( i );
            if( sensor.getType() == SensorTypes.SENSOR_TYPE_GPS
                && workout.getWorkout().isLocationIndoors() ){
                sensorsForLayout.remove( sensor );
            }
        }

        /** Create sub-views, one per sensor */
        for( ActiveSensor sensor : sensorsForLayout ){
            // Rows are added to rootLayout in the same order as sensorsForLayout, which keeps the
            // two index-aligned.
            LinearLayout childLayout = (LinearLayout)inflater.inflate( R.layout.sensor_acquisition_dialog_item, null );
            childLayouts.add( childLayout );
            TextView txt = (TextView)childLayout.findViewById( R.id.sensor_text );
            txt.setText( sensor.getDescription() );
            rootLayout.addView( childLayout );
        }

        /** Add feedback text during timer */
        info = new TextView( getContext() );
        info.setText( R.string.sensor_acquisition_usually_takes_less_than_60_seconds );
        info.setGravity( Gravity.CENTER );
        info.setPadding(0, DensityTool.adjustToDensity(getContext(), 50), 0, 0 );
        info.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );
        rootLayout.addView( info );

        // Taken just before scheduling, so the first tick, which runs at delay 0, measures close
        // to 0 elapsed seconds.
        sensorSearchStart = new Date();

        sensorSearchTimer.schedule( timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( !isAcquisitionFinished ){
                            updateSensorStatus();
                            checkWeather();
                        }
                    }
                } );

            }
        }, 0, 1000 );
    }

    private void checkWeather()
    {
        // Updates only once the workout reports weather; until then the weather views keep their
        // layout defaults.
        if( workout.hasWeather() ){
            int fahrenheit = workout.getTemperature();
            int icon = workout.getWeatherIcon();
            weatherIcon.setImageResource( icon );
            temperature.setText( StringUtil.formatTemperature(fahrenheit) );
        }
    }

    /**
     * The null checks let this be called more than once, and an IllegalArgumentException from
     * dismiss is only logged.
     */
    public void forceStop()
    {
        if( timerTask != null ){
            timerTask.cancel();
            timerTask = null;
        }

        if( sensorSearchTimer != null ){
            // Purge drops the cancelled tasks, then cancel ends the timer thread.
            sensorSearchTimer.purge();
            sensorSearchTimer.cancel();
            sensorSearchTimer = null;
        }

        if( isShowing() ){
            try{
                dismiss();
            }catch( IllegalArgumentException e ){
                DebugLog.e( TAG, "exception caught: " + e );
            }
        }
    }

    public void setWorkout( ActiveWorkout workout )
    {
        this.workout = workout;
        initDialog();
    }

    private void updateSensorStatus()
    {
        Date now = new Date();
        // Whole seconds, truncated: 39.9 s gives 39, so troubleshooting starts at the first tick
        // after 40 full seconds.
        long diff = (now.getTime() - sensorSearchStart.getTime()) / 1000;//calculate second
        DebugLog.i( TAG, "updateSensorStatus: time of search = " + diff + " second(s)" );

        // From 40 s on, every tick runs the troubleshooter over each listed sensor and hands it to
        // the workout; the rows are no longer refreshed.
        if( diff >= 40 ){
            SensorTroubleshooter troubleshooter = new SensorTroubleshooter();
            for( ActiveSensor sensor : sensorsForLayout ){
                troubleshooter.troubleshoot( sensor );
            }
            if( workout != null )
                workout.troubleshootSensors( troubleshooter );
        }
        else{
            // Stays true only if every row is connected, so an empty sensor list counts as
            // complete on the first tick.
            boolean isComplete = true;
            for( int i = 0; i < sensorsForLayout.size(); i++ ){
                ActiveSensor sensor = sensorsForLayout.get( i );
                LinearLayout child = childLayouts.get( i );
                ProgressBar pb = (ProgressBar)child.findViewById( R.id.sensor_progress );
                ImageView iv = (ImageView)child.findViewById( R.id.sensor_image );
                // Connected means a connection state exists and it has not dropped; the spinner
                // then gives way to the type icon, tinted with its type color.
                if( sensor.hasConnectionState() && !sensor.hasConnectionDropped() ){
                    pb.setVisibility( View.GONE );
                    iv.setVisibility( View.VISIBLE );
                    iv.setImageResource( SensorTypes.getSensorIconId(sensor.getType()) );
                    iv.setColorFilter( ContextCompat.getColor(getContext(),SensorTypes.getSensorTintColor(sensor.getType())) );
                }
                else{
                    pb.setVisibility( View.VISIBLE );
                    iv.setVisibility( View.GONE );
                    isComplete = false;
                }
            }

            if( isComplete ){
                // Set before the delayed post, so later ticks skip and sensorConfigurationComplete
                // is posted once.
                isAcquisitionFinished = true;
                info.setText( R.string.done );
                info.setTextSize( TypedValue.COMPLEX_UNIT_SP, 32 );
                // post a delay to show complete state.
                mHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( workout != null ){
                            DebugLog.i( TAG, "Calling sensor config complete from acquisition view" );
                            workout.sensorConfigurationComplete();
                        }
                    }
                }, 2500 );
            }
        }
    }
}
