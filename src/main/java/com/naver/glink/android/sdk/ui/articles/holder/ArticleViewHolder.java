package com.naver.glink.android.sdk.ui.articles.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.ui.articles.SearchHighlighter;
import com.naver.glink.android.sdk.util.DateUtils;

/**
 * Binds an article row: the subject with the search query highlighted, writer, date, read,
 * comment and like counts, and the thumbnail when the article has one.
 */
public class ArticleViewHolder {
    private final TextView subject;
    private final TextView writer;
    private final TextView date;
    private final TextView readCount;
    private final TextView commentCount;
    private final TextView likeCount;
    private final ImageView thumbnail;

    public ArticleViewHolder(View view) {
        subject = (TextView) view.findViewById(R.id.subject);
        writer = (TextView) view.findViewById(R.id.writer);
        date = (TextView) view.findViewById(R.id.date);
        readCount = (TextView) view.findViewById(R.id.read_count);
        commentCount = (TextView) view.findViewById(R.id.comment_count);
        likeCount = (TextView) view.findViewById(R.id.like_count);
        thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
    }

    public void bind(Context context, Article article, String query) {
        subject.setText(SearchHighlighter.highlight(article.subject, query, SdkUtils2.theme().color));
        writer.setText(article.writerNickname);
        date.setText(DateUtils.formatDate(article.writeDateTime));
        readCount.setText(String.valueOf(article.readCount));
        commentCount.setText(String.valueOf(article.commentCount));
        likeCount.setText(String.valueOf(article.likeCount));
        likeCount.setActivated(article.likeIt);
        // Rows are reused, so a row without a thumbnail hides the one it may still show.
        if (article.thumbnailImage == null) {
            thumbnail.setVisibility(View.GONE);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            Glide.with(context).load(article.thumbnailImage).centerCrop().into(thumbnail);
        }
    }
}
