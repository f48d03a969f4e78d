/*
 * Tests the launcher's update and start-up rules one part at a time against content that the Rig
 * base class publishes and serves. The parts covered are the signed pointer and manifest in
 * Channel, Engine's file checks, journal, scans and pack downloads, Updater's pointer and decision
 * logic, the service and APK fetch, language choice, the il2cpp cache wipe and DeviceCheck. Most
 * tests publish files first, then drive Updater.get(app) or install() and compare the counters,
 * codes and files that result. Some state is static, such as T.lang, Config.BASES and the
 * DeviceShadows fields, so a test that changes it sets it back or replaces it.
 */
package cc.rro3.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import cc.rro3.stubs.DeviceShadows;

/** The rules the jobs rest on, part by part. */
public class RulesTest extends Rig {
    /**
     * Reads a file from the publisher's site folder, which holds the bytes the test server hands
     * out.
     */
    byte[] bytes(String f) throws Exception { return Files.readAllBytes(new File(pub.site, f).toPath()); }

    @Test public void channelChecksSignaturePointerAndManifestPaths() throws Exception {
        file("a", "x");
        publish(false);
        byte[] d = bytes("channels/android/release.json"), sig = bytes("channels/android/release.json.sig");
        assertTrue(Channel.verify(d, sig));
        byte[] raw = Base64.getDecoder().decode(sig);
        // Each of the next three checks spoils one thing: a flipped bit in the decoded signature,
        // a signature cut to 63 bytes, and a flipped bit in the signed data with the original
        // signature. Each must make verify return false.
        raw[5] ^= 1;
        assertFalse(Channel.verify(d, Base64.getEncoder().encode(raw)));
        assertFalse(Channel.verify(d, Base64.getEncoder().encode(Arrays.copyOf(raw, 63))));
        d[d.length - 3] ^= 1;
        assertFalse(Channel.verify(d, sig));

        JSONObject p = pub.pointer();
        // put changes p itself, so p now carries the 2.4 schema. From
        // "chronicles-android-release/2.4" the test expects schemaMajor 2. No APK was published,
        // so apkCode is expected to be 0.
        Channel.Pointer ok = Channel.pointer(p.put("schema", "chronicles-android-release/2.4").toString().getBytes());
        assertEquals(2, ok.schemaMajor);
        assertEquals("manifests/r1.json.zst", ok.manifestPath);
        assertEquals(0, ok.apkCode);
        // Each bad case edits a copy of p, so one bad field never carries over into the next case.
        assertThrows(JSONException.class, () -> Channel.pointer(new JSONObject(p.toString()).put("schema", "other/1.0").toString().getBytes()));
        assertThrows(JSONException.class, () -> Channel.pointer(new JSONObject(p.toString()).put("channel", "ios").toString().getBytes()));

        File m = tmp.newFile("m.json");
        // A manifest path that is absolute, or that climbs out with "..", must make manifest throw
        // IOException.
        for (String bad : new String[]{"/etc/passwd", "Data/../../x"}) {
            Files.write(m.toPath(), ("{\"sequence\":1,\"files\":[{\"path\":\"" + bad + "\"}]}").getBytes());
            assertThrows(IOException.class, () -> Channel.manifest(m));
        }
        // The unknown keys "x" and "more" must be ignored, while sequence, critical and remove are
        // still read.
        Files.write(m.toPath(), "{\"sequence\":4,\"x\":[1],\"files\":[{\"path\":\"a\",\"size\":3,\"critical\":true,\"more\":{}}],\"remove\":[\"b\"]}".getBytes());
        Channel.Manifest man = Channel.manifest(m);
        assertEquals(4, man.seq);
        assertTrue(man.files.get(0).critical);
        assertEquals(Collections.singletonList("b"), man.remove);
    }

