package com.naver.glink.android.sdk.ui.article;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.AnalyticsLogger;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.BrowserLauncher;
import com.naver.glink.android.sdk.util.ImageUrls;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerLauncher;
import com.naver.glink.android.sdk.ui.write.WriteFragmentView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The article id must arrive through the newInstance arguments; onCreate reads it from there, and
 * without arguments it stays 0.
 */
public class WebViewArticleFragmentView extends PlugFragmentView {
    private static final String TAG = "WebViewArticle";
    /**
     * Written by newInstance and read back in onCreate.
     */
    private static final String ARTICLE_ID_ARG = "com.naver.glink.ARG_ARTICLE_ID";
    /**
     * Every message posted to handler uses this delay. Each post first removes pending MSG_RELOAD
     * messages, so within 100 ms only the latest request survives.
     */
    private static final long RELOAD_DELAY_MS = 100L;
    private int articleId;
    private ArticleHandler handler;
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private View backButton;
    private View commentWriteButton;
    private CommentFragmentView commentFragment;
    private FragmentStackManager.OnBackStackChangedListener backStackListener;
    /**
     * Assigned only in requireCafeMember's success callback. Once fetched, its membership and
     * comment-write flags are reused for as long as this view lives.
     */
    private Responses.ArticleMetaDataResponse articleMetaData;
    /**
     * Set true in onViewCreated and cleared by onPageFinished or by progress above 50. Nothing
     * sets it back to true, so onPageStarted shows the tab progress indicator only during the
     * first load.
     */
    private boolean pageLoading;

    public WebViewArticleFragmentView(Context context) {
        super(context);
        handler = new ArticleHandler(this);
    }

