package com.naver.glink.android.sdk.configure;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The theme colour of the settings and how views take it.
 */
public class Theme {

    public final int color;
    public final int tabBackgroundColor;
    /** The theme colour under the name some callers read. */
    public final int themeColor;

    public Theme(int color, int tabBackgroundColor) {
        this.color = color;
        this.tabBackgroundColor = tabBackgroundColor;
        this.themeColor = color;
    }

    /**
     * Images take the colour as a tint and seek bars as their progress. Text controls (buttons)
     * get it as background, grey while disabled, with white text. Other views (rows, tabs) show a
     * light shade of it while pressed, selected or activated.
     */
    public void applyTo(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(color));
            if (view instanceof SeekBar) {
                ((SeekBar) view).setThumbTintList(ColorStateList.valueOf(color));
            }
        } else if (view instanceof TextView) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(Color.LTGRAY));
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(darker(color)));
            background.addState(new int[0], new ColorDrawable(color));
            view.setBackground(background);
            ((TextView) view).setTextColor(Color.WHITE);
        } else {
            ColorDrawable shade = new ColorDrawable((color & 0x00FFFFFF) | 0x33000000);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, shade);
            background.addState(new int[]{android.R.attr.state_selected}, shade);
            background.addState(new int[]{android.R.attr.state_activated}, shade);
            background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            view.setBackground(background);
        }
    }

    /**
     * Shows the drawable in the view (as its image, or else its background), tinted by the colour.
     */
    public void applyDrawable(View view, int drawableRes) {
        if (view == null) {
            return;
        }
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    // Other names callers use for applyTo.
    public void applyTheme(View view) { applyTo(view); }
    public void applyTabStyle(View view) { applyTo(view); }
    public void tint(View view) { applyTo(view); }

    private static int darker(int color) {
        return Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }
}
