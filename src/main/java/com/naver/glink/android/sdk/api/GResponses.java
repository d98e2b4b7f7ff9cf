/*
 * Holds the reply models for article, login, photo key, connection, like and image attach calls.
 * Each is a set of public fields named after the reply keys, plus a few derived getters.
 * ArticleResponse turns its raw contents string into parsed items once, reuses them for its image
 * lists, and caches its formatted date the same way. ConnectionsResponse and its nested host sets
 * choose between two stored hosts using the SSL and staging flags read from SdkUtils2 at call
 * time. LikeCountResponse reduces its reactions list to the single like reaction, building a
 * zeroed one when none exists.
 */
package com.naver.glink.android.sdk.api;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.naver.glink.android.sdk.util.DateUtils;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.write.model.Attachment;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.ContentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulation class for API responses.
 */
public class GResponses {

    public static class ArticleResponse extends Response {

        public int        articleId;
        public String     subject;
        public String     contents;
        public int        menuId;
        public String     menuName;
        public String     writerId;
        public String     writerNickname;
        public int        writerMemberLevel;
        public String     writerMemberTypeName;
        public int        channelId;
        public String     writerProfileImageUrl;
        public String     writeDateTime;
        /**
         * Cache for getFormattedWriteDateTime; null until the first call.
         */
        private String    formattedWriteDateTime;
        public int        cafeMemberLevel;
        public int        readCount;
        public boolean    isLikeable;
        public boolean    isWriter;
        public String     likeAuthDesc;
        public boolean    isCommentWritable;
        public String     commentAuthDesc;
        /**
         * Cache for getItems, parsed from contents on first use; when Gson is set to honor Expose,
         * this field is skipped on both read and write.
         */
        @Expose(serialize = false, deserialize = false)
        private List<Content> items;

        public String getFormattedWriteDateTime() {
            if (formattedWriteDateTime == null) {
                // Formats only while the cache is null, so a null result from DateUtils makes
                // every later call format again.
                formattedWriteDateTime = DateUtils.formatDateTime(writeDateTime);
            }
            return formattedWriteDateTime;
        }

        public List<Content> getItems() {
            if (items == null) {
                // Parsed once; later calls return the same list object, so a caller that changes
                // it changes what every other caller sees.
                items = ContentUtils.parseContents(contents);
            }
            return items;
        }

        /**
         * Takes the images from getAllViewerImages, whose URIs are all non-null, and returns their
         * string forms in the same order.
         */
        public List<String> getAllViewerImageUrls() {
            final List<String> relImagePaths = new ArrayList<>();
            for (ImageAttachment image : getAllViewerImages()) {
                relImagePaths.add(image.getUri().toString());
            }
            return relImagePaths;
        }

        public List<ImageAttachment> getAllViewerImages() {

            final List<ImageAttachment> imageAttachments = new ArrayList<>();

            for (Attachment attachment : ContentUtils.getAttachments(getItems())) {
                // Non-image attachments and images without a URI are dropped, which lets
                // getAllViewerImageUrls call toString on every URI it gets.
                if (attachment instanceof ImageAttachment && ((ImageAttachment) attachment).getUri() != null) {
                    imageAttachments.add((ImageAttachment) attachment);
                }
            }
            return imageAttachments;
        }

    }

    /**
     * Extends BaseModel, not Response, so it has no getError, and success is read only from
     * rtn_msg.
     */
    public static class LoginResponse extends BaseModel {

        public int        rtn_cd;
        public String     rtn_msg;
        public ReturnData rtn_data;

        public boolean isSuccess() {
            // The literal is the receiver, so a null rtn_msg gives false instead of throwing;
            // rtn_cd plays no part.
            return "success".equalsIgnoreCase(rtn_msg);
        }

        public static class ReturnData {

            public String id;
            public String id_no;
            public String sns_cd;
            public String sns_nick;
            public String sns_id;
            public String stat_cd;
            public String sns_token;
            public String sns_token_secret;
            public String mode;
            public String token_type;
            public String svc_cd;
            public String token;
            public String token_secret;
            public int    login_status;
            public int    memberLevel;
            public String svc_url;
        }
    }

    public static class PhotoKeyResponse extends Response {

        public String key;
        public int    index;
        public String uploaderIp;

    }

    public static class ConnectionsResponse extends Response {

        public Connection connection;
        public Optional optional;
        public long buildDate;

        public static class Connection {
            public ConnectionApis apis;
        }

        public static class ConnectionApis extends ConnectionOptionalHosts {
            /**
             * Second host pair of the same shape, read through its own getConnection.
             */
            public ConnectionOptionalHosts fallback;
        }

        public static class ConnectionOptionalHosts {

            private String url;
            private String ssl;

            public String getConnection() {
                // The SSL flag is read on each call rather than stored; the result is null when
                // the chosen key was absent from the reply.
                return SdkUtils2.useSsl() ? ssl : url;
            }
        }

        public static class Optional {
            public Apis apis;
        }

        public static class Apis extends OptionalHosts {
            /**
             * Second host set with the same login, video and finish_path fields.
             */
            public OptionalHosts fallback;
        }

        public static class OptionalHosts {
            private String login;
            private String login_stg;
            public List<String> video;
            public String finish_path;

            public String getLogin() {
                // Staging builds get login_stg and all others get login; the flag is read on each
                // call.
                return SdkUtils2.isStaging() ? login_stg : login;
            }
        }
    }

    /**
     * 좋아요 정보.
     */
    public static class LikeResponse extends Response {
        public String contentsId;
        public String displayId;
        public String serviceId;
        public String reactionType;
        public String categoryId;
        public String countType;
        public int    count;
        public boolean isReacted;
    }

    /**
     * 좋아요 리스트 정보.
     */
    public static class LikeCountResponse extends Response {

        /**
         * Starts as an empty list so getLikeReaction can loop without a null check when nothing
         * replaces it.
         */
        public List<Reaction> reactions = Collections.emptyList();
        public boolean        isDisplay;
        public String         contentsId;
        public String         countType;
        public String         serviceId;
        public String         guestToken;
        public String         timestamp;

        public static class Reaction extends BaseModel {
            public String  reactionType;
            public int     count;
            public boolean isReacted;
        }

        /**
         * 좋아요 내용을 반환한다.
         *
         * @see Reaction
         */
        public Reaction getLikeReaction() {
            for (final Reaction reaction : reactions) {
                // Returns the first entry whose type is exactly "like"; TextUtils.equals treats a
                // null type as no match.
                if (TextUtils.equals(reaction.reactionType, "like")) {
                    return reaction;
                }
            }
            // With no like entry, for reactions [smile:3] this returns a new Reaction with count 0
            // and isReacted false; it is not added to reactions, so changes to it are lost.
            final Reaction reaction = new Reaction();
            reaction.count = 0;
            reaction.isReacted = false;
            return reaction;
        }

        /**
         * 현재 글에 대한 좋아요 상태를 반환한다.
         * 좋아요를 한 상태면 true, 아니면 false.
         */
        public boolean isLike() {
            // False whenever no like entry exists, through the zeroed fallback.
            return getLikeReaction().isReacted;
        }

    }

    /**
     * 글쓰기 화면에서 사용하는 이미지 첨부 응답
     */
    public static class AttachImageResponse extends Response {

        public int index;
        public int fileSize;
        public int width;
        public int height;
        public String path;
        public String thumbnail;
        public String fileName;
        public String colorSpace;
        public int animatedCnt;
        public String url;

    }
}
