/*
 * These Robolectric tests cover writing a new article and modifying an existing one, with photo
 * and video attachments picked through faked picker results. Setup logs in m1, grants storage
 * reading, and registers a picker activity for image and video ACTION_PICK intents, so the write
 * screen's pick buttons resolve. It also subscribes this test to the EventBus. When a save
 * completes, WriteFragmentView posts a SaveArticleModel, and onSaved records its article id.
 * loadSaved then fetches that article back through GRequests for the assertions. close
 * unsubscribes and resets cafeApi, so neither the subscription nor the setting outlives a test.
 */
package com.naver.glink.android.sdk.ui.write;

import static com.naver.glink.android.sdk.ui.ScreensHarness.activity;
import static com.naver.glink.android.sdk.ui.ScreensHarness.board;
import static com.naver.glink.android.sdk.ui.ScreensHarness.find;
import static com.naver.glink.android.sdk.ui.ScreensHarness.shown;
import static com.naver.glink.android.sdk.ui.ScreensHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.request.RequestListener;
import com.naver.glink.android.sdk.api.requests.GRequests;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.ScreensHarness;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.VideoAttachment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.standin.CafeServer;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.Callable;

/** Writing and modifying an article with a photo and a video, against the cafe stand-in, on the shipped settings. */
@RunWith(RobolectricTestRunner.class)
public class WriteScreenTest {
    /**
     * saved is filled only by loadSaved. savedArticleId is filled by onSaved and stays 0 until a
     * save succeeds, which the refusal test relies on.
     */
    private GResponses.ArticleResponse saved;
    private int savedArticleId;

