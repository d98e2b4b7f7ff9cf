/*
 * Hosts a NeoId login page in a full-screen WebView, with a progress bar and an overlaid back
 * button. The start options arrive as intent extras: the page URL, optional inline HTML, the text
 * that marks the finish URL, and whether the caller wants the result as an activity result. Every
 * page start and URL override is checked against the finish marker. On a match, the browser either
 * returns the final URL to the caller or hands it to NeoIdSdkManager, then closes. A close that
 * did not hand a URL to the manager reports a failed login from finish. Other links load with a
 * Referer header unless this activity handles their market or glink scheme.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.AnalyticsLogger;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.BrowserLauncher;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.util.ImageUrls;

import java.util.HashMap;
import java.util.Map;

public class NeoIdInAppBrowserActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys. URL here has the same value as UrlExtras.URL, which is the key actually
     * read.
     */
    public class LoginExtras {
        public static final String FROM_TOKEN_LOGIN = "from_token_login";
        public static final String URL = "url";
        public static final String FINISH_URL = "finish_url";
        public static final String CONTENT = "content";
    }

    public class UrlExtras {
        public static final String URL = "url";
    }

    public String targetUrl;
    private Context context;
    private byte[] keyData;
    private byte[] ivData;
    private String finishUrl;
    private String content;
    private boolean fromTokenLogin;
    /**
     * Set only after the finish URL has been passed to NeoIdSdkManager. finish reads it to decide
     * whether to report failure.
     */
    private boolean resultDelivered;

    private ImageView backButton;
    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void finish() {
        // Every close path ends here: the back button, the finish URL, the login-finish intent and
        // the default back press. So any close without a delivered result reports a failed login.
        super.finish();
        if (!resultDelivered) {
            NeoIdSdkManager.notifyLoggedIn(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            closeBrowser();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        // Must run before setContentView, which is called at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        keyData = DisplayUtils.hexToBytes(DisplayUtils.primaryHex);
        ivData = DisplayUtils.hexToBytes(DisplayUtils.secondaryHex);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A horizontal bar 5 px tall, hidden until a page starts. Its maximum of 100 matches the
        // progress range that WebChromeClient reports.
        LayoutParams pbParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5);
        progressBar.setLayoutParams(pbParams);
        progressBar.setVisibility(View.GONE);
        progressBar.setMax(100);

        webView = new WebView(this);

        // A weight of 1 lets the WebView take all the height left below the progress bar.
        LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                1.0f);
        webView.setLayoutParams(webViewParams);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);

        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setDownloadListener(downloadListener);

        // Appends the SDK's own agent text to the WebView's default agent rather than replacing
        // it.
        String userAgent = webView.getSettings().getUserAgentString() + " " + DeviceInfoUtils.getUserAgent(this);
        webView.getSettings().setUserAgentString(userAgent);

        backButton = new ImageView(this);
        LayoutParams backButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        backButton.setLayoutParams(backButtonParams);
        backButton.setImageResource(R.drawable.gl_ls_btn_login_back);
        backButton.setPadding(DimenUtils.dpToPx(17.0F), DimenUtils.dpToPx(10.0F), 0, 0);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        contentLayout = new LinearLayout(this);
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(progressBar);
        contentLayout.addView(webView);

        // A RelativeLayout lets the back button, added last, sit over the top-left corner of the
        // content.
        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootLayout.addView(contentLayout);
        rootLayout.addView(backButton);

        setContentView(rootLayout);
    }

    private void readIntentExtras() {
        context = this;
        // Without an intent, every field stays null, so onCreate loads nothing.
        if (getIntent() != null) {
            this.fromTokenLogin = getIntent().getBooleanExtra(LoginExtras.FROM_TOKEN_LOGIN, false);
            this.targetUrl = getIntent().getStringExtra(UrlExtras.URL);
            this.finishUrl = getIntent().getStringExtra(LoginExtras.FINISH_URL);
            this.content = getIntent().getStringExtra(LoginExtras.CONTENT);
        }
    }

    private void watchKeyboardLayout() {
        final View mainContentView = contentLayout;
        mainContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainContentView.getWindowVisibleDisplayFrame(r);
            }
        });
    }

    private boolean shouldInterceptUrl(String url) {
        return false;
    }

    /**
     * Both branches use a plain substring match, so the marker can appear anywhere in the URL. For
     * example, the marker "/done" matches a URL ending in "/done?code=1".
     */
    private boolean isFinishUrl(boolean isOverrideUrl, String origin, String url) {
        if (url == null || finishUrl == null)
            return false;

        if (isOverrideUrl) {
            return url.contains(finishUrl);
        } else {
            return url.contains(finishUrl);
        }
    }

    private void closeBrowser() {
        try {
            // A failure to stop loading is logged and does not prevent finish.
            webView.stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Checks the hash code of the app's first signing certificate against a built-in value. It
        // runs before super.onCreate, so a mismatch ends the process before any view or WebView
        // exists.
        verifySignature();
        super.onCreate(savedInstanceState);
        readIntentExtras();
        setupViews();
        watchKeyboardLayout();
        // Inline content is loaded with targetUrl as its base URL, so relative links resolve
        // against it. Without content, the URL itself is fetched.
        if (targetUrl != null) {
            if (TextUtils.isEmpty(content))
                webView.loadUrl(targetUrl);
            else
                webView.loadDataWithBaseURL(targetUrl, content, "text/html", null, null);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        keyData = null;
        ivData = null;
        if (webView != null) {
            webView.stopLoading();
            // The WebView is detached from its parent and its child views are cleared before
            // destroy.
            ViewGroup pWebView = (ViewGroup) webView.getParent();
            pWebView.removeView(webView);
            if (contentLayout != null)
                contentLayout.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // String.valueOf turns a null action into the text "null", so the switch cannot throw when
        // the action is missing.
        switch (String.valueOf(intent.getAction())) {
            case "PlugSchemeActivity.ACTION_LOGIN_FINISH":
                // Passes the intent's result extra to the manager, then closes the browser.
                NeoIdSdkManager.handleLoginResponse(intent.getStringExtra("result"));
                finish();
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause and WebView.onResume exist only from API 11, hence the version checks.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        }
    }

    private class BrowserWebViewClient extends WebViewClient {
        /**
         * The URL last loaded through shouldOverrideUrlLoading; it starts empty.
         */
        private String lastUrl = "";

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Checking when a page starts also catches loads that never pass through
            // shouldOverrideUrlLoading, such as the first loadUrl. Loading stops so that the
            // finish page never renders.
            if (isFinishUrl(false, lastUrl, url)) {
                webView.stopLoading();
                // Token-login callers get the full finish URL as an activity result. For other
                // callers it is sent to NeoIdSdkManager, and the result is marked as delivered.
                if (fromTokenLogin)
                    setResult(RESULT_OK, new Intent().putExtra(UrlExtras.URL, url));
                else {
                    NeoIdSdkManager.requestLoginResult(url);
                    resultDelivered = true;
                }
                closeBrowser();
            } else {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Same finish handling as in onPageStarted.
            if (isFinishUrl(true, lastUrl, url)) {
                webView.stopLoading();
                if (fromTokenLogin)
                    setResult(RESULT_OK, new Intent().putExtra(UrlExtras.URL, url));
                else {
                    NeoIdSdkManager.requestLoginResult(url);
                    resultDelivered = true;
                }
                closeBrowser();
            } else {
                try {
                    // A parse failure, or a null scheme or host making a switch throw, is caught
                    // and falls through to a normal load.
                    if (handleCustomScheme(ImageUrls.parseUri(url)))
                        return true;
                } catch (Exception ignored) {
                }

                // Loading the URL here, rather than returning false, lets the request carry
                // targetUrl as its Referer. The method therefore always returns true.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Referer", targetUrl);
                view.loadUrl(url, headers);
                lastUrl = url;
            }
            return true;
        }

        private boolean handleCustomScheme(Uri uri) {
            boolean handled = true;
            // market URIs go to an external app. For glink URIs, the host openUrl opens the url
            // query parameter in a browser and join logs an analytics event. Any other glink host
            // is still reported as handled.
            switch (uri.getScheme()) {
                case "market":
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    break;

                case "glink":
                    switch (uri.getHost()) {
                        case "openUrl":
                            String url = uri.getQueryParameter(UrlExtras.URL);
                            BrowserLauncher.open(NeoIdInAppBrowserActivity.this, url);
                            break;
                        case "join":
                            AnalyticsLogger.onJoin();
                            break;
                    }
                    break;

                default:
                    handled = false;
                    break;
            }

            return handled;
        }

    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null)
                progressBar.setProgress(newProgress);
        }
    }

    final DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // If no activity accepts the URL with its MIME type, the retry calls setData, which
            // clears the type, so the retry matches on the URL alone.
            intent.setDataAndType(ImageUrls.parseUri(url), mimetype);
            try {
                startActivity(intent);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    intent.setData(ImageUrls.parseUri(url));
                    startActivity(intent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            }

        }
    };

    private void verifySignature() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature raw = pi.signatures[0];
            if (raw.hashCode() != 1961694519) {
                // Unexpected signing certificate: kill the process and crash if it survives
                Process.killProcess(Process.myPid());
                int crash = 0 / 0;
            }
        } catch (Throwable e) {
            // Any error, including the ArithmeticException from the division, is rethrown
            // unchanged through sneakyThrow rather than wrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
