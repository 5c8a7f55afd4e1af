/*
 * Keeps a moving average over the last window samples. A queue holds the samples and a running sum
 * is updated as each one enters and the oldest leaves.
 */
package com.elvalio.app.util;

import java.util.LinkedList;
import java.util.Queue;

public class RollingAverage {

    private final Queue<Float> movingAverageList = new LinkedList<>();
    private final int window;
    private float movingAverageSum = 0F;

    public RollingAverage(int window) {
        this.window = window;
    }

    public void accept(float sample) {
        try {
            movingAverageSum += sample;
            movingAverageList.add(sample);
            while (movingAverageList.size() > window) {
                movingAverageSum -= movingAverageList.remove();
            }
        }catch (Exception ignore){}
    }

    public float get() {
        // The divisor is the window, not the sample count, so early results are scaled down: with
        // window 4 and samples 2 and 4, get returns 1.5.
        return movingAverageSum / (float) window;
    }
}
