/*
 * Fills one comment row from a CommonComment and sends its taps to the ArticleFragmentView, which
 * opens profiles, menus and reply screens. The reversed flag selects the article-page behaviour:
 * there comments show the reply-count button and reply rows take no tap. The next comment decides
 * the divider, so the last row has none.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.requests.CommentRequests;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;

/**
 * A comment or reply row. A tap on the row goes to the comment (its replies, or a reply to it in
 * the replies screen); the reply button of a comment in the article opens its replies with the
 * comment box. The menu button is there for the user's own comments only.
 */
public class CommentHolder {
    private final View view;
    private final ImageView profileImage;
    private final TextView nickname;
    private final ImageView staffIcon;
    private final TextView content;
    private final TextView date;
    private final TextView replyButton;
    private final View more;
    private final View divider;

    public CommentHolder(View view) {
        this.view = view;
        profileImage = (ImageView) view.findViewById(R.id.writer_profile_image);
        nickname = (TextView) view.findViewById(R.id.writer_nickname);
        staffIcon = (ImageView) view.findViewById(R.id.writer_staff_icon);
        content = (TextView) view.findViewById(R.id.content);
        date = (TextView) view.findViewById(R.id.date);
        replyButton = (TextView) view.findViewById(R.id.reply);
        more = view.findViewById(R.id.etc_items);
        divider = view.findViewById(R.id.comment_divider);
    }

    public void bind(final ArticleFragmentView fragment, final CommentRequests.CommentsResponse.CommonComment comment,
                     CommentRequests.CommentsResponse.CommonComment next, boolean reversed) {
        // Without a fragment nothing is bound, and the row keeps whatever the previous comment
        // left in it.
        if (fragment == null) {
            return;
        }
        nickname.setText(comment.userName);
        date.setText(comment.getFormattedDate());
        // A deleted comment shows the fixed message in place of its text, even if it had a
        // mention.
        if (comment.deleted) {
            content.setText(R.string.comment_deleted_message);
        } else if (comment.hasMention()) {
            // For example, a mention of abc before the text hi shows as "@abc hi".
            content.setText("@" + comment.getMentionNickname() + " " + comment.getContentsForEditing());
        } else {
            content.setText(comment.getContents());
        }
        ArticleFragmentView.setStaffIconResource(staffIcon, comment.getCafeMemberLevel());
        Glide.with(fragment.getContext()).load(comment.userProfileImage)
                .placeholder(R.drawable.gl_img_personal_profile_none).centerCrop().into(profileImage);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openProfileScreen(comment.userIdNo, comment.mine);
            }
        });

        // The menu button is hidden for deleted comments, even the user's own.
        more.setVisibility(comment.mine && !comment.deleted ? View.VISIBLE : View.GONE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showCommentMenu(comment);
            }
        });

        // The reply-count button appears only for top-level comments on the article page.
        boolean showReplies = reversed && comment.isComment();
        replyButton.setVisibility(showReplies ? View.VISIBLE : View.GONE);
        replyButton.setText(fragment.getContext().getString(R.string.comment_reply_count, comment.replyCount));
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true marks the tap as coming from the reply button, which opens the
                // replies with the comment box.
                fragment.handleCommentClick(comment, true);
            }
        });
        // A reply shown under its comment in the article is not a way into the replies screen.
        view.setOnClickListener(reversed && comment.isReply() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.handleCommentClick(comment, false);
            }
        });
        // Only the last row, which has no next comment, drops its divider.
        divider.setVisibility(next == null ? View.GONE : View.VISIBLE);
    }
}
