package com.naver.glink.android.sdk.api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.model.BaseModel;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.response.parser.NetworkResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what a {@link Request} sends. A GET sends the parameters in the query, a POST in a
 * form body, or as parts next to the given parts. Answers are JSON unless another parser is set.
 */
public class RequestBuilder<T extends Response> {

    static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * JSON body read with Gson into the response class, whatever the status code.
     */
    static final NetworkResponseParser JSON_PARSER = new NetworkResponseParser() {
        @Override
        public <R> com.android.volley.Response<R> parseNetworkResponse(NetworkResponse response, Class<R> clazz) {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                R result = BaseModel.GSON.fromJson(json, clazz);
                return result == null
                        ? com.android.volley.Response.<R>error(new ParseError(response))
                        : com.android.volley.Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return com.android.volley.Response.error(new ParseError(e));
            }
        }
    };

    public Map<String, String> parameters = new HashMap<>();

    int                   method;
    String                host = "";
    String                path = "";
    Map<String, String>   headers = new HashMap<>();
    List<AbstractPart>    parts = new ArrayList<>();
    Class<T>              responseClass;
    NetworkResponseParser responseParser = JSON_PARSER;
    int                   timeoutMs = DEFAULT_TIMEOUT_MS;

    /**
     * 0 is GET, 1 is POST (the codes of Volley's Request.Method).
     */
    public RequestBuilder<T> method(int method) {
        this.method = method;
        return this;
    }

    public RequestBuilder<T> host(String host) {
        this.host = host;
        return this;
    }

    /**
     * May carry a query of its own, which the parameters then follow.
     */
    public RequestBuilder<T> path(String path) {
        this.path = path;
        return this;
    }

    /**
     * Added to (and replacing the same names of) the headers set so far.
     */
    public RequestBuilder<T> headers(Map<String, String> headers) {
        this.headers.putAll(headers);
        return this;
    }

    public RequestBuilder<T> parts(List<AbstractPart> parts) {
        this.parts.addAll(parts);
        return this;
    }

    public RequestBuilder<T> responseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
        return this;
    }

    public RequestBuilder<T> responseParser(NetworkResponseParser responseParser) {
        this.responseParser = responseParser;
        return this;
    }

    public RequestBuilder<T> timeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public Request<T> toRequest() {
        return new Request<>(this);
    }
}
