package com.naver.glink.android.sdk.configure;

import java.util.Map;

/**
 * The SDK's settings, read from assets/glink.json by SdkUtils2.init. Field names are the keys of
 * that file.
 */
public class Config {

    public enum Phase {
        DEV, STAGE, REAL
    }

    public static class Service {
        public String consumerKey;
        public int groupId;
    }

    public static class Server {
        public String host;
    }

    public static class NaverLoginInfo {
        public String clientId;
        public String clientSecret;
    }

    public int cafeId;
    public String clientId;
    public Service service;
    public Server server;
    public NaverLoginInfo naverLoginInfo;
    /** "NAVER" signs in through the Naver login, anything else through NeoId. */
    public String login;
    public String version;
    public Phase phase;
    /** The channel (language) in use; a channel switch changes it. */
    public String channelCode;
    public boolean channels;
    public String themeColor;
    public String tabBackgroundColor;
    public boolean useSsl;
    public boolean cafeApi;
    public boolean newApi;
    public boolean webViewArticle;
    public boolean plugMode;
    public boolean domestic;
    public boolean koreanAvailable;
    public boolean copyright;
    public boolean transparency;
    public boolean cafeInfoInList;
    public boolean fixedMainBanner;
    public boolean videoRecord;
    public boolean videoUploader;
    /** Query parameters that the web article page is asked with. */
    public Map<String, String> articleRequestOption;

    public boolean hasChannels() {
        return channels;
    }

    public String getChannelCode() {
        return channelCode;
    }
}
