/*
 * A foreground service that runs Updater.apply() on its own thread while holding a partial wake
 * lock and a Wi-Fi lock. A main-looper runnable refreshes a progress notification every 2 seconds
 * from the engine's byte counters. When apply() returns, finishUp runs on the main thread to stop
 * the ticker and release both locks. onTimeout sets the engine's stop flag, which ends apply(),
 * and finishUp then posts a separate paused notice.
 */
package cc.rro3.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/** Foreground service running a download; only one run at a time. */
public class UpdateService extends Service {
    static final String CH = "update";
    static final int ID = 1;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private Handler handler;
    private Runnable tick;
    private volatile boolean timedOut;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * A negative pct gives a notice that can be dismissed and has no progress bar; finishUp uses
     * this for the paused notice.
     */
    private Notification note(String text, int pct) {
        // Tapping the notice opens LauncherActivity, reusing it if it is already on top.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CH)
                .setContentTitle("rRO3").setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pi).setOngoing(pct >= 0);
        if (pct >= 0) b.setProgress(100, pct, false);
        return b.build();
    }

    /**
     * startForeground runs before the running check, so even a start that returns early has called
     * it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CH, T.of("note_channel"),
                        NotificationManager.IMPORTANCE_LOW));
        // From Q on, the service declares the dataSync type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(ID, note(T.of("download"), 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ID, note(T.of("download"), 0));

        Updater u = Updater.get(this);
        // A second start adds no thread and no locks; the current run keeps going. running is set
        // here, not only in apply(), so a start before the worker reaches apply() sees it too.
        if (u.running) return START_NOT_STICKY;
        u.running = true;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rro3:update");
        wakeLock.acquire(12L * 3600L * 1000L);   // held at most 12 hours
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "rro3:update");
        wifiLock.acquire();

        handler = new Handler(Looper.getMainLooper());
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        tick = new Runnable() {
            @Override public void run() {
                // The floor of 1 avoids dividing by zero before the total is known; for example,
                // 50 of 200 bytes gives 25.
                long total = Math.max(1, u.eng.totalBytes);
                int pct = (int) Math.min(100, u.eng.doneBytes.get() * 100 / total);
                nm.notify(ID, note(T.of("download"), pct));
                // The runnable reschedules itself, and only removeCallbacks in finishUp ends the
                // cycle.
                handler.postDelayed(this, 2000);
            }
        };
        handler.postDelayed(tick, 2000);

        new Thread(() -> {
            u.apply();
            // finishUp is posted to the main looper, the same thread that runs tick, so removing
            // tick there cannot race with a tick in progress.
            handler.post(this::finishUp);
        }, "rro3-update").start();
        return START_NOT_STICKY;
    }

    private void finishUp() {
        if (handler != null) handler.removeCallbacks(tick);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // It uses id 2 so the notice is not the foreground one that stopForeground just removed.
        if (timedOut)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(2, note(T.of("paused_note"), -1));
        stopSelf();
    }

    @Override public void onTimeout(int startId, int fgsType) {
        Updater u = Updater.get(this);
        u.eng.stop = true;          // the download stops; finishUp then releases everything
        timedOut = true;
        Log.i("RTKU", "dataSync timeout " + fgsType);
    }
}
