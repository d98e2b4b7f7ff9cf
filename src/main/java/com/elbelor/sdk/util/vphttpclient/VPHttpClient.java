/*
 * Sends form-style GET or POST requests over HttpURLConnection and hands back the status, headers,
 * decoded body and content type. The static Get and Post helpers each create a new client and call
 * request. That call either runs processRequest on the calling thread and notifies the listener at
 * once, or hands the Request to an AsyncTask whose onPostExecute notifies it on the main thread.
 * The listener and the last processed Request are kept on the client instance so the callback and
 * getRequest can reach them. A static flag records whether trustAllHosts has installed the TLS
 * defaults that setHostnameVerification checks for.
 */
package com.elbelor.sdk.util.vphttpclient;

import android.os.AsyncTask;
import android.os.Build;

import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class VPHttpClient implements IVPHttpClient {

    private static final String TAG = "VPHttpClient";

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    private static final String encoding = "UTF-8";

    /**
     * Set to true only when trustAllHosts finishes without throwing; setHostnameVerification
     * checks it before changing a connection.
     */
    private static boolean TRUST_ALL_HOSTS = false;

    /**
     * Held while a background request runs and cleared by onPostExecute once the listener has been
     * told.
     */
    private ClientAsyncTask asyncTask;
    private Request request;
    private IResponseListener responseListener;

    /**
     * Short overloads run synchronously on the caller's thread with a timeout of 0. The public
     * order is params then headers, while Request takes headers then params, so the arguments are
     * swapped to match.
     */
    public static HttpClientAndResponse Get(String url, Map<String, String> params, Map<String, String> headers, IResponseListener responseListener) {
        return VPHttpClient.Request(METHOD_GET, url, headers, params, responseListener);
    }

    /**
     * With async true the request runs on an AsyncTask; the returned object then has no response
     * yet and the result arrives only through the listener.
     */
    public static HttpClientAndResponse Get(String url, Map<String, String> params, Map<String, String> headers, IResponseListener responseListener, boolean async, int timeout) {
        return VPHttpClient.Request(METHOD_GET, url, headers, params, responseListener, async, timeout);
    }

    public static HttpClientAndResponse Post(String url, Map<String, String> params, Map<String, String> headers, IResponseListener responseListener) {
        return VPHttpClient.Request(METHOD_POST, url, headers, params, responseListener);
    }

    public static HttpClientAndResponse Post(String url, Map<String, String> params, Map<String, String> headers, IResponseListener responseListener, boolean async, int timeout) {
        return VPHttpClient.Request(METHOD_POST, url, headers, params, responseListener, async, timeout);
    }

    /**
     * Builds a TLS context with null key and trust managers, so the platform's default trust store
     * is used. It makes that context the process-wide default socket factory, together with the
     * hostname verifier captured at class load. Any failure is only printed and leaves the flag
     * false.
     */
    public static void trustAllHosts() {
        // Install the platform default trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(PLATFORM_VERIFIER);
            TRUST_ALL_HOSTS = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static HttpClientAndResponse Request(String method, String url, Map<String, String> headers, Map<String, String> params, IResponseListener listener) {
        VPHttpClient httpClient = new VPHttpClient();
        return httpClient.request(method, url, headers, params, listener, false, 0);

    }

    private static HttpClientAndResponse Request(String method, String url, Map<String, String> headers, Map<String, String> params, IResponseListener listener, boolean async, int timeout) {
        VPHttpClient httpClient = new VPHttpClient();
        return httpClient.request(method, url, headers, params, listener, async, timeout);
    }

    /**
     * Returns null when no request is given, when the method is neither GET nor POST, or when an
     * IOException occurs; other runtime exceptions are not caught here.
     */
    private Response processRequest(Request... requests) {
        if (requests.length <= 0) {
            return null;
        }

        Response response = null;
        Request request = requests[0];

        // Stored before any validation so getRequest reflects the last request attempted, even one
        // that is rejected or fails.
        this.request = request;

        if (request.method == null || (!METHOD_GET.equals(request.method) && !METHOD_POST.equals(request.method))) {
            return response;
        }

        System.currentTimeMillis();
        try {
            String paramStr = request.getParamString();

            String urlStr = request.url;
            if (METHOD_GET.equals(request.method) && paramStr.length() > 0)
            {
                if (urlStr.endsWith("?")) {
                    urlStr += paramStr;
                } else if (urlStr.contains("?")) {
                    urlStr += "&" + paramStr;
                } else {
                    urlStr += "?" + paramStr;
                }
            }

            VPLog.v(TAG, request.method + " " + urlStr);

            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setReadTimeout(request.timeout);
            con.setConnectTimeout(request.timeout);
            con.setRequestMethod(request.method);
            con.setDoInput(true);
            con.setInstanceFollowRedirects(true);

            if (NetworkInfo.getUserAgentString() != null) {
                con.setRequestProperty("User-Agent", NetworkInfo.getUserAgentString());
                VPLog.v(TAG, "set User-Agent : " + con.getRequestProperty("User-Agent"));
            }

            // Caller headers are set after User-Agent so they can replace it; Accept-Encoding and
            // the POST Content-Type are set afterwards and so replace any caller values.
            if (request.headers != null) {
                for (String key : request.headers.keySet()) {
                    con.setRequestProperty(key, request.headers.get(key));
                }
            }

            con.setRequestProperty("Accept-Encoding", "gzip");

            if (METHOD_POST.equals(request.method)) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            // POST sends the same parameter string as a UTF-8 form body; this must be written
            // before getResponseCode, which sends the request.
            if (METHOD_POST.equals(request.method)) {
                OutputStream os = con.getOutputStream();
                os.write(paramStr.getBytes(encoding));
                os.flush();
                os.close();
            }

            response = new Response();
            response.code = con.getResponseCode();
            response.message = con.getResponseMessage();
            response.headers = con.getHeaderFields();

            boolean isGZipEncoded = StringUtils.isSame(con.getContentEncoding(), "gzip");
            VPLog.v(TAG, "response " + response.code + " gzip : " + isGZipEncoded);

            InputStream bodyStream;
            // Non-2xx bodies come from the error stream, which may be null when the server sent no
            // body.
            if (response.code >= 200 && response.code < 300) {
                bodyStream = con.getInputStream();
            } else {
                bodyStream = con.getErrorStream();
            }

            // GZIPInputStream reads the gzip header on construction; if that throws, the raw
            // stream is kept and loaded as is.
            try {
                if (isGZipEncoded && bodyStream != null) {
                    bodyStream = new GZIPInputStream(bodyStream);
                }
            } catch (IOException ioe) {
            }

            response.loadBody(bodyStream);

            response.contentLength = con.getContentLength();
            if (con.getContentType() == null) {
                response.contentType = con.getContentType();
            } else {
                // For text/html; charset=UTF-8 the tokens are text/html and charset=UTF-8, so
                // contentType becomes text/html. After lowercasing and splitting on charset=,
                // encoding becomes utf-8. A single token leaves encoding unset.
                String[] tokens = con.getContentType().split("; *");
                if (tokens.length > 1) {
                    response.contentType = tokens[0];
                    for (String token : tokens) {
                        token = token.toLowerCase();
                        String[] keyValue = token.split("charset *=");
                        if (keyValue.length == 2) {
                            response.encoding = keyValue[1].trim();
                            break;
                        }
                    }
                } else {
                    response.contentType = con.getContentType();
                }
            }

            VPLog.v(TAG, response.code + " " + response.message);
        } catch (IOException e) {
            VPLog.cp(TAG, "Exception reported(" + e.getMessage() + ")");
            response = null;
        }

        return response;
    }


    @Override
    public Request getRequest() {
        return request;
    }

    /**
     * Notifies the listener with onIncomplete when processRequest returns null and onComplete
     * otherwise; in synchronous mode this happens before returning.
     */
    public HttpClientAndResponse request(String method, String url, Map<String, String> headers, Map<String, String> params, IResponseListener responseListener, boolean async, int timeout) {
        Request request = new Request(method, url, headers, params, timeout);
        this.responseListener = responseListener;

        HttpClientAndResponse httpClientAndResponse = new HttpClientAndResponse();
        httpClientAndResponse.httpClient = this;

        if (async) {
            asyncTask = new ClientAsyncTask(this);

            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
            // executor is used to let requests overlap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                asyncTask.executeOnExecutor(ClientAsyncTask.THREAD_POOL_EXECUTOR, request);

            } else {

                asyncTask.execute(request);
            }
        } else {
            httpClientAndResponse.response = processRequest(request);

            if (responseListener != null) {
                if (httpClientAndResponse.response == null) {
                    responseListener.onIncomplete(this);
                } else {
                    responseListener.onComplete(this, httpClientAndResponse.response);
                }
            }
        }

        return httpClientAndResponse;
    }

    /**
     * Static nested, so it reaches the client only through its field, which onPostExecute clears.
     */
    private static class ClientAsyncTask extends AsyncTask<Request, Integer, Response> {

        private VPHttpClient client;

        ClientAsyncTask(VPHttpClient client) {
            this.client = client;
        }

        @Override
        protected Response doInBackground(Request... requests) {
            Response response = null;

            // Catching every exception here turns a crash on the background thread into a report
            // plus a null result, which onPostExecute maps to onIncomplete.
            try {
                response = client.processRequest(requests);
            } catch (Exception e) {
                VPExceptionHandler.report(e);
            }

            return response;
        }

        /**
         * Runs on the main thread after doInBackground and makes the same listener calls as the
         * synchronous path.
         */
        @Override
        protected void onPostExecute(Response response) {
            if (response == null) {
                VPLog.v(TAG, "requestAsync | onPostExecute response == null ");
                if (client.responseListener != null) {
                    VPLog.v(TAG, "requestAsync | onPostExecute responseListener.onIncomplete");
                    client.responseListener.onIncomplete(client);
                }
            } else {
                VPLog.v(TAG, "requestAsync | onPostExecute response != null ");
                if (client.responseListener != null) {
                    VPLog.v(TAG, "requestAsync | onPostExecute responseListener.onComplete");
                    client.responseListener.onComplete(client, response);
                }
            }

            // Dropping both references after the callback lets the client and task be garbage
            // collected once the caller lets go of them.
            client.asyncTask = null;
            client = null;

            super.onPostExecute(response);
        }
    }

    /**
     * Captured when the class is initialised, before trustAllHosts can run, so it holds the
     * default verifier in effect at class load.
     */
    private final static HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Only HTTPS connections are changed, and only after trustAllHosts has succeeded; otherwise
     * the connection keeps whatever verifier it already has.
     */
    public static void setHostnameVerification(HttpURLConnection con) {
        if (con instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) con;
            if (TRUST_ALL_HOSTS) {
                conn.setHostnameVerifier(PLATFORM_VERIFIER);
            }
        }
    }
}
