/*
 * Backs a list of a board's articles, loading them page by page and keeping the rows current from
 * bus events. reload resets the paging state and calls loadPage. loadPage builds either a search
 * request by page number or a board request keyed by the previous response's lastArticleId, and on
 * success turns the response into notice, article or empty rows through toItems. The scroll
 * listener installed by attach calls loadMoreIfNeeded near the bottom, where pendingRequest and
 * nextPage keep one request in flight and stop at the last page. The @Subscribe handlers find a
 * row by article id and then patch its like or comment counts, remove it, or reload after a save.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.util.FeatureChecker;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.article.ArticleActions;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;
import com.naver.glink.android.sdk.ui.article.CommentFragmentView;
import com.naver.glink.android.sdk.ui.articles.holder.ArticleViewHolder;
import com.naver.glink.android.sdk.ui.articles.holder.NoticeViewHolder;
import com.naver.glink.android.sdk.ui.write.WriteFragmentView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ArticlesAdapter extends ArrayAdapter<ArticlesAdapter.ArticleItem> {

    /**
     * 한 페이지의 게시글 수.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * 로딩을 미리 시작할 거리.
     */
    private static final int PREFETCH_THRESHOLD = 10;
    /**
     * 더이상 가져올 페이지가 없음을 가리키는 값.
     */
    private static final int NO_MORE_PAGES = -1;

    /**
     * Called from each request's onFinally with the page number that was requested, plus whatever
     * response and error were passed there; the search screen uses it to refresh its header once
     * results arrive.
     */
    public interface LoadCallback {
        void onResult(int page, Responses.ArticlesResponse responses, VolleyError err);
    }

    /**
     * 게시글 표시 타입.
     */
    private static final int TYPE_ARTICLE = 0;
    private static final int TYPE_ARTICLE_THUMB = 1;
    private static final int TYPE_ARTICLE_TWO_LINE = 2;
    private static final int TYPE_ARTICLE_THUMB_TWO_LINE = 3;
    private static final int TYPE_NOTICE = 4;

    /**
     * The types serve as indexes 0 to 5, and getViewTypeCount returns TYPE_EMPTY + 1, so
     * TYPE_EMPTY must stay the largest value and any new type must keep the numbers contiguous.
     */
    private static final int TYPE_EMPTY = 5;

    /**
     * One list row; toItems gives the TYPE_EMPTY placeholder a null article, which is why findItem
     * checks for null before comparing ids.
     */
    public static class ArticleItem {
        public final int viewType;
        // 게시글 객체
        public final Article article;

        ArticleItem(int viewType, Article article) {
            this.viewType = viewType;
            this.article = article;
        }
    }

    /**
     * Optional; handleFinished only calls it when it has been set.
     */
    private LoadCallback listener;

    /**
     * 검색 등에 넘겨 줄 컨텍스트.
     */
    private Context context;
    /**
     * 로딩을 요청할 메뉴 id.
     */
    private int menuId;
    /**
     * 검색 쿼리 스트링. 넣어 있으면 검색 모드로 동작한다.
     */
    private String searchQuery;
    /**
     * 현재 메뉴.
     */
    private Menu menu;
    /**
     * 최근에 로딩된 응답. 페이지 번호가 아니라 키가 있는 경우를 위해 사용.
     */
    private Responses.ArticlesResponse lastResponse;
    /**
     * 진행 중인 요청이 있으면.
     */
    private Request<Responses.ArticlesResponse> pendingRequest;
    /**
     * 마지막으로 로딩된 페이지의 번호. NO_MORE_PAGES 이면 끝.
     */
    private int nextPage;

    /**
     * Passing resource 0 to super is fine because getView inflates every row itself instead of
     * using ArrayAdapter's default text layout.
     */
    public ArticlesAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }


    /**
     * Picks one of four article layouts from two questions: whether the article has a thumbnail,
     * and whether needsTwoLines says its info row overflows the screen width.
     */
    private int viewTypeOf(Article article) {
        int type = 0;
        if (article.thumbnailImage == null) {
            // 정보가 한 줄에 다 들어가지 않으면 두 줄로 표시한다.
            if (needsTwoLines(article)) {
                type = TYPE_ARTICLE_TWO_LINE;
            } else {
                type = TYPE_ARTICLE;
            }
        } else {
            // 정보가 한 줄에 다 들어가지 않으면 두 줄로 표시한다.
            if (needsTwoLines(article)) {
                type = TYPE_ARTICLE_THUMB_TWO_LINE;
            } else {
                type = TYPE_ARTICLE_THUMB;
            }
        }
        return type;
    }

    /**
     * 로딩할 페이지에 해당하는 Request 를 만들어서 리턴한다.
     */
    private Request<Responses.ArticlesResponse> buildRequest(int page) {
        Request<Responses.ArticlesResponse> request;

        // Search results are paged by number, while the board list is paged by key through the
        // previous response's lastArticleId, so the page argument only matters when searching.
        if (isSearching()) {
            // 검색 중인 경우
            request = Requests.searchRequest(menuId, searchQuery, page, PAGE_SIZE);
        } else {
            // 일반 게시글 조회
            // 로딩된 게시글이 없으면 -1 을 전달해서 초기 요청을 보낸다.
            int lastArticleId = lastResponse == null ? -1 : lastResponse.metadata.lastArticleId;
            request = Requests.articlesRequest(menuId, lastArticleId, PAGE_SIZE);
        }

        return request;
    }

    /**
     * Builds the rows for one response: first its notices, minus any whose id is in
     * FeatureChecker's hidden-notice list, then its articles. A response with no articles gets a
     * single TYPE_EMPTY row instead, so the list can show the empty message.
     */
    private List<ArticleItem> toItems(Responses.ArticlesResponse responses) {
        List<ArticleItem> items = new ArrayList<>();
        List<Integer> hiddenIds = FeatureChecker.getHiddenNoticeIds(context);

        // 상단에 공지를 나열하고
        for (Article notice : responses.notices) {
            if (!hiddenIds.contains(notice.articleId)) {
                items.add(new ArticleItem(TYPE_NOTICE, notice));
            }
        }
        // 하단에 일반 게시물을 나열한다.
        if (responses.articles.isEmpty()) {
            items.add(new ArticleItem(TYPE_EMPTY, null));
        } else {
            for (Article article : responses.articles) {
                items.add(new ArticleItem(viewTypeOf(article), article));
            }
        }

        return items;
    }

    /**
     * 첫 로딩을 시작한다.
     * @param menuId 로딩할 메뉴 id.
     */
    public void reload(int menuId, boolean showProgress) {
        // 중복으로 로딩이 될 수 있으므로 이전 요청을 취소.
        if (pendingRequest != null) {
            // The previous request is cancelled so that its result is not mixed with the new
            // menu's pages. Clearing the reference lets the new request become the tracked one.
            pendingRequest.cancel();
            pendingRequest = null;
        }

        this.menuId = menuId;
        // A nextPage of 0 means nothing is loaded yet. The next request is page 1, whose response
        // clears the list, and attach's scroll listener does not prefetch while the value is 0.
        // Clearing menu and lastResponse makes page 1 take its menu from the response and makes
        // the board request start from lastArticleId -1.
        nextPage = 0;
        menu = null;
        lastResponse = null;
        loadPage(showProgress);
    }

    private void loadPage(final boolean showProgress) {
        // A menuId of -1 means there is nothing to load, so no request, refresh event or callback
        // happens.
        if (menuId != -1) {
            // Captured as final so the callbacks know which page they answer: page 1 replaces the
            // rows and later pages append. For example, after reload nextPage is 0, so page is 1;
            // on success nextPage becomes 1 and the next call asks for page 2.
            final int page = nextPage + 1;
            pendingRequest = buildRequest(page);
            pendingRequest.showProgress(showProgress)
                    .execute(context, new RequestListener<Responses.ArticlesResponse>() {
                        @Override
                        public void onSuccess(Responses.ArticlesResponse response) {
                            handleResponse(response);
                        }

                        @Override
                        public void onFinally(Responses.ArticlesResponse response, VolleyError error) {
                            handleFinished(response, error);
                        }

                        // nextPage changes only here in onSuccess, so a request that never
                        // succeeds leaves it as it was and the next scroll asks for the same page
                        // again.
                        private void handleResponse(Responses.ArticlesResponse response) {
                            if (page == 1) {
                                // Clearing here rather than in reload keeps the old rows on screen
                                // until the first page of the new load arrives.
                                clear();
                                if (menu == null) {
                                    // 새로 가져오는데 메뉴 정보가 없으면 응답에서 가져온다.
                                    menu = response.menu;
                                }
                            }
                            addAll(toItems(response));
                            lastResponse = response;
                            // For example, a first response that is not the last page moves
                            // nextPage from 0 to 1. An empty or final response sets NO_MORE_PAGES
                            // (-1), and loadMoreIfNeeded then stops.
                            nextPage = isLastPage(response) ? NO_MORE_PAGES : (nextPage + 1);
                        }

                        private void handleFinished(Responses.ArticlesResponse response, VolleyError error) {
                            // Runs after success and failure alike. It posts a refresh event,
                            // reports to the LoadCallback and clears pendingRequest, which is what
                            // allows loadMoreIfNeeded to start the next page.
                            EventBus.post(new ArticlesFragmentView.ArticlesRefreshEvent());
                            if (listener != null) {
                                listener.onResult(page, response, error);
                            }
                            pendingRequest = null;
                        }
                    });
        }
    }

    /**
     * Linear scan that returns the first row with the given article id, or null if there is none.
     */
    private ArticleItem findItem(int articleId) {
        ArticleItem found = null;
        for (int i = 0; i < getCount(); i++) {
            ArticleItem item = getItem(i);
            // 빈 항목은 게시글 객체가 null 이다.
            if (item.article != null && item.article.articleId == articleId) {
                found = item;
                break;
            }
        }
        return found;
    }

    private void loadMoreIfNeeded() {
        // Guards against overlapping requests and against loading past the last page; loadPage
        // itself checks neither.
        if (pendingRequest == null && nextPage != NO_MORE_PAGES) {
            loadPage(false);
        }
    }

    private boolean isLastPage(Responses.ArticlesResponse responses) {
        // An empty articles list always ends paging; otherwise search responses use
        // metadata.isLastPage and board responses use metadata.isLast.
        return responses.articles.isEmpty() ? true : isSearching() ? responses.metadata.isLastPage : responses.metadata.isLast;
    }

    private boolean needsTwoLines(Article article) {
        // Reserves 84 dp beside the info row without a thumbnail and 146 dp with one, converted by
        // DimenUtils.dpToPx, and asks for two lines when that reserve plus the measured info width
        // exceeds the screen width. For example, with a 1080 px screen, a 438 px reserve and a 700
        // px info width, 1138 > 1080, so two lines are used.
        int reservedWidth = article.thumbnailImage == null ? DimenUtils.dpToPx(84.0F) : DimenUtils.dpToPx(146.0F);
        return SdkUtils.getDisplayConfig().getScreenSize().x < reservedWidth + article.getMeasureInfosWidth(context);
    }

    /**
     * Paging by scroll depends on this call; it sets this adapter on the list and replaces any
     * scroll listener the list already had.
     */
    public void attach(ListView listView) {
        listView.setAdapter(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prefetches once fewer than PREFETCH_THRESHOLD rows remain below the visible
                // ones. With 40 rows, the first visible at 25 and 6 visible, 40 < 25 + 6 + 10 =
                // 41, so the next page is requested.
                if (nextPage != 0 && totalItemCount < (firstVisibleItem + visibleItemCount + PREFETCH_THRESHOLD)) {
                    loadMoreIfNeeded();
                }
            }
        });
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * 검색을 시작한다.
     */
    void setSearch(Menu menu, String query) {
        // The rows are cleared at once so old results disappear; an empty query only clears the
        // rows and stores the menu, without any request.
        searchQuery = query;
        clear();
        if (!TextUtils.isEmpty(query)) {
            reload(menu.getMenuId(), true);
        }
        // Assigned after reload, which resets menu to null, so the caller's menu is kept and a
        // page 1 response handled later does not replace it.
        this.menu = menu;
    }

    private boolean isSearching() {
        return !TextUtils.isEmpty(searchQuery);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Six types, 0 to 5, so ListView keeps a separate recycle pool for each and a convertView
        // always comes from a row of the same type.
        return TYPE_EMPTY + 1;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        final int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_ARTICLE:
            case TYPE_ARTICLE_THUMB:
            case TYPE_ARTICLE_TWO_LINE:
            case TYPE_ARTICLE_THUMB_TWO_LINE: {
                // Stubs are revealed only at inflation. This works because recycled views come
                // back with the same view type, so one-line and two-line stubs never mix. The
                // thumbnail side follows the orientation at inflation time: right in portrait,
                // left otherwise.
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_articles_article,
                            parent, false);

                    if (SdkUtils.isPortrait()) {
                        final View thumbViewStub = view.findViewById(R.id
                                .right_thumbnail_view_stub);
                        thumbViewStub.setVisibility(View.VISIBLE);
                    } else {
                        final View thumbViewStub = view.findViewById(R.id
                                .left_thumbnail_view_stub);
                        thumbViewStub.setVisibility(View.VISIBLE);
                    }

                    switch (viewType) {
                        case TYPE_ARTICLE:
                        case TYPE_ARTICLE_THUMB: {
                            view.findViewById(R.id.infos_view_stub).setVisibility(View.VISIBLE);
                            break;
                        }
                        case TYPE_ARTICLE_TWO_LINE:
                        case TYPE_ARTICLE_THUMB_TWO_LINE: {
                            view.findViewById(R.id.two_line_infos_view_stub).setVisibility(View
                                    .VISIBLE);
                            break;
                        }

                    }

                    int space = DimenUtils.dpToPxByOrientation(24.0F, 18.0F);
                    view.setPadding(space, 0, space, 0);
                }

                // The holder is kept in the view's tag so recycled views reuse it.
                ArticleViewHolder articleHolder = (ArticleViewHolder) view.getTag();
                if (articleHolder == null) {
                    articleHolder = new ArticleViewHolder(view);
                    view.setTag(articleHolder);
                }

                // The search query is passed to the holder as well; outside search mode it is null
                // or empty.
                articleHolder.bind(context, getItem(position).article, searchQuery);
                // Applied on every bind, not only at inflation, because a recycled view may
                // previously have been the last row and must lose its extra bottom space.
                applyBottomPadding(position, view);
                break;
            }

            case TYPE_NOTICE: {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_articles_notice,
                            parent, false);
                    final int space = DimenUtils.dpToPxByOrientation(24.0F, 18.0F);
                    view.setPadding(space, 0, space, 0);
                }
                NoticeViewHolder holder = (NoticeViewHolder) view.getTag();
                if (holder == null) {
                    holder = new NoticeViewHolder(view);
                    view.setTag(holder);
                }
                holder.bind(context, getItem(position).article);
                break;
            }
            case TYPE_EMPTY: {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout
                            .item_profile_articles_empty, parent, false);
                    // Gives 80 dp of top space in portrait and 40 dp otherwise.
                    final int topSpace = SdkUtils.isPortrait() ? DimenUtils.dpToPx(80) : DimenUtils.dpToPx(40);
                    view.setPadding(0, topSpace, 0, 0);
                }
                final TextView empty = (TextView) view.findViewById(R.id.tv_no_article_error);
                empty.setText(R.string.article_empty);
                break;
            }
            default: {
                // Reached only if an item was built with a type outside 0 to 5.
                throw new IllegalStateException("지원하지 않는 view type 입니다.");
            }
        }

        return view;
    }

    private void applyBottomPadding(int position, View view) {
        // Only the last row gets bottom padding; 20 / 4 is integer division, so 5 dp is converted.
        int bottomPadding = position == getCount() - 1 ? DimenUtils.dpToPx(20 / 4) : 0;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingLeft(), bottomPadding);
    }

    /**
     * 좋아요를 한 게시글을 찾아서 표시를 변경한다.
     */
    @Subscribe
    public void onLikeEvent(ArticleFragmentView.LikeEvent event) {
        // The row's Article is changed in place and notifyDataSetChanged redraws it; events for
        // articles not loaded here are ignored.
        ArticleItem artileItem = findItem(event.articleId);
        if (artileItem != null) {
            artileItem.article.likeCount = event.count;
            artileItem.article.likeIt = event.reacted;
            notifyDataSetChanged();
        }
    }

    /**
     * 게시글 댓글을 달았을 때 해당하는 게시글을 찾아서 표시를 변경한다.
     */
    @Subscribe
    public void onPostResult(CommentFragmentView.PostResult postResult) {
        // Only successful posts change anything; the total comment count from the response
        // replaces the stored count of the article whose id is postResult.code.
        if (postResult.response != null && postResult.response.success) {
            ArticleItem artileItem = findItem(postResult.code);
            if (artileItem != null) {
                artileItem.article.commentCount =
                        postResult.response.result
                                .count.total;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 현재 로딩된 게시글에 대한 댓글 변경이 있으면 새로 카운트를 갱신한다.
     */
    @Subscribe
    public void onCommentResult(CommentFragmentView.CommentEvent event) {
        if (event.postResponse != null && event.postResponse.success) {
            // Same update as onPostResult, except the article is found through the comment's
            // articleId.
            ArticleItem artileItem = findItem(event.comment.articleId);
            if (artileItem != null) {
                artileItem.article.commentCount =
                        event.postResponse.result.count.total;
                notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void onArticleDeleted(ArticleActions.ArticleDeletedEvent event) {
        // Removes only the first row found with that id.
        ArticleItem artileItem = findItem(event.articleNo);
        if (artileItem != null) {
            remove(artileItem);
            notifyDataSetChanged();
        }
    }

    public void setLoadCallback(LoadCallback listener) {
        this.listener = listener;
    }

    /**
     * 모델이 변동이 되었을 때 호출되는 이벤트.
     */
    @Subscribe
    public void onSaveModel(WriteFragmentView.SaveArticleModel saveArticle) {
        // 같은 메뉴이거나 menuId 가 0 이면 새로 로딩한다.
        if (menuId == saveArticle.response.menuId || menuId == 0) {
            // A menuId of 0 reloads on any save; otherwise the reload happens only when the saved
            // article's menuId matches, restarting from page 1 with progress shown.
            ArticlesAdapter.this.reload(menuId, true);
        }
    }
}
