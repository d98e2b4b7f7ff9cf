/*
 * Builds requests for article, cafe, connections, logout, member info and member articles, photo
 * upload key and article reports, mostly through RequestBuilders.PLUG. The image upload is instead
 * assembled directly with RequestBuilder as a multipart POST. photoKeyRequest returns the
 * AttachAuthResponse that attachImageRequest takes, supplying the key and running index used in
 * each upload path.
 */
package com.naver.glink.android.sdk.api.requests;

import android.text.TextUtils;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.RenameFilePart;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilder;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.XmlNetworkResponseParser;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.util.UriFileUtils;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GRequests {

    public static Request<GResponses.ArticleResponse> articleRequest(final int articleId) {
        return RequestBuilders.PLUG.<GResponses.ArticleResponse> get("/articles/" + articleId, GResponses.ArticleResponse.class);
    }

    /**
     * Posts to the configured server host rather than through the PLUG builder, parses an XML
     * response and allows 60 seconds.
     */
    public static Request<GResponses.AttachImageResponse> attachImageRequest(Responses.AttachAuthResponse auth, File file) {
        String uuid = auth.key;
        // Post-increment updates auth, so successive uploads with the same auth get indexes 0, 1,
        // 2 and so on, e.g. index 0 yields path ".../simpleUpload/0" and leaves auth.index at 1.
        int index = auth.index++;

        String path = "/" + uuid + "/simpleUpload/" + (index);
        path += "?extractAnimatedCnt=true";
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent",
                RequestHelper.getUserAgent());
        headers.put("consumerKey", SdkUtils2.getConfig().service.consumerKey);
        // The Authorization header is added only when the token state is OK and the token is
        // non-empty; otherwise the upload is sent without it.
        if (NeoIdSdkManager.NeoIdTokenState.OK == NeoIdSdkManager.getTokenState()) {
            String accessToken = NeoIdSdkManager.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                headers.put("Authorization", "Bearer " + accessToken);
            }
        }
        List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("serviceName", "plug"));
        // The file goes in the part named image, typed with the MIME type derived from the file.
        parts.add(new RenameFilePart("image", file, ContentType.createContentType(UriFileUtils.getMimeType(file))));
        return new RequestBuilder<GResponses.AttachImageResponse>()
                .method(1) // POST
                .host(SdkUtils2.getConfig().server.host)
                .path(path)
                .headers(headers)
                .parts(parts)
                .responseClass(GResponses.AttachImageResponse.class)
                .responseParser(new XmlNetworkResponseParser())
                .timeoutMs(60000) // 60s
                .toRequest();
    }

    /**
     * A null or empty languageCode omits cafeLangCode.
     */
    public static Request<Responses.CafeResponse> cafeRequest(String languageCode) {
        Map<String, String> parameters = new HashMap<>();
        if (!TextUtils.isEmpty(languageCode)) {
            parameters.put("cafeLangCode", languageCode);
        }
        RequestBuilder<Responses.CafeResponse> builder = RequestBuilders.PLUG.builder("/cafe", parameters, Responses.CafeResponse.class)
                .method(0); // GET
        // Removes channelId from the builder's parameter map after construction, so it is not sent
        // with this request.
        builder.parameters.remove("channelId");
        return builder.toRequest();
    }

    /**
     * The path set here is applied after the builder is created from the parameters.
     */
    public static Request<GResponses.ConnectionsResponse> connectionsRequest() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("serviceId", "plug");
        return RequestBuilders.PLUG.builder(parameters, GResponses.ConnectionsResponse.class)
                .method(0) // GET
                .path("/gpop/v1/connections.json")
                .toRequest();
    }

    public static Request<Responses.SuccessResponse> logoutRequest() {
        return RequestBuilders.PLUG.<Responses.SuccessResponse> get("/logout", Responses.SuccessResponse.class);
    }

    /**
     * A pageIndex of "-1" requests the first page with no paging key; otherwise prevIndex names
     * the parameter and pageIndex is its value, e.g. prevIndex "p" and pageIndex "5" add p=5. The
     * page size is fixed at 10.
     */
    public static Request<Responses.MemberArticlesResponse> memberArticleRequest(final String type, final String pageIndex, final String prevIndex, final String memberId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("articleType", type);
        if (!String.valueOf(-1).equals(pageIndex)) {
            parameters.put(prevIndex, pageIndex);
        }
        parameters.put("count", String.valueOf(10));
        return RequestBuilders.PLUG.<Responses.MemberArticlesResponse> get("/members/" + memberId + "/articles", parameters, Responses.MemberArticlesResponse.class);
    }

    public static Request<Responses.MemberResponse> memberRequest() {
        return RequestBuilders.PLUG.<Responses.MemberResponse> get("/member/", Responses.MemberResponse.class);
    }

    public static Request<Responses.MemberResponse> otherMemberRequest(String memberId) {
        return RequestBuilders.PLUG.<Responses.MemberResponse> get("/members/" + memberId, Responses.MemberResponse.class);
    }

    public static Request<Responses.AttachAuthResponse> photoKeyRequest() {
        return RequestBuilders.PLUG.<Responses.AttachAuthResponse> get("/uploader/photo/key", Responses.AttachAuthResponse.class);
    }

    /**
     * Sent as POST to a path carrying the article number, with no extra parameters.
     */
    public static Request<Responses.SuccessResponse> reportArticleRequest(int articleNo) {
        return RequestBuilders.PLUG.<Responses.SuccessResponse> post("/report/articles/" + articleNo, Responses.SuccessResponse.class);
    }

}
