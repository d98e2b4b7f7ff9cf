/*
 * Holds the instance that Offerwall.getInstance returns for the application context and maps each
 * call onto it. The three report methods send a fixed event name with the client id. getPoint,
 * usePoint, init and open turn the library's callbacks into ElbeLor listener calls. init and open
 * accept a null listener, but getPoint and usePoint need a non-null one.
 */
package com.elbelor.sdk.offerwall;

import android.content.Context;

import com.elbelor.sdk.ElbeLor;
import com.offerwall.sdk.Offerwall;

/**
 * Passes ElbeLor's offerwall calls to the offerwall library and its answers to ElbeLor's
 * listeners. The client id is the library's app key.
 */
public class VPOfferwallWrapper {

    private final Offerwall offerwall;

    public VPOfferwallWrapper(Context context) {
        offerwall = Offerwall.getInstance(context.getApplicationContext());
    }

    public void appExecute(Context context, String clientId) {
        // appExecute, joinComplete and missionComplete differ only in the event name they pass to
        // report.
        offerwall.report(clientId, "appExecute");
    }

    public void getPoint(Context context, final GetPointListener listener) {
        offerwall.getPoint(new Offerwall.ResultListener() {
            @Override
            public void onSuccess(int point) {
                listener.got(point);
            }

            @Override
            public void onFailure(String message) {
                listener.failedToGet(message);
            }
        });
    }

    public void init(Context context, String userId, String clientId, final ElbeLor.OfferwallInitListener listener) {
        // The library takes the client id before the user id. The point count given on success is
        // dropped, and only success or failure reaches the listener.
        offerwall.init(clientId, userId, new Offerwall.ResultListener() {
            @Override
            public void onSuccess(int point) {
                if (null != listener) {
                    listener.inited();
                }
            }

            @Override
            public void onFailure(String message) {
                if (null != listener) {
                    listener.failedToInit();
                }
            }
        });
    }

    public void joinComplete(Context context, String clientId) {
        offerwall.report(clientId, "joinComplete");
    }

    public void missionComplete(Context context, String clientId) {
        offerwall.report(clientId, "missionComplete");
    }

    public void open(Context context, final OnOfferwallClosedListener listener) {
        offerwall.open(context, new Offerwall.CloseListener() {
            @Override
            public void onClosed() {
                if (null != listener) {
                    listener.onOfferwallClosed();
                }
            }
        });
    }

    public void usePoint(Context context, int point, final UsePointListener listener) {
        offerwall.usePoint(point, new Offerwall.ResultListener() {
            // This point is the balance left after use, and it shadows the requested point
            // parameter within the callback.
            @Override
            public void onSuccess(int point) {
                listener.used(point);
            }

            @Override
            public void onFailure(String message) {
                listener.failedToUse(message);
            }
        });
    }
}
