/*
 * Finds the subject TextView of a notice row once, and sets it from each Article that is bound.
 */
package com.naver.glink.android.sdk.ui.articles.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.Article;

/**
 * Binds a notice row: its subject.
 */
public class NoticeViewHolder {
    private final TextView subject;

    public NoticeViewHolder(View view) {
        subject = (TextView) view.findViewById(R.id.subject);
    }

    public void bind(Context context, Article article) {
        subject.setText(article.subject);
    }
}
