/*
 * Fetches and checks release metadata. fetch downloads a bounded body into memory, and verify
 * checks a raw 64-byte ECDSA signature over those bytes against Config.PUBLIC_KEY. pointer parses
 * the release pointer into a Pointer, keeping its raw bytes. manifest stream-parses a manifest
 * file into file records and removal paths. sha and hex produce lowercase hex digests in the form
 * the pointer and manifest carry.
 */
package cc.rro3.launcher;

import android.util.Base64;
import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class Channel {
    /**
     * Accepts only HTTP 200 and bypasses caches. Reading stops with "too big" as soon as the
     * buffered body passes max bytes.
     */
    static byte[] fetch(String url, int timeout, long max) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + " " + url);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[65536];
                for (int n; (n = in.read(b)) > 0;) {
                    out.write(b, 0, n);
                    if (out.size() > max) throw new IOException("too big");
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The signature arrives as ASCII Base64 text, trimmed of whitespace, and must decode to
     * exactly 64 bytes. Any exception, from bad Base64, a bad key or a malformed signature, yields
     * false instead of propagating.
     */
    static boolean verify(byte[] data, byte[] sig) {
        try {
            byte[] raw = Base64.decode(new String(sig, "US-ASCII").trim(), Base64.DEFAULT);
            if (raw.length != 64) return false;
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(Config.PUBLIC_KEY, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(der(raw));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-encodes a raw r||s signature as the DER SEQUENCE of two INTEGERs that the JCA verifier
     * expects. BigInteger with signum 1 reads each 32-byte half as unsigned. toByteArray then
     * drops leading zero bytes and adds a 0x00 when the top bit is set, so each part is 1 to 33
     * bytes. For example, r beginning 0x80 becomes 33 bytes and s beginning 0x12 stays 32, giving
     * a sequence length of 33+32+4=69. The largest case is 70, so the one-byte short-form length
     * always fits.
     */
    private static byte[] der(byte[] raw) throws IOException {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(0x30);
        d.write(r.length + s.length + 4);
        d.write(0x02);
        d.write(r.length);
        d.write(r);
        d.write(0x02);
        d.write(s.length);
        d.write(s);
        return d.toByteArray();
    }

    /**
     * Sections missing from the JSON leave their fields at defaults: zero, false, null, or "" for
     * the apk strings. raw keeps the exact bytes that were parsed.
     */
    static final class Pointer {
        int schemaMajor;
        String releaseId;
        long contentSeq;
        long minSeq;
        boolean contentMandatory;
        long apkCode;
        long apkMinCode;
        boolean apkMandatory;

        String apkName = "";
        String apkUrl = "";
        String apkSha = "";
        long apkSize;

        String manifestPath;
        String manifestSha;
        long manifestSize;
        byte[] raw;
    }

    static Pointer pointer(byte[] raw) throws JSONException, IOException {
        JSONObject o = new JSONObject(new String(raw, "UTF-8"));
        Pointer p = new Pointer();
        p.raw = raw;
        String schema = o.optString("schema", "");
        // Both the schema prefix and the channel must match, or the pointer is rejected before any
        // other field is read.
        if (!schema.startsWith("chronicles-android-release/")) throw new JSONException("schema " + schema);
        // The major version is the text after '/' up to the first '.', so ".../2.3" gives 2. Text
        // that is not numeric throws NumberFormatException rather than JSONException.
        p.schemaMajor = Integer.parseInt(schema.substring(schema.indexOf('/') + 1).split("\\.")[0]);
        if (!o.optString("channel").equals(Config.CHANNEL)) throw new JSONException("wrong channel");
        p.releaseId = o.optString("release_id");
        p.contentSeq = o.optLong("content_seq");

        JSONObject m = o.optJSONObject("manifest");
        if (m != null) {
            p.manifestPath = m.optString("path");
            p.manifestSha = m.optString("sha256");
            p.manifestSize = m.optLong("size");
        }
        JSONObject c = o.optJSONObject("content");
        if (c != null) {
            p.minSeq = c.optLong("min_seq");
            p.contentMandatory = c.optBoolean("mandatory");
        }
        JSONObject a = o.optJSONObject("apk");
        if (a != null) {
            p.apkCode = a.optLong("version_code");
            p.apkMinCode = a.optLong("min_version_code");
            p.apkMandatory = a.optBoolean("mandatory");
            p.apkName = a.optString("version_name");
            p.apkUrl = a.optString("url");
            p.apkSha = a.optString("sha256");
            p.apkSize = a.optLong("size");
        }
        return p;
    }

    static final class FileRec {
        String path, pack, sha;
        long offset, size, csize;
        boolean critical;
    }

    static final class Manifest {
        String id;
        long seq;
        ArrayList<FileRec> files = new ArrayList<>();
        ArrayList<String> remove = new ArrayList<>();
    }

    /**
     * Parses with a streaming JsonReader, so a large manifest is never held as one tree. Unknown
     * keys at both levels are skipped. Fields absent from a record keep their Java defaults.
     */
    static Manifest manifest(File f) throws IOException {
        Manifest m = new Manifest();
        try (JsonReader r = new JsonReader(new InputStreamReader(
                new BufferedInputStream(new FileInputStream(f), 65536), "UTF-8"))) {
            r.beginObject();
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "release_id": m.id = r.nextString(); break;
                    case "sequence":   m.seq = r.nextLong();  break;
                    case "files":
                        r.beginArray();
                        while (r.hasNext()) {
                            FileRec fr = new FileRec();
                            r.beginObject();
                            while (r.hasNext()) {
                                switch (r.nextName()) {
                                    case "path":     fr.path = r.nextString(); break;
                                    case "size":     fr.size = r.nextLong();   break;
                                    case "sha256":   fr.sha = r.nextString();  break;
                                    case "pack":     fr.pack = r.nextString(); break;
                                    case "offset":   fr.offset = r.nextLong(); break;
                                    case "csize":    fr.csize = r.nextLong();  break;
                                    case "critical": fr.critical = r.nextBoolean(); break;
                                    default:         r.skipValue();
                                }
                            }
                            r.endObject();
                            // Rejects absolute paths and any path containing "..", even inside a
                            // name such as "a..b", so records cannot point outside the target
                            // tree.
                            if (fr.path.startsWith("/") || fr.path.contains("..")) throw new IOException("bad path " + fr.path);
                            m.files.add(fr);
                        }
                        r.endArray();
                        break;
                    case "remove":
                        r.beginArray();
                        while (r.hasNext()) m.remove.add(r.nextString());
                        r.endArray();
                        break;
                    default: r.skipValue();
                }
            }
            r.endObject();
        }
        return m;
    }

    /**
     * Each byte becomes two lowercase hex digits. Formatter prints a byte's unsigned value, so
     * (byte) -1 becomes "ff".
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Reads the file in 256 KiB chunks, so memory use does not grow with file size. Returns the
     * lowercase hex SHA-256 for string comparison.
     */
    static String sha(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] b = new byte[262144];
        try (InputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(b)) > 0;) md.update(b, 0, n);
        }
        return hex(md.digest());
    }
}
