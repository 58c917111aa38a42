/*
 * Base activity for the Unity player. The player is the whole content view and holds the focus,
 * and subclasses reach it through the protected field.
 */
package com.miderio.fishingonline;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player: makes it and shows it in onCreate, resumes it in onResume. Pausing is
 * left to the subclass, which skips it in multi-window mode.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus goes to the player so that key input reaches it.
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }
}
