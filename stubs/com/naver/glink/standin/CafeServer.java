package com.naver.glink.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nhn.android.naverlogin.OAuthLogin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cafe (community) server of the glink SDK, which cannot be had. A small working
 * replacement on 127.0.0.1 (JDK HttpServer, free port) that answers every path the SDK's request
 * classes call from an in-memory cafe: channels, menus, articles, comments and replies, likes,
 * members and nicknames, joining, uploaded photos and videos. What a caller writes is what later
 * reads return. It also serves the connections answer, a plain stand-in NeoId login page that
 * hands back a token, and a plain web page of each article.
 * <p>
 * It starts empty; the start or a test seeds a cafe through the static seeding methods. The
 * article contents are kept as the writer sent them; the server finds the photos and videos of an
 * article by the names of its own uploaded files in them (an image's URL, a video's id).
 */
public final class CafeServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long NEW_ARTICLE_MS = 24L * 60 * 60 * 1000;
    private static final String FINISH_PATH = "/neoid/finish";

    private static HttpServer server;
    private static String url;

    // ---- state, guarded by the class lock

    private static Cafe cafe;
    private static final List<Channel> channels = new ArrayList<>();
    private static final Map<Integer, MenuData> menus = new LinkedHashMap<>();
    private static final Map<Integer, ArticleData> articles = new LinkedHashMap<>();
    private static final Map<Integer, CommentData> comments = new LinkedHashMap<>();
    private static final Map<String, Member> members = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Set<String> uploadKeys = new HashSet<>();
    private static final Set<String> guestTokens = new HashSet<>();
    private static final Map<String, FileData> files = new LinkedHashMap<>();
    private static final Set<String> prohibitedWords = new HashSet<>();
    private static final List<String> reports = new ArrayList<>();
    private static final List<String> statistics = new ArrayList<>();
    private static int nextId = 1;

    private static class Cafe {
        int cafeId;
        String name;
        String cafeUrl;
        String desc = "";
        String imageUrl;
        boolean joinApproval;
    }

    private static class Channel {
        int channelId;
        String langCode;
        String language;
        int noticeMenuId = -1;
        int eventMenuId = -1;
        int layout = 2;
        final List<Map<String, Object>> mains = new ArrayList<>();
        final List<Map<String, Object>> banners = new ArrayList<>();
    }

    private static class MenuData {
        int menuId;
        int channelId;
        String name;
    }

    private static class ArticleData {
        int articleId;
        int menuId;
        String writerId;
        String subject;
        String contents;
        long writeTime;
        int readCount;
        boolean notice;
        final Set<String> likes = new HashSet<>();
    }

    private static class CommentData {
        int commentNo;
        int articleId;
        int parentCommentNo;
        String writerId;
        String contents;
        String extension;
        long regTime;
        boolean deleted;
        final Map<String, String> mentions = new LinkedHashMap<>();
    }

    private static class Member {
        String memberId;
        String nickname;
        /**
         * "none" (not joined), "pending", "terms" (must agree to new terms), "closed", "member",
         * "manager".
         */
        String state;
        String profileImage;
        long joinTime;
        long lastVisit;
        int visitCount;
    }

    private static class FileData {
        String name;
        String contentType;
        byte[] data;
        boolean video;
    }

    private CafeServer() {
    }

    // ---- lifecycle

    /**
     * Starts the server once; later calls do nothing.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cafe server stand-in cannot start", e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Exchange ex = new Exchange(exchange);
                    synchronized (CafeServer.class) {
                        route(ex);
                    }
                    ex.send();
                } catch (RuntimeException e) {
                    byte[] body = ("{\"status\":500,\"errorCode\":1001,\"errorMessage\":\"" + e + "\"}").getBytes(UTF8);
                    exchange.sendResponseHeaders(500, body.length);
                    exchange.getResponseBody().write(body);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Base URL of the running server, e.g. http://127.0.0.1:40123; null before start.
     */
    public static synchronized String url() {
        return url;
    }

    // ---- seeding

    /**
     * Drops everything and sets up an empty cafe without channels.
     */
    public static synchronized void cafe(int cafeId, String name, String cafeUrl, boolean joinApproval) {
        channels.clear();
        menus.clear();
        articles.clear();
        comments.clear();
        members.clear();
        tokens.clear();
        uploadKeys.clear();
        guestTokens.clear();
        files.clear();
        prohibitedWords.clear();
        reports.clear();
        statistics.clear();
        cafe = new Cafe();
        cafe.cafeId = cafeId;
        cafe.name = name;
        cafe.cafeUrl = cafeUrl;
        cafe.joinApproval = joinApproval;
    }

    /**
     * Adds a channel (the first one is the default) with its notice and event menus; returns its id.
     */
    public static synchronized int channel(String langCode, String language, String noticeMenuName, String eventMenuName) {
        Channel channel = new Channel();
        channel.channelId = nextId++;
        channel.langCode = langCode;
        channel.language = language;
        channels.add(channel);
        channel.noticeMenuId = menu(channel.channelId, noticeMenuName);
        channel.eventMenuId = menu(channel.channelId, eventMenuName);
        return channel.channelId;
    }

    public static synchronized int menu(int channelId, String name) {
        MenuData menu = new MenuData();
        menu.menuId = nextId++;
        menu.channelId = channelId;
        menu.name = name;
        menus.put(menu.menuId, menu);
        return menu.menuId;
    }

    /**
     * @param state "none" (logged in, not joined), "pending", "terms", "closed", "member" or "manager"
     */
    public static synchronized void member(String memberId, String nickname, String state) {
        Member member = new Member();
        member.memberId = memberId;
        member.nickname = nickname;
        member.state = state;
        member.joinTime = System.currentTimeMillis();
        members.put(memberId, member);
    }

    /**
     * Logs a seeded member in without the login page; returns the access token.
     */
    public static synchronized String token(String memberId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, memberId);
        Member member = members.get(memberId);
        member.visitCount++;
        member.lastVisit = System.currentTimeMillis();
        return token;
    }

    public static synchronized int article(int menuId, String writerId, String subject, String contents, boolean notice) {
        ArticleData article = new ArticleData();
        article.articleId = nextId++;
        article.menuId = menuId;
        article.writerId = writerId;
        article.subject = subject;
        article.contents = contents;
        article.notice = notice;
        article.writeTime = System.currentTimeMillis();
        articles.put(article.articleId, article);
        return article.articleId;
    }

    /**
     * Sets the home layout of a channel (1, 2, 101, 102 or 103) and adds a banner to it.
     *
     * @param mediaType "A" article, "M" movie, "S" app scheme or "I" image
     */
    public static synchronized void banner(int channelId, int layout, boolean main, String imageUrl, String mediaType,
                                           String videoId, int articleId, String appScheme) {
        Channel channel = channel(channelId);
        channel.layout = layout;
        (main ? channel.mains : channel.banners).add(obj("imageUrl", imageUrl, "mediaType", mediaType,
                "videoId", videoId, "articleId", articleId, "appScheme", appScheme));
    }

    /**
     * Stores a file as if uploaded; returns its URL.
     */
    public static synchronized String file(String name, String contentType, byte[] data) {
        store(name, contentType, data, contentType.startsWith("video/"));
        return url + "/files/" + name;
    }

    private static FileData store(String name, String contentType, byte[] data, boolean video) {
        FileData file = new FileData();
        file.name = name;
        file.contentType = contentType;
        file.data = data;
        file.video = video;
        files.put(name, file);
        return file;
    }

    public static synchronized void prohibitedWord(String word) {
        prohibitedWords.add(word);
    }

    /**
     * "articleId:memberId" of each report received.
     */
    public static synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /**
     * The code of each statistic received, e.g. "GSP".
     */
    public static synchronized List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    // ---- routing

    private static void route(Exchange ex) {
        String p = ex.path;
        Matcher m;
        if (p.equals("/gpop/v1/connections.json")) {
            connections(ex);
        } else if (p.equals("/neoid/login")) {
            loginPage(ex);
        } else if (p.equals(FINISH_PATH)) {
            loginFinish(ex);
        } else if ((m = match("/files/(.+)", p)) != null) {
            serveFile(ex, m.group(1));
        } else if ((m = match("/like_neoid/v1/services/glink/contents/\\d+_-?\\d+_(\\d+)", p)) != null) {
            like(ex, Integer.parseInt(m.group(1)));
        } else if (p.startsWith("/cbox/")) {
            cbox(ex, p.substring("/cbox/".length()));
        } else if ((m = match("/([^/]+)/simpleUpload/(\\d+)", p)) != null && ex.post) {
            simpleUpload(ex, m.group(1), Integer.parseInt(m.group(2)));
        } else if (cafe == null) {
            ex.error(404, 4001, "There is no cafe.");
        } else {
            cafeApi(ex, p);
        }
    }

    private static void cafeApi(Exchange ex, String p) {
        Matcher m;
        if (p.equals("/cafe")) {
            cafeInfo(ex);
        } else if (p.equals("/menus")) {
            menuList(ex);
        } else if (p.equals("/home")) {
            home(ex);
        } else if (p.equals("/statistics")) {
            statistics.add(ex.param("code"));
            ex.json(obj("success", true));
        } else if (p.equals("/logout")) {
            tokens.remove(ex.token());
            ex.json(obj("success", true));
        } else if (p.equals("/member") || p.equals("/member/")) {
            Member viewer = ex.loggedIn();
            if (viewer != null) {
                ex.answer(memberJson(viewer, viewer, ex.param("articleType")));
            }
        } else if ((m = match("/members/([^/]+)/articles", p)) != null) {
            memberArticles(ex, members.get(m.group(1)));
        } else if ((m = match("/members/([^/]+)", p)) != null) {
            if (ex.post) {
                updateMember(ex, m.group(1));
            } else {
                Member viewer = ex.loggedIn();
                Member member = members.get(m.group(1));
                if (viewer != null && member == null) {
                    ex.error(404, 4002, "There is no such member.");
                } else if (viewer != null) {
                    ex.answer(memberJson(member, viewer, ex.param("articleType")));
                }
            }
        } else if (p.equals("/nickname/available")) {
            ex.json(availability(ex.param("nickname"), ex.viewer()));
        } else if (p.equals("/join")) {
            join(ex);
        } else if ((m = match("/menus/(\\d+)/articles(/search)?", p)) != null) {
            articleList(ex, Integer.parseInt(m.group(1)), m.group(2) != null);
        } else if (p.equals("/media")) {
            media(ex);
        } else if (p.equals("/articles/write")) {
            writeForm(ex, null);
        } else if (p.equals("/articles") && ex.post) {
            saveArticle(ex, null);
        } else if ((m = match("/articles/(\\d+)(/.*)?", p)) != null) {
            ArticleData article = articles.get(Integer.parseInt(m.group(1)));
            if (article == null) {
                ex.error(404, 4003, "The article does not exist.");
            } else {
                articleApi(ex, article, m.group(2) == null ? "" : m.group(2));
            }
        } else if ((m = match("/report/articles/(\\d+)", p)) != null) {
            Member viewer = ex.loggedIn();
            if (viewer != null) {
                reports.add(m.group(1) + ":" + viewer.memberId);
                ex.json(obj("success", true));
            }
        } else if (p.equals("/uploader/photo/key") || p.equals("/attach/auth")) {
            if (ex.loggedIn() != null) {
                String key = UUID.randomUUID().toString().replace("-", "");
                uploadKeys.add(key);
                ex.json(obj("key", key, "index", 0));
            }
        } else if ((m = match("/attach/([^/]+)/(image|movie)", p)) != null) {
            attach(ex, m.group(1), m.group(2));
        } else if (p.equals("/video/key")) {
            if (ex.loggedIn() != null) {
                String key = UUID.randomUUID().toString().replace("-", "");
                uploadKeys.add(key);
                ex.json(obj("key", key));
            }
        } else if ((m = match("/video/([^/]+)/play", p)) != null) {
            FileData file = files.get(m.group(1));
            if (file == null) {
                ex.error(404, 4004, "There is no such video.");
            } else {
                ex.json(obj("success", true, "playUrl", url + "/files/" + file.name, "isEncodingComplete", true));
            }
        } else if ((m = match("/video/([^/]+)", p)) != null) {
            FileData file = upload(ex, m.group(1), "video");
            if (file != null) {
                ex.json(obj("videoId", file.name, "thumbnail", null));
            }
        } else {
            ex.error(404, 4000, "Unknown path " + p);
        }
    }

    private static void articleApi(Exchange ex, ArticleData article, String rest) {
        Matcher m;
        if (rest.isEmpty()) {
            article.readCount++;
            ex.json(articleDetail(article, ex.viewer()));
        } else if (rest.equals("/view")) {
            article.readCount++;
            articlePage(ex, article);
        } else if (rest.equals("/metadata")) {
            Member viewer = ex.viewer();
            boolean joined = isJoined(viewer);
            ex.json(obj("isCafeMember", joined, "commentWritable", joined));
        } else if (rest.equals("/likes")) {
            Member viewer = ex.joinedMember();
            if (viewer != null) {
                if (!article.likes.remove(viewer.memberId)) {
                    article.likes.add(viewer.memberId);
                }
                ex.json(obj("success", true, "returnValue", GSON.toJson(obj("articleId", article.articleId,
                        "likeIt", article.likes.contains(viewer.memberId), "likeCount", article.likes.size()))));
            }
        } else if (rest.equals("/delete")) {
            Member viewer = ex.loggedIn();
            if (viewer != null && !canEdit(viewer, article.writerId)) {
                ex.error(403, 4031, "Only the writer can delete the article.");
            } else if (viewer != null) {
                articles.remove(article.articleId);
                for (CommentData comment : new ArrayList<>(comments.values())) {
                    if (comment.articleId == article.articleId) {
                        comments.remove(comment.commentNo);
                    }
                }
                ex.json(obj("success", true));
            }
        } else if (rest.equals("/modify")) {
            if (ex.post) {
                saveArticle(ex, article);
            } else {
                writeForm(ex, article);
            }
        } else if (rest.equals("/comments") && !ex.post) {
            webComments(ex, article);
        } else if ((m = match("/comments(?:/(\\d+))?(/delete)?", rest)) != null) {
            webSaveComment(ex, article, m.group(1) == null ? null : comments.get(Integer.parseInt(m.group(1))),
                    m.group(2) != null);
        } else {
            ex.error(404, 4000, "Unknown path " + rest);
        }
    }

    // ---- sign-in

    private static void connections(Exchange ex) {
        Map<String, Object> hosts = obj("url", url, "ssl", url);
        Map<String, Object> optional = obj("login", url + "/neoid/login", "login_stg", url + "/neoid/login",
                "finish_path", FINISH_PATH, "video", Collections.singletonList(url + "/video"));
        Map<String, Object> apis = new LinkedHashMap<>(hosts);
        apis.put("fallback", hosts);
        Map<String, Object> optionalApis = new LinkedHashMap<>(optional);
        optionalApis.put("fallback", optional);
        ex.json(obj("connection", obj("apis", apis), "optional", obj("apis", optionalApis),
                "buildDate", System.currentTimeMillis()));
    }

    private static void loginPage(Exchange ex) {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> param : ex.params.entrySet()) {
            hidden.append("<input type=\"hidden\" name=\"").append(html(param.getKey()))
                    .append("\" value=\"").append(html(param.getValue())).append("\">");
        }
        ex.html("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Log in</title></head><body><h1>Log in</h1>"
                + "<p>Stand-in sign-in page: any ID logs in; a new ID becomes a new member.</p>"
                + "<form action=\"" + FINISH_PATH + "\" method=\"get\">" + hidden
                + "<p><label>ID <input name=\"id\"></label></p>"
                + "<p><label>Nickname <input name=\"nickname\"></label></p>"
                + "<p><button type=\"submit\">Log in</button></p></form></body></html>");
    }

    private static void loginFinish(Exchange ex) {
        String id = ex.param("id");
        if (id == null || id.trim().isEmpty()) {
            ex.json(obj("rtn_cd", 400, "rtn_msg", "fail", "rtn_data", null));
            return;
        }
        if (!members.containsKey(id)) {
            String nickname = ex.param("nickname");
            member(id, nickname == null || nickname.trim().isEmpty() ? id : nickname, "none");
        }
        String token = token(id);
        Member member = members.get(id);
        ex.json(obj("rtn_cd", 200, "rtn_msg", "success", "rtn_data", obj("id", id, "sns_cd", "neoid",
                "sns_nick", member.nickname, "token", token, "token_type", "bearer", "login_status", 1)));
    }

    // ---- cafe, menus, home

    private static void cafeInfo(Exchange ex) {
        Channel channel = null;
        String langCode = ex.param("cafeLangCode");
        for (Channel it : channels) {
            if (it.langCode.equals(langCode)) {
                channel = it;
            }
        }
        if (channel == null) {
            channel = ex.channel();
        }
        if (channel == null) {
            ex.error(404, 4005, "The cafe has no channel.");
            return;
        }
        List<Map<String, Object>> channelList = new ArrayList<>();
        for (Channel it : channels) {
            channelList.add(obj("channelId", it.channelId, "language", it.language, "langCode", it.langCode));
        }
        int memberCount = 0;
        for (Member member : members.values()) {
            memberCount += isJoined(member) ? 1 : 0;
        }
        ex.json(obj("cafeId", cafe.cafeId, "cafeName", cafe.name, "cafeUrl", cafe.cafeUrl, "imageUrl", cafe.imageUrl,
                "desc", cafe.desc, "memberCount", memberCount, "noticeMenuId", channel.noticeMenuId,
                "eventMenuId", channel.eventMenuId, "channelId", channel.channelId,
                "hasNewNoticeArticle", hasNew(channel.noticeMenuId), "hasNewEventArticle", hasNew(channel.eventMenuId),
                "channels", channelList));
    }

    private static void menuList(Exchange ex) {
        Channel channel = ex.channel();
        List<Map<String, Object>> list = new ArrayList<>();
        for (MenuData menu : menus.values()) {
            if (channel != null && menu.channelId == channel.channelId) {
                list.add(menuJson(menu));
            }
        }
        boolean photos = !medias(channel, false).isEmpty();
        boolean videos = !medias(channel, true).isEmpty();
        ex.json(obj("menus", list, "metadata", obj("allPosts", "All articles",
                "allPhotos", photos ? "All photos" : "", "allVideos", videos ? "All videos" : "")));
    }

    private static void home(Exchange ex) {
        Channel channel = ex.channel();
        if (channel == null) {
            ex.error(404, 4005, "The cafe has no channel.");
        } else {
            ex.json(obj("layout", channel.layout, "mains", channel.mains, "banners", channel.banners));
        }
    }

    // ---- articles

    private static void articleList(Exchange ex, int menuId, boolean search) {
        Channel channel = ex.channel();
        MenuData menu = menus.get(menuId);
        if (menuId != 0 && menu == null) {
            ex.error(404, 4006, "The menu does not exist.");
            return;
        }
        Member viewer = ex.viewer();
        int pageSize = ex.intParam("pageSize", 20);
        String query = search ? ex.param("query").toLowerCase(Locale.ROOT) : null;
        int lastArticleId = ex.intParam("lastArticleId", -1);
        List<Map<String, Object>> notices = new ArrayList<>();
        List<ArticleData> found = new ArrayList<>();
        for (ArticleData article : newestFirst()) {
            MenuData articleMenu = menus.get(article.menuId);
            boolean inMenu = menuId == 0 ? channel != null && articleMenu.channelId == channel.channelId
                    : article.menuId == menuId;
            if (!inMenu) {
                continue;
            }
            if (search) {
                if ((article.subject + " " + article.contents).toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(article);
                }
            } else if (article.notice) {
                if (lastArticleId == -1) {
                    notices.add(articleRow(article, viewer));
                }
            } else if (lastArticleId == -1 || article.articleId < lastArticleId) {
                found.add(article);
            }
        }
        int from = search ? (ex.intParam("page", 1) - 1) * pageSize : 0;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = from; i < Math.min(found.size(), from + pageSize); i++) {
            rows.add(articleRow(found.get(i), viewer));
        }
        boolean last = from + pageSize >= found.size();
        Map<String, Object> menuJson = menu == null ? obj("menuId", 0, "menuName", "All articles", "type", "ARTICLES")
                : menuJson(menu);
        ex.json(obj("articles", rows, "notices", notices, "menu", menuJson, "metadata", obj(
                "isLast", last, "isLastPage", last, "totalCount", found.size(),
                "lastArticleId", rows.isEmpty() ? lastArticleId : rows.get(rows.size() - 1).get("articleId"))));
    }

    private static Map<String, Object> articleDetail(ArticleData article, Member viewer) {
        Member writer = members.get(article.writerId);
        MenuData menu = menus.get(article.menuId);
        boolean joined = isJoined(viewer);
        return obj("articleId", article.articleId, "subject", article.subject, "contents", article.contents,
                "menuId", article.menuId, "menuName", menu.name, "writerId", article.writerId,
                "writerNickname", writer.nickname, "writerMemberLevel", level(writer),
                "writerMemberTypeName", levelName(writer), "channelId", menu.channelId,
                "writerProfileImageUrl", writer.profileImage, "writeDateTime", date(article.writeTime),
                "cafeMemberLevel", viewer == null ? 0 : level(viewer), "readCount", article.readCount,
                "isLikeable", joined, "isWriter", viewer != null && viewer.memberId.equals(article.writerId),
                "likeAuthDesc", joined ? "" : "Join the cafe to like articles.",
                "isCommentWritable", joined, "commentAuthDesc", joined ? "" : "Join the cafe to comment.");
    }

    private static Map<String, Object> articleRow(ArticleData article, Member viewer) {
        Member writer = members.get(article.writerId);
        int commentCount = (int) counts(article).get("total");
        String thumbnail = null;
        for (FileData file : filesOf(article)) {
            if (thumbnail == null && !file.video) {
                thumbnail = url + "/files/" + file.name;
            }
        }
        return obj("articleId", article.articleId, "menuId", article.menuId, "menuName", menus.get(article.menuId).name,
                "subject", article.subject, "writerId", article.writerId, "writerNickname", writer.nickname,
                "writeDateTime", date(article.writeTime), "readCount", article.readCount,
                "commentCount", commentCount, "likeCount", article.likes.size(),
                "likeIt", viewer != null && article.likes.contains(viewer.memberId),
                "newArticle", isNew(article), "thumbnailImage", thumbnail);
    }

    private static void articlePage(Exchange ex, ArticleData article) {
        Member writer = members.get(article.writerId);
        int commentCount = (int) counts(article).get("total");
        ex.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + html(article.subject) + "</title></head>"
                + "<body><article><h1>" + html(article.subject) + "</h1>"
                + "<p class=\"writer\">" + html(writer.nickname) + " &middot; " + date(article.writeTime)
                + " &middot; " + article.readCount + " views</p>"
                + "<div class=\"contents\">" + article.contents.replace("<video data-video-id=\"",
                        "<video controls src=\"" + url + "/files/") + "</div>"
                + "<p class=\"counts\">" + article.likes.size() + " likes &middot; " + commentCount + " comments</p>"
                + "</article></body></html>");
    }

    private static void writeForm(Exchange ex, ArticleData article) {
        Member viewer = ex.joinedMember();
        if (viewer == null) {
            return;
        }
        if (article != null && !viewer.memberId.equals(article.writerId)) {
            ex.error(403, 4032, "Only the writer can modify the article.");
            return;
        }
        List<Map<String, Object>> writable = new ArrayList<>();
        Channel channel = ex.channel();
        for (MenuData menu : menus.values()) {
            if (channel != null && menu.channelId == channel.channelId && canWrite(viewer, menu)) {
                writable.add(menuJson(menu));
            }
        }
        ex.json(article == null
                ? obj("articleId", -1, "menuId", -1, "property", obj("subject", ""), "menus", writable)
                : obj("articleId", article.articleId, "menuId", article.menuId,
                        "property", obj("subject", article.subject, "contents", article.contents), "menus", writable));
    }

    private static void saveArticle(Exchange ex, ArticleData article) {
        Member viewer = ex.joinedMember();
        if (viewer == null) {
            return;
        }
        MenuData menu = menus.get(ex.intParam("menuId", -1));
        String subject = ex.param("subject");
        if (article != null && !viewer.memberId.equals(article.writerId)) {
            ex.error(403, 4032, "Only the writer can modify the article.");
        } else if (menu == null || !canWrite(viewer, menu)) {
            ex.error(403, 4033, "You cannot write in this menu.");
        } else if (subject == null || subject.trim().isEmpty()) {
            ex.error(400, 4001, "Enter a subject.");
        } else {
            if (article == null) {
                article = articles.get(article(menu.menuId, viewer.memberId, subject, "", false));
            }
            article.menuId = menu.menuId;
            article.subject = subject;
            article.contents = ex.param("contents") == null ? "" : ex.param("contents");
            ex.json(obj("success", true, "articleId", article.articleId, "menuId", article.menuId));
        }
    }

    private static void memberArticles(Exchange ex, Member member) {
        if (member == null) {
            ex.error(404, 4002, "There is no such member.");
            return;
        }
        List<ArticleData> list = articlesOf(member, ex.param("articleType"));
        int count = ex.intParam("count", 10);
        int offset = ex.intParam("offset", ex.intParam("nextOffset", 0));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = offset; i < Math.min(list.size(), offset + count); i++) {
            rows.add(articleRow(list.get(i), ex.viewer()));
        }
        boolean last = offset + count >= list.size();
        ex.json(obj("articles", rows, "metadata", obj("isLastPage", last, "lastPage", last,
                "nextOffset", offset + rows.size(), "totalCount", list.size())));
    }

    /**
     * W: written, C: commented on, L: liked; newest first.
     */
    private static List<ArticleData> articlesOf(Member member, String type) {
        List<ArticleData> list = new ArrayList<>();
        for (ArticleData article : newestFirst()) {
            boolean commented = false;
            for (CommentData comment : comments.values()) {
                commented |= comment.articleId == article.articleId && comment.writerId.equals(member.memberId);
            }
            if ("C".equals(type) ? commented : "L".equals(type) ? article.likes.contains(member.memberId)
                    : article.writerId.equals(member.memberId)) {
                list.add(article);
            }
        }
        return list;
    }

    // ---- media and uploads

    private static void media(Exchange ex) {
        List<Map<String, Object>> all = medias(ex.channel(), "VIDEOS".equals(ex.param("type")));
        int pageSize = ex.intParam("pageSize", 20);
        int from = (ex.intParam("page", 1) - 1) * pageSize;
        List<Map<String, Object>> page = new ArrayList<>(all.subList(Math.min(from, all.size()),
                Math.min(from + pageSize, all.size())));
        ex.json(obj("medias", page, "isLastPage", from + pageSize >= all.size(), "totalCount", all.size()));
    }

    private static List<Map<String, Object>> medias(Channel channel, boolean videos) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ArticleData article : newestFirst()) {
            if (channel == null || menus.get(article.menuId).channelId != channel.channelId) {
                continue;
            }
            for (FileData file : filesOf(article)) {
                if (file.video == videos) {
                    list.add(obj("type", videos ? "VIDEO" : "PHOTO", "url", videos ? null : url + "/files/" + file.name,
                            "videoId", videos ? file.name : null, "articleId", article.articleId,
                            "subject", article.subject, "writerNickname", members.get(article.writerId).nickname,
                            "writeDateTime", date(article.writeTime)));
                }
            }
        }
        return list;
    }

    /**
     * The uploaded files that the article's contents name, in upload order.
     */
    private static List<FileData> filesOf(ArticleData article) {
        List<FileData> list = new ArrayList<>();
        for (FileData file : files.values()) {
            if (article.contents.contains(file.name)) {
                list.add(file);
            }
        }
        return list;
    }

    private static FileData upload(Exchange ex, String key, String partName) {
        if (!uploadKeys.contains(key)) {
            ex.error(401, 4011, "The upload key is not valid.");
            return null;
        }
        Part part = ex.parts.get(partName);
        if (part == null || part.filename == null) {
            ex.error(400, 4002, "No file in part " + partName + ".");
            return null;
        }
        String extension = part.filename.lastIndexOf('.') < 0 ? "" : part.filename.substring(part.filename.lastIndexOf('.'));
        return store(UUID.randomUUID().toString().replace("-", "") + extension,
                part.contentType == null ? "application/octet-stream" : part.contentType, part.data, !"image".equals(partName));
    }

    private static void attach(Exchange ex, String key, String kind) {
        FileData file = upload(ex, key, kind);
        if (file == null) {
            return;
        }
        String fileUrl = url + "/files/" + file.name;
        if (kind.equals("image")) {
            ex.json(obj("imagePath", fileUrl, "attachfiles", file.name, "imageHtmlTag", "<img src=\"" + fileUrl + "\">"));
        } else {
            ex.json(obj("attachmovielist", file.name, "movieHtmlTag", "<video data-video-id=\"" + file.name + "\"></video>"));
        }
    }

    private static void simpleUpload(Exchange ex, String key, int index) {
        FileData file = upload(ex, key, "image");
        if (file == null) {
            ex.contentType = "application/xml; charset=utf-8";
            ex.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><status>" + ex.status + "</status>"
                    + "<errorCode>4011</errorCode><errorMessage>upload refused</errorMessage></error>").getBytes(UTF8);
            return;
        }
        String fileUrl = url + "/files/" + file.name;
        ex.contentType = "application/xml; charset=utf-8";
        ex.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><item><index>" + index + "</index>"
                + "<fileSize>" + file.data.length + "</fileSize><path>/" + file.name + "</path>"
                + "<thumbnail>" + fileUrl + "</thumbnail><fileName>" + html(file.name) + "</fileName>"
                + "<animatedCnt>0</animatedCnt><url>" + fileUrl + "</url></item>").getBytes(UTF8);
    }

    private static void serveFile(Exchange ex, String name) {
        FileData file = files.get(name);
        if (file == null) {
            ex.error(404, 4004, "There is no such file.");
        } else {
            ex.contentType = file.contentType;
            ex.body = file.data;
        }
    }

    // ---- members

    private static Map<String, Object> memberJson(Member member, Member viewer, String articleType) {
        if (member == viewer && !isJoined(member)) {
            Map<String, Object> error = "pending".equals(member.state) ? errorJson(401, 4016, "Your join is waiting for approval.")
                    : "terms".equals(member.state) ? errorJson(401, 9005, "Agree to the cafe's terms to go on.")
                    : "closed".equals(member.state) ? errorJson(403, 5021, "This member is closed.")
                    : errorJson(403, 9003, "Join the cafe first.");
            error.put("memberId", member.memberId);
            error.put("nickname", member.nickname);
            return error;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ArticleData article : articlesOf(member, articleType == null ? "W" : articleType)) {
            rows.add(articleRow(article, viewer));
        }
        int commentCount = 0;
        for (CommentData comment : comments.values()) {
            commentCount += comment.writerId.equals(member.memberId) && !comment.deleted ? 1 : 0;
        }
        return obj("memberId", member.memberId, "nickname", member.nickname, "articles", rows,
                "profileImage", member.profileImage, "articleCount", obj("write", articlesOf(member, "W").size(),
                        "comment", commentCount, "like", articlesOf(member, "L").size()),
                "joinDate", date(member.joinTime),
                "lastVisitDate", date(member.lastVisit), "visitCount", member.visitCount,
                "memberLevel", level(member), "memberLevelName", levelName(member), "cafeId", cafe.cafeId);
    }

    private static Map<String, Object> availability(String nickname, Member viewer) {
        int code = 200;
        if (nickname == null || nickname.trim().isEmpty() || nickname.length() > 20) {
            code = 400;
        } else {
            for (Member member : members.values()) {
                if (member != viewer && nickname.equalsIgnoreCase(member.nickname)) {
                    code = 401;
                }
            }
            for (String word : prohibitedWords) {
                if (nickname.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                    code = 402;
                }
            }
        }
        return obj("messageCode", code, "nickname", nickname, "available", code == 200);
    }

    private static void updateMember(Exchange ex, String memberId) {
        Member viewer = ex.loggedIn();
        if (viewer == null) {
            return;
        }
        String nickname = ex.param("nickname");
        if (!viewer.memberId.equals(memberId)) {
            ex.error(403, 4034, "You can change only your own profile.");
        } else if (nickname != null && !nickname.equals(viewer.nickname)
                && !Boolean.TRUE.equals(availability(nickname, viewer).get("available"))) {
            ex.error(400, 4003, "The nickname cannot be used.");
        } else {
            if (nickname != null) {
                viewer.nickname = nickname;
            }
            String option = ex.param("imageUpdateOption");
            if ("U".equals(option)) {
                viewer.profileImage = ex.param("imageUrl");
            } else if ("D".equals(option)) {
                viewer.profileImage = null;
            }
            ex.json(obj("success", true));
        }
    }

    private static void join(Exchange ex) {
        Member viewer = ex.loggedIn();
        if (viewer == null) {
            return;
        }
        String nickname = ex.param("nickname");
        if (isJoined(viewer) || "pending".equals(viewer.state)) {
            ex.error(409, 4091, "You have already joined the cafe.");
        } else if ("terms".equals(viewer.state) && !"true".equals(ex.param("agreeTerms"))) {
            ex.error(401, 9005, "Agree to the cafe's terms to go on.");
        } else if (!Boolean.TRUE.equals(availability(nickname, viewer).get("available"))) {
            ex.error(500, 1001, "The nickname cannot be used.");
        } else {
            viewer.nickname = nickname;
            viewer.state = cafe.joinApproval ? "pending" : "member";
            viewer.joinTime = System.currentTimeMillis();
            ex.json(obj("success", true, "isApply", cafe.joinApproval));
        }
    }

    // ---- likes

    private static void like(Exchange ex, int articleId) {
        ArticleData article = articles.get(articleId);
        String contentsId = ex.path.substring(ex.path.lastIndexOf('/') + 1);
        String method = ex.param("_method");
        Member viewer = ex.viewer();
        if (article == null) {
            ex.json(obj("message", "The contents do not exist.", "error_code", "404"));
        } else if (method == null) {
            String guestToken = UUID.randomUUID().toString();
            guestTokens.add(guestToken);
            ex.json(obj("reactions", Collections.singletonList(obj("reactionType", "like", "count", article.likes.size(),
                    "isReacted", viewer != null && article.likes.contains(viewer.memberId))),
                    "isDisplay", true, "contentsId", contentsId, "countType", "DEFAULT", "serviceId", "glink",
                    "guestToken", guestToken, "timestamp", String.valueOf(System.currentTimeMillis())));
        } else if (viewer == null) {
            ex.json(obj("message", "Authentication failed.", "error_code", "24"));
        } else if (!guestTokens.remove(ex.param("guestToken"))) {
            ex.json(obj("message", "The guest token is not valid.", "error_code", "400"));
        } else {
            if ("DELETE".equals(method)) {
                article.likes.remove(viewer.memberId);
            } else {
                article.likes.add(viewer.memberId);
            }
            ex.json(obj("contentsId", contentsId, "displayId", contentsId, "serviceId", "glink",
                    "reactionType", "like", "categoryId", ex.param("categoryId"), "countType", "DEFAULT",
                    "count", article.likes.size(), "isReacted", article.likes.contains(viewer.memberId)));
        }
    }

    // ---- comments: the comment box (cbox) and the cafe API

    private static void cbox(Exchange ex, String action) {
        ArticleData article = articles.get(ex.intParam("categoryId", -1));
        Member viewer = ex.viewer();
        if (article == null) {
            ex.json(obj("success", false, "code", "4003", "message", "The article does not exist."));
        } else if (action.equals("v2_neo_list_json.json")) {
            cboxList(ex, article, viewer);
        } else if (!isJoined(viewer)) {
            ex.json(obj("success", false, "code", "3001", "message", viewer == null
                    ? "Log in to write comments." : "Join the cafe to write comments."));
        } else {
            CommentData comment = comments.get(ex.intParam("commentNo", -1));
            // Found first: a deleted parent goes with its last reply and is still answered.
            CommentData parent = comments.get(comment == null ? ex.intParam("parentCommentNo", 0) : comment.parentCommentNo);
            if (action.equals("v2_neo_create_json.json")) {
                comment = newComment(article, viewer, ex.param("contents"), ex.intParam("parentCommentNo", 0));
                for (Map.Entry<String, String> param : ex.params.entrySet()) {
                    Matcher m = match("mentions\\[(.+)\\]", param.getKey());
                    if (m != null) {
                        comment.mentions.put(m.group(1), param.getValue());
                    }
                }
                comment.extension = ex.param("extension");
            } else if (comment == null || comment.articleId != article.articleId || !canEdit(viewer, comment.writerId)) {
                ex.json(obj("success", false, "code", "3002", "message", "The comment cannot be changed."));
                return;
            } else if (action.equals("v2_neo_update_json.json")) {
                comment.contents = ex.param("contents");
            } else if (action.equals("v2_neo_delete_json.json")) {
                removeComment(comment);
            } else {
                ex.error(404, 4000, "Unknown path " + action);
                return;
            }
            ex.json(obj("success", true, "code", "1000", "result", obj("count", counts(article),
                    "comment", cboxComment(comment, viewer), "parent", parent == null ? null : cboxComment(parent, viewer))));
        }
    }

    private static void cboxList(Exchange ex, ArticleData article, Member viewer) {
        int parentNo = ex.intParam("parentCommentNo", 0);
        int pageSize = ex.intParam("pageSize", 20);
        boolean newFirst = "new".equals(ex.param("sort"));
        int current = ex.intParam("current", -1);
        List<CommentData> list = new ArrayList<>();
        for (CommentData comment : comments.values()) {
            if (comment.articleId == article.articleId && comment.parentCommentNo == parentNo
                    && (current == -1 || comment.commentNo < current)) {
                list.add(comment);
            }
        }
        if (newFirst) {
            Collections.reverse(list);
        }
        int total = list.size();
        int totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
        int page = current != -1 ? 1 : Math.min(Math.max(1, ex.intParam("page", 1)), totalPages);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < Math.min(total, page * pageSize); i++) {
            rows.add(cboxComment(list.get(i), viewer));
        }
        CommentData parent = comments.get(parentNo);
        ex.json(obj("success", true, "code", "1000", "result", obj("commentList", rows, "count", counts(article),
                "pageModel", obj("page", page, "pageSize", pageSize, "totalRows", total, "totalPages", totalPages,
                        "prevPage", page - 1, "nextPage", page < totalPages ? page + 1 : 0, "startRow", (page - 1) * pageSize + 1,
                        "endRow", Math.min(total, page * pageSize), "firstPage", 1, "lastPage", totalPages,
                        "indexSize", 10, "startIndex", (page - 1) * pageSize),
                "parent", parent == null ? null : cboxComment(parent, viewer))));
    }

    private static Map<String, Object> counts(ArticleData article) {
        int top = 0;
        int replies = 0;
        for (CommentData comment : comments.values()) {
            if (comment.articleId == article.articleId) {
                top += comment.parentCommentNo == 0 && !comment.deleted ? 1 : 0;
                replies += comment.parentCommentNo == 0 ? 0 : 1;
            }
        }
        return obj("comment", top, "reply", replies, "total", top + replies, "exposeCount", top + replies);
    }

    private static Map<String, Object> cboxComment(CommentData comment, Member viewer) {
        Member writer = members.get(comment.writerId);
        int replyCount = 0;
        for (CommentData it : comments.values()) {
            replyCount += it.parentCommentNo == comment.commentNo ? 1 : 0;
        }
        return obj("commentNo", comment.commentNo, "parentCommentNo", comment.parentCommentNo, "deleted", comment.deleted,
                "userName", writer.nickname, "userProfileImage", writer.profileImage, "contents", html(comment.contents),
                "extension", comment.extension, "lang", "", "regTimeGmt", date(comment.regTime),
                "mine", viewer != null && viewer.memberId.equals(comment.writerId),
                "replyLevel", comment.parentCommentNo == 0 ? 1 : 2, "replyCount", replyCount,
                "mentions", comment.mentions, "open", true, "status", 0, "userIdNo", comment.writerId,
                "manager", "manager".equals(writer.state), "visible", true);
    }

    /**
     * A comment with replies stays, marked deleted and emptied, with its replies; any other goes,
     * and a deleted comment goes with its last reply.
     */
    private static void removeComment(CommentData comment) {
        for (CommentData reply : comments.values()) {
            if (reply.parentCommentNo == comment.commentNo) {
                comment.deleted = true;
                comment.contents = "";
                return;
            }
        }
        comments.remove(comment.commentNo);
        CommentData parent = comments.get(comment.parentCommentNo);
        if (parent != null && parent.deleted) {
            removeComment(parent);
        }
    }

    private static CommentData newComment(ArticleData article, Member writer, String contents, int parentCommentNo) {
        CommentData comment = new CommentData();
        comment.commentNo = nextId++;
        comment.articleId = article.articleId;
        comment.parentCommentNo = parentCommentNo;
        comment.writerId = writer.memberId;
        comment.contents = contents == null ? "" : contents;
        comment.regTime = System.currentTimeMillis();
        comments.put(comment.commentNo, comment);
        return comment;
    }

    /**
     * The comments of the web article page, 20 a page, each top-level one followed by its replies.
     */
    private static void webComments(Exchange ex, ArticleData article) {
        Member viewer = ex.viewer();
        List<CommentData> ordered = new ArrayList<>();
        for (CommentData comment : comments.values()) {
            if (comment.articleId == article.articleId && comment.parentCommentNo == 0) {
                ordered.add(comment);
                for (CommentData reply : comments.values()) {
                    if (reply.parentCommentNo == comment.commentNo) {
                        ordered.add(reply);
                    }
                }
            }
        }
        int page = Math.max(1, ex.intParam("page", 1));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (page - 1) * 20; i < Math.min(ordered.size(), page * 20); i++) {
            rows.add(webComment(ordered.get(i), viewer));
        }
        ex.json(obj("success", true, "returnValue", GSON.toJson(obj("articleId", article.articleId, "page", page,
                "totalCount", ordered.size(), "isLastPage", page * 20 >= ordered.size(), "comments", rows))));
    }

    private static void webSaveComment(Exchange ex, ArticleData article, CommentData comment, boolean delete) {
        Member viewer = ex.joinedMember();
        if (viewer == null) {
            return;
        }
        if (comment == null && (delete || !ex.path.endsWith("/comments"))) {
            ex.error(404, 4007, "The comment does not exist.");
        } else if (comment != null && (comment.articleId != article.articleId || !canEdit(viewer, comment.writerId))) {
            ex.error(403, 4035, "Only the writer can change the comment.");
        } else if (delete) {
            removeComment(comment);
            ex.json(obj("success", true, "returnValue", GSON.toJson(obj("commentId", comment.commentNo))));
        } else {
            if (comment == null) {
                comment = newComment(article, viewer, ex.param("content"), Math.max(0, ex.intParam("refCommentId", 0)));
                Member mentioned = ex.param("mentionId") == null ? null : members.get(ex.param("mentionId"));
                if (mentioned != null) {
                    comment.mentions.put(mentioned.memberId, mentioned.nickname);
                }
            } else {
                comment.contents = ex.param("content");
            }
            ex.json(obj("success", true, "returnValue", GSON.toJson(webComment(comment, viewer))));
        }
    }

    private static Map<String, Object> webComment(CommentData comment, Member viewer) {
        String mentionId = comment.mentions.isEmpty() ? null : comment.mentions.keySet().iterator().next();
        return obj("commentId", comment.commentNo, "refCommentId", comment.parentCommentNo == 0 ? -1 : comment.parentCommentNo,
                "writerId", comment.writerId, "nickname", members.get(comment.writerId).nickname,
                "content", comment.contents, "writeDate", date(comment.regTime),
                "mine", viewer != null && viewer.memberId.equals(comment.writerId),
                "mentionId", mentionId, "mentionNickname", mentionId == null ? null : comment.mentions.get(mentionId));
    }

    // ---- rules

    private static boolean isJoined(Member member) {
        return member != null && ("member".equals(member.state) || "manager".equals(member.state));
    }

    private static boolean canEdit(Member viewer, String writerId) {
        return viewer.memberId.equals(writerId) || "manager".equals(viewer.state);
    }

    /**
     * Notice and event menus take articles from managers only.
     */
    private static boolean canWrite(Member member, MenuData menu) {
        Channel channel = channel(menu.channelId);
        boolean staffOnly = menu.menuId == channel.noticeMenuId || menu.menuId == channel.eventMenuId;
        return isJoined(member) && (!staffOnly || "manager".equals(member.state));
    }

    private static int level(Member member) {
        return "manager".equals(member.state) ? 9 : isJoined(member) ? 1 : 0;
    }

    private static String levelName(Member member) {
        return "manager".equals(member.state) ? "Manager" : isJoined(member) ? "Member" : "Visitor";
    }

    private static boolean isNew(ArticleData article) {
        return System.currentTimeMillis() - article.writeTime < NEW_ARTICLE_MS;
    }

    private static boolean hasNew(int menuId) {
        for (ArticleData article : articles.values()) {
            if (article.menuId == menuId && isNew(article)) {
                return true;
            }
        }
        return false;
    }

    private static List<ArticleData> newestFirst() {
        List<ArticleData> list = new ArrayList<>(articles.values());
        Collections.reverse(list);
        return list;
    }

    private static Channel channel(int channelId) {
        for (Channel channel : channels) {
            if (channel.channelId == channelId) {
                return channel;
            }
        }
        return null;
    }

    private static Map<String, Object> menuJson(MenuData menu) {
        boolean fresh = false;
        for (ArticleData article : articles.values()) {
            fresh |= article.menuId == menu.menuId && isNew(article);
        }
        return obj("menuId", menu.menuId, "menuName", menu.name, "hasNewArticle", fresh, "type", "ARTICLES");
    }

    // ---- helpers

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return time == 0 ? null : format.format(new Date(time));
    }

    private static Map<String, Object> errorJson(int status, int errorCode, String message) {
        return obj("status", status, "errorCode", errorCode, "errorMessage", message);
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.matches() ? m : null;
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static class Part {
        String filename;
        String contentType;
        byte[] data;
    }

    /**
     * One request: its parameters (query, form body and the text parts of a multipart body), its
     * file parts, and the answer being built.
     */
    private static class Exchange {
        final HttpExchange exchange;
        final String path;
        final boolean post;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> parts = new HashMap<>();
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];

        Exchange(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            this.post = "POST".equals(exchange.getRequestMethod());
            readForm(exchange.getRequestURI().getRawQuery());
            byte[] data = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                readMultipart(data, type.substring(type.indexOf("boundary=") + "boundary=".length()));
            } else if (data.length > 0) {
                readForm(new String(data, UTF8));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String token() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : param("token");
        }

        /**
         * The member logged in, or null.
         */
        Member viewer() {
            String token = token();
            String memberId = tokens.get(token);
            // A Naver login's token: Naver (its login stand-in) tells whose it is; a new id becomes a new member.
            if (memberId == null && (memberId = OAuthLogin.userOf(token)) != null) {
                if (!members.containsKey(memberId)) {
                    member(memberId, memberId, "none");
                }
                tokens.put(token, memberId);
            }
            return memberId == null ? null : members.get(memberId);
        }

        /**
         * The member logged in; without one, answers the login error and returns null.
         */
        Member loggedIn() {
            Member member = viewer();
            if (member == null) {
                error(401, 9001, "Log in first.");
            }
            return member;
        }

        /**
         * The member logged in who has joined the cafe; answers the matching error otherwise.
         */
        Member joinedMember() {
            Member member = loggedIn();
            if (member != null && !isJoined(member)) {
                answer(memberJson(member, member, null));
                return null;
            }
            return member;
        }

        /**
         * The channel named by the request, else the default (first) one; null without channels.
         */
        Channel channel() {
            Channel channel = CafeServer.channel(intParam("channelId", -1));
            return channel != null || channels.isEmpty() ? channel : channels.get(0);
        }

        void json(Object value) {
            status = 200;
            contentType = "application/json; charset=utf-8";
            body = GSON.toJson(value).getBytes(UTF8);
        }

        /**
         * A model or, when it holds an error, that error with its status.
         */
        void answer(Map<String, Object> value) {
            json(value);
            if (value.containsKey("errorCode")) {
                status = (Integer) value.get("status");
            }
        }

        void html(String page) {
            status = 200;
            contentType = "text/html; charset=utf-8";
            body = page.getBytes(UTF8);
        }

        void error(int status, int errorCode, String message) {
            this.status = status;
            contentType = "application/json; charset=utf-8";
            body = GSON.toJson(errorJson(status, errorCode, message)).getBytes(UTF8);
        }

        void send() throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        }

        private void readForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void readMultipart(byte[] data, String boundary) throws IOException {
            byte[] delimiter = ("--" + boundary).getBytes(UTF8);
            int start = indexOf(data, delimiter, 0);
            while (start >= 0) {
                int headerStart = start + delimiter.length + 2;
                int next = indexOf(data, delimiter, headerStart);
                if (next < 0 || headerStart > data.length) {
                    break;
                }
                int headerEnd = indexOf(data, "\r\n\r\n".getBytes(UTF8), headerStart);
                String headers = new String(data, headerStart, headerEnd - headerStart, UTF8);
                byte[] content = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(data, headerEnd + 4, content, 0, content.length);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)Content-Type: *([^\\r\\n;]+)").matcher(headers);
                if (name.find()) {
                    if (filename.find()) {
                        Part part = new Part();
                        part.filename = URLDecoder.decode(filename.group(1), "UTF-8");
                        part.contentType = type.find() ? type.group(1).trim() : null;
                        part.data = content;
                        parts.put(name.group(1), part);
                    } else {
                        params.put(name.group(1), new String(content, UTF8));
                    }
                }
                start = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
