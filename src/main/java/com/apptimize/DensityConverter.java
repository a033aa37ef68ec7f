package com.apptimize;

import android.content.res.Resources;

/**
 * Converts integer sizes between plain and display-density units by multiplying or dividing by a
 * fixed factor and rounding to an int.
 */
public class DensityConverter implements Converter<Number, Number> {

    private float factor;

    public DensityConverter(float factor) {
        this.factor = factor;
    }

    public static DensityConverter ofDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().density);
    }

    public static DensityConverter ofScaledDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number convertBack(Number plainValue) {
        return (int)(plainValue.intValue() / factor + 0.5f);
    }

    @Override
    public Number convert(Number densityValue) {
        // intValue truncates the input first. With factor 2.625, 10 becomes (int)(26.25 + 0.5) =
        // 26, and convertBack(26) gives (int)(9.90 + 0.5) = 10.
        return (int)(densityValue.intValue() * factor + 0.5f);
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Number> getTargetType() {
        return Number.class;
    }

}
