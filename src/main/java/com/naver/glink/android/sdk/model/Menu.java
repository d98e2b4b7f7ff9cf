/*
 * Carries a board's id, name, new-article flag and kind. It is filled by Gson through the public
 * no-arg constructor or by the pseudo-menu factories, and crosses screens as a Parcelable.
 */
package com.naver.glink.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cafe menu (board). The pseudo menus for all articles, all videos and all images have menu id
 * 0 and the name the cafe gives them.
 */
public class Menu extends BaseModel implements Parcelable {

    public enum Type {
        ARTICLES,
        VIDEOS,
        IMAGES
    }

    private int     menuId;
    private String  menuName;
    private boolean hasNewArticle;
    /**
     * Menus whose JSON has no type keep this initializer and count as article boards.
     */
    private Type    type = Type.ARTICLES;

    public Menu() {
    }

    /**
     * menuId stays at its default 0, which articlesRequest and searchRequest send as all menus.
     */
    private static Menu of(String name, Type type) {
        Menu menu = new Menu();
        menu.menuName = name;
        menu.type = type;
        return menu;
    }

    public static Menu allArticles(String name) {
        return of(name, Type.ARTICLES);
    }

    /**
     * allMediaRequest sends type.name(), so this pseudo menu asks for "VIDEOS" and allImages for
     * "IMAGES".
     */
    public static Menu allVideos(String name) {
        return of(name, Type.VIDEOS);
    }

    public static Menu allImages(String name) {
        return of(name, Type.IMAGES);
    }

    public int getMenuId() {
        return menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public boolean isHasNewArticle() {
        return hasNewArticle;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the fields back in this same order; changing one side alone
        // shifts every later field.
        dest.writeInt(menuId);
        dest.writeString(menuName);
        // The boolean travels as 1 or 0, and only 1 reads back as true.
        dest.writeInt(hasNewArticle ? 1 : 0);
        // The type travels by constant name, and Type.valueOf throws IllegalArgumentException for
        // a name that is not in Type.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<Menu> CREATOR = new Parcelable.Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel in) {
            Menu menu = new Menu();
            menu.menuId = in.readInt();
            menu.menuName = in.readString();
            menu.hasNewArticle = in.readInt() == 1;
            menu.type = Type.valueOf(in.readString());
            return menu;
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };
}
