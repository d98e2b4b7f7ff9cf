/*
 * Wraps a fixed list as a media source; the list never changes, so the change listener is ignored.
 */
package com.naver.glink.android.sdk.ui.viewer.source;

import com.naver.glink.android.sdk.api.response.ArticleMedia;

import java.util.List;

public class ListMediaSource implements MediaSource {

  private final List<ArticleMedia> items;

  public ListMediaSource(List<ArticleMedia> items) {
    this.items = items;
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public ArticleMedia get(int position) {
    // Out-of-range positions such as -1 or size() return null instead of throwing.
    return position >= 0 && position < items.size() ? items.get(position) : null;
  }

  @Override
  public void setChangeListener(ChangeListener changeListener) {
    // Nothing To Do
  }
}
