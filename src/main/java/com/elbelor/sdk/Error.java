/*
 * Maps each SDK error code to a fixed human-readable message. Inside package com.elbelor.sdk the
 * simple name Error refers to this class rather than java.lang.Error.
 */
package com.elbelor.sdk;

public class Error {
    public enum ErrorCode {
        VPErrorTypeUnknown("Unknown Error"),
        VPErrorTypeNotInitialized("Not Initialized"),
        VPErrorTypeEmptyInterstitial("No Interstitial"),
        VPErrorTypeOpenedInterstitialExists("Interstitial already opened"),
        VPErrorTypeCachedInterstitialExists("Interstitial already cached"),
        VPErrorTypeExpiredInterstitial("Cached Interstitial has expired"),
        VPErrorTypeInvalidOrientation("No Interstitial on current orientation"),
        VPErrorTypeRequestedTooSoon("Requesting ads with same placement too soon"),
        VPErrorTypeCanceledByHandler("Canceled by BeforeOnReadyHandler"),
        VPErrorTypeBitmapLoadFailed("Bitmap load failed for native interstitial"),
        VPErrorTypeServerError("Server does not respond");

        /**
         * Set once by the constructor from the text given with each constant and returned
         * unchanged by getErrorMessage.
         */
        private String errorMessage;

        ErrorCode(String errMsg) {
            errorMessage = errMsg;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
