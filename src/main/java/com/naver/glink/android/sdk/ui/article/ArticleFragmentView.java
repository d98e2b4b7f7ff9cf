/*
 * Shows one article with its comment list, or, when a parent comment was passed in, that comment
 * with its replies, and routes every user action on that screen. Loading starts in onViewCreated
 * through onRetry: the cafe data is loaded first, then refresh fetches the article or the replies,
 * and comment pages come in through executeCommentsRequest, which lets only one request run at a
 * time. Writing, liking, profile and report actions check login first; if the user is not logged
 * in, a LoggedInListener reloads the screen after login and then replays the action. Results
 * travel as bus events (LikeEvent, CommentPostEvent, comment and save events) that each instance
 * filters by its own article id before updating the adapter.
 */
package com.naver.glink.android.sdk.ui.article;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.api.requests.CommentRequests;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.api.requests.LikeRequests;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.article.holder.ReleasableHolder;
import com.naver.glink.android.sdk.ui.article.holder.CleanableHolder;
import com.naver.glink.android.sdk.ui.parent.PlugListFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.WriteFragmentView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArticleFragmentView extends PlugListFragmentView {
    @SuppressWarnings("unused")
    private static final String TAG = "ArticleFragmentView";
    /**
     * Bundle keys written by newInstance and read back in onCreate; they carry the permission data
     * so a replies screen can work before or without its own article response.
     */
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";
    private static final String ARG_IS_LIKEABLE = "com.naver.glink.ARG_IS_LIKEABLE";
    private static final String ARG_IS_COMMENT_WRITABLE =
        "com.naver.glink.ARG_IS_COMMENT_WRITABLE";
    private static final String ARG_COMMENT_AUTH_DESC = "com.naver.glink.ARG_COMMENT_AUTH_DESC";
    private static final String ARG_CAFE_MEMBER_LEVEL = "com.naver.glink.ARG_CAFE_MEMBER_LEVEL";
    private static final String ARG_PARENT_COMMENT_JSON = "com.naver.glink.ARG_PARENT_COMMENT_JSON";
    private static final String ARG_SHOW_COMMENT_EDIT = "com.naver.glink.ARG_SHOW_COMMENT_EDIT";

    /**
     * Created in onViewCreated, so methods that touch it must not run before the view exists.
     */
    private ArticleAdapter adapter;

    private int articleId;
    /**
     * Non-null only on a replies screen; hasParentComment and isArticleMode both derive the screen
     * mode from this one field.
     */
    private CommentRequests.CommentsResponse.CommonComment parentComment;
    /**
     * Opens the comment editor once in onStart and is then cleared, so a later restart does not
     * reopen it.
     */
    private boolean showCommentEdit;

    /**
     * Permission values from the bundle; isLikeable, isCommentWritable and getCafeMemberLevel use
     * them only while articleResponse is still null.
     */
    private boolean likeable;
    private boolean commentWritable;
    private String commentAuthDesc;
    private int cafeMemberLevel;

    /**
     * Holds one short reply page while the previous page is fetched; it is appended to that next
     * page's list and then cleared.
     */
    private List<CommentRequests.CommentsResponse.CommonComment> pendingComments;
    /**
     * Null until the first article request succeeds; it is only set on the article path in
     * refresh.
     */
    private GResponses.ArticleResponse articleResponse;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Editor panel built once in onViewCreated; hideCommentBox calls it without a null check, so
     * it must exist before any action method runs.
     */
    private CommentFragmentView commentFragment;

    private View backButton;
    private View commentWriteButton;

    /**
     * Registered in onStart and removed in onStop, so it only reacts to stack changes while the
     * screen is started.
     */
    private FragmentStackManager.OnBackStackChangedListener plugChangeListener;

    /**
     * In-flight comment or reply request; each success or failure path sets it back to null, which
     * lets the next request through.
     */
    private Request<CommentRequests.CommentsResponse> commentsRequest;

    public ArticleFragmentView(Context context) {
        super(context);
    }

    public static ArticleFragmentView newInstance(Context context, int articleId) {
        // Article mode with no preloaded permissions: every permission falls back to the onCreate
        // defaults until the article loads.
        return newInstance(context, articleId, null, null, false);
    }

    public static ArticleFragmentView newInstance(Context context, int articleId,
        GResponses.ArticleResponse articleResponse, CommentRequests.CommentsResponse.CommonComment comment,
        boolean showCommentEdit) {
        ArticleFragmentView fragment = new ArticleFragmentView(context);
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ARTICLE_ID, articleId);
        // Without a response the permission keys are left out, and onCreate reads false, an empty
        // text and -1 instead.
        if (articleResponse != null) {
            bundle.putBoolean(ARG_IS_LIKEABLE, articleResponse.isLikeable);
            bundle.putBoolean(ARG_IS_COMMENT_WRITABLE, articleResponse.isCommentWritable);
            bundle.putString(ARG_COMMENT_AUTH_DESC, articleResponse.commentAuthDesc);
            bundle.putInt(ARG_CAFE_MEMBER_LEVEL, articleResponse.cafeMemberLevel);
        }
        // The parent comment crosses the bundle as JSON and is parsed back with Gson in onCreate;
        // its presence is what puts the new screen into replies mode.
        if (comment != null) {
            bundle.putString(ARG_PARENT_COMMENT_JSON, comment.toJsonString());
        }
        bundle.putBoolean(ARG_SHOW_COMMENT_EDIT, showCommentEdit);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // The layout must contain swipe_refresh_layout, back and comment_write, which
        // onViewCreated looks up and uses without null checks.
        return inflater.inflate(R.layout.fragment_article, null, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setVisibility(View.VISIBLE);
        // A replies screen never shows the write button, since tapping a comment there opens the
        // editor.
        commentWriteButton.setVisibility(hasParentComment() ? View.GONE : View.VISIBLE);

        final FragmentStackManager manager = FragmentStackManager.getInstance();
        plugChangeListener = new FragmentStackManager.OnBackStackChangedListener() {
            @Override
            public void onChanged() {
                // The comment back stack counts as showing only when the manager finds that exact
                // name; while it shows, both the back and the write buttons are hidden so they do
                // not overlap the editor.
                boolean showComment =
                    TextUtils.equals(manager.findBackStackName("com.naver.glink.COMMENT_BACK_STACK"),
                        "com.naver.glink.COMMENT_BACK_STACK");
                backButton.setVisibility(showComment ? View.GONE : View.VISIBLE);
                commentWriteButton.setVisibility(hasParentComment() || showComment ? View.GONE : View.VISIBLE);
            }
        };
        manager.addListener(plugChangeListener);
        if (showCommentEdit) {
            // Cleared before writeComment so the editor opens only once, even if writeComment ends
            // in a login prompt.
            showCommentEdit = false;
            writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), null));
        }
    }

    @Override
    public void onRetry() {
        // Shows the progress indicator; the swipe path calls loadCafe(false) instead because the
        // swipe spinner already shows.
        loadCafe(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes an open editor before the stack listener is removed, so the editor does not stay
        // open while the screen is stopped.
        hideCommentBox();
        FragmentStackManager.getInstance().removeListener(plugChangeListener);
    }

    /**
     * Only one of the two page numbers is used, picked by the current mode; the editor is closed
     * first.
     */
    void reloadPage(int commentPage, int repliesPage) {
        hideCommentBox();
        if (isArticleMode()) {
            loadComments(commentPage);
        } else {
            loadReplies(repliesPage);
        }
    }

    /**
     * Does nothing when the adapter has no comment with that number.
     */
    public void showComment(int commentId, boolean openOnError) {
        CommentRequests.CommentsResponse.CommonComment comment = adapter.getCommentByNo(commentId);
        if (comment != null) {
            handleCommentClick(comment, openOnError);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            articleId = args.getInt(ARG_ARTICLE_ID);
            String parentCommentJson = args.getString(ARG_PARENT_COMMENT_JSON);
            if (parentCommentJson != null) {
                parentComment = new GsonBuilder().create()
                    .fromJson(parentCommentJson, CommentRequests.CommentsResponse.CommonComment.class);
            }
            likeable = args.getBoolean(ARG_IS_LIKEABLE, false);
            commentWritable = args.getBoolean(ARG_IS_COMMENT_WRITABLE, false);
            commentAuthDesc = args.getString(ARG_COMMENT_AUTH_DESC, "");
            // -1 marks that no member level was passed; getCafeMemberLevel returns it only while
            // the article response is missing.
            cafeMemberLevel = args.getInt(ARG_CAFE_MEMBER_LEVEL, -1);
            showCommentEdit = args.getBoolean(ARG_SHOW_COMMENT_EDIT, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The two modes use different background colours so a replies screen can be told apart
        // from the article behind it.
        view.setBackgroundColor(ContextCompat.getColor(getContext(),
                isArticleMode() ? R.color.white1 : R.color.white2));

        // The adapter is told the mode once at creation; the mode cannot change later because
        // parentComment is only set in onCreate.
        adapter = new ArticleAdapter(getContext(), this, isArticleMode());
        setListAdapter(adapter);

        getListView().setOnTouchListener(new View.OnTouchListener() {
            // Position of the last ACTION_DOWN, compared with the ACTION_UP position to treat a
            // short touch on the list as a tap that closes the open editor.
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (commentFragment != null && commentFragment.isAttachedToWindow()) {
                        if (Math.abs(downX - event.getX()) < 5 || Math.abs(downY - event.getY()) < 5) {
                            hideCommentBox();
                        }
                    }
                }
                // Returns false so the list still handles scrolling and clicks itself.
                return false;
            }
        });
        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
            // Lets a row holder free its resources when the row goes to the scrap heap; one tag
            // object may implement both interfaces, so both checks run.
            private void recycle(View view) {
                if (view != null) {
                    if (view.getTag() instanceof ReleasableHolder) {
                        ((ReleasableHolder) view.getTag()).release();
                    }
                    if (view.getTag() instanceof CleanableHolder) {
                        ((CleanableHolder) view.getTag()).clean();
                    }
                }
            }

            @Override
            public void onMovedToScrapHeap(View view) {
                try {
                    recycle(view);
                } catch (Exception e) {
                    Log.d("ArticleFragmentView", "exception:", e);
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(SdkUtils2.theme().color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hideCommentBox();
                // Cached cafe data is loaded again before the article, following the same path as
                // onRetry but without the progress indicator.
                loadCafe(false);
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
                // -1 as the first argument marks a new comment; on a replies screen
                // getParentCommentNo makes it a reply to the parent.
                writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), null));
            }
        });

        // The From value tells onCommentWritten which kind of screen opened the editor, so only
        // the matching list adds the new comment.
        commentFragment = CommentFragmentView.newInstance(getContext(),
            isArticleMode() ? CommentFragmentView.From.ARTICLE :
                CommentFragmentView.From.REPLIES);

        // Starts the first load once all views, the adapter and the editor exist.
        onRetry();
    }

    private void loadCafe(final boolean showProgress) {
        // The cafe data only has to arrive; its content is not used here, and success moves on to
        // refresh with a full article reload.
        CacheRequests.loadCafeResponse(getContext(), new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                refresh(hasParentComment(), true, showProgress, null);
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                // On failure no article or comment request starts, and handleError deals with the
                // response.
                handleError(response);
            }
        });
    }

    private void loadComments(int page) {
        // Any request made while another is running is dropped by executeCommentsRequest, not
        // queued.
        executeCommentsRequest(CommentRequests.commentsRequest(articleId, page));
    }

    private void loadReplies(int page) {
        executeCommentsRequest(CommentRequests.repliesRequest(articleId, getParentCommentNo(), page));
    }

    private void executeCommentsRequest(Request<CommentRequests.CommentsResponse> request) {
        // Guard: while a request is in flight, new ones are ignored, so two pages cannot be
        // appended at once.
        if (commentsRequest == null) {
            commentsRequest = request;
            commentsRequest.execute(getContext(), new RequestListener<CommentRequests.CommentsResponse>() {
                @Override
                public void onSuccess(CommentRequests.CommentsResponse response) {
                    if (response.result != null) {
                        CommentRequests.CommentsResponse.Result result = response.result;
                        // On a replies screen, a page with fewer than 20 items that is not the
                        // last request would leave a short list, so one more page is fetched
                        // before anything is shown.
                        if (hasParentComment() &&
                            // not all loaded
                            !result.isLastRequest() && result.commentList.size() < 20) {
                            // load extra page
                            pendingComments = response.result.commentList;
                            // Cleared before loadReplies, because the guard above would otherwise
                            // drop the follow-up request.
                            commentsRequest = null;

                            // Example: if the last replies page holds 3 items, those 3 are kept as
                            // pending, prevPage is requested, and its items are shown with the 3
                            // appended after them.
                            loadReplies(response.result.pageModel.prevPage);
                        } else {
                            if (pendingComments != null) {
                                // The pending items belong to the later page, so they go at the
                                // end of this page's list.
                                result.commentList.addAll(pendingComments);
                                pendingComments = null;
                            }
                            adapter.appendComments(result);
                            commentsRequest = null;
                        }
                    } else {
                        // A success with no result still releases the guard so the next load can
                        // run.
                        commentsRequest = null;
                    }
                }

                @Override
                public void onFailure(CommentRequests.CommentsResponse response, VolleyError error) {
                    commentsRequest = null;
                }
            });
        }
    }

    private void refresh(boolean useReplies, final boolean reloadArticle, final boolean showProgress,
        final Runnable onDone) {
        // A full reload cancels the running comment request so its old page is not appended to the
        // fresh list.
        if (reloadArticle && commentsRequest != null) {
            commentsRequest.cancel();
            commentsRequest = null;
        }
        if (useReplies) {
            // The replies screen needs no article request: the parent comment from the bundle
            // becomes the list head, and reply loading starts at its last page.
            adapter.initWithComment(parentComment);
            loadReplies(parentComment.getLastRepliesPage());
        } else {
            // The article is fetched first, and then refresh is entered again with reloadArticle
            // false. The second pass uses the stored response to fill the header, comments and
            // like count.
            if (articleResponse == null || reloadArticle) {
                GRequests.articleRequest(articleId)
                    .showProgress(showProgress)
                    .execute(getContext(), new RequestListener<GResponses.ArticleResponse>() {
                        @Override
                        public void onSuccess(GResponses.ArticleResponse response) {
                            hideErrorView();
                            articleResponse = response;
                            refresh(false, false, false, onDone);
                        }

                        @Override
                        public void onFailure(GResponses.ArticleResponse response, VolleyError error) {
                            handleError(response);
                        }
                    });
                // Returns early so onDone and the spinner reset wait for the second pass that the
                // article callback starts.
                return;
            } else {
                adapter.setArticle(articleResponse);
                // -1 is passed as the comment page number; loadLikeCount then fetches the count
                // separately and delivers it through the bus.
                loadComments(-1);
                loadLikeCount();
            }
        }
        // On the replies path onDone runs as soon as the reply request is sent, not when it
        // finishes.
        if (onDone != null) {
            onDone.run();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The count is not applied directly: it is posted as a LikeEvent and reaches the adapter
     * through onLikeEvent, like the results of toggleLike.
     */
    private void loadLikeCount() {
        LikeRequests.likeCountRequest(articleId).execute(getContext(),
            new RequestListener<GResponses.LikeCountResponse>() {
                @Override
                public void onSuccess(GResponses.LikeCountResponse response) {
                    postEvent(new LikeEvent(response));
                }
            });
    }

    /**
     * Only the user's own comments get edit and delete entries; for any other comment the dialog
     * is shown with an empty list.
     */
    public void showCommentMenu(final CommentRequests.CommentsResponse.CommonComment comment) {
        hideCommentBox();
        List<Pair<String, Runnable>> pairs = new ArrayList<>();
        if (comment.mine) {
            pairs.add(Pair.<String, Runnable>create(getString(R.string.edit), new Runnable() {
                @Override
                public void run() {
                    editComment(comment);
                }
            }));
            pairs.add(Pair.<String, Runnable>create(getString(R.string.delete), new Runnable() {
                @Override
                public void run() {
                    deleteComment(comment);
                }
            }));
        }
        showActionsDialog(getString(R.string.more_actions), pairs);
    }

    private void editComment(CommentRequests.CommentsResponse.CommonComment comment) {
        // Passes the existing comment number where a new comment passes -1, and onCommentWritten
        // uses that to replace the row instead of adding one.
        Comment commentModel =
            Comment.newComment(comment.commentNo, articleId, getParentCommentNo(), comment.getMentionId(),
                comment.getMentionNickname());
        // The editor is filled with the comment's text in the form returned by
        // getContentsForEditing, not its display text.
        commentModel.content = comment.getContentsForEditing();
        writeComment(commentModel);
    }

    private void deleteComment(final CommentRequests.CommentsResponse.CommonComment comment) {
        hideCommentBox();
        AlertDialogFragmentView.showConfirm(getContext(), getString(R.string.delete_confirm_message),
            new AlertDialogFragmentView.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    CommentRequests.deleteRequest(articleId, comment)
                        .checkNetworkConnected(true)
                        .execute(getContext(), new RequestListener<CommentRequests.CommentPostResponse>() {
                            @Override
                            public void onSuccess(CommentRequests.CommentPostResponse response) {
                                // A delete that the server answers with success false only shows
                                // the server message and leaves the list as it is.
                                if (response.success) {
                                    adapter.updatePostedComment(response);
                                    // On a replies screen this also posts a CommentPostEvent, so
                                    // the article screen below updates its comment list.
                                    onCommentPosted(response);
                                } else {
                                    Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                }
            });
    }

    /**
     * On a replies screen a tap starts a reply: tapping the parent gives a plain reply, tapping
     * another reply mentions its author. On the article screen a tap opens the replies screen,
     * unless an edit was asked for and a logged-in user may not comment.
     */
    public void handleCommentClick(CommentRequests.CommentsResponse.CommonComment comment, boolean openOnError) {
        if (hasParentComment()) {
            if (comment.commentNo == getParentCommentNo()) {
                writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), null, null));
            } else {
                writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), comment.userIdNo,
                    comment.userName));
            }
        } else {
            // The permission alert appears only for logged-in users; a logged-out user goes on to
            // the replies screen, where writeComment asks for login.
            if (openOnError && !isCommentWritable() && LoginHelper.currentLoginType().isLogin(getContext())) {
                String message = TextUtils.isEmpty(articleResponse.commentAuthDesc)
                    ? getString(R.string.comment_write_permission_error)
                    : articleResponse.commentAuthDesc;
                AlertDialogFragmentView.showAlert(getContext(), message);
            } else {
                hideCommentBox();
                TabsHelper.showArticleWithReplies(articleId, articleResponse, comment, openOnError);
            }
        }
    }

    /**
     * In article mode nothing happens until the article has loaded, because the permission checks
     * and message read articleResponse. On a replies screen the bundle values are used instead.
     */
    private void writeComment(Comment comment) {
        if (!isArticleMode() || articleResponse != null) {
            if (!LoginHelper.currentLoginType().isLogin(getContext())) {
                // After login the listener reloads the article and then calls writeComment again
                // with the same comment, so the permission check runs with fresh data.
                LoginHelper.currentLoginType()
                    .builder(getContext(), LoggedInListener.forComment(ArticleFragmentView.this, comment))
                    .setMessage(getResources().getString(R.string.need_login), null)
                    .execute();
            } else if (!isCommentWritable()) {
                String defaultMessage = getString(R.string.comment_write_permission_error);
                String message;
                if (isArticleMode()) {
                    // The server's own explanation is preferred; the built-in permission error is
                    // used only when it is empty.
                    message = TextUtils.isEmpty(articleResponse.commentAuthDesc) ? defaultMessage :
                        articleResponse.commentAuthDesc;
                } else {
                    message = TextUtils.isEmpty(commentAuthDesc) ? defaultMessage : commentAuthDesc;
                }
                AlertDialogFragmentView.showAlert(getContext(), message);
            } else {
                // The member level goes to the editor, taken from the article when loaded and from
                // the bundle before that.
                commentFragment.show(comment, getCafeMemberLevel());
            }
        }
    }

    /**
     * Does something only on a replies screen; an article screen takes its updates from the
     * adapter and the bus instead.
     */
    private void onCommentPosted(CommentRequests.CommentPostResponse response) {
        if (hasParentComment()) {
            CommentRequests.CommentsResponse.CommonComment changed =
                    response.result.comment.isComment() ? response.result.comment : response.result.parent;
            adapter.replaceComment(changed);

            CommentPostEvent event = new CommentPostEvent();
            event.articleId = articleId;
            event.comment = changed;
            // The event carries the adapter's current top comments and the new count, so the
            // article screen can update its list without a new request.
            event.comments = adapter.getTopComments();
            event.count = response.result.count;
            postEvent(event);
        }
    }

    /**
     * Only the rows in the visible range are passed to the adapter to stop their media; nothing
     * happens before the adapter exists.
     */
    private void updateListPositions() {
        if (adapter != null) {
            adapter.stopMediaItems(getListView(), getListView().getFirstVisiblePosition(),
                    getListView().getLastVisiblePosition());
        }
    }

    /**
     * Level 99 shows one small icon, 999 another, and any other level, including -1, hides the
     * view so a reused row does not keep an old icon.
     */
    public static void setStaffIconResource(ImageView imageView, int level) {
        switch (level) {
            case 99:
                imageView.setImageResource(R.drawable.gl_ls_icon_staff_small);
                imageView.setVisibility(View.VISIBLE);
                break;
            case 999:
                imageView.setImageResource(R.drawable.gl_ls_icon_master_small);
                imageView.setVisibility(View.VISIBLE);
                break;
            default:
                imageView.setVisibility(View.GONE);
        }
    }

    private boolean isArticleMode() {
        return !hasParentComment();
    }

    private boolean hasParentComment() {
        return parentComment != null;
    }

    public void showArticleMenu() {
        hideCommentBox();
        // Writers get edit and delete; everyone else gets only report. The chosen strings come
        // back in onItemSelected and are matched by their text.
        List<String> items = articleResponse.isWriter ?
                Arrays.asList(getString(R.string.edit), getString(R.string.delete)) :
                Collections.singletonList(getString(R.string.article_report_menu));
        showItemsDialog("ARTICLE_MORE_DIALOG_TAG", getString(R.string.more_actions), items);
    }

    public void openProfileScreen(String userIdNo, boolean isWriter) {
        hideCommentBox();
        openProfile(userIdNo, isWriter);
    }

    private void openProfile(String userIdNo, boolean isWriter) {
        // When logged out, the listener stores the user id and writer flag so the same profile
        // opens after login and reload.
        if (!LoginHelper.currentLoginType().isLogin(getContext())) {
            LoginHelper.currentLoginType()
                    .builder(getContext(), LoggedInListener.forProfile(ArticleFragmentView.this, userIdNo, isWriter))
                    .setMessage(getString(R.string.need_login), null)
                    .execute();
        } else {
            TabsHelper.showProfile(userIdNo, isWriter);
        }
    }

    public void onLikeClicked() {
        hideCommentBox();
        toggleLike();
    }

    private void toggleLike() {
        if (!LoginHelper.currentLoginType().isLogin(getContext())) {
            LoginHelper.currentLoginType().builder(getContext(), LoggedInListener.forLike(ArticleFragmentView.this))
                    .setMessage(getString(R.string.need_login), null)
                    .execute();
        } else if (!isLikeable()) {
            // The server's text explains why liking is not allowed; the generic no-permission
            // string is used only when it is empty.
            String message = TextUtils.isEmpty(articleResponse.likeAuthDesc)
                    ? getString(R.string.no_permissions)
                    : articleResponse.likeAuthDesc;
            AlertDialogFragmentView.showAlert(getContext(), message);
        } else {
            // The current like state is fetched first, so one tap removes an existing like or adds
            // a new one, based on the server state and not on what the screen shows.
            LikeRequests.likeCountRequest(articleId).execute(getContext(),
                new RequestListener<GResponses.LikeCountResponse>() {
                @Override
                public void onSuccess(GResponses.LikeCountResponse response) {
                    if (response.isLike()) {
                        LikeRequests.deleteLikeRequest(articleId, response)
                            .execute(getContext(), new RequestListener<GResponses.LikeResponse>() {
                                @Override
                                public void onSuccess(GResponses.LikeResponse response) {
                                    // Both branches post a LikeEvent, which onLikeEvent applies
                                    // only on screens showing the same article.
                                    postEvent(new LikeEvent(response));
                                }
                            });
                    } else {
                        LikeRequests.likeRequest(articleId, response)
                            .execute(getContext(), new RequestListener<GResponses.LikeResponse>() {
                                @Override
                                public void onSuccess(GResponses.LikeResponse response) {
                                    postEvent(new LikeEvent(response));
                                }
                            });
                    }
                }
            });
        }
    }

    /**
     * -1 stands for no parent and is passed on to Comment.newComment, so article-mode comments are
     * top-level.
     */
    int getParentCommentNo() {
        return parentComment == null ? -1 : parentComment.commentNo;
    }

    /**
     * The article response, once loaded, always wins over the bundle value, which may be stale.
     */
    private boolean isLikeable() {
        return articleResponse == null ? likeable : articleResponse.isLikeable;
    }

    private boolean isCommentWritable() {
        return articleResponse == null ? commentWritable : articleResponse.isCommentWritable;
    }

    private int getCafeMemberLevel() {
        return articleResponse == null ? cafeMemberLevel : articleResponse.cafeMemberLevel;
    }

    /**
     * Closes the editor only when it is visible; most user actions on this screen call this first
     * so the editor does not stay open behind a dialog or a new screen.
     */
    public void hideCommentBox() {
        if (commentFragment.getVisibility() == View.VISIBLE) {
            commentFragment.closeEditor();
        }
    }

    /**
     * Three steps: a login prompt, then a confirm dialog (confirm false), then the request
     * (confirm true) from the dialog's callback. After login the flow restarts at the dialog step.
     */
    void reportArticle(boolean confirm) {
        if (!LoginHelper.currentLoginType().isLogin(getContext())) {
            LoginHelper.currentLoginType().builder(getContext(), LoggedInListener.forReport(ArticleFragmentView.this))
                    .setMessage(getString(R.string.need_login), null)
                    .execute();
        } else if (!confirm) {
            AlertDialogFragmentView.showConfirm(getContext(), getString(R.string.article_report_alert_message),
                    new AlertDialogFragmentView.ConfirmListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog, int which) {
                            reportArticle(true);
                        }
                    });
        } else {
            GRequests.reportArticleRequest(articleId)
                    .checkNetworkConnected(true)
                    .execute(getContext(), new RequestListener<Responses.SuccessResponse>() {
                        @Override
                        public void onSuccess(Responses.SuccessResponse response) {
                            // A response with success false shows nothing; only transport failures
                            // reach the toast in onFailure.
                            if (response.success) {
                                Toast.makeText(getContext(), getString(R.string.article_report_completed), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Responses.SuccessResponse response, VolleyError error) {
                            Toast.makeText(getContext(), Response.getErrorMessage(getContext(), response),
                                Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @Subscribe
    public void onConfigChanged(SdkUtils2.ConfigChangedEvent event) {
        // After a configuration change the editor is closed and media in the visible rows is
        // stopped.
        hideCommentBox();
        updateListPositions();
    }

    @Subscribe
    public void onLikeEvent(LikeEvent event) {
        // Like events are bus-wide, so each screen applies only the ones for its own article; the
        // id comes from LikeEvent.parseArticleId and is -1 when it cannot be read.
        if (event.articleId == articleId) {
            adapter.setLike(event);
        }
    }

    @Subscribe
    public void onCommentEvent(CommentPostEvent event) {
        // Only the article screen applies these events; the replies screen that posted one ignores
        // it.
        if (isArticleMode() && event.articleId == articleId) {
            adapter.onCommentChanged(event);
        }
    }

    @Subscribe
    public void onCommentWritten(final CommentFragmentView.CommentEvent event) {
        // A save response causes a full reload, because it does not carry a list row the adapter
        // could insert.
        if (event.saveResponse != null && event.comment.articleId == articleId) {
            // The newer API hands back the comment in the web page's form, not a list row: reload.
            onRetry();
        } else if (event.postResponse != null && event.comment.articleId == articleId) {
            // A comment id other than -1 marks an edit (see editComment), so the row is replaced
            // in place.
            if (event.comment.id != -1) {
                adapter.replaceComment(event.postResponse.result.comment);
            } else {
                // A new comment is added only when the editor was opened from the same kind of
                // screen, so a reply written on a replies screen is not added as a top-level row
                // on the article screen below it.
                boolean updateList = isArticleMode() && event.from == CommentFragmentView.From.ARTICLE
                        || hasParentComment() && event.from == CommentFragmentView.From.REPLIES;
                if (updateList) {
                    adapter.addPostedComment(event.postResponse);
                    // Waits 100 ms so the list has picked up the added row before jumping to the
                    // last position, where the new comment was appended.
                    getListView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getListView()
                                .setSelection(getListView().getCount() - 1);
                        }
                    }, 100);
                }
                // Runs even when the list was not changed, so the article screen still gets the
                // CommentPostEvent from a replies screen.
                onCommentPosted(event.postResponse);
            }
        }
    }

    @Subscribe
    public void onItemSelected(ItemsDialogFragmentView.ItemSelection selection) {
        // Other item dialogs post the same event type, so only the tag set by showArticleMenu is
        // handled here.
        if (TextUtils.equals(selection.tag, "ARTICLE_MORE_DIALOG_TAG")) {
            if (TextUtils.equals(selection.item, getString(R.string.edit))) {
                ArticleActions.openArticleWriter(getContext(), articleResponse.articleId);
            } else if (TextUtils.equals(selection.item, getString(R.string.delete))) {
                ArticleActions.deleteArticle(getContext(), ArticleFragmentView.this,
                    articleResponse.articleId, false);
            } else if (TextUtils.equals(selection.item, getString(R.string.article_report_menu))) {
                reportArticle(false);
            }
        }
    }

    @Subscribe
    public void onArticleSaved(WriteFragmentView.SaveArticleModel model) {
        // Any saved article reloads this screen, whichever article was saved.
        onRetry();
    }

    /**
     * Runs the action that was stopped by a login prompt once login succeeds. It holds the screen
     * weakly, so a pending login does not keep a closed screen alive.
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {
        private final LoggedInListener.After after;
        private final WeakReference<ArticleFragmentView> viewRef;
        private final Comment comment;
        private final String profile;
        /**
         * Writer flag passed to openProfile; it is used only for PROFILE.
         */
        private final boolean flag;

        enum After {
            COMMENT, LIKE, PROFILE, REPORT
        }

        private LoggedInListener(LoggedInListener.After after, ArticleFragmentView view, Comment comment,
            String profile, boolean flag) {
            this.after = after;
            this.viewRef = new WeakReference<>(view);
            this.comment = comment;
            this.profile = profile;
            this.flag = flag;
        }

        private static LoggedInListener forComment(ArticleFragmentView view, Comment comment) {
            return new LoggedInListener(After.COMMENT, view, comment, null, false);
        }

        private static LoggedInListener forLike(ArticleFragmentView view) {
            return new LoggedInListener(After.LIKE, view, null, null, false);
        }

        private static LoggedInListener forProfile(ArticleFragmentView view, String profile, boolean flag) {
            return new LoggedInListener(After.PROFILE, view, null, profile, flag);
        }

        private static LoggedInListener forReport(ArticleFragmentView view) {
            return new LoggedInListener(After.REPORT, view, null, null, false);
        }

        @Override
        public void onLoggedIn(boolean success) {
            if (success) {
                final ArticleFragmentView view = this.viewRef.get();
                if (view != null) {
                    // Reloads the article with a progress indicator first, so the replayed action
                    // sees the permissions of the logged-in user.
                    view.refresh(false, true, true, new Runnable() {
                        @Override
                        public void run() {
                            // The reference is read again because the runnable runs after a
                            // network round trip, when the screen may be gone.
                            ArticleFragmentView view = viewRef.get();
                            if (view != null) {
                                switch (after) {
                                    case COMMENT:
                                        view.writeComment(comment);
                                        break;
                                    case LIKE:
                                        view.toggleLike();
                                        break;
                                    case PROFILE:
                                        view.openProfile(profile, flag);
                                        break;
                                    case REPORT:
                                        // Restarts reporting at the confirm step, so logging in
                                        // never sends a report by itself.
                                        view.reportArticle(false);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Like state for one article, built from either a count response or a like/unlike response, so
     * both kinds of update reach the adapter the same way.
     */
    public static class LikeEvent extends BaseModel {
        public final int articleId;
        public final int count;
        public final boolean reacted;

        LikeEvent(GResponses.LikeCountResponse response) {
            articleId = parseArticleId(response.contentsId);
            count = response.getLikeReaction().count;
            reacted = response.getLikeReaction().isReacted;
        }

        LikeEvent(GResponses.LikeResponse response) {
            articleId = parseArticleId(response.contentsId);
            count = response.count;
            reacted = response.isReacted;
        }

        /**
         * Splits the content id on underscores and reads the third part as the number: "a_b_42"
         * gives 42, while an id with fewer than three parts gives -1, which matches no article.
         */
        int parseArticleId(String contentId) {
            String[] parts = TextUtils.split(contentId, "_");
            return parts.length < 3 ? -1 : Integer.valueOf(parts[2]);
        }
    }

    /**
     * Sent from a replies screen to the article screen with the changed top-level comment, the new
     * count and the current top comments from the adapter.
     */
    static class CommentPostEvent {
        int articleId;
        CommentRequests.CommentsResponse.CommonComment comment;
        CommentRequests.CommentsResponse.Count count;
        List<CommentRequests.CommentsResponse.CommonComment> comments;
    }
}
