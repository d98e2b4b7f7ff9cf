/*
 * Adapts an all-media repository to the media source interface, reading size and items straight
 * from it and turning its successful loads into change notifications.
 */
package com.naver.glink.android.sdk.ui.viewer.source;

import com.naver.glink.android.sdk.api.response.AllMediaResponse;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.media.AllMediaRepository;

public class AllMediaSource implements MediaSource {

  private final AllMediaRepository allMedia;
  private AllMediaRepository.AllMediaLoadCallback listener;

  public AllMediaSource(AllMediaRepository allMedia) {
    this.allMedia = allMedia;
  }

  @Override
  public int size() {
    return allMedia.size();
  }

  @Override
  public ArticleMedia get(int position) {
    return allMedia.get(position);
  }

  /**
   * Keeps at most one repository callback registered: the old one is removed first, and passing
   * null only removes it, as onStop does. Failed loads notify nothing.
   */
  @Override
  public void setChangeListener(final ChangeListener changeListener) {
    if (listener != null) {
      allMedia.removeLoadCallback(listener);
      listener = null;
    }

    if (changeListener != null) {
      listener = new AllMediaRepository.AllMediaLoadCallback() {
        @Override
        public void onLoaded(boolean success, AllMediaResponse response) {
          if (success) {
            changeListener.onChanged();
          }
        }
      };
      allMedia.addLoadCallback(listener);
    }
  }
}
