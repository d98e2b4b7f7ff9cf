/*
 * Static entry points that attach the tabs fragment view to a glink container and push, pop and
 * look up screens on the shared FragmentStackManager. Child screens go into the tabs fragment's
 * tab content area, with the same prefixed name as both fragment tag and back stack name. That
 * prefix lets the back stack names be filtered to child entries for bottom or top pops. The tabs
 * fragment is found by a fixed tag, so forwarding helpers such as selectTab or showProgress do
 * nothing before attachTabs has committed, and a TabFactory must be set through setFactory before
 * tabs are built.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.requests.CommentRequests;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;
import com.naver.glink.android.sdk.ui.article.WebViewArticleFragmentView;
import com.naver.glink.android.sdk.ui.articles.ArticlesFragmentView;
import com.naver.glink.android.sdk.ui.articles.SearchArticlesFragmentView;
import com.naver.glink.android.sdk.ui.media.AllMediaFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentView;
import com.naver.glink.android.sdk.ui.profile.ProfileArticlesFragmentView;
import com.naver.glink.android.sdk.ui.profile.ProfileMainFragmentView;
import com.naver.glink.android.sdk.ui.write.WriteFragmentView;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 카페 메인 화면을 구성하는 Tab Fragment 및 각 전이를 담당하는 Helper class
 */
public class TabsHelper {

    private static final String TAG = "TabsHelper";

    /**
     * Fixed tag under which attachTabs registers the tabs fragment and getTabsFragment looks it
     * up.
     */
    private static final String TABS_TAG = "plug.sdk.tabs";
    /**
     * Every child tag and back stack name starts with this prefix, which isChildTag uses to tell
     * child entries from other entries.
     */
    private static final String CHILD_PREFIX = "plug.sdk.child.";

    /**
     * Null until setFactory runs; getTabs, createTabs and getTabTypes dereference it.
     */
    private static TabFactory factory;

    public static TabsFragmentView getTabsFragment() {
        return (TabsFragmentView) fragmentManager()
                .getFragment(TABS_TAG);
    }

    private static String childTag(String name) {
        return CHILD_PREFIX + name;
    }

    private static List<String> getChildNames(FragmentStackManager fragmentManager) {
        // A null manager yields an empty list, so callers can iterate without checks.
        return fragmentManager == null ? Collections.<String>emptyList() :
                fragmentManager.getBackStackNames();
    }

    private static FragmentStackManager fragmentManager() {
        return FragmentStackManager.getInstance();
    }

    private static List<String> getChildTags() {
        // Keeps the order returned by getBackStackNames; popBottomChild takes index 0 and
        // popTopChild takes the last index.
        List<String> tags = new ArrayList<>();
        for (String it : getChildNames(FragmentStackManager.getInstance())) {
            if (isChildTag(it)) {
                tags.add(it);
            }
        }
        return tags;
    }

    private static boolean isChildTag(String backStackName) {
        // Null or empty names are rejected before the prefix test.
        return !TextUtils.isEmpty(backStackName) &&
                backStackName.startsWith(CHILD_PREFIX);
    }

    static List<Tab> getTabs() {
        return factory.createDefaultTabs();
    }

    public static List<Tab> createTabs(List<Tab.Type> types) {
        return factory.createTabs(types);
    }

    static void showArticles(int menuId) {
        // Menu article lists get unique tags, so opening several menus stacks lists instead of
        // replacing one.
        showChild(ArticlesFragmentView.newInstance(SdkUtils2.getContext(), Tab.Type.MENU, menuId),
                childTag("articles"), true);
    }

    public static void showArticle(int articleId) {
        // Picks the web view article screen or the native one; both share the article tag and
        // stack through unique tags.
        if (SdkUtils2.useWebViewArticle()) {
            showChild(WebViewArticleFragmentView.newInstance(SdkUtils2.getContext(), articleId), childTag("article"), true);
        } else {
            showChild(ArticleFragmentView.newInstance(SdkUtils2.getContext(), articleId), childTag("article"), true);
        }
    }

    public static void showLinkArticle(int articleId) {
        // Link articles always use the web view and replace any earlier link article instead of
        // stacking.
        showChild(WebViewArticleFragmentView.newInstance(SdkUtils2.getContext(), articleId), childTag("link.article"), false);
    }

    public static void showWriteArticle(WritingArticle gArticle) {
        showWrite(gArticle, false, false);
    }

