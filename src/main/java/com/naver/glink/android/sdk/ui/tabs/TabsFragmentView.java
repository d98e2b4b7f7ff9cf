/*
 * Hosts the bottom tab bar and swaps tab content. On first view creation it builds one tab view
 * per tab from TabsHelper, then applies the StartTo argument by selecting its tab and pushing an
 * article, writer, menu list or media screen. Selecting a tab pops child screens through
 * TabsHelper, then in one FragmentStackManager transaction adds the chosen tab's fragment the
 * first time (later only showing it) and hides the others, before firing visibility callbacks and
 * redrawing icons. The tabs list, selectedType and the TabViewHolder stored as each tab view's tag
 * are shared state: refreshNewIcons rebinds every holder from the list, so badge or selection
 * changes appear only after it runs.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.MenusFragmentView;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 카페 하단 탭을 포함하고 있는 Fragment View. glink 에 {@link TabsHelper#attachTabs(Context, View, StartTo)} 함수를 통해
 * 붙여진다.
 */
public class TabsFragmentView extends PlugFragmentView {

    /**
     * Bundle key under which newInstance stores the StartTo that onCreate reads back.
     */
    public static final String ARG_START_TO = "com.naver.glink.ARG_START_TO";

    private List<Tab> tabs;
    private StartTo startTo;
    private Tab.Type selectedType;
    private ViewGroup tabsView;
    private ProgressBar progressBar;

    public TabsFragmentView(Context context) {
        super(context);
    }

