package com.elbelor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdDisplayOptions;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.util.ActivityMetadataManager;

import com.elbelor.standin.ElbeLorAdServer;
import com.elbelor.standin.ElbeLorServer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Wiring of the ad tests: ElbeLor initialised once against the stand-in server, an activity to
 * work on, the ElbeLorListener's calls recorded as "name placement ...", and no connection to a
 * host other than this machine (ad networks then end in their no-fill path).
 */
final class AdTestSupport {
    static final ElbeLorServer server = ElbeLorServer.start();
    static final ElbeLorAdServer ads = ElbeLorAdServer.on(server);
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static {
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<java.net.Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost())) {
                    return direct.select(uri);
                }
                Log.i("Network", "refused " + uri.getHost());
                return Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private AdTestSupport() {
    }

    static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No Google Play services on this device: its advertising id service does not bind.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ads.clear();
        server.clear();
        calls.clear();
        ElbeLor elbeLor = ElbeLor.init(activity.getApplication(), "client-1", "secret-1");
        elbeLor.getCore().getConfig().putApiImpUrl(server.url()).putApiEventUrl(server.url());
        elbeLor.setListener((ElbeLor.ElbeLorListener) Proxy.newProxyInstance(AdTestSupport.class.getClassLoader(),
                new Class<?>[] {ElbeLor.ElbeLorListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        StringBuilder call = new StringBuilder(method.getName());
                        for (int i = 1; args != null && i < args.length; i++) {
                            call.append(' ').append(args[i]);
                        }
                        calls.add(call.toString());
                        return null;
                    }
                }));
        return activity;
    }

    /** Runs the main looper until condition holds; fails after 30 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; listener calls " + calls + ", server got " + server.received());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for a listener call starting with prefix. */
    static void waitForCall(final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (calls) {
                    for (String call : calls) {
                        if (call.startsWith(prefix)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /** The ad an interstitial start intent carries (what VPInterstitialActivity shows first). */
    static Ad openedAd(Intent started) {
        AdManager.OpenOption option = (AdManager.OpenOption) ActivityMetadataManager.popMetadata(
                VPInterstitialActivity.class, started.getIntExtra("metadataIndex", -1));
        return option.adList.get(0);
    }

    /** Shows ad in a VPAdView on host (options null: at the placement's size); returns its MraidView. */
    static MraidView show(Activity host, VPAdView view, Ad ad, AdDisplayOptions options, VPAdView.Listener listener) {
        host.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        view.load(ad, options, listener);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof MraidView) {
                return (MraidView) view.getChildAt(i);
            }
        }
        throw new AssertionError("no MraidView");
    }

    /** The creative finished loading, then calls mraid://command. */
    static void mraid(MraidView view, String command) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "about:blank");
        client.shouldOverrideUrlLoading(view, "mraid://" + command);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
