/*
 * Starting the player activity with Robolectric is enough to load the SDK settings from
 * assets/glink.json. The test then reads the values back through SdkUtils2. It then changes config
 * fields in place and shows that the login type and the mode checks follow the new values on the
 * next call rather than keeping earlier answers.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.standin.CafeServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start reads assets/glink.json, points the server host at the cafe stand-in, and the flags answer from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void startReadsTheSettingsAndFlagsAnswerFromThem() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        assertEquals(1001, SdkUtils2.getInstance().config.cafeId);
        assertEquals("delta-consumer-key", SdkUtils2.getConfig().service.consumerKey);
        assertEquals(31, SdkUtils2.getConfig().service.groupId);
        // The host from the settings has been replaced by the local server's URL.
        assertEquals(CafeServer.url(), SdkUtils2.getConfig().server.host);
        assertTrue(SdkUtils2.isShowing());
        // Starting also attaches a lifecycle fragment under this tag to the activity.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("plug.sdk.lifecycle"));

        assertEquals(LoginHelper.LoginType.NEO_ID, LoginHelper.currentLoginType());
        assertTrue(SdkUtils2.isRelease() && !SdkUtils2.isStaging());
        assertFalse(SdkUtils2.isPlugged(activity));
        assertTrue(SdkUtils.isGlobal());

        // These writes change the config object SdkUtils2 holds, and this test doesn't restore
        // them.
        SdkUtils2.getConfig().login = "NAVER";
        SdkUtils2.getConfig().plugMode = true;
        SdkUtils2.getConfig().cafeApi = true;
        assertEquals(LoginHelper.LoginType.NAVER, LoginHelper.currentLoginType());
        assertTrue(SdkUtils2.isPlugged(activity));
        assertTrue(SdkUtils.isCafe() && !SdkUtils.isGlobal());
    }
}
