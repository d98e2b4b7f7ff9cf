/*
 * Bottom-tab model that pairs a fixed type, icon and content fragment view with two mutable flags:
 * one drives the tab's new badge, the other records whether the fragment was added to the stack.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.support.annotation.DrawableRes;

import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.parent.PlugFragmentView;

/**
 * 카페 하단 탭을 표현하는 Model class
 */
public class Tab extends BaseModel {

    public final Type type;
    @DrawableRes
    final int iconRes;
    public final PlugFragmentView fragment;
    boolean hasNew;
    public boolean added;

    public Tab(Type type, int iconRes, PlugFragmentView fragment) {
        this.type = type;
        this.iconRes = iconRes;
        this.fragment = fragment;
    }

    public enum Type {
        HOME,
        /**
         * 공지
         */
        NOTICE,
        /**
         * 이벤트
         */
        EVENT,
        MENU,
        PROFILE,

        ALL_ARTICLES,
        PHOTOS,
        VIDEOS,
        NONE;

        public final String fragmentTag;

        Type() {
            // Gives each constant a distinct stack tag; for example, HOME yields "HOME:" followed
            // by the enum's binary class name.
            fragmentTag = name() + ":" + Type.class.getName();
        }
    }

}
