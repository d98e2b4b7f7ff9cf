/*
 * Runs the article search screen. It opens on a list of stored search history, and a search swaps
 * the list over to an ArticlesAdapter in search mode. The query box and menu name exist in two
 * copies, headerView and the list's empty view, and updateAllViews pushes the shared queryString,
 * menu and latest searchResponse into both so whichever copy is visible stays current. Typing
 * flows through setQueryString, while search() stores the query in history and starts the
 * adapter's load. The adapter's LoadCallback then keeps the response so the headers can show the
 * result count.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.util.ColoredTextBuilder;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.util.FeatureChecker;
import com.naver.glink.android.sdk.util.MaxLengthInputFilter;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.util.SimpleTextWatcher;
import com.naver.glink.android.sdk.util.StringUtils;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.parent.PlugListFragmentView;
import com.squareup.otto.Subscribe;

/**
 * 게시글들 searching 화면.
 */
public class SearchArticlesFragmentView extends PlugListFragmentView {

    /**
     * Bundle key under which newInstance stores the menu and onCreate reads it back.
     */
    private static final String ARG_MENU = "com.naver.glink.ARG_MENU";

    private static final String TAG = "SearchArticles";

    /**
     * Applied to the query box through MaxLengthInputFilter.
     */
    private static final int MAX_QUERY_LENGTH = 100;

    private Menu menu;

    private HistoryAdapter historyAdapter;

    private ArticlesAdapter articlesAdapter;

    private View headerView;

    /**
     * Current query text shared by both header copies; it stays null until the first change.
     */
    private String queryString;

    /**
     * Last search response delivered through the LoadCallback; search() resets it to null when a
     * new search starts.
     */
    private Responses.ArticlesResponse searchResponse;

    public SearchArticlesFragmentView(Context context) {
        super(context);
    }

