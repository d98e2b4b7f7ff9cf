package com.elbelor.sdk.util.vphttpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request: method, url, headers, form/query parameters and a timeout in ms (0 = none).
 */
public class Request {
    public String method;
    public String url;
    public Map<String, String> headers;
    public int timeout;
    private final Map<String, String> params;

    public Request(String method, String url, Map<String, String> headers, Map<String, String> params, int timeout) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.params = params;
        this.timeout = timeout;
    }

    /** The parameters URL-encoded as "k1=v1&k2=v2" (a null value as empty); "" when there are none. */
    public String getParamString() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return sb.toString();
    }
}
