/*
 * Keeps up to five saved accounts, each a name and a server-issued token, plus a random
 * per-install device id, in one JSON document encrypted under a keystore key. Every public
 * operation loads and decrypts the whole file, edits the JSON and re-encrypts it through save.
 * They take the class lock so read-modify-write cycles don't interleave. remember and forget call
 * the server on background threads through post: remember stores a token only after a zero
 * response code, and forget drops the local entry before revoking it remotely.
 */
package cc.rro3.launcher;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

// Saved accounts: account names and the device-bound tokens issued by the
// /sdk/device/* endpoints, kept in a local file encrypted with a
// non-exportable AES-GCM key from the AndroidKeyStore.
public final class SavedAccounts {

    static final String TAG = "RRO3S";
    static final String FILE = "saved_accounts.bin";
    static final String ALIAS = "rro3_saved_accounts";
    static final int MAX = 5;

    /**
     * Looks up the AES key by alias in AndroidKeyStore and creates a 256-bit GCM key without
     * padding on first use; if that key is gone, the old file can't be decrypted and load starts
     * empty.
     */
    static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias("chronicles_saved_accounts"))
            return ((KeyStore.SecretKeyEntry) ks.getEntry("chronicles_saved_accounts", null)).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder("chronicles_saved_accounts",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    // 32 random bytes, URL-safe Base64 without padding or line breaks
    static String random32() {
        // 32 bytes encode to 43 characters, since padding is dropped.
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP
                | Base64.NO_PADDING);
    }

    /**
     * Returns the decrypted document, or a fresh one with a new device id and no accounts when the
     * file is missing, corrupt or fails GCM authentication; the fresh one is not written here.
     */
    static JSONObject load(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        try {
            if (f.exists()) {
                byte[] blob = Files.readAllBytes(f.toPath());
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); // IV+CT+GCM tag
                c.init(Cipher.DECRYPT_MODE, key(),
                        new GCMParameterSpec(128, blob, 0, 12)); //  in one blob
                // Decrypts from offset 12 to the end; doFinal checks the 128-bit tag and throws on
                // any mismatch, which is then treated as an empty store.
                return new JSONObject(new String(c.doFinal(
                        blob, 12, blob.length - 12), "UTF-8"));
            }
        } catch (Exception e) {
            Log.w("RTKS", "store unreadable, starting empty: " + e.getClass().getSimpleName());
        }
        // A corrupt file yields a new device id here, so the next save replaces the old
        // identifier.
        try {
            return new JSONObject().put("device", random32())
                    .put("accounts", new JSONArray());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void save(Context ctx, JSONObject root) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so a fresh one is generated for each save and read back with getIV.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] ct = c.doFinal(root.toString().getBytes("UTF-8"));
        byte[] iv = c.getIV();
        // Writing to a .tmp file and then renaming keeps the previous file intact if writing fails
        // partway; a failed rename throws.
        File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(iv);
            o.write(ct);
        }
        if (!tmp.renameTo(new File(ctx.getFilesDir(), FILE)))
            throw new IOException("rename");
    }

    /**
     * Case-insensitive match on name, returning the first index or -1; every array element is
     * assumed to be an object.
     */
    static int find(JSONArray a, String name) {
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i).optString("name").equalsIgnoreCase(name)) return i;
        return -1;
    }

    // stable per-install identifier, sent as device_id when a token is issued
    synchronized static String deviceId(Context ctx) {
        try {
            JSONObject root = load(ctx);
            // Saving on the first call persists the device id, so later calls return the same
            // value; if saving throws, a random id is returned that is never stored.
            if (!new File(ctx.getFilesDir(), FILE).exists()) save(ctx, root);
            return root.getString("device");
        } catch (Exception e) {
            Log.w("RTKS", "device id: " + e.getClass().getSimpleName());
            return random32();
        }
    }

    // names only - tokens are handed out solely via credential()
    public static synchronized String list(Context ctx) {
        try {
            // Any read error yields an empty account list instead of an exception.
            JSONArray a = load(ctx).getJSONArray("accounts");
            JSONArray names = new JSONArray();
            for (int i = 0; i < a.length(); i++)
                names.put(a.getJSONObject(i).getString("name"));
            return new JSONObject().put("accounts", names).toString();
        } catch (Exception e) { return "{\"accounts\":[]}"; }
    }

    // the opaque ticket the SDK boots from; "" when the account is unknown
    public static synchronized String credential(Context ctx, String name) {
        try {
            JSONObject root = load(ctx);
            JSONArray a = root.getJSONArray("accounts");
            int i = find(a, name);
            if (i < 0) return "";
            // e.g. token abc and device xyz give xdt1.abc.xyz.
            return "xdt1." + a.getJSONObject(i).getString("token")
                    + "." + root.getString("device");
        } catch (Exception e) { return ""; }
    }

    /**
     * Not synchronized itself; every caller holds the class lock.
     */
    static void put(Context ctx, String name, String token) throws Exception {
        JSONObject root = load(ctx);
        JSONArray a = root.getJSONArray("accounts");
        // The new entry goes first, followed by older ones that don't match its name ignoring
        // case, up to five; e.g. saving f onto [a,b,c,d,e] gives [f,a,b,c,d].
        JSONArray out = new JSONArray();             // newest first, capped,
        out.put(new JSONObject().put("name", name).put("token", token));
        for (int i = 0; i < a.length() && out.length() < MAX; i++)
            if (!a.getJSONObject(i).getString("name").equalsIgnoreCase(name))
                out.put(a.getJSONObject(i));
        save(ctx, root.put("accounts", out));   // one saved entry per account
    }

    // moves the account to the front as the last used one
    public static synchronized void touch(Context ctx, String name) {
        try {
            JSONArray a = load(ctx).getJSONArray("accounts");
            int i = find(a, name);
            // Stores the same name and token again, which moves the entry to index 0 without
            // changing it.
            if (i >= 0) put(ctx, a.getJSONObject(i).getString("name"),
                    a.getJSONObject(i).getString("token"));
        } catch (Exception e) {
            Log.w("RTKS", "touch failed: " + e.getClass().getSimpleName());
        }
    }

    public static synchronized void drop(Context ctx, String name) {
        try {
            JSONObject root = load(ctx);
            JSONArray a = root.getJSONArray("accounts");
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++)
                if (!a.getJSONObject(i).getString("name").equalsIgnoreCase(name))
                    out.put(a.getJSONObject(i));
            save(ctx, root.put("accounts", out));
        } catch (Exception e) {
            Log.w("RTKS", "drop failed: " + e.getClass().getSimpleName());
        }
    }

    // de-link: the server row is revoked best-effort, the local entry is gone
    // regardless
    public static void forget(Context ctx, String base, String name) {
        // The credential is read before drop removes the entry, because afterwards it would be
        // empty; unknown names skip the network call.
        String cred = credential(ctx, name);
        drop(ctx, name);
        if (cred.isEmpty()) return;
        new Thread(() -> {
            try {
                post(base + "/sdk/device/forget",
                        "credential=" + URLEncoder.encode(cred, "UTF-8"));
            } catch (Exception e) {
                Log.w("RTKS", "forget not sent: " + e.getClass().getSimpleName());
            }
        }).start();
    }

    // Store ONLY after the server confirmed the identity/password pair: the
    // response is the issued device-bound account token, the single field kept.
    public static void remember(Context ctx, String base, String identity,
            String password) {
        new Thread(() -> {
            try {
                String deviceId;
                // Saving here persists a freshly generated device id before it is sent, so the id
                // the server binds to matches what later loads return.
                synchronized (SavedAccounts.class) { // make sure the id file exists
                    JSONObject root = load(ctx);     // before the server binds to it
                    deviceId = root.getString("device");
                    save(ctx, root);
                }
                // device_id is not URL-encoded; random32 output uses only URL-safe characters.
                String body = "identity=" + URLEncoder.encode(identity, "UTF-8")
                        + "&credential=" + URLEncoder.encode(password, "UTF-8")
                        + "&device_id=" + deviceId
                        + "&label=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                // The request runs outside the class lock, so other account operations aren't
                // blocked while it waits.
                JSONObject res = new JSONObject(post(base + "/sdk/device/issue", body));
                if (res.optInt("code", -1) != 0) {  // any non-zero code:
                    Log.i("RTKS", "not saved, code " // nothing is written to disk
                            + res.optInt("code"));
                    return;
                }
                // The identity is stored as typed, and put reloads the file, so changes made
                // during the request are kept.
                String token = res.getJSONObject("data").getString("device_token");
                synchronized (SavedAccounts.class) {
                    put(ctx, identity, token);
                }
                Log.i("RTKS", "account saved");
            } catch (Exception e) {
                Log.w("RTKS", "not saved: " + e.getClass().getSimpleName());
            }
        }).start();
    }

    /**
     * Sends the body as a form POST with 8s connect and 15s read timeouts and returns the response
     * decoded as UTF-8; an HTTP error status makes getInputStream throw, which callers log.
     */
    static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes("UTF-8"));
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try (InputStream in = c.getInputStream()) {
                // read returns -1 at end of stream, and the loop stops on any value not above
                // zero.
                for (int n; (n = in.read(buf)) > 0;) r.write(buf, 0, n);
            }
            return r.toString("UTF-8");
        } finally { c.disconnect(); }
    }
}
