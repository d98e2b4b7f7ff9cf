/*
 * Shows the member's articles in three tabs, filled by paged requests. onCreate reads the member
 * id, the three counts, the own-profile flag and the starting tab type from the arguments.
 * onViewCreated then labels and wires the tabs, sets up the list and starts the first load. Tab
 * switches and retries go through onRetry, which cancels any request in flight, marks the selected
 * tab and resets paging. load chains pages through GRequests.memberArticleRequest using the
 * nextOffset the server returns, and the scroll listener calls it when the last row comes into
 * view. pending and lastPage keep requests to one at a time and stop them after the last page.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.ui.parent.PlugListFragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;

/**
 * The articles a member wrote ("W"), commented on ("C") or, on the user's own profile, liked
 * ("L"), one tab each with its count. Pages of 10 follow one another by offset as the list is
 * scrolled; a tap opens the article.
 */
public class ProfileArticlesFragmentView extends PlugListFragmentView {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_MEMBER_ID = "com.naver.glink.ARG_MEMBER_ID";
    private static final String ARG_COUNTS = "com.naver.glink.ARG_COUNTS";
    private static final String ARG_IS_WRITER = "com.naver.glink.ARG_IS_WRITER";
    private static final String ARG_TYPE = "com.naver.glink.ARG_TYPE";
    /**
     * TYPES, TAB_IDS and TAB_LABELS are parallel arrays: index 0 is written, 1 commented, 2 liked,
     * in the same order as the counts array.
     */
    private static final String[] TYPES = {"W", "C", "L"};
    private static final int[] TAB_IDS = {R.id.profile_articles_write_tab, R.id.profile_articles_comment_tab,
            R.id.profile_articles_like_tab};
    private static final int[] TAB_LABELS = {R.string.profile_articles_written, R.string.profile_articles_commented,
            R.string.profile_articles_liked};

    private String memberId;
    private int[] counts;
    private boolean isWriter;
    private String type;
    private ArticleAdapter adapter;
    private Request<Responses.MemberArticlesResponse> pending;
    /**
     * -1 until the first page of the current tab arrives; after that it holds the offset the
     * server gave for the next page.
     */
    private int nextOffset;
    private boolean lastPage;

    public ProfileArticlesFragmentView(Context context) {
        super(context);
    }

    /**
     * @param isWriter whether this is the user's own profile; only then is the liked tab there
     */
    public static ProfileArticlesFragmentView newInstance(Context context, String memberId, int writeCount,
            int commentCount, int likeCount, boolean isWriter, String type) {
        ProfileArticlesFragmentView fragment = new ProfileArticlesFragmentView(context);
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        // Stored in the same order as TYPES so onViewCreated can pair counts[i] with tab i.
        args.putIntArray(ARG_COUNTS, new int[]{writeCount, commentCount, likeCount});
        args.putBoolean(ARG_IS_WRITER, isWriter);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        memberId = getArguments().getString(ARG_MEMBER_ID);
        counts = getArguments().getIntArray(ARG_COUNTS);
        isWriter = getArguments().getBoolean(ARG_IS_WRITER);
        type = getArguments().getString(ARG_TYPE);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_profile_articles, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabsHelper.popTopChild();
            }
        });
        for (int i = 0; i < TYPES.length; i++) {
            TextView tab = (TextView) view.findViewById(TAB_IDS[i]);
            // The label format receives the tab's count, for example writeCount for the written
            // tab.
            tab.setText(getContext().getString(TAB_LABELS[i], counts[i]));
            // Tabs 0 and 1 always show; the liked tab at index 2 shows only when isWriter is true.
            tab.setVisibility(i < 2 || isWriter ? View.VISIBLE : View.GONE);
            final String tabType = TYPES[i];
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected also reloads it from the first
                    // page, because onRetry resets paging either way.
                    type = tabType;
                    onRetry();
                }
            });
        }
        adapter = new ArticleAdapter(getContext());
        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires once the last row is visible, for example first 5, visible 5, total 10.
                // onScroll repeats while scrolling, and load's pending check keeps that to one
                // request. total > 0 stops an empty list from loading by itself; the first page
                // comes from onRetry.
                if (total > 0 && first + visible >= total) {
                    load(false);
                }
            }
        });
        onRetry();
    }

    @Override
    public void onRetry() {
        // Cancelling keeps a response for the previous tab from landing in the list after a
        // switch.
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        for (int i = 0; i < TYPES.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(TYPES[i].equals(type));
        }
        // Back to -1 so load treats the next request as the first page, and its response clears
        // the adapter.
        nextOffset = -1;
        lastPage = false;
        load(true);
    }

    /**
     * The first page goes without an offset and replaces the list.
     */
    private void load(boolean showProgress) {
        if (pending != null || lastPage) {
            return;
        }
        // Captured before the request so the listener clears the adapter only for the page that
        // started from -1.
        final boolean first = nextOffset == -1;
        // The offset is sent as a string, so the first page sends "-1".
        pending = GRequests.memberArticleRequest(type, String.valueOf(nextOffset), "nextOffset", memberId);
        pending.showProgress(showProgress).execute(getContext(), new RequestListener<Responses.MemberArticlesResponse>() {
            @Override
            public void onSuccess(Responses.MemberArticlesResponse response) {
                hideErrorView();
                if (first) {
                    adapter.clear();
                }
                adapter.addAll(response.articles);
                nextOffset = response.metadata.nextOffset;
                // An empty page also ends paging, so scroll loads stop even if isLastPage is never
                // set.
                lastPage = response.metadata.isLastPage || response.articles.isEmpty();
            }

            @Override
            public void onFailure(Responses.MemberArticlesResponse response, VolleyError error) {
                handleError(response);
            }

            @Override
            public void onFinally(Responses.MemberArticlesResponse response, VolleyError error) {
                // Runs after success and failure alike, so a failed page can be requested again by
                // scrolling or by retry.
                pending = null;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TabsHelper.showArticle(adapter.getItem(position).articleId);
    }

    private static class ArticleAdapter extends ArrayAdapter<Article> {
        ArticleAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused; only when none is given is a new one inflated.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_article, parent, false);
            }
            Article article = getItem(position);
            ((TextView) view.findViewById(R.id.article_subject)).setText(article.subject);
            ((TextView) view.findViewById(R.id.article_infos)).setText(getContext().getString(
                    R.string.profile_article_infos, article.menuName, article.writeDateTime,
                    article.commentCount, article.likeCount));
            return view;
        }
    }
}
