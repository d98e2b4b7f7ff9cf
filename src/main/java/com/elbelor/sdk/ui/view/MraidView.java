package com.elbelor.sdk.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.elbelor.sdk.SafeRunnable;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.VPPurchase;
import com.elbelor.sdk.VPReward;
import com.elbelor.sdk.VPVideoActivity;
import com.elbelor.sdk.VPWebViewClient;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.VideoAdListener;
import com.elbelor.sdk.VideoInterstitialInfo;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.IntentUtils;
import com.elbelor.sdk.util.QueryParamMap;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidView extends WebView {

    protected static final String TAG = "MraidView";

    /**
     * Tasks queued by runAfterLoad while the page is not loaded; executePendingTasks runs them in
     * insertion order, then empties the list.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();
    protected String placement;
    /**
     * Reset by loadAdHtml and set in onPageFinished, but only when a listener is present at that
     * moment; until then queued tasks keep waiting.
     */
    private boolean loaded = false;
    /**
     * Set by requestVimpIfNotYet as soon as it is called, even while the page call itself is still
     * queued; loadAdHtml clears it.
     */
    private boolean vimpRequested = false;
    protected MraidViewListener listener;
    protected VideoAdListener videoAdListener;
    /**
     * A value of -100 means no tap is in progress. ACTION_DOWN stores the start point, and a long
     * drag or a cancel resets it to -100. A negative value at ACTION_UP makes the tap count as
     * cancelled.
     */
    private float touchStartX = -100;
    private float touchStartY = -100;
    private TextAdResizeListener textAdResizeListener;
    private HashMap<String, String> textAdStyle;
    /**
     * Copied into VideoInterstitialInfo.rotatedAngle whenever the page opens a video.
     */
    protected int videoRotatedAngle = 0;

    public MraidView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MraidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MraidView(Context context) {
        super(context);
    }

    @TargetApi(11)
    public MraidView(ElbeLorCore core, Context context, String placement, int videoRotatedAngle, MraidViewListener listener) {
        super(context);

        this.coreRef = new WeakReference<>(core);
        this.placement = placement;
        this.videoRotatedAngle = videoRotatedAngle;
        init();

        this.listener = listener;
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        // The getColor overload that takes a Theme exists from API 23; older releases use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= 23) {
            this.setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
        } else {
            this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        // Returning true consumes every long press, so the WebView's own long-press handling does
        // not run.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.setLongClickable(false);
    }

    /**
     * Held weakly so this view does not keep the core alive. getCore yields null after the core is
     * collected or when the view was built without one, and callers check for null.
     */
    private WeakReference<ElbeLorCore> coreRef;

    private ElbeLorCore getCore() {
        return coreRef == null ? null : coreRef.get();
    }

    public boolean getVimpRequested() {
        return vimpRequested;
    }

    /**
     * Runs the task at once, on the calling thread, when the page is loaded; otherwise defers it
     * to onPageFinished.
     */
    protected void runAfterLoad(Runnable runner) {
        if (loaded) {
            runner.run();
        } else {
            pendingTasks.add(runner);
        }
    }

    /**
     * onPageFinished sets loaded before calling this, so a task that itself calls runAfterLoad
     * runs its task directly instead of adding to the list mid-iteration.
     */
    private void executePendingTasks() {
        VPLog.d(TAG, "executePendingTasks");
        for (Runnable task : pendingTasks) {
            task.run();
        }
        pendingTasks.clear();
    }

    /**
     * Posted to the view's message queue, so the listener sees the change after treatCommand has
     * already reported completion to the page. untilDate is passed on as the raw string.
     */
    private void blockCampaign(final QueryParamMap query) {
        post(new Runnable() {
            public void run() {
                boolean blocked = query.getBoolean("blocked");
                String campaignId = query.get("campaignId");
                String untilDate = query.get("untilDate");

                VPLog.cp(TAG, "blockCampaign : " + blocked + "," + campaignId + "," + untilDate);

                if (listener != null) {
                    listener.onBlockChanged(MraidViewListener.Target.CAMPAIGN, campaignId, blocked, untilDate);
                }
            }
        });
    }

    /**
     * Same as blockCampaign, but keyed by contentId and reported with Target.CONTENT.
     */
    private void blockContent(final QueryParamMap query) {
        post(new Runnable() {
            public void run() {
                boolean blocked = query.getBoolean("blocked");
                String contentId = query.get("contentId");
                String untilDate = query.get("untilDate");

                VPLog.cp(TAG, "blockContent : " + blocked + "," + contentId + "," + untilDate);

                if (listener != null) {
                    listener.onBlockChanged(MraidViewListener.Target.CONTENT, contentId, blocked, untilDate);
                }
            }
        });
    }

    private void executeClose(final QueryParamMap query) {
        post(new Runnable() {
            public void run() {
                // The page's state becomes hidden before the listener is told to close.
                client.fireChangedEventState("hidden");
                if (listener != null) {
                    listener.onCloseStatus();
                }
            }
        });
    }

    /**
     * Splits params into comma-separated key=value pairs and URL-decodes each half. Example:
     * "a=1,b=x%20y" gives {a: "1", b: "x y"}; "c" or "c=" maps c to ""; in "d=1=2" only "1" is
     * kept. The action goes to the handler registered on the ElbeLor singleton, or nowhere if none
     * is set.
     */
    private void executeCustomAction(QueryParamMap query) {
        String action = query.get("action");
        HashMap<String, String> params = new HashMap<>();
        if (query.containsKey("params") && query.get("params") != null && query.get("params").length() > 0) {
            String[] paramsArray = query.get("params").split(",");
            for (String param : paramsArray) {
                try {
                    String[] s = param.split("=");
                    params.put(URLDecoder.decode(s.length > 0 ? s[0] : "", "UTF-8"), s.length > 1 ? URLDecoder.decode(s[1], "UTF-8") : "");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        }
        ElbeLor.CustomActionHandler customActionHandler = ElbeLor.getInstance().getCustomActionHandler();
        if (customActionHandler != null) customActionHandler.customAction(action, params);
    }

    /**
     * The purchase reaches the listener only when both the SDK-wide listener and this view's
     * listener are set, as Intent extras "purchase" and "location". The ask is tracked in every
     * case.
     */
    private void executeInAppPurchase(final QueryParamMap query) {
        String name = query.get("name");
        int quantity = query.getInt("quantity");
        String productId = query.get("productId");
        String campaignId = query.get("campaignId");
        String contentId = query.get("contentId");
        if (ElbeLor.getInstance().getListener() != null) {
            VPPurchase vpPurchase = new VPPurchase(name, productId, quantity, campaignId, contentId);
            if (listener != null) {
                Intent intent = new Intent();
                intent.putExtra("purchase", vpPurchase);
                intent.putExtra("location", placement);
                listener.onEventResult(AdManager.RESULT_CODE_PURCHASE, intent);
            }
        }
        executeTrackAsk(query);
    }

    /**
     * The style map, or an empty map giving "{}", is serialized now, so a later setTextAdStyle
     * does not affect a pending call. The JS guard skips the call if the bridge function is
     * absent.
     */
    private void executeNotifyTextAdOpened(final QueryParamMap query) {
        HashMap<String, String> style = textAdStyle;
        if (style == null) {
            style = new HashMap<>();
        }
        final String styleJSON = new JSONObject(style).toString();
        runAfterLoad(new SafeRunnable() {
            @Override
            protected void runInternal() {
                client.callJavascript("mraidbridge && mraidbridge.styleAndDisplayTextAd && mraidbridge.styleAndDisplayTextAd(" + styleJSON + ");");
            }
        });
    }

    /**
     * SdkUtils.executeOpen performs the open and returns the landing URL, which is forwarded with
     * the placement under RESULT_CODE_OPEN.
     */
    private void executeOpen(QueryParamMap query) {
        String landingUrl = SdkUtils.executeOpen(getContext(), query);
        if (listener != null) {
            Intent intent = new Intent();
            intent.putExtra("location", placement);
            intent.putExtra("url", landingUrl);
            listener.onEventResult(AdManager.RESULT_CODE_OPEN, intent);
        }
        executeTrackAsk(query);
    }

    /**
     * Tracks the ask first, then hands all playback options to VPVideoActivity.validateAndInvoke.
     */
    private void executeOpenVideo(QueryParamMap query) {
        // Track ask
        executeTrackAsk(query);

        String contentSeq = query.get("contentSeq");

        // Launch video player
        VideoInterstitialInfo information = new VideoInterstitialInfo();
        // Weak references keep the video screen from holding this view, its listener or its
        // context alive.
        information.videoAdListenerRef = new WeakReference<>(videoAdListener);
        information.mraidViewRef = new WeakReference<>(MraidView.this);
        information.contextFromRef = new WeakReference<>(getContext());
        information.placement = placement;
        information.contentSeq = contentSeq;
        // The defaults differ. closeOnComplete is true unless the page sends exactly "false",
        // while closeOnAbort and closeOnCancel are false unless it sends exactly "true". With none
        // sent, the result is true, false, false.
        information.closeOnComplete = !(StringUtils.isSame(query.get("closeOnComplete"), "false"));
        information.closeOnAbort = StringUtils.isSame(query.get("closeOnAbort"), "true");
        information.closeOnCancel = StringUtils.isSame(query.get("closeOnCancel"), "true");
        information.videoUrl = query.get("videoUrl");
        information.videoWatchAsk = query.get("videoWatchAsk");
        information.landingUrl = query.get("landingUrl");
        // The page sends rotatable and the info stores the opposite, so rotatable=true gives
        // rotationLocked=false.
        information.rotationLocked = !query.getBoolean("rotatable");
        information.rotatedAngle = videoRotatedAngle;
        information.blockBackKey = query.getBoolean("blockBackKey");
        information.skipAfter = query.getInt("skipAfter");
        information.startMuted = query.getBoolean("startMuted");
        information.rewardName = query.get("rewardName");
        information.rewardAmount = query.getInt("rewardAmount");
        VPVideoActivity.validateAndInvoke(getContext(), information, contentSeq);
    }

    /**
     * The page sends the size in dip, and the listener receives pixels from
     * DipUtils.convertDipToPixel. Nothing happens without a listener.
     */
    private void executeRequestToResizeTextAd(QueryParamMap query) {
        int width = query.getInt("width");
        int height = query.getInt("height");
        int widthPx = DipUtils.convertDipToPixel(width);
        int heightPx = DipUtils.convertDipToPixel(height);
        if (textAdResizeListener != null) {
            textAdResizeListener.resizeRequested(widthPx, heightPx);
        }
    }

    /**
     * Rewards come from indexed keys: count=2 reads name0/quantity0 and name1/quantity1, and each
     * reward shares one type and campaignId. Locale.US keeps the index digits ASCII. A count of 0
     * delivers an empty list. As with purchases, delivery needs both listeners, while the ask is
     * always tracked.
     */
    private void executeReward(final QueryParamMap query) {
        if (ElbeLor.getInstance().getListener() != null) {
            ArrayList<VPReward> rewards = new ArrayList<>();
            int count = query.getInt("count");
            String rewardType = query.get("type");
            String campaignId = query.get("campaignId");
            for (int i = 0; i < count; i++) {
                String rewardName = query.get(String.format(Locale.US, "name%d", i));
                int rewardQuantity = query.getInt(String.format(Locale.US, "quantity%d", i));
                rewards.add(new VPReward(VPReward.RewardType.from(rewardType), rewardName, rewardQuantity, campaignId));
            }

            if (listener != null) {
                Intent intent = new Intent();
                intent.putExtra("rewards", rewards);
                intent.putExtra("location", placement);
                listener.onEventResult(AdManager.RESULT_CODE_REWARD, intent);
            }
        }
        executeTrackAsk(query);
    }

    /**
     * Builds a script that creates a DOM mouse event of the given type at the point, truncated to
     * whole numbers. If the hit element is a frame with a contentDocument, the script subtracts
     * offsetLeft/offsetTop along its offsetParent chain to get coordinates inside the inner
     * document. It repeats this until it reaches a non-frame element, which receives the event.
     */
    private void executeTouchScript(String type, float x, float y) {
        final String js =
                String.format(Locale.US,
                        "(function() {\n" +
                        "var evt = document.createEvent('MouseEvents');\n" +
                        "var ename = '%s';\n" +
                        "var x = %d;\n" +
                        "var y = %d;\n" +
                        "evt.initMouseEvent(ename, true, true, window, 1, x, y, x, y, false, false, false, false, 0, null);\n" +
                        "var d = document;\n" +
                        "var e = d.elementFromPoint(x,y);\n" +
                        "while(e.contentDocument) {\n" +
                        "    var ep = e;\n" +
                        "    var offsets = '';\n" +
                        "    while(ep && ep != d) {\n" +
                        "        x -= parseInt(ep.offsetLeft);\n" +
                        "        y -= parseInt(ep.offsetTop);\n" +
                        "        offsets += ep.tagName + '-' + ep.offsetTop + ',';\n" +
                        "        ep = ep.offsetParent;\n" +
                        "    }\n" +
                        "    d = e.contentDocument;\n" +
                        "    e = d.elementFromPoint(x,y);\n" +
                        "}\n" +
                        "e.dispatchEvent(evt);\n" +
                        "})();", type, (int)x, (int)y);
        // Queued until the page is loaded, like every other call into the page.
        runAfterLoad(new Runnable() {
            public void run() {
                client.callJavascript(js);
            }
        });
    }

    /**
     * Posted rather than run inline; a missing or empty ask, or a collected core, skips tracking.
     */
    private void executeTrackAsk(final QueryParamMap query) {
        post(new Runnable() {
            public void run() {
                String ask = query.get("ask");
                ElbeLorCore core = getCore();
                if (ask != null && ask.length() > 0 && core != null) core.trackCampaign(ask);
            }
        });
    }

    /**
     * A missing or empty url skips the request.
     */
    private void executeTrackUrl(final QueryParamMap query) {
        post(new Runnable() {
            public void run() {
                String url = query.get("url");
                if (url != null && url.length() > 0) {
                    VPHttpClient.Get(url, null, null, null, true, 0);
                }
            }
        });
    }

    /**
     * A viewable impression is recorded the same way as any other ask.
     */
    private void executeViewableImpression(QueryParamMap query) {
        executeTrackAsk(query);
    }

    /**
     * Tells the page the named command was handled; handlers that post their work may not have run
     * yet.
     */
    private void fireNativeCallCompleteEvent(String nativeCommand) {
        this.client.callJavascript(String.format("window.mraidbridge.nativeCallComplete('%s')", nativeCommand));
    }

    /**
     * Enables JavaScript, which the page bridge needs, and lets media start without a user gesture
     * on API 17 and above. The software layer applies only from ICE_CREAM_SANDWICH up to, but not
     * including, KITKAT.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    protected void init() {
        VPLog.v(TAG, "MraidView init");
        WebSettings settings = MraidView.this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // client and chromeClient are field initializers, which run before the constructor body,
        // so both are set by the time init installs them.
        MraidView.this.setWebViewClient(client);
        MraidView.this.setWebChromeClient(chromeClient);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Clearing loaded makes every page call from now on wait for the new page, and clearing
     * vimpRequested lets a new impression be requested. mraidJsPath is the base URL against which
     * relative references in the HTML resolve.
     */
    public void loadAdHtml(String html, String mraidJsPath, final String askOnClick) {
        loaded = false;
        vimpRequested = false;
        VPLog.d(TAG, "html loading : " + html);
        loadDataWithBaseURL(mraidJsPath, html, "text/html", "UTF-8", null);

        if (StringUtils.isNotEmpty(askOnClick)) {
            // When askOnClick is set, every ACTION_UP also tracks it; returning false lets
            // onTouchEvent handle the touch as usual.
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP && StringUtils.isNotEmpty(askOnClick) && getCore() != null) {
                        getCore().trackCampaign(askOnClick);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Coordinates are converted with DipUtils.convertPixelToCurrentDip before both the drag
        // check and the synthesized page event.
        float x = DipUtils.convertPixelToCurrentDip(ev.getX());
        float y = DipUtils.convertPixelToCurrentDip(ev.getY());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = x;
                touchStartY = y;
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                if (touchStartX >= 0 && touchStartY >= 0) {
                    float deltaX = Math.abs(touchStartX - x);
                    float deltaY = Math.abs(touchStartY - y);
                    // Movement of 10 or more converted units ends the tap. dx 6 and dy 8 give
                    // 36+64=100, so the tap is cancelled; dx 6 and dy 7 give 85, so it stays a
                    // tap.
                    if (deltaX * deltaX + deltaY * deltaY >= 100) {
                        touchStartX = -100;
                        touchStartY = -100;
                    }
                }
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_UP:
                // A cancelled tap sends touchcancel into the page and consumes the event, so the
                // WebView never sees the release and no click happens.
                if (touchStartX < 0 || touchStartY < 0) {
                    executeTouchScript("touchcancel", x, y);
                    return true;
                }

                // The listener may claim the click, in which case the page gets touchcancel
                // instead of the click.
                if (listener != null && listener.shouldOverrideClickEvent(ev)) {
                    executeTouchScript("touchcancel", x, y);
                } else {
                    touchStartX = -100;
                    touchStartY = -100;
                    return super.onTouchEvent(ev);
                }

                touchStartX = -100;
                touchStartY = -100;
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                touchStartX = -100;
                touchStartY = -100;
                return super.onTouchEvent(ev);

            default:
                return super.onTouchEvent(ev);
        }
    }

    public void requestVimpIfNotYet() {
        vimpRequested = true;
        // The JS guard skips the call when the page does not define window._requestVimpIfNotYet.
        runAfterLoad(new Runnable() {
            public void run() {
                client.callJavascript("window._requestVimpIfNotYet && window._requestVimpIfNotYet()");
            }
        });
    }

    /**
     * Unknown commands are ignored, but nativeCallComplete is still sent and true is returned, so
     * the WebView never navigates to an mraid URL.
     */
    private boolean treatCommand(String command, QueryParamMap query) {
        switch(command) {
        case "open":
            executeOpen(query);
            break;

        case "inAppPurchase":
            executeInAppPurchase(query);
            break;

        case "reward":
            executeReward(query);
            break;

        case "close":
            executeClose(query);
            break;

        case "viewableImpression":
            executeViewableImpression(query);
            break;

        case "blockCampaign":
            blockCampaign(query);
            break;

        case "blockContent":
            blockContent(query);
            break;

        case "trackAsk":
            executeTrackAsk(query);
            break;

        case "trackUrl":
            executeTrackUrl(query);
            break;

        case "openVideo":
            executeOpenVideo(query);
            break;

        case "customAction":
            executeCustomAction(query);
            break;

        case "notifyTextAdOpened":
            executeNotifyTextAdOpened(query);
            break;

        case "requestToResizeTextAd":
            executeRequestToResizeTextAd(query);
            break;
        }

        fireNativeCallCompleteEvent(command);
        return true;
    }

    /**
     * Built during field initialization with this view and its context; its overrides route page
     * navigation into this view.
     */
    protected VPWebViewClient client = new VPWebViewClient(this, getContext()) {
        @Override
        public void onPageFinished(WebView view, String url) {
            VPLog.v(TAG, "MraidView.onPageFinished");

            super.onPageFinished(view, url);
            // The listener check gates loaded: with no listener, the page counts as not loaded and
            // queued tasks wait for a later page finish.
            if (MraidView.this.listener != null) {
                loaded = true;
                executePendingTasks();
                MraidView.this.listener.onShowStatus();
            }

            VPLog.v(TAG, "LOAD PAGE FINISHED : " + url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            VPLog.v(TAG, "LOAD RESOURCE : " + url);
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            VPLog.d(TAG, "shouldOverrideUrlLoading : " + url);

            URI uri;
            try {
                // A URL that java.net.URI rejects is reported, and returning false lets the
                // WebView load it.
                uri = new URI(url);
            } catch (URISyntaxException e) {
                VPLog.v(TAG, "URISyntaxException");

                VPExceptionHandler.report(e);
                return false;
            }

            boolean b;
            if ("mraid".equals(uri.getScheme())) {
                VPLog.v(TAG, "mraid " + uri.getRawQuery());

                String cmd = uri.getHost();
                QueryParamMap query = new QueryParamMap(uri.getRawQuery());
                VPLog.v(TAG, "MraidView.treatCommand : " + url);
                b = treatCommand(cmd, query);
            } else {
                b = openUrl(url);
            }

            return b;
        }

        // Returning false lets the WebView load the URL itself; true means the URL was handed to
        // another app.
        private boolean openUrl(String url) {
            if (url.startsWith("about:blank")) return false;

            if (url.startsWith("https://play.google.com/store/apps/details")) {
                url = "market://details" + url.substring("https://play.google.com/store/apps/details".length());
            }

            Intent landingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            landingIntent.addCategory("android.intent.category.DEFAULT");
            landingIntent.addCategory("android.intent.category.BROWSABLE");

            if (isVideoExtension(url)) {
                landingIntent.setDataAndType(Uri.parse(url), "video/*");
            }

            // If IntentUtils.isIntentSafe rejects the intent, the WebView loads the URL instead.
            if (!IntentUtils.isIntentSafe(MraidView.this.getContext(), landingIntent)) {
                return false;
            } else {
                List<ResolveInfo> activities = MraidView.this.getContext().getPackageManager().queryIntentActivities(landingIntent, 0);

                // Picks the last activity flagged isDefault; failing that, the first whose package
                // name contains com.android; failing that, the last in the list. An empty list
                // gives index -1, the get below throws and is caught, and the intent is sent
                // without an explicit component.
                int preferredActivityIndex = -1;
                for (int i = 0, end = activities.size(); i != end; ++i) {
                    ResolveInfo ri = activities.get(i);
                    String packageName = ri.activityInfo.packageName;

                    if (ri.isDefault || (preferredActivityIndex == -1 && packageName.contains("com.android"))) {
                        preferredActivityIndex = i;
                    }
                }

                if (preferredActivityIndex == -1) {
                    preferredActivityIndex = activities.size() - 1;
                }

                try {
                    ResolveInfo ri = activities.get(preferredActivityIndex);
                    String packageName = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;
                    landingIntent.setComponent(new ComponentName(packageName, className));
                } catch (Throwable t) {
                    t.printStackTrace();
                    VPExceptionHandler.report(t);
                }

                try {
                    // Sent through a PendingIntent; a failure is reported, yet true is still
                    // returned so the WebView stays on the ad.
                    PendingIntent.getActivity(MraidView.this.getContext(), 0, landingIntent, 0).send();
                } catch (Throwable t) {
                    t.printStackTrace();
                    VPExceptionHandler.report(t);
                }

                return true;
            }
        }

        // Case-sensitive suffix test on the whole URL, so a.MP4 or a.mp4?x=1 does not match.
        private boolean isVideoExtension(String landingUrl) {
            return landingUrl.endsWith(".mov") ||
                    landingUrl.endsWith(".avi") ||
                    landingUrl.endsWith(".mpg") ||
                    landingUrl.endsWith(".mpeg") ||
                    landingUrl.endsWith(".wmv") ||
                    landingUrl.endsWith(".wma") ||
                    landingUrl.endsWith(".mp4") ||
                    landingUrl.endsWith(".3gp");
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
    };

    /**
     * Once loaded, sends {state, position, duration}, plus extra when it is non-empty, to
     * window.mraidbridge.fireVideoEvent. For example, ("playing", 5, 30, null) gives
     * {"state":"playing","position":5,"duration":30}. A JSONException is reported and the event is
     * dropped.
     */
    public void fireVideoEvent(final String state, final int position, final int duration, final String extra) {
        runAfterLoad(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                try {
                    object.put("state", state);
                    object.put("position", position);
                    object.put("duration", duration);
                    if (StringUtils.isNotEmpty(extra)) {
                        object.put("extra", extra);
                    }
                } catch (JSONException e) {
                    VPExceptionHandler.report(e);
                    return;
                }

                client.callJavascript(String.format("window.mraidbridge && window.mraidbridge.fireVideoEvent(%s)", object.toString()));
            }
        });
    }

    /**
     * Only logs the command; the annotation lets page script call it when this object is exposed
     * to JavaScript.
     */
    @JavascriptInterface
    public void checkReady(String cmd) {
        VPLog.v(TAG, "checkReady:" + cmd);
    }

    public void setOnVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    public void setOnTextAdResizeListener(TextAdResizeListener textAdResizeListener) {
        this.textAdResizeListener = textAdResizeListener;
    }

    public void setOnViewListener(MraidViewListener listener) {
        this.listener = listener;
    }

    public void setTextAdStyle(HashMap<String, String> textAdStyle) {
        this.textAdStyle = textAdStyle;
    }

    /**
     * toString returns the lowercase value that changeActivityType passes to the page.
     */
    public enum ActivityType {
        Inactive("inactive"),
        Paused("paused"),
        Active("active");

        private String value;
        ActivityType(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }
    }

    /**
     * For example, Paused runs window.changeActivityType('paused'); the guard skips pages that
     * lack that function.
     */
    public void changeActivityType(final ActivityType type) {
        runAfterLoad(new Runnable() {
            @Override
            public void run() {
                client.callJavascript("window.changeActivityType && window.changeActivityType('" + type.toString() + "')");
            }
        });
    }


    /**
     * Receives results from this view. onShowStatus fires after the page finishes loading and
     * onCloseStatus on a close command. onEventResult carries an AdManager result code and an
     * Intent with location plus purchase, rewards or url. shouldOverrideClickEvent is consulted at
     * each tap release, and onBlockChanged fires for block commands.
     */
    public interface MraidViewListener {
        void onShowStatus();
        void onCloseStatus();
        void onEventResult(int event, Intent intent);
        boolean shouldOverrideClickEvent(MotionEvent me);
        void onBlockChanged(Target target, String id, boolean blocked, String untilDate);
        void onShowVideoView(VideoView videoView);
        void onHideVideoView();

        enum Target {
            CAMPAIGN, CONTENT
        }
    }

    /**
     * Receives the size requested by the page, already converted to pixels.
     */
    public interface TextAdResizeListener {
        void resizeRequested(int width, int height);
    }
}
