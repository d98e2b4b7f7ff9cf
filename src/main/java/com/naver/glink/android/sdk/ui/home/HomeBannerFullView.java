/*
 * Renders one banner as a full-size pager page. createView inflates the layout, keeps the image,
 * movie icon and gradient, and sets the icon's margins once. bindBanner loads the image with
 * centre cropping and shows the icon and gradient only for movie banners. It also makes a touch
 * post a BannerHolder on the event bus. bindBanner relies on the fields createView sets, so
 * createView must run first.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.util.ImageUrls;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.widget.SmallTouchView;

public class HomeBannerFullView extends AbsHomeBanner {
    private View rootView;
    private ImageView bannerImage;
    private View movieIcon;
    private ImageView movieGradient;

    public HomeBannerFullView(Context context) {
        super(context);
    }

    public HomeBannerFullView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeBannerFullView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        // Passing this as root with attachToRoot false gives the view layout params for this
        // parent but leaves attaching to addBannerView.
        rootView = inflater.inflate(R.layout.fragment_main_banner, this, false);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_view);
        movieIcon = rootView.findViewById(R.id.movie_icon);
        // Right and bottom margins are set here at creation, so rebinding does not reapply them.
        DimenUtils.setMargins(movieIcon, 0, 0, DimenUtils.toPixels(16.0F, 18.0F), DimenUtils.toPixels(16.0F, 44.0F));
        movieGradient = (ImageView) rootView.findViewById(R.id.movie_gradient);
        return rootView;
    }

    @Override
    protected void bindBanner(final Responses.HomeResponse.HomeBanner banner, Context context) {
        // Unlike the main and small banner views, the URL is passed through ImageUrls.resolve
        // before Glide loads it.
        Glide.with(context)
                .load(ImageUrls.resolve(banner.imageUrl))
                .centerCrop()
                .into(bannerImage);
        // The icon and gradient use the same movie test, so they are always shown or hidden
        // together.
        movieIcon.setVisibility(banner.isMovie() ? View.VISIBLE : View.GONE);
        movieGradient.setVisibility(banner.isMovie() ? View.VISIBLE : View.GONE);
        // The resize runs on every bind, not only when the view is created.
        SdkUtils2.display().resize(movieIcon, 42, 42);

        // Each bind replaces the listener, so a touch posts the banner most recently bound.
        setSmallClickListener(new SmallTouchView.OnSmallClickListener() {
            @Override
            public void onSmallClick() {
                EventBus.post(new BannerHolder(banner));
            }
        });
    }
}