    public static WebViewArticleFragmentView newInstance(Context context, int articleId) {
        WebViewArticleFragmentView instance = new WebViewArticleFragmentView(context);
        Bundle bundle = new Bundle();
        bundle.putInt(ARTICLE_ID_ARG, articleId);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Fetches one page of comments and passes the raw returnValue to the page's listComments
     * function. A response with success false does nothing, and no failure callback is given.
     */
    private void loadComments(final int page) {
        Requests.commentsRequest(articleId, page).execute(getContext(),
                new RequestListener<Responses.CommentsResponse>() {

                    @Override
                    public void onSuccess(Responses.CommentsResponse response) {
                        if (response.success) {
                            webView.loadUrl(String.format("javascript:listComments(%s)",
                                    response.returnValue));
                        }
                    }
                });
    }

    private void handleScheme(final Uri uri) {
        if (uri == null) {
            return;
        }
        final String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }

        // Every host except createComment and updateComment first queues an empty MSG_RELOAD,
        // which closes the comment editor after 100 ms. Those two hosts instead queue a message
        // carrying their comment through submitComment.
        boolean reloadNeed = Arrays.asList("createComment", "updateComment").contains(host);
        if (!reloadNeed) {
            scheduleReload(true);
        }

        int n;

        // The host string is mapped to a code first, and the second switch acts on that code.
        // Unknown hosts get -1 and reach the logging default.
        switch (host) {
            default:
                n = -1;
                break;
            case "likeIt":
                n = 0;
                break;
            case "deleteArticle":
                n = 2;
                break;
            case "updateArticle":
                n = 1;
                break;
            case "readComments":
                n = 3;
                break;
            case "createComment":
                n = 4;
                break;
            case "updateComment":
                n = 5;
                break;
            case "deleteComment":
                n = 6;
                break;
            case "back":
                n = 7;
                break;
            case "joinCafe":
                n = 8;
                break;
            case "login":
                n = 9;
                break;
            case "showArticlePhotoList":
                n = 10;
                break;
            case "goProfile":
                n = 11;
                break;
            case "voteSuccess":
                n = 12;
                break;
        }

        switch (n) {
            case 0:
                likeArticle();
                break;
            case 1:
                ArticleActions.openArticleWriter(getContext(), articleId);
                break;
            case 2:
                ArticleActions.deleteArticle(getContext(), this, articleId, false);
                break;
            case 3: {
                // The page parameter must be a decimal integer; if it is missing or not numeric,
                // Integer.valueOf throws NumberFormatException.
                final int page = Integer.valueOf(uri.getQueryParameter("page"));
                loadComments(page);
            }

            break;
            case 4: {
                final int refId = !TextUtils.isEmpty(uri.getQueryParameter("refCommentId"))
                        ? Integer.valueOf(uri.getQueryParameter("refCommentId")) : -1;
                final String targetMemberId = !TextUtils.isEmpty(uri.getQueryParameter("targetMemberId"))
                        ? uri.getQueryParameter("targetMemberId") : null;
                // Passing true delays opening the editor by 100 ms, using the handler.
                submitComment(Comment.newComment(-1, articleId, refId, targetMemberId), true);
            }
            break;
            case 5: {
                final int id = Integer.valueOf(uri.getQueryParameter("commentId"));
                final String content = uri.getQueryParameter("content");
                // The existing comment id and the edited text from the query go through the same
                // delayed path as a new comment.
                final Comment comment = Comment.newComment(id, articleId);
                comment.content = content;
                submitComment(comment, true);
            }
            break;
            case 6: {
                // commentId is read only after the user confirms, inside the callback; cancelling
                // sends nothing.
                AlertDialogFragmentView.showConfirm(
                        getContext(),
                        getString(R.string.delete_confirm_message),
                        new AlertDialogFragmentView.ConfirmListener() {
                            @Override
                            public void onConfirm(DialogInterface dialog, int which) {
                                int id = Integer.valueOf(uri.getQueryParameter("commentId"));

                                Comment comment = Comment.newComment(id, articleId);
                                deleteComment(comment);
                            }
                        });
            }
            break;
            case 7: {
                TabsHelper.popTopChild();
            }

            break;
            case 8: {
                TabsHelper.selectTab(Tab.Type.PROFILE);
            }

            break;
            case 9: {
                // On successful login, the listener reloads the article.
                LoginHelper.currentLoginType().login(getContext(), LoggedInListener.forReloadArticle(this));
            }

            break;
            case 10: {
                final int index = Integer.valueOf(uri.getQueryParameter("index"));
                // Every repeated imgUrl parameter is collected in query order and passed to the
                // viewer together with index.
                final List<String> photoUrls = uri.getQueryParameters("imgUrl");

                MediaViewerLauncher.open(MediaViewerDialog.From.ARTICLE, ArticleMedia.from(photoUrls), index);
            }

            break;
            case 11: {
                String userId = uri.getQueryParameter("userId");
                // Boolean.valueOf gives true only for "true" in any letter case; a missing
                // parameter gives false.
                boolean isWriter = Boolean.valueOf(uri.getQueryParameter("isWriter"));
                goToProfile(userId, isWriter);
            }

            break;
            case 12: {
                AnalyticsLogger.logVoteSuccess(articleId);
            }
            break;
            default: {
                Log.d(TAG, "host: " + host + "에 대한 처리가 없습니다.");
                break;
            }
        }
    }

    /**
     * Deletes the comment on the server with a progress indicator, then hands returnValue to the
     * page's removeComment. No failure callback is given here.
     */
    private void deleteComment(Comment comment) {
        Requests.deleteCommentRequest(comment).showProgress(true).execute(getContext(),
                new RequestListener<Responses.CommentDeleteResponse>() {
                    @Override
                    public void onSuccess(Responses.CommentDeleteResponse response) {
                        if (response.success) {
                            webView.loadUrl(String.format("javascript:removeComment(%s)",
                                    response.returnValue));
                        }
                    }
                });
    }

    /**
     * Works in two phases. With target true, it only posts MSG_RELOAD carrying the comment after
     * 100 ms, and ArticleHandler then calls back with false. With false, it asks a logged-out user
     * to log in, and the listener retries the same comment. Otherwise it checks membership and
     * write permission before showing the editor.
     */
    private void submitComment(final Comment comment, boolean target) {
        if (target) {
            handler.removeMessages(ArticleHandler.MSG_RELOAD);
            handler.sendMessageDelayed(
                    Message.obtain(handler, ArticleHandler.MSG_RELOAD, comment), RELOAD_DELAY_MS);
        } else {
            if (!LoginHelper.currentLoginType().isLogin(getContext())) {
                LoginHelper.currentLoginType().builder(getContext(), LoggedInListener.forRetryComment(this, comment))
                        .setMessage(getResources().getString(R.string.require_login_message), null).execute();
            } else {
                requireCafeMember(new Runnable() {
                    @Override
                    public void run() {
                        // Write permission is checked only when isNewComment is true, so edits
                        // skip it. articleMetaData is set here, because requireCafeMember runs the
                        // runnable only after assigning it.
                        if (comment.isNewComment() && !articleMetaData.commentWritable) {
                            AlertDialogFragmentView.showAlert(getContext(),
                                    getString(R.string.comment_write_permission_error));
                        } else {
                            commentFragment.show(comment, -1);
                        }
                    }
                });
            }
        }
    }

