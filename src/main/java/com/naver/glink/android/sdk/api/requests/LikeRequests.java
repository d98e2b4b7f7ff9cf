/*
 * Builds like-service requests for an article: read its like count, add a like and remove a like.
 * All three go through RequestBuilders.LIKE as GET to one content path built from group id,
 * channel id and article id. The like and delete requests carry the intended method in _method and
 * pass guestToken and timestamp from a LikeCountResponse, so they take a prior count response as
 * input.
 */
package com.naver.glink.android.sdk.api.requests;

import android.text.TextUtils;

import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.login.neoid.TokenStorage;

import java.util.HashMap;
import java.util.Map;

public class LikeRequests {

    public static final String LIKE_REACTION_TYPE = "like";

    private static String categoryId() {
        return String.valueOf(CacheRequests.getChannelId());
    }

    /**
     * Joins group id, channel id and article id with underscores, e.g. 12, 3 and 45 give
     * "12_3_45".
     */
    private static String contentsId(int articleId) {
        return SdkUtils2.getConfig().service.groupId + "_" + CacheRequests.getChannelId() + "_" + articleId;
    }

    private static String contentsPath(int articleId) {
        return "/like_neoid/v1/services/glink/contents/" + contentsId(articleId);
    }

    /**
     * token and snsCode are added only when an access token exists; isPostTimeline, guestToken and
     * timestamp only when a count response is given.
     */
    private static Map<String, String> defaultParameters(GResponses.LikeCountResponse count) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("consumerKey", SdkUtils2.getConfig().service.consumerKey);
        String token = NeoIdSdkManager.getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            parameters.put("token", token);
            parameters.put("snsCode", TokenStorage.getSnsCode(SdkUtils2.getContext()));
        }
        parameters.put("reactionType", LIKE_REACTION_TYPE);
        parameters.put("categoryId", categoryId());
        if (count != null) {
            parameters.put("isPostTimeline", "false");
            parameters.put("guestToken", count.guestToken);
            parameters.put("timestamp", count.timestamp);
        }
        return parameters;
    }

    public static Request<GResponses.LikeResponse> deleteLikeRequest(int articleId, GResponses.LikeCountResponse count) {
        Map<String,String> parameters = defaultParameters(count);
        parameters.put("suppress_response_codes", "true");
        // The request itself stays GET; the DELETE intent is carried in the _method parameter.
        parameters.put("_method", "DELETE");
        return RequestBuilders.LIKE.<GResponses.LikeResponse> get(contentsPath(articleId), parameters, GResponses.LikeResponse.class);
    }

    public static Request<GResponses.LikeCountResponse> likeCountRequest(int articleId) {
        // Passes null so no guest token or timestamp is sent when reading the count.
        return RequestBuilders.LIKE.<GResponses.LikeCountResponse> get(contentsPath(articleId), defaultParameters(null), GResponses.LikeCountResponse.class);
    }

    public static Request<GResponses.LikeResponse> likeRequest(int articleId, GResponses.LikeCountResponse count) {
        Map<String,String> parameters = defaultParameters(count);
        parameters.put("suppress_response_codes", "true");
        // As with deletion, the request stays GET and POST is carried in _method.
        parameters.put("_method", "POST");
        return RequestBuilders.LIKE.<GResponses.LikeResponse> get(contentsPath(articleId), parameters, GResponses.LikeResponse.class);
    }

}
