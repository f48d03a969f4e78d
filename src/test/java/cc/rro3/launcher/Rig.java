package cc.rro3.launcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cc.rro3.stubs.DeviceShadows;
import cc.rro3.stubs.KeyStoreStub;
import cc.rro3.stubs.Publisher;
import cc.rro3.stubs.Servers;

/** A device with the stand-in servers, a folder of game files to publish, and the launcher to drive. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {DeviceShadows.Vulkan.class, DeviceShadows.Loader.class, DeviceShadows.Assets.class})
public abstract class Rig {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    Servers srv;
    Publisher pub;
    File game;
    ActivityController<LauncherActivity> launcher;
    UpdateService service;

    @Before public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Updater.shared = null;
        Thread t = ReflectionHelpers.getStaticField(Ticket.class, "sessionThread");
        if (t != null) t.interrupt();
        ReflectionHelpers.setStaticField(Ticket.class, "sessionThread", null);
        ReflectionHelpers.setStaticField(Ticket.class, "ticket", null);
        KeyStoreStub.install(null);
        DeviceShadows.loader = null;
        device(8L << 30, 1L << 40, ConnectivityManager.TYPE_WIFI);
        pub = new Publisher(tmp.newFolder("site"));
        srv = new Servers(pub.site, 0);
        Config.refresh();
        Config.PUBLIC_KEY = pub.publicKey();
        Config.BASES = new String[]{srv.origin() + "/"};
        game = tmp.newFolder("game");
    }

    @After public void down() { srv.stop(); }

    void device(long ram, long free, Integer network) { DeviceShadows.set(app, "arm64-v8a", DeviceCheck.VULKAN_1_1, ram, free, network); }

    void file(String path, String text) throws Exception {
        File f = new File(game, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    File installed(String path) { return new File(path.startsWith("code/") ? app.getFilesDir() : app.getExternalFilesDir(null), path); }

    long publish(boolean required) throws Exception { return pub.publish(game, required, srv.origin()); }

    /** Installs the published release through the updater, as a download does. */
    Updater install() throws Exception {
        Updater u = Updater.get(app);
        u.fetchPointer();
        u.loadManifest();
        u.check(false);
        u.apply();
        assertTrue(u.ok);
        return u;
    }

    LauncherActivity open(String action) {
        Intent i = new Intent(app, LauncherActivity.class).setAction(action);
        launcher = Robolectric.buildActivity(LauncherActivity.class, i).setup();
        return launcher.get();
    }

    /** Runs the main looper, and starts the services the app asks for, until c holds. */
    void until(BooleanSupplier c) throws Exception {
        for (int n = 0; n < 500; n++) {
            if (c.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) service = Robolectric.buildService(UpdateService.class, s).create().startCommand(0, 1).get();
            Thread.sleep(10);
        }
        fail();
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

    static boolean shows(String key) {
        AlertDialog d = dialog();
        return d != null && (T.of(key).equals(String.valueOf(shadowOf(d).getTitle())) || String.valueOf(shadowOf(d).getMessage()).startsWith(T.of(key)));
    }

    /** Waits for a dialog whose title is, or message starts with, T's text for key; then taps button (0: none). */
    AlertDialog tap(String key, int button) throws Exception {
        until(() -> shows(key));
        AlertDialog d = dialog();
        if (button != 0) d.getButton(button).performClick();
        return d;
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;

    Intent nextActivity() throws Exception {
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }
}
