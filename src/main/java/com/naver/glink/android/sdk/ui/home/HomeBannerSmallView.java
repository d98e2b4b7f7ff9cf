/*
 * Renders a short banner row for the banner list. createView inflates the row and sizes its height
 * from the display's h. bindBanner loads the raw image URL scaled to fit inside the view. It also
 * makes a touch post a BannerHolder with the bound banner. createView must run before bindBanner,
 * which uses the image field it sets.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.widget.SmallTouchView;

public class HomeBannerSmallView extends AbsHomeBanner {
    private View rootView;
    private ImageView bannerImage;

    public HomeBannerSmallView(Context context) {
        super(context);
    }

    public HomeBannerSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeBannerSmallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View createView(LayoutInflater inflater, Context context) {
        rootView = inflater.inflate(R.layout.item_home_banner, this, false);
        // Integer arithmetic multiplies before dividing, which keeps precision. For example, h =
        // 616 gives 616 * 82 = 50512, and 50512 / 308 = 164 pixels.
        rootView.getLayoutParams().height = SdkUtils2.display().h * 82 / 308;
        bannerImage = (ImageView) rootView.findViewById(R.id.image);
        return rootView;
    }

    @Override
    protected void bindBanner(final Responses.HomeResponse.HomeBanner banner, Context context) {
        // fitCenter keeps the whole image inside the view with its aspect ratio, where the other
        // banner views crop to fill.
        Glide.with(context)
                .load(banner.imageUrl)
                .fitCenter()
                .into(bannerImage);

        // Each bind replaces the listener, so a recycled row posts the banner it currently shows.
        setSmallClickListener(new SmallTouchView.OnSmallClickListener() {
            @Override
            public void onSmallClick() {
                EventBus.post(new BannerHolder(banner));
            }
        });
    }
}
