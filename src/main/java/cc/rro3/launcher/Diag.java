package cc.rro3.launcher;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

/** One startup line about the app and device, crash logging, and a note when the game screen starts. */
final class Diag {
    static void init(Application app) {
        Log.i("RTKU", "app " + Config.VERSION_NAME + " on " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", abis " + Arrays.toString(Build.SUPPORTED_ABIS));
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("RTKU", "crash in " + t.getName(), e);
            if (before != null) before.uncaughtException(t, e);
        });
    }

    static void game(Activity a) {
        Log.i("RTKU", "game screen starts, code layer " + (GameCode.active() ? "active" : "off"));
    }
}
