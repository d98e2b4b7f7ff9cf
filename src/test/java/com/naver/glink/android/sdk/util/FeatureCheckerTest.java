/*
 * Checks that FeatureChecker's search history, read and written through the application context,
 * drops repeats, keeps at most ten entries and is emptied by check.
 */
package com.naver.glink.android.sdk.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local search history: latest first, no repeats, ten at most, and gone after a logout. */
@RunWith(RobolectricTestRunner.class)
public class FeatureCheckerTest {
    @Test
    public void searchHistoryKeepsTheLatestTenOncePerQueryUntilLogout() {
        Context context = ApplicationProvider.getApplicationContext();
        for (int i = 0; i < 12; i++) {
            FeatureChecker.addSearchHistory(context, "q" + i);
        }
        FeatureChecker.addSearchHistory(context, "q5");
        FeatureChecker.removeSearchHistory(context, "q11");
        List<String> histories = new ArrayList<>(FeatureChecker.getSearchHistories(context));
        // Twelve adds keep q11 down to q2. Re-adding q5 moves it to the front, and removing q11
        // leaves nine entries.
        assertEquals(Arrays.asList("q5", "q10", "q9", "q8", "q7", "q6", "q4", "q3", "q2"), histories);

        // The test expects check with a null second argument to clear the history.
        FeatureChecker.check(context, null);
        assertEquals(0, FeatureChecker.getSearchHistories(context).size());
    }
}
