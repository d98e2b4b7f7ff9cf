package com.nhn.android.naverlogin;

/**
 * Stand-in for OAuthLoginHandler of the Naver login SDK (not served on Maven Central): hears the
 * result of the login page.
 */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
