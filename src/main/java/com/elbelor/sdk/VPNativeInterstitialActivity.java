/*
 * Shows an image ad full screen, with a button bar, as an interstitial. onCreate checks the
 * signing certificate and reads the Ad parcel. It then decodes the ad image on a background task,
 * and only after the bitmap arrives does initLayout build the views, so imageBitmap is always set
 * before the layout reads it. If no image decodes, the activity finishes with RESULT_CANCELED and
 * a false result extra. Tapping the image tracks a click and opens a video or URLs, the buttons
 * close or block the content, and finish reports the closed placement to the SDK listener.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.Asset;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.ad.NativeInterstitial;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.UrlUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Native Interstitial ads activity.
 */
public final class VPNativeInterstitialActivity extends Activity {

    /**
     * Serialization key for passing {@link Ad} instance to the activity.
     */
    public static final String PARAM_AD = "param_ad";

    /**
     * Result extra key; set to false when the ad image could not be loaded.
     */
    public static final String RETURN_PARAM_RESULT = "return_param_result";

    /**
     * Both are set by readParams; nativeInterstitial is taken from ad and is only assigned when
     * the parcel holds a non-null ad.
     */
    private NativeInterstitial nativeInterstitial;
    private Ad ad;
    /**
     * Set on the main thread in onPostExecute, read by initLayout, and recycled and cleared in
     * onDestroy.
     */
    private Bitmap imageBitmap;

