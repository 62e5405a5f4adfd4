package android.hardware.bydauto.statistic;

import android.content.Context;

/**
 * Stand-in for the head unit's hidden statistic device (the car itself can't be had here). It
 * returns the readings that a run or a test sets and computes nothing; null means no value.
 */
public class BYDAutoStatisticDevice {
    public static Double mileage, elecCon, soc;
    private static final BYDAutoStatisticDevice INSTANCE = new BYDAutoStatisticDevice();

    public static BYDAutoStatisticDevice getInstance(Context c) { return INSTANCE; }
    public Double getTotalMileageValue() { return mileage; }
    public Double getTotalElecConValue() { return elecCon; }
    public Double getSOCBatteryPercentage() { return soc; }
}