    public static void showWrite(WritingArticle article, boolean fromShortcut, boolean collapsed) {
        // A null article is ignored. Unlike showChild, the writer goes into the glink content area
        // rather than the tab content area, under the plain write tag with no timestamp, which is
        // the tag getWriteFragment looks up.
        if (article != null) {
            String tag = childTag("write");
            WriteFragmentView writeFragment = WriteFragmentView.newInstance(SdkUtils2.getContext(), article, fromShortcut, collapsed);
            fragmentManager().beginTransaction()
                    .addToContainer(writeFragment, tag, getTabsFragment(), R.id.glink_contents)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    public static void showSearch(Menu selectedMenu) {
        showChild(SearchArticlesFragmentView.newInstance(SdkUtils2.getContext(), selectedMenu), childTag("search"), true);
    }

    public static void attachTabs(Context context, View glink, StartTo startTo) {
        // Registers the tabs fragment under the tabs tag inside the given glink view; its first
        // view creation builds the tabs and applies startTo.
        TabsFragmentView tabsFragmentView = TabsFragmentView.newInstance(context, startTo);
        FragmentStackManager.getInstance().beginTransaction()
                .addToContainer(tabsFragmentView, TABS_TAG, (ViewGroup) glink, R.id.glink)
                .commit();
    }

    public static void showArticleWithReplies(int articleId, GResponses.ArticleResponse data,
                                               CommentRequests.CommentsResponse.CommonComment focusTo, boolean replyToArticle) {
        showChild(ArticleFragmentView.newInstance(SdkUtils2.getContext(), articleId, data, focusTo, replyToArticle),
                childTag("replies"), true);
    }

    static void showAllMedia(Menu menu) {
        // A new media screen replaces an earlier one instead of stacking.
        showChild(AllMediaFragmentView.newInstance(SdkUtils2.getContext(), menu),
                childTag("allMedia"), false);
    }

    /**
     * 탭 안에서 화면 전이를 수행한다.
     *
     * @param child      전이할 화면
     * @param tag        back stack 이름
     * @param isUniqueId true 이면, 같은 종류의 child 를 위로 쌓아올릴 수 있다.
     */
    private static void showChild(FragmentView child, String tag, boolean isUniqueId) {
        // Unique tags let same-kind screens pile up. Otherwise the entry with this exact tag is
        // popped first, so opening a second profile replaces the first.
        if (isUniqueId) {
            tag = uniqueTag(tag);
        } else {
            // 같은 이름의 기존 child 를 제거한다.
            popChild(tag);
        }
        // The screen and its back stack entry share the tag, so popChild with that name removes
        // this screen.
        fragmentManager().beginTransaction()
                .addToContainer(child, tag, getTabsFragment(), R.id.tab_contents)
                .addToBackStack(tag)
                .commit();
    }

    private static void popChild(String tag) {
        fragmentManager().popBackStackByName(tag);
    }

    private static String uniqueTag(String tag) {
        // Appends the current millisecond count; for example, the articles child tag becomes
        // "plug.sdk.child.articles" followed by that number.
        return tag + System.currentTimeMillis();
    }

    /**
     * 프래그먼트 백 스택에서 가장 아래 위치한 child fragment 를 pop 한다. child fragment 가 없을 경우에는 아무일도 일어나지 않는다.
     */
    static void popBottomChild() {
        List<String> tags = getChildTags();
        if (tags.isEmpty()) {
            return;
        }
        // showTab calls this when switching tabs, to clear the child screens.
        popChild(tags.get(0));
    }

    /**
     * 프래그먼트 백 스택에서 가장 최근에 추가된 child fragment 를 pop 한다. child fragment 가 없을 경우에는 아무일도 일어나지 않는다.
     */
    public static void popTopChild() {
        List<String> tags = getChildTags();
        if (tags.isEmpty()) {
            return;
        }
        // Takes the last filtered name; for example, with an articles entry and then an article
        // entry, only the article entry is popped.
        popChild(tags.get(tags.size() - 1));
    }

    public static void reloadCafeInfo() {
        TabsFragmentView tabsFragment = getTabsFragment();
        if (tabsFragment != null) {
            tabsFragment.loadCafeInfo();
        }
    }

    /**
     * Returns null when the tabs fragment is not attached, and also before its first tab
     * selection.
     */
    public static Tab.Type getSelectedTabType() {
        TabsFragmentView tabsFragment = getTabsFragment();
        if (tabsFragment == null) {
            return null;
        } else {
            return tabsFragment.getSelectedTabType();
        }
    }


    public static void showProfile(String memberId, boolean isWriter) {
        ProfileMainFragmentView fragment = ProfileMainFragmentView.newInstanceDetailed(
                SdkUtils2.getContext(), false, true, memberId, isWriter);
        showChild(fragment, childTag("profile"), false);
    }

    public static void showProfileArticles(String memberId, int writeCount, int commentCount, int likeCount, boolean isWriter, String type) {
        showChild(ProfileArticlesFragmentView.newInstance(SdkUtils2.getContext(), memberId, writeCount, commentCount, likeCount, isWriter, type),
                childTag("profileArticles"), false);
    }

    public static void showProgress() {
        TabsFragmentView tabsFragment = getTabsFragment();
        if (tabsFragment != null) {
            tabsFragment.showProgress();
        }
    }

    public static void hideProgress() {
        TabsFragmentView tabsFragment = getTabsFragment();
        if (tabsFragment != null) {
            tabsFragment.hideProgress();
        }
    }

    /**
     * 탭 생성에 사용할 TabFactory 를 지정한다.
     */
    public static void setFactory(TabFactory factory) {
        // Only later tab builds use the new factory; existing tabs stay until updateTabs replaces
        // them.
        TabsHelper.factory = factory;
    }

    public static List<Tab.Type> getTabTypes() {
        return factory.getTabTypes();
    }

    /**
     * child back stack 이름들을 로그로 출력한다.
     */
    public static void logChildren() {
        Log.d(TAG, "getAllChildBackStackNames: " + getChildTags());
    }

    public static WriteFragmentView getWriteFragment() {
        // Works because showWrite registers the writer under this fixed, non-unique tag.
        return (WriteFragmentView) fragmentManager().getFragment(childTag("write"));
    }

    public static void selectTab(Tab.Type type) {
        TabsFragmentView fragment = getTabsFragment();
        if (fragment != null) {
            fragment.selectTabByType(type);
        }
    }

    /**
     * Only types already present in the tabs fragment are replaced; see
     * TabsFragmentView.updateTabs.
     */
    public static void updateTabs(List<Tab> tabs) {
        TabsFragmentView fragment = getTabsFragment();
        if (fragment != null) {
            fragment.updateTabs(tabs);
        }
    }
}
