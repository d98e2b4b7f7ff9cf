package com.naver.glink.android.sdk.ui.main;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.configure.DisplayConfig;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.DimenUtils;

class TopBarViewHolder {

    final TextView versionText;
    final TextView channelNameText;
    final View blackOverlayView;

    private final View topLayout;
    private final View closeButton;
    private final View collapseButton;
    private final TextView channelText;
    private final ImageView copyrightImage;
    private final View glinkLogo;

    TopBarViewHolder(View rootView) {
        // Every lookup goes through the root view passed in, so that view must already contain the
        // inflated main layout.
        closeButton = rootView.findViewById(R.id.close);
        collapseButton = rootView.findViewById(R.id.collapse);
        topLayout = rootView.findViewById(R.id.top_layout);
        versionText = rootView.findViewById(R.id.version);
        channelText = rootView.findViewById(R.id.channel_text);
        channelNameText = rootView.findViewById(R.id.channel_name);
        copyrightImage = rootView.findViewById(R.id.copyright);
        glinkLogo = rootView.findViewById(R.id.glink);
        blackOverlayView = rootView.findViewById(R.id.black_overlay_for_video_viewer);
    }

    private String buildVersionText(Context context) {
        // Formats the configured version into a string resource. Non-release builds append " - "
        // and the phase enum constant's name.
        String versionText = context.getString(R.string.version,
                SdkUtils2.getConfiguration().version);
        if (!SdkUtils2.isRelease()) {
            versionText += " - " + SdkUtils2.getConfiguration().phase.name();
        }
        return versionText;
    }

    private void setupCopyright(final Context context, DisplayConfig config) {
        if (SdkUtils2.isCopyrightEnabled()) {
            copyrightImage.setVisibility(View.VISIBLE);
            // Scaled from a 102 by 14 base size through the DisplayConfig, the same way the
            // buttons are scaled from 23 by 23.
            config.resize(copyrightImage, 102, 14);

            copyrightImage.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    // Tapping the image flashes the version text, the same as tapping the channel
                    // name.
                    MainFragmentHelper.showTopBar();
                }
            });

            channelNameText.setVisibility(View.GONE);

            // Glide loads the image asynchronously into the view, which is already visible at this
            // point.
            Glide.with(context)
                    .load("http://static.example/img/gl_img_copyright.png")
                    .into(copyrightImage);
        }
    }

    void bind(final Context context, DisplayConfig config) {
        // The logo's size is taken straight from config fields rather than scaled from a base
        // size.
        DimenUtils.setSize(glinkLogo, config.glinkWidth, config.glinkHeight);

        config.resize(closeButton, 23, 23);
        closeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // Close ends the SDK, while the collapse button below only hides the panel through
                // MainFragmentHelper.
                SdkUtils2.close(context);
            }
        });

        config.resize(collapseButton, 23, 23);
        collapseButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                MainFragmentHelper.closeMainFragment();
            }
        });

        // Landscape adds horizontal padding: the left is 22 converted with dpToPx and the right is
        // 22 passed through config.scale.
        if (config.landscape) {
            DimenUtils.setPadding(topLayout, DimenUtils.dpToPx(22.0F)
                    , 0
                    , config.scale(22)
                    , 0);
        }

        versionText.setText(buildVersionText(context));

        // With channels, both labels show and tapping the name flashes the version text. Without
        // channels they become INVISIBLE rather than GONE, so they keep their space in the layout.
        if (SdkUtils2.getConfiguration().hasChannels()) {
            channelText.setVisibility(View.VISIBLE);
            channelNameText.setVisibility(View.VISIBLE);

            channelNameText.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    MainFragmentHelper.showTopBar();
                }
            });
        } else {
            channelText.setVisibility(View.INVISIBLE);
            channelNameText.setVisibility(View.INVISIBLE);
        }

        setupCopyright(context, config);
    }
}
