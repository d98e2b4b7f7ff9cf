/*
 * Checks the vibrator plug-in against Robolectric's ShadowVibrator, which records the last
 * request. It is reached through the activity's vibrator field. The first test covers a pattern
 * with and without a repeat index, a duration, and cancel. The second shows that a Vibrator
 * initialised without an activity returns false from every call that returns a value.
 */
package com.lanvaria.delta.vibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVibrator;

/** The launcher's vibrator plug-in vibrates by pattern and by milliseconds, and cancels. */
@RunWith(RobolectricTestRunner.class)
public class VibratorTest {
    @Test
    public void vibratesByPatternAndMillisecondsAndCancels() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The shadow records the pattern, repeat index and duration of the last request made to
        // the system vibrator.
        ShadowVibrator shadow = Shadows.shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));

        assertTrue(activity.vibrator.ViratorPattern(new long[] {0, 100, 50, 200}, 1));
        assertArrayEquals(new long[] {0, 100, 50, 200}, shadow.getPattern());
        assertEquals(1, shadow.getRepeat());
        assertTrue(activity.vibrator.ViratorPattern(new long[] {0, 30}));
        // The overload without a repeat index reaches the system with -1, which means no repeat.
        assertEquals(-1, shadow.getRepeat());

        assertTrue(activity.vibrator.ViratorMilliseconds(250));
        assertTrue(shadow.isVibrating());
        assertEquals(250, shadow.getMilliseconds());

        activity.vibrator.ViratorCancel();
        assertFalse(shadow.isVibrating());
    }

    @Test
    public void initWithoutActivityMakesEveryCallReturnFalse() {
        Vibrator vibrator = new Vibrator();
        // Init with null returns false, and every later call then returns false instead of
        // vibrating.
        assertFalse(vibrator.Init(null));
        assertFalse(vibrator.ViratorPattern(new long[] {0, 100}, -1));
        assertFalse(vibrator.ViratorPattern(new long[] {0, 100}));
        assertFalse(vibrator.ViratorMilliseconds(100));
        // Cancel returns nothing, so this only shows that it doesn't throw after a failed Init.
        vibrator.ViratorCancel();
    }
}
