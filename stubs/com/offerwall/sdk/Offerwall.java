package com.offerwall.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the offerwall library (not served) that com.elbelor.sdk.offerwall.VPOfferwallWrapper
 * wraps: the members the wrapper calls. It keeps the user's point balance, zero to begin with;
 * getPoint answers it and usePoint takes from it, failing beyond it. It has no offers to show, so
 * an opened offerwall closes at once.
 */
public class Offerwall {

    public interface ResultListener {
        void onSuccess(int point);
        void onFailure(String message);
    }

    public interface CloseListener {
        void onClosed();
    }

    private static Offerwall instance;

    private String appKey;
    private String userId;
    private int point;

    public static synchronized Offerwall getInstance(Context context) {
        if (instance == null) {
            instance = new Offerwall();
        }
        return instance;
    }

    public synchronized void init(String appKey, String userId, ResultListener listener) {
        if (appKey == null || appKey.length() == 0 || userId == null || userId.length() == 0) {
            listener.onFailure("app key and user id are needed");
            return;
        }
        if (!userId.equals(this.userId)) {
            point = 0;
        }
        this.appKey = appKey;
        this.userId = userId;
        listener.onSuccess(point);
    }

    public void open(Context context, CloseListener listener) {
        listener.onClosed();
    }

    public synchronized void getPoint(ResultListener listener) {
        if (userId == null) {
            listener.onFailure("not initialized");
        } else {
            listener.onSuccess(point);
        }
    }

    public synchronized void usePoint(int use, ResultListener listener) {
        if (userId == null) {
            listener.onFailure("not initialized");
        } else if (use < 0 || use > point) {
            listener.onFailure("not enough point: " + point);
        } else {
            point -= use;
            listener.onSuccess(point);
        }
    }

    /** Reports an action of this app's user (app execute, join, mission) to the offerwall network. */
    public void report(String appKey, String action) {
        Log.i("Offerwall", "report " + action + " for " + appKey);
    }
}
