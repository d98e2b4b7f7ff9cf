/*
 * Handles two actions on an article: opening the writer for an existing article, and deleting one.
 * Deletion runs through the same method twice. The first call, with confirmed false, only shows a
 * confirmation dialog, and its confirm button calls back with true. The second call sends the
 * delete request with progress shown. On success the top child tab is popped and an
 * ArticleDeletedEvent with the article number is posted through the fragment.
 */
package com.naver.glink.android.sdk.ui.article;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

public class ArticleActions {

  static void openArticleWriter(final Context context, int articleId) {
    // The connectivity check comes first, so an offline user gets an error dialog instead of an
    // editor.
    if (!NetworkUtils.isConnected(context)) {
      AlertDialogFragmentView.show(context, context.getString(R.string.internet_not_connected_error));
    } else {
      TabsHelper.showWriteArticle(WritingArticle.builder(-1, articleId).build());
    }
  }

  static void deleteArticle(final Context context, final PlugFragmentView fragment,
      final int articleNo, final boolean confirmed) {

    if (!confirmed) {
      AlertDialogFragmentView.showConfirm(context, context.getString(R.string.delete_confirm_message),
          new AlertDialogFragmentView.ConfirmListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int id) {
              // Re-enters with confirmed true, so the request below only ever runs after the user
              // confirms.
              deleteArticle(context, fragment, articleNo, true);
            }
          });

    } else {
      Requests.deleteArticleRequest(articleNo).showProgress(true).execute(
          context, new RequestListener<Responses.SuccessResponse>() {
            @Override
            public void onSuccess(Responses.SuccessResponse response) {
              // Closes the top child first, then tells listeners on the fragment which article
              // number was removed.
              TabsHelper.popTopChild();
              fragment.postEvent(new ArticleDeletedEvent(articleNo));
            }

            @Override
            public void onFailure(Responses.SuccessResponse result, VolleyError error) {
              // A failure without a result or without a server message, such as a plain network
              // error, shows nothing here.
              if (result != null && result.hasErrorMessage()) {
                AlertDialogFragmentView.show(context, Response.getErrorMessage(context, result));
              }
            }
          });
    }
  }

  /**
   * Event payload posted after a successful delete; it carries only the article number.
   */
  public static class ArticleDeletedEvent extends BaseModel {

    public final int articleNo;

    public ArticleDeletedEvent(int articleNo) {
      this.articleNo = articleNo;
    }
  }
}
