/*
 * A mutable piece of plain article text; WritingArticle keeps one as the first item of its
 * contents to hold the body typed on the write screen.
 */
package com.naver.glink.android.sdk.ui.write.model;

public class Text extends Content {
    private String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
