/*
 * Carries the panel's starting point between Android components as a Parcelable. writeToParcel
 * writes the five fields in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.naver.glink.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

/**
 * Where the panel opens: a tab, and on it an article, the writer, a menu's articles or all videos
 * or images.
 */
public class StartTo implements Parcelable {

    public enum Type {
        HOME, ARTICLE, WRITE, MENU, ALL_VIDEOS, ALL_IMAGES
    }

    public final Type type;
    public final Tab.Type tabType;
    public final int articleId;
    public final int menuId;
    public final WritingArticle writingArticle;

    public StartTo(Type type, Tab.Type tabType, int articleId, int menuId, WritingArticle writingArticle) {
        this.type = type;
        this.tabType = tabType;
        this.articleId = articleId;
        this.menuId = menuId;
        this.writingArticle = writingArticle;
    }

    /**
     * Reads must follow writeToParcel's order exactly (type, tabType, articleId, menuId,
     * writingArticle), or every later field shifts. Both enums travel as their names, so type and
     * tabType must be non-null when written.
     */
    protected StartTo(Parcel in) {
        type = Type.valueOf(in.readString());
        tabType = Tab.Type.valueOf(in.readString());
        articleId = in.readInt();
        menuId = in.readInt();
        // The WritingArticle class loader lets the nested Parcelable be found, and a null written
        // by writeParcelable comes back as null.
        writingArticle = in.readParcelable(WritingArticle.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(tabType.name());
        dest.writeInt(articleId);
        dest.writeInt(menuId);
        dest.writeParcelable(writingArticle, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StartTo> CREATOR = new Creator<StartTo>() {
        @Override
        public StartTo createFromParcel(Parcel in) {
            return new StartTo(in);
        }

        @Override
        public StartTo[] newArray(int size) {
            return new StartTo[size];
        }
    };
}
