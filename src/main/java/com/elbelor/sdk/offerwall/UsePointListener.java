package com.elbelor.sdk.offerwall;

/**
 * Answers ElbeLor.usePoint: the points left after using them, or why they can't be used.
 */
public interface UsePointListener {
    void used(int remainingPoint);
    void failedToUse(String message);
}
