package com.naver.glink.android.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.SdkUtils2;

import java.util.List;

public class DimenUtils {

    private static float density() {
        Context context = SdkUtils2.getContext();
        return (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics().density;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * density());
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    /** The first size in portrait, the second in landscape. */
    public static int dpToPxByOrientation(float portraitDp, float landscapeDp) {
        return dpToPx(SdkUtils2.isLandscape() ? landscapeDp : portraitDp);
    }

    // Other names callers use for dpToPxByOrientation.
    public static int dpToPxForScreen(int portraitDp, int landscapeDp) { return dpToPxByOrientation(portraitDp, landscapeDp); }
    public static int toPixels(float portraitDp, float landscapeDp) { return dpToPxByOrientation(portraitDp, landscapeDp); }

    /** Sets the margins in pixels; -1 keeps a margin as it is. A list row has no margins to set. */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left == -1 ? params.leftMargin : left, top == -1 ? params.topMargin : top,
                right == -1 ? params.rightMargin : right, bottom == -1 ? params.bottomMargin : bottom);
        view.setLayoutParams(params);
    }

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    /** Sets the size in pixels (or MATCH_PARENT / WRAP_CONTENT). */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Adds RelativeLayout rules (verbs such as RelativeLayout.ALIGN_PARENT_RIGHT). */
    public static void addRules(View view, List<Integer> verbs) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        for (Integer verb : verbs) {
            params.addRule(verb);
        }
        view.setLayoutParams(params);
    }

    /** An empty row of the given height and colour for a list's header or footer. */
    public static View createSpacer(Context context, ListView listView, int heightPx, int colorRes) {
        View spacer = new View(context);
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        spacer.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return spacer;
    }
}
