/*
 * Tests the article screen, its comments, likes and menu, and the web article view, on top of
 * ScreensHarness. open logs in m1 and seeds the guide article by m2, whose HTML holds text and an
 * image file served by CafeServer. Helpers open an article by id or through a freshly reopened
 * board, fill the comment box, pick items in the items dialog and accept confirm alerts. They read
 * rows back by building each one with the adapter's getView, so rows are read whether or not the
 * list has laid them out. Every wait goes through until, and close resets newApi before closing
 * the harness.
 */
package com.naver.glink.android.sdk.ui.article;

import static com.naver.glink.android.sdk.ui.ScreensHarness.activity;
import static com.naver.glink.android.sdk.ui.ScreensHarness.board;
import static com.naver.glink.android.sdk.ui.ScreensHarness.find;
import static com.naver.glink.android.sdk.ui.ScreensHarness.shown;
import static com.naver.glink.android.sdk.ui.ScreensHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.api.requests.CommentRequests.CommentsResponse.CommonComment;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.ScreensHarness;
import com.naver.glink.android.sdk.ui.article.holder.FooterHolder;
import com.naver.glink.android.sdk.ui.articles.ArticlesAdapter;
import com.naver.glink.android.sdk.ui.articles.ArticlesFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.WriteFragmentView;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.standin.CafeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The article view, its comments, likes and menu, and the web article view. */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {
    /**
     * URL that CafeServer.file returns for the uploaded image. It is embedded in the guide's HTML
     * and compared with the image row's URI.
     */
    private String photo;
    /**
     * Written by m2, so m1 sees it as someone else's article: it can be liked and reported.
     */
    private int guide;

    @Before
    public void open() throws Exception {
        ScreensHarness.open();
        ScreensHarness.login("m1");
        photo = CafeServer.file("boss.png", "image/png", new byte[]{1, 2, 3});
        guide = CafeServer.article(board, "m2", "Dragon guide", "Read this first<img src=\"" + photo + "\">", false);
    }

    @After
    public void close() throws Exception {
        // newApi is static config that the web tests turn on, so it is reset here.
        SdkUtils2.getConfig().newApi = false;
        ScreensHarness.close();
    }

    @Test
    public void seededArticleOpensWithItsTextAndImage() throws Exception {
        ArticleFragmentView article = openArticle(guide);
        ListAdapter rows = article.getListAdapter();
        // Row 0 is the header with the subject, row 1 the text before the img tag, and row 2 the
        // image.
        assertEquals("Read this first", ((Text) rows.getItem(1)).getText());
        assertEquals(photo, ((ImageAttachment) rows.getItem(2)).getUri().toString());
        assertTrue(ScreensHarness.withText(rows.getView(0, null, article.getListView()), "Dragon guide") != null);
    }

    @Test
    public void commentIsWrittenEditedRepliedToAndDeleted() throws Exception {
        final ArticleFragmentView article = openArticle(guide);
        article.findViewById(R.id.comment_write).performClick();
        EditText edit = shown(CommentFragmentView.class).findViewById(R.id.comment_edit);
        View save = shown(CommentFragmentView.class).findViewById(R.id.comment_save);
        edit.setText("   ");
        // A comment of only spaces cannot be saved.
        assertFalse(save.isEnabled());
        writeComment("First!");
        waitForComment(article, "First!");

        row(article, "First!").findViewById(R.id.etc_items).performClick();
        // choose matches the localized label against the dialog's items.
        choose(activity.getString(R.string.edit));
        writeComment("First, edited");
        waitForComment(article, "First, edited");

        row(article, "First, edited").findViewById(R.id.reply).performClick();
        // The reply view is a new ArticleFragmentView with its own comment box. Checking that it
        // is not the same instance keeps the old article from passing the test.
        until("replies view", new Callable<Boolean>() {
            public Boolean call() {
                return find(ArticleFragmentView.class) != article && find(CommentFragmentView.class) != null;
            }
        });
        ArticleFragmentView replies = find(ArticleFragmentView.class);
        writeComment("A reply");
        waitForComment(replies, "A reply");
        // Popping the reply view returns to the article, which must then show the reply too.
        TabsHelper.popTopChild();
        waitForComment(article, "A reply");

        row(article, "First, edited").findViewById(R.id.etc_items).performClick();
        choose(activity.getString(R.string.delete));
        shown(AlertDialogFragmentView.class).findViewById(R.id.positive).performClick();
        // A comment with replies stays, marked deleted, with its replies.
        final List<String> deleted = Arrays.asList(activity.getString(R.string.comment_deleted_message), "A reply");
        until("deleted comment", new Callable<Boolean>() {
            public Boolean call() {
                return comments(article).equals(deleted);
            }
        });
        // The board's count skips the deleted comment.
        ListView list = openBoard();
        int row = subjects(list).indexOf("Dragon guide");
        // The reply is counted, the deleted parent is not: 1.
        assertEquals(1, ((ArticlesAdapter.ArticleItem) list.getItemAtPosition(row)).article.commentCount);
        // With its last reply the deleted comment goes, also from a reload.
        list.performItemClick(null, row, 0);
        final ArticleFragmentView again = waitForArticle("Dragon guide");
        waitForComment(again, deleted.get(0));
        // The deleted comment's contents are matched as the empty string, though its row shows the
        // deleted message.
        row(again, "").findViewById(R.id.reply).performClick();
        until("replies of the deleted comment", new Callable<Boolean>() {
            public Boolean call() {
                return find(ArticleFragmentView.class) != again;
            }
        });
        replies = find(ArticleFragmentView.class);
        waitForComment(replies, "A reply");
        row(replies, "A reply").findViewById(R.id.etc_items).performClick();
        choose(activity.getString(R.string.delete));
        shown(AlertDialogFragmentView.class).findViewById(R.id.positive).performClick();
        // Deleting the only reply removes the deleted parent as well, leaving no comment rows.
        until("no comments", new Callable<Boolean>() {
            public Boolean call() {
                return comments(again).isEmpty();
            }
        });
        list = openBoard();
        list.performItemClick(null, subjects(list).indexOf("Dragon guide"), 0);
        final ArticleFragmentView reloaded = waitForArticle("Dragon guide");
        // A fresh load must show a comment count of "0" in the footer.
        until("comment count", new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(((TextView) footer(reloaded).findViewById(R.id.comment_count)).getText().toString());
            }
        });
        assertEquals(0, comments(reloaded).size());
    }

    @Test
    public void likeAndUnlikeChangeTheCount() throws Exception {
        ArticleFragmentView article = openArticle(guide);
        waitForLikes(article, "0");
        footer(article).findViewById(R.id.like).performClick();
        waitForLikes(article, "1");
        assertTrue(footer(article).findViewById(R.id.like).isSelected());
        footer(article).findViewById(R.id.like).performClick();
        waitForLikes(article, "0");
    }

    @Test
    public void articleMenuEditsDeletesAndReports() throws Exception {
        // Written by m1, the logged-in member, so its menu offers edit and delete.
        int mine = CafeServer.article(board, "m1", "My post", "mine", false);
        final ListView list = openBoard();
        list.performItemClick(null, subjects(list).indexOf("My post"), 0);
        ArticleFragmentView article = waitForArticle("My post");

        headerMore(article);
        choose(activity.getString(R.string.edit));
        // The write screen opens holding this same article id.
        assertEquals(mine, shown(WriteFragmentView.class).getArticle().getArticleId());
        TabsHelper.popTopChild();
        ScreensHarness.pump();

        headerMore(article);
        choose(activity.getString(R.string.delete));
        shown(AlertDialogFragmentView.class).findViewById(R.id.positive).performClick();
        // Deleting closes the article screen and drops its row from the board list.
        until("deleted row", new Callable<Boolean>() {
            public Boolean call() {
                return !subjects(list).contains("My post") && find(ArticleFragmentView.class) == null;
            }
        });

        list.performItemClick(null, subjects(list).indexOf("Dragon guide"), 0);
        headerMore(waitForArticle("Dragon guide"));
        choose(activity.getString(R.string.article_report_menu));
        shown(AlertDialogFragmentView.class).findViewById(R.id.positive).performClick();
        until("report", new Callable<Boolean>() {
            public Boolean call() {
                // The server records each report as "articleId:memberId".
                return CafeServer.reports().contains(guide + ":m1");
            }
        });
    }

    @Test
    public void webArticleAnswersGlinkCommands() throws Exception {
        SdkUtils2.getConfig().newApi = true;
        TabsHelper.showLinkArticle(guide);
        final WebView web = shown(WebViewArticleFragmentView.class).findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "glink://readComments?page=1");
        waitForScript(web, "javascript:listComments(");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "glink://likeIt");
        waitForScript(web, "javascript:likeIt(");
    }

    @Test
    public void commentWrittenInTheWebArticleReachesThePageOnEitherApi() throws Exception {
        TabsHelper.showLinkArticle(guide);
        final WebView web = shown(WebViewArticleFragmentView.class).findViewById(R.id.web_view);
        // Captured before the loop. After an old-API comment, the page reload is detected by the
        // last loaded URL starting with this one.
        String page = shadowOf(web).getLastLoadedUrl();
        // Both API settings run on the same web view, so the second round also sees the first
        // round's comment.
        for (boolean newApi : new boolean[]{false, true}) {
            SdkUtils2.getConfig().newApi = newApi;
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "glink://readComments?page=1");
            waitForScript(web, "javascript:listComments(");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "glink://createComment");
            writeComment("Hi " + newApi);
            // The new API's comment is handed to the page; after the old API's the page reloads and reads it.
            waitForScript(web, newApi ? "javascript:addComment({\"commentId\"" : page);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "glink://readComments?page=1");
            waitForScript(web, "javascript:listComments(");
            // The comment list script handed to the page carries the new comment's text.
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("Hi " + newApi));
        }
    }

    private static ArticleFragmentView openArticle(int id) throws Exception {
        TabsHelper.showArticle(id);
        final ArticleFragmentView article = shown(ArticleFragmentView.class);
        until("article rows", new Callable<Boolean>() {
            public Boolean call() {
                // More than three rows is the count these tests treat as a loaded article.
                return article.getListAdapter() != null && article.getListAdapter().getCount() > 3;
            }
        });
        return article;
    }

    private static ArticleFragmentView waitForArticle(final String subject) throws Exception {
        until("article " + subject, new Callable<Boolean>() {
            public Boolean call() {
                ArticleFragmentView article = find(ArticleFragmentView.class);
                // The subject check keeps an earlier article screen, still found, from passing for
                // the one wanted.
                return article != null && article.getListAdapter() != null && article.getListAdapter().getCount() > 3
                        && ScreensHarness.withText(article.getListAdapter().getView(0, null, article.getListView()), subject) != null;
            }
        });
        return find(ArticleFragmentView.class);
    }

    private static ListView openBoard() throws Exception {
        // The panel is closed and reopened straight on the board through StartTo, so the list is
        // reloaded from the server.
        SdkUtils2.close(activity);
        ScreensHarness.pump();
        MainFragmentHelper.show(activity, new StartTo(StartTo.Type.MENU, Tab.Type.MENU, -1, board, null));
        final ListView list = shown(ArticlesFragmentView.class).findViewById(android.R.id.list);
        until("board rows", new Callable<Boolean>() {
            public Boolean call() {
                return subjects(list).contains("Dragon guide");
            }
        });
        return list;
    }

    private static void writeComment(String text) throws Exception {
        CommentFragmentView box = shown(CommentFragmentView.class);
        ((EditText) box.findViewById(R.id.comment_edit)).setText(text);
        box.findViewById(R.id.comment_save).performClick();
        // Lets the save request go out and its answer come in before the caller checks.
        ScreensHarness.pump();
    }

    private static void choose(String label) throws Exception {
        ListView items = shown(ItemsDialogFragmentView.class).findViewById(R.id.item_dialog_list);
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared with equals against the label. The loop does not stop at a match,
            // so every equal item is clicked.
            if (label.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
            }
        }
        ScreensHarness.pump();
    }

    private static void headerMore(ArticleFragmentView article) throws Exception {
        // The more button sits in the header, row 0, which is built fresh through getView.
        article.getListAdapter().getView(0, null, article.getListView()).findViewById(R.id.more).performClick();
        ScreensHarness.pump();
    }

    private static List<String> comments(ArticleFragmentView article) {
        List<String> texts = new ArrayList<>();
        ListAdapter rows = article.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CommonComment) {
                View row = rows.getView(i, null, article.getListView());
                // The content view's text is read, so a deleted comment appears as the deleted
                // message, not its empty contents.
                texts.add(((TextView) row.findViewById(R.id.content)).getText().toString());
            }
        }
        return texts;
    }

    private static View row(ArticleFragmentView article, String comment) {
        ListAdapter rows = article.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CommonComment
                    && comment.equals(((CommonComment) rows.getItem(i)).getContents())) {
                return rows.getView(i, null, article.getListView());
            }
        }
        // The failure lists the current comment texts for diagnosis.
        throw new AssertionError("no comment " + comment + " in " + comments(article));
    }

    private static void waitForComment(final ArticleFragmentView article, final String text) throws Exception {
        try {
            until("comment " + text, new Callable<Boolean>() {
                public Boolean call() {
                    return comments(article).contains(text);
                }
            });
        } catch (AssertionError e) {
            // Rethrown so the failure shows which comments were present when the wait ran out.
            throw new AssertionError("no comment " + text + " in " + comments(article));
        }
    }

    private static View footer(ArticleFragmentView article) {
        ListAdapter rows = article.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, article.getListView());
            // The footer row is found by its FooterHolder tag, not by position.
            if (row.getTag() instanceof FooterHolder) {
                return row;
            }
        }
        throw new AssertionError("no footer");
    }

    private static void waitForLikes(final ArticleFragmentView article, final String count) throws Exception {
        until(count + " likes", new Callable<Boolean>() {
            public Boolean call() {
                return count.equals(((TextView) footer(article).findViewById(R.id.like_count)).getText().toString());
            }
        });
    }

    private static void waitForScript(final WebView web, final String script) throws Exception {
        until(script, new Callable<Boolean>() {
            public Boolean call() {
                String url = shadowOf(web).getLastLoadedUrl();
                // Only the prefix is matched, since the SDK appends arguments to the script.
                return url != null && url.startsWith(script);
            }
        });
    }

    /**
     * Same filter as PanelTest's subjects, but it reads rows through the ListView's
     * getItemAtPosition.
     */
    private static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ArticlesAdapter.ArticleItem && ((ArticlesAdapter.ArticleItem) item).article != null) {
                subjects.add(((ArticlesAdapter.ArticleItem) item).article.subject);
            }
        }
        return subjects;
    }
}
