/*
 * Shows a cafe's photos or videos in a GridView fed by an AllMediaRepository, which onCreate
 * builds for the menu's type. The grid adapter reads counts and items straight from the
 * repository. The load callback is added in onViewCreated and removed in onDestroy, and refreshes
 * the grid after each successful load. A tap hands the same repository to the viewer through
 * AllMediaSource. The viewer's CurrentMediaEvent, handled by onCurrentMedia, scrolls the grid to
 * the media it was showing.
 */
package com.naver.glink.android.sdk.ui.media;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.response.AllMediaResponse;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerLauncher;
import com.naver.glink.android.sdk.ui.viewer.source.AllMediaSource;
import com.squareup.otto.Subscribe;

/**
 * All photos or all videos of the cafe as a grid; the next page loads as the grid (or the viewer)
 * nears the end. A tap opens the viewer on them at that one; when the viewer closes, the grid
 * shows the media it was on.
 */
public class AllMediaFragmentView extends PlugFragmentView {
    private static final String ARG_MENU = "com.naver.glink.ARG_MENU";

    private Menu menu;
    private AllMediaRepository repository;
    private GridView grid;
    private MediaAdapter adapter;
    /**
     * On failure the error view appears only when nothing has loaded yet; a failed later page
     * leaves the loaded media on screen.
     */
    private final AllMediaRepository.AllMediaLoadCallback loadCallback = new AllMediaRepository.AllMediaLoadCallback() {
        @Override
        public void onLoaded(boolean success, AllMediaResponse response) {
            if (success) {
                hideErrorView();
                // The adapter keeps no copy of the items, so this notification is what makes new
                // repository items appear.
                adapter.notifyDataSetChanged();
            } else if (repository.size() == 0) {
                handleError(response);
            }
        }
    };

    public AllMediaFragmentView(Context context) {
        super(context);
    }

    public static AllMediaFragmentView newInstance(Context context, Menu menu) {
        AllMediaFragmentView fragment = new AllMediaFragmentView(context);
        Bundle args = new Bundle();
        args.putParcelable(ARG_MENU, menu);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posted by the viewer with the media it shows when it closes or starts being dragged away.
     */
    public static class CurrentMediaEvent {
        public final ArticleMedia media;

        public CurrentMediaEvent(ArticleMedia media) {
            this.media = media;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the menu that newInstance puts in the arguments; the repository is built for the
        // menu's type.
        menu = getArguments().getParcelable(ARG_MENU);
        repository = new AllMediaRepository(getContext(), menu.getType());
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_all_media, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.all_media_title)).setText(menu.getMenuName());
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabsHelper.popTopChild();
            }
        });
        grid = (GridView) view.findViewById(R.id.all_media_grid);
        adapter = new MediaAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The viewer shares this repository and starts at the tapped position.
                MediaViewerLauncher.show(MediaViewerDialog.newInstance(getContext(), MediaViewerDialog.From.ALL_MEDIA,
                        new AllMediaSource(repository), position));
            }
        });
        // The callback is added before the first load, so that load's result reaches it.
        repository.addLoadCallback(loadCallback);
        onRetry();
    }

    @Override
    public void onRetry() {
        // A retry reloads from the start through the repository, and the result comes back through
        // loadCallback.
        repository.reload(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        repository.removeLoadCallback(loadCallback);
    }

    @Subscribe
    public void onCurrentMedia(CurrentMediaEvent event) {
        // Media no longer in the repository gives -1 and leaves the grid where it is.
        int position = repository.indexOf(event.media);
        if (position != -1) {
            grid.setSelection(position);
        }
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return repository.size();
        }

        @Override
        public Object getItem(int position) {
            return repository.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the items carry none of their own.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled cells are reused, and only new ones are inflated.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_all_media, parent, false);
            }
            ArticleMedia media = repository.get(position);
            // The error image matches the media kind: a photo or a movie placeholder.
            Glide.with(getContext()).load(media.url).error(media.isPhoto()
                    ? R.drawable.gl_img_write_nothumbnail_pic : R.drawable.gl_img_write_nothumbnail_mov)
                    .centerCrop().into((ImageView) view.findViewById(R.id.all_media_thumbnail));
            // The video icon is set every time, because a recycled cell may have shown the other
            // kind.
            view.findViewById(R.id.all_media_video_icon).setVisibility(media.isPhoto() ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
