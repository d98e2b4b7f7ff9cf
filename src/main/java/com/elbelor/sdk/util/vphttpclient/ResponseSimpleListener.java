package com.elbelor.sdk.util.vphttpclient;

/**
 * Splits results into success (a 2xx response) and failure (any other status, or no response, when
 * response is null).
 */
public abstract class ResponseSimpleListener implements IResponseListener {
    public abstract void onSuccess(IVPHttpClient client, Response response);

    public abstract void onFail(IVPHttpClient client, Response response);

    @Override
    public void onComplete(IVPHttpClient client, Response response) {
        if (response.code >= 200 && response.code < 300) {
            onSuccess(client, response);
        } else {
            onFail(client, response);
        }
    }

    @Override
    public void onIncomplete(IVPHttpClient client) {
        onFail(client, null);
    }
}
