package com.elbelor.sdk.util.vphttpclient;

/**
 * The client that made a request, as its listener sees it.
 */
public interface IVPHttpClient {
    Request getRequest();
}
