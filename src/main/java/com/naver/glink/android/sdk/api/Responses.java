/*
 * Holds the reply models for article writing, attachments, comments, home banners, cafe and
 * channel data, article lists, menus and member pages. They are mostly public fields named after
 * reply keys, with list fields preset to empty lists. A few types add derived lookups.
 * WriteArticleResponse parses its editable contents once and finds its menu by id. CafeResponse
 * finds a channel by id or language code from a list that hides the "ko" channel when SdkUtils2
 * reports Korean as unavailable. HomeBanner can be written to and rebuilt from an Android Parcel
 * field by field.
 */
package com.naver.glink.android.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.ContentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulation class for API responses.
 */
public class Responses {

    public static class WriteArticleResponse extends Response {
        public int            articleId;
        public int            menuId;
        public Property       property;
        public List<Menu>     menus    = Collections.emptyList();
        /**
         * Cache for getContents; null until the first call.
         */
        private List<Content> contents;

        public List<Content> getContents() {

            if (contents == null) {
                // Requires property to be non-null; the raw contents string wins, and
                // resolvedArticleList is used only when that string is null.
                if (property.contents != null) {
                    contents = ContentUtils.parseContents(property.contents);
                } else {
                    contents = ContentUtils.fromResolvedArticles(property.resolvedArticleList);
                }
                // An empty Text is appended when the list is empty or does not start with a Text,
                // so an empty result becomes [Text("")]; the list returned by ContentUtils must
                // accept add.
                if (contents.isEmpty() || !(contents.get(0) instanceof Text)) {
                    contents.add(new Text("")); // 첫 항목이 텍스트가 아니면 빈 텍스트를 추가한다.
                }
            }
            return contents;
        }

        public Menu getMenu() {
            // Looks up the menu named by this reply's own menuId.
            return getMenu(menuId);
        }

        public Menu getMenu(final int menuId) {
            // -1 returns null without scanning; otherwise the first menu in menus with that id
            // wins, or null if none has it.
            if (menuId == -1) {
                return null;
            }
            for (Menu menu : menus) {
                if (menu.getMenuId() == menuId) {
                    return menu;
                }
            }
            return null;
        }
    }

    public static class Property extends BaseModel {
        public String                  contents;
        public String                  subject;
        /**
         * Starts empty so getContents still has a list to convert when the reply carries no
         * resolved articles.
         */
        public List<ResolvedArticle>   resolvedArticleList = Collections.emptyList();

        public static class ResolvedArticle extends BaseModel {
            public String mediaType;
            public String param;
            public String htmlTag;
            public String thumbnail;
        }
    }

    public static class AttachAuthResponse extends Response {
        public String key;
        public int    index = 0;
    }

    public static class AttachImageResponse extends Response {
        public String imagePath;
        public String attachfiles;
        public String imageHtmlTag;
    }

    public static class AttachMovieResponse extends Response {

        public String attachmovielist;
        public String movieHtmlTag;
    }

    public static class CommentSaveResponse extends Response {
        public boolean success;
        public String  returnValue;
    }

    public static class CommentsResponse extends Response {
        public boolean success;
        public String  returnValue;
    }

    public static class CommentDeleteResponse extends Response {
        public boolean success;
        public String  returnValue;
    }

    public static class HomeResponse extends Response {

        /**
         * 전체 이미지 배너. API의 layout 설정값.
         */
        public static final int FULL_BANNERS_LAYOUT = 1;
        /**
         * 메인 이미지와 그 하단 배너 영역. API의 layout 설정값.
         */
        public static final int MAIN_AND_BANNERS_LAYOUT = 2;
        /**
         * 세로형 전체 이미지 배너. API의 layout 설정값.
         */
        public static final int FULL_BANNERS_LAYOUT_FOR_PORTRAIT = 101;
        /**
         * 세로형 메인 이미지와 배너 영역. API의 layout 설정값.
         */
        public static final int MAIN_AND_BANNERS_LAYOUT_FOR_PORTRAIT = 102;
        /**
         * 세로형 하단 배너 전용 영역. API의 layout 설정값.
         */
        public static final int BANNERS_LAYOUT_FOR_PORTRAIT = 103;

