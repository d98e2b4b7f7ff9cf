/*
 * Shows one menu's article list in a ListView, backed by an ArticlesAdapter that pages the
 * articles in. Every load starts from onRetry. It first fetches the cafe response to turn the tab
 * type into a menu id, then asks the adapter to reload. onStart calls onRetry, so coming back to
 * the screen reloads the list. The adapter reports each page through its load callback, which
 * shows or hides the error view. It also posts an ArticlesRefreshEvent, and onArticlesRefresh then
 * stops the swipe spinner and sets the menu title. The adapter is registered on the EventBus only
 * between onStart and onStop.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.ui.parent.PlugListFragmentView;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.EventBus;
import com.squareup.otto.Subscribe;

/**
 * Article list of one menu: the cafe's notice menu (NOTICE tab), its event menu (EVENT tab), or
 * the menu given by id (MENU, opened as a child screen with a back button). Rows open the article,
 * the search button opens the search in the shown menu, and a swipe reloads.
 */
public class ArticlesFragmentView extends PlugListFragmentView {

    /**
     * Argument keys; onCreate reads them back into type and menuId.
     */
    private static final String ARG_TYPE = "com.naver.glink.ARG_TYPE";
    private static final String ARG_MENU_ID = "com.naver.glink.ARG_MENU_ID";

    private Tab.Type type;
    /**
     * Read only when type is neither NOTICE nor EVENT; those two take their ids from the cafe
     * response.
     */
    private int menuId;
    private ArticlesAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView menuNameText;

    /**
     * Posted by ArticlesAdapter each time a page load ends, with or without success.
     */
    public static class ArticlesRefreshEvent {
    }

    public ArticlesFragmentView(Context context) {
        super(context);
    }

    /**
     * The -1 is read only if type is neither NOTICE nor EVENT.
     */
    public static ArticlesFragmentView newInstance(Context context, Tab.Type type) {
        return newInstance(context, type, -1);
    }

    public static ArticlesFragmentView newInstance(Context context, Tab.Type type, int menuId) {
        ArticlesFragmentView fragment = new ArticlesFragmentView(context);
        Bundle args = new Bundle();
        // Tab.Type is stored as a Serializable, so onCreate casts it back.
        args.putSerializable(ARG_TYPE, type);
        args.putInt(ARG_MENU_ID, menuId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type stays null and menuId stays 0, so onRetry loads menu 0 and the
        // back button stays hidden.
        if (getArguments() != null) {
            type = (Tab.Type) getArguments().getSerializable(ARG_TYPE);
            menuId = getArguments().getInt(ARG_MENU_ID);
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_articles, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuNameText = (TextView) view.findViewById(R.id.menu_name);

        adapter = new ArticlesAdapter(getContext());
        adapter.attach(getListView());
        adapter.setLoadCallback(new ArticlesAdapter.LoadCallback() {
            @Override
            public void onResult(int page, Responses.ArticlesResponse response, VolleyError error) {
                // An error on any page shows the error view; a success on any page hides it.
                if (error != null) {
                    handleError(response);
                } else {
                    hideErrorView();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The spinner uses the SDK theme colour.
        swipeRefreshLayout.setColorSchemeColors(SdkUtils2.theme().color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs the same load as a retry.
                onRetry();
            }
        });

        View back = view.findViewById(R.id.back);
        // Only a MENU screen is a child screen, so only it shows the back button.
        back.setVisibility(type == Tab.Type.MENU ? VISIBLE : GONE);
        back.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                TabsHelper.popTopChild();
            }
        });

        view.findViewById(R.id.search).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // The menu comes with the first page, so there is nothing to search in before it.
                if (adapter.getMenu() != null) {
                    TabsHelper.showSearch(adapter.getMenu());
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter hears like, comment, delete and save events only while started.
        EventBus.register(adapter);
        // Loading in onStart means each return to the screen reloads the list.
        onRetry();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unregister(adapter);
    }

    /**
     * The cafe response names the notice and event menus, so it is loaded first.
     */
    @Override
    public void onRetry() {
        CacheRequests.loadCafeResponse(getContext(), new RequestListener() {
            @Override
            public void onSuccess(Response response) {
                Responses.CafeResponse cafe = (Responses.CafeResponse) response;
                // NOTICE and EVENT take their menu ids from the cafe; any other type uses the id
                // from the arguments.
                int id = type == Tab.Type.NOTICE ? cafe.noticeMenuId : type == Tab.Type.EVENT ? cafe.eventMenuId : menuId;
                // The second argument is false during a pull-to-refresh and true otherwise.
                adapter.reload(id, !swipeRefreshLayout.isRefreshing());
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
                // A failed cafe load never reaches the adapter, so the swipe spinner is stopped
                // here and not by ArticlesRefreshEvent.
                swipeRefreshLayout.setRefreshing(false);
                handleError(response);
            }
        });
    }

    @Subscribe
    public void onArticlesRefresh(ArticlesRefreshEvent event) {
        swipeRefreshLayout.setRefreshing(false);
        // Before the first page arrives the menu is null and the title is left as it is.
        if (adapter.getMenu() != null) {
            menuNameText.setText(adapter.getMenu().getMenuName());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition goes through the ListView, so any header rows are counted in the
        // position.
        Object item = l.getItemAtPosition(position);
        // The empty row carries no article.
        if (item instanceof ArticlesAdapter.ArticleItem && ((ArticlesAdapter.ArticleItem) item).article != null) {
            TabsHelper.showArticle(((ArticlesAdapter.ArticleItem) item).article.articleId);
        }
    }
}
