// Stand-in for the Unity player (com.unity3d.player.UnityPlayerActivity), which can't be had here:
// it shows one plain solid-coloured view in place of the game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        View v = new View(this);
        v.setBackgroundColor(0xFF2E7D32);
        v.setContentDescription(getString(getResources().getIdentifier(
                "game_view_content_description", "string", getPackageName())));
        setContentView(v);
    }
}