        /**
         * Compared against the layout constants above; a value matching none of them is kept as
         * is.
         */
        public int     layout;
        /**
         * Start as empty modifiable lists, so banner code can loop over them when the reply leaves
         * them unset.
         */
        public List<HomeBanner> mains    = new ArrayList<>();
        public List<HomeBanner> banners  = new ArrayList<>();

        public static class HomeBanner extends BaseModel implements Parcelable {
            public String    imageUrl;
            public String    mediaType;
            public String    videoId;
            /**
             * Defaults to -1 and travels through the Parcel as an int, so -1 survives a round
             * trip.
             */
            public int       articleId = -1;
            public String    appScheme;

            public boolean isImage() {
                // Exact, case-sensitive match on "I"; a null mediaType is neither image nor movie.
                return TextUtils.equals(mediaType, "I");
            }

            public boolean isMovie() {
                return TextUtils.equals(mediaType, "M");
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(final Parcel dest, final int flags) {
                // The write order imageUrl, mediaType, videoId, articleId, appScheme must match
                // the read order in CREATOR; a field added in only one place shifts every later
                // value.
                dest.writeString(imageUrl);
                dest.writeString(mediaType);
                dest.writeString(videoId);
                dest.writeInt(articleId);
                dest.writeString(appScheme);
            }

            public static final Parcelable.Creator<HomeBanner> CREATOR = new Parcelable.Creator<HomeBanner>() {

                @Override
                public HomeBanner createFromParcel(final Parcel in) {
                    // Reads fields in exactly the order writeToParcel wrote them.
                    final HomeBanner homeBanner = new HomeBanner();
                    homeBanner.imageUrl = in.readString();
                    homeBanner.mediaType = in.readString();
                    homeBanner.videoId = in.readString();
                    homeBanner.articleId = in.readInt();
                    homeBanner.appScheme = in.readString();
                    return homeBanner;
                }

                @Override
                public HomeBanner[] newArray(final int size) {
                    return new HomeBanner[size];
                }
            };
        }
    }

    public static class SaveArticleResponse extends Response {
        public boolean success;
        public int     articleId;
        public int     menuId;
    }

    public static class CafeResponse extends Response {

        public int    cafeId;
        public String cafeName;
        public String cafeUrl;
        public String imageUrl;
        public String iconImageUrl;
        public String topCoverImageUrl;
        public String fullCoverImageUrl;
        public String backgroundImageUrl;
        public String desc;
        public int    memberCount;
        /**
         * -1 in these ids means unset; getChannelByChannelId returns null for -1 without a search.
         */
        public int    noticeMenuId       = -1;
        public int    eventMenuId        = -1;
        public int    channelId          = -1;
        public boolean hasNewNoticeArticle;
        public boolean hasNewEventArticle;
        /**
         * Private so callers reach it only through getChannels, which may hide the "ko" channel.
         */
        private List<Channel> channels = Collections.emptyList();

        /**
         * 채널 id 에 맞는 채널 하나를 리스트에서 선택하여 반환.
         *
         * @see Channel
         */
        public Channel getChannel() {
            // Resolves this cafe's own channelId against the visible channel list.
            return getChannelByChannelId(channelId);
        }

        /**
         * 채널 id 에 맞는 채널 하나를 리스트에서 선택하여 반환.
         *
         * @see Channel
         */
        public Channel getChannelByChannelId(final int channelId) {
            // -1 is the same value as Channel.INVALID_CHANNEL_ID.
            if (channelId == -1) {
                return null;
            }
            // Searches getChannels, not the raw list, so with Korean unavailable a "ko" channel
            // whose id matches still gives null.
            for (Channel channel : getChannels()) {
                if (channel.channelId == channelId) {
                    return channel;
                }
            }
            return null;
        }

        /**
         * 채널 코드에 맞는 채널 하나를 리스트에서 선택하여 반환.
         *
         * @see Channel
         */
        public Channel getChannelByChannelCode(final String channelCode) {
            // A non-null code is matched against langCode and gives null on no match, with no
            // fallback to channelId; only a null code falls back, so getChannelByChannelCode(null)
            // with channelId 3 returns channel 3 if it is visible.
            if (channelCode != null) {
                for (Channel channel : getChannels()) {
                    if (TextUtils.equals(channel.langCode, channelCode)) {
                        return channel;
                    }
                }
                return null;
            } else {
                return getChannelByChannelId(channelId);
            }
        }

