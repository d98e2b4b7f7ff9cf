/*
 * Profile header view that shows the cached cafe icon, cover image, name, description and link,
 * plus a themed login button. Everything is bound once during construction from
 * CacheRequests.getCafeResponse(). If nothing is cached, only the layout and login button are set
 * up. A successful login notifies the CafeInfoListener. Detaching sets a flag and clears the
 * listener, so late Glide loads draw nothing and later logins reach no one.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.util.BrowserLauncher;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.DimenUtils;

public class CafeInfoView extends RelativeLayout {
    /**
     * Set in onDetachedFromWindow. The icon target reads it when an image finishes loading after
     * detach.
     */
    private boolean detached;
    private CafeInfoListener listener;

    public CafeInfoView(Context context) {
        super(context);
        setUp(context);
    }

    public CafeInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public CafeInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    private void setUp(final Context context) {
        detached = false;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view. The returned group is this view itself, so every lookup
        // searches this view's children.
        ViewGroup group = (ViewGroup) layoutInflater.inflate(R.layout.item_profile_cafe_info, this);
        Button loginButton = (Button) group.findViewById(R.id.btn_login);
        SdkUtils2.theme().applyTo(loginButton);
        loginButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // The listener is read when login completes, not when clicked. A listener set
                // later, or cleared on detach, is therefore respected.
                LoginHelper.currentLoginType().builder(context, new Glink.OnLoggedInListener() {
                    @Override
                    public void onLoggedIn(boolean success) {
                        if (success && listener != null) {
                            listener.onLoggedIn();
                        }
                    }
                }).execute();
            }
        });
        bindCafeInfo(context, group);
    }

    private void bindCafeInfo(final Context context, View view) {
        final Responses.CafeResponse cafeResponse = CacheRequests.getCafeResponse();
        // setUp resets detached just before this call, so only a missing cache response skips
        // binding.
        if (cafeResponse != null && !detached) {
            ImageView cafeBackgroundImage = (ImageView) view.findViewById(R.id.cafe_background_img);
            View cafeIconThumbnailImage = view.findViewById(R.id.thumbnail_image);
            ImageView cafeIconImage = (ImageView) view.findViewById(R.id.cafe_icon_img);
            ImageView cafeIconImageStroke = (ImageView) view.findViewById(R.id.cafe_icon_img_stroke);
            TextView cafeName = (TextView) view.findViewById(R.id.cafe_name);
            TextView cafeInfo = (TextView) view.findViewById(R.id.cafe_info);
            TextView joinCafeText = (TextView) view.findViewById(R.id.join_cafe);
            TextView profileCafeInformationText = (TextView) view.findViewById(R.id.profile_cafe_information);
            View menuLink = view.findViewById(R.id.menu_link_layout);
            TextView menuLinkText = (TextView) view.findViewById(R.id.menu_link_text);
            // The icon is sized 62 against the 64 thumbnail and stroke. That leaves 1 scaled unit
            // of frame on each side.
            SdkUtils2.scaler().resize(cafeIconThumbnailImage, 64, 64);
            SdkUtils2.scaler().resize(cafeIconImage, 62, 62);
            SdkUtils2.scaler().resize(cafeIconImageStroke, 64, 64);
            // Loaded icons get rounded corners with radius scale(19). Loads that finish after
            // detach are dropped.
            BitmapImageViewTarget cafeIconTarget = new BitmapImageViewTarget(cafeIconImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    if (!detached) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCornerRadius(SdkUtils2.scaler().scale(19));
                        setDrawable(circularBitmapDrawable);
                    }
                }
            };
            // An empty or null icon URL loads the bundled placeholder drawable through the same
            // rounded target.
            if (TextUtils.isEmpty(cafeResponse.iconImageUrl)) {
                Glide.with(context).load(R.drawable.gl_img_cafeprofile_none).asBitmap().fitCenter().into(cafeIconTarget);
            } else {
                Glide.with(context).load(cafeResponse.iconImageUrl).asBitmap().fitCenter().into(cafeIconTarget);
            }

            String fullCoverImageUrl = cafeResponse.fullCoverImageUrl;
            // With no cover URL, any previous bitmap is cleared and the green1 color is shown
            // instead.
            if (TextUtils.isEmpty(fullCoverImageUrl)) {
                cafeBackgroundImage.setImageBitmap(null);
                cafeBackgroundImage.setBackgroundColor(ContextCompat.getColor(context, R.color.green1));
            } else {
                Glide.with(context).load(fullCoverImageUrl).asBitmap().into(cafeBackgroundImage);
            }
            cafeName.setText(cafeResponse.cafeName);
            cafeInfo.setText(cafeResponse.desc);
            // Scrolling, fading edge and scroller are turned off so the description cannot scroll
            // inside the header.
            cafeInfo.setVerticalScrollBarEnabled(false);
            cafeInfo.setHorizontallyScrolling(false);
            cafeInfo.setVerticalFadingEdgeEnabled(false);
            cafeInfo.setScroller(null);

            // A description longer than two lines is collapsed to one line and given the size
            // returned by dpToPx(5).
            if (cafeInfo.getLineCount() > 2) {
                cafeInfo.setSingleLine();
                cafeInfo.setTextSize(DimenUtils.dpToPx(5));
            }

            // Plug mode picks the plug strings; otherwise the cafe strings are used.
            joinCafeText.setText(SdkUtils2.isPlugMode() ? context.getString(R.string.join_plug) :
                    context.getString(R.string.join_cafe));
            profileCafeInformationText.setText(SdkUtils2.isPlugMode() ? context.getString(R.string.profile_plug_information) :
                    context.getString(R.string.profile_cafe_information));
            menuLink.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    // Clicks do nothing while cafeUrl is empty. The language code comes from the
                    // channel that matches the configured channel code, or is null when none
                    // matches.
                    if (!TextUtils.isEmpty(cafeResponse.cafeUrl)) {
                        Responses.Channel channel = cafeResponse.getChannelByChannelCode(SdkUtils2.getConfig().getChannelCode());
                        BrowserLauncher.open(CafeInfoView.this.getContext(), cafeResponse.cafeUrl, channel == null ? null : channel.langCode);
                    }
                }
            });
            menuLinkText.setText(cafeResponse.cafeUrl);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the listener and setting detached stops pending login and image callbacks from
        // touching a view that has left the window.
        super.onDetachedFromWindow();
        listener = null;
        detached = true;
    }

    public void setOnCafeInfoListener(CafeInfoListener listener) {
        this.listener = listener;
    }

    public interface CafeInfoListener {
        void onLoggedIn();
    }

}
