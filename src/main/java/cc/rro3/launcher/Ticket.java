/*
 * Keeps one server-issued launch ticket alive for the life of the process. start() builds three
 * things: the server origin from the game's region profile, a machine id hashed from the device
 * id, and a random list id exported as an environment variable. It then registers lifecycle
 * callbacks and starts one daemon thread. That thread's loop opens a session while it has no
 * ticket and sends heartbeats once it has one; each call returns how long to wait before the next.
 * The lifecycle callbacks set foreground and wake the thread through the shared wake monitor.
 * start() waits up to 3 seconds for the first ticket, so with a quick server reply
 * RRO3_LAUNCH_TICKET is already set when it returns.
 */
package cc.rro3.launcher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** One leased session per install, kept alive by heartbeats while the app is in use. */
final class Ticket {
    static final String TAG = "RRO3T";
    /**
     * FAIL_MS is the wait after a call throws, BUSY_MS the wait after a 429 or 503 on open, and
     * BACKGROUND_MS the shortest wait while no activity is resumed.
     */
    static final int FAIL_MS = 5000, BUSY_MS = 20000, BACKGROUND_MS = 60000;

    /**
     * Null until open() succeeds; loop() picks open() or beat() by whether it is set.
     */
    private static volatile String ticket;
    private static String origin, machine, listId;
    private static volatile long pausedAt;
    private static volatile boolean foreground = true;
    private static Thread sessionThread;
    private static final Object wake = new Object();
    /**
     * Defaults until the server answers; open() and beat() clamp server values to at least 10 and
     * 60 seconds.
     */
    private static int beatS = 20, graceS = 360;

    /**
     * A second call only wakes the thread. When the origin is missing it returns before
     * sessionThread is set, so a later call tries again from scratch.
     */
    static synchronized void start(Application app, String dataDir) {
        if (sessionThread != null) { nudge(); return; }
        origin = originOf(new File(dataDir, "Recovery/region-profile.ini"));
        if (origin == null) { Log.w(TAG, "no game origin in region-profile.ini"); return; }
        // Hashing the device id gives the same machine id on every start, while listId below is
        // new for each process.
        machine = hex(sha256Of("chronicles-machine/1:" + SavedAccounts.deviceId(app)));
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        listId = hex(b);
        // A failed setenv is only logged; the session still starts.
        try { Os.setenv("RRO3_LIST_ID", listId, true); } catch (Exception e) { Log.w(TAG, ""+e); }

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { foreground = true; nudge(); }
            // pausedAt is what loop() compares against graceS to decide when to stop calling.
            @Override public void onActivityPaused(Activity a) { foreground = false; pausedAt = System.currentTimeMillis(); }
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });

        // The latch is released only once a ticket exists; if none arrives, await simply times out
        // after 3 seconds.
        CountDownLatch first = new CountDownLatch(1);
        sessionThread = new Thread(() -> loop(first), "rro3-session");
        sessionThread.setDaemon(true);
        sessionThread.start();
        try { first.await(3, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Ends either a timed or an untimed wait in loop(), so a resume leads to an immediate call.
     */
    private static void nudge() { synchronized (wake) { wake.notifyAll(); } }

    private static void loop(CountDownLatch first) {
        for (;;) {
            long waitMs;
            try {
                // open() returns BUSY_MS or the heartbeat interval; beat() may itself call open()
                // when the server rejects the ticket.
                waitMs = ticket == null ? open() : beat();
                // Counting down an already released latch has no effect, so this runs harmlessly
                // on every later pass.
                if (ticket != null) first.countDown();
            } catch (Exception ex) {
                Log.i(TAG, "session call failed: " + ex.getClass().getSimpleName());
                waitMs = FAIL_MS;
            }
            // In the background, calls are at least 60 s apart. Once the app has been paused
            // longer than graceS, the thread waits until a resume nudges it. For example, with
            // graceS 360, a pause of 400 s means no calls until a resume. foreground is read under
            // the lock that nudge() takes, so a resume can't slip in before the wait.
            synchronized (wake) {
                if (!foreground) {
                    waitMs = Math.max(waitMs, BACKGROUND_MS);
                    if (System.currentTimeMillis() - pausedAt > graceS * 1000L) waitMs = Long.MAX_VALUE;
                }
                try {
                    if (waitMs == Long.MAX_VALUE) wake.wait();
                    else wake.wait(waitMs);
                } catch (InterruptedException ex) { return; }
            }
        }
    }

    /**
     * Shared by both calls; beat() adds the ticket to this same object.
     */
    private static JSONObject body() throws Exception {
        return new JSONObject().put("launcher_version", "android-1").put("platform", "android")
                .put("list_id", listId).put("machine_id", machine);
    }

    /** A busy server (429/503) means backing off and retrying later. */
    private static long open() throws Exception {
        // post() returns null for any non-200 status, so the status comes back through this
        // one-element array.
        int[] code = new int[1];
        JSONObject r = post("/launcher/session", body(), code);
        if (code[0] == 429 || code[0] == 503) return BUSY_MS;
        // Any other failure throws, and loop() retries after FAIL_MS.
        if (r == null || !r.optBoolean("ok")) throw new IOException("open " + code[0]);
        String t = r.getString("ticket");
        // For example, heartbeat_seconds 5 is raised to 10, and the method returns 10000 ms.
        beatS = Math.max(10, r.optInt("heartbeat_seconds", beatS));
        graceS = Math.max(60, r.optInt("timeout_seconds", graceS));
        Os.setenv("RRO3_LAUNCH_TICKET", t, true);
        ticket = t;
        Log.i(TAG, "session opened");
        return beatS * 1000L;
    }

    private static long beat() throws Exception {
        int[] code = new int[1];
        JSONObject r = post("/launcher/heartbeat", body().put("ticket", ticket), code);
        // A non-200 heartbeat keeps the current ticket and is retried after FAIL_MS.
        if (r == null) throw new IOException("beat " + code[0]);
        // A 200 reply without ok replaces the ticket in this same pass rather than waiting for the
        // next one.
        if (!r.optBoolean("ok")) {
            Log.i(TAG, "session " + r.optString("error") + ", opening a new one");
            return open();
        }
        beatS = Math.max(10, r.optInt("heartbeat_seconds", beatS));
        return beatS * 1000L;
    }

    private static JSONObject post(String path, JSONObject body, int[] code) throws Exception {
        // origin holds only scheme and authority, so the path is appended directly.
        HttpURLConnection c = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx status counts as non-200 and yields null.
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            code[0] = c.getResponseCode();
            if (code[0] != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // The size check runs before each read of up to 4096 bytes, so the body is cut off
                // between 65536 and 69631 bytes; a cut body fails to parse and the call throws.
                while (bo.size() < 65536) {
                    int k = in.read(buf);
                    if (k <= 0) break;
                    bo.write(buf, 0, k);
                }
                return new JSONObject(bo.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }

    /**
     * Only the first server_list_url= line counts; 16 is the length of that key, and the path and
     * query of its URL are dropped. A missing file, a bad URL or no such line all give null.
     */
    private static String originOf(File ini) {
        try {
            for (String line : Files.readAllLines(ini.toPath())) {
                if (line.startsWith("server_list_url=")) {
                    URL u = new URL(line.substring(16).trim());
                    return u.getProtocol() + "://" + u.getAuthority();
                }
            }
        } catch (Exception e) { Log.w(TAG, e.getClass().getSimpleName()); }
        return null;
    }

    private static byte[] sha256Of(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so a 32-byte digest becomes 64 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
