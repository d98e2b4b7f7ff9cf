package com.naver.glink.android.sdk.model;

import android.content.Context;
import android.graphics.Paint;

/**
 * An article row of a list: notices, menu articles, search results and a member's articles.
 * likeCount, likeIt and commentCount are updated in place by the list when events arrive.
 */
public class Article extends BaseModel {

    /**
     * Text size (sp) and the space before each item (dp) of the info line under the subject.
     */
    private static final float INFO_TEXT_SIZE = 11.0F;
    private static final float INFO_GAP = 12.0F;

    public int     articleId;
    public int     menuId;
    public String  menuName;
    public String  subject;
    public String  writerId;
    public String  writerNickname;
    public String  writeDateTime;
    public int     readCount;
    public int     commentCount;
    public int     likeCount;
    public boolean likeIt;
    public boolean newArticle;
    /**
     * null when the article has no image or video.
     */
    public String  thumbnailImage;

    /**
     * Width in pixels of the info line (writer, date, read, comment and like counts), each item
     * with the gap before it.
     */
    public int getMeasureInfosWidth(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        final Paint paint = new Paint();
        paint.setTextSize(INFO_TEXT_SIZE * context.getResources().getDisplayMetrics().scaledDensity);
        final String[] infos = {writerNickname, writeDateTime, String.valueOf(readCount),
                String.valueOf(commentCount), String.valueOf(likeCount)};
        float width = 0;
        for (String info : infos) {
            if (info != null) {
                width += paint.measureText(info) + INFO_GAP * density;
            }
        }
        return (int) Math.ceil(width);
    }
}
