package com.naver.glink.android.sdk.api.response;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo or video of the media viewer: from an article, a home banner, a profile image or the
 * all-media list of the cafe.
 */
public class ArticleMedia extends BaseModel {

    public enum Type {
        PHOTO,
        VIDEO
    }

    public Type   type;
    /**
     * The image of a photo, the thumbnail of a video.
     */
    public String url;
    public String videoId;
    public int    articleId = -1;
    public String subject;
    public String writerNickname;
    public String writeDateTime;

    private static ArticleMedia of(Type type, String url) {
        ArticleMedia media = new ArticleMedia();
        media.type = type;
        media.url = url;
        return media;
    }

    /**
     * null for a banner that is neither an image nor a movie.
     */
    public static ArticleMedia from(Responses.HomeResponse.HomeBanner banner) {
        ArticleMedia media = null;
        if (banner.isImage()) {
            media = of(Type.PHOTO, banner.imageUrl);
        } else if (banner.isMovie()) {
            media = of(Type.VIDEO, banner.imageUrl);
            media.videoId = banner.videoId;
        }
        if (media != null) {
            media.articleId = banner.articleId;
        }
        return media;
    }

    public static List<ArticleMedia> from(List<String> urls) {
        List<ArticleMedia> medias = new ArrayList<>();
        for (String url : urls) {
            medias.add(of(Type.PHOTO, url));
        }
        return medias;
    }

    public boolean isPhoto() {
        return type == Type.PHOTO;
    }

    public String getFormattedWriteDate() {
        return DateUtils.formatDateTime(writeDateTime);
    }
}
