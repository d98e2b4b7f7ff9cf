/*
 * Builds a menu-picker dialog. load fetches the menus through the cached request, puts the
 * all-articles entry first, and passes the list to showMenuDialog. showMenuDialog turns each Menu
 * into a label and a Runnable for ItemsDialogFragmentView, and the Runnable hands the tapped Menu
 * to the listener.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.content.Context;
import android.support.v4.util.Pair;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.parent.plugfragment.ItemsDialogFragmentView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a menu from a dialog; the picked menu goes to the listener.
 */
public class MenuLoader {

    public interface MenuLoadedListener {
        void onMenuSelected(Menu menu);
    }

    /**
     * Loads the cafe's menus, led by the all-articles menu, and shows them with menuId checked.
     */
    public static void load(final Context context, final int menuId, final MenuLoadedListener listener) {
        // The dialog is built only inside onSuccess, so it appears only when the menus load.
        CacheRequests.menusRequest.execute(context, new RequestListener() {
            @Override
            public void onSuccess(Response response) {
                Responses.MenusResponse menusResponse = (Responses.MenusResponse) response;
                List<Menu> menus = new ArrayList<>();
                // The all-articles entry takes its count from the response metadata and sits at
                // index 0.
                menus.add(Menu.allArticles(menusResponse.metadata.allPosts));
                menus.addAll(menusResponse.menus);
                showMenuDialog(context, menus, menuId, listener);
            }
        });
    }

    public static void showMenuDialog(Context context, List<Menu> menus, int selectedId, final MenuLoadedListener listener) {
        List<Pair<String, Runnable>> actions = new ArrayList<>();
        // Stays NO_INDEX when no menu has selectedId, so no row is checked.
        int selectedIndex = ItemsDialogFragmentView.NO_INDEX;
        for (final Menu menu : menus) {
            // actions.size() before the add is this menu's row index; if ids repeat, the last
            // match wins.
            if (menu.getMenuId() == selectedId) {
                selectedIndex = actions.size();
            }
            // Each Runnable keeps its own final menu, so a tap reports the menu of that row.
            actions.add(Pair.<String, Runnable>create(menu.getMenuName(), new Runnable() {
                @Override
                public void run() {
                    listener.onMenuSelected(menu);
                }
            }));
        }
        ItemsDialogFragmentView.showWithActions(context, context.getString(R.string.select_menu_button), actions, selectedIndex);
    }
}
