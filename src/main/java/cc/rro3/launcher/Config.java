/*
 * Build constants plus the update channel, download bases and verification key. The last three are
 * volatile fields that refresh() resets to built-in values, and the static initializer calls it so
 * they are set before first use.
 */
package cc.rro3.launcher;

final class Config {
    static final String GAME_ACTIVITY = "cc.rro3.launcher.GameActivity";

    static final int VERSION_CODE = 1;
    static final String VERSION_NAME = "1.0.0";
    static final boolean PREVIEW = false;
    static final boolean SIGNED = true;
    static final long SCAN_BUDGET_MS = 3000L;

    static volatile String CHANNEL;
    static volatile String[] BASES;
    static volatile String PUBLIC_KEY;

    static {
        refresh();
    }

    static void refresh() {
        CHANNEL = "android";
        // The trailing slash makes a relative apkUrl resolve inside this directory instead of
        // replacing its last segment.
        BASES = new String[]{"https://dl.updates.example/android/"};
        PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEARwdL8RWuihzmtAQoQAt0+d9g0qfcHdCqKPxStQDsF1rYIpKMTi1dS6c4xEghtKsmDym7h1T2wuZ+vb9AjiV7w==";
    }
}
