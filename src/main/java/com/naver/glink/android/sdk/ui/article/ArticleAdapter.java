/*
 * Backs a ListView that shows an article and its comments as one flat list of ArticleItem entries,
 * each pairing a view type with its data. setArticle builds the header, text/image/video content
 * and footer. appendComments adds comment pages, and addPostedComment, updatePostedComment,
 * replaceComment and onCommentChanged patch single comments in place. The reversed flag picks the
 * mode: reversed lists each comment followed by its replies and pages by last comment number,
 * while ascending pages by prevPage and drops the comments header once everything is loaded.
 * getCount reports one extra position past the list, which getEntry turns into a placeholder row.
 */
package com.naver.glink.android.sdk.ui.article;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.DimenUtils;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.requests.CommentRequests;
import com.naver.glink.android.sdk.ui.article.holder.CleanableHolder;
import com.naver.glink.android.sdk.ui.article.holder.CommentHolder;
import com.naver.glink.android.sdk.ui.article.holder.FooterHolder;
import com.naver.glink.android.sdk.ui.article.holder.HeaderHolder;
import com.naver.glink.android.sdk.ui.article.holder.ReleasableHolder;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.VideoAttachment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends BaseAdapter {

  private static final String TAG = "ArticleAdapter";
  /**
   * Upper bound on how many entries getTopComments returns.
   */
  public static final int PREVIEW_COUNT = 3;

  /**
   * Type values run from 0 to 9 and must stay below getViewTypeCount's 10, because ListView
   * rejects view types at or above that count; a new type needs both changed.
   */
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_TEXT = 1;
  private static final int TYPE_IMAGE = 2;
  private static final int TYPE_VIDEO = 3;
  private static final int TYPE_FOOTER = 4;
  private static final int TYPE_COMMENTS_HEADER = 5;
  private static final int TYPE_COMMENT = 6;
  private static final int TYPE_REPLY = 7;
  private static final int TYPE_EMPTY_COMMENTS = 8;
  private static final int TYPE_EMPTY_SPACE = 9;

  /**
   * The fragment is held weakly, so getFragment can return null; the click handler checks for it,
   * while holders are handed whatever it returns.
   */
  private final WeakReference<ArticleFragmentView> viewRef;

  private final Context context;
  /**
   * Always the negation of reversed, fixed at construction.
   */
  private final boolean ascending;
  private final boolean reversed;

  private GResponses.ArticleResponse article;
  /**
   * Last page passed to appendComments; isAllLoaded, getRemainingCount and the "more" click read
   * it.
   */
  private CommentRequests.CommentsResponse.Result commentsResult;
  /**
   * Latest count from any source (page, posted comment or change event); null means unknown and is
   * cleared by setArticle and initWithComment.
   */
  private CommentRequests.CommentsResponse.Count commentCount;
  /**
   * Running total of commentList sizes across appended pages, reset to 0 by setArticle and
   * initWithComment.
   */
  private int loadedCount;

  /**
   * Null until setArticle or initWithComment creates it; getCount returns 0 meanwhile.
   */
  private List<ArticleItem> items;

  /**
   * Stays -1 until setLike() runs. It is passed through to the footer together with
   * liked.
   */
  private int likeCount = -1;
  /**
   * Passed to the footer along with likeCount; false until setLike runs.
   */
  private boolean liked;

  ArticleAdapter(Context context, ArticleFragmentView fragmentView, boolean reversed) {
    this.context = context;
    this.viewRef = new WeakReference<>(fragmentView);
    this.reversed = reversed;
    this.ascending = !reversed;
  }

  /**
   * @param type item type
   * @return item list 에서 type 이 일치하는 최초 index
   */
  private int indexOfType(int type) {
    for (int i = 0; i < items.size(); i++) {
      ArticleItem item = items.get(i);
      if (item.type == type) {
        return i;
      }
    }
    return -1;
  }

  private ArticleFragmentView getFragment() {
    return viewRef.get();
  }

  /**
   * In reversed mode each comment is followed by its replies, so comments A (replies a1, a2) and B
   * become A, a1, a2, B. In ascending mode commentList is used as is and no replies are expanded
   * here. Each entry's type comes from isReply in the ArticleItem constructor.
   */
  private List<ArticleItem> createItems(CommentRequests.CommentsResponse.Result result) {
    final List<CommentRequests.CommentsResponse.CommonComment> source = reversed
        ? result.getReversedComments() : result.commentList;
    final List<ArticleItem> out = new ArrayList<>();
    for (CommentRequests.CommentsResponse.CommonComment item : source) {
      out.add(new ArticleItem(item));
      // 역순인 경우 각 댓글 뒤에 답글을 이어 붙임
      if (reversed) {
        for (CommentRequests.CommentsResponse.CommonComment reply : item.getReplies()) {
          out.add(new ArticleItem(reply));
        }
      }
    }
    return out;
  }

  /**
   * Returns the comment at the very next position, or null when the number is not found, the
   * comment is last, or the next entry is not a comment or reply.
   */
  private CommentRequests.CommentsResponse.CommonComment getNextComment(int commentNo) {
    int n = indexOfComment(commentNo);
    if (n == -1 || n >= items.size() - 1) {
      return null;
    }
    ArticleItem item = items.get(n + 1);
    if (item.type == TYPE_COMMENT || item.type == TYPE_REPLY) {
      return (CommentRequests.CommentsResponse.CommonComment) item.data;
    }
    return null;
  }

  /**
   * @return 더 불러올 댓글이 없으면 true
   */
  private boolean isAllLoaded() {
    if (commentsResult == null) {
      return false;
    }
    // Reversed mode counts down from exposeCount; ascending mode is done when there is no page
    // model or prevPage is 0.
    if (reversed) return getRemainingCount() <= 0;
    else return commentsResult.pageModel == null || commentsResult.pageModel.prevPage == 0;
  }

  /**
   * Example in reversed mode: exposeCount 45 with 40 loaded gives min(20, 5) = 5, and with 45
   * loaded gives 0, which isAllLoaded treats as done. Ascending mode always reports 20.
   */
  private int getRemainingCount() {
    return reversed
        ? Math.min(20, commentsResult.count.exposeCount - loadedCount)
        : 20;
  }

  /**
   * Linear scan over comment and reply entries only; returns the first match by commentNo, or -1.
   */
  private int indexOfComment(int commentNo) {
    final int n = items.size();
    for (int i = 0; i < n; i++) {
      ArticleItem item = items.get(i);
      if (item.type == TYPE_COMMENT || item.type == TYPE_REPLY) {
        CommentRequests.CommentsResponse.CommonComment comment =
            (CommentRequests.CommentsResponse.CommonComment) item.data;
        if (commentNo == comment.commentNo) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Position items.size() is the extra slot from getCount and is built on each call, not stored.
   * It is the empty-comments row only when reversed and the count is known to be zero; otherwise
   * it is a spacer.
   */
  private ArticleItem getEntry(int position) {
    ArticleItem item;
    if (items.size() == position) {
      int type = isCommentsEmpty() && reversed ? TYPE_EMPTY_COMMENTS : TYPE_EMPTY_SPACE;
      item = new ArticleItem(type, null);
    } else {
      item = items.get(position);
    }
    return item;
  }

  private boolean isCommentsEmpty() {
    // An unknown count (null) is treated as not empty.
    return commentCount != null && commentCount.exposeCount == 0;
  }

  CommentRequests.CommentsResponse.CommonComment getCommentByNo(int commentNo) {
    int n = indexOfComment(commentNo);
    if (n == -1) {
      return null;
    }
    return (CommentRequests.CommentsResponse.CommonComment) items.get(n).data;
  }

  /**
   * @return 정순이고 모든 댓글이 로드된 경우, 처음 3개의 답글 반환. 아닌 경우는 null
   */
  List<CommentRequests.CommentsResponse.CommonComment> getTopComments() {
    // Collects reply entries in list order and stops at PREVIEW_COUNT, so the result may hold
    // fewer than 3 or none.
    if (!ascending || !isAllLoaded()) {
      return null;
    }
    final List<CommentRequests.CommentsResponse.CommonComment> out = new ArrayList<>();
    for (ArticleItem item : items) {
      if (item.type == TYPE_REPLY) {
        out.add((CommentRequests.CommentsResponse.CommonComment) item.data);
      }
      if (out.size() >= PREVIEW_COUNT) {
        break;
      }
    }
    return out;
  }

  /**
   * 화면에 보이는 position 범위의 항목 중 이미지, 비디오를 찾아
   * 상태를 초기화한다.
   */
  void stopMediaItems(ViewGroup parent, int firstPosition, int lastPosition) {
    if (parent == null) {
      return;
    }
    // Child j of parent is taken to be the row at firstPosition + j, matching how ListView numbers
    // its visible children.
    for (int i = firstPosition, j = 0; i <= lastPosition; i++, j++) {
      if (getItem(i) instanceof ImageAttachment) {
        View imageContainer = parent.getChildAt(j);
        // Stops at the first missing child, leaving any later media rows untouched.
        if (imageContainer == null) {
          return;
        }
        // The cast depends on image rows being tagged with a ReleasableHolder in getView.
        ReleasableHolder holder = (ReleasableHolder) imageContainer.getTag();
        if (holder != null) {
          holder.release();
        }
      } else if (getItem(i) instanceof VideoAttachment) {
        View videoContainer = parent.getChildAt(j);
        if (videoContainer == null) {
          return;
        }
        CleanableHolder videoHolder = (CleanableHolder) videoContainer.getTag();
        if (videoHolder != null) {
          videoHolder.clean();
        }
      }
    }
  }

  void setArticle(GResponses.ArticleResponse article) {
    // Rebuilds items from scratch, discarding any comments already listed. Counters are reset, but
    // commentsResult is kept.
    this.article = article;
    commentCount = null;
    loadedCount = 0;
    this.items = new ArrayList<>();
    // The header always sits at index 0, before the content entries.
    items.add(new ArticleItem(TYPE_HEADER, null));

    for (Content content : this.article.getItems()) {

      if (content instanceof Text) {
        Text text = (Text) content;
        items.add(new ArticleItem(TYPE_TEXT, text));
      } else if (content instanceof ImageAttachment) {
        ImageAttachment image = (ImageAttachment) content;
        items.add(new ArticleItem(TYPE_IMAGE, image));
      } else if (content instanceof VideoAttachment) {
        VideoAttachment video = (VideoAttachment) content;
        items.add(new ArticleItem(TYPE_VIDEO, video));
      } else {
        // Unsupported content types are only logged and skipped, so they get no row.
        Log.d(TAG, "지원하지 않는 content 입니다.\n" + content);
      }
    }

    // The footer follows the content; comment entries are appended after it.
    items.add(new ArticleItem(TYPE_FOOTER, null));

    notifyDataSetChanged();
  }

  void addPostedComment(CommentRequests.CommentPostResponse response) {
    commentCount = response.result.count;
    // Appended at the very end, after every comment already listed.
    items.add(new ArticleItem(response.result.comment));
    notifyDataSetChanged();
  }

  /**
   * @param headComment 처음 표시할 댓글, 없으면 null
   */
  void initWithComment(CommentRequests.CommentsResponse.CommonComment headComment) {
    // Only the counters are reset when items already exists; the head comment is added only when
    // the list is created here.
    commentCount = null;
    loadedCount = 0;
    if (items == null) {
      this.items = new ArrayList<>();
      if (headComment != null) {
        items.add(new ArticleItem(headComment));
      }
    }
  }

  void appendComments(CommentRequests.CommentsResponse.Result result) {
    if (result == null) {
      return;
    }
    // In ascending mode the first page after a reset (commentCount null) replaces the whole list,
    // starting with result.parent when present.
    commentsResult = result;
    if (ascending && commentCount == null) {
      items = new ArrayList<>();
      if (result.parent != null) {
        items.add(new ArticleItem(result.parent));
      }
    }
    commentCount = result.count;
    // Counts only top-level entries; replies added by createItems in reversed mode are not
    // included.
    loadedCount += result.commentList.size();

    int headerIndex = indexOfType(TYPE_COMMENTS_HEADER);
    if (headerIndex == -1) {
      items.add(new ArticleItem(TYPE_COMMENTS_HEADER, null));
      items.addAll(createItems(result));
    } else {
      // Later pages go directly under the header. For example, items H, c21..c40 plus a page
      // c1..c20 become H, c1..c20, c21..c40.
      items.addAll(headerIndex + 1, createItems(result));
    }

    // In ascending mode the header exists only to offer "more", so it is removed once nothing is
    // left. Reversed mode keeps it for the oldest label and divider.
    if (ascending && isAllLoaded()) {
      headerIndex = indexOfType(TYPE_COMMENTS_HEADER);
      if (headerIndex != -1) {
        items.remove(headerIndex);
      }
    }

    notifyDataSetChanged();
  }

  void setLike(ArticleFragmentView.LikeEvent event) {
    likeCount = event.count;
    liked = event.reacted;
    notifyDataSetChanged();
  }

  void onCommentChanged(ArticleFragmentView.CommentPostEvent event) {
    commentCount = event.count;
    // Without a reply list only the comment itself is swapped in place.
    if (event.comments == null) {
      replaceComment(event.comment);
    } else {
      int n = indexOfComment(event.comment.commentNo);
      if (n == -1) {
        return;
      }
      // m moves past the consecutive reply entries that follow the comment. A comment at 5 with
      // replies at 6 and 7 gives m = 8, so 5..7 are removed.
      int m = n + 1;
      while (m < items.size() && items.get(m).type == TYPE_REPLY) {
        m++;
      }
      // The copy is needed because subList is a view over items, the very list removeAll changes.
      // ArticleItem keeps Object equality, so only these entries match.
      items.removeAll(new ArrayList<>(items.subList(n, m)));
      // A deleted comment with no replies left is not reinserted.
      if (!event.comment.deleted || !event.comments.isEmpty()) {
        List<ArticleItem> list = new ArrayList<>();
        list.add(new ArticleItem(event.comment));
        for (CommentRequests.CommentsResponse.CommonComment reply : event.comments) {
          list.add(new ArticleItem(reply));
        }
        items.addAll(n, list);
      }
    }
    notifyDataSetChanged();
  }

  /**
   * The old entry is removed and reinserted at the same index only for a top-level comment that is
   * in ascending mode or has replies in reversed mode. A reply, or a reversed comment with zero
   * replies, ends up gone.
   */
  void updatePostedComment(CommentRequests.CommentPostResponse response) {
    commentCount = response.result.count;
    CommentRequests.CommentsResponse.CommonComment posted = response.result.comment;
    int n = indexOfComment(posted.commentNo);
    if (n == -1) {
      return;
    }
    items.remove(n);
    // 역순이고 답글이 있거나, 정순인 경우 추가
    if (posted.isComment() && (reversed && posted.replyCount > 0 || ascending)) {
      items.add(n, new ArticleItem(posted));
    }
    notifyDataSetChanged();
  }

  void replaceComment(CommentRequests.CommentsResponse.CommonComment comment) {
    int n = indexOfComment(comment.commentNo);
    // Does nothing when the comment is not listed.
    if (n == -1) {
      return;
    }
    items.remove(n);
    items.add(n, new ArticleItem(comment));
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // 코멘트 아이템이 추가되어도 마지막 여백 아이템이 포함될 수 있도록 1개 더 리턴함.
    return items == null ? 0 : items.size() + 1;
  }

  @Override
  public Object getItem(int position) {
    return getEntry(position).data;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they shift whenever entries are inserted or removed.
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    return getEntry(position).type;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    int type = getItemViewType(position);
    switch (type) {
      case TYPE_HEADER:
        if (view == null) {
          view = LayoutInflater.from(context)
              .inflate(R.layout.item_article_header, parent, false);
        }
        // The holder is created once per inflated view and cached in its tag, so recycled views
        // reuse it.
        HeaderHolder headerHolder = (HeaderHolder)view.getTag();
        if (headerHolder == null) {
          headerHolder = new HeaderHolder(view);
          view.setTag(headerHolder);
        }
        headerHolder.bind(getFragment(), article);
        break;
      case TYPE_TEXT:
        if (view == null) {
          view = LayoutInflater.from(context)
              .inflate(R.layout.item_article_text, parent, false);
        }
        Text text = (Text) getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text.getText());
        break;
      case TYPE_IMAGE:
        if (view == null) {
          view = LayoutInflater.from(context).inflate(R.layout.item_article_image, parent, false);
        }
        ReleasableHolder imageHolder = (ReleasableHolder)view.getTag();
        if (imageHolder == null) {
          imageHolder = new ReleasableHolder(view);
          view.setTag(imageHolder);
        }
        imageHolder.bind(getFragment(), (ImageAttachment) getItem(position), article);
        break;
      case TYPE_VIDEO:
        if (view == null) {
          view = LayoutInflater.from(context).inflate(R.layout.item_article_video, parent, false);
        }
        VideoAttachment video = (VideoAttachment) getItem(position);
        CleanableHolder videoHolder = (CleanableHolder)view.getTag();
        if (videoHolder == null) {
          videoHolder = new CleanableHolder(view, false);
          view.setTag(videoHolder);
        }
        videoHolder.bind(context, video.getVideoId(), video.getThumbnailUrl());
        break;
      case TYPE_FOOTER:
        if (view == null) {
          view = LayoutInflater.from(context)
              .inflate(R.layout.item_article_contents_footer, parent, false);
        }
        FooterHolder footerHolder = (FooterHolder)view.getTag();
        if (footerHolder == null) {
          footerHolder = new FooterHolder(view);
          view.setTag(footerHolder);
        }
        footerHolder
            .bind(getFragment(), article, commentCount, liked, likeCount);
        break;
      case TYPE_COMMENTS_HEADER:
        if (view == null) {
          view = LayoutInflater.from(context)
              .inflate(R.layout.item_article_comments_header, parent, false);
        }
        TextView oldestText = (TextView) view.findViewById(R.id.comments_text);
        // The oldest-first label is shown only in reversed mode.
        oldestText.setVisibility(reversed ? View.VISIBLE : View.GONE);

        TextView moreText = (TextView) view.findViewById(R.id.comments_more);
        // The label number comes from getRemainingCount, for example 5 when 40 of 45 are loaded in
        // reversed mode.
        moreText.setVisibility(isAllLoaded() ? View.GONE : View.VISIBLE);
        moreText.setText(SdkUtils2.getString(R.string.comments_more_view,
            new Object[]{getRemainingCount()}));
        moreText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // commentsResult is read at click time, so the request uses the latest page. Reversed
            // mode passes the last comment number; ascending mode passes prevPage.
            if (getFragment() != null) {
              if (reversed) {
                getFragment().reloadPage(commentsResult.getLastCommentNo(), -1);
              } else {
                getFragment().reloadPage(-1, commentsResult.pageModel.prevPage);
              }
            }
          }
        });

        // The divider appears only in reversed mode once every comment is loaded.
        view.findViewById(R.id.comments_header_divider).setVisibility(reversed && isAllLoaded() ? View.VISIBLE : View.GONE);
        break;
      case TYPE_COMMENT:
      case TYPE_REPLY:
        if (view == null) {
          // The background, the 30dp reply avatar and the ascending reply divider margin are
          // applied only on inflation. Recycled views keep them, which holds because comments and
          // replies are separate view types and the mode is fixed per adapter.
          view = LayoutInflater.from(context).inflate(R.layout.item_article_comment, parent, false);
          View more = view.findViewById(R.id.etc_items);
          more.setVisibility(View.VISIBLE);
          // white1 is used only for top-level comments in ascending mode; replies and every row in
          // reversed mode use white2.
          view.setBackgroundColor(ContextCompat.getColor(context, ascending && type == TYPE_COMMENT
              ? R.color.white1 : R.color.white2));

          if (type == TYPE_REPLY) {
            View profileImage = view.findViewById(R.id.writer_profile_image);
            DimenUtils.setSize(profileImage, DimenUtils.dpToPx(30.0F), DimenUtils.dpToPx(30.0F));
            View profileStroke = view.findViewById(R.id.writer_profile_image_stroke);
            DimenUtils.setSize(profileStroke, DimenUtils.dpToPx(30.0F), DimenUtils.dpToPx(30.0F));
            if (ascending) {
              View divider = view.findViewById(R.id.comment_divider);
              DimenUtils.setMargins(divider, DimenUtils.dpToPx(48.0F), DimenUtils.dpToPx(12.0F), -1, -1);
            }
          }
        }
        CommentHolder holder = (CommentHolder) view.getTag();
        if (holder == null) {
          holder = new CommentHolder(view);
          view.setTag(holder);
        }
        CommentRequests.CommentsResponse.CommonComment comment =
            (CommentRequests.CommentsResponse.CommonComment) getItem(position);
        // The following comment, or null, is passed to the holder along with the mode.
        CommentRequests.CommentsResponse.CommonComment next = getNextComment(comment.commentNo);
        holder.bind(getFragment(), comment, next, reversed);
        break;
      case TYPE_EMPTY_COMMENTS:
        if (view == null) {
          view = LayoutInflater.from(context)
              .inflate(R.layout.item_article_empty_comments, parent, false);
        }
        break;
      case TYPE_EMPTY_SPACE:
        if (view == null) {
          view = LayoutInflater.from(context).inflate(R.layout.item_empty_space, parent, false);
        }
        break;
      default:
        // Reached only by a type value outside the ten listed above.
        throw new IllegalStateException("지원하지 않는 view type 입니다.");
    }

    return view;
  }

  @Override
  public int getViewTypeCount() {
    // Must exceed the highest type constant (9).
    return 10;
  }

  /**
   * Immutable pair of a view type and its payload. The comment constructor chooses TYPE_REPLY or
   * TYPE_COMMENT from isReply.
   */
  private static class ArticleItem {

    final int type;
    final Object data;

    ArticleItem(int type, Object data) {
      this.type = type;
      this.data = data;
    }

    ArticleItem(CommentRequests.CommentsResponse.CommonComment comment) {
      this.type = comment.isReply() ? TYPE_REPLY : TYPE_COMMENT;
      this.data = comment;
    }
  }
}
