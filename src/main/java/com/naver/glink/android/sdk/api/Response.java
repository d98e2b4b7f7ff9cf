package com.naver.glink.android.sdk.api;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.BaseModel;

/**
 * API 응답 및 에러 처리를 위한 클래스.
 */
public class Response extends BaseModel {

    /**
     * Two error shapes are read: message with error_code from the open API, or status, errorCode,
     * errorMessage and moreInfo.
     */
    protected String  message;
    private String    error_code;
    private Integer   status;
    private Integer   errorCode;
    private String    errorMessage;
    private String    moreInfo;

    private Object tag;

    /**
     * API 응답에서 에러메시지를 끄집어내어 반환한다.
     * 에러메시지가 없으면 네트워크 오류 메시지를 반환한다.
     *
     * @param response 응답 객체
     * @param context  문자열 리소스 로딩용
     */
    public static String getErrorMessage(final Context context, final Response response) {
        // Gives the network_error string when there is no error message. It gives an empty string
        // only when context is null as well.
        if (response != null && response.hasErrorMessage()) {
            final GlinkError error = response.getError();
            return error != null ? error.errorMessage : response.errorMessage;
        } else if (context != null) {
            return context.getString(R.string.network_error);
        }
        return "";
    }

    public GlinkError getError() {
        // The open-API pair takes precedence. error_code must be numeric, otherwise
        // Integer.valueOf throws NumberFormatException.
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(error_code)) {
            return new GlinkError(GlinkError.Status.OPEN_API_ERROR.code, Integer.valueOf(error_code), message, null);
        } else if (errorCode != null && status != null) {
            return new GlinkError(status, errorCode, errorMessage, moreInfo);
        } else {
            return null;
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * 응답에 에러메시지가 있는지 반환한다.
     *
     * @return 응답에 에러메시지가 있으면 true를 반환한다. 에러메시지 출력용.
     */
    public boolean hasErrorMessage() {
        // Checks errorMessage only; message from the open-API shape is not considered.
        return !TextUtils.isEmpty(errorMessage);
    }

    /**
     * 에러를 화면에 토스트로 표시한다.
     *
     * @param response 응답 객체.
     * @param context  문자열 로딩용.
     */
    public static void showErrorToast(final Context context, final Response response) {
        final String errorMessage = getErrorMessage(context, response);
        // Skips the toast when the text is empty, which happens only when there is no error
        // message and no context.
        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 태그 반환.
     *
     * @return 태그 반환.
     */
    public Object getTag() {
        return tag;
    }

    /**
     * 태그 설정.
     *
     * @param tag 태그.
     */
    public void setTag(final Object tag) {
        this.tag = tag;
    }
}
