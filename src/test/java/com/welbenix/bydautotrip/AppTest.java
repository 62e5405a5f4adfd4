/*
 * Runs the app under Robolectric to check the main screen, the boot start, the application class
 * and Updater's three outcomes. Update tests point the saved feed URL at a local HttpServer
 * serving files from stubs/feed and press the screen's check button. They then poll the main
 * looper until a toast, started activity or notification appears, since the check finishes on its
 * own thread.
 */
package com.welbenix.bydautotrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Supplier;

/** The screen, boot and start, and Updater against stubs/feed. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenShowsVersionAndStartsService() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fails unless one view's whole text matches exactly, version line included.
        Launch.find(a, "주행 중 1초 · 주차 중 30초마다 값을 읽습니다   |   차량을 조작하지 않고 값만 읽습니다\n버전 1.0");
        // Building the screen alone is enough to start the service.
        assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void overlayPermissionButtonOpensSettingsOnlyWhileMissing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(false);
        Launch.find(a, "다른 앱 위에 표시 허용").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:com.welbenix.bydautotrip", i.getDataString());
        assertEquals("허용 후 돌아와 '표시 시작'을 누르세요", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        Launch.find(a, "다른 앱 위에 표시 허용").performClick();
        // With the permission granted the button starts no activity, only the toast.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("이미 허용되어 있습니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast so that the receiver's start is recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void applicationIsTripApp() {
        assertTrue(app instanceof TripApp);
    }

    private HttpServer server;

    /** Serves stubs/feed on 127.0.0.1; json, where given, replaces update.json. */
    private void feed(String json) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A given json answers any .json path; every other path reads a file under stubs/feed
            // relative to the working directory, e.g. /app.apk.
            byte[] b = json != null && path.endsWith(".json") ? json.getBytes("UTF-8") : Files.readAllBytes(Paths.get("stubs/feed" + path));
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        url("http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
    }
    private void url(String u) { app.getSharedPreferences("bydtrip", 0).edit().putString("update_url", u).apply(); }

    @After
    public void stop() { if (server != null) server.stop(0); }

    /** Runs the main looper until f has an answer. */
    private static <T> T await(Supplier<T> f) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, running due main-thread work before each check.
        for (int n = 0; n < 1000; n++) {
            ShadowLooper.idleMainLooper();
            T t = f.get();
            if (t != null) return t;
            Thread.sleep(10);
        }
        throw new AssertionError("응답 없음");
    }
    private String pressCheck() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.find(a, "업데이트 확인").performClick();
        // Returns as soon as any toast exists.
        return await(ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void newerVersionOpensInstallerOnDownloadedApk() throws Exception {
        feed(null);
        // The served update.json must carry a versionCode above the installed one and versionName
        // 1.1.
        assertEquals("새 버전 1.1 을 내려받아 설치합니다", pressCheck());
        Intent i = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI goes through the provider's openFile and must give the served
        // APK's exact bytes.
        try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/feed/app.apk")), in.readAllBytes());
        }
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // The result relies on the installed versionCode being 1, the equal case.
        feed("{\"versionCode\": 1, \"versionName\": \"1.0\", \"apk\": \"app.apk\"}");
        assertEquals("최신 버전입니다", pressCheck());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreachableFeedFails() throws Exception {
        // Port 1 on loopback is expected to refuse the connection, which leads to the failure
        // branch.
        url("http://127.0.0.1:1/update.json");
        assertTrue(pressCheck().startsWith("업데이트 확인 실패"));
    }

    @Test
    public void serviceStartOnlyNotifiesOfNewerVersion() throws Exception {
        feed(null);
        // Only create runs; onCreate's quiet check must post notification 2 and never open the
        // installer.
        Robolectric.buildService(TripService.class).create();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).getNotification(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
