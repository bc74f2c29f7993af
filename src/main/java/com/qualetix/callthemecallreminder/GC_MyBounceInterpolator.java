/*
 * Maps animation time t to 1 − e^(−t/amplitude)·cos(frequency·t), which starts at 0 when t is 0
 * and swings around 1 with decaying overshoot.
 */
package com.qualetix.callthemecallreminder;

import android.view.animation.Interpolator;

public class GC_MyBounceInterpolator implements Interpolator
{
    private double mAmplitude = 1;
    private double mFrequency = 10;

    GC_MyBounceInterpolator(double amplitude, double frequency)
    {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    public float getInterpolation(float time)
    {
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
