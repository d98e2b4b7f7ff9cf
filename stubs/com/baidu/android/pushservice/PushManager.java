package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Baidu push's PushManager (the Baidu push library is not served): the one member
 * com.elbelor.sdk.push.VPBaiduPush calls. startWork binds this app to push and tells the app's
 * PushMessageReceiver the result (onBind) by a broadcast inside the app.
 */
public class PushManager {

    private static String userId;
    private static String channelId;

    public static void startWork(Context context, int loginType, String apiKey) {
        boolean ok = apiKey != null && apiKey.length() > 0;
        if (ok && userId == null) {
            userId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            channelId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
        }
        Intent bind = new Intent(PushMessageReceiver.ACTION_BIND);
        bind.setPackage(context.getPackageName());
        bind.putExtra("errorCode", ok ? 0 : 1);
        bind.putExtra("appid", ok ? apiKey : "");
        bind.putExtra("userId", ok ? userId : "");
        bind.putExtra("channelId", ok ? channelId : "");
        bind.putExtra("requestId", UUID.randomUUID().toString());
        context.sendBroadcast(bind);
    }
}
