/*
 * Opens the media viewer dialog over a fixed list of media wrapped in a list source, and shows
 * every viewer under the same tag.
 */
package com.naver.glink.android.sdk.ui.viewer;

import com.naver.glink.android.sdk.SdkUtils;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.viewer.source.ListMediaSource;

import java.util.Arrays;
import java.util.List;

public class MediaViewerLauncher {

  private static final String VIEWER_KEY = "com.naver.glink.image-viwer";

  public static void open(MediaViewerDialog.From from, List<ArticleMedia> mediaList, int page) {
    ListMediaSource mediaSource = new ListMediaSource(mediaList);
    MediaViewerDialog dialog = MediaViewerDialog.newInstance(SdkUtils.getContext(), from, mediaSource, page);
    show(dialog);
  }

  public static void show(MediaViewerDialog dialog) {
    dialog.show(VIEWER_KEY);
  }

  /**
   * Wraps a single URL as a one-item PROFILE viewer starting at page 0, which hides every overlay
   * field.
   */
  public static void openImageUrl(String url) {
    open(MediaViewerDialog.From.PROFILE, ArticleMedia.from(Arrays.asList(url)), 0);
  }
}
