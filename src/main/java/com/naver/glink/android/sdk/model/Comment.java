/*
 * Holds the ids, text and mention target of one comment. The factory overloads fill any missing
 * argument with -1 or null, and saveCommentRequest in Requests calls isNewComment to choose
 * between posting a new comment and posting new text for comment id.
 */
package com.naver.glink.android.sdk.model;

/**
 * A comment being written or edited. id -1 is a new comment, refCommentId -1 a top-level one.
 */
public class Comment extends BaseModel {
    public int    id;
    public int    articleId;
    public int    refCommentId;
    public String content;
    public String mentionId;
    public String mentionNickname;

    /**
     * Gives a top-level comment with no mention; pass id -1 for a new one.
     */
    public static Comment newComment(int id, int articleId) {
        return newComment(id, articleId, -1, null, null);
    }

    public static Comment newComment(int id, int articleId, int refCommentId, String mentionId) {
        return newComment(id, articleId, refCommentId, mentionId, null);
    }

    public static Comment newComment(int id, int articleId, int refCommentId, String mentionId, String mentionNickname) {
        Comment comment = new Comment();
        comment.id = id;
        comment.articleId = articleId;
        comment.refCommentId = refCommentId;
        comment.mentionId = mentionId;
        comment.mentionNickname = mentionNickname;
        return comment;
    }

    /**
     * Only -1 counts as new, so any other id is treated as an existing comment to edit.
     */
    public boolean isNewComment() {
        return id == -1;
    }
}
