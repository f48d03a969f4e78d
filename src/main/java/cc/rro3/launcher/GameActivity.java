package cc.rro3.launcher;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class GameActivity extends UnityPlayerActivity {

    @Override protected void onCreate(Bundle state) {
        // These run before super.onCreate, so before UnityPlayerActivity sets itself up.
        Diag.game(this);
        RtkFix.check(this);
        GameCode.addAssets(this);
        super.onCreate(state);
    }

    // Point the code path at the installed game apk while it is active, and let GameCode
    // adjust the ApplicationInfo.
    @Override public String getPackageCodePath() {
        return GameCode.active() ? GameCode.apk : super.getPackageCodePath();
    }
    @Override public ApplicationInfo getApplicationInfo() {
        ApplicationInfo ai = super.getApplicationInfo();
        // The ApplicationInfo is adjusted in place on every call.
        GameCode.apply(ai);
        return ai;
    }
}
