/*
 * Indexed access to the viewer's media with one change listener slot, which the viewer sets on
 * start and clears with null on stop.
 */
package com.naver.glink.android.sdk.ui.viewer.source;

import com.naver.glink.android.sdk.api.response.ArticleMedia;

public interface MediaSource {

  interface ChangeListener {

    void onChanged();
  }

  int size();

  ArticleMedia get(int position);

  void setChangeListener(ChangeListener changeListener);
}
