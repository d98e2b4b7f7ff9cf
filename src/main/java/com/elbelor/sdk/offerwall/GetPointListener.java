package com.elbelor.sdk.offerwall;

/**
 * Answers ElbeLor.getPoint: the user's offerwall points not yet used, or why they can't be had.
 */
public interface GetPointListener {
    void got(int point);
    void failedToGet(String message);
}
