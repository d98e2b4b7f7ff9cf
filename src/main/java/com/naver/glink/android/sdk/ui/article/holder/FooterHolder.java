package com.naver.glink.android.sdk.ui.article.holder;

import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.requests.CommentRequests;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;

/**
 * The row under an article's body: the like button with its count, and the comment count. A like
 * count of -1 is not known yet and shows nothing; neither does an unknown comment count (null).
 */
public class FooterHolder {
    private final View likeButton;
    private final TextView likeCount;
    private final TextView commentCount;

    public FooterHolder(View view) {
        likeButton = view.findViewById(R.id.like);
        likeCount = (TextView) view.findViewById(R.id.like_count);
        commentCount = (TextView) view.findViewById(R.id.comment_count);
    }

    public void bind(final ArticleFragmentView fragment, GResponses.ArticleResponse article,
                     CommentRequests.CommentsResponse.Count count, boolean liked, int likes) {
        likeButton.setSelected(liked);
        likeCount.setText(likes < 0 ? "" : String.valueOf(likes));
        commentCount.setText(count == null ? "" : String.valueOf(count.total));
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    fragment.onLikeClicked();
                }
            }
        });
    }
}
