package com.naver.glink.android.sdk.ui.write.model;

/**
 * One piece of an article body: a {@link Text}, an {@link ImageAttachment} or a
 * {@link VideoAttachment}, in the order they appear.
 */
public abstract class Content {
}