    /**
     * The StartTo travels in the arguments Bundle so onCreate can read it; the view tree is not
     * built here.
     */
    public static TabsFragmentView newInstance(Context context, StartTo startTo) {
        TabsFragmentView fragmentView = new TabsFragmentView(context);
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_START_TO, startTo);
        fragmentView.setArguments(arguments);
        return fragmentView;
    }

    private void handleStartTo(StartTo startTo) {
        // The tab is selected first because showTab pops child screens; pushing the screen before
        // selecting would remove it again. Types without a case only switch tabs.
        selectTabByType(startTo.tabType);
        switch (startTo.type) {
            case ARTICLE: {
                TabsHelper.showArticle(startTo.articleId);
                break;
            }
            case WRITE: {
                TabsHelper.showWrite(startTo.writingArticle, true, false);
                break;
            }
            case MENU: {
                // Marks the menu in the menu tab before pushing its article list; setClickedMenu
                // does nothing when there is no menu tab.
                setClickedMenu(startTo.menuId);
                TabsHelper.showArticles(startTo.menuId);
                break;
            }
            case ALL_VIDEOS: {
                setClickedMenu(-2);
                TabsHelper.showAllMedia(Menu.allVideos(null));
                break;
            }
            case ALL_IMAGES: {
                setClickedMenu(-3);
                TabsHelper.showAllMedia(Menu.allImages(null));
                break;
            }
            default: {

            }
        }
    }

    private void showTab(Tab tab) {
        hideProgress();
        // 키보드를 닫고, 게시글 등 페이지는 모두 pop 한다.
        hideKeyboard();
        TabsHelper.popBottomChild();
        // A single transaction carries the add or show of the chosen tab and the hides of all
        // others, so they commit together.
        FragmentStackManager.FragmentTransaction transaction = FragmentStackManager.getInstance().beginTransaction();
        for (Tab it : tabs) {
            if (it.fragment == null) {
                continue;
            }
            if (it.equals(tab)) {
                // 아직 추가되지 않은 탭이면 추가하고, 아니면 보여준다.
                if (!it.added && FragmentStackManager.getInstance().getFragment(it.type.fragmentTag) == null) {
                    // The fragment is added only when neither the added flag nor the stack manager
                    // knows this tab; otherwise the existing fragment is just shown.
                    it.added = true;
                    transaction.addToContainer(it.fragment, it.type.fragmentTag, this, R.id.tab_contents);
                } else {
                    transaction.show(it.fragment);
                }
            } else {
                // Only tabs whose tag is registered are hidden, so tabs never added are skipped.
                if (FragmentStackManager.getInstance().getFragment(it.type.fragmentTag) != null) {
                    transaction.hide(it.fragment);
                }
            }
        }
        transaction.commit();

        // selectedType still holds the previous type here. The old tab gets onHidden before the
        // new tab gets onVisible; reselecting the current tab calls both on the same fragment. On
        // the first selection selectedType is null and findTab returns null.
        Tab oldTab = findTab(selectedType);
        if (oldTab != null) {
            oldTab.fragment.onHidden();
        }
        tab.fragment.onVisible();

        // Must be updated before refreshNewIcons, because bind sets each tab view's activated
        // state from selectedType.
        selectedType = tab.type;

        refreshNewIcons();
    }

    /**
     * type 을 null 로 두면 null 이 리턴된다.
     */
    private Tab findTab(Tab.Type type) {
        for (Tab it : tabs) {
            if (it.type == type) {
                return it;
            }
        }
        return null;
    }

    private void refreshNewIcons() {
        // Each holder looks up its tab by type in the current list, so tabs swapped in by
        // updateTabs are picked up here.
        for (int i = 0; i < tabsView.getChildCount(); i++) {
            View child = tabsView.getChildAt(i);
            // tabs view 에 들어있는 다른 view 가 있을 수도 있다는 가정
            if (child.getTag() instanceof TabViewHolder) {
                TabViewHolder viewHolder = (TabViewHolder) child.getTag();
                viewHolder.bind(findTab(viewHolder.type));
            }
        }
    }

    private void setClickedMenu(int clickedId) {
        // The menu tab's fragment is cast, so a MENU tab must supply a MenusFragmentView; a
        // missing menu tab or a null fragment makes this a no-op.
        Tab tab = findTab(Tab.Type.MENU);
        if (tab == null || tab.fragment == null) {
            return;
        }
        MenusFragmentView menusFragment = (MenusFragmentView) tab.fragment;
        menusFragment.setClickedMenuId(clickedId);
    }

    private void setupTabs(ViewGroup tabsView) {
        tabsView.setBackgroundColor(SdkUtils2.getTheme().tabBackgroundColor);

        // Tabs are built from the factory through TabsHelper, so a factory must already be set
        // when this runs.
        tabs = TabsHelper.getTabs();

        ViewGroup.LayoutParams params = tabsView.getLayoutParams();
        if (SdkUtils2.isLandscape()) {
            params.width = SdkUtils2.getTabDimens().tabWidth;
        } else {
            params.height = SdkUtils2.getTabDimens().tabHeight;
        }
        tabsView.setLayoutParams(params);

        for (Tab it : tabs) {
            // Each tab view keeps its TabViewHolder as its tag; refreshNewIcons relies on that tag
            // to find and rebind the view.
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.item_tab, tabsView,
                    false);
            SdkUtils2.getTheme().applyTabStyle(tabView);
            TabViewHolder holder = new TabViewHolder(it.type, tabView);
            holder.bind(it);
            tabView.setTag(holder);
            tabsView.addView(tabView, new LinearLayout.LayoutParams(SdkUtils2.getTabDimens().tabWidth,
                    SdkUtils2.getTabDimens().tabHeight));
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_tabs, null, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 만약 Progress 가 보여진채로 화면이 돌아왔다면 없애준다.
        hideProgress();
        // TabsFragmentView 가 Visible 해졌을 때 Cafe 정보를 갱신해준다.
        loadCafeInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            startTo = arguments.getParcelable(ARG_START_TO);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabsView = (ViewGroup) view.findViewById(R.id.tabs_view);
        progressBar = (ProgressBar) view.findViewById(R.id.tab_progress);
        // On restore the tabs are not rebuilt and startTo is not replayed, so tabs stays null.
        if (savedInstanceState != null) {
            SdkUtils2.handleRestoredState(getContext());
        } else {
            // setupTabs has to run before handleStartTo, which needs the tabs list and the tab
            // views to select and bind the starting tab.
            setupTabs(tabsView);
            handleStartTo(startTo);
        }
    }

    /**
     * Event-bus handler for menu picks: article menus push an article list, video and image menus
     * push the media screen, and other types are ignored.
     */
    @Subscribe
    public void onMenuSelected(MenusFragmentView.MenuSelection selection) {
        switch (selection.menu.getType()) {
            case ARTICLES: {
                TabsHelper.showArticles(selection.menu.getMenuId());
                break;
            }
            case VIDEOS: {
                // 동영상 전체보기를 보여준다.
            }
            case IMAGES: {
                TabsHelper.showAllMedia(selection.menu);
                break;
            }
            default: {
            }
        }
    }

    public void selectTabByType(Tab.Type type) {
        showTab(findTab(type));
    }

    /**
     * Replaces tabs by type while keeping the old order. Each old tab with a same-type new tab is
     * swapped, and its old fragment is removed if it had been added. New types that were not
     * present are dropped; for example, old [HOME, NOTICE] with new [NOTICE, PROFILE] gives [HOME,
     * new NOTICE].
     */
    void updateTabs(List<Tab> tabs) {
        List<Tab> toBeTabs = new ArrayList<>();
        FragmentStackManager.FragmentTransaction transaction =
                FragmentStackManager.getInstance().beginTransaction();
        for (Tab oldTab : this.tabs) {
            Tab toBeTab = oldTab;
            for (Tab newTab : tabs) {
                if (newTab.type == oldTab.type) {
                    toBeTab = newTab;
                    if (oldTab.added) {
                        transaction.remove(oldTab.fragment);
                    }
                    break;
                }
            }
            toBeTabs.add(toBeTab);
        }
        transaction.commit();
        // Tab views are not rebuilt; holders find each replacement by type on the next refresh.
        this.tabs = Collections.unmodifiableList(toBeTabs);
    }

    /**
     * 탭의 new 표시를 갱신한다.
     */
    void loadCafeInfo() {
        // request cafe - reload!
        CacheRequests.loadCafeResponse(getContext(), new RequestListener() {
            public void onCafeResponse(Responses.CafeResponse response) {
                // tabs is null until setupTabs runs, for example on a restored instance, so the
                // response is ignored then.
                if (tabs == null) {
                    return;
                }
                Tab tab = findTab(Tab.Type.NOTICE);
                if (tab != null) {
                    tab.hasNew = response.hasNewNoticeArticle;
                }
                tab = findTab(Tab.Type.EVENT);
                if (tab != null) {
                    tab.hasNew = response.hasNewEventArticle;
                }
                // Badges change only when the holders are rebound, which is why the refresh
                // follows the flag updates.
                refreshNewIcons();
            }

            @Override
            public void onSuccess(Response response) {
                onCafeResponse((Responses.CafeResponse) response);
            }
        });
    }

    public Tab.Type getSelectedTabType() {
        return selectedType;
    }

    void showProgress() {
        // The null checks cover calls made before onViewCreated has found the progress bar.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private class TabViewHolder {

        final Tab.Type type;
        final View view;
        final ImageView icon;
        final ImageView newIcon;

        TabViewHolder(Tab.Type type, View view) {
            this.type = type;
            this.view = view;
            this.icon = (ImageView) view.findViewById(R.id.image_view);
            SdkUtils2.getTabDimens().resize(icon, 19, 19);
            this.newIcon = (ImageView) view.findViewById(R.id.new_icon);
            SdkUtils2.getTabDimens().resize(newIcon, 11, 11);
            // The new badge gets different layout rules and margins in landscape and portrait.
            if (SdkUtils2.isLandscape()) {
                DimenUtils.addRules(newIcon,
                        Arrays.asList(10, 11));
                DimenUtils.setMargins(newIcon, 0,
                        DimenUtils.dpToPx(7.0F), DimenUtils.dpToPx(7.0F), 0);
            } else {
                DimenUtils.addRules(newIcon,
                        Arrays.asList(11, 12));
                DimenUtils.setMargins(newIcon, 0, 0, DimenUtils.dpToPx(16.0F),
                        DimenUtils.dpToPx(8.0F));
            }
        }

        void bind(final Tab tab) {
            if (tab.type != type || tab.type == Tab.Type.NONE) {
                // 이 view 에 매칭되는 tab 이 없거나 tab 이 none 일 때에는 bind 작업을 수행하지 않는다.
                return;
            }
            // The activated state marks the selected tab, so bind must rerun after selectedType
            // changes.
            view.setActivated(this.type == selectedType);
            // The listener captures this tab object; a replacement tab gets its own listener the
            // next time it is bound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabByType(tab.type);
                }
            });
            icon.setImageResource(tab.iconRes);
            newIcon.setVisibility(tab.hasNew ? View.VISIBLE : View.GONE);
        }
    }

}
