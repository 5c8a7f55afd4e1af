/*
 * Produces a stream of random heart-rate readings: a Timer thread updates the current, average and
 * maximum BPM once a second and pushes the shared instance through an RxJava emitter. get() builds
 * the singleton together with a published ConnectableObservable. The emitter is captured only when
 * that observable's source is subscribed, which publish() defers until connect(), so earlier ticks
 * update the figures without emitting anything. cancel() stops the timer and clears the singleton,
 * so the next get() starts with fresh totals.
 */
package com.elvalio.app.model.dashboard;

import com.elvalio.kit.development.DebugLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observables.ConnectableObservable;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MockWorkout implements ObservableOnSubscribe<MockWorkout>
{
    private static MockWorkout mockWorkout;
    String id;
    
    float bpm;
    int totalBeats;
    int count;
    float avgBPM;
    float maxBPM;
    float watts;
    
    Timer timer;
    
    public ConnectableObservable<MockWorkout> observable;
    /**
     * Volatile because subscribe() sets it on the main thread while the Timer thread reads it on
     * every tick.
     */
    volatile ObservableEmitter<MockWorkout> emitter;
    
    public static synchronized MockWorkout get() {
        if (mockWorkout == null) {
            mockWorkout = new MockWorkout("test");
            // subscribeOn runs the emitter-capturing subscribe() on the main thread, and observeOn
            // moves each onNext from the Timer thread to the main thread before subscribers see
            // it.
            mockWorkout.observable = Observable.create(mockWorkout)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .publish();
            
        }
        
        return mockWorkout;
    }
    
    public MockWorkout(String id) {
        this.id = id;
        // The timer starts here, so statistics accumulate from construction, before any emitter
        // exists.
        startDataFlow();
    }
    
    @Override
    public void subscribe(ObservableEmitter<MockWorkout> emitter) throws Exception {
        System.out.println("subscribed to: " + id);
        this.emitter = emitter;
    }
    
    private void startDataFlow() {
        System.out.println("startDataFlow(): " + this.id);
        final Random random = new Random();
        
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                System.out.println("Thread: " + Thread.currentThread().getName());
                // The update holds the same monitor as the synchronized getters, so a getter never
                // reads a field halfway through a tick.
                synchronized (MockWorkout.this) {
                count++;
                bpm = random.nextFloat() * 150;
                totalBeats += Math.round(bpm);
                // Running mean of rounded readings: ticks of 100.2 and 50.7 add 100 and 51, so at
                // count 2 avgBPM is 151 / 2 = 75.5.
                avgBPM = (float) totalBeats / count;
                
                if (maxBPM < bpm)
                    maxBPM = bpm;
                }
                
                // Emitting happens outside the lock, and ticks are dropped while no emitter is
                // set.
                if (emitter != null)
                    emitter.onNext(MockWorkout.this);
            }
        }, 0, 1000);
    }
    
    public static void cancel() {
        if (mockWorkout.timer != null)
        {
            mockWorkout.timer.purge();
            mockWorkout.timer.cancel();
            mockWorkout.timer = null;
        }
        
        mockWorkout = null;
    }
    
    synchronized String getCurrBPM() {
        return String.format(Locale.getDefault(), "%1.0f", bpm);
    }
    
    synchronized String getAvgBPM() {
        return String.format(Locale.getDefault(), "%1.1f", avgBPM);
    }
    
    synchronized String getMaxBPM() {
        return String.format(Locale.getDefault(), "%1.0f", maxBPM);
    }
    
    /**
     * Times 10,000 calls to getCurrBPM made through a by-name lookup and invoke, then 10,000
     * direct calls, and logs both durations in milliseconds; the lookup sits inside the loop, so
     * its cost is part of the reflective figure.
     */
    public void testReflection()
    {
        String currBPM = null;
        long startTime = System.currentTimeMillis();
        
        for (int i=0; i<10000; i++)
        {
            try
            {
                Method method =  Class.forName("com.elvalio.app.model.dashboard.MockWorkout").getDeclaredMethod("getCurrBPM");
                currBPM = (String) method.invoke(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
        
        long endTime = System.currentTimeMillis();
        DebugLog.i("MockWorkout", "endTime: (reflective) " + (endTime - startTime) + "ms");
        startTime = System.currentTimeMillis();
        
        for (int i=0; i<10000; i++)
        {
            getCurrBPM();
        }
        
        endTime = System.currentTimeMillis();
        DebugLog.i("MockWorkout", "endTime (non-reflective) " + (endTime - startTime) + "ms");
    }
}
