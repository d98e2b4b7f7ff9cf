/*
 * Receives emptyUrl and a BeforeOpeningHandler when a video activity opens.
 */
package com.elbelor.sdk;

public interface VideoActivityOpeningHandler {
    void handleOpening(String emptyUrl, VPVideoActivity.BeforeOpeningHandler beforeOpeningHandler);
}
