/*
 * Receives a video activity's closing status, hash and position, plus BeforeClosingHandler.
 */
package com.elbelor.sdk;

public interface VideoActivityClosingHandler {
    void handleClosing(String status, String hash, int position, VPVideoActivity.BeforeClosingHandler beforeClosingHandler);
}
