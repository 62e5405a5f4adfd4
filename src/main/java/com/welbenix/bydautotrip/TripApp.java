/*
 * At each process start on API 28 and later, reflection calls Class.getDeclaredMethod on itself to
 * look up VMRuntime's getRuntime and setHiddenApiExemptions. It then passes the prefix "L", with
 * which every class descriptor begins. Any failure is logged as a warning and startup continues.
 */
package com.welbenix.bydautotrip;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class TripApp extends Application {
    private static final String TAG = "TripApp";
    @Override
    public void onCreate() {
        super.onCreate();
        exemptHiddenApis();
    }
    /** Android 9+ 에서 리플렉션으로 VMRuntime.setHiddenApiExemptions("L") 를 호출해 hidden API 제한을 푼다 */
    private void exemptHiddenApis() {
        if (Build.VERSION.SDK_INT < 28) return;
        try {
            Method getDeclared = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) Class.class.getDeclaredMethod("forName", String.class)
                    .invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclared.invoke(vmRuntime, "getRuntime", new Class<?>[0]);
            Method setExemptions = (Method) getDeclared.invoke(vmRuntime, "setHiddenApiExemptions",
                    new Class<?>[]{ String[].class });
            Object runtime = getRuntime.invoke(null);
            // Casting to Object makes invoke treat the array as the single String[] argument
            // instead of spreading it as varargs.
            setExemptions.invoke(runtime, (Object) new String[]{ "L" });
            Log.i(TAG, "hidden API exemption 적용");
        } catch (Throwable t) {
            Log.w(TAG, "hidden API exemption 실패: " + t);
        }
    }
}
