package com.elbelor.sdk.util.vphttpclient;

/**
 * What a request call returns: the client, and the response when the call ran synchronously.
 */
public class HttpClientAndResponse {
    public IVPHttpClient httpClient;
    public Response response;
}
