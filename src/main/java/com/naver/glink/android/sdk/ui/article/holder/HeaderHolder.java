/*
 * Fills the article's header row from an ArticleResponse and routes its taps to the
 * ArticleFragmentView. The writer's profile image and nickname share one listener, which opens the
 * writer's profile and passes whether the viewer is the writer. The more button asks the fragment
 * for the article menu.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;

/**
 * The top row of an article: menu, subject, writer, date and read count, with the article menu.
 */
public class HeaderHolder {
    private final TextView menuName;
    private final TextView subject;
    private final ImageView profileImage;
    private final TextView nickname;
    private final ImageView staffIcon;
    private final TextView date;
    private final TextView readCount;
    private final View more;

    public HeaderHolder(View view) {
        menuName = (TextView) view.findViewById(R.id.menu_name);
        subject = (TextView) view.findViewById(R.id.subject);
        profileImage = (ImageView) view.findViewById(R.id.writer_profile_image);
        nickname = (TextView) view.findViewById(R.id.writer_nickname);
        staffIcon = (ImageView) view.findViewById(R.id.writer_staff_icon);
        date = (TextView) view.findViewById(R.id.date);
        readCount = (TextView) view.findViewById(R.id.read_count);
        more = view.findViewById(R.id.more);
    }

    public void bind(final ArticleFragmentView fragment, final GResponses.ArticleResponse article) {
        // With no fragment or article, bind leaves the row as it is; the fragment's Context is
        // needed for the read-count string and for Glide.
        if (fragment == null || article == null) {
            return;
        }
        menuName.setText(article.menuName);
        subject.setText(article.subject);
        nickname.setText(article.writerNickname);
        date.setText(article.getFormattedWriteDateTime());
        // The read count is formatted into a string resource rather than shown as a bare number.
        readCount.setText(fragment.getContext().getString(R.string.article_read_count, article.readCount));
        ArticleFragmentView.setStaffIconResource(staffIcon, article.writerMemberLevel);
        // The placeholder profile image shows until the writer's picture loads.
        Glide.with(fragment.getContext()).load(article.writerProfileImageUrl)
                .placeholder(R.drawable.gl_img_personal_profile_none).centerCrop().into(profileImage);
        // One listener serves both the image and the nickname, so the two taps behave the same.
        View.OnClickListener openProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openProfileScreen(article.writerId, article.isWriter);
            }
        };
        profileImage.setOnClickListener(openProfile);
        nickname.setOnClickListener(openProfile);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showArticleMenu();
            }
        });
    }
}