    /**
     * The menu travels in the arguments bundle and is read back in onCreate, and the header code
     * reads its name, so one must be given.
     */
    public static SearchArticlesFragmentView newInstance(Context context, Menu menu) {
        SearchArticlesFragmentView view = new SearchArticlesFragmentView(context);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_MENU, menu);
        view.setArguments(bundle);
        return view;
    }

    /**
     * 상단 view 들(두 개) 을 업데이트한다.
     * @param responses search 응답. 검색이후에 서버에서 중요 정보를 전달 받음.
     * @param createViews 리스너 등을 설정해야 하는지.
     */
    private void updateHeaderViews(View headerView, Responses.ArticlesResponse responses, boolean
            createViews) {
        // The same lookups run on headerView and on the empty view, so both layouts must contain
        // these ids.
        TextView menuNameText = (TextView) headerView.findViewById(R.id.menu_name);
        EditText queryEdit = (EditText) headerView.findViewById(R.id.query_string);
        Button showHistoryButton = (Button) headerView.findViewById(R.id.show_histories_button);
        // The show-history button is offered only while something other than history is listed.
        showHistoryButton.setVisibility(isShowingHistory() ? View.GONE : View.VISIBLE);
        final View queryStringDeletion = headerView.findViewById(R.id.query_string_deletion);
        final View searchButton = headerView.findViewById(R.id.search);

        // 생성. 한번만 해야 한다.
        if (createViews) {
            // Listeners are attached only on the createViews call; calling it again with true
            // would add a second TextWatcher to the same box.
            final int searchEdgeSpace = DimenUtils.dpToPxByOrientation(24.0F, 18.0F);
            headerView.setPadding(searchEdgeSpace, searchEdgeSpace, searchEdgeSpace, 0);

            menuNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SdkUtils.isLandscape() ? 20.0F :
                    16.0F);
            menuNameText.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    showMenuPicker();
                }
            });

            searchButton.setEnabled(!StringUtils.isBlank(queryString));
            SdkUtils.getTheme().applyTheme(searchButton);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchArticlesFragmentView.this.search(queryString);
                }
            });

            queryStringDeletion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing goes through setQueryString, which empties both boxes, disables
                    // search and hides this delete button.
                    setQueryString("");
                }
            });

            queryEdit.setFilters(new InputFilter[]{
                    new MaxLengthInputFilter(MAX_QUERY_LENGTH)
            });
            queryEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke updates queryString, and the history list is redrawn so each
                    // entry's highlight follows the new text.
                    setQueryString(s.toString());
                    if (isShowingHistory()) {
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            });
            queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The keyboard's search action runs the same search as the button.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search(queryString);
                        handled = true;
                    }
                    return handled;
                }
            });

            showHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistory(true);
                }
            });
        }

        // 상태 업데이트.
        if (!TextUtils.equals(menuNameText.getText(), menu.getMenuName())) {
            menuNameText.setText(menu.getMenuName());
        }
        // The equality check also ends a loop. setText fires the TextWatcher, which calls
        // setQueryString, which updates both copies again; once both boxes hold queryString
        // nothing more is set. Moving the cursor to the end lets typing continue after the copied
        // text.
        if (!TextUtils.equals(queryString, queryEdit.getText())) {
            queryEdit.setText(queryString);
            queryEdit.setSelection(queryEdit.length());
        }
        searchButton.setEnabled(!StringUtils.isBlank(queryString));
        queryStringDeletion.setVisibility(TextUtils.isEmpty(queryString) ? View.INVISIBLE :
                View.VISIBLE);

        ViewGroup searchedInfoLayout = (ViewGroup) headerView.findViewById(R.id
                .searched_info_layout);
        // The result count is shown only when history is not being shown and the last response has
        // articles.
        if (isShowingHistory() || responses == null || responses.articles.isEmpty()) {
            searchedInfoLayout.setVisibility(View.GONE);
        } else {
            searchedInfoLayout.setVisibility(View.VISIBLE);
            final TextView searchedCount = (TextView) headerView.findViewById(R.id.searched_count);
            final ColoredTextBuilder b = new ColoredTextBuilder();
            // The total count is drawn in the theme color and followed by fixed text in black2.
            b.append(getFormattedString(R.string.search_result_count, responses.metadata
                    .totalCount), SdkUtils.getTheme().themeColor);
            b.append(getString(R.string.search_result_text), ContextCompat.getColor(getContext(), R
                    .color.black2));
            searchedCount.setText(b.build());
        }
    }


    /**
     * The empty view stands in for the list when its adapter has no rows, so it carries its own
     * header copy, which must be updated too.
     */
    private void updateAllViews(Responses.ArticlesResponse responses, boolean createViews) {
        updateHeaderViews(headerView, responses, createViews);
        updateHeaderViews(getListView().getEmptyView(), responses, createViews);
    }

    /**
     * history 상태로 변환한다.
     * @param showKeyboard 키보드를 즉시 보여줄 것인지.
     */
    private void showHistory(boolean showKeyboard) {
        // Switches only when history is not already shown, and refills the list from
        // FeatureChecker's stored histories each time.
        if (!isShowingHistory()) {
            historyAdapter.clear();
            historyAdapter.addAll(FeatureChecker.getSearchHistories(getContext()));
            setListAdapter(historyAdapter);

            // 스크롤되면 입력창의 키보드를 숨긴다.
            if (SdkUtils.isLandscape()) {
                // In landscape the header is a list row, so the keyboard is hidden once it scrolls
                // off while the box has focus. A later search() replaces this listener through
                // ArticlesAdapter.attach.
                getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int
                            visibleItemCount, int totalItemCount) {
                        if (firstVisibleItem > 0 && getQueryEdit().isFocused()) {
                            hideKeyboard(getQueryEdit());
                        }
                    }
                });
            }

            // Passing null hides the result count while history is shown.
            updateAllViews(null, false);

            showEmptyState(R.drawable.gl_img_search, R.string.empty_recently_search_message);
            getEmptyContentsLayout().setVisibility(View.VISIBLE);
        }

        if (showKeyboard) {
            final EditText queryEdit = getQueryEdit();
            queryEdit.requestFocus();
            // 잠시 후 키보드를 연다.
            queryEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The keyboard is requested 300 ms after focus from a posted runnable; any
                    // exception is only logged.
                    try {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(queryEdit, 2);
                    } catch (Exception e) {
                        Log.d(TAG, "exception: " + e);
                    }
                }
            }, 300L);
        }
    }

    private void search(String queryString) {
        // Blank queries are ignored; without a network connection an alert is shown and the screen
        // stays as it was.
        if (!StringUtils.isBlank(queryString)) {
            // Query 값이 정상적이면.
            if (!NetworkUtils.isConnected(getContext())) {
                AlertDialogFragmentView.show(getContext(), getString(R.string
                        .internet_not_connected_error));
            } else {
                hideKeyboard();
                setQueryString(queryString);
                searchResponse = null;
                // attach installs the adapter and its paging scroll listener, and setListAdapter
                // registers it with the fragment, which also makes isShowingHistory false.
                articlesAdapter.attach(getListView());
                setListAdapter(articlesAdapter);
                // Clears the old rows and reloads page 1 of results for this menu and query.
                articlesAdapter.setSearch(menu, queryString);
                // 검색 시작.
                showEmptyState(R.drawable.gl_img_search, R.string.empty_search_articles_message);
                // The empty layout stays invisible while the first page loads; the LoadCallback
                // makes it visible once a response arrives, so the no-results message appears only
                // after an actual empty result.
                getEmptyContentsLayout().setVisibility(View.INVISIBLE);

                // 검색어를 기록에 저장.
                FeatureChecker.addSearchHistory(getContext(), queryString);
            }
        }
    }

    private CharSequence highlightHistory(String history) {
        int color = SdkUtils.getTheme().themeColor;
        // Highlights the current queryString inside a history entry in the theme color.
        return SearchHighlighter.highlight(history, queryString, color);
    }

    private boolean isShowingHistory() {
        // History mode means the list currently holds historyAdapter. The null check covers the
        // first updateAllViews, which runs before onViewCreated creates the adapter.
        return historyAdapter != null && historyAdapter.equals(getListAdapter());
    }

    /**
     * 기록이 없으면 empty 상태에서 보이는 뷰의, 있으면 헤더 뷰의 입력창을 리턴한다.
     */
    private EditText getQueryEdit() {
        // With no history rows the list shows its empty view, so that copy of the box is chosen;
        // otherwise the header copy is used.
        return historyAdapter.getCount() == 0 ? (EditText) getListView().getEmptyView()
                .findViewById(R.id.query_string) : (EditText) headerView.findViewById(R.id
                .query_string);
    }

    private void showMenuPicker() {
        hideKeyboard(getQueryEdit());

        // Picking the same menu does nothing. A different menu either reruns the search with the
        // current query or only updates the title.
        MenuLoader.load(getContext(), menu.getMenuId(), new MenuLoader.MenuLoadedListener() {
            @Override
            public void onMenuSelected(Menu movedTo) {
                if (menu.getMenuId() != movedTo.getMenuId()) {
                    menu = movedTo;
                    if (!TextUtils.isEmpty(queryString)) {
                        // 이미 검색어가 입력되어 있으면 바로 검색을 수행한다.
                        search(queryString);
                    } else {
                        // 검색어가 없는 경우 타이틀 변경만 반영한다.
                        updateAllViews(null, false);
                    }
                }
            }
        });
    }

    /**
     * Rows of past queries: tapping one searches it, and its delete button removes it from storage
     * and from this adapter.
     */
    private class HistoryAdapter extends ArrayAdapter<String> {
        HistoryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        @NonNull
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup
                parent) {
            return createHistoryView(position, convertView, parent);
        }

        private View createHistoryView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout
                        .item_articles_search_history, parent, false);
                int space = DimenUtils.dpToPxByOrientation(24.0F, 18.0F);
                view.setPadding(space, 0, space, 0);
            }
            final String query = getItem(position);
            TextView history = (TextView) view.findViewById(R.id.history);
            // The highlight uses the live queryString, which is why the TextWatcher redraws this
            // adapter on every change.
            history.setText(highlightHistory(query));
            // Listeners are replaced on every bind so a recycled row acts on the query it now
            // shows.
            history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 이 항목으로 바로 검색을 수행한다.
                    search(query);
                }
            });

            View deleteButton = view.findViewById(R.id.delete_history);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    FeatureChecker.removeSearchHistory(getContext(), query);
                    remove(query);
                }
            });

            applyTopPadding(position, view);

            return view;
        }

        private void applyTopPadding(int position, View view) {
            // Only the first row gets top space, 20 / 4 = 5 dp by integer division; other rows
            // reset to 0 because views are recycled.
            int topPadding = position == 0 ? DimenUtils.dpToPx(20 / 4) : 0;
            view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingLeft(), view.getPaddingBottom());
        }
    }

    private void setQueryString(String queryString) {
        // Does nothing when the value is unchanged, which also ends the TextWatcher loop started
        // in updateHeaderViews.
        if (!TextUtils.equals(this.queryString, queryString)) {
            this.queryString = queryString;
            updateAllViews(searchResponse, false);
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_search_articles, null, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop, so the adapter receives like, comment, delete and save events only
        // while the screen is started; it relies on articlesAdapter having been created in
        // onViewCreated.
        EventBus.register(articlesAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments menu stays null, and the header code that reads its name would
            // then fail.
            menu = getArguments().getParcelable(ARG_MENU);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In landscape the header is inflated and added to the list so it scrolls with the rows,
        // and the fixed portrait header is hidden; in portrait the fixed header is used instead.
        // The header is added before showHistory sets the first adapter.
        if (SdkUtils.isLandscape()) {
            view.findViewById(R.id.header_for_portrait).setVisibility(View.GONE);
            headerView = LayoutInflater.from(getContext()).inflate(R.layout
                    .item_articles_search_header, getListView(), false);
            getListView().addHeaderView(headerView);
        } else {
            headerView = view.findViewById(R.id.header_for_portrait);
        }

        // The single createViews call, made before the adapters exist; isShowingHistory's null
        // check keeps it working.
        updateAllViews(null, true);

        historyAdapter = new HistoryAdapter(getContext());
        articlesAdapter = new ArticlesAdapter(getContext());
        articlesAdapter.setLoadCallback(new ArticlesAdapter.LoadCallback() {
            @Override
            public void onResult(int page, Responses.ArticlesResponse responses, VolleyError err) {
                // A callback without a response leaves the header and empty layout as they were; a
                // response updates the result count and reveals the empty layout in case the
                // result has no rows.
                if (responses != null) {
                    searchResponse = responses;
                    updateAllViews(searchResponse, false);
                    articlesAdapter.notifyDataSetChanged();
                    getEmptyContentsLayout().setVisibility(View.VISIBLE);
                }
            }
        });

        // The screen starts in history mode without opening the keyboard.
        showHistory(false);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchArticlesFragmentView.this.hideKeyboard();
                TabsHelper.popTopChild();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // 게시글이 아닌 항목(헤더 등)은 무시한다.
        if (l.getItemAtPosition(position) instanceof ArticlesAdapter.ArticleItem) {
            ArticlesAdapter.ArticleItem item = (ArticlesAdapter.ArticleItem) l.getItemAtPosition
                    (position);
            TabsHelper.showArticle(item.article.articleId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unregister(articlesAdapter);
    }

    @Subscribe
    public void onConfigChanged(SdkUtils.ConfigChangedEvent event) {
        // Hides the keyboard of whichever box getQueryEdit picks.
        hideKeyboard(getQueryEdit());
    }
}