    /**
     * A logged-out user gets a login prompt whose listener calls goToProfile again, so the profile
     * opens after a successful login. Otherwise the profile opens at once.
     */
    private void goToProfile(String userId, boolean isWriter) {
        if (!LoginHelper.currentLoginType().isLogin(getContext())) {
            LoginHelper.currentLoginType().builder(getContext(),
                    LoggedInListener.forGoProfile(this, userId, isWriter))
                    .setMessage(getString(R.string.require_login_message), null).execute();
        } else {
            TabsHelper.showProfile(userId, isWriter);
        }
    }

    /**
     * With true, posts an empty MSG_RELOAD after 100 ms and drops pending ones, including one
     * carrying a comment. The handler then calls this method with false, which closes the comment
     * editor. So true closes the editor after a delay and false closes it now.
     */
    private void scheduleReload(boolean isAsync) {
        if (isAsync) {
            handler.removeMessages(ArticleHandler.MSG_RELOAD);
            handler.sendMessageDelayed(
                    Message.obtain(handler, ArticleHandler.MSG_RELOAD), RELOAD_DELAY_MS);
        } else {
            commentFragment.closeEditor();
        }
    }

    /**
     * Runs the runnable only for cafe members. With no cached metadata, it fetches and caches it
     * and then calls itself, so the second pass takes the else branch. On failure it shows the
     * server message or a retry toast and drops the runnable. Non-members get a confirm dialog
     * that switches to the profile tab.
     */
    private void requireCafeMember(final Runnable runnable) {
        if (articleMetaData == null) {
            Requests.articleMetaDataRequest(articleId).showProgress(true).execute(getContext(),
                    new RequestListener<Responses.ArticleMetaDataResponse>() {
                        @Override
                        public void onSuccess(Responses.ArticleMetaDataResponse response) {
                            articleMetaData = response;

                            requireCafeMember(runnable);
                        }

                        @Override
                        public void onFailure(Responses.ArticleMetaDataResponse response, VolleyError error) {
                            if (response != null && response.hasErrorMessage()) {
                                AlertDialogFragmentView.showAlert(getContext(), Response.getErrorMessage(getContext(), response));
                            } else {
                                Toast.makeText(getContext(),
                                        getString(R.string.retry_after_a_while_message),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            if (articleMetaData.isCafeMember) {
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                AlertDialogFragmentView.showConfirm(getContext(), getString(R.string.require_join_message),
                        new AlertDialogFragmentView.ConfirmListener() {
                            @Override
                            public void onConfirm(DialogInterface dialog, int which) {
                                TabsHelper.selectTab(Tab.Type.PROFILE);
                            }
                        });
            }
        }
    }

    /**
     * onRetry loads this request's URL and headers straight into the WebView.
     */
    private Request<Response> buildArticleRequest() {
        return Requests.articleRequest(articleId, SdkUtils2.getArticleRequestOption());
    }

    /**
     * Runs in order: a login prompt whose listener calls likeArticle again, then the membership
     * check, then the like request. On success, returnValue goes to the page's likeIt. Failures
     * without a server error message show nothing.
     */
    private void likeArticle() {
        if (!LoginHelper.currentLoginType().isLogin(getContext())) {
            LoginHelper.currentLoginType().builder(getContext(), LoggedInListener.forLikeIt(this))
                    .setMessage(getString(R.string.require_login_message), null).execute();
        } else {
            requireCafeMember(new Runnable() {
                @Override
                public void run() {
                    Requests.articleLikesRequest(articleId).showProgress(true).execute(getContext(),
                            new RequestListener<Responses.ArticleLikesResponse>() {
                                @Override
                                public void onSuccess(Responses.ArticleLikesResponse response) {
                                    if (response.success) {
                                        webView.loadUrl(String.format("javascript:likeIt(%s)",
                                                response.returnValue));
                                    }
                                }

                                @Override
                                public void onFailure(Responses.ArticleLikesResponse response, VolleyError error) {
                                    if (response != null && response.hasErrorMessage()) {
                                        AlertDialogFragmentView.showAlert(getContext(),
                                                Response.getErrorMessage(getContext(), response));
                                    }
                                }
                            });
                }
            });
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with a null root, so no parent layout params are applied here.
        return inflater.inflate(R.layout.fragment_web_view_article, null, false);
    }

    @Override
    public void onStart() {
        // Relies on the views assigned in onViewCreated.
        webView.onResume();
        backButton.setVisibility(View.VISIBLE);
        commentWriteButton.setVisibility(View.VISIBLE);

        final FragmentStackManager stackManager = FragmentStackManager.getInstance();

        // While findBackStackName finds the comment back-stack name, the back and comment-write
        // buttons are hidden, and otherwise shown. The listener is kept in a field so onStop
        // removes this same instance.
        backStackListener = new FragmentStackManager.OnBackStackChangedListener() {
            @Override
            public void onChanged() {
                boolean commentFragmentShowing = TextUtils.equals(
                        stackManager.findBackStackName("com.naver.glink.COMMENT_BACK_STACK"),
                        "com.naver.glink.COMMENT_BACK_STACK");

                backButton.setVisibility(commentFragmentShowing ? View.GONE : View.VISIBLE);
                commentWriteButton.setVisibility(commentFragmentShowing ? View.GONE : View.VISIBLE);
            }
        };
        stackManager.addListener(backStackListener);

        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, articleId stays 0.
        if (getArguments() != null) {
            articleId = getArguments().getInt(ARTICLE_ID_ARG);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the first load so that onPageStarted shows the progress indicator.
        pageLoading = true;

        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new ArticleChromeClient());
        webView.setWebViewClient(new WebViewArticleClient());

        String requestUserAgent = RequestHelper.getUserAgent();

        // When the SDK request user agent is non-empty, it is appended to the WebView's default
        // after a space, so page requests carry both.
        if (!TextUtils.isEmpty(requestUserAgent)) {
            webView.getSettings().setUserAgentString(
                    webView.getSettings().getUserAgentString() + " " + requestUserAgent);
        }

        // Records where a touch goes down. On release, while the comment fragment is attached,
        // horizontal or vertical movement under 5 px closes the editor after 100 ms. Example: down
        // at (100,100) and up at (102,180) gives dx 2 < 5, so it triggers. Returning false lets
        // the WebView still scroll and handle clicks.
        webView.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP && commentFragment != null && commentFragment.isAttachedToWindow()) {
                    if (Math.abs(downX - event.getX()) < 5.0f || Math.abs(downY - event.getY()) < 5.0f) {
                        scheduleReload(true);
                    }
                }

                return false;
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(SdkUtils2.theme().color);
        // Closes the editor at once, then reloads; onPageFinished stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scheduleReload(false);

                onRetry();
            }
        });

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabsHelper.popTopChild();
            }
        });
        commentWriteButton = view.findViewById(R.id.comment_write);
        SdkUtils2.theme().applyDrawable(commentWriteButton, R.drawable.gl_ls_btn_comment_selector);
        commentWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the 100 ms delay and goes straight to the login and membership checks with
                // a fresh comment of id -1.
                submitComment(Comment.newComment(-1, articleId), false);
            }
        });
        // Created once per view, and shown later by submitComment.
        commentFragment = CommentFragmentView.newInstance(getContext(), CommentFragmentView.From.ARTICLE);

        // Starts the first article load.
        onRetry();
    }

    @Subscribe
    public void onRefreshEvent(SdkUtils2.ConfigChangedEvent changedEvent) {
        scheduleReload(false);
    }

    @Subscribe
    public void onCommentSaved(CommentFragmentView.CommentEvent event) {
        if (event.postResponse != null) {
            // The older API hands back the comment in the cbox form, not the page's: the page reloads.
            onRetry();
        } else if (event.saveResponse.success) {
            // id -1 marks a comment created on this screen, so the page appends it; any other id
            // updates an existing one in place.
            if (event.comment.id == -1) {
                webView.loadUrl(String.format("javascript:addComment(%s)", event.saveResponse.returnValue));
            } else {
                webView.loadUrl(String.format("javascript:modifyComment(%s)", event.saveResponse.returnValue));
            }
        }
    }

    @Subscribe
    public void onArticleSaved(WriteFragmentView.SaveArticleModel saveArticle) {
        onRetry();
    }

    @Override
    public void onRetry() {
        if (!NetworkUtils.isConnected(getContext())) {
            showRetryError(R.string.network_error);
        } else if (LoginHelper.currentLoginType().isNeedRefreshToken(getContext())) {
            LoginHelper.currentLoginType().login(getContext(),
                    LoggedInListener.forReloadArticle(this));
        } else {
            Request<Response> request = buildArticleRequest();
            webView.loadUrl(request.getUrl(), request.getHeaders());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the editor, hides any custom view, removes the listener added in onStart and
        // pauses the WebView, undoing onStart.
        scheduleReload(false);

        MainFragmentHelper.hideCustomView();
        FragmentStackManager.getInstance().removeListener(backStackListener);
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        // On API 19 the WebView is not destroyed; on other versions it is released before the
        // parent is torn down.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Static, with only a weak reference to the view, so queued messages do not keep a detached
     * view alive. A cleared reference drops the message.
     */
    private static class ArticleHandler extends Handler {
        public static final int MSG_RELOAD = 1;

        private final WeakReference<WebViewArticleFragmentView> viewRef;

        ArticleHandler(WebViewArticleFragmentView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELOAD: {
                    final WebViewArticleFragmentView view = viewRef.get();
                    if (view != null) {
                        // A null obj comes from scheduleReload(true) and closes the editor; a
                        // comment comes from submitComment(true) and runs the full comment flow.
                        final Comment comment = (Comment) msg.obj;
                        if (comment == null) {
                            view.scheduleReload(false);
                        } else {
                            view.submitComment(comment, false);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Resumes the action that needed a login. It acts only when login succeeded and the view is
     * still attached; otherwise it does nothing. One constructor fills the comment and the other
     * the profile fields.
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {
        private final WeakReference<WebViewArticleFragmentView> viewRef;
        private final After after;
        private final Comment comment;
        private final String profileId;
        private final boolean isWriter;

        LoggedInListener(After after, WebViewArticleFragmentView view, Comment comment) {
            this.after = after;
            this.viewRef = new WeakReference<>(view);
            this.comment = comment;
            this.profileId = null;
            this.isWriter = false;
        }

        LoggedInListener(After after, WebViewArticleFragmentView view, String profileId, boolean isWriter) {
            this.after = after;
            this.viewRef = new WeakReference<>(view);
            this.comment = null;
            this.profileId = profileId;
            this.isWriter = isWriter;
        }

        static LoggedInListener forReloadArticle(WebViewArticleFragmentView view) {
            return new LoggedInListener(After.RELOAD_ARTICLE, view, null);
        }

        static LoggedInListener forRetryComment(WebViewArticleFragmentView view, Comment comment) {
            return new LoggedInListener(After.RETRY_COMMENT, view, comment);
        }

        static LoggedInListener forGoProfile(WebViewArticleFragmentView view, String profileId, boolean isWriter) {
            return new LoggedInListener(After.GO_PROFILE, view, profileId, isWriter);
        }

        static LoggedInListener forLikeIt(WebViewArticleFragmentView view) {
            return new LoggedInListener(After.LIKE_IT, view, null);
        }

        @Override
        public void onLoggedIn(boolean success) {
            if (success) {
                WebViewArticleFragmentView view = viewRef.get();
                if (view != null && view.isAttachedToWindow()) {
                    switch (after) {
                        case RELOAD_ARTICLE:
                            view.onRetry();
                            break;
                        case RETRY_COMMENT:
                            // Reloads the page so it shows the logged-in state, then runs the
                            // comment flow again with the same comment.
                            view.onRetry();

                            view.submitComment(comment, false);
                            break;
                        case LIKE_IT:
                            view.likeArticle();
                            break;
                        case GO_PROFILE:
                            view.goToProfile(profileId, isWriter);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        enum After {
            RELOAD_ARTICLE,
            RETRY_COMMENT,
            LIKE_IT,
            GO_PROFILE
        }
    }

    private class WebViewArticleClient extends WebViewClient {
        /**
         * Text searched for in each page that finishes without a load error.
         */
        static final String ERROR_CODE_MARKER = "\"error_code\":\"024\"";
        /**
         * Set by onReceivedError, cleared in onPageStarted, and read in onPageFinished.
         */
        int errorCode = 0;
        /**
         * Counts login attempts started by the marker; a finished page without the marker resets
         * it.
         */
        int loginRetryCount = 0;

        int extractArticleId(String url) {
            int articleId = -1;
            final Responses.CafeResponse cafeResponse = CacheRequests.getCafeResponse();
            if (cafeResponse != null) {
                Pattern q = Pattern.compile("http://(m.)?cafe.naver.com/" + cafeResponse.cafeUrl + "/(\\d+)");
                Matcher m = q.matcher(url);
                if (m.find() && m.groupCount() >= 2) {
                    articleId = Integer.parseInt(m.group(2));
                }
            }

            return articleId;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            TabsHelper.hideProgress();
            pageLoading = false;

            // A recorded load error shows the retry error instead of searching the page.
            if (errorCode == 0) {
                hideErrorView();

                // a page containing the error code marker triggers one login attempt
                webView.setFindListener(new WebView.FindListener() {
                    @Override
                    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                        if (numberOfMatches > 0) {
                            // Starts at most one login while pages keep showing the marker. If the
                            // reload shows it again, the count is already 1, so no second prompt
                            // appears.
                            if (loginRetryCount == 0) {
                                LoginHelper.currentLoginType().login(getContext(),
                                        LoggedInListener.forReloadArticle(WebViewArticleFragmentView.this));

                                loginRetryCount++;
                            }
                        } else {
                            loginRetryCount = 0;
                        }
                        // The listener is cleared after its first result, so later searches cannot
                        // start a login.
                        webView.setFindListener(null);
                    }
                });

                view.findAllAsync(ERROR_CODE_MARKER);
            } else {
                showRetryError(R.string.network_error);
            }

            // Stops the swipe spinner in both branches.
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Cleared so that an earlier page's error does not carry over to this load.
            errorCode = 0;
            if (pageLoading) {
                TabsHelper.showProgress();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            this.errorCode = errorCode;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Schemes not listed below return false, so the WebView loads them itself.
            boolean handled = false;
            if (url != null) {
                if (url.startsWith("glink://")) {
                    // handleScheme ignores a null result and URIs without a host.
                    handleScheme(ImageUrls.parseUri(url));
                    handled = true;
                } else if (url.startsWith("http://")) {
                    // Only http links are matched against the cafe, so an https link to an article
                    // always opens in the external browser.
                    final int articleId = extractArticleId(url);

                    if (articleId == -1) {
                        BrowserLauncher.open(getContext(), url);
                    } else {
                        TabsHelper.showLinkArticle(articleId);
                    }

                    handled = true;
                } else if (url.startsWith("https://")) {
                    BrowserLauncher.open(getContext(), url);
                    handled = true;
                } else if (url.startsWith("intent://")) {
                    BrowserLauncher.open(getContext(), url);
                    handled = true;
                }
            }
            return handled;
        }
    }

    private class ArticleChromeClient extends WebChromeClient {
        private View progressView;


        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once on first request, then reused.
            if (progressView == null) {
                progressView = LayoutInflater.from(getContext()).inflate(R.layout.video_loading_progress, null);
            }
            return progressView;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A new-window request gets a fresh WebView through the transport; returning true
            // tells the WebView that a window was supplied.
            WebView childWebView = new WebView(view.getContext());
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(childWebView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onHideCustomView() {
            MainFragmentHelper.hideCustomView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Above 50 percent the indicator hides and pageLoading clears, so the indicator can
            // vanish before onPageFinished.
            if (newProgress > 50) {
                TabsHelper.hideProgress();

                pageLoading = false;
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Closes the comment editor before showing the custom view; onHideCustomView or onStop
            // hides it again.
            scheduleReload(false);
            MainFragmentHelper.showCustomView(view, callback);
        }
    }
}
