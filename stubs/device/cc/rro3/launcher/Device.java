// The start (stubs/start): runs the app under Robolectric, the Android host here, as a device would,
// against the stand-in servers, and plays the user. Not a test: surefire leaves it out unless named.
// It plays the device (ABIs, Vulkan, RAM, free space, network, keystore, the process restart that
// RestartActivity asks for, the package installer's answer), starts the services and activities the
// app asks for, taps the first button of each dialog and Play, prints each screen's text as it
// changes and saves it as target/screens/NNN.png. The app's data lives in target/device/data between
// runs. Options: see README.
package cc.rro3.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import cc.rro3.stubs.DeviceShadows;
import cc.rro3.stubs.KeyStoreStub;
import cc.rro3.stubs.Publisher;
import cc.rro3.stubs.Servers;

import dalvik.system.PathClassLoader;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Device.Phone.class, shadows = {DeviceShadows.Vulkan.class, DeviceShadows.Loader.class, DeviceShadows.Assets.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    static final Map<String, String> opt = new HashMap<>();
    static final File home = new File("target/device").getAbsoluteFile(), data = new File(home, "data");
    static Servers servers;
    static Publisher pub;

    static {
        String[] a = System.getProperty("start.args", "").trim().split("\\s+");
        for (int i = 0; i < a.length; i++) {
            if (!a[i].startsWith("--")) continue;
            boolean value = i + 1 < a.length && !a[i + 1].startsWith("--");
            opt.put(a[i].substring(2), value ? a[++i] : "");
        }
    }

    static void say(String s) { System.out.println(s); }

    /** The app as the device starts it: the install's data and the device are in place before App.onCreate. */
    public static class Phone extends App {
        @Override public void onCreate() {
            try { boot(this); } catch (Exception e) { throw new IllegalStateException(e); }
            super.onCreate();
        }
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String k : from.list()) copy(new File(from, k), new File(to, k));
        } else if (from.exists()) Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** The app's folders that outlive a run, by their name under target/device/data. */
    static Map<String, File> kept(Application app) {
        return Map.of("internal", app.getDataDir(), "external", app.getExternalFilesDir(null), "cache", app.getExternalCacheDir());
    }

    static void rm(File f) {
        File[] k = f.listFiles();
        if (k != null) for (File c : k) rm(c);
        f.delete();
    }

    static void boot(Application app) throws Exception {
        ShadowLog.stream = new PrintStream(new OutputStream() {   // the app's own log lines only
            final StringBuilder line = new StringBuilder();
            @Override public void write(int b) {
                if (b != '\n') { line.append((char) b); return; }
                String l = line.toString();
                line.setLength(0);
                if (l.matches("^[VDIWE]/(RTK|RRO3).*")) System.out.println("  log " + l);
            }
        }, true);
        if (opt.containsKey("fresh")) rm(data);
        for (Map.Entry<String, File> d : kept(app).entrySet()) copy(new File(data, d.getKey()), d.getValue());
        if (opt.containsKey("lang")) Locale.setDefault(Locale.forLanguageTag(opt.get("lang")));
        KeyStoreStub.install(new File(data, "keystore.tsv"));
        data.mkdirs();

        long ram = Long.parseLong(opt.getOrDefault("ram", "8192")) << 20;
        File ext = app.getExternalFilesDir(null);
        long free = opt.containsKey("free") ? Long.parseLong(opt.get("free")) << 20 : ext.getUsableSpace();
        DeviceShadows.set(app, opt.containsKey("no-arm64") ? "x86_64" : "arm64-v8a", opt.containsKey("no-vulkan") ? 0x400000 : DeviceCheck.VULKAN_1_1, ram, free,
                opt.containsKey("offline") ? null : opt.containsKey("metered") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI);
        say("[device] arm64=" + !opt.containsKey("no-arm64") + " vulkan1.1=" + !opt.containsKey("no-vulkan") + " ram=" + (ram >> 20)
                + " MiB free=" + (free >> 20) + " MiB network=" + (opt.containsKey("offline") ? "none" : opt.containsKey("metered") ? "mobile" : "wifi")
                + " locale=" + Locale.getDefault().toLanguageTag());
        process(app);

        pub = new Publisher(new File(home, "site"));
        File portFile = new File(home, "port");
        int port = portFile.exists() ? Integer.parseInt(new String(Files.readAllBytes(portFile.toPath())).trim()) : 0;
        if (opt.containsKey("offline")) {
            say("[device] the update server is off");
            Files.write(new File(app.getFilesDir(), "endpoints.txt").toPath(), ("http://127.0.0.1:" + Math.max(port, 9) + "/\n").getBytes());
            return;
        }
        servers = new Servers(pub.site, port);
        Files.write(portFile.toPath(), ("" + servers.http.getAddress().getPort()).getBytes());
        say("[servers] update, session and sign-in stand-ins at " + servers.origin());
        if (pub.pointer() == null || opt.containsKey("publish"))
            pub.publish(new File(opt.getOrDefault("publish", "stubs/sample")).getAbsoluteFile(), opt.containsKey("required"), servers.origin());
        JSONObject p = pub.pointer();
        if (!opt.containsKey("apk") && p.has("apk"))
            say("[update server] the app update of an earlier run is withdrawn (the device's app can't become it)");
        p.remove("apk");
        pub.sign(p);
        if (opt.containsKey("apk")) {
            long code = Long.parseLong(opt.getOrDefault("apk-code", "2"));
            pub.publishApk(new File(opt.get("apk")).getAbsoluteFile(), code, opt.containsKey("required") ? code : 1, false);
        }
        if (opt.containsKey("bad-signature")) {
            Files.write(new File(pub.site, "channels/android/release.json.sig").toPath(), Base64.getEncoder().encode(new byte[64]));
            say("[update server] serves the pointer with a bad signature");
        }
        Files.write(new File(app.getFilesDir(), "endpoints.txt").toPath(), (servers.origin() + "/\n").getBytes());
    }

    /** Process start: the platform's class loader, built through the app's AppComponentFactory. */
    static void process(Application app) throws IOException {
        File lib = new File(home, "apk-lib");   // the installed APK's own native libraries
        lib.mkdirs();
        Files.write(new File(lib, "libil2cpp.so").toPath(), "installed APK's libil2cpp.so placeholder\n".getBytes());
        ApplicationInfo ai = app.getApplicationInfo();
        ai.nativeLibraryDir = lib.getPath();
        ClassLoader base = new PathClassLoader("", lib.getPath(), Device.class.getClassLoader());
        DeviceShadows.loader = new CodeFactory().instantiateClassLoader(base, ai);
        say("[device] process starts, class loader " + (DeviceShadows.loader == base ? "as installed" : "with files/code/lib first (CodeFactory)"));
    }

    Application app;
    ActivityController<LauncherActivity> launcher;
    String shown = "";
    int screens;
    long changed = System.currentTimeMillis();
    final Map<String, Integer> seen = new HashMap<>();
    String notes = "";
    android.app.Activity game;

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Config.PUBLIC_KEY = pub.publicKey();   // the stand-in's key for this run
        rm(new File("target/screens"));
        new File("target/screens").mkdirs();
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        say("[user] opens the launcher");
        launcher = Robolectric.buildActivity(LauncherActivity.class, start.setClassName(app, LauncherActivity.class.getName())).create();
        if (opt.containsKey("repair")) {
            say("[user] taps " + launcher.get().repair.getText());
            launcher.get().repair.performClick();
        }
        launcher.start().postCreate(null).resume().visible();
        String end = null;
        while (end == null) {
            if (System.currentTimeMillis() - changed > 15000) end = "nothing changed for a while";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent svc = shadowOf(app).getNextStartedService();
            if (svc != null) {
                say("[device] starts " + svc.getComponent().getShortClassName());
                boolean timeout = servers != null && opt.remove("timeout") != null;
                if (timeout) servers.hold = new CountDownLatch(1);
                UpdateService service = Robolectric.buildService(UpdateService.class, svc).create().startCommand(0, 1).get();
                if (timeout) {
                    while (Updater.get(app).eng.totalBytes == 0) Thread.sleep(5);   // the download has begun
                    say("[device] the dataSync time-out is reached while the download runs");
                    // Android calls onTimeout itself once a dataSync foreground service has used
                    // up its allowed time; here it is called by hand as soon as the download has
                    // begun, with the start id fixed at 1.
                    service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    servers.hold.countDown();
                    servers.hold = null;
                }
            }
            if (Updater.get(app).running) changed = System.currentTimeMillis();
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) end = started(i);
            else if (!screen()) end = "the same dialog came back again";
            notifications();
        }
        say("[device] " + end + "; the run ends here");
        if (end.equals("game screen open")) {
            save("game screen");
            say("[game] saved language: " + app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Application.MODE_PRIVATE).getString("CurrentLanguage.asia", "-"));
            say("[device] the game screen is open. Installed files:");
            TreeMap<String, File> files = new TreeMap<>();
            Publisher.walk(app.getExternalFilesDir(null), "", files);
            Publisher.walk(new File(app.getFilesDir(), "code"), "code", files);
            for (Map.Entry<String, File> e : files.entrySet())
                if (e.getValue().isFile()) say("  " + Channel.sha(e.getValue()) + "  " + e.getKey());
            if (servers != null) accounts();
        }
        for (Map.Entry<String, File> d : kept(app).entrySet()) {
            rm(new File(data, d.getKey()));
            copy(d.getValue(), new File(data, d.getKey()));
        }
        if (servers != null) servers.stop();
    }

    /** Plays the system for an activity the app starts; gives why the run ends, or null. */
    String started(Intent i) throws Exception {
        String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
        if (cls.equals(Config.GAME_ACTIVITY)) {
            say("[device] starts the game screen");
            game = Robolectric.buildActivity(GameActivity.class, i).setup().get();
            return "game screen open";
        }
        if (cls.equals(RestartActivity.class.getName())) {
            // On a device RestartActivity runs in a new process and the old process's static
            // fields are gone with it; here everything stays in one JVM, so only Updater.shared is
            // cleared and process(app) rebuilds the class loader, while other static state carries
            // over to the restarted activity.
            say("[device] RestartActivity starts in its own process; the main process goes away");
            launcher.pause().stop().destroy();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null) d.dismiss();
            Updater.shared = null;
            process(app);
            Robolectric.buildActivity(RestartActivity.class, i).setup();
            return null;
        }
        if (cls.equals(LauncherActivity.class.getName())) {
            if (LauncherActivity.INSTALL.equals(i.getAction())) {
                // No PackageInstaller session is committed here, and Android would report the
                // status through the session's IntentSender; instead the status is taken from the
                // install-answer option, pending by default, and the intent goes straight to the
                // launcher.
                String answer = opt.getOrDefault("install-answer", "pending");
                int st = answer.equals("success") ? PackageInstaller.STATUS_SUCCESS
                        : answer.equals("failure") ? PackageInstaller.STATUS_FAILURE : PackageInstaller.STATUS_PENDING_USER_ACTION;
                i.putExtra(PackageInstaller.EXTRA_STATUS, st);
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION)
                    i.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
                say("[device] package installer answers " + answer);
                launcher.newIntent(i);
                if (st == PackageInstaller.STATUS_SUCCESS) return "the new app is installed";
            } else if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || launcher.get().isFinishing()) {
                say("[device] starts LauncherActivity" + (i.getAction() != null ? " with " + i.getAction() : ""));
                launcher = Robolectric.buildActivity(LauncherActivity.class, i).setup();
            } else launcher.newIntent(i);
            return null;
        }
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
            // Android opens its Settings screen and leaves the choice to the user; here permission
            // to install from this source is always granted, and the launcher is paused and
            // resumed as if the user had come back.
            say("[user] allows installs from this source in Settings and comes back");
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            launcher.pause().resume();
            return null;
        }
        if ("android.content.pm.action.CONFIRM_INSTALL".equals(i.getAction())) {
            // Android shows its own prompt and installs the APK only once the user agrees; here
            // the prompt is answered with success at once, nothing is installed and the running
            // app stays as it was.
            say("[user] confirms the system install prompt");
            Intent done = new Intent(app, LauncherActivity.class).setAction(LauncherActivity.INSTALL)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            launcher.newIntent(done);
            return "the new app is installed";
        }
        say("[device] ignores " + i);
        return null;
    }

    /** Prints the screen when it changes and taps on; false once the same dialog keeps coming back. */
    boolean screen() throws Exception {
        LauncherActivity a = launcher.get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        boolean dialog = d != null && d.isShowing();
        String top = "status: " + a.status.getText();
        String text = top + "\n  detail: " + a.detail.getText();
        if (dialog) {
            Button b1 = d.getButton(DialogInterface.BUTTON_POSITIVE), b2 = d.getButton(DialogInterface.BUTTON_NEGATIVE);
            text = top + "\n  dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage() + " / buttons "
                    + Arrays.asList(b1.getVisibility() == View.VISIBLE ? b1.getText() : "-", b2.getVisibility() == View.VISIBLE ? b2.getText() : "-");
        }
        boolean play = a.play.getVisibility() == View.VISIBLE;
        if (play) text += "\n  [Play]";
        if (text.equals(shown)) return true;
        String key = text.replaceAll("\n  detail: .*", "");
        boolean newScreen = !key.equals(shown.replaceAll("\n  detail: .*", ""));
        shown = text;
        changed = System.currentTimeMillis();
        say("[screen] " + text);
        if (newScreen) save(top);
        if (dialog) {
            Button b1 = d.getButton(DialogInterface.BUTTON_POSITIVE);
            if (b1.getVisibility() != View.VISIBLE) return true;
            if (seen.merge(text, 1, Integer::sum) > 1) return false;
            say("[user] taps " + b1.getText());
            b1.performClick();
        } else if (play) {
            say("[user] taps Play");
            a.play.performClick();
        }
        return true;
    }

    void notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        StringBuilder sb = new StringBuilder();
        for (Notification n : shadowOf(nm).getAllNotifications())
            sb.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(n.extras.containsKey(Notification.EXTRA_PROGRESS)
                    ? " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "%" : "").append("; ");
        if (!sb.toString().equals(notes)) {
            notes = sb.toString();
            say("[notification] " + (notes.isEmpty() ? "none" : notes));
        }
    }

    /** Saves the top activity's screen, with a showing dialog over it, as a PNG. */
    void save(String what) throws IOException {
        android.app.Activity top = game != null ? game : launcher.get();
        View v = top.getWindow().getDecorView();
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        v.draw(c);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        File f = new File("target/screens", String.format("%03d.png", ++screens));
        try (FileOutputStream o = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        say("[device] saved " + f + " (" + what + ")");
    }

    void remember(String base, String name, String password) throws Exception {
        String before = SavedAccounts.credential(app, name);
        SavedAccounts.remember(app, base, name, password);
        for (int t = 0; t < 100 && SavedAccounts.credential(app, name).equals(before); t++) Thread.sleep(50);
    }

    /** The game's calls into SavedAccounts, as its scripts make them. */
    void accounts() throws Exception {
        String base = servers.origin();
        say("[game] SavedAccounts.remember(alice, ****)");
        remember(base, "alice", "secret-1");
        say("[game] SavedAccounts.remember(bob, ****)");
        remember(base, "bob", "secret-2");
        say("[game] list -> " + SavedAccounts.list(app));
        say("[game] credential(alice) -> " + SavedAccounts.credential(app, "alice"));
        SavedAccounts.touch(app, "ALICE");
        say("[game] touch(ALICE), list -> " + SavedAccounts.list(app));
        SavedAccounts.forget(app, base, "bob");
        say("[game] forget(bob), list -> " + SavedAccounts.list(app));
        for (int t = 0; t < 100 && servers.tokens.containsValue("bob"); t++) Thread.sleep(50);
        say("[sign-in server] tokens still valid for " + servers.tokens.values());
    }
}
