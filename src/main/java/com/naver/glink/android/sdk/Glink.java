/*
 * start is the entry point. It binds the host activity and settings, installs the default tab
 * factory, attaches a lifecycle fragment, initialises login and shows the main panel on the home
 * tab. SdkUtils2.init runs first so the context and settings are set before anything else uses
 * them.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.app.FragmentManager;

import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.lifecycle.LifecycleFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabFactory;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;

/**
 * The community panel's face to the game.
 */
public class Glink {

    private static final String LIFECYCLE_TAG = "plug.sdk.lifecycle";

    public interface OnLoggedInListener {
        void onLoggedIn(boolean success);
    }

    /**
     * Opens the panel over the activity on the home tab, with the settings of assets/glink.json.
     */
    public static void start(Activity activity) {
        // Throws IllegalStateException when glink.json cannot be read, so none of the later steps
        // run then.
        SdkUtils2.init(activity);
        TabsHelper.setFactory(new TabFactory.DefaultTabFactory());
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup keeps repeated start calls on the same activity from adding a second
        // lifecycle fragment.
        if (fragmentManager.findFragmentByTag(LIFECYCLE_TAG) == null) {
            fragmentManager.beginTransaction().add(LifecycleFragment.newInstance(), LIFECYCLE_TAG).commit();
        }
        NeoIdSdkManager.init(activity);
        MainFragmentHelper.show(activity, new StartTo(StartTo.Type.HOME, Tab.Type.HOME, -1, -1, null));
    }
}
