package com.elbelor.sdk.util.vphttpclient;

/**
 * Result of a request: onComplete with the server's response (any status), onIncomplete when no
 * response came (no connection, timeout, I/O error).
 */
public interface IResponseListener {
    void onComplete(IVPHttpClient client, Response response);

    void onIncomplete(IVPHttpClient client);
}
