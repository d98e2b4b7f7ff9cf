/*
 * Shows media full-screen in a dialog and pages through it with a ViewPager. The adapter builds a
 * photo or video item view for each page, and an overlay holder shows the page counter and, for
 * some origins, post details. newInstance sets the origin, source and start index, and every later
 * step reads them. onStart registers with the event bus and makes source changes refresh the
 * adapter; onStop undoes both, and onDestroy recycles the live item views. Page, drag, visibility
 * and close events all act on the shared pager, adapter and overlay fields, and closing from the
 * all-media list posts the current media back.
 */
package com.naver.glink.android.sdk.ui.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.media.AllMediaFragmentView;
import com.naver.glink.android.sdk.ui.parent.plugfragment.DialogFragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.viewer.item.MediaItemView;
import com.naver.glink.android.sdk.ui.viewer.item.PhotoItemView;
import com.naver.glink.android.sdk.ui.viewer.item.VideoItemView;
import com.naver.glink.android.sdk.ui.viewer.source.MediaSource;
import com.naver.glink.android.sdk.ui.widget.dragviewer.DragAnimator;
import com.naver.glink.android.sdk.ui.widget.dragviewer.DragView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class MediaViewerDialog extends DialogFragmentView implements ViewPager.OnPageChangeListener {

  /**
   * Where the viewer was opened from; it decides which overlay fields show and whether the current
   * media is posted back on close.
   */
  public static enum From {
    ARTICLE, PROFILE, ALL_MEDIA, BANNER
  }

  private From origin;

  private MediaSource mediaSource;

  private ViewPager viewPager;
  private View overlayLayout;
  private MediaPagerAdapter pagerAdapter;
  private OverlayHolder overlay;
  /**
   * Page shown first; setUpPager resets it to 0 when it is past the end of the source, and
   * instantiateItem binds that page as selected as soon as it is created.
   */
  private int startIndex;

  /**
   * Creates one item view per page and keeps the live ones keyed by position, so a page change can
   * rebind every live page with its selected flag and teardown can recycle them.
   */
  private class MediaPagerAdapter extends PagerAdapter {

    /**
     * Holds only pages the ViewPager currently keeps; destroyItem drops entries, so the map
     * follows the pager's offscreen window.
     */
    private final HashMap<Integer, MediaItemView> holders = new HashMap<>();

    /**
     * Called from onDestroy; the map is cleared afterwards so no recycled holder is reached again
     * through updateItems.
     */
    void recycleAll() {
      for (int position : holders.keySet()) {
        MediaItemView holder = holders.get(position);
        if (holder != null) {
          holder.recycle();
        }
      }
      holders.clear();
    }

    /**
     * Rebinds each live page and marks only the one at current as selected; with pages 2, 3 and 4
     * live and current 3, page 3 is bound selected and pages 2 and 4 unselected.
     */
    void updateItems(int current) {
      for (int position : holders.keySet()) {
        MediaItemView holder = holders.get(position);
        if (holder != null) {
          boolean selected = position == current;
          holder.bind(getContext(), origin, mediaSource.get(position), selected);
        }
      }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    boolean isCurrentItemReady() {
      // Returns false when the current page has no live holder yet, for example before the pager
      // has created it.
      MediaItemView holder = holders.get(viewPager.getCurrentItem());
      if (holder != null) {
        return holder.isReady();
      }
      return false;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
      // Only holders made by instantiateItem are handled; each is recycled before its view is
      // detached and its map entry removed.
      if (object instanceof MediaItemView) {
        MediaItemView holder = (MediaItemView) object;
        holder.recycle();
        parent.removeView(holder.getView());
        holders.remove(position);
      }
    }

    @Override
    public int getCount() {
      // Read live from the source, so when a source grows, notifyDataSetChanged lets the pager see
      // the new pages.
      return mediaSource.size();
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
      ArticleMedia media = mediaSource.get(position);

      LayoutInflater inflater = LayoutInflater.from(getContext());
      View view;
      // Photos and videos use different layouts and holder types; both choices come from the same
      // isPhoto check, so the layout always matches its holder.
      if (media.isPhoto()) {
        view = inflater.inflate(R.layout.item_photo_media_viewer, parent, false);
      } else {
        view = inflater.inflate(R.layout.item_video_media_viewer, parent, false);
      }
      // The pager expects instantiateItem to attach the page view itself; inflate was given false
      // so the view is added only once.
      parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      MediaItemView holder;
      if (media.isPhoto()) {
        holder = new PhotoItemView(view);
      } else {
        holder = new VideoItemView(view);
      }

      // Only the start page is bound here; pages created later by swiping stay unbound until the
      // next onPageSelected runs updateItems.
      if (position == startIndex) {
        holder.bind(getContext(), origin, mediaSource.get(position), true);
      }

      holders.put(position, holder);
      // The holder is the pager's key object; isViewFromObject matches it back to its root view.
      return holder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return object instanceof MediaItemView && view == ((MediaItemView) object).getView();
    }
  }

  /**
   * Holds the overlay's views and reads origin in its constructor to hide what that origin does
   * not use: ARTICLE keeps only the page counter, PROFILE and BANNER hide every field, and
   * ALL_MEDIA keeps them all.
   */
  private class OverlayHolder {

    final TextView page;
    final View pageDivider;
    final TextView totalPage;
    final TextView subject;
    final TextView nickname;
    final TextView date;
    final View viewPost;

    OverlayHolder(View layout) {
      // The details container is made visible so that the per-field visibility below decides what
      // shows.
      layout.findViewById(R.id.details).setVisibility(View.VISIBLE);
      page = (TextView) layout.findViewById(R.id.viewer_page);
      pageDivider = layout.findViewById(R.id.viewer_page_divider);
      totalPage = (TextView) layout.findViewById(R.id.viewer_total_page);
      subject = (TextView) layout.findViewById(R.id.viewer_subject);
      nickname = (TextView) layout.findViewById(R.id.viewer_nickname);
      date = (TextView) layout.findViewById(R.id.viewer_date);
      viewPost = layout.findViewById(R.id.viewer_view_post);

      switch (origin) {
        case ARTICLE:
          subject.setVisibility(View.GONE);
          nickname.setVisibility(View.GONE);
          date.setVisibility(View.GONE);
          viewPost.setVisibility(View.GONE);
          break;

        case PROFILE:
        case BANNER:
          page.setVisibility(View.GONE);
          pageDivider.setVisibility(View.GONE);
          totalPage.setVisibility(View.GONE);
          subject.setVisibility(View.GONE);
          nickname.setVisibility(View.GONE);
          date.setVisibility(View.GONE);
          viewPost.setVisibility(View.GONE);
          break;

        default:
      }
    }

    /**
     * The counter is 1-based: position 0 of 5 items shows 1 and 5. The total is read on every
     * bind, so it follows a growing source. Post fields are filled only for ARTICLE and ALL_MEDIA,
     * the view-post button shows only for ALL_MEDIA, and tapping it opens the article and then
     * closes the viewer.
     */
    void bind(int position, final ArticleMedia media) {
      page.setText(String.valueOf(position + 1));
      totalPage.setText(String.valueOf(mediaSource.size()));

      if (origin == From.ARTICLE || origin == From.ALL_MEDIA) {
        subject.setText(media.subject);
        nickname.setText(media.writerNickname);
        date.setText(media.getFormattedWriteDate());
        viewPost.setVisibility(origin == From.ALL_MEDIA ? View.VISIBLE : View.GONE);
        viewPost.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            TabsHelper.showArticle(media.articleId);
            closeViewer();
          }
        });
      }
    }
  }

  public MediaViewerDialog(Context context) {
    super(context);
  }

  /**
   * Sets the fields after construction; onViewCreated skips overlay and pager setup when the
   * source is null or empty.
   */
  public static MediaViewerDialog newInstance(Context context, From origin,
      MediaSource mediaSource, int startIndex) {
    MediaViewerDialog dialog = new MediaViewerDialog(context);
    dialog.origin = origin;
    dialog.mediaSource = mediaSource;
    dialog.startIndex = startIndex;
    return dialog;
  }

  @Override
  public View createView(LayoutInflater inflater) {
    return inflater.inflate(R.layout.fragment_media_viewer, null, false);
  }

  @Override
  public void onStart() {
    super.onStart();
    MainFragmentHelper.showBlackOverlay();
    EventBus.register(this);

    // Lets a source that loads more items refresh the pager; the null check covers a change that
    // arrives before setUpPager has run or when setup was skipped.
    mediaSource.setChangeListener(new MediaSource.ChangeListener() {
      @Override
      public void onChanged() {
        if (pagerAdapter != null) {
          pagerAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  @Override
  public void onInit(Context context) {
    super.onInit(context);
    // The dialog itself stays transparent; the black backdrop comes from MainFragmentHelper, which
    // the drag-state handler shows and hides.
    setBackgroundColor(getResources().getColor(android.R.color.transparent));
  }

  @SuppressLint("NewApi")
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The overlay must exist before the pager, because setUpPager calls onPageSelected, which
    // binds the overlay.
    if (!isSourceEmpty()) {
      setUpOverlay(view);
      setUpPager(view);
    }
  }

  @Override
  protected void applyWindowParams(WindowManager.LayoutParams attributes) {
    // Makes the window full screen with a 0.6 dim behind it and a transparent pixel format.
    if (attributes != null) {
      attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
      attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
      attributes.gravity = Gravity.CENTER;
      attributes.dimAmount = 0.6F;
      attributes.format = PixelFormat.TRANSPARENT;
      attributes.windowAnimations = android.R.style.Animation_Dialog;
      attributes.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
          | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }
  }

  private void setUpPager(View view) {
    viewPager = (ViewPager) view.findViewById(R.id.viewer_view_pager);
    pagerAdapter = new MediaPagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(this);

    // An out-of-range start falls back to the first page, so start 7 with 5 items becomes 0; the
    // value is written back so instantiateItem binds the page that is actually shown.
    int startIndex = this.startIndex < mediaSource.size() ? this.startIndex : 0;
    this.startIndex = startIndex;
    viewPager.setCurrentItem(startIndex);
    // Called directly so the overlay and item binding run for the start page even when the pager
    // reports no change for it, such as a start of page 0.
    onPageSelected(startIndex);
  }

  private void setUpOverlay(View root) {
    overlayLayout = root.findViewById(R.id.overlay_layout);
    overlay = new OverlayHolder(overlayLayout);
    root.findViewById(R.id.viewer_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeViewer();
      }
    });
  }

  private boolean isSourceEmpty() {
    return mediaSource == null || mediaSource.size() == 0;
  }

  // Queries the current item but always lets the overlay come back.
  private boolean stopCurrentItem() {
    if (pagerAdapter.isCurrentItemReady()) {
      return false;
    }
    return false;
  }

  private void closeViewer() {
    // Posts before dismissing, while the pager still holds the current item.
    postCurrentMedia();
    dismiss();
  }

  private void postCurrentMedia() {
    if (origin == From.ALL_MEDIA) {
      // Tells the all-media list which item was last viewed; other origins post nothing.
      EventBus.post(new AllMediaFragmentView.CurrentMediaEvent(getCurrentItem()));
    }
  }

  private ArticleMedia getCurrentItem() {
    return mediaSource.get(viewPager.getCurrentItem());
  }

  // Events

  @Subscribe
  public void onCloseEvent(CloseEvent event) {
    closeViewer();
  }

  public static class CloseEvent {

  }

  @Subscribe
  public void onVisibilityEvent(VisibilityEvent event) {
    if (overlayLayout != null) {
      // A value of -1 toggles: GONE becomes VISIBLE, and anything else, INVISIBLE included,
      // becomes GONE. Events that arrive before the overlay is set up are ignored.
      if (event.visibility == -1) {
        int visibility = overlayLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        overlayLayout.setVisibility(visibility);
      } else {
        overlayLayout.setVisibility(event.visibility);
      }
    }
  }

  public static class VisibilityEvent {

    final int visibility; // View.GONE, View.VISIBLE, -1 for toggle

    public VisibilityEvent(int visibility) {
      this.visibility = visibility;
    }
  }

  @Subscribe
  public void onDragStateChanged(DragView.DragStateEvent event) {
    // NONE brings back the backdrop and overlay, DRAGGING hides both and posts the current media
    // for ALL_MEDIA, and END closes the viewer.
    switch (event.state) {
      case NONE:
        MainFragmentHelper.showBlackOverlay();
        if (!stopCurrentItem()) {
          overlayLayout.setVisibility(View.VISIBLE);
        }
        break;

      case DRAGGING:
        MainFragmentHelper.hideBlackOverlay();
        overlayLayout.setVisibility(View.GONE);

        // ALL_MEDIA
        postCurrentMedia();
        break;

      case END:
        closeViewer();
        break;

      default:
    }
  }

  @Subscribe
  public void onDragReleased(DragAnimator.AlphaEvent event) {
    viewPager.setVisibility(View.VISIBLE);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Mirrors onStart; clearing the change listener stops the source from calling into a stopped
    // dialog.
    MainFragmentHelper.hideBlackOverlay();
    EventBus.unregister(this);

    mediaSource.setChangeListener(null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The adapter is null when the source was empty and the pager was never set up.
    if (pagerAdapter != null) {
      pagerAdapter.recycleAll();
    }
  }

  // ViewPager.OnPageChangeListener

  @Override
  public void onPageScrolled(int position, float offset, int offsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // Binds the overlay first, forces it visible for videos through a VisibilityEvent, then
    // rebinds the live pages so only this position is selected.
    ArticleMedia media = mediaSource.get(position);
    overlay.bind(position, media);

    if (media.type == ArticleMedia.Type.VIDEO) {
      EventBus.post(new VisibilityEvent(View.VISIBLE));
    }

    pagerAdapter.updateItems(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }
}
