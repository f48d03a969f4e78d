package cc.rro3.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher's other branches, the session ticket and the saved accounts, as the app and the game run them. */
public class FlowTest extends Rig {
    void sample() throws Exception {
        file("Data/a.txt", "alpha");
        publish(false);
    }

    @Test public void checkErrorsShowTheirDialogs() throws Exception {
        srv.stop();
        open(null);
        tap("nonet_t", 0);
        assertEquals(T.of("nonet_first"), message());

        srv = new cc.rro3.stubs.Servers(pub.site, 0);
        Config.BASES = new String[]{srv.origin() + "/"};
        sample();
        Files.write(new File(pub.site, "channels/android/release.json.sig").toPath(), "AAAA".getBytes());
        dialog().getButton(YES).performClick();
        tap("untrusted", 0);

        JSONObject p = pub.pointer();
        pub.sign(p.put("manifest", p.getJSONObject("manifest").put("sha256", "00")));
        dialog().getButton(YES).performClick();
        tap("check_fail", 0);

        publish(false);
        device(8L << 30, 1 << 20, ConnectivityManager.TYPE_WIFI);
        dialog().getButton(YES).performClick();
        tap("nospace_t", 0);
    }

    @Test public void offlineWithAnUpdateTheCacheCantGiveAsksForAConnection() throws Exception {
        sample();
        install();
        file("Data/a.txt", "alpha 2");
        publish(false);
        Updater.get(app).fetchPointer();
        srv.stop();
        open(null);
        tap("nonet_t", 0);
        assertEquals(T.of("nonet_update"), message());
    }

    @Test public void laterOnAnUpdatePlaysTheInstalledContent() throws Exception {
        sample();
        install();
        file("Data/a.txt", "alpha 2");
        publish(false);
        device(8L << 30, 1L << 40, ConnectivityManager.TYPE_MOBILE);
        open(null);
        AlertDialog d = tap("avail_t", 0);
        assertTrue(message().endsWith(T.of("metered")));
        d.getButton(NO).performClick();
        assertEquals(Config.GAME_ACTIVITY, nextActivity().getComponent().getClassName());
        assertEquals(1, Updater.get(app).eng.installedSeq());
    }

    @Test public void requiredAppUpdateOffersOnlyInstallAndAFailedFetchRetries() throws Exception {
        sample();
        File apk = tmp.newFile("app.apk");
        pub.publishApk(apk, 3, 2, false);
        new File(pub.site, "apk/app-3.apk").delete();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        open(null);
        AlertDialog d = tap("apk_must_t", 0);
        assertTrue(message().endsWith(T.of("apk_must")));
        assertEquals(View.GONE, d.getButton(NO).getVisibility());
        d.getButton(YES).performClick();
        tap("apk_fail_t", 0);
        assertEquals(T.of("apk_fail_net"), message());
    }

    @Test public void codeFilesThatFailTheirCheckAskForARepair() throws Exception {
        file("code/lib/libil2cpp.so", "lib");
        sample();
        install();
        Files.write(installed("code/lib/libil2cpp.so").toPath(), "bad".getBytes());
        open(null);
        tap("avail_t", NO);
        tap("code_repair", YES);
        until(() -> launcher.get().play.getVisibility() == View.VISIBLE);
        assertEquals("lib", new String(Files.readAllBytes(installed("code/lib/libil2cpp.so").toPath())));
    }

    void resumeSomeActivity() { Robolectric.buildActivity(Activity.class).setup(); }

    @Test public void sessionTicketOpensBacksOffWhenBusyAndReopensWhenRejected() throws Exception {
        sample();
        install();
        srv.sessionStatus = 503;
        Ticket.start(app, app.getExternalFilesDir(null).getPath());
        assertTrue(srv.tickets.isEmpty());
        srv.sessionStatus = 200;
        resumeSomeActivity();
        until(() -> srv.tickets.size() == 1 && ticket() != null);
        String first = srv.tickets.iterator().next();
        assertEquals(first, ticket());
        srv.tickets.clear();
        resumeSomeActivity();
        until(() -> srv.tickets.size() == 1 && !first.equals(ticket()) && ticket() != null);
    }

    static String ticket() { return org.robolectric.util.ReflectionHelpers.getStaticField(Ticket.class, "ticket"); }

    @Test public void savedAccountsRememberListTouchForget() throws Exception {
        String base = srv.origin();
        SavedAccounts.remember(app, base, "Alice", "pw");
        until(() -> SavedAccounts.list(app).contains("Alice"));
        String cred = SavedAccounts.credential(app, "alice");
        assertTrue(cred.matches("xdt1\\.[^.]+\\.[^.]+"));
        assertEquals("{\"accounts\":[\"Alice\"]}", SavedAccounts.list(app));
        SavedAccounts.remember(app, base, "alice", "wrong");
        Thread.sleep(500);
        assertEquals(cred, SavedAccounts.credential(app, "ALICE"));
        for (String n : new String[]{"b", "c", "d", "e", "f"}) {
            SavedAccounts.remember(app, base, n, "pw");
            until(() -> SavedAccounts.list(app).contains("\"" + n + "\""));
        }
        assertEquals("{\"accounts\":[\"f\",\"e\",\"d\",\"c\",\"b\"]}", SavedAccounts.list(app));
        SavedAccounts.touch(app, "C");
        assertEquals("{\"accounts\":[\"c\",\"f\",\"e\",\"d\",\"b\"]}", SavedAccounts.list(app));
        SavedAccounts.forget(app, base, "f");
        assertFalse(SavedAccounts.list(app).contains("\"f\""));
        until(() -> !srv.tokens.containsValue("f"));
        Files.write(new File(app.getFilesDir(), SavedAccounts.FILE).toPath(), "garbage, not a store".getBytes());
        assertEquals("{\"accounts\":[]}", SavedAccounts.list(app));
        assertNotNull(SavedAccounts.deviceId(app));
    }
}
