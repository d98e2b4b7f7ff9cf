/*
 * Runs the api package's request builders and executions against a local CafeServer. setUp seeds
 * the server and then loads the "en" cafe response, so CacheRequests has a channel id before any
 * test builds a URL. The seed data is a cafe, two channels, a menu, two members and one article.
 * run executes a request, and await pumps the main looper until onFinally fires. logIn switches
 * the stored access token between members or to none. The tests check URLs and headers, how
 * answers become models, and how server and network failures show up in a Result.
 */
package com.naver.glink.android.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestBuilder;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.CacheRequests;
import com.naver.glink.android.sdk.api.requests.CommentRequests;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.api.requests.LikeRequests;
import com.naver.glink.android.sdk.api.requests.Requests;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.login.neoid.TokenStorage;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.standin.CafeServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The request layer against the cafe server stand-in: what requests send, how answers become
 * models, and how failures map to GlinkError.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

    private Context context;
    private int menuId;
    private int articleId;

    /** Collects what a request delivers. */
    static class Result<T extends Response> extends RequestListener<T> {
        /**
         * success is set by onSuccess. On a failure, failure holds the parsed answer, if any, and
         * error holds the VolleyError. done is set by onFinally and is the only flag await
         * watches.
         */
        T success;
        T failure;
        VolleyError error;
        boolean done;

        @Override
        public void onSuccess(T response) {
            success = response;
        }

        @Override
        public void onFailure(T response, VolleyError error) {
            failure = response;
            this.error = error;
        }

        @Override
        public void onFinally(T response, VolleyError error) {
            done = true;
        }
    }

    <T extends Response> Result<T> run(Request<T> request) throws InterruptedException {
        Result<T> result = new Result<>();
        request.execute(context, result);
        return await(result);
    }

    static <T extends Response> Result<T> await(Result<T> result) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about five seconds. Each round idles the main looper
        // so anything the request posted to the main thread, such as these callbacks, gets to run.
        for (int i = 0; i < 500 && !result.done; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("request finished", result.done);
        return result;
    }

    void logIn(String memberId) {
        // null stores an empty token, which the tests treat as logged out: the member request then
        // carries no Authorization header.
        TokenStorage.saveAccessToken(context, memberId == null ? "" : CafeServer.token(memberId));
    }

    @Before
    public void setUp() throws InterruptedException {
        context = ApplicationProvider.getApplicationContext();
        CafeServer.start();
        // The property is set before SdkUtils2.init, and the config host is set again after init
        // and seeding.
        System.setProperty("glink.server.host", CafeServer.url());
        SdkUtils2.init(Robolectric.buildActivity(Activity.class).get());
        CafeServer.cafe(7, "Test cafe", "testcafe", false);
        int channel = CafeServer.channel("en", "English", "Notice", "Event");
        CafeServer.channel("ko", "Korean", "Notice", "Event");
        menuId = CafeServer.menu(channel, "Free board");
        CafeServer.member("alice", "Alice", "member");
        CafeServer.member("bob", "Bob", "none");
        articleId = CafeServer.article(menuId, "alice", "Hello", "<p>first</p>", false);
        SdkUtils2.getConfig().server.host = CafeServer.url();
        NeoIdSdkManager.init(context);
        logIn(null);
        Result<Responses.CafeResponse> cafe = new Result<>();
        CacheRequests.loadCafeResponse(context, "en", cafe);
        // The cafe response must have arrived before the tests run, because the channel id used in
        // article URLs comes from it.
        await(cafe);
    }

    @Test
    public void buildsRequestsWithParametersAndHeaders() {
        logIn("alice");
        Request<Responses.ArticlesResponse> first = Requests.articlesRequest(menuId, -1, 20);
        assertTrue(first.getUrl().startsWith(CafeServer.url() + "/menus/" + menuId + "/articles?"));
        assertTrue(first.getUrl().contains("cafeId=" + SdkUtils2.getConfig().cafeId));
        assertTrue(first.getUrl().contains("channelId=" + CacheRequests.getChannelId()));
        // A lastArticleId of -1 means the first page, so the parameter is left out; 41 is sent as
        // given.
        assertFalse("no position on the first page", first.getUrl().contains("lastArticleId"));
        assertTrue(Requests.articlesRequest(menuId, 41, 20).getUrl().contains("lastArticleId=41"));
        assertFalse("the cafe is asked by language", GRequests.cafeRequest("ko").getUrl().contains("channelId"));
        assertEquals(SdkUtils2.getConfig().service.consumerKey, first.getHeaders().get("consumerKey"));
        assertTrue(first.getHeaders().get("Authorization").startsWith("Bearer "));

        Comment reply = Comment.newComment(-1, articleId, 5, "bob", "Bob");
        // The mention is sent as mentions[bob]=Bob, percent-encoded as mentions%5Bbob%5D=Bob.
        assertTrue(CommentRequests.saveRequest(reply, 1).getUrl()
                .endsWith("/cbox/v2_neo_create_json.json?mentions%5Bbob%5D=Bob"));
        logIn(null);
        assertNull(GRequests.memberRequest().getHeaders().get("Authorization"));
    }

    @Test
    public void readsWhatWasWrittenIntoModels() throws Exception {
        logIn("alice");
        Responses.CafeResponse cafe = run(GRequests.cafeRequest("ko")).success;
        assertEquals("ko", cafe.getChannel().langCode);
        assertEquals(2, cafe.getChannels().size());

        Comment comment = Comment.newComment(-1, articleId, -1, "bob", "Bob");
        comment.content = "hi <there>";
        CommentRequests.CommentPostResponse posted = run(CommentRequests.saveRequest(comment, 3)).success;
        assertTrue(posted.success);
        assertEquals(1, posted.result.count.total);
        CommentRequests.CommentsResponse.CommonComment read =
                run(CommentRequests.commentsRequest(articleId, -1)).success.result.commentList.get(0);
        // The mentioned nickname is prepended as "@bob ", and the angle brackets in the content
        // come back unchanged.
        assertEquals("@bob hi <there>", read.getContents());
        assertEquals("Bob", read.getMentionNickname());
        // The 3 passed to saveRequest comes back as the commenter's member level. mine is true
        // because alice, the logged-in member, wrote it.
        assertEquals(3, read.getCafeMemberLevel());
        assertTrue(read.mine);

        GResponses.LikeCountResponse count = run(LikeRequests.likeCountRequest(articleId)).success;
        assertFalse(count.isLike());
        assertTrue(run(LikeRequests.likeRequest(articleId, count)).success.isReacted);
        // Menu id 0 still returns the article posted in the seeded menu, with the like and comment
        // made above.
        Responses.ArticlesResponse list = run(Requests.articlesRequest(0, -1, 20)).success;
        assertEquals(1, list.articles.get(0).likeCount);
        assertTrue(list.articles.get(0).likeIt);
        assertEquals(1, list.articles.get(0).commentCount);
        assertEquals(Menu.Type.ARTICLES, list.menu.getType());
        assertEquals(0, list.menu.getMenuId());

        File photo = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        // A four-byte file, so fileSize must come back as 4.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        out.close();
        Responses.AttachAuthResponse auth = run(GRequests.photoKeyRequest()).success;
        GResponses.AttachImageResponse image = run(GRequests.attachImageRequest(auth, photo)).success;
        assertEquals(0, image.index);
        assertEquals(4, image.fileSize);
        // The auth response's index went from the value used for the upload to 1, so the attach
        // request changes the object it was given.
        assertEquals(1, auth.index);
        assertTrue(image.url.startsWith(CafeServer.url() + "/files/"));
    }

    @Test
    public void mapsFailuresToErrors() throws Exception {
        Result<Responses.MemberResponse> anonymous = run(GRequests.memberRequest());
        // The server did answer: there is no VolleyError, only a login error inside the failure
        // body.
        assertNull("the server answered", anonymous.error);
        assertTrue(anonymous.failure.getError().isLoginError());
        assertEquals("Log in first.", Response.getErrorMessage(context, anonymous.failure));

        logIn("bob");
        // bob was seeded with role "none", so the member request fails as "needs join" but still
        // carries his nickname.
        Responses.MemberResponse notJoined = run(Requests.memberRequest("W")).failure;
        assertTrue(notJoined.getError().isNeedJoinError());
        assertEquals("Bob", notJoined.nickname);
        Responses.JoinResponse joined = run(Requests.joinRequest("Bobby", 0, true)).success;
        assertTrue(joined.success);
        assertEquals("Bobby", run(Requests.memberRequest("W")).success.nickname);

        logIn(null);
        // Liking while logged out fails with an open-API authentication error and keeps the
        // generic message.
        Result<GResponses.LikeResponse> likeAnonymously = run(LikeRequests.likeRequest(articleId, run(LikeRequests.likeCountRequest(articleId)).success));
        assertEquals(GlinkError.Status.OPEN_API_ERROR, likeAnonymously.failure.getError().status);
        assertTrue(likeAnonymously.failure.getError().isAuthenticationError());
        assertFalse("open-API errors keep the generic message", likeAnonymously.failure.hasErrorMessage());

        Result<Responses.CafeResponse> unreachable = run(new RequestBuilder<Responses.CafeResponse>()
                .host("http://127.0.0.1:1").path("/cafe").responseClass(Responses.CafeResponse.class).toRequest());
        assertNull(unreachable.failure);
        assertNotNull(unreachable.error);
        assertEquals(context.getString(R.string.network_error), Response.getErrorMessage(context, unreachable.failure));
    }
}
