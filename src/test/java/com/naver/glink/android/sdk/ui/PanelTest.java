/*
 * Exercises the main panel end to end against the CafeServer test server. openPanel seeds one
 * cafe, an English channel, member m1, a notice article, a Free board of 26 articles and two
 * banners, then builds the launcher activity, after which the tests expect the panel to be open.
 * Tests click tabs, list rows, dialogs and the search screen, then wait for what the server
 * answers. pump runs the main looper in short steps while real time passes, so HTTP answers can
 * arrive. shown, waitFor and waitForList poll the view tree through pump and fail after ten
 * seconds. closePanel resets the static SdkUtils2 config that tests change and closes the panel.
 */
package com.naver.glink.android.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;
import com.naver.glink.android.sdk.ui.articles.ArticlesAdapter;
import com.naver.glink.android.sdk.ui.articles.ArticlesFragmentView;
import com.naver.glink.android.sdk.ui.articles.SearchArticlesFragmentView;
import com.naver.glink.android.sdk.ui.home.HomeFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.util.FeatureChecker;
import com.naver.glink.standin.CafeServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The panel that the launcher opens through Glink, against the cafe server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    private UnityPlayerActivity activity;
    /**
     * Id returned by CafeServer.channel. The notice article and the banners are attached through
     * it.
     */
    private int channel;

    @Before
    public void openPanel() throws Exception {
        // A panel left open by an earlier test would be navigated instead of opened.
        SdkUtils2.close(null);
        // Lets the close posted above run before the server is reseeded.
        pump();
        CafeServer.start();
        // Set before the activity is built, so anything that reads this property when the panel
        // opens sees this server's URL.
        System.setProperty("glink.server.host", CafeServer.url());
        CafeServer.cafe(1001, "Delta Cafe", "deltacafe", false);
        channel = CafeServer.channel("en", "English", "Notice", "Event");
        CafeServer.member("m1", "Kim", "member");
        // channel() makes the notice menu right after the channel.
        CafeServer.article(channel + 1, "m1", "Server maintenance on Friday", "soon", false);
        int free = CafeServer.menu(channel, "Free board");
        // 25 posts, plus the guide added after them, make 26 rows on the board. The tests expect
        // the newest, "Dragon boss guide", first.
        for (int i = 1; i <= 25; i++) {
            CafeServer.article(free, "m1", "Post " + i, "text " + i, false);
        }
        CafeServer.article(free, "m1", "Dragon boss guide", "how to win", false);
        // Two banners on the channel. The home test waits for a list of exactly this many rows.
        CafeServer.banner(channel, 2, true, CafeServer.url() + "/files/main.png", "A", null, free, null);
        CafeServer.banner(channel, 2, false, CafeServer.url() + "/files/small.png", "I", null, -1, null);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void closePanel() throws Exception {
        // These config fields are static, and the channel test changes both, so they are reset for
        // the next test.
        SdkUtils2.getConfig().channels = false;
        SdkUtils2.getConfig().channelCode = "en";
        SdkUtils2.close(activity);
        pump();
    }

    @Test
    public void opensOnHomeWithBannersThenCollapsesAndCloses() throws Exception {
        final View panel = MainFragmentHelper.getMainFragment();
        // At least 2 rows means both seeded banners have loaded.
        final ListView banners = waitForList(panel, HomeFragmentView.class, R.id.list_view, 2);
        assertTrue(banners.isShown());
        // The notice menu has a new article, the event menu none: only the notice tab shows the badge.
        assertEquals(View.VISIBLE, tab(1).findViewById(R.id.new_icon).getVisibility());
        assertEquals(View.GONE, tab(2).findViewById(R.id.new_icon).getVisibility());
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());

        // Collapse hides the dialog window but keeps the panel alive, as the isShowing checks
        // below show.
        panel.findViewById(R.id.collapse).performClick();
        pump();
        assertFalse(window.isShowing());
        assertTrue(SdkUtils2.isShowing());
        // Polls the server's recorded statistics until one contains "GSP", and fails after ten
        // seconds.
        for (long end = System.currentTimeMillis() + 10000; !CafeServer.statistics().contains("GSP"); pump()) {
            if (System.currentTimeMillis() > end) fail("no GSP statistic");
        }
        // Opening the collapsed panel again expands it.
        Glink.start(activity);
        pump();
        assertTrue(window.isShowing());
        panel.findViewById(R.id.collapse).performClick();
        pump();

        // After close, getMainFragment returns null, which the next test's setup depends on.
        panel.findViewById(R.id.close).performClick();
        pump();
        assertNull(MainFragmentHelper.getMainFragment());
    }

    @Test
    public void noticeTabListsTheNoticeMenu() throws Exception {
        tab(1).performClick();
        ListView list = waitForList(MainFragmentHelper.getMainFragment(), ArticlesFragmentView.class, android.R.id.list, 1);
        assertEquals("[Server maintenance on Friday]", subjects(list).toString());
        assertEquals("Notice", text(shown(MainFragmentHelper.getMainFragment(), ArticlesFragmentView.class), R.id.menu_name));
        // Clicks position 0 with no view. The article screen must then appear.
        list.performItemClick(null, 0, 0);
        waitFor(MainFragmentHelper.getMainFragment(), ArticleFragmentView.class);
    }

    @Test
    public void menuOpensItsArticlesWhichPageOn() throws Exception {
        ListView list = openFreeBoard();
        // Only the first page is loaded: 20 of the 26 articles.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Dragon boss guide", subjects(list).get(0));
        // Selecting row 19, the last on the first page, makes the list load more. The wait then
        // expects all 26, with the oldest, "Post 1", at index 25.
        list.setSelection(19);
        waitForList(MainFragmentHelper.getMainFragment(), ArticlesFragmentView.class, android.R.id.list, 26);
        assertEquals("Post 1", subjects(list).get(25));
    }

    @Test
    public void cafeLinkOpensTheCafeAndChannelSwitchReloadsTheMenus() throws Exception {
        // A second channel with code ko and its own board. Turning on channels makes the channel
        // switch available in the menus tab.
        int korean = CafeServer.channel("ko", "Korean", "공지", "이벤트");
        CafeServer.menu(korean, "Korean board");
        SdkUtils2.getConfig().channels = true;
        View panel = MainFragmentHelper.getMainFragment();
        tab(3).performClick();
        waitForList(panel, MenusFragmentView.class, R.id.menus_list_view, 3);

        // The cafe link opens the cafe's page, in the channel's language.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafe.example/deltacafe?lang=en"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Without a registered resolver the ACTION_VIEW intent has no matching activity, so a
        // browser entry is added for this exact intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        panel.findViewById(R.id.menu_link_layout).performClick();
        // Only the data URI is compared, not the component or flags.
        assertEquals(page.getData(), shadowOf(activity.getApplication()).getNextStartedActivity().getData());

        panel.findViewById(R.id.channels_button).performClick();
        ListView channels = waitForList(null, ItemsDialogFragmentView.class, R.id.item_dialog_list, 2);
        // Position 1 is the second channel created, ko. Its confirm alert must be accepted before
        // the menus reload.
        channels.performItemClick(null, 1, 1);
        waitFor(null, AlertDialogFragmentView.class).findViewById(R.id.positive).performClick();

        ListView menus = waitForList(panel, MenusFragmentView.class, R.id.menus_list_view, 3);
        // The menus reload asynchronously, so the loop waits until "Korean board" appears or fails
        // after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !names(menus).contains("Korean board"); pump()) {
            if (System.currentTimeMillis() > end) fail("menus not reloaded: " + names(menus));
        }
        assertFalse(names(menus).contains("Free board"));
        // The switch also rewrites the static channel code, which closePanel sets back to "en".
        assertEquals("ko", SdkUtils2.getConfig().channelCode);
    }

    @Test
    public void searchFindsAnArticleAndKeepsTheQuery() throws Exception {
        openFreeBoard();
        View panel = MainFragmentHelper.getMainFragment();
        shown(panel, ArticlesFragmentView.class).findViewById(R.id.search).performClick();
        SearchArticlesFragmentView search = waitFor(panel, SearchArticlesFragmentView.class);
        EditText query = (EditText) search.findViewById(R.id.header_for_portrait).findViewById(R.id.query_string);
        View searchButton = search.findViewById(R.id.header_for_portrait).findViewById(R.id.search);

        // A blank query cannot be searched: the button stays off and the IME action does nothing.
        query.setText("   ");
        assertFalse(searchButton.isEnabled());
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The IME search action added nothing to the stored search history, so the blank query was
        // not searched.
        assertTrue(FeatureChecker.getSearchHistories(activity).isEmpty());

        query.setText("dragon");
        searchButton.performClick();
        ListView list = waitForList(panel, SearchArticlesFragmentView.class, android.R.id.list, 1);
        assertEquals("[Dragon boss guide]", subjects(list).toString());
        // A real search is recorded in the history under its query text.
        assertTrue(FeatureChecker.getSearchHistories(activity).contains("dragon"));
        list.performItemClick(null, 0, 0);
        waitFor(panel, ArticleFragmentView.class);
        // Pops the article and returns to the search screen, which keeps its query.
        TabsHelper.popTopChild();
        pump();

        // The menu picker searches again in the menu picked.
        search.findViewById(R.id.header_for_portrait).findViewById(R.id.menu_name).performClick();
        // Position 0 of the menu picker. The header then reads "All articles", and the search runs
        // again there.
        waitForList(null, ItemsDialogFragmentView.class, R.id.item_dialog_list, 2).performItemClick(null, 0, 0);
        pump();
        assertEquals("All articles", text(search.findViewById(R.id.header_for_portrait), R.id.menu_name));
        assertEquals("[Dragon boss guide]", subjects(waitForList(panel, SearchArticlesFragmentView.class, android.R.id.list, 1)).toString());
    }

    /** Menus tab, then the "Free board" row: its article list, as a child screen. */
    private ListView openFreeBoard() throws Exception {
        View panel = MainFragmentHelper.getMainFragment();
        tab(3).performClick();
        ListView menus = waitForList(panel, MenusFragmentView.class, R.id.menus_list_view, 3);
        // names keeps one entry per row, so indexOf gives the row's list position.
        menus.performItemClick(null, names(menus).indexOf("Free board"), 0);
        ListView list = waitForList(panel, ArticlesFragmentView.class, android.R.id.list, 20);
        assertEquals("Free board", text(shown(panel, ArticlesFragmentView.class), R.id.menu_name));
        return list;
    }

    /**
     * Child of the tabs strip by position. The tests treat 1 as the notice tab, 2 as the event tab
     * and 3 as the menus tab.
     */
    private View tab(int index) {
        return ((ViewGroup) MainFragmentHelper.getMainFragment().findViewById(R.id.tabs_view)).getChildAt(index);
    }

    /** Runs what is due on the main thread, letting the stand-in's answers come in meanwhile. */
    private static void pump() throws Exception {
        // Five rounds of 10 ms looper time plus 10 ms of real sleep, about 100 ms per call, so
        // network threads get real time to answer.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The last shown view of the type under root (null: the latest dialog's window), or null. */
    private static <T extends View> T shown(View root, Class<T> type) {
        // A null root means the latest dialog, which is how list dialogs such as the channel
        // picker are searched.
        if (root == null) {
            root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        }
        // A matching root counts only if it is shown. Any matching descendant found later replaces
        // it, so the last match in depth-first order wins.
        T found = type.isInstance(root) && root.isShown() ? type.cast(root) : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T child = shown(((ViewGroup) root).getChildAt(i), type);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    private static <T extends View> T waitFor(View root, Class<T> type) throws Exception {
        // shown is called again on return because the loop only checks it, and the view may be
        // replaced between calls.
        for (long end = System.currentTimeMillis() + 10000; shown(root, type) == null; pump()) {
            if (System.currentTimeMillis() > end) fail(type.getSimpleName() + " not shown");
        }
        return shown(root, type);
    }

    /** The list with the id on the shown screen of the type, once it has at least count rows. */
    private static ListView waitForList(View root, Class<? extends View> screen, int id, int count) throws Exception {
        // The loop has no exit condition: it ends by returning the list or through fail after ten
        // seconds.
        for (long end = System.currentTimeMillis() + 10000; ; pump()) {
            View shown = shown(root, screen);
            ListView list = shown == null ? null : (ListView) shown.findViewById(id);
            // The list counts only once it has an adapter with at least count rows, so later pages
            // can be awaited by a larger count.
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() >= count) {
                return list;
            }
            if (System.currentTimeMillis() > end) fail(screen.getSimpleName() + " list has not " + count + " rows");
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the adapter directly and keeps only ArticleItem rows with a non-null article, so other
     * rows are left out of the subjects.
     */
    private static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ArticlesAdapter.ArticleItem && ((ArticlesAdapter.ArticleItem) item).article != null) {
                subjects.add(((ArticlesAdapter.ArticleItem) item).article.subject);
            }
        }
        return subjects;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Non-Menu rows add null, so list positions and indexes in the result stay aligned.
            names.add(item instanceof Menu ? ((Menu) item).getMenuName() : null);
        }
        return names;
    }
}
