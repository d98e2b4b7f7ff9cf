package com.naver.glink.android.sdk.api;

import com.naver.glink.android.sdk.model.BaseModel;

/**
 * This class represents errors from the API.
 */
public class GlinkError extends BaseModel {

    /**
     * Maps a numeric status to a constant. OPEN_API_ERROR (-1) is used for errors built from the
     * open-API message and error_code pair. APPLICATION (9999) is not an HTTP code.
     */
    public static enum Status {

        OPEN_API_ERROR(-1),
        OK(200),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        FORBIDDEN(403),
        NOT_FOUND(404),
        CONFLICT(409),
        INTERNAL_SERVER_ERROR(500),
        SERVICE(503),
        APPLICATION(9999);

        final int code;

        Status(final int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(). A code not listed here, such as 502, gives null.
         */
        static Status by(final int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Error Status.
     */
    public final Status status;

    /**
     * Error Code.
     */
    public final int errorCode;

    /**
     * Error Message.
     */
    public final String errorMessage;

    /**
     * More Info.
     */
    public final String moreInfo;

    /**
     * @param status Error Status.
     * @param errorCode Error Code.
     * @param errorMessage Error Message.
     * @param moreInfo Error info.
     */
    GlinkError(final int status, final int errorCode, final String errorMessage, final String moreInfo) {
        // May be null for an unmapped status; the == checks below then return false.
        this.status = Status.by(status);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.moreInfo = moreInfo;
    }

    /**
     * Returns whether the error is a general error.
     * 
     * @return If status is INTERNAL_SERVER_ERROR and errorCode is 1001 return true
     */
    public boolean isGeneralError() {
        return status == Status.INTERNAL_SERVER_ERROR && errorCode == 1001;
    }

    /**
     * Returns whether the error is login failure.
     * 
     * @return If status is UNAUTHORIZED and errorCode is 9001, or status is FORBIDDEN and errorCode is 5022, return true
     */
    public boolean isLoginError() {
        // UNAUTHORIZED with 9001 also satisfies isAuthenticationError, so one error can match both
        // checks.
        return (status == Status.UNAUTHORIZED && errorCode == 9001) || (status == Status.FORBIDDEN && errorCode == 5022);
    }

    /**
     * Returns whether the error is authentication failure.
     * 
     * @return Return true if one of the following conditions are true<br/>
     *         - When status is UNAUTHORIZED and errorCode is 9001
     *         - When status is OPEN_API_ERROR and errorCode is 24
     *         - When status is OPEN_API_ERROR and errorMessage contains "Authentication"
     */
    public boolean isAuthenticationError() {
        if (status == null) {
            return false;
        }
        switch (status) {

            case OPEN_API_ERROR:
                // Code 24 alone is enough. The substring test is case-sensitive and needs a
                // non-null message.
                return ((errorCode == 24) || (errorMessage != null && errorMessage.contains("Authentication")));

            case UNAUTHORIZED:
                return errorCode == 9001;

            default:
                return false;
        }
    }

    /**
     * Returns whether the terms of service errors
     * 
     * @return Return true if status is UNAUTHORIZED and errorCode is 9005.
     */
    public boolean isAgreeTermsError() {
        return status == Status.UNAUTHORIZED && errorCode == 9005;
    }

    /**
     * Returns whether the error is join failure.
     * 
     * @return Return true if status is FORBIDDEN and errorCode is 9003.
     */
    public boolean isNeedJoinError() {
        return status == Status.FORBIDDEN && errorCode == 9003;
    }

    /**
     * Returns whether the error is a closed member error.
     * 
     * @return Return true if status is FORBIDDEN and error code is 5021.
     */
    public boolean isCloseMemberError() {
        return status == Status.FORBIDDEN && errorCode == 5021;
    }

    /**
     * Returns whether the error is member join is pending.
     * 
     * @return Return true if the status is UNAUTHORIZED and the error code is 4016.
     */
    public boolean isPendingJoinError() {
        return status == Status.UNAUTHORIZED && errorCode == 4016;
    }

}
