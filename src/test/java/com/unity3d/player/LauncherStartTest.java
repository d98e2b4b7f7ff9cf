/*
 * Starts UnityPlayerActivity under Robolectric with native graphics and lets its main looper run.
 * It then collects the visible text of the activity and of the latest dialog and writes both,
 * drawn together, into one PNG.
 */
package com.unity3d.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * S1, and the README's start: launches the launcher activity (which opens the community panel on
 * its home tab against the cafe server's stand-in), prints what the screen shows and saves a
 * screenshot of the game with the panel over it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {
    @Test
    public void startsAndShowsTheGame() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Each of 200 steps runs 10 ms of looper time and sleeps 5 ms of real time. That gives two
        // seconds of scheduled main-thread work while other threads get about one second of wall
        // time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        View root = activity.getWindow().getDecorView();
        Dialog panel = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        collectText(root, shown);
        collectText(panel.getWindow().getDecorView(), shown);
        System.out.println("Screen shows: " + shown);
        assertTrue(shown.toString().contains("Delta"));
        assertTrue(panel.isShowing());

        // Falls back to 320 by 480 when the decor view has no laid-out size.
        int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The panel is drawn after the activity on the same canvas, from its origin, so it lies on
        // top.
        panel.getWindow().getDecorView().draw(canvas);
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream constructor throws.
        File png = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks depth first in child order. A view that is not VISIBLE is skipped together with
     * everything under it, and each non-empty text is appended as "[text] ".
     */
    static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
