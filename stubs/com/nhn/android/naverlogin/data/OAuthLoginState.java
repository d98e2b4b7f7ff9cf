package com.nhn.android.naverlogin.data;

/**
 * Stand-in for OAuthLoginState of the Naver login SDK (not served on Maven Central).
 */
public enum OAuthLoginState {
    NEED_INIT, NEED_LOGIN, OK, NEED_REFRESH_TOKEN
}
