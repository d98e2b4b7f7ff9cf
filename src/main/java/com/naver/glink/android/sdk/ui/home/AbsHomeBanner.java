/*
 * Defines the base for clickable home banner views. A subclass builds its child once through
 * addBannerView, which attaches whatever createView returns. setBanner then fills that child
 * through bindBanner. Callers must call addBannerView before setBanner, because subclasses bind
 * into fields that createView assigns. BannerHolder carries the banner as the event object that
 * subclasses post when touched.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.widget.SmallTouchView;

public abstract class AbsHomeBanner extends SmallTouchView {
    public AbsHomeBanner(Context context) {
        super(context);
    }

    public AbsHomeBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsHomeBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addBannerView(LayoutInflater inflater, Context context) {
        View view = createView(inflater, context);
        addView(view);
    }

    abstract protected View createView(LayoutInflater inflater, Context context);

    public void setBanner(Responses.HomeResponse.HomeBanner banner, Context context) {
        bindBanner(banner, context);
    }

    abstract protected void bindBanner(Responses.HomeResponse.HomeBanner banner, Context context);

    /**
     * Event payload posted on the event bus by banner click listeners. Only the banner reference
     * is held, so receivers read the same object that was bound.
     */
    public static class BannerHolder {
        public final Responses.HomeResponse.HomeBanner banner;

        BannerHolder(Responses.HomeResponse.HomeBanner banner) {
            this.banner = banner;
        }
    }
}
