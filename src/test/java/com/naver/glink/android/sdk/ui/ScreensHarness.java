/*
 * Shared static fixture for the screen tests. open starts CafeServer, seeds a cafe, builds the
 * launcher activity and starts the panel if it is not showing. It keeps channel, board and
 * activity in static fields that tests read through static imports. close clears the token and
 * closes the panel, and login writes a member's token. pump, until, shown and find give polling
 * lookups over the panel and every showing dialog, each waiting at most ten seconds.
 */
package com.naver.glink.android.sdk.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.login.neoid.TokenStorage;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.standin.CafeServer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * For the screen tests: a cafe on the stand-in server (channel "en", board "Free board", members
 * m1 Kim and m2 Lee), the launcher with the panel open, and waiting while the stand-in answers.
 */
public class ScreensHarness {
    /**
     * Rewritten by every open, so these fields hold the current test's values only between open
     * and close.
     */
    public static int channel;
    public static int board;
    public static UnityPlayerActivity activity;

    public static UnityPlayerActivity open() throws Exception {
        CafeServer.start();
        System.setProperty("glink.server.host", CafeServer.url());
        CafeServer.cafe(1001, "Delta Cafe", "deltacafe", false);
        channel = CafeServer.channel("en", "English", "Notice", "Event");
        board = CafeServer.menu(channel, "Free board");
        CafeServer.member("m1", "Kim", "member");
        CafeServer.member("m2", "Lee", "member");
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Glink.start is called only when no panel is showing already.
        if (!SdkUtils2.isShowing()) {
            Glink.start(activity);
        }
        // Lets the panel's first requests be answered before open returns.
        pump();
        return activity;
    }

    public static void close() throws Exception {
        // The empty token is written before the panel closes, so the next test starts logged out.
        TokenStorage.saveAccessToken(activity, "");
        SdkUtils2.close(activity);
        pump();
    }

    /** Logs the member in as the NeoId login would. */
    public static void login(String memberId) {
        // Writes the token CafeServer issued for this member straight into TokenStorage, with no
        // login screen involved.
        TokenStorage.saveAccessToken(activity, CafeServer.token(memberId));
    }

    /** Runs what is due on the main thread, letting the stand-in's answers come in meanwhile. */
    public static void pump() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each pump, so one that already holds returns at once.
        // After ten seconds the test fails with "no " plus the given label.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); pump()) {
            if (System.currentTimeMillis() > end) fail("no " + what);
        }
    }

    /** The last shown view of the type in the panel or in a dialog, waited for. */
    public static <T extends View> T shown(final Class<T> type) throws Exception {
        until(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return find(type) != null;
            }
        });
        return find(type);
    }

    public static <T extends View> T find(Class<T> type) {
        // The panel is searched first, then each showing dialog. A match in a later dialog
        // replaces earlier ones, so dialog views take precedence over the panel.
        T found = find(MainFragmentHelper.getMainFragment(), type);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            T inDialog = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), type) : null;
            found = inDialog != null ? inDialog : found;
        }
        return found;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // A hidden root prunes its whole subtree, so views on screens behind the current one are
        // never returned.
        if (root == null || !root.isShown()) {
            return null;
        }
        T found = type.isInstance(root) ? type.cast(root) : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T child = find(((ViewGroup) root).getChildAt(i), type);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    /** The first visible TextView under root with this text. */
    public static TextView withText(View root, String text) {
        // Only the view's own visibility is checked. Unlike find, this returns the first match in
        // depth-first order, not the last.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
