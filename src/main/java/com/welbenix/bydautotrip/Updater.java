/*
 * Fetches a JSON feed on a new background thread, reading its URL from the app's preferences on
 * each check, and compares its versionCode with the installed one. An equal or older code reports
 * up to date. A newer one either posts a notification (quiet) or downloads the APK to the cache
 * and opens the system installer. Every outcome, including any exception, reaches the callback,
 * which runs on that worker thread.
 */
package com.welbenix.bydautotrip;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Compares the feed's versionCode with the installed one (feed: versionCode, versionName, apk
 * relative to the feed). The button's check installs a newer APK; the quiet one only notifies.
 */
public final class Updater {
    private static final String TAG = "Updater";
    /** Placeholder: the real feed isn't known here; the "update_url" preference overrides it. */
    static final String DEFAULT_URL = "https://update.invalid/bydautotrip/update.json";

    public interface Callback { void done(String msg, boolean avail); }

    public static void checkAsync(Context c, Callback cb, boolean quiet) {
        // The application context means the thread holds no activity.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                URL feed = new URL(app.getSharedPreferences("bydtrip", Context.MODE_PRIVATE).getString("update_url", DEFAULT_URL));
                JSONObject j = new JSONObject(new String(fetch(feed), "UTF-8"));
                String name = j.optString("versionName");
                // Equal codes count as up to date; only a strictly higher feed code is an update.
                if (j.getInt("versionCode") <= app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode) {
                    cb.done("최신 버전입니다", false);
                } else if (quiet) {
                    // Id 2, so it does not replace the service's foreground notice with id 1.
                    app.getSystemService(NotificationManager.class).notify(2,
                            TripService.note(app, "새 버전 " + name + " 이 있습니다 · 앱에서 설치하세요").setAutoCancel(true).build());
                    cb.done("새 버전 " + name + " 알림", true);
                } else {
                    cb.done("새 버전 " + name + " 을 내려받아 설치합니다", true);
                    install(app, new URL(feed, j.getString("apk")));
                }
            } catch (Throwable e) {
                Log.w(TAG, "업데이트 확인 실패", e);
                cb.done("업데이트 확인 실패: " + e.getMessage(), false);
            }
        }).start();
    }

    /** Saves the APK where provider_paths points (cache/apk) and opens the installer on it. */
    private static void install(Context c, URL apk) throws IOException {
        File dir = new File(c.getCacheDir(), "apk");
        dir.mkdirs();
        File f = new File(dir, "update.apk");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(fetch(apk)); }
        // The authority must match the one the file provider is declared under, and cache/apk must
        // be one of its roots.
        Uri u = FileProvider.getUriForFile(c, c.getPackageName() + ".provider", f);
        c.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static byte[] fetch(URL u) throws IOException {
        try (InputStream in = u.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Reads the whole body into memory.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }
}
