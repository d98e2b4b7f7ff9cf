/*
 * Shows a cafe's menus as a list, together with a block of cafe information, and lets the user
 * open a menu or switch the cafe's language channel. onRetry loads the cafe response first, and
 * only when that succeeds does loadMenus fetch the menus and refill MenuAdapter.
 * SdkUtils2.isCafeInfoInList() decides whether the cafe block becomes the first list row or is
 * bound into the separate cafe_infos view. Clicking a menu row stores its id in clickedMenuId,
 * which getView uses to mark the activated row, and posts a MenuSelection event. Switching
 * channels goes from the channels button to an items dialog, then through onChannelSelected to a
 * confirm dialog, and finally to switchChannel, which rebuilds the tabs and reloads.
 */
package com.naver.glink.android.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.BrowserLauncher;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is created in onViewCreated, and onMenusLoaded and setClickedMenuId work through it,
 * so results that arrive before the view exists have no list to fill.
 */
public class MenusFragmentView extends PlugFragmentView {

    private ListView listView;

    private MenuAdapter adapter;

    /**
     * Event posted when a menu row is clicked; subscribers receive the chosen Menu in the public
     * final field.
     */
    public static class MenuSelection extends BaseModel {
        public final Menu menu;

        MenuSelection(Menu menu) {
            this.menu = menu;
        }
    }

    /**
     * -1 means no menu is selected. switchChannel resets it to -1, so no row stays activated once
     * the menus of the new channel load.
     */
    private int clickedMenuId = -1;

    public MenusFragmentView(Context context) {
        super(context);
    }

