/*
 * These Robolectric tests cover the media viewer, opened from a photo in an article and from the
 * all-photos or all-videos grid. Setup logs in m1 and uploads three PNG files through
 * CafeServer.file. It then posts them as img tags in one article, whose id is kept in album, and
 * posts a second article that refers to an uploaded MP4 by data-video-id. The tests tap into
 * MediaViewerDialog, page its ViewPager, and call ScreensHarness.pump after each page change so
 * the labels and grid follow. openAllMedia replaces the current screen with the all-media grid and
 * waits for an exact item count.
 */
package com.naver.glink.android.sdk.ui.viewer;

import static com.naver.glink.android.sdk.ui.ScreensHarness.activity;
import static com.naver.glink.android.sdk.ui.ScreensHarness.board;
import static com.naver.glink.android.sdk.ui.ScreensHarness.find;
import static com.naver.glink.android.sdk.ui.ScreensHarness.shown;
import static com.naver.glink.android.sdk.ui.ScreensHarness.until;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.ScreensHarness;
import com.naver.glink.android.sdk.ui.article.ArticleFragmentView;
import com.naver.glink.android.sdk.ui.main.MainFragmentHelper;
import com.naver.glink.android.sdk.ui.media.AllMediaFragmentView;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.widget.video.PlugVideoView;
import com.naver.glink.standin.CafeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/** The media viewer over an article's photos and over all photos or videos of the cafe. */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {
    /**
     * Holds the id of the three-photo article; the grid test checks that its items belong to that
     * article.
     */
    private int album;

    @Before
    public void open() throws Exception {
        ScreensHarness.open();
        ScreensHarness.login("m1");
        StringBuilder contents = new StringBuilder("Three shots");
        // Builds three img tags, one per uploaded file, each with the URL that CafeServer.file
        // returns, so the article carries photos 1 to 3 in order.
        for (int i = 1; i <= 3; i++) {
            contents.append("<img src=\"").append(CafeServer.file("shot" + i + ".png", "image/png", new byte[]{1})).append("\">");
        }
        album = CafeServer.article(board, "m2", "Album", contents.toString(), false);
        CafeServer.file("clip.mp4", "video/mp4", new byte[]{0, 0, 0, 24});
        // Names the uploaded clip in data-video-id, which ties this article to the file uploaded
        // on the previous line.
        CafeServer.article(board, "m2", "Clip", "Watch<video data-video-id=\"clip.mp4\"></video>", false);
    }

    @After
    public void close() throws Exception {
        ScreensHarness.close();
    }

    @Test
    public void viewerOpensOnTheTappedPhotoAndPagesToTheNext() throws Exception {
        TabsHelper.showArticle(album);
        final ArticleFragmentView article = shown(ArticleFragmentView.class);
        until("photos", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for more than five rows, so row 3, which the next line taps, is surely
                // built.
                return article.getListAdapter() != null && article.getListAdapter().getCount() > 5;
            }
        });
        // Tapping row 3 opens the viewer at pager item 1, the second photo according to the
        // assertion below.
        article.getListAdapter().getView(3, null, article.getListView()).findViewById(R.id.image).performClick();
        MediaViewerDialog viewer = shown(MediaViewerDialog.class);
        ViewPager pager = viewer.findViewById(R.id.viewer_view_pager);
        assertEquals(1, pager.getCurrentItem());
        // Item indexes count from 0 and the labels count from 1: item 2 reads "3" of "3". The pump
        // lets the labels update before they are read.
        pager.setCurrentItem(2);
        ScreensHarness.pump();
        assertEquals("3", ((TextView) viewer.findViewById(R.id.viewer_page)).getText().toString());
        assertEquals("3", ((TextView) viewer.findViewById(R.id.viewer_total_page)).getText().toString());
    }

    @Test
    public void allPhotosLoadAndTheViewerReturnsToTheOneShown() throws Exception {
        // The images grid expects exactly 3 items, the album's photos, and not the clip.
        final GridView grid = openAllMedia(StartTo.Type.ALL_IMAGES, 3);
        // performItemClick with a null view taps position 0 through the grid's item click listener
        // alone.
        grid.performItemClick(null, 0, 0);
        final MediaViewerDialog viewer = shown(MediaViewerDialog.class);
        ((ViewPager) viewer.findViewById(R.id.viewer_view_pager)).setCurrentItem(2);
        ScreensHarness.pump();
        viewer.findViewById(R.id.viewer_close).performClick();
        until("viewer closed", new Callable<Boolean>() {
            public Boolean call() {
                return find(MediaViewerDialog.class) == null;
            }
        });
        // After the viewer is paged to item 2 and closed, the grid selection has followed it to
        // position 2, and that item's articleId is the album.
        assertEquals(2, grid.getSelectedItemPosition());
        assertEquals(album, ((ArticleMedia) grid.getItemAtPosition(2)).articleId);
    }

    @Test
    public void aVideoPageShowsItsVideo() throws Exception {
        // Registers the clip's URL with ShadowMediaPlayer, with a duration of 1000 ms and a
        // preparation delay of 0, so the player can prepare that data source under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CafeServer.url() + "/files/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        GridView grid = openAllMedia(StartTo.Type.ALL_VIDEOS, 1);
        grid.performItemClick(null, 0, 0);
        MediaViewerDialog viewer = shown(MediaViewerDialog.class);
        // After the play tap, the video view becomes visible and the thumbnail is gone.
        viewer.findViewById(R.id.play).performClick();
        final PlugVideoView video = viewer.findViewById(R.id.video_view);
        until("video", new Callable<Boolean>() {
            public Boolean call() {
                return video.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, viewer.findViewById(R.id.thumbnail).getVisibility());
    }

    /**
     * Closes the open SDK screen and pumps first, then shows the main screen on the MENU tab with
     * the given StartTo type. It returns the grid only once its count equals count exactly.
     */
    private static GridView openAllMedia(StartTo.Type type, final int count) throws Exception {
        SdkUtils2.close(activity);
        ScreensHarness.pump();
        MainFragmentHelper.show(activity, new StartTo(type, Tab.Type.MENU, -1, -1, null));
        final GridView grid = shown(AllMediaFragmentView.class).findViewById(R.id.all_media_grid);
        until(count + " media", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() == count;
            }
        });
        return grid;
    }
}
