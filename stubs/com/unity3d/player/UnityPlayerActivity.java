package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvaria.delta.global.R;
import com.lanvaria.delta.vibrator.Vibrator;
import com.naver.glink.android.sdk.Glink;

/**
 * Stand-in for the Unity game host (Unity is not rebuilt): the launcher activity. At start it does what
 * the game's scripts do with the plug-ins and SDKs, and no more; the game's own view is a plain label.
 */
public class UnityPlayerActivity extends Activity {
    public final Vibrator vibrator = new Vibrator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        TextView game = new TextView(this);
        game.setText(R.string.app_name);
        game.setGravity(Gravity.CENTER);
        root.addView(game, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        vibrator.Init(this);
        Glink.start(this);
    }
}
