/*
 * Redirects the running application onto a game APK and native libraries kept under files/code.
 * prepare sets the static apk and libDir paths, rewrites the live ApplicationInfo, adds the APK's
 * resources and loads the remaining .so files from libDir. apply and addAssets return early while
 * apk is null, so prepare must run before either does anything, and active reports whether it has
 * run. loaderReady and apkHasCode both ask the class loader where il2cpp resolves and compare that
 * path with files/code/lib.
 */
package cc.rro3.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class GameCode {

    /**
     * Set only by prepare and null until then, which makes active, apply and addAssets do nothing.
     */
    static String apk;
    static String libDir;

    static boolean active() {
        return apk != null;
    }

    /**
     * Returns the path the class loader would load lib<name>.so from, or null when it has none;
     * the cast assumes the context's loader is a BaseDexClassLoader.
     */
    private static String lib(Context context, String name) {
        return ((BaseDexClassLoader) context.getClassLoader()).findLibrary(name);
    }

    private static String codeLib(Context context) {
        return new File(context.getFilesDir(), "code/lib").getPath();
    }

    /**
     * True only when il2cpp resolves to a path beginning with files/code/lib, e.g.
     * files/code/lib/libil2cpp.so; a null path gives false.
     */
    static boolean loaderReady(Context context) {
        String path = lib(context, "il2cpp");
        return path != null && path.startsWith(codeLib(context));
    }

    // True when the Unity classes are missing, or when il2cpp resolves outside our code dir
    static boolean apkHasCode(Context context) {
        try {
            Class.forName("com.unity3d.player.UnityPlayerActivity");
        } catch (ClassNotFoundException | LinkageError e) {
            return true;
        }
        // With the Unity classes present, a null il2cpp path gives false, as does a path under the
        // code dir.
        String path = lib(context, "il2cpp");
        return path != null && !path.startsWith(codeLib(context));
    }

    // Point the application at the game's APK and libs, add its assets and
    // load the plugin libraries from the code dir
    static void prepare(Context context) {
        File base = new File(context.getFilesDir(), "code");
        apk = new File(base, "game.apk").getPath();
        libDir = new File(base, "lib").getPath();

        // Swap paths on the live ApplicationInfo
        apply(context.getApplicationInfo());

        addAssets(context.getApplicationContext());

        // Load the plugin libs ourselves, skipping libunity and libmain
        File[] libs = new File(libDir).listFiles();
        if (libs == null) return;
        // Files that don't end in .so are skipped, and libunity and libmain are kept out of the
        // plugin list.
        List<File> pending = new ArrayList<>();
        for (File lib : libs) {
            String name = lib.getName();
            if (!name.endsWith(".so")) continue;
            if (name.equals("libunity.so") || name.equals("libmain.so")) continue;
            pending.add(lib);
        }
        // Up to three passes, so a lib whose dependencies load later still gets in;
        // failures are only logged on the last pass
        for (int pass = 0; pass < 3 && !pending.isEmpty(); pass++) {
            Iterator<File> it = pending.iterator();
            while (it.hasNext()) {
                File lib = it.next();
                try {
                    // A successful load removes the file, so later passes retry only the ones that
                    // threw; e.g. if A needs B and A comes first, A fails on pass 0, B loads, and
                    // A loads on pass 1.
                    System.load(lib.getPath());
                    it.remove();
                } catch (Throwable t) {
                    if (pass == 2)
                        Log.w("RTKU", "plugin " + lib.getName() + ": " + t);
                }
            }
        }
        // A non-zero count is the number of libs that still failed after the last pass.
        Log.i("RTKU", "code layer ready, plugins left " + pending.size());
    }

    // Add the game APK's resources to the given context (API 30+)
    static void addAssets(Context context) {
        // ResourcesLoader exists only from API 30, so older devices get no extra assets; any
        // failure opening or loading the APK is logged and swallowed.
        if (apk == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(apk), ParcelFileDescriptor.MODE_READ_ONLY)) {
            ResourcesLoader loader = new ResourcesLoader();
            loader.addProvider(ResourcesProvider.loadFromApk(pfd));
            // The loader is attached only to the Resources of the context passed in.
            context.getResources().addLoaders(loader);
            Log.i("RTKU", "code layer assets on " + context.getClass().getSimpleName());
        } catch (Exception e) {
            Log.w("RTKU", "code layer assets: " + e);
        }
    }

    // Repoint an ApplicationInfo at the game's apk and code libs
    static void apply(ApplicationInfo ai) {
        if (apk == null) return;
        ai.sourceDir = apk;
        ai.publicSourceDir = apk;
        ai.nativeLibraryDir = libDir;
    }

}
