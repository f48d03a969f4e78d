/*
 * Downloads a release's APK into the external cache directory, resuming a partial file when the
 * server allows it, and checks its SHA-256 against the release pointer. The verified file is then
 * handed to the platform package installer. fetch tries each entry of Config.BASES in order and
 * returns the first download whose hash matches. The file it returns is what install expects. The
 * installer reports the commit's outcome by starting LauncherActivity with a dedicated action.
 */
package cc.rro3.launcher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ApkInstall {
    interface Progress { void at(long done, long total); }

    /**
     * The cache file is named after the pointer's version code. If it already has the expected
     * size and hash, it is reused without any network access.
     */
    static File fetch(Context ctx, Channel.Pointer ptr, Progress progress) throws Exception {
        File file = new File(ctx.getExternalCacheDir(), "update-" + ptr.apkCode + ".apk");
        if (file.exists() && file.length() == ptr.apkSize && Channel.sha(file).equals(ptr.apkSha)) {
            return file;
        }
        // A file at or past the expected size that failed the check above cannot be a prefix of it,
        // so it is dropped and the download starts over.
        if (file.exists() && file.length() >= ptr.apkSize) file.delete();

        Exception last = null;
        for (String base : Config.BASES) {
            try {
                // The offset is re-read for each base. Bytes written before an earlier base failed
                // are therefore resumed, not fetched again.
                long offset = file.exists() ? file.length() : 0;
                // apkUrl is resolved against the base. A relative path lands under the base's
                // directory, and an absolute URL in the pointer replaces the base entirely.
                HttpURLConnection conn = (HttpURLConnection) new URL(new URL(base), ptr.apkUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // With 1,000,000 bytes already on disk, this asks for "bytes=1000000-", the rest
                // of the file.
                if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
                int code = conn.getResponseCode();
                if (code != 200 && code != 206) { conn.disconnect(); throw new IOException("HTTP " + code); }
                // A 200 means the server ignored the Range header and is sending the whole file.
                // The offset is reset, and the stream below opens without append, so the old bytes
                // are overwritten.
                if (code == 200) offset = 0;
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(file, code == 206)) {
                    byte[] b = new byte[128 * 1024];
                    long done = offset;
                    for (int n; (n = in.read(b)) > 0;) {
                        out.write(b, 0, n);
                        done += n;
                        // Progress counts the prefix already on disk, so a resumed download starts
                        // partway along rather than at zero.
                        progress.at(done, ptr.apkSize);
                    }
                } finally { conn.disconnect(); }
                // A mismatch deletes the file, so the next base starts from byte zero instead of
                // appending to bad data.
                if (!Channel.sha(file).equals(ptr.apkSha)) {
                    file.delete();
                    throw new IOException("app file check failed");
                }
                return file;
            } catch (Exception e) {
                last = e;
                Log.w("RTKU", "apk " + e);
            }
        }
        throw last;
    }

    /**
     * Streams the file into a single entry of a full-install session. The session is closed once
     * written, then reopened by its id to commit.
     */
    static void install(Context ctx, File file) throws IOException {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(file.length());
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("app.apk", 0, file.length())) {
                byte[] buf = new byte[128 * 1024];
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                // Flushes the written bytes to storage before the session is closed and committed.
                session.fsync(out);
            }
        } finally {
            session.close();
        }

        try (PackageInstaller.Session s = installer.openSession(id)) {
            Intent it = new Intent(ctx, LauncherActivity.class)
                    .setAction("br.com.chronicles.ro3.INSTALL")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the session id as the request code gives each session its own PendingIntent.
            // The installer needs a mutable PendingIntent to add its status extras.
            s.commit(PendingIntent.getActivity(ctx, id, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }
}
