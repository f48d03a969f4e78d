/*
 * Relaunches the app once its main process is gone. onCreate posts a poll that reschedules itself,
 * looks up the process named after the package, kills it after 2s and stops waiting after 8s. It
 * then starts LauncherActivity in a cleared task, forwards a repair action, and kills its own
 * process a second later.
 */
package cc.rro3.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

public class RestartActivity extends Activity {

    final Handler h = new Handler();

    /**
     * Pid of the running process whose name equals the package name, or 0 when none is listed;
     * this activity has to run under a different process name, or it would find and kill itself.
     */
    int mainPid() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p.processName.equals(getPackageName())) return p.pid;
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        final long start = System.currentTimeMillis();
        h.post(new Runnable() {
            @Override public void run() {
                int pid = mainPid();
                long waited = System.currentTimeMillis() - start;
                // Wait up to 8s for the main process to go away, polling every 50ms
                if (pid > 0 && waited < 8000) {
                    // after 2s, kill it outright
                    if (waited >= 2000) Process.killProcess(pid);
                    h.postDelayed(this, 50);
                    return;
                }
                // Reached once no such process is listed or 8000ms have passed, whichever comes
                // first.
                Intent i = new Intent(RestartActivity.this, LauncherActivity.class)
                         .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // carry the repair action over to the relaunch
                if ("br.com.chronicles.ro3.REPAIR".equals(getIntent().getAction())) {
                    i.setAction("br.com.chronicles.ro3.REPAIR");
                }
                startActivity(i);
                finish();
                // give the relaunch time to appear, then end this process
                h.postDelayed(new Runnable() {
                    @Override public void run() { Process.killProcess(Process.myPid()); }
                }, 1000);
            }
        });
    }
}
