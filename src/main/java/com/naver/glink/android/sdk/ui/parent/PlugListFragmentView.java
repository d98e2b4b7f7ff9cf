/*
 * A list-based screen that binds a ListView (android.R.id.list) and its empty view
 * (android.R.id.empty) in onViewCreated, then lets the parent wire the error panel. The adapter
 * may be set before or after the view exists: it is stored, and applied once the list is found.
 * Item clicks are routed to onListItemClick, which subclasses override.
 */
package com.naver.glink.android.sdk.ui.parent;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;

abstract public class PlugListFragmentView extends PlugFragmentView {

    /**
     * A main-thread handler used only to post focusRunnable and later cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListAdapter listAdapter;
    private ListView listView;
    private View emptyView;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick((ListView) parent, view, position, id);
        }
    };

    private final Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    public PlugListFragmentView(Context context) {
        super(context);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The layout must contain android.R.id.list, or the next line throws; any adapter set
        // before the view existed is applied here.
        listView = (ListView) v.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(listAdapter);
        emptyView = v.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        // The focus hand-off is posted rather than run now, and onDestroy removes it so it cannot
        // run after destruction.
        handler.post(focusRunnable);
        super.onViewCreated(v, savedInstanceState);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    protected void showEmptyState(int imageResId, @StringRes int textResId) {
        if (emptyView != null) {
            ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);
            emptyImage.setImageResource(imageResId);
            TextView emptyMessage = (TextView) emptyView.findViewById(R.id.empty_message);
            emptyMessage.setText(getContext().getString(textResId));
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(focusRunnable);
        super.onDestroy();
    }

    protected View getEmptyContentsLayout() {
        // Needs onViewCreated to have set the list and its empty view first, or this chain of
        // calls throws.
        return getListView().getEmptyView().findViewById(R.id.empty_contents_layout);
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        if (listView != null) {
            listView.setAdapter(listAdapter);
        }
    }
}
