/*
 * Keeps one growing list of media items for a single menu type, filled page by page through
 * Requests.allMediaRequest. Readers call get, which starts loadMore when the position is within
 * PREFETCH of the end. loadMore allows only one request at a time, held in pending, and does
 * nothing once lastPage is set. Each result lands in medias, and every registered callback hears
 * the outcome, success or failure. reload cancels any request in flight and starts again from page
 * 1; the list is cleared only when that page arrives, and the new items replace the old.
 */
package com.naver.glink.android.sdk.ui.media;

import android.content.Context;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.api.response.AllMediaResponse;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.model.Menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos or the videos of the cafe, loaded a page at a time and shared by the all-media grid
 * and the viewer. Reading near the end of what is loaded asks for the next page.
 */
public class AllMediaRepository {
    /**
     * Items asked for in each page request.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * How close to the end a read must be to start the next page: with 30 loaded, reading position
     * 25 or later triggers it.
     */
    private static final int PREFETCH = 5;

    public interface AllMediaLoadCallback {
        void onLoaded(boolean success, AllMediaResponse response);
    }

    private final Context context;
    private final Menu.Type type;
    private final List<ArticleMedia> medias = new ArrayList<>();
    private final List<AllMediaLoadCallback> callbacks = new ArrayList<>();
    private Request<AllMediaResponse> pending;
    private int loadedPages;
    private boolean lastPage;

    AllMediaRepository(Context context, Menu.Type type) {
        this.context = context;
        this.type = type;
    }

    public int size() {
        return medias.size();
    }

    public ArticleMedia get(int position) {
        // The request is asynchronous, so the item returned always comes from what is already
        // loaded.
        if (position >= medias.size() - PREFETCH) {
            loadMore(false);
        }
        return medias.get(position);
    }

    int indexOf(ArticleMedia media) {
        return medias.indexOf(media);
    }

    public void addLoadCallback(AllMediaLoadCallback callback) {
        callbacks.add(callback);
    }

    public void removeLoadCallback(AllMediaLoadCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Starts again from the first page.
     */
    void reload(boolean showProgress) {
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        loadedPages = 0;
        lastPage = false;
        loadMore(showProgress);
    }

    /**
     * Does nothing while a page is on its way or after the last one.
     */
    void loadMore(boolean showProgress) {
        if (pending != null || lastPage) {
            return;
        }
        // Captured as final so the listener knows which page it answers, even if reload resets
        // loadedPages meanwhile.
        final int page = loadedPages + 1;
        pending = Requests.allMediaRequest(type, page, PAGE_SIZE);
        pending.showProgress(showProgress).execute(context, new RequestListener<AllMediaResponse>() {
            @Override
            public void onSuccess(AllMediaResponse response) {
                // Page 1 replaces the list instead of extending it, which is how reload's old
                // items are dropped only once new ones are in.
                if (page == 1) {
                    medias.clear();
                }
                medias.addAll(response.medias);
                loadedPages = page;
                lastPage = response.isLastPage;
                // Cleared before notifying so a callback can call loadMore or reload straight
                // away; otherwise loadMore would return early.
                pending = null;
                notifyLoaded(true, response);
            }

            @Override
            public void onFailure(AllMediaResponse response, VolleyError error) {
                // loadedPages and lastPage stay as they were, so the next loadMore asks for the
                // same page again.
                pending = null;
                notifyLoaded(false, response);
            }
        });
    }

    private void notifyLoaded(boolean success, AllMediaResponse response) {
        // Iterates over a copy so a callback may add or remove callbacks while being notified
        // without a ConcurrentModificationException.
        for (AllMediaLoadCallback callback : new ArrayList<>(callbacks)) {
            callback.onLoaded(success, response);
        }
    }
}