    @Test public void engineClassifiesFilesAndReplaysItsJournal() throws Exception {
        file("a", "12345");
        publish(false);
        Updater u = install();
        Engine e = u.eng;
        Channel.FileRec a = rec(u, "a");
        // The expected codes: 0 when the file is unchanged; 2 when only the modification time
        // moved, with the size still 5; and 1 when the size differs or the file is missing. After
        // hashOk confirms the restored content, quick gives 0 again, so the new modification time
        // counts as known.
        assertEquals(0, e.quick(a));
        File f = e.fileOf(a);
        f.setLastModified(f.lastModified() + 5000);
        assertEquals(2, e.quick(a));
        Files.write(f.toPath(), "123456".getBytes());
        assertEquals(1, e.quick(a));
        f.delete();
        assertEquals(1, e.quick(a));
        Files.write(f.toPath(), "12345".getBytes());
        assertTrue(e.hashOk(a));
        assertEquals(0, e.quick(a));

        File idx = new File(e.state, "index.tsv");
        // index.tsv lines hold sha, size, mtime and path, separated by tabs. The test writes a
        // stale line for "a" and then the real one, and the later line is expected to win. The "b"
        // line has five fields, and its extra field is expected to stay part of the path
        // "b\ttorn".
        Files.write(idx.toPath(), ("old\t5\t1\ta\n" + a.sha + "\t5\t" + Os.stat(f.getPath()).st_mtime + "\ta\nbad\t5\t1\tb\ttorn").getBytes());
        // Appending a line that has only two fields and no newline mimics a write cut short. The
        // replay must drop it, so the index holds just "a" and "b\ttorn", which is 2 entries.
        try (java.io.Writer w = new java.io.FileWriter(idx, true)) { w.write("\nx\t1"); }
        Engine again = new Engine(app);
        assertEquals(0, again.quick(a));
        assertEquals(2, again.index.size());
        assertEquals("bad", again.index.get("b\ttorn")[0]);
        e.setSeq(0);
        assertEquals(1, e.highestSeq());                   // seq.max keeps the highest installed
    }

    /**
     * Returns the installed manifest's record for a path. The AssertionError names the path when
     * the manifest does not list it.
     */
    static Channel.FileRec rec(Updater u, String path) {
        for (Channel.FileRec r : u.man.files) if (r.path.equals(path)) return r;
        throw new AssertionError(path);
    }

    @Test public void scanHashesTheCriticalTierAlwaysAndStopsAtTheBudget() throws Exception {
        // 130 small files plus one 4 MiB file under code/.
        for (int i = 0; i < 130; i++) file("f/" + i, "" + i);
        file("code/x", "c".repeat(4 << 20));
        publish(false);
        Updater u = install();
        // Rewrites code/x at the same size with only the first byte changed, so neither size nor
        // length can show the damage; only hashing can.
        Files.write(u.eng.fileOf(rec(u, "code/x")).toPath(), ("d" + "c".repeat((4 << 20) - 1)).getBytes());
        // With a budget argument of 1, the scan is expected to stop after 64 files. Even so, it
        // must hash code/x and report it as the only file needed.
        Engine.Scan s = u.eng.scan(u.man, 1, false, null);
        assertFalse(s.complete);
        assertEquals(64, s.scanned);
        assertEquals(1, s.hashed);
        assertEquals(Collections.singletonList("code/x"), paths(s.need));
        assertEquals(u.man.files.size(), u.eng.scan(u.man, 0, true, null).hashed);
        // With "f/5" named in the set, 2 files are hashed: f/5 and code/x.
        assertEquals(2, u.eng.scan(u.man, 0, false, Collections.singleton("f/5")).hashed);
        u.eng.fileOf(rec(u, "f/5")).setLastModified(1000);
        u.eng.fileOf(rec(u, "f/6")).delete();
        // f/5 got a new modification time but kept its content, so it is hashed but not needed.
        // f/6 is gone, so it is needed without any hashing, which gives hashed 1 and need [f/6].
        Engine.Scan rest = u.eng.scanRest(u.man);
        assertEquals(1, rest.hashed);
        assertEquals(Collections.singletonList("f/6"), paths(rest.need));
    }

    static List<String> paths(List<Channel.FileRec> l) {
        List<String> p = new ArrayList<>();
        for (Channel.FileRec r : l) p.add(r.path);
        return p;
    }

    /**
     * Random bytes seeded by n, so calls with the same size return the same content.
     */
    static byte[] noise(int n) {
        byte[] b = new byte[n];
        new java.util.Random(n).nextBytes(b);
        return b;
    }