    @Before
    public void open() throws Exception {
        ScreensHarness.open();
        ScreensHarness.login("m1");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        for (String type : new String[]{"image/*", "video/*"}) {
            ResolveInfo picker = new ResolveInfo();
            picker.activityInfo = new ActivityInfo();
            picker.activityInfo.packageName = "gallery";
            picker.activityInfo.name = "Picker";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType(type), picker);
        }
        EventBus.register(this);
    }

    @After
    public void close() throws Exception {
        EventBus.unregister(this);
        // Resets cafeApi, which the modify test switches on, so the next test starts with it off.
        SdkUtils2.getConfig().cafeApi = false;
        ScreensHarness.close();
    }

    @Subscribe
    public void onSaved(WriteFragmentView.SaveArticleModel model) {
        savedArticleId = model.response.articleId;
    }

    @Test
    public void writesAnArticleWithAPhotoAndAVideo() throws Exception {
        // builder(board, -1) starts a new article on the board, with -1 in the second argument.
        WriteFragmentView write = openWriter(WritingArticle.builder(board, -1).build());
        ((EditText) write.findViewById(R.id.subject)).setText("Dragon raid");
        ((EditText) write.findViewById(R.id.content)).setText("Meet at nine");
        // Both picked files hold 64 zero bytes, enough to be real files on disk.
        pick(write, R.id.pick_image, file("shot.png", 64));
        pick(write, R.id.pick_movie, file("clip.mp4", 64));
        // Both attachments still wait for upload until save is pressed.
        assertEquals(2, write.getArticle().getUnuploadedAttachments().size());

        save(write);
        // Saved items come back in the order they were written: text, then the photo, then the
        // video.
        List<Content> contents = loadSaved().getItems();
        assertEquals("Dragon raid", saved.subject);
        assertEquals("Meet at nine", ((Text) contents.get(0)).getText());
        assertTrue(contents.get(1) instanceof ImageAttachment);
        assertNotNull(((VideoAttachment) contents.get(2)).getVideoId());
        // An uploaded image is served from CafeServer's "/files/" path.
        assertTrue(saved.getAllViewerImageUrls().get(0).startsWith(CafeServer.url() + "/files/"));
    }

    @Test
    public void modifiesAnArticleAddingAPhotoThroughTheCafeApi() throws Exception {
        SdkUtils2.getConfig().cafeApi = true;
        String photo = CafeServer.file("old.png", "image/png", new byte[]{1, 2, 3});
        int id = CafeServer.article(board, "m1", "Old subject", "Old text<img src=\"" + photo + "\">", false);
        // builder(-1, id) gives only the article id; the next assertions show that the subject and
        // the menu id come from loading the existing article.
        WriteFragmentView write = openWriter(WritingArticle.builder(-1, id).build());
        assertEquals("Old subject", ((EditText) write.findViewById(R.id.subject)).getText().toString());
        assertEquals(board, write.getArticle().getMenuId());
        ((EditText) write.findViewById(R.id.subject)).setText("New subject");
        pick(write, R.id.pick_image, file("new.png", 64));

        save(write);
        assertEquals(id, savedArticleId);
        loadSaved();
        assertEquals("New subject", saved.subject);
        // The old photo keeps its URL and stays first, and the newly picked one is added after it,
        // for 2 in all.
        assertEquals(photo, saved.getAllViewerImageUrls().get(0));
        assertEquals(2, saved.getAllViewerImageUrls().size());
    }

    @Test
    public void refusesASaveWithoutSubjectAndATooLargeVideo() throws Exception {
        WriteFragmentView write = openWriter(WritingArticle.builder(board, -1).build());
        ((EditText) write.findViewById(R.id.content)).setText("No subject");
        // Saving without a subject shows only a toast; savedArticleId is checked later to prove
        // nothing was saved.
        write.findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.write_subject_empty_message), ShadowToast.getTextOfLatestToast());

        // An empty file is extended by RandomAccessFile.setLength to exactly MAX_MOVIE_SIZE bytes
        // without writing data, so a file at the limit is refused with an alert and not attached.
        File big = file("big.mp4", 0);
        RandomAccessFile sparse = new RandomAccessFile(big, "rw");
        sparse.setLength(WriteFragmentView.MAX_MOVIE_SIZE);
        sparse.close();
        pick(write, R.id.pick_movie, big);
        assertTrue(write.getArticle().getVideoAttachments().isEmpty());
        AlertDialogFragmentView alert = shown(AlertDialogFragmentView.class);
        assertTrue(ScreensHarness.withText(alert, activity.getString(R.string.movie_over_limit_size_message)) != null);
        // The pump lets any pending save run before the check that no save event arrived.
        ScreensHarness.pump();
        assertEquals(0, savedArticleId);
    }

    @Test
    public void savesWithoutAVideoThatHasNoFile() throws Exception {
        WriteFragmentView write = openWriter(WritingArticle.builder(board, -1).build());
        ((EditText) write.findViewById(R.id.subject)).setText("Clip from the gallery");
        // A content URI with no file behind it is still accepted as one video attachment, yet the
        // save below goes through and the article has no viewer images.
        pick(write, R.id.pick_movie, Uri.parse("content://gallery/video/1"));
        assertEquals(1, write.getArticle().getVideoAttachments().size());

        save(write);
        assertEquals("Clip from the gallery", loadSaved().subject);
        assertTrue(saved.getAllViewerImageUrls().isEmpty());
    }

    /**
     * Opens the writer for the given article and waits until its list adapter and subject field
     * exist, so the callers can type at once.
     */
    private WriteFragmentView openWriter(WritingArticle article) throws Exception {
        TabsHelper.showWriteArticle(article);
        final WriteFragmentView write = shown(WriteFragmentView.class);
        until("write form", new Callable<Boolean>() {
            public Boolean call() {
                return write.getListAdapter() != null && write.findViewById(R.id.subject) != null;
            }
        });
        return write;
    }

    /** Taps the button and answers the picker with the file, as Android hands a pick back. */
    private static void pick(WriteFragmentView write, int button, File file) throws Exception {
        // Converts the file to a file URI and answers the pick the same way as for any URI.
        pick(write, button, Uri.fromFile(file));
    }

    /**
     * Clicks the button, takes the intent the activity started for a result, answers it with
     * RESULT_OK and the URI as data, then pumps so the attachment is processed.
     */
    private static void pick(WriteFragmentView write, int button, Uri uri) throws Exception {
        write.findViewById(button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ScreensHarness.pump();
    }

    /**
     * Waits for both the save event's id and the writer closing, so loadSaved reads a finished
     * save.
     */
    private void save(final WriteFragmentView write) throws Exception {
        write.findViewById(R.id.save).performClick();
        until("saved article", new Callable<Boolean>() {
            public Boolean call() {
                return savedArticleId != 0 && find(WriteFragmentView.class) == null;
            }
        });
    }

    /**
     * Requests the article with savedArticleId and polls until the listener has stored the
     * response.
     */
    private GResponses.ArticleResponse loadSaved() throws Exception {
        GRequests.articleRequest(savedArticleId).execute(activity, new RequestListener<GResponses.ArticleResponse>() {
            @Override
            public void onSuccess(GResponses.ArticleResponse response) {
                saved = response;
            }
        });
        until("article", new Callable<Boolean>() {
            public Boolean call() {
                return saved != null;
            }
        });
        return saved;
    }

    /**
     * Writes size zero bytes to a file in the app's files directory; a size of 0 gives an empty
     * file that callers can resize.
     */
    private static File file(String name, int size) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
