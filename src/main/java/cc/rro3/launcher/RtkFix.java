/*
 * Startup helpers that each swallow every Throwable. check clears the external il2cpp directory
 * when files/code/game.apk changes. lang seeds the game's language preference, and esMark drops
 * the marker file that lang writes for Spanish-locale or previously Chinese installs.
 */
package cc.rro3.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;

public final class RtkFix {

    // Wipe the external il2cpp cache whenever the installed game.apk changes
    // (size or modification time differ from the stored stamp)
    public static void check(Context ctx) {
        try {
            File installed = new File(ctx.getFilesDir(), "code/game.apk");
            File ext = ctx.getExternalFilesDir(null);
            if (ext == null || !installed.exists()) return;
            // e.g. a length of 5000 and an mtime of 42 give "5000:42"; a change to either part
            // forces a wipe.
            String stamp = installed.length() + ":" + installed.lastModified();
            File stampFile = new File(ext, "il2cpp.rtkstamp");
            String prev = "";
            // A missing stamp file leaves prev empty, so the first run always wipes and writes a
            // stamp.
            if (stampFile.exists()) prev = new String(Files.readAllBytes(stampFile.toPath()));
            if (!stamp.equals(prev)) {
                String[] rm = { "rm", "-rf", new File(ext, "il2cpp").getAbsolutePath() };
                // The stamp is written only after rm finishes, so if exec throws, the wipe is
                // tried again on the next call.
                Runtime.getRuntime().exec(rm).waitFor();
                Files.write(stampFile.toPath(), stamp.getBytes());
            }
        } catch (Throwable ignore) {}
    }

    // Writes the rtk-es marker file to external storage
    public static void esMark(Context ctx) {
        try {
            File ext = ctx.getExternalFilesDir(null);
            if (ext != null) {
                try (FileOutputStream m = new FileOutputStream(new File(ext, "rtk-es"))) {
                    m.write("1\n".getBytes());
                }
            }
        } catch (Throwable ignore) {}
    }

    // New installs pick the app language from the device locale
    public static void lang(Context ctx) {
        try {
            SharedPreferences p = ctx
                    .getSharedPreferences(ctx.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            String code = null;
            String cur = p.getString("CurrentLanguage.asia", "");
            if ("chinesesimplified".equals(cur)) {
                // Chinese is replaced with English
                code = "english";
                esMark(ctx);
            } else if (!p.contains("CurrentLanguage.asia")) {
                String lang = Locale.getDefault().getLanguage();
                if ("pt".equals(lang)) {
                    // Portuguese only for Brazil; anywhere else lands on EN
                    code = "BR".equals(Locale.getDefault().getCountry())
                            ? "portuguese" : "english";
                } else {
                    if ("es".equals(lang)) esMark(ctx);
                    code = "english";
                }
            }
            // commit writes synchronously, so the value is on disk before the method returns.
            if (code != null) p.edit().putString("CurrentLanguage.asia", code).commit();
        } catch (Throwable ignore) {}
    }

}
