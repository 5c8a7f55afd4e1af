/*
 * Pairs an intensity with its MET value as a plain mutable holder; the constructor sets both, and
 * each getter or setter reads or replaces one field without any range checks.
 */
package com.elvalio.app.model.preferences;

public class MetForIntensity
{
    float intensity;

    // The MET value for the given intensity
    float value;

    public MetForIntensity(float intensity, float value)
    {
        this.intensity = intensity;
        this.value = value;
    }

    public float getIntensity()
    {
        return intensity;
    }

    public void setIntensity(float intensity)
    {
        this.intensity = intensity;
    }

    public float getValue()
    {
        return value;
    }

    public void setValue(float value)
    {
        this.value = value;
    }
}
