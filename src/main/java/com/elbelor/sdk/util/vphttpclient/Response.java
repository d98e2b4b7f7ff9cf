package com.elbelor.sdk.util.vphttpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A server response: status, headers and the whole body.
 */
public class Response {
    public int code;
    public String message;
    public Map<String, List<String>> headers;
    public int contentLength;
    public String contentType;
    /** The charset named by Content-Type; the body reads as UTF-8 when none is named. */
    public String encoding;

    byte[] body;

    /** Reads the stream to its end and closes it; a null stream leaves no body. */
    public void loadBody(InputStream in) throws IOException {
        if (in == null) {
            body = null;
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The body as text; null when there is none. */
    public String getBodyString() throws IOException {
        return body == null ? null : new String(body, encoding == null ? "UTF-8" : encoding);
    }
}