    @Test public void downloadPlansRunsAndResumesAParkedBigFile() throws Exception {
        file("a", "a");
        // "g" is published but never requested below. Only a, h and z are downloaded.
        Files.write(new File(game, "g").toPath(), noise(300 << 10));
        file("h", "h");
        Files.write(new File(game, "z").toPath(), noise(9 << 20));
        publish(false);
        Updater u = Updater.get(app);
        u.fetchPointer();
        u.loadManifest();
        Channel.FileRec big = rec(u, "z");
        byte[] pack = bytes("packs/r1.pack");
        // Writes a parked partial copy of z, named after its path plus ".cz." and the first 12 hex
        // digits of its sha. The copy holds the first 1000 bytes of z's compressed range in the
        // pack.
        File park = new File(u.eng.fileOf(big).getPath() + ".cz." + big.sha.substring(0, 12));
        park.getParentFile().mkdirs();
        Files.write(park.toPath(), Arrays.copyOfRange(pack, (int) big.offset, (int) big.offset + 1000));
        org.robolectric.shadows.ShadowLog.clear();
        u.eng.stop = true;                                 // as a download that gave up leaves it
        assertTrue(u.eng.download(Arrays.asList(rec(u, "a"), rec(u, "h"), big), Config.BASES));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("RTKU").stream().anyMatch(l -> l.msg.endsWith("batches=3")));
        // The 1000 parked bytes are not fetched again. The finished file must match z's sha, and
        // the parked copy must be removed.
        assertEquals(rec(u, "a").csize + rec(u, "h").csize + big.csize - 1000, u.eng.fetched.get());
        assertEquals(big.sha, Channel.sha(u.eng.fileOf(big)));
        assertFalse(park.exists());
    }

    @Test public void aRetryFetchesOnlyTheFilesThatDidNotLand() throws Exception {
        file("a", "first file");
        file("b", "second file");
        publish(false);
        Updater u = Updater.get(app);
        u.fetchPointer();
        u.loadManifest();
        Channel.FileRec a = rec(u, "a"), b = rec(u, "b");
        File packFile = new File(pub.site, "packs/r1.pack");
        byte[] pack = Files.readAllBytes(packFile.toPath()), bad = pack.clone();
        // Corrupts a byte two positions before the end of b's compressed range, so a arrives
        // intact and b fails its check.
        bad[(int) (b.offset + b.csize - 2)] ^= 0x55;
        Files.write(packFile.toPath(), bad);
        // Once the engine reports an error, this thread restores the good pack, so the retry can
        // succeed.
        Thread fix = new Thread(() -> {
            try {
                while (u.eng.error == null) Thread.sleep(10);
                Files.write(packFile.toPath(), pack);
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
        fix.start();
        assertTrue(u.eng.download(Arrays.asList(a, b), Config.BASES));
        // a is counted once and b twice: its failed fetch plus its retry. This shows the retry
        // asked only for b.
        assertEquals(a.csize + 2 * b.csize, u.eng.fetched.get());
        assertEquals(a.sha, Channel.sha(u.eng.fileOf(a)));
        assertEquals(b.sha, Channel.sha(u.eng.fileOf(b)));
    }

    @Test public void aSecondServiceStartJoinsTheRunningDownload() throws Exception {
        file("a", "1");
        publish(false);
        Updater u = Updater.get(app);
        u.fetchPointer();
        u.loadManifest();
        u.check(false);
        // The latch makes the server hold its answers, so the first download is still running when
        // the second start arrives.
        srv.hold = new java.util.concurrent.CountDownLatch(1);
        UpdateService s = org.robolectric.Robolectric.buildService(UpdateService.class).create().get();
        s.onStartCommand(null, 0, 1);
        assertTrue(u.running);                             // before the worker reaches apply()
        android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        s.onStartCommand(null, 0, 2);
        // The second start must not create a new wake lock. It joins the download the first start
        // began.
        assertEquals(lock, org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock());
        srv.hold.countDown();
        until(() -> !lock.isHeld());
        assertTrue(u.ok);
    }

    @Test public void updaterRejectsOlderPointersAndFallsBackToTheCachedOne() throws Exception {
        file("a", "1");
        publish(false);
        byte[] oldPtr = bytes("channels/android/release.json"), oldSig = bytes("channels/android/release.json.sig");
        // Publishing a second time with changed content produces a newer pointer. The first
        // pointer and its signature, saved above, are still validly signed.
        file("a", "2");
        publish(false);
        Updater u = install();
        Files.write(new File(pub.site, "channels/android/release.json").toPath(), oldPtr);
        Files.write(new File(pub.site, "channels/android/release.json.sig").toPath(), oldSig);
        u.fetchPointer();
        // The older pointer is expected to be rejected and treated as offline, while the installed
        // pointer with contentSeq 2 stays in ptr.
        assertTrue(u.rejected);
        assertTrue(u.offline);
        assertEquals(2, u.ptr.contentSeq);
        // After the cached pointer.json is replaced with the older one as well, no acceptable
        // pointer is left, and ptr is expected to be null.
        Files.write(new File(u.state, "pointer.json").toPath(), oldPtr);
        u.fetchPointer();
        assertNull(u.ptr);
    }

    @Test public void updaterDecidesAppAndContentUpdatesAndSpace() throws Exception {
        Updater u = Updater.get(app);
        u.ptr = new Channel.Pointer();
        u.ptr.schemaMajor = 1;
        assertTrue(u.contentRequired());           // nothing installed
        u.eng.setSeq(5);
        u.ptr.contentSeq = 6;
        // Installed 5 and offered 6: the update is optional until it is marked mandatory or minSeq
        // rises above the installed sequence.
        assertFalse(u.contentRequired());
        u.ptr.contentMandatory = true;
        assertTrue(u.contentRequired());
        u.ptr.contentMandatory = false;
        u.ptr.minSeq = 6;
        assertTrue(u.contentRequired());
        assertFalse(u.apkNewer() || u.apkTooOld());
        u.ptr.apkCode = 2;
        // apkCode 2 counts as newer without being required. It becomes required through
        // apkMandatory, through apkMinCode 2, or through schema major 2 when apkMinCode is 0.
        assertTrue(u.apkNewer() && !u.apkTooOld());
        u.ptr.apkMandatory = true;
        assertTrue(u.apkTooOld());
        u.ptr.apkMandatory = false;
        u.ptr.apkMinCode = 2;
        assertTrue(u.apkTooOld());
        u.ptr.apkMinCode = 0;
        u.ptr.schemaMajor = 2;
        assertTrue(u.apkTooOld());

        Channel.FileRec r = new Channel.FileRec();
        r.size = 1000L << 20;
        u.need = new ArrayList<>(Collections.singletonList(r));
        // The need list holds one 1000 MiB file. With 1164 MiB plus 4096 bytes free there is
        // enough space; with exactly 1164 MiB there is not. So the margin required over the file
        // size lies between those two amounts.
        device(8L << 30, (1164L << 20) + 4096, null);
        assertTrue(u.enoughSpace());
        device(8L << 30, 1164L << 20, null);
        assertFalse(u.enoughSpace());
    }

    @Test public void apkFetchReusesResumesRestartsAndChecksTheHash() throws Exception {
        file("a", "1");
        publish(false);
        byte[] apk = noise(300 << 10);
        File src = tmp.newFile("app.apk");
        Files.write(src.toPath(), apk);
        pub.publishApk(src, 2, 1, false);
        Updater u = Updater.get(app);
        u.fetchPointer();
        // The file fetch writes for APK code 2. The test seeds it with a partial or damaged copy
        // before each fetch.
        File out = new File(app.getExternalCacheDir(), "update-2.apk");
        long[] first = {-1};
        // Records the first progress value, which shows where the transfer started.
        ApkInstall.Progress p = (done, total) -> { if (first[0] < 0) first[0] = done; };
        Files.write(out.toPath(), Arrays.copyOf(apk, 200000));
        assertArrayEquals(apk, Files.readAllBytes(ApkInstall.fetch(app, u.ptr, p).toPath()));
        assertTrue(first[0] > 200000);                     // resumed with Range
        byte[] bad = apk.clone();
        bad[0] ^= 1;
        Files.write(out.toPath(), bad);
        assertArrayEquals(apk, Files.readAllBytes(ApkInstall.fetch(app, u.ptr, p).toPath())); // full size, wrong hash: starts over
        // From here the server answers without honouring Range.
        srv.ranges = false;
        Files.write(out.toPath(), Arrays.copyOf(apk, 200000));
        first[0] = -1;
        assertArrayEquals(apk, Files.readAllBytes(ApkInstall.fetch(app, u.ptr, p).toPath()));
        assertTrue(first[0] < 200000);                     // a 200 starts over
        // With the server stopped, only a complete file already on disk can be returned, and no
        // progress is reported.
        srv.stop();
        first[0] = -1;
        assertEquals(out, ApkInstall.fetch(app, u.ptr, p)); // a complete file is reused
        assertEquals(-1, first[0]);
        srv = new cc.rro3.stubs.Servers(pub.site, 0);
        Config.BASES = new String[]{srv.origin() + "/"};
        out.delete();
        // The new server hands out 1000 bytes that do not match the published hash. The fetch must
        // throw and leave no file behind.
        Files.write(new File(pub.site, "apk/app-2.apk").toPath(), noise(1000));
        assertThrows(IOException.class, () -> ApkInstall.fetch(app, u.ptr, p));
        assertFalse(out.exists());
    }

    @Test public void languageFollowsTheGameElseThePhone() {
        // Expected picks: Spanish 4, Portuguese 7, and German falls back to 0.
        assertEquals(4, T.pick(new Locale("es", "MX")));
        assertEquals(7, T.pick(new Locale("pt", "PT")));
        assertEquals(0, T.pick(Locale.GERMANY));
        android.content.SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        T.lang = 4;
        // The game's saved "english" leaves T.lang at 4.
        prefs.edit().putString("CurrentLanguage.asia", "english").commit();
        T.followGame(app);
        assertEquals(4, T.lang);
        prefs.edit().putString("CurrentLanguage.asia", "-rtk-thai").commit();
        T.followGame(app);
        assertEquals(0, T.lang);                           // column 4 is Spanish: Thai takes English
        prefs.edit().putString("CurrentLanguage.asia", "portuguese").commit();
        T.followGame(app);
        assertEquals(7, T.lang);
        T.lang = 0;

        File mark = new File(app.getExternalFilesDir(null), "rtk-es");
        prefs.edit().putString("CurrentLanguage.asia", "chinesesimplified").commit();
        // Traced from the asserts: a saved "chinesesimplified" is replaced with "english", and the
        // rtk-es marker file is created. A second call, with "english" already saved, creates no
        // marker.
        RtkFix.lang(app);
        assertEquals("english", prefs.getString("CurrentLanguage.asia", null));
        assertTrue(mark.delete());
        RtkFix.lang(app);
        assertFalse(mark.exists());
        Locale phone = Locale.getDefault();
        try {
            // Each case gives the phone locale, the language expected to be saved, and whether the
            // marker is expected. Only es-ES produces the marker.
            for (String[] c : new String[][]{{"pt-PT", "english", "n"}, {"es-ES", "english", "y"}, {"pt-BR", "portuguese", "n"}}) {
                prefs.edit().clear().commit();
                Locale.setDefault(Locale.forLanguageTag(c[0]));
                RtkFix.lang(app);
                assertEquals(c[1], prefs.getString("CurrentLanguage.asia", null));
                assertEquals(c[2].equals("y"), mark.delete());
            }
        } finally { Locale.setDefault(phone); }
    }

    @Test public void il2cppCacheIsWipedWhenTheGameApkChanges() throws Exception {
        File apk = new File(app.getFilesDir(), "code/game.apk"), cache = new File(app.getExternalFilesDir(null), "il2cpp/x");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "v1".getBytes());
        // The first check records the game APK, and the cache is written only after it.
        RtkFix.check(app);
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), "cached".getBytes());
        RtkFix.check(app);
        assertTrue(cache.exists());
        // A changed game APK ("v22" replacing "v1") is expected to wipe the il2cpp cache.
        Files.write(apk.toPath(), "v22".getBytes());
        RtkFix.check(app);
        assertFalse(cache.exists());
    }

    @Test public void deviceCheckNamesTheFirstUnmetRequirement() {
        Context c = app;
        assertNull(DeviceCheck.hard(c));
        DeviceShadows.vulkan = 0x400000;
        assertEquals(T.of("dev_vulkan"), DeviceCheck.hard(c));
        DeviceShadows.set(app, "x86_64", 0, 8L << 30, 1L << 30, null);
        // Both ARM64 and Vulkan are unmet here, and the ARM64 message comes back, so that
        // requirement is checked first.
        assertEquals(T.of("dev_arm64"), DeviceCheck.hard(c));
        // Exactly MIN_RAM is not low; one byte less is.
        device(DeviceCheck.MIN_RAM, 1L << 30, null);
        assertFalse(DeviceCheck.lowRam(c));
        device(DeviceCheck.MIN_RAM - 1, 1L << 30, null);
        assertTrue(DeviceCheck.lowRam(c));
    }
}
