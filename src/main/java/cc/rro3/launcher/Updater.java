/*
 * Process-wide update state, reached through get(). fetchPointer() loads a signed channel pointer
 * from each base in turn, or a cached signed copy when all bases fail. apkTooOld, apkNewer and
 * contentRequired judge the pointer. loadManifest() fetches and decompresses the manifest the
 * pointer names, check() scans the installed files into need, and apply() downloads them and
 * commits. The steps depend on each other's fields: loadManifest needs ptr, check needs man, and
 * apply needs man and need. running, finished and ok are volatile because UpdateService reads and
 * sets them from other threads.
 */
package cc.rro3.launcher;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONException;

/** One instance per process, shared through get(). */
final class Updater {
    static final String TAG = "RRO3U";
    static final long BACKGROUND_CHECK_DELAY_MS = 120_000L;
    static Updater shared;

    static synchronized Updater get(Context c) {
        // Holds the application context, so the shared instance does not keep an activity alive.
        if (shared == null) shared = new Updater(c.getApplicationContext());
        return shared;
    }

    final Context ctx;
    final Engine eng;
    Channel.Pointer ptr;
    Channel.Manifest man;
    ArrayList<Channel.FileRec> need = new ArrayList<>();
    Engine.Scan scan;
    /**
     * Both flags are reset at the start of each fetchPointer(). rejected stays true if any base
     * failed verification, even when a later base succeeds.
     */
    boolean offline, rejected;

    volatile boolean running, finished, ok;
    volatile long budgetMs, scanStart;

    final File state;

    Updater(Context c) { ctx = c; eng = new Engine(c); state = eng.state; }

    long versionCode() { return Config.VERSION_CODE; }
    /**
     * For example, an installed seq of 42 gives "android,apk.1,content.42".
     */
    String caps() { return "android,apk.1,content." + eng.installedSeq(); }

    void fetchPointer() throws Exception {
        byte[] data = null, sig = null;
        File cached = new File(state, "pointer.json"), cachedSig = new File(state, "pointer.sig");
        offline = false; rejected = false;
        Endpoints.discover();
        for (String b : Config.BASES) {
            try {
                byte[] d = Channel.fetch(b + "channels/" + Config.CHANNEL + "/release.json", 4000, 1024 * 1024);
                byte[] s = Channel.fetch(b + "channels/" + Config.CHANNEL + "/release.json.sig", 4000, 4096);
                // A bad signature moves on to the next base instead of failing the whole fetch.
                if (!Channel.verify(d, s)) { Log.w("RTKU", "pointer signature bad at " + b); rejected = true; continue; }
                Channel.Pointer p = Channel.pointer(d);
                /* A signed pointer older than the installed content is rejected like a bad signature. */
                if (p.schemaMajor == 1 && p.contentSeq < eng.highestSeq()) {
                    Log.w("RTKU", "pointer older than installed: " + p.contentSeq + " < " + eng.highestSeq());
                    rejected = true; continue;
                }
                data = d; sig = s; break;
            } catch (Exception e) { Log.i("RTKU", "pointer " + b + ": " + e); }
        }
        if (data == null) {
            offline = true;
            // The cached copy is checked against its signature again before use; a JSONException
            // from pointer() leaves ptr null.
            if (cached.exists() && cachedSig.exists() && Channel.verify(Engine.read(cached), Engine.read(cachedSig))) {
                try { ptr = Channel.pointer(Engine.read(cached));
                    Log.i("RTKU", "offline, last pointer seq=" + ptr.contentSeq);
                } catch (JSONException e) {
                    ptr = null; Log.i("RTKU", "offline, last pointer is for another channel");
                }
            } else { ptr = null; Log.i("RTKU", "offline, no pointer"); }
            return;
        }
        // The cache is written only for a pointer that passed both the signature and the seq
        // check.
        Engine.write(cached, data); Engine.write(cachedSig, sig);
        ptr = Channel.pointer(data);
        Log.i("RTKU", "pointer seq=" + ptr.contentSeq + " apk=" + ptr.apkCode
                + " minApk=" + ptr.apkMinCode + " minSeq=" + ptr.minSeq);
    }

    /** The installed APK is below what the pointer accepts, or the pointer's schema is newer. */
    boolean apkTooOld() {
        // && binds tighter than ||, giving three alternatives. For example, version 5 with minimum
        // 3, a target of 7 and mandatory set is too old; with mandatory clear it is only newer.
        return ptr != null && (versionCode() < ptr.apkMinCode || ptr.apkMandatory && versionCode() < ptr.apkCode
                || ptr.schemaMajor > 1);
    }
    boolean apkNewer() { return ptr != null && versionCode() < ptr.apkCode; }
    /**
     * Content is also required when nothing is installed (seq 0) or an apply was left unfinished.
     */
    boolean contentRequired() {
        return ptr != null && (eng.installedSeq() < ptr.minSeq
                || ptr.contentMandatory && eng.installedSeq() < ptr.contentSeq
                || eng.installedSeq() == 0 || applying());
    }

