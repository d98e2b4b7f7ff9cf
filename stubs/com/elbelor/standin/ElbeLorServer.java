package com.elbelor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ElbeLor analytics and ad servers, which can't be had: a plain HTTP server on
 * 127.0.0.1 (free port) that answers what the SDK asks and keeps every request it received (method,
 * path, query, headers, body) so that a run can read them back. The SDK's default URLs stay in
 * Config; the launcher points them at {@link #url()}.
 * <p>
 * Answers: /hcheck (the ad server's health check), /v2/event (event uploads), /regpush (push
 * tokens), /v2/error (error reports) with 200. Other parts (the ad paths) register their own
 * answers with {@link #route}. A path without an answer is taken as a tracking call: 200, empty.
 */
public final class ElbeLorServer {
    /** One request as received. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;
        /** The status the server answered with. */
        public int status;

        Received(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The decoded fields of the query and, for a form POST, of the body. */
        public Map<String, String> params() {
            Map<String, String> params = new HashMap<>();
            decodeInto(query, params);
            List<String> type = headers.get("Content-type");
            if (type != null && type.get(0).startsWith("application/x-www-form-urlencoded")) {
                decodeInto(body, params);
            }
            return params;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + status;
        }
    }

    /** An answer to a request on a registered path. */
    public interface Route {
        /** Returns {status, body}; a String body is sent as UTF-8, a byte[] body as it is. */
        Object[] answer(Received request) throws IOException;
    }

    private static ElbeLorServer instance;

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private boolean down;

    private ElbeLorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        Route ok = new Route() {
            @Override
            public Object[] answer(Received request) {
                return new Object[] {200, "OK"};
            }
        };
        route("/hcheck", ok);
        route("/v2/event", ok);
        route("/regpush", ok);
        route("/v2/error", ok);
        server.start();
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized ElbeLorServer start() {
        if (instance == null) {
            try {
                instance = new ElbeLorServer();
                ElbeLorAdServer.on(instance); // the ad paths
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    /** Base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Answers requests on path with route. A path ending in "/" takes every path under it (e.g.
     * "/aim-api/liveAdList/validate/").
     */
    public synchronized void route(String path, Route route) {
        routes.put(path, route);
    }

    /** While down, every request is kept but answered 503, as by a server out of service. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** Requests received so far, oldest first. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Requests received on path so far, oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Forgets the requests received so far. */
    public synchronized void clear() {
        received.clear();
    }

    private synchronized Route routeFor(String path) {
        Route route = routes.get(path);
        String best = null;
        if (route == null) {
            for (String key : routes.keySet()) {
                if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            route = best == null ? null : routes.get(best);
        }
        return route;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), new HashMap<>(exchange.getRequestHeaders()),
                readAll(exchange.getRequestBody()));
        boolean isDown;
        synchronized (this) {
            isDown = down;
        }
        int status = 200;
        Object body = "";
        if (isDown) {
            status = 503;
        } else {
            Route route = routeFor(request.path);
            if (route != null) {
                Object[] answer = route.answer(request);
                status = (Integer) answer[0];
                body = answer[1];
            }
        }
        request.status = status;
        synchronized (this) {
            received.add(request);
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    static void decodeInto(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