    // Kills the process when the first signing certificate does not match the expected hash.
    private void verifySignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Reads the first signing certificate of this app's own package, fetched with
            // GET_SIGNATURES, and compares its hash code with a fixed value.
            if (1961694519 != info.signatures[0].hashCode()) {
                Process.killProcess(Process.myPid());
                int x = 0 / 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The type argument makes sneakyThrow look like it returns a RuntimeException, so the
            // checked NameNotFoundException escapes without a throws clause on this method or on
            // onCreate.
            throw VPNativeInterstitialActivity.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Scales the image to the screen width while keeping its aspect ratio. Multiplying before
     * dividing keeps integer precision: with a 1080-wide screen and a 540x900 image, 1080 * 900 /
     * 540 = 1800. A width of zero would throw ArithmeticException.
     */
    private int calculateImageFinalHeight(final int width, final int height) {
        return ScreenInfo.getScreenSize(this).x * height / width;
    }

    /**
     * The image is always stretched or shrunk to the full screen width, to match
     * calculateImageFinalHeight.
     */
    private int calculateImageFinalWidth() {
        return ScreenInfo.getScreenSize(this).x;
    }

    /**
     * Finds the power-of-two decode step for BitmapFactory. It doubles while both half-dimensions,
     * divided by the step, still exceed the screen, so the decoded image stays larger than the
     * screen. Example: an 8000x6000 image on a 1080x1920 screen has halves 4000 and 3000. Step 1
     * passes (3000 > 1920 and 4000 > 1080), so the step becomes 2; at step 2, 1500 > 1920 fails,
     * so 2 is returned and a 4000x3000 bitmap is decoded.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
            Point screenSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        int reqHeight = screenSize.y;
        int reqWidth = screenSize.x;

        // Images that already fit inside the screen in both dimensions are decoded at full size
        // with a step of 1.
        if ((height > reqHeight)
                || (width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (((halfHeight / inSampleSize) > reqHeight)
                    && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The wrapper holds the scaled image plus the button bar, capped at the screen height. For
     * example, 1800 + 120 on a 1920-pixel screen gives 1920, and the rest of the image scrolls
     * inside the ScrollView.
     */
    private int calculateWrapperHeight(final int width, final int height, final int buttonBarHeight) {
        Point screenSize = ScreenInfo.getScreenSize(this);
        return Math.min(calculateImageFinalHeight(width, height) + buttonBarHeight,
                        screenSize.y);
    }

    private void clickContent() {
        // The click is tracked first, on both the video path and the URL path.
        trackCampaign(nativeInterstitial.getClickAsk());

        if (nativeInterstitial.isOpenVideoOnClick()) {
            VideoInterstitialInfo videoInfo = new VideoInterstitialInfo();
            // A weak reference lets this activity be collected even if the video info outlives it.
            videoInfo.contextFromRef = new WeakReference<>(this);
            videoInfo.placement = ad.getPlacement();
            videoInfo.closeOnComplete = nativeInterstitial.isCloseOnVideoComplete();
            videoInfo.closeOnAbort = nativeInterstitial.isCloseOnVideoAbort();
            videoInfo.closeOnCancel = nativeInterstitial.isCloseOnVideoCancel();
            videoInfo.videoUrl = nativeInterstitial.getDestinationUrl1();
            videoInfo.videoWatchAsk = nativeInterstitial.getCviewAsk();
            videoInfo.landingUrl = nativeInterstitial.getLandingUrl();
            // The video is rotation-locked exactly when the ad is not rotatable.
            videoInfo.rotationLocked = !nativeInterstitial.getRotatable();
            videoInfo.rotatedAngle = nativeInterstitial.getRotatedAngle();
            videoInfo.blockBackKey = nativeInterstitial.isBlockBackKey();
            videoInfo.skipAfter = nativeInterstitial.getSkipAfter();
            videoInfo.startMuted = nativeInterstitial.isStartMuted();
            videoInfo.rewardName = nativeInterstitial.getRewardName();
            videoInfo.rewardAmount = nativeInterstitial.getRewardAmount();
            // On the video path, destination URL 1 is the video source, and the content sequence
            // is passed along for validation.
            VPVideoActivity.validateAndInvoke(this, videoInfo, nativeInterstitial.getContentSeq());
        } else {
            // Without video, both destination URLs are handed to UrlUtils.
            UrlUtils.openUrls(this, nativeInterstitial.getDestinationUrl1(), nativeInterstitial.getDestinationUrl2());
        }

    }

    private void close() {
        finish();
    }

    private void dontShow() {
        // Stores a block flag for this content, keyed by the CONTENT target name and the content
        // sequence, with the expiry from getBlockUntilDate. finish then also notifies the
        // listener.
        PreferenceHelper.saveBlockSetting(MraidView.MraidViewListener.Target.CONTENT.toString(),
                                          nativeInterstitial.getContentSeq(),
                                          true, getBlockUntilDate());
        finish();
    }

    private String getBlockUntilDate() {
        // FOREVER uses the forever timestamp. DAY, and any other duration, use a timestamp offset
        // by 1 from now.
        if (nativeInterstitial.getDontShowDuration() == NativeInterstitial.DontShowDuration.DAY) {
            return DateTimeUtils.getUTCTimestampWithOffsetFromNow(1);
        } else if (nativeInterstitial.getDontShowDuration() == NativeInterstitial.DontShowDuration.FOREVER) {
            return DateTimeUtils.foreverUTCTimestamp();
        } else {
            return DateTimeUtils.getUTCTimestampWithOffsetFromNow(1);
        }
    }

    private void initLayout() {
        // Builds the view tree: a full-screen background, then a vertically centered wrapper of
        // calculated height. The wrapper holds a button bar pinned to its bottom and a ScrollView
        // above it that holds the image. It must run after imageBitmap is set.
        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(layoutParams);

        // Translucent black is the fallback when the ad's color string is missing or does not
        // parse, since parseColor throws on bad input.
        int bgColor = 0xdd000000;
        try {
            bgColor = Color.parseColor(nativeInterstitial.getBgColor());
        } catch (Exception nfe) {
        }
        mainLayout.setBackgroundColor(bgColor);

        // The 40dp bar height in pixels is also used for the wrapper height and for the scroll
        // view's bottom margin.
        int buttonBarHeight = DipUtils.convertDipToPixel(40.0);
        int wrapperLayoutHeight = calculateWrapperHeight(imageBitmap.getWidth(), imageBitmap
            .getHeight(), buttonBarHeight);

        // wrapper
        RelativeLayout wrapperLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams wrapperLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, wrapperLayoutHeight);
        wrapperLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        wrapperLayout.setLayoutParams(wrapperLayoutParams);

        // buttons
        LinearLayout buttonBarLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams buttonLlayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, buttonBarHeight);
        buttonLlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonBarLayout.setLayoutParams(buttonLlayoutParams);