    void loadManifest() throws Exception {
        File zst = new File(state, "manifest.zst"), json = new File(state, "manifest.json");
        byte[] cached = zst.exists() ? Engine.read(zst) : null;
        // The stored compressed manifest is reused only if its hash matches the pointer's;
        // otherwise downloading it needs network access.
        if (cached == null || !sha256Of(cached).equals(ptr.manifestSha)) {
            if (offline) throw new IOException("manifest not available offline");
            byte[] b = null; Exception last = null;
            for (String base : Config.BASES) {
                try { b = Channel.fetch(base + ptr.manifestPath, 15000, 256L * 1024 * 1024); break; }
                catch (Exception e) { last = e; }
            }
            // When every base fails, the last failure is rethrown.
            if (b == null) throw last;
            if (!sha256Of(b).equals(ptr.manifestSha)) throw new IOException("manifest hash");
            Engine.write(zst, b); cached = b;
        }
        // The manifest is decompressed into manifest.tmp and renamed, so manifest.json changes
        // only after the whole frame is written.
        File tmp = new File(state, "manifest.tmp");
        try (Zstd z = new Zstd(); OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
            z.frame(new ByteArrayInputStream(cached), cached.length, out);
        }
        if (!tmp.renameTo(json)) throw new IOException("rename");
        man = Channel.manifest(json);
        // The manifest must describe exactly the seq that the pointer announces.
        if (man.seq != ptr.contentSeq)
            throw new IOException("manifest seq " + man.seq + " vs " + ptr.contentSeq);
        Log.i("RTKU", "manifest files=" + man.files.size());
    }

    private static String sha256Of(byte[] d) throws Exception {
        return Channel.hex(MessageDigest.getInstance("SHA-256").digest(d));
    }

    boolean applying() { return new File(state, "applying").exists(); }

    /** Whether the manifest lists any code/ files. */
    boolean hasCode() {
        if (man == null) return false;
        for (Channel.FileRec r : man.files) if (r.path.startsWith("code/")) return true;
        return false;
    }

    /** Whether every code/ file on disk matches its manifest hash. */
    boolean codeVerified() {
        if (man == null) return false;
        try {
            // Any exception, such as a missing file, counts as not verified.
            for (Channel.FileRec r : man.files) if (r.path.startsWith("code/"))
                if (!Channel.sha(eng.fileOf(r)).equals(r.sha)) {
                    Log.w("RTKU", "code hash failed " + r.path); return false;
                }
            return true;
        } catch (Exception e) { Log.w("RTKU", "code check " + e); return false; }
    }

    void check(boolean foreground) throws IOException {
        File rep = new File(state, "repair.list");
        boolean repair = rep.exists();
        /* The time budget applies only when there is no repair list, no foreground request, no
           install in progress and no seq mismatch; everything else is full verification. */
        boolean trusted = eng.installedSeq() == man.seq && !applying();
        budgetMs = !repair && !foreground && trusted ? Config.SCAN_BUDGET_MS : 0;
        scanStart = SystemClock.elapsedRealtime();
        scan = eng.scan(man, budgetMs, foreground, null);
        // Copied so that later changes to need leave scan.need untouched.
        need = new ArrayList<>(scan.need);
        if (repair) rep.delete();
        Log.i("RTKU", "check files=" + scan.scanned + "/" + man.files.size()
                + " hashed=" + scan.hashed + " need=" + need.size()
                + " ms=" + scan.ms + " complete=" + scan.complete);
        if (!scan.complete) {
            /* Finish the scan later on a low-priority thread and record what it finds in the
               repair list for the next check. */
            final Channel.Manifest m = man;
            // m fixes the manifest in use now, so a later loadManifest() does not change what this
            // thread scans. It waits BACKGROUND_CHECK_DELAY_MS before starting.
            new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try { Thread.sleep(BACKGROUND_CHECK_DELAY_MS); } catch (InterruptedException e) { return; }
                Engine.Scan bg = eng.scanRest(m);
                StringBuilder sb = new StringBuilder();
                for (Channel.FileRec r : bg.need) sb.append(r.path).append('\n');
                Log.i("RTKU", "background check need=" + bg.need.size() + " ms=" + bg.ms);
                try {
                    // A list is written only when files are missing or bad; its presence makes the
                    // next check() a full one.
                    if (bg.need.size() > 0) Engine.write(rep, sb.toString().getBytes("UTF-8"));
                    eng.compact();
                } catch (IOException e) { Log.w("RTKU", ""+e); }
            }, "rro3-scan").start();
        } else eng.compact();
    }

    long needCompressed() { return Engine.compressed(need); }
    long needDisk() { long s = 0; for (Channel.FileRec r : need) s += r.size; return s; }

    boolean enoughSpace() {
        StatFs st = new StatFs(eng.root.getPath());
        // Requires the unpacked size plus 10% plus 64 MiB; for example, 1000 MiB needed requires
        // more than 1164 MiB free.
        return st.getAvailableBytes() > needDisk() + needDisk() / 10 + 64L * 1024 * 1024;
    }

    /** Long-running; call off the main thread. */
    void apply() {
        // Clearing eng.stop lets a run follow one that was stopped by a timeout.
        running = true; finished = false; ok = false; eng.stop = false;
        try {
            // The marker exists before any byte is downloaded, so an interrupted run leaves
            // applying() true. That makes contentRequired() true and check() untrusted.
            Engine.write(new File(state, "applying"), new byte[0]);
            // This local shadows the field; the field is set only after the commit steps below.
            boolean ok = eng.download(need, Config.BASES);
            if (ok) {
                eng.removeOld(man);
                eng.compact();
                // The new seq is recorded before the marker is removed.
                eng.setSeq(man.seq);
                /* The marker is cleared only once the content is fully applied. */
                new File(state, "applying").delete();
                need.clear();
                Log.i("RTKU", "applied seq=" + man.seq);
            }
            this.ok = ok;
        } catch (Exception e) {
            // On an exception ok stays false and the applying marker remains.
            eng.error = e.toString();
            Log.w("RTKU", "apply " + e);
        } finally { running = false; finished = true; }
    }
}
