/*
 * Runs the launcher's startup steps in a fixed order. When GameCode reports an active layer, it
 * reports GameCode.apk as the package code path and lets GameCode adjust the returned
 * ApplicationInfo.
 */
package cc.rro3.launcher;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Diag.init(this);
        RtkFix.lang(this);
        RtkFix.check(this);
        // Loading this native library is best-effort. Any Throwable, including a missing library,
        // is swallowed so startup continues.
        try { System.loadLibrary("gadget"); } catch (Throwable ignored) { }
        Endpoints.start(getFilesDir());
        // Resets the channel, base URLs and key to their built-in values before the steps that
        // follow.
        Config.refresh();
        Endpoints.forGame();
        T.followGame(this);
    }

    @Override
    public String getPackageCodePath() {
        return GameCode.active() ? GameCode.apk : super.getPackageCodePath();
    }

    @Override
    public String getPackageResourcePath() {
        return super.getPackageResourcePath();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = super.getApplicationInfo();
        GameCode.apply(info);
        return info;
    }
}
