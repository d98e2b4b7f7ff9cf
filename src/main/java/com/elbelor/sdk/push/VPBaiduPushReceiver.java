/*
 * Turns Baidu push callbacks into SDK calls. A successful bind hands the Baidu userId to ElbeLor
 * as the push token. A pass-through message is parsed as JSON, and its "vp" and "aps" entries are
 * copied as strings into a Bundle for PushHelper.treatPushMessage. A notification click becomes a
 * fresh PushModel passed to PushHelper.pushOpened. JSON that fails to parse is reported by stack
 * trace and otherwise dropped.
 */
package com.elbelor.sdk.push;

import android.content.Context;
import android.os.Bundle;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps Baidu push callbacks into the SDK. Only onBind, onMessage and onNotificationClicked reach
 * ElbeLor or PushHelper, and the others just log.
 */
public class VPBaiduPushReceiver extends PushMessageReceiver {

    private static final String TAG = VPBaiduPushReceiver.class.getSimpleName();

    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onBind : " + responseString);

        // Whether a token is registered depends only on userId being non-empty, whatever errorCode
        // holds, and channelId is never used as the token.
        if (StringUtils.isNotEmpty(userId)) {
            ElbeLor.getInstance().registerPushToken(userId);
        }
    }

    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onDelTags " + errorCode + " " + requestId);
    }

    @Override
    public void onListTags(Context context, int errorCode,
                           List<String> tags, String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onListTags " + errorCode + " " + requestId);
    }

    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onMessage " + message + " " + customContentString);

        try {
            // A message that is not a JSON object throws here, so nothing reaches PushHelper for
            // it.
            JSONObject jsonObject = new JSONObject(message);

            Bundle bundle = new  Bundle();

            // optString returns "" for a missing key and the JSON text for a nested object, so
            // both bundle entries are always present as strings, possibly empty.
            bundle.putString("vp", jsonObject.optString("vp"));
            bundle.putString("aps", jsonObject.optString("aps"));

            PushHelper.treatPushMessage(context, bundle);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onNotificationArrived " + title
                + " " + description + " " + customContentString);
    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        try {
            JSONObject jsonObject = new JSONObject(customContentString);

            // The new model is stamped with the current time as its unique key. Only the title,
            // the message and the two campaign ids are filled in, so actions, urls and image
            // fields stay unset and custom stays false.
            PushModel pushModel = new PushModel();

            pushModel.setTitle(title);
            pushModel.setMessage(description);
            // Missing "ci" or "tci" keys become empty strings through optString.
            pushModel.setCampaignId(jsonObject.optString("ci"));
            pushModel.setTargetCampaignId(jsonObject.optString("tci"));
            PushHelper.pushOpened(context, pushModel);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // This log runs even when the custom content failed to parse and no open was reported.
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onNotificationClicked " + title
                + " " + description + " " + customContentString);
    }

    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onSetTags " + errorCode + " " + requestId);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onUnbind " + errorCode + " " + requestId);
    }

}
