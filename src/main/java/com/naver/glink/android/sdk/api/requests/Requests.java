package com.naver.glink.android.sdk.api.requests;

import android.content.Context;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.SdkUtils2;

import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RenameFilePart;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.api.response.AllMediaResponse;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.write.model.ContentUtils;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.FeatureChecker;
import com.naver.glink.android.sdk.util.UriFileUtils;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests of the cafe API: articles, comments, writing with attachments, members and joining.
 */
public class Requests {

    /**
     * Attachments may be large: their upload may take this long.
     */
    private static final int UPLOAD_TIMEOUT_MS = 60000;

    static Map<String, String> parameters(String... keyValues) {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put(keyValues[i], keyValues[i + 1]);
        }
        return parameters;
    }

    /**
     * A page of a menu (0: all menus) after the article lastArticleId; -1 asks for the first page,
     * which also carries the notices and the menu.
     */
    public static Request<Responses.ArticlesResponse> articlesRequest(int menuId, int lastArticleId, int pageSize) {
        Map<String, String> parameters = parameters("pageSize", String.valueOf(pageSize));
        if (lastArticleId != -1) {
            parameters.put("lastArticleId", String.valueOf(lastArticleId));
        }
        return RequestBuilders.PLUG.get("/menus/" + menuId + "/articles", parameters, Responses.ArticlesResponse.class);
    }

    /**
     * Page (from 1) of the articles of a menu (0: all menus) whose subject or text holds the query.
     */
    public static Request<Responses.ArticlesResponse> searchRequest(int menuId, String query, int page, int pageSize) {
        return RequestBuilders.PLUG.get("/menus/" + menuId + "/articles/search",
                parameters("query", query, "page", String.valueOf(page), "pageSize", String.valueOf(pageSize)),
                Responses.ArticlesResponse.class);
    }

    /**
     * The article as a web page, for the web view: only its URL and headers are used.
     */
    public static Request<Response> articleRequest(int articleId, Map<String, String> option) {
        return RequestBuilders.PLUG.get("/articles/" + articleId + "/view", option, Response.class);
    }

    public static Request<Responses.ArticleMetaDataResponse> articleMetaDataRequest(int articleId) {
        return RequestBuilders.PLUG.get("/articles/" + articleId + "/metadata", Responses.ArticleMetaDataResponse.class);
    }

    /**
     * Likes the article, or takes the like back if given before.
     */
    public static Request<Responses.ArticleLikesResponse> articleLikesRequest(int articleId) {
        return RequestBuilders.PLUG.post("/articles/" + articleId + "/likes", Responses.ArticleLikesResponse.class);
    }

    public static Request<Responses.SuccessResponse> deleteArticleRequest(int articleId) {
        return RequestBuilders.PLUG.post("/articles/" + articleId + "/delete", Responses.SuccessResponse.class);
    }

    public static Request<Responses.CommentsResponse> commentsRequest(int articleId, int page) {
        return RequestBuilders.PLUG.get("/articles/" + articleId + "/comments",
                parameters("page", String.valueOf(page)), Responses.CommentsResponse.class);
    }

    public static Request<Responses.CommentDeleteResponse> deleteCommentRequest(Comment comment) {
        return RequestBuilders.PLUG.post("/articles/" + comment.articleId + "/comments/" + comment.id + "/delete",
                Responses.CommentDeleteResponse.class);
    }

    /**
     * A new comment (a reply when refCommentId is set, mentioning mentionId when set), or the new
     * text of an existing one.
     */
    public static Request<Responses.CommentSaveResponse> saveCommentRequest(Comment comment) {
        Map<String, String> parameters = parameters("content", comment.content);
        if (!comment.isNewComment()) {
            return RequestBuilders.PLUG.post("/articles/" + comment.articleId + "/comments/" + comment.id,
                    parameters, Responses.CommentSaveResponse.class);
        }
        if (comment.refCommentId != -1) {
            parameters.put("refCommentId", String.valueOf(comment.refCommentId));
        }
        if (comment.mentionId != null) {
            parameters.put("mentionId", comment.mentionId);
        }
        return RequestBuilders.PLUG.post("/articles/" + comment.articleId + "/comments", parameters,
                Responses.CommentSaveResponse.class);
    }

    /**
     * The form of a new article: the menus the member may write in.
     */
    public static Request<Responses.WriteArticleResponse> writeArticleRequest() {
        return RequestBuilders.PLUG.get("/articles/write", Responses.WriteArticleResponse.class);
    }

    /**
     * The form of an article being modified: its menu, subject and contents, and the menus.
     */
    public static Request<Responses.WriteArticleResponse> modifyArticleRequest(int articleId) {
        return RequestBuilders.PLUG.get("/articles/" + articleId + "/modify", Responses.WriteArticleResponse.class);
    }

    public static Request<Responses.SaveArticleResponse> saveArticleRequest(WritingArticle article) {
        Map<String, String> parameters = parameters(
                "menuId", String.valueOf(article.getMenuId()),
                "subject", article.getSubject(),
                "contents", ContentUtils.toHtml(article.getContents()));
        return RequestBuilders.PLUG.post(article.isNew() ? "/articles" : "/articles/" + article.getArticleId() + "/modify",
                parameters, Responses.SaveArticleResponse.class);
    }

    /**
     * A key under which attachments are uploaded, one index after the other.
     */
    public static Request<Responses.AttachAuthResponse> attachAuthRequest() {
        return RequestBuilders.PLUG.get("/attach/auth", Responses.AttachAuthResponse.class);
    }

    public static Request<Responses.AttachImageResponse> attachImageRequest(Responses.AttachAuthResponse auth, File file) {
        return fileRequest("/attach/" + auth.key + "/image", "image", file, Responses.AttachImageResponse.class, UPLOAD_TIMEOUT_MS);
    }

    public static Request<Responses.AttachMovieResponse> attachMovieRequest(Responses.AttachAuthResponse auth, File file) {
        return fileRequest("/attach/" + auth.key + "/movie", "movie", file, Responses.AttachMovieResponse.class, UPLOAD_TIMEOUT_MS);
    }

    /**
     * A POST of the file alone, as the part of the given name.
     */
    static <T extends Response> Request<T> fileRequest(String path, String partName, File file, Class<T> responseClass, int timeoutMs) {
        return RequestBuilders.PLUG.builder(path, new HashMap<String, String>(), responseClass)
                .method(com.android.volley.Request.Method.POST)
                .parts(Collections.<AbstractPart>singletonList(
                        new RenameFilePart(partName, file, ContentType.createContentType(UriFileUtils.getMimeType(file)))))
                .timeoutMs(timeoutMs)
                .toRequest();
    }

    /**
     * The member logged in, with the articles of the given kind: "W" written, "C" commented on,
     * "L" liked.
     */
    public static Request<Responses.MemberResponse> memberRequest(String articleType) {
        return RequestBuilders.PLUG.get("/member", parameters("articleType", articleType), Responses.MemberResponse.class);
    }

    public static Request<Responses.MemberResponse> otherMemberRequest(String articleType, String memberId) {
        return RequestBuilders.PLUG.get("/members/" + memberId, parameters("articleType", articleType), Responses.MemberResponse.class);
    }

    /**
     * Changes the nickname and the profile image: imageUpdateOption "U" sets imageUrl, "D" removes
     * the image, "N" leaves it.
     */
    public static Request<Response> membersRequest(String memberId, String nickname, String imageUrl, String imageUpdateOption) {
        return RequestBuilders.PLUG.post("/members/" + memberId,
                parameters("nickname", nickname, "imageUrl", imageUrl, "imageUpdateOption", imageUpdateOption),
                Response.class);
    }

    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickname) {
        return RequestBuilders.PLUG.get("/nickname/available", parameters("nickname", nickname), Responses.AvailableResponse.class);
    }

    /**
     * @param features what the device can do (FeatureChecker bits).
     */
    public static Request<Responses.JoinResponse> joinRequest(String nickname, int features, boolean agreeTerms) {
        return RequestBuilders.PLUG.post("/join",
                parameters("nickname", nickname, "features", String.valueOf(features), "agreeTerms", String.valueOf(agreeTerms)),
                Responses.JoinResponse.class);
    }

    /**
     * After a login: asks who the member is and gives the data kept on the device (search
     * history, hidden notices) to that member, clearing another member's.
     */
    public static void syncGameUserId(final Context context) {
        Request<Responses.MemberResponse> request = SdkUtils2.isCafeApi() ? memberRequest("W") : GRequests.memberRequest();
        request.execute(context, new RequestListener<Responses.MemberResponse>() {
            @Override
            public void onFinally(Responses.MemberResponse response, VolleyError error) {
                if (response != null && response.memberId != null) {
                    FeatureChecker.check(context, response.memberId);
                }
            }
        });
    }

    /**
     * Page (from 1) of the photos (IMAGES) or videos (VIDEOS) of the cafe, newest first.
     */
    public static Request<AllMediaResponse> allMediaRequest(Menu.Type type, int page, int pageSize) {
        return RequestBuilders.PLUG.get("/media",
                parameters("type", type.name(), "page", String.valueOf(page), "pageSize", String.valueOf(pageSize)),
                AllMediaResponse.class);
    }
}
