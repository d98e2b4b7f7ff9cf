/*
 * Renders the large main banner used above or inside the banner list. createView inflates the
 * layout, sets its height to the display's h value and keeps the icon, gradient and image views.
 * bindBanner shows the movie icon and gradient only for movie banners and sets the icon's margins
 * and size. It loads the raw image URL with centre cropping and makes a touch post a BannerHolder.
 * createView must run before bindBanner.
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
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.widget.SmallTouchView;

public class HomeBannerMainView extends AbsHomeBanner {
    private View rootView;
    private ImageView bannerImage;
    private View movieIcon;
    private View movieGradient;

    public HomeBannerMainView(Context context) {
        super(context);
    }

    public HomeBannerMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeBannerMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        rootView = inflater.inflate(R.layout.item_home_main_banner, this, false);
        // getLayoutParams is non-null here because inflating against this root produces params.
        // The height is then forced to the display's h, overriding the layout's own height.
        rootView.getLayoutParams().height = SdkUtils2.display().h;
        movieIcon = rootView.findViewById(R.id.movie_icon);
        movieGradient = rootView.findViewById(R.id.movie_gradient);
        bannerImage = (ImageView) rootView.findViewById(R.id.main_banner_image);
        return rootView;
    }

    @Override
    protected void bindBanner(final Responses.HomeResponse.HomeBanner banner, Context context) {
        movieIcon.setVisibility(banner.isMovie() ? View.VISIBLE : View.GONE);
        // Margins are reapplied on every bind, unlike the full banner, which sets them once in
        // createView.
        DimenUtils.setMargins(movieIcon, 0, 0, DimenUtils.toPixels(6.0F, 18.0F), DimenUtils.toPixels(6.0F, 18.0F));
        movieGradient.setVisibility(banner.isMovie() ? View.VISIBLE : View.GONE);
        SdkUtils2.display().resize(movieIcon, 42, 42);
        // banner.imageUrl is loaded as given, without ImageUrls.resolve.
        Glide.with(context)
                .load(banner.imageUrl)
                .centerCrop()
                .into(bannerImage);
        // Replaced on each bind, so a recycled list row posts its current banner.
        setSmallClickListener(new SmallTouchView.OnSmallClickListener() {
            @Override
            public void onSmallClick() {
                EventBus.post(new BannerHolder(banner));
            }
        });
    }
}
