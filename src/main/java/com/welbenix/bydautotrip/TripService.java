/*
 * Polls the car's odometer, energy counter, speed and charge level by reflection and renders one
 * or two efficiency figures in a draggable overlay window. onCreate wires the preference listener
 * and both vehicle objects and starts a quiet update check. Each start re-enters the foreground,
 * adds the overlay if permitted and restarts a self-rescheduling tick on a main-looper handler.
 * Each tick reads then draws, and any preference write, including the service's own baseline and
 * position saves, also redraws. The full-charge baseline persists in preferences, while the trip
 * baseline lives only in this instance.
 */
package com.welbenix.bydautotrip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service: reads the car through the head unit's hidden vehicle classes and shows the
 * efficiency since the full-charge and trip baselines in an overlay, redrawn on any change to
 * "bydtrip".
 */
public class TripService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "TripService";
    // Order of MainActivity's colour chips; each pair is {background, text}.
    private static final List<String> THEMES = Arrays.asList("dark", "light", "green", "amber", "cyan", "clear", "clearb");
    /**
     * Indexed in step with THEMES; the clear themes have background 0, fully transparent, so only
     * the text shows.
     */
    private static final int[][] COLORS = {{0xE0000000, 0xFFFFFFFF}, {0xE0FFFFFF, 0xFF000000}, {0xE0000000, 0xFF2ECC8F},
            {0xE0000000, 0xFFFFB300}, {0xE0000000, 0xFF4FC3F7}, {0, 0xFFFFFFFF}, {0, 0xFF000000}};

    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private SharedPreferences sp;
    private WindowManager wm;
    private WindowManager.LayoutParams lp;
    TextView ov;
    private Object stat, speed;
    /**
     * NaN until read; tripOdo/tripCon copy the first reading of this instance and are never saved,
     * so the trip restarts with the service.
     */
    private double odo = Double.NaN, con = Double.NaN, kmh = Double.NaN, tripOdo = Double.NaN, tripCon = Double.NaN;
    private boolean moved;
    private float downX, downY;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        sp = getSharedPreferences("bydtrip", MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        stat = device("android.hardware.bydauto.statistic.BYDAutoStatisticDevice");
        speed = device("android.hardware.bydauto.speed.BYDAutoSpeedDevice");
        Updater.checkAsync(this, (msg, avail) -> Log.i(TAG, "업데이트: " + msg), true);
    }

    /** Every start reads and redraws; RESET first sets the full-charge baseline. */
    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // Foreground comes first; id 1 is the ongoing notice, apart from Updater's id 2.
        startForeground(1, note(this, "전비를 표시하고 있습니다").setOngoing(true).build());
        showOverlay();
        // Dropping the pending tick lets the direct tick() below leave exactly one loop scheduled,
        // however many starts arrive.
        h.removeCallbacks(tick);
        if (i != null && "RESET".equals(i.getAction())) {
            // Reads first so that an intent without odo/con extras takes the current reading as
            // the baseline.
            read();
            setFull(i.getDoubleExtra("odo", odo), i.getDoubleExtra("con", con));
        }
        tick();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        h.removeCallbacks(tick);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        if (ov != null) try { wm.removeView(ov); } catch (Throwable e) { Log.w(TAG, "오버레이 제거 실패", e); }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) { draw(); }

    /** 주행 중 1초 · 주차 중 30초 */
    private void tick() {
        read(); draw();
        // A NaN speed compares false, so an unreadable speed polls at the parked 30 s rate.
        h.postDelayed(tick, kmh > 0 ? 1000 : 30000);
    }

    private void read() {
        odo = value(stat, "getTotalMileageValue");
        con = value(stat, "getTotalElecConValue");
        kmh = value(speed, "getCurrentSpeed");
        if (Double.isNaN(tripOdo)) { tripOdo = odo; tripCon = con; }
        if (kmh > 0) moved = true;
        // While charge reads 100 or more, every read moves the full-charge baseline to the current
        // reading; a NaN charge compares false.
        if (value(stat, "getSOCBatteryPercentage") >= 100 && !Double.isNaN(odo) && !Double.isNaN(con)) setFull(odo, con);
    }

    private void setFull(double o, double c) {
        // Preferences hold no double, so the exact bits go into a long; pref() reverses this and
        // gives NaN for an absent key.
        sp.edit().putLong("full_odo", Double.doubleToLongBits(o)).putLong("full_con", Double.doubleToLongBits(c)).apply();
    }
    private double pref(String key) { return Double.longBitsToDouble(sp.getLong(key, Double.doubleToLongBits(Double.NaN))); }

    private Object device(String cls) {
        // Calls the static getInstance(Context) by reflection; any failure gives null, which
        // value() turns into NaN.
        try { return Class.forName(cls).getMethod("getInstance", Context.class).invoke(null, this); }
        catch (Throwable e) { Log.w(TAG, "차량 클래스 없음: " + cls + " " + e); return null; }
    }
    /** A value that can't be had is NaN, so it shows no number. */
    private double value(Object dev, String m) {
        if (dev == null) return Double.NaN;
        // Any exception, including unboxing a null result, becomes NaN.
        try { return ((Number) dev.getClass().getMethod(m).invoke(dev)).doubleValue(); }
        catch (Throwable e) { Log.w(TAG, m + " 읽기 실패: " + e); return Double.NaN; }
    }

    /** Distance over energy since the base, or kWh/100km; "--" while no energy has been used. */
    private String eff(double baseOdo, double baseCon) {
        // Example: odo 1000 and con 200 against base 900 and 190 give 100 km over 10 kWh, so 10.0
        // km/kWh, or 10 * 100 / 100 = 10.0 kWh/100km.
        double km = odo - baseOdo, kwh = con - baseCon;
        boolean per100 = sp.getBoolean("ov_per100", false);
        // The negated tests also reject NaN from a missing reading or an unsaved base; km 0 is
        // refused only per 100 km, where it would divide by zero.
        if (!(kwh > 0) || !(km >= 0) || per100 && km == 0) return "--";
        return per100 ? String.format(Locale.US, "%.1f kWh/100km", kwh * 100 / km)
                : String.format(Locale.US, "%.1f km/kWh", km / kwh);
    }

    private void draw() {
        if (ov == null) return;
        boolean label = sp.getBoolean("ov_label", true);
        List<String> items = new ArrayList<>();
        if (sp.getBoolean("show_full", true)) items.add((label ? "완충 후 " : "") + eff(pref("full_odo"), pref("full_con")));
        if (sp.getBoolean("show_trip", false) && moved) items.add((label ? "이번 주행 " : "") + eff(tripOdo, tripCon));
        // With both items off, or with only the trip item before the car has moved, the text is
        // empty.
        ov.setText(TextUtils.join(sp.getBoolean("ov_twoline", false) ? "\n" : "   ", items));
        // An unknown theme gives index -1, which is clamped to 0, the dark pair; "light" gives 1,
        // black on near-white.
        int[] c = COLORS[Math.max(0, THEMES.indexOf(sp.getString("ov_theme", "dark")))];
        ov.setBackgroundColor(c[0]);
        ov.setTextColor(c[1]);
        ov.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("ov_size", 14));
    }

    /** ov_x/ov_y are offsets from the top centre, where the overlay sits when neither is saved. */
    private void showOverlay() {
        // A start without the permission leaves ov null, and the next start tries again.
        if (ov != null) return;
        if (!Settings.canDrawOverlays(this)) { Log.w(TAG, "다른 앱 위에 표시 권한 없음"); return; }
        ov = new TextView(this);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        ov.setPadding(pad, pad / 2, pad, pad / 2);
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.x = sp.getInt("ov_x", 0);
        lp.y = sp.getInt("ov_y", 0);
        ov.setOnTouchListener(this::drag);
        // ov goes back to null so that draw stays a no-op and a later start retries.
        try { wm.addView(ov, lp); } catch (Throwable e) { Log.w(TAG, "오버레이 표시 실패", e); ov = null; }
    }

    private boolean drag(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            // Stores the gap between window offset and finger so the window follows the finger's
            // travel without jumping; e.g. down at (100, 100) with offset (0, 0) stores (-100,
            // -100).
            case MotionEvent.ACTION_DOWN: downX = lp.x - e.getRawX(); downY = lp.y - e.getRawY(); break;
            case MotionEvent.ACTION_MOVE:
                // Continuing the example, a move to (150, 180) places the window at (50, 80) from
                // the top centre.
                lp.x = (int) (downX + e.getRawX()); lp.y = (int) (downY + e.getRawY());
                wm.updateViewLayout(ov, lp); break;
            // Saved once per drag, on release; the write also redraws through the listener.
            case MotionEvent.ACTION_UP: sp.edit().putInt("ov_x", lp.x).putInt("ov_y", lp.y).apply(); break;
        }
        return true;
    }

    /** A notification that opens the settings screen, on the app's channel on API 26+. */
    static Notification.Builder note(Context c, String text) {
        Notification.Builder b = new Notification.Builder(c);
        if (Build.VERSION.SDK_INT >= 26) {
            c.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("trip", "자동전비", NotificationManager.IMPORTANCE_LOW));
            b.setChannelId("trip");
        }
        return b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("자동전비").setContentText(text)
                .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
    }
}
