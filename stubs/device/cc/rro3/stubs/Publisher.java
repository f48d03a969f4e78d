// The update server's publishing side (stand-in): turns a folder of game files into a signed release
// in a site folder that Servers serves:
//   channels/android/release.json (+ .sig: Base64 of the raw 64-byte r||s P-256 SHA256withECDSA signature),
//   manifests/r<seq>.json.zst (zstd JSON: release_id, sequence, files, remove),
//   packs/r<seq>.pack (each file its own zstd frame, back to back), apk/app-<code>.apk.
// Compression goes through the zstd command. The signing key pair is made once and kept in the site
// folder; publicKey() gives it in Config.PUBLIC_KEY's form. Each publish is sequence + 1.
package cc.rro3.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Publisher {
    public final File site;
    final File channel;

    public Publisher(File site) throws Exception {
        this.site = site;
        channel = new File(site, "channels/android");
        channel.mkdirs();
        if (!new File(site, "key.pk8").exists()) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = g.generateKeyPair();
            Files.write(new File(site, "key.pk8").toPath(), kp.getPrivate().getEncoded());
            Files.write(new File(site, "key.pub").toPath(), kp.getPublic().getEncoded());
        }
    }

    public String publicKey() throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(site, "key.pub").toPath()));
    }

    public static byte[] zstd(byte[] data) throws IOException {
        Process p = new ProcessBuilder("zstd", "-q", "-c").start();
        Thread w = new Thread(() -> { try (OutputStream o = p.getOutputStream()) { o.write(data); } catch (IOException ignored) { } });
        w.start();
        byte[] out = p.getInputStream().readAllBytes();
        try { w.join(); if (p.waitFor() != 0) throw new IOException("zstd failed"); }
        catch (InterruptedException e) { throw new IOException(e); }
        return out;
    }

    static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    public JSONObject pointer() throws Exception {
        File f = new File(channel, "release.json");
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : null;
    }

    /** Signs and writes a pointer as it is given. */
    public void sign(JSONObject pointer) throws Exception {
        byte[] data = pointer.toString(2).getBytes("UTF-8");
        PrivateKey k = KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(site, "key.pk8").toPath())));
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(k);
        s.update(data);
        Files.write(new File(channel, "release.json").toPath(), data);
        Files.write(new File(channel, "release.json.sig").toPath(), Base64.getEncoder().encode(s.sign()));
    }

    /**
     * Publishes the game files in dir as the next release, with a Recovery/region-profile.ini that
     * names the session server at sessionOrigin; returns its sequence.
     */
    public long publish(File dir, boolean required, String sessionOrigin) throws Exception {
        JSONObject old = pointer();
        long seq = old == null ? 1 : old.getLong("content_seq") + 1;
        TreeMap<String, File> files = new TreeMap<>();
        walk(dir, "", files);
        File profile = new File(site, "region-profile.ini");
        Files.write(profile.toPath(), ("server_list_url=" + sessionOrigin + "/serverlist\n").getBytes("UTF-8"));
        files.put("Recovery/region-profile.ini", profile);
        new File(site, "packs").mkdirs();
        new File(site, "manifests").mkdirs();
        String pack = "r" + seq;
        JSONArray list = new JSONArray();
        try (OutputStream out = Files.newOutputStream(new File(site, "packs/" + pack + ".pack").toPath())) {
            long offset = 0;
            for (String path : files.keySet()) {
                byte[] data = Files.readAllBytes(files.get(path).toPath()), z = zstd(data);
                out.write(z);
                list.put(new JSONObject().put("path", path).put("size", data.length).put("sha256", sha(data)).put("pack", pack)
                        .put("offset", offset).put("csize", z.length).put("critical", path.startsWith("code/")));
                offset += z.length;
            }
        }
        JSONArray remove = new JSONArray();
        if (old != null) {
            JSONObject before = new JSONObject(new String(Files.readAllBytes(new File(site, "manifests/last.json").toPath()), "UTF-8"));
            JSONArray bf = before.getJSONArray("files");
            for (int i = 0; i < bf.length(); i++)
                if (!files.containsKey(bf.getJSONObject(i).getString("path"))) remove.put(bf.getJSONObject(i).getString("path"));
        }
        JSONObject man = new JSONObject().put("release_id", "release-" + seq).put("sequence", seq).put("files", list).put("remove", remove);
        byte[] mj = man.toString().getBytes("UTF-8"), mz = zstd(mj);
        Files.write(new File(site, "manifests/last.json").toPath(), mj);
        String mpath = "manifests/r" + seq + ".json.zst";
        Files.write(new File(site, mpath).toPath(), mz);
        JSONObject p = new JSONObject().put("schema", "chronicles-android-release/1.0").put("channel", "android")
                .put("release_id", "release-" + seq).put("content_seq", seq)
                .put("manifest", new JSONObject().put("path", mpath).put("sha256", sha(mz)).put("size", mz.length))
                .put("content", new JSONObject().put("min_seq", required ? seq : 0).put("mandatory", required));
        if (old != null && old.has("apk")) p.put("apk", old.get("apk"));
        sign(p);
        System.out.println("[update server] published " + dir + " as sequence " + seq + ": " + files.size() + " files, "
                + remove.length() + " removed" + (required ? ", required" : ""));
        return seq;
    }

    /** Adds an APK to the current pointer. */
    public void publishApk(File apk, long code, long minCode, boolean mandatory) throws Exception {
        byte[] b = Files.readAllBytes(apk.toPath());
        new File(site, "apk").mkdirs();
        String url = "apk/app-" + code + ".apk";
        Files.write(new File(site, url).toPath(), b);
        JSONObject p = pointer().put("apk", new JSONObject().put("version_code", code).put("min_version_code", minCode)
                .put("mandatory", mandatory).put("version_name", "1." + code).put("url", url).put("sha256", sha(b)).put("size", b.length));
        sign(p);
        System.out.println("[update server] published app " + apk + " as version code " + code + (minCode > 1 || mandatory ? ", required" : ""));
    }

    public static void walk(File f, String rel, TreeMap<String, File> out) {
        File[] kids = f.listFiles();
        if (kids == null) { out.put(rel, f); return; }
        for (File k : kids) walk(k, rel.isEmpty() ? k.getName() : rel + "/" + k.getName(), out);
    }
}
