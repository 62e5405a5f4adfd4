/*
 * Drives one full run of the app. Readings and the feed URL come from system properties, the
 * screen is built, and the service is built from the intent the screen started. The typed
 * baseline's start is then handed to the same instance, and every text is printed. Its helpers
 * views, baseline and find also serve the other tests.
 */
package com.welbenix.bydautotrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, run only when named (see README): the screen opens as from the launcher, the
 * stand-in car reads -Dodo -Dcon -Dsoc -Dspeed, TripService gets the screen's intents (with
 * -Dfull_odo -Dfull_con typed as the baseline), and the screen's and the overlay's texts print.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Sends Log output, the service's and Updater's included, to standard output.
        ShadowLog.stream = System.out;
        BYDAutoStatisticDevice.mileage = Double.valueOf(System.getProperty("odo", "2400"));
        BYDAutoStatisticDevice.elecCon = Double.valueOf(System.getProperty("con", "410"));
        BYDAutoStatisticDevice.soc = Double.valueOf(System.getProperty("soc", "80"));
        BYDAutoSpeedDevice.speed = Double.valueOf(System.getProperty("speed", "0"));
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("bydtrip", 0).edit()
                .putString("update_url", System.getProperty("feed", "http://127.0.0.1:8000/update.json")).apply();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds the service from the intent the screen started, then creates it and starts it
        // with startId 1.
        TripService s = Robolectric.buildService(TripService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The button's click queues another start, whose intent carries the typed baseline.
        baseline(a, System.getProperty("full_odo", "2263"), System.getProperty("full_con", "392.3"));
        // Handing that start to the same instance redraws against the new baseline; with the
        // defaults, 137 km over 17.7 kWh shows 7.7 km/kWh.
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        for (View v : views(a.getWindow().getDecorView())) if (v instanceof TextView) System.out.println("[화면] " + ((TextView) v).getText());
        // ov is null when the overlay could not be added.
        System.out.println("[오버레이] " + (s.ov == null ? "(없음)" : s.ov.getText()));
    }

    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        // Pre-order with the root first, so find returns the first match in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Types the baseline fields and presses their button. */
    static void baseline(MainActivity a, String odo, String con) {
        List<EditText> f = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView())) if (v instanceof EditText) f.add((EditText) v);
        // Assumes the first two fields in tree order are odometer then energy; fewer than two
        // throws.
        f.get(0).setText(odo);
        f.get(1).setText(con);
        find(a, "이 값으로 기준 설정").performClick();
    }

    /** The screen's view with the given text. */
    static TextView find(MainActivity a, String text) {
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        throw new AssertionError("화면에 없음: " + text);
    }
}
