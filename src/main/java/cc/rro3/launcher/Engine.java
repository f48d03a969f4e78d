package cc.rro3.launcher;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// Local state, the quick/hash classifier and the pack downloader (range-fetch + zstd + scatter).
// Installed files are never touched during a scan.

final class Engine {
    static final String TAG = "RRO3U";
    static final int THREADS = 6;
    /**
     * BIG is 8 MiB, MAX_GAP 256 KiB and MAX_BATCH 32 MiB.
     */
    static final long BIG = 8L << 20, MAX_GAP = 256 << 10, MAX_BATCH = 32L << 20;  // download planner knobs

    final Context ctx;
    final File root, state;
    final Map<String, String[]> index = new HashMap<>();   // path -> {sha,size,mtime,path}

    Engine(Context c) {
        ctx = c;
        root = c.getExternalFilesDir(null);
        state = new File(c.getFilesDir(), "update"); state.mkdirs();
        loadIndex();
    }

    // Sequence this install is built on, and the highest one ever installed.
    long installedSeq() {
        // A missing or unparsable file reads as 0.
        try { return Long.parseLong(new String(read(new File(state, "seq"))).trim()); }
        catch (Exception e) { return 0; }
    }
    long highestSeq() {
        // Without a readable seq.max, the installed sequence counts as the highest.
        try { return Long.parseLong(new String(read(new File(state, "seq.max"))).trim()); }
        catch (Exception e) { return installedSeq(); }
    }
    void setSeq(long s) throws IOException {
        // Read before seq changes, since a missing seq.max falls back to the installed seq.
        long max = highestSeq();
        write(new File(state, "seq"), Long.toString(s).getBytes());
        // seq.max only ever rises. Setting a lower seq keeps the highest so far.
        write(new File(state, "seq.max"), Long.toString(Math.max(s, max)).getBytes());
    }
    static byte[] read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] t = new byte[65536]; int n;
            while ((n = in.read(t)) > 0) b.write(t, 0, n); return b.toByteArray();
        }
    }
    static void write(File f, byte[] data) throws IOException {
        // The data is written to a temp file, synced, then renamed, so a reader sees either the
        // old or the new contents.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(data); o.getFD().sync(); }
        if (!tmp.renameTo(f)) throw new IOException("rename " + f);
    }

    private void loadIndex() {
        File idx = new File(state, "index.tsv");
        if (!idx.exists()) return;
        try (BufferedReader br = new BufferedReader(new FileReader(idx))) {
            String l; while ((l = br.readLine()) != null) {
                String[] f = l.split("\t", 4);
                // A later journal line for the same path replaces an earlier one, so replay ends
                // at the newest entry. Lines with fewer than four fields, such as a torn last
                // line, are skipped. The split limit of 4 keeps tabs inside the path.
                if (f.length == 4) index.put(f[3], f);
            }
        } catch (IOException e) { Log.w("RTKU", "index " + e); }
    }
    Writer journal;
    private synchronized void note(String path, String sha, long size, long mt) throws IOException {
        // The journal is opened lazily in append mode. Each entry is flushed at once, so a crash
        // loses at most the line being written.
        if (journal == null) journal = new BufferedWriter(new FileWriter(new File(state, "index.tsv"), true));
        journal.write(sha + "\t" + size + "\t" + mt + "\t" + path + "\n"); journal.flush();
        // The map changes only after the journal write succeeded.
        index.put(path, new String[] { sha, "" + size, "" + mt, path });
    }
    // Rewrite the whole index from the in-memory map, dropping superseded journal lines.
    synchronized void compact() throws IOException {
        // Closing first means the next note() reopens the journal and appends to the rewritten
        // file.
        if (journal != null) { journal.close(); journal = null; }
        StringBuilder sb = new StringBuilder();
        for (String[] f : index.values())
            sb.append(f[0]).append('\t').append(f[1]).append('\t').append(f[2]).append('\t').append(f[3]).append('\n');
        write(new File(state, "index.tsv"), sb.toString().getBytes("UTF-8"));
    }

    // ---- scoped view over the trees this app owns -------------------------
    //  code/* lives under internal storage (filesDir); everything else under externalFilesDir.
    File fileOf(Channel.FileRec r) {
        return new File(r.path.startsWith("code/") ? ctx.getFilesDir() : root, r.path);
    }

    // fileOf, refusing a path that resolves outside its tree
    private File target(Channel.FileRec r) throws IOException {
        File f = fileOf(r);
        if (!within(r.path.startsWith("code/") ? ctx.getFilesDir() : root, f)) throw new IOException("path " + r.path);
        return f;
    }
    private static boolean within(File base, File f) {
        try {
            String b = base.getCanonicalPath(), p = f.getCanonicalPath();
            // The trailing separator keeps base "/a/b" from accepting "/a/bc". Canonical paths
            // resolve ".." and symlinks first.
            return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) { return false; }
    }

    // ---- classify --------------------------------------------------------
    //  missing or size differs          ==>  1, certain without a hash
    //  not indexed or indexed other sha ==>  2 suspect, hash decides
    //  indexed with the same sha        ==>  0 ok if mtime unchanged, else 2
    int quick(Channel.FileRec r) {
        File f = fileOf(r);
        try {
            StructStat st = Os.stat(f.getPath());
            if (st.st_size != r.size) return 1;
            // This is locked because download threads update the index through note() under the
            // same monitor.
            String[] e; synchronized (this) { e = index.get(r.path); }
            if (e == null || !e[0].equals(r.sha)) return 2;
            // A changed mtime with an unchanged size only makes the file suspect.
            return Long.parseLong(e[2]) == st.st_mtime ? 0 : 2;
        } catch (ErrnoException ex) { return 1; }
    }

    // Hash the file.  Only record it in the index once it matches.
    boolean hashOk(Channel.FileRec r) {
        try {
            File f = fileOf(r);
            if (!Channel.sha(f).equals(r.sha)) return false;
            // The recorded mtime is what lets quick() return 0 next time. Any exception here
            // counts as a mismatch.
            note(r.path, r.sha, r.size, Os.stat(f.getPath()).st_mtime);
            return true;
        } catch (Exception e) { return false; }
    }

    // ---- scan: critical tier first, then the rest ------------------------
    //  A verified file's mtime is recorded so the next scan can skip it.  Critical files are
    //  always hashed; the others only when suspect (fresh/changed/mtime moved) or when hashAll
    //  is set.  A failed hash always lands the file in `need`.
    static final class Scan {
        ArrayList<Channel.FileRec> need = new ArrayList<>();
        boolean complete; long ms; int hashed; int scanned;
    }
    volatile long scanDone, scanTotal;   // progress
    Scan scan(Channel.Manifest m, long budgetMs, boolean hashAll, Set<String> suspect) {
        long t0 = System.currentTimeMillis(), deadline = t0 + budgetMs;
        Scan res = new Scan(); scanDone = 0; scanTotal = m.files.size();
        for (int tier = 0; tier < 2; tier++)
            for (Channel.FileRec r : m.files) {
                if ((tier == 0) != r.critical) continue;
                int q = quick(r);
                // A spot-check only upgrades 0 to 2. A file already rated 1 stays 1.
                if (suspect != null && suspect.contains(r.path) && q == 0) q = 2;  // spot-check: force a content hash
                if (q == 1) res.need.add(r);
                else if (q == 2 || r.critical || hashAll) { res.hashed++; if (!hashOk(r)) { res.need.add(r); Log.i("RTKU", "bad " + r.path); } }
                res.scanned++; scanDone = res.scanned;
                // The budget is checked only in the second tier and every 64 files, so the
                // critical tier always finishes. A budgetMs of 0 or less means no limit. A partial
                // Scan keeps complete false.
                if (tier == 1 && budgetMs > 0 && (res.scanned & 63) == 0 && System.currentTimeMillis() > deadline) {
                    res.ms = System.currentTimeMillis() - t0; return res;   // budget used up: partial scan
                }
            }
        res.complete = true; res.ms = System.currentTimeMillis() - t0;
        return res;
    }

    // Idle verification of the non-critical tier: hash only files that need it, sleeping the
    // time each hash took (at most 1s), and yield every 64 files that needed no hash.
    Scan scanRest(Channel.Manifest m) {
        long t0 = System.currentTimeMillis(); Scan res = new Scan();
        int since = 0;
        for (Channel.FileRec r : m.files) {
            if (r.critical) continue;
            int q = quick(r);
            long ts = System.currentTimeMillis();
            if (q == 1) res.need.add(r);
            else if (q == 2) { res.hashed++; if (!hashOk(r)) { res.need.add(r); Log.i("RTKU", "bad " + r.path); } }
            res.scanned++;
            try {
                // Sleeping as long as the hash took keeps hashing to about half the time: a 300 ms
                // hash is followed by 300 ms of sleep.
                if (q == 2) Thread.sleep(Math.min(1000, System.currentTimeMillis() - ts));
                else if (++since % 64 == 0) Thread.sleep(20);  // yield only on the scan-only path
            } catch (InterruptedException e) { break; }
        }
        res.complete = true; res.ms = System.currentTimeMillis() - t0;
        return res;
    }

    // ---- download: one parallel path to ./packs/<name>.pack --------------
    volatile long totalBytes, totalFiles;
    final AtomicLong doneBytes = new AtomicLong();  // compressed: downloaded + from park
    final AtomicLong fetched = new AtomicLong(), doneFiles = new AtomicLong();
    volatile String error; volatile boolean stop;

    private File part(Channel.FileRec r) { return new File(fileOf(r).getPath() + ".part"); }

    final Set<String> made = ConcurrentHashMap.newKeySet();
    /**
     * add and mkdirs share the lock, so a thread that finds the directory already made knows
     * mkdirs has run. Each directory is created once per Engine.
     */
    private void dirs(File f) { String d = f.getParent(); synchronized (made) { if (made.add(d)) new File(d).mkdirs(); } }

    /** Delete the files on the manifest's removal list. */
    void removeOld(Channel.Manifest m) {
        for (String p : m.remove) {
            File f = new File(root, p);
            // Removal paths resolve against root only. Entries escaping it are skipped.
            if (!within(root, f)) continue;
            if (f.exists() && f.delete()) Log.i("RTKU", "removed " + p);
        }
    }

    // Plan: big files alone (own connection); the rest coalesce into per-pack runs so one GET
    // streams a run's compressed bytes and Zstd unpacks them back-to-back.
    boolean download(List<Channel.FileRec> all, String[] dirs) throws InterruptedException {
        stop = false;
        // Extents shared by several paths are counted once, matching the single fetch in batch().
        totalFiles = all.size(); totalBytes = compressed(all);
        doneBytes.set(0); doneFiles.set(0); fetched.set(0); error = null;

        final List<List<Channel.FileRec>> work = new ArrayList<>();
        ArrayList<Channel.FileRec> run = null;
        String rp = null; long rEnd = 0, rStart = 0;
        List<Channel.FileRec> sorted = new ArrayList<>(all);
        // Sorting by pack then offset makes each run one contiguous range and puts paths sharing
        // an extent next to each other, which batch() relies on.
        Collections.sort(sorted, (a, b) -> { int c = a.pack.compareTo(b.pack); return c != 0 ? c : Long.compare(a.offset, b.offset); });
        for (Channel.FileRec r : sorted) {
            // A file over BIG is its own work item, fetched by big().
            if (r.csize > BIG) { work.add(Collections.singletonList(r)); continue; }
            // Start a new run on a pack change, a gap over MAX_GAP, or a span over MAX_BATCH. With
            // a run starting at 0, a file at 30 MiB with 3 MiB csize spans 33 MiB and opens a new
            // run.
            if (run == null || !r.pack.equals(rp) || r.offset - rEnd > MAX_GAP || r.offset + r.csize - rStart > MAX_BATCH) {
                run = new ArrayList<>(); work.add(run); rp = r.pack; rStart = r.offset;
            }
            run.add(r); rEnd = r.offset + r.csize;
        }
        Log.i("RTKU", "download files=" + all.size() + " bytes=" + totalBytes + " batches=" + work.size());

        ArrayDeque<List<Channel.FileRec>> queue = new ArrayDeque<>(work);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        AtomicInteger failed = new AtomicInteger();
        for (int i = 0; i < THREADS; i++) pool.execute(() -> {
            // Each worker keeps one Zstd for all its items and closes it when it exits.
            try (Zstd z = new Zstd()) {
                pull:
                while (!stop) {
                    List<Channel.FileRec> b;
                    // ArrayDeque is not thread-safe, so workers poll it under its own lock.
                    synchronized (queue) { b = queue.poll(); }
                    if (b == null) break;
                    for (int attempt = 0; !stop; attempt++) {
                        try {
                            if (b.size() == 1 && b.get(0).csize > BIG) big(b.get(0), dirs, attempt, z);
                            else batch(b, dirs, attempt, z);
                            break;
                        } catch (Exception e) {
                            error = e.toString(); Log.w("RTKU", "retry " + (attempt + 1) + " " + e);
                            // Six failed attempts on one item stop every worker, so download()
                            // returns false. The next download() clears stop again.
                            if (attempt + 1 >= 6) { failed.incrementAndGet(); stop = true; break pull; }
                            // Back off before retrying: 2, 4, 8, 16 and 32 s after the first five
                            // failures. The sixth failure gives up without sleeping.
                            try { Thread.sleep(1000L << Math.min(attempt + 1, 5)); }
                            catch (InterruptedException e2) { break pull; }
                            // Files that quick() now rates 0 are dropped, so a retry fetches only
                            // the rest. This relies on note() having recorded their mtime.
                            b = pending(b);         // don't re-fetch what already landed
                            if (b.isEmpty()) break; // whole batch landed before the stream died
                        }
                    }
                }
            }
        });
        // The wait is effectively unbounded. Workers end when the queue empties or stop is set.
        pool.shutdown(); pool.awaitTermination(30, TimeUnit.DAYS);
        // A stop set from outside also makes the result false.
        boolean complete = failed.get() == 0 && !stop;
        Log.i("RTKU", "download end fetched=" + fetched.get() + " filesDone=" + doneFiles.get() + " fails=" + failed.get());
        return complete;
    }

    private List<Channel.FileRec> pending(List<Channel.FileRec> b) {
        ArrayList<Channel.FileRec> left = new ArrayList<>();
        for (Channel.FileRec r : b) if (quick(r) != 0) left.add(r);
        return left;
    }

    private HttpURLConnection range(String pack, long a, long b, String[] dirs, int attempt) throws IOException {
        // Each attempt rotates to the next base in dirs.
        String base = dirs[attempt % dirs.length];
        HttpURLConnection c = (HttpURLConnection) new URL(base + "packs/" + pack + ".pack").openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        // The Range header end is inclusive, so a=100, b=200 asks for bytes 100-199, exactly 100
        // bytes.
        c.setRequestProperty("Range", "bytes=" + a + "-" + (b - 1));  // end exclusive
        // Anything but 206 is refused, because a 200 would stream the pack from byte 0 and break
        // the offset arithmetic.
        if (c.getResponseCode() != 206) { int code = c.getResponseCode(); c.disconnect(); throw new IOException("HTTP " + code + " for " + pack); }
        return c;
    }

    // read past compressed gap bytes between files in a run
    private static void skipFully(InputStream in, long n) throws IOException {
        byte[] t = new byte[65536];
        // read may return fewer bytes than asked. An early end of stream throws.
        while (n > 0) { int r = in.read(t, 0, (int) Math.min(n, t.length)); if (r < 0) throw new EOFException(); n -= r; }
    }

    private void batch(List<Channel.FileRec> b, String[] dirs, int attempt, Zstd z) throws Exception {
        Channel.FileRec last = b.get(b.size() - 1);
        long cursor = b.get(0).offset;
        HttpURLConnection c = range(b.get(0).pack, cursor, last.offset + last.csize, dirs, attempt);
        // Count sits under the buffer, so fetched includes skipped gap bytes and read-ahead.
        try (InputStream in = new BufferedInputStream(new Count(c.getInputStream(), fetched, doneBytes), 65536)) {
            Channel.FileRec previous = null;
            for (Channel.FileRec r : b) {
                if (stop) return;
                // A second path at the same offset reuses the file just unpacked. The cursor stays
                // put because the stream holds these bytes only once.
                if (previous != null && r.offset == previous.offset) { copy(previous, r); continue; }  // same bytes, new path
                // cursor tracks the stream position. The first file starts at it, so its skip is
                // zero.
                skipFully(in, r.offset - cursor);  // gap: other files' compressed bytes we don't want
                cursor = r.offset + r.csize;       // the next extent starts right after this one
                unpack(r, in, z);
                previous = r;
            }
        } finally { c.disconnect(); }
    }

    private void copy(Channel.FileRec from, Channel.FileRec r) throws Exception {
        File part = part(r); File dst = target(r); dirs(dst);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] t = new byte[128 << 10];
        try (InputStream in = new FileInputStream(target(from));
             OutputStream o = new DigestOutputStream(new FileOutputStream(part), sha)) {
            int n; while ((n = in.read(t)) > 0) o.write(t, 0, n);
        }
        // Only the sha is checked, and the source is a file that already passed verification in
        // this run.
        if (!Channel.hex(sha.digest()).equals(r.sha)) { part.delete(); throw new IOException("verify failed " + r.path); }
        // If the rename fails, the existing file is deleted and the rename is tried once more.
        if (!part.renameTo(dst)) { dst.delete(); if (!part.renameTo(dst)) throw new IOException("rename " + r.path); }
        note(r.path, r.sha, r.size, Os.stat(dst.getPath()).st_mtime);
        doneFiles.incrementAndGet();
    }

    // compressed-bytes-to-fetch for the progress total, once per distinct extent
    static long compressed(List<Channel.FileRec> all) {
        HashSet<String> seen = new HashSet<>(); long n = 0;
        for (Channel.FileRec r : all) if (seen.add(r.pack + ":" + r.offset)) n += r.csize;
        return n;
    }

    private void unpack(Channel.FileRec r, InputStream in, Zstd z) throws Exception {
        File part = part(r); File dst = target(r); dirs(dst);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long n;
        // The stream is closed before verifying, so every byte reaches the file before the rename.
        try (OutputStream o = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(part), 128 << 10), sha)) {
            // The returned count is checked against r.size below as the unpacked length.
            n = z.frame(in, r.csize, o);
        }
        if (n != r.size || !Channel.hex(sha.digest()).equals(r.sha))
            { part.delete(); throw new IOException("verify failed " + r.path); }
        if (!part.renameTo(dst)) { dst.delete(); if (!part.renameTo(dst)) throw new IOException("rename " + r.path); }
        // Recording the new mtime lets pending() and the next scan treat the file as done.
        note(r.path, r.sha, r.size, Os.stat(dst.getPath()).st_mtime);
        doneFiles.incrementAndGet();
    }

    // big file: resumable raw extent, frame from file, delete
    private void big(Channel.FileRec r, String[] dirs, int attempt, Zstd z) throws Exception {
        // The park name carries a sha prefix, so bytes parked for a different version of the file
        // are never resumed.
        File park = new File(target(r).getPath() + ".cz." + r.sha.substring(0, 12));
        dirs(park);  // the park sits beside the target file
        long have = park.exists() ? park.length() : 0;
        // A park longer than the extent cannot be a prefix of it, so it is discarded.
        if (have > r.csize) { park.delete(); have = 0; }   // bad park
        // Bytes parked before this download count as done so progress can reach totalBytes. A
        // retry's parked bytes were counted by Count as they came in.
        if (attempt == 0) doneBytes.addAndGet(have);
        if (have > 0) Log.i("RTKU", "resume " + r.path + " at " + have + "/" + r.csize);
        if (have < r.csize) {
            HttpURLConnection c = range(r.pack, r.offset + have, r.offset + r.csize, dirs, attempt);
            try (InputStream in = new Count(c.getInputStream(), fetched, doneBytes);
                 OutputStream o = new FileOutputStream(park, true)) {
                byte[] t = new byte[128 << 10]; int n;
                while ((n = in.read(t)) > 0) {
                    o.write(t, 0, n);
                    if (stop) return;   // stopped: keep the partial park for a later resume
                }
            } finally { c.disconnect(); }
        }
        // A stream that ended early leaves the park short. The next attempt resumes from its new
        // length.
        if (park.length() != r.csize) throw new EOFException("short " + r.path);
        try (InputStream in = new BufferedInputStream(new FileInputStream(park), 128 << 10)) { unpack(r, in, z); }
        catch (IOException e) { park.delete(); throw e; }  // frame corrupt: drop, next attempt restarts clean
        park.delete();
    }

    // counts bytes pulled from the network into both the fetched and the progress counters
    private static final class Count extends InputStream {
        private final InputStream in; private final AtomicLong fetched, doneBytes;
        Count(InputStream in, AtomicLong f, AtomicLong d) { this.in = in; fetched = f; doneBytes = d; }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0) { fetched.addAndGet(n); doneBytes.addAndGet(n); }
            return n;
        }
        /**
         * Single-byte reads are counted too, so both counters see every byte.
         */
        @Override public int read() throws IOException { int v = in.read(); if (v >= 0) { fetched.incrementAndGet(); doneBytes.incrementAndGet(); } return v; }
        @Override public void close() throws IOException { in.close(); }
    }
}
