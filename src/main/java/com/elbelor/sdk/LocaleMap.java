/*
 * Supplies short button and label texts for ad views, in Korean when the device locale's language
 * is "ko" and in English otherwise.
 */
package com.elbelor.sdk;

import android.content.Context;

import java.util.Locale;

public enum LocaleMap {

    OPEN("열기", "Open"),
    CLOSE("닫기", "Close"),
    REPLAY("다시 보기", "Replay"),
    LEARN_MORE("더 알아보기", "Learn More"),
    GET_APP("지금 설치", "Install Now"),
    /**
     * Format patterns: the seconds go into %s, so 5 gives "Skip After 5s".
     */
    SKIP_AFTER("%s초 후 건너뛰기", "Skip After %ss"),
    SKIP("건너뛰기", "Skip");


    private final String korean;
    private final String defaultMessage;

    LocaleMap(String korean, String defaultMessage) {
        this.korean = korean;
        this.defaultMessage = defaultMessage;
    }

    /**
     * Any failure while reading the configuration, for example a null context, falls back to
     * English.
     */
    private boolean isKorean(Context context) {
        try {
            final Locale currentLocale = context.getResources().getConfiguration().locale;
            return !(currentLocale == null
                    || currentLocale.getLanguage() == null)
                    && "ko".equalsIgnoreCase(currentLocale.getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getLocalizedMessage(Context context) {
        return (isKorean(context) ? korean : defaultMessage);
    }

}
