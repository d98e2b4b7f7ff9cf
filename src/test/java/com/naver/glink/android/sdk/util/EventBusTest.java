/*
 * Shows an items dialog, clicks its second item and checks that the ItemSelection reaches a
 * subscriber registered on util.EventBus. It then posts the same event from a worker thread and
 * checks that it is delivered on the main looper's thread. The test object is itself the
 * subscriber and records each event with the thread that ran it.
 */
package com.naver.glink.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.ui.parent.plugfragment.FragmentStackManager;
import com.naver.glink.android.sdk.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.squareup.otto.Subscribe;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The items dialog's selection reaches subscribers of util.EventBus; posts from other threads arrive on the main one. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    final List<ItemsDialogFragmentView.ItemSelection> selections = new ArrayList<>();
    /**
     * Filled by onItemSelected: index 0 is the click and index 1 is the worker's post.
     */
    final List<Thread> threads = new ArrayList<>();

    @Subscribe
    public void onItemSelected(ItemsDialogFragmentView.ItemSelection selection) {
        selections.add(selection);
        threads.add(Thread.currentThread());
    }

    @Test
    public void itemSelectionReachesUtilBusSubscribersOnTheMainThread() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        EventBus.register(this);
        ItemsDialogFragmentView.show(SdkUtils2.getContext(), "CHANNELS_DIALOG_TAG", "Channels", Arrays.asList("English", "Deutsch"));
        // Runs the main looper so the dialog fragment is in place before FragmentStackManager is
        // asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = FragmentStackManager.getInstance().getFragment("CHANNELS_DIALOG_TAG").findViewById(R.id.item_dialog_list);
        // Position 1 is the second item, so the selection carries "Deutsch".
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, selections.size());
        assertEquals("CHANNELS_DIALOG_TAG", selections.get(0).tag);
        assertEquals("Deutsch", selections.get(0).item);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.post(selections.get(0));
            }
        });
        worker.start();
        worker.join();
        // The worker's post reaches the subscriber only once the main looper runs, so this idle
        // has to come before the unregister and the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.unregister(this);
        assertEquals(2, selections.size());
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }
}
