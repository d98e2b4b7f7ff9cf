/*
 * Builds comment-service requests for an article's comments and replies (listing, creating,
 * updating, deleting) and defines the Gson-mapped models their responses are parsed into. Every
 * request starts from defaultParameters, which fills language, client, SNS code and
 * group/channel-based identifiers; each method then adds its own keys and passes the map to
 * RequestBuilders.COMMENT with a path and a response class. All responses share the
 * CommentResponse envelope, whose result field is typed per request: CommentsResponse.Result for
 * lists and CommentPostResponse.Result for writes. The paging helpers on Result and the cached
 * getters on CommonComment interpret the parsed data for callers.
 */
package com.naver.glink.android.sdk.api.requests;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.login.neoid.TokenStorage;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.util.DateUtils;
import com.naver.glink.android.sdk.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommentRequests {

    /**
     * Sent as pageSize by both list requests and also used by getLastRepliesPage, so changing it
     * changes both what is requested and the page arithmetic.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Lists top-level comments newest first; current == -1 leaves the current parameter out
     * entirely, any other value is sent as given.
     */
    public static Request<CommentsResponse> commentsRequest(int articleId, int current) {
        Map<String, String> parameters = defaultParameters(articleId);
        parameters.put("sort", "new");
        parameters.put("pageSize", String.valueOf(PAGE_SIZE));
        if (current != -1) {
            parameters.put("current", String.valueOf(current));
        }

        return RequestBuilders.COMMENT.<CommentsResponse> get("/cbox/v2_neo_list_json.json",
                parameters, CommentsResponse.class);
    }

    /**
     * Returns a new mutable map on each call, so each request can add keys without affecting
     * others. Config, token storage and the cached channel id are read every time it is called.
     * objectId joins group and channel ids with an underscore, e.g. group 12 and channel 3 give
     * "12_3", while the article id travels as categoryId.
     */
    private static Map<String, String> defaultParameters(int articleId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("lang", RequestHelper.getSystemLangCode());
        parameters.put("pool", "cbox2");
        parameters.put("clientType", "app-android");
        parameters.put("ticket", "glink");
        parameters.put("snsCode", TokenStorage.getSnsCode(SdkUtils2.getContext()));
        int groupId = SdkUtils2.getConfig().service.groupId;
        int channelId = CacheRequests.getChannelId();
        parameters.put("groupId", String.valueOf(groupId));
        parameters.put("objectId", groupId + "_" + channelId);
        parameters.put("categoryId", String.valueOf(articleId));
        return parameters;
    }

    /**
     * The comment is identified only by its commentNo; the article id just feeds the shared
     * default parameters.
     */
    public static Request<CommentPostResponse> deleteRequest(int articleId, CommentsResponse.CommonComment comment) {
        Map<String, String> postParams = defaultParameters(articleId);
        postParams.put("commentNo", String.valueOf(comment.commentNo));
        postParams.put("resultType", "comment");
        return RequestBuilders.COMMENT.post("/cbox/v2_neo_delete_json.json",
                postParams, CommentPostResponse.class);
    }

    /**
     * Replies are sorted oldest first and paged by page number, unlike the top-level list. When
     * commentId is -1, parentCommentNo is left out and only sort, page and pageSize are added to
     * the defaults.
     */
    public static Request<CommentsResponse> repliesRequest(int articleId, int commentId, int page) {
        Map<String, String> parameters = defaultParameters(articleId);

        parameters.put("sort", "old");
        parameters.put("page", String.valueOf(page));
        parameters.put("pageSize", String.valueOf(PAGE_SIZE));
        if (commentId != -1) {
            parameters.put("parentCommentNo", String.valueOf(commentId));
        }

        return RequestBuilders.COMMENT.<CommentsResponse> get("/cbox/v2_neo_list_json.json",
                parameters, CommentsResponse.class);
    }

    public static Request<CommentPostResponse> saveRequest(Comment comment, int cafeMemberLevel) {
        Map<String, String> postParams = defaultParameters(comment.articleId);

        postParams.put("objectUrl", "http://www.naver.com");

        // CommonComment attributes
        postParams.put("commentType", "txt");
        postParams.put("resultType", "comment");
        // A level of -1 sends no extension; otherwise the level is serialized as JSON, the same
        // field that getCafeMemberLevel later parses back.
        if (cafeMemberLevel != -1) {
            postParams.put("extension", (new CommentsResponse.Extension(cafeMemberLevel)).toJsonString());
        }
        // With a mention, the id is prefixed to the text, e.g. mentionId "abc" and content "hi"
        // give "@abc hi"; getContentsForEditing strips this prefix again.
        if (TextUtils.isEmpty(comment.mentionId)) {
            postParams.put("contents", comment.content);
        } else {
            postParams.put("contents", String.format("@%s %s", comment.mentionId, comment.content));
        }

        // reply articles
        if (comment.refCommentId != -1) {
            // A refCommentId of -1 marks a top-level comment; any other value makes this a reply
            // to that comment.
            postParams.put("parentCommentNo", String.valueOf(comment.refCommentId));
        }

        // The mention nickname is sent in a query string appended to the path, not in the post
        // body, keyed as mentions[id], e.g. mentions[abc]=nickname. Without a mention this stays
        // empty and the path is unchanged.
        String urlParams = "";
        if (!TextUtils.isEmpty(comment.mentionId)) {
            Map<String, String> map = new HashMap<>();
            map.put("mentions[" + comment.mentionId + "]",
                    comment.mentionNickname);
            urlParams += "?" + RequestHelper.makeQueryString(map);
        }

        Request<CommentPostResponse> request;
        // An id of -1 selects the create endpoint; any other id selects update and adds commentNo
        // so the server knows which comment to replace.
        if (comment.id == -1) { // new comment
            request = RequestBuilders.COMMENT.post("/cbox/v2_neo_create_json.json" + urlParams,
                    postParams, CommentPostResponse.class);
        } else { // update comment
            postParams.put("commentNo", String.valueOf(comment.id));
            request = RequestBuilders.COMMENT.post("/cbox/v2_neo_update_json.json" + urlParams,
                    postParams, CommentPostResponse.class);
        }
        return request;
    }


    /**
     * Result of a create, update or delete: the new counts, the written comment and its parent.
     */
    public static class CommentPostResponse extends CommentResponse<CommentPostResponse.Result> {
        public static class Result {
            /**
             * Starts as a zeroed Count so readers get zeros rather than null unless the response
             * sets it.
             */
            public CommentsResponse.Count count = CommentsResponse.Count.nullCount();
            public CommentsResponse.CommonComment comment;
            public CommentsResponse.CommonComment parent;
        }
    }


    public static class CommentsResponse extends CommentResponse<CommentsResponse.Result> {
        public static class Result {
            /**
             * Starts as an immutable empty list, so readers can iterate without a null check
             * unless the response sets it.
             */
            public List<CommonComment> commentList = Collections.emptyList();
            public Count count = Count.nullCount();
            public Page pageModel;
            public CommonComment parent;

            /**
             * Takes the commentNo of the final element; on an empty commentList the get call
             * throws, so callers must check for comments first.
             */
            public int getLastCommentNo() {
                return commentList.get(commentList.size() - 1).commentNo;
            }

            /**
             * Reverses a copy, so commentList keeps the server's order.
             */
            public List<CommonComment> getReversedComments() {
                List<CommonComment> reverse = new ArrayList<>(commentList);
                Collections.reverse(reverse);
                return reverse;
            }

            /**
             * No page model means nothing more to fetch. For a top-level list (no parent) a short
             * page ends it: with pageSize 20, a page of 13 comments is the last. For a reply list
             * (parent set) the end is reached when prevPage is 0.
             */
            public boolean isLastRequest() {
                if (null == pageModel)
                    return true;
                else if (parent == null) {
                    return commentList.size() < pageModel.pageSize;
                } else {
                    return pageModel.prevPage == 0;
                }
            }
        }

        public static class Count {
            public int comment;
            public int reply;
            public int total;
            public int exposeCount;

            /**
             * Gives an all-zero Count used as the default for the count fields.
             */
            static Count nullCount() {
                return new Count();
            }
        }

        public static class Page  {
            public int page;
            public int startRow;
            public int endRow;
            public int pageSize;
            public int indexSize;
            public int totalRows;
            public int totalPages;
            public int prevPage;
            public int nextPage;
            public int startIndex;
            public int firstPage;
            public int lastPage;
        }

        /**
         * One comment or reply as parsed from the list and write responses; contents and formatted
         * date are derived lazily and cached in fields.
         */
        public static class CommonComment extends BaseModel {
            public static final int INVALID_CAFE_MEMBER_LEVEL = -1;
            public int commentNo;
            public int parentCommentNo;
            public boolean deleted;
            public String userName;
            public String userProfileImage;
            private String contents;
            public String extension;
            public String lang;
            public String regTimeGmt;
            public boolean mine;
            public int replyLevel;
            public int replyCount;
            public Map<String, String> mentions = Collections.emptyMap();
            public boolean open;
            public int status;
            public String userIdNo;
            public boolean manager;
            public boolean visible;
            private List<CommonComment> replyList;
            private String unescapeContents;
            public String formattedDate;

            /**
             * Parsed anew on each call. An empty extension, an empty decoded string or any
             * exception during parsing all yield INVALID_CAFE_MEMBER_LEVEL.
             */
            public int getCafeMemberLevel() {
                int cafeMemberLevel = INVALID_CAFE_MEMBER_LEVEL;
                try {
                    // Html.fromHtml turns entities such as &quot; back into characters before Gson
                    // parses the JSON.
                    String json = TextUtils.isEmpty(extension) ? null : Html.fromHtml(extension).toString();
                    cafeMemberLevel = TextUtils.isEmpty(json) ? INVALID_CAFE_MEMBER_LEVEL
                            : new GsonBuilder().create().fromJson(json, Extension.class).cafeMemberLevel;
                } catch (Exception e) {
                    // malformed extension: keep the invalid level
                }
                return cafeMemberLevel;
            }

            /**
             * Unescapes the raw contents once and caches the result in unescapeContents for later
             * calls.
             */
            public String getContents() {
                if (unescapeContents == null) {
                    unescapeContents = StringUtils2.unescape(contents);
                }
                return unescapeContents;
            }

            public String getContentsForEditing() {
                String contents = getContents();
                if (mentions != null) {
                    for (Iterator<String> it = mentions.keySet().iterator(); it.hasNext(); ) {
                        String mentionId = it.next();
                        contents = contents.replace("@" + mentionId + " ", "");
                    }
                }
                return contents;
            }

            /**
             * Returns the first key in the map's iteration order, so with several mentions which
             * one comes back depends on the map implementation.
             */
            public String getMentionId() {
                if (hasMention()) {
                    for (Iterator<String> it = mentions.keySet().iterator(); it.hasNext(); ) {
                        return it.next();
                    }
                }
                return null;
            }

            public String getMentionNickname() {
                return hasMention() ? mentions.get(getMentionId()) : null;
            }

            public boolean hasMention() {
                return mentions != null && !mentions.isEmpty();
            }

            public List<CommonComment> getReplies() {
                return replyList != null ? replyList : Collections.<CommonComment> emptyList();
            }

            /**
             * replyLevel above 1 is a reply; levels 0 and 1 count as top-level comments.
             */
            public boolean isReply() {
                return replyLevel > 1;
            }

            public boolean isComment() {
                return !isReply();
            }

            /**
             * Formats regTimeGmt once and caches it in formattedDate.
             */
            public String getFormattedDate() {
                if (formattedDate == null) {
                    formattedDate = DateUtils.formatDate(regTimeGmt);
                }
                return formattedDate;
            }

            /**
             * Ceiling division of replyCount by PAGE_SIZE: 45 replies give 45/20 = 2 with
             * remainder 5, so page 3; 40 give exactly 2; 0 gives 0.
             */
            public int getLastRepliesPage() {
                int lastRepliesPage = replyCount / PAGE_SIZE;
                int r = replyCount % PAGE_SIZE;
                return r > 0 ? lastRepliesPage + 1 : lastRepliesPage;
            }
        }

        /**
         * Holds the member level serialized into a comment's extension field by saveRequest and
         * read back by getCafeMemberLevel.
         */
        public static class Extension extends BaseModel {
            public final int cafeMemberLevel;

            Extension(int cafeMemberLevel) {
                this.cafeMemberLevel = cafeMemberLevel;
            }
        }


    }


    /**
     * Envelope shared by comment-service responses; result is typed by the subclass, and
     * getMessage returns the message field inherited from Response.
     */
    public static class CommentResponse<T> extends Response {
        public String country;
        public String date;
        public String lang;
        public int code;
        public T result;
        public boolean success;

        @Override
        public String getMessage() {
            return message;
        }
    }
}
