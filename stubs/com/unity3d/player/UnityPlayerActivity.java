package com.unity3d.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elbelor.sdk.Config;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.SafeRunnable;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.standin.ElbeLorServer;
import com.lanvaria.delta.global.R;
import com.lanvaria.delta.vibrator.Vibrator;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.standin.CafeServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

/**
 * Stand-in for the Unity game host (Unity is not rebuilt): the launcher activity. At start it does what
 * the game's scripts do with the plug-ins and SDKs, and no more; the game's own view is a plain label.
 * It also starts the stand-ins of ElbeLor's server and of the cafe server and points the SDKs at them.
 */
public class UnityPlayerActivity extends Activity {
    /** The game's ElbeLor app credentials (the stand-in server takes any). */
    public static final String ELBELOR_CLIENT_ID = "delta-global";
    public static final String ELBELOR_SECRET_KEY = "delta-global-secret-key";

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

        String server = ElbeLorServer.start().url();
        pointElbeLorAt(server);
        ElbeLor.init(this, ELBELOR_CLIENT_ID, ELBELOR_SECRET_KEY);
        VPExceptionHandler.setApiHost(server); // init has just set the error reports' address from Config

        // The community panel, on its home tab, against the cafe server's stand-in on this machine.
        startCafeServer();
        System.setProperty("glink.server.host", CafeServer.url());
        Glink.start(this);
    }

    /**
     * The setting: ElbeLor's analytics and ad server addresses (Config keeps the real defaults) go
     * to the stand-in server here. Queued before init, the task runs first once init resumes the
     * SDK's task queue, so the health check and the first events already go there.
     */
    private static void pointElbeLorAt(final String server) {
        final ElbeLorCore core = ElbeLor.getInstance().getCore();
        core.addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                try {
                    Method getConfig = ElbeLorCore.class.getDeclaredMethod("getConfig");
                    getConfig.setAccessible(true);
                    ((Config) getConfig.invoke(core)).putApiEventUrl(server).putApiImpUrl(server);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ElbeLor.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        ElbeLor.getInstance().onStop(this);
        super.onStop();
    }

    /** The SDK shows its ending interstitial; the ad's close action finishes the activity. */
    @Override
    public void onBackPressed() {
        ElbeLor.getInstance().onBackPressed(this);
    }

    /** Starts the cafe stand-in once, with a small cafe: a channel, a menu, a welcome article and its banner. */
    private static void startCafeServer() {
        if (CafeServer.url() != null) {
            return;
        }
        CafeServer.start();
        CafeServer.cafe(1001, "Delta Cafe", "delta", false);
        int channel = CafeServer.channel("en", "English", "Notice", "Event");
        CafeServer.member("delta-staff", "Delta Staff", "manager");
        int menu = CafeServer.menu(channel, "Free Talk");
        int article = CafeServer.article(menu, "delta-staff", "Welcome to Delta", "Say hello to other players here.", false);
        Bitmap image = Bitmap.createBitmap(360, 308, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(0, 0x99, 0x55));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        CafeServer.banner(channel, 2, true, CafeServer.file("welcome.png", "image/png", png.toByteArray()), "A", null, article, null);
    }
}
