package android.hardware.bydauto.speed;

import android.content.Context;

/**
 * Stand-in for the head unit's hidden speed device (the car itself can't be had here). It returns
 * the speed that a run or a test sets; null means no value.
 */
public class BYDAutoSpeedDevice {
    public static Double speed;
    private static final BYDAutoSpeedDevice INSTANCE = new BYDAutoSpeedDevice();

    public static BYDAutoSpeedDevice getInstance(Context c) { return INSTANCE; }
    public Double getCurrentSpeed() { return speed; }
}