        /**
         * 채널 리스트 반환.
         * 한국어 채널이 허용되지 않으면 "ko" 채널은 제외한다.
         *
         * @see Channel
         */
        public List<Channel> getChannels() {
            // With Korean available the stored list itself is returned; otherwise a new filtered
            // list is built on every call, so [en, ko, ja] becomes [en, ja].
            if (SdkUtils2.getInstance().isKoreanAvailable()) {
                return channels;
            }
            final List<Channel> visibleChannels = new ArrayList<>();
            for (Channel channel : channels) {
                // Exact match on "ko"; a channel with a null langCode is kept.
                if (!"ko".equals(channel.langCode)) {
                    visibleChannels.add(channel);
                }
            }
            return visibleChannels;
        }

    }

    public static class Channel extends BaseModel {

        public static final int INVALID_CHANNEL_ID = -1;

        /**
         * Defaults to the invalid id, so a channel whose reply lacks channelId cannot be found by
         * getChannelByChannelId.
         */
        public int    channelId  = INVALID_CHANNEL_ID;
        public String language;
        public String langCode;

        public String getLangCode() {
            return langCode;
        }
    }

    public static class JoinResponse extends Response {
        public boolean                success;
        public boolean                isApply;
    }

    public static class SuccessResponse extends Response {
        public boolean success;
    }

    public static class ArticlesResponse extends Response {

        /**
         * Preset non-null, so list screens can read articles, notices and metadata when the reply
         * omits them; menu has no default.
         */
        public List<Article> articles = new ArrayList<>();
        public List<Article> notices  = new ArrayList<>();
        public MetaData      metadata = new MetaData();
        public Menu          menu;

        public static class MetaData extends Responses {
            public boolean isLast;
            /**
             * Paging state: isLast with lastArticleId, isLastPage and totalCount, each left at
             * false or 0 when absent.
             */
            public int     lastArticleId;

            public boolean isLastPage;

            public int     totalCount;

        }
    }

    public static class AvailableResponse extends Response {
        public int     messageCode;
        public String  nickname;
        public boolean available;
    }

    public static class MenusResponse extends Response {
        /**
         * Preset so a reply without these keys still gives an empty menu list and a MetaData whose
         * strings are null.
         */
        public List<Menu> menus    = new ArrayList<>();
        public MetaData   metadata = new MetaData();

        public static class MetaData extends BaseModel {
            public String allPosts;
            public String allPhotos;
            public String allVideos;
        }
    }

    public static class ArticleMetaDataResponse extends Response {

        public boolean isCafeMember;
        public boolean commentWritable;

        public ArticleMetaDataResponse() {
            // isCafeMember starts true, so a reply that omits it counts as a member;
            // commentWritable starts false.
            isCafeMember = true;
        }
    }

    public static class ArticleLikesResponse extends Response {
        public boolean success;
        public String  returnValue;
    }

    public static class MemberArticlesResponse extends Response {
        public List<Article> articles = new ArrayList<>();
        public MetaData      metadata = new MetaData();

        public static class MetaData extends Responses {
            public boolean isLastPage;
            public boolean lastPage;
            public int     nextOffset;

            public int     totalCount;
        }
    }

    public static class MemberResponse extends Response {
        public String             memberId;
        public String             nickname;
        public List<Article>      articles       = new ArrayList<>();
        public String             profileImage;
        public String             backgroundImage;
        /**
         * Preset so counts read as 0 rather than failing when the reply has no articleCount.
         */
        public ArticleCount       articleCount   = new ArticleCount();
        public String             gameUserId;
        public String             gender;
        public String             joinDate;
        public String             lastVisitDate;
        public int                visitCount;
        public int                memberLevel;
        public String             memberLevelName;
        public int                cafeId;

        public static class ArticleCount extends Responses {
            public int like;
            public int write;
            public int comment;
        }
    }

    public static class PlayUrlResponse extends Response {
        public boolean           success;
        public String            playUrl;
        /**
         * Starts true, so a reply without this flag is treated as fully encoded.
         */
        public boolean isEncodingComplete = true;
    }
}