    /**
     * 카페 정보를 설정합니다.
     */
    private void bindCafeInfo(View view, final Responses.CafeResponse cafeResponse) {
        // Called for the list's cafe-info row from getView and for the standalone cafe_infos view.
        // Each child is looked up by id on every call, so the given view must contain all of these
        // ids.
        ImageView cafeBackgroundImage = (ImageView) view.findViewById(R.id.cafe_background_img);
        View cafeBackgroundDimmedView = view.findViewById(R.id.cafe_background_img_dimmed);
        View thumbImageView = view.findViewById(R.id.thumbnail_image);
        ImageView cafeIcon = (ImageView) view.findViewById(R.id.cafe_icon_img);
        ImageView cafeIconStroke = (ImageView) view.findViewById(R.id.cafe_icon_img_stroke);
        TextView cafeName = (TextView) view.findViewById(R.id.cafe_name);
        TextView cafeMemberCount = (TextView) view.findViewById(R.id.cafe_member_count);
        final TextView channelsButton = (TextView) view.findViewById(R.id.channels_button);
        View menuLinkLayout = view.findViewById(R.id.menu_link_layout);
        TextView menuLinkText = (TextView) view.findViewById(R.id.menu_link_text);

        RelativeLayout.LayoutParams thumbImageViewLayoutParams = (RelativeLayout.LayoutParams) thumbImageView.getLayoutParams();
        // The left margin is a fixed 22 dp, while the top margin is scaled by the size scaler. For
        // example, a compact layout uses scale(42) and the normal layout uses scale(60).
        thumbImageViewLayoutParams.setMargins(DimenUtils.dpToPx(22f), SdkUtils2.getSizeScaler().scale(SdkUtils2.isCompactLayout() ? 42 : 60), 0, 0);

        RelativeLayout.LayoutParams channelsButtonLayoutParams = (RelativeLayout.LayoutParams) channelsButton.getLayoutParams();
        channelsButtonLayoutParams.setMargins(0, SdkUtils2.getSizeScaler().scale(SdkUtils2.isCompactLayout() ? 60 : 76), DimenUtils.dpToPx(5), 0);

        // The dimmed overlay gets the same height as the background image, 88 in compact mode and
        // 104 otherwise, so it covers the image exactly.
        SdkUtils2.getSizeScaler().setSize(cafeBackgroundImage, ViewGroup.LayoutParams.MATCH_PARENT, SdkUtils2.isCompactLayout() ? 88 : 104);
        SdkUtils2.getSizeScaler().setSize(cafeBackgroundDimmedView, ViewGroup.LayoutParams.MATCH_PARENT, SdkUtils2.isCompactLayout() ? 88 : 104);
        SdkUtils2.getSizeScaler().setSize(thumbImageView, 64, 64);
        SdkUtils2.getSizeScaler().setSize(cafeIcon, 62, 62);
        SdkUtils2.getSizeScaler().setSize(cafeIconStroke, 64, 64);

        // Turns each loaded bitmap into a drawable with corners of radius scale(19). If the view
        // is no longer attached when Glide delivers the bitmap, the bitmap is dropped.
        BitmapImageViewTarget bitmapImageViewTarget = new BitmapImageViewTarget(cafeIcon) {
            @Override
            protected void setResource(Bitmap bitmap) {
                if(MenusFragmentView.this.isAttachedToWindow()) {
                    RoundedBitmapDrawable circularBitmapDrawable
                            = RoundedBitmapDrawableFactory.create(MenusFragmentView.this.getResources(), bitmap);
                    circularBitmapDrawable.setCornerRadius(SdkUtils2.getSizeScaler().scale(19));
                    setDrawable(circularBitmapDrawable);
                }
            }
        };
        // An empty or null icon URL loads the bundled placeholder through the same target, so the
        // placeholder is rounded the same way as a real icon.
        if (TextUtils.isEmpty(cafeResponse.iconImageUrl)) {
            Glide.with(getContext())
                    .load(R.drawable.gl_img_cafeprofile_none)
                    .asBitmap()
                    .fitCenter()
                    .into(bitmapImageViewTarget);
        } else {
            Glide.with(getContext())
                    .load(cafeResponse.iconImageUrl)
                    .asBitmap()
                    .fitCenter()
                    .into(bitmapImageViewTarget);
        }

        // Clearing the bitmap keeps a recycled cafe-info row from still showing an earlier cover;
        // the white1 color fills the area instead.
        if(TextUtils.isEmpty(cafeResponse.topCoverImageUrl)){
            cafeBackgroundImage.setImageBitmap(null);
            cafeBackgroundImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white1));
        } else {
            Glide.with(getContext())
                    .load(cafeResponse.topCoverImageUrl)
                    .asBitmap()
                    .into(cafeBackgroundImage);
        }

        cafeName.setText(cafeResponse.cafeName);
        cafeMemberCount.setText(getFormattedString(R.string.member_count_format, cafeResponse.memberCount));

        if (SdkUtils2.getChannelInfo().hasChannels()) {
            channelsButton.setVisibility(View.VISIBLE);
            channelsButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    showChannelDialog();
                }
            });

            // The button keeps its layout text until forChannelsRequest answers. The label then
            // becomes "CH. " plus the language of the channel whose code matches the current one,
            // and stays as it was if no channel matches.
            CacheRequests.forChannelsRequest.execute(getContext(), new RequestListener() {

                @SuppressLint("SetTextI18n")
                public void setChannelLabel(Responses.CafeResponse response) {
                    final Responses.Channel channel = response.getChannelByChannelCode(SdkUtils2.getChannelInfo().getChannelCode());
                    if (channel != null) {
                        channelsButton.setText("CH. " + channel.language);
                    }
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onSuccess(Response response) {
                    setChannelLabel((Responses.CafeResponse) response);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the rest of the header lays
            // out the same with or without channels.
            channelsButton.setVisibility(View.INVISIBLE);
        }

        // A click does nothing when cafeUrl is empty. Otherwise the URL opens with the langCode of
        // the current channel, or with null when no channel matches the current code.
        menuLinkLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                if (!TextUtils.isEmpty(cafeResponse.cafeUrl)) {
                    final Responses.Channel channel = cafeResponse.getChannelByChannelCode(SdkUtils2.getChannelInfo().getChannelCode());

                    BrowserLauncher.open(getContext(), cafeResponse.cafeUrl,
                            channel == null ? null : channel.langCode);
                }
            }
        });
        menuLinkText.setText(cafeResponse.cafeUrl);
    }

    /**
     * 네어버 카페의 채널을 바꿉니다.
     */
    private void switchChannel(Responses.Channel item) {
        // Requests the cafe response for the chosen channel's language code; the tabs change only
        // after that request succeeds.
        CacheRequests.loadCafeResponse(getContext(), item.getLangCode(), new RequestListener() {

            public void onChannelSwitched(Responses.CafeResponse response) {
                // Builds a new list of the current tab types without MENU and recreates the tabs
                // from it.
                List<Tab.Type> types = new ArrayList<>(TabsHelper.getTabTypes());
                types.remove(Tab.Type.MENU);

                TabsHelper.updateTabs(TabsHelper.createTabs(types));
                // Clears the selection before onRetry reloads the cafe and its menus, so no stale
                // row is highlighted once the new channel's menus arrive.
                setClickedMenuId(-1);

                onRetry();
                TabsHelper.reloadCafeInfo();
            }

            public void onSwitchError(Responses.CafeResponse response, VolleyError volleyError) {
                // On failure the tabs and the list are left unchanged, and only an error toast
                // built from the response is shown.
                Response.showErrorToast(getContext(), response);
            }

            @Override
            public void onFailure(Response response, VolleyError volleyError) {
                onSwitchError((Responses.CafeResponse) response, volleyError);
            }

            @Override
            public void onSuccess(Response response) {
                onChannelSwitched((Responses.CafeResponse) response);
            }
        });
    }

    /**
     * Cached in the view's tag for menu rows only; cafe-info rows are bound afresh on each call.
     */
    private static class MenuViewHolder {
        TextView nameView;
        ImageView newImageView;
    }

    /**
     * Each item is a Pair whose first value is the row type and whose second is a CafeResponse for
     * TYPE_CAFE_INFO or a Menu for TYPE_MENU. When cafe info is in the list, it is the row at
     * index 0.
     */
    private class MenuAdapter extends BaseAdapter {

        private static final int TYPE_CAFE_INFO = 0;
        private static final int TYPE_MENU = 1;

        private List<Pair<Integer, Object>> items = new ArrayList<>();
        private Context context;

        MenuAdapter(Context context) {
            this.context = context;
        }

        private void applyMargins(int position, View view) {
            // The first row gets a top margin and the last row a bottom margin, both the value
            // from dpToPxForScreen(8, 2). All other rows get 0, which also removes any margin left
            // on a recycled view. For example, with 5 items, position 0 gets the top margin and
            // position 4 the bottom margin.
            int m = DimenUtils.dpToPxForScreen(8, 2);
            DimenUtils.setMargins(view, -1, (position == 0) ? m : 0, -1, (position == getCount() - 1) ? m : 0);
        }

        /**
         * Notifies at once, so the list is empty until addMenus adds rows and notifies again.
         */
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Does not notify by itself; in onMenusLoaded it is followed by addMenus, which does.
         */
        void addCafeInfo(Responses.CafeResponse cafeInfo) {
            items.add(new Pair<>(TYPE_CAFE_INFO, (Object) cafeInfo));
        }

        void addMenus(Responses.MenusResponse responses) {
            // The order is fixed: "all articles" always comes first, then "all videos" and "all
            // photos" only when their metadata strings are non-empty, then the server's menus. For
            // example, with no videos, photos present and 3 menus, this adds 1 + 1 + 3 = 5 rows.
            addItem(items, Menu.allArticles(responses.metadata.allPosts));
            if (!TextUtils.isEmpty(responses.metadata.allVideos)) {
                addItem(items, Menu.allVideos(responses.metadata.allVideos));
            }
            if (!TextUtils.isEmpty(responses.metadata.allPhotos)) {
                addItem(items, Menu.allImages(responses.metadata.allPhotos));
            }

            for (Menu menu : responses.menus) {
                addItem(items, menu);
            }

            notifyDataSetChanged();
        }

        /**
         * Every object added here is tagged TYPE_MENU, so getView casts it to Menu.
         */
        void addItem(List<Pair<Integer, Object>> items, Object object) {
            items.add(Pair.create(TYPE_MENU, object));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).second;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it is not stable when the items are refilled.
            return position;
        }


        @Override
        public int getItemViewType(int position) {
            // Returns 0 or 1, matching getViewTypeCount. ListView only passes back a recycled view
            // of the same type, so each case below receives a view inflated from its own layout.
            Pair<Integer, Object> pair = items.get(position);
            return pair.first;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final int menuType = getItemViewType(position);
            switch (menuType) {
                case TYPE_CAFE_INFO:
                    if (view == null) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        view = inflater.inflate(R.layout.item_menus_cafe_infos, parent, false);
                    }

                    final Responses.CafeResponse cafeInfo = (Responses.CafeResponse) getItem(position);
                    bindCafeInfo(view, cafeInfo);

                    break;
                case TYPE_MENU:
                    if (view == null) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        view = inflater.inflate(R.layout.item_menus_menu, parent, false);
                        // Padding and theme are applied only when the row is inflated; recycled
                        // views keep them.
                        view.setPadding(
                                DimenUtils.dpToPxForScreen(24, 18), 0,
                                DimenUtils.dpToPxForScreen(16, 18), 0);
                        SdkUtils2.theme().applyTo(view);
                    }

                    // The holder is created the first time a menu view is bound and is reused
                    // through the tag after that.
                    MenuViewHolder menuViewHolder = (MenuViewHolder) view.getTag();
                    if (menuViewHolder == null) {
                        menuViewHolder = new MenuViewHolder();
                        menuViewHolder.nameView = (TextView) view.findViewById(R.id.name);
                        menuViewHolder.newImageView = (ImageView) view.findViewById(R.id.new_image);
                        SdkUtils2.getSizeScaler().setSize(menuViewHolder.newImageView, 11, 11);
                        view.setTag(menuViewHolder);

                        // Caps the name at the parent's width minus 60 dp, but only when the
                        // parent is wider than 120 dp. For example, at density 2 a 400 px parent
                        // gives 400 > 240, so the cap is 280 px. A parent that has not been laid
                        // out yet has width 0 and gets no cap. The cap is set once per view.
                        if (parent.getWidth() > DimenUtils.dpToPx(60) * 2) {
                            menuViewHolder.nameView.setMaxWidth(parent.getWidth() - DimenUtils.dpToPx(60));
                        }
                    }
                    final Menu menu = (Menu) getItem(position);

                    // Margins depend on the position and on getCount(), so they are applied again
                    // on every bind.
                    applyMargins(position, view);

                    // The activated state is recomputed on every bind from clickedMenuId, which is
                    // why setClickedMenuId only needs to notify the adapter.
                    view.setActivated(menu.getMenuId() == clickedMenuId);
                    menuViewHolder.nameView.setText(menu.getMenuName());
                    menuViewHolder.nameView.setHorizontallyScrolling(true);
                    menuViewHolder.newImageView.setVisibility(menu.isHasNewArticle()
                            ? View.VISIBLE : View.GONE);
                    break;

                default:
                    // Unreachable while items only hold the two types added above.
                    throw new IllegalStateException(menuType + ": 지원하지 않는 type 입니다.");
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

    }

    public static MenusFragmentView newInstance(Context context) {
        MenusFragmentView instance = new MenusFragmentView(context);

        Bundle args = new Bundle();
        // The arguments bundle is empty; the view reads no arguments.
        instance.setArguments(args);

        return instance;
    }

    private void loadMenus() {
        // Runs from onCafeLoaded, so CacheRequests.getCafeResponse() below refers to the cafe
        // response that was just loaded.
        CacheRequests.menusRequest.execute(getContext(), new RequestListener() {

            public void onMenusLoaded(Responses.MenusResponse response) {
                // The response may arrive after the view has been detached; in that case the
                // result is ignored and the adapter is not touched.
                if(isAttachedToWindow()) {
                    adapter.clear();
                    // Either the cafe info becomes row 0 of the adapter, or the separate
                    // cafe_infos view is shown and bound directly.
                    if (SdkUtils2.isCafeInfoInList()) {
                        adapter.addCafeInfo(CacheRequests.getCafeResponse());
                    } else {
                        View rootView = findViewById(R.id.cafe_infos);
                        rootView.setVisibility(VISIBLE);

                        bindCafeInfo(rootView, CacheRequests.getCafeResponse());
                    }

                    adapter.addMenus(response);
                    // The error view is hidden only after the list has been refilled.
                    hideErrorView();
                }
            }

            public void onMenusError(Responses.MenusResponse response, VolleyError volleyError) {
                handleError(response);
            }

            @Override
            public void onFailure(Response response, VolleyError volleyError) {
                onMenusError((Responses.MenusResponse) response, volleyError);
            }

            @Override
            public void onSuccess(Response response) {
                onMenusLoaded((Responses.MenusResponse) response);
            }
        });
    }

    private void showChannelDialog() {
        CacheRequests.forChannelsRequest.execute(getContext(), new RequestListener() {

            public void showChannelList(Responses.CafeResponse response) {
                List<String> languageNames = new ArrayList<>();

                // Stays -1 when no channel's langCode equals the current channel code. For
                // example, with channels [en, ja, ko] and current code ja, it becomes 1.
                int selectedIndex = -1;
                for (final Responses.Channel channel : response.getChannels()) {
                    languageNames.add(channel.language);
                    selectedIndex = TextUtils.equals(channel.langCode, SdkUtils2.getChannelInfo().getChannelCode())
                            ? response.getChannels().indexOf(channel)
                            : selectedIndex;
                }

                // The tag string is what onChannelSelected checks to recognise this dialog's
                // selection.
                showItemsDialog("CHANNELS_DIALOG_TAG",
                        getString(R.string.select_channel_title), languageNames, selectedIndex);
            }

            @Override
            public void onSuccess(Response response) {
                showChannelList((Responses.CafeResponse) response);
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent; PlugFragmentView places the returned view.
        return inflater.inflate(R.layout.fragment_menus, null, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cafe and its menus are reloaded every time the view starts, not only the first time.
        onRetry();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.menus_list_view);
        listView.setOnItemClickListener(itemClickListener);
        // The spacer header exists only in compact layout, but the spacer footer is always added.
        // The click listener asks listView for the item, so header positions are taken into
        // account.
        if (SdkUtils2.isCompactLayout()) {
            listView.addHeaderView(
                    DimenUtils.createSpacer(getContext(), listView, DimenUtils.dpToPx(10), android.R.color.transparent));
        }
        listView.addFooterView(
                DimenUtils.createSpacer(getContext(), listView, DimenUtils.dpToPx(10), android.R.color.transparent));

        adapter = new MenuAdapter(getContext());
        listView.setAdapter(adapter);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Spacer rows and the cafe-info row are not Menu instances, so clicks on them are
            // ignored.
            if (listView.getItemAtPosition(position) instanceof Menu) {
                Menu menu = (Menu) listView.getItemAtPosition(position);

                setClickedMenuId(menu.getMenuId());
                postEvent(new MenuSelection(menu));
            }
        }
    };

    @Subscribe
    public void onChannelSelected(ItemsDialogFragmentView.ItemSelection event) {
        // Reacts only to selections from the dialog tagged "CHANNELS_DIALOG_TAG"; other item
        // dialogs post the same event type.
        if (TextUtils.equals(event.tag, "CHANNELS_DIALOG_TAG")) {
            CacheRequests.forChannelsRequest.execute(getContext(), new RequestListener() {
                public void showChannelConfirm(Responses.CafeResponse response) {
                    AlertDialogFragmentView.show(getContext(),
                            getString(R.string.menu_change_channel),
                            getString(R.string.confirm), getString(R.string.cancel), new AlertDialogFragmentView.ConfirmListener() {
                                @Override
                                public void onConfirm(DialogInterface dialog, int which) {
                                    // event.position is used as an index into getChannels(), the
                                    // same order that showChannelDialog used to build its list of
                                    // language names.
                                    final Responses.Channel item = response.getChannels().get(event.position);
                                    // Confirming the channel that is already current does nothing.
                                    final boolean canSwitch = !TextUtils.equals(item.getLangCode(), SdkUtils2.getChannelInfo().getChannelCode());
                                    if (canSwitch) {
                                        switchChannel(item);
                                    }
                                }
                            });
                }

                @Override
                public void onSuccess(Response response) {
                    showChannelConfirm((Responses.CafeResponse) response);
                }
            });
        }
    }

    @Override
    public void onRetry() {
        // Cafe info is loaded before the menus because both cafe-info binding paths in loadMenus
        // read the cached cafe response.
        CacheRequests.loadCafeResponse(getContext(), new RequestListener() {

            public void onCafeLoaded(Responses.CafeResponse response) {
                loadMenus();
            }

            public void onCafeError(Responses.CafeResponse response, VolleyError volleyError) {
                handleError(response);
            }

            @Override
            public void onFailure(Response response, VolleyError volleyError) {
                onCafeError((Responses.CafeResponse) response, volleyError);
            }

            @Override
            public void onSuccess(Response response) {
                onCafeLoaded((Responses.CafeResponse) response);
            }
        });
    }

    /**
     * Called by the click listener with a menu id and by switchChannel with -1. Notifying the
     * adapter redraws the activated state; before onViewCreated there is no adapter yet, so only
     * the field changes.
     */
    public void setClickedMenuId(int clickedMenuId) {
        this.clickedMenuId = clickedMenuId;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
