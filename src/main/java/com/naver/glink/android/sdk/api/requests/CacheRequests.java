package com.naver.glink.android.sdk.api.requests;

import android.content.Context;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilders;
import com.naver.glink.android.sdk.api.request.RequestListener;

/**
 * Answers kept for the session: the server connections, the cafe of the current channel, the
 * cafe with its channels, and the menus and home of the current channel. The last two are dropped
 * when the channel changes.
 */
public class CacheRequests {

    /**
     * A request whose first successful answer is kept and given to every later caller.
     */
    public abstract static class CacheRequest<T extends Response> {
        private T response;

        abstract Request<T> create();

        public void execute(Context context, RequestListener<T> listener) {
            execute(context, false, listener);
        }

        public void execute(Context context, boolean showProgress, final RequestListener<T> listener) {
            if (response != null) {
                listener.onSuccess(response);
                listener.onFinally(response, null);
                return;
            }
            create().showProgress(showProgress).execute(context, new RequestListener<T>() {
                @Override
                public void onSuccess(T result) {
                    response = result;
                    listener.onSuccess(result);
                }

                @Override
                public void onFailure(T result, VolleyError error) {
                    listener.onFailure(result, error);
                }

                @Override
                public void onFinally(T result, VolleyError error) {
                    listener.onFinally(result, error);
                }
            });
        }

        void clear() {
            response = null;
        }
    }

    public static final CacheRequest<GResponses.ConnectionsResponse> connectionsRequest = new CacheRequest<GResponses.ConnectionsResponse>() {
        @Override
        Request<GResponses.ConnectionsResponse> create() {
            return GRequests.connectionsRequest();
        }
    };

    /**
     * The cafe as the server gives it without a channel choice, with all its channels.
     */
    public static final CacheRequest<Responses.CafeResponse> forChannelsRequest = new CacheRequest<Responses.CafeResponse>() {
        @Override
        Request<Responses.CafeResponse> create() {
            return GRequests.cafeRequest(null);
        }
    };

    public static final CacheRequest<Responses.MenusResponse> menusRequest = new CacheRequest<Responses.MenusResponse>() {
        @Override
        Request<Responses.MenusResponse> create() {
            return RequestBuilders.PLUG.get("/menus", Responses.MenusResponse.class);
        }
    };

    public static final CacheRequest<Responses.HomeResponse> homeRequest = new CacheRequest<Responses.HomeResponse>() {
        @Override
        Request<Responses.HomeResponse> create() {
            return RequestBuilders.PLUG.get("/home", Responses.HomeResponse.class);
        }
    };

    private static Responses.CafeResponse cafeResponse;

    public static Responses.CafeResponse getCafeResponse() {
        return cafeResponse;
    }

    /**
     * -1 until the cafe is loaded.
     */
    public static int getChannelId() {
        return cafeResponse == null ? -1 : cafeResponse.channelId;
    }

    /**
     * Loads the cafe again in the current channel.
     */
    public static void loadCafeResponse(Context context, RequestListener<Responses.CafeResponse> listener) {
        loadCafeResponse(context, SdkUtils2.getChannelInfo().getChannelCode(), listener);
    }

    /**
     * Loads the cafe in the channel of the given language, which becomes the current channel (the
     * channel code of the settings).
     */
    public static void loadCafeResponse(Context context, String langCode, final RequestListener<Responses.CafeResponse> listener) {
        GRequests.cafeRequest(langCode).execute(context, new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                if (cafeResponse != null && cafeResponse.channelId != response.channelId) {
                    menusRequest.clear();
                    homeRequest.clear();
                }
                cafeResponse = response;
                Responses.Channel channel = response.getChannel();
                if (channel != null) {
                    SdkUtils2.getConfig().channelCode = channel.langCode;
                }
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                listener.onFailure(response, error);
            }

            @Override
            public void onFinally(Responses.CafeResponse response, VolleyError error) {
                listener.onFinally(response, error);
            }
        });
    }
}
