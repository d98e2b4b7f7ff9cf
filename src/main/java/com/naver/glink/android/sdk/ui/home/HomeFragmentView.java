/*
 * Shows the home screen. On start and on retry it loads the cafe response, then requests the home
 * response, and applyLayout shows one of two containers according to response.layout. Full-banner
 * layouts page through HomeBannerFullView pages built from homeResponse.mains. Main-and-banners
 * layouts list main and small banners, optionally with a fixed main banner above the list. Banner
 * views post BannerHolder events, which onBannerClick takes as an Otto subscriber and dispatches
 * by media type. Failures in either request go to handleError.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.AnalyticsLogger;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerLauncher;
import com.naver.glink.android.sdk.ui.widget.viewpagerindicator.CirclePageIndicator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HomeFragmentView extends PlugFragmentView {
    private ViewGroup fullBannersLayout;
    private ViewGroup mainAndBannersLayout;
    /**
     * Set by applyLayout before either layout is built. BannerPagerAdapter reads it on each call
     * instead of keeping a copy.
     */
    private Responses.HomeResponse homeResponse;

    public HomeFragmentView(Context context) {
        super(context);
    }

    /**
     * Builds a new HomeBannerFullView for every page without reuse. That page view is also the key
     * object, so isViewFromObject compares identity.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // An empty mains list gives zero pages.
            return homeResponse.mains.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HomeBannerFullView bannerView = new HomeBannerFullView(getContext());
            bannerView.addBannerView(LayoutInflater.from(getContext()), getContext());
            bannerView.setBanner(homeResponse.mains.get(position), getContext());
            container.addView(bannerView);
            return bannerView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Builds a new main banner view on each call. Removing the container's children first stops
     * repeated loads from stacking banners.
     */
    private void addMainBanner(View mainBanner, Responses.HomeResponse.HomeBanner homeBanner) {
        HomeBannerMainView homeBannerMainView = new HomeBannerMainView(getContext());
        homeBannerMainView.addBannerView(LayoutInflater.from(getContext()), getContext());
        homeBannerMainView.setBanner(homeBanner, getContext());
        ((ViewGroup) mainBanner).removeAllViews();
        ((ViewGroup) mainBanner).addView(homeBannerMainView);
    }

    /**
     * A new adapter is set on each call, so the pager always reflects the current homeResponse.
     */
    private void setupFullBanners(ViewGroup root) {
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        pager.setAdapter(new BannerPagerAdapter());
        // 페이지가 2개 이상일 때만 pager indicator 설정.
        if (pager.getAdapter().getCount() > 1) {
            CirclePageIndicator pagerIndicator = (CirclePageIndicator) root.findViewById(R.id.indicator);
            // The bottom margin and fill colour are applied only when the indicator is attached,
            // that is, for two or more pages.
            DimenUtils.setMargins(pagerIndicator, 0, 0, 0, DimenUtils.toPixels(8.0F, 18.0F));
            pagerIndicator.setFillColor(SdkUtils2.theme().color);
            pagerIndicator.setViewPager(pager);
        }
    }

    /**
     * The argument type decides which posted events reach this method, and here that is the
     * BannerHolder objects posted by the banner views.
     */
    @Subscribe
    public void onBannerClick(AbsHomeBanner.BannerHolder holder) {
        handleBannerClick(holder.banner);
    }

    /**
     * A null mediaType is ignored. "I" is matched but does nothing, and any other code falls
     * through the switch with no action.
     */
    private void handleBannerClick(Responses.HomeResponse.HomeBanner banner) {
        if (banner.mediaType == null) {
            return;
        }
        switch (banner.mediaType) {
            case "A":
                showArticle(banner);
                break;
            case "I":
                break;
            case "M":
                openMediaViewer(banner);
                break;
            case "S":
                openUrl(banner);
                break;
        }
    }

    private void openUrl(Responses.HomeResponse.HomeBanner banner) {
        // Hands the banner's appScheme to AnalyticsLogger.openAppScheme. This method does no other
        // work.
        AnalyticsLogger.openAppScheme(banner.appScheme);
    }

    private void openMediaViewer(Responses.HomeResponse.HomeBanner banner) {
        // ArticleMedia.from can return null, and then no viewer opens. Otherwise the viewer gets a
        // one-item list starting at index 0.
        ArticleMedia media = ArticleMedia.from(banner);
        if (media != null) {
            MediaViewerLauncher.open(MediaViewerDialog.From.BANNER, Arrays.asList(media), 0);
        }
    }

    private void showArticle(Responses.HomeResponse.HomeBanner banner) {
        TabsHelper.showArticle(banner.articleId);
    }

    /**
     * homeResponse is stored first because both setup paths read it. A layout value not listed in
     * the switch changes neither container's visibility.
     */
    private void applyLayout(Responses.HomeResponse response) {
        homeResponse = response;
        switch (response.layout) {
            case Responses.HomeResponse.FULL_BANNERS_LAYOUT:
            case Responses.HomeResponse.FULL_BANNERS_LAYOUT_FOR_PORTRAIT: // 전체 풀배너
                fullBannersLayout.setVisibility(View.VISIBLE);
                mainAndBannersLayout.setVisibility(View.GONE);

                setupFullBanners(fullBannersLayout);

                break;
            case Responses.HomeResponse.MAIN_AND_BANNERS_LAYOUT:
            case Responses.HomeResponse.MAIN_AND_BANNERS_LAYOUT_FOR_PORTRAIT: // 메인배너 + 배너 모음
            case Responses.HomeResponse.BANNERS_LAYOUT_FOR_PORTRAIT:
                fullBannersLayout.setVisibility(View.GONE);
                mainAndBannersLayout.setVisibility(View.VISIBLE);

                setupBannerList(mainAndBannersLayout);
                break;
        }
    }

    /**
     * Arguments are an empty Bundle, so nothing is passed to the view through them.
     */
    public static HomeFragmentView newInstance(Context context) {
        HomeFragmentView fragment = new HomeFragmentView(context);
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Declares two view types so that ListView recycles main and small rows separately. getView
     * therefore receives only a matching convertView, and the casts in getMainView and
     * getSmallView hold.
     */
    private class BannerListAdapter extends ArrayAdapter<BannerListAdapter.BannerItem> {
        final static int TYPE_MAIN = 0;
        final static int TYPE_SMALL = 1;

        public BannerListAdapter(Context context) {
            super(context, 0, new ArrayList<BannerItem>());
        }

        /**
         * Mains come first, then small banners. For example, 2 mains and 3 banners give positions
         * 0–1 as TYPE_MAIN and 2–4 as TYPE_SMALL. clear then addAll replaces any previous
         * contents.
         */
        public void setBanners(List<Responses.HomeResponse.HomeBanner> mainBanners, List<Responses.HomeResponse.HomeBanner> smallBanners) {
            List<BannerItem> items = new ArrayList<>();
            for (Responses.HomeResponse.HomeBanner banner : mainBanners) {
                items.add(new BannerItem(TYPE_MAIN, banner));
            }
            for (Responses.HomeResponse.HomeBanner banner : smallBanners) {
                items.add(new BannerItem(TYPE_SMALL, banner));
            }
            clear();
            addAll(items);
        }

        @Override
        public int getViewTypeCount() {
            // This count must cover the TYPE_ constants. ListView expects view types from 0 to
            // count−1, which matches 0 and 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).viewType;
        }

        private View getMainView(int position, View view, ViewGroup parent) {
            // A view is created and inflated only when there is nothing to recycle. A recycled
            // view is just rebound.
            if (view == null) {
                view = new HomeBannerMainView(getContext());
                ((HomeBannerMainView) view).addBannerView(
                        LayoutInflater.from(getContext()),
                        getContext());
            }
            ((HomeBannerMainView) view).setBanner(getItem(position).banner, getContext());
            return view;
        }

        private View getSmallView(int position, View view, ViewGroup parent) {
            // Same pattern as getMainView, but with the small banner view.
            if (view == null) {
                view = new HomeBannerSmallView(getContext());
                ((HomeBannerSmallView) view).addBannerView(
                        LayoutInflater.from(getContext()),
                        getContext());
            }
            ((HomeBannerSmallView) view).setBanner(getItem(position).banner, getContext());
            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_MAIN:
                    view = getMainView(position, view, parent);
                    break;
                case TYPE_SMALL:
                    view = getSmallView(position, view, parent);
                    break;
                default:
                    // setBanners only produces TYPE_MAIN or TYPE_SMALL, so this branch is reached
                    // only if a new type is added without a view for it.
                    throw new IllegalStateException("지원하지 않는 viewType 입니다.");
            }
            return view;
        }

        class BannerItem {
            final int viewType;
            final Responses.HomeResponse.HomeBanner banner;

            BannerItem(int viewType, Responses.HomeResponse.HomeBanner banner) {
                this.viewType = viewType;
                this.banner = banner;
            }
        }
    }

    /**
     * Creates a new adapter on each load. With a fixed main banner, homeResponse.mains must be
     * non-empty, since get(0) on an empty list throws. The first main then sits outside the list,
     * which holds only small banners. Without a fixed main banner, all mains lead the list.
     */
    private void setupBannerList(ViewGroup root) {
        ListView listView = (ListView) root.findViewById(R.id.list_view);
        BannerListAdapter adapter = new BannerListAdapter(getContext());
        listView.setAdapter(adapter);

        View mainBanner = root.findViewById(R.id.main_banner);

        if (SdkUtils2.hasFixedMainBanner()) {
            mainBanner.setVisibility(View.VISIBLE);
            addMainBanner(mainBanner, homeResponse.mains.get(0));
            adapter.setBanners(Collections.<Responses.HomeResponse.HomeBanner>emptyList(), homeResponse.banners);
        } else {
            mainBanner.setVisibility(View.GONE);
            adapter.setBanners(homeResponse.mains, homeResponse.banners);
        }
    }

    /**
     * On success the error view is hidden before the layout is applied. On failure, handleError
     * receives the response object passed to onFailure.
     */
    private void loadHome() {
        CacheRequests.homeRequest.execute(getContext(), true, new RequestListener() {
            public void onHomeLoaded(Responses.HomeResponse response) {
                hideErrorView();

                applyLayout(response);
            }

            public void onHomeFailure(final Responses.HomeResponse response, VolleyError e) {
                handleError(response);
            }

            @Override
            public void onFailure(Response response, VolleyError e) {
                // onFailure and onSuccess cast the generic Response to HomeResponse and forward to
                // the typed handlers.
                onHomeFailure((Responses.HomeResponse) response, e);
            }

            @Override
            public void onSuccess(Response response) {
                onHomeLoaded((Responses.HomeResponse) response);
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with no parent, so root layout params from the XML are not applied against a
        // container.
        return inflater.inflate(R.layout.fragment_home, null, false);
    }

    /**
     * onRetry runs on every start, so the cafe and home data are requested again each time the
     * view starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        onRetry();
    }

    /**
     * The two containers are found here. applyLayout uses them, so it must not run before this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fullBannersLayout = (ViewGroup) view.findViewById(R.id.full_banners_layout);
        mainAndBannersLayout = (ViewGroup) view.findViewById(R.id.main_and_banners_layout);
    }

    /**
     * Home is requested only after the cafe response succeeds. A cafe failure goes straight to
     * handleError without requesting home.
     */
    @Override
    public void onRetry() {
        CacheRequests.loadCafeResponse(getContext(), new RequestListener() {
            public void onCafeLoaded(Responses.CafeResponse response) {
                loadHome();
            }

            public void onCafeError(final Responses.CafeResponse response, VolleyError error) {
                handleError(response);
            }

            @Override
            public void onFailure(Response response, VolleyError e) {
                onCafeError((Responses.CafeResponse) response, e);
            }

            @Override
            public void onSuccess(Response response) {
                onCafeLoaded((Responses.CafeResponse) response);
            }
        });
    }
}
