/*
 * These Robolectric tests drive the profile screens through ScreensHarness against the members and
 * articles seeded in CafeServer. Each test logs a member in and opens the profile tab. It then
 * polls with until or waitForText, because loads finish asynchronously and views can appear only
 * after several pumps. The order of steps matters: open must seed the data before login, and close
 * tears the harness down after each test. waitForText also demands that no CafeJoinView is on
 * screen, so a match can't come from the join form.
 */
package com.naver.glink.android.sdk.ui.profile;

import static com.naver.glink.android.sdk.ui.ScreensHarness.activity;
import static com.naver.glink.android.sdk.ui.ScreensHarness.board;
import static com.naver.glink.android.sdk.ui.ScreensHarness.find;
import static com.naver.glink.android.sdk.ui.ScreensHarness.shown;
import static com.naver.glink.android.sdk.ui.ScreensHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.ui.ScreensHarness;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.standin.CafeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Profiles and a member's articles, the nickname change and joining the cafe. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /**
     * Seeds two articles by member m1, which the first test needs for its count of "2" and its two
     * list rows.
     */
    @Before
    public void open() throws Exception {
        ScreensHarness.open();
        CafeServer.article(board, "m1", "First post", "one", false);
        CafeServer.article(board, "m1", "Second post", "two", false);
    }

    @After
    public void close() throws Exception {
        ScreensHarness.close();
    }

    @Test
    public void profileShowsTheMembersCountsAndArticles() throws Exception {
        // Logs in before selecting the tab, so the profile that loads is m1's own.
        ScreensHarness.login("m1");
        TabsHelper.selectTab(Tab.Type.PROFILE);
        ProfileMainFragmentView profile = shown(ProfileMainFragmentView.class);
        waitForText(profile, R.id.header_nickname, "Kim");
        waitForText(profile, R.id.article_count, "2");

        // Tapping the article count area opens ProfileArticlesFragmentView, whose ListView is
        // polled until both seeded articles arrive.
        profile.findViewById(R.id.profile_articles_post_layout).performClick();
        final ListView list = shown(ProfileArticlesFragmentView.class).getListView();
        until("member's articles", new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        // Row 0 holds "Second post", the article seeded last, so the assertion requires the newest
        // article first.
        assertEquals("Second post", ((Article) list.getItemAtPosition(0)).subject);

        // Opens member m2's profile over the current one. The poll searches for any
        // ProfileMainFragmentView with m2's nickname instead of reusing the profile reference held
        // earlier.
        TabsHelper.showProfile("m2", false);
        until("Lee's profile", new Callable<Boolean>() {
            public Boolean call() {
                ProfileMainFragmentView other = find(ProfileMainFragmentView.class);
                return other != null && "Lee".equals(((TextView) other.findViewById(R.id.header_nickname)).getText().toString());
            }
        });
    }

    @Test
    public void nicknameTakenIsRefusedAndAFreeOneIsSaved() throws Exception {
        ScreensHarness.login("m1");
        TabsHelper.selectTab(Tab.Type.PROFILE);
        final ProfileMainFragmentView profile = shown(ProfileMainFragmentView.class);
        waitForText(profile, R.id.header_nickname, "Kim");
        // Tapping the name area opens the nickname dialog, ProfileModifyDialogFragmentView.
        profile.findViewById(R.id.header_mem_name_layout).performClick();
        ProfileModifyDialogFragmentView modify = shown(ProfileModifyDialogFragmentView.class);
        EditText nickname = modify.findViewById(R.id.nickname);
        View confirm = modify.findViewById(R.id.btn_confirm);

        // Enters the nickname that m2's profile shows in the previous test, so the check must
        // report it as taken and keep confirm disabled.
        nickname.setText("Lee");
        waitForText(modify, R.id.valid_check_text, activity.getString(R.string.already_exist_nickname_message));
        assertFalse(confirm.isEnabled());

        // This nickname is free. Confirming closes the dialog, and the test waits for that before
        // reopening m1's profile to read the saved name.
        nickname.setText("Kimchi");
        waitForText(modify, R.id.valid_check_text, activity.getString(R.string.available_nickname_message));
        confirm.performClick();
        until("new nickname", new Callable<Boolean>() {
            public Boolean call() {
                return find(ProfileModifyDialogFragmentView.class) == null;
            }
        });
        TabsHelper.showProfile("m1", true);
        waitForText(shown(ProfileMainFragmentView.class), R.id.header_nickname, "Kimchi");
    }

    @Test
    public void joiningMakesTheMemberACafeMember() throws Exception {
        // m3 is registered with status "none", so the profile tab shows CafeJoinView instead of a
        // profile.
        CafeServer.member("m3", "m3", "none");
        ScreensHarness.login("m3");
        TabsHelper.selectTab(Tab.Type.PROFILE);
        CafeJoinView join = shown(CafeJoinView.class);
        ((EditText) join.findViewById(R.id.nickname)).setText("Newcomer");
        final View button = join.findViewById(R.id.join);
        // The join button is not enabled at the moment the nickname is set, so the test polls for
        // it before clicking.
        until("join enabled", new Callable<Boolean>() {
            public Boolean call() {
                return button.isEnabled();
            }
        });
        button.performClick();
        ProfileMainFragmentView profile = shown(ProfileMainFragmentView.class);
        waitForText(profile, R.id.header_nickname, "Newcomer");
        assertNotNull(profile);
    }

    /**
     * Polls until the TextView with the given id under root shows exactly text while no
     * CafeJoinView is present. The expected text also serves as the until label.
     */
    private static void waitForText(final View root, final int id, final String text) throws Exception {
        until(text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) root.findViewById(id)).getText().toString())
                        && find(CafeJoinView.class) == null;
            }
        });
    }
}
