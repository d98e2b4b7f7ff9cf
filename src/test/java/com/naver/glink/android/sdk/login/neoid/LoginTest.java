/*
 * Drives both login types through LoginHelper against the CafeServer test server and records each
 * result the listener reports, in order, in results. For NeoId, openLoginPage starts a login,
 * takes the in-app browser intent the SDK started, fetches that page over HTTP and checks that its
 * form posts to the finish path. The test then calls NeoIdSdkManager.requestLoginResult with that
 * path, as the browser would on submit. For the other type, pressOnLoginPage builds the
 * OAuthLoginActivity from the SDK's intent and clicks its own views. Each step waits through
 * waitForResults, so a result is in before the next login starts.
 */
package com.naver.glink.android.sdk.login.neoid;

import static com.naver.glink.android.sdk.ui.ScreensHarness.activity;
import static com.naver.glink.android.sdk.ui.ScreensHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.ui.ScreensHarness;
import com.naver.glink.android.sdk.ui.profile.ProfileMainFragmentView;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.standin.CafeServer;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * NeoId and Naver login reach the listener with success and failure, and logout drops the
 * token. The NeoId browser activity keeps its signing check, so its page is played here: the
 * login page from the stand-in is fetched and its form's finish address handed to the SDK as the
 * browser does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * One entry per listener call, in call order. Tests compare its toString, so three logins that
     * fail, fail and succeed read "[false, false, true]".
     */
    private final List<Boolean> results = new ArrayList<>();
    private final Glink.OnLoggedInListener listener = new Glink.OnLoggedInListener() {
        @Override
        public void onLoggedIn(boolean success) {
            results.add(success);
        }
    };

    @Before
    public void open() throws Exception {
        ScreensHarness.open();
    }

    @After
    public void close() throws Exception {
        // The login type lives in static SDK config, so the NAVER value set by the second test
        // would otherwise carry over into later tests.
        SdkUtils2.getConfig().login = "NEO_ID";
        ScreensHarness.close();
    }

    @Test
    public void neoIdLoginSucceedsOrFailsAndLogoutDropsTheToken() throws Exception {
        LoginHelper.LoginType neoId = LoginHelper.currentLoginType();
        String finish = openLoginPage(neoId);
        // An empty id is sent, and this login is expected to report false as the first entry.
        NeoIdSdkManager.requestLoginResult(CafeServer.url() + finish + "?id=");
        waitForResults(1);

        // The result request itself fails (the server answers 404): the login failed too.
        openLoginPage(neoId);
        NeoIdSdkManager.requestLoginResult(CafeServer.url() + finish + "/gone");
        waitForResults(2);

        openLoginPage(neoId);
        // m1 is a member ScreensHarness.open seeded, so this third result is the one expected to
        // be true.
        NeoIdSdkManager.requestLoginResult(CafeServer.url() + finish + "?id=m1");
        waitForResults(3);
        assertEquals("[false, false, true]", results.toString());
        assertTrue(neoId.isLogin(activity));

        neoId.logout(activity);
        assertFalse(neoId.isLogin(activity));
        // After logout the stored access token reads back as the empty string, the same value
        // ScreensHarness.close writes.
        assertEquals("", TokenStorage.getAccessToken(activity));
    }

    @Test
    public void naverLoginSucceedsOrIsCancelledAndLogoutDropsTheToken() throws Exception {
        // The config must change before currentLoginType is called, since that call picks the type
        // from it.
        SdkUtils2.getConfig().login = "NAVER";
        LoginHelper.LoginType naver = LoginHelper.currentLoginType();
        // Cancel first and then Log in, so results reads "[false, true]".
        pressOnLoginPage(naver, "Cancel");
        pressOnLoginPage(naver, "Log in");
        assertEquals("[false, true]", results.toString());
        assertTrue(naver.isLogin(activity));
        // The page logged in as m1: the cafe knows the Naver login's member.
        TabsHelper.selectTab(Tab.Type.PROFILE);
        final ProfileMainFragmentView profile = ScreensHarness.shown(ProfileMainFragmentView.class);
        // The profile loads its member from the server asynchronously, so the nickname is polled
        // rather than read once.
        until("Kim's profile", new Callable<Boolean>() {
            public Boolean call() {
                return "Kim".equals(((TextView) profile.findViewById(R.id.header_nickname)).getText().toString());
            }
        });

        naver.logout(activity);
        assertFalse(naver.isLogin(activity));
    }

    /** Starts the login; returns the finish path of the stand-in page the browser is sent to. */
    private String openLoginPage(LoginHelper.LoginType neoId) throws Exception {
        neoId.login(activity, listener);
        // A one-slot array lets the anonymous Callable hand the found intent back, since captured
        // locals must be effectively final.
        final Intent[] browser = new Intent[1];
        until("login browser", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the poll keeps asking
                // until the SDK has started one.
                browser[0] = shadowOf(activity.getApplication()).getNextStartedActivity();
                return browser[0] != null;
            }
        });
        assertEquals(NeoIdInAppBrowserActivity.class.getName(), browser[0].getComponent().getClassName());
        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getStringExtra("url")).openConnection();
        InputStream in = page.getInputStream();
        // With the "\A" delimiter, Scanner returns the whole stream as a single token, which is
        // the full page.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        String finish = browser[0].getStringExtra("finish_url");
        // This ties the fetched page to the finish_url extra that the test later passes to
        // requestLoginResult.
        assertTrue(html.contains("action=\"" + finish + "\""));
        return finish;
    }

    private void pressOnLoginPage(LoginHelper.LoginType naver, String button) throws Exception {
        // The size is taken first so the wait targets exactly one more result, whatever earlier
        // calls left in the list.
        int before = results.size();
        naver.login(activity, listener);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not launch started activities itself, so the login screen is built from
        // the intent the SDK started.
        OAuthLoginActivity login = Robolectric.buildActivity(OAuthLoginActivity.class, page).setup().get();
        ViewGroup layout = (ViewGroup) login.findViewById(android.R.id.content);
        ArrayList<View> found = new ArrayList<>();
        layout.findViewsWithText(found, "naver_user", View.FIND_VIEWS_WITH_TEXT);
        // get(0) takes the first match, and it throws if the text search found no view.
        EditText id = (EditText) found.get(0);
        // A blank ID is refused: the page stays and no tokens are saved.
        id.setText(" ");
        // findViewsWithText appends to the list it is given, so the list is cleared before each
        // search.
        found.clear();
        layout.findViewsWithText(found, "Log in", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertFalse(login.isFinishing() || naver.isLogin(activity));
        id.setText("m1");
        found.clear();
        layout.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // If the button press never reaches the listener, the wait fails after about ten seconds.
        waitForResults(before + 1);
    }

    private void waitForResults(final int count) throws Exception {
        // Polls through ScreensHarness.until, which fails with "no N login results" after about
        // ten seconds.
        until(count + " login results", new Callable<Boolean>() {
            public Boolean call() {
                return results.size() == count;
            }
        });
    }
}
