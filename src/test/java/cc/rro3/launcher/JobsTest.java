package cc.rro3.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import cc.rro3.stubs.DeviceShadows;

import dalvik.system.PathClassLoader;

/** One test a job of the launcher, each through LauncherActivity as the app runs it. */
public class JobsTest extends Rig {
    void sample() throws Exception {
        file("Data/a.txt", "alpha ".repeat(200));
        file("Data/b.txt", "bravo");
        file("Data/old.txt", "to be removed");
    }

    @Test public void firstInstallDownloadsVerifiesAndPlays() throws Exception {
        sample();
        publish(false);
        LauncherActivity a = open(null);
        AlertDialog d = tap("welcome", 0);
        assertTrue(message().contains(T.f("to_dl", android.text.format.Formatter.formatShortFileSize(app, Updater.get(app).needCompressed()))));
        d.getButton(YES).performClick();
        until(() -> a.play.getVisibility() == View.VISIBLE);
        assertEquals(T.of("finish"), a.status.getText().toString());
        assertEquals(Channel.sha(new File(game, "Data/a.txt")), Channel.sha(installed("Data/a.txt")));
        assertEquals(1, Updater.get(app).eng.installedSeq());
        a.play.performClick();
        assertEquals(Config.GAME_ACTIVITY, nextActivity().getComponent().getClassName());
        assertEquals(1, srv.tickets.size());
    }

    @Test public void contentUpdateFetchesOnlyChangedFilesAndRemovesOld() throws Exception {
        sample();
        publish(false);
        install();
        file("Data/b.txt", "bravo 2");
        new File(game, "Data/old.txt").delete();
        publish(true);
        LauncherActivity a = open(null);
        AlertDialog d = tap("req_t", 0);
        assertEquals(View.GONE, d.getButton(NO).getVisibility());
        d.getButton(YES).performClick();
        until(() -> a.play.getVisibility() == View.VISIBLE);
        assertEquals(1, Updater.get(app).eng.totalFiles);
        assertEquals("bravo 2", new String(Files.readAllBytes(installed("Data/b.txt").toPath())));
        assertFalse(installed("Data/old.txt").exists());
        assertEquals(2, Updater.get(app).eng.installedSeq());
    }

    @Test public void quickStartHashesOnlyCriticalFilesThenPlays() throws Exception {
        sample();
        publish(false);
        install();
        Updater.shared = null;
        open(null);
        assertEquals(Config.GAME_ACTIVITY, nextActivity().getComponent().getClassName());
        assertEquals(0, Updater.get(app).scan.hashed);
        assertTrue(Updater.get(app).scan.complete);
    }

    @Test public void repairHashesEveryFileAndFetchesTheBadOnes() throws Exception {
        sample();
        publish(false);
        install();
        Files.write(installed("Data/a.txt").toPath(), "alpha ".repeat(200).toUpperCase().getBytes());
        installed("Data/b.txt").delete();
        open(null).repair.performClick();
        Intent r = nextActivity();
        assertEquals(RestartActivity.class.getName(), r.getComponent().getClassName());
        Robolectric.buildActivity(RestartActivity.class, r).setup();
        Intent back = nextActivity();
        assertEquals(LauncherActivity.REPAIR, back.getAction());
        Updater.shared = null;
        launcher = Robolectric.buildActivity(LauncherActivity.class, back).setup();
        until(() -> launcher.get().play.getVisibility() == View.VISIBLE);
        assertNull(dialog());
        assertEquals(3, Updater.get(app).scan.hashed);
        assertEquals(Channel.sha(new File(game, "Data/a.txt")), Channel.sha(installed("Data/a.txt")));
        assertTrue(installed("Data/b.txt").exists());
    }

    @Test public void appSelfUpdateAsksAllowsDownloadsAndInstalls() throws Exception {
        sample();
        publish(false);
        File apk = new File(game.getParentFile(), "app.apk");
        Files.write(apk.toPath(), "new app".repeat(1000).getBytes());
        pub.publishApk(apk, 2, 1, false);
        LauncherActivity a = open(null);
        tap("apk_t", YES);
        tap("allow_t", YES);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launcher.pause().resume();
        Intent result = nextActivity();
        assertEquals(LauncherActivity.INSTALL, result.getAction());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        launcher.newIntent(new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        assertEquals(prompt.getAction(), nextActivity().getAction());
        launcher.newIntent(new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        tap("apk_fail_t", 0);
        assertEquals(T.of("apk_fail"), message());
        assertEquals(T.of("installing"), a.status.getText().toString());
    }

    @Test public void deviceRequirementsStopOrWarn() throws Exception {
        sample();
        publish(false);
        DeviceShadows.vulkan = 0x400000;
        open(null);
        tap("dev_t", 0);
        assertEquals(T.of("dev_vulkan"), message());
        assertFalse(new File(app.getFilesDir(), "update/pointer.json").exists());
        launcher.pause().stop().destroy();
        DeviceShadows.vulkan = DeviceCheck.VULKAN_1_1;
        device(3000L << 20, 1L << 40, null);
        open(null);
        tap("dev_ram_t", YES);
        tap("welcome", 0);
    }

    @Test public void offlineStartsTheInstalledGameFromTheCachedPointer() throws Exception {
        sample();
        publish(false);
        install();
        srv.stop();
        Updater.shared = null;
        open(null);
        assertEquals(Config.GAME_ACTIVITY, nextActivity().getComponent().getClassName());
        assertTrue(Updater.get(app).offline);
    }

    @Test public void timedOutDownloadPausesAndContinuesWhereItStopped() throws Exception {
        sample();
        publish(false);
        Updater u = Updater.get(app);
        LauncherActivity a = open(null);
        srv.hold = new java.util.concurrent.CountDownLatch(1);
        tap("welcome", YES);
        until(() -> u.eng.totalBytes > 0 && a.detail.getText().toString().equals(T.of("no_data")));
        assertEquals(T.of("download"), a.status.getText().toString());
        service.onTimeout(1, 1);
        srv.hold.countDown();
        tap("paused_t", 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(T.of("paused_note"), shadowOf(nm).getNotification(2).extras.getString("android.text"));
        srv.hold = null;
        dialog().getButton(YES).performClick();
        until(() -> a.play.getVisibility() == View.VISIBLE);
        assertEquals(1, u.eng.installedSeq());
    }

    @Test public void codeLayerRestartsIntoTheCodeLoaderAndPrepares() throws Exception {
        sample();
        file("code/lib/libil2cpp.so", "not a real library");
        Files.copy(new File(app.getApplicationInfo().sourceDir).toPath(), new File(game, "code/game.apk").toPath());
        publish(false);
        install();
        File lib = tmp.newFolder("apk-lib");
        Files.write(new File(lib, "libil2cpp.so").toPath(), new byte[1]);
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        ClassLoader base = new PathClassLoader("", lib.getPath(), getClass().getClassLoader());
        DeviceShadows.loader = base;
        open(null).play.performClick();
        until(() -> launcher.get().status.getText().toString().equals(T.of("starting")));
        assertEquals(RestartActivity.class.getName(), nextActivity().getComponent().getClassName());
        DeviceShadows.loader = new CodeFactory().instantiateClassLoader(base, app.getApplicationInfo());
        Updater.shared = null;
        open(null);
        assertEquals(Config.GAME_ACTIVITY, nextActivity().getComponent().getClassName());
        assertTrue(GameCode.active());
        Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(new File(app.getExternalFilesDir(null), "il2cpp.rtkstamp").exists());
        GameCode.apk = null;
    }
}