        // With weight 1 on each button, the bar splits evenly between don't-show and close, or
        // close fills the bar alone when don't-show is off.
        if (nativeInterstitial.isUseDontShowButton()) {
            Button dontShowForeverBtn = new Button(this);
            LinearLayout.LayoutParams dontShowBtnLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dontShowBtnLayoutParams.weight = 1;
            dontShowForeverBtn.setLayoutParams(dontShowBtnLayoutParams);

            StateListDrawable dontShowForeverBtnDrawble = new StateListDrawable();
            dontShowForeverBtnDrawble.addState(new int[] { android.R.attr.state_pressed },
                                               new ColorDrawable(0xff555555));
            dontShowForeverBtnDrawble.addState(new int[] {}, new ColorDrawable(0xff626262));
            // setBackground exists from API 16; older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                dontShowForeverBtn.setBackground(dontShowForeverBtnDrawble);
            } else {
                dontShowForeverBtn.setBackgroundDrawable(dontShowForeverBtnDrawble);
            }
            dontShowForeverBtn.setTextColor(0xffd8d8d8);
            dontShowForeverBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            dontShowForeverBtn.setText(nativeInterstitial.getDontShowButtonLabel());
            dontShowForeverBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dontShow();
                }
            });
            buttonBarLayout.addView(dontShowForeverBtn);
        }

        Button closeBtn = new Button(this);
        LinearLayout.LayoutParams closeBtnLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        closeBtnLayoutParams.weight = 1;
        closeBtn.setLayoutParams(closeBtnLayoutParams);

        StateListDrawable closeBtnDrawble = new StateListDrawable();
        closeBtnDrawble.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
                                                                                              0xff434343));
        closeBtnDrawble.addState(new int[] {}, new ColorDrawable(0xff525252));
        if (Build.VERSION.SDK_INT >= 16) {
            closeBtn.setBackground(closeBtnDrawble);
        } else {
            closeBtn.setBackgroundDrawable(closeBtnDrawble);
        }
        closeBtn.setTextColor(0xffd8d8d8);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeBtn.setText(nativeInterstitial.getCloseButtonLabel());
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });
        buttonBarLayout.addView(closeBtn);

        // image
        ScrollView wrapperScrollView = new ScrollView(this);
        RelativeLayout.LayoutParams wrapperScrollViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The margin keeps the scrolling image from running under the button bar.
        wrapperScrollViewLayoutParams.bottomMargin = buttonBarHeight;
        wrapperScrollView.setLayoutParams(wrapperScrollViewLayoutParams);
        wrapperScrollView.setFadingEdgeLength(0);
        wrapperScrollView.setScrollbarFadingEnabled(false);
        // The scroll view is configured so it shows no fading edge, its scrollbar stays visible,
        // and it has no overscroll glow.
        wrapperScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout wrapperScrollViewInnerLayout = new LinearLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height following the
        // image.
        FrameLayout.LayoutParams wrapperScrollViewInnerLayoutLayoutParams = new FrameLayout.LayoutParams(-1, -2);
        wrapperScrollViewInnerLayout.setLayoutParams(wrapperScrollViewInnerLayoutLayoutParams);

        ImageView wrapperLayoutImage = new ImageView(this);
        wrapperLayoutImage.setImageBitmap(imageBitmap);
        // FIT_XY with an explicit size makes the bitmap fill exactly the width and height computed
        // from the screen width.
        wrapperLayoutImage.setScaleType(ImageView.ScaleType.FIT_XY);
        wrapperLayoutImage.setAdjustViewBounds(true);
        wrapperLayoutImage.setLayoutParams(new FrameLayout.LayoutParams(calculateImageFinalWidth(),
                calculateImageFinalHeight(imageBitmap.getWidth(), imageBitmap.getHeight())));
        wrapperLayoutImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickContent();
            }
        });
        wrapperScrollViewInnerLayout.addView(wrapperLayoutImage);
        wrapperScrollView.addView(wrapperScrollViewInnerLayout);

        // The view impression is tracked once the layout is built, that is, once per successful
        // image load.
        trackCampaign(nativeInterstitial.getVimpAsk());

        wrapperLayout.addView(buttonBarLayout);
        wrapperLayout.addView(wrapperScrollView);

        mainLayout.addView(wrapperLayout);
        setContentView(mainLayout);
    }

    private void loadImage(final Runnable nextAction) {
        // Decodes the ad image off the main thread. No matching asset, or any exception, yields
        // null, which onPostExecute handles on the main thread.
        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    for (Asset asset : ad.getAssetList()) {
                        // Only the asset whose id equals the interstitial's image asset id is
                        // decoded; the first match wins.
                        if (nativeInterstitial.getImageAssetId().equals(asset.getId())) {
                            AssetHelper assetHelper = new AssetHelper(VPNativeInterstitialActivity.this);
                            File imageFile = assetHelper.getLocalPath(asset);

                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // The first pass reads only outWidth and outHeight, with no pixel
                            // allocation. The second pass decodes with the step computed from
                            // those values.
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);

                            opt.inSampleSize = calculateInSampleSize(opt, ScreenInfo.getScreenSize(VPNativeInterstitialActivity.this));
                            opt.inJustDecodeBounds = false;
                            return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // A failed load reports RETURN_PARAM_RESULT false with RESULT_CANCELED; finish
                // still sends the closed callback when a listener and ad exist.
                if (result == null) {
                    Intent data = new Intent();
                    data.putExtra(RETURN_PARAM_RESULT, false);
                    setResult(RESULT_CANCELED, data);
                    VPNativeInterstitialActivity.this.finish();
                } else {
                    imageBitmap = result;
                    // nextAction runs on the main thread after imageBitmap is assigned, so it may
                    // build views that use the bitmap.
                    if (nextAction != null) {
                        nextAction.run();
                    }

                }
            }
        };
        asyncTask.execute();
    }

    private void loadImageAndInitLayout() {
        loadImage(new Runnable() {

            @Override
            public void run() {
                initLayout();
            }
        });
    }

    private void readParams() {
        // The Ad parcel sits inside a Bundle extra named "bundle". Setting a class loader lets the
        // parcel's classes be unmarshalled; the second call replaces the first.
        Intent intent = getIntent();
        intent.setExtrasClassLoader(Ad.class.getClassLoader());
        intent.setExtrasClassLoader(NativeInterstitial.class.getClassLoader());
        Bundle bundle = intent.getBundleExtra("bundle");
        ad                  = bundle.getParcelable(PARAM_AD);
        if (ad != null) {
            nativeInterstitial = ad.getNativeInterstitial();
        }
    }

    private void trackCampaign(String ask) {
        // Forwards the ask string to the SDK core's campaign tracker.
        ElbeLor.getInstance().getCore().trackCampaign(ask);
    }

    @Override
    public void finish() {
        ElbeLor.ElbeLorListener vpl = ElbeLor.getInstance().getListener();
        if (vpl != null && ad != null) {
            ElbeLorCore.setInterstitialClosed(ad.getPlacement());
            vpl.onClosedInterstitial(ElbeLor.getInstance(), ad.getPlacement());
        }

        super.finish();
        // A zero transition removes the exit animation; onCreate does the same for entry.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The certificate check runs before any other setup, even before super.onCreate.
        verifySignature();
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, which initLayout calls
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        readParams();
        setRequestedOrientation(ScreenInfo.getScreenOrientation(this));
        loadImageAndInitLayout();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (imageBitmap != null) {
                // recycle releases the bitmap's pixel memory, and nulling the field drops the
                // reference; errors here are ignored.
                imageBitmap.recycle();
                imageBitmap = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop forward the lifecycle to the SDK singleton.
        ElbeLor.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ElbeLor.getInstance().onStop(this);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the given Throwable is thrown unchanged; the
        // declared return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
