/*
 * Static entry points that find the single main panel by looking it up in FragmentStackManager
 * under a fixed tag, then forward calls to the panel or to its top bar. show either pushes a new
 * MainFragmentView or, when SdkUtils2 reports the SDK as showing, sends the start target to the
 * existing panel. Each forwarding method fetches the panel first and does nothing when no fragment
 * is registered under the tag, so callers may call them before the panel exists or after it is
 * gone. closeMainFragment and navigate post their work to the UI thread. The other methods run on
 * the calling thread.
 */
package com.naver.glink.android.sdk.ui.main;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;

import com.naver.glink.android.sdk.AnalyticsLogger;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.Statistics;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.widget.video.PlugVideoView;

public class MainFragmentHelper {

    /**
     * Used as both the add tag and the back-stack name, and it is the only key getMainFragment
     * looks up, so changing it in one place breaks every lookup.
     */
    private static final String MAIN_FRAGMENT_TAG = "plug.sdk.main";

    public static void closeMainFragment() {
        // Posted to the UI thread because collapse changes the dialog's visibility and hides the
        // soft keyboard.
        SdkUtils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainFragmentView fragmentView = getMainFragment();
                if (fragmentView != null) {
                    // The fragment stays on the stack and only its dialog is hidden. A later
                    // handleStartTo clears the collapsed state again.
                    fragmentView.collapse();

                    // The notification, the statistics request, the analytics call and the config
                    // event all fire only when a panel existed to collapse. With no panel the
                    // runnable does nothing.
                    SdkUtils2.notifyCollapsed(SdkUtils2.getContext());
                    Statistics.sendRequest("GSP");
                    AnalyticsLogger.onPlugClosed();

                    EventBus.post(new SdkUtils2.ConfigChangedEvent());
                }
            }
        });
    }

    public static void show(Context context, StartTo startTo) {
        if (SdkUtils2.isShowing()) {
            // No second fragment is added in this case. The existing panel handles the target,
            // which also un-collapses it.
            navigate(startTo);
        } else {
            // The start target travels in the new fragment's arguments and is read back in
            // MainFragmentView.onCreate. This back-stack entry is one of those dispatchKeyEvent
            // counts when deciding what Back does.
            FragmentStackManager
                    .getInstance()
                    .beginTransaction()
                    .add(MainFragmentView.newInstance(context, startTo), MAIN_FRAGMENT_TAG)
                    .addToBackStack(MAIN_FRAGMENT_TAG)
                    .commit();
        }
    }

    public static void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Runs on the calling thread, unlike navigate.
        MainFragmentView mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.showCustomView(view, callback);
        }
    }

    private static void navigate(StartTo startTo) {
        // A null start target skips all tab navigation in handleStartTo and only un-collapses the
        // panel. resetStartTo relies on this.
        SdkUtils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainFragmentView mainFragment = getMainFragment();
                if (mainFragment != null) {
                    mainFragment.handleStartTo(startTo);
                }
            }
        });
    }

    public static void setFullscreenVideoView(PlugVideoView videoView) {
        MainFragmentView mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.setFullscreenVideoView(videoView);
        }
    }

    public static void setFullscreen(boolean fullscreen) {
        MainFragmentView mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.setFullscreen(fullscreen);
        }
    }

    public static void resetStartTo() {
        // Re-expands a collapsed panel without opening an article or the editor.
        navigate(null);
    }

    /**
     * Goes through MainFragmentView.hideCustomView, which hides the current custom view.
     */
    public static void hideCustomView() {
        MainFragmentView mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.hideCustomView();
        }
    }

    // Shows the version text for three seconds.
    public static void showTopBar() {
        // Null when there is no panel, or before the panel's onViewCreated has built the holder.
        TopBarViewHolder topBarHolder = getTopBarHolder();
        if (topBarHolder != null) {
            // The visibility check keeps a repeat tap within the three seconds from scheduling
            // another hide. The text disappears 3000 ms after the tap that made it visible.
            if (topBarHolder.versionText.getVisibility() != View.VISIBLE) {
                topBarHolder.versionText.setVisibility(View.VISIBLE);
                topBarHolder.versionText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        topBarHolder.versionText.setVisibility(View.GONE);
                    }
                }, 3000);
            }

            // Non-release builds also log the tab children on every call, whether or not the text
            // was already showing.
            if (!SdkUtils2.isRelease()) {
                TabsHelper.logChildren();
            }
        }
    }

    public static void refreshChannelName() {
        // Without channels no request is made and the channel label keeps its current text.
        if (SdkUtils2.getConfiguration().hasChannels()) {
            CacheRequests.forChannelsRequest.execute(SdkUtils2.getContext(), new RequestListener() {
                public void onCafeResponse(Responses.CafeResponse response) {
                    Responses.Channel channel = response.getChannelByChannelCode(SdkUtils2.getConfiguration()
                            .getChannelCode());
                    // The holder is fetched again when the response arrives, because the panel may
                    // have closed while the request was running.
                    TopBarViewHolder topBarHolder = getTopBarHolder();
                    if (topBarHolder != null) {
                        // The label shows the language field of the channel that matches the
                        // configured channel code.
                        topBarHolder.channelNameText.setText(channel.language);
                    }
                }

                @Override
                public void onSuccess(Response response) {
                    // Results from the channels request are handled as a CafeResponse.
                    onCafeResponse((Responses.CafeResponse) response);
                }
            });
        }
    }


    public static void showBlackOverlay() {
        TopBarViewHolder topBarHolder = getTopBarHolder();
        if (topBarHolder != null) {
            // Does nothing when there is no panel. hideBlackOverlay below mirrors this with GONE.
            topBarHolder.blackOverlayView.setVisibility(View.VISIBLE);
        }
    }

    public static void hideBlackOverlay() {
        TopBarViewHolder topBarHolder = getTopBarHolder();
        if (topBarHolder != null) {
            topBarHolder.blackOverlayView.setVisibility(View.GONE);
        }
    }

    public static MainFragmentView getMainFragment() {
        // Returns null when nothing is registered under the tag. Every caller in this class checks
        // for null before use.
        return (MainFragmentView) FragmentStackManager
                .getInstance()
                .getFragment(MAIN_FRAGMENT_TAG);
    }

    private static TopBarViewHolder getTopBarHolder() {
        MainFragmentView mainFragment = getMainFragment();
        // Reads the package-visible field directly, so the result is null while the panel exists
        // but its view has not been created.
        return mainFragment != null ? mainFragment.topBarHolder : null;
    }
}
