/*
 * Checks the overlay's text, colours, position and timing through MainActivity's buttons, with the
 * car readings set directly on the device classes' static fields. Intents the screen starts are
 * delivered by hand to one service instance, and the main looper's clock is advanced to run the
 * poll ticks. setUp points the update URL at port 1, so onCreate's quiet check fails without
 * network.
 */
package com.welbenix.bydautotrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    private ServiceController<TripService> svc;

    @Before
    public void setUp() {
        car(1000.0, 200.0, 50.0, 0.0);
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("bydtrip", 0).edit().putString("update_url", "http://127.0.0.1:1/").apply();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        svc = Robolectric.buildService(TripService.class).create();
        send();
    }

    private static void car(Double odo, Double con, Double soc, Double speed) {
        BYDAutoStatisticDevice.mileage = odo;
        BYDAutoStatisticDevice.elecCon = con;
        BYDAutoStatisticDevice.soc = soc;
        BYDAutoSpeedDevice.speed = speed;
    }

    /** Hands the service each start that the app sent, as Android does. */
    private void send() {
        // Delivers all queued intents, in order, to the same instance with startId 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) svc.get().onStartCommand(i, 0, 1);
    }
    private void click(String text) { Launch.find(a, text).performClick(); send(); }
    /**
     * A fresh instance has no in-memory trip base, and its first start reads the saved position
     * and full-charge baseline from preferences.
     */
    private void restart() { svc.destroy(); svc = Robolectric.buildService(TripService.class).create(); click("표시 시작"); }
    private void reset(String odo, String con) { Launch.baseline(a, odo, con); send(); }
    private TextView ov() { return svc.get().ov; }
    private String text() { return ov().getText().toString(); }
    private void wait(int seconds) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); }
    private WindowManager.LayoutParams lp() { return (WindowManager.LayoutParams) ov().getLayoutParams(); }

    @Test
    public void startShowsOverlayAndNotification() {
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        ShadowLooper.idleMainLooper();
        assertTrue(ov().isAttachedToWindow());
        // No full-charge baseline is saved and SOC is 50, so the figure is "--".
        assertEquals("완충 후 --", text());
    }

    @Test
    public void itemsAndFormatFollowTheScreen() {
        reset("900", "190");
        // 1000 - 900 = 100 km over 200 - 190 = 10 kWh.
        assertEquals("완충 후 10.0 km/kWh", text());
        click("이번 주행");
        // The trip item stays hidden until a positive speed is read.
        assertEquals("완충 후 10.0 km/kWh", text());
        car(1012.0, 202.0, 50.0, 50.0);
        // The 30 s parked tick reads speed 50: full is 112 km / 12 kWh = 9.3, and the trip from
        // setUp's 1000/200 gives 12 / 2 = 6.0.
        wait(30);
        assertEquals("완충 후 9.3 km/kWh   이번 주행 6.0 km/kWh", text());
        click("두 줄");
        assertEquals("완충 후 9.3 km/kWh\n이번 주행 6.0 km/kWh", text());
        click("이름표");
        click("kWh/100km");
        // Per 100 km: 12 * 100 / 112 = 10.7 and 2 * 100 / 12 = 16.7.
        assertEquals("10.7 kWh/100km\n16.7 kWh/100km", text());
        click("완충 후");
        assertEquals("16.7 kWh/100km", text());
    }

    @Test
    public void colourAndSizeReachTheRunningOverlayWithoutStart() {
        Launch.find(a, "흰/검정").performClick();
        // These clicks start nothing, so the colour reaches the overlay only through the
        // preference listener.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0xE0FFFFFF, ((ColorDrawable) ov().getBackground()).getColor());
        assertEquals(0xFF000000, ov().getCurrentTextColor());
        Launch.find(a, "투명/흰").performClick();
        assertEquals(0, ((ColorDrawable) ov().getBackground()).getColor());
        Launch.find(a, "21").performClick();
        // Text size is set in sp, so the pixels are 21 times the scaled density.
        assertEquals(21 * app.getResources().getDisplayMetrics().scaledDensity, ov().getTextSize(), 0.01);
    }

    @Test
    public void dragIsSavedAndResetReturnsToTopCentre() {
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100, 100}, {MotionEvent.ACTION_MOVE, 150, 180}, {MotionEvent.ACTION_UP, 150, 180}})
            ov().dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
        // Down at (100, 100) and a move to (150, 180) from offset (0, 0) give (50, 80).
        assertEquals(50, app.getSharedPreferences("bydtrip", 0).getInt("ov_x", 0));
        restart();
        assertEquals(50, lp().x);
        assertEquals(80, lp().y);
        Launch.find(a, "위치 초기화 (중앙 상단으로)").performClick();
        restart();
        assertEquals(0, lp().x);
        assertEquals(0, lp().y);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, lp().gravity);
    }

    @Test
    public void fullChargeSetsBaselineThatSurvivesRestart() {
        // SOC 100 makes the start's read save 1000/200 as the full-charge baseline.
        car(1000.0, 200.0, 100.0, 0.0);
        click("표시 시작");
        car(1050.0, 205.0, 90.0, 0.0);
        restart();
        // The new instance reads 1050/205: 50 km / 5 kWh = 10.0.
        assertEquals("완충 후 10.0 km/kWh", text());
    }

    @Test
    public void emptyResetTakesTheCurrentReading() {
        // With empty fields the service uses the current reading 1000/200 as the base; after the
        // next tick, 10 km / 2 kWh = 5.0.
        reset("", "");
        car(1010.0, 202.0, 50.0, 0.0);
        wait(30);
        assertEquals("완충 후 5.0 km/kWh", text());
    }

    @Test
    public void readsEverySecondWhileMovingAndThirtyWhileParked() {
        reset("900", "190");
        car(1010.0, 200.0, 50.0, 0.0);
        // While parked, the next tick comes 30 s after the reset's, so one second shows no change.
        wait(1);
        assertEquals("완충 후 10.0 km/kWh", text());
        wait(29);
        // At the 30 s tick: 110 km / 10 kWh = 11.0.
        assertEquals("완충 후 11.0 km/kWh", text());
        car(1010.0, 200.0, 50.0, 50.0);
        wait(30);
        car(1030.0, 202.0, 50.0, 50.0);
        // The tick that read speed 50 rescheduled at 1 s: 130 km / 12 kWh = 10.8.
        wait(1);
        assertEquals("완충 후 10.8 km/kWh", text());
    }

    @Test
    public void missingCarValuesShowNoNumber() {
        car(null, null, null, null);
        click("표시 시작");
        // Null readings fail unboxing in value() and become NaN.
        assertEquals("완충 후 --", text());
    }
}
