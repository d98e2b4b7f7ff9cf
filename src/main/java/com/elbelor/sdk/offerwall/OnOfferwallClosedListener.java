package com.elbelor.sdk.offerwall;

/**
 * Told when the offerwall that ElbeLor.openOfferwall opened is closed.
 */
public interface OnOfferwallClosedListener {
    void onOfferwallClosed();
}
